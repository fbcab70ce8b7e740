/*
 * Runs a screen that fetches a twelve-character authentication code from a certificate-share
 * server and shows it in three four-character boxes. On a button press it downloads a certificate
 * and key, hands them to CertMgr for import, and finishes with a result code. onCreate picks the
 * server URL, loads a web page and starts the code fetch, whose thread builds XCSMobileDownload on
 * a second thread and polls mConnectServerResultFlag until it is set. Background threads reach the
 * UI only through mViewControlHandler, which ShowProgressDialog creates on the UI thread, so that
 * call must come before any alert or code display. Every alert's OK button calls
 * moveBackScreenIntent, which stops the threads, drops the buffers and finishes with a result
 * chosen by flag.
 */
package com.nortevia.xecurecertshare.sample;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecurecertshare.client.XCSCertificate;
import com.nortevia.xecurecertshare.client.XCSMobileDownload;
import com.nortevia.xecurecertshare.util.XCSError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.go.pelraro.nip.android.R;
import kr.go.pelraro.nip.android.StaticClass;

public class XCSTestImportCertificate extends Activity
{
	private static final String TAG = "XecureCertShare";

	/**
	 * Queried by ShowAlertDialog for the error code appended to every message except the success
	 * one.
	 */
	XCSError mError;
		
	/**
	 * Set in onCreate to the development or production server base plus /m_nip, chosen by
	 * StaticClass.DEV_MODE, and passed to the XCSMobileDownload constructor.
	 */
	private String mURL = "";
	
	/**
	 * Filled by settingAuthcode with the three four-character groups of mAuthenticationcode, then
	 * shown by printScreenAuthCode.
	 */
	private String mAuthenticationcode1;
	private String mAuthenticationcode2;
	private String mAuthenticationcode3;
	/**
	 * Stays null until the fetch thread reads it from XCSMobileDownload; a null code or any length
	 * other than 12 ends in the failure alert.
	 */
	private String mAuthenticationcode = null;
	
	private final int mAuthenticationcodeLength = 12;

	/**
	 * Flag passed to ShowAlertDialog: 1 means the code fetch failed, 2 the import failed, 3 the
	 * import succeeded; moveBackScreenIntent maps it to the activity result.
	 */
	private int mResultFlag;
	/**
	 * Set to 1 by the connect thread once XCSMobileDownload is built; the fetch thread polls it,
	 * and moveBackScreenIntent releases the object only when it is 1.
	 */
	private int mConnectServerResultFlag = 0;
	/**
	 * Alert guard: each path that shows an alert first checks it is 0 and sets it to 1, so a flow
	 * shows one alert; a successful code fetch resets it to 0 so the certificate import can report
	 * its own result.
	 */
	private int aSetAlertDialog = 0;
	private int mObjectRemoveFlag = 0;
	
	/**
	 * These values match the mResultFlag numbers the thread bodies assign.
	 */
	private final int mGetEnticateCodeFail = 1;
	private final int mImportCertificateFail = 2;
	private final int mImportCertificateSuccess = 3;
	
	private String aAlerMessage = "";
	private String aProgressDialogMessage = "";
	private String aErrorMessage = "";
	
	private ProgressDialog mProgressDialog;
	
	/**
	 * Signing and KM certificate and key bytes, copied out of XCSCertificate by getCertificate and
	 * cleared to null in moveBackScreenIntent.
	 */
	private byte[] mCertificateDER = null;
	private byte[] mKeyDER = null;
	private byte[] mKMCertificateDER = null;
	private byte[] mKMKeyDER = null;
	
	private XCSMobileDownload mXCSMobileDownload = null;
	private XCSCertificate mXCSCertificate = null;
	
	EditText mAuthenticationcodeView;
	
	/**
	 * Context for AlertDialog.Builder inside posted Runnables, where this would refer to the
	 * Runnable.
	 */
	final Context mImportCertificateActivity = this;
	
	/**
	 * Kept so moveBackScreenIntent can interrupt any of these threads still alive when the screen
	 * closes.
	 */
	private Thread mImportAuthenticationCodeThread;
	private Thread mConnectServerThread;
	private Thread mImportCertificateThread;
	
	/**
	 * Created on the UI thread by ShowProgressDialog; the worker threads post dialog and text
	 * updates to it.
	 */
	Handler mViewControlHandler;

	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        if(StaticClass.DEV_MODE)
        {
        	mURL = StaticClass.DEV_SERVER_URL + "/m_nip";
        }
        else
        {
        	mURL = StaticClass.REAL_SERVER_URL + "/m_nip";
        }
                
