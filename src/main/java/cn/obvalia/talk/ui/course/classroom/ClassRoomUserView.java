/*
 * Shows one class member as a tile: avatar, an optional video view layered over it, name, star
 * count and indicators for offline, audio, paint and pen colour. updateVisibility recomputes
 * visibilities from the member's tutor role, whether it is the HTTP client's own user, the online
 * and showVideo flags, and whether the app is the servicer app. create inflates the layout, whose
 * onFinishInflate binds the children, then inserts the video view. setUser must come before
 * setOnLine, setShowVideo, setAudioClosed and setPaintClosed, which read user.isTutor() without a
 * null check. moveVideoToFloat detaches the video and passes it to a VideoFloatListener.
 */
package cn.obvalia.talk.ui.course.classroom;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.utils.StarAnimationHelper;

/**
 * 课堂用户view
 */
public class ClassRoomUserView extends FrameLayout implements View.OnClickListener {

    private ImageView avatarView;
    /**
     * The inserted video view; null when none was given or after moveVideoToFloat has handed it
     * off.
     */
    private View videoView;
    private TextView userNameView;
    private TextView starCountView;
    private TextView centerTipView;

    private View offlineMask;

    private GroupMember user;
    private boolean showVideo;
    private boolean online;

    private ImageView audioCloseView;
    private ImageView paintCloseView;
    private ImageView colorCornerView;
    private ImageView videoSwitch;
    private ImageView cameraSwitch;

    /**
     * 播放动画用
     */
    private ImageView starView;
    private View starLayout;
    /**
     * Holds the number last shown by setStarCount.
     */
    private int starCount;
    private VideoFloatListener videoFloatListener;

    /**
     * 计算{@link Point}
     */
    private int topOffset = 0;
    /**
     * Both offsets are filled in initViews and subtracted from the on-screen center in
     * moveVideoToFloat.
     */
    private int sideOffset = 0;

    public ClassRoomUserView(Context context) {
        this(context, null);
    }

    public ClassRoomUserView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClassRoomUserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ClassRoomUserView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * 创建classRoomUserView
     */
    public static ClassRoomUserView create(Context context, ViewGroup parent, View videoView) {
        // Inflating with the parent but attachToRoot false applies the parent's layout params
        // without adding the tile; the layout root must be a ClassRoomUserView for the cast to
        // succeed.
        ClassRoomUserView userView = (ClassRoomUserView) LayoutInflater.from(context)
                .inflate(AppResources.LayoutResources.view_course_class_room_user, parent, false);
        userView.setUpVideoView(videoView);
        return userView;
    }

    private void initViews() {
        // topOffset is 48 dp minus the status bar height, e.g. at 3x density with a 72 px status
        // bar: 144 − 72 = 72 px; sideOffset is 10 dp.
        topOffset = DisplayUtils.dp(48.0f, getContext()) - DisplayUtils.getStatusBarHeight(getContext());
        sideOffset = DisplayUtils.dp(10.0f, getContext());
        avatarView = findViewById(AppResources.IdResources.imvAvatar);
        userNameView = findViewById(AppResources.IdResources.tvUserName);
        centerTipView = findViewById(AppResources.IdResources.tvCenterTip);
        starCountView = findViewById(AppResources.IdResources.tvStarCount);
        offlineMask = findViewById(AppResources.IdResources.vOfflineMask);
        starLayout = findViewById(AppResources.IdResources.vgStar);
        videoSwitch = findViewById(AppResources.IdResources.imvVideoSwitch);
        cameraSwitch = findViewById(AppResources.IdResources.imvCameraSwitch);
        audioCloseView = findViewById(AppResources.IdResources.imvAudioClose);
        paintCloseView = findViewById(AppResources.IdResources.imvPaintClose);
        colorCornerView = findViewById(AppResources.IdResources.imvColorCorner);
        starView = findViewById(AppResources.IdResources.imvStar);
    }

    private void updateVisibility() {
        // isTeacher and isSelf are false when no user is set; the colour-corner line below needs a
        // user.
        boolean isTeacher = user != null && user.isTutor();
        boolean isSelf = user != null && ServiceLocator.getHttpClient().getUserId() == user.getId();
        // The center tip shows only on another user's offline tutor tile; the offline mask covers
        // any other user's offline tile; names show only on students other than oneself.
        centerTipView.setVisibility(isTeacher && !online && !isSelf ? VISIBLE : GONE);
        offlineMask.setVisibility(!online && !isSelf ? VISIBLE : GONE);
        userNameView.setVisibility(!isSelf && !isTeacher ? VISIBLE : GONE);
        if (videoView != null) {
            videoView.setVisibility(showVideo ? VISIBLE : GONE);
        }
        // The video and camera switches appear only on the tutor's own tile, the camera switch
        // only while video is shown.
        videoSwitch.setVisibility(isSelf && isTeacher ? VISIBLE : GONE);
        cameraSwitch.setVisibility(isSelf && showVideo && isTeacher ? VISIBLE : GONE);
        boolean displayColor = !user.isTutor() && online && BaseApplication.isServicerApp();
        colorCornerView.setVisibility(displayColor ? VISIBLE : GONE);
        // Outside the servicer app the divider is hidden, and the star layout gets a dark rounded
        // background and new wrap-content params on each call.
        if (!BaseApplication.isServicerApp()) {
            findViewById(AppResources.IdResources.viewDivider).setVisibility(GONE);
            starLayout.setBackgroundResource(
                    AppResources.DrawableResources.bg_corner_rb_black_40);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            starLayout.setLayoutParams(params);
        }
    }

