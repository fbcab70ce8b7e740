/*
 * Loads a native library when the class is initialized and declares its entry points. Only verify
 * has Java logic: it chooses an algorithm id from the certificate's label and turns a negative
 * native result into an exception.
 */
package com.dalleria.mvaccine.crypto;

public final class KSNative {
   static {
      // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError and
      // no member of this class can be used.
      System.loadLibrary(CipherWrapper.xorDecode(""));
   }

   /**
    * When the label matches neither literal, algId stays 0 and is passed to the native call as is.
    * Non-negative native results are returned unchanged.
    */
   public static int verify(byte[] signature, byte[] data, byte[] cert) throws Exception {
      MessageText msg = new MessageText(cert);
      int algId = 0;
      if(msg.label.equals("")) {
         algId = 8;
      } else if(msg.label.equals("")) {
         algId = 9;
      }

      int result = nativePkcs1Verify(signature, signature.length, cert, cert.length, data, data.length, algId);
      DebugLog.logDebug((new StringBuilder()).insert(0, BigKeyParser.decodeText("")).append(result).toString());
      if(result < 0) {
         throw new Exception(CipherWrapper.xorDecode(""));
      } else {
         return result;
      }
   }

   static native int nativeEmeEncrypt(byte[] output, byte[] input, int inputLength, byte[] key, int keyLength);

   static native int nativeGetDHK(byte[] output, byte[] peerKey);

   static native int nativeGetDHPubKey(byte[] output);

   static native int nativePbeDecode(byte[] output, byte[] input, int inputLength, byte[] password, int passwordLength);

   static native int nativePkcs1Sign(byte[] output, byte[] input, int inputLength, byte[] key, int keyLength, int algorithm);

   static native int nativePkcs1SignOther(byte[] output, byte[] input, int inputLength, byte[] key, int keyLength, int algorithm);

   static native int nativePkcs1SignOtherWithHash(byte[] output, byte[] input, int inputLength, byte[] key, int keyLength, int algorithm);

   static native int nativePkcs1SignWithHash(byte[] output, byte[] input, int inputLength, byte[] key, int keyLength, int algorithm);

   static native int nativePkcs1Verify(byte[] signature, int signatureLength, byte[] cert, int certLength, byte[] data, int dataLength, int algorithm);
}
