/*
 * Shows the profile tab: the user name, avatar, days of use, device and family counts, and a menu
 * whose rows open other screens. initView binds the views once. onResume reads the login state
 * into loggedIn, and it also runs when a LoginEvent with state 0 arrives. When logged out,
 * onResume resets the header; when logged in, it fills the header and starts two HttpService
 * requests. Each request callback posts message 0 or 1 to the handler, which records it in
 * loadedFlags and then uses message 99 to tell HomeActivity once the family request has answered.
 * onClick sends most taps to LoginActivity while loggedIn is false.
 */
package com.calretec.action.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.activity.AboutActivity;
import com.calretec.action.activity.DeviceActivity;
import com.calretec.action.activity.FamilyGroupActivity;
import com.calretec.action.activity.FeedbackActivity;
import com.calretec.action.activity.HomeActivity;
import com.calretec.action.activity.LoginActivity;
import com.calretec.action.activity.MessageActivity;
import com.calretec.action.activity.PasswordSecurityActivity;
import com.calretec.action.activity.SettingActivity;
import com.calretec.action.activity.UserGuideActivity;
import com.calretec.action.activity.UserInfoActivity;
import com.calretec.action.activity.WebOrderActivity;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.BaseHandler;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.SharedVariable;
import com.calretec.action.entity.DeviceEntityList;
import com.calretec.action.entity.Events;
import com.calretec.action.entity.FamilyGroupEntityList;
import com.calretec.action.entity.User;
import com.calretec.action.util.AsyncImageLoader;
import com.calretec.action.util.DateTimeUtil;
import com.calretec.action.util.DimenUtil;
import com.calretec.action.util.DisplayTool;
import com.calretec.action.util.ListUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.LoginResult;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.widget.CircleImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelfFragment extends BaseFragment implements View.OnClickListener {
    private Context context2;
    //初始化内存的用户信息
    private User user = EJYApplication.getInstance().getLoginUser();
    /**
     * Result of LoginResult.isLoggedIn() from the most recent onResume; every login-gated branch
     * in onClick reads this cached value instead of asking again.
     */
    private boolean loggedIn;
    /**
     * Index 0 is set when the family-group request answers and index 1 when the device request
     * answers, whether or not the response succeeded; nothing here resets them, so they stay true
     * once set.
     */
    private boolean[] loadedFlags = new boolean[2];
    private Handler handler = new BaseHandler(getActivity()) {
        @Override
        public void processMessage(Message msg, int activity) {
            int i = 0;
            switch (msg.what) {
                case 99:
                    boolean[] arr = loadedFlags;
                    int j = arr.length;
                    // Stops at the first false entry, so i ends as the count of leading completed
                    // requests: {true,false} gives 1, {false,true} gives 0, {true,true} gives 2.
                    while (i < j) {
                        if (arr[i]) {
                            i++;
                            continue;
                        } else {
                            break;
                        }
                    }
                    // 第一项已加载完成时即通知 HomeActivity
                    if (i > 0) {
                        // The cast requires the host to be HomeActivity; getActivity() returns
                        // null once the fragment is detached, and that case is skipped below.
                        HomeActivity homeActivity = (HomeActivity) SelfFragment.this.getActivity();
                        if (homeActivity != null)
                            homeActivity.onSelfDataLoaded();
                    }
                    break;
                case 0:
                case 1:
                    // msg.what doubles as the flag index, so only 0 and 1 reach here. Once the
                    // family flag is set, every later answer notifies HomeActivity again: the
                    // family answer first gives i = 1 and a call, then the device answer gives i =
                    // 2 and a second call.
                    loadedFlags[msg.what] = true;
                    handler.sendEmptyMessage(99);
                    break;
            }
        }
    };
    private CircleImageView avatarView;
    private TextView userNameView;
    private TextView usedDaysView;
    private TextView myDeviceView;
    private TextView myFamilyView;
    private LinearLayout headParentView;

    /**
     * Shows the count above the label as two-line HTML when EJYApplication reports a login,
     * otherwise only the label; it reads the application's flag, not this fragment's loggedIn
     * field.
     */
    private void updateDeviceCount(int count) {
        if (EJYApplication.getInstance().loggedIn)
            ViewUtil.setTwoLineHtml(myDeviceView, "" + count,
                    ValueUtil.getString(R.string.self_my_device));
        else
            myDeviceView.setText(R.string.self_my_device);
    }

    /**
     * Binds one menu row by setting its label and left icon from resources and routing its clicks
     * to onClick.
     */
    private void setupMenuItem(View view, int id, int nameId, int iconId) {
        RelativeLayout rl = (RelativeLayout) ViewUtil.findView(view, id);
        TextView tv = (TextView) ViewUtil.findView(rl, R.id.tv);
        tv.setText(nameId);
        ImageView iv = (ImageView) ViewUtil.findView(rl, R.id.ivLeft);
        iv.setImageResource(iconId);
        rl.setOnClickListener(this);
        // This must come after setOnClickListener, which makes the view clickable again; in this
        // order the order row is greyed out and ignores taps.
        if (id == R.id.rlMyOrder) {
            rl.setBackgroundResource(R.color.user_info_bg);
            rl.setEnabled(false);
            rl.setClickable(false);
        }
    }

    /**
     * Same two-line layout as updateDeviceCount, here showing the size of the family-group list.
     */
    private void updateFamilyCount(int size) {
        if (EJYApplication.getInstance().loggedIn)
            ViewUtil.setTwoLineHtml(myFamilyView, "" + size,
                    ValueUtil.getString(R.string.self_my_family));
        else
            myFamilyView.setText(R.string.self_my_family);
    }

    @Override
    protected void initView(View view) {
        // The top padding is the status bar height plus the virtual bar height plus 10 dp, so the
        // header sits below the system bars.
        int statusHeight = DimenUtil.getStatusBarHeight() + DimenUtil.getVirtualBarHeight();
        //填充一下状态栏高度
        ViewUtil.findView(view, com.calretec.action.R.id.llHeadParent)
                .setPadding(0, statusHeight +
                        DimenUtil.dpToPx(10), 0, 0);
        // Used as the Context for starting screens in onClick and for LoginResult in onResume, so
        // both depend on initView having run.
        context2 = getActivity();
        this.userNameView = (TextView) ViewUtil.findView(view, R.id.tvUserName);
        this.usedDaysView = (TextView) ViewUtil.findView(view, R.id.tvUsedDays);
        myDeviceView = (TextView) ViewUtil.findView(view, R.id.tvMyDevice);
        myFamilyView = (TextView) ViewUtil.findView(view, R.id.tvMyFamily);
        headParentView = (LinearLayout) ViewUtil.findView(view, R.id.llHeadParent);

        myDeviceView.setOnClickListener(this);
        myFamilyView.setOnClickListener(this);
        userNameView.setOnClickListener(this);

        // Starts with bare labels; onResume replaces them with counts when the requests answer.
        updateDeviceCount(0);
        updateFamilyCount(0);
        setupMenuItem(view, R.id.rlMyOrder, R.string.self_common_list_item_my_order, R.mipmap.order_normal);
        setupMenuItem(view, R.id.rlPasswordSecurity, R.string.self_common_list_item_password_security, R.mipmap.password_security_normal);
        setupMenuItem(view, R.id.rlSetting, R.string.self_common_list_item_my_setting, R.mipmap.setting_normal);
        setupMenuItem(view, R.id.rlUserGuide, R.string.self_common_list_item_my_user_guide, R.mipmap.user_guide_normal);
        setupMenuItem(view, R.id.rlFeedBack, R.string.self_common_list_item_my_feedback, R.mipmap.feedback_normal);
        setupMenuItem(view, R.id.rlAbout, R.string.self_common_list_item_my_about, R.mipmap.about_normal);
        ViewUtil.findView(view, R.id.ivRing).setOnClickListener(this);

        avatarView = (CircleImageView) ViewUtil.findView(view, R.id.civAvatar);
        avatarView.setOnClickListener(this);
        //初始化头像边框
        avatarView.setBorderWidth(4);
        avatarView.setBorderColor(0xffffffff);
    }

    @Override
    protected void initListener(View view) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_self;
    }

    @Override
    protected void initData() {

    }

    @Override
    public void onClick(View v) {
        // Every entry except the order row, user guide and about falls back to LoginActivity when
        // loggedIn is false; the user guide and about screens open regardless, and the order entry
        // does nothing while logged out.
        switch (v.getId()) {
            case R.id.civAvatar:
            case R.id.tvUserName:
                if (loggedIn) {
                    UserInfoActivity.start(context2);
                } else {
                    LoginActivity.start(getActivity());
                }
                break;
            case R.id.ivRing:
                if (loggedIn) {
                    MessageActivity.start(context2);
                } else {
                    LoginActivity.start(getActivity());
                }

                break;
            case R.id.tvMyDevice:
                if (loggedIn) {
                    DeviceActivity.start(context2);
                } else {
                    LoginActivity.start(getActivity());
                }
                break;
            case R.id.tvMyFamily:
                if (loggedIn) {
                    FamilyGroupActivity.start(context2);
                } else {
                    LoginActivity.start(getActivity());
                }
                break;
            //目前是 屏蔽状态
            case R.id.rlMyOrder:
                if (loggedIn) {

                    WebOrderActivity.start(getActivity());
                }
                break;
            case R.id.rlPasswordSecurity:
                if (loggedIn) {
                    // Without a bound phone number, only a toast asking the user to bind one first
                    // is shown, and the password screen is not opened.
                    user = EJYApplication.getInstance().getLoginUser();
                    if (user != null && user.isBinding) {
                        PasswordSecurityActivity.start(context2);
                    } else {
                        ToastUtil.showToast("请先绑定手机号才能进行修改密码");
                    }
                } else {
                    LoginActivity.start(getActivity());
                }
                break;
            case R.id.rlSetting:
                if (loggedIn) {
                    SettingActivity.launch(context2);
                } else {
                    LoginActivity.start(getActivity());
                }
                break;
            case R.id.rlUserGuide:
                UserGuideActivity.start(context2);
                break;
            case R.id.rlFeedBack:
                if (loggedIn) {
                    FeedbackActivity.start(context2);
                } else {
                    LoginActivity.start(getActivity());
                }
                break;
            case R.id.rlAbout:
                AboutActivity.start(context2);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from onCreate to onDestroy rather than only while resumed, so login events
        // arrive even while the fragment is not in the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(Events.LoginEvent event) {
        // Only state 0 triggers the refresh, by calling onResume directly; other states are
        // ignored.
        if (event.getState() == 0) {
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both branches reset or refill every header field, and the logged-in branch fires both
        // list requests again on each resume.
        LoginResult instance = LoginResult.getInstance(context2);
        loggedIn = instance.isLoggedIn();
        if (!loggedIn) {
            userNameView.setText("登录/注册");
            avatarView.setImageResource(R.mipmap.head_logo);
            usedDaysView.setText("");
            updateDeviceCount(0);
            updateFamilyCount(0);
        } else {
            boolean is_new_register = EJYApplication.Intent_data.distributionDone;
            userNameView.setText(EJYApplication.getInstance().getLoginUser().getName());
            String avatarURL = EJYApplication.getInstance().getLoginUser().userIcon;
            LogUtil.debug("HttpUtil", "内存中的用户头像地址: " + avatarURL);
            // A null or empty URL falls back to the default head logo; otherwise the image is
            // loaded at 72 dp square.
            if (TextUtils.isEmpty(avatarURL)) {
                avatarView.setImageResource(R.mipmap.head_logo);
            } else {
                AsyncImageLoader.getInstance(getActivity().getApplicationContext())
                        .displayImage(headParentView, avatarView, avatarURL, DisplayTool.dpToPx(getActivity(), 72),
                                DisplayTool.dpToPx(getActivity(), 72), 0);
            }
            // Formats self_used_days with the number of days from the user's stored date until
            // now.
            usedDaysView.setText(String.format(ValueUtil.getString(R.string.self_used_days),
                    DateTimeUtil.getDaysUntilNow(EJYApplication.getInstance().getLoginUser().getDate())));
            new HttpService(EJYApplication.getInstance()).getFamilyGroupList(EJYApplication.getInstance().getLoginUserId(),
                    new HttpUtil.ResponseResultHandler<FamilyGroupEntityList>() {
                        @Override
                        public void onResult(boolean isOK, FamilyGroupEntityList obj) {
                            // Completion is signalled before the result is checked, so a null or
                            // failed response still sets the family flag and can notify
                            // HomeActivity.
                            handler.sendEmptyMessage(0);
                            if (obj == null || obj.resultCode != 1) {
                                LogUtil.debug("HttpUtil", "获取家庭信息失败" +
                                        (obj == null ? "obj == null" : obj.resultCode));
                                return;
                            }
                            // Only a non-empty list is stored in SharedVariable.familyGroups; an
                            // empty list shows 0 but leaves any earlier shared value in place.
                            if (ListUtil.isNotEmpty(obj.data)) {
                                updateFamilyCount(obj.data.size());
                                SharedVariable.familyGroups = obj.data;
                            } else {
                                updateFamilyCount(0);
                            }
                        }
                    });

            new HttpService(EJYApplication.getInstance()).getDeviceList(EJYApplication.getInstance().getLoginUserId(),
                    new HttpUtil.ResponseResultHandler<DeviceEntityList>() {
                        @Override
                        public void onResult(boolean isOK, DeviceEntityList obj) {
                            // As with the family request, the device flag is set even when the
                            // request fails.
                            handler.sendEmptyMessage(1);
                            if (obj == null || obj.resultCode != 1) {
                                LogUtil.debug("HttpUtil", "获取设备信息失败"
                                        + (obj == null ? "obj == null" : "  resultCode= " + obj.resultCode));
                                return;
                            }
                            if (ListUtil.isNotEmpty(obj.data)) {
                                updateDeviceCount(obj.data.size());
                            } else {
                                updateDeviceCount(0);
                            }
                        }
                    });
        }
    }

}
