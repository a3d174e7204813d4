/*
 * Common base for the app's screens. onCreate hides the title, inflates the subclass layout,
 * stores the activity in currentActivity, registers it with App, requests permissions and shows
 * the outage dialog when App.Intent_data.serviceUnavailable is set. Two broadcast receivers bring
 * incoming messages in: pushReceiver is registered from onResume to onPause and handles JPush
 * actions and MQTT_MESSAGE_ARRIVED, and mqttReceiver is registered from onStart to onStop and
 * reacts only to the forced-logout type. Message handling opens confirm dialogs whose callbacks
 * call joinFamily, upgradeDevice or logout, and each of these wraps an HttpService call in the
 * single loadingDialog. Login state lives in the static App.Intent_data fields, which logout and
 * clearLoginData reset.
 */
package com.calretec.action.ui.base;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.calretec.action.App;
import com.calretec.action.R;
import com.calretec.action.common.Constant;
import com.calretec.action.common.device.MqttClientHelper;
import com.calretec.action.entity.JPushMessageEntity;
import com.calretec.action.entity.MqttResponseEntity;
import com.calretec.action.entity.base.BaseResponseEntity;
import com.calretec.action.ui.activity.LoginActivity;
import com.calretec.action.util.BroadcastUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.NetUtil;
import com.calretec.action.util.PermissionUtil;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.WebViewUtil;
import com.calretec.action.util.http.HttpRequestBaseMap;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Constant lets this class and its subclasses use Constant's members without
 * qualification.
 */
public abstract class BaseActivity extends FragmentActivity implements Constant {

    /**
     * One dialog is reused across showLoading calls. hideLoading nulls it after dismissing, so the
     * next showLoading builds a fresh one.
     */
    private AlertDialog loadingDialog;

    /**
     * Set to this in onCreate before initContent. Dialogs and intents built here use it as their
     * context, so they need onCreate to have run first.
     */
    protected BaseActivity currentActivity;
    protected boolean isInForeground = false;


    // 固定使用默认配置，不随系统设置变化
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // A fresh Configuration with setToDefaults carries a font scale of 1 and default values in
        // its other fields. This is pushed into the shared Resources on every call, so text size
        // ignores the system font setting.
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /*
     * 处理推送/MQTT消息
     */
    private void handleMqttMessage(MqttResponseEntity mqttEntity) {
        LogUtil.info("REPEAT_TAG", "wang=======================" + mqttEntity.ejcloudMessageType + "======>" + mqttEntity.toString());
        // Dispatches on the numeric message type, and unknown types do nothing. Opened JPush
        // notifications and MQTT arrivals both end up here.
        switch (mqttEntity.ejcloudMessageType) {
            case 10001://顶号消息
                // The flag is set right after the dialog is shown and is cleared only when the
                // user confirms. Until then, later 10001 messages raise no second dialog.
                if (!App.Intent_data.forcedLogoutDialogShown) {//防止顶号消息重复中弹框操作
                    DialogUtil.showConfirmDialog(currentActivity, "", mqttEntity.ejcloudMessageMessage, new DialogUtil.ConfirmInterface() {
                        @Override
                        public void onConfirm() {
                            logout();
                            App.Intent_data.forcedLogoutDialogShown = false;
                            App.Intent_data.loginLost = true;
                        }
                    });

                    App.Intent_data.forcedLogoutDialogShown = true;
                }
                break;
            case 21007:
                // Type 21007 only shows the message text as a toast.
                ToastUtil.showToast(mqttEntity.ejcloudMessageMessage);
                break;
            case 21008://设备需要升级
                // Only onConfirm is overridden. The sender id, turned into a string, is passed as
                // upgradeDevice's family id, while did and pluginModel are read from the ext JSON
                // string.
                DialogUtil.showConfirmDialog(BaseActivity.this.currentActivity, mqttEntity.ejcloudMessageMessage, new DialogUtil.ConfirmCancelInterface.Null() {

                    @Override
                    public void onConfirm() {
                        //设备固件升级
                        upgradeDevice(mqttEntity.ejcloudMessageSender + "",
                                JsonUtil.getString(mqttEntity.ejcloudMessageExt,"did"),
                                JsonUtil.getString(mqttEntity.ejcloudMessageExt,"pluginModel"));

                    }
                });
                break;

            case 40001://加入家庭

                // The receiver (the invitee) is the user id, and ext is the household id.
                DialogUtil.showConfirmDialog(BaseActivity.this.currentActivity, mqttEntity.ejcloudMessageMessage, new DialogUtil.ConfirmCancelInterface.Null() {

                    @Override
                    public void onConfirm() {
                        //同意后加入家庭
                        joinFamily(mqttEntity.ejcloudMessageReceiver + "", mqttEntity.ejcloudMessageExt);

                    }
                });

                break;
            default:
                break;
        }
    }

