/*
 * Shows a confirm/cancel overlay with an image, inserted into the root activity's view hierarchy
 * in place of a window dialog. show() replaces any instance already attached under the same id,
 * and the setters return this so callers can chain them after show(). Each closing path removes
 * the view and then reports to the listener: a button click, an outside touch while cancelable, or
 * dismissActive. Only the confirm button reports true.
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
import android.widget.TextView;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.ui.UiUtils;
import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.R;

public class WritingFormAlertDialog extends FrameLayout implements View.OnClickListener {
    private ViewGroup parentView;
    private View dialogFrame;
    /**
     * Defaults to true, so outside touches cancel the dialog unless a caller turns this off.
     */
    private boolean cancelable = true;
    private PictureView pictureView;
    private ConfirmListener listener;

    public WritingFormAlertDialog(Context context) {
        super(context);
    }

    public WritingFormAlertDialog(Activity context, ConfirmListener listener) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_miss_helper_dialog, this);
        setId(R.id.view_miss_helper_dialog);
        setVisibility(View.GONE);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        parentView = findRootView(context);
        dialogFrame = findViewById(R.id.alertDlgFrame);
        pictureView = findViewById(R.id.pvImage);
        findViewById(R.id.bnConfirm).setOnClickListener(this);
        findViewById(R.id.bnCancel).setOnClickListener(this);
        this.listener = listener;
    }

    public static WritingFormAlertDialog show(Activity context, ConfirmListener listener) {
        WritingFormAlertDialog dialog = null;
        context = UiUtils.getRootActivity(context);
        if (UiUtils.findRootView(context) != null) {
            dialog = findDialog(context);
            if (dialog != null) {
                dialog.dismiss();
            }
            dialog = new WritingFormAlertDialog(context, listener);
            dialog.display();
        }
        return dialog;
    }

    /**
     * Returns true only when a showing instance was found and closed, reporting a cancel to its
     * listener; false means no visible dialog was attached.
     */
    public static boolean dismissActive(Activity activity) {
        WritingFormAlertDialog dialog = WritingFormAlertDialog.findDialog(UiUtils.getRootActivity(activity));
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            if (null != dialog.listener) {
                dialog.listener.onResult(false);
            }
            return true;
        }
        return false;
    }

    private static WritingFormAlertDialog findDialog(Activity context) {
        View rootView = findRootView(UiUtils.getRootActivity(context));
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(R.id.view_miss_helper_dialog);
    }

    private static ViewGroup findRootView(Activity context) {
        return UiUtils.findRootView(context);
    }

    /**
     * colorRes is a color resource id, not a color value.
     */
    public WritingFormAlertDialog setConfirmTextColor(int colorRes) {
        ((TextView) findViewById(R.id.bnConfirm)).setTextColor(getContext().getResources().getColor(colorRes));
        return this;
    }

    public WritingFormAlertDialog setConfirmText(String text) {
        ((TextView) findViewById(R.id.bnConfirm)).setText(text);
        return this;
    }

    /**
     * Affects only outside touches; the buttons and dismissActive still close the dialog.
     */
    public WritingFormAlertDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public WritingFormAlertDialog setCancelText(String text) {
        ((TextView) findViewById(R.id.bnCancel)).setText(text);
        return this;
    }

    public void display() {
        if (View.GONE == getVisibility()) {
            setVisibility(View.VISIBLE);
            // Mirrors the same GONE guard as dismiss(), so repeated calls attach the view only
            // once.
            parentView.addView(this);
        }
    }

    public void dismiss() {
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            parentView.removeView(WritingFormAlertDialog.this);
        }
    }

    @Override
    public void onClick(View v) {
        // Dismisses before calling the listener, so the callback sees the dialog already removed;
        // any click other than bnConfirm, such as bnCancel, reports false.
        dismiss();
        if (null != listener) {
            listener.onResult(v.getId() == R.id.bnConfirm);
        }
    }

    // Touching outside the dialog frame cancels the dialog when it is cancelable.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect frame = new Rect();
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            dialogFrame.getGlobalVisibleRect(frame);
            // An outside press cancels only when cancelable is true; otherwise it is swallowed and
            // the dialog stays.
            if (!frame.contains(x, y) && cancelable) {
                dismiss();
                if (null != listener) {
                    listener.onResult(false);
                }
            }
        }
        return true;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Colours the inner alertDlgRoot view rather than this layout itself.
        View v = findViewById(R.id.alertDlgRoot);
        v.setBackgroundColor(color);
    }

    public void setImageResource(int id) {
        pictureView.setImageResource(id);
    }

    /**
     * Hands the bitmap task to the PictureView, which takes care of loading the image.
     */
    public void setPictureImage(BitmapTask bitmapTask) {
        pictureView.setData(bitmapTask);
    }

    public interface ConfirmListener {
        void onResult(boolean confirmed);
    }
}
