/*
 * A full-screen overlay that previews a badge image and offers five share buttons. The constructor
 * wires the buttons and creates an image-mode ShareSheet that calls back into this dialog.
 * setShareImage sizes the preview and prepares the sheet with the picture and text. A button click
 * passes that target's code to the sheet, and onShareReturn then closes the dialog. show,
 * dismissIfShowing, attach and detach follow the same single-instance, visibility-as-attached
 * pattern as the other overlays here.
 */
package cn.obvalia.talk.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.cydevex.ui.UiUtils;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.ui.utils.BitmapUtils;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.picture.PictureContent;

public class BadgeShareDialog extends FrameLayout implements View.OnClickListener, ShareHelper
        .ShareCallback {
    private View dialogFrame;
    private ViewGroup parentContainer;
    private ImageView shareImageView;
    private ImageView qqButton;
    private ImageView sinaButton;
    private ImageView palFishButton;
    private ImageView weChatFriendButton;
    private ImageView weChatButton;
    private ShareSheet shareSheet;

    /**
     * Leaves the buttons, parent container and share sheet unset; only the Activity constructor
     * makes the dialog usable.
     */
    public BadgeShareDialog(Context context) {
        super(context);
    }

    public BadgeShareDialog(Activity context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.view_badge_share_dialog, this);
        setId(R.id.view_badge_share_dialog);
        // Starting GONE lets the first attach pass its visibility check and add the view.
        setVisibility(GONE);
        LayoutParams paramsContainer = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(paramsContainer);

        dialogFrame = findViewById(R.id.alertDlgFrame);

        parentContainer = findRootView(context);

        shareImageView = findViewById(R.id.pvImage);
        qqButton = findViewById(R.id.imvShareQQ);
        sinaButton = findViewById(R.id.imvShareSina);
        palFishButton = findViewById(R.id.imvSharePalFish);
        weChatFriendButton = findViewById(R.id.imvShareWeChatFriend);
        weChatButton = findViewById(R.id.imvShareWeChat);

        // The icon is whatever drawable resource the application's getPushType returns.
        palFishButton.setImageResource(BaseApplication.getInstance().getPushType());

        qqButton.setOnClickListener(this);
        sinaButton.setOnClickListener(this);
        palFishButton.setOnClickListener(this);
        weChatFriendButton.setOnClickListener(this);
        weChatButton.setOnClickListener(this);

        // The sheet reports back through onShareReturn, which closes this dialog.
        shareSheet = new ShareSheet(context, ShareSheet.ShareType.kImage);
        shareSheet.setShareCallback(this);
    }

    /**
     * Returns null, without logging, when the activity has no root view; otherwise any dialog
     * found by id is detached first.
     */
    public static BadgeShareDialog show(Activity activity) {
        BadgeShareDialog ret = null;
        activity = UiUtils.getRootActivity(activity);

        if (UiUtils.findRootView(activity) == null) {

        } else {
            BadgeShareDialog dlg = findInActivity(activity);

            if (dlg != null) {
                dlg.detach();
            }

            ret = new BadgeShareDialog(activity);
            ret.attach();
        }

        return ret;
    }

    /**
     * Returns true only when a visible instance was found and detached.
     */
    public static boolean dismissIfShowing(Activity context) {
        boolean ret = false;

        BadgeShareDialog instance = findInActivity(UiUtils.getRootActivity(context));
        if (instance != null) {
            if (instance.isShowing()) {
                instance.detach();
                ret = true;
            }
        }

        return ret;
    }

    private static BadgeShareDialog findInActivity(Activity context) {
        View rootView = findRootView(UiUtils.getRootActivity(context));
        return rootView == null ? null : rootView.findViewById(R.id
                .view_badge_share_dialog);
    }

    private static ViewGroup findRootView(Activity activity) {
        return UiUtils.findRootView(activity);
    }

    /**
     * A null image changes nothing, and the share sheet is then not prepared either.
     */
    public BadgeShareDialog setShareImage(Bitmap shareImage, PictureContent
            pictureContent, String shareText) {
        if (shareImage != null) {
            Bitmap bitmap = BitmapUtils.roundCorners(shareImage, DisplayUtils.dipToPx(2.0F, getContext
                    ()));

            shareImageView.setImageBitmap(bitmap);

            // Fixed preview width, height keeps the image's aspect ratio
            int width = DisplayUtils.dipToPx(290.0F, getContext());
            int height = (bitmap.getHeight() * width) / bitmap.getWidth();

            // The cast means the preview must sit inside a LinearLayout; existing params keep
            // their width and only the height is replaced.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) shareImageView
                    .getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new LinearLayout.LayoutParams(width, height);
            } else {
                layoutParams.height = height;
            }

            shareImageView.setLayoutParams(layoutParams);

            // The original image, not the rounded preview copy, is what goes to the share sheet.
            cn.obvalia.talk.ui.utils.share.ShareHelper.sharePicture(shareSheet, pictureContent, shareImage, shareText);
        }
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

    public void detach() {
        if (getVisibility() == View.VISIBLE) {
            this.setVisibility(GONE);

            parentContainer.removeView(this);
        }
    }

    /**
     * The analytics event is reported on every click, before the target is chosen; a view id that
     * matches none of the buttons sends nothing to the sheet.
     */
    @Override
    public void onClick(View v) {
        EventReporter.reportEvent(getContext(), "achievement", "徽章分享按钮点击");
        // Numbers are the share target codes expected by the share sheet
        if (v.getId() == R.id.imvShareQQ) {
            shareSheet.onEditItemSelected(5);
        } else if (v.getId() == R.id.imvShareSina) {
            shareSheet.onEditItemSelected(3);
        } else if (v.getId() == R.id.imvSharePalFish) {
            shareSheet.onEditItemSelected(7);
        } else if (v.getId() == R.id.imvShareWeChatFriend) {
            shareSheet.onEditItemSelected(2);
        } else if (v.getId() == R.id.imvShareWeChat) {
            shareSheet.onEditItemSelected(1);
        }
    }

    /**
     * Closes the dialog whether the share succeeded or failed.
     */
    @Override
    public void onShareReturn(boolean succ) {
        detach();
    }

    /**
     * A touch outside the frame's global visible rect detaches the dialog. Returning true consumes
     * every touch, so nothing under the overlay receives it.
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
