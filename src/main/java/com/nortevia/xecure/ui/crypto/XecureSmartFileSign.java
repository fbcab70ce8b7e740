/*
 * Signs one file on a worker thread while a progress screen shows the stage text, the file name
 * and the percent, then returns the signer's string result through the blocker parameters. The
 * worker posts a start message. The main-thread handler then starts a poller that reads stage,
 * name and percent from the shared XSFileSign every 200 ms. The worker's final message calls
 * finish(int), which raises the stop flag the poller checks. A returned "CANCEL" maps to
 * RESULT_CANCELED and any other string to RESULT_OK. The cancel button only calls cancel on the
 * signer.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.XSFileSign;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

import kr.go.pelraro.nip.android.R;

public class XecureSmartFileSign extends Activity
{
	/**
	 * Extra key under which the signer's returned string goes back to the caller.
	 */
	public static final String mResultKey 		= "result_key";
	
	/**
	 * Keys the launching code must use; missing extras fall back to -1 for the session, the
	 * library's default media ID, sign option 0, or null for strings.
	 */
	public static final String mSessionIDKey 	= "session_id_key";
	public static final String mXaddrKey 		= "xaddr_key";
	public static final String mInFilePathKey 	= "infile_path_key";
	/**
	 * The value read under this key is stored in mOutFilePath and passed to fileSign as its output
	 * argument.
	 */
	public static final String mOutDirKey 	= "out_dir_key";
	public static final String mMediaIDKey 	= "media_id_key";
	public static final String mSubjectDNKey 	= "subject_dn_key";
	/**
	 * onCreate reads the password through the passwd envelope class's key, which has this same
	 * text, so either constant finds the same extra.
	 */
	public static final String mPasswordKey		= "password_key";
	public static final String mSignOptionKey 	= "sign_option_key";
	
	/**
	 * Message codes handled by mHandler; they must stay distinct because handleMessage switches on
	 * them.
	 */
	private static final int mStatusStartProgress 	= 1;
	private static final int mStatusOnProgress 		= 2;
	private static final int mStatusDone 			= 3;
	private static final int mStatusCanceled 		= 4;

	
	private BlockerActivityResult mBlockerParam;
	private XSFileSign mXSFileSign;
	
	private long mSessionID;
	private String mXaddr;
	private String mInFilePath;
	private String mOutFilePath;
	private int mMediaID;
	private String mSubjectDN;
	private byte[] mPassword;
	private int mSignOption;
	
	// 파일 처리상황을 표시하는 layout에 있는 member들
	private TextView mTextViewMsg;
	private ProgressBar mProgressBar;
	private TextView mTextViewFileName;
	private TextView mTextViewPercent;
	private Button mCancelButton;
	
	/**
	 * Raised in finish(int) on the main thread; the poller reads it to stop.
	 */
	private boolean mStopProgressFlag = false;
	
	/**
	 * Empty until the worker stores fileSign's result; finish(int) returns whatever string is
	 * here.
	 */
	private String mResult = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.file_progress_dialog);

        Intent intent = getIntent();
        mBlockerParam = BlockerActivityUtil.getParam(this, intent);
        
        mSessionID = intent.getLongExtra(mSessionIDKey, -1);
        mXaddr = intent.getStringExtra(mXaddrKey);
        mInFilePath = intent.getStringExtra(mInFilePathKey);
        mOutFilePath = intent.getStringExtra(mOutDirKey);
        mMediaID = intent.getIntExtra(mMediaIDKey, XecureSmart.mDefaultMediaID);
        mSubjectDN = intent.getStringExtra(mSubjectDNKey);
        mPassword = intent.getByteArrayExtra(XecureSmartFileEnvelopWithPasswd.mPasswordKey);
        mSignOption = intent.getIntExtra(mSignOptionKey, 0);
        
        // The worker, the progress reads and cancel all share this instance, so it is created
        // before runFileSign.
        mXSFileSign = new XSFileSign(mSessionID);
        
        // No text is set here; the stage message changes once getProgressStatus reports 1 or 2,
        // and until then the layout's own text shows.
        mTextViewMsg = (TextView)findViewById(R.id.file_progress_msg);    	
    	
    	mProgressBar = (ProgressBar)findViewById(R.id.file_progress_bar);
    	// With a maximum of 100 the percent is shown directly; for example, 30 sets the bar to 30
    	// and the label to "30%".
    	mProgressBar.setMax(100);
    	mProgressBar.setProgress(0);
    	
    	mTextViewFileName = (TextView)findViewById(R.id.file_progress_name);
    	mTextViewPercent = (TextView)findViewById(R.id.file_progress_percent);
    	
    	mCancelButton = (Button)findViewById(R.id.file_progress_cancel_btn);
    	mCancelButton.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				onCancelButtonClick(v);
			}
		});

    	runFileSign();
    }
    
    /**
     * Overload of finish that takes the result code from the caller. The stop flag is raised first
     * so the poller ends before the result is handed over.
     */
    public void finish(int resultCode)
    {
    	mStopProgressFlag = true;
    	
    	Intent intent = new Intent(this, XecureSmartFileSign.class);

    	intent.putExtra(mResultKey, mResult);

       	mBlockerParam.setBlockerResult(resultCode, intent);

    	BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
    	
    	super.finish();
    }
    
    private void runFileSign()
    {
    	// fileSign blocks until the job ends, so it runs on its own thread, and the UI hears of it
    	// only through mHandler.
    	Thread fileSignThread = new Thread(new FileSignRunnable());
    	fileSignThread.start();
    }
    
    private class FileSignRunnable implements Runnable
    {
        public void run() 
        {
        	// 파일 처리 시작
        	mHandler.sendEmptyMessage(mStatusStartProgress);
        	        	
        	// Runs on the worker thread; the string result is kept in mResult for finish(int).
        	mResult = mXSFileSign.fileSign(mSignOption, mXaddr, mInFilePath, mOutFilePath, mMediaID, mSubjectDN, mPassword);

            // Only the exact string "CANCEL" counts as canceled; any other string is reported as
            // done and returned as is.
            if(mResult.equals("CANCEL"))
            	mHandler.sendEmptyMessage(mStatusCanceled);
            else
            	mHandler.sendEmptyMessage(mStatusDone);
        }
    }
    
    private class setProgressRunnable implements Runnable
    {
        public void run() 
        {
            // Posts a tick every 200 ms until finish(int) raises the flag; an interrupted sleep is
            // only logged.
            while(!mStopProgressFlag)  // 처리가 끝날 때까지
            {
            	mHandler.sendEmptyMessage(mStatusOnProgress); // mHanlder로 메시지 전달
                
                try 
                {
                    Thread.sleep(200);
                }
                catch(InterruptedException e) 
                {
                    Log.d("XecureSmart", "InterruptedException in progress");
                }
            }      
        }
    }
    
    /**
     * Created through the no-argument constructor during activity construction, so it runs on the
     * main looper and may touch views.
     */
    private Handler mHandler = new Handler(){
    	public void handleMessage(Message msg) 
    	{
    		switch (msg.what) {
			case mStatusStartProgress: // 시작
				// The poller starts only after the worker's start message.
				Thread t = new Thread(new setProgressRunnable()); //thread생성하고
				t.start(); // thread 시작
				break;
			// Status values other than 1 and 2 leave the current message text unchanged.
			case mStatusOnProgress:
				// 1: digest 생성 중, 2: 파일 저장 중
				if(mXSFileSign.getProgressStatus() == 1)
					mTextViewMsg.setText(R.string.file_sign_progress_make_digest);
				else if(mXSFileSign.getProgressStatus() == 2)
					mTextViewMsg.setText(R.string.file_sign_progress_save_file);
				
				mTextViewFileName.setText(mXSFileSign.getFileName());
				
				int percent = mXSFileSign.getPercent();
				mProgressBar.setProgress(percent);
				mTextViewPercent.setText(String.valueOf(percent) +"%");				
				break;
			case mStatusDone: // 완료
				// Any non-"CANCEL" result ends here with RESULT_OK; the string itself still goes
				// back in the extra.
				finish(RESULT_OK);
				break;
			case mStatusCanceled: // 취소
				finish(RESULT_CANCELED);
				break;
			default:
				break;
			}
    	}
    };
    
    private void onCancelButtonClick(View view)
    {
    	// Only asks the signer to cancel; the screen closes once the worker posts its result.
    	mXSFileSign.cancel();
    }
}
