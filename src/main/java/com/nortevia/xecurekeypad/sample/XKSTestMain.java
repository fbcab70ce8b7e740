/*
 * Launcher screen for the keypad samples. It records a keypad type string and a view-type flag
 * from two radio groups, then starts one of five test activities with both values as extras.
 * Pressing back asks for confirmation before releasing the native library and ending the process.
 */
package com.nortevia.xecurekeypad.sample;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.nortevia.xecurekeypad.XKCoreWrapperToJni;

import kr.go.pelraro.nip.android.R;

public class XKSTestMain extends Activity implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Passed to each test activity as the "KeypadType" extra; only "qwertysmart" or "number" are
	 * ever assigned here.
	 */
	private String mKeypadType = null;
	/**
	 * Passed as the "KeypadViewType" extra; onCheckedChanged stores 1 for full and 0 for normal.
	 */
	private int mKeypadViewType = 0;

	private EditText mXKDomainEditText;
	private RadioGroup mXKpadTypeSelect;
	private RadioGroup mXKpadViewTypeSelect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which is why this precedes the
		// layout inflation below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.xks_test_main);

		mXKDomainEditText = (EditText) this.findViewById(R.id.domain_edittext);
		// The server base comes from the "xkeypad.server" system property, falling back to the
		// literal default, with the service path appended.
		mXKDomainEditText
				.setText(System.getProperty("xkeypad.server", "http://keypad-server.example:8087") + "/xecurekeypad/xkservice");

		mXKpadTypeSelect = (RadioGroup) findViewById(R.id.keypadTypeSelector);
		mXKpadTypeSelect.setOnCheckedChangeListener(this);
		// Initial value used until the listener fires; it is set in code rather than read from the
		// group's checked button.
		mKeypadType = "qwertysmart";

		mXKpadViewTypeSelect = (RadioGroup) findViewById(R.id.keypadViewTypeSelector);
		mXKpadViewTypeSelect.setOnCheckedChangeListener(this);
		// 1 = full mode
		mKeypadViewType = 1;

	}

	/**
	 * Every branch sends the same two extras with request code 0 and differs only in the target
	 * activity; view ids not listed here do nothing.
	 */
	public void mOnClick(View v) {
		Intent mIntent = null;

		switch (v.getId()) {
		case R.id.local_button:
			mIntent = new Intent(XKSTestMain.this, XKSLocalTest.class);
			mIntent.putExtra("KeypadType", mKeypadType);
			mIntent.putExtra("KeypadViewType", mKeypadViewType);
			startActivityForResult(mIntent, 0);
			break;
		case R.id.local_dialog_button:
			mIntent = new Intent(XKSTestMain.this, XKSLocalDialogTest.class);
			mIntent.putExtra("KeypadType", mKeypadType);
			mIntent.putExtra("KeypadViewType", mKeypadViewType);
			startActivityForResult(mIntent, 0);
			break;
		case R.id.e2e_button:
			mIntent = new Intent(XKSTestMain.this, XKSE2ETest.class);
			mIntent.putExtra("KeypadType", mKeypadType);
			mIntent.putExtra("KeypadViewType", mKeypadViewType);
			startActivityForResult(mIntent, 0);
			break;
		case R.id.local_webview_button:
			mIntent = new Intent(XKSTestMain.this, XKSLocalWebView.class);
			mIntent.putExtra("KeypadType", mKeypadType);
			mIntent.putExtra("KeypadViewType", mKeypadViewType);
			startActivityForResult(mIntent, 0);
			break;
		case R.id.e2e_webview_button:
			mIntent = new Intent(XKSTestMain.this, XKSE2EWebViewTest.class);
			mIntent.putExtra("KeypadType", mKeypadType);
			mIntent.putExtra("KeypadViewType", mKeypadViewType);
			startActivityForResult(mIntent, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Only the positive button exits; the negative button has no listener, so the dialog just
	 * closes.
	 */
	public void onBackPressed() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.demo_select_exit_confirm))
				.setPositiveButton(getString(R.string.demo_select_exit_yes),
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								destroy_2();
							}
						})
				.setNegativeButton(getString(R.string.demo_select_exit_no),
						null).show();
	}

	private void destroy_2() {
		Log.d("XecureKeyPad", " Destroy ___________________________");
		// The native library is released first because killProcess ends the process and nothing
		// after it runs.
		XKCoreWrapperToJni.releaseLibrary();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * The group is matched by reference against the two stored RadioGroups, and an unrecognised
	 * checked id leaves the previous value in place.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == mXKpadTypeSelect) {
			switch (checkedId) {
			case R.id.keypadType_qwerty:
				mKeypadType = "qwertysmart";
				break;
			case R.id.keypadType_number:
				mKeypadType = "number";
				break;
			default:
			}
		} else if (group == mXKpadViewTypeSelect) {
			// 1 = full mode, 0 = normal mode
			switch (checkedId) {
			case R.id.keypadViewType_full:
				mKeypadViewType = 1;
				break;
			case R.id.keypadViewType_normal:
				mKeypadViewType = 0;
				break;
			default:
			}
		}
	}

}
