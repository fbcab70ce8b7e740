/*
 * Runs a file upload on a background thread while this screen shows its progress, then hands the
 * upload's result string back through the blocker mechanism. onCreate reads the connection and
 * file parameters from the launching intent, builds an XSFileUpload for the session ID and starts
 * a worker thread. The worker posts a start message, and the handler then starts a second thread
 * that posts a progress message every 200 ms until mIsCanceled is set. When uploadFile returns,
 * the worker posts done or canceled and the handler calls finish, which stops the poller and
 * reports the result.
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

import com.nortevia.xecure.crypto.XSFileUpload;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

import kr.go.pelraro.nip.android.R;

public class XecureSmartFileUpload extends Activity { 
	
	public static final String mPathKey = "path_key";
	public static final String mQueryStringKey = "query_string_key";
	public static final String mHostNameKey = "host_name_key";
	public static final String mPortKey = "port_key";
	public static final String mInFilePathKey = "infile_path_key";
	public static final String mEncStringKey = "enc_string_key";
	public static final String mResultKey = "result_key";
	public static final String mSessionIDKey = "session_id_key";
	public static final String mXaddrKey = "xaddr_key";
	
	/**
	 * Message codes for mHandler; the worker and poller threads send them and the handler acts on
	 * them.
	 */
	private static final int mStatusStartProgress = 1;
	private static final int mStatusOnProgress = 2;
	private static final int mStatusDone = 3;
	private static final int mStatusCanceled = 4;

	private String mXaddr;
	private String mPath;
	private String mQueryString;
	private String mHostName;
	private int mPort;
	private String mInFilePath;
	private String mEncString;
	private long mSessionID;
	private TextView mTextViewMsg;
	private ProgressBar mProgressBar;
	private TextView mTextViewFileName;
	private TextView mTextViewPercent;
	private Button mCancelButton;
	private BlockerActivityResult mBlockerParam;
	private XSFileUpload mXSFileUpload;
	/**
	 * Volatile because finish and the handler write it while the poller thread reads it in its
	 * loop.
	 */
	private volatile boolean mIsCanceled = false;
	/**
	 * Starts empty, so a finish that runs before the worker returns reports RESULT_CANCELED.
	 */
	private String mResult = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.file_progress_dialog);
        
        Intent intent = getIntent();
        
		mBlockerParam = BlockerActivityUtil.getParam(this, intent);
        // Missing extras fall back to -1 for both the session ID and the port.
        mSessionID = intent.getLongExtra(mSessionIDKey, -1);
        mXaddr = intent.getStringExtra(mXaddrKey);
	    mPath = intent.getStringExtra(mPathKey);
		mQueryString = intent.getStringExtra(mQueryStringKey);
		mHostName = intent.getStringExtra(mHostNameKey);
		mPort = intent.getIntExtra(mPortKey, -1);
		mInFilePath = intent.getStringExtra(mInFilePathKey);
		mEncString = intent.getStringExtra(mEncStringKey);
        
        mXSFileUpload = new XSFileUpload(mSessionID);
        
        mTextViewMsg = (TextView) findViewById(R.id.file_progress_msg);
        mTextViewMsg.setText(R.string.file_upload_progress);
        mProgressBar = (ProgressBar) findViewById(R.id.file_progress_bar);
        mProgressBar.setMax(100);
        mProgressBar.setProgress(0);

        mTextViewFileName = (TextView) findViewById(R.id.file_progress_name);
        mTextViewPercent = (TextView) findViewById(R.id.file_progress_percent);
        mCancelButton = (Button) findViewById(R.id.file_progress_cancel_btn);
        mCancelButton.setOnClickListener(new Button.OnClickListener() 
        {
			@Override
			public void onClick(View v) {
				onCancelButtonClick(v);
			}
		});
        
        // Started last, because handler messages touch the views looked up above.
        runFileUpload();
	}
	
	@Override
	public void finish()
	{

		// Set first so the progress poller leaves its loop within about 200 ms.
		mIsCanceled = true;
		Intent intent = new Intent(this, XecureSmartFileUpload.class);
		intent.putExtra(mResultKey, mResult);
		// Only the exact string "OK" counts as success; any other result, including the initial
		// empty one, gives RESULT_CANCELED. The result string goes in the intent either way.
		if (mResult.equals("OK"))
		{
			mBlockerParam.setBlockerResult(RESULT_OK, intent);
		}
		else
		{
			mBlockerParam.setBlockerResult(RESULT_CANCELED, intent);
		}
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
	
	private void runFileUpload()
	{
		new Thread(new FileUploadRunnable()).start();
	}

	private class FileUploadRunnable implements Runnable
	{
        public void run()
        {
        	// Sent before the blocking upload call so that progress polling runs during the
        	// upload.
        	mHandler.sendEmptyMessage(mStatusStartProgress);
			// Blocks this worker thread until the upload finishes or is cancelled; the trailing 0
			// is passed through as is.
			mResult = mXSFileUpload.uploadFile(mXaddr, 
					                    	   mPath, 
					                    	   mQueryString, 
					                    	   mHostName, 
					                    	   mPort, 
					                    	   mInFilePath, 
					                    	   mEncString, 0);

				// Both outcomes end in finish; the canceled path also sets mIsCanceled before
				// calling it.
				if(mResult.equals("OK")) mHandler.sendEmptyMessage(mStatusDone);
				else mHandler.sendEmptyMessage(mStatusCanceled);

		}
	}
	
	private void onCancelButtonClick(View v)
	{
		// Only asks the uploader to stop; the screen stays open until uploadFile returns on the
		// worker thread.
		mXSFileUpload.cancel();
	}
	
	/** Back works like the cancel button; the worker's result message closes the screen. */
	@Override
	public void onBackPressed()
	{
		mXSFileUpload.cancel();
	}
	
	private class setProgressRunnable implements Runnable
	{
        public void run()
        {
        	// Re-checks the flag after every sleep; an interrupt is only logged and the loop
        	// continues.
        	while (!mIsCanceled)
        	{
        	 	mHandler.sendEmptyMessage(mStatusOnProgress);
				try 
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e) 
				{
					Log.d("XecureSmart", "InterruptedException in progress");
				}
        	}
        }
	}
	
	/**
	 * Built during activity construction, so it is bound to the main thread's looper and the view
	 * updates below run on the UI thread.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
            switch (msg.what)
        	{
            	case mStatusStartProgress:
            	 	// The poller starts only from here, after the worker has signalled that the
            	 	// upload began.
            	 	new Thread(new setProgressRunnable()).start();
            	 	break;
            	 	
            	case mStatusOnProgress:
            		mTextViewFileName.setText(mXSFileUpload.getFileName());
            		// The bar maximum is 100, so the percent value maps directly onto it; for
            		// example, 42 fills 42 of 100 and shows "42%".
            		int percent = mXSFileUpload.getPercent();
            		mProgressBar.setProgress(percent);
            		mTextViewPercent.setText(String.valueOf(percent) + "%");
            	 	break;
            
            	case mStatusDone:
            		finish();
            		break;
            
            	case mStatusCanceled:
            		mIsCanceled = true;
            		finish();
            			
            	 	break;
        	}
        }
	};
}
