package cn.cydevex.ui.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.res.ResourceIds;
import cn.cydevex.ui.UiUtils;
import cn.cydevex.util.Logger;

/**
 * Busy overlay (a spinning image with an optional message) added to the activity's root view. It
 * is found through a fixed view id, so each root view holds at most one, and it swallows every
 * touch while it shows.
 */
public class LoadingDialog extends FrameLayout {

    private Activity activity;
    private View hudFrame;
    private View progressImage;
    private TextView messageView;
    /**
     * Whether a press outside the frame closes the overlay.
     */
    private boolean cancelable;

    private LoadingDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        setId(ResourceIds.Id.view_progress_hub);
        LayoutInflater.from(activity).inflate(ResourceIds.Layout.view_progress_hud, this);
        hudFrame = findViewById(ResourceIds.Id.viewProgressHub);
        progressImage = findViewById(ResourceIds.Id.imageProgress);
        messageView = findViewById(ResourceIds.Id.textProgress);
    }

    public static void show(Activity activity) {
        show(activity, null, false);
    }

    public static void show(Activity activity, boolean cancelable) {
        show(activity, null, cancelable);
    }

    public static void show(Activity activity, String message) {
        show(activity, message, false);
    }

    private static void show(Activity activity, String message, boolean cancelable) {
        activity = UiUtils.getRootActivity(activity);
        if (null == UiUtils.findRootView(activity)) {
            Logger.error("getRootView failed: " + activity.getLocalClassName());
            return;
        }
        // A dialog already showing is kept and only takes the new message, so repeated calls (for
        // example a progress count) update it in place.
        LoadingDialog dlg = findDialog(activity);
        if (dlg == null) {
            dlg = new LoadingDialog(activity);
            dlg.attach();
        }
        dlg.cancelable = cancelable;
        dlg.setMessage(message);
    }

    /**
     * Returns whether a dialog was showing and is now removed.
     */
    public static boolean dismiss(Activity activity) {
        if (activity == null) return false;
        LoadingDialog dlg = findDialog(UiUtils.getRootActivity(activity));
        if (dlg != null) {
            dlg.detach();
            return true;
        }
        return false;
    }

    public static boolean isShowing(Activity activity) {
        return activity != null && findDialog(UiUtils.getRootActivity(activity)) != null;
    }

    /**
     * For back presses: closes a showing dialog and returns true, so the caller stops there;
     * returns false when none shows.
     */
    public static boolean cancelIfShowing(Activity activity) {
        return dismiss(activity);
    }

    private static LoadingDialog findDialog(Activity activity) {
        View rootView = UiUtils.findRootView(activity);
        if (null == rootView) return null;
        View view = rootView.findViewById(ResourceIds.Id.view_progress_hub);
        return view instanceof LoadingDialog ? (LoadingDialog) view : null;
    }

    private void setMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(GONE);
        } else {
            messageView.setText(message);
            messageView.setVisibility(VISIBLE);
        }
    }

    private void attach() {
        ViewGroup rootView = UiUtils.findRootView(activity);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.addView(this);
        RotateAnimation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(1000);
        spin.setRepeatCount(Animation.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        progressImage.startAnimation(spin);
    }

    private void detach() {
        progressImage.clearAnimation();
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cancelable && MotionEvent.ACTION_DOWN == event.getAction()) {
            Rect rect = new Rect();
            hudFrame.getGlobalVisibleRect(rect);
            if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                detach();
            }
        }
        // Every touch is consumed so that views underneath get none while loading.
        return true;
    }
}
