package cn.obvalia.talk.ui.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.model.coupon.PayChannel;
import cn.obvalia.talk.model.coupon.PayParams;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.api.PayOrders;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Locale;

/**
 * 充值：输入金额，选支付宝或微信支付。The deposit order is requested from the server and paid in
 * the chosen app; only a paid order that the server confirms returns RESULT_OK (and refreshes the
 * balance). An amount passed in (yuan, or cents for the int forms) is the sum still missing and
 * fills the field.
 */
public class RechargeActivity extends BaseActivity implements View.OnClickListener, PayOrders.PayCallback {

    // pay_method values of the deposit order
    private static final int kPayAlipay = 1;
    private static final int kPayWeChat = 2;

    private TextView balanceText;
    private EditText amountInput;
    private TextView alipayView;
    private TextView weChatView;
    private Button payButton;

    private double amount;
    private int payMethod = kPayAlipay;
    private long orderId;
    private IWXAPI wxApi;
    private Handler alipayHandler;

    public static void start(Context context) {
        Intent intent = new Intent(context, RechargeActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void open(Context context) {
        start(context);
    }

    /**
     * Opens for a result with the missing amount in yuan.
     */
    public static void start(Activity activity, double amount, int requestCode) {
        Intent intent = new Intent(activity, RechargeActivity.class);
        intent.putExtra("amount", amount);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void open(Activity activity, double amount, int requestCode) {
        start(activity, amount, requestCode);
    }

    public static void launchForResult(Activity activity, double amount, int requestCode) {
        start(activity, amount, requestCode);
    }

    public static void openForResult(Activity activity, double amount, int requestCode) {
        start(activity, amount, requestCode);
    }

    /**
     * Opens for a result with the missing amount in cents.
     */
    public static void open(Activity activity, int cents, int requestCode) {
        start(activity, cents / 100.0, requestCode);
    }

    public static void startForResult(Activity activity, int cents, int requestCode) {
        open(activity, cents, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_recharge;
    }

    @Override
    protected void getViews() {
        balanceText = findViewById(AppResources.IdResources.tvBalance);
        amountInput = findViewById(AppResources.IdResources.etAmount);
        alipayView = findViewById(AppResources.IdResources.tvAlipay);
        weChatView = findViewById(AppResources.IdResources.tvWeChat);
        payButton = findViewById(AppResources.IdResources.bnPay);
    }

    @Override
    protected boolean initData() {
        amount = getIntent().getDoubleExtra("amount", 0);
        wxApi = WXAPIFactory.createWXAPI(this, ShareConfig.getWeixinAppId());
        // The Alipay result string arrives as message 1 from the paying thread.
        alipayHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    onAlipayResult((String) msg.obj);
                }
                return true;
            }
        });
        return true;
    }

    @Override
    protected void initViews() {
        balanceText.setText(String.format(Locale.US, "￥%.2f", ServiceLocator.getCallBus().getBalance()));
        // A missing amount is rounded up to whole cents, so paying it covers the gap.
        if (amount > 0) {
            amountInput.setText(String.format(Locale.US, "%.2f", Math.ceil(amount * 100 - 0.0001) / 100));
            amountInput.setSelection(amountInput.length());
        }
        selectPayMethod(kPayAlipay);
    }

    @Override
    protected void registerListeners() {
        alipayView.setOnClickListener(this);
        weChatView.setOnClickListener(this);
        payButton.setOnClickListener(this);
    }

    /**
     * The payee of the order; 0 pays into the user's own wallet.
     */
    protected long getPayee() {
        return 0;
    }

    private void selectPayMethod(int method) {
        payMethod = method;
        alipayView.setSelected(kPayAlipay == method);
        weChatView.setSelected(kPayWeChat == method);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (AppResources.IdResources.tvAlipay == id) {
            selectPayMethod(kPayAlipay);
        } else if (AppResources.IdResources.tvWeChat == id) {
            selectPayMethod(kPayWeChat);
        } else if (AppResources.IdResources.bnPay == id) {
            pay();
        }
    }

    /**
     * Reads the amount in yuan and sends it in cents; a blank, malformed or zero amount only shows
     * a toast.
     */
    private void pay() {
        int cents;
        try {
            cents = (int) Math.round(Double.parseDouble(amountInput.getText().toString().trim()) * 100);
        } catch (NumberFormatException e) {
            cents = 0;
        }
        if (cents <= 0) {
            ToastUtil.showToast(getString(AppResources.StringRes.recharge_amount_invalid));
            return;
        }
        DisplayUtils.hideKeyboard(this);
        orderId = 0;
        if (kPayWeChat == payMethod) {
            EventReporter.reportEvent(this, "my_wallet", "微信支付点击");
            PayOrders.payByWechat(this, getPayee(), 0, cents, wxApi, this);
        } else {
            EventReporter.reportEvent(this, "my_wallet", "支付宝支付点击");
            PayOrders.payByAlipay(this, getPayee(), 0, cents, alipayHandler, this);
        }
    }

    /**
     * The order as created by the server; its id is what gets checked once paid.
     */
    @Override
    public void onPayResult(PayParams payParams, boolean success) {
        if (payParams != null) {
            orderId = payParams.getOrderId();
        }
    }

    /**
     * Alipay reports status 9000 for a paid order; anything else stays unpaid.
     */
    private void onAlipayResult(String result) {
        if (result != null && result.contains("resultStatus={9000}")) {
            checkOrder(kPayAlipay);
        } else {
            ToastUtil.showToast(getString(AppResources.StringRes.recharge_unpaid));
        }
    }

    /**
     * WeChat's pay return carries its error code as the value; 0 means paid.
     */
    @Override
    public void onEventMainThread(EnumHolder event) {
        super.onEventMainThread(event);
        if (PayChannel.kWeiXinPayReturn == event.getEnumValue()) {
            if (Integer.valueOf(0).equals(event.getValue())) {
                checkOrder(kPayWeChat);
            } else {
                ToastUtil.showToast(getString(AppResources.StringRes.recharge_unpaid));
            }
        }
    }

    /**
     * Only the server's confirmation of the order counts as paid.
     */
    private void checkOrder(int method) {
        PayOrders.checkDepositOrder(this, 1, orderId, method, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    ToastUtil.showToast(getString(AppResources.StringRes.recharge_success));
                    ServiceLocator.getCallBus().refresh();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    ToastUtil.showToast(task.result.getErrorMessage());
                }
            }
        });
    }
}
