/*
 * Draws a filled circle with a border ring, an arc growing clockwise from the top, and the current
 * percentage as text. Each draw advances the percentage by one and the arc by 3.6 degrees, then
 * schedules another draw 500 ms later until currentPercent reaches targetPercent, so the animation
 * is driven by onDraw itself. onMeasure fixes the center, may shrink the radius to fit, and builds
 * the arc bounds, so it must run before the first draw.
 */
package com.calretec.action.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calretec.action.R;

public class PercentageRing extends View {
    OnFinishListener finishListener;
    private Paint backgroundPaint;
    private Paint textPaint;
    private Paint borderPaint;
    private Paint arcPaint;
    private int centerX;
    private int centerY;
    private int radius;
    private int trackColor;
    private int borderColor;
    private int arcColor;
    private int textColor;
    private float sweepAngle;
    private float startAngle;
    /**
     * With no setter call, the ring animates up to 100.
     */
    private float targetPercent = 100;
    private float currentPercent;
    private int textOffset;
    private RectF arcBounds;

    public PercentageRing(Context context) {
        super(context);
        initPaints(context);
    }

    public PercentageRing(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by their index in the PercentageRing styleable array; the radius
        // falls back to 60 when unset.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PercentageRing);
        this.trackColor = a.getColor(2, 0xffafb4db);
        this.borderColor = a.getColor(0, 0xfff5f5f5);
        this.arcColor = a.getColor(3, 0xff6950a1);
        this.radius = a.getInt(1, 60);
        this.textColor = a.getColor(4, 0xffffffff);
        a.recycle();
        initPaints(context);
    }

    /**
     * Like the one-argument constructor this reads no attributes, so every color and the radius
     * keep the int default of 0.
     */
    public PercentageRing(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    /**
     * Returns the given size for EXACTLY, the preferred size capped by the limit for AT_MOST, and
     * the preferred size otherwise. The preferred size is the diameter plus 7.5%: a radius of 60
     * gives 129.
     */
    private int measureSize(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        int targetSize = (int) ((radius * 2) * 1.075);
        if (mode == MeasureSpec.EXACTLY) {
            return size;
        } else {
            if (mode == MeasureSpec.AT_MOST) {
                targetSize = Math.min(targetSize, size);
            }
        }
        return targetSize;
    }

    private void initPaints(Context context) {
        // Canvas angles run clockwise from three o'clock, so -90 starts the arc at the top.
        startAngle = -90;
        sweepAngle = 0;
        currentPercent = 0;

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(trackColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth((float) (radius * 0.025));
        textPaint.setTextSize(radius / 2);
        textPaint.setTextAlign(Paint.Align.CENTER);

        arcPaint = new Paint();
        borderPaint = new Paint();
        borderPaint.setColor(borderColor);

        arcPaint.setAntiAlias(true);
        arcPaint.setColor(arcColor);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth((float) (radius * 0.055));

        // Used in onDraw to lower the baseline by a quarter of the text size, so the text sits
        // near the vertical center.
        textOffset = (int) textPaint.getTextSize();
    }

    public float getCurrentPercent(){
        return currentPercent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawCircle(centerX, centerY, radius, backgroundPaint);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth((float) (radius * 0.075));
        canvas.drawCircle(centerX, centerY, radius, borderPaint);
        // arcBounds is created only in onMeasure.
        canvas.drawArc(arcBounds, startAngle, sweepAngle , false, arcPaint);
        // currentPercent is a float, so the text reads like "42.0%".
        canvas.drawText(String.valueOf(currentPercent) + "%", centerX, centerY + textOffset / 4, textPaint);

        // Steps of 1 from 0 reach an integer target exactly; 100 steps of 3.6 degrees close the
        // full circle and take about 50 seconds. A target below the current value stops the
        // stepping, and the ring never counts down.
        if (currentPercent < targetPercent) {
            currentPercent++;

            sweepAngle += 3.6;

            postInvalidateDelayed(500);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Both dimensions are measured from the width spec, keeping the view square
        setMeasuredDimension(measureSize(widthMeasureSpec), measureSize(widthMeasureSpec));
        centerX = getMeasuredWidth()/2;
        centerY = getMeasuredHeight()/2;

        // When the radius does not fit in half the width it becomes 92.5% of that half, and the
        // sizes derived from it are recomputed. Example: width 100 with radius 60 gives centerX 50
        // and radius 46. The stored radius stays shrunk for later measures.
        if (radius > centerX) {
            radius = centerX;
            radius = (int) (radius - (radius * 0.075));
            textPaint.setStrokeWidth((float) (radius * 0.025));
            textPaint.setTextSize(radius / 2);
            arcPaint.setStrokeWidth((float) (radius * 0.055));
            textOffset = (int) textPaint.getTextSize();
        }
        // Uses the same radius as the circles, so the arc runs along the ring's edge.
        arcBounds = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    /**
     * Set target percent
     */
    public void setTargetPercent(int targetPercent) {
        // No redraw is requested, so if stepping has already stopped, a higher target takes effect
        // only at the next draw.
        this.targetPercent = targetPercent;
    }

    public void setTargetPercent(int targetPercent,OnFinishListener finishListener) {
        this.targetPercent = targetPercent;
        this.finishListener=finishListener;
    }

    public void setTargetPercent1(int targetPercent) {
        this.targetPercent = targetPercent;
    }

    public interface OnFinishListener {
    }
}
