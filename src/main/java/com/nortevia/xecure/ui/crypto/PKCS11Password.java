/*
 * Collects the PIN for the software PKCS#11 token and logs in with it, returning OK, cancel or
 * token-locked. Results go through a blocker parameter when the caller passed one, and through
 * setResult otherwise. An optional callback is fetched from ActivityData and run after a
 * successful login. A token that is already locked is handled when the screen opens, and three
 * failed attempts in one instance lock it.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.CallBack;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XUtil;

import kr.go.pelraro.nip.android.R;

public class PKCS11Password extends Activity {

	public static final int mPKCS11PasswordID = 90000;

	/**
	 * Returned when the PIN is or becomes locked. CopyCertificate passes it on unchanged as its
	 * own result.
	 */
	public static final int RESULT_TOKEN_LOCKED = 100;
	
	/**
	 * Counts failed attempts in this activity instance only. The third failure locks the PIN.
	 */
	private int mPasswordTryCount = 0;

	private CallBack mCallBack = null;
	private BlockerActivityResult mBlockerParam = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pkcs11_password);

		Button ok_btn = (Button) findViewById(R.id.input_password_ok_btn);
		Button cancel_btn = (Button) findViewById(R.id.input_password_cancel_btn);

		ok_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});

		cancel_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mBlockerParam == null)
					setResult(RESULT_CANCELED);
				else
					mBlockerParam.setBlockerResult(RESULT_CANCELED);
				finish();
			}
		});
		
		Intent mIntent = getIntent();
		
		// The callback is looked up by the key in the "callback" extra and then removed from
		// ActivityData.parameters, so each registered callback is taken only once.
		String data = mIntent.getStringExtra("callback");
		if(data != null) {
			mCallBack = (CallBack)ActivityData.parameters.get(data);
			ActivityData.parameters.remove(data);
		}
		
		// The blocker path is used only when the caller supplied this extra. Otherwise results go
		// through setResult for startActivityForResult callers.
		if(mIntent.getStringExtra("activity_data_param_key") != null) 
			mBlockerParam = BlockerActivityUtil.getParam(this, mIntent);
		
		final Activity mActivity = this;		
		XCoreUtil mCoreUtil = XCoreUtil.getInstance();
		// When the PIN is already locked, OK tries to reinitialise the software token and reports
		// the outcome, but leaves this screen open for a password. Cancel returns
		// RESULT_TOKEN_LOCKED.
		if(mCoreUtil.isSoftwareTokenPINLocked()) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
			.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String mPrompt = ""; 
					if(XCoreUtil.getInstance().initSoftwareToken() == 0) {						
						mPrompt = getString(R.string.pkcs11_initialized);
					} else {
						mPrompt = getString(R.string.pkcs11_init_failed);
					}
					
					new AlertDialog.Builder(mActivity)
					.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
					.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setMessage(mPrompt)
					.show();
				}
			})
			.setNegativeButton(R.string.xecure_smart_cert_mgr_confirm_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (mBlockerParam == null)
						setResult(RESULT_TOKEN_LOCKED);
					else
						mBlockerParam.setBlockerResult(RESULT_TOKEN_LOCKED);
					finish();
				}
			})
			.setMessage(getString(R.string.pkcs11_token_is_locked))
			.show();			
		}
	}

	/**
	 * finishBlockerActivity is called only when a blocker parameter exists, matching how the
	 * results were set.
	 */
	@Override
	public void finish() {
		if(mBlockerParam != null) 
			BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}

	private void onOKButtonClick(View view) {
		TextView mPasswordText = (TextView) findViewById(R.id.input_password_edittext);
		String mPassword = mPasswordText.getText().toString();

		if (mPassword.length() > 0) {			
			// check password format
			if (XUtil.checkPasswordFormat(mPassword) == 0 && XCoreUtil.getInstance().loginPKCS11("Nortevia PKCS#11", mPassword) == 0) {				
				// The callback runs before the result is set and before the activity finishes.
				if(mCallBack != null)
					mCallBack.onCallBack();				
				if(mBlockerParam == null)
					setResult(RESULT_OK);
				else
					mBlockerParam.setBlockerResult(RESULT_OK);				
				finish();
			} else {
				// The cancel result is set before any dialog is shown, so leaving after a wrong
				// password reports RESULT_CANCELED.
				if(mBlockerParam == null)
					setResult(RESULT_CANCELED);
				else
					mBlockerParam.setBlockerResult(RESULT_CANCELED);				

				mPasswordTryCount++;				
				// Tries 1 and 2 only clear the field. The third try locks the PIN and, once the
				// dialog is confirmed, returns RESULT_TOKEN_LOCKED.
				if(mPasswordTryCount == 3) {
					XCoreUtil.getInstance().lockSoftwareTokenPIN();
					
					new AlertDialog.Builder(this)
					.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
					.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mBlockerParam == null)
								setResult(RESULT_TOKEN_LOCKED);
							else
								mBlockerParam.setBlockerResult(RESULT_TOKEN_LOCKED);
							finish();
						}
					})
					.setMessage(R.string.pkcs11_will_be_locked)
					.show();
				} else {					
					new AlertDialog.Builder(this)
					.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
					.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							TextView mPasswordText = (TextView) findViewById(R.id.input_password_edittext);
							mPasswordText.setText("");
						}
					})
					.setMessage(getString(R.string.pkcs11_incorrect_password))
					.show();												
				}
			}
		}
	}
}