    /**
     * Layout resource id that onCreate hands to setContentView.
     */
    protected abstract int getLayoutId();

    /**
     * Called from onCreate after the layout is set, with the same saved-state bundle, so
     * subclasses can look up their views here.
     */
    protected abstract void initContent(Bundle savedInstanceState);

    /**
     * @Title: openActivity
     * @Description: 跳转到其他页面
     * @Param: @param comingActivityClass
     * @Return void
     */
    public void openActivity(Class<?> comingActivityClass) {
        // Builds the intent from currentActivity, so this must not run before onCreate.
        Intent intent = new Intent(currentActivity, comingActivityClass);
        startActivity(intent);
    }

    /**
     * @Title: openActivity
     * @Description: 跳转到其他页面传值，key和值成对出现
     * @Param: @param comingActivityClass
     * @Return void
     */
    public void openActivityWithExtras(Class<?> comingActivityClass, String... keyAndValue) {
        startActivity(intentWithExtras(currentActivity, comingActivityClass, keyAndValue));
    }

    /** The intent that opens comingActivityClass from context, with the extras of openActivityWithExtras. */
    public static Intent intentWithExtras(Context context, Class<?> comingActivityClass, String... keyAndValue) {
        Intent intent = new Intent(context, comingActivityClass);
        // Extras are added only when the varargs come in pairs. An odd count such as ("a","1","b")
        // adds no extras at all, but the activity still opens.
        if (keyAndValue != null && keyAndValue.length % 2 == 0) {
            String key = "";
            // Even indexes hold keys and odd indexes hold their values. ("id","7","name","x") puts
            // id=7 and name=x as String extras, and a repeated key keeps its later value.
            for (int i = 0; i < keyAndValue.length; i++) {
                if (i % 2 == 0) {
                    key = keyAndValue[i];
                } else {
                    intent = intent.putExtra(key, keyAndValue[i]);
                }
            }
        }
        return intent;
    }

    //加入家庭接口处理
    protected void joinFamily(String userId, String familyId) {
        showDefaultLoading();
        // HttpService.joinFamily takes the family id first, the reverse of this method's parameter
        // order.
        HttpService.joinFamily(familyId, userId, new HttpUtil.ResponseCallBack() {

            @Override
            public void onSuccess(String s) {
                hideLoading();
                // A reply that HttpService flags as failed goes to onFailure2 with its error
                // message. Otherwise the body is parsed and isSuccess decides, and an unparseable
                // body gives an empty reason in the toast.
                if (HttpService.isFailed(s)) {
                    onFailure2(HttpService.getErrorMessage(s));
                    return;
                }
                BaseResponseEntity entity = JsonUtil.fromJson(s, BaseResponseEntity.class);
                if (entity != null && entity.isSuccess()) {

                    ToastUtil.showToast("加入家庭成功!");
                } else {
                    onFailure2(entity == null ? "" : entity.remarks);
                }

            }

            @Override
            public void onFailure2(String s) {
                // Both the success and failure paths end in hideLoading, so the dialog never stays
                // up after the reply.
                hideLoading();
                ToastUtil.showToast("加入家庭失败 " + s);
            }
        });
    }

    //设备升级
    protected void upgradeDevice(String familyId, String did, String pluginModel) {
        showLoading("正在升级...");
        HttpService.upgradeDevice(familyId, did, pluginModel, new HttpUtil.ResponseCallBack() {

            @Override
            public void onSuccess(String s) {
                hideLoading();
                // Unlike joinFamily, this does not check HttpService.isFailed. Only isSuccess on
                // the parsed body decides, and on success the server's remarks become the toast
                // text.
                BaseResponseEntity entity = JsonUtil.fromJson(s, BaseResponseEntity.class);
                if (entity != null && entity.isSuccess()) {
                    ToastUtil.showToast(entity.remarks);
                    return;
                }
                // A body that does not parse gives the fixed upgrade-failed text instead of
                // remarks.
                onFailure2(entity == null ? "升级失败" : entity.remarks);
            }

            @Override
            public void onFailure2(String s) {
                hideLoading();
                ToastUtil.showToast(s);
            }
        });
    }

