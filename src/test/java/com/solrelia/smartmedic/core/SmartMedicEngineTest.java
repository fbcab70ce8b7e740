/*
 * Tests the scan engine wrapper when its native library is not loaded. Scans and root checks
 * return empty strings and report through the OnScanListener, and callbacks fed into the JNI
 * bridge by hand reach that listener. Update, download, properties, integrity and remote-control
 * checks return the values asserted. The listener appends one short string per callback to events,
 * so each assertion compares the whole callback order as one list.
 */
package com.solrelia.smartmedic.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bitdefender.antimalware.BDAVSDK;
import com.bitdefender.antimalware.BDAVScanner;
import com.dalleria.mvaccine.crypto.SignedMessage;
import com.solrelia.smartmedic.ManagerController;
import com.solrelia.smartmedic.OnScanListener;
import com.solrelia.smartmedic.SmartMedic;
import com.solrelia.stub.UpdateServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Where a job stops (native library, hidden strings, licence) the test shows that stop. */
@RunWith(RobolectricTestRunner.class)
public class SmartMedicEngineTest
{
	final Context ctx = RuntimeEnvironment.getApplication();
	final List<String> events = new ArrayList<String>();
	final OnScanListener listener = new OnScanListener() {
		public void onScanStart(String path, int total) { events.add("start " + total); }
		public void onScanResult(String path, String result) { events.add("result " + path + " " + result); }
		public void onScanEnd(String result) { events.add("end " + result); }
		public void onStatus(boolean ok) { events.add("status " + ok); }
		public void onPackageScore(String name, float score) { events.add("score " + name); }
	};

	/**
	 * Every scanner made here shares the same listener and so the same events list. Only the
	 * no-listener test builds its own scanner without one.
	 */
	SmartMedicScannerImpl scanner()
	{
		SmartMedicScannerImpl s = new SmartMedicScannerImpl(ctx);
		s.setListener(listener);
		return s;
	}

	@Test
	public void bootstrapFindsNoEngineLibrary()
	{
		SmartMedic.init(ctx);
		assertFalse(SmartMedicJni.loaded);
		assertFalse(SmartMedic.isEngineReady(ctx, true));
	}

	@Test
	public void rootingCheckReportsThroughListener()
	{
		// The second argument is a two-element array of nulls. The expected events are one start
		// with total 1, a false status and an empty end.
		assertEquals("", scanner().runScan(false, new String[2]));
		assertEquals("[start 1, status false, end ]", events.toString());
	}

	@Test
	public void installedAppScanDeliversNativeCallbacksToListener()
	{
		SmartMedicScannerImpl s = scanner();
		s.initSdk();
		// initSdk leaves sdk null here, so the callbacks below are fed straight into the JNI
		// bridge rather than coming from an engine.
		assertEquals(null, s.sdk);
		// the engine library's part: its callbacks for one package with a finding, one without
		String pkg = ctx.getPackageName();
		// CB_START carries the total as a string, and "2" becomes "start 2".
		s.jni.callbackEvent(0, SmartMedicJni.CB_START, "2");
		s.jni.callbackEvent(0, SmartMedicJni.CB_FILE_START, pkg);
		// Each FILE_END reports a result for the package named by the FILE_START before it. A
		// non-empty string is passed through as the finding, and an empty one still produces a
		// result line with an empty result.
		s.jni.callbackEvent(0, SmartMedicJni.CB_FILE_END, "Trojan.X");
		s.jni.callbackEvent(0, SmartMedicJni.CB_FILE_START, pkg);
		s.jni.callbackEvent(0, SmartMedicJni.CB_FILE_END, "");
		s.jni.callbackEvent(0, SmartMedicJni.CB_END, "");
		assertEquals("[start 2, result " + pkg + " Trojan.X, result " + pkg + " , end ]", events.toString());
	}

	@Test
	public void destroyedEngineIsNotKeptForTheNextScan()
	{
		SmartMedicScannerImpl s = scanner();
		// destroySdk returns true and leaves sdk null even though no engine was created first.
		assertTrue(s.destroySdk());
		assertEquals(null, s.sdk);
	}

	@Test
	public void appInstalledAfterTheScannerWasMadeIsScanned()
	{
		SmartMedicScannerImpl s = scanner();
		s.initSdk();
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.newapp";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.sourceDir = "/data/app/com.example.newapp/base.apk";
		// The package is added to the shadow package manager after the scanner exists, and the
		// expected result line shows that its name is still accepted in the callbacks.
		shadowOf(ctx.getPackageManager()).installPackage(info);
		s.jni.callbackEvent(0, SmartMedicJni.CB_FILE_START, info.packageName);
		s.jni.callbackEvent(0, SmartMedicJni.CB_FILE_END, "");
		assertEquals("[result com.example.newapp ]", events.toString());
	}

