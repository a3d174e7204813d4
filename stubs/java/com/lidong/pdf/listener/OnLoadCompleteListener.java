// Stand-in for the lidong PDFView (com.lidong.pdf.listener): told when a document has loaded.
package com.lidong.pdf.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
