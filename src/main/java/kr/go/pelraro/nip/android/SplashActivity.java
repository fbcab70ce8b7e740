/*
 * Shows the splash layout with its GL view hidden and finishes itself three seconds later through
 * a delayed Runnable on a Handler. The Back key is ignored while the splash is shown.
 * finishActivity instead finishes and starts MainActivity with a CLOSE_ACTIVITY extra, bringing an
 * existing instance to the front.
 */
package kr.go.pelraro.nip.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

public class SplashActivity extends Activity {
	
	private static final String TAG = "Splash";
	
	private GlSurfaceView mGlView;
	private Handler handler;
	private Runnable finishRunnable;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

		mGlView = (GlSurfaceView) findViewById(R.id.GlSurfaceView);
		mGlView.setVisibility(View.GONE);
		
		handler = new Handler();
		finishRunnable = new Runnable() {
			@Override
			public void run() {
				finish();
			}
		};
		
		// The delay is 3000 ms. The Runnable only calls finish, so the next screen is whatever
		// activity lies beneath in the back stack.
		handler.postDelayed(finishRunnable, 3000);
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back skips the superclass handling, so it does not close the splash early.
			return false;
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    public void finishActivity(){
		finish();
		
		Intent preferenceIntent = new Intent(this, MainActivity.class);
		
		preferenceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// MainActivity receives this flag together with CLEAR_TOP and SINGLE_TOP.
		preferenceIntent.putExtra("CLOSE_ACTIVITY", true);
		
		startActivity(preferenceIntent);
		
	}
}
