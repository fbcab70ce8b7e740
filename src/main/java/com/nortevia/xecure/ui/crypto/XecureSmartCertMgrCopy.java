/*
 * Runs a two-stage certificate import screen. First a background thread opens a relay session with
 * the vid from the launching intent and fetches a confirmation number (cnum) while an
 * indeterminate dialog is shown. Once the cnum is shown and the top-right button is pressed, a
 * second thread fetches certificate and key bytes, writes them to private files, imports them
 * through CertMgr and deletes the files, while a 180-second countdown runs. Worker threads report
 * only by posting message codes to mHandler, which sets the result intent and finishes; mHsa,
 * mCnum, mCancelFlag and mCompleteGetCNum are shared between those threads and the UI thread.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHsaNet;
import com.nortevia.xecure.crypto.CertMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.go.pelraro.nip.android.R;

public class XecureSmartCertMgrCopy extends Activity {
	private int mProgressStatus = 0;
	private KSHsaNet mHsa = null;
	private String mCnum = null;
	private ProgressBar mProgressBar;
	private RestTimeCountDownTimer mRestTimeCountDownTimer;
	private ProgressDialog mProgressBarDialog;
	private Thread mCopyThread;
	/**
	 * Countdown length in milliseconds (180 s); divided by 1000 it also gives the progress bar
	 * maximum, one step per tick.
	 */
	private long mTotalTime = 180000;
	private long mCountDownInterval = 1000;
	/**
	 * Set from the UI thread when the user cancels; workers check it after their blocking relay
	 * call returns and then post a cancel result or nothing.
	 */
	private boolean mCancelFlag = false;
	private boolean mCompleteGetCNum = false;
	private TextView mTextview;
	private Handler mHandler;
	private int mGetCNumResult = 0;
	private int mGetCertificateResult = 0;

	public static final int mXecureSmartCertMgrCopyID = 72500;
	public static final String mVidKey = "vid_key";
	/**
	 * Message codes for mHandler. Several differ from the value put in the result extra, for
	 * example 7 yields 8 and 9 yields 6, so callers must use the handler's mapping.
	 */
	private int mResultForImportCertOK = 2;
	private int mResultForImportCertFail = 3;
	private int mResultForImportCertCancel = 4;
	private int mResultForImportCertCopyFail = 5;
	private int mResultForImportCertCreateCNumOK = 6;
	private int mResultForImportCertCreateCNumFail = 7;
	private int mResultForImportCertWrongVID = 8;
	private int mResultForImportCertNotExistSDCard = 9;
	private int mResultForImportCertConnectionDone = 10;
	private int mResultForImportCertNetworkError = 11;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_copy);
		Button b = (Button) findViewById(R.id.top_right_button);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});

		// Runs on the UI thread. Every branch except the cnum-received one stores an outcome under
		// "xecure_smart_result_key", always with RESULT_OK, then finishes, so the caller tells
		// outcomes apart only by that extra.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				Intent result = getIntent();

				if (msg.what == mResultForImportCertOK) {
					// Success
					result.putExtra("xecure_smart_result_key", 2);
					setResult(RESULT_OK, result);

					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}

					finish();
				} else if (msg.what == mResultForImportCertFail) {
					// Fail
					result.putExtra("xecure_smart_result_key", 3);
					setResult(RESULT_OK, result);

					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}

					finish();
				} else if (msg.what == mResultForImportCertCancel) {
					// Cancel import
					result.putExtra("xecure_smart_result_key", 4);
					setResult(RESULT_OK, result);

					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}

					finish();
				} else if (msg.what == mResultForImportCertCopyFail) {
					// Fail copy
					result.putExtra("xecure_smart_result_key", 5);
					setResult(RESULT_OK, result);

					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}

					finish();
				} else if (msg.what == mResultForImportCertCreateCNumOK) {
					// Print cnum
					mTextview = (TextView) findViewById(R.id.cnum);
					String tempStr = "인증번호 : " + mCnum;
					mTextview.setText(tempStr);

					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}
				} else if (msg.what == mResultForImportCertCreateCNumFail) {
					// Fail to create cnum
					result.putExtra("xecure_smart_result_key", 8);
					setResult(RESULT_OK, result);

					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}

					finish();
				} else if (msg.what == mResultForImportCertWrongVID) {
					// Wrong vid
					result.putExtra("xecure_smart_result_key", 10);
					setResult(RESULT_OK, result);

					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}

					finish();
				} else if (msg.what == mResultForImportCertNotExistSDCard) {
					// SD card is not mounted
					result.putExtra("xecure_smart_result_key", 6);
					setResult(RESULT_OK, result);

					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}

					finish();
				} else if (msg.what == mResultForImportCertConnectionDone) {
					result.putExtra("xecure_smart_result_key", 9);
					setResult(RESULT_OK, result);

					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}

					finish();
				} else if (msg.what == mResultForImportCertNetworkError) {
					result.putExtra("xecure_smart_result_key", 11);
					setResult(RESULT_OK, result);

					if (mProgressBarDialog != null) {
						mProgressBarDialog.dismiss();
					}

					finish();
				}
			}
		};

		// Set progressbar, text and get cnum
		getCNum();
	}

	/**
	 * Each terminal handler branch calls this override, so every finished outcome also stops the
	 * countdown and closes the relay session.
	 */
	public void finish() {
		super.finish();

		if (mRestTimeCountDownTimer != null) {
			mRestTimeCountDownTimer.cancel();
		}

		if (mHsa != null) {
			mHsa.close();
		}
	}

	public void onBackPressed() {
		super.onBackPressed();

		if (mHsa != null) {
			mHsa.close();
		}

		// mRestTimeCountDownTimer is non-null here because it is created together with mCopyThread
		// in onOKButtonClick. The flag makes CopyRunnable post nothing once getCertificateSofo
		// returns.
		if (mCopyThread != null) {
			if (mCopyThread.isAlive()) {
				mCancelFlag = true;
				mRestTimeCountDownTimer.cancel();
				mCopyThread.interrupt();
			}
		}
	}

	private void onOKButtonClick(View v) {
		// Pressing before the cnum arrives ends the screen with result 8 instead of starting the
		// copy.
		if (mCompleteGetCNum == true) {
			findViewById(R.id.rest_time_layout).setVisibility(View.VISIBLE);
			Button b = (Button) findViewById(R.id.top_right_button);
			b.setVisibility(View.INVISIBLE);

			mRestTimeCountDownTimer = new RestTimeCountDownTimer(mTotalTime,
					mCountDownInterval);
			mProgressBar = (ProgressBar) findViewById(R.id.rest_time_progressbar);
			// 180000 / 1000 = 180 steps, matching the 180 one-second ticks that each add one to
			// mProgressStatus.
			mProgressBar.setMax((int) (mTotalTime / 1000));
			mCopyThread = new Thread(new CopyRunnable());
			mCopyThread.start();
		} else {
			mHandler.sendMessage(mHandler
					.obtainMessage(mResultForImportCertCreateCNumFail));
		}
	}

	private void getCNum() {
		Thread cnumThread = new Thread(new GetCNNumRunnable());
		mProgressBarDialog = new ProgressDialog(this);
		mProgressBarDialog
				.setTitle(getString(R.string.xecure_smart_cert_mgr_copy_copying));
		mProgressBarDialog.setMessage("인증번호를 가져오는 중입니다.");
		mProgressBarDialog.setIndeterminate(true);
		mProgressBarDialog.setCancelable(true);
		// mHsa is closed only when a cnum was received. Interrupting the thread does not stop
		// putIdv itself; the worker sees mCancelFlag afterwards and posts the cancel result (4).
		mProgressBarDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (mCnum != null) {
					mHsa.close();
				}

				if (cnumThread.isAlive() == true && mCompleteGetCNum == false) {
					mCancelFlag = true;
					cnumThread.interrupt();
				}
			}
		});
		mProgressBarDialog.show();
		cnumThread.start();
	}

	private class GetCNNumRunnable implements Runnable {
		public void run() {
			Intent i = getIntent();
			// The vid is passed unchanged to the relay client; a missing extra gives null.
			String key_received = i.getStringExtra(mVidKey);
			/* KSportal <-> Carriot Server */
			String mKsportalIp = System.getProperty("xecure.relay.host", "203.0.113.10");
			int mKsportalPort = Integer.getInteger("xecure.relay.port", 9500);
			String mCarriotIp = System.getProperty("xecure.relay.host", "203.0.113.10");
			int mCarriotPort = Integer.getInteger("xecure.relay.port", 9500);
			mHsa = new KSHsaNet(mKsportalIp, mKsportalPort, mCarriotIp,
					mCarriotPort, key_received);
			/* KSportal <-> Carriot Server */

			mGetCNumResult = mHsa.putIdv();
			Log.d("XecureSmart", "putIDV return value : " + mGetCNumResult);

			if (mCancelFlag == false) {
				if (mGetCNumResult == 0) {
					try {
						mCnum = mHsa.getCnum();
						mHandler.sendMessage(mHandler
								.obtainMessage(mResultForImportCertCreateCNumOK));
						// Set after the message is posted, so the handler may show the cnum
						// slightly before a button press would be accepted.
						mCompleteGetCNum = true;
					} catch (KSException e) {
						Log.d("XecureSmart", "KSException Error : "
								+ e.getMessage());
						mHandler.sendMessage(mHandler
								.obtainMessage(mResultForImportCertCreateCNumFail));
					}
				}
				// Wrong vid
				else if (mGetCNumResult == -211) {
					mHandler.sendMessage(mHandler
							.obtainMessage(mResultForImportCertWrongVID));
				}
				// connection done
				else if (mGetCNumResult == -209) {
					mHandler.sendMessage(mHandler
							.obtainMessage(mResultForImportCertConnectionDone));
				} else {
					// Any nonzero code other than the two named ones is reported as a network
					// error (result 11).
					mHandler.sendMessage(mHandler
							.obtainMessage(mResultForImportCertNetworkError));
				}
			} else {
				mHandler.sendMessage(mHandler
						.obtainMessage(mResultForImportCertCancel));
			}
		}
	}

	private class RestTimeCountDownTimer extends CountDownTimer {
		public RestTimeCountDownTimer(long millisInFuture,
				long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Reaching the full 180 s without an import result ends the screen with result 9, the same
		 * as a relay connection-done code.
		 */
		public void onFinish() {
			mHandler.sendMessage(mHandler
					.obtainMessage(mResultForImportCertConnectionDone));
		}

		public void onTick(long millisUntilFinished) {
			TextView text = (TextView) findViewById(R.id.rest_time_text);
			String string = text.getText().toString();
			// Splits the remaining seconds into minutes and two-digit seconds, e.g. 125000 ms
			// gives time 125, min 2, sec 5, shown as 2 minutes then "05"; at 45000 ms min is 0 and
			// only the seconds are shown.
			int time = (int) (millisUntilFinished / 1000);
			int min = time / 60;
			int sec = time % 60;
			String strTemp = "인증서를 가져오고 있는 중입니다.\n남은 시간 : ";

			if (min != 0) {
				string = strTemp + min + "분 ";
				if (sec < 10) {
					string += "0" + sec + "초";
				} else {
					string += "" + sec + "초";
				}
			} else {
				string = strTemp;
				if (sec < 10) {
					string += "0" + sec + "초";
				} else {
					string += "" + sec + "초";
				}
			}
			text.setText(string);
			mProgressStatus++;
			mProgressBar.setProgress(mProgressStatus);
		}
	}

	private class CopyRunnable implements Runnable {
		public void run() {
			// The countdown starts as the copy begins, not when the button was pressed on the UI
			// thread.
			mRestTimeCountDownTimer.start();
			File sdCardDirectory = Environment.getExternalStorageDirectory();
			FileOutputStream fileOutput = null;
			FileOutputStream fileOutput2 = null;
			File sdCard = Environment.getExternalStorageDirectory();
			Message message = null;

			// Blocking call; if the user pressed back meanwhile, mCancelFlag is true and the whole
			// outcome is dropped without a message.
			mGetCertificateResult = mHsa.getCertificateSofo();
			if (mCancelFlag == false) {
				if (mGetCertificateResult == 0) {
					try {
						byte[] hsaCert = mHsa.getHsaCert();
						byte[] hsaKey = mHsa.getHsaKey();
						// This check runs after both byte arrays are fetched, and its early return
						// skips the shared send at the end because it posts its own message
						// (result 6).
						if (sdCardDirectory.canWrite() == false) {
							// SD card is not mounted
							message = mHandler
									.obtainMessage(mResultForImportCertNotExistSDCard);
							mHandler.sendMessage(message);
							return;
						}

						// Files go under the app's private files directory, not the directory
						// checked above.
						File sdcardDir = new File(getFilesDir(), "nortevia");
						if (!sdcardDir.exists()) {
							sdcardDir.mkdir();
							Log.d("XecureSmart",
									"Directory does not exists. Make directory.");
						}
						File sdCardCertFile = new File(sdcardDir,
								"SignCert.der");
						File sdCardKeyFile = new File(sdcardDir,
								"SignPri.key");
						fileOutput = new FileOutputStream(sdCardCertFile);
						fileOutput2 = new FileOutputStream(sdCardKeyFile);

						fileOutput.write(hsaCert);
						fileOutput2.write(hsaKey);

						// CertMgr reads the certificate and key back from these absolute paths, so
						// both streams must have written their bytes before this call.
						int ret = CertMgr
								.getInstance()
								.importCertificateWithDer(
										101,
										null,
										sdCardCertFile.getAbsolutePath(),
										sdCardKeyFile.getAbsolutePath(),
										null, null,
										1);
						Log.d("XecureSmart", "importCert result : " + ret);

						if (ret == 0) {
							message = mHandler
									.obtainMessage(mResultForImportCertOK);
						} else {
							message = mHandler
									.obtainMessage(mResultForImportCertFail);
						}

						// The temporary files are removed whether or not the import succeeded; the
						// directory delete only succeeds once it is empty.
						sdCardCertFile.delete();
						sdCardKeyFile.delete();
						sdcardDir.delete();
					} catch (IOException e) {
						Log.d("XecureSmart", "Could not write file");
						message = mHandler
								.obtainMessage(mResultForImportCertCopyFail);
					} finally {
						try {
							if (fileOutput != null) {
								fileOutput.close();
							}
							if (fileOutput2 != null) {
								fileOutput2.close();
							}
						} catch (IOException e) {
							// A close failure replaces any earlier outcome, even a successful
							// import, with the copy-fail result (5).
							message = mHandler
									.obtainMessage(mResultForImportCertCopyFail);
							Log.d("XecureSmart",
									"Fail to close FileOutputStream.");
						}
					}
				} else {
					message = mHandler
							.obtainMessage(mResultForImportCertCopyFail);
				}
				// Every path that reaches this line has set message: import result, write failure,
				// or a nonzero certificate code.
				mHandler.sendMessage(message);
			}
		}
	}
}
