// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask): billing. There is no Alipay here, so
// it takes over no H5 pay page and every payment answers unpaid.
package com.alipay.sdk.app;

import android.app.Activity;

import com.alipay.sdk.util.H5PayResultModel;

public class PayTask {

    /** Alipay's result code for a payment that failed (订单支付失败). */
    private static final String RESULT_FAILED = "4000";

    public PayTask(Activity activity) {
    }

    /**
     * @return the order to pay natively for an H5 pay page, or "" when the page is not taken over;
     *         this stand-in takes over none
     */
    public String fetchOrderInfoFromH5PayUrl(String h5PayUrl) {
        return "";
    }

    /**
     * Blocks like the SDK call (run it off the main thread) and answers unpaid, with no return URL.
     */
    public H5PayResultModel h5Pay(String orderInfo, boolean showLoading) {
        H5PayResultModel result = new H5PayResultModel();
        result.setResultCode(RESULT_FAILED);
        result.setReturnUrl("");
        return result;
    }
}