        // Window features must be requested before setContentView, so these calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.testimportcertificate);
        
        Button button = (Button) findViewById(R.id.ImportCertificatebutton);
        
		mError = new XCSError();
        
		printScreenWebView();
        		
        // Starts the code fetch, which also creates mViewControlHandler, the handler that
        // getCertificate's alerts later post to.
        getAuthenticationCode();
		
        button.setOnClickListener(new View.OnClickListener()
        {
        	@Override
        	public void onClick(View v)
        	{
        		// Each press starts a new import thread that uses the XCSMobileDownload built
        		// during the code fetch.
        		getCertificate();
        	}
        });      
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed()
	{
		// Flag 0 finishes with RESULT_CANCELED after the same cleanup the alert buttons trigger.
		moveBackScreenIntent(0);
	}
	
	private void printScreenWebView()
	{
		WebView aWebView;
		aWebView = (WebView)findViewById(R.id.ImportCertificate_WebView);
		
		// Enable Javascript 
		WebSettings webSettings = aWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		if(StaticClass.DEV_MODE)
        {
			aWebView.loadUrl(StaticClass.DEV_SERVER_URL + "/m_nip/xcs/XCSImportCertificate.html");
        }
        else
        {
        	aWebView.loadUrl(StaticClass.REAL_SERVER_URL + "/m_nip/xcs/XCSImportCertificate.html");
        }
		// Stop local links and redirects from opening in browser instead of WebView
		aWebView.setWebViewClient(new WebViewClientClass());
	}
	
