/*
 * Lists the public certificates from the CertMgr singleton and opens a slide-up operation menu for
 * the tapped row. onCreate finds the slide panel and loads the list. A tap reads the certificate
 * tree again, takes the entry at the tapped position and hands it to XecureSmartCertMgrMenu, which
 * fills the panel. refreshCertList reloads the list after an operation. The panel is hidden on
 * pause and closed by the back key.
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
 * 인증서 관리 메뉴에서 공개 인증서 관리 메뉴를 눌렀을 시의 페이지
 *
 */
public class XecureSmartCertMgrPublic extends ListActivity {
	public static final int mXecureSmartCertMgrPublicID = 72300; 
	
	private ArrayList<XDetailData> mPublicCertList;
	
	private XSlideMenuPanel mXSlideMenuPanel;
	/**
	 * Last tapped row, or -1 before any tap; comparing it with the new position decides whether
	 * the panel is closed first.
	 */
	private int mSelectedPostion = -1;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
   		setContentView(R.layout.crypto_xecure_smart_cert_mgr_public);
   		
   		mXSlideMenuPanel = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);
   		
   		// 공개 인증서 리스트 가져오기.
   		getPublicCertList();
	}
	
	private void getPublicCertList(){
   		// 인증서 라이브러리 인스턴스 가져오기 
   		CertMgr cm = CertMgr.getInstance();
   		
   		mPublicCertList =
				XDetailDataParser.parse(cm.getCertTree(1, 1, 30, 5, "", null), 3);
		
		setListAdapter(new XDetailDataRowAdapter(this, mPublicCertList));
	}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);

		// The tree is fetched with different arguments from the displayed list and then indexed by
		// the tapped position, so both fetches must return their entries in the same order.
		mPublicCertList = XDetailDataParser.parse(CertMgr.getInstance().getCertTree(1, 1, 30, 0, "", null), 0);
		
		XDetailData data = (XDetailData)mPublicCertList.get(position);
		
		XecureSmartCertMgrMenu.getInstance(this)
			.setCertOperationMenu(1, data, 1, mXSlideMenuPanel);
		//다른 항목을 선택하였을 경우, 올라간 SlidePanel을 내린다
		if(mSelectedPostion != position) mXSlideMenuPanel.hide();
		
		// Because the panel was hidden first when the row changed, a tap on a new row opens it,
		// while a second tap on the same row flips it.
		mXSlideMenuPanel.toggle();
		mSelectedPostion = position;		
	}
	
	//인증서 리스트를 다시 불러오는 작업
	// 갱신 작업수행 시 실행 (인증서 삭제, 비밀번호변경, 인증서 갱신)
	public void refreshCertList(){
		getPublicCertList();
	}
	
	@Override
	protected void onPause(){
		mXSlideMenuPanel.hide();
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			XSlideMenuPanel menu = (XSlideMenuPanel) findViewById(R.id.xslide_panel_menu);
			// An open panel is closed and the key is consumed; with the panel hidden, the default
			// back handling runs.
			if(!menu.isHide())
			{
				menu.untoggle();
				return true;
			}
		}
        return super.onKeyDown(keyCode, event);
	}
}
