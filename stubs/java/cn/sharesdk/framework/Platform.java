// Stand-in for ShareSDK (cn.sharesdk.framework): a sign-in and share platform whose client always
// counts as installed; it completes the authorisation or the share on the main thread.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.UUID;

public abstract class Platform {

    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    /** Lifetime, in seconds, of a token this stand-in hands out. */
    private static final long TOKEN_LIFETIME = 7200L;
    private static final String ACCOUNTS = "sharesdk_accounts";

    private final Context context;
    private final PlatformDb db;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlatformActionListener listener;
    private boolean ssoDisabled;

    protected Platform(Context context) {
        this.context = context;
        this.db = new PlatformDb(context, getName());
    }

    public abstract String getName();

    public abstract int getId();

    public PlatformDb getDb() {
        return db;
    }

    /** The platform's client app counts as installed. */
    public boolean isClientValid() {
        return true;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /** @param disable true to authorise through the web page instead of the client app */
    public void SSOSetting(boolean disable) {
        this.ssoDisabled = disable;
    }

    /**
     * Authorises (when no session is stored) and reports the user's data to the listener with
     * {@link #ACTION_USER_INFOR}, later, on the main thread.
     */
    public void showUser(String account) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!db.isValid()) {
                    authorizeNow();
                }
                HashMap<String, Object> res = new HashMap<String, Object>();
                res.put("id", db.getUserId());
                res.put("nickname", db.getUserName());
                res.put("icon", db.getUserIcon());
                res.put("gender", db.getUserGender());
                PlatformActionListener l = listener;
                if (l != null) {
                    l.onComplete(Platform.this, ACTION_USER_INFOR, res);
                }
            }
        });
    }

    /**
     * Shares on the platform; the outcome reaches the listener with {@link #ACTION_SHARE}, later, on
     * the main thread. Content with no text, title, link or image is refused.
     */
    public void share(ShareParams params) {
        final boolean empty = params == null || params.isEmpty();
        if (!empty) {
            // what the platform would post, on the console as the backend stand-in logs its texts
            System.out.println("[sharesdk] " + getName() + " shares: " + params.title + " " + params.text);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PlatformActionListener l = listener;
                if (l == null) {
                    return;
                }
                if (empty) {
                    l.onError(Platform.this, ACTION_SHARE, new IllegalArgumentException("分享内容为空"));
                } else {
                    l.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
                }
            }
        });
    }

    /** Forgets the stored session; the user's id on this platform stays the same. */
    public void removeAccount() {
        db.removeAccount();
    }

    public void removeAccount(boolean removeCookie) {
        db.removeAccount();
    }

    /** Subclass hook for the fields a platform adds to a new session. */
    protected void onAuthorized(PlatformDb db, String userId) {
    }

    private void authorizeNow() {
        String userId = keptUserId();
        String token = UUID.randomUUID().toString().replace("-", "");
        db.put("userID", userId);
        db.put("token", token);
        db.put("secret", "");
        db.putValue("expiresIn", TOKEN_LIFETIME);
        db.putValue("expiresTime", System.currentTimeMillis() + TOKEN_LIFETIME * 1000L);
        db.put("nickname", getName() + "用户" + userId.substring(userId.length() - 4));
        db.put("icon", "");
        db.put("gender", "");
        onAuthorized(db, userId);
        db.save();
    }

    /** This install's user on the platform: made on first sign-in, then kept. */
    private String keptUserId() {
        SharedPreferences sp = context.getSharedPreferences(ACCOUNTS, Context.MODE_PRIVATE);
        String id = sp.getString(getName(), null);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sp.edit().putString(getName(), id).commit();
        }
        return id;
    }

    @Override
    public String toString() {
        return getName();
    }

    public static class ShareParams {
        private String title;
        private String titleUrl;
        private String text;
        private String imagePath;
        private String site;
        private String siteUrl;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }

        boolean isEmpty() {
            return TextUtils.isEmpty(title) && TextUtils.isEmpty(titleUrl) && TextUtils.isEmpty(text)
                    && TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(siteUrl);
        }
    }
}
