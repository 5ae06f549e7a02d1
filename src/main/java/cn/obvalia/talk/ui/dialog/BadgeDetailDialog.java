/*
 * A full-screen overlay that shows one badge's picture, title, description, received count and a
 * user avatar. show() detaches any dialog already found in the activity by its view id, then
 * attaches a new empty one, and the caller fills it with the chained setBadge and loadAvatar.
 * dismissIfShowing closes a visible instance and reports whether it did. Visibility doubles as the
 * attached state, and a touch outside the frame detaches the dialog without any callback.
 */
package cn.obvalia.talk.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.ui.UiUtils;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.badge.BadgeHolder;
import cn.obvalia.talk.ui.utils.BitmapUtils;

public class BadgeDetailDialog extends FrameLayout implements View.OnClickListener {
    private View dialogFrame;
    private ViewGroup parentContainer;
    private PictureView pictureView;
    private TextView titleView;
    private TextView descriptionView;
    private TextView countView;
    private ImageView gloriaView;
    private ImageView avatarView;

    /**
     * Leaves the child views and parent container unset; only the Activity constructor prepares
     * the dialog for attach.
     */
    public BadgeDetailDialog(Context context) {
        super(context);
    }

    public BadgeDetailDialog(Activity context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.view_badge_detail_dialog, this);
        // This id is what findInActivity and dismissIfShowing search the root view for.
        setId(R.id.view_badge_detail_dialog);
        // Starting GONE lets the first attach pass its visibility check and add the view.
        setVisibility(GONE);
        LayoutParams paramsContainer = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(paramsContainer);

        dialogFrame = findViewById(R.id.alertDlgFrame);

        parentContainer = findRootView(context);

        pictureView = findViewById(R.id.pvImage);
        titleView = findViewById(R.id.tvTitle);
        descriptionView = findViewById(R.id.tvDescription);
        countView = findViewById(R.id.tvCount);
        gloriaView = findViewById(R.id.imvGloria);
        avatarView = findViewById(R.id.imvAvatar);
    }

    /**
     * Returns null, without logging, when the activity has no root view.
     */
    public static BadgeDetailDialog show(Activity activity) {
        BadgeDetailDialog ret = null;
        activity = UiUtils.getRootActivity(activity);

        if (UiUtils.findRootView(activity) == null) {

        } else {
            BadgeDetailDialog dlg = findInActivity(activity);

            if (dlg != null) {
                dlg.detach();
            }

            ret = new BadgeDetailDialog(activity);
            ret.attach();
        }

        return ret;
    }

    /**
     * Returns true only when an instance was found and was visible, so it has just been detached.
     */
    public static boolean dismissIfShowing(Activity context) {
        boolean ret = false;

        BadgeDetailDialog instance = findInActivity(UiUtils.getRootActivity(context));
        if (instance != null) {
            if (instance.isShowing()) {
                instance.detach();
                ret = true;
            }
        }

        return ret;
    }

    private static BadgeDetailDialog findInActivity(Activity context) {
        View rootView = findRootView(UiUtils.getRootActivity(context));
        return rootView == null ? null : rootView.findViewById(R.id
                .view_badge_detail_dialog);
    }

    private static ViewGroup findRootView(Activity activity) {
        return UiUtils.findRootView(activity);
    }

    /**
     * A null holder leaves the views as they are. A count of 0 from getCn picks the gray picture,
     * the gray background and the text_color_50 title colour; any other count picks the normal
     * picture, background and main_yellow.
     */
    public BadgeDetailDialog setBadge(BadgeHolder badgeHolder) {
        if (null != badgeHolder) {
            Drawable drawable;
            // A badge that has not been earned yet is shown in gray
            if (badgeHolder.getCn() == 0) {
                pictureView.setData(badgeHolder.grayAvatarUri());
                drawable = DrawableUtils.getDrawable(getContext(), R.drawable
                        .bg_badge_dialog_gray);

                titleView.setTextColor(
                        getContext().getResources().getColor(R.color.text_color_50));
            } else {
                pictureView.setData(badgeHolder.avatarUri());
                drawable = DrawableUtils.getDrawable(getContext(), R.drawable
                        .bg_badge_dialog);

                titleView.setTextColor(
                        getContext().getResources().getColor(R.color.main_yellow));
            }
            // The background drawable is cast to BitmapDrawable, so both badge background
            // resources must load as bitmaps; the copy gets 4dp rounded corners.
            gloriaView.setImageBitmap(
                    BitmapUtils.roundCorners(
                            (((BitmapDrawable) drawable).getBitmap()),
                            DisplayUtils.dipToPx(4.0F, getContext())
                    )
            );

            descriptionView.setText(badgeHolder.getDesc());
            titleView.setText(badgeHolder.getTitle());
            // A received count of 0 hides the count line; otherwise it is formatted into
            // badge_gained_count.
            if (badgeHolder.getReceivedCn() == 0) {
                countView.setVisibility(GONE);
            } else {
                countView.setVisibility(VISIBLE);
                countView.setText(
                        getContext().getString(
                                R.string.badge_gained_count,
                                badgeHolder.getReceivedCn()));
            }

        }
        return this;
    }

    /**
     * Passes the URL and the avatar view to the service locator's push service, with
     * default_avatar as the fallback image.
     */
    public BadgeDetailDialog loadAvatar(String avatarUrl) {
        ServiceLocator.getPushService().displayWithDefault(avatarUrl, avatarView, R.drawable.default_avatar);
        return this;
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void attach() {
        if (GONE == getVisibility()) {
            setVisibility(View.VISIBLE);
            parentContainer.addView(this);
        }
    }

    /**
     * Only removes the view while it is VISIBLE, so a second call does nothing.
     */
    public void detach() {
        if (getVisibility() == View.VISIBLE) {
            this.setVisibility(GONE);

            parentContainer.removeView(this);
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Raw screen coordinates are checked against the frame's global visible rect. Returning true
     * consumes every touch, so views under the overlay never receive one.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            Rect rect = new Rect();
            int x = (int) motionEvent.getRawX();
            int y = (int) motionEvent.getRawY();

            dialogFrame.getGlobalVisibleRect(rect);

            if (!rect.contains(x, y)) {
                detach();
            }
        }

        return true;
    }


}
