/*
 * Drag-sort list view whose solid colour, used when drawing its fading edges, is a translucent
 * dark grey when the current theme string equals the dark theme string and a translucent light
 * grey otherwise.
 */
package com.velnora;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.mobeta.android.dslv.DragSortListView;

public class MyDragSortListView extends DragSortListView {

	public MyDragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int getSolidColor() {
		if (getContext().getString(R.string.current_theme).equals(getContext().getString(R.string.theme_dark))) {
			// Alpha 180 of 255 keeps the colour partly see-through.
			return Color.argb(180, 50, 50, 50);
		}
		else {
			return Color.argb(180, 200, 200, 200);
		}
	}

}