    /**
     * @Title: openActivityIfLoggedIn
     * @Description: 打开页面之前会判断是否已经登陆，已经登陆，就直接打开指定activity，否则先跳转到登陆界面
     * @Param: @param comingActivityClass
     * @Return void
     */
    public void openActivityIfLoggedIn(Class<?> comingActivityClass) {
        // Login state is judged only by userData being non-null. The token is not checked.
        Intent intent = null;
        if (App.Intent_data.userData == null) {
            // The requested class is not passed along to the login screen.
            intent = new Intent(currentActivity, LoginActivity.class);
        } else {
            intent = new Intent(currentActivity, comingActivityClass);
        }
        startActivity(intent);
    }

    public void showLoading(String content) {
        // Skipped while the activity is finishing, so no dialog is attached to a closing window.
        if (!isFinishing()) {
            // Repeated calls before hideLoading reuse one dialog and only change its text, instead
            // of stacking dialogs.
            if (loadingDialog == null) loadingDialog = new AlertDialog.Builder(currentActivity).create();
            loadingDialog.show();
            Window window = loadingDialog.getWindow();
            // The layout is set after show(), because an AlertDialog builds its own content when
            // first shown and would replace a view set earlier.
            window.setContentView(R.layout.dialog_loading);
            window.setBackgroundDrawableResource(R.color.transparent);
            // Clearing these flags lets the dialog window take focus and work with the soft
            // keyboard, and the next line asks for the keyboard to be visible.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            TextView tvContent = (TextView) ViewUtil.findView(loadingDialog.getWindow(), R.id.tvContent);
            // An empty or null text hides the label, which is how showDefaultLoading shows the
            // layout without a message.
            if (!TextUtils.isEmpty(content)) {
                tvContent.setText(content);
                tvContent.setVisibility(View.VISIBLE);
            } else {
                tvContent.setVisibility(View.GONE);
            }
            // Only outside touches are blocked. setCancelable is not called, so the dialog keeps
            // AlertDialog's default and the back key can still cancel it.
            loadingDialog.setCanceledOnTouchOutside(false);
        }
    }

    public void showDefaultLoading() {
        showLoading("");
    }

