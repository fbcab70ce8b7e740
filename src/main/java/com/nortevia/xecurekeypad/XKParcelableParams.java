package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

/**
 * Hands the live caller, field and core to the keypad activity. Only a key is parcelled; the
 * objects stay in a registry of this process (one entry per XKEditText while its keypad is open).
 */
public class XKParcelableParams implements Parcelable {

	private static final HashMap<String, XKParcelableParams> mRegistry = new HashMap<String, XKParcelableParams>();

	private final String mKey;
	private Activity mActivity = null;
	private XKEditText mXKEditText = null;
	private XKCoreWrapper mXKCoreWrapper = null;
	private Drawable mBlankLogoImage = null;

	public XKParcelableParams(Activity activity, XKEditText editText, XKCoreWrapper coreWrapper, Drawable blankLogoImage) {
		mKey = editText.getKeypadID();
		mActivity = activity;
		mXKEditText = editText;
		mXKCoreWrapper = coreWrapper;
		mBlankLogoImage = blankLogoImage;
		synchronized (mRegistry) {
			mRegistry.put(mKey, this);
		}
	}

	private XKParcelableParams(String key) {
		mKey = key;
		XKParcelableParams live;
		synchronized (mRegistry) {
			live = mRegistry.get(key);
		}
		if (live != null) {
			mActivity = live.mActivity;
			mXKEditText = live.mXKEditText;
			mXKCoreWrapper = live.mXKCoreWrapper;
			mBlankLogoImage = live.mBlankLogoImage;
		}
	}

	// The keypad is done with the field: its caller, field and core are no longer held
	static void release(String key) {
		synchronized (mRegistry) {
			mRegistry.remove(key);
		}
	}

	public Activity getActivity() {
		return mActivity;
	}

	public XKEditText getXKEditText() {
		return mXKEditText;
	}

	public XKCoreWrapper getXKCoreWrapper() {
		return mXKCoreWrapper;
	}

	public Drawable getBlankLogoImage() {
		return mBlankLogoImage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mKey);
	}

	public static final Parcelable.Creator<XKParcelableParams> CREATOR = new Parcelable.Creator<XKParcelableParams>() {
		@Override
		public XKParcelableParams createFromParcel(Parcel source) {
			return new XKParcelableParams(source.readString());
		}

		@Override
		public XKParcelableParams[] newArray(int size) {
			return new XKParcelableParams[size];
		}
	};
}
