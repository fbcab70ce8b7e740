/*
 * Lays out a list of ImageButtons as fixed-size grid cells with 2dp gaps, each button being its
 * own cell view. onMeasure uses as many columns as fit in the given width, capped at the number of
 * items, and narrows the width to exactly those columns plus the gaps between them. setMenuItems
 * must run before the first measure, because onMeasure reads mMenuItems.size().
 */
package com.nortevia.xecure.ui.menu;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;

import java.util.ArrayList;

public class XGridMenuView extends GridView {
	private final int mSpacing;
	private int mMenuItemWidth;
	private int mMenuItemHeight;

	private ArrayList<ImageButton> mMenuItems = null;

	/**
	 * Private, so every instance gets its item width and height from a public constructor.
	 */
	private XGridMenuView(Context context) {
		super(context);

		mSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
	}

	public XGridMenuView(Context context, int iMenuItemWidth, int iMenuItemHeight) {
		this(context);

		mMenuItemWidth = iMenuItemWidth;
		mMenuItemHeight = iMenuItemHeight;
	}

	public XGridMenuView(Context context, int iMenuItemWidth,
			int iMenuItemHeight, ArrayList<ImageButton> MenuItems) {
		this(context, iMenuItemWidth, iMenuItemHeight);

		setMenuItems(MenuItems);
	}

	public ArrayList<ImageButton> getMenuItems() {
		return mMenuItems;
	}

	public void setMenuItems(ArrayList<ImageButton> MenuItems) {
		mMenuItems = MenuItems;  

		// Needs at least one item; the first button can take focus in touch mode, which
		// XSlideMenuPanel relies on when it requests focus after opening.
		mMenuItems.get(0).setFocusableInTouchMode(true);

		initLayout();
	}

	private void initLayout() {
		setVerticalSpacing(mSpacing);
		setHorizontalSpacing(mSpacing);
		setStretchMode(STRETCH_COLUMN_WIDTH);
		setGravity(Gravity.CENTER);

		BaseAdapter adapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return mMenuItems == null ? 0 : mMenuItems.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Each button is itself the cell view. A recycled view is only reused for its own position.
				if (convertView != mMenuItems.get(position)) {
					convertView = mMenuItems.get(position);
					convertView.setLayoutParams(new AbsListView.LayoutParams(
							mMenuItemWidth, mMenuItemHeight));
				}

				return convertView;
			}		
		};
		setAdapter(adapter);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int horizontalSpace = MeasureSpec.getSize(widthMeasureSpec);

		// Example: a 320 px width with 100 px items gives 3 columns, cut to 2 when there are only
		// 2 items; with 3 px spacing the width becomes 2*100 + 3*1 = 203 px, passed as AT_MOST.
		int numColumns = horizontalSpace / mMenuItemWidth;
		if (numColumns >= mMenuItems.size())
			numColumns = mMenuItems.size();

		setNumColumns(numColumns);

		int totalWidth = mMenuItemWidth * numColumns + mSpacing * (numColumns - 1);
		widthMeasureSpec = MeasureSpec
				.makeMeasureSpec(totalWidth, MeasureSpec.AT_MOST);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
