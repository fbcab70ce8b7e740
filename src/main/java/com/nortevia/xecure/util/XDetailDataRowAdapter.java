/*
 * Shows certificate list records as rows built fresh on each getView call: a state icon chosen
 * from field 0, beside three lines of text.
 */
package com.nortevia.xecure.util;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.go.pelraro.nip.android.R;

/** Certificate list rows (type 3): state icon, name, issuer and expiry. */
public class XDetailDataRowAdapter extends BaseAdapter {
	private final Context mContext;
	private final ArrayList<XDetailData> mItems;

	public XDetailDataRowAdapter(Context context, ArrayList<XDetailData> items) {
		mContext = context;
		mItems = items;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		XDetailData data = mItems.get(position);
		// If field 0 is "1" the row gets the update icon, and if it is "2" the revoke icon.
		// Anything else, including a missing field read as "", gets the normal icon.
		int state = "1".equals(data.getValue(0)) ? R.drawable.cert_state_update
				: "2".equals(data.getValue(0)) ? R.drawable.cert_state_revoke : R.drawable.cert_state_normal;
		LinearLayout row = new LinearLayout(mContext);
		ImageView icon = new ImageView(mContext);
		icon.setImageResource(state);
		row.addView(icon);
		TextView text = new TextView(mContext);
		// Fields 2 and 3 are DNs reduced to their CN, so "CN=x,OU=y" shows as "x". Field 4 is
		// shown as it is.
		text.setText(XUtil.getCNFromRDN(data.getValue(2)) + "\n" + XUtil.getCNFromRDN(data.getValue(3)) + "\n"
				+ data.getValue(4));
		row.addView(text);
		return row;
	}
}
