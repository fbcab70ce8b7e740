/*
 * Collects a certificate password and a resident registration number through two TransKey
 * secure-keypad fields, then asks CertMgr to confirm that the number belongs to the selected
 * certificate. Keypad results arrive through setTransKeyResult, and doNext then runs the OK
 * handler once both byte buffers are filled. For media 401 the password field is hidden and a
 * PKCS11Password screen is shown first; its result re-enters onOKButtonClick through
 * onActivityResult. The outcome goes back to the caller as RESULT_OK or result code 2.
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
import com.nortevia.xecure.ui.crypto.PKCS11Password;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrUser;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

import kr.go.pelraro.nip.android.R;

public class XecureSmartVerifyVidWithTransKey extends Activity implements
		TransKeyResultInterface {
	public static final int mXecureSmartVerifyVidID = 79000;
	public static final String mMediaIDKey = "xecure_smart_verify_vid_media_id_key";
	public static final String mSelectedCertDataKey = "xecure_smart_verify_vid_data_key";
	/**
	 * Filled only by setTransKeyResult, which stores clones of the keypad bytes; they are passed
	 * to XUtil.resetByteArray on back, after the PKCS11 round trip, and once mTransKeyComplete is
	 * 0.
	 */
	private byte[] mPassword = null;
	private byte[] mVid = null;

	private int mMediaID;
	private XDetailData mSelectedData;
	private String mEncryptedData = null;
	private String mVIDEncryptedData = null;
	private byte[] mRandomValue = new byte[20];

	private XCoreUtil mCoreUtil = new XCoreUtil();
	private TransKeyUtil mTransKeyUtil = new TransKeyUtil();
	/**
	 * Stays -1 until onOKButtonClick reaches the owner check, so an attempt rejected earlier keeps
	 * its buffers for the user's next try.
	 */
	private int mTransKeyComplete = -1;
	/**
	 * Set from the PKCS11Password result; while false, media 401 is sent to that screen instead of
	 * to the owner check.
	 */
	private boolean mPKCS11LoggedIn = false;

	// TransKey
	private final int[] mTransKeyTextIds = { R.id.password_edittext,
			R.id.vid_edittext };

	private final int[] mTransKeyTextStrings = { R.string.password,
			R.string.resident_registration_number };

	/**
	 * Length caps per field: up to 1024 for the password and 13 for the registration number.
	 */
	private final int[] mTransKeyMaxLength = { 1024, 13 };

	private final int[] mTransKeyTextKeypadTypes = { 5, 4 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.crypto_xecure_smart_verify_vid);

		// A missing extra gives -1, which is not 401, so the password path applies.
		mMediaID = getIntent()
				.getIntExtra(mMediaIDKey, -1);
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(
				mSelectedCertDataKey), 0);

		// PKCS11 media needs no certificate password here
		if (mMediaID == 401) {
			((View) (findViewById(R.id.password_input_view)))
					.setVisibility(View.GONE);
		}

		ImageView stateIcon = (ImageView) findViewById(android.support.v4.R.id.icon);
		TextView mainMsg = (TextView) findViewById(R.id.main_msg);
		TextView subMsg1 = (TextView) findViewById(R.id.sub_msg1);
		TextView subMsg2 = (TextView) findViewById(R.id.sub_msg2);

		// Value 0 of the selected data chooses the state icon; any other value keeps the layout's
		// own image.
		if ("0".equals(mSelectedData.getValue(0)))
			stateIcon.setImageResource(R.drawable.cert_state_normal);
		else if ("1".equals(mSelectedData.getValue(0)))
			stateIcon.setImageResource(R.drawable.cert_state_update);
		else if ("2".equals(mSelectedData.getValue(0)))
			stateIcon.setImageResource(R.drawable.cert_state_revoke);

		mainMsg.setText(mSelectedData.getValue(7));
		subMsg1.setText(mSelectedData.getKeyText(4) + " : "
				+ mSelectedData.getValue(4));
		subMsg2.setText(mSelectedData.getKeyText(6) + " : "
				+ mSelectedData.getValue(6));

		Button ok = (Button) findViewById(R.id.top_right_button);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				XecureSmartVerifyVidWithTransKey.this.onOKButtonClick(v);
			}
		});

		// Runs after setContentView because the helper is handed the ids of views that must
		// already exist.
		mTransKeyUtil.setMTransKey(this, mTransKeyTextIds,
				mTransKeyTextStrings, mTransKeyMaxLength,
				mTransKeyTextKeypadTypes);
	}

	private void onOKButtonClick(View v) {

		CertMgr certMgr = CertMgr.getInstance();
		XTopView top = ((XTopView) findViewById(R.id.top_view));
		TextView mCertPassword = ((TextView) findViewById(R.id.password_edittext));
		String selectedSubject = mSelectedData.getValue(7);

		// Cleared first so that lastErrMsg reports only a failure from the verifyPassword call
		// below.
		mCoreUtil.resetError();
		boolean readyForVerify = true;
		if (mMediaID == 401) {
			readyForVerify = false;
		}

		if (readyForVerify) {
			if (mPassword == null || mPassword.length == 0) {
				top.setDescription(getString(R.string.plugin_input_nothing));
				return;
			}

			// Any nonzero return counts as a wrong password: the message is shown, the field is
			// emptied, and mPassword keeps its old bytes until the next keypad result replaces
			// them.
			if (certMgr.verifyPassword(mMediaID, 14,
					selectedSubject, mPassword) != 0) {
				top.setDescription(mCoreUtil.lastErrMsg());
				mCertPassword.setText("");
				return;
			}
		}

		if (mVid == null || mVid.length == 0) {
			top.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
			return;
		}

		// Media 401 hands off to PKCS11Password with request code 90000. That result comes back
		// through onActivityResult, which runs this method again for the ownership check.
		if (mMediaID == 401 && !mPKCS11LoggedIn) {
			Intent intent1 = new Intent(this, PKCS11Password.class);
			startActivityForResult(intent1,
					90000);
		} else {
			// Marked complete before the owner check runs, so doNext resets the buffers after this
			// attempt whether the check passes or fails.
			mTransKeyComplete = 0;

			Intent intent = new Intent(this, XecureSmartCertMgrUser.class);
			// A return of 0 sends RESULT_OK with result key 0; any other value sends result code 2
			// with no extra, and both paths close the screen.
			if (certMgr.verifyCertOwner(mMediaID, 14,
					selectedSubject, mPassword, mVid) == 0) {
				intent.putExtra("xecure_smart_cert_mgr_result_key",
						0);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				setResult(
						2,
						intent);
			}
			finish();
		}
	}

	public void onBackPressed() {
		XUtil.resetByteArray(mPassword, mVid, mRandomValue);
		super.onBackPressed();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 90000 is the PKCS11Password request. RESULT_OK runs the ownership check, code 100 is
		// passed on to the caller, and anything else just closes. Every other result goes to the
		// TransKey helper with the field ids.
		if (requestCode == 90000) {
			// Only RESULT_OK counts as logged in, which lets the second pass through
			// onOKButtonClick skip the PKCS11 screen and go to the owner check.
			mPKCS11LoggedIn = resultCode == RESULT_OK;
			if (mPKCS11LoggedIn)
				onOKButtonClick(null);
			else {
				if (resultCode == 100)
					setResult(resultCode);
				finish();
			}
			// Reached after onOKButtonClick has already used the buffers in the logged-in case, so
			// the owner check sees the data before it is reset.
			XUtil.resetByteArray(mPassword, mVid, mRandomValue);
		} else
			mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode,
					data, mTransKeyTextIds);
	}

	@Override
	public void setTransKeyResult(int nTranskey, byte[] results) {
		switch (nTranskey) {
		case 0:
			// A null result leaves the earlier value in place.
			if (results != null)
				mPassword = results.clone();
			break;
		case 1:
			if (results != null)
				mVid = results.clone();
			break;
		default:
			break;
		}
	}

	@Override
	public void setTransKeyResult(int nTranskey, String results) {
		switch (nTranskey) {
		case 0:
			if (results != null)
				mEncryptedData = results;
			break;
		case 1:
			if (results != null)
				mVIDEncryptedData = results;
			break;
		default:
			break;
		}
	}

	@Override
	public void doNext() {
		if (mTransKeyUtil.isResultsNotEmpty(mPassword, mVid)) {
			onOKButtonClick(null);
		}
		if (mTransKeyComplete == 0) {
			XUtil.resetByteArray(mPassword, mVid, mRandomValue);

		}
	}
}
