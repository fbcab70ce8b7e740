/*
 * Holds process-wide setting flags and notification code constants, plus a helper that turns a
 * code into a short toast. ToastMessage checks bShowToast before anything else and then picks a
 * message by switch on the code. The flags are plain static fields with no synchronization, so
 * each call reads whatever value was last assigned.
 */
package com.WellaVik.mVaccine.b2b2c.util;

import android.content.Context;
import android.widget.Toast;

import com.runtime.strings.decoder.ReceiverStrings;

import java.util.ArrayList;

public final class Global {

	// notification type
	public static final int MVACCINE_CONFIG_NOT_SET = 5;
	/**
	 * Each code must keep a distinct value because ToastMessage switches on these constants; a
	 * duplicate case label would not compile.
	 */
	public static final int MVACCINE_LATEST_ENGINE = 9;
	public static final int MVACCINE_SHOW_LICENSE = 12;
	public static final int MVACCINE_LATEST_PATTERN = 13;
	public static final int MVACCINE_CHECK_RT = 15;
	public static final int MVACCINE_NETWORK_FAIL = 14;

	/**
	 * These IDs differ from each other so that posting one notification does not replace the
	 * other, since Android replaces a notification posted with the same ID.
	 */
	public static final int REALTIME_SCAN_NOTI_ID = 13233;
	public static final int HEADUP_ROOTING_NOTI_ID = 481747582;
	
	/**
	 * toast message display
	 */
	public static boolean bShowToast = true;
	
	/**
	 * warning message display
	 */
	public static boolean bShowWarning = true;
	
	/**
	 * about display
	 */
	public static int bShowAbout = -1;
	
	
	/**
	 * BackgroundScan 설정
	 */
	public static int bBackgroundScan = -1;

	/*
	 * Start Banner
	 */
	public static ArrayList mainBtmBanners = new ArrayList();

	public static boolean debug = false;
	
	public static boolean bDualEngine = false;
	
	public static boolean checkRootProcess = true;
	
	public static boolean useBroadcast = true;
	
	public static final String DALLERIA = "";
	public static final String MVACCINE_NOTICE = "";
	public static final int MESSAGE_ID = 12345;
	public static final int MESSAGE_ID1 = 123456;

	/**
	 * Toast message
	 * 
	 * @param context
	 * @param code
	 */
	public static void ToastMessage(Context context, int code) {
		
		if(!bShowToast)
			return;
		
		switch (code) {
		case MVACCINE_CONFIG_NOT_SET:
			// Only this case and the network-fail case also require bShowWarning, so warnings can
			// be hidden while the other toasts still show.
			if(bShowWarning)
				Toast.makeText(context,	com.WellaVik.mVaccine.b2b2c.MessageDecoder.decode(""), Toast.LENGTH_SHORT).show();
			
			break;
		case MVACCINE_LATEST_ENGINE:
			Toast.makeText(context,	ReceiverStrings.decode(""), Toast.LENGTH_SHORT).show();
			break;
			
		case MVACCINE_SHOW_LICENSE: 
			Toast.makeText(context,	com.WellaVik.mVaccine.b2b2c.MessageDecoder.decode(""), 
					Toast.LENGTH_SHORT).show();
			break;
			
		case MVACCINE_LATEST_PATTERN: 
			Toast.makeText(context,	ReceiverStrings.decode(""), 
					Toast.LENGTH_SHORT).show();
			break;
		
		case MVACCINE_NETWORK_FAIL: 
			if(bShowWarning)
			Toast.makeText(context, com.WellaVik.mVaccine.b2b2c.MessageDecoder.decode(""), 
				Toast.LENGTH_SHORT).show();
			break;
			
		case MVACCINE_CHECK_RT:
			Toast.makeText(context, ReceiverStrings.decode(""), Toast.LENGTH_SHORT).show();
			break;
			
		// Codes without a case, including the notification IDs and MESSAGE_ID values, show
		// nothing.
		default:
			break;
		}
	}
}
