/*
 * Redraws a Picasso image on a same-sized bitmap with corners rounded by 5dp, then recycles the
 * source because a new bitmap is returned.
 */
package com.calretec.action.common;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.calretec.action.util.DimenUtil;

import com.squareup.picasso.Transformation;

/**
 * Picasso 圆角（半径 5dp）
 */
public class RoundTransform implements Transformation {

    /**
     * The radius is in pixels for this screen's density, so the key below differs between
     * densities and keeps their cached results apart.
     */
    private final int radius = DimenUtil.dpToPx(5);

    @Override
    public Bitmap transform(Bitmap source) {
        // Falls back to ARGB_8888 when the source reports no config, so the result can still be
        // created.
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), config);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "round(" + radius + ")";
    }
}
