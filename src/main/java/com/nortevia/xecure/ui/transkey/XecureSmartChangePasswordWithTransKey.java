/*
 * Changes a certificate's password using old, new and confirmation entries typed on the TransKey
 * keypad. onCreate reads the media id, call mode and certificate detail array from the intent and
 * shows the certificate summary. The keypad callbacks store each field as cloned bytes and as a
 * string. The button or doNext runs checkInputPassword, whose return code selects an error message
 * or the final step. In normal mode CertMgr.changePassword runs here; in renew mode the old and
 * new password bytes are returned to the caller instead. Three failed old-password checks end the
 * screen with RESULT_PASSWD_FAIL.
 */
package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrUser;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

import kr.go.pelraro.nip.android.R;

public class XecureSmartChangePasswordWithTransKey  extends Activity implements TransKeyResultInterface {
	public final static String mSelectedCertDataKey = "xecure_smart_changepw_data_key";
    public final static String mMediaIDKey = "xecure_smart_changepw_media_id_key";
    public final static String mOldPasswordKey = "old_cert_password_password_key";
    public final static String mNewPasswordKey = "sign_cert_password_password_key";
    
    public static final int mXecureSmartChangePasswordID = 78000;
    
    /**
     * Result code sent back after three failed old-password verifications, or when changePassword
     * returns nonzero.
     */
    public static final int RESULT_PASSWD_FAIL = 2;
    
    /**
     * Counts failed verifications for this activity instance. The third failure finishes the
     * screen.
     */
    private int mPasswordTryCount = 0;
    
 // 코어 API 사용을 위한 유틸
    private XCoreUtil mCoreUtil = new XCoreUtil();
   
    private int mMediaID;
    private byte[] mOldPassword;
    private byte[] mNewPassword;
    private byte[] mNewPasswordConfirm;
    private XDetailData mSelectedData;
    private TransKeyUtil mTransKeyUtil = new TransKeyUtil();
    /**
     * Set to 0 once all checks pass. doNext resets the password buffers only in that case.
     */
    private int mTransKeyComplete = -1;
    /**
     * String forms of the three fields, set by the String callback. Only
     * checkInputPasswordWithEncryption reads these three.
     */
    private String mEncryptedData = null;
    private String mNewEncryptedData = null;
    private String mConfirmEncryptedData = null;
    /**
     * Twenty-byte buffer passed with the strings to verifyPassword and XUtil.checkPassword, and
     * reset on back and after success.
     */
    private byte[] mRandomValue = new byte[20];
    
    private final int[] mTransKeyTextIds = {R.id.password_edittext,
                                                R.id.new_password_edittext,
                                                R.id.new_password_confirm_edittext};
    private final int[] mTransKeyTextStrings = {R.string.password,
                                                R.string.new_password, 
                                                R.string.new_password_confirm};
    private final int[] mTransKeyMaxLength = {1024, 1024, 1024};
    
    /**
     * Normal-mode layout of XDetailData: type 0, with the subject at value 7, the issuer at 4 and
     * the second sub line at 6. Renew mode switches these to type 3 and 2, 3, 4.
     */
    private int mDetailDataType = 0;
    private int mDetailDataCertSubjectKey = 7;
    private int mDetailDataCertIssuerKey = 4;
    private int mDetailDataCertToKey = 6;
    
