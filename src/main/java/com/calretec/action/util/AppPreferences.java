/*
 * Wraps the application's SharedPreferences in a lazily created singleton. Objects are stored as
 * fastjson strings under their class's fully qualified name, so saveObject, getObject and
 * removeClass pair up by class, while the string and int methods use the caller's key directly.
 * Every write calls commit, so it completes synchronously before returning.
 */
package com.calretec.action.util;

import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.calretec.action.application.EJYApplication;

public class AppPreferences {

    private static AppPreferences instance;
    private SharedPreferences preferences;

    private AppPreferences() {
        preferences  = EJYApplication.getInstance().preferences;
    }

    public static AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences();
        }
        return instance;
    }

    private <T> T getObjectByKey(String key, Class<T> clazz) {
        String json = preferences.getString(key,"");
        // An absent key reads back as the empty string, which maps to null instead of being
        // parsed.
        return json.isEmpty()?null: JSON.parseObject(json,clazz);
    }

    private  void putObject(String key, Object o) {
        // A null object writes nothing, so any earlier value under that key stays.
        if(o != null){
            String json = JSON.toJSONString(o);
            preferences.edit().putString(key,json).commit();
        }
    }

    public int getInt(String key,int defa) {
        return preferences.getInt(key,defa);
    }

    public <T> T getObject(Class<T> clazz) {
        return getObjectByKey(clazz.getName(), clazz);
    }

    public <T> void removeClass(Class<T> clazz) {
        remove2(clazz.getName());
    }

    public void saveObject(Object o) {
        putObject(o.getClass().getName(), o);
    }

    public void remove2(String key) {
        preferences.edit().remove(key).commit();
    }

    public void putString2(String key,String val) {
        preferences.edit().putString(key,val).commit();
    }

    public String getString(String key) {
        return preferences.getString(key,"");
    }

    public void putInt2(String key,int val) {
        preferences.edit().putInt(key,val).commit();
    }
}
