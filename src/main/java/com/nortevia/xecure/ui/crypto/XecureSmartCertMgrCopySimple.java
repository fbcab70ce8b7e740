/*
 * Fetches a certificate number from a server when the screen opens, then, on the top-right button,
 * downloads a certificate and private key, writes them to files under the cache directory and
 * imports them through CertMgr. Fields such as mResultCode and mCertificateNumber are written on
 * background threads and read by later steps. Background work never finishes the activity
 * directly: it sends a numbered message to mHandler. The handler maps that number to a result
 * extra, dismisses any progress dialog and finishes. The import step does nothing until the first
 * step has stored a certificate number.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selvetra.icrp.KSICRProtocol;
import com.nortevia.xecure.crypto.CertMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import kr.go.pelraro.nip.android.R;

/**
 * <p>인증번호를 이용해 인증서를 가져오는 간소한 Activity<p>
 * 서버에서 받은 인증서와 개인키를 파일로 저장한 뒤 인증서 저장소로 가져온다.
 */
public class XecureSmartCertMgrCopySimple extends Activity {

	public static final int mXecureSmartCertMgrCopySimpleID = 72700;

	private ProgressDialog mProgressDialog = null;

	private KSICRProtocol mKSICRProtocol = null;

	private Handler mHandler = null;

	/**
	 * Overwritten by each protocol step, so after import2 they hold that step's code and message,
	 * not import1's.
	 */
	private String mResultCode = null;
	private String mResultMessage = null;

