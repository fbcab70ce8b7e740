/*
 * Runs one certificate handoff between this app and an external certificate app, chosen by the int
 * extra "ChoiceAction": 0 exports, 1 imports. Export reads the media ID and selected-certificate
 * strings and shows a progress dialog. A worker thread then pulls raw sign and KM certificate and
 * key bytes through CoreWrapper and launches a certpush VIEW intent. Import launches a certget
 * intent, and onActivityResult takes the returned byte arrays. A second worker thread writes them
 * to temp files and imports them through CertMgr. The static byte arrays carry this key material
 * between threads and callbacks, and each path ends in setResult plus finish, either directly or
 * through ErrorMessage.
 */
package com.nortevia.xecure.yessign;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.nortevia.xecure.XApplication;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XSLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.go.pelraro.nip.android.R;

public class ConnectToYessignApp extends Activity
{
    /**
     * Used only to tell an app that is installed but not launchable through the trusted list from
     * one that is not installed at all.
     */
    private static final String YESSIGN_PACKAGE_NAME = "com.yessign.cert.android";
		
	/**
	 * Is -1 when the extra is absent, which matches neither branch in onCreate, so nothing is
	 * started and the activity stays open.
	 */
	private int mChoiceActionFlag;  // 작업을 구분하기 위한 flag
	
	/**
	 * Both values also serve as startActivityForResult request codes, so onActivityResult compares
	 * requestCode against them, and as the pFlag argument of ErrorMessage.
	 */
	private static final int mExportCertificateToYessign = 0;
	private static final int mImportCertificateToYessign = 1;
	
	/**
	 * Extra keys the caller must fill for an export: an int media ID and a String array of
	 * certificate details.
	 */
	public static final String mMediaIDKey = "export_cert_media_id_key";
	public static final String mSelectedCertDataKey = "export_cert_selected_cert_data_key";
	
	public static final int mExportCertificateID = 72900;
	public static final int mImportCertificateID = 73100;
	
	public static final int RESULT_EXPORT_CERT_FAIL = 2;
	public static final int RESULT_EXPORT_CERTIFICATE_OK = 4;
	public static final int RESULT_EXPORT_CERTIFICATE_FAIL = 6;
	public static final int RESULT_IMPORT_CERTIFICATE_FAIL = 7;
	
	/**
	 * Static and written in onCreate, then read on the export worker thread.
	 */
	private static XDetailData mSelectedData;
	
	/**
	 * These four arrays are static and shared by the export thread, onActivityResult and the
	 * import thread; an import response overwrites them with whatever the external app returned.
	 */
	private static byte[] mCertificateDER = null;
	private static byte[] mKeyDER = null;
	private static byte[] mKMCertificateDER = null;
	private static byte[] mKMKeyDER = null;	
	private String mResult;
	
	private int mMediaID;
	/**
	 * Starts as the launching intent and is replaced by the response intent in onActivityResult;
	 * ErrorMessage writes result "11" into whichever one is current.
	 */
	private static Intent mIntent;
	/**
	 * Passed unchanged to queryTrustedApplicationList.
	 */
	public static boolean testConfiguration;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
				
		mChoiceActionFlag = getIntent().getIntExtra("ChoiceAction", -1);
		mIntent = getIntent();
		
