// Stand-in for ShareSDK (cn.sharesdk.wechat.friends): the WeChat platform.
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;

public class Wechat extends Platform {
    public static final String NAME = "Wechat";

    public Wechat(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getId() {
        return 22;
    }

    /** WeChat sessions also carry the user's openid and unionid. */
    @Override
    protected void onAuthorized(PlatformDb db, String userId) {
        db.put("openid", userId);
        db.put("unionid", userId);
    }
}
