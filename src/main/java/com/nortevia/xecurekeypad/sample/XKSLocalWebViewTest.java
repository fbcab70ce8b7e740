/*
 * A child screen for the local web view demo. It holds two password fields: the first uses view
 * type 0 with the web keypad root layout, and the second uses view type 1 with a subtitle. The
 * confirm button compares their getData outputs and returns 0 or -1 to XKSLocalWebView through the
 * launching intent, then finishes.
 */
package com.nortevia.xecurekeypad.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

import kr.go.pelraro.nip.android.R;

public class XKSLocalWebViewTest extends Activity {
	
	private XKEditText mPasswordXKEditText = null;
	private XKEditText mPasswordConfirmXKEditText = null;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

		setContentView( R.layout.xks_local_webview_test );
		
		mPasswordXKEditText = (XKEditText) findViewById(R.id.password_fullview_xkedittext);
		mPasswordConfirmXKEditText = (XKEditText) findViewById(R.id.password_confirm_normalview_xkedittext);
		// View type 0 is paired with setLayoutIdentifier below, and view type 1 with setSubTitle,
		// which matches the pattern of the other screens.
		mPasswordXKEditText.setXKViewType( 0 );
		
		mPasswordConfirmXKEditText.setXKViewType( 1 );

		mPasswordXKEditText.setXKKeypadType( 1 );
		mPasswordConfirmXKEditText.setXKKeypadType( 1 );
		mPasswordXKEditText.setLayoutIdentifier( R.id.xk_webkeypad_root_layout );
		mPasswordConfirmXKEditText.setSubTitle( getString( R.string.local_keypad_sample_password ) );
	}

	
	public void mOnClick( View view ) {
		if( view.getId() == R.id.confirm_button ) {
			String passwordEncryptText = mPasswordXKEditText.getData();
			String passwordConfirmEncryptText = mPasswordConfirmXKEditText.getData();
			
			int result = -1;
			// The result becomes 0 only when both outputs are equal and non-empty. For example, ""
			// and "" give -1, and two different strings also give -1.
			if( passwordEncryptText.equals( passwordConfirmEncryptText ) && !passwordEncryptText.equals( "" ) && !passwordConfirmEncryptText.equals( "" ) ) {
				result = 0;
			}
			
			// The incoming intent is reused as the result data, with the int added under the
			// shared key.
			Intent resultIntent = getIntent();
			resultIntent.putExtra( XKSLocalWebView.XKSLocalWebViewResultKey, result );
			// RESULT_OK is sent whether or not the inputs match, and the int extra carries the
			// outcome.
			setResult( Activity.RESULT_OK, resultIntent );
			finish();
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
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
