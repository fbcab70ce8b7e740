/*
 * Header bar that inflates a layout holding a subject, a description, an icon and a right-hand
 * button, and fills them from non-namespaced XML attributes. Text attributes may be literal text
 * or an "@type/name" reference that the private getString resolves. A missing or empty button text
 * hides the button, and an absent icon leaves the layout's image unchanged.
 */
package com.nortevia.xecure.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.go.pelraro.nip.android.R;

public class XTopView extends LinearLayout {

	/**
	 * attr is dereferenced directly, so this constructor needs a non-null AttributeSet, as during
	 * XML inflation.
	 */
	public XTopView(Context ctx, AttributeSet attr) {
		super(ctx, attr);

		int aResourceId = -1;
		LayoutInflater aInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without attaching and then added, so the setters' findViewById calls find the
		// child views.
		addView(aInflater.inflate(R.layout.xtop_view, this, false));

		String aSubjectText = attr.getAttributeValue(null, "subject");
		String aDescText = attr.getAttributeValue(null, "description");
		// Keeps -1 when "icon" is absent, which setIcon skips because only positive ids are
		// applied.
		aResourceId = attr.getAttributeResourceValue(null, "icon", aResourceId);
		String aButtonText = attr.getAttributeValue(null, "button_text");

		this.setSubject(aSubjectText);
		this.setDescription(aDescText);
		this.setIcon(aResourceId);
		this.setButton(aButtonText);

		View v = (View) findViewById(R.id.top_subject_text);
		v.requestFocus();
	}


	public void setSubject(String text) {
		TextView subject = (TextView) findViewById(R.id.top_subject_text);
		subject.setText(this.getString(text));
	}

	public void setDescription(String text) {
		TextView desc = (TextView) findViewById(R.id.top_desc_text);
		desc.setText(this.getString(text));
	}


	private void setIcon(int resourceId) {
		ImageView aImageView = (ImageView) findViewById(R.id.top_icon_image);
		if(resourceId > 0) {
			aImageView.setImageResource(resourceId);
		}
	}

	private void setButton(String text) {
		Button b = (Button) findViewById(R.id.top_right_button);
		// INVISIBLE hides the button but keeps its space in the layout.
		if (text == null || "".equals(text)) {
			b.setVisibility(INVISIBLE);
		} else {
			b.setText(this.getString(text));
		}
	}

	private String getString(String text) {
		String aResult = "";
		if (text == null || "".equals(text)) return aResult;

		// For "@string/title", getIdentifier("string/title", null, package) resolves it; an
		// unknown name gives 0, and getString(0) throws Resources.NotFoundException.
		if (text.charAt(0) == '@') { // resource id description
			int aResourceId = this.getResources().getIdentifier(text.substring(1), null, getContext().getPackageName());
			aResult = this.getResources().getString(aResourceId);
		} else {
			aResult = text;
		}
		return aResult;
	}
}
