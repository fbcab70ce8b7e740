/*
 * Click handler for the ImageButton in a result row. It looks up the row's item map by the view's
 * tag, writes an entry chosen from the current value, and sets the button's selected state from
 * the stored entry.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.view.View;
import android.widget.ImageButton;

import com.WellaVik.mVaccine.b2b2c.util.ExtraKeys;
import com.WellaVik.mVaccine.b2b2c.util.ScanInfo;

import java.util.Map;

final class ResultItemCheckListener implements View.OnClickListener {
	final ResultListAdapter adapter;

	ResultItemCheckListener(ResultListAdapter adapter)
	{	super();
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {

		// The tag must be an Integer row position, or the cast fails.
		Map item = adapter.getItem((Integer) v.getTag());

		boolean check = ((String) item.get(ScanInfo.decode(""))).equals("");

		item.put(ExtraKeys.decode(""), check ? ScanInfo.decode("") : "");

		((ImageButton) v).setSelected(((String) item.get(ExtraKeys.decode(""))).equals(""));
	}

}
