/*
 * Drives third-party sign-in through ShareSDK for Weibo, WeChat and QQ and hands the outcome to a
 * caller's Handler as a Message. Each public login method maps to a numeric platform id. The
 * shared routine checks that the client app is installed, attaches a listener and starts the
 * user-info request. On success, what is the platform id and obj is the exported authorization
 * data as a string; QQ data is first enriched by a second HTTP call. Failures use what -1 with a
 * text reason, and a cancel uses what 999.
 */
package com.calretec.action.util;

import android.os.Handler;
import android.os.Message;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.HashMap;

public class ThirdLoginHelper {
    private ThirdLoginHelper() {
    }

    /**
     * The holder class is loaded on the first call, so the single instance is created lazily and
     * only once.
     */
    public static ThirdLoginHelper getInstance() {
        return ThirdLoginHelper.SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static ThirdLoginHelper instance = new ThirdLoginHelper();
    }

    /**
     * @param platformId 平台类型 (1 新浪微博, 4 微信, 7 QQ), 同时作为回调消息的 what
     * @param handler    用于回调平台响应信息, instance of {@link Handler}
     */

    private void loginWithPlatform(final int platformId, final Handler handler) {
        Platform platform = null;
        // When the client app is missing, a toast is shown and the method returns without sending
        // any message to the handler.
        switch (platformId) {
            case 4:
                platform = ShareSDK.getPlatform(Wechat.NAME);
                if (!platform.isClientValid()) {
                    notifyClientNotInstalled(Wechat.NAME);
                    return;
                }
                break;

            case 1:
                platform = ShareSDK.getPlatform(SinaWeibo.NAME);
                if (!platform.isClientValid()) {
                    notifyClientNotInstalled(SinaWeibo.NAME);
                    return;
                }
                break;


            case 7:
                platform = ShareSDK.getPlatform(QQ.NAME);
                if (!platform.isClientValid()) {
                    notifyClientNotInstalled(QQ.NAME);
                    return;
                }
                break;

            default:
                platform = null;
                break;
        }

        /*
         * 创建 Platform对象 并设置 PlatformActionListener 监听器
         */
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                // This exported string is what the handler receives, either unchanged or, for QQ,
                // with some fields replaced.
                final String originalSite = platform.getDb().exportData();
                LogUtil.info("HTTP_TAG", "第三方登录授权成功返回的数据 " + " \n" + originalSite);

                // 手动修改腾讯的第三方登录数据
                if (platformId == 7) {

                    // For QQ, the exported data is patched with unionid and openid from a second
                    // request. If that response lacks "unionid", a failure message is sent instead.
                    String token = platform.getDb().getToken();
                    // Only whether the token is present is logged, never its value.
                    LogUtil.info("HTTP_TAG", "第三方登录token---- " + (token != null ? "<hidden>" : "null"));
                    HttpService.getQqUnionId(token, new HttpUtil.ResponseCallBack.Null() {
                        @Override
                        public void onSuccess(String result) {
                            // The response comes in a callback wrapper, and stripping the prefix
                            // and suffix leaves plain JSON. Example: callback(
                            // {"openid":"A","unionid":"B"} ); becomes
                            // {"openid":"A","unionid":"B"}.
                            if (result.contains("unionid")) {
                                String resultJson = result.replace("callback( ", "");
                                resultJson = resultJson.replace(" );", "");
                                LogUtil.info("HTTP_TAG", "获取unionId-- 处理完以后的json----  \n" + resultJson);

                                String startResultJson = originalSite;

                                String unionid = JsonUtil.getString(resultJson, "unionid");
                                // An empty value is skipped, which leaves that key of the exported
                                // data as it was.
                                if (StringUtil.isNotEmpty(unionid)) {
                                    startResultJson = StringUtil.setJsonValue(startResultJson, "unionid", unionid);
                                }
                                String openid = JsonUtil.getString(resultJson, "openid");
                                if (StringUtil.isNotEmpty(openid)) {
                                    startResultJson = StringUtil.setJsonValue(startResultJson, "openid", openid);
                                }
                                LogUtil.info("HTTP_TAG", "第三方登录 最后的json ----  \n" + startResultJson);
                                //  发送登录的结果,由上层处理
                                Message.obtain(handler, platformId, startResultJson).sendToTarget();
                            } else {
                                //  发送失败的结果,由上层处理
                                Message.obtain(handler, -1, result).sendToTarget();
                            }
                        }

                        @Override
                        public void onFailure2(String message) {
                            //  发送失败的结果,由上层处理
                            Message.obtain(handler, -1, message).sendToTarget();
                        }
                    });

                } else {
                    //  发送登录的结果,由上层处理
                    Message.obtain(handler, platformId, originalSite).sendToTarget();
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                String logMsg = throwable.getMessage();
                LogUtil.error("HTTP_TAG", "第三方登录授权失败: +\n" + logMsg);

                //  发送失败的结果,由上层处理
                Message.obtain(handler, -1, logMsg).sendToTarget();
            }

            @Override
            public void onCancel(Platform platform, int i) {
                LogUtil.info("HTTP_TAG", "第三方登录授权取消");

                //  发送已经取消的结果,由上层处理
                Message.obtain(handler, 999, platformId).sendToTarget();
            }
        });
        /*
          获取用户信息
         */
        platform.SSOSetting(false);
        // The outcome arrives only through the listener attached above. The Handler then delivers
        // each message on its own looper.
        platform.showUser(null);

        //  移除已经授权的用户信息 , 同时将缓存 也移除了
        platform.removeAccount();
    }


    /**
     * 通过QQ登录
     *
     * @param handler instance of {@link Handler #Handler(Handler.Callback)}
     */
    public void loginWithQq(final Handler handler) {
        // 7 selects QQ, which also adds the unionid lookup before the result is sent.
        loginWithPlatform(7, handler);
    }

    public void notifyClientNotInstalled(String name) {
        // Only the five names checked here get a toast, and WeChat and WeChat Moments share the
        // same text. Any other name shows nothing.
        if (name.equals(Wechat.NAME)) {
            ToastUtil.showToast("请先安装微信客户端");
        } else if (name.equals(WechatMoments.NAME)) {
            ToastUtil.showToast("请先安装微信客户端");
        } else if (name.equals(SinaWeibo.NAME)) {
            ToastUtil.showToast("请先安装新浪微博客户端");
        } else if (name.equals(QQ.NAME)) {
            ToastUtil.showToast("请先安装QQ客户端");
        } else if (name.equals(QZone.NAME)) {
            ToastUtil.showToast("请先安装QQ空间客户端");
        }
    }

    /**
     * 通过 微信 登录
     *
     * @param handler instance of {@link Handler #Handler(Handler.Callback)}
     */
    public void loginWithWechat(final Handler handler) {
        loginWithPlatform(4, handler);
    }

    public void loginWithWeibo(final Handler handler) {
        loginWithPlatform(1, handler);
    }
}
