/*
 * Drives third-party sign-in through ShareSDK for QQ, Wechat and Sina Weibo. Each authorize method
 * attaches a listener, starts the request with showUser(null) and then removes the platform
 * account. A successful callback turns the platform's stored data into the matching user entity
 * and saves it in AppPreferences. It then deletes the other two user types and sends 32, 33 or 34
 * to the handler. The listeners read context, handler and textView from this object when they
 * fire, so a later getInstance call redirects the result of a request still in flight.
 */
package com.calretec.action.sso;

import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.calretec.action.entity.QQUser;
import com.calretec.action.entity.SinaUser;
import com.calretec.action.entity.WXUser;
import com.calretec.action.util.AppPreferences;
import com.calretec.action.util.GsonUtil;
import com.calretec.action.util.LogUtil;

import java.util.HashMap;

public class SSO {
    private Context context;
    private Handler handler;
    /**
     * Error and cancel callbacks make this view clickable again; success does so only after the
     * user is stored.
     */
    private TextView textView;
    /**
     * Public and mutable; getInstance fills it lazily, while the public constructor can still
     * create separate objects.
     */
    public static SSO instance;

    public SSO(Context context, Handler handler, TextView textView) {
        this.context = context;
        this.handler = handler;
        this.textView = textView;
    }

    /**
     * The instance is created on the first call. Later calls return that same instance, now using
     * the given context, handler and text view.
     */
    public static SSO getInstance(Context context, Handler handler, TextView textView) {
        if (instance == null) {
            instance = new SSO(context, handler, textView);
        } else {
            instance.context = context;
            instance.handler = handler;
            instance.textView = textView;
        }
        return instance;
    }

    public void authorizeQQ() {
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        qq.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                LogUtil.debug("HttpUtil", "platform=" + platform.toString() + ",i=" + i + ",throwable=" + throwable);
                LogUtil.debug("HttpUtil", "QQ 授权出错");
                textView.setClickable(true);
            }

            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                try {
                    String name = platform.getName();
                    int id = platform.getId();
                    // exportData gives the platform's stored record as JSON, which Gson maps onto
                    // QQUser by field name.
                    String db = platform.getDb().exportData();
                    LogUtil.debug("HttpUtil", "name=" + name + ",id=" + id + ",i=" + i + ",hashMap=" + hashMap);
                    QQUser qqUser = GsonUtil.fromJson(db, QQUser.class);
                    // Saving this user and removing the Wechat and Sina users leaves one
                    // third-party login stored at a time.
                    AppPreferences.getInstance().saveObject(qqUser);
                    AppPreferences.getInstance().removeClass(WXUser.class);
                    AppPreferences.getInstance().removeClass(SinaUser.class);
                    handler.sendEmptyMessage(32);
                    LogUtil.debug("HttpUtil", "QQ 获取数据完成");
                    textView.setClickable(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel(Platform platform, int i) {
                LogUtil.debug("HttpUtil", "platform=" + platform.toString() + ",i=" + i + ",");
                LogUtil.debug("HttpUtil", "QQ 取消授权");
                textView.setClickable(true);

            }
        });
        // removeAccount runs right after showUser(null) returns; the outcome reaches the caller
        // only through the listener and the handler message.
        qq.showUser(null);
        qq.removeAccount();
    }

    public void authorizeWechat() {
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        wechat.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                LogUtil.debug("HttpUtil", "platform" + platform.getName());
                textView.setClickable(true);
            }

            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                try {
                    String name = platform.getName();
                    int id = platform.getId();
                    String db = platform.getDb().exportData();
                    LogUtil.debug("HttpUtil", "name=" + name + ",id=" + id + ",i=" + i + ",hashMap=" + hashMap);
                    // Same flow as the QQ path, mapping the exported record onto WXUser and
                    // signalling 33.
                    WXUser wxUser = GsonUtil.fromJson(db, WXUser.class);
                    AppPreferences.getInstance().saveObject(wxUser);
                    AppPreferences.getInstance().removeClass(QQUser.class);
                    AppPreferences.getInstance().removeClass(SinaUser.class);
                    handler.sendEmptyMessage(33);
                    textView.setClickable(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel(Platform platform, int i) {
                LogUtil.debug("HttpUtil", "platform" + platform.getName());
                textView.setClickable(true);
            }
        });
        wechat.showUser(null);
        // Unlike the QQ and Weibo paths, removeAccount is called with true here.
        wechat.removeAccount(true);
    }

    //authorize with sina weibo
    public void authorizeSinaWeibo() {
        Platform sinaWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);
        sinaWeibo.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                LogUtil.error("platform" + platform.getName());
                textView.setClickable(true);
            }

            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                try {
                    // Only action code 8 is handled; any other completion stores nothing, sends no
                    // message and leaves the text view unclickable.
                    if (i == 8) {
                        // Sina fields are copied one by one from PlatformDb rather than through
                        // exportData, with the expiry number turned into a string.
                        PlatformDb db = platform.getDb();
                        String token = db.getToken();
                        String expiresIn = String.valueOf(db.getExpiresIn());
                        String gender = db.getUserGender();
                        String secret = db.getTokenSecret();
                        String icon = db.getUserIcon();
                        String userId = db.getUserId();
                        String nickName = db.getUserName();

                        SinaUser sinaUser = new SinaUser();
                        sinaUser.setToken(token);
                        sinaUser.setExpiresIn(expiresIn);
                        sinaUser.setUserGender(gender);
                        sinaUser.setTokenSecret(secret);
                        sinaUser.setUserIcon(icon);
                        sinaUser.setUserId(userId);
                        sinaUser.setUserName(nickName);

                        AppPreferences.getInstance().saveObject(sinaUser);
                        AppPreferences.getInstance().removeClass(QQUser.class);
                        AppPreferences.getInstance().removeClass(WXUser.class);

                        // 34 tells the handler's owner that a Sina user was saved.
                        handler.sendEmptyMessage(34);
                        textView.setClickable(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel(Platform platform, int i) {
                LogUtil.debug("platform" + platform.getName());
                textView.setClickable(true);
            }
        });
        sinaWeibo.showUser(null);
        sinaWeibo.removeAccount();
    }
}
