// Stand-in for ShareSDK (cn.sharesdk.tencent.qq): the QQ platform.
package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformDb;

public class QQ extends Platform {
    public static final String NAME = "QQ";

    public QQ(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getId() {
        return 24;
    }

    /** QQ's tokens name their user (openid before the dot): QQ's OAuth service (the backend stand-in) reads it back. */
    @Override
    protected void onAuthorized(PlatformDb db, String userId) {
        db.put("token", userId + "." + db.getToken());
    }
}
