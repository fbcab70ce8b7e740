/*
 * Answers whether Wi-Fi or mobile data is available or connected. Each static method asks
 * ConnectivityManager for the NetworkInfo of one network type and logs the check under the
 * NETWORKSTATUS tag. A null NetworkInfo counts as false.
 */
package kr.go.pelraro.nip.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkStatus {

	private static final String TAG = "NETWORKSTATUS";

	public static boolean isWifiAvailable(Context context) {
		Log("Wifi Available Check");

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// getNetworkInfo returns null when the device does not support that network type. The
		// check must come before isAvailable so that call does not throw.
		if (wifi == null) {
			return false;
		}

		// Available only means a connection is possible, not that one is up. isWifiConnected
		// checks that stronger condition.
		if (wifi.isAvailable()) {
			return true;
		}
		else {
			return false;
		}
	}

	public static boolean isWifiConnected(Context context) {
		Log("Wifi Connected Check");

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (wifi == null) {
			return false;
		}

		// Connected means the link is up and can carry data right now.
		if(wifi.isConnected()) {
			return true;
		}
		else {
			return false;
		}		
	}

	public static boolean isMobileAvailable(Context context) {
		Log("Mobile Available Check");

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (mobile == null) {
			return false;
		}

		if (mobile.isAvailable()) {
			return true;
		}
		else {
			return false;
		}
	}

	public static boolean isMobileConnected(Context context) {
		Log("Mobile Connected Check");

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// The same null guard as the Wi-Fi checks, for devices without mobile data.
		if (mobile == null) {
			return false;
		}

		if(mobile.isConnected()) {
			return true;
		}
		else {
			return false;
		}
	}

	/*********************************************************************************
	 * Log 처리
	 *********************************************************************************/
	private static void Log(String str) {
		// All four checks log through this helper, so this one line controls their debug output.
		Log.d(TAG, str);
	}
}
