package com.nortevia.xecure.ui.xkeypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

import kr.go.pelraro.nip.android.R;

/**
 * 인증서의 비밀번호를 변경할 수 있도록 해주는 Activity.
 * 
 * 비밀번호 변경시에는 기존 비밀번호와 변경할 비밀번호를 모두 입력 받는다.
 * 사용자가 이 화면에서 입력한 정보는 XecureSmartCertMgrUser Activity로 전송된다.
 */
public class XecureSmartChangePasswordWithXecureKeypad extends Activity implements XecureKeypadResultInterface{

	/** 비밀번호 변경 실패시 이 Activity의 결과로 설정되는 값 */
	public static final int RESULT_PASSWD_FAIL = RESULT_FIRST_USER + 1;
	/** Activity ID */
	public static final int mXecureSmartChangePasswordID = 78000;
    /** 변경할 매체의 ID */
    public static final String mMediaIDKey = "xecure_smart_changepw_media_id_key";
    /** 비밀번호 변경을 수행할 대상 인증서의 정보 */
    public static final String mSelectedCertDataKey = "xecure_smart_changepw_data_key";
    /** 이전에 사용하던 비밀번호 */
    public static final String mOldPasswordKey = "old_cert_password_password_key";
    /** 새롭게 지정할 비밀번호 */
    public static final String mNewPasswordKey = "sign_cert_password_password_key";
	
	private XecureKeypadUtil xecureKeypadUtil = new XecureKeypadUtil();
    
    /**
     * 비밀번호 오류 횟수를 기록한다.
     * 
     * 3회 이상 틀릴 경우 return 값을 설정한다.
     */
    private int mPasswordTryCount = 0;
	
	/** 매체 아이디 */
    private int mMediaID;
    /**
     * "call_mode_renew" changes the detail indexes, the password rule and the outcome: the
     * passwords are returned to the caller instead of being changed here.
     */
    private String mCallMode;
	/** 변경할 인증서의 상세 정보 */
	private XDetailData mSelectedData;
    /** 새롭게 지정할 비밀번호 */
    private byte[] mNewPassword;
    
    private byte[] mNewPasswordConfirm;
    /** 이전에 사용하던 비밀번호 */
    private byte[] mOldPassword;
    /** 코어를 이용한 작업에 이용되는 Util */
    private XCoreUtil mCoreUtil = new XCoreUtil();

    
    // 보안 키패드 완료
    private int xecureKeypadComplete = -1;
    
    /** 보안 키패드를 설치할 EditText ID */
    private final int[] xecureKeypadTextIds = new int[]
	{
    		R.id.password_edittext
    		, R.id.new_password_edittext
    		, R.id.new_password_confirm_edittext
	};
    
	private final int[] xecureKeypadTextStrings = new int[] 
	{
			R.string.password
			, R.string.new_password
			, R.string.new_password_confirm
	};
	
	private final int[] xecureKeypadMaxLength = new int[]
	{
			150
			, 150
			, 150
	};
	
	/**
	 * Default detail indexes. Renew mode replaces all four before mSelectedData is built, so the
	 * type and keys stay consistent.
	 */
	private int mDetailDataType = 0;
	private int mDetailDataCertSubjectKey = 7;
	private int mDetailDataCertIssuerKey = 4;
	private int mDetailDataCertToKey = 6;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** 이 Activity에서 사용할 XML View를 설정(res/layout/crypto_xecure_smart_change_password_xk.xml) */
        setContentView(R.layout.crypto_xecure_smart_change_password_xk);
        
