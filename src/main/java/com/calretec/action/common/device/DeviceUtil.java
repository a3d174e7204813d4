/*
 * Helpers for devices. They turn a hex uuid into a numeric device id, open the share screen after
 * the server grants sharing, and open a device's home page. The share flow makes a server request
 * and opens DeviceShareActivity only when the response is not a failure. Any failure shows a toast
 * about missing share permission.
 */
package com.calretec.action.common.device;

import android.app.Activity;

import com.calretec.action.ui.activity.DeviceShareActivity;
import com.calretec.action.ui.activity.WebViewDeviceHomePagerActivity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

public class DeviceUtil {

    /**
     * An empty uuid gives "" and a uuid shorter than 12 characters comes back unchanged. For
     * example, abc returns abc.
     */
    public static String toDeviceId(String uuid) {
        if(StringUtil.isEmpty(uuid)){
            return "";
        }
        String did = uuid;
        if (uuid.length() >= 12) {
            // Each pair of hex digits becomes one byte, and with an odd length the last character
            // is ignored. A character that is not hex makes parseInt throw NumberFormatException.
            byte[] uuidchar = new byte[uuid.length() / 2];
            for (int i = 0; i < uuid.length() / 2; i++) {
                uuidchar[i] = (byte) (Integer
                        .parseInt(uuid.substring(i * 2, i * 2 + 1), 16)
                        * 16 + Integer.parseInt(
                        uuid.substring(i * 2 + 1, i * 2 + 2), 16));
            }
            int didtemp = (uuidchar[0] & 0xFF) |
                    (uuidchar[1] << 8 & 0xFF00) |
                    (uuidchar[2] << 16 & 0xFF0000) |
                    (uuidchar[3] << 24) |
                    (uuidchar[4] << 32 & 0xFF) |
                    (uuidchar[5] << 40 & 0xFF00);
            // The combined int is written in signed decimal, so the id can start with a minus
            // sign.
            did = "" + didtemp;
        }
        return did;
    }

    public static void shareDevice(final BaseActivity activity, final String did) {
        HttpService.getDeviceShare(did, new HttpUtil.ResponseCallBack() {
            @Override
            public void onSuccess(String responseMsg) {
                // A response that is marked as failed is sent to onFailure2, so the user sees the
                // permission toast.
                if (HttpService.isFailed(responseMsg)) {
                    onFailure2(HttpService.getErrorMessage(responseMsg));
                } else {
                    activity.openActivityWithExtras(DeviceShareActivity.class, "SHARE_DEVICE_QR_CODE_DID", did);
                }
            }

            @Override
            public void onFailure2(String error) {
                LogUtil.error("HTTP_TAG", error);
                ToastUtil.showToast("你暂无分享该设备权限!");
            }
        });
    }


    public static void openDeviceHome(Activity activity, String uuid, String did) {
        // The device did and uuid travel as extras, with DeviceH5 as the device type.
        activity.startActivity(BaseActivity.intentWithExtras(activity, WebViewDeviceHomePagerActivity.class, "DEVICE_DID", did, "DEVICE_UUID", uuid, "DEVICE_TYPE", "DeviceH5"));
    }
}
