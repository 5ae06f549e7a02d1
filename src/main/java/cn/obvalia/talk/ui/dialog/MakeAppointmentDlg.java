/*
 * show() dismisses any instance found under the fixed id and displays a new one, built on the
 * shared alert layout with its title area hidden. The setters return this, so callers chain them
 * on show()'s non-null result after the view is attached. A button click or an outside press
 * dismisses first, then reports to the listener with the checkbox state read at that moment.
 * dismiss() alone, which show() also uses for the old instance, never calls the listener.
 */
package cn.obvalia.talk.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.ui.UiUtils;
import cn.obvalia.talk.R;

/**
 * Confirm/cancel overlay for booking or cancelling a lesson time, attached to the activity's
 * R.id.rootView. It can carry one check option (e.g. automatic booking); the listener gets the
 * button pressed and the option's state.
 */
public class MakeAppointmentDlg extends FrameLayout implements View.OnClickListener {
    private ViewGroup parentView;
    /**
     * The card area; a down press outside it cancels.
     */
    private View dialogFrame;
    /**
     * Read on every result, even while hidden.
     */
    private CheckBox checkBox;
    /**
     * May be null; results are then dropped after dismissal.
     */
    private ResultListener listener;

    public interface ResultListener {
        void onResult(boolean confirm, boolean check);
    }

    public MakeAppointmentDlg(Context context) {
        super(context);
    }

    public MakeAppointmentDlg(Activity context, CharSequence message, ResultListener listener) {
        super(context);
        // The layout is the shared alert one; the distinct id set next is what lets findDialog()
        // tell this dialog apart.
        LayoutInflater.from(context).inflate(R.layout.view_alert_dlg, this);
        setId(R.id.view_make_appointment_dlg);
        setVisibility(View.GONE);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.listener = listener;
        parentView = findRootView(context);
        dialogFrame = findViewById(R.id.alertDlgFrame);
        // A hidden box still reports its checked value: the layout default, or what
        // setCheckOption() set.
        checkBox = findViewById(R.id.checkBox);
        // The title row is hidden; only the message and buttons show.
        findViewById(R.id.vgTitle).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.textMessage)).setText(message);
        findViewById(R.id.bnConfirm).setOnClickListener(this);
        findViewById(R.id.bnCancel).setOnClickListener(this);
    }

    public static MakeAppointmentDlg show(CharSequence message, Activity activity, ResultListener listener) {
        MakeAppointmentDlg dialog = null;
        activity = UiUtils.getRootActivity(activity);
        if (UiUtils.findRootView(activity) != null) {
            dialog = findDialog(activity);
            if (dialog != null) {
                // The replaced dialog leaves without calling its listener.
                dialog.dismiss();
            }
            dialog = new MakeAppointmentDlg(activity, message, listener);
            dialog.display();
        }
        return dialog;
    }

    private static MakeAppointmentDlg findDialog(Activity activity) {
        View rootView = findRootView(UiUtils.getRootActivity(activity));
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(R.id.view_make_appointment_dlg);
    }

    private static ViewGroup findRootView(Activity activity) {
        return UiUtils.findRootView(activity);
    }

    /**
     * colorRes is a color resource id, not a color value.
     */
    public MakeAppointmentDlg setConfirmColor(int colorRes) {
        ((TextView) findViewById(R.id.bnConfirm)).setTextColor(getResources().getColor(colorRes));
        // Returns this so color and option setters can be chained.
        return this;
    }

    /**
     * colorRes is a color resource id, not a color value.
     */
    public MakeAppointmentDlg setCancelColor(int colorRes) {
        ((TextView) findViewById(R.id.bnCancel)).setTextColor(getResources().getColor(colorRes));
        return this;
    }

    /**
     * Shows (visible true) or hides the check option, with its text and initial state.
     */
    public MakeAppointmentDlg setCheckOption(boolean checked, boolean visible, String text) {
        // The state is set even when the box is hidden, and that state still reaches the listener.
        checkBox.setChecked(checked);
        checkBox.setText(text);
        checkBox.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public void display() {
        // The guard keeps a second display() from adding the view twice.
        if (View.GONE == getVisibility()) {
            setVisibility(View.VISIBLE);
            parentView.addView(this);
        }
    }

    public void dismiss() {
        // Visibility guards teardown, so repeated calls do nothing.
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            parentView.removeView(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The dialog is gone before the listener runs, so the listener may show a new one.
        dismiss();
        if (listener != null) {
            // Any click other than confirm counts as cancel; e.g. cancel with the box ticked gives
            // (false, true).
            listener.onResult(v.getId() == R.id.bnConfirm, checkBox.isChecked());
        }
    }

    // An outside touch cancels, keeping the option's state.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down presses are tested against the card's visible rect.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Rect frame = new Rect();
            dialogFrame.getGlobalVisibleRect(frame);
            if (!frame.contains((int) event.getRawX(), (int) event.getRawY())) {
                dismiss();
                if (listener != null) {
                    listener.onResult(false, checkBox.isChecked());
                }
            }
        }
        // Every touch is consumed, inside or outside the card.
        return true;
    }
}
