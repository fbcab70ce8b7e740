/*
 * Shows one session, identified by the address passed in the intent, as a four-row list, and lets
 * the user delete it or open its server or user certificate details. setDetailInfo must run before
 * setListAdapter, because the adapter reads mSessionDetailInfo. The session summary is parsed with
 * type 2 and each certificate with type 0, and only the first parsed record is kept each time. The
 * top button deletes the session through SessionMgr and finishes; RESULT_OK with a success flag is
 * set only when the deletion returns 0.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevia.xecure.crypto.SessionMgr;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

import java.util.ArrayList;

import kr.go.pelraro.nip.android.R;

public class XecureSmartSessionDetail extends ListActivity {
	public static final String mXgateKey = "xgate_key";
	public static final int mXecureSmartSessionDetailID = 71100;
	
	/**
	 * Row labels (session status, connection time, server certificate, user certificate); these
	 * four entries fix the row count and line up with the indices of mSessionDetailInfo.
	 */
	private static final String[] mMainMsg = {"세션 상태", "연결 시간", "서버 인증서", "사용자 인증서"};
    private TextView mSessionDetailView;
    private SessionMgr mSessionMgr;
    private String mCurXgateAddr;
    private XDetailData mXDetailData;
    private XDetailData mServerCertData;
    private XDetailData mClientCertData;
    private String[] mSessionDetailInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Fetched before anything else, because setDetailInfo uses it during onCreate.
		mSessionMgr = SessionMgr.getInstance();
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crypto_xecure_smart_session_detail);
        mSessionDetailView = (TextView)findViewById(R.id.xgate_addr);
        // Must precede setListAdapter, since getView reads the array filled here.
        setDetailInfo();
        
        setListAdapter(new SessionDetailInfoAdapter(this));
        
        final XecureSmartSessionDetail aContext = this;
    	Button aButton = (Button)findViewById(R.id.top_right_button);
		Button.OnClickListener aListener = new Button.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				aContext.onClickTopButton();
			}
		};
		aButton.setOnClickListener(aListener);
	}
	
	/** 리스트 상단의 Top 버튼 클릭 시 호출되는 메소드 */
	protected void onClickTopButton()
	{
		Intent intent = new Intent(); 
		Log.d("hahoje", "xgate addr : " + mCurXgateAddr);
    	int aResult = mSessionMgr.deleteSession(mCurXgateAddr);
    	Log.d("hahoje", "Delete result : " + aResult);
    	// On a non-zero result no result is set, so the caller receives the default
    	// RESULT_CANCELED.
    	if (aResult == 0)
    	{
    		intent.putExtra("is_delete_session_succeed_key", true);
    		setResult(RESULT_OK, intent);	
    	}
    	finish();
	}
	
	/** 세션 상세 정보를 초기화하는 메소드 */
	public void setDetailInfo()
	{
		mCurXgateAddr = getIntent().getStringExtra(mXgateKey);
		String aSessDetailInfo = mSessionMgr.getSessionDetail(mCurXgateAddr);
		ArrayList<XDetailData> aParsed = XDetailDataParser.parse(aSessDetailInfo, 2);
		// Only the first parsed record is used; an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		mXDetailData = aParsed.get(0);
    
    	mSessionDetailView.setText(mCurXgateAddr);
    	
    	// 세션 상세 정보 세팅
    	mSessionDetailInfo = new String[4];
    	mSessionDetailInfo[0] = mXDetailData.getValue(0); // 세션 상태
    	mSessionDetailInfo[1] = mXDetailData.getValue(1); // 연결 시간
    	mSessionDetailInfo[2] = mXDetailData.getValue(2); // 서버 인증서
    	mSessionDetailInfo[3] = mXDetailData.getValue(3); // 사용자 인증서
    	
    	// 서버 인증 정보 세팅
    	String aServerCertInfo  = mSessionMgr.getSessionServerCert(mCurXgateAddr);
    	String aClientCertInfo  = mSessionMgr.getSessionUserCert(mCurXgateAddr);
    	aParsed = XDetailDataParser.parse(aServerCertInfo, 0);
    	mServerCertData = aParsed.get(0);
    	aParsed = XDetailDataParser.parse(aClientCertInfo, 0);
    	mClientCertData = aParsed.get(0);
	}
	
	/** 뒤로 가기 버튼이 눌렸을 때 호출되는 메소드 */
	@Override
	public void onBackPressed()
	{
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/** 리스트 아이템 선택 시 호출되는 메소드
	 * 
	 * @param rowIdx - 선택한 ListView의 항목 */
	@Override
	protected void onListItemClick(ListView l,
	            				   View view, 
	            				   int rowIdx,
	            				   long id)
	{
	    Intent intent = new Intent(this, XecureSmartCertDetailInfo.class);
	    
		switch (rowIdx)
		{
			// The status and time rows do nothing when tapped.
			case 0: break; // 세션 상태
			case 1: break; // 연결 시간
			case 2: // 서버 인증서
				intent.putExtra("parsed_xdetail_data_key", mServerCertData.getValueArray());
				startActivity(intent);
				break;
			case 3: // 클라이언트 인증서
				// An empty user-certificate summary keeps this row inert, so no detail screen
				// opens.
				if (mSessionDetailInfo[3].length() != 0)
				{
					intent.putExtra("parsed_xdetail_data_key", mClientCertData.getValueArray());
					startActivity(intent);
				}
				break;
		}
	}
	
	private class SessionDetailInfoAdapter extends ArrayAdapter<String> {
		Activity mContext;
	
		public SessionDetailInfoAdapter(Activity context) 
		{
			// mMainMsg is the adapter's data, so the list always has four rows and position
			// indexes both arrays.
			super(context, R.layout.session_detail_data_row, mMainMsg);
			mContext = context;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			SessionsRowItemHolder holder = null;

			// The holder pattern looks up child views only on first inflation; recycled rows get
			// them back from the tag.
			if (row == null) 
			{		
				LayoutInflater inflater = mContext.getLayoutInflater();
				row = (View) inflater.inflate(R.layout.session_detail_data_row, null);
				holder = new SessionsRowItemHolder();
				holder.aMainMsg = (TextView) row.findViewById(R.id.main_msg);
				holder.aSubMsg = (TextView) row.findViewById(R.id.sub_msg);
	        
				row.setTag(holder);
			}
			else
			{
				holder = (SessionsRowItemHolder) row.getTag();
			}
	    
			holder.aMainMsg.setText(mMainMsg[position]);
			if (position == 0)
			{
		    	// Only "0" shows the annonymous_ssl text; any other value, including null, shows
		    	// user_ssl. The literal goes first so a null value is handled without error.
		    	if ("0".equals(mSessionDetailInfo[0]))
		    	{      		
		    		holder.aSubMsg.setText(R.string.annonymous_ssl); 
		    	}   
		    	else
		    	{
		    		holder.aSubMsg.setText(R.string.user_ssl); 
		    	}
			}
			else 
			{
				// The other rows show the raw parsed values.
				holder.aSubMsg.setText(mSessionDetailInfo[position]);
			}
			
			return (row);
		}
	    
	    private class SessionsRowItemHolder {
	        TextView  aMainMsg;
	        TextView  aSubMsg;
	    }    
	}
}
