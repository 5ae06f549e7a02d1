/*
 * Lightweight alert dialog built as a full-screen FrameLayout added to the root container of the
 * outermost Activity, not as a separate window. The static show methods first detach any dialog
 * found there by its fixed id. Visibility tracks attachment: attach makes the view visible and
 * adds it, detach hides and removes it, and each checks visibility first, so repeated calls do
 * nothing. Button clicks, outside taps when cancelable, and dismissExisting all detach first and
 * then report to the ResultListener.
 */
package cn.cydevex.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.res.ResourceIds;
import cn.cydevex.ui.UiUtils;
import cn.cydevex.util.Logger;

/**
 * 轻量级对话框，以视图形式添加到Activity的根视图中。
 *
 */
public class SDAlertDlg extends FrameLayout implements View.OnClickListener {

	public static interface ResultListener {
        /**
         * 用户点击后触发，用以通知用户。注意包括“点击对话框以外的地方隐藏对话框”这一情形。
         *
         * @param confirmed 接受（OK）按钮是否被按下
         */
        void onResult(boolean confirmed);
    }

    private ImageView titleIcon;
	private TextView messageView;
	/**
	 * Captured in the constructor; attach and detach both use this container, so adding and
	 * removing always target the same parent.
	 */
	private ViewGroup parent;
	private TextView titleView;
	private LinearLayout titleLayout;
	private View dialogFrame;
	private CheckBox checkBox;
    private ResultListener listener;
	private boolean cancelable = true;
	public SDAlertDlg(Context context) {
		super(context);
	}

    public static SDAlertDlg show(CharSequence message, Activity mActivity, ResultListener listener){
        return showWithTitle(null, message, mActivity, listener);
    }

    public static SDAlertDlg showWithTitle(CharSequence title, CharSequence message, Activity mActivity, ResultListener listener){
        //if it's invoked by other activity, dialog window is placed in front of both activity.
        mActivity = UiUtils.getRootActivity(mActivity);
        // Callers get null when no root container can be found.
        if(UiUtils.findRootView(mActivity) == null){
            Logger.error("getRootView failed: " + mActivity.getLocalClassName());
            return null;
        }
        // The old dialog is removed without calling its listener.
        SDAlertDlg dlg = findDialog(mActivity);
        if(dlg != null){
            dlg.detach();
        }
        dlg = new SDAlertDlg(title, message, mActivity, listener);
        dlg.attach();
        return dlg;
    }

    /**
     * 主动隐藏对话框
     * @return 如果之前有可见的对话框则返回true, 否则false
     */
    public static boolean dismissExisting(Activity activity){
        activity = UiUtils.getRootActivity(activity);
        SDAlertDlg dlg = findDialog(activity);
        // Only a visible dialog counts; its listener hears false, as for a cancel.
        if(dlg != null && dlg.isVisibleDialog())
        {
            dlg.detach();
            if (dlg.listener != null) {
                dlg.listener.onResult(false);
            }
            return true;
        }
        return false;
    }

    public static boolean isShowing(Activity activity){
        SDAlertDlg dlg = findDialog(activity);
        return dlg != null && dlg.isVisibleDialog();
    }

    private static SDAlertDlg findDialog(Activity mActivity){
        ViewGroup parent = findRootView(UiUtils.getRootActivity(mActivity));
        if(parent == null) return null;
        return parent.findViewById(ResourceIds.Id.view_alert_dlg);
    }

    private static ViewGroup findRootView(Activity mActivity){
        return UiUtils.findRootView(mActivity);
    }


	/**
	 * Inflates the dialog layout into this view and takes its id, which is what findDialog
	 * searches for. A null or empty title falls back to the default title string.
	 */
	public SDAlertDlg(CharSequence title, CharSequence message, Activity mActivity, ResultListener listener) {
		super(mActivity);
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		inflater.inflate(ResourceIds.Layout.view_alert_dlg, this);
        setId(ResourceIds.Id.view_alert_dlg);
		// Starting as GONE is required, because attach only adds the view when it is GONE.
		setVisibility(View.GONE);
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		parent = findRootView(mActivity);

		dialogFrame = findViewById(ResourceIds.Id.alertDlgFrame);
		titleLayout = findViewById(ResourceIds.Id.vgTitle);
        titleView = findViewById(ResourceIds.Id.title);
		messageView = findViewById(ResourceIds.Id.textMessage);
		titleIcon = findViewById(ResourceIds.Id.imvTitleIcon);
		checkBox = findViewById(ResourceIds.Id.checkBox);
		checkBox.setVisibility(View.GONE);
		// The link movement method makes links in the checkbox text clickable; the checkbox itself
		// starts hidden.
		checkBox.setMovementMethod(LinkMovementMethod.getInstance()); // 挂载链接。
		findViewById(ResourceIds.Id.bnConfirm).setOnClickListener(this);
        findViewById(ResourceIds.Id.bnCancel).setOnClickListener(this);
		this.listener = listener;


        messageView.setText(message);
        if(!TextUtils.isEmpty(title)){
            titleView.setText(title);
        }else{
            titleView.setText(getResources().getString(ResourceIds.Strings.alert_dlg_default_title));
        }
	}