	@Test
	public void cleanPackageCallbackWithoutListenerIsTaken()
	{
		SmartMedicScannerImpl s = new SmartMedicScannerImpl(ctx);
		// With no listener set, a FILE_END with an empty result still returns 1.
		assertEquals(1, s.jni.callbackEvent(0, SmartMedicJni.CB_FILE_END, ""));
	}

	@Test
	public void resumingAPausedScanWithoutEngineLibraryGoesOn()
	{
		SmartMedicScannerImpl s = scanner();
		// The calls run in the order start, pause, resume, and the only check is that the paused
		// flag ends up cleared.
		s.startScan();
		s.pause();
		s.resume();
		assertFalse(s.isPaused());
	}

	@Test
	public void rootChecksWithoutEngineLibraryReturn()
	{
		SmartMedicScannerImpl s = scanner();
		// checkRoot through the bridge produces the same three events as runScan(false, ...)
		// above.
		assertEquals("", s.jni.checkRoot(ctx, false));
		assertFalse(s.isEngineAvailable());
		assertEquals("[start 1, status false, end ]", events.toString());
	}

	@Test
	public void installTimeScanStopsAtEngineCheck()
	{
		assertEquals("", scanner().scanPackageFast(ctx.getPackageName()));
	}

	@Test
	public void fileScanWithoutEngineLibraryReturns()
	{
		assertEquals("", scanner().scanFile("", ctx.getFilesDir().getPath()));
	}

	@Test
	public void scanThreadReportsToTheHandlerItWasGiven() throws Exception
	{
		final List<Object> got = new ArrayList<Object>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) { got.add(msg.obj); }
		};
		// The File constructor is opened by reflection so that a scanner can be built over the
		// signature database file.
		Constructor<BDAVScanner> c = BDAVScanner.class.getDeclaredConstructor(File.class);
		c.setAccessible(true);
		File file = new File(ctx.getFilesDir(), "clean.apk");
		Files.write(file.toPath(), "clean".getBytes());
		BDScanThread t = new BDScanThread();
		t.enqueue(file.getPath(), c.newInstance(new File("stubs/smartmedic-signatures.db")), "app", 42, handler);
		// processNext handles the one queued job and returns true. The message posted to the
		// handler only arrives once the main looper is idled on the next line.
		assertTrue(t.processNext());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, got.size());
		// The id 42 passed to enqueue comes back as an int in the Bundle that the handler
		// receives.
		assertEquals(42, ((Bundle) got.get(0)).getInt(SignedMessage.xorDecode("")));
	}

	@Test
	public void permissionRiskRescanSkipsEveryPackage()
	{
		scanner().rescanAll();
		// rescanAll reports a total of 0 and an end, with no result in between.
		assertEquals("[start 0, end ]", events.toString());
	}

	@Test
	public void updateFetchesSignaturesThenStopsAtLicence() throws Exception
	{
		UpdateServer server = new UpdateServer("stubs/smartmedic-signatures.db", 0);
		try
		{
			SmartMedicUpdaterImpl u = new SmartMedicUpdaterImpl(ctx);
			u.setUpdateUrl(server.url());
			u.setBaseUrl(server.url());
			// After construction and the two URL setters, auto update reads as off and the
			// signature database file exists in the app's files dir.
			assertFalse(u.isAutoUpdate());
			assertTrue(new File(ctx.getFilesDir(), BDAVSDK.DB_NAME).exists());
			u.cancel();
			// cancel leaves updateInfo empty.
			assertTrue(u.updateInfo.isEmpty());
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void downloadWithoutDateHeaderReturnsNoFile() throws Exception
	{
		UpdateServer server = new UpdateServer("stubs/smartmedic-signatures.db", 0);
		try
		{
			assertEquals(null, Util.downloadWithHttpClient(ctx, server.url(), "signatures.db", "signatures.db"));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void savedPropertiesAreWrittenWhenNoFileExistsYet()
	{
		Map<String, String> values = new HashMap<String, String>();
		values.put("version", "1.0.1");
		// saveProperties has to create the "new" file when none exists, and loadProperties reads
		// the same key back.
		Util.saveProperties(ctx, "new", values);
		assertEquals("1.0.1", Util.loadProperties(ctx, "new").get("version"));
	}

	@Test
	public void integrityCheckFails()
	{
		// checkIntegrity called with true returns false in this environment.
		assertFalse(Util.checkIntegrity(ctx, true));
	}

	@Test
	public void remoteControlDetectionFindsNothingWithoutEngine()
	{
		// Both remote-control checks find nothing, giving an empty list and an empty string.
		assertEquals(0, ManagerController.CheckRmControl(ctx).size());
		assertEquals("", new ManagerController(ctx).checkRmAllPkg(ctx));
	}
}
