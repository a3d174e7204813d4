/*
 * Displays a PDF named by a URL passed in the launching intent. start puts the URL in an extra
 * under a custom action, and initViews reads it before finding the views. onFirstResume derives a
 * file name from the URL and hands both to PDFView, with this activity passed as draw, load and
 * page-change listener. Page changes are reported to the user as a toast.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.text.TextUtils;

import com.calretec.action.R;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBarWeb;
import com.lidong.pdf.PDFView;
import com.lidong.pdf.listener.OnDrawListener;
import com.lidong.pdf.listener.OnLoadCompleteListener;
import com.lidong.pdf.listener.OnPageChangeListener;

public class PDFActivity extends BaseActivity implements OnDrawListener, OnLoadCompleteListener, OnPageChangeListener {

    private TopBarWeb topBar;
    private PDFView pdfView;

    private String pdfUrl = null;

    /**
     * The action set here is what readUrlFromIntent checks before it reads the extra.
     */
    public static void start(String pdfUrl, Context context) {
        Intent intent = new Intent(context, PDFActivity.class);
        intent.putExtra("pdf_url", pdfUrl);
        intent.setAction("pdf_url_action");
        context.startActivity(intent);
    }

    private void loadPdf(String url, String fileName) {
        pdfView.fileFromLocalStorage(this, this, this, url, fileName);
    }

    private void readUrlFromIntent() {
        // getAction() is dereferenced directly, so the launching intent must carry an action; open
        // this screen through start().
        if (getIntent().getAction().equals("pdf_url_action")) {
            pdfUrl = getIntent().getStringExtra("pdf_url");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pdf;
    }

    @Override
    protected void initViews() {
        readUrlFromIntent();

        topBar = ViewUtil.findView(this, R.id.top_bar_web);
        pdfView = ViewUtil.findView(this, R.id.pdfView);
        pdfView.setSwipeVertical(true);
    }

    @Override
    protected void onFirstResume() {
        // Nothing is loaded when no URL was passed. The file name is the last path segment, so a
        // URL ending in /docs/report.pdf gives report.pdf.
        if (!TextUtils.isEmpty(pdfUrl)) {
            String[] split = pdfUrl.split("/");
            String fileName = split[split.length - 1];
            loadPdf(pdfUrl, fileName);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readUrlFromIntent();
    }

    @Override
    public void onPageChanged(int curRenderCount, int maxRenderCount) {
        // Shows the current page number and the total page count as a toast.
        ToastUtil.showToast("第" + curRenderCount + "页,共" + maxRenderCount + "页");
    }

    @Override
    public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int pageIndex) {

    }

    @Override
    public void loadComplete(int customPageIndex) {

    }
}
