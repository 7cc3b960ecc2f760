/*
 * TextView that handles taps on clickable spans itself, without calling super.onTouchEvent. On a
 * down or up touch, it maps the point to a character offset in the layout and looks for a
 * ClickableSpan covering that offset. On down it selects that span's range, and on up it runs the
 * span's onClick. Touches that miss a link return false, so the event is not consumed.
 */
package com.velnora;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class UrlTextView extends TextView {

	public UrlTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UrlTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public UrlTextView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean ret = false;
		CharSequence text = getText();
		Spannable stext = new SpannableString(text);
		if (text instanceof Spanned) {
			int action = e.getAction();

			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
				int x = (int) e.getX();
				int y = (int) e.getY();

				// Converts view coordinates to layout coordinates by removing padding and adding
				// scroll. A touch at x=40 with 16 px of left padding and no scroll gives x=24.
				x -= getTotalPaddingLeft();
				y -= getTotalPaddingTop();

				x += getScrollX();
				y += getScrollY();

				Layout layout = getLayout();
				int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);

				// An empty range at off returns the spans that cover that offset. Only the first
				// one found is used.
				ClickableSpan[] links = stext.getSpans(off, off, ClickableSpan.class);
				if (links.length != 0) {
					if (action == MotionEvent.ACTION_UP) {
						links[0].onClick(this);
					} else if (action == MotionEvent.ACTION_DOWN) {
						Selection.setSelection(stext, stext.getSpanStart(links[0]), stext.getSpanEnd(links[0]));
					}
					ret = true;
				}
			}
		}
		return ret;
	}
}
