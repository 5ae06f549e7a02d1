/*
 * show() closes any showing instance with false, so its listener hears a cancel, then displays a
 * fresh dialog. The status text stays as the layout has it until setTeacher() is called on the
 * returned dialog. Only the confirm button gets a click listener, and backdrop touches are
 * consumed without closing. Inside the dialog, that button is thus the sole way out.
 * dismiss(Activity) closes from outside with false, and close() detaches before notifying.
 */
package cn.obvalia.talk.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.ui.UiUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.chat.ServicerStatus;
import cn.obvalia.talk.chat.TeacherInfo;

/**
 * Explains a teacher's status (online, busy, offline) and what it means for calling, attached to
 * the activity's R.id.rootView. The listener gets true for the "got it" button and false for
 * every other way of closing.
 */
public class ServicerStatusDialog extends FrameLayout implements View.OnClickListener {
    /**
     * Resolved once in the constructor; display() and detach() use it.
     */
    private ViewGroup parentView;
    /**
     * May be null; close() then only detaches.
     */
    private OnStatusListener listener;
    /**
     * Filled by setTeacher(); the constructor leaves it as inflated.
     */
    private TextView statusText;

    public interface OnStatusListener {
        void onResult(boolean ok);
    }

    public ServicerStatusDialog(Context context) {
        super(context);
    }

    public ServicerStatusDialog(Activity context, OnStatusListener listener) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_servicer_status_dialog, this);
        setId(R.id.view_servicer_status_dialog);
        setVisibility(View.GONE);
        // The GONE state set just before is what lets display() attach the view.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.listener = listener;
        parentView = findRootView(context);
        statusText = findViewById(R.id.tvStatus);
        findViewById(R.id.bnConfirm).setOnClickListener(this);
    }

    public static ServicerStatusDialog show(Activity activity, OnStatusListener listener) {
        ServicerStatusDialog dialog = null;
        activity = UiUtils.getRootActivity(activity);
        if (UiUtils.findRootView(activity) != null) {
            dialog = findDialog(activity);
            if (dialog != null) {
                // The old listener receives false before the new dialog is built.
                dialog.close(false);
            }
            dialog = new ServicerStatusDialog(activity, listener);
            dialog.display();
        }
        return dialog;
    }

    /**
     * Closes a showing dialog as a cancel. Returns false when none is showing.
     */
    public static boolean dismiss(Activity activity) {
        ServicerStatusDialog dialog = findDialog(activity);
        // Only a visible dialog is closed; otherwise the caller gets false and no callback fires.
        if (dialog != null && dialog.getVisibility() == VISIBLE) {
            dialog.close(false);
            return true;
        }
        return false;
    }

    private static ServicerStatusDialog findDialog(Activity activity) {
        View rootView = findRootView(UiUtils.getRootActivity(activity));
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(R.id.view_servicer_status_dialog);
    }

    private static ViewGroup findRootView(Activity activity) {
        return UiUtils.findRootView(activity);
    }

    /**
     * Shows the explanation of the teacher's current status.
     */
    public void setTeacher(TeacherInfo teacher) {
        // teacher must be non-null. Any status other than busy or offline, null included, shows
        // the online text.
        ServicerStatus status = teacher.getStatus();
        if (ServicerStatus.kBusy == status) {
            statusText.setText(getContext().getString(R.string.servicer_status_busy_desc));
        } else if (ServicerStatus.kOffline == status) {
            statusText.setText(getContext().getString(R.string.servicer_status_offline_desc));
        } else {
            statusText.setText(getContext().getString(R.string.servicer_status_online_desc));
        }
    }

    public void display() {
        // The guard keeps a repeat call from adding the view twice.
        if (View.GONE == getVisibility()) {
            setVisibility(View.VISIBLE);
            parentView.addView(this);
        }
    }

    private void detach() {
        // Guarded by visibility, so detaching twice does nothing.
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            parentView.removeView(this);
        }
    }

    private void close(boolean ok) {
        // Detaching first lets the listener show a new dialog without meeting this one.
        detach();
        if (listener != null) {
            listener.onResult(ok);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the confirm button is registered, so every click here is the "got it" result.
        close(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touches are swallowed, including those outside the card; this dialog has no
        // tap-outside close.
        return true;
    }
}
