/*
 * Shows a circular progress indicator: a grey track circle, a blue arc sweeping clockwise from the
 * top, and a centered percentage, all derived from currentAngle in degrees (0 to 360). start
 * animates 0 to 360 over 80 seconds, and animateTo eases to a new angle over 200 ms. Each frame
 * stores the angle and invalidates, and onDraw notifies the listener at 270, 324 and 360. Before
 * an animation starts, the animator duration scale is read by reflection and forced to 1 if it is
 * 0.
 */
package com.calretec.action.ui.widget;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.calretec.action.App;
import com.calretec.action.util.DimenUtil;

import java.lang.reflect.Field;

public class ProgressView extends View {
    private RectF arcRect;
    private Paint paint;
    private int radius;
    private ValueAnimator animator;
    private int currentAngle;
    OnFinishListener finishListener;
    /**
     * Half of the app's screen width, used as the default for any dimension measured as AT_MOST.
     */
    final int size = App.getInstance().screenWidth / 2;
    final int trackColor = 0xff979797;
    final int progressColor = 0xff3cadff;
    private float textSize = DimenUtil.spToPx(22);

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    /**
     * Any running animator is cancelled first, so only one ever drives currentAngle; note the
     * argument order is from, duration, to.
     */
    private void animateValue(int from, int duration, int to) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        ValueAnimator va = ValueAnimator.ofInt(from, to);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentAngle = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
        va.setDuration(duration);
        va.setInterpolator(new DecelerateInterpolator());
        // Runs before start so that an animation under a zero scale still takes its stated
        // duration.
        ensureAnimatorsEnabled();
        va.start();
        // Kept so that stopAnimation or the next animateValue call can cancel it.
        this.animator = va;
    }

    private void initPaint() {
        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(DimenUtil.dpToPx(5));
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeCap(Paint.Cap.ROUND);
        arcRect = new RectF();
    }

    /**
     * Writes 1.0 into the static field; any reflection failure is printed and ignored.
     */
    private void forceDurationScale() {
        final Field field;
        try {
            field = getField();
            field.setFloat(null, 1.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private float getDurationScale() {
        final Field field;
        // Stays -1 if reflection fails, so ensureAnimatorsEnabled treats an unreadable scale as
        // nonzero and leaves it alone.
        float x = -1;
        try {
            field = getField();
            x = field.getFloat(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return x;
    }

    private Field getField() throws NoSuchFieldException {
        // The field is static, which is why callers pass null as the receiver.
        final Field field = ValueAnimator.class.getDeclaredField("sDurationScale");
        field.setAccessible(true);
        return field;
    }

    /**
     * Leaves currentAngle at its last value and requests no redraw.
     */
    public void stopAnimation(){
        if (animator != null) {
            animator.cancel();
            animator=null;
        }
    }

    public void animateTo(int angle){
        animateValue(currentAngle,200,angle);
    }

    public void start(OnFinishListener finishListener) {
        this.finishListener=finishListener;
       // 8 * 10000 ms is 80 seconds for the full circle.
       animateValue(0, 8*10000,360);
    }

    public void ensureAnimatorsEnabled() {
        if (getDurationScale() == 0) {
            forceDurationScale();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Moving the origin to the center lets the circle and arcRect be centered on (0, 0).
        canvas.translate(getWidth() / 2, getHeight() / 2);
        //画背景圆
        paint.setColor(trackColor);
        // The paint is still in STROKE style, set in initPaint or at the end of the previous draw,
        // so the track is drawn as a ring.
        canvas.drawCircle(0, 0, radius, paint);
        //画中间文字
        paint.setColor(progressColor);
        paint.setStyle(Paint.Style.FILL);
        // Integer division: an angle of 180 shows 50%, 359 shows 99%, and only 360 shows 100%.
        // Ascent is negative, so half of |ascent + descent| lowers the baseline enough to center
        // the text vertically.
        canvas.drawText(currentAngle * 100 / 360 + "%", 0, Math.abs(paint.ascent() + paint.descent()) / 2, paint);
        canvas.save();
        // Rotating by -90 makes the arc's 0 degrees point to the top.
        canvas.rotate(-90);
        //画圆弧
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(arcRect, 0, currentAngle, false, paint);
        canvas.restore();
        // Each callback fires on any draw where the angle equals its value exactly, and again on
        // any later draw at that same angle. 270 is 75% and 324 is 90% of the circle.
        if(currentAngle==360){
            if(finishListener!=null)
            finishListener.onComplete();
        }
        if(currentAngle==324){
            if(finishListener!=null)
                finishListener.onNearlyComplete();
        }
        if(currentAngle==270){
            if(finishListener!=null)
                finishListener.onThreeQuartersComplete();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super sets the measured size first; only AT_MOST dimensions are then replaced by size,
        // so other modes keep super's result.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        /**
         * 设置wrap_content 时的默认宽高
         */
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(size, size);
        } else if (widthMode == MeasureSpec.AT_MOST) { //宽度设置WRAP_CONTENT
            setMeasuredDimension(size, heightSize);
        } else if (heightMode == MeasureSpec.AT_MOST) { //高度设置WRAP_CONTENT
            setMeasuredDimension(widthSize, size);
        }

        //半径取最短边的1/3再乘0.8
        radius = (int) ((Math.min(getMeasuredWidth(), getMeasuredHeight()) / 3) * 0.8);
        // The arc rectangle is centered on the origin to match the translate in onDraw. Example: a
        // 600-pixel shortest side gives radius 160 and a rectangle from -160 to 160.
        arcRect.top = arcRect.left = -radius;
        arcRect.right = arcRect.bottom = radius;
    }

    public interface OnFinishListener {
         void onThreeQuartersComplete();
         void onNearlyComplete();
         void onComplete();
    }
}
