package cn.obvalia.talk.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.ui.UiUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.model.coupon.Coupon;
import cn.obvalia.talk.model.coupon.CouponManager;

import java.util.ArrayList;

/**
 * Overlay announcing newly gained coupons, attached to the activity's R.id.rootView. Showing it
 * takes the pending coupons from CouponManager, so each coupon is announced once. The listener
 * gets true for the "view" button and false for every other way of closing.
 */
public class CouponGainDialog extends FrameLayout implements View.OnClickListener {
    private ViewGroup parentView;
    private ResultListener listener;

    public interface ResultListener {
        void onResult(boolean goto_);
    }

    public CouponGainDialog(Context context) {
        super(context);
    }

    public CouponGainDialog(Activity context, ResultListener listener) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_coupon_gain_dialog, this);
        setId(R.id.view_coupon_gain_dialog);
        setVisibility(View.GONE);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.listener = listener;
        parentView = findRootView(context);
        bindCoupons(CouponManager.getInstance().takeCoupons());
        findViewById(R.id.bnConfirm).setOnClickListener(this);
        findViewById(R.id.bnCancel).setOnClickListener(this);
    }

    /**
     * One text row per coupon: the amount followed by its brief.
     */
    private void bindCoupons(ArrayList<Coupon> coupons) {
        LinearLayout container = findViewById(R.id.llCoupons);
        for (Coupon coupon : coupons) {
            TextView row = new TextView(getContext());
            row.setText(coupon.getRemains() + "  " + coupon.getBrief());
            row.setPadding(0, 8, 0, 8);
            container.addView(row);
        }
    }

    public static CouponGainDialog show(Activity activity, ResultListener listener) {
        CouponGainDialog dialog = null;
        activity = UiUtils.getRootActivity(activity);
        if (UiUtils.findRootView(activity) != null) {
            dialog = findDialog(activity);
            if (dialog != null) {
                dialog.detach();
            }
            dialog = new CouponGainDialog(activity, listener);
            dialog.display();
        }
        return dialog;
    }

    /**
     * Closes a showing dialog as a "not now". Returns false when none is showing.
     */
    public static boolean dismiss(Activity activity) {
        CouponGainDialog dialog = findDialog(activity);
        if (dialog != null && dialog.getVisibility() == VISIBLE) {
            dialog.close(false);
            return true;
        }
        return false;
    }

    private static CouponGainDialog findDialog(Activity activity) {
        View rootView = findRootView(UiUtils.getRootActivity(activity));
        if (rootView == null) {
            return null;
        }
        return (CouponGainDialog) rootView.findViewById(R.id.view_coupon_gain_dialog);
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
            parentView.removeView(this);
        }
    }

    private void close(boolean goto_) {
        detach();
        if (listener != null) {
            listener.onResult(goto_);
        }
    }

    @Override
    public void onClick(View v) {
        close(v.getId() == R.id.bnConfirm);
    }

    // Touches are consumed so nothing beneath the overlay reacts while it shows.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
