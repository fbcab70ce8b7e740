/*
 * Launches one activity the way the launcher would, with each backend it reaches served from local
 * test servers, then prints the visible texts and saves a PNG of the final screen. Server URLs and
 * ports go into a static field and system properties before the activity is built, so the app can
 * read them during setup. A visible GL surface is driven frame by frame through GlHost, and its
 * bitmap is drawn over the view tree in the screenshot. Activities that finish themselves are
 * followed to the one they started.
 */
package kr.go.pelraro.nip.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.nortevia.xecure.stub.CmpCaServer;
import com.nortevia.xecure.stub.UploadServer;
import com.nortevia.xecurekeypad.stub.XKDemoServer;
import com.solrelia.stub.UpdateServer;

import kr.go.pelraro.nip.stub.HsaServer;
import kr.go.pelraro.nip.stub.IcrpServer;
import kr.go.pelraro.nip.stub.NipServer;
import kr.go.pelraro.nip.stub.XcsServer;

/**
 * The start command (mvn -Pstart test): starts the activity named by -Dstart.activity (the
 * launcher by default) as Android would, with the stand-in servers on 127.0.0.1, runs the main
 * looper and the GL host, prints what the screen shows and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GlHost.Tex.class)
public class AppStart
{
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception
	{
		// start.activity chooses the activity, and without it MainActivity is started with the
		// launcher category added below.
		String name = System.getProperty("start.activity", MainActivity.class.getName());
		NipServer server = new NipServer("stubs/nip-server.json", 0);
		XcsServer share = new XcsServer(0);
		// Activities whose class name starts with the certshare package prefix get the XcsServer
		// URL, and all others get the NipServer URL.
		StaticClass.REAL_SERVER_URL = name.startsWith("com.nortevia.xecurecertshare") ? share.url() : server.url();
		XKDemoServer keypad = new XKDemoServer(0);
		System.setProperty("xkeypad.demo.server", keypad.getBaseURL());
		System.setProperty("xkeypad.server", keypad.getBaseURL());
		HsaServer hsa = new HsaServer();
		System.setProperty("xecure.relay.host", "127.0.0.1");
		System.setProperty("xecure.relay.port", String.valueOf(hsa.port()));
		IcrpServer icrp = new IcrpServer();
		System.setProperty("xecure.icrp.host", "127.0.0.1");
		System.setProperty("xecure.icrp.port", String.valueOf(icrp.port()));
		UpdateServer update = new UpdateServer("stubs/smartmedic-signatures.db", 0);
		for (String kind : new String[] { "com", "patch", "engine" })
		{
			System.setProperty("smartmedic." + kind + "ServerUrl", update.url());
		}
		// Unlike the other servers, these two are given fixed port numbers, 8290 and 8291.
		CmpCaServer ca = CmpCaServer.start(8290);
		UploadServer upload = new UploadServer(8291);
		Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("kr.go.pelraro.nip.android", name);
		if (name.equals(MainActivity.class.getName()))
		{
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		// start.extras is a comma-separated list of key=value pairs, each added as a string extra.
		// The key ends at the first '=', so a value may itself contain '=', and entries without
		// '=' are skipped. For example, "a=1,b=x=y" gives a=1 and b=x=y.
		String extras = System.getProperty("start.extras", "");
		for (String kv : extras.split(","))
		{
			if (kv.contains("="))
			{
				intent.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
			}
		}
		// setup() takes the activity through create, start and resume and makes it visible, so
		// layout and the GL view exist before the next lines look them up.
		Activity a = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup().get();
		View gl = a.findViewById(R.id.GlSurfaceView);
		Bitmap overlay = null;
		if (gl instanceof GlSurfaceView && gl.getVisibility() == View.VISIBLE)
		{
			GlHost host = new GlHost((GlSurfaceView) gl);
			host.frame();
			// A surface that starts in TUTORIAL is left there. Otherwise frames run to SPLASH,
			// three seconds of main-looper time pass, and frames run on to NOTICE.
			if (!host.state().equals("TUTORIAL"))
			{
				host.runUntil("SPLASH");
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
				host.runUntil("NOTICE");
			}
			host.frame();
			// The GL bitmap is kept for the screenshot only if the surface is still visible after
			// the last frame, and the printed line marks an overlay that has closed.
			overlay = gl.getVisibility() == View.VISIBLE ? host.screen : null;
			System.out.println("overlay: " + host.state() + (gl.getVisibility() == View.VISIBLE ? "" : " (closed)"));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// a screen that closes itself hands over to the one it started, as Android would show it
		Intent next;
		// Loops while the current activity is finishing and has started another, building each
		// next one from the intent it was started with and giving it three seconds of looper time.
		// An activity that finishes without starting anything ends the loop and stays the screen
		// that is printed.
		while (a.isFinishing() && (next = shadowOf(a).getNextStartedActivity()) != null)
		{
			a = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		}
		View root = a.getWindow().getDecorView();
		System.out.println("screen: " + a.getClass().getName());
		print(root, "  ");
		// Math.max(1, ...) keeps the bitmap at least 1x1, because createBitmap rejects a zero
		// width or height, which a decor view that was never laid out would report.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		root.draw(canvas);
		if (overlay != null)
		{
			int[] at = new int[2];
			gl.getLocationInWindow(at);
			// The 1080x1920 overlay is scaled into the GL view's rectangle in window coordinates,
			// so it lands where the surface sits on screen.
			canvas.drawBitmap(overlay, null, new android.graphics.Rect(at[0], at[1], at[0] + gl.getWidth(), at[1] + gl.getHeight()), null);
		}
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
		server.stop();
		share.stop();
		keypad.stop();
		hsa.stop();
		icrp.stop();
		update.stop();
		ca.stop();
		upload.stop();
	}

	/**
	 * Prints the texts of non-empty TextViews and the URLs of WebViews, depth-first. An invisible
	 * view is skipped together with all its children. The indent is passed on unchanged, so every
	 * printed line has the same two leading spaces.
	 */
	private static void print(View v, String indent)
	{
		if (v.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
		{
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		}
		if (v instanceof android.webkit.WebView)
		{
			System.out.println(indent + "WebView: " + ((android.webkit.WebView) v).getUrl());
		}
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
