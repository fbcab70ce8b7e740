/*
 * Shows the plain message about to be signed and waits for the user to confirm it with the
 * top-right button. Confirming sets an OK blocker result and closes the window, and finish is
 * overridden so the blocker is released on every close.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

import kr.go.pelraro.nip.android.R;

public class SignMessageConfirm extends Activity {
	public final static int mSignMessageConfirmID = 70520;
	public final static String mPlainMessageKey = "sign_message_confirm_plain_message_key";
	
	private BlockerActivityResult mBlockerParam;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_message_confirm_window);
        
        TextView signMsgTxtV = (TextView)findViewById(R.id.SignMsgTextView);
        signMsgTxtV.setText(getIntent().getStringExtra(mPlainMessageKey));
        
		// Read before the button listener is attached, so it is in place by the time a click can
		// reach onClickTopButton.
		mBlockerParam = BlockerActivityUtil.getParam(SignMessageConfirm.this, getIntent());
		
		setTopButtonListner();
    }
	
	private void setTopButtonListner() {
		Button button;
		final SignMessageConfirm aContext = this;
		
		button = (Button)findViewById(R.id.top_right_button);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				aContext.onClickTopButton();
			}
		});
	}
	
	private void onClickTopButton() {
    	// Confirmation is the only place this window sets a result; closing any other way goes
    	// through finish with no result set here.
    	mBlockerParam.setBlockerResult(Activity.RESULT_OK);
    	finish();
    }
	
	@Override
	public void finish() {
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		
		super.finish();
	}
}