    public void hideLoading() {
        // Dismisses only while the activity is alive, then nulls the field. If the activity is
        // finishing the field is kept, and onDestroy dismisses the dialog.
        if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing() && !isDestroyed()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void logout() {
        showLoading("退出登录...");
        // The request sends the current token together with fixed key and type values.
        HttpService.logout(HttpRequestBaseMap.toMap(
                "key", "1",
                "type", "4",
                "token", App.Intent_data.token
        ), new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String json) {
                hideLoading();
                LogUtil.info("HTTP_TAG", "---------------------退出登录---\n" + json);
                // The phone is saved under LAST_LOGON_IN_ACCOUNT before clearLoginData nulls
                // userData below. If the order were swapped, the account would be lost.
                if (App.Intent_data.userData != null && !StringUtil.isEmpty(App.Intent_data.userData.phone)) {
                    String loginName = App.Intent_data.userData.phone;
                    LogUtil.info("HTTP_TAG", "当前需要保存的账号 " + loginName);
                    SPUtil.put("LAST_LOGON_IN_ACCOUNT", (Object) loginName);
                }

                App.Intent_data.token = "";//清除当前应用退出登陆态

                ToastUtil.showToast("退出登录成功");
                clearLoginData();
                clearAutoLoginCache();
                openActivity(LoginActivity.class);
            }

            @Override
            public void onFailure2(String json) {
                // A failed request runs the same local cleanup, so the user is always logged out
                // locally and sent to the login screen.
                onSuccess(json);
            }
        });
    }

    /**
     * @Title: clearLoginData
     * @Description: 清除所有当前登陆信息，用户退出登陆的时候调用
     * @Param:
     * @Return void
     */
    public static void clearLoginData() {
        // Static, so it needs no activity. It resets the shared login fields and WebView cookies
        // but leaves the stored auto-login entries, which clearAutoLoginCache removes.
        App.Intent_data.userData = null;//清除当前应用退出登陆态
        App.Intent_data.token = "";
        App.Intent_data.userId = "";
        App.Intent_data.sessionId = "";
        WebViewUtil.clearCookies();
    }

    /**
     * 清除所有当前自动登陆缓存。
     */
    public void clearAutoLoginCache() {
        SPUtil.remove("AUTO_LOGIN_IS_THIRD_LOGIN");
        SPUtil.remove("AUTO_LOGIN_HTTP_REQUEST_MAP");
        SPUtil.remove("SHOP_AUTO_LOGIN_HTTP_REQUEST_MAP");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, because Android throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(getLayoutId());
        currentActivity = this;
        initContent(savedInstanceState);

        LogUtil.info("REPEAT_TAG", StringUtil.concat("current activity is", this.getClass().getSimpleName()));
        // Paired with removeActivity in onDestroy, so App holds this activity only while it
        // exists.
        App.getInstance().addActivity(this);

        //申请所需权限
        PermissionUtil.requestPermission(currentActivity, 3);
        PermissionUtil.requestPermission(currentActivity, 5);

        //服务异常时弹框提示
        if (App.Intent_data.serviceUnavailable) {
            DialogUtil.showConfirmDialog(currentActivity, "我们将很快恢复服务", App.Intent_data.serviceMessage, new DialogUtil.ConfirmInterface() {
                @Override
                public void onConfirm() {
                    // The flag was true to get here, so this sets it back to false before the app
                    // exits.
                    App.Intent_data.serviceUnavailable = !App.Intent_data.serviceUnavailable;
                    App.getInstance().exitApp();
                }
            });
        }

    }


    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog window does not outlive the activity.
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
        super.onDestroy();
        App.getInstance().removeActivity(this);
    }


    @Override
    protected void onPause() {
        super.onPause();

        LogUtil.info("REPEAT_TAG", StringUtil.concat("last activity is", this.getClass().getSimpleName()));
        // pushReceiver is registered only between onResume and onPause, so its dialogs open only
        // on the foreground activity.
        BroadcastUtil.unregisterReceiver(pushReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every result is passed to PermissionUtil, and super is not called.
        PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BroadcastUtil.registerReceiver(pushReceiver);
    }


    @Override
    public void onStart() {
        super.onStart();

        // mqttReceiver spans onStart to onStop, so a visible activity that is paused still reacts
        // to forced logout.
        BroadcastUtil.registerReceiver(mqttReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();

        BroadcastUtil.unregisterReceiver(mqttReceiver);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Checked each time the window regains focus, so the offline toast repeats whenever the
        // user returns to a screen without network.
        if (hasFocus && !NetUtil.isNetworkAvailable()) {
            LogUtil.error("HTTP_TAG", "网络异常，请检查网络后重试");
            ToastUtil.showToast("网络异常，请检查网络后重试");
        }
    }

    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {

        // Returns "" for a null or empty bundle. Otherwise it adds one "\nkey:…, value:…" line per
        // key, reading the notification id as an int and the connection change as a boolean, and
        // expanding the EXTRA JSON into one line per inner key.
        private String buildExtrasString(Bundle bundle) {
            String sb = "";
            if (bundle == null || bundle.size() == 0) {
                return "";
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                for (String key : bundle.keySet()) {
                    if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
                        stringBuilder.append("\nkey:" + key + ", value:" + bundle.getInt(key));
                    } else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
                        stringBuilder.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
                    } else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
                        if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
                            LogUtil.info("HTTP_TAG", "This message has no Extra data");
                            // An empty EXTRA string adds no line for that key.
                            continue;
                        }

                        try {
                            JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                            Iterator<String> it = json.keys();
                            LogUtil.info("HTTP_TAG", json.toString());
                            while (it.hasNext()) {
                                String myKey = it.next().toString();
                                // Each line names the outer EXTRA key, with the inner key and its
                                // value in brackets.
                                stringBuilder.append("\nkey:" + key + ", value: [" +
                                        myKey + " - " + json.optString(myKey) + "]");
                            }
                        } catch (JSONException e) {
                            // Malformed JSON is logged, and that key adds nothing to the result.
                            LogUtil.error("HTTP_TAG", "Get message extra JSON error!\n" + e.getMessage());
                        }

                    } else {
                        stringBuilder.append("\nkey:" + key + ", value:" + bundle.get(key));
                    }
                }
                sb = stringBuilder.toString();
            }
            return sb;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // MQTT_MESSAGE_ARRIVED carries no extras (the message is in the helper's lastResponse).
            Bundle bundle = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            // Shows the outage dialog with App.Intent_data.serviceMessage, and confirming exits
            // the app. Unlike the onCreate dialog, this leaves the serviceUnavailable flag as it
            // is.
            if ("J_PUSH_NOTIFICATION_RECEIVED_TYPE_30001".equals(intent.getAction())) {
                DialogUtil.showConfirmDialog(currentActivity, "我们将很快恢复服务", App.Intent_data.serviceMessage, new DialogUtil.ConfirmInterface() {
                    @Override
                    public void onConfirm() {
                        App.getInstance().exitApp();
                    }
                });

            } else if (bundle != null || "MQTT_MESSAGE_ARRIVED".equals(intent.getAction())) {// MQTT 广播不带数据

                if (!"SCANNING".equals(intent.getAction()) && !"STOP_SCAN".equals(intent.getAction())
                        && !"FOUND_DEVICE".equals(intent.getAction()) && !StringUtil.isEmpty(buildExtrasString(bundle))) {
                }
                // With no user logged in, the registration id is kept in App.Intent_data.
                // Otherwise it is bound through App at once.
                if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
                    String mRegisterId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
                    LogUtil.info("HTTP_TAG", "[MyReceiver] 接收Registration Id : " + mRegisterId);

                    if (App.Intent_data.userData == null) App.Intent_data.registrationId = mRegisterId;
                    else App.getInstance().bindRegistrationId(mRegisterId);
                } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                    String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
                    LogUtil.info("HTTP_TAG", "[MyReceiver] 接收到推送下来的自定义消息: " + JsonUtil.getString(message, "ejcloud_message_message_type"));

                } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {

                    LogUtil.info("HTTP_TAG", "[MyReceiver] 接收到推送下来的通知");
                    int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
                    LogUtil.info("HTTP_TAG", "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);

                } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {

                    String action = intent.getAction();
                    LogUtil.info("HTTP_TAG", "[MyReceiver] 用户点击打开了通知");
                    // The data field arrives as a quoted JSON string. Stripping the quotes around
                    // braces and every backslash turns {"data":"{\"a\":1}"} into {"data":{"a":1}},
                    // which JsonUtil can map. Backslashes inside values are removed as well.
                    String extra = bundle.get("cn.jpush.android.EXTRA").toString();
                    LogUtil.info("HTTP_TAG", extra);
                    extra = extra.replace("\"{", "{").replace("}\"", "}").replace("\\", "");
                    LogUtil.info("HTTP_TAG", extra);
                    JPushMessageEntity messageEntity = JsonUtil.fromJson(extra, JPushMessageEntity.class);

                    // Only an opened notification with a data payload reaches handleMqttMessage,
                    // so the dialogs follow the user's tap.
                    if (messageEntity != null && messageEntity.data != null) {
                        handleMqttMessage(messageEntity.data);
                    }

                } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
                    LogUtil.info("HTTP_TAG", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
                } else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
                    boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
                    LogUtil.info("HTTP_TAG", "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
                } else if ("MQTT_MESSAGE_ARRIVED".equals(intent.getAction())) {
                    if (!StringUtil.isEmpty(buildExtrasString(bundle))) {
                        LogUtil.info("HTTP_TAG", "[MyReceiver] mqtt消息" + " - " + intent.getAction() + ", extras: " + StringUtil.defaultIfEmpty("null", buildExtrasString(bundle)));
                    } else {
                        LogUtil.info("REPEAT_TAG", "[MyReceiver] mqtt消息" + " - " + intent.getAction() + ", extras: " + StringUtil.defaultIfEmpty("null", buildExtrasString(bundle)));
                    }

                    // The message is taken from the helper's lastResponse, not from the
                    // bundle.
                    handleMqttMessage(MqttClientHelper.getInstance().lastResponse);
                } else if (!"SCANNING".equals(intent.getAction()) && !"STOP_SCAN".equals(intent.getAction())
                        && "FOUND_DEVICE".equals(intent.getAction())) {
                }
            }
        }

    };

    /**
     * Handles only type 10001 and ignores every other message type.
     */
    private BroadcastReceiver mqttReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "MQTT_MESSAGE_ARRIVED".equals(intent.getAction())) {
                // The intent has no payload. The entity is read from the helper singleton, so it
                // is whichever response arrived last.
                final MqttResponseEntity mqttEntity = MqttClientHelper.getInstance().lastResponse;

                if (mqttEntity.ejcloudMessageType == 10001) {

                    if (!App.Intent_data.forcedLogoutDialogShown)//防止顶号消息重复中弹框操作
                        DialogUtil.showConfirmDialog(currentActivity, "", mqttEntity.ejcloudMessageMessage, new DialogUtil.ConfirmInterface() {
                            @Override
                            public void onConfirm() {
                                logout();
                                App.Intent_data.forcedLogoutDialogShown = false;
                                App.Intent_data.loginLost = true;

                            }

                        });

                    // This assignment sits outside the braceless if, so it runs whenever a 10001
                    // message arrives, even while the dialog is already up. It stays true until a
                    // confirm clears it.
                    App.Intent_data.forcedLogoutDialogShown = true;
                }

            }
        }
    };

}
