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
        if(operatorName.indexOf(RsaPublicKey.decodeString("")) != -1)
            carrierCode = 83;
        else
        if(operatorName.indexOf(TextDecoder.decodeString("")) == -1 && (operatorName.indexOf(RsaPublicKey.decodeString("")) != -1 || operatorName.indexOf(TextDecoder.decodeString("")) == -1))
        {
            if(operatorName.indexOf(RsaPublicKey.decodeString("")) != -1)
                carrierCode = 76;
            else
                carrierCode = 76;
        } else
            carrierCode = 75;
        phoneNumber = number;
        DebugLog.logDebug(TextDecoder.decodeString("") + carrierCode + RsaPublicKey.decodeString("") + phoneNumber + TextDecoder.decodeString(""));
    }

    public static void load(Context context)
    {
        TelephonyManager telephonymanager = (TelephonyManager)context.getSystemService(TextDecoder.decodeString(""));
        phoneNumber = telephonymanager.getLine1Number();
        if(phoneNumber == null)
            phoneNumber = "00000000000";  else
        if(phoneNumber.equals(RsaPublicKey.decodeString("")))
            phoneNumber = "00000000000";  else
        if(phoneNumber.equals(TextDecoder.decodeString("")))
            phoneNumber = "00000000000";
        if(phoneNumber.startsWith(RsaPublicKey.decodeString("")))
            phoneNumber = phoneNumber.replace(TextDecoder.decodeString(""), RsaPublicKey.decodeString(""));
        String operatorName = telephonymanager.getNetworkOperatorName();
        if(operatorName.indexOf(TextDecoder.decodeString("")) != -1)
            carrierCode = 83;
        else
        if(operatorName.indexOf(RsaPublicKey.decodeString("")) == -1 && (operatorName.indexOf(TextDecoder.decodeString("")) != -1 || operatorName.indexOf(RsaPublicKey.decodeString("")) == -1))
        {
            if(operatorName.indexOf(TextDecoder.decodeString("")) != -1)
                carrierCode = 76;
            else
                carrierCode = 76;
        } else
            carrierCode = 75;
        DebugLog.logDebug(RsaPublicKey.decodeString("") + carrierCode + TextDecoder.decodeString("") + phoneNumber + RsaPublicKey.decodeString("") + telephonymanager.getNetworkOperator() + TextDecoder.decodeString("") + telephonymanager.getNetworkOperatorName() + RsaPublicKey.decodeString(""));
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

    public static int getMode()
    {
        return 0;
    }

    public static byte getDefaultCarrierCode()
    {
        return 75;
    }
}