		// 내보낼 인증서 미디어 ID와 선택 데이터 설정
		if (mChoiceActionFlag == mExportCertificateToYessign) {
			mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);
			// The export thread later reads position 7 of this data as the certificate password.
			mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey), 0);
			
			// 인증서 데이터를 공용앱으로 전송
			exportCertificate();
		} else if (mChoiceActionFlag == mImportCertificateToYessign) {			
			// 공용앱에 인증서 요청
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("yessign-cert-gw://localhost/certget"));
			// No progress dialog is shown on this path, so the callback's null check on
			// mProgressDialog matters here.
			startYessignApplication(intent, mImportCertificateToYessign);
		}
	}
	
	
	private ProgressDialog mProgressDialog;
	Handler mViewControlHandler = null;
	private String aProgressDialogMessage = "";
	
	 /**
	  * Makes a new Handler bound to the calling thread on every call; both callers run on the main
	  * thread before starting their workers, so later posts to mViewControlHandler run there. The
	  * dialog is built once, so a second call keeps the first message.
	  */
	 private void ShowProgressDialog(String message) {
		mViewControlHandler = new Handler();
		if(mProgressDialog==null) {
			mProgressDialog = ProgressDialog.show(this, "Waiting", message, true, false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}
	 
	/**
	 * Does the slow CoreWrapper work off the main thread; the dialog stays up until the launch
	 * callback or ErrorMessage dismisses it.
	 */
	protected void exportCertificate()
	{
		aProgressDialogMessage = "인증서를 공용앱으로 내보내는 중 입니다.";
		ShowProgressDialog(aProgressDialogMessage);
		
		mExportCertificateThread = new Thread(new Runnable()
		{	
			@Override
			public void run()
			{
				try{
					
					String password = mSelectedData.getValue(7);
					
					// All four reads use the same media ID and password; a null result makes the
					// length test below throw, which the NullPointerException catch turns into
					// ErrorMessage.
					mCertificateDER = CoreWrapper.getExportRawSignCert(mMediaID, password);
					mKeyDER = CoreWrapper.getExportRawSignKey(mMediaID, password);
					mKMCertificateDER = CoreWrapper.getExportRawKmCert(mMediaID, password);
					mKMKeyDER = CoreWrapper.getExportRawKmKey(mMediaID, password);
					
					// ErrorMessage only posts to the handler and returns, so this thread returns
					// as well and no push intent is built or sent.
					if (mCertificateDER.length < 1 && mKMCertificateDER.length < 1) {
						ErrorMessage("",1);
						return;
					}
					// Shows a toast with the sign certificate's subject, or the KM certificate's
					// when the sign array is too short.
					toastIntent("공용앱이 XecureSmart로부터 인증서 가져오기(요청)","00", mCertificateDER, mKMCertificateDER);
					
					// The pushed intent carries result "00" plus all four byte arrays, including
					// the private keys.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("yessign-cert-gw://localhost/certpush"));
					intent.putExtra("result", "00");
					intent.putExtra("cert", mCertificateDER);
					intent.putExtra("key", mKeyDER);					
										
					intent.putExtra("kmcert", mKMCertificateDER);
					intent.putExtra("kmkey", mKMKeyDER);	
					startYessignApplication(intent, mExportCertificateToYessign);
					
				}catch(NullPointerException npe) {
					// Flag 1 makes ErrorMessage finish with RESULT_EXPORT_CERTIFICATE_FAIL.
					ErrorMessage("",1);	
				}
			}
		});
		mExportCertificateThread.start();
	}
	
	private Thread mExportCertificateThread;
	private Thread mImportCertificateThread;
	
	/**
	 * 신뢰 목록을 조회한 뒤 공용앱을 실행한다.
	 * 
	 * 공용앱이 설치되어 있지 않으면 마켓으로 이동하여 설치를 안내한다.
	 */
	private void startYessignApplication(final Intent fIntent, final int fRequestCode)
	{
		// The listener gets either the queried data or an error; only the data path can start the
		// external app.
		YessignApplicationUtil.queryTrustedApplicationList(
				getApplicationContext(), testConfiguration, new YessignApplicationUtil.OnCompleteListener<byte[]>(){
					@Override
					public void onComplete(byte[] data, Exception error)
					{
						// Dismissed first because every branch below either launches the external
						// app or ends in ErrorMessage.
						if (mProgressDialog!=null)
							mProgressDialog.dismiss();
						
						// Export failures pass flag 1 and import failures flag 0, so the caller
						// receives result 6 or RESULT_OK with key 3 respectively.
						if (error != null) {
							if (mChoiceActionFlag == mExportCertificateToYessign)
								ErrorMessage(error.getMessage(),1);
							else
								ErrorMessage(error.getMessage(),0);
						} else {
							// A null result means the trusted data allowed no explicit target for
							// fIntent.
							Intent intent = YessignApplicationUtil.getExplicitIntent(getApplicationContext(), data, fIntent, null);							
							
							if(intent != null) 
								startActivityForResult(intent, fRequestCode);
							
							if (intent == null) {
								try {  // 설치되어 있지만 신뢰 목록으로 실행할 수 없는 경우
									// Returns only when the package is installed, otherwise throws
									// NameNotFoundException into the store branch.
									getPackageManager().getPackageInfo(YESSIGN_PACKAGE_NAME, 0);

									if (mChoiceActionFlag == mExportCertificateToYessign)
										ErrorMessage(getString(R.string.message_not_registered_callee),1);
									else
										ErrorMessage(getString(R.string.message_not_registered_callee),0);

								} catch (PackageManager.NameNotFoundException e) {
									// Tries the market URI first; if no activity handles it,
									// ActivityNotFoundException falls through to the web store
									// page. Either way the activity then finishes through
									// ErrorMessage.
									try {
								       // Market intent
										Intent marketIntent = new Intent(
												Intent.ACTION_VIEW,Uri.parse("market://details?id=com.yessign.cert.android"));
										startActivity(marketIntent);
										if (mChoiceActionFlag == mExportCertificateToYessign)
											ErrorMessage("공용앱을 먼저 설치해주시기 바랍니다.",1);
										else
											ErrorMessage("공용앱을 먼저 설치해주시기 바랍니다.",0);
								     } catch(ActivityNotFoundException anf) {
											// 구글 마켓을 사용할 수 없는경우 
								    	 	Uri uriUrl = Uri.parse("http://play.google.com/store/apps/details?id=com.yessign.cert.android");
											Intent intent2 = new Intent(Intent.ACTION_VIEW, uriUrl); 
											startActivity(intent2); 
											if (mChoiceActionFlag == mExportCertificateToYessign)
												ErrorMessage("공용앱을 먼저 설치해주시기 바랍니다.",1);
											else
												ErrorMessage("공용앱을 먼저 설치해주시기 바랍니다.",0);
								     }
								}
							}
						}
					}
		});
	}
	
	/**
	 * The two array parameters shadow the static fields of the same names; callers pass those
	 * fields. Runs on the handler so a worker thread can call it.
	 */
	private void toastIntent(final String pMessage,final String pResult, final byte[] mCertificateDER, final byte[] mKMCertificateDER) {
		
		if(mViewControlHandler==null)mViewControlHandler = new Handler();
		
        mViewControlHandler.post( new Runnable()
        {
			public void run()
			{
				try {
					StringBuilder message = new StringBuilder();
					message.append(pMessage);
					if(pResult!=null) {
						message.append("\n");
						message.append("결과:");
						message.append(pResult);
					}	
					
					// An array of length 0 or 1 falls back to the KM certificate, still under the
					// sign-certificate label; e.g. an empty sign array with a full KM array shows
					// the KM subject.
					if (mCertificateDER != null && mCertificateDER.length > 1) {
						message.append("\n");
						message.append("서명용인증서:");
						message.append(YessignApplicationUtil.getCertSubjectDn(mCertificateDER));
					} else {
						message.append("\n");
						message.append("서명용인증서:");
						message.append(YessignApplicationUtil.getCertSubjectDn(mKMCertificateDER));
					}
					
					Toast.makeText(ConnectToYessignApp.this, message.toString(), Toast.LENGTH_LONG).show();
				}catch(NullPointerException npe) {
					npe.printStackTrace();
				}
			}
		});    			
	}
	
	/**
	 * 공용앱 실행 후 그에 따른 응답 처리 메소드
	 * 
	 * 내보내기 요청의 경우 결과 코드에 따라 결과를 설정하고,
	 * 가져오기 요청의 경우 수신한 인증서와 개인키를 저장한다.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		// A null intent means the external app returned no data; that case finishes at once with a
		// failure code.
		if (intent != null) {
			
			// Swapped in so ErrorMessage's failure code lands in the response intent.
			mIntent = intent;
			
			YessignApplicationUtil.printIntent("BANK-RECV-RESP",intent);
			
			if (requestCode == mExportCertificateToYessign) {
				mResult = intent.getExtras().getString("result");
				
				toastIntent("XecureSmart가 공용앱으로 인증서 내보내기(응답)", mResult, mCertificateDER, mKMCertificateDER);
				
				super.onActivityResult(requestCode, responseCode, intent);
				
				// "00" finishes with RESULT_EXPORT_CERTIFICATE_OK (4); any other result finishes
				// with RESULT_OK and key 13.
				if (mResult.equals("00")) 
				{
					setResult(RESULT_EXPORT_CERTIFICATE_OK);
					finish();
				}
				else
				{
					Intent resultIntent = getIntent();
		            resultIntent.putExtra("xecure_smart_result_key", 13);
		            setResult(RESULT_OK, resultIntent);
					finish();
				}
				
			}
			// 공용앱에서 받은 서명용/암호용 인증서와 개인키 수신
			else if (requestCode == mImportCertificateToYessign) 
			{
				mResult = intent.getExtras().getString("result");
				// getByteArray gives null for a missing extra, which the checks here and in
				// importCertificate treat as absent.
				mCertificateDER = intent.getExtras().getByteArray("cert");
				mKeyDER = intent.getExtras().getByteArray("key");
				mKMCertificateDER = intent.getExtras().getByteArray("kmcert");
				mKMKeyDER = intent.getExtras().getByteArray("kmkey");
				
				// ErrorMessage only queues the failure; the toast and importCertificate below
				// still run, and the import thread's own null check reports it again.
				if ((mCertificateDER == null || mCertificateDER.length < 1) && (mKMCertificateDER == null || mKMCertificateDER.length < 1)) {
					String message = "인증서 가져오기에 실패하였습니다.";
					intent.putExtra("result", "11");
					ErrorMessage(message,0);
				}
				toastIntent("XecureSmart가 공용앱으로부터 인증서 가져오기(응답)",mResult, mCertificateDER, mKMCertificateDER);
				// 인증서 저장하기				
				importCertificate();
				
				super.onActivityResult(requestCode, responseCode, intent);
			}
		} else { // 응답 데이터가 없는 경우
			 // Export with no data ends with RESULT_EXPORT_CERTIFICATE_FAIL (6); import with no
			 // data ends with RESULT_OK and key 3.
			 if (requestCode == mExportCertificateToYessign) {
				 setResult(RESULT_EXPORT_CERTIFICATE_FAIL);
			 } else if (requestCode == mImportCertificateToYessign) {
				 Intent resultIntent = getIntent();
		         resultIntent.putExtra("xecure_smart_result_key", 3);
		         setResult(RESULT_OK, resultIntent);
			 }
			 finish();
		}
	}
	
	/**
	 * 공용앱에서 넘겨받은 서명용/암호용 인증서와 개인키를 임시 파일로 저장한 뒤
	 * XecureSmart에 임포트하고 임시 파일을 삭제한다.
	 */
	protected void importCertificate()
	{
		// Does the file writes and library import on a worker thread behind the progress dialog.
		aProgressDialogMessage = "공용앱으로 부터 가져온 인증서를 저장하는 중 입니다.";
		ShowProgressDialog(aProgressDialogMessage);
		
		mImportCertificateThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					// XecureSmart로 임포트 하기위한 SignCert.der, SignPri.key 생성하고 XecureSmart Lib에 import 적용
					String contentPath = XApplication.getContext().getFilesDir() + "/temp";
					
					// These full paths match the File(contentPath, name) files written below, so
					// importCert reads exactly what was written.
					String mCertificate = contentPath + "/SignCert.der";
					String mKey = contentPath + "/SignPri.key";
					String mKMCertificate = contentPath + "/KmSignCert.der";
					String mKMKey = contentPath + "/KmSignPri.key";
					
					// Needs at least one complete certificate and key pair; otherwise it fails
					// straight away with flag 0.
					if(((mCertificateDER != null && mKeyDER != null) || (mKMCertificateDER != null && mKMKeyDER != null))) {
						// XecureSmart 서명용 및 암호용 Import
						File tempFolder = new File(contentPath);
						if (!tempFolder.exists()) {
							 // mkdir creates only the last level; on failure the error is queued,
							 // and the writes below then fail with FileNotFoundException.
							 boolean result = tempFolder.mkdir();
							 
							 XSLog.d( getClass().getName() + "::" + "Make directory result : " + result);
							 if(!result) {
								 ErrorMessage("",0);
							 }
						}
						
						FileOutputStream signCertFOS = null;
						FileOutputStream signKeyFOS = null;
						FileOutputStream kmSignCertFOS = null;
						FileOutputStream kmSignKeyFOS = null;
						
						try {
							File signCertFile = null;
							File signKeyFile = null;
							File kmSignCertFile = null;
							File kmSignKeyFile = null;
							
							// Each pair is written only when both its certificate and key are
							// present.
							if(mCertificateDER != null && mKeyDER != null) {
								signCertFile = new File(contentPath, "SignCert.der");
					     	    signKeyFile = new File(contentPath, "SignPri.key");
					         
								signCertFOS = new FileOutputStream(signCertFile);
								signKeyFOS = new FileOutputStream(signKeyFile);
								
								signCertFOS.write(mCertificateDER);
								signKeyFOS.write(mKeyDER);
							}
							if(mKMCertificateDER != null && mKMKeyDER != null) {
								kmSignCertFile = new File(contentPath, "KmSignCert.der");
								kmSignKeyFile = new File(contentPath, "KmSignPri.key");
					         
								kmSignCertFOS = new FileOutputStream(kmSignCertFile);
								kmSignKeyFOS = new FileOutputStream(kmSignKeyFile);
								
								kmSignCertFOS.write(mKMCertificateDER);
								kmSignKeyFOS.write(mKMKeyDER);
							}
							
							int result = 0;
							
							// Overwrites the media ID field with one of two fixed values chosen by
							// EnvironmentConfig.mSDCardOnlyUse.
							if(EnvironmentConfig.mSDCardOnlyUse)
								mMediaID = 101;
							else
								mMediaID = 1401;
							
							// Three cases: KM pair plus a sign certificate imports all four files;
							// KM pair without a sign certificate sets -1 and imports nothing; no
							// KM pair imports the sign files alone.
							if((mKMCertificateDER != null && mKMKeyDER != null)) {
								if(mCertificateDER != null && mKMCertificateDER != null) {
									// Sign & Km Import
									result = CertMgr.getInstance().importCert(mMediaID, null, null, null, mCertificate, mKey, mKMCertificate, mKMKey);
									signCertFile.delete();
									signKeyFile.delete();
									kmSignCertFile.delete();
									kmSignKeyFile.delete();
									// File.delete removes a directory only when it is empty, so
									// the files are deleted first.
									tempFolder.delete();
								} else {
									result = -1;
									kmSignCertFile.delete();
									kmSignKeyFile.delete();
									tempFolder.delete();
								}
							}  else {
								// Sign Import
								result = CertMgr.getInstance().importCert(mMediaID, null, null, null, mCertificate, mKey, null, null);
								
								signCertFile.delete();
								signKeyFile.delete();
								tempFolder.delete();
							}
							// XecureSmart 실패 비즈니스 
							if(result == -1) {
								ErrorMessage("",0);
							} 
							// 성공 비즈니스 
							else {
					        	if(mProgressDialog!=null)
					        		mProgressDialog.dismiss();
					        	
					        	Intent intent = getIntent();
					            intent.putExtra("xecure_smart_result_key", 2);
					            setResult(RESULT_OK, intent);
					            finish();
							}
						} catch (FileNotFoundException e) {
							ErrorMessage("",0);
						} catch (IOException e) {
							ErrorMessage("",0);
						} finally {
							try
							{
								// The streams are still open while importCert runs; they are
								// closed only here.
								if (signCertFOS != null)  signCertFOS.close();
								if (signKeyFOS != null)   signKeyFOS.close();
								if (kmSignCertFOS != null)   kmSignCertFOS.close();
								if (kmSignKeyFOS != null)   kmSignKeyFOS.close();
							} catch (IOException e) {
								ErrorMessage("",0);
							}
						} 
					} else {
						ErrorMessage("",0);
					}
				} catch(NullPointerException npe) {
					ErrorMessage("",0);
				}
			}
		});
		mImportCertificateThread.start();
	}
	
	
	
	/**
	 * Posts to the handler so worker threads can call it. pFlag 0 ends with RESULT_OK and key 3;
	 * any other value ends with RESULT_EXPORT_CERTIFICATE_FAIL. For example, ErrorMessage("",1)
	 * gives result 6, shows no toast, and finishes.
	 */
	private void ErrorMessage(final String pMessage,final int pFlag) {
		if(mViewControlHandler==null)mViewControlHandler = new Handler();
        mViewControlHandler.post( new Runnable()
        {
			public void run()
			{
				try {
					StringBuilder message = new StringBuilder();
					message.append(pMessage);
					
					// 실패 결과 코드(11) 설정
					mIntent.putExtra("result", "11"); 

					YessignApplicationUtil.printIntent("BANK-SEND-RESP",mIntent);
			      
					if(mProgressDialog!=null)
						mProgressDialog.dismiss();
						
					Intent resultIntent = getIntent();
					if (pFlag == mExportCertificateToYessign) {
						resultIntent.putExtra("xecure_smart_result_key", 3);
					    setResult(RESULT_OK, resultIntent);
					} else
						setResult(RESULT_EXPORT_CERTIFICATE_FAIL);
					
				    // An empty or one-character message skips the toast. Otherwise the handler
				    // thread sleeps one second so the toast appears before finish.
				    if(message.length()>1){
				    	Toast.makeText(ConnectToYessignApp.this, message.toString(), Toast.LENGTH_LONG).show();
						Thread.sleep(1000);
					}
					
				    finish();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