    // 인증서 갱신시 추가된 
    private String mCallMode;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.crypto_xecure_smart_change_password);
        
        Intent i = getIntent();
        mMediaID = i.getIntExtra(mMediaIDKey, -1);
        mCallMode = i.getStringExtra("call_mode_key");
        
        // 인증서 갱신시 UI 처리
        if(mCallMode != null && mCallMode.equals("call_mode_renew")){
        	XTopView top = (XTopView) findViewById(R.id.top_view);
        	top.setSubject(getString(R.string.renew_certificate_window_title));
        	top.setDescription(getString(R.string.renew_certificate_window_desc));
        	mDetailDataType = 3;
        	mDetailDataCertSubjectKey = 2;
        	mDetailDataCertIssuerKey = 3;
        	mDetailDataCertToKey = 4;
        	
        	TextView mPasswordCheckAlertTextView = (TextView) findViewById(R.id.new_password_check_alert_textview);
        	mPasswordCheckAlertTextView.setVisibility(View.VISIBLE);
        }
        
        mSelectedData = new XDetailData(i.getStringArrayExtra(mSelectedCertDataKey), mDetailDataType);
        
        final ImageView type = (ImageView) findViewById(android.support.v4.R.id.icon);
        final TextView mainText = (TextView) findViewById(R.id.main_msg);
        final TextView sub1Text = (TextView) findViewById(R.id.sub_msg1);
        final TextView sub2Text = (TextView) findViewById(R.id.sub_msg2);

        // Value 0 picks the status icon from "0", "1" or "2". Any other value keeps the layout's
        // default image.
        if ("0".equals(mSelectedData.getValue(0))) {
            type.setImageResource(R.drawable.cert_state_normal);
        } else if ("1".equals(mSelectedData.getValue(0))) {
            type.setImageResource(R.drawable.cert_state_update);
        } else if ("2".equals(mSelectedData.getValue(0))) {
            type.setImageResource(R.drawable.cert_state_revoke);
        }

        mainText.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
        sub1Text.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey) + " : " + mSelectedData.getValue(mDetailDataCertIssuerKey));
        sub2Text.setText(mSelectedData.getKeyText(mDetailDataCertToKey) + " : " + mSelectedData.getValue(mDetailDataCertToKey));
        
        Button topRightButton = (Button) findViewById(R.id.top_right_button);
        
        topRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOKButtonClick(v);
            }
        });
        

        // A null keypad-type array is passed, so these fields use TransKeyUtil's handling for that
        // case.
        mTransKeyUtil.setMTransKey(this, mTransKeyTextIds, mTransKeyTextStrings, mTransKeyMaxLength, null);
    }
    
    /**
     * Checks run in this order: old password present, old password verified by CertMgr, new
     * password present, new format, confirmation match. It returns 0 if all pass, 10 for a missing
     * old or new password and 11 for failed verification. A nonzero format code is returned
     * unchanged, and 12 means a missing or different confirmation.
     */
    private int checkInputPassword() {
    	CertMgr certMgr = CertMgr.getInstance();
    	
        if (mOldPassword == null || mOldPassword.length == 0) {
            return 10;
        } else if (certMgr.verifyPassword(mMediaID, 
				14,
				mSelectedData.getValue(mDetailDataCertSubjectKey), 
				mOldPassword) != 0) {
			return 11;
		} else if (mNewPassword == null || mNewPassword.length == 0) {
            return 10;
        } else {
        	// 인증서 갱신시 새로운 포멧 체크
    		int retVal = 0;
        	
        	if(mCallMode != null && mCallMode.equals("call_mode_renew")){
        		// Renew mode uses the newer format check. Either checker's nonzero code is
        		// returned as is, and onOKButtonClick maps codes 1 to 5 to messages.
        		retVal = XUtil.newCheckPasswordFormat(mNewPassword);
        	} else {
		        retVal = XUtil.checkPasswordFormat(mNewPassword);
        	}
		        
	        if (retVal != 0) {
	        	return retVal;
	        }
	        else if (mNewPasswordConfirm == null || mNewPasswordConfirm.length == 0) {
	        	retVal = -1;
	        } 
	        else
	        {
	        	retVal = -1;
	        	// The loop breaks at the first differing byte, so i reaches the length only if all
	        	// bytes match. For example, {1,2,3} against {1,2,4} stops at i = 2 and leaves
	        	// retVal at -1.
	        	if( mNewPassword.length == mNewPasswordConfirm.length )
	        	{
	        		int i;
	        		for( i=0; i<mNewPassword.length; i++ )
	        		{
	        			if( mNewPassword[i] != mNewPasswordConfirm[i] )
	        				break;
	        		}
	        		// 모두 일치 했다고 확인.
	        		if( i == mNewPassword.length )
	        			retVal = 0;
	        	}
	        }
	        
	        // An empty confirmation and a mismatched one both become 12.
	        if (retVal != 0) {
	        	return 12;
	        }
	        
	        retVal = 0;
	        return retVal;
        }
    }
    
    private final int mResultForNotExistPassword = 10;
    private final int mResultForVerifyPasswordFail = 11;
    private final int mResultForNotCorrectPassword = 12;
    
    /**
     * Uses the same check order and codes as checkInputPassword, but on the string forms. Renew
     * mode calls XUtil.checkPassword with mode 2, other modes with 0, and the confirmation is
     * compared with String.equals.
     */
    private int checkInputPasswordWithEncryption() {
    	CertMgr certMgr = CertMgr.getInstance();
    	
        if (mEncryptedData == null || mEncryptedData.length() == 0) {
            return mResultForNotExistPassword;
        } else if (certMgr.verifyPassword(mMediaID, 
				mSelectedData.getValue(mDetailDataCertSubjectKey),
				mRandomValue, 
				mEncryptedData) != 0) {
			return mResultForVerifyPasswordFail;
		} else if (mNewEncryptedData == null || mNewEncryptedData.length() == 0) {
            return mResultForNotExistPassword;
        } else {
        	// 인증서 갱신시 새로운 포멧 체크
    		int retVal = 0;
        	
        	if(mCallMode != null && mCallMode.equals("call_mode_renew")){
        		retVal = XUtil.checkPassword(mNewEncryptedData, mRandomValue, 2);
        	} else {
		        retVal = XUtil.checkPassword(mNewEncryptedData, mRandomValue, 0);
        	}
		        
	        if (retVal != 0) {
	        	return retVal;
	        }
	        else if (mConfirmEncryptedData == null || mConfirmEncryptedData.length() == 0) {
	        	retVal = -1;
	        } 
	        else
	        {
	        	retVal = -1;
	        	if( mNewEncryptedData.equals(mConfirmEncryptedData))
	        	{
	        		// 모두 일치 했다고 확인.
	        		retVal = 0;
	        	}
	        }
	        
	        if (retVal != 0) {
	        	return mResultForNotCorrectPassword;
	        }
	        
	        retVal = 0;
	        return retVal;
        }
    }
    
    private void onOKButtonClick(View v) {
    	CertMgr certMgr = CertMgr.getInstance();
    	
    	String userid = mSelectedData.getValue(mDetailDataCertSubjectKey);

        XTopView top = (XTopView) findViewById(R.id.top_view);
        TextView passwordTextView = (TextView) findViewById(R.id.password_edittext);
        
        // Clears earlier core errors so that, for code 11, lastErrMsg describes this verification.
        mCoreUtil.resetError();  // 코어 API 에러 리셋
        int passwordResult = checkInputPassword();

        switch (passwordResult) {
            case 1:
                top.setDescription(getString(R.string.password_length_error));
                break;
            case 2:
                top.setDescription(getString(R.string.password_syntax_error));
                break;
            case 3:
            	top.setDescription(getString(R.string.newpassword_length_error));
            	break;
            case 4:
            	top.setDescription(getString(R.string.newpassword_syntax_error));
            	break;
            case 5:
            	top.setDescription(getString(R.string.newpassword_invalid_error));
            	break;
            case 10:
                top.setDescription(getString(R.string.plugin_input_nothing));
                break;
            case 12:
                top.setDescription(getString(R.string.incorrect_confirm_password));
                break;
            // The old password and its field are cleared so it must be entered again. The third
            // such failure sets RESULT_PASSWD_FAIL and finishes.
            case 11:
                top.setDescription(mCoreUtil.lastErrMsg());
                mOldPassword = null;
                passwordTextView.setText("");
                
                if(++mPasswordTryCount >= 3){
                	setResult(RESULT_PASSWD_FAIL);
                	finish();
                }
                    

                break;
            // Code 0 lands here, and so does any code not listed above.
            default:
                mTransKeyComplete = 0;
                // 인증서 갱신시 
                if(mCallMode != null && mCallMode.equals("call_mode_renew")){
                	// Renew mode returns the old and new password bytes as extras with RESULT_OK,
                	// and no change is made on this screen.
                	Intent intent = new Intent();
    		        intent.putExtra(mOldPasswordKey, mOldPassword);
    		        intent.putExtra(mNewPasswordKey, mNewPassword);
    				
    				setResult(Activity.RESULT_OK, intent);
    				finish();
                }
                else{
                
	                Intent intent = new Intent(this, XecureSmartCertMgrUser.class );
	                
	                // A return of 0 is reported as RESULT_OK with the result extra set to 1; any
	                // other return sets RESULT_PASSWD_FAIL. The finish call below closes the
	                // screen in either case.
	                if (certMgr.changePassword(mMediaID, userid, mOldPassword, mNewPassword) == 0) {
	                	intent.putExtra("xecure_smart_cert_mgr_result_key", 1);
	                	setResult(RESULT_OK, intent);
	                	finish();
	                } else {
	                	setResult(RESULT_PASSWD_FAIL, intent);
	                }
                }
                finish();
                
                break;
        }
    }
    
	/**
	 * The confirmation bytes are reset on every finish. The old and new password bytes are reset
	 * only by onBackPressed, or by doNext after the checks pass.
	 */
	public void finish() {
		XUtil.resetByteArray(mNewPasswordConfirm);
		super.finish();
	}
    
	@Override
	public void onBackPressed() {
        // All four buffers are reset before super.onBackPressed closes the activity.
        XUtil.resetByteArray(mOldPassword, mNewPassword, mNewPasswordConfirm, mRandomValue);
        
        super.onBackPressed();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {        
        mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, intent, mTransKeyTextIds);
    }

	@Override
	public void setTransKeyResult(int index, String value) {
		// Indexes follow mTransKeyTextIds: 0 is the old password, 1 the new one and 2 the
		// confirmation. A null value keeps the earlier one, as in the byte callback below.
		switch (index) {
		case 0:
            if (value != null) {
                mEncryptedData = value;
            } break;
        case 1: 
            if (value != null) {
                mNewEncryptedData = value;
            } 
            break;
        case 2:
            if (value != null) {
                mConfirmEncryptedData = value;
            }
            break;
		}
	}

	@Override
	public void setTransKeyResult(int index, byte[] value) {
        switch (index) {
            case 0: 
                if (value != null) {
                    mOldPassword = value.clone();
                } break;
            case 1:
            	if (value != null) {
                    mNewPassword = value.clone();
                };
                break;
            case 2:
                if (value != null) {
                    mNewPasswordConfirm = value.clone();
                };
                break;
        }
	}

	@Override
	public void doNext() {
        // Submits on its own only when all three fields have input. Because the reset below
        // depends on mTransKeyComplete, values stay in place after a failed check so the button
        // can retry.
        if (mTransKeyUtil.isResultsNotEmpty(mOldPassword, mNewPassword, mNewPasswordConfirm)) {
            onOKButtonClick(null);
        }
        
        if (mTransKeyComplete == 0) {
            XUtil.resetByteArray(mOldPassword, mNewPassword, mNewPasswordConfirm, mRandomValue);
        }
	}
   
}
