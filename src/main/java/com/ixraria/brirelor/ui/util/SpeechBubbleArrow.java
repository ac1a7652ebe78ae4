/*
 * A view that fills its bounds with a left-pointing triangle, colored by a styled attribute with
 * holo_blue_dark as default. The tip sits at the middle of the left edge and the base is the whole
 * right edge.
 */
package com.ixraria.brirelor.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.brirelor.R;

public class SpeechBubbleArrow extends View {

	private Paint paint;

	public SpeechBubbleArrow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(attrs);
	}

	private void setup(AttributeSet attrs) {
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SpeechBubbleArrow, 0, 0);
		int bgColor;
		try {
			// get the color from the theme
			bgColor = a.getColor(0, getContext().getResources().getColor(R.color.holo_blue_dark));
		} finally {
			a.recycle();
		}
		paint = new Paint();
		paint.setColor(bgColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Path path = new Path();
		// Half the height: for a 40 by 20 view the path runs (0, 10), (40, 0), (40, 20), back to
		// (0, 10).
		final int height = getHeight() / 2;
		final int width = getWidth();

		// draw from left to right
		path.moveTo(0, height);
		path.rLineTo(width, -height);
		// With an odd height the base is one pixel shorter than the view, as the half is rounded
		// down.
		path.rLineTo(0, 2 * height);
		path.rLineTo(-width, -height);
		canvas.drawPath(path, paint);

		super.onDraw(canvas);
	}
}
