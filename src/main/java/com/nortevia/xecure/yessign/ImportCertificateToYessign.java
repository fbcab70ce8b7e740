/*
 * Receives certificate and private key bytes sent by another app in an intent, checks the calling
 * package and stores the material through CertMgr. A button click starts the chain:
 * verifyReceivedIntent queries YessignApplicationUtil asynchronously, processReceivedIntent copies
 * the extras into static fields, and importCertificate writes them to temporary files on a worker
 * thread before calling importCert. The worker and the callbacks reach the UI only through
 * mViewControlHandler, which ShowProgressDialog creates, so that method must run before any error
 * or toast is posted. Success, error confirmation and the back key report through the "result"
 * extra of mIntent with RESULT_OK: "00" on success, "11" otherwise.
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

import com.nortevia.xecure.XApplication;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XSLog;
import com.nortevia.xecure.util.XUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.go.pelraro.nip.android.R;

public class ImportCertificateToYessign extends Activity {
	/**
	 * Static, so the received material is shared by every instance of this activity in the
	 * process. processReceivedIntent overwrites all four arrays on each request, and the worker
	 * thread reads them; the sign pair is mCertificateDER and mKeyDER, the KM pair the other two.
	 */
	private static byte[] mCertificateDER = null;
	private static byte[] mKeyDER = null;
	private static byte[] mKMCertificateDER = null;
	private static byte[] mKMKeyDER = null;
	
	/**
	 * Medium passed to importCert, set to 101 or 1401 from EnvironmentConfig.mSDCardOnlyUse just
	 * before the import.
	 */
	private static int mMediaID =0;
	/**
	 * The "result" extra of the incoming request, used only in the toast text.
	 */
	private static String mResult = null;
	/**
	 * Holds the received request first and is later replaced by a view intent; the "result" extra
	 * and setResult go to whichever intent it holds at that moment.
	 */
	private static Intent mIntent = null;
	
	/**
	 * Created on the UI thread in ShowProgressDialog. ErrorMessage and toastIntent post through
	 * it, so posting before the first ShowProgressDialog call throws NullPointerException.
	 */
	Handler          			mViewControlHandler;
	private Thread 				mImportCertificateThread;
	
	/**
	 * Created once and never reset to null after dismiss, so later ShowProgressDialog calls keep
	 * the first dialog and its first message.
	 */
	private ProgressDialog 		mProgressDialog;
	private String 				aProgressDialogMessage = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_certificate_to_yessign);
		
		XUtil.initializeXecureCoreConfig(getApplicationContext(), false);
		
		((Button) findViewById(R.id.top_right_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {

				// Without startActivityForResult the caller is unknown. This message then fills
				// the progress dialog, which blocks the dialog from verifyReceivedIntent, and
				// verification still runs with a null package name.
				if(getCallingActivity() == null)ShowProgressDialog("Error : R.string.message_fail_get_caller is null ");
				
				verifyReceivedIntent(getCallingPackage(), getIntent());  // 호출한 패키지 이름과 intent를 넘겨 검증함
			}
		});
	}
	
	/**
	 * Stores the request and shows a wait dialog, then checks the calling package asynchronously.
	 * The callback dismisses the dialog on every path and reaches processReceivedIntent only when
	 * no exception arrived and checkReceivedIntent passed.
	 */
	private void verifyReceivedIntent(final String fCallingPackageName, final Intent fIntent) {

		mIntent = fIntent;
		aProgressDialogMessage = "인증서를 저장하는 중 입니다.";
		ShowProgressDialog(aProgressDialogMessage);
		
		YessignApplicationUtil.queryTrustedApplicationList(getApplicationContext(), ConnectToYessignApp.testConfiguration, 
				new YessignApplicationUtil.OnCompleteListener<byte []>() {
					
					@Override
					public void onComplete(byte [] trustedApplicationSEED, Exception fException){
						
						if (fException != null) {
							if(mProgressDialog !=null)mProgressDialog.dismiss();
							ErrorMessage(fException.getMessage());
							return;
						}
						
						if (!YessignApplicationUtil.checkReceivedIntent(getApplicationContext(), trustedApplicationSEED, fCallingPackageName, mIntent)) {
							if(mProgressDialog !=null)mProgressDialog.dismiss();
							ErrorMessage(getString(R.string.message_not_registered_caller));
							return;
						} else {
							if(mProgressDialog !=null)mProgressDialog.dismiss();
						}
						
						processReceivedIntent(mIntent);
						}
				});
	}
	
	/**
	 * If the intent has no extras, getExtras() returns null and these reads throw
	 * NullPointerException.
	 */
	private void processReceivedIntent(Intent fIntent) {
		
		YessignApplicationUtil.printIntent("BANK-RECV-REQ", fIntent);
		
		mCertificateDER 	= fIntent.getExtras().getByteArray("cert");
		mKeyDER 			= fIntent.getExtras().getByteArray("key");
		mKMCertificateDER	= fIntent.getExtras().getByteArray("kmcert");
		mKMKeyDER 			= fIntent.getExtras().getByteArray("kmkey");
		mResult 			= fIntent.getExtras().getString("result");
		
		// Empty sign and KM certificates post an error, yet importCertificate still starts; an
		// empty but non-null array passes the worker's null checks.
		if((mCertificateDER == null || mCertificateDER.length < 1) && (mKMCertificateDER == null || mKMCertificateDER.length < 1)){
			ErrorMessage("인증서 저장에 실패하였습니다.");
		}
		importCertificate();
		// Assigned right after the worker starts, so the worker's result extra lands on whichever
		// intent mIntent holds when it reaches that line.
		mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("yessign-cert-gw://localhost/certpush"));
	}
	
	/**
	 * Each call replaces the handler, bound to the calling thread's looper; all callers here run
	 * on the UI thread. The dialog is indeterminate and cannot be cancelled by the back key or an
	 * outside touch.
	 */
	private void ShowProgressDialog(String PMessage){
		mViewControlHandler = new Handler();
		if(mProgressDialog == null){
			mProgressDialog = ProgressDialog.show(this, "Waiting", PMessage, true, false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}
	
	protected void importCertificate() {

	// Runs file I/O and importCert off the UI thread. Dialogs and the toast go through the
	// handler, while dismiss, setResult and finish run directly on the worker.
	mImportCertificateThread = new Thread(new Runnable() {
		@Override
        public void run() { 
			try{
				File tempDir = null;
				File tempSignCert = null;
				File tempSignKey = null;
				File tempEnckmCert = null;
				File tempEnckmKey = null;
				
				FileOutputStream tempSignCertOutputStream = null;
				FileOutputStream tempSignKeyOutputStream = null;
				FileOutputStream tempEnckmCertOutputStream = null;
				FileOutputStream tempEnckmKeyOutputStream = null;
				
				// These string paths, handed to importCert, must name the same files that the File
				// objects below create: filesDir/temp plus the same four file names.
				String tempPath = XApplication.getContext().getFilesDir() + "/temp";
				
				String signCertPath = tempPath + "/" + "SignCert.der";
				String signKeyPath = tempPath + "/" + "SignPri.key";
				String kmSignCertPath = tempPath + "/" + "KmSignCert.der";
				String kmSignKeyPath = tempPath + "/" + "KmSignPri.key";
				
				// The import runs only if at least one complete certificate and key pair arrived;
				// otherwise the thread reports a failure.
				if(((mCertificateDER != null) && (mKeyDER != null)) || ((mKMCertificateDER != null) && (mKMKeyDER != null))){
					
					try{
						tempDir = new File(tempPath);
						// mkdir creates only the last level. A failure posts an error but writing
						// continues, and opening the streams then throws FileNotFoundException.
						if(!tempDir.exists()){
							boolean success = tempDir.mkdir();
							XSLog.d(getClass().getName() + "::Make directory result : "+ success);
							if(!success) ErrorMessage("인증서 저장에 실패하였습니다.");
						}
						
						if((mCertificateDER != null) && (mKeyDER != null)){
							tempSignCert = new File(tempPath, "SignCert.der");
							tempSignKey = new File(tempPath, "SignPri.key");
							tempSignCertOutputStream = new FileOutputStream(tempSignCert);
							tempSignKeyOutputStream = new FileOutputStream(tempSignKey);
							
							tempSignCertOutputStream.write(mCertificateDER);
							tempSignKeyOutputStream.write(mKeyDER);
						}
						
						if((mKMCertificateDER != null) && (mKMKeyDER != null)){
							tempEnckmCert = new File(tempPath, "KmSignCert.der");
							tempEnckmKey = new File(tempPath, "KmSignPri.key");
							tempEnckmCertOutputStream = new FileOutputStream(tempEnckmCert);
							tempEnckmKeyOutputStream = new FileOutputStream(tempEnckmKey);
							
							tempEnckmCertOutputStream.write(mKMCertificateDER);
							tempEnckmKeyOutputStream.write(mKMKeyDER);
						}
						
						int ret = 0;
						
						if(EnvironmentConfig.mSDCardOnlyUse) {
							mMediaID = 101;
						} else {
							mMediaID = 1401;
						}
						
						// With a KM pair, both pairs go to importCert, and without a sign
						// certificate the import fails. Without a KM pair, the outer
						// check guarantees the sign pair, so tempSignCert and tempSignKey are set
						// in the else branch.
						if((mKMCertificateDER != null) && (mKMKeyDER != null)){
							if((mCertificateDER != null) && (mKMCertificateDER != null)){
								ret = CertMgr.getInstance().importCert(mMediaID, null, null, null, signCertPath, signKeyPath, kmSignCertPath, kmSignKeyPath);
								
								// Temporary files are deleted right after the import. The
								// directory delete succeeds only once it is empty, and the streams
								// stay open until the finally block.
								tempSignCert.delete();
								tempSignKey.delete();
								tempEnckmCert.delete();
								tempEnckmKey.delete();
								tempDir.delete();
							} else {
								tempEnckmCert.delete();
								tempEnckmKey.delete();
								tempDir.delete();
								ret = -1;
							}
						} else {
							ret = CertMgr.getInstance().importCert(mMediaID, null, null, null, signCertPath, signKeyPath, null, null);
							
							tempSignCert.delete();
							tempSignKey.delete();
							tempDir.delete();
						}
						
						// Only -1 counts as failure; any other return value is reported as "00".
						if(ret == -1){
							ErrorMessage("인증서 저장에 실패하였습니다.");
							return;
						}else{
							mIntent.putExtra("result", "00");
						}
						
						YessignApplicationUtil.printIntent("BANK-SEND-RESP", mIntent);
						// Shows the received result and a certificate subject; toastIntent takes
						// the sign certificate, or the KM certificate when the sign one is
						// missing.
						toastIntent("공용앱이 XecureSmart로 인증서 내보내기(요청)", mResult, mCertificateDER, mKMCertificateDER);
						
						if(mProgressDialog !=null)mProgressDialog.dismiss();
						
						setResult(Activity.RESULT_OK, mIntent);
						finish();
					}catch (FileNotFoundException e) {
						ErrorMessage("인증서 저장에 실패하였습니다.");
						return;
					}catch (IOException e) {
						ErrorMessage("인증서 저장에 실패하였습니다.");
						return;
					}finally{
						// Runs on every path out of the try, after the files were already deleted.
						try {
							if(tempSignCertOutputStream != null) tempSignCertOutputStream.close();
							if(tempSignKeyOutputStream != null) tempSignKeyOutputStream.close();
							if(tempEnckmCertOutputStream != null) tempEnckmCertOutputStream.close();
							if(tempEnckmKeyOutputStream != null) tempEnckmKeyOutputStream.close();
						} catch (IOException e) {
							ErrorMessage("인증서 저장에 실패하였습니다.");
						} 
					}// end finally
				} else {
					ErrorMessage("인증서 저장에 실패하였습니다.");
				}
			}catch(NullPointerException e){
				ErrorMessage("인증서 저장에 실패하였습니다.");
			}
		}
	});
	mImportCertificateThread.start();
	}

	/**
	 * Posts an alert to the UI thread. Confirming sets "11" and still returns RESULT_OK, so the
	 * caller learns the outcome only from the extra.
	 */
	private void ErrorMessage(final String pMessage) {
		mViewControlHandler.post(new Runnable() {
			@Override
			public void run() {
				try{
					new AlertDialog.Builder(ImportCertificateToYessign.this).setMessage(pMessage)
						.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								mIntent.putExtra("result", "11");
								YessignApplicationUtil.printIntent("BANK-SEND-RESP", mIntent);
								
								if(mProgressDialog !=null)mProgressDialog.dismiss();
								setResult(Activity.RESULT_OK, mIntent);
								finish();
							}
						}).show();
				}catch (NullPointerException e) {
						XSLog.e(e.getMessage());
				}
				}
		});
	}



	/**
	 * The parameters shadow the static fields of the same name, so the toast uses the arrays
	 * passed in. A sign certificate of length 0 or 1 falls back to the KM certificate under the
	 * same label.
	 */
	private void toastIntent(final String pMessage, final String pResult, final byte[] mCertificateDER, final byte[] mKMCertificateDER) {
		mViewControlHandler.post(new Runnable() {
			@Override
			public void run() {
			
				try{
					StringBuilder aStringBuilder = new StringBuilder();
					
					aStringBuilder.append(pMessage);

					if(pResult != null){
						aStringBuilder.append("\n");
						aStringBuilder.append("결과:");
						aStringBuilder.append(pResult);
					}
					
					if((mCertificateDER != null) && (mCertificateDER.length > 1)){
						aStringBuilder.append("\n");
						aStringBuilder.append("서명용인증서:");
						aStringBuilder.append(YessignApplicationUtil.getCertSubjectDn(mCertificateDER));
					}else{
						aStringBuilder.append("\n");
						aStringBuilder.append("서명용인증서:");
						aStringBuilder.append(YessignApplicationUtil.getCertSubjectDn(mKMCertificateDER));
					}
					
					Toast.makeText(ImportCertificateToYessign.this, aStringBuilder.toString(), Toast.LENGTH_LONG).show();
				}catch(NullPointerException e){
					XSLog.e(e.getMessage());
				}
				}
				});
	} // End of toastIntent
	
	/**
	 * With no stored request the activity finishes without setResult, so the caller receives the
	 * default RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		
		if(mIntent != null){
			mIntent.putExtra("result", "11");
			YessignApplicationUtil.printIntent("BANK-SEND-RESP", mIntent);
			
			if(mProgressDialog !=null)mProgressDialog.dismiss();
			setResult(Activity.RESULT_OK, mIntent);
		}
		finish();
	}
}
