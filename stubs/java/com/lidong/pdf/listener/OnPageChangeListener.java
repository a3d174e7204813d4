// Stand-in for the lidong PDFView (com.lidong.pdf.listener): told when the shown page changes.
package com.lidong.pdf.listener;

public interface OnPageChangeListener {
    /** @param page one-based */
    void onPageChanged(int page, int pageCount);
}
