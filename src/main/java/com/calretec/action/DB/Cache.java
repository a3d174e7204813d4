/*
 * Reads the location string saved in the private "iot" shared preferences, or returns a fixed
 * default text when none is stored.
 */
package com.calretec.action.DB;

import android.content.Context;
import android.content.SharedPreferences;

public class Cache {

    public static String getLocation(Context context){

        SharedPreferences sharedPreferences = context.getSharedPreferences("iot",Context.MODE_PRIVATE);
        String location = sharedPreferences.getString("location", "未知地址");

        return location;
    }
}
