/*
 * Collects a new certificate password and its confirmation through two secure-keypad fields, then
 * returns the media id and password through a BlockerActivityResult. Typed data arrives either
 * through setXecureKeypadResult or through onActivityResult, which reads the focused XKEditText;
 * both end in doNext, which submits once both buffers are non-empty. Only media 101 and 1401 need
 * a password. The media picker spinner is hidden, so the media comes only from the launching
 * intent.
 */
package com.nortevia.xecure.ui.xkeypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

import kr.go.pelraro.nip.android.R;

public class RequestCertificateWithXecureKeypad extends Activity implements XecureKeypadResultInterface{
	public static final int mRequestCertificateWindowID = 77000;
	public static final String mMediaIDKey = "request_cert_window_mediaid_key";
	public static final String mPasswordKey = "request_cert_window_password_key";
	private static final int MEDIA_SDCARD = 0;
	private static final int MEDIA_PKCS11 = 1;
	
	private Spinner mSelectStorage;
	/**
	 * The 1401 default is replaced in onCreate by the intent extra, which is -1 when the extra is
	 * missing.
	 */
	private int mMediaID = 1401;
	private byte[] mPassword = null;
	private byte[] mPasswordConfirm = null;
	
	private BlockerActivityResult mBlockerParam;
	
	private XecureKeypadUtil xecureKeypadUtil = new XecureKeypadUtil();
	/**
	 * Becomes 0 only on a successful submit; doNext then resets the confirmation buffer.
	 */
	private int xecureKeypadComplete = -1;
	
	/**
	 * Index 0 is the password field and index 1 the confirmation field, the same indexes used by
	 * setXecureKeypadResult.
	 */
	private final int[] xecureKeypadTextIds = { R.id.password_edittext,
			R.id.password_confirm_edittext };

	private final int[] xecureKeypadTextStrings = { R.string.password,
			R.string.password_confirm };

	private final int[] xecureKeypadMaxLength = { 150, 150 };	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.request_certificate_window_xk);
	
		setSpinner();
		Intent intent = getIntent();
		mMediaID = intent.getIntExtra(mMediaIDKey, -1);
		 
		// Must be read before any submit, because onOKButtonClick and finish both hand results and
		// the close to this object.
		mBlockerParam = BlockerActivityUtil.getParam(this, intent);
		
		Button ok = (Button) findViewById(R.id.top_right_button);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RequestCertificateWithXecureKeypad.this.onOKButtonClick(v);
			}
		});
		
		xecureKeypadUtil.setXecureKeypad(this, xecureKeypadTextIds, xecureKeypadTextStrings, xecureKeypadMaxLength, null);
	}

	private void onOKButtonClick(View v) {
		// Only these media take a password; others are stored without one
		if ((mMediaID == 101)
				|| (mMediaID == 1401)) {
			XTopView top = ((XTopView) findViewById(R.id.top_view));
			if (mPassword == null || mPassword.length == 0) {
				top.setDescription(getString(R.string.plugin_input_nothing));
				return;
			}

			// Format code 1 means a length error and 2 a syntax error; any other code is accepted.
			switch (XUtil.checkPasswordFormat(mPassword)) {
			case 1:
				top.setDescription(getString(R.string.password_length_error));
				return;
			case 2:
				top.setDescription(getString(R.string.password_syntax_error));
				return;
			}

			// Lengths are compared first, so the loop below never indexes past the confirmation.
			// Example: a 5-byte password with a 4-byte confirmation fails here and the loop never
			// runs.
			boolean result = ((mPasswordConfirm != null)
					&& (mPasswordConfirm.length != 0)
					&& (mPasswordConfirm.length == mPassword.length)) ? true
					: false;
			for (int i = 0; result && (i < mPassword.length); i++) {
				if (mPassword[i] != mPasswordConfirm[i])
					result = false;
			}
			if (!result) {
				top.setDescription(getString(R.string.incorrect_confirm_password));
				return;
			}
		} else
			mPassword = null;
		xecureKeypadComplete = 0;
		Intent ret = new Intent();
		ret.putExtra(mMediaIDKey, mMediaID);
		ret.putExtra(mPasswordKey, mPassword);
		// Any media other than 101 or 1401 reaches this point with a null password.
		mBlockerParam.setBlockerResult(RESULT_OK, ret);
		finish();
	}
	
	private void setSpinner() {

		mSelectStorage = (Spinner) findViewById(R.id.select_media);
		// Hidden and given a 0 by 0 size so that it takes no room in the layout.
		mSelectStorage.setVisibility(View.INVISIBLE);

		android.widget.LinearLayout.LayoutParams zeroParam = new android.widget.LinearLayout.LayoutParams(
				0, 0);
		mSelectStorage.setLayoutParams(zeroParam);
	}
	

	public void finish() {
		// Resets only the confirmation; mPassword is the same array that onOKButtonClick placed in
		// the result intent.
		XUtil.resetByteArray(new byte[][] { mPasswordConfirm });
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}

	public void onBackPressed() {
		// Leaving without submitting resets both buffers.
		XUtil.resetByteArray(new byte[][] { mPassword, mPasswordConfirm });
		super.onBackPressed();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		
		// Keypad request results with code 0 or 200000 are only logged; every other result is read
		// from the focused field.
		if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == 0){
			if(data != null){
				Log.d("Error","");
			}
		}else if( requestCode == XKConstants.XKKeypadRequestCode && resultCode == 200000){
			Log.d("Error","인덱스 생성에 실패하였습니다.");
		}else{
			
			try {
				// Which buffer is filled depends on the field that has focus; any exception,
				// including a null focus, is logged and swallowed, and doNext still runs.
				int focusId = getCurrentFocus().getId();
				XKEditText passwordText;
				int data_len = 0;
				
				switch (focusId) {
				case R.id.password_edittext:
					passwordText = ((XKEditText) findViewById(xecureKeypadTextIds[0]));
					data_len = passwordText.getData().length();
					// An empty field returns at once, so doNext is not called.
					if (data_len == 0)
						return;
					
					this.mPassword = new byte[data_len];
					mPassword = passwordText.getData().getBytes();
					break;
				case R.id.password_confirm_edittext:
					passwordText = ((XKEditText) findViewById(xecureKeypadTextIds[1]));
					data_len = passwordText.getData().length();
					if (data_len == 0)
						return;
					
					this.mPasswordConfirm = new byte[data_len];
					mPasswordConfirm = passwordText.getData().getBytes();
					break;
					
				} // End Switch
			} 
			catch (NullPointerException ne) { Log.d("XecureSmart", "NullPointer Exception"); }
			catch (ArrayIndexOutOfBoundsException ae) {Log.d("XecureSmart", "Array is out of Bounds");}
			catch (Exception e) {Log.d("XecureSmart", "Unknown Exception");}
		}
			
		
		doNext();
	}

	@Override
	public void setXecureKeypadResult(int nTranskey, byte[] results) {
		switch (nTranskey) {
		case 0:
			if (results != null)
				this.mPassword = results.clone();
			break;
		case 1:
			if (results != null)
				this.mPasswordConfirm = results.clone();
			break;
		default:
			break;
		}		
	}

	@Override
	public void doNext() {
		// Submits only when both buffers are non-empty; a failed check leaves xecureKeypadComplete
		// at -1, so nothing is reset.
		if (xecureKeypadUtil.isResultsNotEmpty(mPassword, mPasswordConfirm))
			onOKButtonClick(null);
		
		if (xecureKeypadComplete == 0)
			XUtil.resetByteArray(new byte[][] { mPasswordConfirm });
		
	}

	
}
