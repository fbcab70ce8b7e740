/*
 * These tests drive MainActivity under Robolectric against a local NipServer stub loaded from
 * stubs/nip-server.json. setUp starts the stub and points StaticClass.REAL_SERVER_URL at it. Each
 * test launches the activity with start(), wraps its GL surface in a GlHost, and steps frames or
 * taps until a named state appears. Tests edit server.data first to choose which branch the app
 * takes. Launches within one test share stored state, so a second start() sees what the first one
 * saved.
 */
package kr.go.pelraro.nip.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import kr.go.pelraro.nip.stub.NipServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private NipServer server;

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the OS pick a free port, and url() reports the one actually bound. The
		// static URL is overwritten here before any activity is built, so no test reuses a
		// previous test's address.
		server = new NipServer("stubs/nip-server.json", 0);
		StaticClass.REAL_SERVER_URL = server.url();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private ActivityController<MainActivity> start()
	{
		// setup() runs the launcher intent through create, start and resume, so the activity is
		// visible when it is returned.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("kr.go.pelraro.nip.android", MainActivity.class.getName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup();
	}

	private GlHost overlay(Activity a)
	{
		return new GlHost((GlSurfaceView) a.findViewById(R.id.GlSurfaceView));
	}

	@Test
	public void firstStartShowsTutorialThenTitleThenAsksServer() throws Exception
	{
		MainActivity a = start().get();
		// On a first launch the splash activity is started at once, before any GL state is
		// checked.
		assertEquals(SplashActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		GlHost gl = overlay(a);
		assertEquals("TUTORIAL", gl.runUntil("TUTORIAL"));
		// The tap only takes effect on the next frame(), so state() would still read TUTORIAL
		// without that call.
		gl.tap(500, 500);
		gl.frame();
		assertEquals("SPLASH", gl.state());
		assertEquals("TRANSMISSION", gl.runUntil("TRANSMISSION"));
		// Advancing the main looper by 10 ms runs the posted task that shows the progress dialog;
		// without it getLatestDialog could return no dialog or an older one.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof CustomProgress && progress.isShowing());
		assertEquals("NOTICE", gl.runUntil("NOTICE"));
		assertFalse(progress.isShowing());

		// the tutorial is seen once
		assertEquals("SPLASH", overlay(start().get()).runUntil("SPLASH"));
	}

	@Test
	public void newerServerVersionShowsUpdate() throws Exception
	{
		// The stub's getversion answer is changed to VER 1.0.1, which is what drives the flow to
		// UPDATE.
		server.data.getJSONObject("getversion").put("VER", "1.0.1");
		MainActivity a = seen(start().get());
		GlHost gl = overlay(a);
		assertEquals("UPDATE", gl.runUntil("UPDATE"));
		// The button at x 270 opens the store link for the package. The one at x 810 finishes the
		// activity, as the two asserts check.
		gl.tap(270, 1300);
		Intent market = shadowOf(a).getNextStartedActivity();
		assertEquals("market://details?id=kr.go.pelraro.nip.android", market.getDataString());
		gl.tap(810, 1300);
		assertTrue(a.isFinishing());
	}

	@Test
	public void noticeTickedIsNotShownAgain() throws Exception
	{
		// With getsat answering RESULT -1, closing the notice leaves the overlay gone, as the GONE
		// check confirms.
		server.data.getJSONObject("getsat").put("RESULT", "-1");
		MainActivity a = seen(start().get());
		GlHost gl = overlay(a);
		assertEquals("NOTICE", gl.runUntil("NOTICE"));
		// The first tap ticks the box at the bottom left, and the second closes the notice.
		gl.tap(100, 1470);
		gl.tap(540, 1350);
		assertEquals(View.GONE, gl.view.getVisibility());

		GlHost next = overlay(start().get());
		// On the next launch the request still runs, but the ticked notice is not shown, so
		// running to NONE ends with the overlay hidden.
		assertEquals("TRANSMISSION", next.runUntil("TRANSMISSION"));
		next.runUntil("NONE");
		assertEquals(View.GONE, next.view.getVisibility());
	}

	@Test
	public void surveyAnswerIsSentAndNotAskedAgain() throws Exception
	{
		server.data.getJSONObject("getnotice").put("RESULT", "-1");
		MainActivity a = seen(start().get());
		GlHost gl = overlay(a);
		assertEquals("RESEARCH", gl.runUntil("RESEARCH"));
		gl.tap(720, 1050);
		gl.tap(540, 1450);
		// The answer is sent asynchronously, so frames keep running for up to 100 rounds until the
		// overlay hides.
		for (int i = 0; i < 100 && gl.view.getVisibility() == View.VISIBLE; i++)
		{
			gl.runUntil("NONE");
		}
		// The stub must have recorded exactly one answer, the one chosen by the tap at (720,
		// 1050).
		assertEquals("[7=2]", server.answers.toString());
		assertEquals(View.GONE, gl.view.getVisibility());

		GlHost next = overlay(start().get());
		next.runUntil("NONE");
		assertEquals(View.GONE, next.view.getVisibility());
	}

	@Test
	public void serverDownShowsErrorAndTapClosesApp() throws Exception
	{
		server.stop();
		MainActivity a = seen(start().get());
		GlHost gl = overlay(a);
		assertEquals("ERROR", gl.runUntil("ERROR"));
		gl.tap(540, 960);
		assertTrue(a.isFinishing());
	}

	@Test
	public void requestFailingDuringProgressClosesProgress() throws Exception
	{
		// The socket is bound but never accepted, so the request hangs and the progress dialog
		// stays up. Closing the socket then makes the request fail.
		java.net.ServerSocket silent = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		StaticClass.REAL_SERVER_URL = "http://127.0.0.1:" + silent.getLocalPort();
		GlHost gl = overlay(seen(start().get()));
		assertEquals("TRANSMISSION", gl.runUntil("TRANSMISSION"));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		silent.close();
		// Waiting on the real thread until the failed request posts to the main looper; runOneTask
		// runs that post, and frame() moves the GL state to ERROR.
		while (shadowOf(android.os.Looper.getMainLooper()).isIdle())
		{
			Thread.sleep(10);
		}
		shadowOf(android.os.Looper.getMainLooper()).runOneTask();
		gl.frame();
		assertEquals("ERROR", gl.state());
		assertFalse(progress.isShowing());
	}

	@Test
	public void noticeLinesAreCutToTheirOwnWidth()
	{
		final java.util.List<String> lines = new java.util.ArrayList<String>();
		// This anonymous subclass records each string passed to DrawString instead of drawing it,
		// so the split lines can be inspected.
		ResourceManager rm = new ResourceManager(org.robolectric.RuntimeEnvironment.getApplication(), null)
		{
			@Override
			public void DrawString(String str, int x, int y, int size, int nAlign)
			{
				lines.add(str);
			}
		};
		String notice = "Open 9:00 - 18:00, Mon - Fri.\nThe clinic is closed on public holidays and on Sundays.";
		rm.DrawStringSplitWithNewLine(notice, 35, 530, 56, 34, 0);
		// Joining the lines must give back the notice without its newline, so no character is
		// dropped or repeated. Each line's GetTerm must also equal its length.
		assertEquals(notice.replace("\n", ""), String.join("", lines));
		for (String line : lines)
		{
			assertEquals(line, line.length(), rm.GetTerm(line));
		}
	}

	@Test
	public void splashIgnoresBackAndClosesAfterThreeSeconds()
	{
		SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertFalse(s.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK)));
		// Together with the next step this pins the splash timeout between 2.9 s and 3.1 s after
		// setup; back presses are refused with false.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2900));
		assertFalse(s.isFinishing());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertTrue(s.isFinishing());
	}

	private MainActivity seen(MainActivity a)
	{
		// Marking the tutorial as closed makes the flow skip TUTORIAL, so each caller starts from
		// the splash and server steps.
		a.closeTutorial();
		return a;
	}
}