	private class WebViewClientClass extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true after loading the URL itself keeps link navigation inside this
			// WebView.
			view.loadUrl(url);
			return true;
		}
	}

	private void moveBackScreenIntent(int aResultFlag)
	{
		// Each live worker is interrupted before its fields are cleared; interrupt only breaks
		// sleeps and other interruptible waits.
		if(mImportAuthenticationCodeThread != null && mImportAuthenticationCodeThread.isAlive())
			mImportAuthenticationCodeThread.interrupt();
		
		if(mImportCertificateThread != null && mImportCertificateThread.isAlive())
			mImportCertificateThread.interrupt();
		
		if(mConnectServerThread != null && mConnectServerThread.isAlive())
			mConnectServerThread.interrupt();
		
		// Called only when the connect thread set the flag, which it does after the constructor
		// returns.
		if(mConnectServerResultFlag == 1)
        {
			mXCSMobileDownload.releaseObject();
        }
		
		mXCSMobileDownload = null;
		mXCSCertificate = null;
		
		mCertificateDER = null;
		mKeyDER = null;
    	
		mKMCertificateDER = null;
		mKMKeyDER = null;
		
		// Asks the VM to collect the dropped arrays and objects; the VM may ignore the request.
		System.gc();
		
		Intent intent = getIntent();
	
		// Flag 1 sets result 100000, flag 2 sets 12000, flag 3 sets RESULT_OK with the launching
		// Intent, flag 0 sets RESULT_CANCELED; any other value sets no result before finish.
		if(aResultFlag == mGetEnticateCodeFail)
		{
			setResult(100000);
		}
		else if(aResultFlag == mImportCertificateFail)
		{
			setResult(12000);
		}
		else if(aResultFlag == mImportCertificateSuccess)
		{
			setResult(RESULT_OK, intent);
		}
		else if(aResultFlag == 0)
		{
			setResult(RESULT_CANCELED, intent);
		}

		finish();
	}
	
	/**
	 * Splits the code into four-character groups: at i = 4, 8 and 12 the collected text goes to
	 * the first, second and third field, so "ABCD1234EFGH" gives "ABCD", "1234" and "EFGH". The
	 * caller passes only length-12 codes.
	 */
	private void settingAuthcode(String authcode)
	{
		int count = 0;
		int i = 1;

		String printStr = "";

		for(i = 1; i <= authcode.length(); i++)
		{
			printStr = printStr + authcode.charAt(i - 1);

			if((i % 4 == 0) && (i != 0))
			{
				if (count == 0)
				{
					mAuthenticationcode1 = printStr;
				}

				if (count == 1)
				{
					mAuthenticationcode2 = printStr; 
				}

				if (count == 2)
				{
					mAuthenticationcode3 = printStr; 
				}

				printStr = "";
				count ++;
			}
		}
	}
	
	private void printScreenAuthCode()
	{	
		// Posted to the UI thread because the fetch thread calls this; each box is made read-only
		// and shows one group.
		mViewControlHandler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					mAuthenticationcodeView = (EditText)findViewById(R.id.GetAuthenticationcode_Import1);
					mAuthenticationcodeView.setFocusable(false);
					mAuthenticationcodeView.setClickable(false);
					mAuthenticationcodeView.setTextSize(24);
					mAuthenticationcodeView.setText(mAuthenticationcode1);
					
					mAuthenticationcodeView = (EditText)findViewById(R.id.GetAuthenticationcode_Import2);
					mAuthenticationcodeView.setFocusable(false);
					mAuthenticationcodeView.setClickable(false);
					mAuthenticationcodeView.setTextSize(24);
					mAuthenticationcodeView.setText(mAuthenticationcode2);
					
					mAuthenticationcodeView = (EditText)findViewById(R.id.GetAuthenticationcode_Import3);
					mAuthenticationcodeView.setFocusable(false);
					mAuthenticationcodeView.setClickable(false);
					mAuthenticationcodeView.setTextSize(24);
					mAuthenticationcodeView.setText(mAuthenticationcode3);
				}
				catch(NullPointerException e)
				{
					Log.d(TAG, "Fail to print screen authentication code. EditText is null.");
				}
			}
		});		
	}
	
	private void ShowProgressDialog(String showMessage)
	{ 
		// A Handler binds to the calling thread's Looper, so this must run on the UI thread;
		// getAuthenticationCode calls it from onCreate.
		mViewControlHandler = new Handler();

		// Shows a non-cancelable dialog only if none exists yet.
		if(mProgressDialog == null)
		{
			mProgressDialog = ProgressDialog.show(this, "Waiting", showMessage, true, false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}
	
	private void ShowAlertDialog(String aAlerMessage, int resultFlag)
	{
		if(mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
				
		this.aAlerMessage = aAlerMessage;
		
		// Every flag except success appends a line with mError's last error code.
		if(resultFlag != 3)
		{
			this.aAlerMessage = this.aAlerMessage + "\n";
			this.aAlerMessage = this.aAlerMessage + "Result : " + mError.getLastErrorCode();
		}
		
		// The dialog cannot be cancelled, so its button is the only way out, and it finishes the
		// screen with the same flag.
		mViewControlHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(mImportCertificateActivity);

					alertDialog.setCancelable(false).setMessage(XCSTestImportCertificate.this.aAlerMessage).setPositiveButton("확인", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							moveBackScreenIntent(resultFlag);
						}
					}).show();
				}
				catch(NullPointerException e)
				{
					Log.d(TAG, "Exception in alert dialog progress.");
				}
			}
		});
	}
	
	/**
	 * Shows a progress dialog and starts a thread that connects, waits for the connection, reads
	 * the code, then displays it or shows the flag-1 alert.
	 */
	protected void getAuthenticationCode()
	{
		aProgressDialogMessage = "인증번호를 가져오는 중 입니다.";
		
		ShowProgressDialog(aProgressDialogMessage);
		
		mImportAuthenticationCodeThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{			
					connectServerThread();
		        	
					// Gives the connect thread 500 ms before the first check.
					Thread.sleep(500);
					
					if(mConnectServerResultFlag != 1)
					{
						int retryGetAuthFlag = 0;
						
						// If still not connected, checks four more times with a one-second sleep
						// after each miss; after the last miss, about 4.5 seconds in, it shows the
						// failure alert.
						for(int retryCount = 0; retryCount <= 3; retryCount++)
						{
							if(mConnectServerResultFlag == 1)
							{
								mAuthenticationcode = mXCSMobileDownload.getAuthenticateCode();
					    		
					    		break;
							}
							else
							{
								if(retryCount <= 3)
									Thread.sleep(1 * 1000);
							}
							
							if(retryCount == 3)
							{
								if(aSetAlertDialog == 0)
								{
									aSetAlertDialog = 1;
									
									retryGetAuthFlag = 0;
									
									aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
									
									mResultFlag = 1;
									
									ShowAlertDialog(aErrorMessage, mResultFlag);
								}
							}
							
							retryGetAuthFlag++;
						}
					}
					else
					{
						mAuthenticationcode = mXCSMobileDownload.getAuthenticateCode();
					}
				}
				catch(Exception ex)
				{
					// Any exception, including InterruptedException from a sleep, leads to the
					// flag-1 alert if none is pending.
					if(aSetAlertDialog == 0)
					{
						aSetAlertDialog = 1;
						
						aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
						
						mResultFlag = 1;
						
						ShowAlertDialog(aErrorMessage, mResultFlag);
					}
				}
							
				// Runs only if no alert was raised above; it claims the guard, dismisses the
				// progress dialog, then shows the code or alerts.
				if(aSetAlertDialog == 0)
				{
					aSetAlertDialog = 1;
					
					if(mProgressDialog != null)
					{
						mProgressDialog.dismiss();
					}
								
					if(mAuthenticationcode == null)
					{
						aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
						
						mResultFlag = 1;
						
						ShowAlertDialog(aErrorMessage, mResultFlag);
					}
					else
					{
						// Only a code of exactly 12 characters is split and shown.
						if (mAuthenticationcode.length() == mAuthenticationcodeLength)
						{
							settingAuthcode(mAuthenticationcode);
							printScreenAuthCode();
							
							// Releasing the guard lets a later getCertificate show its result
							// alert.
							aSetAlertDialog = 0;
						}
						else
						{
							aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
							
							mResultFlag = 1;
							
							ShowAlertDialog(aErrorMessage, mResultFlag);
						}
					}
				}
			}
		});
		
		mImportAuthenticationCodeThread.start();
	}
	
	/**
	 * Builds XCSMobileDownload off the calling thread; a thrown exception leaves the flag at 0, so
	 * the polling loop runs out and alerts.
	 */
	protected void connectServerThread()
	{
		mConnectServerThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mXCSMobileDownload = new XCSMobileDownload(mURL);
					
	        		mConnectServerResultFlag = 1;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	
		mConnectServerThread.start();
	}

	// 인증서 가져오기
	protected void getCertificate()
	{
		// Shows a cancelable progress dialog, replacing mProgressDialog, then starts a thread that
		// downloads the certificate and imports it.
		aProgressDialogMessage = "인증서를 가져오는 중입니다.";
		
		mProgressDialog = ProgressDialog.show(this, "Waiting", aProgressDialogMessage, true, true);
		mImportCertificateThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mXCSCertificate = new XCSCertificate();
					
					// If mXCSMobileDownload is null, the exception here reaches the catch and the
					// flag-2 alert.
					mXCSCertificate = mXCSMobileDownload.getCertificate();
					
					// 인증서 시리얼 번호를 문자열로 받을 수 있습니다.
					String serialStr = mXCSCertificate.getSerialAsString();
					// 인증서 Issuer RDN 정보를 받을 수 있습니다.
					String issuerDN = mXCSCertificate.getIssuerRDN();
					Log.d(TAG, "[Import Certificate] Serial : " + serialStr);
					Log.d(TAG, "[Import Certificate] IssuerRDN : " + issuerDN);

					mCertificateDER = mXCSCertificate.getCertificateDER();
					mKeyDER = mXCSCertificate.getKeyDER();
					
					mKMCertificateDER = mXCSCertificate.getKMCertificateDER();
					mKMKeyDER = mXCSCertificate.getKMKeyDER();
					
					// Import goes ahead when either the signing pair or the KM pair is present.
					// Otherwise the failure alert is shown.
					if((mCertificateDER != null && mKeyDER != null) || (mKMCertificateDER != null && mKMKeyDER != null))
					{
						mObjectRemoveFlag = 1;
						
						// Files are written and imported only when no alert is pending.
						if(aSetAlertDialog == 0)
						{
							File baseDirectory = XCSTestImportCertificate.this.getFilesDir();
							
				    		int resultAddCert = 0;
				    		
				    		if(baseDirectory.canWrite())
				    		{
				    			// Parts are staged as files in a subdirectory of the app's private
				    			// files directory, because importCertificateWithDer takes paths.
				    			File fetchDirectory = new File(baseDirectory, "nortevia");
				        		boolean exists;
				        		
				        		exists = fetchDirectory.exists();
				        		
				        		if(!exists)
				        		{
				        			fetchDirectory.mkdir();
				        			Log.d("XecureSmart", "Directory does not exists. Make directory.");
				        		}
				        		
			        			File certFile = new File(fetchDirectory, "SignCert.der");
				        		File keyFile = new File(fetchDirectory, "SignPri.key");
				        		File KMCertFile = new File(fetchDirectory, "KmSignCert.der");
								File KMKeyFile = new File(fetchDirectory, "KmSignPri.der");
			        		
				        		FileOutputStream fOutCert = null;
				        		FileOutputStream fOutKey = null;
				        		FileOutputStream fOutKMCert = null;
				        		FileOutputStream fOutKMKey = null;
				        		try
				        		{
				        			// All four files are created even when a part is absent;
				        			// absent parts stay empty and their paths are passed as null
				        			// below.
				        			fOutCert = new FileOutputStream(certFile);
				        			fOutKey = new FileOutputStream(keyFile);
				        			fOutKMCert = new FileOutputStream(KMCertFile);
				        			fOutKMKey = new FileOutputStream(KMKeyFile);
				        			if(mCertificateDER != null)
				        				fOutCert.write(mCertificateDER);
				        			if(mKeyDER != null)
				        				fOutKey.write(mKeyDER);
				        			if(mKMCertificateDER != null)
				        				fOutKMCert.write(mKMCertificateDER);
				        			if(mKMKeyDER != null)
				        				fOutKMKey.write(mKMKeyDER);
				        			
				        			// Closing before the import ensures the bytes are on disk when
				        			// CertMgr reads the paths; closing again in the finally block
				        			// has no further effect.
				        			fOutCert.close();
				        			fOutKey.close();
				        			fOutKMCert.close();
				        			fOutKMKey.close();

				        			// CertMgr import Certificate
				        			resultAddCert = CertMgr.getInstance().importCertificateWithDer(
				        					101, 
				        					null, 
				        					mCertificateDER != null ? certFile.getAbsolutePath() : null, // certificatePath
				        					mKeyDER != null ? keyFile.getAbsolutePath() : null, // privateKeyPath
				        					mKMCertificateDER != null ? KMCertFile.getAbsolutePath() : null, // KmcertificatePath
				        					mKMKeyDER != null ? KMKeyFile.getAbsolutePath() : null, // KmprivateKeyPath
				        					1);

				        			// A zero result is treated as success below.
				        			Log.d("XecureSmart", "importCert result : " + resultAddCert);
				        		}
				        		finally
				        		{
				        			// Closes any stream an exception left open, then deletes the
				        			// staged files and directory, so the key material stays on
				        			// disk only for the import.
				        			closeStream(fOutCert);
				        			closeStream(fOutKey);
				        			closeStream(fOutKMCert);
				        			closeStream(fOutKMKey);
				        			
				        			certFile.delete();
				        			keyFile.delete();
				        			KMCertFile.delete();
				        			KMKeyFile.delete();
				        			fetchDirectory.delete();
				        		}
							}
				    		
				    		// Claims the alert guard before reporting the result.
				    		aSetAlertDialog = 1;
				    		
							if(resultAddCert == 0)
							{
								aErrorMessage = "인증서 가져오기에 성공하였습니다.";
							}
							else
							{
								aErrorMessage = "인증서 가져오기에 실패하였습니다.";
							}
							
							// Flag 3 is used when importCertificateWithDer succeeds and flag 2
							// when it fails, so the caller receives RESULT_OK only on success.
							mResultFlag = (resultAddCert == 0) ? 3 : 2;
							
							ShowAlertDialog(aErrorMessage, mResultFlag);
						}
					}
					else if(aSetAlertDialog == 0)
					{
						// Neither a complete signing pair nor a complete KM pair arrived, so the
						// flag-2 alert is shown.
						aSetAlertDialog = 1;
						
						aErrorMessage = "인증서 가져오기에 실패하였습니다.";
						
						mResultFlag = 2;
						
						ShowAlertDialog(aErrorMessage, mResultFlag);
					}
				}
				catch(Exception ex)
				{
					if(aSetAlertDialog == 0)
					{
						aSetAlertDialog = 1;
						
						aErrorMessage = "인증서 가져오기에 실패하였습니다.";
						
						mResultFlag = 2;
						
						ShowAlertDialog(aErrorMessage, mResultFlag);
					}
				}
			}
		});
	
		mImportCertificateThread.start();
	}

	/**
	 * Closes a stream only if it was opened; a close failure is just logged, so the rest of the
	 * finally block still runs.
	 */
	private static void closeStream(FileOutputStream aStream)
	{
		if(aStream == null)
			return;
		try
		{
			aStream.close();
		}
		catch(IOException e)
		{
			Log.d(TAG, "Fail to close file stream.");
		}
	}
}