        // 이전 Activity에서 인증서의 Data를 받아옴.
        mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);
        
        mCallMode = getIntent().getStringExtra("call_mode_key");
        
        if(mCallMode != null && mCallMode.equals("call_mode_renew"))
        {
        	XTopView xTopView = (XTopView) findViewById(R.id.top_view);
    		xTopView.setSubject(getString(R.string.renew_certificate_window_title));
    		xTopView.setDescription(getString(R.string.renew_certificate_window_desc));

        	mDetailDataType = 3;
        	mDetailDataCertSubjectKey = 2;
        	mDetailDataCertIssuerKey = 3;
        	mDetailDataCertToKey = 4;
        }

        // Must come after the mode check because mDetailDataType may change there.
        mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), mDetailDataType);

		ImageView certIcon = (ImageView) findViewById(android.support.v4.R.id.icon);
        TextView mainMsg = (TextView) findViewById(R.id.main_msg);
        TextView subMsg1 = (TextView) findViewById(R.id.sub_msg1);
        TextView subMsg2 = (TextView) findViewById(R.id.sub_msg2);
		// Status "0", "1" and "2" pick the normal, update and revoke icons. Any other value keeps
		// the layout's image.
		if ("0".equals(mSelectedData.getValue(0))) {
			certIcon.setImageResource(R.drawable.cert_state_normal);
		} else if ("1".equals(mSelectedData.getValue(0)))
		{
			certIcon.setImageResource(R.drawable.cert_state_update);
		}
		/** 폐기	 */
		else if ("2".equals(mSelectedData.getValue(0)))
		{
			certIcon.setImageResource(R.drawable.cert_state_revoke);
		}

        mainMsg.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
        subMsg1.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey) + " : " + mSelectedData.getValue(mDetailDataCertIssuerKey));
    	subMsg2.setText(mSelectedData.getKeyText(mDetailDataCertToKey) + " : " + mSelectedData.getValue(mDetailDataCertToKey));
        
		/** Title의 "확인" 버튼에 대한 Click Listener */
		Button okBtn = (Button) findViewById(R.id.top_right_button);
		okBtn.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // 확인 버튼을 클릭
				onOKButtonClick(v);
	        }
	    });
		
    	/** 보안 키패드 설치 */
		xecureKeypadUtil.setXecureKeypad(this, xecureKeypadTextIds, xecureKeypadTextStrings, xecureKeypadMaxLength, null);
    }
    
    /**
     * "확인" 버튼 Click 처리를 수행한다.
     * 
     * @param view 기본값 설정시 사용할 객체
     */
    private void onOKButtonClick(View view){
    	// Checks run in a fixed order: old password present, old password verified, new password
    	// present, confirmation match, format. A format error is shown before a confirmation
    	// mismatch.
    	CertMgr certMgr = CertMgr.getInstance();
    	String certNumber = mSelectedData.getValue(mDetailDataCertSubjectKey);
        
        boolean canChange = true;
        
        // 화면에서 필요한 객체를 얻어 온다.
        XTopView xTopView = (XTopView) findViewById(R.id.top_view);
        TextView passwordEdit = (TextView) findViewById(R.id.password_edittext);
        
        /** 에러 설정 초기화  */
        mCoreUtil.resetError();
        
        /** 이전 비밀번호를 처리한다. */
        if(mOldPassword == null || mOldPassword.length <= 0) {
        	xTopView.setDescription(getString(R.string.plugin_input_nothing));
        	return;
        }

        /** 원래 비밀번호를 확인한다. */
        if(certMgr.verifyPassword(mMediaID, 14, mSelectedData.getValue(mDetailDataCertSubjectKey),mOldPassword) != 0) {
        	/** 기준에 어긋나는 경우 메시지를 표시한다.  */
        	xTopView.setDescription(mCoreUtil.lastErrMsg());
        	
        	// A wrong old password clears both the field and the stored value, so it has to be
        	// entered again.
        	mOldPassword = null;
        	passwordEdit.setText("");
        	
        	// 비밀번호를 3회 이상 오류한 경우 실패를 반환한다.
        	if(++mPasswordTryCount >= 3){
        	    // Counts go 1, 2, 3; the third failure finishes the screen.
        	    setResult(RESULT_PASSWD_FAIL);
        	    finish();
        	}
        	
        	return;
        }
        
        /** 새롭게 설정할 비밀번호를 처리한다. */
        if(mNewPassword == null || mNewPassword.length == 0) {
        	xTopView.setDescription(getString(R.string.plugin_input_nothing));
        	return;
        }

        /** 새롭게 비밀번호 확인을 처리한다. */
        if(mNewPasswordConfirm == null || mNewPasswordConfirm.length == 0) {
        	// Does not return yet, so a format error on the new password is still reported first.
        	canChange = false;
        } else {
        	/** 설정할 비밀번호와 확인 비밀번호가 일치하는가를 확인한다.  */
			if(mNewPassword.length == mNewPasswordConfirm.length) {
				// Compares byte by byte; arrays of different lengths never match.
				for(int i=0; i<mNewPassword.length; i++) {
					if(mNewPassword[i] != mNewPasswordConfirm[i]) {
						canChange = false;
						break;
					}
				}
			} else {
				canChange = false;
			}
        }
        
		if(mCallMode != null && mCallMode.equals("call_mode_renew"))
		{
			// Only codes 3, 4 and 5 block the change; any other code passes.
			int passwordCheck = XUtil.newCheckPasswordFormat(mNewPassword);
			switch(passwordCheck)
			{
				case 3:
					xTopView.setDescription(getString(R.string.newpassword_length_error));
					return;
				case 4:
					xTopView.setDescription(getString(R.string.newpassword_syntax_error));
					return;
				case 5:
					xTopView.setDescription(getString(R.string.newpassword_invalid_error));
					return;
			}
		} else {
			// Only codes 1 and 2 block the change.
			switch(XUtil.checkPasswordFormat(mNewPassword)) {
				case 1:
					xTopView.setDescription(getString(R.string.password_length_error));
					return;
				case 2:
					xTopView.setDescription(getString(R.string.password_syntax_error));
					return;
			}
		}

        if(!canChange) {
        	/** 확인 비밀번호가 일치하지 않는 경우 메시지를 표시한다.  */
        	xTopView.setDescription(getString(R.string.incorrect_confirm_password));
            return;
        }
        
        // Lets doNext wipe the three arrays after this attempt.
        xecureKeypadComplete = 0;
		if(mCallMode != null && mCallMode.equals("call_mode_renew"))
		{
			Intent intent = new Intent();
			// In renew mode the caller receives both passwords and performs the change itself.
			intent.putExtra(XecureSmartChangePasswordWithXecureKeypad.mOldPasswordKey, mOldPassword);
			intent.putExtra(XecureSmartChangePasswordWithXecureKeypad.mNewPasswordKey, mNewPassword);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			/** 최종적으로 인증서의 비밀번호를 변경한다. */
			/** 다음 Activity 설정 */
			Intent intent = new Intent(this, XecureSmartCertMgrUser.class);
			/** 다음 Activity에서 필요한 정보를 추가 */
			if(certMgr.changePassword(mMediaID,
					certNumber,
					mOldPassword,
					mNewPassword) == 0) {
				intent.putExtra("xecure_smart_cert_mgr_result_key", 1);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				// Failure sets the result without finishing here; the finish() below closes the
				// screen either way.
				setResult(RESULT_PASSWD_FAIL, intent);
			}
		}
		finish();
    }
    
    @Override
    public void finish() {
    	// Zeroes only the confirmation. The old and new passwords are wiped by doNext or
    	// onBackPressed.
    	XUtil.resetByteArray(mNewPasswordConfirm);
    	super.finish();
    }
        
    @Override
    public void onBackPressed() {
    	// Zeroes all three before the Activity finishes.
    	XUtil.resetByteArray(mOldPassword, mNewPassword, mNewPasswordConfirm);
    	super.onBackPressed();
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	//보안 키패드 입력 결과 처리
		/** 입력 결과가 저장될 변수에 기본 값을 설정한다.  */
		/** 입력 결과가 저장될 변수 */
		int mRealDataLength = 0;
		// 사용자가 Back Key로 보안 키패드 Activity를 종료
		if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == RESULT_CANCELED) {
			if(data != null) {
				// User Back Press
				Log.d("Error","");
			}
		}
		// 보안 키패드 오류
		else if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == 200000){
			Log.d("Error","인덱스 생성에 실패하였습니다.");
		} else {
			/** 입력 된 보안 키패드 내용을 임시 변수에 저장한다.  */
			try {
				// Routing is by focused field; requestCode is not used. If nothing has focus, the
				// NPE is logged and doNext still runs.
				switch (this.getCurrentFocus().getId()) {
					/** 첫번째 에디트텍스의 비밀번호 입력창 */
					case R.id.password_edittext:
						XKEditText passwordEdit = (XKEditText)findViewById(xecureKeypadTextIds[0]);
						mRealDataLength = passwordEdit.getData().length();
						// Empty input returns without calling doNext.
						if(mRealDataLength == 0) {
							// 데이터가 없을 경우
							return;
						} else {
							mOldPassword = new byte[mRealDataLength];
							mOldPassword = passwordEdit.getData().getBytes();
							
							setXecureKeypadResult(0, mOldPassword);
						}
						break;
						/** 새 비밀번호 입력창 */
					case R.id.new_password_edittext:
						XKEditText newPasswordEdit = (XKEditText)findViewById(xecureKeypadTextIds[1]);
						mRealDataLength = newPasswordEdit.getData().length();
						if(mRealDataLength == 0) {
							// 데이터가 없을 경우
							return;
						} else {
							mNewPassword = new byte[mRealDataLength];
							mNewPassword = newPasswordEdit.getData().getBytes();
							setXecureKeypadResult(1, mNewPassword);
						}
						break;
						/** 새 비밀번호 확인 입력창 */
					case R.id.new_password_confirm_edittext:
						XKEditText newPasswordConfirmEdit = (XKEditText)findViewById(xecureKeypadTextIds[2]);
						mRealDataLength = newPasswordConfirmEdit.getData().length();
						if(mRealDataLength == 0) {
							// 데이터가 없을 경우
							return;
						} else {
							mNewPasswordConfirm = new byte[mRealDataLength];
							mNewPasswordConfirm = newPasswordConfirmEdit.getData().getBytes();
							setXecureKeypadResult(2, mNewPasswordConfirm);
						}
						break;
					default:
						break;
				}
			} catch(NullPointerException e) {
				Log.d("XecureSmart", "NullPointer Exception");
			} catch(ArrayIndexOutOfBoundsException ae) {
				Log.d("XecureSmart", "Array is out of Bounds");
			} catch(Exception err) {
				Log.d("XecureSmart", "Unknown Exception");
			}
		}
		
		doNext();
    }
    
	@Override
	public void setXecureKeypadResult(int index, byte[] data) {
		switch (index) {
		case 0:
			if (data != null) {
				mOldPassword = data.clone();
			}
			break;
		case 1:
			if (data != null) {
				mNewPassword = data.clone();
			}
			break;
		case 2:
			if (data != null) {
				mNewPasswordConfirm = data.clone();
			}
			break;
		}
	}
	
	/**
	 * The OK handler runs automatically once all three values are non-null. The arrays are zeroed
	 * only after that handler got past every check.
	 */
	public void doNext() {
		if(xecureKeypadUtil.isResultsNotEmpty(mOldPassword, mNewPassword, mNewPasswordConfirm)) {
			onOKButtonClick(null);
		}
		
		if(xecureKeypadComplete == 0) {
			XUtil.resetByteArray(mOldPassword, mNewPassword, mNewPasswordConfirm);
		}
	}
}
