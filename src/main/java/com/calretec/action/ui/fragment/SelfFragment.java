/*
 * Fills the profile screen and routes all of its taps through one listener that switches on view
 * id. refreshData either draws the logged-out state when App.Intent_data.userData is null, or
 * chains two requests. loadUserInfo fills the avatar, nickname and device count. On success it
 * calls loadOrderCounts with a shop user name, which fills the five order badges and
 * payPasswordSet, the flag later handed to the settings screen. A user-info reply judged failed
 * draws the logged-out state and clears login data. A failed order-count reply zeroes the badges.
 */
package com.calretec.action.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.Constant;
import com.calretec.action.entity.ShopOrderCountResponseEntity;
import com.calretec.action.entity.UserInfoResponseEntity;
import com.calretec.action.ui.activity.AboutActivity;
import com.calretec.action.ui.activity.ElectronicInstructionActivity;
import com.calretec.action.ui.activity.FavorActivity;
import com.calretec.action.ui.activity.IntegrationActivity;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.ui.activity.MessageActivity;
import com.calretec.action.ui.activity.SettingActivity;
import com.calretec.action.ui.activity.ShopActivity;
import com.calretec.action.ui.activity.UserGuideActivity;
import com.calretec.action.ui.activity.UserInfoActivity;
import com.calretec.action.ui.activity.family.DeviceActivity;
import com.calretec.action.ui.activity.family.HouseholdActivity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.base.BaseFragment;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshBase;
import com.calretec.action.ui.widget.pulltorefresh.PullToRefreshScrollView;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ValueUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

/**
 * Profile tab: user info, device and household counts, order counts and menu entries. refreshData
 * reloads everything on a pull, when the tab is unhidden, and in onResume().
 */
