/*
 * Envelopes a file for a list of certificates on a background thread while a progress screen polls
 * its status, then returns the numeric result to the caller. onCreate reads the session id, paths,
 * media id list and subject DN list from the Intent, builds an XSFileEnvelope and starts
 * FileEnvelopeRunnable. That runnable posts a start message, blocks in envelopeFileWithCert, and
 * posts Done or Canceled. mHandler starts setProgressRunnable on the start message, and that
 * thread requests a refresh every 200 ms until mIsCanceled is set. Done or Canceled sets the flag
 * and calls the overridden finish(), which hands the result to BlockerActivityUtil.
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

public class XecureSmartFileEnvelopWithCert extends Activity {
	/** Variable Declarations **/
	private long mSessionID;
	private String mInFilePath;
	private String mOutFilePath;
	/**
	 * The media ids and subject DNs arrive as single strings and go to envelopeFileWithCert as
	 * they are.
	 */
	private String mMediaIDList;
	private String mSubjectDNList;

	private ProgressBar mProgressBar;
	private TextView mTextViewMsg;
	private TextView    mTextViewFileName;
	private TextView mTextViewPercent;
	private Button mCancelButton;

	private boolean     mIsCanceled   = false;
	/**
	 * -1 until the worker stores the return value; finish() reports RESULT_OK only for 0.
	 */
	private int			mResult		  = -1;

	private XSFileEnvelope mXSFileEnvelope;

	/**
	 * Extra names a caller uses to build the launching Intent; mResultKey is the extra that
	 * returns mResult.
	 */
	public static final String mSessionIDKey     = "session_id_key";
	public static final String mInFilePathKey    = "infile_path_key";
	public static final String mOutFilePathKey   = "outfile_path_key";
	public static final String mMediaIDListKey   = "media_id_list_key";
	public static final String mSubjectDNListKey = "subject_dn_list_key";
	public static final String mResultKey        = "result_key";
	
	private BlockerActivityResult mBlockerParam;

	/**
	 * Codes for the messages the worker and polling threads send to mHandler.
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
		mMediaIDList   = intent.getStringExtra(mMediaIDListKey);
		mSubjectDNList = intent.getStringExtra(mSubjectDNListKey);
		mXSFileEnvelope = new XSFileEnvelope(mSessionID);
		
		/** Set Widget Initial Values **/
		mTextViewMsg = (TextView)findViewById(R.id.file_progress_msg);
		mTextViewMsg.setText(R.string.file_envelope_progress);
		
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

		/** Run File Envelope **/
		runFileEnvelope();
	}

	@Override
	public void finish() {
		// Any nonzero result, including the initial -1, is reported as RESULT_CANCELED. The
		// blocker result is set before super.finish().
		Intent data = new Intent(this,XecureSmartFileEnvelopWithCert.class);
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
			// These cases run on the main thread, because the Handler is created with the
			// no-argument constructor during activity construction.
			switch(msg.what) {
			case mStatusStartProgress:
				new Thread(new setProgressRunnable()).start();
				break;
			case mStatusOnProgress:
				mTextViewFileName.setText(mXSFileEnvelope.getFileName());
				// On a bar with max 100, a percent of 80 fills 80 steps and shows 80%.
				int percent = mXSFileEnvelope.getPercent();
				mProgressBar.setProgress(percent);
				mTextViewPercent.setText(String.valueOf(percent)+"%");
				break;
			case mStatusDone:
			case mStatusCanceled:
				// The flag is set on both outcomes so the polling loop ends before finish() runs.
				mIsCanceled = true;
				finish();		
				break;
			}
		}
	};

	/** Worker Function for Starting File Envelope Runnable **/
	private void runFileEnvelope() {
		new Thread(new FileEnvelopeRunnable()).start();
	}

	/** Handler for Cancel Button Touch Event **/
	private void onCancelButtonClick(View v) {
		// Requests a stop only; the screen closes once envelopeFileWithCert returns and the worker
		// posts its final message.
		mXSFileEnvelope.cancel();
	}

	/** Back asks the operation to stop, like the cancel button; the worker closes the screen. **/
	@Override
	public void onBackPressed() {
		mXSFileEnvelope.cancel();
	}

	/** Thread + Runnable for File Envelope **/
	private class FileEnvelopeRunnable implements Runnable {
		@Override
		public void run() { 		
			mHandler.sendEmptyMessage(mStatusStartProgress);
			// Blocks until the operation ends. mResult is assigned before the message is posted,
			// so finish() sees the final value.
			mResult = mXSFileEnvelope.envelopeFileWithCert(mInFilePath, mOutFilePath, mMediaIDList, mSubjectDNList);
			
			if(mResult == 0) {
				mHandler.sendEmptyMessage(mStatusDone);
			}
			else {
				mHandler.sendEmptyMessage(mStatusCanceled);				
			}
		}
	}

	/** Thread + Runnable for Listening on Progress Change **/
	private class setProgressRunnable implements Runnable {
		public void run() {
			// Each pass queues one refresh and sleeps 200 ms, about five updates a second; an
			// interrupted sleep is logged and the loop continues.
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
