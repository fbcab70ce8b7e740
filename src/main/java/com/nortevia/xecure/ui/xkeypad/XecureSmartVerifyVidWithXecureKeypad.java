/*
 * Shows a selected certificate's status and details, collects the certificate password and a VID
 * through secure keypad fields, and checks them with CertMgr before returning a result to the
 * caller. The certificate row comes from a string-array extra and the medium from an int extra.
 * For media ID 401 the password is neither entered nor checked; PKCS11Password is started under
 * request code 90000, and its answer comes back through onActivityResult to returnResult. Keypad
 * results fill mPassword and mVid, and doNext submits once a VID is present. After returnResult
 * has run, the next doNext clears both buffers.
 */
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
import com.nortevia.xecure.ui.crypto.PKCS11Password;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrUser;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

import kr.go.pelraro.nip.android.R;

public class XecureSmartVerifyVidWithXecureKeypad extends Activity implements XecureKeypadResultInterface {
	public static final String mSelectedCertDataKey = "xecure_smart_verify_vid_data_key";
	public static final String mMediaIDKey = "xecure_smart_verify_vid_media_id_key";
	public static final int mXecureSmartVerifyVidID = 79000;

	private XDetailData mSelectedData;
	private String mSubjectDN = "";
	private byte[] mPassword = null;
	private byte[] mVid = null;
	private XCoreUtil mCoreUtil = new XCoreUtil();
	private int mMediaID;
	private XecureKeypadUtil xecureKeypadUtil = new XecureKeypadUtil();
	/**
	 * Stays -1 until returnResult sets it to 0, and after that doNext resets the password and VID
	 * buffers on each call.
	 */
	private int xecureKeypadComplete = -1;

	/**
	 * Parallel arrays: index 0 is the password field (max 150, keypad type 1) and index 1 the VID
	 * field (max 13, type 0), the same indices setXecureKeypadResult receives.
	 */
	private final int[] xecureKeypadTextIds = new int[] {
			R.id.password_edittext,
			R.id.vid_edittext
	};
	
	private final int[] xecureKeypadTextStrings = new int[] {
			R.string.password,
			R.string.resident_registration_number
	};
	
	private final int[] xecureKeypadMaxLength = new int[] {
			150,
			13
	};
	
