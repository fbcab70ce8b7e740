/*
 * Runs one file enveloping job, configured by intent extras, on a worker thread while a progress
 * screen shows the current file name and percent, then hands an integer result back through the
 * blocker parameters. The worker posts a start message. The main-thread handler answers by
 * starting a poller thread that reads progress from the shared envelope object every 200 ms. The
 * worker's final message sets the shared stop flag and closes the screen. The cancel button and
 * Back only ask the envelope object to cancel, so the screen closes only when the worker reports
 * its result.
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

import com.nortevia.xecure.crypto.XSFileEnvelope;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

import kr.go.pelraro.nip.android.R;

public class XecureSmartFileEnvelopWithPEM extends Activity 
{
	/**
	 * Extra name under which finish() sends the integer result back to the caller.
	 */
	public static final String mResultKey				= "result_key";
	
	/**
	 * Extra names the launching code must use; a missing session ID becomes -1 and missing string
	 * extras become null.
	 */
	public static final String mSessionIDKey			= "session_id_key";
	public static final String mInFilePathKey			= "infile_path_key";
	public static final String mOutFilePathKey			= "outfile_path_key";
	public static final String mPEMDataKey				= "pem_data_key";
	public static final String mPEMFileKey				= "pem_file_key";

	/**
	 * Message codes sent to mHandler by the worker and the poller; handleMessage switches on them,
	 * so the values must stay distinct.
	 */
	private static final int mStatusStartProgress		= 1;
	private static final int mStatusOnProgress			= 2;
	private static final int mStatusDone				= 3;
	private static final int mStatusCanceled 			= 4;
	
	private BlockerActivityResult mBlockerParam;
	
	private TextView mTextViewMsg;
	
	private ProgressBar mProgressBar;
	private TextView mTextViewFileName;
	private TextView mTextViewPercent;
	private Button mCancelButton;
	
	/**
	 * Set on the main thread when the final message is handled; the poller loop reads it as its
	 * stop condition.
	 */
	private boolean mIsCanceled = false;
	/**
	 * Stays -1 until the worker stores the envelope return code, so a finish before that reports
	 * RESULT_CANCELED.
	 */
	private int mResult = -1;
	
	private XSFileEnvelope mXSFileEnvelope;
	private long mSessionID;
	private String mInFilePath;
	private String mOutFilePath;
	private String mPEMData;
	private String mPEMFile;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
       
        this.setContentView(R.layout.file_progress_dialog);
        
        Intent intent = getIntent();
        mBlockerParam = BlockerActivityUtil.getParam(this, intent);
        
        mSessionID = intent.getLongExtra(mSessionIDKey, -1);
        mInFilePath = intent.getStringExtra(mInFilePathKey);
        mOutFilePath = intent.getStringExtra(mOutFilePathKey);
        mPEMData = intent.getStringExtra(mPEMDataKey);
        mPEMFile = intent.getStringExtra(mPEMFileKey);
        
        // The worker, the progress reads in the handler and both cancel paths all use this one
        // instance, so it must exist before runFileEnvelope starts the thread.
        mXSFileEnvelope = new XSFileEnvelope(mSessionID);
        
        mTextViewMsg = (TextView)findViewById(R.id.file_progress_msg);
        mTextViewMsg.setText(R.string.file_envelope_progress);    	
    	
    	mProgressBar = (ProgressBar)findViewById(R.id.file_progress_bar);
    	// A maximum of 100 lets getPercent be shown directly; for example, a percent of 42 sets
    	// the bar to 42 and the label to "42%".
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

    	// Started last, so every view the handler touches has already been looked up.
    	runFileEnvelope();
    }
    
    
    // 이 Activity를 생성한 Activity에 결과 값을 설정해주고 Activity를 종료한다.
    public void finish()
    {
    	Intent intent = new Intent(this, XecureSmartFileEnvelopWithPEM.class);

    	intent.putExtra(mResultKey, mResult);
    	
    	// Only zero is success; any other code, including the initial -1, gives RESULT_CANCELED,
    	// while the raw code still travels in the extra.
    	if (mResult == 0)
    		mBlockerParam.setBlockerResult(Activity.RESULT_OK, intent);
    	else
    		mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED, intent);
    	
    	BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
    	
    	super.finish();
    }
    
    private void runFileEnvelope()
    {
    	// The envelope call blocks until the job ends, so it runs off the main thread and reaches
    	// the UI only through mHandler.
    	Thread fileEnvelopThread = new Thread(new FileEnvelopeRunnable());
    	fileEnvelopThread.start();
    }
    
    private class FileEnvelopeRunnable implements Runnable
    {
        public void run() 
        {
        	// 파일 처리 시작
        	mHandler.sendEmptyMessage(mStatusStartProgress);
        	
        	// Runs on the worker thread; the return code is kept in mResult, where finish() reads
        	// it.
        	mResult = mXSFileEnvelope.envelopeFileWithPEM(mInFilePath, mOutFilePath, mPEMData, mPEMFile);
        	
            // Zero posts the done message and every other code posts the canceled one; both lead
            // to finish(), which picks the result code from mResult.
            if(mResult == 0)
            {
            	mHandler.sendEmptyMessage(mStatusDone);
            }
            else if(mResult != 0)
            {
            	mHandler.sendEmptyMessage(mStatusCanceled);
            }	
        }
    }
    
    private class setProgressRunnable implements Runnable
    {
        public void run() 
        {
            // Posts a progress tick every 200 ms; an InterruptedException is only logged, and the
            // loop keeps going until the flag is set.
            while(!mIsCanceled)  // 처리가 끝나거나 취소될 때까지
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
     * Built with the no-argument constructor while the activity is constructed, so it is bound to
     * the main looper and every case below runs on the UI thread.
     */
    private Handler mHandler = new Handler(){
    	public void handleMessage(Message msg) 
    	{
    		switch (msg.what) {
			case mStatusStartProgress: // 시작
				// The poller starts only after the worker has begun, on its start message.
				Thread t = new Thread(new setProgressRunnable()); //thread생성하고
				t.start(); // thread 시작
				break;
			case mStatusOnProgress:
				// Reads the file name and percent from the envelope object while the worker is
				// still running.
				mTextViewFileName.setText(mXSFileEnvelope.getFileName());
				
				int percent = mXSFileEnvelope.getPercent();
				mProgressBar.setProgress(percent);
				mTextViewPercent.setText(String.valueOf(percent) +"%");				
				break;
			case mStatusDone: // 완료
			case mStatusCanceled:
				// Done and canceled share this path: the flag stops the poller, and finish()
				// chooses OK or canceled from mResult.
				mIsCanceled = true;
				finish();
				break;
			default:
				break;
			}
    	}
    };
    
    @Override
    public void onBackPressed()
    {
    	// Back works like the cancel button; the screen closes when the worker's result message arrives.
    	mXSFileEnvelope.cancel();
    }
    
    private void onCancelButtonClick(View view)
    {
    	// Only requests cancellation; the screen stays open until the worker's result message
    	// reaches the handler.
    	mXSFileEnvelope.cancel();
    }
}
