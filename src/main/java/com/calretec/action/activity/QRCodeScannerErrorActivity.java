/*
 * Shows a fixed error screen with a titled top bar, and keeps the application's activities list in
 * step with this screen's lifetime.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;

public class QRCodeScannerErrorActivity extends BaseActivity {

    /**
     * Opened by the scanner when a picked image yields no code or when a decode returns empty
     * text.
     */
    public static void startErrorScreen(Context context){
        context.startActivity(new Intent(context,QRCodeScannerErrorActivity.class));
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_qrcode_scanner_error;
    }

    @Override
    protected void initViews() {
        TopBar topBar=(TopBar)ViewUtil.findView(QRCodeScannerErrorActivity.this,R.id.topBar);
        topBar.setTopBarTitle(R.string.scan_error_title);


    }

    @Override
    protected void onFirstResume() {

    }

    /**
     * Adds itself to the application's activities list on creation; onDestroy removes it.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((EJYApplication)getApplication()).activities.add(this);
    }
    protected void onDestroy() {
        super.onDestroy();
        ((EJYApplication)getApplication()).activities.remove(this);
    }
}
