/*
 * A splash screen that shows the start image. After mSplashTime milliseconds it initializes the
 * keypad library, opens XKSTestMain and finishes itself.
 */
package com.nortevia.xecurekeypad.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nortevia.xecurekeypad.XKCoreWrapperToJni;

import kr.go.pelraro.nip.android.R;

public class XKSStartScreen extends Activity
{
	// Splash screen timer
	protected int mSplashTime = 1000;
	private ImageView mImageView = null;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN );

		setContentView( R.layout.xks_start_screen );

		mImageView = (ImageView) findViewById( R.id.FullImage );

		mImageView.setBackgroundResource( R.drawable.start_image );
		mImageView.setScaleType( ImageView.ScaleType.CENTER_CROP );
		mImageView.refreshDrawableState();
		// The Handler is created on the UI thread, so the Runnable runs there after the delay.
		// Initialization runs before XKSTestMain is started.
		new Handler().postDelayed( new Runnable()
		{
			@Override
			public void run()
			{

				/**
				 * using XKEditText, Must be called function
				 */
				XKCoreWrapperToJni.initializeLibrary( XKSStartScreen.this );

				Intent intent = new Intent( XKSStartScreen.this,
						XKSTestMain.class );
				startActivityForResult( intent, 0 );

				// Finishing right after the start removes the splash from the back stack, so Back
				// does not return to it.
				finish();
			}
		}, mSplashTime );
	}

}
