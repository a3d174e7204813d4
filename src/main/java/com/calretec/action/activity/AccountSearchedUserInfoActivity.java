/*
 * Shows the user chosen on the search screen, read from SharedVariable.familySearchResult, with
 * avatar, name, phone and gender, and sends that user an invite to the login user's family when
 * the confirm button is tapped. The search screen must set the shared field before starting this
 * activity, and initViews closes the screen when the field is null.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.SharedVariable;
import com.calretec.action.util.ImageLoaderManager;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;

public class AccountSearchedUserInfoActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;

    private ImageView avatarView;

    private HttpService httpService;

    /**
     * Fills a label and value row. For rl6 it also hides the divider line.
     */
    private void bindInfoRow(int id, int leftHint, String value) {
        RelativeLayout row = (RelativeLayout) ViewUtil.findView(this, id);
        TextView leftView = (TextView) ViewUtil.findView(row, R.id.tvLeft);
        leftView.setText(leftHint);
        TextView rightView = (TextView) ViewUtil.findView(row, R.id.tvRight);
        rightView.setText(value);

        switch (row.getId()) {
            case R.id.rl6:
                View dividerLine = ViewUtil.findView(row, R.id.dividerLine);
                dividerLine.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * 启动 AccountSearchedUserInfoActivity
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AccountSearchedUserInfoActivity.class);
        context.startActivity(intent);
    }

    /**
     * The invite uses the logged-in user's family id converted to a string.
     */
    private void sendInvite(String uid) {
        httpService.sendInvite(this, uid, "" + EJYApplication.getInstance().getLoginUser().egFamilyId);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_searched_user_info;
    }

    @Override
    protected void initViews() {
        // httpService is created before the null check, but the click listener is only set when
        // the data is present.
        httpService = new HttpService(this);
        // After the process was restarted the search result is gone; the screen closes.
        if (SharedVariable.familySearchResult == null) {
            finish();
            return;
        }

        TopBar topBar = (TopBar) ViewUtil.findView(this, R.id.topBar);
        topBar.setTopBarTitle(R.string.user_info);

        avatarView = (ImageView) ViewUtil.findView(this, R.id.ivLeft);
        titleView = (TextView) ViewUtil.findView(this, R.id.tvTitle);

        // The user-name row shows the phone value, and the gender row shows the sex value.
        bindInfoRow(R.id.rl0, R.string.user_name, SharedVariable.familySearchResult.phone);
        bindInfoRow(R.id.rl6, R.string.gender, SharedVariable.familySearchResult.sex);

        ((TextView) ViewUtil.findView(this, R.id.tvTitle)).setText(SharedVariable.familySearchResult.name);
        // The avatar loads into the same ivLeft view held in avatarView.
        ImageLoaderManager.displayImage(SharedVariable.familySearchResult.userIcon, (ImageView) ViewUtil.findView(this, R.id.ivLeft));

        ViewUtil.findView(this, R.id.tvConfirmInvite).setOnClickListener(this);
    }

    @Override
    protected void onFirstResume() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvConfirmInvite:
                // The uid is read from the shared field at click time and converted to a string.
                sendInvite(SharedVariable.familySearchResult.uid + "");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity is added to the application's activities list here and removed in
        // onDestroy.
        super.onCreate(savedInstanceState);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EJYApplication) getApplication()).activities.remove(this);
    }
}
