/*
 * Asks for the password of the selected signing certificate through one secure-keypad field and
 * checks it with CertMgr.verifyPassword. On success the password bytes go back in the launching
 * intent with RESULT_OK; after three wrong tries the screen closes with RESULT_PASSWD_FAIL. Keypad
 * input arrives through onActivityResult or setXecureKeypadResult, and doNext submits when the
 * buffer is non-empty, then resets it.
 */
package com.nortevia.xecure.ui.xkeypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

import kr.go.pelraro.nip.android.R;

public class SignCertPasswordWindowWithXecureKeypad extends Activity implements
XecureKeypadResultInterface {
	public static final int RESULT_PASSWD_FAIL = 2;
	public static final int mSignCertPasswordWindowID = 70510;
	public static final String mMediaIDKey = "sign_cert_password_media_id_key";
	public static final String mSelectedCertDataKey = "sign_cert_password_selected_cert_data_key";
	public static final String mOldPasswordKey = "old_cert_password_password_key";
	public static final String mPasswordKey = "sign_cert_password_password_key";

	private int mMediaID;
	private byte[] mPassword = null;

	private XecureKeypadUtil xecureKeypadUtil = new XecureKeypadUtil();
	private XDetailData mSelectedData;

	private XCoreUtil mCoreUtil = new XCoreUtil();

	/**
	 * Starts at 0 in onCreate, so a recreated activity gets three fresh tries.
	 */
	private int mPasswordTryCount;

	private final int[] xecureKeypadTextIds = { R.id.password_edittext};
	private final int[] xecureKeypadTextStrings = { R.string.password };
	private final int[] xecureKeypadMaxLength = { 150 };

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.crypto_sign_cert_password_window_xk);
		this.mPasswordTryCount = 0;
		mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);

	    Log.d("IntentVal_CHK",getIntent().getStringArrayExtra(mSelectedCertDataKey).toString());
		mSelectedData = new XDetailData(getIntent().getStringArrayExtra(
				mSelectedCertDataKey),
				3);

		ImageView stateIcon = (ImageView) findViewById(android.support.v4.R.id.icon);
		TextView mainMsg = (TextView) findViewById(R.id.main_msg);
		TextView subMsg1 = (TextView) findViewById(R.id.sub_msg1);
		TextView subMsg2 = (TextView) findViewById(R.id.sub_msg2);

		if ("0".equals(mSelectedData.getValue(0))) // NORMAL
			stateIcon.setImageResource(R.drawable.cert_state_normal);
		else if ("1".equals(mSelectedData.getValue(0)))
			stateIcon.setImageResource(R.drawable.cert_state_update);
		else if ("2".equals(mSelectedData.getValue(0))) // REVOKED
			stateIcon.setImageResource(R.drawable.cert_state_revoke);

		// Value 2 of the selected data is shown here as its common name and is also the subject
		// passed to verifyPassword.
		mainMsg.setText(XUtil.getCNFromRDN(mSelectedData.getValue(2)));
		
		subMsg1.setText(mSelectedData.getKeyText(3) + " : " + mSelectedData.getValue(3));
		subMsg2.setText(mSelectedData.getKeyText(4) + " : " + mSelectedData.getValue(4));

		Button ok = (Button) findViewById(R.id.top_right_button);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SignCertPasswordWindowWithXecureKeypad.this.onOKButtonClick(v);
			}
		});
		
		xecureKeypadUtil.setXecureKeypad(this, xecureKeypadTextIds, xecureKeypadTextStrings, xecureKeypadMaxLength, null);
	}

	private void onOKButtonClick(View v) {
		CertMgr certMgr = CertMgr.getInstance();
		XTopView top = ((XTopView) findViewById(R.id.top_view));
		EditText mCertPassword = ((EditText) findViewById(R.id.password_edittext));
		XDetailData selectedData = mSelectedData;
		
		// Cleared so that lastErrMsg below reports only this verification.
		mCoreUtil.resetError();
		
		if (mPassword == null || mPassword.length == 0) {
		top.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}

		// A nonzero return is a wrong password: the field is emptied, mPassword is dropped, and
		// the counter goes up. Example: tries one and two leave the screen open, and try three
		// reaches 3 and closes with RESULT_PASSWD_FAIL.
		if (certMgr.verifyPassword(mMediaID, 14,
				selectedData.getValue(2), mPassword) != 0) {
			top.setDescription(mCoreUtil.lastErrMsg());
			mPassword = null;
			mCertPassword.setText("");
			Log.d("xsdev", "Password Fail!!!");
			mPasswordTryCount++;
			// give up after three wrong passwords
			if (mPasswordTryCount >= 3) {
				setResult(RESULT_PASSWD_FAIL);
				Log.d("xsdev", "XXXXXXXXXXXXXXXXXXXXXXXXXXX");
				finish();				
			}
		} else {
			// The password is added to the intent that started this screen, and that same intent
			// is returned as the result.
			Intent intent = getIntent();
			intent.putExtra(mPasswordKey, mPassword);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	
	public void onBackPressed() {
	  
		// Leaving with back resets whatever password is buffered.
		XUtil.resetByteArray(new byte[][] { mPassword });
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		
		// Keypad request results with code 0 or 200000 are only logged; any other result is read
		// from the focused field.
		if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == 0){
			if(data != null){
				Log.d("Error","");
			}
		}else if( requestCode == XKConstants.XKKeypadRequestCode && resultCode == 200000){
			Log.d("Error","인덱스 생성에 실패하였습니다.");
		}else{
			
			try {
				// A null focus or a focus on another view leaves mPassword unchanged; exceptions
				// are logged and swallowed, and doNext still runs.
				int focusId = getCurrentFocus().getId();
				XKEditText passwordText;
				byte[] pass;
				int data_len;
				
				switch (focusId) {
				case R.id.password_edittext:
					
					passwordText = ((XKEditText) findViewById(xecureKeypadTextIds[0]));
					data_len = passwordText.getData().length();
					if (data_len == 0)
						return;
					
					pass = new byte[data_len];
					pass = passwordText.getData().getBytes();
					// Routed through the setter, so mPassword holds a clone of the field's bytes.
					setXecureKeypadResult(0, pass);
					
					break;			
				} // End Switch
			} 
			catch (NullPointerException ne) { Log.d("XecureSmart", "NullPointer Exception"); }
			catch (ArrayIndexOutOfBoundsException ae) {Log.d("XecureSmart", "Array is out of Bounds");}
			catch (Exception e) {Log.d("XecureSmart", "Unknown Exception");}
		}
			
		
		doNext();
	}
	

	@Override
	public void setXecureKeypadResult(int nTranskey, byte[] results) {
		switch (nTranskey) {
		case 0:
			if (results != null)
				this.mPassword = results.clone();
			break;
		// Only one keypad field exists, so index 1 carries nothing to store.
		case 1:
			break;

		default:
			break;
		}
	}

	@Override
	public void doNext() {
		// A wrong password sets mPassword to null in onOKButtonClick, so no further submit happens
		// until new input arrives.
		if (xecureKeypadUtil.isResultsNotEmpty(new byte[][] { mPassword}))
			onOKButtonClick(null);
		
		// Runs after every call, whether a submit happened or not, so the bytes are not kept
		// between keypad results.
		XUtil.resetByteArray(new byte[][] { mPassword});		
	}
}
