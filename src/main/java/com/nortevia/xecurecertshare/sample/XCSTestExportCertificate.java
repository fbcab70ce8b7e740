/*
 * Shows a 12-character authentication code fetched from a server and then uploads the certificate
 * and key data passed in by the launching screen, along with its password. onCreate reads the DER
 * bytes and password from the intent and loads a server page into a WebView. It then starts a
 * worker thread that opens the server connection on a second thread, polls the shared
 * mConnectServerResultFlag and fetches the code. The button starts a third thread that wraps the
 * DER data in an XCSCertificate and exports it through the same XCSMobileUpload. Worker threads
 * reach the UI through mViewControlHandler, and the outcome alert's OK button, like the back key,
 * ends in moveBackScreenIntent.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.nortevia.xecurecertshare.client.XCSCertificate;
import com.nortevia.xecurecertshare.client.XCSMobileUpload;
import com.nortevia.xecurecertshare.util.XCSError;

import kr.go.pelraro.nip.android.R;
import kr.go.pelraro.nip.android.StaticClass;

public class XCSTestExportCertificate extends Activity{

	/**
	 * Three four-character pieces of the code, filled by settingAuthcode and shown in three
	 * read-only fields.
	 */
	private String mAuthenticationcode1; // 인증번호 1
	private String mAuthenticationcode2; // 인증번호 2
	private String mAuthenticationcode3; // 인증번호 3

	private String mURL = ""; // 접속URL

	private XCSCertificate mXCSCertificate = null; // XecureCertShare API
	private XCSMobileUpload mXCSMobileUpload = null; // XecureCertShare API

	/**
	 * Intent extra key under which the caller passes the signing password as a byte array, read in
	 * onCreate.
	 */
	public static final String mPasswordKey = "sign_cert_password_password_key"; // 서명 비밀번호

	private String mPassword = ""; // 비밀번호

	// 내보내기 시 사용될 인증번호
	private String mAuthenticationcode = null; // 인증번호
	/**
	 * getAuthenticationCode rejects any code of another length, so settingAuthcode always receives
	 * exactly three groups of four.
	 */
	private final int mAuthenticationcodeLength = 12; // 인증번호 길이(12자리)

	// Thread 생성,삭제
	private Thread mExportAuthenticationCodeThread; // 인증서 내보내기 시 필요한
	                                                // 인증번호 가져오기 쓰레드
	private Thread mConnectServerThread; // 서버 접속 쓰레드
	private Thread mExportCertificateThread; // 클라이언트 인증서 내보내기 쓰레드

	// 프로그레스 관련 변수
	private ProgressDialog mProgressDialog;  // 프로그레스바

	// 함수 리턴값 확인 변수
	private int mConnectServerResultFlag = 0; // 서버연결 리턴값 확인 변수

	/**
	 * Outcome handed to ShowAlertDialog and then to moveBackScreenIntent, taken from the constants
	 * below.
	 */
	private int mResultFlag; // 결과값 변수

	// UI Handler
	Handler mViewControlHandler;

	// 가져온 인증서 확인 임시 변수
	private String aCertificateDERString = null; // 클라이언트 인증서 앞 쪽 확인
	private String aKeyDERString = null; // 클라이언트 키 앞 쪽 확인
	private String aKMCertificateDERString = null; // 키관리자 인증서 앞 쪽 확인
	private String aKMKeyDERString = null; // 키관리자 키 앞 쪽 확인

	/**
	 * Raw DER bytes from the launching intent, passed unchanged to XCSCertificate.initialize and
	 * cleared in moveBackScreenIntent.
	 */
	private byte[] mCertificateDER = null; // 클라이언트 인증서
	private byte[] mKeyDER = null; // 클라이언트 키
	private byte[] mKMCertificateDER = null; // 키관리자 인증서
	private byte[] mKMKeyDER = null; // 키관리자 키

	// 인증번호 및 인증서 내보내기 에러 변수
	private int aSetAlertDialog = 0; // 알럿 다이얼로그 값
	/**
	 * Set to 1 once an XCSCertificate exists, so moveBackScreenIntent releases it only when
	 * created; mConnectServerResultFlag does the same for XCSMobileUpload.
	 */
	private int mObjectRemoveFlag = 0;  // 객체 삭제 유무 FLAG
	
	// 함수 내보내기 결과값 
	private final int mGetEnticateCodeFail = 1;     // 인증번호 가져오기 실패
	private final int mExportCertificateFail = 2;   // 인증서 내보내기 실패
	private final int mExportCertificateSuccess = 3; // 인증서 내보내기 성공
	
	// 메세지
	private String aAlerMessage = "";    // 알럿 다이얼로그 메세지
	private String aErrorMessage = "";   // 에러 메세지
	private String aProgressDialogMessage = "";  // 프로그레스 바 메세지
	
	/**
	 * Context for building the alert inside a Runnable, where this would refer to the Runnable.
	 */
	final Context mExportCertificateActivity = this;

	/**
	 * Password bytes; turned into a String with the platform default charset at export time.
	 */
	private byte[] aPassword = null;

	EditText mAuthenticationcodeView; // 인증번호 표시 필드

	// XecureCertShare Error
	XCSError mError;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.testexportcertificate);		

		Button aReportBtn = (Button) findViewById(R.id.ExportCertificatebutton);

		mError = new XCSError(); // 에러코드 Class 초기화

		printScreenWebView();

		// getByteArrayExtra returns null for a missing extra; a null password then makes new
		// String throw in the export thread, which reports an export failure.
		Intent passedIntent = getIntent();
		aPassword = passedIntent.getByteArrayExtra(mPasswordKey);
		mCertificateDER = passedIntent.getByteArrayExtra("Cert");
		mKeyDER = passedIntent.getByteArrayExtra("Key");
		mKMCertificateDER = passedIntent.getByteArrayExtra("KMCert");
		mKMKeyDER = passedIntent.getByteArrayExtra("KMKey");
		

		// Runs before the button can be used; it also creates mViewControlHandler on the UI
		// thread, which every later post relies on.
		getAuthenticationCode();// 접속하여 인증번호는 가져오는 과정

		// 인증서 내보내기 버튼 클릭 이벤트
		aReportBtn.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				exportCertificate(); // 인증서 내보내기 과정
			}
		});
	}

	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/* 서버에서 XCSExportCertificate.html 파일을 가져오는 함수 */
	private void printScreenWebView()
	{
		WebView webView = (WebView) findViewById(R.id.ExportCertificate_WebView);
		webView.getSettings().setJavaScriptEnabled(true);
		// DEV_MODE picks the base server URL, the same switch connectServerThread uses.
		if (StaticClass.DEV_MODE == true)
		{
			webView.loadUrl(StaticClass.DEV_SERVER_URL + "/m_nip/xcs/XCSExportCertificate.html");
		}
		else
		{
			webView.loadUrl(StaticClass.REAL_SERVER_URL + "/m_nip/xcs/XCSExportCertificate.html");
		}
		webView.setWebViewClient(new WebViewClientClass());
	}
     
	@Override
	public void onBackPressed()
	{
		// Result flag 0 maps to RESULT_CANCELED in moveBackScreenIntent.
		moveBackScreenIntent(0);
	}
	
	/* 주요 객체 제거 및 종료 */
	private void moveBackScreenIntent(int pResultFlag)
	{
		// XCSMobileUpload Object 해지
		if(mConnectServerResultFlag == 1)
			mXCSMobileUpload.releaseObject();
		
		// XCSCertificate Object 해지
		if(mObjectRemoveFlag == 1)
			mXCSCertificate.releaseObject();
		
		// Thread 해지 

		if(mExportAuthenticationCodeThread != null)
			if(mExportAuthenticationCodeThread.isAlive())
				mExportAuthenticationCodeThread.interrupt();

		// Interrupting stops a thread only if it is sleeping or waiting, such as the code fetcher
		// during its retry pauses.
		if(mConnectServerThread != null)
			if(mConnectServerThread.isAlive())
				mConnectServerThread.interrupt();
		
		if(mExportCertificateThread != null)
			if(mExportCertificateThread.isAlive())
				mExportCertificateThread.interrupt();
			
		// Drops references to the API objects and key material before the activity finishes.
		mXCSMobileUpload = null;
		mXCSCertificate = null;
		mCertificateDER = null;
		mKeyDER = null;
		mKMCertificateDER = null;
		mKMKeyDER = null;
		System.gc();
		Intent passedIntent = getIntent();

		// Flag 1 (code failure) gives 100000, 2 (export failure) gives 11000, 3 (success) gives
		// RESULT_OK, 0 (back key) gives RESULT_CANCELED.
		if(pResultFlag == 1) 
			setResult(100000);
		else if(pResultFlag == 2)
			setResult(11000);
		else if(pResultFlag == 3)	
			setResult(RESULT_OK, passedIntent);
		else if(pResultFlag == 0)
			setResult(RESULT_CANCELED, passedIntent);
		
		finish();
	}

	/* 인증번호를 4자리씩 세트에 셋팅하는 함수 */
	private void settingAuthcode(String pAuthenticationcode)
	{
		// Example: "ABCD1234EFGH" gives "ABCD", "1234" and "EFGH"; characters past a last full
		// group of four are dropped.
		String aTempAuthCode = "";
		int aAutorationCodeTermCount = 0;

		// 4글자씩 EditText의 3개의 부분에 입력하는 부분
		for (int i = 1; i <= pAuthenticationcode.length(); i++)
		{
			aTempAuthCode += pAuthenticationcode.charAt(i - 1);

			// Each time four characters have been collected, the buffer goes to the next piece and
			// is cleared.
			if ((i % 4 == 0) && (i != 0))
			{

				if (aAutorationCodeTermCount == 0)
					mAuthenticationcode1 = aTempAuthCode;

				if (aAutorationCodeTermCount == 1)
					mAuthenticationcode2 = aTempAuthCode;

				if (aAutorationCodeTermCount == 2)
					mAuthenticationcode3 = aTempAuthCode;

				aAutorationCodeTermCount++;
				aTempAuthCode = "";
			}
		}
	}

	private void printScreenAuthCode()
	{
		// Called from the worker thread, so the view updates are posted to the UI thread's
		// handler.
		mViewControlHandler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					// 사용자 인증값 설정
					mAuthenticationcodeView = (EditText) findViewById(R.id.GetAuthenticationcode_Export1);
					mAuthenticationcodeView.setFocusable(false);
					mAuthenticationcodeView.setClickable(false);
					mAuthenticationcodeView.setTextSize(24);
					mAuthenticationcodeView.setText(mAuthenticationcode1);

					mAuthenticationcodeView = (EditText) findViewById(R.id.GetAuthenticationcode_Export2);
					mAuthenticationcodeView.setFocusable(false);
					mAuthenticationcodeView.setClickable(false);
					mAuthenticationcodeView.setTextSize(24);
					mAuthenticationcodeView.setText(mAuthenticationcode2);

					mAuthenticationcodeView = (EditText) findViewById(R.id.GetAuthenticationcode_Export3);
					mAuthenticationcodeView.setFocusable(false);
					mAuthenticationcodeView.setClickable(false);
					mAuthenticationcodeView.setTextSize(24);
					mAuthenticationcodeView.setText(mAuthenticationcode3);
				}
				 catch (NullPointerException e)
		          {
				    // Reached when the layout lacks one of the fields; the code is simply not
				    // shown.
				    Log.d("XecureCertShare", "Fail to print screen authentication code. EditText is null."); 
		          }
			}
		});
	}

	/* 프로그레스바 설정 */
	private void ShowProgressDialog(String pMessage)
	{
		// Must first run on the UI thread so posted Runnables execute there; later calls only
		// replace the handler.
		mViewControlHandler = new Handler();
		if (mProgressDialog == null)
		{
			// Indeterminate and not cancelable, so the user waits for the code fetch to finish.
			mProgressDialog = ProgressDialog.show(this, "Waiting", pMessage, true, false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}

	/* 에러 메세지 알림창 Show */
	private void ShowAlertDialog(String pErrorMessage, final int pResultFlag)
	{
		if (mProgressDialog != null)
			mProgressDialog.dismiss();

		aAlerMessage = pErrorMessage;
		
		//인증서 내보내기 성공 메세지가 아닐 경우
		if(pResultFlag != mExportCertificateSuccess){
			// Adds the library's last error code to failure messages; the success message is shown
			// as is.
			aAlerMessage += "\n";
			aAlerMessage += "Result : " + mError.getLastErrorCode();
		}

		// UI Thread 접근

		mViewControlHandler.post(new Runnable()
		{
			// Skips the dialog if the activity is already finishing, e.g. after the back key.
			public void run()
			{
				// 뒤로가기로 이미 종료된 화면에는 알림창을 띄우지 않음
				if (isFinishing())
					return;

				try
				{
					new AlertDialog.Builder(mExportCertificateActivity)
					.setCancelable(false)
					.setMessage(aAlerMessage)
					.setPositiveButton("확인", new DialogInterface.OnClickListener()
				      {
					      public void onClick(DialogInterface dialog, int which)
					      {
					    	  // Only leaves the screen once the user confirms, passing the outcome
					    	  // on as the activity result.
					    	  moveBackScreenIntent(pResultFlag);
					      }
				      }).show();
				}
				// NullPointException 발생 시
				catch (NullPointerException e)
				{
					Log.d("XecureCertShare", "Exception in alert dialog progress.");
				}

			}
		});
	}

	/* 인증번호 가져오기 함수 */
	protected void getAuthenticationCode()
	{
		// 프로그래스 바 설정
		aProgressDialogMessage = "인증번호를 가져오는 중 입니다.";
		ShowProgressDialog(aProgressDialogMessage);

		mExportAuthenticationCodeThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// connectServerThread returns as soon as its thread starts, so the flag is
					// checked after a 500 ms pause and then polled.
					connectServerThread(); // 서버에 접속하는 메소드

					// 안전장치
					Thread.sleep(500);

					// 접속 실패 시
					if (mConnectServerResultFlag != 1)
					{
						// Up to four checks, each followed by a one-second wait; if the connection
						// has not come up by the fourth wait, the failure alert is shown.
						int aCount = 0;
						for (int aTryCount = 0; aTryCount <= 3; aTryCount++)
						{
							if (mConnectServerResultFlag == 1)
							{
								mAuthenticationcode = mXCSMobileUpload.getAuthenticateCode();
								break;
							}
							else
							{
								if (aCount <= 3)
									Thread.sleep(1000); // 1000ms 시간동안 Thread를
								                        // 정지한 뒤 다시 실행

								if (aCount == 3 && aSetAlertDialog == 0)
								{
									// aSetAlertDialog acts as a guard so only the first failure
									// opens an alert.
									aSetAlertDialog = 1;
									aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
									mResultFlag = mGetEnticateCodeFail;
									ShowAlertDialog(aErrorMessage, mResultFlag);
									aCount = 0;
								}
								aCount++;
							}
						}
					}
					// 접속 성공 시
					else
					{
						// Connection was ready after the first pause, so the code is fetched at
						// once.
						mAuthenticationcode = mXCSMobileUpload.getAuthenticateCode();
					}
				}
				catch (Exception e)
				{
					// Catches exceptions from the connection, the fetch and interrupted sleeps.
					if (aSetAlertDialog == 0)
					{
						aSetAlertDialog = 1;
						aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
						mResultFlag = mGetEnticateCodeFail;
						ShowAlertDialog(aErrorMessage, mResultFlag);
					}
				}

				// Still 0 only if no failure alert has been raised above.
				if (aSetAlertDialog == 0)
				{
					aSetAlertDialog = 1;

					if (mProgressDialog != null)
						mProgressDialog.dismiss();

					// 에러체크
					if (mAuthenticationcode == null)
					{
						aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
						mResultFlag = mGetEnticateCodeFail;
						ShowAlertDialog(aErrorMessage, mResultFlag);
					}
					else
					{
						// A missing or wrong-length code is reported the same way as a failed
						// connection.
						if (mAuthenticationcode.length() != mAuthenticationcodeLength)
						{
							aErrorMessage = "인증번호 가져오기에 실패하였습니다.";
							mResultFlag = mGetEnticateCodeFail;
							ShowAlertDialog(aErrorMessage, mResultFlag);
						}
						else
						{
							settingAuthcode(mAuthenticationcode);// 인증번호 설정
							printScreenAuthCode();
							// Cleared again so the export thread's success alert can still be
							// shown.
							aSetAlertDialog = 0;
						}
					}
				}
			}
		});
		mExportAuthenticationCodeThread.start();
	}

	/* 서버 접속 함수 */
	protected void connectServerThread()
	{
		// mConnectServerResultFlag becomes 1 only if the XCSMobileUpload constructor returns
		// normally; on an exception it stays 0 and the poller times out.
		mConnectServerThread = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					/* XecureCertShare Server Setting */
					if(StaticClass.DEV_MODE == true)
						mURL = StaticClass.DEV_SERVER_URL + "/m_nip";
					else
						mURL = StaticClass.REAL_SERVER_URL + "/m_nip";

					mXCSMobileUpload = new XCSMobileUpload(mURL);
					
					mConnectServerResultFlag = 1; //접속 완료
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		mConnectServerThread.start();
	}

	/* 인증서 내보내기 함수 */
	protected void exportCertificate()
	{
		// 프로그레스 바 설정
		aProgressDialogMessage = "인증서를 내보내는 중입니다.";
		// Unlike the code-fetch dialog, this one can be cancelled by the back key.
		mProgressDialog = ProgressDialog.show(this, "Waiting", aProgressDialogMessage, true, true);

		mExportCertificateThread = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{					 
						// 메모리 할당
						mXCSCertificate = new XCSCertificate();
						
						// 클라이언트 인증서 정보
						mXCSCertificate.initialize(mCertificateDER, mKeyDER, mKMCertificateDER, mKMKeyDER);
						
						// Records that the certificate object exists so it gets released on exit.
						if(mXCSCertificate!=null)
							mObjectRemoveFlag = 1;
						
						String str = new String(aPassword);
						
						mPassword = str;
						
						// A non-zero return means failure; a button press before the connection
						// exists throws instead and reaches the Throwable handler.
						if (mXCSMobileUpload.exportCertificate(mPassword, mXCSCertificate)!= 0)
						{
							aSetAlertDialog = 1;
							aErrorMessage = "인증서 내보내기에 실패하였습니다.";
							mResultFlag = mExportCertificateFail;
							ShowAlertDialog(aErrorMessage, mResultFlag);
						}
						else
						{
							// The success alert appears only if no alert is already pending.
							if (aSetAlertDialog == 0)
							{
								aSetAlertDialog = 1;
								aErrorMessage = mXCSCertificate.getSubjectRDN() + "\n내보내기에 성공하였습니다.\n이제 PC에서 인증서 가져오기 동작을 수행해 주세요.";
								mResultFlag = mExportCertificateSuccess;
								ShowAlertDialog(aErrorMessage, mResultFlag);
							}
						}
					}
					catch (Throwable e)
					{
						// Catching Throwable also turns errors from the native or library code
						// into the export-failure alert.
						aSetAlertDialog = 1;
						aErrorMessage = "인증서 내보내기에 실패하였습니다.";
						mResultFlag = mExportCertificateFail;
						ShowAlertDialog(aErrorMessage, mResultFlag);
					}
				}
			});
		mExportCertificateThread.start();
	}

	/* 외부 웹 화면 설정 */
	private class WebViewClientClass extends WebViewClient
	{
		/**
		 * Opens every link inside this WebView and returns true so no external browser handles it.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			view.loadUrl(url);
			return true;
		}
	}
}
