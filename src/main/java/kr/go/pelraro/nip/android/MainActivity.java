/*
 * Hosts the GL overlay and, on first creation, launches the background antivirus scan for a result
 * together with the splash screen; the scan's result code decides whether the app finishes. The GL
 * view calls back into this activity to close notices, surveys and the tutorial, and closeGlView
 * hides the overlay once and moves on to the start screen. Seen notice and survey IDs are kept as
 * string sets in the "nip" preferences, and isSrvVersionBigger compares dotted version strings.
 */
package kr.go.pelraro.nip.android;

import java.util.HashSet;
import java.util.Set;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;

/**
 * The launcher: the GL overlay (title, update, notice, survey, tutorial) above the app's content.
 * Read notices, answered surveys and the seen tutorial are kept in SharedPreferences.
 */
public class MainActivity extends Activity
{
	private static final String PREFS = "nip";
	private static final String KEY_NOTICES = "readNotices";
	private static final String KEY_RESEARCHES = "answeredResearches";
	private static final String KEY_TUTORIAL = "tutorialSeen";
	private static final int REQUEST_VACCINE = 777;

	private GlSurfaceView mGlView;
	private SharedPreferences mPrefs;
	/**
	 * Set once the overlay has been closed and never cleared here, so later close requests do
	 * nothing.
	 */
	private boolean mGlClosed;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mPrefs = getSharedPreferences(PREFS, MODE_PRIVATE);

		mGlView = (GlSurfaceView) findViewById(R.id.GlSurfaceView);
		mGlView.SetMainActivity(this);
		// The tutorial is shown until closeTutorial records it as seen; after that the overlay
		// starts at the splash state.
		mGlView.SetNextState(mPrefs.getBoolean(KEY_TUTORIAL, false) ? GlSurfaceView.POPUP_STATE.SPLASH : GlSurfaceView.POPUP_STATE.TUTORIAL);

		// Only on first creation, so a recreation after a configuration change does not start the
		// scan and splash again.
		if (savedInstanceState == null)
		{
			startActivityForResult(new Intent(this, BackgroundScanActivity.class), REQUEST_VACCINE);
			startActivity(new Intent(this, SplashActivity.class));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// the antivirus' codes: 1200 rooted (exit), 1240 engine integrity failed, 1250 remote-control app
		if (requestCode == REQUEST_VACCINE && (resultCode == 1200 || resultCode == 1240 || resultCode == 1250))
		{
			closeApp();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mGlView.onResume();
	}

	@Override
	protected void onPause()
	{
		mGlView.onPause();
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("CLOSE_ACTIVITY", false))
		{
			finish();
		}
	}

	public void noticeClose(boolean dontShowAgain, String noticeId)
	{
		if (dontShowAgain)
		{
			remember(KEY_NOTICES, noticeId);
		}
		closeGlView();
	}

	public void closeTutorial()
	{
		mPrefs.edit().putBoolean(KEY_TUTORIAL, true).apply();
		mGlView.SetNextState(GlSurfaceView.POPUP_STATE.SPLASH);
	}

	/** Called from the GL thread on every frame once nothing is left to show. */
	public void closeGlView()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Guards against repeated calls, since the GL thread keeps calling on every frame;
				// the flag is read and written only on the UI thread.
				if (mGlClosed)
				{
					return;
				}
				mGlClosed = true;
				mGlView.dismissProgress();
				mGlView.onPause();
				mGlView.setVisibility(View.GONE);
				// hand over to the certificate manager's start screen (secure browser)
				startActivity(new Intent(MainActivity.this, com.nortevia.xecure.ui.StartScreen.class));
			}
		});
	}

	public void closeApp()
	{
		finish();
	}

	public boolean isSrvVersionBigger(String serverVer)
	{
		String appVer;
		try
		{
			appVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (Exception e)
		{
			return false;
		}
		// Parts are compared as integers and missing parts count as 0, so 1.10 beats 1.9, while
		// 1.2 equals 1.2.0 and returns false.
		String[] s = serverVer.trim().split("\\.");
		String[] a = appVer.trim().split("\\.");
		for (int i = 0; i < Math.max(s.length, a.length); i++)
		{
			int sv = i < s.length ? Integer.parseInt(s[i]) : 0;
			int av = i < a.length ? Integer.parseInt(a[i]) : 0;
			if (sv != av)
			{
				return sv > av;
			}
		}
		return false;
	}

	public boolean isAlreadyRead(String noticeId)
	{
		return mPrefs.getStringSet(KEY_NOTICES, new HashSet<String>()).contains(noticeId);
	}

	public boolean isAlreadyResearch(String researchId)
	{
		return mPrefs.getStringSet(KEY_RESEARCHES, new HashSet<String>()).contains(researchId);
	}

	public void researchClose(String researchId)
	{
		remember(KEY_RESEARCHES, researchId);
		closeGlView();
	}

	private void remember(String key, String id)
	{
		// Edits a copy, because the set getStringSet returns must not be modified in place.
		Set<String> ids = new HashSet<String>(mPrefs.getStringSet(key, new HashSet<String>()));
		ids.add(id);
		mPrefs.edit().putStringSet(key, ids).apply();
	}
}
