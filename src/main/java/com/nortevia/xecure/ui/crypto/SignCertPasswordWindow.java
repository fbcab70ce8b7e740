/*
 * Shows a chosen certificate and asks for its password, verifying the password with CertMgr before
 * acting according to the call mode from the intent. The export mode opens ConnectToYessignApp and
 * waits for its result. The extended export mode hands the certificate to
 * ExportCertificateToYessign and returns RESULT_VERIFY_PASSWORD_OK. Every other mode returns the
 * verified password as bytes with RESULT_OK. The certificate data array is laid out differently
 * for the two export modes than for the others, so both display and verification pick their field
 * indexes by mode. Three failed verifications close the window with RESULT_PASSWD_FAIL.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecure.yessign.ConnectToYessignApp;
import com.nortevia.xecure.yessign.ExportCertificateToYessign;

import kr.go.pelraro.nip.android.R;

/**
 *
 * This class is for certificate password functionality.
 *
 */
public class SignCertPasswordWindow extends Activity
{
	public static final int mSignCertPasswordWindowID = 70510;	
	public static final String mMediaIDKey = "sign_cert_password_media_id_key";
	public static final String mEncryptedDataKey = "sign_cert_password_encrypted_data_key";
	public static final String mRandomValueKey = "sign_cert_password_random_value_key";
	public static final String mPasswordKey = "sign_cert_password_password_key";
	public static final String mNewEncryptedDataKey = "sign_cert_password_new_encrypted_data_key";
	public static final String mOldPasswordKey = "old_cert_password_password_key";	
	public static final String mSelectedCertDataKey = "sign_cert_password_selected_cert_data_key";
	public static final String mCallModeKey = "call_mode_key";
	/**
	 * These strings are compared against the call mode extra; values other than the two export
	 * modes all take the password-returning path.
	 */
	public static final String mCallModeSign = "call_mode_sign";
	public static final String mCallModeExportCertificate = "call_mode_export_certificate";
	public static final String mCallModeExportCertificateByCertShare = "call_mode_export_certificate_certshare";
	public static final String mCallModeExportCertificateEX = "call_mode_export_certificate_ex";
	
	// Result Code
	/** Only when Activity is closed */
	public static final int RESULT_PASSWD_FAIL = 2;	
	/** Only when mMode is mCallModeExportCertificateEX */
	public static final int RESULT_VERIFY_PASSWORD_OK = 3;
	/**
	 * onActivityResult checks for this result code from the export activity.
	 */
	public static final int RESULT_EXPORT_CERTIFICATE_OK = 4;
	
	private String mPassword = null;
	private int mMediaID;
	private String mCallMode = null;
	private String mIssuerRDN;
	
	private XDetailData mSelectedData;
	private int mPasswordTryCount;
	
	/**
	 * This window uses its own XCoreUtil instance rather than the shared getInstance one;
	 * resetError and lastErrMsg are both called on this instance.
	 */
	private XCoreUtil mCoreUtil = new XCoreUtil();
	
