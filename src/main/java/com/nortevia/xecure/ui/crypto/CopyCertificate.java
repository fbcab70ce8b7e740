/*
 * Copies a selected certificate from one media to another after the user supplies a password and
 * unlocks the PKCS#11 token. onCreate fills the certificate summary from the intent's string array
 * and shows either a single password field or a new-password pair, depending on the destination.
 * Pressing OK validates the input and launches PKCS11Password. onActivityResult then runs
 * CoreWrapper.saveCert, refreshes the destination media list on success, and finishes with a
 * result code.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

import kr.go.pelraro.nip.android.R;

public class CopyCertificate extends Activity {

	/**
	 * Request-code constant exposed to code that starts this screen for a result.
	 */
	public static final int				mCopyCertificateID		= 110000;

	public static final String			mSrcMediaIDKey			= "copy_cert_src_media_id_key";
	public static final String			mDstMediaIDKey			= "copy_cert_dst_media_id_key";
	/**
	 * This extra holds the selected certificate's fields as a string array, which is rebuilt into
	 * XDetailData starting at index 0.
	 */
	public static final String			mSelectedCertDataKey	= "copy_cert_selected_cert_data_key";

	private int							mSrcMediaID;
	private int							mDstMediaID;
	private XCoreUtil					mCoreUtil				= new XCoreUtil();
	private XDetailData					mSelectedData;

	/**
	 * The password handed to saveCert. It is typed directly when the destination is 401, and
	 * otherwise it is the confirmed new password.
	 */
	private String						mPassword;
	private String						mNewPassword;
	private String						mNewPasswordConfirm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_copy);

		String[] array = getIntent().getStringArrayExtra(mSelectedCertDataKey);
		mSelectedData = new XDetailData(array, 0);

		mSrcMediaID = getIntent().getIntExtra(mSrcMediaIDKey, -1);
		mDstMediaID = getIntent().getIntExtra(mDstMediaIDKey, -1);

		ImageView mCertState = (ImageView)findViewById(R.id.icon);
		TextView mMainMsg = (TextView)findViewById(R.id.main_msg);
		TextView mSubMsg1 = (TextView)findViewById(R.id.sub_msg1);
		TextView mSubMsg2 = (TextView)findViewById(R.id.sub_msg2);

		// Value 0 of the detail data selects the state icon: "0", "1" and "2" pick the normal,
		// update and revoke images. Any other value leaves the layout's default.
		if("0".equals(mSelectedData.getValue(0)))
			mCertState.setImageResource(R.drawable.cert_state_normal);
		else if("1".equals(mSelectedData.getValue(0)))
			mCertState.setImageResource(R.drawable.cert_state_update);
		else if("2".equals(mSelectedData.getValue(0)))
			mCertState.setImageResource(R.drawable.cert_state_revoke);

		// Value 7 is shown here through getCNFromRDN and is also the identifier passed to
		// saveCert, so both depend on that index.
		mMainMsg.setText(XUtil.getCNFromRDN(mSelectedData.getValue(7)));
		mSubMsg1.setText(mSelectedData.getKeyText(4) + " : "
				+ XUtil.getCNFromRDN(mSelectedData.getValue(4)));
		mSubMsg2.setText(mSelectedData.getKeyText(6) + " : "
				+ mSelectedData.getValue(6));

		// A 401 destination keeps the single password field and hides the new-password pair. Any
		// other destination shows the new password and confirmation fields instead.
		if(mDstMediaID != 401) {
			findViewById(R.id.password_input_view).setVisibility(View.GONE);			
		} else {
			findViewById(R.id.new_password_input_view).setVisibility(View.GONE);
		}

		Button mOkButton = (Button)findViewById(R.id.top_right_button);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onOKButtonClick(view);
			}
		});
		
		showMessage();
	}

	private void startPKCS11PasswordActivity() {
		Intent mIntent = new Intent(CopyCertificate.this,
				PKCS11Password.class);
		startActivityForResult(mIntent, PKCS11Password.mPKCS11PasswordID);
	}

	/**
	 * Validates the input, then asks for the PKCS#11 password; the copy itself waits for
	 * onActivityResult. Errors appear in the top view's description and return early without
	 * starting the password screen.
	 */
	private void onOKButtonClick(View view) {
		mCoreUtil.resetError();
		if(mDstMediaID == 401) {
			TextView mPasswordText = (TextView)findViewById(R.id.password_edittext);
			mPassword = mPasswordText.getText().toString();
		} else {
			XTopView mTopView = (XTopView)findViewById(R.id.top_view);
			TextView mNewPasswordText = (TextView)findViewById(R.id.new_password_edittext);	
			TextView mNewPasswordConfirmText = (TextView)findViewById(R.id.new_password_confirm_edittext);
			mNewPassword = mNewPasswordText.getText().toString();
			mNewPasswordConfirm = mNewPasswordConfirmText.getText().toString();
			// Emptiness is checked before the match, so an empty pair reports that nothing was
			// entered rather than a mismatch.
			if(mNewPassword.length() == 0) {
				mTopView.setDescription(getString(R.string.plugin_input_nothing));
				return;
			}				

			if(!mNewPassword.equals(mNewPasswordConfirm)) {
				mTopView.setDescription(getString(R.string.incorrect_confirm_password));
				return;
			}			

			mPassword = mNewPassword;
		}

		startPKCS11PasswordActivity();
	}
	
	/**
	 * The prompt depends on the source media: a 401 source gets the cert_copy_to_sdcard string and
	 * any other source gets cert_copy_to_pkcs11.
	 */
	private void showMessage() {
		String mPrompt = "";
		if(mSrcMediaID == 401) {
			mPrompt = getString(R.string.cert_copy_to_sdcard);
		} else {
			mPrompt = getString(R.string.cert_copy_to_pkcs11);				
		}
		(new AlertDialog.Builder(this))
		.setMessage(mPrompt)	
		.setPositiveButton("확인", null)
		.show();			
	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancel and token-locked results are passed straight back to the caller. Any other result
		// from PKCS11Password, normally RESULT_OK, goes on to the copy.
		if(requestCode == PKCS11Password.mPKCS11PasswordID) {
			if(resultCode == RESULT_CANCELED){
				setResult(RESULT_CANCELED);
				finish();
			} else if(resultCode == PKCS11Password.RESULT_TOKEN_LOCKED){
				setResult(resultCode);
				finish();				
			} else {
				// mPassword is converted with the platform default charset. The 0x03 and 0x0e
				// arguments are fixed for every copy.
				int mResult = CoreWrapper.saveCert(mSelectedData.getValue(7), mPassword.getBytes(), 
						mSrcMediaID, 0x03, 0x0e, mDstMediaID);

				if(mResult == 0) {
					setResult(RESULT_OK);
					
					// refresh the media list of the destination media type
					CertMgr certMgr = CertMgr.getInstance();
					// Rounds the destination down to its hundreds before refreshing, for example
					// 401 - 1 = 400, so the list for the whole media type is reloaded.
					certMgr.getMediaList(mDstMediaID - (mDstMediaID % 100), 0, 1);
					finish();
				} else {
					// Any nonzero saveCert result reaches the caller as result code 2, without the
					// original error value.
					setResult(0x02);
					finish();
				}
			}
		}
	}
}
