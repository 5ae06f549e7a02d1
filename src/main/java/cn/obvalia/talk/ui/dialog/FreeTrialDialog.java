package cn.obvalia.talk.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import cn.cydevex.ui.UiUtils;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.StringUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.device.ToastUtil;

/**
 * Free trial lesson offer, attached to the activity's R.id.rootView. When the account has no phone
 * number yet, the dialog asks for one; confirming needs a valid number then. The callback gets the
 * number in use (known or typed) with confirm true, or whatever was typed with confirm false when
 * the dialog is closed.
 */
public class FreeTrialDialog extends FrameLayout implements View.OnClickListener {
    private ViewGroup parentView;
    private EditText phoneInput;
    private String knownPhone;
    private FreeTrialCallback callback;

    public interface FreeTrialCallback {
        void onResult(boolean confirm, String phone);
    }

    public FreeTrialDialog(Context context) {
        super(context);
    }

    public FreeTrialDialog(Activity context, String phone, FreeTrialCallback callback) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_free_trial_dialog, this);
        setId(R.id.view_free_trial_dialog);
        setVisibility(View.GONE);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.knownPhone = phone;
        this.callback = callback;
        parentView = findRootView(context);
        phoneInput = findViewById(R.id.etPhoneNumber);
        // The number field shows only while no number is known.
        phoneInput.setVisibility(TextUtils.isEmpty(phone) ? View.VISIBLE : View.GONE);
        findViewById(R.id.bnConfirm).setOnClickListener(this);
        findViewById(R.id.imvClose).setOnClickListener(this);
    }

    public static FreeTrialDialog show(String phone, Activity activity, FreeTrialCallback callback) {
        FreeTrialDialog dialog = null;
        activity = UiUtils.getRootActivity(activity);
        if (UiUtils.findRootView(activity) != null) {
            dialog = findDialog(activity);
            if (dialog != null) {
                dialog.detach();
            }
            dialog = new FreeTrialDialog(activity, phone, callback);
            dialog.display();
        }
        return dialog;
    }

    public static boolean isShowing(Activity activity) {
        FreeTrialDialog dialog = findDialog(activity);
        return dialog != null && dialog.getVisibility() == VISIBLE;
    }

    /**
     * True while a dialog shows on this activity, i.e. when there is one to close.
     */
    public static boolean canShowDialog(Activity activity) {
        return isShowing(activity);
    }

    /**
     * Removes a showing dialog without calling its callback. Returns false when none is showing.
     */
    public static boolean dismiss(Activity activity) {
        FreeTrialDialog dialog = findDialog(activity);
        if (dialog != null && dialog.getVisibility() == VISIBLE) {
            dialog.detach();
            return true;
        }
        return false;
    }

    /**
     * Same as dismiss: used by back presses, which are consumed when a dialog was closed.
     */
    public static boolean tryShowDialog(Activity activity) {
        return dismiss(activity);
    }

    private static FreeTrialDialog findDialog(Activity activity) {
        View rootView = findRootView(UiUtils.getRootActivity(activity));
        if (rootView == null) {
            return null;
        }
        return (FreeTrialDialog) rootView.findViewById(R.id.view_free_trial_dialog);
    }

    private static ViewGroup findRootView(Activity activity) {
        return UiUtils.findRootView(activity);
    }

    public void display() {
        if (View.GONE == getVisibility()) {
            setVisibility(View.VISIBLE);
            parentView.addView(this);
        }
    }

    private void detach() {
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            DisplayUtils.hideKeyboard(phoneInput, getContext());
            parentView.removeView(this);
        }
    }

    @Override
    public void onClick(View v) {
        String typed = phoneInput.getText().toString().trim();
        if (v.getId() == R.id.bnConfirm) {
            String phone = TextUtils.isEmpty(knownPhone) ? typed : knownPhone;
            // Only a typed number is checked; a known one is taken as it is.
            if (TextUtils.isEmpty(knownPhone) && !StringUtils.isPhoneNumber(phone)) {
                ToastUtil.showToast(getContext().getString(R.string.free_trial_phone_invalid));
                return;
            }
            detach();
            if (callback != null) {
                callback.onResult(true, phone);
            }
        } else {
            detach();
            if (callback != null) {
                callback.onResult(false, typed);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
