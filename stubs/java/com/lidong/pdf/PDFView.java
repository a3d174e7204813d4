// Stand-in for the lidong PDFView (com.lidong.pdf.PDFView): a plain renderer stand-in that fetches
// the document it is asked for, counts its pages and reports to the listeners; pages are not drawn.
package com.lidong.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lidong.pdf.listener.OnDrawListener;
import com.lidong.pdf.listener.OnLoadCompleteListener;
import com.lidong.pdf.listener.OnPageChangeListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final String TAG = "PDFView";
    /** A page object in the file: "/Type /Page", not "/Type /Pages". */
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private OnPageChangeListener onPageChangeListener;
    private OnLoadCompleteListener onLoadCompleteListener;
    private OnDrawListener onDrawListener;
    private String fileUrl;
    private File file;
    private int pageCount;
    private int currentPage;

    public PDFView(Context context) {
        super(context);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Pages are not drawn, so the swipe direction changes nothing. */
    public void setSwipeVertical(boolean swipeVertical) {
    }

    /**
     * Loads the document at fileUrl, kept as fileName under the app's cache ("pdf/"); a file kept
     * from an earlier load is used as it is. The listeners hear about it on the main thread.
     */
    public void fileFromLocalStorage(OnPageChangeListener onPageChangeListener,
                                     OnLoadCompleteListener onLoadCompleteListener,
                                     OnDrawListener onDrawListener, final String fileUrl, String fileName) {
        this.onPageChangeListener = onPageChangeListener;
        this.onLoadCompleteListener = onLoadCompleteListener;
        this.onDrawListener = onDrawListener;
        this.fileUrl = fileUrl;
        this.pageCount = 0;
        this.currentPage = 0;
        final File target = new File(new File(getContext().getCacheDir(), "pdf"), fileName);
        this.file = target;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!target.exists()) {
                        download(fileUrl, target);
                    }
                    final int pages = countPages(target);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLoaded(target, pages);
                        }
                    });
                } catch (IOException e) {
                    Log.d(TAG, "文件下载失败 " + fileUrl, e);
                }
            }
        }, "PDFView-load").start();
    }

    private void onLoaded(File loaded, int pages) {
        if (loaded != file) {
            return; // another document was asked for meanwhile
        }
        pageCount = pages;
        currentPage = 0;
        if (onLoadCompleteListener != null) {
            onLoadCompleteListener.loadComplete(pages);
        }
        // The page-change listener is called only here, once per load and always with page 1,
        // since currentPage never moves; the library calls it again each time the user moves to
        // another page.
        if (onPageChangeListener != null && pages > 0) {
            onPageChangeListener.onPageChanged(currentPage + 1, pages);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount > 0 && onDrawListener != null) {
            onDrawListener.onLayerDrawn(canvas, getWidth(), getHeight(), currentPage);
        }
    }

    private static void download(String url, File target) throws IOException {
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File part = new File(target.getPath() + ".part");
        InputStream in = new URL(url).openStream();
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        if (!part.renameTo(target)) {
            throw new IOException("cannot write " + target);
        }
    }

    /** Asks the platform's PDF renderer; where it cannot run, counts the page objects. */
    private static int countPages(File pdf) throws IOException {
        try {
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(fd);
            try {
                return renderer.getPageCount();
            } finally {
                renderer.close();
            }
        } catch (IOException e) {
            throw e;
        } catch (Throwable unavailable) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(pdf);
            try {
                copy(in, bytes);
            } finally {
                in.close();
            }
            Matcher m = PAGE_OBJECT.matcher(new String(bytes.toByteArray(), "ISO-8859-1"));
            int pages = 0;
            while (m.find()) {
                pages++;
            }
            return pages;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
