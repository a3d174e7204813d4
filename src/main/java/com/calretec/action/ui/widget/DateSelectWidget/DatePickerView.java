package com.calretec.action.ui.widget.DateSelectWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * 年、月、日三列滚轮。月份从 1 开始；日的范围随年月变化。每次选择变化都回调
 * 变化前和变化后的日期（{年, 月, 日}）。
 */
public class DatePickerView extends LinearLayout {

    public interface OnSelectedChangedListener {
        void onSelectedChanged(int[] oldDate, int[] newDate);
    }

    private static final int MIN_YEAR = 1900;

    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker dayPicker;
    private final int[] selected = new int[3];
    private OnSelectedChangedListener listener;

    public DatePickerView(Context context) {
        this(context, null);
    }

    public DatePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        yearPicker = addPicker(context, MIN_YEAR, Calendar.getInstance().get(Calendar.YEAR));
        monthPicker = addPicker(context, 1, 12);
        dayPicker = addPicker(context, 1, 31);
        Calendar today = Calendar.getInstance();
        setDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
    }

    private NumberPicker addPicker(Context context, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onPicked();
            }
        });
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        return picker;
    }

    /** 设置显示的日期（月份 1-12），超出范围的值收进范围内；不回调监听。 */
    public void setDate(int year, int month, int day) {
        yearPicker.setValue(year);
        monthPicker.setValue(month);
        updateDayRange();
        dayPicker.setValue(day);
        readSelected(selected);
    }

    public void setOnSelectedChangedListener(OnSelectedChangedListener listener) {
        this.listener = listener;
    }

    private void onPicked() {
        updateDayRange();
        int[] oldDate = selected.clone();
        readSelected(selected);
        if (listener != null) {
            listener.onSelectedChanged(oldDate, selected.clone());
        }
    }

    private void updateDayRange() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    private void readSelected(int[] date) {
        date[0] = yearPicker.getValue();
        date[1] = monthPicker.getValue();
        date[2] = dayPicker.getValue();
    }
}
