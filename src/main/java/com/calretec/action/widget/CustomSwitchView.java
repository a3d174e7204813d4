/*
 * All slider state is thumbX (the thumb's left edge) and verified. onTouchEvent changes them and
 * invalidates, and onDraw paints the track, target, label and thumb from them. radius is half the
 * view's height, so the thumb and the target are circles as tall as the track. targetX clamps the
 * target's centre so its circle stays inside the track.
 */
package com.calretec.action.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 滑块验证：把圆形滑块拖到目标区域（位于宽度的 {@link #checkData}% 处）后松手即验证成功，
 * 之后锁定并回调一次监听。checkData 为 0（服务器还没给出）时不响应拖动。
 */
public class CustomSwitchView extends TextView {

    /** 滚动完成监听器 */
    public interface ScrollCompletedListener {
        void onScrollCompleted();
    }

    /** 目标区域中心在宽度上的百分比，由服务器下发。 */
    public int checkData;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float thumbX;
    private boolean verified;
    private ScrollCompletedListener listener;

    public CustomSwitchView(Context context) {
        this(context, null);
    }

    public CustomSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** 设置滚动完成监听器 */
    public void setOnScrollCompletedListener(ScrollCompletedListener listener) {
        this.listener = listener;
    }

    private float radius() {
        return getHeight() / 2f;
    }

    /** 目标区域中心的横坐标。 */
    private float targetX() {
        float r = radius();
        // Example: width 300 and height 40 give r 20. checkData 50 gives 150, checkData 100 gives
        // 300 clamped to 280, and checkData 2 gives 6 raised to 20.
        return Math.max(r, Math.min(getWidth() - r, getWidth() * checkData / 100f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        rect.set(0, 0, getWidth(), getHeight());
        paint.setColor(verified ? 0xff4caf50 : 0xffdddddd);
        canvas.drawRoundRect(rect, r, r, paint);
        // The target is hidden once verified, and also while checkData is not positive.
        if (!verified && checkData > 0) {
            paint.setColor(0xff9ccbe8);
            canvas.drawCircle(targetX(), r, r, paint);
        }
        paint.setColor(verified ? 0xffffffff : 0xff666666);
        canvas.drawText(verified ? "验证成功" : "拖动滑块验证", getWidth() / 2f,
                r - (paint.descent() + paint.ascent()) / 2, paint);
        if (!verified) {
            paint.setColor(0xff3cadff);
            canvas.drawCircle(thumbX + r, r, r, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on the press means no later events of that gesture arrive. So a verified
        // slider stays locked, and one without checkData ignores drags.
        if (verified || checkData <= 0) {
            return false;
        }
        float r = radius();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The finger is kept under the thumb's centre, and the left edge is clamped to
                // 0..width−2r. Example: width 300, r 20: x 5 gives 0, and x 290 gives 260.
                thumbX = Math.max(0, Math.min(getWidth() - 2 * r, event.getX() - r));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // The release counts when the thumb centre is within a quarter of its size of the target.
                if (Math.abs(thumbX + r - targetX()) <= r / 2) {
                    // Only this line sets verified, and it never turns false again, so the
                    // listener runs at most once. Example: r 20 and target 150 accept a release
                    // with the thumb centre from 140 to 160.
                    verified = true;
                    if (listener != null) {
                        listener.onScrollCompleted();
                    }
                } else {
                    // A miss snaps the thumb back to the start of the track.
                    thumbX = 0;
                }
                invalidate();
                return true;
            default:
                // Other actions, such as CANCEL, also put the thumb back at the start.
                thumbX = 0;
                invalidate();
                return true;
        }
    }
}
