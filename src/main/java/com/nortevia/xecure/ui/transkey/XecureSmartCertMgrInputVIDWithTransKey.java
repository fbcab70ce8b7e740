/*
 * Collects a number of up to 13 characters on the TransKey keypad and forwards it as a String
 * extra to XecureSmartCertMgrCopy. onCreate binds one keypad field and the top-right button.
 * onActivityResult hands keypad results to TransKeyUtil, and the results come back through the
 * setTransKeyResult and doNext callbacks. doNext submits on its own when bytes arrived; otherwise
 * the button submits.
 */
package com.nortevia.xecure.ui.transkey;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrCopy;
import com.nortevia.xecure.util.XUtil;

import kr.go.pelraro.nip.android.R;

public class XecureSmartCertMgrInputVIDWithTransKey extends Activity implements TransKeyResultInterface {
    public final static int mXecureSmartCertMgrInputVidID = 72600;
    public final static String mXecureSmartCertMgrInputVIDKey = "xecure_smart_cert_mgr_input_vid_key";
    
    /**
     * Plain bytes of the entered number, cloned from the keypad callback. It is null until the
     * keypad returns, and it is reset in doNext and on back.
     */
    private byte[] mVid = null;
    
    private TransKeyUtil mTransKeyUtil = new TransKeyUtil();
    /**
     * These four arrays are parallel, one entry per keypad field. Entry 0 gives the view id,
     * label, maximum length 13 and keypad type 4, and index 0 comes back in setTransKeyResult.
     */
    private final int[] mTransKeyTextIds = {R.id.vid_edittext};
    private final int[] mTransKeyTextStrings = {R.string.resident_registration_number};
    private final int[] mTransKeyMaxLength = {13};
    private final int[] mTransKeyTextKeypadTypes = {4};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.crypto_xecure_smart_cert_mgr_input_vid);
        
        Button topRightButton = (Button) findViewById(R.id.top_right_button);
        
        topRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOKButtonClick(v);
            }
        });
        
        mTransKeyUtil.setMTransKey(this, mTransKeyTextIds, mTransKeyTextStrings, mTransKeyMaxLength, mTransKeyTextKeypadTypes);
    }
    
    private void onOKButtonClick(View v) {
        XTopView top = (XTopView) findViewById(R.id.top_view);
        
        // Empty input and input shorter than 13 bytes each get their own top-view message. Only 13
        // or more bytes are forwarded.
        if (mVid == null || mVid.length == 0) {
            top.setDescription("주민등록 번호를 입력하세요");
        } else {
            if (mVid.length < 13) {
                top.setDescription("주민등록 번호 자리수가 맞지 않습니다.");
            } else {
                final Intent intent = new Intent(this, XecureSmartCertMgrCopy.class);
                // The bytes are copied into a new String, so the later reset of mVid in doNext
                // leaves the forwarded value intact.
                intent.putExtra("vid_key", new String(mVid));
                
                // FLAG_ACTIVITY_FORWARD_RESULT makes XecureSmartCertMgrCopy reply to whoever
                // started this screen, and finish then removes this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                finish();
            }
        }
    }
    
    @Override
	public void onBackPressed() {
    	super.onBackPressed();
    	
    	XUtil.resetByteArray(mVid);

        final Intent intent = new Intent(this, TBrowser.class);
        setResult(RESULT_CANCELED, intent);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {        
        mTransKeyUtil.transKeyActivityResult(this, requestCode, resultCode, intent, mTransKeyTextIds);
    }

	@Override
	public void setTransKeyResult(int index, String value) {
	}

	@Override
	public void setTransKeyResult(int index, byte[] value) {
        // Only index 0 exists here. Cloning keeps mVid separate from the array the keypad passed
        // in.
        if (index == 0 && value != null) {
            mVid = value.clone();
        }
	}

	@Override
	public void doNext() {
        // The reset below runs whether or not the submission happened.
        if (mTransKeyUtil.isResultsNotEmpty(mVid)) {
            onOKButtonClick(null);
        }
        
        XUtil.resetByteArray(mVid);
	}
}
