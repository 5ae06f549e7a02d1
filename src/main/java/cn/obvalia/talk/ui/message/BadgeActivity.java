/*
 * Shows queued badges one at a time as a dialog-styled screen. Each badge is taken from
 * BadgeManager with popBadge; closing, pressing back or touching outside the dialog frame pops the
 * next one and redraws, and the screen closes only when the queue is empty. The look depends on
 * whether the badge's count is zero: a gray image and background with muted title text, or the
 * normal image and background with a yellow title. The logged-in user's avatar is shown beside the
 * badge.
 */
package cn.obvalia.talk.ui.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.badge.BadgeHolder;
import cn.obvalia.talk.chat.message.BadgeManager;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.BitmapUtils;

public class BadgeActivity extends BaseActivity {

    private PictureView pictureView;
    private TextView titleView;
    private TextView countView;
    private TextView descriptionView;
    private ImageView gloriaView;
    private ImageView avatarView;
    private View dialogFrame;

    private BadgeHolder badge;

    public static void start(Context context) {
        context.startActivity(new Intent(context, BadgeActivity.class));
    }

    private void loadAvatar(String url) {
        ServiceLocator.getPushService().displayWithDefault(url, avatarView, AppResources.ImageResources.default_avatar);
    }

    /**
     * Uses the same disappear animation for both entering and leaving, replacing the default
     * screen transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(AppResources.AnimResources.disappear, AppResources.AnimResources.disappear);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_new_badge;
    }

    @Override
    protected void getViews() {
        dialogFrame = findViewById(AppResources.IdResources.alertDlgFrame);
        pictureView = findViewById(AppResources.IdResources.pvImage);
        titleView = findViewById(AppResources.IdResources.tvTitle);
        countView = findViewById(AppResources.IdResources.tvCount);
        descriptionView = findViewById(AppResources.IdResources.tvDescription);
        gloriaView = findViewById(AppResources.IdResources.imvGloria);
        avatarView = findViewById(AppResources.IdResources.imvAvatar);

        // The close button goes through onBackPressed, so it advances to the next badge instead of
        // always closing.
        findViewById(AppResources.IdResources.imvClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Takes the first badge from the queue; it reports false when the queue is empty.
     */
    @Override
    protected boolean initData() {
         badge = BadgeManager.getInstance().popBadge();
        return badge != null;
    }

    /**
     * Redraws every field from the current badge, so it can be called again for each badge popped
     * later.
     */
    @Override
    protected void initViews() {
        Drawable drawable;
        if (badge.getCn() == 0) {
            pictureView.setData(badge.grayAvatarUri());
            drawable = DrawableUtils.getDrawable(this, AppResources.ImageResources.bg_badge_dialog_gray);
            titleView.setTextColor(getResources().getColor(AppResources.ColorResources.text_color_50));
        } else {
            pictureView.setData(badge.avatarUri());
            drawable = DrawableUtils.getDrawable(this, AppResources.ImageResources.bg_badge_dialog);
            titleView.setTextColor(getResources().getColor(AppResources.ColorResources.main_yellow));
        }

        // The background must be a BitmapDrawable for this cast; its bitmap gets corners rounded
        // by 4dp.
        gloriaView.setImageBitmap(BitmapUtils.roundCorners(((BitmapDrawable) drawable).getBitmap(), DisplayUtils.dipToPx(4, this)));
        descriptionView.setText(badge.getDesc());
        titleView.setText(badge.getTitle());
        // The received count line is hidden when the count is zero and shown with the count
        // otherwise.
        if (badge.getReceivedCn() == 0) {
            countView.setVisibility(View.GONE);
        } else {
            countView.setVisibility(View.VISIBLE);
            countView.setText(getString(AppResources.StringRes.badge_gained_count, badge.getReceivedCn()));
        }

        loadAvatar(ServiceLocator.getHttpClient().getAvatarUrl());
    }

    @Override
    public void onBackPressed() {
        // Each back action consumes one badge from the queue; only when none remain does the
        // default back handling close the screen.
        badge = BadgeManager.getInstance().popBadge();
        if (badge == null) {
            super.onBackPressed();
        } else {
            initViews();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this precedes
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final Rect rect = new Rect();
            final int x = (int) event.getRawX();
            final int y = (int) event.getRawY();

            // a touch outside the dialog frame dismisses the current badge
            dialogFrame.getGlobalVisibleRect(rect);
            if (!rect.contains(x, y)) {
                onBackPressed();
            }
        }
        // Returns true for all touch events so the screen consumes them.
        return true;
    }
}
