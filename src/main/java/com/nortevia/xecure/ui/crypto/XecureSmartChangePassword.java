/*
 * Lets the user enter a certificate's current password and a new one, checks them, and either
 * changes the password through CertMgr or, in renew mode, returns both passwords to the caller.
 * onCreate reads the media id, the selected certificate data and the call mode from the launching
 * intent. Renew mode swaps the title and the field indices used for subject, issuer and expiry.
 * onOKButtonClick verifies the current password, validates the new one and ends the screen with a
 * result code and extras for the caller. Three wrong current passwords end the screen with
 * RESULT_PASSWD_FAIL.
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
import com.nortevia.xecure.util.XUtil;

import kr.go.pelraro.nip.android.R;

public class XecureSmartChangePassword extends Activity { 
	/**
	 * Result code 2, which XecureSmartCertMgrUser's onActivityResult shows as a failed task.
	 */
	public static final int RESULT_PASSWD_FAIL = 2;

	public static final int mXecureSmartChangePasswordID = 78000;
	public static final String mMediaIDKey = "xecure_smart_changepw_media_id_key";
	public static final String mSelectedCertDataKey = "xecure_smart_changepw_data_key";
	public static final String mOldPasswordKey = "old_cert_password_password_key";
	public static final String mNewPasswordKey = "sign_cert_password_password_key";
	public static final String mEncryptedDataKey = "sign_cert_password_encrypted_data_key";
	public static final String mNewEncryptedDataKey = "sign_cert_password_new_encrypted_data_key";
	public static final String mRandomValueKey = "sign_cert_password_random_value_key";

	/**
	 * Counts wrong current passwords on this screen; nothing resets it, so a third failure ends
	 * the screen even after earlier successful checks.
	 */
	private int mPasswordTryCount = 0; //비밀번호 최대 3번 에러
	
	private int mMediaID;
	private XDetailData mSelectedData;

	private XCoreUtil mCoreUtil = new XCoreUtil();
	
	/**
	 * The type passed to the XDetailData constructor and the value indices for subject, issuer and
	 * expiry; renew mode changes them to 3, 2, 3 and 4.
	 */
	private int mDetailDataType = 0;
	private int mDetailDataCertSubjectKey = 7;
	private int mDetailDataCertIssuerKey = 4;
	private int mDetailDataCertToKey = 6;

	private String mCallMode; // 갱신 호출 시 사용

	private String mOldPassword;
	private String mNewPassword;
	private String mNewPasswordConfirm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_change_password);
		
		mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);

		mCallMode = getIntent().getStringExtra("call_mode_key");

		if (mCallMode != null && mCallMode.equals("call_mode_renew")) {
			XTopView topView = (XTopView) findViewById(R.id.top_view);

			topView.setSubject(getString(R.string.renew_certificate_window_title));
			topView.setDescription(getString(R.string.renew_certificate_window_desc));
			
			mDetailDataType = 3;
			mDetailDataCertSubjectKey = 2;
			mDetailDataCertIssuerKey = 2+1;
			mDetailDataCertToKey = 3+1;
			
			((TextView)findViewById(R.id.new_password_check_alert_textview)).setVisibility(View.VISIBLE);
		}
		
		// The certificate arrives as a string array extra and is wrapped with the type chosen
		// above, so the indices must match that type.
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 
				mDetailDataType);

		///////// 인증서 정보 표시 부분 ////////

		ImageView certStatus = (ImageView) findViewById(R.id.icon);
		TextView main_msg = (TextView) findViewById(R.id.main_msg);
		TextView sub_msg1 = (TextView) findViewById(R.id.sub_msg1);
		TextView sub_msg2 = (TextView) findViewById(R.id.sub_msg2);

		//현재 인증서 상태를 나타내는 부분 (상태 정상/갱신/폐기 각각 다른 그림)
		if ("0".equals(mSelectedData.getValue(0)))
			certStatus.setImageResource(R.drawable.cert_state_normal);
		else if ("1".equals(mSelectedData.getValue(0)))
			certStatus.setImageResource(R.drawable.cert_state_update);
		else if ("2".equals(mSelectedData.getValue(0)))
			certStatus.setImageResource(R.drawable.cert_state_revoke);

		//인증서 정보부분, 각각 가입자, 발급자, 만료일자를 표시한다
		main_msg.setText(mSelectedData.getValue(mDetailDataCertSubjectKey));
		sub_msg1.setText(mSelectedData.getKeyText(mDetailDataCertIssuerKey) +" : "+ mSelectedData.getValue(mDetailDataCertIssuerKey));
		sub_msg2.setText(mSelectedData.getKeyText(mDetailDataCertToKey) +" : "+ mSelectedData.getValue(mDetailDataCertToKey));

		//비밀번호 변경 완료 버튼 부분
		Button okButton = (Button) findViewById(R.id.top_right_button);

		okButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onOKButtonClick(v);
			}

		});
	}

    ////////비밀번호 적용완료 버튼을 눌렀을 시의 작업//////////
    private void onOKButtonClick(View v) {
		// Checks run in this order: current password present, verified, new password present,
		// format, confirmation. Each failure shows a message in the top view and returns, leaving
		// the screen open.
		CertMgr mCertMgr = CertMgr.getInstance();
		// Verification result: 0 means the current password is correct, and any other value takes
		// the error branch that counts tries.
		int error=0;
		XTopView topView = (XTopView) findViewById(R.id.top_view);
		TextView password = (TextView) findViewById(R.id.password_edittext);
		TextView new_password = (TextView) findViewById(R.id.new_password_edittext);
		TextView new_password_confirm = (TextView) findViewById(R.id.new_password_confirm_edittext);
		
		String mSelectedCertSubject = mSelectedData.getValue(mDetailDataCertSubjectKey);
		mOldPassword = password.getText().toString();
		mNewPassword = new_password.getText().toString();
		mNewPasswordConfirm = new_password_confirm.getText().toString();
		
		// 비밀번호 바꾸기 프로세스를 진행하기 위해 에러코드 초기화
		mCoreUtil.resetError();

		///////////////////////// 현재비밀번호가 입력되었을 시 수행하는 부분 ///////////////////////////

		if (mOldPassword.length() > 0) {
			 //////// 현재 비밀번호가 정확하게 입력되었았는지 확인하는 부분 ////////
			error = mCertMgr.verifyPassword(mMediaID, 14,
					mSelectedData.getValue(mDetailDataCertSubjectKey), mOldPassword);
			// 현재 비밀번호가 제대로 입력되었고 이제 새 비밀번호를 입력할 차례.
			if (error == 0) { //0은 성공
				//만약 새 비밀번호가 입력되지 않았을 시
				if (mNewPassword.length() == 0) {
					// Reached only after the current password verified, so an empty new password
					// costs no try.
					topView.setDescription(getString( R.string.plugin_input_nothing));
					return;
				}
				
				//만약 비밀번호 갱신 명령일 시
				if(mCallMode != null && mCallMode.equals("call_mode_renew")){
					// In renew mode, only codes 3, 4 and 5 from the newer check stop the flow; any
					// other code falls through to the confirmation check.
					switch(XUtil.newCheckPasswordFormat(mNewPassword)){
					case 3 : //길이 틀림
						topView.setDescription(getString(R.string.newpassword_length_error));
						return;
						
					case 4 : //syntax 틀림
						topView.setDescription(getString(R.string.newpassword_syntax_error));
						return;
						
					case 5 : //invalid한 password
						topView.setDescription(getString(R.string.newpassword_invalid_error));
						return;
					}
				}else{
					// Outside renew mode, codes 1 and 2 reject the new password; other codes
					// continue.
					switch(XUtil.checkPasswordFormat(mNewPassword) ){
					case 1 ://길이 틀림
						topView.setDescription(getString(R.string.password_length_error));
						return;
		
					case 2 ://구성 틀림
						topView.setDescription(getString(R.string.password_syntax_error));
						return;
					}
				}
				// 비밀번호확인에 잘못 투입했을 시 수행하는 부분
				if (!mNewPassword.equals(mNewPasswordConfirm)) {
					// The confirmation is compared only after the format checks pass, so a badly
					// formed password is reported before a mismatch.
					topView.setDescription(getString(R.string.incorrect_confirm_password));
					return;
				}
				
				
				//모든 검사를 통과하였을 시 갱신수행(OK)
				if (mCallMode != null && mCallMode.equals("call_mode_renew")) {
					Intent resultIntent = new Intent();
					// The passwords go back as byte arrays from String.getBytes() in the platform
					// default charset; the caller performs the renewal, and nothing is changed
					// here.
					resultIntent.putExtra(mOldPasswordKey, mOldPassword.getBytes());
					resultIntent.putExtra(mNewPasswordKey, mNewPassword.getBytes());
					setResult(RESULT_OK, resultIntent);
					finish();
				} 
				//비밀번호 바꾸기 수행
				else {
					Intent intent = new Intent(this,
							XecureSmartCertMgrUser.class);
					// The change uses the subject read at the start of the click and the media id
					// from the launching intent.
					int change_error = mCertMgr.changePassword(mMediaID,
						mSelectedCertSubject, mOldPassword, mNewPassword);
					
					if (change_error==0) {
						// Result code 1 is what XecureSmartCertMgrUser treats as a successful
						// password change, which refreshes its list.
						intent.putExtra(XecureSmartCertMgrUser.mOperationResultKey, 1);
						intent.putExtra(mNewPasswordKey, mNewPassword);

						setResult(RESULT_OK, intent);
						finish();
					} else {
						// Only the result is set here; the finish after the branches closes the
						// screen, so the caller sees code 2 as a failure.
						setResult(RESULT_PASSWD_FAIL, intent);
					}
				}
				// Runs after every path that passed validation, including a failed change.
				finish();
			} 
			// 현재 비밀번호가 틀렸을 시, 3번 에러면 종료
			else
			{
				// The field is cleared for a retry; tries go 1, 2, and at 3 the screen ends with
				// RESULT_PASSWD_FAIL and no intent data.
				topView.setDescription(mCoreUtil.lastErrMsg());
				mOldPassword = "";
				password.setText("");
				if (++mPasswordTryCount >= 3) {
					setResult(RESULT_PASSWD_FAIL);
					finish();
				}
			}
		} else {
			// An empty current password only shows a message and does not count as a try.
			topView.setDescription(getString(R.string.plugin_input_nothing));
		}

	}

}
