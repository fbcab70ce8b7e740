/*
 * Shows a progress screen while a certificate request, renewal or reissue runs over CMP, then
 * hands the outcome to the caller through the blocker result. onCreate reads the blocker
 * parameter, builds a Handler on the UI thread, loads the intent extras into fields and starts
 * CMPRunnable on a new thread. The worker reads those shared fields, calls the matching CMPMgr
 * method and posts an OK or fail message. The handler sets the blocker result, finishes and wipes
 * the password buffers. Back is disabled, so the screen closes only through that handler.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.nortevia.xecure.crypto.CMPMgr;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XUtil;

import kr.go.pelraro.nip.android.R;

/**
 * This activity is used for displaying progress dialog while cmp operation.
 */
public class CMPProgressDialog extends Activity{

	/* intent extras for CA information*/
	public static final String mCMPTypeKey = "cmp_type_key";	
	/**
	 * The CA address is read as a string, and the port, media ID, option and CA type as ints. A
	 * missing int extra becomes -1.
	 */
	public static final String mCAaddrKey = "ca_addr_key";
	public static final String mCAportKey = "ca_port_key";
	public static final String mMediaIDKey = "media_id_key";
	public static final String mOptionKey = "option_key";
	public static final String mCATypeKey = "ca_type_key";

	/* intent extras for request */	
	public static final String mRefNumKey = "ref_num_key";
	/**
	 * Only the request and reissue types read the reference number, auth code and password. The RA
	 * and CA names are read only for a request.
	 */
	public static final String mAuthCodeKey = "auth_code_key";
	public static final String mPasswordKey = "password_key";
	public static final String mEncryptedDataKey = "encrypted_data_key";
	public static final String mRandomValueKey = "random_value_key";
	public static final String mRANameKey = "ra_name_key";
	public static final String mCANameKey = "ca_name_key";
	public static final String mNewEncryptedDataKey = "new_encrypted_data_key";

	/* intent extras for renew */
	public static final String mSubjectDNKey = "subject_dn_key";
	public static final String mOldPasswordKey = "old_password_key";
	public static final String mNewPasswordKey = "new_password_key";

	/* cmp type */
	public static final int mCMP_REQUEST = 0;
	/**
	 * These values select the operation in both initializeCMPValues and CMPRunnable, so callers
	 * must put one of them under mCMPTypeKey.
	 */
	public static final int mCMP_RENEW = 1;
	public static final int mCMP_REISSUE = 2;

	/* this activity must finish with either setResult(RESULT_OK) or setResult(user define number) */
	private BlockerActivityResult mBlockerParam;

	/* fields for CMP */
	private int mCMPType;
	private int mCAport;
	private String mCAaddr;
	private int mMediaID;
	private String mRefNum;
	private String mAuthCode;
	/**
	 * Passwords are held as byte arrays so the handler can wipe them with XUtil.resetByteArray
	 * once a result arrives.
	 */
	private byte[] mPassword;
	private int mOption;
	private String mCAName;
	private String mRAName;
	private int mCAType;
	private byte[] mRandomValue = null;
	private String mEncryptedData = null;
	private String mNewEncryptedData = null;		

	/* fields for renew */
	private String mSubjectDN;
	private byte[] mOldPassword;
	private byte[] mNewPassword;

	/* Handler */
	private Handler mHandler;

	/**
	 * These are the message codes the worker thread posts. The fail code 3 is also the blocker
	 * result the caller receives, while success is reported as RESULT_OK.
	 */
	private int mResultForCMPOK = 2;	
	private int mResultForCMPFail = 3;


	/**
	 * Order matters here. The blocker parameter and the handler must exist before
	 * showProgressDialog starts the worker, because the worker posts to mHandler and the handler
	 * writes to mBlockerParam.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cmp_progress_dialog);

		mBlockerParam = BlockerActivityUtil.getParam(this, getIntent());

		// The handler is created in onCreate on the main thread, so handleMessage runs there even
		// though its messages come from the worker.
		mHandler = new Handler(){
			public void handleMessage(Message msg){
				if(msg.what == mResultForCMPOK){
					mBlockerParam.setBlockerResult(RESULT_OK);				
					finish();
				}
				else if(msg.what == mResultForCMPFail){
					mBlockerParam.setBlockerResult(mResultForCMPFail);				
					finish();
				}
				// Runs after either outcome and passes every password buffer, including the ones
				// the current CMP type left null.
				XUtil.resetByteArray(mPassword, mOldPassword, mNewPassword, mRandomValue);				
			}
		};

		initializeCMPValues();
		showProgressDialog();		
	}

	/**
	 * Sets the progress text for the CMP type, then starts the worker. An unrecognised type, such
	 * as the -1 default, leaves the text empty.
	 */
	private void showProgressDialog(){
		Thread mThread = new Thread(new CMPRunnable());			

		String msg = "";

		TextView mProgress_msg = (TextView)findViewById(R.id.cmp_msg);		

		switch(mCMPType){
		case mCMP_REQUEST:
			msg = getString(R.string.request_cert_progress_bar_message);
			break;
		case mCMP_RENEW:
			msg = getString(R.string.renew_cert_progress_bar_message);
			break;
		case mCMP_REISSUE:
			msg = getString(R.string.reissue_cert_progress_bar_message);
			break;
		default:
			break;
		}	

		mProgress_msg.setText(msg);
		// The thread is started only after the text is set, so the blocking CMP call runs off the
		// UI thread.
		mThread.start();
	}

