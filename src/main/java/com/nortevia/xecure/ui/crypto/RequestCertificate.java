/*
 * Collects the password for a new certificate request and hands the media ID and password back
 * through a BlockerActivityResult instead of setResult. The media ID comes from the launching
 * intent; for media 101 and 1401 the password is required, format-checked and confirmed, and for
 * any other media an empty password is returned. The media selection spinner is collapsed at
 * startup. Every finish passes through the overridden finish, which releases the blocker before
 * the activity closes.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XUtil;

import kr.go.pelraro.nip.android.R;

/**
 *
 * This class is for new certificate requesting.
 *
 */
public class RequestCertificate extends Activity {
	public static final int mRequestCertificateWindowID = 77000;
	/**
	 * The same extra keys are used both to read the launching intent and to write the result
	 * intent.
	 */
	public static final String mMediaIDKey = "request_cert_window_mediaid_key";
	public static final String mPasswordKey = "request_cert_window_password_key";
	private static final int MEDIA_SDCARD = 0;
	private static final int MEDIA_PKCS11 = 1;
	private Spinner mSelectStorage;	
	private BlockerActivityResult mBlockerParam;
	
	/**
	 * The initial 1401 is replaced in onCreate by the intent extra, or by -1 when the extra is
	 * absent.
	 */
	private int mMediaID = 1401;
	private String mPassword = null;
	private String mPasswordConfirm = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.request_certificate_window);
		setSpinner();		
		
		Intent intent = getIntent();
		mMediaID = intent.getIntExtra(mMediaIDKey, -1);
		// The blocker parameter read here is required later both to deliver the result and to
		// release the blocker in finish.
		mBlockerParam = BlockerActivityUtil.getParam(this, intent);
		
		Button okButton = (Button) findViewById(R.id.top_right_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});		
	}
	
	private void onOKButtonClick(View v) {
		// Media 101 and 1401 require a password; other media use an empty one.
		if ( mMediaID == 101 || mMediaID == 1401 ) {
			XTopView top = (XTopView) findViewById(R.id.top_view);
			
			EditText passwordEditText = (EditText) findViewById(R.id.password_edittext);
			EditText passwordConfirmEditText = (EditText) findViewById(R.id.password_confirm_edittext);
			
			mPassword = passwordEditText.getText().toString();
			mPasswordConfirm = passwordConfirmEditText.getText().toString(); 
			
			if (mPassword.length() == 0) {
				top.setDescription(getString(R.string.plugin_input_nothing));
				return;
			}
			
			// Check mPassword and mPasswordConfirm.
			int checkPasswordFormatResult = XUtil.newCheckPasswordFormat(mPassword);
			// newCheckPasswordFormat codes 3, 4 and 5 each stop with a message; any other nonzero
			// code falls through to the confirmation check.
			if (checkPasswordFormatResult != 0) {
				switch (checkPasswordFormatResult) {
				case 3:
					top.setDescription(getString(R.string.newpassword_length_error));
					return;
				case 4:
					top.setDescription(getString(R.string.newpassword_syntax_error));
					return;
				case 5:
					top.setDescription(getString(R.string.newpassword_invalid_error));
					return;
				default:
					break;
				}
			}
			
			if (!mPassword.equals(mPasswordConfirm)) {
				top.setDescription(getString(R.string.incorrect_confirm_password));
				return;
			}		
		} else {
			mPassword = "";
		}
		
		Intent intent = new Intent();
		intent.putExtra(mMediaIDKey, mMediaID);
		// The password is sent as bytes from String.getBytes with the platform default charset, so
		// the receiver must decode with the same charset.
		intent.putExtra(mPasswordKey, mPassword.getBytes());
		// The result goes through the blocker parameter rather than setResult, so the waiting
		// caller receives it via BlockerActivityUtil.
		mBlockerParam.setBlockerResult(RESULT_OK, intent);
		
		finish();
	}
	
	/**
	 * Hide the media selection Spinner.
	 */
	private void setSpinner() {			
		mSelectStorage = (Spinner) findViewById(R.id.select_media);
		mSelectStorage.setVisibility(View.INVISIBLE);
		// Zero-size layout params remove the space that INVISIBLE alone would still reserve.
		mSelectStorage.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
	}
	
	@Override
	public void finish() {
		// The blocker is finished before super.finish so its release happens on every path that
		// calls finish here.
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
}
