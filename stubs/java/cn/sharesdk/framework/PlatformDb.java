// Stand-in for ShareSDK (cn.sharesdk.framework): a platform's stored sign-in session, kept in
// SharedPreferences and exported as JSON.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformDb {

    private static final String KEY = "db";

    private final SharedPreferences prefs;
    private JSONObject data;

    PlatformDb(Context context, String platformName) {
        this.prefs = context.getSharedPreferences("sharesdk_db_" + platformName, Context.MODE_PRIVATE);
        JSONObject stored;
        try {
            stored = new JSONObject(prefs.getString(KEY, "{}"));
        } catch (JSONException e) {
            stored = new JSONObject();
        }
        this.data = stored;
    }

    /** All session fields as one JSON object, e.g. {"userID":..,"token":..,"nickname":..}. */
    public synchronized String exportData() {
        return data.toString();
    }

    public synchronized String getToken() {
        return data.optString("token", null);
    }

    public synchronized String getTokenSecret() {
        return data.optString("secret", null);
    }

    public synchronized long getExpiresIn() {
        return data.optLong("expiresIn", 0L);
    }

    public synchronized String getUserId() {
        return data.optString("userID", null);
    }

    public synchronized String getUserName() {
        return data.optString("nickname", null);
    }

    public synchronized String getUserIcon() {
        return data.optString("icon", null);
    }

    public synchronized String getUserGender() {
        return data.optString("gender", null);
    }

    /** A session is valid while it has a token that has not expired. */
    public synchronized boolean isValid() {
        return data.has("token") && data.optLong("expiresTime", 0L) > System.currentTimeMillis();
    }

    public synchronized void put(String key, String value) {
        putValue(key, value);
    }

    synchronized void putValue(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    synchronized void save() {
        prefs.edit().putString(KEY, data.toString()).commit();
    }

    synchronized void removeAccount() {
        data = new JSONObject();
        prefs.edit().remove(KEY).commit();
    }
}
