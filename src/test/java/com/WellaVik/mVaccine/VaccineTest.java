/*
 * Runs the antivirus SDK's activities, receiver, service and utilities under Robolectric, driving
 * them through the app's MainActivity and checking result codes, started intents, broadcasts,
 * window flags and what reaches local HTTP servers. The network tests bind their servers to the
 * loopback address and stop them before asserting, so each assertion reads only what was recorded
 * during the call under test.
 */
package com.WellaVik.mVaccine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScan;
import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;
import com.WellaVik.mVaccine.b2b2c.activity.ResultLogActivity;
import com.WellaVik.mVaccine.b2b2c.activity.ScanActivity;
import com.WellaVik.mVaccine.b2b2c.receiver.ScanReceiver;
import com.WellaVik.mVaccine.b2b2c.service.DetectionResultSendService;
import com.WellaVik.mVaccine.b2b2c.service.OnInstallService;
import com.WellaVik.mVaccine.b2b2c.util.BannerDownloadAsyncTask;
import com.WellaVik.mVaccine.b2b2c.util.BannerListener;
import com.WellaVik.mVaccine.b2b2c.util.CommonUtil;
import com.WellaVik.stub.VaccineReportServer;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import kr.go.pelraro.nip.android.MainActivity;
import kr.go.pelraro.nip.android.R;

