/*
 * Helpers that let EasyPermission treat an Activity, a support Fragment or a platform Fragment
 * alike, returning false or null for any other object.
 */
package com.calretec.action.pub.devrel.easypermissions.easyPermission;

import android.app.Activity;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import java.util.List;

/**
 * Internal utility methods.
 */
final class Utils {

    static boolean shouldShowRationale(Object object, String perm ){
        if (object instanceof Activity) {
            return ActivityCompat.shouldShowRequestPermissionRationale(((Activity) object), perm);
        } else if (object instanceof Fragment) {
            return ((Fragment) object).shouldShowRequestPermissionRationale(perm);
        } else if (object instanceof android.app.Fragment){
            // The platform Fragment offers this check only from API 23, so older versions report
            // false.
            return isAtLeastMarshmallow()
                    && ((android.app.Fragment) object).shouldShowRequestPermissionRationale(perm);
        }
        return false;
    }

    /**
     * Treats null as empty, so callers need no null check.
     */
    static boolean isListEmpty(List list) {
        return list == null || list.isEmpty();
    }

    static Activity getActivity2(Object object) {
        if (object instanceof Activity) {
            return (Activity) object;
        } else if (object instanceof Fragment) {
            // This is null when the fragment is not attached, and then no dialog is shown.
            return ((Fragment) object).getActivity();
        } else if (object instanceof android.app.Fragment){
            return ((android.app.Fragment) object).getActivity();
        } else {
            return null;
        }
    }

    /**
     * Below API 23, hasPermissions treats every permission as granted.
     */
    static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

}
