/*
 * Turns an array of ARGB pixels into a ZXing luminance source by wrapping the library's
 * RGBLuminanceSource and forwarding row and whole-matrix reads to it.
 */
package com.calretec.action.ui.widget.zxing.decoding;

import com.google.zxing.LuminanceSource;

/**
 * 由 ARGB 像素（如 Bitmap.getPixels 的结果）得到的亮度源，用于解码相册图片。
 */
public final class RGBLuminanceSource extends LuminanceSource {

    private final LuminanceSource source;

    public RGBLuminanceSource(int width, int height, int[] pixels) {
        super(width, height);
        // The library class is fully qualified because the simple name here means this class.
        source = new com.google.zxing.RGBLuminanceSource(width, height, pixels);
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        return source.getRow(y, row);
    }

    @Override
    public byte[] getMatrix() {
        return source.getMatrix();
    }
}
