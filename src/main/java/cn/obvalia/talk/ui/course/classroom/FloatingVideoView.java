/*
 * Hosts a video view taken from elsewhere in a small box with the member's avatar and name, and
 * hands it back on close. setVideo attaches the view and shows the box. closeVideo hides the box,
 * detaches the view and passes it with the user's id to the close listener, so setVideo must have
 * run first. The close button and the video container each follow a flag whose setter refreshes
 * visibility at once. notifyVideoMoved reports the box's center for its user.
 */
package cn.obvalia.talk.ui.course.classroom;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;

public class FloatingVideoView extends FrameLayout {

    private FrameLayout videoContainer;
    private ImageView closeButton;
    private ImageView avatarView;
    private TextView userNameView;

    private View videoView;
    private GroupMember user;

    /**
     * The video container starts visible; the close button stays hidden until
     * setShowCloseButton(true).
     */
    private boolean videoOn = true;
    private boolean showCloseButton = false;

    private CloseFloatingVideoListener closeListener;

    private FloatingVideoMoveListener moveListener;

    public FloatingVideoView(Context context) {
        this(context, null);
    }

    public FloatingVideoView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public FloatingVideoView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // Children are inflated first because the close-button update and its click listener use
        // the views found here.
        inflateViews(context);
        updateCloseButton();
        setupListeners();
    }

    private void inflateViews(Context context) {
        LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_course_class_room_floating_view, this);
        videoContainer = findViewById(AppResources.IdResources.videoContainer);
        closeButton = findViewById(AppResources.IdResources.imvDelete);
        avatarView = findViewById(AppResources.IdResources.imvAvatar);
        userNameView = findViewById(AppResources.IdResources.tvUserName);
    }

    private void updateCloseButton() {
        if (closeButton != null) {
            if (showCloseButton) {
                closeButton.setVisibility(VISIBLE);
            } else {
                closeButton.setVisibility(GONE);
            }
        }
    }

    private void setupListeners() {
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeVideo();
            }
        });
    }

    private void updateVideoVisibility() {
        if (videoContainer != null) {
            if (videoOn) {
                videoContainer.setVisibility(VISIBLE);
            } else {
                videoContainer.setVisibility(GONE);
            }
        }
    }

    public void closeVideo() {
        // The reference is kept before the field is cleared so the listener still receives the
        // detached view.
        View tmpVideoView = videoView;
        setVisibility(GONE);
        videoContainer.removeView(videoView);
        videoView = null;
        if (closeListener != null) {
            closeListener.onClose(this, tmpVideoView, user.getId());
        }
    }

    public void setVideo(View videoView, GroupMember user) {
        // A null video view is ignored, leaving visibility and the current user unchanged.
        if (videoView != null) {
            setVisibility(VISIBLE);
            this.videoView = videoView;
            this.user = user;
            // The video is stretched to fill the container, whatever layout params it had before.
            videoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            userNameView.setText(user.getEnNameOrName());
            ServiceLocator.getPushService().displayWithDefault(user.getAvatar(), avatarView, AppResources.MipmapResources.default_avatar);
            videoContainer.addView(videoView);
            updateVideoVisibility();
        }
    }

    public boolean isSpecialUser() {
        return user != null ? user.isTutor() : false;
    }

    public void notifyVideoMoved() {
        if (moveListener != null) {
            // The center is in the parent's coordinates, e.g. left 100 and width 200 give x = 200;
            // a user must have been set.
            moveListener.onMove(user.getId(), new Point(getLeft() + getWidth() / 2, getTop() + getHeight() / 2));
        }
    }

    public View getVideoView() {
        return videoView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Reapplies the videoOn flag after inflation from XML.
        updateVideoVisibility();
    }

    public void setOnCloseFloatingVideo(CloseFloatingVideoListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setOnFloatingVideoMove(FloatingVideoMoveListener moveListener) {
        this.moveListener = moveListener;
    }

    public void setShowCloseButton(boolean showCloseButton) {
        this.showCloseButton = showCloseButton;
        updateCloseButton();
    }

    public void setVideoOn(boolean videoOn) {
        this.videoOn = videoOn;
        updateVideoVisibility();
    }

    public interface FloatingVideoMoveListener {
        void onMove(long userId, Point point);
    }

    public interface CloseFloatingVideoListener {
        /**
         * smallVideoView is the floating box itself, videoView the detached video, and uid its
         * user's id.
         */
        void onClose(View smallVideoView, View videoView, long uid);
    }


}