/** The antivirus UI's jobs; every extra, action and resource name of the SDK is hidden (decodes to ""). */
@RunWith(RobolectricTestRunner.class)
public class VaccineTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void appStartsBackgroundScanAtLaunchAndGoesOnByResultCode()
	{
		// setup runs onCreate through onResume, so onCreate has already started both activities.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity host = shadowOf(main);
		host.getNextStartedActivityForResult(); // SplashActivity, started last
		// The second pop is the background scan started for a result, whose intent carries the
		// request code that receiveResult needs.
		ShadowActivity.IntentForResult scan = host.getNextStartedActivityForResult();
		assertEquals(BackgroundScanActivity.class.getName(), scan.intent.getComponent().getClassName());
		// no native engine library here: the background scan ends at once with 1000 (clean)
		Activity bsa = Robolectric.buildActivity(BackgroundScanActivity.class, scan.intent).create().get();
		assertTrue(bsa.isFinishing());
		assertEquals(1000, shadowOf(bsa).getResultCode());
		// receiveResult delivers through MainActivity.onActivityResult; 1000 is outside the
		// closing codes, while 1200 is one of them.
		host.receiveResult(scan.intent, 1000, null);
		assertFalse(main.isFinishing());
		host.receiveResult(scan.intent, 1200, null); // rooted: the app closes
		assertTrue(main.isFinishing());
	}

	/** A device takes the result code when finish() is called; this records it there. */
	public static class ResultAtFinish extends BackgroundScan
	{
		/**
		 * Stays -1 when finish is never called.
		 */
		int code = -1;

		@Override
		public void finish()
		{
			// Read at the moment finish runs, so a result code set afterwards is not counted.
			code = shadowOf(this).getResultCode();
			super.finish();
		}
	}

	@Test
	public void backgroundScanResultSets1210BeforeFinishing()
	{
		// 1220 (result extra's key is hidden): its OK button finishes with 1210
		ResultAtFinish scan = Robolectric.buildActivity(ResultAtFinish.class, new Intent().putExtra("", 1220)).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs work the click posted to the main looper before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(scan.isFinishing());
		assertEquals(1210, scan.code);
	}

	@Test
	public void scanScreenStopsAtItsHiddenLayoutName()
	{
		try
		{
			Robolectric.buildActivity(ScanActivity.class).create();
			// Reached only if create did not throw.
			fail();
		}
		catch (Resources.NotFoundException e)
		{
			// setContentView(getIdentifier("", "")) = setContentView(0)
		}
	}

	@Test
	public void resultLogCuresAndReturnsItsCode()
	{
		ResultLogActivity log = Robolectric.buildActivity(ResultLogActivity.class).setup().get();
		log.findViewById(R.id.vaccine_result_cure).performClick();
		assertTrue(log.isFinishing());
		assertEquals(1000, shadowOf(log).getResultCode()); // the result file's name is hidden: no apps listed
	}

	@Test
	public void sdkMainScreenScansRescansAndShowsVersion()
	{
		Activity sdk = Robolectric.buildActivity(com.WellaVik.mVaccine.b2b2c.main.MainActivity.class).setup().get();
		// Each click is followed by popping exactly one started intent, so the order of the checks
		// matches the order of the clicks.
		sdk.findViewById(R.id.vaccine_main_full).performClick();
		assertEquals(ScanActivity.class.getName(), shadowOf(sdk).getNextStartedActivityForResult().intent.getComponent().getClassName());
		sdk.findViewById(R.id.vaccine_main_mini).performClick();
		assertEquals(BackgroundScanActivity.class.getName(), shadowOf(sdk).getNextStartedActivityForResult().intent.getComponent().getClassName());
		sdk.findViewById(R.id.vaccine_main_rescan).performClick();
		assertEquals(ScanActivity.class.getName(), shadowOf(sdk).getNextStartedActivityForResult().intent.getComponent().getClassName());
		sdk.findViewById(R.id.vaccine_main_version).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the engine's local version
	}

	@Test
	public void installTimeScanStopsAtTheLicenceAndDismissBroadcasts1100()
	{
		// the receiver acts only with a licence key, and none is made: a package broadcast starts nothing
		new ScanReceiver().onReceive(app, new Intent("", Uri.parse("package:com.example.app")));
		// Null means the receiver started no service.
		assertNull(shadowOf(app).getNextStartedService());
		// Starts the service with flags 0 and start ID 1; it reports through a broadcast, read as
		// the first one the shadow application recorded.
		Robolectric.buildService(DetectionResultSendService.class).create().startCommand(0, 1);
		Intent result = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(1100, result.getIntExtra("", 0));
	}

	@Test
	public void bannerDownloadAndSecureWindowWatcher() throws Exception
	{
		// A 3 by 2 image makes the size checks prove the bitmap was decoded from this server's
		// bytes.
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Any path gets a 200 response with the PNG's exact length.
		server.createContext("/", ex -> { ex.sendResponseHeaders(200, png.size()); ex.getResponseBody().write(png.toByteArray()); ex.close(); });
		server.start();
		// A one-element array lets the anonymous listener hand the list out.
		final List[] got = new List[1];
		BannerListener listener = new BannerListener()
		{
			public void onSetBannerImage(String key, List list) { got[0] = list; }
			public void onExeBannerDownloadAsyncTask(String key, String[] names) { }
			public void onExeBannerDownloadAsyncTask(String key, String name) { }
		};
		// get() waits for the background download; the idle call then runs the result callback
		// posted to the main looper.
		new BannerDownloadAsyncTask(app, "", listener).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png").get();
		shadowOf(Looper.getMainLooper()).idle();
		server.stop(0);
		Bitmap banner = (Bitmap) got[0].get(0); // null when the download fails
		assertEquals(3, banner.getWidth());
		assertEquals(2, banner.getHeight());

		// Called on the application before the activity exists, so the flag check shows windows of
		// activities created later are marked secure.
		CommonUtil.setDisplaySecure(app);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
	}

	@Test
	public void remoteControlCheckReportsAPresentationDisplay()
	{
		// With no added display there is nothing to report.
		assertFalse(CommonUtil.ckRmControl(app));
		ShadowDisplayManager.addDisplay("", Display.TYPE_WIFI); // screen mirroring: a presentation display
		assertTrue(CommonUtil.ckRmControl(app));
	}

	@Test
	public void deviceInfoReportReachesTheServer() throws Exception
	{
		VaccineReportServer server = new VaccineReportServer(0);
		CommonUtil.sendDeviceInfo(app, server.url());
		server.stop();
		// Exactly one body, opening a JSON object, shows a single report was posted.
		assertEquals(1, server.bodies.size());
		assertTrue(server.bodies.get(0).startsWith("{"));
	}

	@Test
	public void malwareReportIsNotSentWhenItCannotBeBuilt() throws Exception
	{
		Map app1 = new HashMap();
		app1.put("", "com.example.gone"); // an app no longer installed; the map's keys are hidden
		ArrayList list = new ArrayList();
		list.add(app1);
		VaccineReportServer server = new VaccineReportServer(0);
		CommonUtil.sendDetectedMalware(app, server.url(), list);
		server.stop();
		assertEquals(0, server.bodies.size()); // no empty report
	}
}