public class SelfFragment extends BaseFragment {
    /**
     * Pull-to-refresh container whose listener calls refreshData.
     */
    private PullToRefreshScrollView scrollView;
    /**
     * Stays null until an order-count reply succeeds. Because it is a Boolean object, putExtra
     * resolves to the Serializable overload, so a null value is passed without unboxing.
     */
    private Boolean payPasswordSet;// 是否设置了支付密码

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_self;
    }

    private OnNoDoubleClickListener itemClickListener = new OnNoDoubleClickListener() {
        @Override
        public void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.ivSetting:
                    // Settings opens the login screen when there is no cached user, otherwise
                    // settings with the pay-password flag.
                    if (App.Intent_data.userData == null) {
                        openActivity(LoginActivity.class);
                    } else {
                        Intent intentSetting = new Intent(getActivity(), SettingActivity.class);
                        intentSetting.putExtra("IS_PAY_PASSWORD", payPasswordSet);
                        SelfFragment.this.startActivity(intentSetting);
                    }
                    break;
                case R.id.vgMessage:
                    openActivityIfLoggedIn(MessageActivity.class);
                    break;
                case R.id.llUserAvatar:
                    openActivityIfLoggedIn(UserInfoActivity.class);
                    break;
                // 设备
                case R.id.tvDevice:
                    openActivityIfLoggedIn(DeviceActivity.class);
                    break;
                // 家庭
                case R.id.tvHousehold:
                    openActivityIfLoggedIn(HouseholdActivity.class);
                    break;
                // 订单
                case R.id.tvOrderAll:// 商城-全部订单
                    openActivityWithExtras(ShopActivity.class, new String[]{
                            "SHOP_URL", Constant.Url.ORDER_ALL
                    });
                    break;
                case R.id.llOrderPaying:// 商城-待付款订单
                    openActivityWithExtras(ShopActivity.class, new String[]{
                            "SHOP_URL", Constant.Url.ORDER_PAYING
                    });
                    break;
                case R.id.llOrderSending:// 商城-待发货订单
                    openActivityWithExtras(ShopActivity.class, new String[]{
                            "SHOP_URL", Constant.Url.ORDER_SENDING
                    });
                    break;
                case R.id.llOrderReceiving:// 商城-待收货订单
                    openActivityWithExtras(ShopActivity.class, new String[]{
                            "SHOP_URL", Constant.Url.ORDER_RECEIVING
                    });
                    break;
                case R.id.llOrderCommenting:// 商城-待评论订单
                    openActivityWithExtras(ShopActivity.class, new String[]{
                            "SHOP_URL", Constant.Url.ORDER_COMMENTING
                    });
                    break;
                case R.id.llOrderCustomerService:// 商城-客服订单
                    openActivityWithExtras(ShopActivity.class, new String[]{
                            "SHOP_URL", Constant.Url.ORDER_AFTER_SALE//订单售后页面
                    });
                    break;
                // 会员中心
                case R.id.llIntegration:
                    openActivityIfLoggedIn(IntegrationActivity.class);
                    break;
                case R.id.llAsset:
                    openActivityWithExtras(ShopActivity.class, new String[]{
                            "SHOP_URL", Constant.Url.ASSET//资产
                    });
                    break;
                case R.id.llCoupon:
                    openActivityWithExtras(ShopActivity.class, new String[]{
                            "SHOP_URL", Constant.Url.COUPON//优惠券
                    });
                    break;
                case R.id.llCampaign:
                    openActivityWithExtras(ShopActivity.class, new String[]{
                            "SHOP_URL", Constant.Url.CAMPAIGN//推广
                    });
                    break;
                case R.id.llCollage:
                    openActivityWithExtras(ShopActivity.class, new String[]{
                            "SHOP_URL", Constant.Url.GROUP_BUY//拼团
                    });
                    break;
                // Both integration entries, here and llIntegration above, open the same screen.
                case R.id.rlIntegration:
                    openActivityIfLoggedIn(IntegrationActivity.class);
                    break;
                // Instruction, about and user-guide screens open without any login check.
                case R.id.rlInstruction:// 电子说明书
                    openActivity(ElectronicInstructionActivity.class);
                    break;
                case R.id.rlAddressManager:
                    openActivityWithExtras(ShopActivity.class, new String[]{
                            "SHOP_URL", Constant.Url.ADDRESS_MANAGER
                    });
                    break;
                case R.id.rlFavor:
                    openActivityIfLoggedIn(FavorActivity.class);
                    break;
                case R.id.rlAbout:
                    openActivity(AboutActivity.class);
                    break;
                case R.id.rlFeedback:// 用户指南
                    openActivity(UserGuideActivity.class);
                    break;
            }
        }
    };

    /**
     * The first five entries show real order counts. The five member-center entries reuse the same
     * entry layout with a count of 0, so their badges stay hidden. Every call also attaches the
     * click listener to all ten entries, which is the only place they get it.
     */
    private void setOrderCounts(int numPaying, int numSending, int numReceiving, int numCommenting, int numAftersale) {
        setOrderEntry(R.id.llOrderPaying, R.mipmap.icon_pay, "待付款", numPaying);
        setOrderEntry(R.id.llOrderSending, R.mipmap.icon_send, "待发货", numSending);
        setOrderEntry(R.id.llOrderReceiving, R.mipmap.icon_deliver, "待收货", numReceiving);
        setOrderEntry(R.id.llOrderCommenting, R.mipmap.icon_evaluate, "待评价", numCommenting);
        setOrderEntry(R.id.llOrderCustomerService, R.mipmap.icon_aftersale, "退款/售后", numAftersale);

        setOrderEntry(R.id.llIntegration, R.mipmap.icon_integral, "积分", 0);
        setOrderEntry(R.id.llAsset, R.mipmap.icon_money, "资产", 0);
        setOrderEntry(R.id.llCoupon, R.mipmap.icon_discounts, "优惠券", 0);
        setOrderEntry(R.id.llCampaign, R.mipmap.icon_generalize, "推广", 0);
        setOrderEntry(R.id.llCollage, R.mipmap.icon_group, "拼团", 0);
    }

    /**
     * A count of 0 hides the badge, and any other value shows it as text; for example, 3 shows
     * "3".
     */
    private void setOrderEntry(int entryId, int imageRes, String title, int count) {
        View view = ViewUtil.findView(rootView, entryId);
        ViewUtil.setImage(view, R.id.imageView, imageRes);
        ViewUtil.setText(view, R.id.tvTitle, title);
        ViewUtil.setText(view, R.id.tvCount, count + "");
        ViewUtil.setVisibility(view, R.id.tvCount, count == 0 ? View.GONE : View.VISIBLE);
        view.setOnClickListener(itemClickListener);
    }

    /**
     * Sets a list row's label and left icon and makes it clickable through the shared listener.
     */
    private void setEntryStyle(View view, int entryId, int entryTextID, int entryIconRes) {
        RelativeLayout entryView = ViewUtil.findView(view, entryId);
        TextView tv = ViewUtil.findView(entryView, R.id.tv);
        tv.setText(entryTextID);
        ImageView ivLeft = ViewUtil.findView(entryView, R.id.ivLeft);
        ivLeft.setImageResource(entryIconRes);
        entryView.setOnClickListener(itemClickListener);
    }

    private void loadUserInfo() {
        // A reply judged failed is treated as an invalid session: the screen is reset and stored
        // login data is cleared. A transport failure does nothing, leaving the current display as
        // it was.
        HttpService.getUserInfo(new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String result) {
                if (HttpService.isFailed(result)) {
                    showLoggedOut();
                    BaseActivity.clearLoginData();
                } else {
                    UserInfoResponseEntity userEntity = JsonUtil.fromJson(result, UserInfoResponseEntity.class);
                    if (userEntity != null && userEntity.isSuccess() && userEntity.data != null) {
                        // The household item is given a count here, but setProfileItem always
                        // resets it to a plain, disabled title.
                        setProfileItem(R.string.self_my_device, true, userEntity.data.deviceCount);
                        setProfileItem(R.string.self_my_household, true, userEntity.data.userCount);
                        ViewUtil.loadImage(userEntity.data.uicon, R.mipmap.ic_avatar_not_login, true,
                                (ImageView) ViewUtil.findView(rootView, R.id.ivUserAvatar));
                        ViewUtil.setText(rootView, R.id.tvNickName, userEntity.data.name);

                        // Copies the account id into the cached user, if one is still present.
                        if (App.Intent_data.userData != null) {
                            App.Intent_data.userData.accountId = userEntity.data.accountId;
                        }
                        // Uses the shop user name from the reply, with the cached shop login name
                        // as the default.
                        String shopName = StringUtil.defaultIfEmpty(userEntity.data.shopUserName, App.Intent_data.shopLoginUserName);
                        LogUtil.info("HTTP_TAG", "----------------" + userEntity.data.shopUserName + "---------------登录商城的用户名-"
                                + App.Intent_data.shopLoginUserName);
                        // Order counts are requested only after user info succeeds, so they never
                        // load while logged out.
                        loadOrderCounts(shopName);
                    } else {
                        showLoggedOut();
                        BaseActivity.clearLoginData();
                    }
                }
            }

            @Override
            public void onFailure2(String content) {

            }
        });
    }

    private void showLoggedOut() {
        // Zeroes and hides every badge, shows plain device and household titles and the default
        // avatar, and turns the nickname into the login or register prompt.
        setOrderCounts(0, 0, 0, 0, 0);
        setProfileItem(R.string.self_my_device, false, 0);
        setProfileItem(R.string.self_my_household, false, 0);
        ViewUtil.loadImage(null, R.mipmap.ic_avatar_not_login, true,
                (ImageView) ViewUtil.findView(rootView, R.id.ivUserAvatar));
        ViewUtil.setText(rootView, R.id.tvNickName, "登录/注册");
    }

    private void loadOrderCounts(String userName) {
        HttpService.getShopOrderCount(userName, new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String result) {
                ShopOrderCountResponseEntity orderCountsEntity = JsonUtil.fromJson(result, ShopOrderCountResponseEntity.class);
                // An unparsable or unsuccessful reply goes to onFailure2, zeroing the badges and
                // leaving payPasswordSet unchanged.
                if (orderCountsEntity == null || !orderCountsEntity.success || orderCountsEntity.result == null) {
                    onFailure2(result);
                } else {
                    payPasswordSet = orderCountsEntity.result.payPassWord;
                    setOrderCounts(orderCountsEntity.result.waitPay, orderCountsEntity.result.waitDelivery, orderCountsEntity.result.waitReceiving, orderCountsEntity.result.waitComment, orderCountsEntity.result.refundOrders);
                }
            }

            @Override
            public void onFailure2(String content) {
                setOrderCounts(0, 0, 0, 0, 0);
            }
        });
    }

    private void setProfileItem(int titleRes, boolean logged, int countValue) {
        // Any title other than the device string is written to the household view.
        TextView tvItem = (TextView) ViewUtil.findView(rootView, titleRes == R.string.self_my_device ? R.id.tvDevice : R.id.tvHousehold);
        if (!logged) {
            tvItem.setText(titleRes);
        } else {
            StringBuilder countTextBuilder = new StringBuilder();
            // When logged in, the text is HTML: the title in gray, two spaces, then the count in
            // gray if 0 or in blue otherwise; for example, 2 devices gives the title followed by a
            // blue "2".
            countTextBuilder.append(StringUtil.colorText(ValueUtil.getString(titleRes), "#4A4A4A"))
                    .append(StringUtil.space())
                    .append(StringUtil.space())
                    .append(StringUtil.colorText(countValue + "", countValue == 0 ? "#4A4A4A" : "#3CADFF"));
            ViewUtil.setHtmlText(tvItem, countTextBuilder.toString());
        }
        // The household item is always reset to its plain title in the secondary color and
        // disabled, so it ignores taps whatever state was drawn above.
        if (titleRes == R.string.self_my_household) {
            tvItem.setText(titleRes);
            tvItem.setEnabled(false);
            tvItem.setFocusable(false);
            tvItem.setTextColor(ValueUtil.getColor(R.color.common_text_color_second));
        }
    }

    private void refreshData() {
        // The pull animation ends at once, before any request has finished.
        scrollView.onRefreshComplete();
        if (App.Intent_data.userData == null) {
            showLoggedOut();
        } else {
            loadUserInfo();
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setEntryStyle(rootView, R.id.rlVirtualExperience, R.string.self_common_list_item_virtual_experience, R.mipmap.personal_icon_virtual);
        setEntryStyle(rootView, R.id.rlInstruction, R.string.self_common_list_item_electronic_instruction, R.mipmap.icon_book);
        setEntryStyle(rootView, R.id.rlAddressManager, R.string.self_common_list_item_address_manager, R.mipmap.personal_icon_site);
        setEntryStyle(rootView, R.id.rlFavor, R.string.self_common_list_item_my_favor, R.mipmap.personal_icon_collect);
        setEntryStyle(rootView, R.id.rlAttention, R.string.self_common_list_item_my_attention, R.mipmap.personal_icon_attention);
        setEntryStyle(rootView, R.id.rlAbout, R.string.self_common_list_item_about, R.mipmap.personal_icon_about);
        setEntryStyle(rootView, R.id.rlFeedback, R.string.self_common_list_item_feedback, R.mipmap.personal_icon_idea);
        // These six views get the listener here. The order and member entries get it only in
        // setOrderEntry, so they respond once a refresh has run.
        ViewUtil.setOnClickListeners(rootView, itemClickListener, new int[]{
                R.id.ivSetting, R.id.vgMessage, R.id.llUserAvatar,
                R.id.tvDevice, R.id.tvHousehold,
                R.id.tvOrderAll
        });

        scrollView = ViewUtil.findView(rootView, R.id.pull_refresh_scrollview);
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                refreshData();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs only when the fragment is shown again after being hidden by a fragment transaction.
        if (!hidden) {
            refreshData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, so returning from login, settings or profile screens redraws
        // the current account state.
        refreshData();
    }
}
