/*
 * Shows a single message as a full-screen overlay on the activity's root view. It replaces any
 * tips overlay already found there by its fixed id. The overlay has no buttons: it is removed by
 * dismiss or by a press outside its dialog frame, and it consumes every touch while shown.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.res.ResourceIds;
import cn.cydevex.ui.UiUtils;
import cn.cydevex.util.Logger;

public class XCTipsDlg extends FrameLayout {

    private View dialogFrame;
    private Activity activity;

    private XCTipsDlg(Activity activity, String tip) {
        super(activity);
        this.activity = activity;
        // findDialog uses this id to locate the overlay from the root view.
        setId(ResourceIds.Id.viewTipsDlg);
        inflateLayout(activity, tip);
    }

    private void attach() {
        ViewGroup rootView = UiUtils.findRootView(activity);
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.addView(this);
    }


    public static void show(Activity activity, String tip) {
        activity = UiUtils.getRootActivity(activity);

        // Logs the failure and shows nothing if the root activity has no root view.
        if(null == UiUtils.findRootView(activity)) {
            Logger.error("getRootView failed: " + activity.getLocalClassName());
            return;
        }

        XCTipsDlg dlg = findDialog(activity);
        // The previous overlay is removed so that only one message is shown at a time.
        if(dlg != null) dlg.detach();

        dlg = new XCTipsDlg(activity, tip);
        dlg.attach();
    }

    public static boolean dismiss(Activity activity) {
        XCTipsDlg dlg = findDialog(UiUtils.getRootActivity(activity));
        // Returns whether an overlay was found and removed.
        if(dlg != null) {
            dlg.detach();
            return true;
        } else {
            return false;
        }
    }

    private static XCTipsDlg findDialog(Activity activity) {
        View rootView = UiUtils.findRootView(activity);
        if(null == rootView) return null;
        View view = rootView.findViewById(ResourceIds.Id.viewTipsDlg);
        return (XCTipsDlg)view;
    }


    private void detach() {
        ViewGroup rootView = UiUtils.findRootView(activity);
        rootView.removeView(this);
    }

    private void inflateLayout(Activity activity, String tip) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(ResourceIds.Layout.view_tips_dlg, this);
        dialogFrame = findViewById(ResourceIds.Id.dlgFrame);

        TextView tvTips = findViewById(ResourceIds.Id.tvMessage);
        tvTips.setText(tip);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(MotionEvent.ACTION_DOWN == event.getAction()) {
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            Rect rect = new Rect();
            // Raw screen coordinates are tested against the frame's on-screen rectangle, so taps
            // on the message area keep the overlay open.
            dialogFrame.getGlobalVisibleRect(rect);
            if(!rect.contains(x, y)) {
                detach();
            }
        }

        // Consuming every touch keeps views beneath the overlay from reacting while it is shown.
        return true;
    }
}
