/*
 * Shows the secure keypad fields inside dialogs. Each button inflates its own dialog layout and
 * configures the XKEditText fields from the view type and keypad type that onCreate stored from
 * the intent. It then builds an AlertDialog whose positive button passes those fields to
 * showResult. showResult reads getData from each non-null field and writes the lines into the
 * activity's result text view.
 */
package com.nortevia.xecurekeypad.sample;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.xecurekeypad.XKEditText;

import kr.go.pelraro.nip.android.R;

public class XKSLocalDialogTest extends Activity {
	
	/**
	 * These are stored in onCreate because the dialogs are built later, on click, and read them
	 * then.
	 */
	private String mKeypadType = null;
	private int mKeypadViewType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView( R.layout.xks_local_dialog_test );

		Intent intent = getIntent();
		// A missing view type extra reads as 0, and a missing keypad type as null.
		mKeypadViewType = intent.getIntExtra( "KeypadViewType", 0 );
		mKeypadType = intent.getStringExtra( "KeypadType" );
		
		Button inputPwdBtn = (Button) findViewById(R.id.dialog_input_password_button);
		Button changePwdBtn = (Button) findViewById(R.id.dialog_change_password_button);
		
		inputPwdBtn.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View view ) {
				inputPassword();
			}
		});
		
		changePwdBtn.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick( View view ) {
				changePassword();
			}
		});
		
	}
	
	
	
	/**
	 * Unlike the other screens, setXKKeypadType is called only for "number". Any other value
	 * leaves the field's keypad type untouched.
	 */
	private void inputPassword() {
		
		LayoutInflater layoutInflate = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// Inflated with a null parent because the view is given to the dialog through setView.
		View view = layoutInflate.inflate( R.layout.xks_local_dialog_input_password, null );
		// Declared final so the positive-button listener can read the field after the dialog
		// closes.
		final XKEditText aPasswordXKEditText = (XKEditText) view.findViewById(R.id.password_xkedittext);
		
		aPasswordXKEditText.setXKViewType( mKeypadViewType );
		if( mKeypadType != null && mKeypadType.equals( "number" ) ) {
			aPasswordXKEditText.setXKKeypadType( 0 );
		}
		if( mKeypadViewType == 1 ) {
			aPasswordXKEditText.setSubTitle( getString( R.string.local_dialog_keypad_sample_password ) );
		} else if( mKeypadViewType == 0 ) {
			aPasswordXKEditText.setLayoutIdentifier( R.id.xk_keypad_root_layout );
		}
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setView( view );
		builder.setTitle( getString( R.string.local_dialog_keypad_sample_input_password ) );
		builder.setPositiveButton( getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				// Passing null as the second field makes showResult print only the single password
				// line.
				showResult( aPasswordXKEditText, null );
			}
		});
		
		AlertDialog alertDlg = builder.create();
		// Keeps the system soft keyboard hidden when the dialog window opens.
		alertDlg.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		alertDlg.show();
	}
	
	
	
	/**
	 * Works like inputPassword but uses two fields, so both receive every setting in the same
	 * order.
	 */
	private void changePassword() {
		
		LayoutInflater layoutInflate = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View view = layoutInflate.inflate( R.layout.xks_local_dialog_change_password, null );
		
		final XKEditText aPasswordXKEditText = (XKEditText) view.findViewById(R.id.password_xkedittext);
		final XKEditText aPasswordConfirmXKEditText = (XKEditText) view.findViewById(R.id.password_confirm_xkedittext);
		
		/*
		 * 만약 EditText와 XKEditText 두개의 입력필드값에 대한 입력값을 하나의 화면에서 처리하고 싶다면
		 * XKEditText 설치하기전에 설정하면 됩니다.
		 */
		aPasswordXKEditText.setViewIncludeEditText( view );
		aPasswordConfirmXKEditText.setViewIncludeEditText( view );
		
		aPasswordXKEditText.setXKViewType( mKeypadViewType );
		aPasswordConfirmXKEditText.setXKViewType( mKeypadViewType );
		// As in inputPassword, the keypad type is set only for "number" and left untouched
		// otherwise.
		if( mKeypadType != null && mKeypadType.equals( "number" ) ) {
			aPasswordXKEditText.setXKKeypadType( 0 );
			aPasswordConfirmXKEditText.setXKKeypadType( 0 );
		}
		if( mKeypadViewType == 1 ) {
			aPasswordXKEditText.setSubTitle( getString( R.string.local_dialog_keypad_sample_password ) );
			aPasswordConfirmXKEditText.setSubTitle( getString( R.string.local_dialog_keypad_sample_password_confirm ) );
		} else if( mKeypadViewType == 0 ) {
			aPasswordXKEditText.setLayoutIdentifier( R.id.xk_keypad_root_layout );
			aPasswordConfirmXKEditText.setLayoutIdentifier( R.id.xk_keypad_root_layout );
		}
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		builder.setView( view );
		builder.setTitle( getString( R.string.local_dialog_keypad_sample_change_password ) );
		builder.setPositiveButton( getString(android.R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				// Passing both fields makes showResult print two lines.
				showResult( aPasswordXKEditText, aPasswordConfirmXKEditText );
			}
		});
		
		AlertDialog alertDlg = builder.create();
		alertDlg.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		alertDlg.show();
	}
	
	
	
	/**
	 * Example: with only the first field it shows "Password Input Text : " followed by its data.
	 * With both fields a newline and the confirm line follow. With both null the text view is
	 * cleared to "".
	 */
	private void showResult( XKEditText aPasswordXKEditText, XKEditText aPasswordConfirmXKEditText ) {
		String aResult = "";
		
		if( aPasswordXKEditText != null ) {
			String aPasswordInputText = aPasswordXKEditText.getData();
			aResult += "" + "Password Input Text : " + aPasswordInputText;
		}
		if( aPasswordConfirmXKEditText != null ) {
			String aPasswordConfirmInputText = aPasswordConfirmXKEditText.getData();
			aResult += "\n";
			aResult += "Password Confirm Input Text : " +aPasswordConfirmInputText;
		}
		
		// The lookup runs on the activity's own layout, not the dialog view, so the result stays
		// visible after the dialog is dismissed.
		TextView aResultTextView = (TextView) findViewById(R.id.result_textview);
		aResultTextView.setText( aResult );
		
	}
}
