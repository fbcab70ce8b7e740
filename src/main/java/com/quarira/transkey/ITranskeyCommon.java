/*
 * Static keypad helpers built around two lookups. One derives a hex device hash from the SIM
 * serial number and device ID. The other maps a keypad mode and key index to a label: it reads an
 * encoded code from a KeypadView table, decodes it with TransKeyCipher.DEC_WORD, then joins a
 * prefix to a number.
 */
package com.quarira.transkey;

import android.content.Context;
import android.telephony.TelephonyManager;

public class ITranskeyCommon {
   static String emptyText = "";
   // Label prefixes: lowercase letter, uppercase letter, digit, symbol
   static String[] charPrefixes = { CryptoUtil.decode(""), CryptoUtil.decode(""),
      CryptoUtil.decode(""), CryptoUtil.decode(""), CryptoUtil.decode("")
   };

   public static String computeDeviceHash(Context context) {
      TelephonyManager telManager = (TelephonyManager) context
         .getSystemService(CryptoUtil.decode(""));
      String simID = telManager.getSimSerialNumber();
      String deviceID = telManager.getDeviceId();
      // Stays empty and is returned as-is when either identifier is null.
      String result = "";

      if (simID == null)
         return result;
      if (deviceID == null)
         return result;

      byte[] digest = new byte[20];
      // Each buffer is at least 20 bytes and zero-padded, so a 19-character serial gets one
      // trailing zero while a 22-character one keeps all 22.
      byte[] sim = new byte[(simID.length() < 20) ? 20 : simID.length()];
      byte[] i_mei = new byte[(deviceID.length() < 20) ? 20 : deviceID
         .length()];
      System.arraycopy(simID.getBytes(), 0, sim, 0, simID.length());
      System.arraycopy(deviceID.getBytes(), 0, i_mei, 0, deviceID.length());

      // Both buffers feed the 20-byte digest, which is then rendered as hex.
      DigestUtil.digest(digest, sim, i_mei, 20);
      result = TransKeyCipher.asHexString(digest);
      return result;
   }

   public static String keyLabel(int mode, int idx) {
      
      String retCode = null;
      int letter = 0;
      
      // Index -4 returns early, before any table lookup.
      if( idx == -4 )
         return CryptoUtil.decode("");

      // Modes 4 to 9 each pick a code table; any other mode leaves letter at 0.
      switch (mode) {
         case 4: letter = KeypadView.textKeyCodes[idx]; break;
         case 5: letter = KeypadView.punctKeyCodes[idx]; break;
         case 6: letter = KeypadView.symbolKeyCodes[idx]; break;
         case 7: letter = KeypadView.extraKeyCodes[idx]; break;
         case 8: letter = KeypadView.specialKeyCodes[idx]; break;
         case 9: letter = KeypadView.numberKeyCodes[idx]; break;
         default: letter = 0; break;
      }
      
      letter = (char)TransKeyCipher.DEC_WORD(letter);
      
      // Letters are numbered by offset, so 'c' gives prefix 0 plus 2. Digits use idx, as do other
      // characters at indices 10 to 20. From index 21 up, 11 is subtracted, so 25 gives symbol
      // prefix plus 14.
      if (Character.isLowerCase((char)letter))
         retCode = charPrefixes[0] + (letter - 'a');
      else if (Character.isUpperCase((char)letter))
         retCode = charPrefixes[1] + (letter - 'A');
      else if (Character.isDigit((char)letter))
         retCode = charPrefixes[2] + idx;
      else if (Character.isSpace((char)letter))
         retCode = CryptoUtil.decode("");
      else if (idx >= 10 && idx < 21)
         retCode = charPrefixes[2] + idx;
      else
         retCode = charPrefixes[3] + ((idx >= 21) ? idx - 11 : idx);
      return retCode;
   }
}
