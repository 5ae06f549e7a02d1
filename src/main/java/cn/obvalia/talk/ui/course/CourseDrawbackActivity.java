/*
 * Lets a buyer request a refund for a purchase. start passes the purchase id, and initData reports
 * failure when it is missing, which reads as 0. initViews asks CurriculumApi for the refundable
 * amount and service charge and builds a tip: a clickable link to the refund rules page, the
 * amount highlighted, and a service-charge line only when one applies. The confirm button requires
 * a reason of at least 15 words. It then calls applyRefund and shows a success dialog with the
 * refunded amount. Closing that dialog posts a refund event on EventBus and finishes the screen.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.api.CurriculumApi;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import cn.obvalia.talk.ui.web.WebViewActivity;

public class CourseDrawbackActivity extends BaseActivity implements View.OnClickListener {
    public static void start(Context context, long purchaseUnionId) {
        Intent intent = new Intent(context, CourseDrawbackActivity.class);
        intent.putExtra("purchase_id", purchaseUnionId);
        context.startActivity(intent);
    }

    private long purchaseId;
    private EditText commentEdit;
    private Button confirmButton;
    private TextView refundTip;

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_course_drawback;
    }

    @Override
    protected void getViews() {
        commentEdit = findViewById(AppResources.IdResources.etComment);
        confirmButton = findViewById(AppResources.IdResources.bnConfirm);
        refundTip = findViewById(AppResources.IdResources.tvRefundTip);
    }

    @Override
    protected boolean initData() {
        // A missing extra reads as 0, which makes initData return false.
        purchaseId = getIntent().getLongExtra("purchase_id", 0);
        return purchaseId != 0;
    }

    @Override
    protected void initViews() {
        // Without LinkMovementMethod the clickable span set below would not respond to taps.
        refundTip.setMovementMethod(LinkMovementMethod.getInstance());
        CurriculumApi.queryRefundAmount(purchaseId, new CurriculumApi.RefundAmountCallback() {
            @Override
            public void onAmount(int amount, int serviceCharge) {
                String refundTipOne = getString(AppResources.StringRes.cancel_lesson_tip_1);
                // The second string embeds the first as a format argument; indexOf finds where it
                // landed, so only that part becomes the link. If tip_2 renders as "read X first"
                // with X as tip_1, the link covers offset 5 for X's length.
                String refundTipTwo = getString(AppResources.StringRes.cancel_lesson_tip_2, refundTipOne);
                CharSequence span = SpanUtils.setClickable(refundTipTwo.indexOf(refundTipOne), refundTipOne.length(), refundTipTwo,
                        getResources().getColor(AppResources.ColorResources.text_color_clickable), true, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WebViewActivity.open(CourseDrawbackActivity.this, WebUrlType.kRefundRoleUrl.getUrl());
                            }
                        });
                refundTip.setText(span);

                // Amounts come in cents and are formatted before the money unit is wrapped around
                // them; appending after setText keeps the order rules link, amount, then service
                // charge.
                String amountTip = getString(AppResources.StringRes.money_unit, FormatUtils.formatCents(amount));
                String cancelLessonTipThree = getString(AppResources.StringRes.cancel_lesson_tip_3, amountTip);

                refundTip.append(SpanUtils.setColor(cancelLessonTipThree.indexOf(amountTip), amountTip.length(), cancelLessonTipThree,
                        getResources().getColor(AppResources.ColorResources.main_yellow)));

                // A zero or negative service charge adds no line at all.
                if (serviceCharge > 0) {
                    String serviceTip = getString(AppResources.StringRes.money_unit, FormatUtils.formatCents(serviceCharge));
                    String serviceTipFull = getString(AppResources.StringRes.cancel_lesson_tip_4, serviceTip);
                    refundTip.append(SpanUtils.setColor(serviceTipFull.indexOf(serviceTip), serviceTip.length(),
                            serviceTipFull, getResources().getColor(AppResources.ColorResources.main_yellow)));
                }
            }

            @Override
            public void onFailure(String errMsg) {
                ToastUtil.showLongToast(errMsg);
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void registerListeners() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty reason is rejected before counting words.
                if (TextUtils.isEmpty(commentEdit.getText())) {
                    ToastUtil.showLongToast(getString(AppResources.StringRes.cancel_lesson_reason_hint));
                } else {
                    int count = FormatUtils.countWords(commentEdit.getText());
                    // The reason needs at least 15 words; with 9 words the toast reports 15 - 9 =
                    // 6 more needed.
                    if (count >= 15) {
                        DisplayUtils.hideKeyboard(CourseDrawbackActivity.this);
                        CurriculumApi.applyRefund(purchaseId, commentEdit.getText().toString(), new CurriculumApi.RefundCallback() {
                            @Override
                            public void onAmount(int amount, int serviceCharge) {
                                String amountString = getString(AppResources.StringRes.money_unit, FormatUtils.formatCents(amount));
                                String successString = getString(AppResources.StringRes.cancel_lesson_success_tip, amountString);
                                CharSequence span = SpanUtils.setColor(successString.indexOf(amountString), amountString.length(),
                                        successString, getResources().getColor(AppResources.ColorResources.main_yellow));
                                // The dialog has no cancel button, and its result flag is ignored:
                                // any close reports the event, broadcasts the refund and ends the
                                // screen.
                                SDAlertDlg.show(span, CourseDrawbackActivity.this, new SDAlertDlg.ResultListener() {
                                    @Override
                                    public void onResult(boolean confirm) {
                                        EventReporter.reportEvent(CourseDrawbackActivity.this, "lesson_detail", "申请退款点击");
                                        // Subscribers on the default EventBus learn that this
                                        // lesson was refunded.
                                        de.greenrobot.event.EventBus.getDefault().post(new EnumHolder(CourseEvent.kEventRefundLesson));
                                        finish();
                                    }
                                }).setCancelVisible(false)
                                        .setConfirmText(getString(AppResources.StringRes.cancel_lesson_success_btn))
                                        .setConfirmColor(AppResources.ColorResources.main_green);
                            }

                            @Override
                            public void onFailure(String errMsg) {
                                ToastUtil.showLongToast(errMsg);
                            }
                        });
                    } else {
                        ToastUtil.showLongToast(getString(AppResources.StringRes.cancel_appointment_reason_hint_count_tip, 15 - count));
                    }
                }
            }
        });
    }
}
