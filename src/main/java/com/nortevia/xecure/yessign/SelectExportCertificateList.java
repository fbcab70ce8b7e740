/*
 * Lists the user certificates on one storage medium so the user can pick one to export, then
 * passes the pick to a password window and reports that window's outcome back to the caller.
 * onCreate reads the call mode and chooses the medium from the environment flags. When both media
 * are enabled, a spinner switches between SD card and app data and reloads the list. A tap
 * rebuilds the certificate list for the current medium and indexes it by the tapped position, so
 * that list must keep the displayed rows' order.
 */
package com.nortevia.xecure.yessign;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import kr.go.pelraro.nip.android.R;

public class SelectExportCertificateList extends ListActivity {
	/**
	 * Static, so the value read in onCreate is shared by every instance; onListItemClick adds a
	 * call_mode_key only for 0 or 2.
	 */
	public static int mCallMode = -1;

	public static final int mExportCertificateID = 72800;

	public static final int MEDIA_SDCARD = 0;
	public static final int MEDIA_APPDATA = 1;

	/**
	 * Medium codes used here are 101 for SD card and 1401 for app data; getMediaList receives the
	 * code minus one.
	 */
	private int mMediaID = XecureSmart.mDefaultMediaID;

	public SelectExportCertificateList() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_user);
		// Defaults to -1 when the extra is absent, in which case no call_mode_key is sent to the
		// password window.
		mCallMode = getIntent().getIntExtra("ChoiceAction", -1);

		// The SD-card-only flag is checked first, so it wins if both single-medium flags are set;
		// with neither set the default medium stays.
		if (EnvironmentConfig.mSDCardOnlyUse) {
			mMediaID = 101;
		} else if (EnvironmentConfig.mAppDataOnlyUse) {
			mMediaID = 1401;
		}

		setSpinner();

		// With both media enabled the list is not filled here; loading is left to the spinner's
		// selection listener.
		if (!EnvironmentConfig.mSDCardAppDataUse) {
			setUserCertItems(mMediaID);
			// only one media is available, so hide the media selection area
			View media_and_copy_view = findViewById(R.id.media_and_copy_layout);
			// Zero-size LinearLayout params plus INVISIBLE make the area take no space as well as
			// not show.
			media_and_copy_view.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			media_and_copy_view.setVisibility(View.INVISIBLE);
		}
	}

	private void setSpinner() {
		// In single-medium mode the spinner is collapsed and no listener is attached.
		if (EnvironmentConfig.mSDCardOnlyUse || EnvironmentConfig.mAppDataOnlyUse) {
			View media_select_view = findViewById(R.id.select_media);
			media_select_view.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			media_select_view.setVisibility(View.INVISIBLE);
			return;
		}

		Spinner select_media = (Spinner) findViewById(R.id.select_media);
		ArrayList<HashMap<String, Object>> driverList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> sdcard = new HashMap<String, Object>();
		sdcard.put("image", R.drawable.sdcard);
		sdcard.put("text", "SDCard");
		driverList.add(sdcard);
		HashMap<String, Object> appdata = new HashMap<String, Object>();
		appdata.put("image", R.drawable.icon);
		appdata.put("text", "앱데이터");
		driverList.add(appdata);
		ImageTextSpinnerAdapter adapter = new ImageTextSpinnerAdapter(SelectExportCertificateList.this, driverList);
		select_media.setAdapter(adapter);
		final Context aContext = this;
		select_media.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Positions follow the order entries were added to driverList: 0 gives 101 and 1
				// gives 1401; any other position keeps mMediaID but still reloads.
				switch (position) {
				case MEDIA_SDCARD:
					mMediaID = 101;
					break;
				case MEDIA_APPDATA:
					mMediaID = 1401;
					break;
				}
				((SelectExportCertificateList) aContext).setUserCertItems(mMediaID);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void setUserCertItems(int mediaID) {
		ArrayList<XDetailData> certDataList = new ArrayList<XDetailData>();
		CertMgr certMgr = CertMgr.getInstance();

		int month = 1, day = 1;
		// For SD card, 101 becomes getMediaList(100, 1, 1); the tab- and newline-separated result
		// is read as integer tree flags, and a non-numeric token throws NumberFormatException.
		String mediaList = certMgr.getMediaList(mediaID - 1, month, day);
		StringTokenizer stMedia = new StringTokenizer(mediaList, "\t\n");
		while (stMedia.hasMoreTokens()) {
			int treeFlag = Integer.parseInt(stMedia.nextToken());
			int reserved1 = 2;
			int reserved2 = 0;
			int reserved3 = 5;
			String reserved4 = "";
			String path = null;

			String certTree = certMgr.getCertTree(treeFlag, reserved1, reserved2, reserved3, reserved4, path);
			// Rows from each tree are appended in token order, which fixes the list positions.
			certDataList.addAll(XDetailDataParser.parse(certTree, 3, treeFlag));
		}
		setListAdapter(new XDetailDataRowAdapter(this, certDataList));

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ArrayList<XDetailData> certDataList = new ArrayList<XDetailData>();

		super.onListItemClick(l, v, position, id);

		// The list is rebuilt with reserved3 0 and parse mode 0 instead of 5 and 3, so a tapped
		// position maps correctly only if both parses give the same rows in the same order.
		int mediaID = mMediaID;
		CertMgr certMgr = CertMgr.getInstance();

		int month = 1, day = 1;
		String mediaList = certMgr.getMediaList(mediaID - 1, month, day);
		StringTokenizer stMedia = new StringTokenizer(mediaList, "\t\n");
		while (stMedia.hasMoreTokens()) {
			int treeFlag = Integer.parseInt(stMedia.nextToken());
			int reserved1 = 2;
			int reserved2 = 0;
			int reserved3 = 0;
			String reserved4 = "";
			String path = null;

			String certTree = certMgr.getCertTree(treeFlag, reserved1, reserved2, reserved3, reserved4, path);
			certDataList.addAll(XDetailDataParser.parse(certTree, 0, treeFlag));
		}
		// Throws IndexOutOfBoundsException if the rebuilt list is shorter than the tapped
		// position.
		XDetailData certData = certDataList.get(position);
		{
			Intent intent = new Intent(SelectExportCertificateList.this, SignCertPasswordWindow.class);
			intent.putExtra("sign_cert_password_media_id_key", mMediaID);
			intent.putExtra("sign_cert_password_selected_cert_data_key", certData.getValueArray());
			// for when get result of enter password for user certificate, what call mode now is
			if (mCallMode == 0) {
				intent.putExtra("call_mode_key", "call_mode_export_certificate");
			} else if (mCallMode == 2) {
				intent.putExtra("call_mode_key", "call_mode_export_certificate_ex");
			}
			// onActivityResult does not check this request code.
			startActivityForResult(intent, 70510);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK maps to 12, 3 to 1, and both 2 and 6 to 13; each is returned as RESULT_OK on
		// the starting intent, while other codes leave this screen open.
		if (resultCode == RESULT_OK) {
			Intent intent = getIntent();
			intent.putExtra("xecure_smart_result_key", 12);
			setResult(RESULT_OK, intent);
			finish();

		} else if (3 == resultCode) {
			Intent intent = getIntent();
			intent.putExtra("xecure_smart_result_key", 1);
			setResult(RESULT_OK, intent);
			finish();
		} else if (2 == resultCode) {
			Intent intent = getIntent();
			intent.putExtra("xecure_smart_result_key", 13);
			setResult(RESULT_OK, intent);
			finish();
		} else if (resultCode == 6) {
			Intent intent = getIntent();
			intent.putExtra("xecure_smart_result_key", 13);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

}
