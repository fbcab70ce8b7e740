/*
 * Checks the password of a selected certificate and, after the user confirms, saves the
 * certificate to a destination medium and deletes it from the source medium. onCreate reads both
 * media IDs and the certificate's detail values from the intent, then shows a status icon, the
 * subject, the issuer and one more field. OK verifies the password through CertMgr; the third
 * failure closes the screen with RESULT_PASSWD_FAIL. After a successful check, a dialog warns that
 * the SDCARD copy will be deleted. YES runs CoreWrapper.saveCert and then the deletion, and
 * returns RESULT_OK only when both return 0.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;

import kr.go.pelraro.nip.android.R;

public class XecureSmartMoveCertificateToAppData extends Activity {
	public static final int mXecureSmartMoveCertofocateToAppDataID = 120000;
	public static final String mPasswordKey = "sign_cert_password_password_key";
	public final static String mOldPasswordKey = "old_cert_password_password_key";
	public static final String mSelectedCertDataKey = "sign_cert_password_selected_cert_data_key";
	public static final String mMediaIDKey = "sign_cert_password_media_id_key";
	/**
	 * Distinct from RESULT_OK (-1) and RESULT_CANCELED (0); it is also set when saving or deleting
	 * fails.
	 */
	public static final int RESULT_PASSWD_FAIL = 2;
	
	private String mPassword = null;
	private XDetailData mSelectedData;
	private XCoreUtil mCoreUtil;
	private int mDetailDataType;
	private int mDetailDataCertSubjectKey;
	private int mDetailDataCertIssuerKey;
	private int mDetailDataCertToKey;
	private int mPasswordTryCount;
	private int mSrcMediaID;
	private int mDstMediaID;	
	
	/**
	 * Column indices into the XDetailData values; the subject at index 7 also names the
	 * certificate in the CertMgr and CoreWrapper calls.
	 */
	public XecureSmartMoveCertificateToAppData()
	{
		mDetailDataType = 0;
		mDetailDataCertSubjectKey = 7;
		mDetailDataCertIssuerKey = 4;
		mDetailDataCertToKey = 6;
		
		mCoreUtil = new XCoreUtil();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_sign_cert_password_window);
		
		mPasswordTryCount = 0;
		
		// Both media IDs default to 1 when the extras are absent.
		mSrcMediaID = getIntent().getIntExtra("mSrcMediaID", 1);
		mDstMediaID = getIntent().getIntExtra("mDstMediaID", 1);
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), mDetailDataType);
		
		ImageView aPasswordFailIcon = (ImageView)findViewById(R.id.icon);
		TextView aMainMsg = (TextView)findViewById(R.id.main_msg);
		TextView aSubMsg1 = (TextView)findViewById(R.id.sub_msg1);
		TextView aSubMsg2 = (TextView)findViewById(R.id.sub_msg2);   
        
    	// Value 0 picks the status icon: "0", "1" and "2" map to the normal, update and revoke
    	// drawables, and any other value keeps the layout's icon.
    	if ("0".equals(mSelectedData.getValue(0)))
    	{
    		aPasswordFailIcon.setImageResource(R.drawable.cert_state_normal);
    	}   
    	else if ("1".equals(mSelectedData.getValue(0)))
    	{
    		aPasswordFailIcon.setImageResource(R.drawable.cert_state_update);
    	}
    	else if ("2".equals(mSelectedData.getValue(0)))
    	{			
    		aPasswordFailIcon.setImageResource(R.drawable.cert_state_revoke);
    	}
    	aMainMsg.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
    	aSubMsg1.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey) + " : " + mSelectedData.getValue(mDetailDataCertIssuerKey));
    	aSubMsg2.setText(mSelectedData.getKeyText(mDetailDataCertToKey) + " : " + mSelectedData.getValue(mDetailDataCertToKey));          

		Button aButton = (Button)findViewById(R.id.top_right_button);
		Button.OnClickListener aListener = new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		};
		aButton.setOnClickListener(aListener);
	}
	
	private void onOKButtonClick(View v) {
		EditText aPassword = (EditText)findViewById(R.id.password_edittext);
		XTopView aTopView = (XTopView)findViewById(R.id.top_view);
		int aResult;
		
		// Cleared first, so lastErrMsg on failure describes this attempt only.
		mCoreUtil.resetError();
		
		mPassword = aPassword.getText().toString();
		if (mPassword.length() == 0) {
			aTopView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}
		// Zero means the password matched; 14 is passed through unchanged.
		aResult = CertMgr.getInstance().verifyPassword(mSrcMediaID, 14, mSelectedData.getValue(mDetailDataCertSubjectKey), mPassword);
		
		if (aResult != 0) {
			aTopView.setDescription(mCoreUtil.lastErrMsg());
			mPassword = "";
			aPassword.setText("");
			
			// Pre-increment counts attempts 1, 2, 3: the first two failures only clear the field,
			// and the third sets RESULT_PASSWD_FAIL and finishes.
			if ((++mPasswordTryCount) >= 3) {
				setResult(RESULT_PASSWD_FAIL);
				finish();
			}
		} else {
			// Shown only after verification succeeds; NO dismisses it with nothing changed, and OK
			// can be pressed again.
			new AlertDialog.Builder(this)	
			.setTitle("주의")
			.setMessage("APPDATA로 인증서를 이동시 기존SDCARD의 인증서는 삭제됩니다. 계속하시겠습니까?")
			.setPositiveButton("YES", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					int retVal;
					XTopView aTopView = (XTopView)findViewById(R.id.top_view);
					Intent intent = new Intent();
					
					// Reuses the verified mPassword as bytes; the 3 and 14 are passed through as
					// is.
					retVal = CoreWrapper.saveCert(mSelectedData.getValue(mDetailDataCertSubjectKey), 
								mPassword.getBytes(), 
								mSrcMediaID,
								3, 
								14, 
								mDstMediaID);
					
					Log.d("XecureSmart", "Save to APPDATA Cert result : " + retVal);
					// On failure the result is set but the screen stays open, so the user can
					// retry or press back.
					if (retVal != 0) { // Save to APPDATA
						aTopView.setDescription("APPDATA로 인증서 이동에 실패하였습니다.");
						setResult(RESULT_PASSWD_FAIL, intent);
					} else {
						// Deletion runs only after the save returned 0, so the source copy is
						// removed only once the destination copy exists; if deletion fails, both
						// copies remain.
						retVal = CertMgr.getInstance().deleteCertificateWithSubjectDN(mSrcMediaID, 3, mSelectedData.getValue(mDetailDataCertSubjectKey));
						Log.d("XecureSmart", "DeleteCert result : " + retVal);
						if (retVal != 0) { // delete cert
							aTopView.setDescription("인증서 삭제에 실패하였습니다.");
							setResult(RESULT_PASSWD_FAIL, intent);
						} else {
							// The caller reads the value 3 under this key when the result is
							// RESULT_OK.
							intent.putExtra("xecure_smart_cert_mgr_result_key", 3);
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				}
			})
			.setNegativeButton("NO", null)
			.show();
		}		
	}
}
