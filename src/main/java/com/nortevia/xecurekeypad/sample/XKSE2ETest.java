/*
 * Runs a login demo that sends secure-keypad data to a server. onCreate configures the keypad
 * password field from the launching intent's extras. The login button handler checks both fields,
 * reads the field's session ID, token and indexed data on the UI thread, then posts them with the
 * user ID and password to the demo login page on a worker thread. The response headers named
 * result, code and msge are joined into one three-line message, which is shown back on the UI
 * thread. onActivityResult shows a toast when the keypad's request returns 200000.
 */
package com.nortevia.xecurekeypad.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import kr.go.pelraro.nip.android.R;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class XKSE2ETest extends Activity {

	TextView mInfoMessage = null;
	EditText mUserIDEditText;
	XKEditText mUserPWEditText;
	
	String mUserId = null;
	String mUserPw = null;

	String mResultCode = null;
	String mResultMessage = null;
	
	/**
	 * Both URLs take their host from the xkeypad.demo.server system property and fall back to the
	 * built-in demo host. mE2EURL is handed to the password field, and loginurl is the target of
	 * the POST.
	 */
	String mE2EURL = System.getProperty("xkeypad.demo.server", "http://keypad-demo.example:8087") + "/xecurekeypad/xkservice";
	String loginurl = System.getProperty("xkeypad.demo.server", "http://keypad-demo.example:8087") + "/xecurekeypad/demo/e2e_android_login.jsp";
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView( R.layout.xks_e2e_test );

		Intent intent = getIntent();
		// Missing extras give view type 0 and a null keypad type.
		int xkViewType = intent.getIntExtra( "KeypadViewType", 0 );
		String type = intent.getStringExtra( "KeypadType" );
		
		mInfoMessage = (TextView) findViewById(R.id.e2e_result_textview);
		mUserIDEditText = (EditText) findViewById( R.id.user_id_edittext );
		mUserPWEditText = (XKEditText) findViewById( R.id.user_password_edittext );
		
		/*
		 * set EditText param
		 */
		mUserIDEditText.setText( "demouser" );
		
		/*
		 * set XKEditText param
		 */
		mUserPWEditText.setXKViewType( xkViewType );
		mUserPWEditText.setE2EURL( mE2EURL );
		// The null check comes first so a missing extra does not throw. Any value other than
		// "number", including null, selects keypad type 1.
		if( type != null && type.equals( "number" ) ) {
			mUserPWEditText.setXKKeypadType( 0 );
		} else {
			mUserPWEditText.setXKKeypadType( 1 );
		}
		// View type 1 gets a subtitle and view type 0 gets the root layout id. Any other value
		// gets neither.
		if( xkViewType == 1 ) {
			mUserPWEditText.setSubTitle( getString( R.string.e2e_keypad_sample_password ) );
		} else if( xkViewType == 0 ) {
			mUserPWEditText.setLayoutIdentifier( R.id.xk_keypad_root_layout );
		
		}
	}
	
	public void mOnClick(View view) {
		// Only the login button is handled; clicks from any other view do nothing.
		if( view.getId() == R.id.login_button ) {
			
			mUserId = mUserIDEditText.getText().toString();
			mUserPw = mUserPWEditText.getText().toString();
			
			// Empty fields stop the handler before any network work starts, and the reason is
			// shown in the info text view.
			if( mUserId.equals("") ) {
				mInfoMessage.setText( "ID가 입력되지 않았습니다" );
				return;
			}
			if( mUserPw.equals("") ) {
				mInfoMessage.setText( "패스워드가 입력되지 않았습니다" );
				return;
			}
			
			HttpClient httpclient = new DefaultHttpClient();
			// These values are read here on the UI thread, and the worker Runnable below uses only
			// these captured copies.
			String xksessionid = mUserPWEditText.getE2ESessionID();
			String xksectoken = mUserPWEditText.getE2EToken();
			String xkindexed = mUserPWEditText.getDataE2E();
			
			new Thread(new Runnable() {
				public void run() {
					String message;
					try {
						
						// 보안키패드 설정값과 사용자 입력값을 포스트방식으로 넘김
						ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("userid", mUserId));
						nameValuePairs.add(new BasicNameValuePair("userpasswd", mUserPw));
						nameValuePairs.add(new BasicNameValuePair("xksessionid", xksessionid));
						nameValuePairs.add(new BasicNameValuePair("xksectoken", xksectoken));
						nameValuePairs.add(new BasicNameValuePair("xkindexed", xkindexed));
						
						HttpParams httpParameters = httpclient.getParams();
						// The connect timeout and the read timeout are both 5000 ms.
						HttpConnectionParams.setConnectionTimeout( httpParameters, 5000 );
						HttpConnectionParams.setSoTimeout( httpParameters, 5000 );
					
						HttpPost httppost = new HttpPost( loginurl );
						// The five pairs are form-encoded as UTF-8 in the request body.
						httppost.setEntity( new UrlEncodedFormEntity( nameValuePairs, "UTF-8" ) );
						
						HttpResponse response = httpclient.execute( httppost );
						Header []heads = response.getAllHeaders();
						
						String result = null;
						// Only header names are inspected and the body is never read. If a name
						// repeats, the last value wins. If the result header is absent, result
						// stays null and appears as "null" in the message.
						for (int i = 0; i < heads.length; i++) {
							if ( heads[i].getName().equals("result") ) {
								result  = heads[i].getValue();
							} else if ( heads[i].getName().equals("code") ) {
								mResultCode = heads[i].getValue();
							} else if ( heads[i].getName().equals("msge") ) {
								mResultMessage = heads[i].getValue();
							}
						}
						
						message = result + "\n" + mResultCode + "\n" + mResultMessage;
					} catch ( UnsupportedEncodingException e1 ) {
						message = "[UnsupportedEncodingException] Failed to Connect.";
					} catch ( ClientProtocolException e2 ) {
						message = "[ClientProtocolException] Failed to Connect";
					} catch ( IOException e3 ) {
						message = "[IOException] Failed to Connect";
					} catch (NullPointerException np) {
						message = "[NullPointerException] Failed to Connect";
						
					}
					final String shown = message;
					// The TextView must be updated on the UI thread, so the text is posted back
					// with runOnUiThread.
					runOnUiThread(new Runnable() {
						public void run() {
							mInfoMessage.setText( shown );
						}
					});
				}
			}).start();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The cancel branch is left empty on purpose, and only the keypad request code is checked.
		if( requestCode == XKConstants.XKKeypadRequestCode && resultCode == Activity.RESULT_CANCELED )
		{
			/*
			 * 가상키패드가 (백버튼) 취소되었을 때 처리할 부분.
			 */
		} else if ( requestCode == XKConstants.XKKeypadRequestCode && resultCode == 200000 ) {
			Toast.makeText( this, "인덱스 생성에 실패하였습니다.", Toast.LENGTH_SHORT ).show();
		}
	}
}
