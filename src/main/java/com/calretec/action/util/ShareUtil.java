/*
 * Shares text or an image to one of five platforms through ShareSDK. share(text, imagePath) shows
 * a platform picker, stores the choice and inputs in fields, checks the network, and then asks
 * PermissionUtils for index 8. The grant callback reads those fields and calls sharePlatform. The
 * five-argument share skips the picker and the permission step. sharePlatform stops with a toast
 * when the platform client is not available, otherwise builds per-platform ShareParams, and the
 * outcome is only logged.
 */
package com.calretec.action.util;

import android.app.Activity;
import android.text.TextUtils;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

public class ShareUtil {

    /**
     * Index 0 is null so that the platform numbers 1 to 5 index this array directly.
     */
    private final String[] platformNames = new String[]{null, Wechat.NAME,
            WechatMoments.NAME, SinaWeibo.NAME, QQ.NAME, QZone.NAME};
    private final String[] platformLabels = new String[]{null, "微信", "微信", "新浪微博", "QQ", "QQ"};

    private Activity activity;
    /**
     * These three fields carry the picker's choice to the grant callback; a second pick before the
     * callback overwrites them.
     */
    private int shareType;
    private String shareText;
    private String imagePath;

    private PermissionUtils.PermissionGrant permissionGrant
            = new PermissionUtils.PermissionGrant() {
        @Override
        public void onGranted(int requestCode) {
            // 8 is the index share() requests from PermissionUtils (WRITE_EXTERNAL_STORAGE); any
            // other code only shows a toast.
            switch (requestCode) {
                case 8:
                    sharePlatform(shareText, shareType, imagePath);
                    break;
                default:
                    ToastUtil.showToast("分享需要此权限，否则分享失败");
                    break;
            }
        }
    };

    /**
     * Shared by every share call; cancel, success and error are only logged.
     */
    PlatformActionListener platformListener = new PlatformActionListener() {

        @Override
        public void onCancel(Platform plat, int action) {
            LogUtil.debug("share", plat + " 分享取消了");
        }

        @Override
        public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
            LogUtil.debug("share", plat + " 分享成功啦");
        }

        @Override
        public void onError(Platform plat, int action, Throwable t) {
            LogUtil.debug("share", plat + " 分享失败啦");
            LogUtil.error("分享error:" + t.getMessage());
        }
    };

    private static ShareUtil instance;

    public ShareUtil(Activity activity) {
        this.activity = activity;
    }

    /** The instance for screens that pick the platform themselves; it shows no platform dialog. */
    public static ShareUtil getInstance() {
        // The instance holds a null activity, so it suits only the five-argument share.
        if (instance == null) {
            instance = new ShareUtil(null);
        }
        return instance;
    }

    /**
     * Shares straight to one platform (1 WeChat, 2 Moments, 3 Weibo, 4 QQ, 5 QZone). As in
     * share(String, String), the link goes out as the share text; without a link the text does.
     */
    public void share(String title, String url, String text, int platform, String imagePath) {
        // Out-of-range numbers return silently, which protects the array lookup in sharePlatform.
        if (platform < 1 || platform > 5) {
            return;
        }
        // For example, url "" with text "hi" shares "hi", while a non-empty url replaces the text
        // entirely.
        sharePlatform(TextUtils.isEmpty(url) ? text : url, platform, imagePath);
    }

    private void sharePlatform(String shareText, int platformIndex, String imagePath) {
        // platformIndex must be 1 to 5; index 0 gives a null name that fails at the equals calls
        // below.
        String string = platformNames[platformIndex];

        Platform platform = ShareSDK.getPlatform(string);
        // When the client is not available, the matching branch shows an install toast and
        // returns, since every index from 1 to 5 matches one branch.
        boolean can = platform.isClientValid();

        if(!can) {
            if(string.equals(Wechat.NAME)) {
                ToastUtil.showToast("请安装微信客户端");
                return;
            }
            if(string.equals(WechatMoments.NAME)) {
                ToastUtil.showToast("请安装微信客户端");
                return;
            }
            if(string.equals(SinaWeibo.NAME)) {
                ToastUtil.showToast("请安装新浪微博客户端");
                return;
            }
            if(string.equals(QQ.NAME)) {
                ToastUtil.showToast("请安装QQ客户端");
                return;
            }
            if(string.equals(QZone.NAME)) {
                ToastUtil.showToast("请安装QQ空间客户端");
                return;
            }
        }

        Platform.ShareParams sp = new Platform.ShareParams();
        if(string.equals(Wechat.NAME)) {
            sp.setTitle("畅享生活，智慧宜居！");
            // On WeChat an image path replaces the text instead of being added to it.
            if(!TextUtils.isEmpty(imagePath)) {
                sp.setImagePath(imagePath);
            } else {
                sp.setText(shareText);
            }
        } else if(string.equals(WechatMoments.NAME)) {
            sp.setTitle("畅享生活，智慧宜居！");
            sp.setText(shareText);
            if(!TextUtils.isEmpty(imagePath)) {
                sp.setImagePath(imagePath);
            }
        } else if(string.equals(SinaWeibo.NAME)) {
            sp.setText(shareText);
            if(!TextUtils.isEmpty(imagePath)) {
                sp.setImagePath(imagePath);
            }
        } else if(string.equals(QQ.NAME)) {
            // On QQ an image is sent alone; without one, the text is used as the title link and
            // body.
            if(!TextUtils.isEmpty(imagePath)) {
                sp.setImagePath(imagePath);
            } else {
                sp.setTitle("畅享生活，智慧宜居！");
                sp.setTitleUrl(shareText);
                sp.setText(shareText);
            }
        } else if(string.equals(QZone.NAME)) {
            sp.setTitle("畅享生活，智慧宜居！");
            // When the text is empty, QZone falls back to a fixed download link, which then also
            // becomes the site link.
            if(TextUtils.isEmpty(shareText)) {
                shareText = "http://downloads.example/webapp/AppUpdate/app-release.apk";
            }
            sp.setTitleUrl(shareText);
            sp.setText(shareText);
            if(!TextUtils.isEmpty(imagePath)) {
                sp.setImagePath(imagePath);
            }
            sp.setSite("畅享生活，智慧宜居！");
            sp.setSiteUrl(shareText);
        }

        // The listener must be set before share so the result reaches the log.
        platform.setPlatformActionListener(platformListener);
        platform.share(sp);
    }

    public void share(final String shareText, final String imagePath) {
        DialogUtil.showShareDialog(activity, new DialogUtil.OnShareClicked() {
            @Override
            public void onPlatformSelected(int shareType) {
                // Picks outside 1 to 5 are ignored before any state is changed.
                if(shareType < 1 || shareType > 5) {
                    return;
                }
                ShareUtil.this.shareType = shareType;
                ShareUtil.this.shareText = shareText;
                ShareUtil.this.imagePath = imagePath;
                // Without a network nothing is stored for sharing and no permission is requested,
                // only a toast is shown.
                if(NetUtil.isNetworkAvailable()) {
                    PermissionUtils.requestPermission(activity, 8, permissionGrant);
                } else {
                    ToastUtil.showToast("网络没连接,请联网后再打开app");
                }
            }
        });
    }
}
