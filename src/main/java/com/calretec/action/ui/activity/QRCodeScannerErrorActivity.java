/*
 * Shows the failed-scan screen from its layout and sets the top bar title to the scan-error
 * string; it has no other logic.
 */
package com.calretec.action.ui.activity;

import android.os.Bundle;

import com.calretec.action.R;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.ViewUtil;

public class QRCodeScannerErrorActivity extends BaseActivity {

    @Override
    protected void initContent(Bundle savedInstanceState) {
        ((TopBar) ViewUtil.findView(this, R.id.topBar)).setTitle(R.string.scan_error_title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_qrcode_scanner_error;
    }
}
