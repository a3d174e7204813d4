/*
 * Stores and reads simple values in SharedPreferences, by default in the file "EJY_IOT", opened
 * through the application instance. A value is written by its runtime type and read by the type of
 * the default value given. Maps are kept as Gson JSON strings. Every write goes through
 * SharedPreferencesCompat, which calls Editor.apply reflectively and falls back to commit.
 */
package com.calretec.action.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.calretec.action.application.EJYApplication;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class provides methods for quickly saving/getting data via SharedPreferences
 */
public class SPUtil {


    public static void putValue(String key, Object value) {
        putValue("EJY_IOT", key, value);
    }

    public static HashSet<String> getStringSet2(String key) {
        // A copy: the set that SharedPreferences hands back must not be changed, or putting it back writes nothing.
        Set<String> set = getPreferences("EJY_IOT").getStringSet(key, null);
        return set == null ? null : new HashSet<>(set);
    }
    /**
     * A null value is ignored, so the stored entry is kept rather than removed. A type outside
     * these five is saved as its toString; for example, a Double 1.5 is stored as "1.5" and must
     * be read back with a String default.
     */
    public static void putValue(String fileName, String key, Object value) {
        if(null == value) {
            return;
        }
        SharedPreferences.Editor editor = getPreferences(fileName).edit();

        if (value instanceof String)
            editor.putString(key, (String)value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer)value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean)value);
        else if (value instanceof Float)
            editor.putFloat(key, (Float)value);
        else if (value instanceof Long)
            editor.putLong(key, (Long)value);
        else editor.putString(key, value.toString());

        SharedPreferencesCompat.apply(editor);

    }
    /**
     * Pair this with getStringSet2, which returns a copy that can be changed and then written back
     * here.
     */
    public static void putStringSet(String key, HashSet<String> value) {

        SharedPreferences.Editor editor = getPreferences("EJY_IOT").edit();

        editor.putStringSet(key, value);
        SharedPreferencesCompat.apply(editor);

    }
    private static SharedPreferences getPreferences(String fileName) {

        // Mode 0 is Context.MODE_PRIVATE, so the file belongs to this app only.
        return EJYApplication.getInstance().getSharedPreferences(fileName, 0);

    }

    public static Object getValue(String key, Object defaultValue) {

        return getValue("EJY_IOT", key, defaultValue);

    }

    /**
     * The default's class decides which getter runs; for example, getValue("k", 0) returns an
     * Integer. A null default, or one of another type such as Double, returns null without
     * reading. A stored value of a different type makes the SharedPreferences getter throw
     * ClassCastException.
     */
    public static Object getValue(String fileName, String key, Object defaultValue) {

        SharedPreferences sp = getPreferences(fileName);

        if (defaultValue instanceof String)
            return sp.getString(key, (String)defaultValue);
        else if (defaultValue instanceof Integer)
            return sp.getInt(key, (Integer)defaultValue);
        else if (defaultValue instanceof Boolean)
            return sp.getBoolean(key, (Boolean)defaultValue);
        else if (defaultValue instanceof Float)
            return sp.getFloat(key, (Float)defaultValue);
        else if (defaultValue instanceof Long)
            return sp.getLong(key, (Long)defaultValue);

        return null;

    }
    /** 同 getValue(key, defaultValue) */
    public static Object get(String key, Object defaultValue) {
        return getValue(key, defaultValue);
    }

    /** 同 putValue(key, value) */
    public static void put(String key, Object value) {
        putValue(key, value);
    }

    public static void remove(String key) {
        SharedPreferences.Editor editor = getPreferences("EJY_IOT").edit();
        editor.remove(key);
        SharedPreferencesCompat.apply(editor);
    }

    /**
     * 以 json 保存的 Map；没有保存过或无法解析时返回空的 HashMap。
     */
    public static <V> HashMap<String, V> getMap(String key, Class<V> valueClass) {
        // A missing key yields null here, which falls through to an empty map below.
        String json = getPreferences("EJY_IOT").getString(key, null);
        HashMap<String, V> map = null;
        if (json != null) {
            try {
                // getParameterized builds the HashMap<String, V> type, so Gson turns each value
                // into valueClass instead of its generic default.
                map = new Gson().fromJson(json, TypeToken.getParameterized(HashMap.class, String.class, valueClass).getType());
            } catch (JsonSyntaxException e) {
                LogUtil.error("SPUtil", key + ": " + e.getMessage());
            }
        }
        // Missing, unparsable or JSON-null content all give a new empty map, so callers never get
        // null.
        return map == null ? new HashMap<String, V>() : map;
    }

    /** 以 json 保存整个 Map，替换原有的 */
    public static void putMap(String key, Map<String, ?> map) {
        // Stored as a plain string via putValue, so getValue with a String default returns the raw
        // JSON.
        putValue(key, new Gson().toJson(map));
    }

    /** 在 mapKey 保存的 Map 中写入一项 */
    public static void putToMap(String mapKey, String key, String value) {
        // Read, change, write back: for example, {"a":"1"} plus ("b","2") becomes
        // {"a":"1","b":"2"}, and reusing key "a" overwrites its value.
        HashMap<String, String> map = getMap(mapKey, String.class);
        map.put(key, value);
        putMap(mapKey, map);
    }
    private static class SharedPreferencesCompat {

        /**
         * Looked up once, when the nested class is initialized.
         */
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod(){

            try {
                // Returns null only if Editor has no apply method, in which case every write uses
                // commit.
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException ignored) {
            }
            return null;

        }
        /**
         * apply writes to disk asynchronously. If the reflective call fails, the code falls
         * through to commit, which writes synchronously.
         */
        public static void apply(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
            editor.commit();

        }

    }
}
