/*
 * Adapter that backs the scan-result list with a raw List whose items are cast to Map. Each row
 * shows one Map value as its text and has a check button tagged with the row position. A click
 * handler can then find the row from the view alone.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.WellaVik.mVaccine.b2b2c.util.ScanInfo;

import java.util.List;
import java.util.Map;

import kr.go.pelraro.nip.android.R;

/** 검사 결과 목록: 행마다 앱 이름과 선택 버튼(tag = 위치). */
final class ResultListAdapter extends BaseAdapter {

	/**
	 * Holds the caller's list by reference, so entries the caller adds or removes show up on the
	 * next redraw.
	 */
	final List list;

	ResultListAdapter(List list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Map getItem(int position) {
		// Casting each item to Map means a non-Map entry throws ClassCastException when its row is
		// drawn.
		return (Map) list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids are not stable if the list changes order.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row view is reused and only inflated when the list has none to give.
		if (view == null) view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vaccine_result_item, parent, false);
		((TextView) view.findViewById(R.id.vaccine_result_name)).setText(String.valueOf(getItem(position).get(ScanInfo.decode(""))));
		ImageButton check = (ImageButton) view.findViewById(R.id.vaccine_result_check);
		// The tag is reset on every bind because a recycled view may have belonged to another
		// position.
		check.setTag(position);
		check.setOnClickListener(new ResultItemCheckListener(this));
		return view;
	}
}
