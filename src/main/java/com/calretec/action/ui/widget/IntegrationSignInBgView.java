/*
 * Fills the top half of the view with the primary color over a white background, and bows the
 * lower edge of that fill upward with a quadratic curve. The path is rebuilt from the current
 * width and height on every draw, so the shape follows any size change.
 */
package com.calretec.action.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.calretec.action.R;
import com.calretec.action.util.ValueUtil;

public class IntegrationSignInBgView extends View {

    private Path path;
    private Paint paint;
    /**
     * Resolved once when the class is initialized and shared by every instance.
     */
    public static final int primaryColor = ValueUtil.getColor(R.color.colorPrimary);

    public IntegrationSignInBgView(Context context) {
        this(context, null);
    }

    public IntegrationSignInBgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IntegrationSignInBgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setBackgroundColor(Color.WHITE);
        paint = new Paint();
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(primaryColor);
        paint.setAntiAlias(true);
        path = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The path object is reused across draws, so it must be cleared or the new outline would
        // be appended to the old one.
        path.reset();
        path.moveTo(getWidth() / 32, getHeight() / 2);
        // The curve's control point sits at one eighth of the height, so its highest point is 5/16
        // of the height; a height of 160 puts the peak at y 50, with the ends at y 80.
        path.quadTo(getWidth() / 2, getHeight() / 8, (getWidth() * 31) / 32, getHeight() / 2);
        path.lineTo(getWidth(), getHeight() / 2);
        path.lineTo(getWidth(), 0);
        path.lineTo(0, 0);
        path.lineTo(0, getHeight() / 2);
        path.close();
        canvas.drawPath(path, paint);
    }
}