	private final int[] xecureKeypadTextKeypadTypes = new int[] {
			1,
			0
	};
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.crypto_xecure_smart_verify_vid_xk);
		// Defaults to -1 when the extra is absent.
		mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 0);
		
		// 매체 ID가 401이면 비밀번호 입력창을 보이지 않게 한다.
		if (mMediaID == 401) {
			findViewById(R.id.password_input_view).setVisibility(View.GONE);
		}

		ImageView mainImg = (ImageView) findViewById(android.support.v4.R.id.icon);
		TextView mainMsg = (TextView) findViewById(R.id.main_msg);
		TextView subMsg1 = (TextView) findViewById(R.id.sub_msg1);
		TextView subMsg2 = (TextView) findViewById(R.id.sub_msg2);

		// Value 0 is a status code: "0", "1" and "2" pick the normal, update and revoke icons, and
		// any other value leaves the image unchanged.
		if ("0".equals(mSelectedData.getValue(0)))
			mainImg.setImageResource(R.drawable.cert_state_normal);
		else if ("1".equals(mSelectedData.getValue(0)))
			mainImg.setImageResource(R.drawable.cert_state_update);
		else if ("2".equals(mSelectedData.getValue(0)))
			mainImg.setImageResource(R.drawable.cert_state_revoke);

		// Value 7 is displayed here and is also used by onOKButtonClick as the subject DN for both
		// CertMgr calls.
		mainMsg.setText(mSelectedData.getValue(7));
		subMsg1.setText(mSelectedData.getKeyText(4)+ " : " + mSelectedData.getValue(4));
		subMsg2.setText(mSelectedData.getKeyText(6)+ " : "+ mSelectedData.getValue(6));

		Button button = (Button) findViewById(R.id.top_right_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
	    
	    xecureKeypadUtil.setXecureKeypad(this, xecureKeypadTextIds, xecureKeypadTextStrings, xecureKeypadMaxLength, xecureKeypadTextKeypadTypes);
	}

	private void onOKButtonClick(View v){
		CertMgr certMgr = CertMgr.getInstance();
		// returnResult reads mSubjectDN, so this assignment must happen before it runs.
		mSubjectDN = mSelectedData.getValue(7);
		
		XTopView topView = (XTopView) findViewById(R.id.top_view);
		TextView passwordEdit = (TextView) findViewById(R.id.password_edittext);
		mCoreUtil.resetError();
		
		// 매체 ID가 401이면 비밀번호는 체크하지 않는다.
		if (mMediaID != 401) {
			if (mPassword == null || mPassword.length <= 0) {
				topView.setDescription(getString(R.string.plugin_input_nothing));
				return;
			} else {
				// A nonzero result shows CoreUtil's last error message, empties the password field
				// on screen and stops, so the VID is not checked.
				int ret_verify_password = certMgr.verifyPassword(mMediaID, 14,
						mSelectedData.getValue(7), mPassword);
	
				if (ret_verify_password != 0) {
					topView.setDescription(mCoreUtil.lastErrMsg());
					passwordEdit.setText("");
					return;
				}
			}
		}

		if (mVid == null || mVid.length == 0) {
			topView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
		} else {
			// For media 401, verification is deferred until PKCS11Password answers; a RESULT_OK
			// under request 90000 then calls returnResult.
			if(mMediaID == 401) {
				Intent intent = new Intent(this, PKCS11Password.class);
				startActivityForResult(intent, 90000);
			} else {
				returnResult();
			}
		}
	}

	/**
	 * Owner verification uses mSubjectDN, mPassword (null if no password was entered, as with
	 * media 401) and mVid. Result 0 returns RESULT_OK with the result key set to 0, and any other
	 * result returns code 2.
	 */
	void returnResult() {
		xecureKeypadComplete = 0;
		
		CertMgr certMgr = CertMgr.getInstance();
		int ret = certMgr.verifyCertOwner(mMediaID, 14, mSubjectDN, mPassword, mVid);

		Intent intent = new Intent(this, XecureSmartCertMgrUser.class);

		if (ret == 0) {
			intent.putExtra("xecure_smart_cert_mgr_result_key", 0);
			setResult(RESULT_OK, intent);
			finish();
		}
		else
			setResult(2, intent);
		
		finish();
	}

	public void onBackPressed() {
		// Both buffers are reset before the default back handling closes the screen.
		XUtil.resetByteArray(mPassword, mVid);
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == 0) {
			if(intent != null) {
				Log.d("Error", "");
			}
		} else if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == 200000){
			Log.d("Error", "인덱스 생성에 실패하였습니다.");
		} else {
			try {
				// The focused view selects which buffer is filled, and focus on any other view
				// leaves both unchanged.
				switch (getCurrentFocus().getId()) {
				case R.id.password_edittext:
					XKEditText x = (XKEditText) findViewById(xecureKeypadTextIds[0]);
					
					int len = x.getData().length();
					// Empty input returns here and skips both the 90000 handling and doNext.
					if (len == 0)
						return;
					mPassword = new byte[len];
					mPassword = x.getData().getBytes();
					break;
				case R.id.vid_edittext:
					XKEditText x1 = (XKEditText) findViewById(xecureKeypadTextIds[1]);
					
					len = x1.getData().length();
					if (len == 0)
						return;
					mVid = new byte[len];
					mVid = x1.getData().getBytes();
					break;
				}
			} catch (NullPointerException e) {
				Log.d("XecureSmart", "NullPointer Exception");
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.d("XecureSmart", "Array is out of Bounds");
			} catch (Exception e) {
				Log.d("XecureSmart", "Unknown Exception");
			}
		}
		
		// 90000 is the PKCS11Password request. RESULT_OK completes verification, code 100 is
		// passed on to the caller, and anything else just closes. Every other result goes to
		// doNext.
		if (requestCode == 90000) {
			if (resultCode == RESULT_OK)
				returnResult();
			else if (resultCode == 100) {
				setResult(resultCode);
				finish();
			} else
				finish();
			// Runs after each of the three PKCS11Password outcomes, so the buffers are reset even
			// after returnResult.
			XUtil.resetByteArray(mPassword, mVid);
		} else
			doNext();
	}
	
	/**
	 * Id 0 fills the password and id 1 the VID, and any other id or a null value is ignored.
	 */
	public void setXecureKeypadResult(int textViewId, byte[] value) {
		switch(textViewId) {
		case 0:
			if (value != null)
				mPassword = value.clone();
			break;
		case 1:
			if (value != null)
				mVid = value.clone();
			break;
		}
	}

	public void doNext() {
		// Submission is triggered by the VID alone; the password requirement is enforced inside
		// onOKButtonClick.
		if (xecureKeypadUtil.isResultsNotEmpty(mVid)) {
			onOKButtonClick(null);
		}
		
		if(xecureKeypadComplete == 0)
			XUtil.resetByteArray(mPassword, mVid);
	}
}
