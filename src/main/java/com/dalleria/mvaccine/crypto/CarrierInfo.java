/*
 * Keeps process-wide static state for a phone number and a one-byte carrier code. Either init,
 * with a number from the caller, or load, with the number read from TelephonyManager, fills that
 * state. Both sort the network operator name into 83, 76 or 75 by substring tests and then log the
 * result. The getters only return the static fields, so until init or load runs, getPhoneNumber
 * returns null and getCarrierCode returns 0. getInstance lazily creates an instance that holds no
 * state of its own.
 */
package com.dalleria.mvaccine.crypto;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class CarrierInfo
{
    public static final int MODE_PRIMARY = 0;
    public static final int MODE_SECONDARY = 1;
    private static String phoneNumber;
    private static CarrierInfo instance = null;
    public static byte carrierCode;

    public static void init(String number, Context context)
    {
        TelephonyManager telephonymanager = (TelephonyManager)context.getSystemService(TextDecoder.decodeString(""));
        String operatorName = telephonymanager.getNetworkOperatorName();
        // The tests run in order and the first match wins with 83. After that, the compound test
        // picks 76, and every other case falls to 75.
        if(operatorName.indexOf(BigKeyParser.decodeText("")) != -1)
            carrierCode = 83;
        else
        if(operatorName.indexOf(TextDecoder.decodeString("")) == -1 && (operatorName.indexOf(BigKeyParser.decodeText("")) != -1 || operatorName.indexOf(TextDecoder.decodeString("")) == -1))
        {
            if(operatorName.indexOf(BigKeyParser.decodeText("")) != -1)
                carrierCode = 76;
            else
                carrierCode = 76;
        } else
            carrierCode = 75;
        // The number is stored exactly as given, with none of the fallbacks that load applies.
        phoneNumber = number;
        DebugLog.logDebug(TextDecoder.decodeString("") + carrierCode + BigKeyParser.decodeText("") + phoneNumber + TextDecoder.decodeString(""));
    }

    public static void load(Context context)
    {
        TelephonyManager telephonymanager = (TelephonyManager)context.getSystemService(TextDecoder.decodeString(""));
        phoneNumber = telephonymanager.getLine1Number();
        // A null number, or either of the two matched values, becomes eleven zeros. That keeps
        // phoneNumber non-null, which the startsWith call below needs.
        if(phoneNumber == null)
            phoneNumber = "00000000000";  else
        if(phoneNumber.equals(BigKeyParser.decodeText("")))
            phoneNumber = "00000000000";  else
        if(phoneNumber.equals(TextDecoder.decodeString("")))
            phoneNumber = "00000000000";
        // The prefix check only decides whether to rewrite. String.replace then replaces every
        // occurrence of the pattern in the number, not just the leading one.
        if(phoneNumber.startsWith(BigKeyParser.decodeText("")))
            phoneNumber = phoneNumber.replace(TextDecoder.decodeString(""), BigKeyParser.decodeText(""));
        String operatorName = telephonymanager.getNetworkOperatorName();
        // Uses the same three-way classification as init, so the two methods must be changed
        // together.
        if(operatorName.indexOf(TextDecoder.decodeString("")) != -1)
            carrierCode = 83;
        else
        if(operatorName.indexOf(BigKeyParser.decodeText("")) == -1 && (operatorName.indexOf(TextDecoder.decodeString("")) != -1 || operatorName.indexOf(BigKeyParser.decodeText("")) == -1))
        {
            if(operatorName.indexOf(TextDecoder.decodeString("")) != -1)
                carrierCode = 76;
            else
                carrierCode = 76;
        } else
            carrierCode = 75;
        DebugLog.logDebug(BigKeyParser.decodeText("") + carrierCode + TextDecoder.decodeString("") + phoneNumber + BigKeyParser.decodeText("") + telephonymanager.getNetworkOperator() + TextDecoder.decodeString("") + telephonymanager.getNetworkOperatorName() + BigKeyParser.decodeText(""));
    }

    public static CarrierInfo getInstance()
    {
        if(instance == null)
            instance = new CarrierInfo();
        return instance;
    }

    public static byte getCarrierCode()
    {
        return carrierCode;
    }

    public static String getPhoneNumber()
    {
        return phoneNumber;
    }

    /**
     * Always returns 0, which equals MODE_PRIMARY, whatever state has been loaded.
     */
    public static int getMode()
    {
        return 0;
    }

    /**
     * 75 is the same code that init and load fall back to when no operator test matches.
     */
    public static byte getDefaultCarrierCode()
    {
        return 75;
    }
}
