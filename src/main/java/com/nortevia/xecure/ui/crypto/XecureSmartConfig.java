/*
 * Shows a settings screen that ties two toggle buttons to integer settings held by ConfigMgr and a
 * three-way radio group to the static storage flags in EnvironmentConfig. onCreate wires every
 * listener and then calls getConfigs, which copies the current values into the widgets. After
 * that, each user change is written straight back: the toggles through ConfigMgr setters, and the
 * radio group by setting the flags and calling EnvironmentConfig.save(). Two more buttons open the
 * PKCS#11 password change activity and a dialog that edits the external path kept by XCoreUtil.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.ConfigMgr;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreUtil;

import kr.go.pelraro.nip.android.R;

public class XecureSmartConfig extends Activity implements RadioGroup.OnCheckedChangeListener{
	
	/** Variable Declarations **/
	private ConfigMgr mConfigMgr;
	
	private ToggleButton mVerifyCertDestroyConfigBtn;
	private ToggleButton mConnectUsingProxyConfigBtn;
	private RadioGroup mMediaSelectorRadioGroup;
	
	public final static int mXecureSmartConfigID = 70300;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_config);

		/** Basic Config Manager Init **/
		mConfigMgr = new ConfigMgr();

		/** Set Toggle Buttons **/
		mVerifyCertDestroyConfigBtn = (ToggleButton) findViewById(R.id.verify_cert_destroy_config_btn);
		mConnectUsingProxyConfigBtn = (ToggleButton) findViewById(R.id.connect_using_proxy_config_btn);

		/** Radio Group Listener **/
		mMediaSelectorRadioGroup = (RadioGroup) findViewById(R.id.media_use_selector);
		mMediaSelectorRadioGroup.setOnCheckedChangeListener(this);
		
		addListenerToImgBtn();

		/** Change PKCS11 Password Activity **/
		findViewById(R.id.change_pkcs11_password_btn)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startPKCS11PasswordChangeActivity();
					}
				});
		
		findViewById(R.id.change_sdcard_path_btn)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						changeExternalPath();
					}
				});

		// Runs last, after the listeners exist. ToggleButton.setChecked does not fire the click
		// listeners, so the toggles are not written back. RadioGroup.check does fire
		// onCheckedChanged when the selection changes, so the first check rewrites the same flags
		// and calls EnvironmentConfig.save() once.
		getConfigs();
	}
	
	private void changeExternalPath() {
		final Dialog dialog = new Dialog(XecureSmartConfig.this);
		dialog.setContentView(R.layout.text_input_dialog);
		dialog.setTitle("SDCARD 경로를 입력하십시오");

		final TextView text = (TextView) dialog.findViewById(R.id.edittext);
		String path = XCoreUtil.getInstance().getExternalPath();
		// An empty stored path is shown as /sdcard; that default only fills the field and is kept
		// only if the user presses OK.
		if (path.length() == 0) path = "/sdcard";
		text.setText(path);

		dialog.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field text is stored exactly as entered, and getMediaList is called only
				// after the new path has been set.
				XCoreUtil.getInstance().setExternalPath(text.getText().toString());
				CertMgr.getInstance().getMediaList(100, 0, 1);
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes the dialog and leaves the stored path as it was.
				dialog.cancel();
			}
		});
		dialog.show();
	}

	/** Function for starting PKCS#11 password change Activity  **/
	private void startPKCS11PasswordChangeActivity() {
		Intent intent = new Intent(this, PKCS11PasswordChange.class);
		startActivityForResult(intent, 100000);
	}

	/** Function for defining button listeners **/
	private void addListenerToImgBtn() {
		mVerifyCertDestroyConfigBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onVerifyCertDestroyConfigBtnClick(v);
			}
		});
		
		mConnectUsingProxyConfigBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onConnectUsingProxyBtnClick(v);
			}
		});
	}
	
	/** Handlers for handling button touch events **/

	private void onVerifyCertDestroyConfigBtnClick(View v) {
		// Checked stores 1 and unchecked stores 0, the same encoding getConfigs reads back.
		mConfigMgr.setValidChkMode((((ToggleButton)v).isChecked())?1:0);
	}

	private void onConnectUsingProxyBtnClick(View v) {
		mConfigMgr.setProxyUsage((((ToggleButton)v).isChecked())?1:0);
	}


	/** Initial Config Getter **/
	private void getConfigs() {
		// Only a stored value of 1 shows as checked; 0 or any other value shows as unchecked.
		mVerifyCertDestroyConfigBtn.setChecked((mConfigMgr.getValidChkMode() == 1));
		mConnectUsingProxyConfigBtn.setChecked((mConfigMgr.getProxyUsage() == 1));
	
		// The flags are tested in this order, so if more than one is set the SD-card-only button
		// wins; if none is set, no button is checked.
		if (EnvironmentConfig.mSDCardOnlyUse) {
			mMediaSelectorRadioGroup.check(R.id.select_sdcard);
		} else if (EnvironmentConfig.mAppDataOnlyUse) {
			mMediaSelectorRadioGroup.check(R.id.select_appdata);
		} else if (EnvironmentConfig.mSDCardAppDataUse) {
			mMediaSelectorRadioGroup.check(R.id.select_appdata_sdcard);
		}
	}
	
	/** The Listener which handles Radio Buttons **/
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each branch sets exactly one of the three flags, which keeps them exclusive; an id
		// outside the three leaves the flags unchanged, though save() still runs.
		if (group == mMediaSelectorRadioGroup) {
			if (checkedId == R.id.select_sdcard) {
				EnvironmentConfig.mSDCardOnlyUse = true;
				EnvironmentConfig.mAppDataOnlyUse = false;
				EnvironmentConfig.mSDCardAppDataUse = false;
			} else if (checkedId == R.id.select_appdata) {
				EnvironmentConfig.mAppDataOnlyUse = true;
				EnvironmentConfig.mSDCardOnlyUse = false;
				EnvironmentConfig.mSDCardAppDataUse = false;
			} else if (checkedId == R.id.select_appdata_sdcard) {
				EnvironmentConfig.mSDCardAppDataUse = true;
				EnvironmentConfig.mAppDataOnlyUse = false;
				EnvironmentConfig.mSDCardOnlyUse = false;
			}
			EnvironmentConfig.save();
		}
	}
	
}
