/*
 * Collects a VID from a single secure keypad field and hands it back to the caller as a byte array
 * through the blocker result mechanism. onCreate reads the blocker parameter, wires the top-right
 * button to onOKButtonClick and sets up the keypad field. Keypad input arrives in
 * onActivityResult, which copies the field's data into mVid and then calls doNext, and doNext
 * submits as soon as mVid is non-empty. Submitting returns RESULT_OK with a copy of the bytes,
 * while back returns RESULT_CANCELED, and both paths pass mVid to XUtil.resetByteArray.
 */
package com.nortevia.xecure.ui.xkeypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.crypto.XecureSmartInputVID;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

import kr.go.pelraro.nip.android.R;

public class XecureSmartInputVIDWithXecureKeypad extends Activity implements
		XecureKeypadResultInterface {
	public static final String mXecureSmartInputVidKey = "xecure_smart_input_vid_key";
	public static final int mXecureSmartInputVidID = 80000;

	private byte[] mVid = null;
	private XecureKeypadUtil xecureKeypadUtil = new XecureKeypadUtil();
	
	/**
	 * Parallel arrays with one entry per keypad field: index 0 is the VID field, limited to 13
	 * characters with keypad type 0, and it matches textViewId 0 in setXecureKeypadResult.
	 */
	private final int[] xecureKeypadTextIds = new int[] {
			R.id.vid_edittext
	};
	
	private final int[] xecureKeypadTextStrings = new int[] {
			R.string.resident_registration_number
	};
	
	private final int[] xecureKeypadMaxLength = new int[] {
			13
	};
	
	private final int[] xecureKeypadTextKeypadTypes = new int[] {
			0
	};
	
	private BlockerActivityResult mBlockerParam;
		
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		
		// Read before anything else, because onOKButtonClick, onBackPressed and finish all use
		// mBlockerParam.
		mBlockerParam = BlockerActivityUtil.getParam(this, getIntent());
		setContentView(R.layout.crypto_xecure_smart_input_vid_xk);

		Button button = (Button) findViewById(R.id.top_right_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
		
		xecureKeypadUtil.setXecureKeypad(this, xecureKeypadTextIds, xecureKeypadTextStrings, xecureKeypadMaxLength, xecureKeypadTextKeypadTypes);
	}
	
	private void onOKButtonClick(View v){
		XTopView topView = (XTopView)findViewById(R.id.top_view);

		// A missing or empty VID only shows the wrong-VID message, and the screen stays open for
		// another try.
		if (mVid == null || mVid.length == 0) {
			topView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
		} else {
			Intent intent = new Intent(this, XecureSmartInputVID.class);
			// A clone is sent so the intent's array is separate from mVid, which finish() passes
			// to XUtil.resetByteArray right after.
			intent.putExtra("vid_key", mVid.clone());
			mBlockerParam.setBlockerResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	public void onBackPressed() {		
		XUtil.resetByteArray(mVid);
		Intent intent = new Intent(this, XecureSmartInputVID.class);
		mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED, intent);
		super.onBackPressed();
	}

	public void finish() {
		XUtil.resetByteArray(mVid);
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the keypad request code with result 0 or 200000 is logged and ignored; every other
		// combination is read as finished keypad input.
		if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == 0) {
			if(intent != null) {
				Log.d("Error", "");
			}
		} else if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == 200000){
			Log.d("Error", "인덱스 생성에 실패하였습니다.");
		} else {
			try {
				// If nothing has focus this throws a NullPointerException, which is caught and
				// logged, and doNext still runs.
				if (getCurrentFocus().getId() == R.id.vid_edittext) {
					XKEditText x = (XKEditText) findViewById(xecureKeypadTextIds[0]);

					int len = x.getData().length();
					// Empty input returns here and skips doNext.
					if (len == 0)
						return;
					mVid = new byte[len];
					mVid = x.getData().getBytes();
					
					// Stores a clone of the bytes just read, so mVid ends up as its own copy.
					setXecureKeypadResult(0, mVid);
				}
			} catch (NullPointerException e) {
				Log.d("XecureSmart", "NullPointer Exception");
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.d("XecureSmart", "Array is out of Bounds");
			} catch (Exception e) {
				Log.d("XecureSmart", "Unknown Exception");
			}
		}

		// Runs after both the ignored keypad results and the read path, so a VID already entered
		// is still submitted.
		doNext();
	}
	
	/**
	 * textViewId is the index into the keypad arrays; any id other than 0 and any null value leave
	 * mVid unchanged.
	 */
	public void setXecureKeypadResult(int textViewId, byte[] value) {
		switch (textViewId) {
		case 0:
			if (value != null)
				mVid = value.clone();
			break;
		}
	}

	public void doNext() {
		// When XecureKeypadUtil reports mVid as non-empty, this takes the same path as tapping OK,
		// with a null view.
		if (xecureKeypadUtil.isResultsNotEmpty(mVid)) {
			onOKButtonClick(null);
		}
	}
	
}
