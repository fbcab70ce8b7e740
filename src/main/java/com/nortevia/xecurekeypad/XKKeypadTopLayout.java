package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/***
 * Top bar of XecureKeypad. (Having two buttons and Layout)
 *
 */
public class XKKeypadTopLayout extends LinearLayout
{
	private LinearLayout mImageViewLayout		= null;
	private ImageButton mPreviousButton			= null;
	private ImageButton mNextButton				= null;
	private ImageView mInputImageView			= null;					// touch keypad로 입력한 key를 mosaic로 return 하는 imageView의 변수
	
	private TextView mTimerTextView				= null;
	private RestTimeCountDownTimer mSessionTimer = null;
	
	private XKKeypadCustomInterface mXKKeypadCustomInterface = null;
	
	private Context mContext = null;
		
	private boolean mUseDefineHeight = false;
	
	public XKKeypadTopLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.mContext = context;
	}
	
	public XKKeypadTopLayout(Context context)
	{
		super(context);
		this.mContext = context;
	}
	
	/**
	 * Enables the button and makes it move focus to aEditText in the caller, then close the
	 * keypad. aEditText must not be null, but a lookup that found nothing only fails when the
	 * button is tapped.
	 */
	private void setOnClickPreviousButton(final Activity aCurrentActivity, final Activity aCallerActivity, final EditText aEditText)
	{
		mPreviousButton.setClickable(true);
		mPreviousButton.setEnabled(true);
		mPreviousButton.setContentDescription("이전");

		mPreviousButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// getClass().toString() gives, for example, "class android.widget.EditText", and
				// the last dot-separated part is the simple name. Only a plain EditText gets the
				// listener that brings up the system keyboard; subclasses do not.
				String sEditTextClazz = aEditText.getClass().toString();
				String[] splitedEditTextClazz = sEditTextClazz.split("\\.");
				String sNameOfEditText = splitedEditTextClazz[splitedEditTextClazz.length - 1];
				
				aEditText.setFocusableInTouchMode(true);
				aEditText.setFocusable(true);
				
				if(sNameOfEditText.equals("EditText"))
				{
					// This replaces any focus listener the caller had already set on that
					// EditText.
					aEditText.setOnFocusChangeListener
					(
							new OnFocusChangeListener() 
							{
								@Override
								public void onFocusChange(View v, boolean hasFocus) 
								{
									aCallerActivity.getWindow().setSoftInputMode(5);		// Executed when the keypad client uses AdjustPan at keypad input box
									((InputMethodManager)aCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
								}
							}
					);
				}
				
				// Focus moves to the target field before the keypad activity finishes.
				aEditText.requestFocus();
				aCurrentActivity.finish();
			}
		});
	}
	
	/***
	 * Setting onClick event for previous button.
	 * You should execute this function (or setPreviousButtonEvent(Activity, Activity, int)) at preciousButton.
	 * 
	 * @param aCurrentActivity Activity of current xecureKeypad.
	 * @param aCallerActivity Activity that called Xecurekeypad.
	 * @param aView View that EditText is in.
	 * @param aNextFocusId Id of EditText focused when onClick event of previous button.
	 */
	public void setPreviousButtonEvent(final Activity aCurrentActivity, final Activity aCallerActivity, View aView, int aNextFocusId)
	{
		// The id is searched only inside aView, not the whole caller window. The result is cast,
		// so the id must name an EditText.
		setOnClickPreviousButton(aCurrentActivity, aCallerActivity, (EditText)aView.findViewById(aNextFocusId));
	}
	
	/***
	 * Setting onClick event for previous button.
	 * You should execute this function (or setPreviousButtonEvent(Activity, Activity, View, int)) at preciousButton.
	 * 
	 * @param aCurrentActivity Activity of current xecureKeypad.
	 * @param aCallerActivity Activity that called Xecurekeypad.
	 * @param aNextFocusId Id of EditText focused when onClick event of previous button.
	 */
	public void setPreviousButtonEvent(final Activity aCurrentActivity, final Activity aCallerActivity, int aNextFocusId)
	{
		setOnClickPreviousButton(aCurrentActivity, aCallerActivity, (EditText)aCallerActivity.findViewById(aNextFocusId));
	}
	
	/**
	 * Behaves the same as the previous button, but for the following field.
	 */
	private void setOnClickNextButton(final Activity aCurrentActivity, final Activity aCallerActivity, final EditText aEditText)
	{
		mNextButton.setClickable(true);
		mNextButton.setEnabled(true);
		mNextButton.setContentDescription("다음");

		mNextButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				String sEditTextClazz = aEditText.getClass().toString();
				String[] splitedEditTextClazz = sEditTextClazz.split("\\.");
				String sNameOfEditText = splitedEditTextClazz[splitedEditTextClazz.length - 1];
				
				aEditText.setFocusableInTouchMode(true);
				aEditText.setFocusable(true);
				
				if(sNameOfEditText.equals("EditText"))
				{
					aEditText.setOnFocusChangeListener
					(
							new OnFocusChangeListener() 
							{
								@Override
								public void onFocusChange(View v, boolean hasFocus) 
								{
									aCallerActivity.getWindow().setSoftInputMode(5);		// Executed when the keypad client uses AdjustPan at keypad input box
									((InputMethodManager)aCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
								}
							}
					);
				}

				aEditText.requestFocus();
				aCurrentActivity.finish();
			}
		});
	}
	
	/***
	 * Setting onClick event for next button.
	 * You should execute this function (or setNextButtonEvent(Activity, Activity, int)) at nextButton.
	 * 
	 * @param aCurrentActivity Activity of current xecureKeypad.
	 * @param aCallerActivity Activity that called Xecurekeypad.
	 * @param aView View that EditText is in.
	 * @param aNextFocusId Id of EditText focused when onClick event of next button.
	 */
	public void setNextButtonEvent(final Activity aCurrentActivity, final Activity aCallerActivity, View aView, int aNextFocusId)
	{
		setOnClickNextButton(aCurrentActivity, aCallerActivity, (EditText)aView.findViewById(aNextFocusId));
	}
	
	/***
	 * Setting onClick event for next button.
	 * You should execute this function (or setNextButtonEvent(Activity, Activity, View, int)) at nextButton.
	 * 
	 * @param aCurrentActivity Activity of current xecureKeypad.
	 * @param aCallerActivity Activity that called Xecurekeypad.
	 * @param aNextFocusId Id of EditText focused when onClick event of next button.
	 */
	public void setNextButtonEvent(final Activity aCurrentActivity, final Activity aCallerActivity, int aNextFocusId)
	{
		setOnClickNextButton(aCurrentActivity, aCallerActivity, (EditText)aCallerActivity.findViewById(aNextFocusId));
	}
	
	/***
	 * Method to get the timer from the invoked XecureKeypad.
	 * 
	 * @return TextView object (corresponding to mTimerTextView).
	 */
	public TextView getTimerTextView()
	{
		return mTimerTextView;
	}
	
	/***
	 * Method to get the ImageView from the invoked XecureKeypad.
	 * 
	 * @return ImageView object (corresponding to mInputImageView).
	 */
	public ImageView getInputImageView()
	{
		return mInputImageView;
	}
	
	/***
	 * Method to get the previous button from the invoked XecureKeypad.
	 * 
	 * @return ImageButton object (corresponding to mPreviousButton).
	 */
	public ImageButton getPreviousButton()
	{
		return mPreviousButton;
	}
	
	/***
	 * Method to get the next button from the invoked XecureKeypad.
	 * 
	 * @return ImageButton object (corresponding to mNextButton).
	 */
	public ImageButton getNextButton()
	{
		return mNextButton;
	}
	
	/**
	 * 앞/뒤 버튼을 invisible로 만들어줌
	*/	
	public void setButtonInvisible()
	{
		mPreviousButton.setVisibility(INVISIBLE);
		mNextButton.setVisibility(INVISIBLE);
	}
	
	/**
	 * 앞버튼을 disable로 만들어줌(맨 처음 EditText 객체인 경우 앞버튼이 존재할 필요가 없음)
	 */
	public void setPreviousButtonDisable()
	{
		// Used instead of setPreviousButtonEvent, so the button keeps the not-enabled state from
		// initKeypadTopLayout. This call only drops focusability and swaps the image.
		mPreviousButton.setClickable(false);
		mPreviousButton.setFocusable(false);
		mPreviousButton.setFocusableInTouchMode(false);
		mPreviousButton.setBackgroundResource(mContext.getResources().getIdentifier("prev_button_disable", "drawable", mContext.getPackageName() ));
	}
	
	/**
	 * 다음 버튼을 disable로 만들어줌(맨 마지막 EditText 객체인 경우 다음버튼이 존재할 필요가 없음)
	*/
	public void setNextButtonDisable()
	{
		mNextButton.setClickable(false);
		mNextButton.setFocusable(false);
		mNextButton.setFocusableInTouchMode(false);
		mNextButton.setBackgroundResource(mContext.getResources().getIdentifier("next_button_disable", "drawable", mContext.getPackageName() ));
	}
	
	 /**
	   * 키패드 상단 바를 키패드 위에 배치시키는 메소드
	 */	
	public void setAboveKeypad(int aAboveViewID)
	{		
		// The bar must sit in a RelativeLayout and already have layout params. Other params types
		// throw ClassCastException.
		RelativeLayout.LayoutParams param =
				(RelativeLayout.LayoutParams)getLayoutParams();

		param.addRule(RelativeLayout.ABOVE, aAboveViewID);
		setLayoutParams(param);
	}

	
	/**
	 * XecureKeypad initializer in XecureKeypad TopLayout
	 * XecureKeypad를 초기화해주는 메소드
	 * first method to invoked for XecureKeypad
	 */
	public void initKeypadTopLayout()
	{
		// Must run after the view is attached and before any setter or getter here. Until then the
		// buttons, image and timer text are null. Each call adds four more children. A layout
		// height other than WRAP_CONTENT marks the bar as fixed-height for resizeKeypadTopLayout.
		if(this.getLayoutParams().height != LinearLayout.LayoutParams.WRAP_CONTENT)
			mUseDefineHeight = true;
		
		// initialize previous and next button
		mPreviousButton = new ImageButton(mContext);
		mNextButton = new ImageButton(mContext);
		
		// Both buttons share this params object: 50 px wide with weight 1 each, against weight 8
		// for the image area. The timer keeps its content width.
		LinearLayout.LayoutParams param =
				new LinearLayout.LayoutParams(
						50, ViewGroup.LayoutParams.FILL_PARENT, 1);
	
		mPreviousButton.setLayoutParams(param);
		mPreviousButton.setAdjustViewBounds(true);	// ImageView has maximum size
													// This size can be changed along its window
		mPreviousButton.setBackgroundResource(mContext.getResources().getIdentifier("prev_button", "drawable", mContext.getPackageName() ));
	
		mPreviousButton.setPadding(0, 0, 0, 0);
		
		// The buttons stay inert until setPreviousButtonEvent or setNextButtonEvent enables them.
		mPreviousButton.setClickable(false);
		mPreviousButton.setEnabled(false);
				
		mNextButton.setLayoutParams(param);
		mNextButton.setAdjustViewBounds(true);
		mNextButton.setBackgroundResource(mContext.getResources().getIdentifier("next_button", "drawable", mContext.getPackageName() ));
	
		mNextButton.setPadding(0, 0, 0, 0);
		
		mNextButton.setClickable(false);
		mNextButton.setEnabled(false);
		
		// Child order sets the on-screen order: previous, next, input image, timer.
		addView(mPreviousButton);
		addView(mNextButton);
		
		// initialize image view for display merged password
		mInputImageView = new ImageView(mContext);
		
		LinearLayout.LayoutParams imageLayoutParam = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
		mInputImageView.setLayoutParams(imageLayoutParam);
		
		mImageViewLayout = new LinearLayout(mContext);
		LinearLayout.LayoutParams imageViewLayoutParam = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT, 8);
		
		mImageViewLayout.setGravity(Gravity.CENTER);
		mImageViewLayout.setLayoutParams(imageViewLayoutParam);
		mImageViewLayout.addView(mInputImageView);
		
		addView(mImageViewLayout);
		
		// initialize timer object
		mTimerTextView = new TextView(mContext);
		
		LinearLayout.LayoutParams textViewLayoutParam = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		mTimerTextView.setLayoutParams(textViewLayoutParam);
		mTimerTextView.setTextColor(Color.BLACK);
		mTimerTextView.setGravity(Gravity.RIGHT | Gravity.BOTTOM );
		
		addView(mTimerTextView);
	}
   	
	/**
	 * Resize XecureKeypad TopLayout Bar
	 * XecureKeypad 상단 바의 크기를 변경하는 메소드
	 */
	public void resizeKeypadTopLayout()
	{
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
	
		try
		{
			// Example: heightPixels 1920 gives 1920 * 7 / 100 = 134 px, using integer division.
			// When the layout fixed a height, that height is kept.
			layoutParams.height = mUseDefineHeight ? layoutParams.height : mContext.getResources().getDisplayMetrics().heightPixels * 7 / 100;	// 7%를 상단 바에 사용 하겠다는 의미
			setLayoutParams(layoutParams);
			return;
		}
		catch (NullPointerException ex)
		{
			// With no layout params yet, the size is left unchanged.
			return;
		}
	}
	
	// class for countdown timer
	private class RestTimeCountDownTimer extends CountDownTimer
	{
		public RestTimeCountDownTimer(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}
			
		@Override
		public void onFinish()
		{
			mTimerTextView.setText("보안 세션 만료");		// 만료되었을 경우 만료된 메세지를 textView에 뿌려줌
			
			// The callback is optional; without one, expiry only changes the text.
			if(mXKKeypadCustomInterface != null)
				mXKKeypadCustomInterface.onFinishSessionTime(mContext);
		}

		@Override
		public void onTick(long millisUntilFinished)		// 남은 시간을 계산해주는 메소드(Timer Thread)
		{
			String sRestTimerMessage = new String();
			int nRestTime = (int)(millisUntilFinished / 1000);	// 남은시간을 밀리 초로 return 하기 때문에 1000을 나눠줌 + ex) 3.6초->3초 버림 처리
				
			// Example: 125 s shows "2 : 05". Under a minute, 7 s shows "07" plus the seconds
			// suffix. Minutes are never zero-padded.
			int nRestMinute = nRestTime / 60;
			int nRestSecond = nRestTime % 60;
				
			sRestTimerMessage = sRestTimerMessage + "보안 세션 ";
				
			if(nRestMinute != 0)
			{
				sRestTimerMessage = sRestTimerMessage + nRestMinute + " : ";
					
				if(nRestSecond < 10)
					sRestTimerMessage = sRestTimerMessage + "0" + nRestSecond;
				else
					sRestTimerMessage = sRestTimerMessage + nRestSecond;
			}
			else
			{
				if(nRestSecond < 10)
					sRestTimerMessage = sRestTimerMessage + "0" + nRestSecond + "초";
				else
					sRestTimerMessage = sRestTimerMessage + nRestSecond + "초";
			}
				
			mTimerTextView.setText(sRestTimerMessage); // 남은 시간을 TextView에 뿌려줌
			return;
		}
	}
	
	/***
	 * Start(reset) timer.
	 * 
	 * @param aTimerSec Time until the timer ends (unit : second).
	 */
	public void refreshSessionTimer(int aTimerSec)
	{
		// Each call cancels any running timer and starts a new one with the given time. The
		// int product aTimerSec * 1000 overflows above 2147483 s.
		if(mSessionTimer != null)
			mSessionTimer.cancel();		// Cancel the running timer before restarting it
		mSessionTimer = new RestTimeCountDownTimer(aTimerSec * 1000, 1000);		// Ticks every second
		mSessionTimer.start();
	}

	/***
	 * Finish timer.
	 */
	public void endSessionTimer()
	{
		// Does nothing before the first refreshSessionTimer.
		if(mSessionTimer != null)
			mSessionTimer.cancel();
	}
	
	public void setXKKeypadCustomInterface(XKKeypadCustomInterface aXKKeypadCustomInterface)
	{
		this.mXKKeypadCustomInterface = aXKKeypadCustomInterface;
	}
}
