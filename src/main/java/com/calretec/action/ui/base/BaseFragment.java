package com.calretec.action.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calretec.action.App;
import com.calretec.action.common.Constant;
import com.calretec.action.common.device.MqttClientHelper;
import com.calretec.action.entity.MqttResponseEntity;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.LogUtil;

/**
 * Base fragment. Subclasses supply the layout id and view setup. The casts in the helpers require
 * n() to return a BaseActivity, otherwise they throw ClassCastException.
 */
public abstract class BaseFragment extends Fragment implements Constant, BackHandlerHelper.FragmentBackHandler {
    //	底层的view
    protected View rootView;

    protected abstract int getLayoutId();

    protected abstract void initViews(Bundle savedInstanceState);

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState) {
        // Passing false for attachToRoot uses the container only for layout params. initViews runs
        // after rootView is assigned, so subclasses can find views in it.
        rootView = inflater.inflate(getLayoutId(), container, false);
        initViews(savedInstanceState);

        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        return BackHandlerHelper.handleBackForFragment(this);
    }

    protected void openActivity(Class<?> comingActivityClass) {
        ((BaseActivity) n()).openActivity(comingActivityClass);
    }

    /**
     * f, g, A and d only call super.
     */
    @Override
    public void f() {
        super.f();
    }

    @Override
    public void g() {
        super.g();
    }

    @Override
    public void A() {
        super.A();
    }

    @Override
    public void d(boolean isVisibleToUser) {
        super.d(isVisibleToUser);
    }

    /**
     * Without userInfo this opens the login screen instead, and the extras are dropped.
     */
    protected void openActivityWithExtras(Class<?> comingActivityClass, String... keyAndValue) {
        if (App.Intent_data.userInfo == null) {
            openActivity(LoginActivity.class);
        } else {
            openActivityWithExtras2(comingActivityClass, keyAndValue);
        }
    }

    protected BaseActivity getBaseActivity() {
        return (BaseActivity) n();
    }

    protected void openActivityIfLoggedIn(Class<?> comingActivityClass) {
        ((BaseActivity) n()).openActivityIfLoggedIn(comingActivityClass);
    }

    protected void openActivityWithExtras2(Class<?> comingActivityClass, String... keyAndValue) {
        ((BaseActivity) n()).openActivityWithExtras(comingActivityClass, keyAndValue);
    }

    /**
     * This shares forcedLogoutDialogShown with BaseActivity, so a kick message yields one dialog
     * across the activity and its fragments.
     */
    private BroadcastReceiver mqttReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "MQTT_MESSAGE_ARRIVED".equals(intent.getAction())) {
                final MqttResponseEntity mqttEntity = MqttClientHelper.getInstance().responseEntity;
                LogUtil.debug("HTTP_TAG", "---------------" + mqttEntity.ejcloudMessageMessageType);

                if (mqttEntity.ejcloudMessageType == 10001) {

                    if (!App.Intent_data.forcedLogoutDialogShown) {//防止顶号消息重复中弹框操作
                        DialogUtil.showNoticeDialog(n(), "", mqttEntity.ejcloudMessageMessage, new DialogUtil.ConfirmInterface() {

                            @Override
                            public void onConfirm() {
                                ((BaseActivity) n()).logout();
                                App.Intent_data.forcedLogoutDialogShown = false;
                                App.Intent_data.loginLost = true;

                            }
                        });

                        App.Intent_data.forcedLogoutDialogShown = true;
                    }
                }
            }
        }
    };

}
