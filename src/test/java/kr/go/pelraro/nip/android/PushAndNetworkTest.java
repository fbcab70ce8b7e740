/*
 * These tests cover push handling and NetworkStatus under Robolectric. A C2DM RECEIVE broadcast
 * passes through the receiver to GCMIntentService, which must post an auto-cancelling notification
 * that opens MainActivity. Registration errors are checked through the service's log lines.
 * Network checks set shadow ConnectivityManager entries for wifi and mobile.
 */
package kr.go.pelraro.nip.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class PushAndNetworkTest
{
	@Test
	public void pushMessagePostsNotificationOpeningMainActivity() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The text in extra msg must come back unchanged as the notification's content text.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("msg", "접종 안내");
		app.sendBroadcast(push);
		// Idling delivers the broadcast, and the receiver then asks for the service. Robolectric
		// only records that start, so the service is built and run explicitly below.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());

		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The IntentService handles the intent on a worker thread, so the test polls for up to 100
		// × 20 ms = 2 s before reading notification 0.
		for (int i = 0; i < 100 && shadowOf(nm).size() == 0; i++)
		{
			Thread.sleep(20);
		}
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("접종 안내", shadowOf(n).getContentText());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void registrationErrorsReachTheirCallbacks() throws Exception
	{
		for (String error : new String[] { "SERVICE_NOT_AVAILABLE", "ACCOUNT_MISSING" })
		{
			// SERVICE_NOT_AVAILABLE must reach only the recoverable-error callback, and
			// ACCOUNT_MISSING only the plain error one. The third assert checks that the
			// recoverable case is not logged twice.
			Intent reg = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", error);
			Robolectric.buildService(GCMIntentService.class, reg).create().startCommand(0, 1);
		}
		// Both services log from worker threads, so the test waits up to 2 s for two entries.
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag("GCMIntentService").size() < 2; i++)
		{
			Thread.sleep(20);
		}
		assertTrue(ShadowLog.getLogsForTag("GCMIntentService").stream().anyMatch(l -> l.msg.equals("Received recoverable error: SERVICE_NOT_AVAILABLE")));
		assertTrue(ShadowLog.getLogsForTag("GCMIntentService").stream().anyMatch(l -> l.msg.equals("Received error: ACCOUNT_MISSING")));
		assertFalse(ShadowLog.getLogsForTag("GCMIntentService").stream().anyMatch(l -> l.msg.equals("Received error: SERVICE_NOT_AVAILABLE")));
	}

	@Test
	public void networkStatusAnswersForWifiAndMobile()
	{
		Context c = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wifi is connected, while mobile exists but is disconnected. The asserts show that
		// "available" holds for a disconnected network whose info is present.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		assertTrue(NetworkStatus.isWifiAvailable(c) && NetworkStatus.isWifiConnected(c));
		assertTrue(NetworkStatus.isMobileAvailable(c));
		assertFalse(NetworkStatus.isMobileConnected(c));

		// With the mobile entry removed, both the available check and the connected check must
		// report false.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertFalse(NetworkStatus.isMobileAvailable(c) || NetworkStatus.isMobileConnected(c));
	}
}
