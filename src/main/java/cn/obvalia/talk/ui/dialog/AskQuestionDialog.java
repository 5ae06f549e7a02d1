/*
 * A full-screen overlay, inflated into the activity's root container, that asks the user to pay a
 * price and either confirms the purchase or offers a top-up when the call bus balance is too low.
 * show() finds the root activity, detaches any dialog already found there by its view id, then
 * builds and attaches a new one. The constructor works out the message and button text once,
 * through refreshText. Visibility also marks whether the view is attached: attach adds it only
 * while GONE and detach removes it only while VISIBLE. Clicks and outside touches detach first,
 * then report to the Callback, and topUpAmount decides which callback runs.
 */
package cn.obvalia.talk.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.ui.UiUtils;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;

public class AskQuestionDialog extends FrameLayout implements View.OnClickListener {
    /**
     * May be null, in which case clicks and touches only dismiss the dialog.
     */
    private Callback listener;
    private View dialogFrame;
    private ViewGroup parentContainer;
    private TextView titleView;
    private TextView messageView;

    private float price;
    /**
     * Set by refreshText; a positive value means the balance fell short, and it turns confirm into
     * onTopUp and cancel into onCancel.
     */
    private double topUpAmount = 0.0f;

    /**
     * When true, a touch outside the dialog frame dismisses it and reports the same result as the
     * cancel button.
     */
    private boolean cancelOnTouchOutside = true;

    /**
     * onTopUp receives the shortfall, onCancel is used only in top-up mode, and onConfirm carries
     * true for confirm or false for cancel in purchase mode.
     */
    public interface Callback {
        void onTopUp(double amount);

        void onCancel();

        void onConfirm(boolean isSelected);
    }

    /**
     * Inflates nothing and leaves the child views and parent container unset; only the other
     * constructor prepares the dialog for attach.
     */
    public AskQuestionDialog(Context context) {
        super(context);
    }

    /**
     * show passes its message argument here as the title; a null or empty title falls back to the
     * default title string.
     */
    public AskQuestionDialog(String title, float price, Activity context, Callback listener) {
        super(context);

        this.price = price;

        LayoutInflater.from(context).inflate(R.layout.view_ask_question_dlg, this);
        // Giving the overlay this id is what lets findInActivity locate an existing dialog in the
        // root view.
        setId(R.id.view_ask_question_dlg);
        // Starting GONE lets the first attach pass its visibility check and add the view.
        setVisibility(GONE);
        // The overlay covers the whole root container and catches touches outside the frame.
        LayoutParams paramsContainer = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(paramsContainer);

        // Captured once; attach and detach add this view to and remove it from this container.
        parentContainer = findRootView(context);

        dialogFrame = findViewById(R.id.alertDlgFrame);

        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.textMessage);
        findViewById(R.id.bnConfirm).setOnClickListener(this);
        findViewById(R.id.bnCancel).setOnClickListener(this);

        this.listener = listener;

