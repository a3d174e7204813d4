/*
 * Base fragment that inflates the subclass layout into rootView and merges resume state, hidden
 * state and the pager's user-visible hint into one visibility flag. onVisibilityChanged is called
 * only when that flag changes. Its open helpers route to the login screen when
 * App.Intent_data.userData is null, and they reuse BaseActivity.intentWithExtras for extras. It
 * also holds an MQTT receiver with the same forced-logout dialog as BaseActivity.
 */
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
 * Base fragment. Subclasses supply the layout id and view setup. The open helpers work under any
 * activity; getBaseActivity and the forced-logout dialog require a BaseActivity.
 */
public abstract class BaseFragment extends Fragment implements Constant, BackHandlerHelper.FragmentBackHandler {
    //	底层的view
    protected View rootView;

    /**
     * Layout that onCreateView inflates into rootView.
     */
    protected abstract int getLayoutId();

    /**
     * Called after rootView is set and before onCreateView returns, so subclasses can find their
     * views on rootView.
     */
    protected abstract void initViews(Bundle savedInstanceState);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        initViews(savedInstanceState);

        return rootView;
    }

    @Override
    public boolean onBackPressed() {
        // Returns BackHandlerHelper's answer unchanged.
        return BackHandlerHelper.handleBackForFragment(this);
    }

    protected void openActivity(Class<?> comingActivityClass) {
        startActivity(new Intent(getActivity(), comingActivityClass));
    }

    /**
     * Last value passed to onVisibilityChanged. It starts false, so the first call fires only once
     * the fragment is actually visible.
     */
    private boolean visibleToUser;

    /**
     * Called with true when the fragment comes into the user's view (resumed, not hidden, and the
     * current page of its pager), and with false when it leaves it.
     */
    public void onVisibilityChanged(boolean visible) {
    }

    private void dispatchVisibility() {
        // A neighbouring pager page is resumed but has a false hint, so it counts as not visible.
        // Swiping to it calls setUserVisibleHint(true), which flips the result to true and fires
        // onVisibilityChanged(true) once.
        boolean visible = isResumed() && !isHidden() && getUserVisibleHint();
        // Calls that find the state unchanged do nothing, so every lifecycle hook below can call
        // this freely.
        if (visible != visibleToUser) {
            visibleToUser = visible;
            onVisibilityChanged(visible);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        dispatchVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchVisibility();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        dispatchVisibility();
    }

    /**
     * onStart, onStop and onDestroy only call super.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean isVisibleToUser) {
        super.onHiddenChanged(isVisibleToUser);
        // The argument is not used here. dispatchVisibility reads isHidden itself.
        dispatchVisibility();
    }

    /**
     * Without userData this opens the login screen instead, and the extras are dropped.
     */
    protected void openActivityWithExtras(Class<?> comingActivityClass, String... keyAndValue) {
        if (App.Intent_data.userData == null) {
            openActivity(LoginActivity.class);
        } else {
            openActivityWithExtras2(comingActivityClass, keyAndValue);
        }
    }

    protected BaseActivity getBaseActivity() {
        // Throws ClassCastException when the host is not a BaseActivity, and returns null while
        // detached.
        return (BaseActivity) getActivity();
    }

    protected void openActivityIfLoggedIn(Class<?> comingActivityClass) {
        openActivity(App.Intent_data.userData == null ? LoginActivity.class : comingActivityClass);
    }

    protected void openActivityWithExtras2(Class<?> comingActivityClass, String... keyAndValue) {
        // getActivity supplies the context, so the fragment must be attached when this runs.
        startActivity(BaseActivity.intentWithExtras(getActivity(), comingActivityClass, keyAndValue));
    }

    private BroadcastReceiver mqttReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "MQTT_MESSAGE_ARRIVED".equals(intent.getAction())) {
                final MqttResponseEntity mqttEntity = MqttClientHelper.getInstance().lastResponse;
                LogUtil.debug("HTTP_TAG", "---------------" + mqttEntity.ejcloudMessageMessageType);

                // The type check and the shared App.Intent_data.forcedLogoutDialogShown flag match
                // BaseActivity's receivers, so only one forced-logout dialog can come from any of
                // them.
                if (mqttEntity.ejcloudMessageType == 10001) {

                    if (!App.Intent_data.forcedLogoutDialogShown) {//防止顶号消息重复中弹框操作
                        DialogUtil.showConfirmDialog(getActivity(), "", mqttEntity.ejcloudMessageMessage, new DialogUtil.ConfirmInterface() {

                            @Override
                            public void onConfirm() {
                                ((BaseActivity) getActivity()).logout();
                                App.Intent_data.forcedLogoutDialogShown = false;
                                App.Intent_data.loginLost = true;

                            }
                        });

                        // Set right after showing, and cleared only by the dialog's confirm.
                        App.Intent_data.forcedLogoutDialogShown = true;
                    }
                }
            }
        }
    };

}