    @Override
    public void onCreate(Bundle savedInstanceState)    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.crypto_sign_cert_password_window);
        
		mPasswordTryCount = 0;
		
		mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);
		// The call mode extra must be present, because equals is called on it directly here and
		// later.
		mCallMode = getIntent().getStringExtra(mCallModeKey);
		if ( mCallMode.equals(mCallModeExportCertificate) || mCallMode.equals(mCallModeExportCertificateEX) ) {
			// The second constructor argument is 0 for the two export modes and 3 for everything
			// else, including the CertShare export mode. The field indexes read below differ to
			// match.
			mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 0);
		} else {
			mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 3);
		}				
		
        ImageView imageView = (ImageView) findViewById(android.support.v4.R.id.icon); 
        TextView tvMainMsg = (TextView) findViewById(R.id.main_msg);
        TextView tvSignCertDate = (TextView) findViewById(R.id.sub_msg1);
        TextView tvSignCertExpireDate = (TextView) findViewById(R.id.sub_msg2);
        
        // Certificate state icon: 0 normal, 1 update, 2 revoked
        if("0".equals(mSelectedData.getValue(0)))
            imageView.setImageResource(R.drawable.cert_state_normal);
        else if("1".equals(mSelectedData.getValue(0)))
            imageView.setImageResource(R.drawable.cert_state_update);
        else if("2".equals(mSelectedData.getValue(0)))
            imageView.setImageResource(R.drawable.cert_state_revoke);
            
        // In export modes, field 7 is the main text and fields 4 and 6 are the dates. Otherwise,
        // the CN taken from field 2 is the main text and fields 3 and 4 are the dates.
        if ( mCallMode.equals(mCallModeExportCertificate) || mCallMode.equals(mCallModeExportCertificateEX) ) {
        	tvMainMsg.setText(mSelectedData.getValue(7));
        	tvSignCertDate.setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));
        	tvSignCertExpireDate.setText(mSelectedData.getKeyText(6) + " : " + mSelectedData.getValue(6));
        } else {
	        tvMainMsg.setText(XUtil.getCNFromRDN(mSelectedData.getValue(2)));
	        tvSignCertDate.setText(mSelectedData.getKeyText(3) + " : " + mSelectedData.getValue(3));
	        tvSignCertExpireDate.setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));
        }

		Button okButton = (Button) findViewById(R.id.top_right_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
    }
    
	private void onOKButtonClick(View v)	{	
		EditText passwordEditText = (EditText) findViewById(R.id.password_edittext);
		XTopView top = (XTopView) findViewById(R.id.top_view);
		// Error state is cleared at the start of each attempt before verification runs.
		mCoreUtil.resetError();
		mPassword = passwordEditText.getText().toString();
		
		if (mPassword.length() == 0) {
			top.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}
		
		CertMgr certMgr = CertMgr.getInstance();
		
		
		// Verify input password
		int verifyPasswordResult = 0;
		
		if ( mCallMode.equals(mCallModeExportCertificate) || mCallMode.equals(mCallModeExportCertificateEX) ) {
			// The field used as the main text is also passed to verifyPassword as the issuer RDN,
			// so both follow the same mode-dependent layout.
			mIssuerRDN = mSelectedData.getValue(7);
		} else {
			mIssuerRDN = mSelectedData.getValue(2);
		}
		
		verifyPasswordResult = certMgr.verifyPassword(mMediaID, 14, mIssuerRDN, mPassword);
		
		// If the result of verifyPassword is error ... 
		if ( verifyPasswordResult != 0 ) {
			// A failed verification shows the core error message and clears the password. For
			// example, tries 1 and 2 leave the window open, and try 3 reaches the limit and closes
			// it with RESULT_PASSWD_FAIL.
			top.setDescription(mCoreUtil.lastErrMsg());
			
			mPassword = "";
			passwordEditText.setText("");
			mPasswordTryCount++;
			if ( mPasswordTryCount >= 3 ) {
				setResult(RESULT_PASSWD_FAIL);
				finish();
			}
		} else {
			// In this branch the mode is the plain export mode, so ChoiceAction is set to 0 and
			// the media ID and the certificate value array go along with it.
			if ( mCallMode.equals(mCallModeExportCertificate) ) {
				Intent intent = new Intent(this, ConnectToYessignApp.class);
				
				if ( mCallMode.equals(mCallModeExportCertificate) ) {
					intent.putExtra("ChoiceAction", 0);
				}
				
				if ( mCallMode.equals(mCallModeExportCertificateEX) ) {
					intent.putExtra("ChoiceAction", 2);
				}
				
				intent.putExtra("export_cert_media_id_key", mMediaID);
				intent.putExtra("export_cert_selected_cert_data_key", mSelectedData.getValueArray());
				
				// Whatever the export activity returns is handled in onActivityResult, which does
				// not look at the request code.
				startActivityForResult(intent, 72900);
			} else if ( mCallMode.equals(mCallModeExportCertificateEX) ) {
				// The caller receives RESULT_VERIFY_PASSWORD_OK with no data intent, so the
				// password itself is not passed back in this mode.
				ExportCertificateToYessign.setCertificate(mSelectedData, mMediaID);
				setResult(RESULT_VERIFY_PASSWORD_OK);
				finish();
			} else {
				Intent intent = new Intent();
				// The password is returned as bytes from String.getBytes with the platform default
				// charset.
				intent.putExtra(mPasswordKey, mPassword.getBytes());
				setResult(RESULT_OK, intent);
		        
		        finish();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data)
	{
		// Export success is turned into RESULT_OK, carrying the original launching intent as data,
		// and result code 6 is passed straight through. Any other result leaves this window open
		// for another attempt.
		if ( resultCode == RESULT_EXPORT_CERTIFICATE_OK ) {	
			setResult(RESULT_OK, getIntent());
			finish();
		} else if ( resultCode == 6 ) {
			setResult(6);
			finish();
		}	
	}
}
