/*
 * Tracks Wi-Fi and mobile connectivity through system services looked up in the constructor, and
 * can switch Wi-Fi on when that is allowed. checkNetwork re-reads both NetworkInfo objects on each
 * call and returns true at once if Wi-Fi is connected. Otherwise, only after
 * setWifiToggleAllowed(true), it tries connectWifi(true), and it then falls back to the mobile
 * link. isOnline answers the same question without changing Wi-Fi state. The autoConnect flag is
 * only stored and returned.
 */
package com.solrelia.smartmedic.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalleria.mvaccine.crypto.SocketConnection;
import com.dalleria.mvaccine.crypto.RecordCodec;

/**
 * 자동 연결에 대한 핸들러
 */
public final class AutoConnections {

    // telephony
    private TelephonyManager telephonyManager;

    // wifi
    private WifiManager    wifiManager;
    /**
     * Cached results of the latest Wi-Fi check; both checkNetwork and connectWifi overwrite them,
     * so they reflect whichever ran last.
     */
    private boolean        wifiAvailable;
    private boolean        wifiConnected;
    private NetworkInfo wifiInfo;

    // mobile network
    private NetworkInfo mobileInfo;
    /**
     * Updated only when a mobile NetworkInfo exists, so on a device without one they keep earlier
     * values, which start as false.
     */
    private boolean        mobileAvailable;
    private boolean        mobileConnected;
    private boolean reservedFlag;


    private boolean        reservedFlag2;
    private ConnectivityManager connectivityManager;

    private ConfigDao configDao;

    /**
     * 인터넷 접속 가능 판단
     * @return boolean
     */
    public boolean checkNetwork() {
        // Both infos are re-read on every call, so the decision uses current network state rather
        // than values cached by an earlier call.
        wifiInfo        = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);//with perm : conn
        mobileInfo        = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);//with perm : conn

        wifiAvailable    = wifiInfo.isAvailable();
        wifiConnected    = wifiInfo.isConnected();
        // A connected Wi-Fi link wins immediately; on this path the mobile fields are not
        // refreshed.
        if (wifiConnected) return true;

        if (Constants.debug) {
            Log.d("SmartMedic", RecordCodec.decodeString("") + wifiConnected);
            Log.d("SmartMedic", SocketConnection.decodeString("") + wifiAvailable);
            Log.d("SmartMedic", RecordCodec.decodeString("") + wifiToggleAllowed);
        }
        boolean connWifi = false;
        // Enabling Wi-Fi is attempted only when the toggle flag is set; an exception is printed
        // and leaves connWifi false.
        if (wifiToggleAllowed) {
            try {
                connWifi = connectWifi(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (connWifi) return connWifi;
        // getNetworkInfo returns null for a network type the device lacks; the check then skips
        // the mobile refresh.
        if (mobileInfo != null) {
            mobileAvailable    = mobileInfo.isAvailable();
            mobileConnected     = mobileInfo.isConnected();
        }

        if (Constants.debug) {
            Log.d("SmartMedic", SocketConnection.decodeString("") + mobileAvailable);
            Log.d("SmartMedic", RecordCodec.decodeString("") + mobileConnected);
        }

        // Gives true only if mobile is connected; otherwise connWifi, which is false at this point
        // because a true value returned earlier.
        if (mobileConnected) return mobileConnected;
        else
            return connWifi;
    }

    private boolean        autoConnect;

    /**
     * Fetches the three managers using names decoded by SocketConnection and RecordCodec; the
     * other methods rely on connectivityManager and wifiManager being set here.
     */
    public AutoConnections(Context context) {
        telephonyManager     = (TelephonyManager) context.getSystemService(SocketConnection.decodeString(""));
        wifiManager         = (WifiManager) context.getSystemService(RecordCodec.decodeString(""));
        connectivityManager = (ConnectivityManager) context.getSystemService(SocketConnection.decodeString(""));

    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    /**
     * With onOff true: if Wi-Fi is already enabled, returns whether it is connected; otherwise it
     * requests enabling and returns true only if the NetworkInfo read at the start showed a link
     * that was available and connected. With onOff false, it disables Wi-Fi if enabled and returns
     * true.
     */
    public boolean connectWifi(boolean onOff) throws Exception {
        boolean returnVal = true;
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);//with perm : conn
        wifiAvailable = networkInfo.isAvailable();
        wifiConnected = networkInfo.isConnected();
        if (onOff) {
            if (wifiManager.isWifiEnabled()) return wifiConnected;
            wifiManager.setWifiEnabled(true);
            if (wifiAvailable && networkInfo.isConnectedOrConnecting() && networkInfo.isConnected()) {
                return returnVal;
            }
            returnVal = false;
        } else {
            if (wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(false);
            }
        }
        return returnVal;
    }

    private boolean        wifiToggleAllowed;
    /**
     * 자동연결 허용
     * @param v
     */
    public void setWifiToggleAllowed(boolean v) {
        wifiToggleAllowed = v;
    }


    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public boolean isWifiToggleAllowed() {
        return wifiToggleAllowed;
    }

    /**
     * True when Wi-Fi is connected or a present mobile network is connected; every other case
     * yields false.
     */
    public boolean isOnline() {

        boolean isOnLine;
        wifiInfo        = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);//with perm : conn
        mobileInfo    = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);//with perm : conn

        if ( (wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected()) ) {
            isOnLine =true;
        } else {
            if ( (wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected())) {
                isOnLine = false;
            } else
                isOnLine = false;
        }

        return isOnLine;
    }
}
