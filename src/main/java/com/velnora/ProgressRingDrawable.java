package com.velnora;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Draws a ring as a full outline, a pie slice for the level in percent, and a center disc on top
 * that hollows out the slice.
 */
public class ProgressRingDrawable extends Drawable {

	Paint 	arcPaint 		= new Paint(Paint.ANTI_ALIAS_FLAG),
			outlinePaint 	= new Paint(Paint.ANTI_ALIAS_FLAG),
			centerPaint		= new Paint(Paint.ANTI_ALIAS_FLAG);
	float 	strokeWidth, sweepAngle;
	RectF 	outerBounds, arcBounds;

	public ProgressRingDrawable(Context context) {
		super();
		centerPaint.setColor(context.getResources().getColor(R.color.main_background_color));
	}

	public void setStrokeDp(float dp, DisplayMetrics displayMetrics) {
		// need to take dp to pixels, since setStrokeWidth expects pixels
		strokeWidth = dp * displayMetrics.density;
		arcPaint.setStrokeWidth(strokeWidth);
		outlinePaint.setStrokeWidth(strokeWidth);
		centerPaint.setStrokeWidth(strokeWidth);
	}

	public void setArcColor(int color) {
		arcPaint.setColor(color);
	}
	@Override
	public void draw(Canvas canvas) {
		// draw can run before onBoundsChange, so the bounds are built lazily.
		if (outerBounds == null) {
			// need to be initialized first
			updateBounds(getBounds());
		}
		// rotate so the arc starts from the top
		canvas.rotate(-90, getBounds().centerX(), getBounds().centerY());
		// outline (fully drawn)
		outlinePaint.setStyle(Paint.Style.STROKE);
		canvas.drawOval(outerBounds, outlinePaint);
		// now draw the arc
		arcPaint.setStyle(Paint.Style.FILL);
		canvas.drawArc(arcBounds, 0, sweepAngle, true, arcPaint);
		// center
		canvas.drawCircle(outerBounds.centerX(), outerBounds.centerY(), outerBounds.right / 2 - 1.5f * strokeWidth, centerPaint);

		canvas.rotate(90, getBounds().centerX(), getBounds().centerY());

	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		// basically initialize
		super.onBoundsChange(bounds);
		updateBounds(bounds);
	}

	@Override
	protected boolean onLevelChange(int level) {
		// the level is a percentage; transform it to an angle
		float angle = 360f * level / 100;
		// Returning true only on change avoids needless redraws.
		boolean redraw = angle != sweepAngle;
		sweepAngle = angle;
		return redraw;
	}

	@Override
	public void setAlpha(int alpha) {
		arcPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		arcPaint.setColorFilter(cf);
	}
	
	public void setOutlineColor(int outlineColor) {
		outlinePaint.setColor(outlineColor);
	}
	
	private void updateBounds(Rect bounds) {
		arcBounds = new RectF(bounds);
		// Both fields refer to the same object, so the inset below also shrinks outerBounds.
		outerBounds = arcBounds;
		// the arcPaint covers half of its stroke outside of the bounds (to the left)
		// and half of it to the right. we want these bounds inset as much as possible.
		int insetWidth = (int) (arcPaint.getStrokeWidth()/2 + 0.5f);
		// asuming a square that's as big as possible, we get 2 times the inset off its height
		arcBounds.inset(insetWidth, insetWidth);
	}
}
