/*
 * Spinner adapter that tints each row's left drawable, in both the closed view and the drop-down.
 * A row whose position equals the index of "Top" in EditListItemActivity.positions gets the high
 * color, a row at the index of "Middle" gets the normal color, and any other row gets the low
 * color.
 */
package com.velnora;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class PriorityListAdapter extends ArrayAdapter<CharSequence> {

	public PriorityListAdapter(Context context, int textViewResourceId, List<CharSequence> objects) {
		super(context, textViewResourceId, objects);
	}

	/**
	 * Needs a left drawable on the row, because index 0 of getCompoundDrawables is the left one.
	 * SRC mode draws the color in place of the drawable's own pixels.
	 */
	public View applyPriorityColor(int position, TextView textView) {
		Resources resources = textView.getContext().getResources();

		Drawable d = textView.getCompoundDrawables()[0];
		int color;
		if(position == EditListItemActivity.positions.indexOf("Top")) {
			color = resources.getColor(R.color.priority_high);
		} else if(position == EditListItemActivity.positions.indexOf("Middle")) {
			color = resources.getColor(R.color.priority_normal);
		} else {
			color = resources.getColor(R.color.priority_low);
		}
		d.setColorFilter(color, PorterDuff.Mode.SRC);
		textView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
		return textView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getDropDownView(position, convertView, parent);
		// Both the drop-down row and the closed view are tinted, since super may return a reused
		// convertView.
		applyPriorityColor(position, view);
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		applyPriorityColor(position, view);
		return view;
	}
}
