/*
 * Shows the selected household's members, with the top-grade member (the manager) in a fixed area
 * and the others in a pull-to-refresh list, and lets that manager rename the household.
 * loadMembers fetches the household details over HTTP and keeps only level-1 members in
 * allMembers. splitMembers then divides those into masterMember and normalMembers and records the
 * current user's entry, and the adapter shows normalMembers. Click handlers read masterMember and
 * normalMembers and pass the chosen member to FamilyMemberDetailActivity through
 * App.Intent_data.selectedMember. As on the device screen, each resume starts a load once the list
 * header has been measured.
 */
package com.calretec.action.ui.activity.family;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.CommonAdapter;
import com.calretec.action.common.CommonViewHolder;
import com.calretec.action.entity.FamilyMemberListResponseEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.listener.OnNoDoubleItemClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshListView;
import com.calretec.action.util.CollectionUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 功 能： 家庭成员列表
 */
public class FamilyMemberActivity extends BaseActivity {

    private TopBar topBar;
    private PullToRefreshListView listView;
    /**
     * Stays null until a load finds a top-grade member; it gates renaming and is handed to the
     * detail screen.
     */
    private FamilyMemberListResponseEntity.DataEntity masterMember;
    /**
     * Holds the level-1 subset of the latest response; the adapter starts with this list but is
     * switched to normalMembers after each successful load.
     */
    private List<FamilyMemberListResponseEntity.DataEntity> allMembers = new ArrayList<>();
    /**
     * Indexes here match the list rows, which the item click relies on.
     */
    private List<FamilyMemberListResponseEntity.DataEntity> normalMembers = new ArrayList<>();
    /**
     * Rows show the member's name, the egFamilyUserCard text, and the avatar, with a default image
     * as fallback.
     */
    private CommonAdapter<FamilyMemberListResponseEntity.DataEntity> memberAdapter = new CommonAdapter<FamilyMemberListResponseEntity.DataEntity>(currentActivity, allMembers, R.layout.adapter_list_view_family_family_member) {
        @Override
        public void convert(CommonViewHolder holder, int position, FamilyMemberListResponseEntity.DataEntity dataEntity) {
            holder.setText2(R.id.tvTitle, dataEntity.name);
            holder.setText2(R.id.tvContent, dataEntity.egFamilyUserCard);
            ViewUtil.loadImage(dataEntity.uicon, R.mipmap.ic_avatar_not_login, true, ViewUtil.findView(holder.getView(), R.id.imageViewLeft));
        }
    };
    private TextView familyNameText;

    private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.vgFamilyName:
                    // Renaming is allowed only when the manager's uid equals the logged-in user's
                    // uid; a null masterMember goes to the toast branch.
                    if (null != masterMember && masterMember.uid.equals(App.Intent_data.userData.uid)) {
                        showEditFamilyNameDialog();
                    } else {
                        ToastUtil.showToast("不是管理员,不能修改家庭名称");
                    }
                    break;
                case R.id.vgMaster:
                    // masterMember may still be null here if no load has found a top-grade member.
                    App.Intent_data.selectedMember = masterMember;
                    openActivity(FamilyMemberDetailActivity.class);
                    break;
                case R.id.tvDevice:
                    openActivity(FamilyDeviceActivity.class);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 设置邀请按钮
     */
    private void setupTopBar() {
        // Called from initContent and again after each successful load, so the invite text stays
        // set.
        topBar.setTopBarRightText("邀请");
        topBar.setTopBarRightTextColor(ValueUtil.getColor(R.color.colorPrimary));
    }

    /**
     * masterMember is overwritten, never cleared, so a manager from an earlier load remains if the
     * new data has none; when several members are top grade, the last one wins.
     */
    private void splitMembers() {
        normalMembers.clear();
        for (FamilyMemberListResponseEntity.DataEntity member : allMembers) {
            if (member.isTopGrade()) {
                masterMember = member;
            } else {
                normalMembers.add(member);
            }
            // Stores the logged-in user's own entry; if the user is not among the kept members,
            // currentMember keeps its previous value.
            if (member.uid.equals(App.Intent_data.userData.uid)) {
                App.Intent_data.currentMember = member;
            }
        }
    }

    private void showMaster() {
        // When no manager is known, the fixed area keeps whatever it showed before.
        if (masterMember != null) {
            ViewUtil.setText(currentActivity, R.id.tvTitle, masterMember.name);
            ViewUtil.setText(currentActivity, R.id.tvContent, masterMember.egFamilyUserCard);
            ViewUtil.loadImage(masterMember.uicon, R.mipmap.ic_avatar_not_login, true, ViewUtil.findView(currentActivity, R.id.imageViewLeft));
        }
    }

