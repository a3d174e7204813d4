/*
 * Shows one household member's profile and lets the viewer edit a memo name, hand over the admin
 * role, remove the member or leave the household. initContent wires the clicks, caches the row and
 * action views, and binds an empty detail so the labels appear at once. Each onResume starts the
 * pull-to-refresh spinner and calls loadDetail, whose reply fills the rows through bindDetail.
 * bindDetail also decides which actions are visible from the household ids, the user ids and the
 * current member's grade, all read from App.Intent_data. Admin transfer, removal and exit each ask
 * for confirmation before their request, and removal or exit ends the screen.
 */
package com.calretec.action.ui.activity.family;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.entity.FamilyMemberDetailInfoResponseEntity;
import com.calretec.action.entity.base.BaseResponseEntity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshScrollView;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

/**
 * Shows one member of App.Intent_data.selectedHousehold, taken from
 * App.Intent_data.selectedMember. Both, plus userData, must be set before this
 * screen opens. Their ids go into every request made here.
 */
public class FamilyMemberDetailActivity extends BaseActivity {

    /**
     * Every loadDetail callback calls onRefreshComplete on this view, which stops the spinner that
     * onResume or a pull started.
     */
    private PullToRefreshScrollView refreshScrollView;

    /**
     * bindDetail sets the visibility of the three action views. memoNameView is the value text
     * inside the memo row and is read to prefill the edit dialog.
     */
    private TextView removeMemberView, exitHouseholdView, upgradeMasterView,
            memoNameView;


    /**
     * bindDetail hides this row when the member shown is the logged-in user.
     */
    private ViewGroup memoNameRow;


