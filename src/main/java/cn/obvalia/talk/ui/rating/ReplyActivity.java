/*
 * Lets the user write a reply to a comment on an order and send it from the nav bar's right
 * button. The order id comes from the intent, and a zero id makes initData report failure. A back
 * press asks for confirmation when text is present. A successful send posts an order-list commit
 * event and closes the screen.
 */
package cn.obvalia.talk.ui.rating;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;

import cn.cydevex.EnumHolder;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.obvalia.talk.R;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.my.order.OrderListEvent;
import cn.obvalia.talk.ui.utils.api.OrderApi;

public class ReplyActivity extends BaseActivity {
    private EditText replyInput;
    private long orderId;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_reply_order;
    }

    public static void start(Context context, long orderId) {
        Intent intent = new Intent(context, ReplyActivity.class);
        intent.putExtra("order_id", orderId);
        context.startActivity(intent);
    }

    @Override
    protected void getViews() {
        replyInput = findViewById(R.id.etReply);
    }

    @Override
    protected boolean initData() {
        orderId = getIntent().getLongExtra("order_id", 0);

        return orderId != 0;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void registerListeners() {

    }

    @Override
    public void onBackPressed() {
        // A back press while the alert is already showing is ignored, so repeated presses don't
        // stack dialogs.
        if (!SDAlertDlg.isShowing(this)) {
            if (TextUtils.isEmpty(replyInput.getText())) {
                super.onBackPressed();
            } else {
                SDAlertDlg.showWithTitle(this.getString(R.string.prompt),
                        this.getString(R.string.recording_save_prompt), this,
                        new SDAlertDlg.ResultListener() {
                            @Override
                            public void onResult(boolean confirm) {
                                // Only confirming discards the text and closes; cancelling keeps
                                // the screen.
                                if (confirm) {
                                    ReplyActivity.this.finish();
                                }
                            }
                        });
            }
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        // Empty input shows a hint instead of sending; whitespace-only text is sent as is.
        if (TextUtils.isEmpty(replyInput.getText())) {
            ToastUtil.showToast(R.string.hint_input_something);
        } else {
            OrderApi.replyComment(orderId, replyInput.getText().toString(), new OrderApi.ReplyCallback() {
                @Override
                public void onSuccess() {
                    // Posts the same commit event that RatingActivity uses, then closes.
                    de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(OrderListEvent.kCommit));
                    ReplyActivity.this.finish();
                }

                @Override
                public void onFailure(String error) {
                    // On failure the text stays, so the user can retry.
                    ToastUtil.showToast(error);
                }
            });
        }
    }
}
