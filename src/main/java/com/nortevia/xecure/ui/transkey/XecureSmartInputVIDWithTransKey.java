/*
 * Collects a VID of up to 13 characters on the TransKey keypad and returns it through the
 * blocker-activity result instead of setResult. onCreate reads the BlockerActivityResult param
 * from the intent. Submitting by button or doNext stores RESULT_OK with a clone of the bytes, and
 * back stores RESULT_CANCELED. finish resets mVid and hands the param to finishBlockerActivity
 * before closing.
 */
package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.crypto.XecureSmartInputVID;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XUtil;

import kr.go.pelraro.nip.android.R;

public class XecureSmartInputVIDWithTransKey extends Activity implements TransKeyResultInterface {
    public final static int mXecureSmartInputVidID = 80000;
    public final static String mXecureSmartInputVidKey = "xecure_smart_input_vid_key";
    
    private byte[] mVid = null;
    private String mEncryptedData = null;
    private byte[] mRandomValue = new byte[20];
    
    private TransKeyUtil mTransKeyUtil = new TransKeyUtil();
    private final int[] mTransKeyTextIds = {R.id.vid_edittext};
    private final int[] mTransKeyTextStrings = {R.string.resident_registration_number};
    private final int[] mTransKeyMaxLength = {13};
    private final int[] mTransKeyTextKeypadTypes = {4};
    
    /**
     * The caller's result channel, read in onCreate. Results are set through it, and finish passes
     * it to finishBlockerActivity.
     */
    private BlockerActivityResult mBlockerParam;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mBlockerParam = BlockerActivityUtil.getParam(this, this.getIntent());
        
        setContentView(R.layout.crypto_xecure_smart_input_vid);
        
        Button top_right_button = (Button) findViewById(R.id.top_right_button);
        
        top_right_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOKButtonClick(v);
            }
        });
        
        mTransKeyUtil.setMTransKey(this, mTransKeyTextIds, mTransKeyTextStrings, mTransKeyMaxLength, mTransKeyTextKeypadTypes);
    }

    private void onOKButtonClick(View v) {
        XTopView top = (XTopView) findViewById(R.id.top_view);

        // Any non-empty input is accepted here, with no 13-byte minimum as in the cert manager
        // screen. Length is bounded only by the keypad's maximum of 13.
        boolean isEmpty = mVid == null || mVid.length == 0;
        if (isEmpty) {
            top.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
        } else {
            final Intent intent = new Intent(this, XecureSmartInputVID.class);
            
            
            // The bytes are cloned because the finish call just after resets mVid.
            intent.putExtra("vid_key", mVid.clone());
            
            mBlockerParam.setBlockerResult(RESULT_OK, intent);
            finish();
        }
    }
    
    @Override
	public void onBackPressed() {
    	// The cancel result is set before super.onBackPressed, which finishes the activity and so
    	// runs the finish override below.
    	XUtil.resetByteArray(mVid, mRandomValue);
    	
		Intent intent = new Intent(this, XecureSmartInputVID.class);
		mBlockerParam.setBlockerResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}
    
	/**
	 * Submit and back both reach this override, so each exit resets mVid and finishes the blocker
	 * param before the activity closes.
	 */
	public void finish() {
		XUtil.resetByteArray(mVid);
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {        
        mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, intent, mTransKeyTextIds);
    }

	@Override
	public void setTransKeyResult(int index, String value) {
		if (index == 0 && value != null) {
            mEncryptedData = value;
        }
	}

	@Override
	public void setTransKeyResult(int index, byte[] value) {
        if (index == 0 && value != null) {
            mVid = value.clone();
        }
	}

	@Override
	public void doNext() {
        if (mTransKeyUtil.isResultsNotEmpty(mVid)) {
            onOKButtonClick(null);
        }
        
        // Runs after any submission, and it also clears the buffers when the keypad returned
        // nothing.
        XUtil.resetByteArray(mVid, mRandomValue);
	}
}
