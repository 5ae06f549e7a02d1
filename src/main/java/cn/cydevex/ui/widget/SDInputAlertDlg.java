/*
 * Shows a text-input alert as a full-screen overlay view added to the activity's root view group,
 * not as a separate window. The static show methods resolve the root activity and remove any
 * overlay already found by its fixed view id. They then build a new overlay and attach it. dismiss
 * and the click and touch handlers detach it and report to the listener. Visibility doubles as the
 * attached flag: attach acts only when the view is GONE and detach only when it is VISIBLE, so a
 * repeated call does nothing.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.res.ResourceIds;
import cn.cydevex.ui.UiUtils;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;

public class SDInputAlertDlg extends FrameLayout implements View.OnClickListener {
    public static interface InputResultListener {
        public void onInputResult(boolean confirm, String text);
    }

    /**
     * Receives the outcome. confirm is true only for the confirm button, and text is null when the
     * overlay is cancelled by dismiss or by an outside touch.
     */
    private InputResultListener resultListener;

    private ViewGroup rootView;
    private View dialogFrame;

    private TextView titleView;
    private EditText inputView;

    /**
     * Nothing in this class changes it, so outside touches and dismiss always cancel.
     */
    private boolean cancelable = true;

    public SDInputAlertDlg(int layoutRes, String title, String initialText, Activity activity, InputResultListener listener) {
        super(activity);

        // A layoutRes of zero or less falls back to the default layout. A custom layout must
        // contain the alertDlgFrame, title, etInput, bnConfirm and bnCancel ids looked up below.
        LayoutInflater.from(activity).inflate(layoutRes > 0 ? layoutRes : ResourceIds.Layout.view_input_alert_dlg, this);
        // findDialog later locates the overlay from the activity's root view through this fixed
        // id.
        setId(ResourceIds.Id.view_input_alert_dlg);
        // Starts GONE so that the first attach call, which checks for GONE, adds the view to the
        // root.
        setVisibility(View.GONE);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Kept because attach and detach add and remove this view on that group.
        rootView = getRootView(activity);

        dialogFrame = findViewById(ResourceIds.Id.alertDlgFrame);

        titleView = findViewById(ResourceIds.Id.title);
        inputView = findViewById(ResourceIds.Id.etInput);

        findViewById(ResourceIds.Id.bnConfirm).setOnClickListener(this);
        findViewById(ResourceIds.Id.bnCancel).setOnClickListener(this);

        //set values
        resultListener = listener;
        titleView.setText(title);
        inputView.setText(initialText);

    }

    public static SDInputAlertDlg showWithLayout(int layoutRes, String title, String initialText, Activity activity, InputResultListener listener) {
        activity = UiUtils.getRootActivity(activity);

        // Returns null without building anything when the activity has no root view.
        if(null == UiUtils.findRootView(activity)) {
            Logger.error("getRootView failed: " + activity.getLocalClassName());
            return null;
        }

        // Keeps at most one overlay per activity. An existing overlay is removed, without its
        // listener being told, before the new one replaces it.
        SDInputAlertDlg dlg = findDialog(activity);
        if(dlg != null) dlg.detach();

        dlg = new SDInputAlertDlg(layoutRes, title, initialText, activity, listener);
        dlg.attach();
        return dlg;
    }

    public static SDInputAlertDlg show(String title, String initialText, Activity activity, InputResultListener listener) {
        return showWithLayout(0, title, initialText, activity, listener);
    }

    public static boolean dismiss(Activity activity) {
        activity = UiUtils.getRootActivity(activity);
        SDInputAlertDlg dlg = findDialog(activity);
        // Returns true whenever a visible overlay exists, even when it is not cancelable and stays
        // on screen. The listener gets (false, null) only after an actual cancel.
        if(dlg != null && dlg.isShowing()) {
            if(dlg.cancelable) {
                dlg.detach();
                if(dlg.resultListener != null) {
                    dlg.resultListener.onInputResult(false, null);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    public static SDInputAlertDlg findDialog(Activity activity) {
        View rootView = getRootView(activity);
        if(null == rootView) return null;
        View view = rootView.findViewById(ResourceIds.Id.view_input_alert_dlg);
        return (SDInputAlertDlg)view;
    }

    private static ViewGroup getRootView(Activity activity) {
        return UiUtils.findRootView(activity);
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public void attach() {
        if(View.GONE == getVisibility()) {
            setVisibility(View.VISIBLE);
            rootView.addView(this);
            DisplayUtils.showSoftInput(inputView, getContext());
        }
    }

    public void detach() {
        if(getVisibility() == View.VISIBLE) {
            // The keyboard is hidden while the input is still attached, because the request needs
            // the input's window token.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null) imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
            setVisibility(View.GONE);
            rootView.removeView(this);
        }
    }

    @Override
    public void onClick(View v) {
        // With no listener, button clicks do nothing and the overlay stays visible.
        if(resultListener != null) {
            detach();
            // The overlay is detached first and the result reported after. The confirm flag comes
            // from the clicked button's id, and the text is trimmed, so "  abc " arrives as "abc".
            resultListener.onInputResult(v.getId() == ResourceIds.Id.bnConfirm,
                    inputView.getText().toString().trim());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Compares the press's raw screen coordinates with the dialog frame's global visible
        // rectangle. A press outside the frame cancels in the same way as dismiss.
        if(cancelable && MotionEvent.ACTION_DOWN == event.getAction()) {
            Rect rect = new Rect();
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            dialogFrame.getGlobalVisibleRect(rect);
            if (!rect.contains(x, y)) {
                detach();
                if(resultListener != null) {
                    resultListener.onInputResult(false, null);
                }
            }
        }

        // Every touch is consumed, so nothing beneath the overlay receives it.
        return true;
    }

    public void setCancelTip(String canelTip) {
        TextView cancelView = findViewById(ResourceIds.Id.bnCancel);
        cancelView.setText(canelTip);
    }

    public void setConfirmTip(String confirmTip) {
        TextView confirmView = findViewById(ResourceIds.Id.bnConfirm);
        confirmView.setText(confirmTip);
    }

    public void setHint(String hint) {
        inputView.setHint(hint);
    }

    public void setInputType(int type) {
        inputView.setInputType(type);
    }

    public void setSingleLine(boolean singleLine) {
        inputView.setSingleLine(singleLine);
    }
}
