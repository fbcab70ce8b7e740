/*
 * A LinearLayout panel that slides in and out to show a grid of menu buttons. The constructor
 * reads item_width, item_height, sliding_speed and sliding_mode from the XML attributes and
 * inflates xslide_menu_panel. setMenuItems places an XGridMenuView in menu_layout, and must run
 * before the first open because the open listener reads mGridView. toggle and untoggle animate the
 * panel; the listeners focus the first button after opening and set the panel to GONE after
 * closing. mIsOpen holds the target state and changes as an animation starts, not when it ends.
 */
package com.nortevia.xecure.ui.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

import kr.go.pelraro.nip.android.R;

public class XSlideMenuPanel extends LinearLayout {

	private Context mContext;
	private XGridMenuView mGridView;

	private int mSlideSpeed=300;
	private String mSlidingMode;
	private int mMenuItemWidth;
	private int mMenuItemHeight;

	private boolean mIsOpen=false;

	private final String mMODE_BOUNCE = "bounce";
	private final String mMODE_NORMAL = "normal";

	public XSlideMenuPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		String aItemWidth = attrs.getAttributeValue(null, "item_width");
		String aItemHeight = attrs.getAttributeValue(null, "item_height");

		// Each size must be a plain integer or an integer ending in "dp"; "80dp" becomes "80" for
		// Integer.parseInt, and a missing value defaults to 76 wide or 70 high.
		if (aItemWidth != null) {
			if (aItemWidth.endsWith("dp")) {
				aItemWidth = aItemWidth.substring(0, aItemWidth.length() - 2);
			}

			Log.d("XSlideMenuPanel", "aItemWidth::" + aItemWidth);
		} else {
			aItemWidth = "76";
		}

		if (aItemHeight != null) {
			if (aItemHeight.endsWith("dp")) {
				aItemHeight = aItemHeight.substring(0, aItemHeight.length() - 2);
			}
			Log.d("XSlideMenuPanel", "aItemWidth::" + aItemHeight);
		} else {
			aItemHeight = "70";
		}

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(R.layout.xslide_menu_panel, this, false));

		mContext = context;

		// Animation length in milliseconds, 300 if the attribute is absent.
		mSlideSpeed = attrs.getAttributeIntValue(null, "sliding_speed", 300);

		mSlidingMode = attrs.getAttributeValue(null, "sliding_mode");
		// A missing mode falls back to "normal"; a mode other than "normal" or "bounce" gets no
		// interpolator set in toggle.
		if (mSlidingMode == null) {
			mSlidingMode = new String(mMODE_NORMAL);
		}

		// dp is converted to pixels, so 76 at density 2.0 gives 152 px.
		mMenuItemWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(aItemWidth), getResources().getDisplayMetrics());
		mMenuItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Integer.parseInt(aItemHeight), getResources().getDisplayMetrics());
	}

	public void toggle() {
		TranslateAnimation anim = null;
		mIsOpen = !mIsOpen;
		
		if (mIsOpen) {
			setVisibility(View.VISIBLE);

			// Opening slides up from one panel height below into place; closing moves the other
			// way.
			anim = new TranslateAnimation(0.0f, 0.0f, getHeight(), 0.0f);
			anim.setAnimationListener(mStartListener);
		}
		else {			
			anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, getHeight());
			anim.setAnimationListener(mCollapseListener);
		}

		anim.setDuration(mSlideSpeed);
		
		if(mMODE_NORMAL.equals(mSlidingMode)) {
			anim.setInterpolator(new AccelerateInterpolator(1.0f));	
		}
		else if(mMODE_BOUNCE.equals(mSlidingMode)) {
			anim.setInterpolator(AnimationUtils.loadInterpolator(mContext, android.R.anim.bounce_interpolator));
		}

		startAnimation(anim);

	}

	/**
	 * Closes at once with no animation.
	 */
	public void hide() {
		mIsOpen = false;
		setVisibility(View.GONE);
	}
	
	/**
	 * Closes only when open, always with 200 ms and an accelerating curve, whatever speed and mode
	 * were configured.
	 */
	public void untoggle() {
		if (mIsOpen) {
			TranslateAnimation anim = null;
						
			anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, getHeight());
			anim.setAnimationListener(mCollapseListener);
			anim.setDuration(200);
			anim.setInterpolator(new AccelerateInterpolator(1.0f));

			startAnimation(anim);
			mIsOpen = false;
		}
	}

	public void setMenuItems(ArrayList<ImageButton> MenuItems) {
		mGridView = new XGridMenuView(getContext(), mMenuItemWidth, mMenuItemHeight);

		mGridView.setMenuItems(MenuItems);

		// The grid is rebuilt on every call, and the old content of menu_layout is removed first.
		LinearLayout container = (LinearLayout) findViewById(R.id.menu_layout);

		container.removeAllViews();
		container.addView(mGridView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that reaches the panel itself closes it if it is open.
		untoggle();

		return super.onTouchEvent(event);
	}

	public boolean isHide() {
		return !mIsOpen;
	}

	/**
	 * After opening, focus moves to the first menu button.
	 */
	Animation.AnimationListener mStartListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation a)
		{
			((ImageButton) (mGridView.getMenuItems().get(0))).requestFocus();
		}
		public void onAnimationRepeat(Animation a) {}
		public void onAnimationStart(Animation a) {}
	};

	/**
	 * After closing, GONE keeps the panel from taking space or touches.
	 */
	Animation.AnimationListener mCollapseListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation a)
		{
			setVisibility(View.GONE);
		}
		public void onAnimationRepeat(Animation a) {}
		public void onAnimationStart(Animation a) {}
	};
}