	/**
	 * Runs one CMP call on a background thread and maps its int return to a handler message: 0
	 * means success and any other value means failure. Each run creates its own CMPMgr.
	 */
	private class CMPRunnable implements Runnable{	

		public void run() {

            CMPMgr mCMP = new CMPMgr();
            int mResult = 0;            	

            switch(mCMPType){
            case mCMP_REQUEST:                	  
                // Only the request variant passes the option, CA name and RA name. Reissue gets
                // neither the option nor the names, and renew identifies the certificate by
                // subject DN instead of reference number and auth code.
                mResult = mCMP.requestCertificateEx(mCAport, mCAaddr, 
                		mMediaID, mRefNum, mAuthCode, mCAType, mPassword, mOption, mCAName, mRAName);    			
                break;
            case mCMP_RENEW:         
                mResult = mCMP.renewCertificateEx(mCAport, mCAaddr, mSubjectDN, 
                		mMediaID, mCAType, mOldPassword, mNewPassword, mOption);
                break;
            case mCMP_REISSUE:            	
                mResult = mCMP.reissueCertificate(mCAport, mCAaddr, 
                		mMediaID, mRefNum, mAuthCode, mCAType, mPassword);
                break;
            default:
            	break;
            }

            // For example, a nonzero return such as -5 posts mResultForCMPFail (3), which the
            // handler turns into blocker result 3.
            if(mResult == 0){    				
    			mHandler.sendMessage(mHandler.obtainMessage(mResultForCMPOK));               
            } else {
    			mHandler.sendMessage(mHandler.obtainMessage(mResultForCMPFail));        	
            }
        }
	}
	
	/**
	 * Reads the CA fields shared by all types, then only the extras the chosen type uses. Fields
	 * belonging to other types keep their initial value.
	 */
	private void initializeCMPValues() {
		Intent mIntent = getIntent();
		
        mCMPType = mIntent.getIntExtra(mCMPTypeKey, -1); 
        
        mCAport = mIntent.getIntExtra(mCAportKey, -1);
        mCAaddr = mIntent.getStringExtra(mCAaddrKey);
        mMediaID = mIntent.getIntExtra(mMediaIDKey, -1);
        mCAType = mIntent.getIntExtra(mCATypeKey, -1);
        
        switch(mCMPType) {
        case mCMP_REQUEST:        	
            mRefNum = mIntent.getStringExtra(mRefNumKey);
            mAuthCode = mIntent.getStringExtra(mAuthCodeKey);
            mPassword = mIntent.getByteArrayExtra(mPasswordKey);	
            mOption = mIntent.getIntExtra(mOptionKey, -1);        	
            mCAName = mIntent.getStringExtra(mCANameKey);
            mRAName = mIntent.getStringExtra(mRANameKey);
        	break;
        case mCMP_RENEW:
            mSubjectDN = mIntent.getStringExtra(mSubjectDNKey);
            mOldPassword = mIntent.getByteArrayExtra(mOldPasswordKey);
            mNewPassword = mIntent.getByteArrayExtra(mNewPasswordKey);
            mOption = mIntent.getIntExtra(mOptionKey, -1);         	
        	break;
        case mCMP_REISSUE:
            mRefNum = mIntent.getStringExtra(mRefNumKey);
            mAuthCode = mIntent.getStringExtra(mAuthCodeKey);
            mPassword = mIntent.getByteArrayExtra(mPasswordKey);	        	
        	break;
		default:
			break;
        }
	}

	/**
	 * Hands mBlockerParam to BlockerActivityUtil.finishBlockerActivity before the platform finish,
	 * on both the success and the failure path in the handler.
	 */
	@Override
	public void finish(){
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}

	/**
	 * Back is swallowed so the user cannot leave while the worker is running. The activity closes
	 * only from the handler.
	 */
	@Override
	public void onBackPressed(){
		// disable BACK key
	}
}
