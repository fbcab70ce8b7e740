/*
 * Verifies that the user owns a selected certificate. onCreate reads a media ID and the
 * certificate's data array from the Intent and shows its state icon and fields. The OK button
 * checks the password (skipped for media 401), requires a VID, and for media 401 first runs
 * PKCS11Password before returnResult calls CertMgr.verifyCertOwner. mSubjectDN, mPassword and mVid
 * are set in onOKButtonClick and read later by returnResult, so the click handler must run first.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;

import kr.go.pelraro.nip.android.R;

public class XecureSmartVerifyVid extends Activity {
	public static final String mMediaIDKey = "xecure_smart_verify_vid_media_id_key";
	public static final String mSelectedCertDataKey = "xecure_smart_verify_vid_data_key";
	public static final int mXecureSmartVerifyVidID = 79000;

	private String mSubjectDN = "";
	private String mPassword = "";
	private String mVid = "";
	private XDetailData mSelectedData;
	private int mMediaID;
	
	private XCoreUtil	mCoreUtil = new XCoreUtil(); 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_verify_vid);
		
		Intent aIntent = getIntent();
		// Defaults to -1 when the extra is absent; any value other than 401 takes the password
		// path.
		mMediaID = aIntent.getIntExtra(mMediaIDKey, -1);
		String[] aSelectedData = aIntent.getStringArrayExtra(mSelectedCertDataKey);
		mSelectedData = new XDetailData(aSelectedData, 0);
		
		// PKCS#11 media does not use the certificate password
		if ( mMediaID == 401 ){
			findViewById(R.id.password_input_view).setVisibility(View.GONE);
		}

		ImageView aIconView = (ImageView)findViewById( R.id.icon );
		TextView aMainMsgView = (TextView)findViewById( R.id.main_msg);
		TextView aSubMsg1View = (TextView)findViewById( R.id.sub_msg1);
		TextView aSubMsg2View = (TextView)findViewById( R.id.sub_msg2);
		
		// Value 0 picks the icon: "0" normal, "1" update, "2" revoke; any other value keeps the
		// layout's own icon.
		if ( "0".equals( mSelectedData.getValue(0) ) ){
			aIconView.setImageResource(R.drawable.cert_state_normal);
		}
		else if ( "1".equals( mSelectedData.getValue(0) ) ){
			aIconView.setImageResource(R.drawable.cert_state_update);
		}
		else if ( "2".equals( mSelectedData.getValue(0) ) ){
			aIconView.setImageResource(R.drawable.cert_state_revoke);
		}
		
		// Value 7 is also the subject DN that onOKButtonClick passes to CertMgr.
		aMainMsgView.setText( mSelectedData.getValue(7) );
		aSubMsg1View.setText( mSelectedData.getKeyText(4) +" : "+ mSelectedData.getValue(4) );
		aSubMsg2View.setText( mSelectedData.getKeyText(6) +" : "+ mSelectedData.getValue(6) );
		
		
		Button aRightBtn = (Button)findViewById( R.id.top_right_button );
		aRightBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
		
		TextView aSubjectTextView = (TextView)findViewById( R.id. top_subject_text);
		aSubjectTextView.setFocusableInTouchMode(true);
	}
	
	private void onOKButtonClick(View v) {
		
		CertMgr	aCertMgr = CertMgr.getInstance();
		XTopView aAlertView = (XTopView)findViewById(R.id.top_view);
		
		TextView aPasswordView = (TextView)findViewById(R.id.password_edittext);
		TextView aVIDView = (TextView)findViewById(R.id.vid_edittext);
	
		mSubjectDN = mSelectedData.getValue(7);
		mPassword = aPasswordView.getText().toString();
		
		// Cleared before the password check so that lastErrMsg reports this attempt.
		mCoreUtil.resetError();
		if ( mMediaID != 401 ){
			if (mPassword.length() <= 0) {
				aAlertView.setDescription(getString(R.string.plugin_input_nothing));			
				return;
			}
			
			// Any non-zero result is a failure: the message is shown, the password field is
			// cleared for another try, and the screen stays open.
			if( aCertMgr.verifyPassword(mMediaID, 14, mSelectedData.getValue(7), mPassword) != 0 ){
				aAlertView.setDescription(mCoreUtil.lastErrMsg());
				aPasswordView.setText("");
				return;
			}
		}
		
		mVid = aVIDView.getText().toString();
		// An empty VID stops here, before any ownership check.
		if ( mVid.length() == 0 ){
			aAlertView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
			return;
		}
		
		// For media 401, returnResult waits for a RESULT_OK from PKCS11Password in
		// onActivityResult; mPassword then holds the hidden password field's text.
		if ( mMediaID == 401 ){
			Intent aIntent = new Intent(this, PKCS11Password.class);
			startActivityForResult(aIntent, 90000);
		}
		else {
			returnResult();
		}
	}
	
	void returnResult() {
		CertMgr	aCertMgr = CertMgr.getInstance();

		// A result of 0 means ownership was verified.
		int aResult = aCertMgr.verifyCertOwner(mMediaID, 14, mSubjectDN, mPassword, mVid);

		Intent aIntent = new Intent(this, XecureSmartCertMgrUser.class);

		// Success returns RESULT_OK with result key 0; failure returns result code 2 with the same
		// Intent but no extra; the screen finishes in both cases.
		if ( aResult == 0 ){
			aIntent.putExtra("xecure_smart_cert_mgr_result_key", 0);
			setResult(RESULT_OK, aIntent);
			this.finish();
		}
		else{
			setResult(2, aIntent);
		}
		this.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the PKCS11Password request is handled: RESULT_OK runs the owner check, 100 is
		// passed up to the caller, and any other code finishes with the default RESULT_CANCELED.
		if ( requestCode == 90000 ){
			if ( resultCode == RESULT_OK ){
				returnResult();
			}
			else if ( resultCode == 100 ){
				
				setResult(resultCode);
				this.finish();
			}
			else{
				this.finish();
			}
		}
	}
}
