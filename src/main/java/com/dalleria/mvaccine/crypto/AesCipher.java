/*
 * encrypt and decrypt share one helper that builds a fresh CBC cipher on each call, so no chaining
 * state carries from one call to the next. The data is worked block by block into an output array
 * of the same length.
 */
package com.dalleria.mvaccine.crypto;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

// Block cipher of the library: 16-byte key and IV, CBC, no padding (callers pad).
// The callers' mode numbers (4, 15: seedCBC, pbeWithSHA1AndSeed-CBC) name SEED.
public final class AesCipher {

    public byte[] encrypt(byte[] data, byte[] iv, byte[] key) throws CryptoException {
        return run(true, data, iv, key);
    }

    public byte[] decrypt(byte[] data, byte[] iv, byte[] key) throws CryptoException {
        return run(false, data, iv, key);
    }

    /**
     * Precondition: data length must be a multiple of 16. For 40 bytes, the third block starting
     * at 32 is short, so the engine throws and the error surfaces as CryptoException.
     */
    private static byte[] run(boolean encrypt, byte[] data, byte[] iv, byte[] key) throws CryptoException {
        try {
            BlockCipher cbc = CBCBlockCipher.newInstance(new SEEDEngine());
            // Only the first 16 bytes of key and iv are used. Shorter arrays throw, and the error
            // is wrapped as CryptoException.
            cbc.init(encrypt, new ParametersWithIV(new KeyParameter(key, 0, 16), iv, 0, 16));
            byte[] out = new byte[data.length];
            for (int i = 0; i < data.length; i += 16) {
                cbc.processBlock(data, i, out, i);
            }
            return out;
        } catch (RuntimeException e) {
            throw new CryptoException(e.toString());
        }
    }
}
