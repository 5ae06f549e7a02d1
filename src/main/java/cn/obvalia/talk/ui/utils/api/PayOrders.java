/*
 * Starts deposit payments and checks deposit orders. The three pay methods each request a deposit
 * order with a pay_method code (1 Alipay, 2 WeChat, 3 PayPal), the amount, a paysrc from getPaySrc
 * and optional payee and channel. They then hand the returned PayParams to the matching payment
 * route: the Alipay SDK on a worker thread, a WeChat pay request, or a web page. Each call shows a
 * LoadingDialog before posting and dismisses it when the response arrives. checkDepositOrder
 * checks a finished order and retries a failed first check once.
 */
package cn.obvalia.talk.ui.utils.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.model.coupon.PayParams;
import cn.obvalia.talk.model.coupon.WeixinPrepay;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.web.WebViewActivity;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.IWXAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class PayOrders {

    // Maps the app type to the server's "paysrc" code.
    private static int getPaySrc() {
        // App type 3 gives 3, type 2 gives 2, and any other type, for example 1, gives 4.
        if (BaseApplication.getAppType() == 3) {
            return 3;
        }
        return BaseApplication.getAppType() == 2
                ? 2 : 4;
    }

    /**
     * On a failed order request payParams is null and success is false; on success it carries the
     * parsed order parameters.
     */
    public interface PayCallback {

        void onPayResult(PayParams payParams, boolean success);
    }

    /**
     * Stage 1 marks the first attempt; any other stage passes the result to the callback whether
     * or not it succeeded.
     */
    public static void checkDepositOrder(final Activity activity, final int stage, final long orderId,
                                   final int payMethod, final HttpTask.HttpTaskCallback callback) {
        JSONObject param = new JSONObject();
        try {
            param.put("order_id", orderId);
            param.put("pay_method", payMethod);
        } catch (JSONException e) {
        }

        // The dialog is dismissed in the response handler, so the retry below shows a fresh one on
        // its own call.
        LoadingDialog.show(activity, true);
        ApiClient.postWithTag(activity, "/order/checkdepositorder", param, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                LoadingDialog.dismiss(activity);
                // Stage 1 with success goes straight to the callback; stage 1 with failure
                // schedules one call at stage 2, whose result is always delivered.
                if (task.result.success || stage != 1) {
                    if (callback != null) {
                        callback.onTaskFinish(task);
                    }
                } else {
                    // A failed first check is repeated once after two seconds.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If the activity is finishing when the delay ends, the retry is
                            // skipped and the callback is not called at all.
                            if (activity.isFinishing()) {
                                return;
                            }
                            checkDepositOrder(activity, 2, orderId, payMethod, callback);
                        }
                    }, 2000);
                }
            }
        });
    }

    /**
     * The Alipay result string arrives later on the given handler, not in PayCallback; handler
     * must be non-null or the worker thread throws.
     */
    public static void payByAlipay(final Activity activity, long payee, int channel, final int amount,
                                   final Handler handler, final PayCallback callback) {
        DisplayUtils.hideKeyboard(activity);
        JSONObject orderObject = new JSONObject();
        try {
            orderObject.put("pay_method", 1);
            orderObject.put("amount", amount);
            orderObject.put("paysrc", getPaySrc());
            // Payee and channel are sent only when positive, so 0 or negative values leave the
            // keys out.
            if (payee > 0) {
                orderObject.put("payee", payee);
            }
            if (channel > 0) {
                orderObject.put("channel", channel);
            }

            orderObject.put("ip", "1.1.1.1");
        } catch (JSONException e) {
        }

        LoadingDialog.show(activity, true);
        ApiClient.postWithTag(activity, "/order/requiredepositorder", orderObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                LoadingDialog.dismiss(activity);
                if (task.result.success) {
                    final PayParams payParams = new PayParams();
                    payParams.parse(task.result.data);
                    // PayTask.pay blocks until the payment flow ends, so it runs off the main
                    // thread; the response handler runs on the thread ApiClient delivers it on.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            if (payParams != null) {
                                PayTask alipay = new PayTask(activity);
                                String result = alipay.pay(payParams.getParaStr(), true);
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = result;
                                // The handler receives what = 1 with the raw result string in obj,
                                // for the caller to interpret.
                                handler.sendMessage(msg);
                            }
                        }
                    }).start();
                    // This fires right after the thread starts, so success here means only that
                    // the order was created; the payment outcome comes through the handler.
                    if (callback != null) {
                        callback.onPayResult(payParams, true);
                    }
                } else {
                    ToastUtil.showToast(task.result.getErrorMsg());
                    if (callback != null) {
                        callback.onPayResult(null, false);
                    }
                }
            }
        });
    }

    /**
     * The order's parameter string is itself JSON; its "approval_url" is opened in a
     * WebViewActivity, and the payment finishes there.
     */
    public static void payByPaypal(final Activity activity, long payee, int channel, final int amount, final PayCallback callback) {
        DisplayUtils.hideKeyboard(activity);
        JSONObject orderObject = new JSONObject();
        try {
            orderObject.put("pay_method", 3);
            orderObject.put("amount", amount);
            orderObject.put("paysrc", getPaySrc());
            if (payee > 0) {
                orderObject.put("payee", payee);
            }
            if (channel > 0) {
                orderObject.put("channel", channel);
            }

            orderObject.put("ip", "1.1.1.1");
        } catch (JSONException e) {
        }

        LoadingDialog.show(activity, true);
        ApiClient.postWithTag(activity, "/order/requiredepositorder", orderObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                LoadingDialog.dismiss(activity);
                if (task.result.success) {
                    final PayParams payParams = new PayParams();
                    payParams.parse(task.result.data);
                    try {
                        // If the parameter string is not valid JSON, no page opens, but the
                        // callback below still reports success.
                        JSONObject jsonObject = new JSONObject(payParams.getParaStr());
                        WebViewActivity.open(activity, activity.getString(R.string.my_wallet_recharge_pay_pal), jsonObject.optString("approval_url"), null, 1000);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (callback != null) {
                        callback.onPayResult(payParams, true);
                    }
                } else {
                    ToastUtil.showToast(task.result.getErrorMsg());
                    if (callback != null) {
                        callback.onPayResult(null, false);
                    }
                }
            }
        });
    }

    /**
     * The parameter string is parsed into WeChat prepay data and sent through the given IWXAPI;
     * wxApi must be non-null.
     */
    public static void payByWechat(final Activity activity, long payee, int channel, final int amount, final IWXAPI wxApi, PayCallback callback) {
        DisplayUtils.hideKeyboard(activity);
        JSONObject orderObject = new JSONObject();
        try {
            orderObject.put("pay_method", 2);
            orderObject.put("amount", amount);
            orderObject.put("paysrc", getPaySrc());
            if (payee > 0) {
                orderObject.put("payee", payee);
            }
            if (channel > 0) {
                orderObject.put("channel", channel);
            }

            orderObject.put("ip", "1.1.1.1");
        } catch (JSONException e) {
        }

        LoadingDialog.show(activity, true);
        ApiClient.postWithTag(activity, "/order/requiredepositorder", orderObject, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                LoadingDialog.dismiss(activity);
                if (task.result.success) {
                    final PayParams payParams = new PayParams();
                    payParams.parse(task.result.data);
                    final WeixinPrepay prepay = new WeixinPrepay().parse(payParams.getParaStr());
                    // sendReq returns false when the request cannot be handed to WeChat; the user
                    // then sees the not-installed prompt and the callback gets the parameters with
                    // success false.
                    if (!wxApi.sendReq(prepay.getPayReq())) {
                        ToastUtil.showToast(activity.getString(R.string.my_wallet_no_we_chat_installed_prompt));
                        if (callback != null) {
                            callback.onPayResult(payParams, false);
                        }
                    } else if (callback != null) {
                        callback.onPayResult(payParams, true);
                    }

                } else {
                    ToastUtil.showToast(task.result.getErrorMsg());
                    if (callback != null) {
                        callback.onPayResult(null, false);
                    }
                }
            }
        });
    }
}
