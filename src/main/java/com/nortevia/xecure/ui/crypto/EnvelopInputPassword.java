/*
 * Asks for a password and returns it to the waiting caller through a blocker result, or returns
 * RESULT_CANCELED when Cancel is pressed.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

import kr.go.pelraro.nip.android.R;

public class EnvelopInputPassword extends Activity {

	public static final int			mInputPasswordDialogID			= 74000;
	/**
	 * Key of the extra that carries the typed password back to the caller as a String in the
	 * blocker result.
	 */
	public static final String		mPasswordKey					= "input_password_password_key";

	private BlockerActivityResult	mBlockerParam;
	private String					mPassword						= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.envelop_input_password);
		mBlockerParam = BlockerActivityUtil.getParam(this, this.getIntent());

		Button okBtn = (Button)findViewById(R.id.input_password_ok_btn);
		Button cancelBtn = (Button)findViewById(R.id.input_password_cancel_btn);

		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mBlockerParam.setBlockerResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * An empty field does nothing. The activity stays open and no result is set until a nonempty
	 * password is entered or Cancel is pressed.
	 */
	private void onOKButtonClick(View view) {
		TextView mPasswordText = (TextView)findViewById(R.id.input_password_edittext);
		mPassword = mPasswordText.getText().toString();

		if(mPassword != null && mPassword.length() > 0) {
			Intent mIntent = new Intent();
			mIntent.putExtra(mPasswordKey, mPassword);
			mBlockerParam.setBlockerResult(RESULT_OK, mIntent);
			finish();
		}
	}

	/**
	 * Every close, whether from OK or Cancel, passes through finishBlockerActivity first.
	 */
	@Override
	public void finish() {
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
}
