// Stand-in for the Alipay SDK (com.alipay.sdk.app), which is not served. A plain stand-in: Alipay
// is never installed here, so every payment answers unpaid, with Alipay's "cancelled" status 6001.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={6001};memo={Alipay is not installed};result={}";
    }
}
