/*
 * Shows the profile of one family member and leads on to that member's privilege settings. The
 * member is identified only through shared state: onResume sends SharedVariable.userName and
 * SharedVariable.sessionId, with the login user id, to getFamilyMembers. FamilyActivity sets
 * sessionId just before starting this screen. initViews builds seven labelled rows with bindRow
 * and keeps their value views, and the response callback fills them and stores detailEntity, which
 * onClick needs before it will open PrivilegeManagementActivity.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.SharedVariable;
import com.calretec.action.entity.FamilyDetailEntityList;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.TopBar;

public class FamilyDetailActivity extends BaseActivity implements View.OnClickListener{
    private NetworkImageView avatarView;
    private TextView titleView;
    private TextView remarksView;
    private TextView genderView;
    private TextView birthdayView;
    private TextView contactView;
    private TextView statureView;
    private TextView weightView;
    private TextView nameView;
    private FamilyDetailEntityList.FamilyDetailEntity detailEntity;

    public static void start(Context ctx){
        ctx.startActivity(new Intent(ctx,FamilyDetailActivity.class));
    }

    /**
     * Sets a row's left label from a string resource and returns the row's right-hand TextView,
     * where the value is written later. The lookups are made inside the given layout because each
     * row holds its own tvLeft, tvRight and dividerLine. The divider is hidden only for rl6, the
     * weight row, which initViews binds last.
     */
    private TextView bindRow(int rlResId, int tvLeftResId){
        RelativeLayout layout=ViewUtil.findView(this,rlResId);
        TextView tvLeft=ViewUtil.findView(layout,R.id.tvLeft);
        tvLeft.setText(tvLeftResId);
        if(layout.getId()==R.id.rl6){
            ViewUtil.findView(layout, R.id.dividerLine).setVisibility(View.GONE);
        }
        return ViewUtil.findView(layout, R.id.tvRight);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_family_detail;
    }

    @Override
    protected void initViews() {
        TopBar topBar=ViewUtil.findView(this,R.id.topBar);
        topBar.setTopBarTitle(R.string.family_detail_title);
        avatarView=ViewUtil.findView(this,R.id.ivLeft);
        titleView=ViewUtil.findView(this,R.id.tvTitle);
        nameView = bindRow(R.id.rl0, R.string.user_name);
        remarksView = bindRow(R.id.rl1, R.string.remarks);
        genderView = bindRow(R.id.rl2, R.string.gender);
        birthdayView = bindRow(R.id.rl3, R.string.birthday);
        contactView = bindRow(R.id.rl4,R.string.contact_way);
        statureView = bindRow(R.id.rl5,R.string.stature);
        weightView = bindRow(R.id.rl6,R.string.weight);
        TextView tvPrivilegeManagement = ViewUtil.findView(this, R.id.tvPrivilegeManagement);
        // isReady is true when the member tapped in FamilyActivity has grade "T". false selects
        // privilege_management and true selects privilege_management_false.
        tvPrivilegeManagement.setText(!SharedVariable.isReady ? R.string.privilege_management :
        R.string.privilege_management_false);
        ViewUtil.findView(this, R.id.tvPrivilegeManagement).setOnClickListener(this);
    }

    @Override
    protected void onFirstResume() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tvPrivilegeManagement:
                // Nothing happens until the detail response has stored a member with a non-empty
                // uid. The uid reaches PrivilegeManagementActivity through
                // SharedVariable.sessionId.
                if(null != detailEntity && !TextUtils.isEmpty(detailEntity.uid)){
                    // Replaces the uid set by the list screen with the one from the response. On
                    // return from the privilege screen, onResume sends this same field with its
                    // request.
                    SharedVariable.sessionId = detailEntity.uid;
                    PrivilegeManagementActivity.startActivity(this);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((EJYApplication) getApplication()).activities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EJYApplication) getApplication()).activities.remove(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The progress shown here is dismissed first thing in the callback, so it closes on every
        // response, null or not. The request repeats on every resume, so the values refresh after
        // returning.
        super.showDefaultProgress();
        HttpService httpService = new HttpService(this);
        httpService.getFamilyMembers(EJYApplication.getInstance().getLoginUserId(),
                SharedVariable.userName, SharedVariable.sessionId,
                new HttpUtil.ResponseResultHandler<FamilyDetailEntityList>() {
            @Override
            public void onResult(boolean isSuccess, FamilyDetailEntityList obj) {
                FamilyDetailActivity.super.dismissProgress();
                if (null == obj) {
                    LogUtil.debug("HttpUtil", "null == obj");
                    return;
                }
                switch (obj.resultCode) {
                    case 1:
                        // detailEntity is stored even when data is null, which keeps the privilege
                        // click a no-op. In that case, and on any result code other than 1, the
                        // views keep their previous text.
                        detailEntity = obj.data;
                        if (null != detailEntity) {
                            nameView.setText("" + detailEntity.name);
                            remarksView.setText("" + detailEntity.familyUserMark);
                            // sex 1 shows 男 (male), 2 shows 女 (female), and any other value, 0 for
                            // example, shows 未设置 (not set).
                            genderView.setText(detailEntity.sex == 1 ? "男" : detailEntity.sex ==
                                2 ? "女" : "未设置");
                            birthdayView.setText("" + detailEntity.birthday);
                            contactView.setText("" + detailEntity.contact);
                            statureView.setText("" + detailEntity.height);
                            weightView.setText("" + detailEntity.weight);
                            titleView.setText("" + detailEntity.nickName);
                            ViewUtil.loadImage(avatarView, detailEntity.userIcon);
                        }
                        break;
                    default:
                        LogUtil.debug("HttpUtil", "获取数据失败");
                        break;
                }
            }
        });
    }
}
