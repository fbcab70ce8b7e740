/*
 * Lets a calling app take a certificate and its private keys out of this app. A tap on the
 * top-right button fetches a trusted-application list through YessignApplicationUtil and checks
 * the caller against it. If the caller passes, a certificate picker is started for a result, and
 * on the OK code a background thread reads the sign and KM certificates and keys through
 * CoreWrapper and returns them in the result intent. setCertificate must have stored the chosen
 * certificate and media ID before that thread runs. mViewControlHandler is created only in
 * ShowProgressDialog, so that must run before toastIntent or ErrorMessage posts to it.
 */
package com.nortevia.xecure.yessign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XSLog;
import com.nortevia.xecure.util.XUtil;

import kr.go.pelraro.nip.android.R;

public class ExportCertificateToYessign extends Activity {

	/**
	 * Static, so the bytes outlive the activity instance; written by the export thread.
	 */
	private static byte[] mCertificateDER;
	private static byte[] mKeyDER;
	private static byte[] mKMCertificateDER;
	private static byte[] mKMKeyDER;
	/**
	 * Set only through setCertificate; its getValue(2) supplies the path handed to CoreWrapper.
	 */
	private static XDetailData mCertificateInfo;
	private static int mMediaID;

	private ProgressDialog mProgressDialog;
	/**
	 * The starting intent: checked against the trusted list, and sent back with result "11" when
	 * an error is confirmed.
	 */
	private static Intent mIntent;

	/**
	 * The value the picker must put under mOperationResultKey for onActivityResult to go on to the
	 * export.
	 */
	public static final int mResultForExportCertOK = 1;
	public static final String mOperationResultKey = "xecure_smart_result_key";

	private Thread mExportCertificateThread;

	/**
	 * Null until ShowProgressDialog runs; it is built on the UI thread there, so posted runnables
	 * run on that thread.
	 */
	Handler mViewControlHandler;

