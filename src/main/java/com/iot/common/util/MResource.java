/*
 * Finds a resource id by type (className) and name in the app's own package; getIdentifier returns
 * 0 when nothing matches.
 */
package com.iot.common.util;

import android.content.Context;

/**
 * 按名称查资源 id（供不带 R 的公共库使用）
 */
public class MResource {

    public static int getIdByName(Context context, String className, String name) {
        return context.getResources().getIdentifier(name, className, context.getPackageName());
    }
}
