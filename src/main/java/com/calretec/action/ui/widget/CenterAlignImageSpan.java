/*
 * Draws an inline image centred on the middle of the text line rather than sitting on the
 * baseline.
 */
package com.calretec.action.ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * 文本中的图片居中显示
 */
public class CenterAlignImageSpan extends ImageSpan {

    public CenterAlignImageSpan(Drawable d) {
        super(d);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();

        int transY;
        // Sum of the line's descent and ascent edges; half of it is the line's vertical midpoint,
        // and subtracting half the drawable's height centres the image there.
        int fontHeight = (y + fm.descent) + (y + fm.ascent);
        transY = fontHeight / 2 - drawable.getBounds().bottom / 2;


        canvas.save();
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();

    }
}
