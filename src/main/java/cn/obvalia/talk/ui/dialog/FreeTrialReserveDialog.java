/*
 * show() silently detaches any instance found under the fixed id, then builds and displays a new
 * one. Every user-driven exit goes through close(): the two buttons, the close icon, an outside
 * press, and dismissIfShowing() or handleBackPressed(). close() detaches first, then reports to
 * the listener. detach() acts only on a visible dialog, but close() calls the listener regardless.
 */
package cn.obvalia.talk.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.cydevex.ui.UiUtils;
import cn.obvalia.talk.R;

/**
 * Asks how to take a free trial lesson: start the class now, or book a time for it. Attached to
 * the activity's R.id.rootView. The listener gets (true, true) for "now", (true, false) for
 * "book a time" and (false, false) for any way of closing.
 */
public class FreeTrialReserveDialog extends FrameLayout implements View.OnClickListener {
    private ViewGroup parentView;
    /**
     * The card area; a down press outside its visible rect counts as a cancel.
     */
    private View dialogFrame;
    /**
     * May be null; close() then only detaches.
     */
    private ReserveListener listener;

    public interface ReserveListener {
        void onResult(boolean confirm, boolean willCall);
    }

    public FreeTrialReserveDialog(Context context) {
        super(context);
    }

    public FreeTrialReserveDialog(Activity context, ReserveListener listener) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_free_trial_reserve_dialog, this);
        setId(R.id.view_free_trial_reserve_dialog);
        // Starting GONE is what lets display() add the view.
        setVisibility(View.GONE);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.listener = listener;
        // Resolved once here; display() and detach() both use this container.
        parentView = findRootView(context);
        dialogFrame = findViewById(R.id.alertDlgFrame);
        findViewById(R.id.bnCallNow).setOnClickListener(this);
        findViewById(R.id.bnReserve).setOnClickListener(this);
        findViewById(R.id.imvClose).setOnClickListener(this);
    }

    public static FreeTrialReserveDialog show(Activity activity, ReserveListener listener) {
        FreeTrialReserveDialog dialog = null;
        activity = UiUtils.getRootActivity(activity);
        if (UiUtils.findRootView(activity) != null) {
            dialog = findDialog(activity);
            if (dialog != null) {
                // The replaced dialog is removed without telling its listener, unlike a back
                // press, which reports (false, false).
                dialog.detach();
            }
            dialog = new FreeTrialReserveDialog(activity, listener);
            dialog.display();
        }
        return dialog;
    }

    /**
     * Closes a showing dialog as a cancel. Returns false when none is showing.
     */
    public static boolean dismissIfShowing(Activity activity) {
        FreeTrialReserveDialog dialog = findDialog(activity);
        if (dialog != null && dialog.getVisibility() == VISIBLE) {
            dialog.close(false, false);
            return true;
        }
        return false;
    }

    public static boolean handleBackPressed(Activity activity) {
        // The back press is consumed (true) only when a showing dialog was cancelled.
        return dismissIfShowing(activity);
    }

    private static FreeTrialReserveDialog findDialog(Activity activity) {
        View rootView = findRootView(UiUtils.getRootActivity(activity));
        if (rootView == null) {
            return null;
        }
        return (FreeTrialReserveDialog) rootView.findViewById(R.id.view_free_trial_reserve_dialog);
    }

    private static ViewGroup findRootView(Activity activity) {
        return UiUtils.findRootView(activity);
    }

    public void display() {
        // The guard keeps a second call from adding the view twice, which addView would reject.
        if (View.GONE == getVisibility()) {
            setVisibility(View.VISIBLE);
            parentView.addView(this);
        }
    }

    private void detach() {
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            parentView.removeView(this);
        }
    }

    private void close(boolean confirm, boolean willCall) {
        // Detaching before notifying means a listener that calls show() again starts with no old
        // instance under the root view.
        detach();
        if (listener != null) {
            listener.onResult(confirm, willCall);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the two button ids are singled out; the close icon falls through to the cancel
        // branch.
        if (R.id.bnCallNow == id) {
            close(true, true);
        } else if (R.id.bnReserve == id) {
            close(true, false);
        } else {
            close(false, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down event is tested; for example, a press above the card gives (false, false)
        // at once.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect frame = new Rect();
            dialogFrame.getGlobalVisibleRect(frame);
            if (!frame.contains((int) event.getRawX(), (int) event.getRawY())) {
                close(false, false);
            }
        }
        // Every touch is consumed, so views behind the overlay get none.
        return true;
    }
}
