package com.nortevia.xecurekeypad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.nortevia.xecurekeypad.sample.XKSE2ETest;
import com.nortevia.xecurekeypad.sample.XKSE2EWebViewTest;
import com.nortevia.xecurekeypad.stub.XKDemoServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

import kr.go.pelraro.nip.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XKE2ETest {

	private XKDemoServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = new XKDemoServer(0);
		// With a 30-second session, the tests idle the looper for 31 seconds, one past the limit,
		// to see whether the keypad has closed.
		mServer.mSessionTime = 30;
		System.setProperty("xkeypad.demo.server", mServer.getBaseURL());
	}

	@After
	public void tearDown() throws Exception {
		mServer.stop();
	}

	@Test
	public void e2eLoginWrongThenRightPasswordAndCountdownEndsKeypad() throws Exception {
		Intent i = new Intent().putExtra("KeypadType", "qwertysmart").putExtra("KeypadViewType", 0);
		Activity a = Robolectric.buildActivity(XKSE2ETest.class, i).setup().get();
		XKEditText f = a.findViewById(R.id.user_password_edittext);
		Activity k;
		// Each pair holds the keys to type and the exact three-line text the result view must
		// show: first a failing login, then a successful one.
		for (String[] t : new String[][] { { "pw1", "fail\n1001\nwrong id or password" }, { "1234", "success\n0000\nlogin ok" } }) {
			f.performClick();
			k = KeypadDriver.open(a);
			for (char c : t[0].toCharArray())
				KeypadDriver.press(k, String.valueOf(c));
			KeypadDriver.press(k, "엔터");
			KeypadDriver.close(a, k);
			TextView r = a.findViewById(R.id.e2e_result_textview);
			String shown = r.getText().toString();
			a.findViewById(R.id.login_button).performClick();
			assertEquals(shown, r.getText().toString()); // the UI thread does not wait for the server
			// Polls up to 500 times with a 10 ms sleep and a looper idle, about 5 seconds, until
			// the server's answer changes the text.
			for (int w = 0; w < 500 && r.getText().toString().equals(shown); w++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(t[1], r.getText().toString());
		}

		f.performClick();
		// The third opening is left for 31 seconds, past the 30-second session, so the keypad must
		// finish on its own and the field's data must be empty.
		k = KeypadDriver.open(a);
		KeypadDriver.press(k, "q");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertTrue(k.isFinishing());
		assertEquals("", f.getData());
	}

	@Test
	public void refreshRestartsCountdownWithNewSessionTime() throws Exception {
		Intent i = new Intent().putExtra("KeypadType", "qwertysmart").putExtra("KeypadViewType", 0);
		Activity a = Robolectric.buildActivity(XKSE2ETest.class, i).setup().get();
		a.findViewById(R.id.user_password_edittext).performClick();
		Activity k = KeypadDriver.open(a);
		// The session time is raised to 60 before refresh. The keypad must still be open after 31
		// seconds, so refresh must have fetched the new time and restarted the countdown.
		mServer.mSessionTime = 60;
		KeypadDriver.press(k, "리프레쉬");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertFalse(k.isFinishing());
	}

	@Test
	public void e2eWebViewKeypadDataReachesServer() throws Exception {
		Activity a = Robolectric.buildActivity(XKSE2EWebViewTest.class).setup().get();
		WebView w = a.findViewById(R.id.e2e_webview_page);
		// The service URL is itself a query value of the construct URL, so it is URL-encoded.
		String svc = URLEncoder.encode(mServer.getBaseURL() + "/xecurekeypad/xkservice", "UTF-8");
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "xecurekeypad://Keypad.Construct.XK/onConstruct/none/0?url=" + svc);
		// The construct answer is a javascript: call whose quoted argument is the keypad id. For
		// javascript:XK.onConstruct("k1") the replacement leaves k1.
		String id = shadowOf(w).getLastLoadedUrl().replaceAll(".*\\(\"(.*)\"\\).*", "$1");
		// The start URL names the callback onResult, the field user and the id, so the result call
		// must carry both.
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "xecurekeypad://Keypad.startKeypad.XK/onResult/user/" + id + "?type=qwerty");
		Activity k = KeypadDriver.open(a);
		KeypadDriver.press(k, "1", "2", "3", "4", "엔터");
		KeypadDriver.close(a, k);
		String js = shadowOf(w).getLastLoadedUrl();
		assertTrue(js, js.startsWith("javascript:XK.onResult(\"" + id + "\",\"user\","));

		// what the page's form posts
		String form = "userid=demouser";
		// Builds the form fields from the result script: sessionid becomes xksessionid, token
		// becomes xksectoken and e2edata becomes xkindexed. Each value is taken from where it
		// appears as 'key': 'value' in js.
		for (String key : new String[] { "sessionid", "token", "e2edata" })
			form += "&xk" + key.replace("e2edata", "indexed").replace("token", "sectoken") + "=" + js.replaceAll(".*'" + key + "': '([^']*)'.*", "$1");
		HttpURLConnection c = (HttpURLConnection) new URL(mServer.getBaseURL() + "/xecurekeypad/demo/e2e_android_login.jsp").openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(form.getBytes("UTF-8"));
		}
		// The demo login page reports its outcome in the "result" response header, which must be
		// "success" for the keypad data the page received.
		assertEquals("success", c.getHeaderField("result"));
	}

	@Test
	public void webViewKeypadDataWithQuoteReachesPageIntact() throws Exception {
		Activity a = Robolectric.buildActivity(XKSE2EWebViewTest.class).setup().get();
		WebView w = a.findViewById(R.id.e2e_webview_page);
		// url=null constructs a keypad with no server.
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "xecurekeypad://Keypad.Construct.XK/onConstruct/none/0?url=null");
		String id = shadowOf(w).getLastLoadedUrl().replaceAll(".*\\(\"(.*)\"\\).*", "$1");
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "xecurekeypad://Keypad.startKeypad.XK/onResult/user/" + id + "?type=qwerty");
		Activity k = KeypadDriver.open(a);
		// "특수문자 전환" switches to the symbol layout so that the quote key can be pressed.
		KeypadDriver.press(k, "a", "특수문자 전환", "'", "엔터");
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "xecurekeypad://Keypad.getData.XK/onResult/user/" + id + "?none=0");
		// the page evals the third argument: ({'data': 'a\''})
		assertEquals("javascript:XK.onResult(\"" + id + "\",\"user\",\"({'data': 'a\\\\''})\");", shadowOf(w).getLastLoadedUrl());
	}
}
