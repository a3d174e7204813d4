// Stand-in for the lidong PDFView (com.lidong.pdf.listener): told when a page has been drawn.
package com.lidong.pdf.listener;

import android.graphics.Canvas;

public interface OnDrawListener {
    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
