/*
 * A local demo that uses no server. onCreate configures two password fields identically from the
 * intent extras. The get-data button then shows the ID text and each field's getData output as
 * three lines. onActivityResult reacts only to the keypad request code.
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

import kr.go.pelraro.nip.android.R;

public class XKSLocalTest extends Activity {
	
	private EditText mIDEditText = null;
	private XKEditText mPasswordXKEditText = null;
	private XKEditText mPasswordConfirmXKEditText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView( R.layout.xks_local_test );

		Intent intent = getIntent();
		// Missing extras give view type 0 and a null keypad type.
		int xkViewType = intent.getIntExtra( "KeypadViewType", 0 );
		String type = intent.getStringExtra( "KeypadType" );
		
		mIDEditText = (EditText) findViewById( R.id.id_edittext );
		mPasswordXKEditText = (XKEditText)findViewById( R.id.password_xkedittext );
		mPasswordConfirmXKEditText = (XKEditText)findViewById( R.id.password_confirm_xkedittext );
		
		mPasswordXKEditText.setXKViewType( xkViewType );
		mPasswordConfirmXKEditText.setXKViewType( xkViewType );
		// Any value other than "number", including null, gives both fields keypad type 1.
		if( type != null && type.equals( "number" ) ) {
			mPasswordXKEditText.setXKKeypadType( 0 );
			mPasswordConfirmXKEditText.setXKKeypadType( 0 );
		} else {
			mPasswordXKEditText.setXKKeypadType( 1 );
			mPasswordConfirmXKEditText.setXKKeypadType( 1 );
		}
		// View type 1 sets subtitles and view type 0 sets the root layout id. Other values set
		// neither.
		if( xkViewType == 1 ) {
			mPasswordXKEditText.setSubTitle( getString( R.string.local_keypad_sample_password ) );
			mPasswordConfirmXKEditText.setSubTitle( getString( R.string.local_keypad_sample_password_confirm ) );
		} else if( xkViewType == 0 ) {
			mPasswordXKEditText.setLayoutIdentifier( R.id.xk_keypad_root_layout );
			mPasswordConfirmXKEditText.setLayoutIdentifier( R.id.xk_keypad_root_layout );
		}
		
	}

	
	
	public void mOnClick(View view) {
		// Example: for ID "abc" the first line reads "ID Input Text : abc", followed by the
		// password line and then the confirm line, with no trailing newline.
		if( view.getId() == R.id.get_data_button ) {
			String idText = mIDEditText.getText().toString();
			String passwordEncryptText = mPasswordXKEditText.getData();
			String passwordConfirmEncryptText = mPasswordConfirmXKEditText.getData();
			String aResult = "";
			aResult += "" + "ID Input Text : " + idText + "\n";
			aResult += "Password Input Text : " + passwordEncryptText + "\n";
			aResult += "Password Confirm Input Text : " + passwordConfirmEncryptText;
			
			TextView aResultTextView = (TextView) findViewById(R.id.result_textview);
			aResultTextView.setText( aResult );
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The cancel branch is left empty, and a 200000 result shows a short toast.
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
