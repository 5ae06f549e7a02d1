/*
 * Shows a paid lesson order, passed in the "order" intent extra, so the user can comment on the
 * order's user and optionally follow them. initData resolves that user into a chat entry and its
 * message store and takes the follow manager; initViews fills the payment, discount, existing
 * remark and follow checkbox from the order. Pressing confirm submits the comment and,
 * independently, follows the user when the box is ticked. A failed submission falls back to
 * storing the text as a chat message.
 */
package cn.obvalia.talk.ui.rating;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.message.ChatEntry;
import cn.obvalia.talk.chat.message.ChatMessages;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.teacher.FollowManager;
import cn.obvalia.talk.model.order.LessonOrder;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.my.order.OrderListEvent;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.OrderApi;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import cn.obvalia.talk.ui.web.WebViewActivity;

public class AdviceActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Follow manager taken from the session store; its followed marks are kept in step with the
     * order and with successful follows.
     */
    private FollowManager discountManager;
    private LessonOrder order;
    private CheckBox discountCheckBox;
    private TextView discountView;
    private TextView paymentView;
    private TextView ratingIntroView;
    private EditText commentEdit;
    private Button confirmButton;
    /**
     * Chat entry for the order's user, used only to look up ratingManager.
     */
    private ChatEntry teacher;
    /**
     * Message store for the conversation with the order's user; submitComment writes into it when
     * the remark request fails.
     */
    private ChatMessages ratingManager;

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_advice;
    }

    @Override
    protected void getViews() {
        discountCheckBox = findViewById(AppResources.IdResources.checkBox);
        discountView = findViewById(AppResources.IdResources.tvDiscount);
        paymentView = findViewById(AppResources.IdResources.tvPayment);
        ratingIntroView = findViewById(AppResources.IdResources.tvRatingIntro);
        commentEdit = findViewById(AppResources.IdResources.etComment);
        confirmButton = findViewById(AppResources.IdResources.bnConfirm);

        // Without a link movement method, the clickable span that initViews appends to this view
        // would not receive taps.
        ratingIntroView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected boolean initData() {
        boolean result = false;
        order = (LessonOrder) getIntent().getSerializableExtra("order");
        // Returning false tells the base activity there is no order; every later step dereferences
        // order without a null check.
        if (order == null) {
            return false;
        } else {
            teacher = ServiceLocator.getFileStore().getChatEntry(order.getUserInfo());
            ratingManager = ServiceLocator.getFileStore().getChatMessages(teacher);
            result = true;
            discountManager = ServiceLocator.getSessionStore();
        }
        return result;
    }

    @Override
    protected void initViews() {
        // The payment is shown as the order returns it, prefixed with the yuan sign and not
        // reformatted.
        paymentView.setText("￥" + order.getPayment());
        if (!TextUtils.isEmpty(order.getDiscount())) {
            discountView.setVisibility(View.VISIBLE);
            discountView.setText(order.getDiscount());
        } else {
            discountView.setVisibility(View.GONE);
        }

        // An existing remark is shown read-only, but its text is still what submitComment sends
        // when confirm is pressed.
        if (!TextUtils.isEmpty(order.getRemark())) {
            commentEdit.setText(order.getRemark());
            commentEdit.setEnabled(false);
        }

        // The follow manager's mark for this user is reset from the order each time the views are
        // set up, so an unfollowed order clears any earlier mark.
        if (order.isFollowed()) {
            discountCheckBox.setChecked(false);
            discountCheckBox.setVisibility(View.GONE);
            discountManager.markFollowed(order.getUserInfo().getId());
        } else {
            // Following is opted in by default for a user the order says is not followed yet.
            discountCheckBox.setChecked(true);
            discountCheckBox.setVisibility(View.VISIBLE);
            discountManager.unmarkFollowed(order.getUserInfo().getId());
        }

        String preRating = getString(AppResources.StringRes.activity_advice_prompt2);
        String standard = getString(AppResources.StringRes.activity_advice_standard);
        ratingIntroView.setText(preRating);
        ratingIntroView.append(" | ");
        // Only the standard text, from index 0 to its length, becomes the link; the prompt and the
        // separator stay plain.
        ratingIntroView.append(SpanUtils.setClickable(0, standard.length(), standard,
                getResources().getColor(AppResources.ColorResources.text_color_clickable),
                false, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebViewActivity.open(AdviceActivity.this, WebUrlType.kStudentScoreRule
                            .getUrl());
                    EventReporter.reportEvent(AdviceActivity.this,
                            "rating_teacher", "点击评分标准");
                }
            }));
    }

    /**
     * Runs only while the box is ticked; a failed follow leaves the box and the marks unchanged
     * and shows nothing.
     */
    private void applyDiscount() {
        if (discountCheckBox.isChecked()) {
            discountManager.followUser(order.getUserInfo().getId(),
                    new FollowManager.FollowCallback() {
                @Override
                public void onFollowSuccess(long theUserId, boolean bFollow) {
                    discountCheckBox.setChecked(false);
                    discountCheckBox.setVisibility(View.GONE);
                    discountManager.markFollowed(order.getUserInfo().getId());
                }

                @Override
                public void onFollowFailed(long theUserId, boolean bFollow, String tips) {

                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // A back press first closes any open dialog, and goes on to the exit check only when none
        // was open.
        if (!SDAlertDlg.dismissExisting(this)) {
            // With typed text the user must confirm leaving, so a written comment is not dropped
            // silently; an empty field exits at once.
            if (!TextUtils.isEmpty(commentEdit.getText())) {
                SDAlertDlg.show(
                        getString(AppResources.StringRes.activity_advice_score_prompt),
                        this, new SDAlertDlg.ResultListener() {
                    @Override
                    public void onResult(boolean confirmed) {
                        if (confirmed) {
                            EventReporter.reportEvent(AdviceActivity.this,
                                    "rating_teacher", "退出二次确认");
                            finish();
                        } else {
                            EventReporter.reportEvent(AdviceActivity.this,
                                    "rating_teacher", "退出二次取消");
                        }
                    }
                });
            } else {
                super.onBackPressed();
            }
        }
    }

    public static void open(Context context, LessonOrder order, String name) {
        Intent intent = new Intent(context, AdviceActivity.class);
        intent.putExtra("order", order);
        // NEW_TASK lets callers start this from a non-activity context; CLEAR_TOP clears any
        // activities above an existing instance in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

        // The caller's name becomes the label of the entry event, marking where the page was
        // opened from.
        EventReporter.reportEvent(context, "rating_teacher", name);
    }

    private void submitComment(final String text) {
        // An empty comment sends nothing and leaves the page open.
        if (!TextUtils.isEmpty(text)) {
            OrderApi.remarkTeacher(order.getOrderId(), text, new OrderApi.RemarkCallback() {
                @Override
                public void onSuccess() {
                    EventReporter.reportEvent(AdviceActivity.this,
                            "rating_teacher", "成功点评学生");
                    // Posts kCommit wrapped in an EnumHolder on the default EventBus, so
                    // subscribers learn that a comment was committed before the page closes.
                    de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(OrderListEvent.kCommit));
                    finish();
                }

                @Override
                public void onFailure(String errmsg) {
                    // On a failed request the text is stored as a message in the conversation with
                    // the order's user. Only when that store succeeds does the page open that chat
                    // and close; otherwise it stays open and shows nothing.
                    if (ratingManager.addTextMessage(text, 1)) {
                        EventReporter.reportEvent(AdviceActivity.this,
                                "rating_teacher", "成功点评学生");
                        ChatActivity.startChatWithMember(AdviceActivity.this, order.getUserInfo());
                        finish();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (AppResources.IdResources.bnConfirm == viewId) {
            EventReporter.reportEvent(this, "rating_teacher", "点击提交");
            // Submission and the follow request both start on this tap and run independently;
            // applyDiscount does not wait for the comment's result.
            submitComment(commentEdit.getText().toString());
            applyDiscount();
        } else if (AppResources.IdResources.imvKnowFee == viewId) {
            WebViewActivity.open(this, WebUrlType.kKnowAboutRoyalty.getUrl());
        }
    }

    @Override
    protected void registerListeners() {
        confirmButton.setOnClickListener(this);
        findViewById(AppResources.IdResources.imvKnowFee).setOnClickListener(this);
    }
}
