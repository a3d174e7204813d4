/*
 * Clears the text when a touch is released over the right compound drawable; every other touch
 * goes to the normal EditText handling.
 */
package com.calretec.action.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 输入框：点击右侧的图标（drawableRight）清空内容。
 */
public class CustomEditTextDrawableImg extends EditText {

    public CustomEditTextDrawableImg(Context context) {
        super(context);
    }

    public CustomEditTextDrawableImg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right drawable in left, top, right, bottom order.
        Drawable right = getCompoundDrawables()[2];
        if (right != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