    private void loadMembers() {
        // The household id is turned into a string by concatenation with "".
        HttpService.getFamilyDetail("" + App.Intent_data.selectedHousehold.egFamilyId, new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String response) {
                listView.onRefreshComplete();
                if (HttpService.isFailed(response)) {
                    onFailure2(HttpService.getErrorMessage(response));
                } else {
                    FamilyMemberListResponseEntity entity = JsonUtil.fromJson(response, FamilyMemberListResponseEntity.class);
                    if (entity == null || !entity.isSuccess()) {
                        // Here onFailure2 only stops the spinner, so the list keeps its previous
                        // rows and no message is shown.
                        onFailure2(response);
                    } else if (CollectionUtil.isNotEmpty(entity.data)) {

                        // Members whose egFamilyUserLevel is not 1 are dropped before splitting,
                        // so they appear neither as manager nor in the list.
                        allMembers.clear();

                        for (FamilyMemberListResponseEntity.DataEntity ss: entity.data) {
                            if(ss.egFamilyUserLevel  == 1)
                            {
                                allMembers.add(ss);
                            }
                        }
                        splitMembers();
                        memberAdapter.setItems(normalMembers);
                        // familyMembers gets the full, unfiltered response list, unlike
                        // allMembers.
                        App.Intent_data.familyMembers = entity.data;
                        showMaster();
                        setupTopBar();
                    } else {
                        onFailure2(response);
                    }
                }
            }

            @Override
            public void onFailure2(String message) {
                listView.onRefreshComplete();
            }
        });
    }

    private void showEditFamilyNameDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();           //this 是Activity
        dialog.show();                                                                      //必须是先show()之后
        Window window = dialog.getWindow();                                                 //当前对话框
        window.setContentView(R.layout.dialog_edit_text);                                   //将布局添加到对话框内
        window.setBackgroundDrawableResource(R.color.transparent);                       //去除边框

        window.clearFlags(                                                                   //允许获取焦点和弹出输入法
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);       //自动弹出软键盘
        window.setBackgroundDrawableResource(R.color.transparent);

        ((TextView) ViewUtil.findView(window, R.id.tvTitle)).setText("家庭名称");

        final EditText editText = (EditText) ViewUtil.findView(window, R.id.etContent);
        // The field is prefilled with the current household name.
        ViewUtil.setInputText(editText, App.Intent_data.selectedHousehold.egFamilyName);

        editText.setHint("家庭名称");

        ViewUtil.findView(window, R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ViewUtil.findView(window, R.id.tvOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before validation, so empty or unchanged input ends with just
                // a toast.
                dialog.dismiss();
                final String newName = ViewUtil.getText(editText);
                // Checks run in order: empty name, unchanged name, then the network request; e.g.
                // resubmitting the current name only shows "没有修改,不用更新".
                if (StringUtil.isEmpty(newName)) {
                    ToastUtil.showToast("家庭名称不能为空!");
                } else if (newName.equals(App.Intent_data.selectedHousehold.egFamilyName)) {
                    ToastUtil.showToast("没有修改,不用更新");
                } else {
                    showDefaultLoading();
                    // Only the new name is sent; no household id is passed in this call.
                    HttpService.renameFamily(newName, new HttpUtil.ResponseCallBack.Null() {
                        @Override
                        public void onSuccess(String response) {
                            hideLoading();
                            if (!HttpService.isFailed(response)) {
                                ToastUtil.showToast("家庭名称修改成功!");
                                // Local state changes only after the server accepts the rename:
                                // the shared household entry, the name text and the top bar title.
                                App.Intent_data.selectedHousehold.egFamilyName = newName;
                                familyNameText.setText(newName);
                                topBar.setTitle(newName);
                            } else {
                                // The failure toast appends the "data" field read from the
                                // response.
                                ToastUtil.showToast("家庭名称修改失败! " + JsonUtil.getString(response, "data"));

                            }
                        }

                        @Override
                        public void onFailure2(String message) {
                            hideLoading();
                            ToastUtil.showToast("家庭名称修改失败,网络错误");
                        }
                    });
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_family_famliy_member;
    }

    @Override
    protected void initContent(Bundle bundle) {
        // The manager area, the device entry and the family name row share one listener that
        // ignores double taps.
        ViewUtil.setOnClickListeners(currentActivity, clickListener, new int[]{R.id.vgMaster, R.id.tvDevice, R.id.vgFamilyName});
        topBar = (TopBar) ViewUtil.findView(currentActivity, R.id.topBar);
        topBar.setTitle(App.Intent_data.selectedHousehold.egFamilyName);
        setupTopBar();
        topBar.setTopBarClickListener(new TopBar.TopBarClickListener() {
            @Override
            public void onLeftClick() {
                finish();
            }

            @Override
            public void onRightClick() {
                // The right-hand "邀请" action opens JoinHouseholdActivity.
                openActivity(JoinHouseholdActivity.class);
            }
        });

        familyNameText = (TextView) ViewUtil.findView(currentActivity, R.id.tvFamilyName);
        familyNameText.setText(App.Intent_data.selectedHousehold.egFamilyName);

        listView = (PullToRefreshListView) ViewUtil.findView(currentActivity, R.id.listView);
        listView.setAdapter(memberAdapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMembers();
            }
        });
        listView.setOnItemClickListener(new OnNoDoubleItemClickListener() {
            @Override
            public void onSingleItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes normalMembers, the list the adapter shows after a load.
                App.Intent_data.selectedMember = normalMembers.get(position);
                openActivity(FamilyMemberDetailActivity.class);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same pattern as the device screen: wait for a measured header, remove the listener, show
        // the spinner and load once per resume.
        listView.getHeaderLayout().getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (listView.getHeaderLayout().getHeight() > 0) {
                            listView.getHeaderLayout().getViewTreeObserver().removeOnPreDrawListener(this);
                            listView.setRefreshing();
                            loadMembers();
                        }
                        return true;
                    }
                });
    }
}
