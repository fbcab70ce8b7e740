/*
 * Shows the user certificates of one storage medium and opens the operation slide panel for a
 * tapped row. The medium is a code in mMediaID (101 or 1401 in this code), chosen by configuration
 * flags in onCreate or by the spinner. setUserCertItems asks CertMgr for the media list of that
 * code and merges the certificate trees of every listed media id into one adapter. A tap rebuilds
 * a similar list, picks the entry by position and passes a medium-dependent menu mode to
 * XecureSmartCertMgrMenu. onActivityResult turns operation results into an alert and reloads after
 * a password change or a move.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import kr.go.pelraro.nip.android.R;

public class XecureSmartCertMgrUser extends ListActivity {
	public static final int mXecureSmartCertMgrUserID = 72100;

	/**
	 * Intent extra key for the operation result code read in onActivityResult;
	 * XecureSmartChangePassword puts 1 here after a successful change.
	 */
	public static final String mOperationResultKey = "xecure_smart_cert_mgr_result_key";

	public static final int MEDIA_SDCARD = 0;
	public static final int MEDIA_APPDATA = 1;

	/**
	 * Starts from XecureSmart's default and is overridden in onCreate when only one medium is
	 * configured, or later by the spinner.
	 */
	private int mMediaID = XecureSmart.mDefaultMediaID;

	private XSlideMenuPanel mXSlideMenuPanel;
	private int mSelectedPostion = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_user);

		mXSlideMenuPanel = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);

		if (EnvironmentConfig.mSDCardOnlyUse)
			mMediaID = 101;
		else if (EnvironmentConfig.mAppDataOnlyUse)
			mMediaID = 1401;

		setSpinner();

		// Without the combined-media setting, the list is loaded here once and the media/copy area
		// is collapsed to zero size; in the combined case, loading is left to the spinner's
		// selection listener.
		if(!EnvironmentConfig.mSDCardAppDataUse) {
			setUserCertItems(mMediaID);
			
			View l= findViewById(R.id.media_and_copy_layout);
			LinearLayout.LayoutParams p = new
					LinearLayout.LayoutParams(0, 0);
			l.setLayoutParams(p);
			l.setVisibility(View.INVISIBLE);
			
		}
	}

	private void setSpinner() {
		// With a single fixed medium, the spinner is collapsed and no listener is set, so only
		// onCreate loads the list.
		if (EnvironmentConfig.mSDCardOnlyUse || EnvironmentConfig.mAppDataOnlyUse){
			View l= findViewById(R.id.select_media);
			LinearLayout.LayoutParams p = new
					LinearLayout.LayoutParams(0, 0);
			l.setLayoutParams(p);
			l.setVisibility(View.INVISIBLE);
			return;
		}
		
		Spinner spinner = (Spinner) findViewById(R.id.select_media);

		ArrayList<HashMap<String, Object>> mItems = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("image", R.drawable.sdcard);
		item.put("text", "SDCard");
		mItems.add(item);

		item = new HashMap<String, Object>();
		item.put("image", R.drawable.icon);
		item.put("text", "앱데이터");
		mItems.add(item);

		spinner.setAdapter(new ImageTextSpinnerAdapter(this, mItems));
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
            	// Positions follow the order the items were added above: 0 is SDCard (101) and 1
            	// is app data (1401), so reordering the items means changing these cases.
            	switch(position) {
            	case 0:
           			mMediaID = 101;
            		break;
            	case 1:
            		mMediaID = 1401;
            		break;
            	}

            	setUserCertItems(mMediaID);			
			}
			
            public void onNothingSelected(AdapterView<?> parent) {
               
            }
	     });
	}

	private void setUserCertItems(int media_id) {
		ArrayList<XDetailData> mUserCerts = new ArrayList<XDetailData>();

		CertMgr cm = CertMgr.getInstance();

		// The medium code minus one is passed, so 101 becomes 100 and 1401 becomes 1400. The
		// result holds media ids separated by tabs or newlines; an empty string gives an empty
		// list, and a non-numeric token throws NumberFormatException.
		String certStorage = cm.getMediaList(media_id - 1,
				1, 1);

		StringTokenizer s = new StringTokenizer(certStorage, "\t\n");

		while (s.hasMoreTokens()) {
			int mediaId = Integer.parseInt(s.nextToken());
			// Each certificate is parsed with its own media id attached, so entries merged from
			// several media still record where each one lives.
			mUserCerts.addAll(XDetailDataParser.parse(cm.getCertTree(mediaId,
					2, 0,
					5,
					"", null), 3, mediaId));
		}

		setListAdapter(new XDetailDataRowAdapter(this, mUserCerts));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ArrayList<XDetailData> mUserCerts = new ArrayList<XDetailData>();
		super.onListItemClick(l, v, position, id);

		int dMediaID = mMediaID;

		CertMgr cm = CertMgr.getInstance();

		// The media list and trees are read with different final arguments than in
		// setUserCertItems and then indexed by position, so both must yield entries in the same
		// order for the tapped row to match.
		String certStorage = cm.getMediaList(dMediaID - 1,
				1, 0);

		StringTokenizer s = new StringTokenizer(certStorage, "\t\n");

		while (s.hasMoreTokens()) {
			int mediaId = Integer.parseInt(s.nextToken());
			mUserCerts.addAll(XDetailDataParser.parse(cm.getCertTree(mediaId,
					2, 0, 0, "", null), 0, mediaId));
		}

		XDetailData data = mUserCerts.get(position);

		// Mode 0 is passed for medium 101 and mode 3 for any other code, with the entry's own
		// media id as the first argument.
		if (mMediaID == 101) // 만약 현재 위치한 저장매체가
															// File Storage일때
			XecureSmartCertMgrMenu.getInstance(this).setCertOperationMenu(data.getMediaID(),
					data, 0, mXSlideMenuPanel);
		else
			// 만약 현재 위치한 저장매체가 Shared
			// Storage일때
			XecureSmartCertMgrMenu.getInstance(this).setCertOperationMenu(data.getMediaID(), data,
					3, mXSlideMenuPanel);

		// 다른 항목을 선택하였을 경우, 올라간 SlidePanel을 내린다
		if (mSelectedPostion != position)
			mXSlideMenuPanel.hide();

		mXSlideMenuPanel.toggle();
		mSelectedPostion = position;
	}

	// 갱신 작업수행 시 실행 (인증서 삭제, 비밀번호변경, 인증서 갱신)
	public void refreshCertList() {
		setUserCertItems(mMediaID);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		int  opResult = -1;
		String alertMsg = "";

		if (data != null)
			opResult = data.getIntExtra(mOperationResultKey, -1);

		// resultCode 2 matches XecureSmartChangePassword.RESULT_PASSWD_FAIL and 0 is
		// Activity.RESULT_CANCELED; only other codes, such as RESULT_OK (-1), reach the opResult
		// checks. An unknown opResult, including -1 when no data came back, returns without an
		// alert.
		if (2 == resultCode) 
			alertMsg = getString(R.string.requested_task_fail);
		else if (0 == resultCode) 
			alertMsg = getString(R.string.requested_task_canceled);
		else if (0 == opResult) // vid확인작업 성공일 경우
			alertMsg = getString(R.string.xecure_smart_cert_mgr_verify_vid_success);
		else if (1 == opResult) {
			// 비밀번호 변경 작업 성공일 경우,
			// 투입된 새비밀번호를 리턴 받을 수 있다
			alertMsg = getString(R.string.xecure_smart_cert_mgr_change_password_success);
			refreshCertList();
		} else if (3 == opResult) {
			// 이동 작업 성공일 경우
			alertMsg = getString(R.string.xecure_smart_cert_mgr_movetoappdata_certificate_success);
			refreshCertList();
		} else
			return;

		if (alertMsg.length() > 0) {
			new AlertDialog.Builder(this).setTitle("알림")
					.setPositiveButton("확인", null).setMessage(alertMsg).show();
		}
	}

	@Override
	protected void onPause() {
		mXSlideMenuPanel.hide();
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) // 뒤로가기 버튼을 눌렀을 시에
	{
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			XSlideMenuPanel menu = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);
			if (!menu.isHide()) {
				menu.untoggle();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