    /**
     * 获取star图标的位置
     */
    public Point getStarLocation(int offsetX, int offsetY) {
        // x is the star icon's horizontal center and y its bottom edge, both shifted by this
        // tile's position in its parent plus the caller's offsets; e.g. star left 20, right 60,
        // tile left 100, offsetX 5 gives x = 40 + 100 + 5 = 145.
        return new Point((starView.getLeft() + starView.getRight()) / 2 + getLeft() + offsetX, starView.getBottom() + getTop() + offsetY);
    }

    /**
     * 显示star变化
     */
    public void showStarAnimation() {
        StarAnimationHelper.playStarSequence(getContext(), starView);
    }

    public boolean isSpecialUser() {
        return user != null ? user.isTutor() : false;
    }

    /**
     * 移动Video到浮窗
     */
    public void moveVideoToFloat() {
        // Tutor tiles keep their video; for others it moves only when both a listener and a video
        // view exist.
        if (user != null && user.isTutor()) {
            //老师视频不做移动
            return;
        }
        if (videoFloatListener != null && videoView != null) {
            // The view is removed and the field cleared before the callback so the tile no longer
            // holds it; the reported point is the tile's on-screen center moved left by sideOffset
            // and up by topOffset.
            View tempVideoView = videoView;
            removeView(videoView);
            videoView = null;
            int[] location = new int[2];
            getLocationOnScreen(location);
            videoFloatListener.onVideoFloat(tempVideoView, user, new Point(location[0] - sideOffset + getWidth() / 2, location[1] - topOffset + getHeight() / 2));
        }
    }

    public boolean getShowVideo() {
        return showVideo;
    }

    public int getStarCount() {
        return starCount;
    }

    public GroupMember getUser() {
        return user;
    }

    public View getVideoView() {
        return videoView;
    }

    @Override
    public void onClick(View v) {
        // Registered on the video view, so a tap on the video runs this tile's own click listener.
        performClick();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child lookups and offsets need the inflated children, so they run here rather than in a
        // constructor.
        initViews();
    }

    public void setAudioClosed(boolean close) {
        // The audio-closed icon shows only when closed, for a student, in the servicer app.
        boolean show = close && (!user.isTutor() && BaseApplication.isServicerApp());
        audioCloseView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setCameraSwitchClickListener(OnClickListener onClickListener) {
        cameraSwitch.setOnClickListener(onClickListener);
    }

    public void setOnLine(boolean online) {
        this.online = online;
        updateVisibility();
    }

    public void setOnVideoFloatListener(VideoFloatListener onVideoFloatListener) {
        this.videoFloatListener = onVideoFloatListener;
    }

    /**
     * 设置绘画状态
     */
    public void setPaintClosed(boolean paintClosed) {
        // Visible only for an online student in the servicer app; the icon still switches between
        // closed and open while hidden.
        boolean visible = !user.isTutor() && BaseApplication.isServicerApp() && online;
        this.paintCloseView.setVisibility(visible ? VISIBLE : GONE);
        if (paintClosed) {
            this.paintCloseView.setImageResource(AppResources.DrawableResources.icon_paint_closed);
        } else {
            this.paintCloseView.setImageResource(AppResources.DrawableResources.icon_paint_open);
        }
    }

    public void setPaintColor(int color) {
        Drawable drawable = getResources().getDrawable(AppResources.DrawableResources.color_corner);
        // mutate gives this tile its own drawable state so tinting leaves other users of the
        // resource unchanged; ORing 0xff000000 forces full opacity, e.g. 0x3366CC becomes
        // 0xFF3366CC.
        colorCornerView.setImageDrawable(DrawableUtils.tint(drawable.mutate(), 0xff000000 | color));
    }

    public void setShowVideo(boolean showVideo) {
        this.showVideo = showVideo;
        // The switch shows the close-camera image while video is on and the open-camera image
        // while it is off.
        videoSwitch.setImageResource(showVideo ? AppResources.DrawableResources.bg_close_camera : AppResources.DrawableResources.bg_open_camera);
        updateVisibility();
    }

    public void setStarCount(int count) {
        this.starCount = count;
        starCountView.setText(Integer.toString(starCount));
    }

    public void setUpVideoView(View videoView) {
        if (videoView != null) {
            this.videoView = videoView;
            // Inserting right after the avatar draws the video above it but beneath any later
            // children; if the avatar is not a direct child, indexOfChild gives -1 and the video
            // goes first.
            int pos = indexOfChild(avatarView);
            FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            videoView.setOnClickListener(this);
            addView(videoView, pos + 1, params);
        }
    }

    public void setUser(GroupMember user) {
        this.user = user;
        ServiceLocator.getPushService().display(user.getAvatar(), avatarView);
        // Only students get their name text set and the star layout made visible; a tutor tile
        // leaves both as they were.
        if (!user.isTutor()) {
            userNameView.setText(user.getEnNameOrName());
            starLayout.setVisibility(VISIBLE);
        }
        updateVisibility();
    }

    public void setVideoSwitchClickListener(OnClickListener onClickListener) {
        videoSwitch.setOnClickListener(onClickListener);
    }

    /**
     * Receives the detached video view, its user and the center point computed in
     * moveVideoToFloat.
     */
    public interface VideoFloatListener {
        void onVideoFloat(View videoView, GroupMember user, Point center);
    }
}
