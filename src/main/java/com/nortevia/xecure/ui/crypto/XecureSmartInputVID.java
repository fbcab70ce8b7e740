/*
 * Asks the user for a value in a text field and returns it to the waiting caller through the
 * blocker result mechanism. OK stores the text as bytes under "vid_key" with RESULT_OK. Back
 * stores an empty String under the same key with RESULT_CANCELED. Both paths end in the overridden
 * finish, which releases the blocker.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

import kr.go.pelraro.nip.android.R;

public class XecureSmartInputVID extends Activity {
	
	public static final int mXecureSmartInputVidID = 80000;
	public static final String mXecureSmartInputVidKey = "xecure_smart_input_vid_key";
	private BlockerActivityResult mBlockerParam;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		mBlockerParam = BlockerActivityUtil.getParam(this, getIntent());
		
    	setContentView(R.layout.crypto_xecure_smart_input_vid);
    	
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
	
	private void onOKButtonClick(View v)
	{
    	XTopView aTopView = (XTopView)findViewById(R.id.top_view);
		TextView aPassword = (TextView)findViewById(R.id.vid_edittext);
		String aStrPassword = aPassword.getText().toString();
		
		// Empty input keeps the screen open with an error in the top view, and no result is set.
		if (aStrPassword.length() == 0)
		{
			aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
			return;
		}

		Intent intent = new Intent(this, XecureSmartInputVID.class);
		// The OK path stores a byte array from getBytes with the platform default charset, while
		// the back path stores a String under the same key.
		intent.putExtra("vid_key", aStrPassword.getBytes());
		
		mBlockerParam.setBlockerResult(RESULT_OK, intent);
		
		finish();
	}
	
	@Override
	public void onBackPressed()
	{
		Intent intent = new Intent(this, XecureSmartInputVID.class);
		intent.putExtra("vid_key", "");
		mBlockerParam.setBlockerResult(RESULT_CANCELED, intent);
		// Default back handling finishes the activity, which runs the overridden finish below.
		super.onBackPressed();
	}
	
	@Override
	public void finish() {
		// Releases the blocker before closing, so a caller waiting on it receives the result set
		// earlier.
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
}
