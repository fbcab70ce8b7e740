/*
 * Runs the keypad as its own dimmed activity over the caller. onCreate unpacks XKParcelableParams
 * from the launching intent, copies the caller's window flags, builds the top bar and wires its
 * previous and next buttons to the neighbouring fields. It then hands the shared XKCoreWrapper,
 * XKEditText, caller activity and blank logo to the XKKeypad view and shows it. finish restores
 * the caller's layout, returns focus to the field and hides the keypad views, while Back also
 * discards the entered input.
 */
package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class XKKeypadView extends Activity
{
  	private int mLayoutIdentifier = 0;

    private Activity mCallerActivity = null;
    private Drawable mBlankLogoImage = null;
	
	private XKEditText mXKEditText = null;
	private XKKeypadTopLayout mKeypadTopViewLayout = null;
	
	private XKCoreWrapper mXKCoreWrapper = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	    // Must come before setContentView, since Android rejects window features requested after
	    // content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);	// Remove Title

	    XKParcelableParams keypadParams = (XKParcelableParams)getIntent().getParcelableExtra(XKConstants.XKKeypadParcelableParams);
	    mCallerActivity = keypadParams.getActivity();
        
	    // A fresh LayoutParams takes only the caller's flags, then adds FLAG_SECURE, which keeps
	    // the window out of screenshots and non-secure displays, plus FLAG_DIM_BEHIND at half
	    // dimming.
	    WindowManager.LayoutParams keypadParentLp = mCallerActivity.getWindow().getAttributes();
        WindowManager.LayoutParams keypadLp = new WindowManager.LayoutParams();
        keypadLp.flags = keypadParentLp.flags;
        keypadLp.flags |= WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        keypadLp.dimAmount = 0.5f;
	    getWindow().setAttributes(keypadLp);
	    
		setContentView(getResources().getIdentifier( "xk_keypad_view_activity" , "layout", getPackageName()));
		
	    mXKEditText = keypadParams.getXKEditText();
	    
	    mXKCoreWrapper = keypadParams.getXKCoreWrapper();
	    mBlankLogoImage = keypadParams.getBlankLogoImage();
	    // Kept because finish uses it to find the caller's layout and re-lay it out.
	    mLayoutIdentifier = mXKEditText.getLayoutIdentifier();
	    	    
	    //inflate keypad topBar of xecurekeypad
		mKeypadTopViewLayout = (XKKeypadTopLayout)findViewById(getResources().getIdentifier("xk_keypad_top_layout", "id", getPackageName()));
		
		// The top bar is optional in the layout; without it there is no navigation wiring, no
		// placement and no custom interface hookup.
		if(mKeypadTopViewLayout != null)
		{
			// Must run before the button calls below, because it creates the buttons they
			// configure.
			mKeypadTopViewLayout.initKeypadTopLayout();		// Keypad Top 영역 초기화
			
			View previousLayout = mXKEditText.getViewIncludeEditText();
			int prevFocusId = mXKEditText.getNextFocusUpId();
			int nextFocusId = mXKEditText.getNextFocusDownId();
			
			// A value of -1 means there is no neighbouring field, so the button is disabled
			// instead of wired. When a containing view is given, the neighbour is searched inside
			// it; otherwise it is searched in the caller activity.
			if(prevFocusId != -1)
			{
				// EditText를 포함한 View가 지정되어 있으면 그 View에서 EditText를 찾음
				if(previousLayout != null)
				{
					mKeypadTopViewLayout.setPreviousButtonEvent(XKKeypadView.this, mCallerActivity, previousLayout, prevFocusId);
				}
				else
					mKeypadTopViewLayout.setPreviousButtonEvent(XKKeypadView.this, mCallerActivity, prevFocusId);
			}
			else				//If selected EditText in client is top then previous button will be disabled
				mKeypadTopViewLayout.setPreviousButtonDisable();
			
			if(nextFocusId != -1)
			{
				// EditText를 포함한 View가 지정되어 있으면 그 View에서 EditText를 찾음
				if(previousLayout != null)
				{
					mKeypadTopViewLayout.setNextButtonEvent(XKKeypadView.this, mCallerActivity, previousLayout, nextFocusId);
				}
				else
					mKeypadTopViewLayout.setNextButtonEvent(XKKeypadView.this, mCallerActivity, nextFocusId);
			}
			else				//If selected EditText in client is bottom then next button will be disabled
				mKeypadTopViewLayout.setNextButtonDisable();
			
			// Place the top bar above the keypad
			mKeypadTopViewLayout.setAboveKeypad(getResources().getIdentifier("xk_keypad", "id", getPackageName()));
	
			// Lets the top bar's session timer report expiry through the field's interface; when
			// that is null, expiry only changes the timer text.
			mKeypadTopViewLayout.setXKKeypadCustomInterface(mXKEditText.getXKKeypadCustomInterface());
		}
		
		mXKEditText.setXKKeypadViewActivity(XKKeypadView.this);
		
		// Set XecureKeypad Information
		// Xecure Keypad의 타입 설정 및 XecureKeypad를 보여줌
	    XKKeypad xecureKeypad = (XKKeypad)findViewById(getResources().getIdentifier("xk_keypad", "id", getPackageName()));
	    
	    // All four setters run before showXKKeypad, so the keypad has its core, field, caller and
	    // logo when it is shown.
	    xecureKeypad.setXKCoreWrapper(mXKCoreWrapper);
	    xecureKeypad.setXKEditText(mXKEditText);
	    xecureKeypad.setCallerActivity(mCallerActivity);
	    xecureKeypad.setXKBlankLogoImage(mBlankLogoImage);
	    xecureKeypad.showXKKeypad();
	}
	
	
	
	@Override
	public void finish()
	{
		// Stretches the caller's layout from top 0 to the full height of its root view, keeping
		// its left and right edges.
		mCallerActivity.findViewById(mLayoutIdentifier).layout(mCallerActivity.findViewById(mLayoutIdentifier).getLeft(),
				0,
				mCallerActivity.findViewById(mLayoutIdentifier).getRight(),
				mCallerActivity.getWindow().getDecorView().getRootView().getHeight());
		
		mXKEditText.setFocus();
		
		if( mKeypadTopViewLayout != null )
		{
			mKeypadTopViewLayout.setVisibility(View.INVISIBLE);
			mKeypadTopViewLayout.setEnabled(false);
		}

		// The session timer is cancelled only when the field has an E2E URL.
		if(mXKEditText.getE2EURL() != null && mKeypadTopViewLayout != null)
			mKeypadTopViewLayout.endSessionTimer();
	
		XKKeypad xecureKeypad = (XKKeypad)findViewById(getResources().getIdentifier("xk_keypad", "id", getPackageName()));
		
		if( xecureKeypad != null )
		{
			xecureKeypad.setVisibility(View.INVISIBLE);
			xecureKeypad.setEnabled(false);
		}
		
	    super.finish();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back discards the input by resetting both the visible text and the core's index before
		// taking the normal close path.
		mXKEditText.setText("");
		mXKCoreWrapper.clearIndex();
		
		finish();
	}
}