	public SDAlertDlg setMessageGravity(int gravity) {
		messageView.setGravity(gravity);
		return this;
	}

	public SDAlertDlg setTitleIcon(Drawable drawable) {
		if (null != drawable) {
			titleIcon.setVisibility(View.VISIBLE);
			titleIcon.setImageDrawable(drawable);
		} else {
			titleIcon.setVisibility(View.GONE);
		}
		return this;
	}

	public SDAlertDlg setConfirmText(String text) {
        TextView confirmTxt = findViewById(ResourceIds.Id.bnConfirm);
        confirmTxt.setText(text);
        return this;
	}

    /**
     * This can only hide the cancel button and divider; passing true does not show them again.
     */
    public SDAlertDlg setCancelVisible(boolean visible){
        if(!visible){
            findViewById(ResourceIds.Id.bnCancel).setVisibility(View.GONE);
            findViewById(ResourceIds.Id.viewButtonDivider).setVisibility(View.GONE);
        }
        return this;
    }

	public boolean isVisibleDialog() {
		return getVisibility() == View.VISIBLE;
	}

	public SDAlertDlg setTitleGravity(int gravity) {
		// CENTER_VERTICAL is always kept, so the caller only chooses the horizontal part.
		titleLayout.setGravity(Gravity.CENTER_VERTICAL | gravity);
		return this;
	}

	public SDAlertDlg setCancelText(String text) {
		TextView cancelTxt = findViewById(ResourceIds.Id.bnCancel);
		cancelTxt.setText(text);
		return this;
	}

	/**
	 * 设置点击对话框以外的区域时是否隐藏对话框
	 */
	public SDAlertDlg setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}

	public void attach() {
		if (View.GONE == this.getVisibility()) {
			this.setVisibility(View.VISIBLE);
			parent.addView(this);
		}
	}

	public SDAlertDlg setConfirmColor(int clrId) {
		TextView confirmTxt = findViewById(ResourceIds.Id.bnConfirm);
		// clrId is a color resource id, resolved here, not a color value.
		confirmTxt.setTextColor(getContext().getResources().getColor(clrId));
		return this;
	}

	public void detach() {
		if (View.VISIBLE == getVisibility()) {
			this.setVisibility(View.GONE);
			parent.removeView(this);
		}
	}

	public SDAlertDlg setCancelColor(int clrId) {
		TextView bnCancel = findViewById(ResourceIds.Id.bnCancel);
		bnCancel.setTextColor(getContext().getResources().getColor(clrId));
		return this;
	}

    @Override
    public void onClick(View view) {
        // Detaching first means the dialog is gone when the listener runs; only the confirm button
        // reports true.
        detach();
        if(listener != null){
            listener.onResult(view.getId() == ResourceIds.Id.bnConfirm);
        }
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
		// Taps are tested against the frame's on-screen rectangle in raw coordinates; a tap
		// outside it cancels only when cancelable is set.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Rect rect = new Rect();
			int x = (int) event.getRawX();
			int y = (int) event.getRawY();
			dialogFrame.getGlobalVisibleRect(rect);
			if (!rect.contains(x, y)) {
				if (cancelable) {
					detach();
                    if(listener != null){
                        listener.onResult(false);
                    }
				}
			}
		}
		// Consuming every touch keeps it from reaching views under the dialog, including taps
		// inside the frame and taps when not cancelable.
		return true;
	}

	@Override
	public void setBackgroundColor(int color) {
		View view = this.findViewById(ResourceIds.Id.alertDlgRoot);
		view.setBackgroundColor(color);
	}

}
