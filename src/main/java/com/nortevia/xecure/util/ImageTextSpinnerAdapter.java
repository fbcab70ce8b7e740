/*
 * Turns a list of maps into spinner rows, each a TextView with the "text" entry as its label and
 * the "image" entry as its left drawable.
 */
package com.nortevia.xecure.util;

import java.util.ArrayList;
import java.util.HashMap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** Spinner items with an "image" (drawable id) and a "text". */
public class ImageTextSpinnerAdapter extends BaseAdapter {
	private final Context mContext;
	private final ArrayList<HashMap<String, Object>> mItems;

	public ImageTextSpinnerAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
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

	/**
	 * A new TextView is built on every call and convertView is not reused. "image" must be a
	 * non-null Integer resource id, or unboxing throws; 0 shows no drawable.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = new TextView(mContext);
		view.setText((String) mItems.get(position).get("text"));
		view.setCompoundDrawablesWithIntrinsicBounds((Integer) mItems.get(position).get("image"), 0, 0, 0);
		return view;
	}
}
