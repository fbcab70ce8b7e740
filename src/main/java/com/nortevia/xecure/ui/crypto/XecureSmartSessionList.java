/*
 * Lists the sessions reported by SessionMgr as rows showing a session value and a user name, opens
 * a detail screen for a tapped row, and reloads the list when that screen reports a deletion.
 * setSessionInfo parses the session list string into three parallel arrays indexed by row
 * position. The adapter takes mSessions as its items and mUsers for each row's second line, while
 * mXgateAddr supplies the key sent to the detail screen. A reload only happens through
 * onActivityResult, whose request code 71100 must match the one used in onListItemClick.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevia.xecure.crypto.SessionMgr;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

import java.util.ArrayList;

import kr.go.pelraro.nip.android.R;

public class XecureSmartSessionList extends ListActivity{
	public static final int mXecureSmartSessionListID = 71200;
	
	/**
	 * Key of the boolean extra read from the detail screen's result Intent; true makes the list
	 * reload.
	 */
	public static final String mIsDeleteSessionSucceedKey = "is_delete_session_succeed_key";
	
	/**
	 * mSessions, mUsers and mXgateAddr always have the same length, and index i of each belongs to
	 * row i; all three are replaced on every setSessionInfo call.
	 */
	private String[] mSessions;
	private String[] mUsers;
	private String[] mXgateAddr;

	private ListView mListView ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_session_list);
		
		mListView = getListView();

		setSessionInfo();
	}
	
	public void setSessionInfo() {
		String session_list_data;
		session_list_data = SessionMgr.getInstance().getSessionList();

		// An empty list string sets empty arrays and a new adapter, so no row is listed.
		if ( !"".equals(session_list_data) ){
			// Values 0, 1 and 2 of each parsed entry fill mXgateAddr, mSessions and mUsers at the
			// same index.
			ArrayList<XDetailData> aCertDetailList = XDetailDataParser.parse(session_list_data, 1);

			// initialize 
			mSessions = new String[aCertDetailList.size()];
			mUsers = new String[aCertDetailList.size()];
			mXgateAddr = new String[aCertDetailList.size()];

			for ( int i=0; i<aCertDetailList.size(); i++ ){

				String aXgateKey = aCertDetailList.get(i).getValue(0);			
				String aSession = aCertDetailList.get(i).getValue(1);
				String aUser = aCertDetailList.get(i).getValue(2); 

				mXgateAddr[i] = aXgateKey;
				mSessions[i] = aSession;
				mUsers[i] = aUser;
			}

			// A new adapter is needed because its constructor binds to the mSessions array as it
			// is now, and an older adapter would keep showing the old array.
			this.setListAdapter(new SessionListAdapter(this));
		}
		else {
			mSessions = new String[0];
			mUsers = new String[0];
			mXgateAddr = new String[0];
			this.setListAdapter(new SessionListAdapter(this));
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The item is the mSessions string at this position, so a row with an empty session opens
		// nothing.
		String item = (String)l.getItemAtPosition(position);
		if ( item.length() == 0 ){
			return;
		}
		Intent aIntent = new Intent(this, XecureSmartSessionDetail.class);
		
		// Position can index mXgateAddr directly because the adapter's items come from mSessions,
		// which has the same length.
		aIntent.putExtra("xgate_key", mXgateAddr[position]);
		startActivityForResult(aIntent, 71100);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK from the detail request with the delete flag set reloads; any other
		// result leaves the list as it is.
		if ( requestCode == 71100 && RESULT_OK == resultCode ){
			if ( data.getBooleanExtra(mIsDeleteSessionSucceedKey, false) ){

				mListView.removeAllViewsInLayout();

				setSessionInfo();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The caller always gets RESULT_CANCELED when this screen is left with back.
		setResult(RESULT_CANCELED);

		finish();
	}

	private class SessionListAdapter extends ArrayAdapter<String> {
		Activity mContext;

		public SessionListAdapter(Activity context) {
			super(context, R.layout.session_data_row, mSessions);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View aRowWiew = convertView;
			SessionsRowItemHolder holder;

			// A row view is inflated only when none is recycled, and its two TextViews are cached
			// in a holder tag so recycled rows skip findViewById.
			if (aRowWiew == null) {
				LayoutInflater mInflater = mContext.getLayoutInflater();
				aRowWiew = mInflater.inflate(R.layout.session_data_row, null);

				holder = new SessionsRowItemHolder();
				holder.dnView = (TextView)aRowWiew.findViewById(R.id.dn_value);
				holder.userView = (TextView)aRowWiew.findViewById(R.id.user_value);
				aRowWiew.setTag(holder);
			}
			else {
				holder = (SessionsRowItemHolder) aRowWiew.getTag();
			}

			holder.dnView.setText(mSessions[position]);

			// A non-empty user is shown as is; an empty user with a non-empty session shows the
			// anonymous_user string, for example session "abc" with user ""; when both are empty
			// the empty user text is shown.
			if ( mUsers[position].length() == 0 ){
				if ( mSessions[position].length() == 0 ){
					holder.userView.setText(mUsers[position]);
				}
				else {
					holder.userView.setText(R.string.anonymous_user);
				}
			}
			else {
				holder.userView.setText(mUsers[position]);
			}

			return aRowWiew;
		}

		private class SessionsRowItemHolder {
			TextView dnView;
			TextView userView;
		}
	}

}
