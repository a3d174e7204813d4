/*
 * Plots a list of integers as a line chart inside a fixed padding. Points are spaced evenly across
 * the width, and heights are scaled so the largest value touches the top of the content area and
 * zero sits on its bottom. A larger white circle goes behind the last point, with a label below
 * it. setData stores the list and requests a redraw; with fewer than two values only the white
 * background shows.
 */
package com.calretec.action.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.calretec.action.util.DimenUtil;

import java.util.List;

public class PolylineView extends View {
    //呈现的数据
    private List<Integer> data;
    //点显示的半径
    private final int pointRadius = DimenUtil.dpToPx(2);
    //线宽度
    private float strokeWidth = DimenUtil.dpToPx(1);
    private final int whiteColor = 0xffffffff;
    private final int lineColor = 0xff3cadff;
    //坐标内边距
    private final int padding = DimenUtil.dpToPx(20);
    //内容区域大小
    private int contentWidth;
    private int contentHeight;
    //字体大小
    private final int textSize = DimenUtil.spToPx(14);
    private Paint paint;

    public PolylineView(Context context) {
        this(context, null);
    }

    public PolylineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PolylineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint = new Paint();
        paint.setTextSize(textSize);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setTextAlign(Paint.Align.CENTER);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * Linear scan for the largest value; onDraw calls it only after checking that the list holds
     * at least two entries.
     */
    private int getMax() {
        int max = data.get(0);
        for (int i = 1; i < data.size(); i++) {
            if (max < data.get(i)) {
                max = data.get(i);
            }
        }
        return max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.size() < 2) {
            //没有数据或者数据极少
            return;
        }
        int max = getMax();
        // Recomputed on every draw from the measured size minus the padding on both sides.
        contentWidth = getMeasuredWidth();
        contentHeight = getMeasuredHeight();
        //内容区域宽度值
        contentWidth -= padding * 2;
        contentHeight -= padding * 2;
        //横线间隔
        int length = data.size();
        // Both spans use float division. For example, content 260x160
        // with 5 points and max 50 gives xSpan 65 and ySpan 3.2.
        float xSpan = contentWidth / (float) (length - 1);
        //纵线间隔
        float ySpan = max == 0 ? 0 : contentHeight / (float) max;
        //最后一个点
        float startPointX = padding + (length - 1) * xSpan;
        // Canvas y grows downward, so value v lands at padding + contentHeight - v * ySpan. With
        // the example above, 50 maps to y 20 (top) and 0 maps to y 180. When max is 0, ySpan is 0
        // and every point sits on the bottom line.
        float startPointY = contentHeight - data.get(length - 1) * ySpan + padding;
        paint.setColor(whiteColor);
        canvas.drawCircle(startPointX, startPointY, pointRadius * 2, paint);
        paint.setColor(lineColor);
        // Text is center-aligned by the paint, so the label is centered 20dp below the last point.
        canvas.drawText("当前", startPointX, startPointY + DimenUtil.dpToPx(20), paint);
        paint.setColor(lineColor);
        //开始绘制
        for (int i = 0; i < length; i++) {
            //点
            float pointX = i * xSpan + padding;
            float pointY = contentHeight - data.get(i) * ySpan + padding;
            canvas.drawCircle(pointX, pointY, pointRadius, paint);
            //线
            if (i == 0) {
                // The first point has no predecessor to join.
                continue;
            }
            // The previous point is recomputed with the same mapping, not carried over from the
            // last iteration.
            float lastX = (i - 1) * xSpan + padding;
            float lastY = contentHeight - data.get(i - 1) * ySpan + padding;
            canvas.drawLine(lastX, lastY, pointX, pointY, paint);
        }
    }

    /**
     * Keeps the caller's list itself, so later changes to it show on the next redraw.
     */
    public void setData(List<Integer> data) {
        this.data = data;
        invalidate();
    }
}
