/*
 * Detail screen for one external order, which arrives as a Serializable extra. It shows phone,
 * submit time and remaining time, and offers three actions through TencentExpertApi: request a
 * phone call, cancel after confirmation, or complete. Successful cancel or complete posts an
 * ExternalOrderEvent on EventBus so the order list can refresh, then closes this screen.
 */
package cn.obvalia.talk.ui.my.order;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.obvalia.talk.R;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.order.OrderInfo;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.api.TencentExpertApi;
import cn.obvalia.talk.ui.utils.time.TimeFormatter;

import de.greenrobot.event.EventBus;

public class ExternalOrderDetailActivity extends BaseActivity implements View.OnClickListener {
    private TextView phoneNumberView;
    private TextView createTimeView;
    private TextView timeLeftView;
    private Button startCallButton;
    private Button cancelButton;
    private Button completeButton;

    /**
     * Set in initData from the launching intent; the click handlers read its order id.
     */
    private OrderInfo order;


    public static void start(Context context, OrderInfo order) {
        Intent intent = new Intent(context, ExternalOrderDetailActivity.class);
        // The extra key "order" must match the key read in initData.
        intent.putExtra("order", order);
        context.startActivity(intent);
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_external_order_detail;
    }

    @Override
    protected void getViews() {
        this.phoneNumberView = findViewById(R.id.tvPhoneNumber);
        this.createTimeView = findViewById(R.id.tvCreateTime);
        this.timeLeftView = findViewById(R.id.tvTimeLeft);
        this.startCallButton = findViewById(R.id.btnStartCall);
        this.cancelButton = findViewById(R.id.btnCancel);
        this.completeButton = findViewById(R.id.btnComplete);
    }

    @Override
    protected boolean initData() {
        order = (OrderInfo) getIntent().getSerializableExtra("order");
        // Reports false when the extra is absent. initViews and the click handlers read order
        // without their own null check.
        return order != null;
    }

    @Override
    protected void initViews() {
        phoneNumberView.setText(order.getUser().getTel());
        // Same seconds-to-milliseconds and divide-by-60 formatting as the list adapter.
        createTimeView.setText(TimeFormatter.formatTimeOfDay(order.getSubmitTime() * 1000L));
        timeLeftView.setText(getString(R.string.buy_course_remains, order.getRemainingTime() / 60));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.btnStartCall == id) {
            // The call request leaves the screen open. Success shows a waiting message, and
            // failure shows the message returned with the result.
            TencentExpertApi.requestPstnCall(order.getOrderId(), new TencentExpertApi.PstnCallback() {
                @Override
                public void onResult(boolean successful, String msg) {
                    if (successful) {
                        ToastUtil.showLongToast(R.string.external_order_waitting_for_the_student);
                    } else {
                        ToastUtil.showLongToast(msg);
                    }
                }
            });
        } else if (R.id.btnCancel == id) {
            // Cancelling needs explicit confirmation. Nothing is sent if the dialog is declined.
            SDAlertDlg.show(getString(R.string.external_confirm_to_cancel), this, new SDAlertDlg.ResultListener() {
                @Override
                public void onResult(boolean confirm) {
                    if (confirm) {
                        TencentExpertApi.applyRefund(order.getOrderId(), "", new TencentExpertApi.RefundCallback() {
                            @Override
                            public void onSuccess() {
                                ToastUtil.showLongToast(R.string.external_order_cancel_success);
                                // The event is posted before finish so the list screen can refresh
                                // while this one closes.
                                EventBus.getDefault().post(new EnumHolder(ExternalOrderEvent.kCancelOrder));

                                finish();
                            }

                            @Override
                            public void onFailure(int errorCode, String msg) {
                                ToastUtil.showLongToast(msg);
                            }
                        });
                    }
                }
            });
        } else if (R.id.btnComplete == id) {
            // Unlike cancel, completing the order sends the request at once without a confirmation
            // dialog.
            TencentExpertApi.refundOrder(order.getOrderId(), new TencentExpertApi.RefundCallback() {
                @Override
                public void onSuccess() {
                    ToastUtil.showLongToast(R.string.external_order_complete_success);
                    // Posts kCompleteOrder, which ExternalOrdersActivity also answers with a
                    // refresh.
                    EventBus.getDefault().post(new EnumHolder(ExternalOrderEvent.kCompleteOrder));

                    finish();
                }

                @Override
                public void onFailure(int errorCode, String msg) {
                    ToastUtil.showLongToast(msg);
                }
            });
        }
    }

    @Override
    protected void registerListeners() {
        startCallButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
    }
}