    /**
     * Routes clicks by id on the four views registered in initContent. Only the memo row acts at
     * once; the other three go through a confirm dialog first.
     */
    private OnNoDoubleClickListener clickListener = new OnNoDoubleClickListener() {
        @Override
        public void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.vgMemoName:
                    showMemoNameDialog();
                    break;
                case R.id.tvUpgradeMaster:
                    // The message holds a <br/> break and the member's name colored by
                    // StringUtil.colorText, so it is markup rather than plain text.
                    DialogUtil.showConfirmDialog(currentActivity, String.format("新管理员为：%s<br/>转移后你将失去管理员权限，是否继续？", StringUtil.colorText(App.Intent_data.selectedMember.name, "#3CADFF")),
                            new DialogUtil.ConfirmCancelInterface.Null() {
                                @Override
                                public void onConfirm() {
                                    upgradeToMaster();
                                }
                            });
                    break;
                case R.id.tvRemoveFromHousehold:
                    DialogUtil.showConfirmDialog(currentActivity,
                            "删除家庭成员后，该家庭成员不再与设备有关联，是否确定删除？",
                            new DialogUtil.ConfirmCancelInterface.Null() {
                                @Override
                                public void onConfirm() {
                                    removeOrExitMember(true);
                                }
                            });
                    break;
                case R.id.tvExitHousehold:
                    DialogUtil.showConfirmDialog(currentActivity,
                            "退出家庭群组后，你将不再与该家庭设备有关联，是否确定退出？",
                            new DialogUtil.ConfirmCancelInterface.Null() {
                                @Override
                                public void onConfirm() {
                                    removeOrExitMember(false);
                                }
                            });
                    break;
            }
        }
    };


    /**
     * Fills one included row, found by rowId, whose children share the ids tvLeft, tvRight and
     * ivRight. A null value shows as empty. Only the memo row keeps its arrow icon, which marks it
     * as the one row that opens an editor.
     */
    private void bindRow(int rowId, String title, String text) {
        ViewUtil.setText(currentActivity, R.id.tvLeft, title, rowId);
        ViewUtil.setText(currentActivity, R.id.tvRight, StringUtil.nullToEmpty(text), rowId);

        //备注是可点的
        if (rowId == R.id.vgMemoName) {
            ViewUtil.findView(currentActivity, R.id.ivRight, rowId).setVisibility(View.VISIBLE);
        } else {
            ViewUtil.findView(currentActivity, R.id.ivRight, rowId).setVisibility(View.GONE);
        }
    }


    /**
     * initContent calls this with null and loadDetail calls it with server data. Each field
     * becomes null when data is null, so the labels show with empty values. Action visibility is
     * recomputed on every call, including the first empty one.
     */
    private void bindDetail(FamilyMemberDetailInfoResponseEntity.DataEntity data) {

        bindRow(R.id.vgMemoName, "备注名", data == null ? null : data.egFamilyUserCard);
        bindRow(R.id.vgGender, "性别", data == null ? null : StringUtil.GenderConvert.convert(data.sex));
        bindRow(R.id.vgBirthday, "出生日期", data == null ? null : data.birthday);
        bindRow(R.id.vgContact, "手机号码", data == null ? null : data.contact);
        bindRow(R.id.vgStature, "身高", data == null ? null : data.height);
        bindRow(R.id.vgWeight, "体重", data == null ? null : data.weight);


        LogUtil.debug("HTTP_TAG", "--------selected currentLoginUser is\n" + App.Intent_data.userData);
        LogUtil.debug("HTTP_TAG", "--------selected household is\n" + App.Intent_data.selectedHousehold);
        LogUtil.debug("HTTP_TAG", "--------selected selectFamilyMember is\n" + App.Intent_data.selectedMember);
        //登录用户家庭id和查询家庭id相同
        boolean sameHousehold = App.Intent_data.selectedHousehold.egFamilyId.equals(App.Intent_data.userData.egFamilyId);

        //查看的成员是否为当前登录用户
        boolean isSelf = App.Intent_data.selectedMember.uid.equals(App.Intent_data.userData.uid);

        // A null currentMember counts as not admin, so transfer and remove stay hidden.
        boolean currentIsAdmin = App.Intent_data.currentMember != null && App.Intent_data.currentMember.isTopGrade();

        memoNameRow.setVisibility(isSelf ? View.GONE : View.VISIBLE);
        // Traced cases: an admin viewing another member of their own household sees transfer and
        // remove but not exit. A user viewing themself in a household other than userData's sees
        // only exit. Viewing oneself in one's own household shows none of the three, and the line
        // above also hides the memo row.
        upgradeMasterView.setVisibility(sameHousehold && !isSelf && currentIsAdmin ? View.VISIBLE : View.GONE);
        removeMemberView.setVisibility(sameHousehold && !isSelf && currentIsAdmin ? View.VISIBLE : View.GONE);
        exitHouseholdView.setVisibility(!sameHousehold && isSelf ? View.VISIBLE : View.GONE);
    }

    /**
     * Only toasts the result. The memo row keeps its old text until loadDetail runs again.
     */
    private void saveMemoName(String memoName) {
        showDefaultLoading();
        // Appending "" turns the ids into strings whatever their declared type. Every request here
        // uses the same pattern.
        HttpService.updateMemoName(memoName, App.Intent_data.selectedHousehold.egFamilyId + "", App.Intent_data.selectedMember.uid + "", new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String json) {
                hideLoading();
                // Failure is checked twice: first by HttpService.isFailed on the raw json, then by
                // parsing BaseResponseEntity and calling isSuccess. A body that does not parse
                // reports an empty message.
                if (HttpService.isFailed(json)) {
                    onFailure2(HttpService.getErrorMessage(json));
                } else {
                    BaseResponseEntity responseEntity = JsonUtil.fromJson(json, BaseResponseEntity.class);
                    if (responseEntity != null && responseEntity.isSuccess()) {
                        ToastUtil.showToast("保存成功");
                    } else {
                        onFailure2(responseEntity == null ? "" : responseEntity.remarks);
                    }
                }
            }

            @Override
            public void onFailure2(String errMsg) {
                hideLoading();
                ToastUtil.showToast("保存失败 " + errMsg);
            }
        });
    }

    /**
     * Remove and exit send the same request for selectedMember. When exiting, that member is
     * the logged-in user, and isRemove only changes the toast text. The screen finishes on success
     * and on failure alike.
     */
    private void removeOrExitMember(final boolean isRemove) {
        showDefaultLoading();
        HttpService.removeFamilyMember(App.Intent_data.selectedHousehold.egFamilyId + "", App.Intent_data.selectedMember.uid + "", new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String json) {
                String remark = isRemove ? "移除家庭成员" : "退出家庭";
                if (HttpService.isFailed(json)) {
                    onFailure2(remark + "失败" + HttpService.getErrorMessage(json));
                } else {
                    BaseResponseEntity responseEntity = JsonUtil.fromJson(json, BaseResponseEntity.class);
                    // Success here means resultCode, turned into a string, equals "1". This
                    // matches a numeric or a text code alike, in place of the isSuccess check used
                    // by the memo and detail requests.
                    if (responseEntity != null && "1".equals(responseEntity.resultCode + "")) {
                        ToastUtil.showToast(remark + "成功");
                        // Loading is hidden on this path and in onFailure2 rather than at the top
                        // of onSuccess, so each path hides it once before finish.
                        hideLoading();
                        finish();
                    } else {
                        onFailure2(remark + "失败" + (responseEntity == null ? "" : (StringUtil.nullToEmpty(responseEntity.remarks))));
                    }
                }
            }

            @Override
            public void onFailure2(String errMsg) {
                ToastUtil.showToast(errMsg);
                hideLoading();
                finish();
            }
        });
    }

    /**
     * Uses the Null callback and shows no loading dialog. The pull-to-refresh spinner is the
     * progress sign, and both callbacks stop it.
     */
    private void loadDetail() {
        HttpService.getFamilyMemberDetail(App.Intent_data.selectedHousehold.egFamilyId + "", App.Intent_data.selectedMember.uid + "", new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String json) {
                refreshScrollView.onRefreshComplete();
                if (HttpService.isFailed(json)) {
                    onFailure2(HttpService.getErrorMessage(json));
                } else {
                    FamilyMemberDetailInfoResponseEntity responseEntity = JsonUtil.fromJson(json, FamilyMemberDetailInfoResponseEntity.class);
                    // A reply with no data counts as failure. The rows then keep whatever they
                    // showed before, since bindDetail is not called.
                    if (responseEntity != null && responseEntity.isSuccess() && responseEntity.data != null) {
                        bindDetail(responseEntity.data);
                        ImageView headView = ViewUtil.findView(currentActivity, R.id.imageViewLeft);
                        // The avatar uses ic_avatar_not_login as its placeholder. headView is
                        // looked up on each load rather than cached.
                        ViewUtil.loadImage(responseEntity.data.uicon, R.mipmap.ic_avatar_not_login, true, headView);
                    } else {
                        onFailure2(responseEntity == null ? "" : responseEntity.remarks);
                    }
                }
            }

            @Override
            public void onFailure2(String errMsg) {
                refreshScrollView.onRefreshComplete();
                ToastUtil.showToast("获取数据失败 " + errMsg);

            }
        });
    }


    /**
     * Success only toasts. Action visibility is not recomputed here, so the transfer and remove
     * buttons stay until bindDetail runs again on the next load.
     */
    private void upgradeToMaster() {
        showDefaultLoading();
        HttpService.transferMaster(App.Intent_data.selectedHousehold.egFamilyId + "", App.Intent_data.selectedMember.uid + "", new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String json) {
                hideLoading();
                if (HttpService.isFailed(json)) {
                    onFailure2(HttpService.getErrorMessage(json));
                } else {
                    BaseResponseEntity responseEntity = JsonUtil.fromJson(json, BaseResponseEntity.class);
                    if (responseEntity != null && "1".equals(responseEntity.resultCode + "")) {
                        ToastUtil.showToast("提升管理员成功");
                    } else {
                        onFailure2(responseEntity == null ? "" : responseEntity.remarks);
                    }
                }
            }

            @Override
            public void onFailure2(String errMsg) {
                hideLoading();
                ToastUtil.showToast("提升管理员失败 " + errMsg);
            }
        });
    }


    /**
     * show() comes before setContentView because an AlertDialog installs its own layout when first
     * shown, and that layout would replace a custom one set earlier.
     */
    private void showMemoNameDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_edit_text);
        window.setBackgroundDrawableResource(R.color.transparent);
        // Clearing these two flags lets the EditText in the custom layout take focus and bring up
        // the keyboard, which the next line asks to show.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        window.setBackgroundDrawableResource(R.color.transparent);

        ViewUtil.setText(window, R.id.tvTitle, "备注名");
        // The dialog starts from the memo name currently on screen, which is empty before the
        // first load.
        String memoName = ViewUtil.getText(memoNameView);
        final EditText memoText = ViewUtil.findView(window, R.id.etContent);
        ViewUtil.setText(memoText, (CharSequence) memoName);
        memoText.setHint("设置备注名");
        // The 32-character limit applies to later edits. A longer name prefilled just above is not
        // cut.
        memoText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(32)});
        ViewUtil.findView(window, R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ViewUtil.findView(window, R.id.tvOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any text is sent, empty included. The dialog closes at once while the request
                // runs behind the activity's loading indicator.
                saveMemoName(ViewUtil.getText((TextView) memoText));
                dialog.dismiss();
            }
        });
    }


    @Override
    protected void initContent(Bundle savedInstanceState) {
        ViewUtil.setOnClickListeners(this, clickListener, R.id.vgMemoName, R.id.tvUpgradeMaster, R.id.tvRemoveFromHousehold, R.id.tvExitHousehold);
        TopBar topBar = ViewUtil.findView(currentActivity, R.id.topBar);
        topBar.setTitle("详细资料");


        refreshScrollView = ViewUtil.findView(currentActivity, R.id.pull_refresh_scrollview);
        refreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadDetail();
            }
        });

        // The header shows the member's name from the selection, not from the server reply, and
        // tvContent is hidden.
        ViewUtil.setText(currentActivity, R.id.tvTitle, App.Intent_data.selectedMember == null ? "" : App.Intent_data.selectedMember.name);
        ViewUtil.setVisibility(currentActivity, R.id.tvContent, View.GONE);

        memoNameRow = ViewUtil.findView(currentActivity, R.id.vgMemoName);
        // Looked up inside the row because every row reuses the id tvRight.
        memoNameView = ViewUtil.findView(memoNameRow, R.id.tvRight);
        upgradeMasterView = ViewUtil.findView(currentActivity, R.id.tvUpgradeMaster);
        removeMemberView = ViewUtil.findView(currentActivity, R.id.tvRemoveFromHousehold);
        exitHouseholdView = ViewUtil.findView(currentActivity, R.id.tvExitHousehold);

        // This first bind shows the labels with empty values and sets action visibility before any
        // reply arrives.
        bindDetail((FamilyMemberDetailInfoResponseEntity.DataEntity) null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_family_famliy_member_detail;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the details and buttons reflect changes made
        // elsewhere. The spinner is set here directly because loadDetail does not start it.
        refreshScrollView.setRefreshing();
        loadDetail();
    }
}
