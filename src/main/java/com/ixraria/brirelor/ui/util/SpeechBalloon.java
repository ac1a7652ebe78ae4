/*
 * A LinearLayout that draws its own background: a rounded rectangle with a triangular pointer on
 * the left or right, both in one color. The color and side come from styled attributes, with
 * holo_blue_dark and left as defaults, and can be changed later. The rectangle is kept inset by
 * cubeSize on both sides so the pointer has room.
 */
package com.ixraria.brirelor.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.brirelor.R;

public class SpeechBalloon extends LinearLayout {
	private final Paint paint = new Paint();
	private final Paint paint2 = new Paint();
	private final int bgColor;
	private boolean pointLeft;
	/**
	 * Width of the pointer and the inset on each side, in pixels; the pointer is twice this high.
	 */
	int cubeSize = 25;
	private RectF rect;
	private final Context context;

	public SpeechBalloon(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// LinearLayout skips onDraw by default; this makes it run so the balloon is painted.
		setWillNotDraw(false);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SpeechBalloon, 0, 0);
		try {
			// get the color from the theme
			bgColor = a.getColor(0, context.getResources().getColor(R.color.holo_blue_dark));
			pointLeft = a.getBoolean(1, true);
		} finally {
			// The TypedArray must be recycled even if reading fails, hence the finally block.
			a.recycle();
		}
		paint.setColor(bgColor);
		paint2.setColor(getResources().getColor(R.color.red));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Example: at 200 by 80 the rectangle spans x 25 to 175, leaving 25 pixels on each side
		// for the pointer.
		rect = new RectF(cubeSize, 0, this.getWidth() - cubeSize, this.getHeight());
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Only stored; the new side shows on the next draw.
	 */
	public void pointLeft(boolean b) {
		pointLeft = b;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		// Drawn before the children via super.onDraw, so it serves as the background.
		canvas.drawRoundRect(rect, 15, 15, paint);
		Path path = new Path();

		if (pointLeft) {
			// start with arrow and round square
			int fromTop = this.getHeight() / 2;
			// Left pointer for height 80: tip at (0, 40), then (25, 65), then (25, 15), meeting
			// the rectangle's left edge.
			path.moveTo(0, fromTop);
			path.rLineTo(cubeSize, cubeSize);
			path.rLineTo(0, -2 * cubeSize);
			path.close();
		} else {
			// else draw the triangle going the other way
			int fromTop = this.getHeight() / 2;
			// The mirrored pointer has its tip at the right edge and its base on the rectangle's
			// right side.
			path.moveTo(getWidth(), fromTop);
			path.rLineTo(-cubeSize, cubeSize);
			path.rLineTo(0, -2 * cubeSize);
			path.close();
		}
		canvas.drawPath(path, paint);


		super.onDraw(canvas);
	}//onDraw()

	/**
	 * Takes a color resource id, not a color value, and resolves it here.
	 */
	public void setBgColor(int colorRes) {
		paint.setColor(context.getResources().getColor(colorRes));
	}


}