	/**
	 * Set by import1 on the startup thread. The progress dialog displays it, and ImportRunnable
	 * does nothing while it is still null.
	 */
	private String mCertificateNumber = null;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_copy_simple);

		// One protocol instance serves both steps: import1 on the thread onCreate starts and import2
		// on the worker thread.
		mKSICRProtocol = new KSICRProtocol(System.getProperty("xecure.icrp.host", "203.0.113.10"), Integer.getInteger("xecure.icrp.port", 10500));

		((Button) findViewById(R.id.top_right_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				importCertificate(view);
			}
		});

		// Created on the main thread in onCreate, so handleMessage runs there. Each case puts a
		// result code into the launching intent and finishes. From message 4 on, the key is one
		// higher than the message: message 4 (write failure) becomes key 5, and message 7 (import1
		// failure) becomes key 8. Unlisted numbers are ignored.
		mHandler = new Handler() {
			@Override public void handleMessage(Message msg) {
				// The launching intent is reused as the result, so the caller gets its own extras
				// back plus xecure_smart_result_key.
				Intent result = getIntent();
				if (msg.what == 2) {
					result.putExtra("xecure_smart_result_key", 2);
					XecureSmartCertMgrCopySimple.this.setResult(RESULT_OK, result);
					if (mProgressDialog != null) mProgressDialog.dismiss();
					finish();
				} else if (msg.what == 3) {
					result.putExtra("xecure_smart_result_key", 3);
					XecureSmartCertMgrCopySimple.this.setResult(RESULT_OK, result);
					if (mProgressDialog != null) mProgressDialog.dismiss();
					finish();
				} else if (msg.what == 4) {
					result.putExtra("xecure_smart_result_key", 5);
					XecureSmartCertMgrCopySimple.this.setResult(RESULT_OK, result);
					if (mProgressDialog != null) mProgressDialog.dismiss();
					finish();
				} else if (msg.what == 5) {
					result.putExtra("xecure_smart_result_key", 6);
					XecureSmartCertMgrCopySimple.this.setResult(RESULT_OK, result);
					if (mProgressDialog != null) mProgressDialog.dismiss();
					finish();
				} else if (msg.what == 6) {
					result.putExtra("xecure_smart_result_key", 7);
					XecureSmartCertMgrCopySimple.this.setResult(RESULT_OK, result);
					if (mProgressDialog != null) mProgressDialog.dismiss();
					finish();
				} else if (msg.what == 7) {
					result.putExtra("xecure_smart_result_key", 8);
					XecureSmartCertMgrCopySimple.this.setResult(RESULT_OK, result);
					if (mProgressDialog != null) mProgressDialog.dismiss();
					finish();
				}
			}
		};

		// Asks the server on a thread, so the screen opens first and shows the number when it comes.
		new Thread(new Runnable() {
			@Override public void run() {
				getCertificateNumber();
			}
		}).start();
	}

	/**
	 * <p>서버에 접속해 인증번호를 가져온다.<p>
	 */
	private void getCertificateNumber() {
		Hashtable<String, Object> hashtable = new Hashtable<String, Object>();

		TextView cnumView = (TextView) findViewById(R.id.simple_cnum);

		hashtable = mKSICRProtocol.import1();
		mResultCode = (String) hashtable.get("CODE");
		mResultMessage = (String) hashtable.get("MESSAGE");
		mCertificateNumber = (String) hashtable.get("RANDOMNUMBER");

		// SC200 is the only code treated as success; any other code ends the screen through
		// message 7.
		if(mResultCode.equals("SC200")) {
			Log.d("XecureSmart", "import1 (Create cnum) Success [ResultCode : ResultMsg] [" + mResultCode + " : " + mResultMessage + "]");

			// The text is set via post so the view is updated on the main thread rather than on
			// this worker.
			mHandler.post(new Runnable() {
				@Override public void run() {
					cnumView.setText("인증번호 : " + mCertificateNumber);
				}
			});
		} else {
			mHandler.sendMessage(mHandler.obtainMessage(7));
		}
	}

	/**
	 * <p>인증서를 가져오는 Thread를 시작한다.<p>
	 */
	private void importCertificate(View view) {
		// Created before the dialog so that the cancel listener can interrupt this exact thread.
		final Thread importThread = new Thread(new ImportRunnable());

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(getString(R.string.xecure_smart_cert_mgr_copy_copying));
		mProgressDialog.setMessage("인증번호 : " + mCertificateNumber);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog) {
				if (importThread.isAlive()) {
					importThread.interrupt();
				}
			}
		});
		mProgressDialog.show();

		// Started after show(), so the dialog is on screen before any handler message can dismiss
		// it.
		importThread.start();
	}

	/**
	 * <p>실제 인증서를 가져오는 부분<p>
	 */
	private class ImportRunnable implements Runnable {

		@Override
		public void run() {

			File baseDirectory = getCacheDir();

			if(mCertificateNumber != null) {
				FileOutputStream signPrivateKey = null;
				FileOutputStream signCert = null;

				try {
					Hashtable<String, Object> hashtable = new Hashtable<String, Object>();

					hashtable = mKSICRProtocol.import2();
					mResultCode = (String) hashtable.get("CODE");
					mResultMessage = (String) hashtable.get("MESSAGE");

					// SC201 is import2's success code; any other code sends message 6, which gives
					// result key 7.
					if(mResultCode.equals("SC201")) {
						Log.d("XecureSmart", "import2 (Import Cert) Success [ResultCode : ResultMsg] [" + mResultCode + " : " + mResultMessage + "]");

						byte[] certBuffer = (byte[]) hashtable.get("CERT");
						byte[] keyBuffer = (byte[]) hashtable.get("KEY");

						// If the cache directory is not writable, message 5 yields result key 6
						// and nothing is written.
						if (baseDirectory.canWrite()) {
							File directory = new File(baseDirectory, "nortevia");
							if(!directory.exists()) {
								boolean success = directory.mkdir();
								Log.d("XecureSmart", "Make directory result : " + success);
							}

							File certFile = new File(directory, "SignCert.der");
							File keyFile = new File(directory, "SignPri.key");

							signCert = new FileOutputStream(certFile);
							signPrivateKey = new FileOutputStream(keyFile);

							signCert.write(certBuffer);
							signPrivateKey.write(keyBuffer);

							// Both streams are closed before importCert, so the full bytes are on
							// disk when CertMgr reads the files by path.
							signCert.close();
							signPrivateKey.close();

							CertMgr certMgr = CertMgr.getInstance();
							int result = certMgr.importCert
							(101, null, null, null, certFile.getAbsolutePath(), keyFile.getAbsolutePath(), null, null);

							Log.d("XecureSmart", "importCert result : " + result);
							// A return of -1 from importCert sends message 3 (result key 3); any
							// other value counts as success and sends message 2 (result key 2).
							if(result == -1) {
								mHandler.sendMessage(mHandler.obtainMessage(3));
							} else {
								mHandler.sendMessage(mHandler.obtainMessage(2));
							}

							// The temporary files are deleted whatever importCert returned. The
							// directory delete can only succeed once both files are gone, and none
							// of the booleans are checked.
							boolean success = false;

							success = certFile.delete();
							success = keyFile.delete();
							success = directory.delete();
						} else {
							mHandler.sendMessage(mHandler.obtainMessage(5));
						}

					} else {
						Log.d("XecureSmart", "import2 (Import Cert) Fail [ResultCode : ResultMsg] [" + mResultCode + " : " + mResultMessage + "]");
						mHandler.sendMessage(mHandler.obtainMessage(6));
					}
				} catch (IOException e) {
					// Reached when opening or writing either file throws; message 4 becomes result
					// key 5.
					Log.d("XecureSmart", "Could not write file");
					mHandler.sendMessage(mHandler.obtainMessage(4));
				}
			}
		}
	}
}
