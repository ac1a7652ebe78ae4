package com.ixraria.brirelor.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.brirelor.R;

/**
 * ColoredCircleView is a custom view based on {@link android.view.View}. The View draws a solid circle
 * in a specified color with the ability to draw a colored angle indicator.
 */

public class ColoredCircleView extends View {

    /** Radius of the ColoredCircleView. */
    private int circleRadius;

    /** Fill color of the ColoredCircleView in an hex format (e.g. 0xFF00FF). */
    private int circleFillColor;

    /** Stroke color of the ColoredCircleView in an hex format (e.g. 0xFF00FF). */
    private int circleStrokeColor;

    /** Start Angle of the drawn angle indicator. */
    private int circleStartAngle;

    /** End Angle of the drawn angle indicator. */
    private int circleEndAngle;

    /** Progress of the drawn circle. */
    private float progress = 1.0f;

    /** Stroke Width of the angle indicator. */
    private final int strokeWidth = 10;

    /** Should we use a stroke and draw an angle indicator */
    private boolean useStroke;

    /** Paint used to draw the ColoredCircleView */
    private Paint circlePaint;

    /**
     * Despite its name, this paint fills the center disc with circleFillColor. circlePaint draws
     * the ring.
     */
    private Paint circleStrokePaint;

    /** RectF to draw the ColoredCircle arounded stroke */
    private RectF circleArc;

    /** RectF to draw the ColoredCircle stroke */
    private RectF centerArc;


    /**
     * Creates a new ColoredCircleView based on {@link android.view.View} and sets the provided XML Attributes.
     *
     * @param context The context in which the ColoredCircleView should be created to.
     * @param attrs The attributes which configure the ColoredCircleView.
     */
    public ColoredCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must run before the paints are built, because the stroke paint below reads
        // circleStrokeColor.
        init(attrs);
        // circlePaint outlines the progress wedge as a 10 px stroke. Its color is set in onDraw.
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(strokeWidth);

        circleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circleStrokePaint.setStyle(Paint.Style.FILL);
        // onDraw overwrites this with circleFillColor on every draw.
        circleStrokePaint.setColor(circleStrokeColor);

    }

    /**
     * Initialize circle properties from the provided attribute set
     * @param attrs The attributes which configure the ColoredCircleView.
     */
    public void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.coloredcircleview);
        circleRadius = a.getInteger(R.styleable.coloredcircleview_circleRadius, 0);
        // The default 0xFFFFFF has no alpha byte, so an unset fill color draws transparent.
        circleFillColor = a.getColor(R.styleable.coloredcircleview_circleFillColor, 0xFFFFFF);
        circleStrokeColor = a.getColor(R.styleable.coloredcircleview_circleStrokeColor, Color.WHITE);
        // Angles are in degrees, clockwise from three o'clock, following the Canvas convention.
        // -90 starts the arc at the top.
        circleStartAngle = a.getInteger(R.styleable.coloredcircleview_circleStartAngle, -90);
        circleEndAngle = a.getInteger(R.styleable.coloredcircleview_circleEndAngle, 270);
        progress = a.getFloat(R.styleable.coloredcircleview_progress, 1.0f);
        useStroke = a.getBoolean(R.styleable.coloredcircleview_useStroke, true);

        // Returns the TypedArray for reuse, so it must not be read after this.
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Set Canvas Colors
        circlePaint.setColor(circleStrokeColor);
        circleStrokePaint.setColor(circleFillColor);

        // This is a sweep measured from circleStartAngle, not an end angle. A progress of 0.25
        // gives 90 degrees and 1.0 gives a full circle.
        int endAngle = (int) (360* progress);

        if (useStroke == true) {

            // Order matters here. The filled center disc is drawn second, so it covers the inner
            // part of the stroked wedge and its radius lines, leaving only an outer band as the
            // progress ring.
            canvas.drawArc(circleArc, circleStartAngle, endAngle, true, circlePaint);
            canvas.drawArc(centerArc,  0, 360, true, circleStrokePaint);


        }
        else {
            // Without a stroke, progress shows as a filled pie slice in the fill color.
            canvas.drawArc(centerArc,  circleStartAngle, endAngle, true, circleStrokePaint);

        }
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The larger size wins unless it is the height and the width is bounded, so the view is
        // always square and never wider than allowed. A 200x300 spec measures 300x300 when the
        // width is unspecified and 200x200 otherwise.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width ;
        if (heightSize>widthSize && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED){
            width=heightSize;
        }else {
            width=widthSize;
        }

        if (useStroke == true) {
            // Insets by 5 px, half the 10 px stroke, so the outer edge of the stroke ends at the
            // view edge.
            circleArc = new RectF(5,5,width-5,width-5);
            // The disc starts at 10 px, the inner edge of the stroke. At width 300 the ring rect
            // is 5..295 and the disc is 10..290.
            centerArc = new RectF(10,10,circleArc.right-5,circleArc.bottom-5);
        }
        else {
            circleArc = new RectF(0,0,width,width);
            centerArc = new RectF(0,0,circleArc.right,circleArc.bottom);

        }

        setMeasuredDimension(width, width);
    }

    /**
     * Determine the measured height of this view
     * @param measureSpec   A measureSpec packed int
     * @return              The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec) {
        int result = 0;

        // Decode the measurement specifications
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.AT_MOST) {
            // Use the circle diameter
            result = circleRadius*2;
        } else if (specMode == MeasureSpec.EXACTLY) {
            // The parent has determined an exact size for us.
            result = specSize;
        }
        return result;
    }

    /**
     * Determine the measured width of this view
     * @param measureSpec   A measureSpec packed int
     * @return              The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        // Decode the measurement specifications
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.AT_MOST) {
            // Take all the available space
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            // The parent has determined an exact size for us.
            result = specSize;
        }
        return result;
    }

    /**
     * Set the angle indicator's progress.
     * @param progress Progress to get from 0.0 - 1.0
     */
    public void setProgress(float progress) {
        System.out.println("xxx progress = " + progress);
        this.progress = progress;
        // Expected range is 0.0 to 1.0. invalidate schedules a redraw with the new sweep.
        invalidate();
    }

    public void setProgressColor(int colorId){
        // colorId is a color resource id, resolved here. Nothing is invalidated, so the change
        // appears on the next draw.
        this.circleStrokeColor = ContextCompat.getColor(getContext(), colorId);
    }

    public void setCenterColor(int colorId){
        this.circleFillColor = ContextCompat.getColor(getContext(), colorId);
    }
}