	private String aProgressDialogMessage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.export_certificate_to_yessign);

		XUtil.initializeXecureCoreConfig(getApplicationContext(), false);

		mIntent = getIntent();

		Button selectExportCertificateList = (Button) findViewById(R.id.top_right_button);
		selectExportCertificateList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getCallingActivity() == null) {
					ShowProgressDialog("Error : R.string.message_fail_get_caller is null ");
				}

				// getCallingPackage gives a package only when this activity was started for a
				// result; otherwise it is null.
				String caller = getCallingPackage();

				verifyReceivedIntent(caller);
			}
		});
	}

	private void selectExportCertificate() {
		Intent selectExportCert = new Intent(
				ExportCertificateToYessign.this,
				SelectExportCertificateList.class);
		selectExportCert.putExtra("ChoiceAction", 2);
		// onActivityResult ignores the request code and reads only the extra under
		// mOperationResultKey.
		startActivityForResult(selectExportCert, 72800);
	}

	private void ShowProgressDialog(String message) {

		// A new Handler is made on every call, even when a dialog already exists.
		mViewControlHandler = new Handler();
		// At most one dialog is tracked; a caller must null a dismissed dialog so that a new one
		// is shown.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, "Waiting", message,
					true, false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}

	private void verifyReceivedIntent(final String fCallingPackageName) {
		aProgressDialogMessage = "호출한 앱이 신뢰할수 있는 앱인지 검증하는 중 입니다.";
		ShowProgressDialog(aProgressDialogMessage);

		YessignApplicationUtil.queryTrustedApplicationList(
				getApplicationContext(),
				ConnectToYessignApp.testConfiguration,
				new YessignApplicationUtil.OnCompleteListener<byte[]>() {
					@Override
					public void onComplete(byte[] response, Exception error) {
						if (error != null) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}
							ErrorMessage(error.getMessage());
						} else {
							// The check uses the fetched list, the caller package and the incoming
							// intent; the dialog is dismissed on both outcomes.
							if (YessignApplicationUtil.checkReceivedIntent(
									getApplicationContext(), response,
									fCallingPackageName, mIntent) == false) {

								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
								}
								ErrorMessage(getString(R.string.message_not_registered_caller));

							} else {
								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
								}
								selectExportCertificate();
							}
						}
					}
				});
	}

	
	public static void setCertificate(XDetailData cert, int mediaID)
	{
		mCertificateInfo = cert;
		mMediaID = mediaID;

	}

	private void processReceivedIntent() {
		exportCertificate();
	}

	protected void exportCertificate() {

		aProgressDialogMessage = "인증서를 공용앱으로 내보내는 중 입니다.";
		// The verification dialog was dismissed, but the field still holds it; nulling it lets
		// ShowProgressDialog build a fresh one.
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog = null;
		}
		ShowProgressDialog(aProgressDialogMessage);

		mExportCertificateThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Runs off the UI thread, so the toast and alerts go through mViewControlHandler.
				try {
					String PathToCert = mCertificateInfo.getValue(2);

					mCertificateDER = CoreWrapper.getExportRawSignCert(mMediaID, PathToCert);
					mKeyDER = CoreWrapper.getExportRawSignKey(mMediaID, PathToCert);
					mKMCertificateDER = CoreWrapper.getExportRawKmCert(mMediaID, PathToCert);
					mKMKeyDER = CoreWrapper.getExportRawKmKey(mMediaID, PathToCert);

					// Export fails only when both certificates are empty; an empty sign
					// certificate with a non-empty KM certificate still goes ahead.
					if ((mCertificateDER.length < 1)
							&& (mKMCertificateDER.length < 1)) {
						ErrorMessage("인증서 내보내기에 실패하였습니다.");
						return;
					}

					String pMessage = "공용앱이 XecureSmart로부터 인증서 가져오기(요청)";
					String pResult = "00";
					toastIntent(pMessage, pResult, mCertificateDER,
							mKMCertificateDER);

					// The result carries "00" plus the four byte arrays under cert, key, kmcert
					// and kmkey.
					Intent returnIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("yessign-cert-gw://localhost/certget"));
					returnIntent.putExtra("result", "00");
					returnIntent.putExtra("cert", mCertificateDER);
					returnIntent.putExtra("key", mKeyDER);
					returnIntent.putExtra("kmcert", mKMCertificateDER);
					returnIntent.putExtra("kmkey", mKMKeyDER);

					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					YessignApplicationUtil.printIntent("BANK-RECV-REQ", mIntent);

					setResult(RESULT_OK, returnIntent);
					finish();
				} catch (NullPointerException e) {
					ErrorMessage("인증서 내보내기에 실패하였습니다.");
				}
			}
		});
		mExportCertificateThread.start();
	}

	private void toastIntent(final String pMessage, final String pResult,
			final byte[] mCertificateDER, final byte[] mKMCertificateDER) {
		mViewControlHandler.post(new Runnable() {
			public void run() {
				try {

					StringBuilder msg = new StringBuilder();
					msg.append(pMessage);
					if (pResult != null) {
						msg.append("\n");
						msg.append("결과:");
						msg.append(pResult);
					}
					// Needs at least two bytes; otherwise the subject is taken from the KM
					// certificate.
					if (mCertificateDER != null && mCertificateDER.length > 1) {
						msg.append("\n");
						msg.append("서명용인증서:");
						msg.append(YessignApplicationUtil
								.getCertSubjectDn(mCertificateDER));
					} else {
						msg.append("\n");
						msg.append("서명용인증서:");
						msg.append(YessignApplicationUtil
								.getCertSubjectDn(mKMCertificateDER));
					}

					Toast.makeText(ExportCertificateToYessign.this,
							msg.toString(), Toast.LENGTH_LONG).show();

				} catch (NullPointerException e) {
					XSLog.e(e.getMessage());
				}
			}
		});
	}

	private void ErrorMessage(final String pMessage) {
		mViewControlHandler.post(new Runnable() {
			public void run() {
				try {
					new AlertDialog.Builder(ExportCertificateToYessign.this)
							.setMessage(pMessage)
							.setPositiveButton("확인",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The error result is written into the original
											// intent, which is then returned as the activity
											// result.
											mIntent.putExtra(
													"result",
													"11");
											YessignApplicationUtil.printIntent("BANK-SEND-RESP", mIntent);

											if (mProgressDialog != null) {
												mProgressDialog.dismiss();
											}

											setResult(RESULT_OK, mIntent);
											finish();
										}
									}).show();

				} catch (NullPointerException e) {
					XSLog.e(e.getMessage());
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Stays -1 when there is no data or no extra, which leads to the error path.
		int returnCode = -1;

		if (null != data) {
			returnCode = data.getIntExtra(mOperationResultKey, -1);
		}

		String errorMessage = "인증서 내보내기에 실패하였습니다.";

		if (returnCode == mResultForExportCertOK) {
			processReceivedIntent();
		} else {
			ErrorMessage(errorMessage);
		}
	}
}
