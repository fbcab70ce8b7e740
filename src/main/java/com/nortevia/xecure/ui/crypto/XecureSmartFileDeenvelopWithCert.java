/*
 * Runs a certificate-based file de-envelope on a background thread while a progress screen polls
 * its status, then returns the numeric result to the caller. onCreate reads the session, paths,
 * media id, subject DN and password from the Intent and starts FileDeenvelopeRunnable. That
 * runnable posts a start message, blocks in deenvelopeFileWithCert, and posts Done or Canceled.
 * The main-thread mHandler answers the start message by launching setProgressRunnable, which asks
 * for a refresh every 200 ms until mIsCanceled is set. Done and Canceled both set that flag and
 * call the overridden finish(), which reports the result through the BlockerActivityUtil
 * parameters.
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

import com.nortevia.xecure.crypto.XSFileDeEnvelope;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

import kr.go.pelraro.nip.android.R;

public class XecureSmartFileDeenvelopWithCert extends Activity {
	/** Variable Declarations **/
	private long mSessionID;
	private String mInFilePath;
	private String mOutFilePath;
	private int    mMediaID;
	private String mSubjectDN;
	private byte[] mPassword;

	private ProgressBar mProgressBar;
	private TextView    mTextViewMsg;
	private TextView    mTextViewFileName;
	private TextView    mTextViewPercent;
	private Button      mCancelButton;

	private boolean     mIsCanceled   = false;
	/**
	 * Stays -1 until the worker stores the return value; finish() maps 0 to RESULT_OK and anything
	 * else, including this initial -1, to RESULT_CANCELED.
	 */
	private int			mResult		  = -1;

	private XSFileDeEnvelope mXSFileDeEnvelope;

	/**
	 * Extra names a caller uses to fill the launching Intent; mResultKey names the extra that
	 * carries mResult back.
	 */
	public static final String mSessionIDKey = "session_id_key";
	public static final String mInFilePathKey = "infile_path_key";
	public static final String mOutFilePathKey = "outfile_path_key";
	public static final String mMediaIDKey = "media_id_key";
	public static final String mSubjectDNKey = "subject_dn_key";
	public static final String mPasswordKey = "password_key";
	public static final String mResultKey = "result_key";

	private BlockerActivityResult mBlockerParam;
	
	/**
	 * Message codes the worker and polling threads send to mHandler; Done and Canceled are handled
	 * alike.
	 */
	private static final int mStatusStartProgress = 1;
	private static final int mStatusOnProgress    = 2;
	private static final int mStatusDone          = 3;
	private static final int mStatusCanceled      = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_progress_dialog);

		Intent intent = getIntent();

		mBlockerParam = BlockerActivityUtil.getParam(this,intent);

		/** Get Param **/
		mSessionID     = intent.getLongExtra(mSessionIDKey, -1L);
		mInFilePath    = intent.getStringExtra(mInFilePathKey);
		mOutFilePath   = intent.getStringExtra(mOutFilePathKey);
		mMediaID       = intent.getIntExtra(mMediaIDKey, -1);
		mSubjectDN     = intent.getStringExtra(mSubjectDNKey);
		mPassword      = intent.getByteArrayExtra(mPasswordKey);
		mXSFileDeEnvelope = new XSFileDeEnvelope(mSessionID);
		
		/** Set Widget Initial Values **/
		mTextViewMsg = (TextView)findViewById(R.id.file_progress_msg);
		mTextViewMsg.setText(R.string.file_deenvelope_progress);
		
		mProgressBar = (ProgressBar)findViewById(R.id.file_progress_bar);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);

		mTextViewFileName = (TextView)findViewById(R.id.file_progress_name);
		mTextViewPercent = (TextView)findViewById(R.id.file_progress_percent);
		
		mCancelButton = (Button)findViewById(R.id.file_progress_cancel_btn);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelButtonClick(v);
			}			
		});

		/** Run File Deenvelope **/
		runFileDeenvelope();
	}

	@Override
	public void finish() {
		// The result is packed here and handed to the blocker parameters before super.finish(), so
		// it is in place when the screen closes.
		Intent data = new Intent(this,XecureSmartFileDeenvelopWithCert.class);
		data.putExtra(mResultKey, mResult);

		if(mResult == 0) {
			mBlockerParam.setBlockerResult(Activity.RESULT_OK, data);
		}
		else {
			mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED, data);
		}
		
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		
		super.finish();

		return;
	}

	/** Message Handler for Handling Messages from Runnable **/
	private Handler mHandler = new Handler() {	
		@Override
		public void handleMessage (Message msg) {
			// The Handler is built with the no-argument constructor while the activity is
			// constructed, so these cases run on the main thread and may touch the views.
			switch(msg.what) {
			case mStatusStartProgress:
				new Thread(new setProgressRunnable()).start();
				break;
			case mStatusOnProgress:
				mTextViewFileName.setText(mXSFileDeEnvelope.getFileName());
				// The percent goes straight onto a bar whose max is 100; a value of 37 fills 37 of
				// 100 steps and reads 37%.
				int percent = mXSFileDeEnvelope.getPercent();
				mProgressBar.setProgress(percent);
				mTextViewPercent.setText(String.valueOf(percent)+"%");
				break;
			case mStatusDone:
			case mStatusCanceled:
				// Setting the flag on success as well as failure ends the polling loop before
				// finish() runs.
				mIsCanceled = true;
				finish();		
				break;
			}
		}
	};

	/** Worker Function for Starting File Deenvelope Runnable **/
	private void runFileDeenvelope() {
		new Thread(new FileDeenvelopeRunnable()).start();
	}

	/** Handler for Cancel Button Touch Event **/
	private void onCancelButtonClick(View v) {
		// Only asks the operation to stop; the screen stays open until deenvelopeFileWithCert
		// returns and the worker posts its message.
		mXSFileDeEnvelope.cancel();
	}

	/** Back asks the operation to stop, like the cancel button; the worker closes the screen. **/
	@Override
	public void onBackPressed() {
		mXSFileDeEnvelope.cancel();
	}

	/** Thread + Runnable for File Deenvelope **/
	private class FileDeenvelopeRunnable implements Runnable {
		@Override
		public void run() { 		
			mHandler.sendEmptyMessage(mStatusStartProgress);
			// Blocks this thread for the whole operation. mResult is assigned before the message
			// is sent, so finish() on the main thread sees the final value.
			mResult = mXSFileDeEnvelope.deenvelopeFileWithCert(mInFilePath, mOutFilePath, mMediaID, mSubjectDN, mPassword);
			if(mResult == 0) {
				mHandler.sendEmptyMessage(mStatusDone);
			}
			else if (mResult != 0) {
				mHandler.sendEmptyMessage(mStatusCanceled);				
			}
		}
	}

	/** Thread + Runnable for Listening on Progress Change **/
	private class setProgressRunnable implements Runnable {
		@Override
		public void run() {
			// Polls instead of being called back, queueing about five refreshes a second; an
			// interrupted sleep is only logged and the loop goes on.
			while(!mIsCanceled) {
				mHandler.sendEmptyMessage(mStatusOnProgress);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					//Eat InterruptedException
					Log.d("XecureSmart", "InterruptedException in progress");
				}
			}
		}
	}	
}
