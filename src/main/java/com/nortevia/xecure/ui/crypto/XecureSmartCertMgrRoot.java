/*
 * Lists the top-level certificates from the CertMgr singleton and opens the operation slide panel
 * for a tapped row, passing 2 as the third argument to setCertOperationMenu. The CertMgr instance
 * is kept in a field and reused both for the displayed list and for the lookup on a tap.
 * refreshCertList rebuilds the adapter after an operation.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;

import java.util.ArrayList;

import kr.go.pelraro.nip.android.R;

/**
 * 인증서 관리 페이지에서 최상위 인증서 관리 를 눌렀을 때의 페이지
 *
 */
public class XecureSmartCertMgrRoot extends ListActivity{
	public static final int mXecureSmartCertMgrRootID = 72400; 
	
	private XSlideMenuPanel mXSlideMenuPanel;
	private int mSelectedPostion = -1;
	private CertMgr mCertMgr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_root);
		
		mXSlideMenuPanel = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);
				
		mCertMgr = CertMgr.getInstance();
		showCertList();
	}
	
	private void showCertList() {
		ArrayList<XDetailData> mCerts = XDetailDataParser.parse(mCertMgr.getCertTree(
				1,
				0, 30,
				5,
				"", null), 3);

		setListAdapter(new XDetailDataRowAdapter(this, mCerts));
	}

	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		
		// The tree is read again with different arguments and parse mode 0, then the entry at the
		// tapped position is taken, so it must line up with the row shown by showCertList.
		XDetailData data = (XDetailData)XDetailDataParser.parse(
			mCertMgr.getCertTree(1,
			0, 30, 0,
			"", null), 0).get(position);
		
		XecureSmartCertMgrMenu.getInstance(this)
			.setCertOperationMenu(1, data, 2, mXSlideMenuPanel);
		
		//다른 항목을 선택하였을 경우, 올라간 SlidePanel을 내린다
		if(mSelectedPostion != position) mXSlideMenuPanel.hide();
		
		// Hiding first when the row changed means a tap on a new row opens the panel from the
		// hidden state, while a second tap on the same row flips it closed.
		mXSlideMenuPanel.toggle();
		mSelectedPostion = position;
	}
	
	//갱신 작업수행 시 실행 (인증서 삭제, 비밀번호변경, 인증서 갱신)
	public void refreshCertList(){
		showCertList();
	}
	
	
	@Override
	protected void onPause(){
		mXSlideMenuPanel.hide();
		super.onPause();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) //뒤로가기 버튼을 눌렀을 시에
	{
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			XSlideMenuPanel menu = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);
			// Back closes an open panel and is consumed; otherwise the activity's default back
			// handling runs.
			if(!menu.isHide())
			{
				menu.untoggle();
				return true;
			}
		}
        return super.onKeyDown(keyCode, event);
	}


}