        refreshText();

        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setText(getResources().getString(R.string.alert_dlg_default_title));
        }
    }

    /**
     * Returns null when the activity has no root view or no view with the dialog's id.
     */
    private static AskQuestionDialog findInActivity(Activity context) {
        View rootView = findRootView(UiUtils.getRootActivity(context));
        return rootView == null ? null : rootView.findViewById(R.id
                .view_ask_question_dlg);
    }

    private AskQuestionDialog setConfirmText(String text) {
        TextView bn = findViewById(R.id.bnConfirm);
        bn.setText(text);
        return this;
    }

    /**
     * Returns null, after logging the activity name, when no root view is found, so callers must
     * handle a null result.
     */
    public static AskQuestionDialog show(
            String message, float price, Activity activity, Callback listener) {
        AskQuestionDialog instance = null;

        activity = UiUtils.getRootActivity(activity);

        if (UiUtils.findRootView(activity) == null) {
            Logger.error("getRootView failed: " + activity.getLocalClassName());
        } else {
            AskQuestionDialog dlg = findInActivity(activity);

            if (dlg != null) {
                dlg.detach();
            }

            instance = new AskQuestionDialog(message, price, activity, listener);
            instance.attach();
        }

        return instance;
    }

    private static ViewGroup findRootView(Activity activity) {
        return UiUtils.findRootView(activity);
    }

    /**
     * Example: price 10 and balance 3 give 10 > 3.0001, so topUpAmount is 7, the message shows the
     * balance 3 and the shortfall 7, and confirm reads "top up"; with balance 0 the shorter text
     * shows only 7. With balance 10, 10 > 10.0001 is false, so topUpAmount is 0 and the purchase
     * text is used.
     */
    private void refreshText() {
        String content;
        // Balance too low: show the shortfall and turn the confirm button into a top-up button
        if (price > ServiceLocator.getCallBus().getBalance() + 0.0001) {
            topUpAmount = price - ServiceLocator.getCallBus().getBalance();

            if (ServiceLocator.getCallBus().getBalance() <= 0.001) {
                content = getContext().getString(
                        R.string.direct_broadcasting_ask_question_confirm_text3,
                        topUpAmount);
            } else {
                content = getContext().getString(
                        R.string.direct_broadcasting_ask_question_confirm_text2,
                        ServiceLocator.getCallBus().getBalance(), topUpAmount);
            }

            setConfirmText(getContext().getString(R.string.top_up));
        } else {
            topUpAmount = 0.0f;
            // The !(price > 0.0) test also catches NaN, so a negative or NaN price is shown as 0.
            content = getContext().getString(
                    R.string.direct_broadcasting_ask_question_confirm_text, !(price > 0.0) ? 0.0 :
                    (double) price);

            setConfirmText(getContext().getString(R.string.direct_broadcasting_buy_confirm_btn));
        }

        messageView.setText(content);
    }

    /**
     * The constructor has already set the button text, so a colour set here is applied on top of
     * it; it returns this so calls can be chained.
     */
    public AskQuestionDialog setConfirmTextColor(int resColorId) {
        TextView btn = findViewById(R.id.bnConfirm);
        btn.setTextColor(getContext().getResources().getColor(resColorId));
        return this;
    }

    public void attach() {
        if (GONE == getVisibility()) {
            setVisibility(View.VISIBLE);
            parentContainer.addView(this);
        }
    }

    /**
     * The visibility check makes repeated calls harmless, so the button handlers and the touch
     * handler can each call it without removing the view twice.
     */
    public void detach() {
        if (getVisibility() == View.VISIBLE) {
            this.setVisibility(GONE);

            de.greenrobot.event.EventBus.getDefault().unregister(this);

            parentContainer.removeView(this);
        }
    }

    /**
     * Any click that is not on the confirm button is treated as cancel. The dialog detaches before
     * the listener runs, so it is already gone from the container when a callback opens another
     * dialog.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (R.id.bnConfirm == id) {
            detach();
            if (null != listener) {
                if (topUpAmount > 0.0f) {
                    listener.onTopUp(topUpAmount);
                } else {
                    listener.onConfirm(true);
                }
            }
        } else {
            detach();
            if (null != listener) {
                if (topUpAmount > 0.0f) {
                    listener.onCancel();
                } else {
                    listener.onConfirm(false);
                }
            }
        }
    }

    /**
     * Compares raw screen coordinates with the frame's global visible rect. Returning true always
     * consumes the touch, so views under the overlay never get it, even for touches inside the
     * frame.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            Rect rect = new Rect();
            int x = (int) motionEvent.getRawX();
            int y = (int) motionEvent.getRawY();

            dialogFrame.getGlobalVisibleRect(rect);

            if (!rect.contains(x, y)) {
                if (cancelOnTouchOutside) {
                    detach();
                    if (null != listener) {
                        if (topUpAmount > 0.0f) {
                            listener.onCancel();
                        } else {
                            listener.onConfirm(false);
                        }

                    }
                }
            }
        }

        return true;
    }

    /**
     * Colours the alertDlgRoot child instead of this overlay view.
     */
    @Override
    public void setBackgroundColor(int color) {
        findViewById(R.id.alertDlgRoot).setBackgroundColor(color);
    }
}
