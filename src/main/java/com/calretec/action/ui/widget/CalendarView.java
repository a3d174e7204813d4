/*
 * Draws a month grid on a canvas: a title with the year-month text, a shaded Monday-first weekday
 * header, then the day numbers, with an icon under each signed day. setData must run before the
 * first draw, because onDraw reads yearMonth, year, month and signedDays, which only setData
 * assigns; setData also requests the redraw. onDraw reuses the single cellRect and paint fields,
 * moving the rectangle row by row, so each drawing step starts from the rectangle the step before
 * left behind.
 */
package com.calretec.action.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calretec.action.R;
import com.calretec.action.util.DateTimeUtil;
import com.calretec.action.util.DimenUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ValueUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarView extends View {

    private final int backgroundColor;
    private final int textColor;
    private final int disabledTextColor;
    private final int cellSize;
    RectF cellRect;
    private Paint paint;
    private int contentWidth;
    private int contentHeight;
    private String yearMonth;

    private int year, month;

    private final int padding = DimenUtil.dpToPx(20);
    private final int titleTextSize = DimenUtil.spToPx(18);
    private final int weekTextSize = DimenUtil.spToPx(14);

    private Bitmap signBitmap;
    private List<Integer> signedDays;

    public CalendarView(Context context) {
        this(context, null);
    }


    public CalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public CalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        backgroundColor = Color.WHITE;
        textColor = 0xff4a4a4a;
        disabledTextColor = 0xff898989;
        cellSize = DimenUtil.dpToPx(20);
        cellRect = new RectF();

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setTextAlign(Paint.Align.CENTER);
        setBackgroundColor(backgroundColor);

        signBitmap = ValueUtil.getBitmap(R.mipmap.ic_has_sign_in);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        contentWidth = this.getMeasuredWidth();
        contentHeight = this.getMeasuredHeight();
        contentWidth -= 2 * padding;
        contentHeight -= 2 * padding;

        // 间距按整数计算
        int cellWidthSrc = cellSize * 7;
        int cellHeightSrc = cellSize * 7;
        // Space left after seven cells is split into six gaps with integer division, e.g. 300px of
        // content and 140px of cells leave 160px, giving a gap of 26 and dropping the remainder 4.
        float xCellGap = (contentWidth - cellWidthSrc) / 6;
        float yCellGap = (contentHeight - cellHeightSrc) / 6;

        // 绘制标题
        cellRect.top = cellRect.left = padding;
        cellRect.bottom = cellRect.top + cellSize;
        cellRect.right = cellRect.left + contentWidth;
        paint.setColor(textColor);

        // Baseline that centres text vertically in cellRect: the midpoint of the rectangle's top
        // and bottom, minus the midpoint of the font's top and bottom offsets.
        float y = (cellRect.bottom + cellRect.top - paint.getFontMetricsInt().bottom - paint.getFontMetricsInt().top) / 2;
        paint.setTextSize(titleTextSize);
        canvas.drawText(yearMonth, cellRect.left + cellSize + xCellGap + DimenUtil.dpToPx(20), y, paint);

        cellRect.top += yCellGap;
        cellRect.bottom += yCellGap;

        // 绘制周
        paint.setTextSize(weekTextSize);
        paint.setColor(0xfff7f7f7);
        canvas.drawRect(cellRect, paint);
        String[] weekStr = {"一", "二", "三", "四", "五", "六", "日"};
        paint.setColor(textColor);
        y = (cellRect.bottom + cellRect.top - paint.getFontMetricsInt().bottom - paint.getFontMetricsInt().top) / 2;
        for (int i = 0; i < weekStr.length; i++) {
            // Column i starts i cell-plus-gap steps from the left padding, the same spacing the
            // day columns use below.
            cellRect.left = padding + i * (cellSize + xCellGap);
            cellRect.right = cellRect.left + cellSize;
            canvas.drawText(weekStr[i], (cellRect.left + cellRect.right) / 2, y, paint);
        }

        // 绘制日

        List<Integer> dayList = new ArrayList<>();
        // 一个月有几天
        int month_days = DateTimeUtil.getDaysOfMonth(year, month);
        // 1号是周几
        int zeroStartDay = DateTimeUtil.getDayOfWeek(year, month, 1);
        // 今天
        int today = DateTimeUtil.getToday();
        Calendar now = Calendar.getInstance();
        // Months are compared as year*12+month with month counted from 1, so Calendar.MONTH, which
        // counts from 0, gets +1 for the current month.
        int viewedMonth = year * 12 + month;
        int currentMonth = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
        // For an earlier month, today becomes so large that no day is greyed; for a later month it
        // becomes 0, so every real day is greyed.
        if (viewedMonth < currentMonth) {
            today = Integer.MAX_VALUE;
        } else if (viewedMonth > currentMonth) {
            today = 0;
        }
        // 首行要填充的个数
        for (int i = 0; i < zeroStartDay - 1; i++) {
            dayList.add(0);
        }
        for (int i = 1; i <= month_days; i++) {
            dayList.add(i);
        }

        paint.setColor(textColor);
        for (int i = 0; i < dayList.size(); i++) {
            cellRect.left = padding + (i % 7) * (cellSize + xCellGap);
            cellRect.right = cellRect.left + cellSize;

            // Every seventh entry starts a new row one yCellGap lower, and the baseline is
            // recomputed for that row.
            if ((i % 7) == 0) {
                cellRect.top += yCellGap;
                cellRect.bottom += yCellGap;
                // 属于新的一周
                y = (cellRect.bottom + cellRect.top - paint.getFontMetricsInt().bottom - paint.getFontMetricsInt().top) / 2;
            }
            // Days after today (by month and day) use the disabled color. Placeholders (0)
            // never do.
            paint.setColor(dayList.get(i) > today ? disabledTextColor : textColor);
            // 绘制文字
            canvas.drawText(StringUtil.stringify(dayList.get(i)), (cellRect.left + cellRect.right) / 2, y, paint);

            // Placeholders are zeros, so a 0 in signedDays would also mark each leading blank
            // cell; the icon is centred horizontally and hangs just below the cell's bottom edge.
            if (signedDays.contains(dayList.get(i))) {
                // 绘制图标
                canvas.drawBitmap(signBitmap, (cellRect.left + cellRect.right - signBitmap.getWidth()) / 2, cellRect.bottom, paint);
            }

        }

    }


    public void setData(String yearMonth, List<Integer> signedDays) {
        this.signedDays = signedDays;
        this.yearMonth = yearMonth;
        // The first four characters are the year; the unmodified string is kept for the title.
        this.year = Integer.parseInt(yearMonth.substring(0, 4));
        // Stripping 年, 月 and - leaves the year digits followed by the month digits, so four year
        // digits, 年, 7 and 月 become five digits and parse to month 7.
        yearMonth = yearMonth.replace("年", "").replace("月", "").replace("-", "");
        month = Integer.parseInt(yearMonth.substring(4, yearMonth.length()));
        invalidate();
    }

}
