/*
 * show() finds the root activity, removes a dialog already attached under R.id.view_coupon_dialog
 * and attaches a new one. Visibility serves as the attached flag: display() adds the view only
 * when it is GONE, dismiss() removes it only when it is VISIBLE. Both the button and a touch
 * outside the frame lead to close(), which detaches first and then reports the stored success
 * flag.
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
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.ui.UiUtils;
import cn.obvalia.talk.R;

/**
 * Result overlay of a coupon exchange, attached to the activity's R.id.rootView. It shows a title,
 * an optional description and one close button; the listener hears whether the exchange
 * succeeded, so a success can make the caller reload its coupons.
 */
public class CouponDialog extends FrameLayout implements View.OnClickListener {
    /**
     * The activity's root view, looked up once in the constructor; display() and dismiss() add to
     * and remove from it.
     */
    private ViewGroup parentView;
    /**
     * Its on-screen bounds decide whether a touch counts as outside.
     */
    private View dialogFrame;
    /**
     * Handed to the listener as forceRefresh when the dialog closes.
     */
    private boolean success;
    private OnCloseListener listener;

    public interface OnCloseListener {
        void onClose(boolean forceRefresh);
    }

    public CouponDialog(Context context) {
        super(context);
    }

    public CouponDialog(Activity context, String title, String desc, boolean success, OnCloseListener listener) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_coupon_dialog, this);
        // findDialog looks a shown dialog up by this id.
        setId(R.id.view_coupon_dialog);
        // display() attaches the view only while it is GONE.
        setVisibility(View.GONE);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.success = success;
        this.listener = listener;
        parentView = findRootView(context);
        dialogFrame = findViewById(R.id.alertDlgFrame);
        ((ImageView) findViewById(R.id.imvIcon)).setSelected(success);
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        TextView descView = findViewById(R.id.tvDesc);
        // An empty description hides its row.
        if (TextUtils.isEmpty(desc)) {
            descView.setVisibility(View.GONE);
        } else {
            descView.setText(desc);
        }
        findViewById(R.id.bnConfirm).setOnClickListener(this);
    }

    /**
     * Returns null and shows nothing when the activity has no root view.
     */
    public static CouponDialog show(String title, String desc, Activity activity, boolean success,
                                    OnCloseListener listener) {
        CouponDialog dialog = null;
        activity = UiUtils.getRootActivity(activity);
        if (UiUtils.findRootView(activity) != null) {
            // A dialog that is still attached is removed first, so at most one of these stays in
            // the root view.
            dialog = findDialog(activity);
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = new CouponDialog(activity, title, desc, success, listener);
            dialog.display();
        }
        return dialog;
    }

    private static CouponDialog findDialog(Activity activity) {
        View rootView = findRootView(UiUtils.getRootActivity(activity));
        if (rootView == null) {
            return null;
        }
        return (CouponDialog) rootView.findViewById(R.id.view_coupon_dialog);
    }

    private static ViewGroup findRootView(Activity activity) {
        return UiUtils.findRootView(activity);
    }

    /**
     * The GONE check keeps the view from being added to the parent a second time.
     */
    public void display() {
        if (View.GONE == getVisibility()) {
            setVisibility(View.VISIBLE);
            parentView.addView(this);
        }
    }

    /**
     * Does nothing when the dialog is not showing, so a second call is harmless.
     */
    public void dismiss() {
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            parentView.removeView(this);
        }
    }

    /**
     * The dialog is removed before the listener runs; a null listener is allowed.
     */
    private void close() {
        dismiss();
        if (listener != null) {
            listener.onClose(success);
        }
    }

    @Override
    public void onClick(View v) {
        close();
    }

    // Touching outside the frame closes the dialog the same way as the button.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the press is checked, but true is returned for every event, so nothing beneath the
        // overlay receives touches.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect frame = new Rect();
            dialogFrame.getGlobalVisibleRect(frame);
            // Raw coordinates are screen coordinates, the same space as getGlobalVisibleRect.
            if (!frame.contains((int) event.getRawX(), (int) event.getRawY())) {
                close();
            }
        }
        return true;
    }
}
