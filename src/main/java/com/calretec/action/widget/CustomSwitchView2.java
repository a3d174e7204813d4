/*
 * Draws the same track, mark and thumb layout as CustomSwitchView1, but the thumb follows the
 * finger anywhere along the track and verification is decided only when the finger lifts.
 * onSizeChanged sets the size and radius, and the first onDraw with a nonzero area fixes targetX
 * and areaLeft. onTouchEvent moves thumbX and, on a release near areaLeft, sets verified. onDraw
 * then shows the success state, calls the listener once and sets locked, after which touches are
 * consumed but ignored.
 */
package com.calretec.action.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.calretec.action.R;
import com.calretec.action.util.LogUtil;

public class CustomSwitchView2 extends View {
    private String dragHint = "拖动滑块验证";
    private String successText = "验证成功";

    private Paint grayPaint;
    private Paint successPaint;
    private Paint thumbPaint;
    private Paint areaPaint;
    private Paint textPaint;

    private float viewWidth;
    private float viewHeight;

    private float dragHintWidth;
    private float successTextWidth;

    private float thumbRadius = 0;
    private float thumbX = 0;

    private boolean verified = false;
    private boolean locked = false;
    /**
     * 第一个验证点的坐标
     */
    private float targetX = 0;

    /**
     * Cleared once targetX and areaLeft are computed, so later changes to area or to the size do
     * not move the mark.
     */
    private boolean firstDraw = true;
    /**
     * 验证点的位置（占宽度的百分比）
     */
    public int area = 0;
    /**
     * 其中一个验证点的左边界
     */
    public float areaLeft = 0;

    public CustomSwitchView2(Context context) {
        this(context, null);
    }

    public CustomSwitchView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSwitchView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initPaints();
    }

    /**
     * An exact size is used as given; otherwise 200 px, capped by the parent's limit under AT_MOST
     * (AT_MOST 150 gives 150).
     */
    private int measureSize(int measureSpec) {
        int result = 0;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        } else {
            result = 200;
            if (mode == MeasureSpec.AT_MOST) {
                result = Math.min(result, size);
            }
        }
        return result;
    }

    private void initPaints() {
        grayPaint = new Paint();
        grayPaint.setAntiAlias(true);
        grayPaint.setColor(Color.GRAY);

        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setColor(Color.GREEN);

        areaPaint = new Paint();
        areaPaint.setAntiAlias(true);
        areaPaint.setColor(getResources().getColor(R.color.area_color));

        successPaint = new Paint();
        successPaint.setAntiAlias(true);
        successPaint.setColor(Color.GREEN);

        textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(20);
        textPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rect = new RectF(0, 0, viewWidth, viewHeight);
        canvas.drawRoundRect(rect, viewHeight / 2, viewHeight / 2, grayPaint);

        // Example with width 600, height 60 (radius 30), area 50 and thumbX 0: targetX = 6 * 50 -
        // 30 = 270 and areaLeft = 240, so the mark spans 240 to 300, with its right edge at 50
        // percent of the width.
        if (firstDraw && area != 0) {
            targetX = thumbX + viewWidth / 100 * area - thumbRadius;
            areaLeft = targetX-thumbRadius;
            firstDraw = false;
            LogUtil.debug("codeArea------------->", areaLeft + "");
        }

        if (area != 0) {
            canvas.drawRect(areaLeft, 0, targetX + thumbRadius, viewHeight, areaPaint);
        }

        // The hint shows only while the thumb's right edge is at or left of where the text starts
        // and nothing is verified.
        if (thumbX + thumbRadius <= viewWidth / 2 - dragHintWidth / 2 - thumbRadius && !verified) {
            textPaint.setColor(Color.BLACK);
            canvas.drawText(dragHint, viewWidth / 2 - dragHintWidth / 2, viewHeight / 2 + 15, textPaint);
        }

        // Drawn on every frame, even with area 0, centred at thumbX + radius at mid-height.
        canvas.drawCircle(thumbX + thumbRadius, thumbRadius, thumbRadius, thumbPaint);

        // This runs on every redraw while verified; onCompleted fires only on the first one.
        // Setting locked ends touch handling.
        if (verified) {
            canvas.drawCircle(thumbX + thumbRadius / 2, viewHeight / 2, thumbRadius / 4, successPaint);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(30);
            successTextWidth = textPaint.measureText(successText);
            canvas.drawText(successText, viewWidth / 2 - successTextWidth / 2, viewHeight / 2 + 15, textPaint);
            if (listener != null && !locked)
                listener.onCompleted();
            locked = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureSize(widthMeasureSpec);
        int height = measureSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getWidth();
        LogUtil.debug("Width-------->", viewWidth + "");
        viewHeight = getHeight();
        thumbRadius = viewHeight / 2;

        dragHintWidth = textPaint.measureText(dragHint);
        successTextWidth = textPaint.measureText(successText);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        if (area == 0)
            return false;

        // True even while locked, so the gesture stays here; taking ACTION_DOWN brings the later
        // MOVE and UP events.
        result = true;
        if (!locked) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                // Puts the thumb's centre under the finger anywhere on the track; areaLeft and
                // verified are not consulted while moving.
                thumbX = event.getX() < 0 ? 0 : event.getX() - thumbRadius;

                // Stops the centre at the right edge. With width 600 and radius 30, x = 650 gives
                // 620, which is clamped to 570, putting the centre at 600.
                if(thumbX>=viewWidth-thumbRadius){
                    thumbX = viewWidth-thumbRadius;
                }

                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The release decides the result with a 10 px tolerance. With areaLeft 240, thumbX
                // 247 verifies, while 255 snaps back to 0 and clears verified.
                if (thumbX < areaLeft - 10 || thumbX > areaLeft + 10) {
                    thumbX = 0;
                    verified = false;
                } else {
                    if (areaLeft != 0 && thumbX>=areaLeft-10 && thumbX<=areaLeft+10) {
                        verified = true;
                    }
                }
                invalidate();
                break;
            }
        }
        return result;
    }

    /**
     * 滚动完成监听器
     */
    public interface ScrollCompletedListener {
        public void onCompleted();
    }

    /**
     * Read only in onDraw on the first verified frame; a listener set later is never called,
     * because locked is already true.
     */
    private ScrollCompletedListener listener;

    /**
     * 设置滚动完成监听器
     */
    public void setOnScrollCompletedListener(ScrollCompletedListener listener) {
        this.listener = listener;
    }
}
