package com.quarira.transkey;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

// The input cursor in the input strip.
public class CursorView extends View {
	public CursorView(Context context) {
		super(context);
		setBackgroundColor(Color.BLACK);
	}
}
