/*
 * Reports a certificate verification error and lets the user continue, stop or inspect the
 * certificate. onCreate parses the certificate info string, shows the certificate name, issuer and
 * error message, and stores the blocker parameters. The continue and stop buttons write a result
 * value of 0 or -1, with an OK or cancelled code, to the blocker and then call finish, which
 * releases the blocker. The server-info button opens the detail window without closing this one.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

import java.util.ArrayList;

import kr.go.pelraro.nip.android.R;

public class VerifyErrorWindow extends Activity {
	public static final int mVerifyErrorWindowID = 70000;
	public static final String mResultValueKey = "result_value_key";
	public static final String mErrorMsgKey = "error_msg_key";
	public static final String mCertInfoKey = "cert_info_key";
	
	private Button mSeeServerInfoBtn;
	private Button mContinueBtn;
	private Button mStopBtn;

	private TextView mCertNameTxtV;
	private TextView mIssuerNameTxtV;
	private TextView mErrMsgTxtV;
	private String mCertInfo;
	private String mErrorMsg;
	private BlockerActivityResult 	mBlockerParam;
	private XDetailData mXDetailData;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        
        setContentView(R.layout.verify_error_window);
        
        Drawable alertIcon = getResources().getDrawable(R.drawable.cert_verify_error);
        setFeatureDrawable(Window.FEATURE_LEFT_ICON, alertIcon);
                
        // Must run before the text views are filled below, because it is what assigns them.
        initializeGUIComponent();
        
        Intent intent = getIntent();
        
        mCertInfo = intent.getStringExtra(mCertInfoKey);
        mErrorMsg = intent.getStringExtra(mErrorMsgKey);
        
        // The parser must yield at least one entry; only the first is used, with value 7 shown as
        // the certificate name and value 4 as the issuer.
        ArrayList<XDetailData> xDetailDatas = XDetailDataParser.parse(mCertInfo, 0);
        mXDetailData = xDetailDatas.get(0);
        
        mBlockerParam = BlockerActivityUtil.getParam(VerifyErrorWindow.this, intent);
        
        mCertNameTxtV.setText(mXDetailData.getValue(7));
        mIssuerNameTxtV.setText(mXDetailData.getValue(4));
        mErrMsgTxtV.setText(mErrorMsg);
    }
    
    private void initializeGUIComponent() {
    	mSeeServerInfoBtn = (Button)findViewById(R.id.verify_error_window_see_server_btn);
    	mContinueBtn = (Button)findViewById(R.id.verify_error_window_continue_btn);
    	mStopBtn = (Button)findViewById(R.id.verify_error_window_stop_btn);
    	mCertNameTxtV =(TextView)findViewById(R.id.verify_error_window_cert_name_txtv);
    	mIssuerNameTxtV =(TextView)findViewById(R.id.verify_error_window_issuer_name_txtv);
    	mErrMsgTxtV = (TextView)findViewById(R.id.verify_error_window_err_msg_txtv);
    	
    	
    	mSeeServerInfoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onSeeServerBtnClick(v);
			}
		});
    	
    	mContinueBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result is written before finish, so it is already set when the blocker is
				// released.
				onContinueBtnClick(v);
				finish();
			}
		});
    	
    	mStopBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onStopBtnClick(v);
				finish();
			}
		});
    }
    
    private void onSeeServerBtnClick(View v) {
    	// Only the parsed value array is passed; no location extra is set, so the detail window
    	// falls back to its default location of 101.
    	Intent intent = new Intent(this, XecureSmartCertDetailInfo.class);
    	
    	intent.putExtra(XecureSmartCertDetailInfo.mParsedXDetailDataKey, mXDetailData.getValueArray());
    	startActivity(intent);
    }
    
    private void onContinueBtnClick(View v) {
    	Intent intent = new Intent();
		// Continue reports 0 with RESULT_OK, while stop below reports -1 with RESULT_CANCELED, so
		// the caller can read either the code or the extra.
		intent.putExtra(mResultValueKey, 0);
    	mBlockerParam.setBlockerResult(Activity.RESULT_OK, intent);
    }
    
    private void onStopBtnClick(View v) {
    	Intent intent = new Intent();
		intent.putExtra(mResultValueKey, -1);
    	mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED, intent);
    }
    
    @Override
	public void finish() {
	    BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
	    
	    super.finish();
	}
}
