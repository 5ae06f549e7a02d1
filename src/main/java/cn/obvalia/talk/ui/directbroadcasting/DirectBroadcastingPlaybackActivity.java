/*
 * Plays back a recorded broadcast lesson made of one or more video segments, and keeps a
 * whiteboard, a chat history and question cards in step with the playback time. initData reads the
 * room and lesson from the intent, creates the media player and asks the playback service for the
 * segment list. onFetchSuccess then starts segment 0, and each onPrepared starts the player and a
 * half-second progress loop. When the playback is complete, the seek bar spans the summed duration
 * of all segments; otherwise it spans only the current segment. Seek bar changes become an
 * absolute time in milliseconds that drives the history list, the whiteboard and the question
 * view, and segments advance one second after each completes.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.cydevex.image.ImageLoader;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;
import cn.cydevex.util.SafeMediaPlayer;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.broadcast.LessonList;
import cn.obvalia.talk.broadcast.QuestionInfo;
import cn.obvalia.talk.broadcast.RoomInfo;
import cn.obvalia.talk.broadcast.WhiteboardList;
import cn.obvalia.talk.playback.PlaybackInfo;
import cn.obvalia.talk.playback.PlaybackService;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.drawing.DrawPath;
import cn.obvalia.talk.drawing.DrawState;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.model.config.ShareMessage;
import cn.obvalia.talk.teacher.FollowManager;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.message.livecast.LiveCastHistoryList;
import cn.obvalia.talk.ui.message.livecast.LiveCastMessageAdapter;
import cn.obvalia.talk.ui.message.livecast.LiveCastMessageCallback;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.api.LivecastApi;
import cn.obvalia.talk.ui.utils.picture.PictureContent;
import cn.obvalia.talk.ui.utils.share.ShareHelper;
import cn.obvalia.talk.ui.utils.share.ShareItem;
import cn.obvalia.talk.ui.widget.DirectBroadcastingQuestionView;
import cn.obvalia.talk.ui.widget.SlidingMessageView;
import cn.obvalia.talk.ui.widget.SlidingView;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;
import cn.obvalia.talk.ui.widget.whiteboard.WhiteBoardImageView;

import java.util.ArrayList;

/**
 * Acts as its own listener for the media player, the chat list scroll, the seek bar, the playback
 * fetch and the history list, so all of these callbacks share the fields below.
 */
public class DirectBroadcastingPlaybackActivity extends BaseActivity
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        AbsListView.OnScrollListener, SeekBar.OnSeekBarChangeListener,
        PlaybackService.PlaybackListener, LiveCastMessageCallback {
    private ImageView backImage;
    private ImageView topMask;
    private ImageView bottomMask;
    private ImageView closeButton;
    private ImageView playPauseButton;
    private ImageView moreButton;
    private SeekBar seekBar;
    private ImageView loadingView;
    private ViewGroup videoContainer;
    private ImageView videoMask;
    private SurfaceView surfaceView;
    private TextView titleText;
    private TextView segmentStatusText;
    private TextView totalDurationText;
    private TextView currentDurationText;
    private TextView followButton;
    private ShareSheet shareSheet;
    private TextView statusText;
    /**
     * Whether the chat list is shown; the more menu reads it to decide which toggle label to
     * offer.
     */
    protected boolean commentVisible = true;
    private ViewGroup statusContainer;
    private SlidingView slidingView;
    private WhiteBoardImageView whiteBoardView;
    private DirectBroadcastingQuestionView questionView;

    private LiveCastHistoryList historyList;
    private WhiteboardList whiteboardList;
    private LiveCastMessageAdapter messageAdapter;
    protected LessonList lessonList;
    private PictureContent pictureContent;

    private RoomInfo roomInfo;
    private long lessonId;

    private PlaybackInfo playbackInfo;
    private PlaybackService playbackService;
    private SafeMediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;

    private FollowManager followManager;

    /**
     * Index of the segment being played, or -1 before the first startPlay. updateProgress sums the
     * durations of the segments before it, and playNextSegment compares it with the last index.
     */
    private int currentSegment = -1;
    /**
     * The last whiteboard state applied. It is set to null to force refreshWhiteboard to redraw,
     * as done on user seeks and on a deferred seek after prepare.
     */
    private DrawState currentDrawState;

    /**
     * True while the chat list is scrolled to its last row; only then does a progress change
     * scroll the list to the newest message.
     */
    private boolean followLatest = true;
    /**
     * Shared by the progress loop and the delayed segment starts; onDestroy removes everything
     * posted to it.
     */
    private Handler handler = new Handler();

    /**
     * Repeats every 500 ms while playing. It reads the player position, updates the time labels
     * and moves the seek bar, which calls onProgressChanged with fromUser false. It is stopped on
     * completion, at the end of playback and while the user drags the thumb.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int progress = updateProgress(0);
            seekBar.setProgress(progress);
            handler.postDelayed(this, 500);
        }
    };

    private ListView messageList;

    /**
     * Handles three cases. When paused it resumes. When playing it pauses and shows the play icon.
     * When neither paused nor playing, as after a segment completes, it starts the player again.
     */
    private void togglePlayPause() {
        if (paused) {
            Logger.debug("play");
            startPlayback();
        } else {
            if (mediaPlayer.isPlaying()) {
                Logger.debug("pause");
                mediaPlayer.pause();
                paused = true;
                playPauseButton.setImageResource(AppResources.DrawableResources.btn_play_white);
            } else {
                Logger.debug("replay");
                playPauseButton.setImageResource(AppResources.DrawableResources.btn_pause_white);
                startPlayback();
            }
        }
    }

    /**
     * Used when a dropped seek position lies in another segment. The player is reset at once, and
     * the segment is loaded one second later through startPlay. The caller sets seekOnPrepare
     * first, so that onPrepared jumps to pendingSeekSeconds.
     */
    private void scheduleSegment(final int segmentIndex) {
        paused = false;
        mediaPlayer.reset();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startPlay(segmentIndex);
            }
        }, 1000);
        // The play icon stays until onPrepared calls startPlayback, which switches it to pause.
        playPauseButton.setImageResource(AppResources.DrawableResources.btn_play_white);
    }

    private void scrollListTo(int position, int offset) {
        if (messageList != null) {
            messageList.setSelectionFromTop(position, offset);
        }
    }

    /**
     * Shows the whiteboard state in effect at an absolute time in ms. With no state, the video
     * goes full screen and the board is cleared. A state with an empty image URL also puts the
     * video full screen; otherwise the video shrinks to a corner and the image loads. The image is
     * reloaded only when its URL changes, and an equal state returns early, so frequent progress
     * ticks redraw nothing.
     */
    private void refreshWhiteboard(long time) {
        DrawState drawState = whiteboardList.findByTime(time);
        if (drawState != null) {
            if (currentDrawState == null) {
                if (TextUtils.isEmpty(drawState.getImageUrl())) {
                    layoutFullScreenVideo();
                } else {
                    layoutSmallVideo();
                    ServiceLocator.getPushService().display(drawState.getImageUrl(), whiteBoardView);
                }

            } else if (!drawState.equals(currentDrawState)) {
                // When the state differs but the image is the same, layout and image stay as they
                // are and only the view area and paths are redrawn below.
                if (!drawState.getImageUrl().equals(currentDrawState.getImageUrl())) {
                    if (TextUtils.isEmpty(drawState.getImageUrl())) {
                        layoutFullScreenVideo();
                    } else {
                        layoutSmallVideo();
                        ServiceLocator.getPushService().display(drawState.getImageUrl(), whiteBoardView);
                    }
                }
            } else {
                return;
            }

            // The paths are replaced rather than added to, so the board shows exactly the paths of
            // this state.
            whiteBoardView.resetControlInfo();
            whiteBoardView.clearDrawInfos();

            whiteBoardView.setControlInfo(drawState.getViewArea(), true);
            for (DrawPath path : drawState.getPaths()) {
                whiteBoardView.addDrawInfo(path);
            }
        } else {
            layoutFullScreenVideo();
            whiteBoardView.resetControlInfo();
            whiteBoardView.clearDrawInfos();
        }

        // Stored even when null, so the next non-null state is handled as a first state.
        currentDrawState = drawState;
    }

    /**
     * Launch helper; the extra keys must match those read in initData.
     */
    public static void start(Activity activity, RoomInfo roomInfo, long lessonId) {
        Intent intent = new Intent(activity, DirectBroadcastingPlaybackActivity.class);
        intent.putExtra("RoomInfo", roomInfo);
        intent.putExtra("lesson_id", lessonId);
        activity.startActivity(intent);
    }

    /**
     * Creates the player if none exists and hands it the URI to prepare. The controls stay
     * disabled and the spinner shows until onPrepared calls startPlayback.
     */
    private void prepareAndPlay(Uri uri) {
        createMediaPlayer();
        mediaPlayer.setSourceAndPrepare(this, uri);

        playPauseButton.setEnabled(false);
        seekBar.setEnabled(false);

        showLoading();
        statusContainer.setVisibility(View.GONE);
    }

    /**
     * Without the segment list there is nothing to play, so the message is shown and the screen
     * closes.
     */
    @Override
    public void onFetchFailed(long lessonId, String errMsg) {
        ToastUtil.showToast(errMsg);
        finish();
    }

    /**
     * A null or empty segment list closes the screen; otherwise segment 0 starts. For a complete
     * playback, the seek bar max is the total of all segments in seconds. For an incomplete one,
     * onPrepared sets the max per segment, and the segment counter label shows only when there is
     * more than one segment.
     */
    @Override
    public void onFetchSuccess(PlaybackInfo playbackInfo) {
        this.playbackInfo = playbackInfo;

        if (this.playbackInfo == null || this.playbackInfo.getSegmentCount() == 0) {
            finish();
        } else {
            seekOnPrepare = false;
            startPlay(0);

            if (this.playbackInfo.isComplete()) {
                seekBar.setMax(this.playbackInfo.getTotalDuration());
            } else {
                boolean isMultiSegment = playbackInfo.getSegmentCount() > 1;
                segmentStatusText.setVisibility(isMultiSegment ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Slides the user's own message across the sliding view. It differs from onPeerMessage only in
     * the last setMessage argument.
     */
    @Override
    public void onSelfMessage(GroupMember selfMember, ChatMessage message) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        params.addRule(RelativeLayout.CENTER_VERTICAL);
        SlidingMessageView slidingMessageView = new SlidingMessageView(this);
        slidingMessageView.setLayoutParams(params);
        slidingMessageView.setMessage(selfMember, message.getDisplayContent(),false);
        slidingView.slideIn(slidingMessageView, slidingMessageView.getViewWidth());
    }

    @Override
    public void onPeerMessage(GroupMember member, ChatMessage message) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.CENTER_VERTICAL);
        SlidingMessageView slidingMessageView = new SlidingMessageView(this);
        slidingMessageView.setLayoutParams(params);
        slidingMessageView.setMessage(member, message.getDisplayContent(), true);
        slidingView.slideIn(slidingMessageView, slidingMessageView.getViewWidth());
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_direct_broadcasting_playback;
    }

    /**
     * Nulling the field lets createMediaPlayer build a fresh player and makes the surface
     * callbacks skip the released one.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Reports an analytics event for the choice, then shows or hides the chat list. It does not
     * change commentVisible; callers set that themselves.
     */
    private void setCommentsVisible(boolean visible) {
        if (visible) {
            EventReporter.reportEvent(this, "live_playback", "点击显示聊天");
        } else {
            EventReporter.reportEvent(this, "live_playback", "点击隐藏聊天");
        }

        messageList.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Binds the view fields used by the rest of the screen. The share sheet is built here as well,
     * since it needs the activity.
     */
    @Override
    protected void getViews() {
        slidingView = findViewById(AppResources.IdResources.svMessage);
        bottomMask = findViewById(AppResources.IdResources.imvBottomMask);
        topMask = findViewById(AppResources.IdResources.imvTopMask);

        closeButton = findViewById(AppResources.IdResources.imvClose);
        playPauseButton = findViewById(AppResources.IdResources.imvPlayOrPause);
        moreButton = findViewById(AppResources.IdResources.imvMore);
        seekBar = findViewById(AppResources.IdResources.seekBar);
        videoContainer = findViewById(AppResources.IdResources.videoContainer);
        surfaceView = findViewById(AppResources.IdResources.surfaceView);
        videoMask = findViewById(AppResources.IdResources.imvVideoMask);
        loadingView = findViewById(AppResources.IdResources.imvLoading);

        titleText = findViewById(AppResources.IdResources.tvTitle);
        segmentStatusText = findViewById(AppResources.IdResources.tvSegmentStatus);
        totalDurationText = findViewById(AppResources.IdResources.tvDurationTotal);
        currentDurationText = findViewById(AppResources.IdResources.tvDurationCurrent);
        followButton = findViewById(AppResources.IdResources.tvFollow);
        statusContainer = findViewById(AppResources.IdResources.vgStatus);
        statusText = findViewById(AppResources.IdResources.tvStatus);
        shareSheet = new ShareSheet(this, ShareSheet.ShareType.kImage);

        questionView = findViewById(AppResources.IdResources.qvQuestion);

        messageList = findViewById(AppResources.IdResources.lvMessage);

        whiteBoardView = findViewById(AppResources.IdResources.imvWhiteBoard);
        backImage = findViewById(AppResources.IdResources.imvBack);
    }

    /**
     * Set only by a user pause. togglePlayPause uses it to tell a user pause apart from a player
     * that has stopped at a segment end.
     */
    private boolean paused = false;

    /**
     * Returns the seek bar position in seconds and refreshes both time labels. A positive argument
     * is a user-chosen value already on the seek bar's scale, and zero means read the player. For
     * a complete playback, a player reading adds the earlier segments' durations: in segment 2
     * with durations 60 and 90 and the player at 30 s, the result is 180. Returns 0 until the
     * playback info arrives.
     */
    private int updateProgress(int progress) {
        // Player times are in ms; the seek bar and the labels work in whole seconds.
        int current = progress > 0 ? progress : mediaPlayer.getCurrentPosition() / 1000;
        int total = mediaPlayer.getDuration() / 1000;

        if (this.playbackInfo != null) {
            if (this.playbackInfo.isComplete()) {
                total = this.playbackInfo.getTotalDuration();
                if (progress == 0) {
                    // add the durations of the segments already played
                    for (int i = 0; i < currentSegment && i < playbackInfo.getSegmentCount(); ++i) {
                        current += playbackInfo.getDuration(i);
                    }
                }
            }

            currentDurationText.setText(FormatUtils.formatClockTime(current));
            totalDurationText.setText(FormatUtils.formatClockTime(total));
        }

        return this.playbackInfo != null ? current : 0;
    }

    /**
     * Starts or resumes the player, re-enables the controls disabled during preparation, and
     * starts the progress loop after 500 ms.
     */
    private void startPlayback() {
        Logger.debug("play");
        paused = false;
        statusContainer.setVisibility(View.GONE);
        playPauseButton.setEnabled(true);
        seekBar.setEnabled(true);

        mediaPlayer.start();
        playPauseButton.setImageResource(AppResources.DrawableResources.btn_pause_white);

        handler.postDelayed(progressRunnable, 500);
    }

    /**
     * Runs at the end of each segment. It stops the progress loop, then either schedules the next
     * segment or shows the end state.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Logger.debug("onCompletion:" + currentSegment);
        paused = false;
        playNextSegment();
        playPauseButton.setImageResource(AppResources.DrawableResources.btn_play_white);
        handler.removeCallbacks(progressRunnable);
    }

    /**
     * On the last segment it shows the end state. Otherwise it resets the player and starts the
     * next segment one second later, from its beginning, because seekOnPrepare is cleared.
     */
    private void playNextSegment() {
        if (playbackInfo != null && playbackInfo.getSegmentCount() != 0) {
            if (currentSegment == playbackInfo.getSegmentCount() - 1) {
                showPlaybackEnd();
            } else {
                mediaPlayer.reset();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        seekOnPrepare = false;
                        // currentSegment is read when the runnable runs, not when it is posted.
                        startPlay(currentSegment + 1);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Shows the end message, disables seeking and stops the progress loop. The follow button
     * appears only when the viewer is not the host.
     */
    private void showPlaybackEnd() {
        Logger.debug("doPlayFinish");

        statusContainer.setVisibility(View.VISIBLE);
        statusText.setText(AppResources.StringRes.playback_end);
        playPauseButton.setImageResource(AppResources.DrawableResources.btn_play_white);
        seekBar.setEnabled(false);
        handler.removeCallbacks(progressRunnable);

        if (roomInfo.getUid() != ServiceLocator.getHttpClient().getUserId()) {
            updateFollowButton(true);
        }
    }

    /**
     * Makes segmentIndex current and starts preparing its URL; an index at or past the segment
     * count is ignored. For an incomplete playback the label shows a one-based position, such as 2
     * of 3 for index 1.
     */
    private void startPlay(int segmentIndex) {
        Logger.debug("startPlay: " + segmentIndex);
        if (this.playbackInfo != null && segmentIndex < this.playbackInfo.getSegmentCount()) {
            currentSegment = segmentIndex;

            if (!this.playbackInfo.isComplete()) {
                String status = getString(AppResources.StringRes.playback_segment_status_format, currentSegment + 1, this.playbackInfo.getSegmentCount());
                segmentStatusText.setText(status);
            }


            try {
                prepareAndPlay(Uri.parse(this.playbackInfo.getUrl(segmentIndex)));
            } catch (IllegalArgumentException exp) {
                paused = false;
                togglePlayPause();
            }
        }
    }

    /**
     * Once the host is followed, the button is disabled and shows the followed label. Visibility
     * changes only when anim is true, as at the end of playback; after a follow succeeds the
     * button stays visible with the new label.
     */
    private void updateFollowButton(boolean anim) {
        boolean followed = followManager.isFollowed(roomInfo.getUid());

        if (anim) {
            followButton.setVisibility(followed ? View.INVISIBLE : View.VISIBLE);
        }
        followButton.setEnabled(!followed);

        if (followed) {
            followButton.setText(AppResources.StringRes.already_followed);
        } else {
            followButton.setText(AppResources.StringRes.follow_host);
        }
    }

    /**
     * Top-left margin in px of the small video window. layoutFullScreenVideo resets it to 20 dp by
     * 50 dp, and dragging moves it.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * While this is true, drag gestures on the video are ignored.
     */
    private boolean fullScreen = true;
    /**
     * Offset in seconds inside the target segment. A same-segment seek uses it at once; otherwise
     * onPrepared uses it when seekOnPrepare is set.
     */
    private int pendingSeekSeconds = 0;
    private boolean seekOnPrepare = false;

    /**
     * Sizes the video container to the video's aspect ratio and centres it. Landscape or square
     * video fills the screen width. Portrait video fills the width if it is relatively narrower
     * than the screen, and the height otherwise. For a 720x1280 video on a 1080x1920 screen the
     * two ratios are equal, so the else branch gives 1080 by 1920.
     */
    private void layoutFullScreenVideo() {
        if (videoContainer == null) {
            return;
        }
        fullScreen = true;

        offsetX = DisplayUtils.dpToPx(20, this);
        offsetY = DisplayUtils.dpToPx(50, this);
        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();

        int screenWidth = DisplayUtils.getScreenWidth(this);
        int screenHeight = DisplayUtils.getScreenHeight(this);

        // Before the video size is known its height is 0. Returning here avoids dividing by zero
        // and leaves the layout unchanged, although the drag offsets above have already been
        // reset.
        if (videoHeight == 0 || screenHeight == 0) {
            return;
        }

        float videoRatio = (float) videoWidth / (float) videoHeight;
        float screenRatio = (float) screenWidth / (float) screenHeight;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
        params.gravity = Gravity.CENTER;

        if (videoHeight > videoWidth) {
            if (videoRatio < screenRatio) {
                params.width = screenWidth;
                params.height = (int) ((float) screenWidth / videoRatio);
            } else {
                params.width = (int) ((float) screenHeight * videoRatio);
                params.height = screenHeight;
            }
        } else {
            params.width = screenWidth;
            params.height = (int) ((float) screenWidth / videoRatio);
        }

        videoContainer.setLayoutParams(params);
        videoContainer.setPadding(0, 0, 0, 0);
    }

    /**
     * Does nothing while a player exists. The surface may be created before or after the player,
     * so both this method and surfaceCreated attach the display.
     */
    private void createMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new SafeMediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
        }
    }

    /**
     * Spins the loading image endlessly; onPrepared hides it and clears the animation.
     */
    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(this, AppResources.AnimResources.anim_rotate_infinite);
        anim.setInterpolator(new LinearInterpolator());
        loadingView.startAnimation(anim);
    }

    /**
     * Places the video as a 94 by 131 dp window at the current offsets, with a 1 dp border made of
     * padding. Dragging calls it on each step to follow the finger.
     */
    private void layoutSmallVideo() {
        if (videoContainer == null) {
            return;
        }
        fullScreen = false;

        final int BORDER_WIDTH = 1;
        int border = DisplayUtils.dpToPx(BORDER_WIDTH, this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                DisplayUtils.dpToPx(94, this), DisplayUtils.dpToPx(131, this));

        params.setMargins(offsetX, offsetY, 0, 0);
        videoContainer.setLayoutParams(params);
        videoContainer.setPadding(border, border, border, border);
    }

    /**
     * Lays the video out full screen now that its size is known, hides the mask and spinner, then
     * starts playing. For an incomplete playback, the seek bar max becomes this segment's length
     * in seconds. For a complete one, a pending cross-segment seek is applied first.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Logger.debug("onPrepared");
        layoutFullScreenVideo();

        videoMask.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        loadingView.clearAnimation();

        if (!this.playbackInfo.isComplete()) {
            seekBar.setMax(this.mediaPlayer.getDuration() / 1000);
        } else if (seekOnPrepare) {
            seekOnPrepare = false;
            // Cleared so the whiteboard redraws for the new position.
            currentDrawState = null;
            this.mediaPlayer.seekTo(pendingSeekSeconds * 1000);
        }

        startPlayback();
    }

    /**
     * Shows a toast only; playback is not retried here.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.error("onError:" + what);
        // These are shown as a network error; all others get the generic message. Returning true
        // marks the error as handled, so the platform does not go on to call onCompletion.
        if (what == MediaPlayer.MEDIA_ERROR_IO || what == MediaPlayer.MEDIA_ERROR_SERVER_DIED || what == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
            ToastUtil.showToast(AppResources.StringRes.playback_error_network);
        } else {
            ToastUtil.showToast(AppResources.StringRes.playback_error);
        }

        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * When scrolling stops, follow-latest stays on only if the last row is visible. Scrolling up
     * to read older messages therefore halts auto-scroll until the user returns to the bottom.
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {

            followLatest = messageList.getLastVisiblePosition() + 1 == messageList.getCount();
        }
    }

    /**
     * Turns a seek bar value into an absolute time in ms and syncs the history list, whiteboard,
     * chat scroll and question view to it. Non-user changes come from the progress loop and keep
     * the current segment. User changes in a complete playback pick the segment that holds the
     * value. The player itself moves only in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Before the segment list arrives there is nothing to sync.
        if (this.playbackInfo == null || currentSegment >= playbackInfo.getSegmentCount()) {
            return;
        }

        // A user change forces a whiteboard redraw and sets the labels from the dragged value
        // instead of the player position.
        if (fromUser) {
            currentDrawState = null;

            updateProgress(progress);
        }

        int index = currentSegment;
        if (fromUser) {
            if (this.playbackInfo.isComplete()) {
                int total = 0;

                // Finds the first segment whose running total of durations passes progress. With
                // durations 60, 90 and 120, progress = 100 gives index 1. A value at or past the total
                // runs off the end and is clamped to the last segment below.
                for (index = 0; index < this.playbackInfo.getSegmentCount(); ++index) {
                    total += playbackInfo.getDuration(index);
                    if (total > progress) {
                        break;
                    }
                }

                if (index >= this.playbackInfo.getSegmentCount()) {
                    index = this.playbackInfo.getSegmentCount() - 1;
                }
            }

        }


        // Segment start times are in seconds, while the lists below are queried in ms.
        long timeStart = playbackInfo.getStartTime(index) * 1000L;
        long timeNow = 0;

        if (this.playbackInfo.isComplete()) {
            int duration = 0;
            for (int j = 0; j < index; ++j) {
                duration += playbackInfo.getDuration(j);
            }

            // For a complete playback the seek bar spans all segments, so the seconds of the
            // earlier segments are removed to get the offset inside this segment, then added to
            // its start time. With durations 60 and 90, progress = 100 and segment 1 starting at 5000 s,
            // this gives 40 s into segment 1, or 5,040,000 ms.
            timeNow = (progress - duration) * 1000 + timeStart;
        } else {
            // When the playback is not complete, the seek bar spans only the current segment, so
            // progress is already the offset inside it.
            timeNow = progress * 1000 + timeStart;
        }

        // The history end time tracks the playback position; it starts at 0 in initData.
        historyList.setEndTime(timeNow);
        refreshWhiteboard(timeNow);
        // Keeps the newest message in view unless the user has scrolled away from the bottom.
        if (followLatest) {
            scrollListTo(messageAdapter.getCount() - 1, 0);
        }

        // A question found for this time is shown. It is hidden after a delay, in seconds, of its
        // start time minus its answer time.
        QuestionInfo qustionInfo = lessonList.findByTime(timeNow);
        if (qustionInfo != null) {
            questionView.setQuestionId(qustionInfo.getQuestionId());
            questionView.setQuestion(ServiceLocator.getRecordStore().getMember(qustionInfo.getUserId()),
                    qustionInfo.getQuestion(), false);

            questionView.postDelayed(hideQuestionRunnable,
                    (qustionInfo.getStartTime() - qustionInfo.getAnswerTime()) * 1000L);
        }
    }

    /**
     * Posted on the question view, so it runs on the main thread. The same instance may be posted
     * repeatedly as progress changes.
     */
    private Runnable hideQuestionRunnable = new Runnable() {
        @Override
        public void run() {
            questionView.setVisibility(View.GONE);
        }
    };

    /**
     * Stops the progress loop so it does not move the thumb while the user is dragging;
     * onStopTrackingTouch restarts it.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(progressRunnable);
    }

    /**
     * Moves the player to the dropped position. For a complete playback it finds the segment
     * holding the value and the seconds into it: with durations 60, 90 and 120 and progress 100,
     * index is 1 and passed is 60, so pendingSeekSeconds is 40. Within the current segment the
     * player seeks directly; otherwise the target segment loads after a delay and onPrepared
     * performs the seek.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        EventReporter.reportEvent(this, "live_playback", "进度拖动");

        if (this.playbackInfo == null) {
            return;
        }
        if (this.playbackInfo.isComplete()) {
            int index = 0;
            int progress = seekBar.getProgress();
            int duration = 0;
            int passed = 0;
            for (index = 0; index < this.playbackInfo.getSegmentCount(); ++index) {
                duration += playbackInfo.getDuration(index);
                if (duration > progress) {
                    break;
                }
                passed += playbackInfo.getDuration(index);
            }

            if (index >= this.playbackInfo.getSegmentCount()) {
                index = this.playbackInfo.getSegmentCount() - 1;
            }

            pendingSeekSeconds = progress - passed;
            if (index == currentSegment) {
                mediaPlayer.seekTo(pendingSeekSeconds * 1000);
                // Restarts the progress loop stopped in onStartTrackingTouch, refreshing the
                // labels right away.
                handler.post(progressRunnable);
            } else {
                seekOnPrepare = true;
                scheduleSegment(index);
            }
        } else {
            // An incomplete playback spans only the current segment, so the value is already the
            // offset inside it.
            mediaPlayer.seekTo(seekBar.getProgress() * 1000);
            handler.post(progressRunnable);
        }
    }

    /**
     * Keeps the screen on during playback and stops the shared voice player. The two lists are
     * refreshed only if they already exist at this point.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        VoicePlayer.getInstance().stop();

        EventReporter.reportEvent(this, "live_playback", "页面进入");

        if (historyList != null) {
            historyList.refresh();
        }

        if (whiteboardList != null) {
            whiteboardList.refresh();
        }
    }

    /**
     * Relies on roomInfo, messageAdapter and lessonList, so initData must have run first.
     */
    @Override
    protected void initViews() {
        backImage.setImageDrawable(DrawableUtils.getDrawable(this, AppResources.DrawableResources.white_board_bg));


        topMask.setImageDrawable(DrawableUtils.getDrawable(this, AppResources.ImageResources.direct_broadcast_text_mask_top));
        bottomMask.setImageDrawable(DrawableUtils.getDrawable(this, AppResources.ImageResources.direct_broadcast_text_mask_down));
        videoMask.setImageDrawable(DrawableUtils.getDrawable(this, AppResources.ImageResources.direct_broadcasting_player_bg));
        showLoading();

        // The holder is kept so a player created later can attach to it. When the surface is
        // destroyed, the player is detached from it.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                DirectBroadcastingPlaybackActivity.this.surfaceHolder = surfaceHolder;

                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(surfaceHolder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                DirectBroadcastingPlaybackActivity.this.surfaceHolder = null;
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });

        titleText.setText(roomInfo.getTitle());
        // Hidden until onFetchSuccess knows the segment count.
        segmentStatusText.setVisibility(View.INVISIBLE);

        whiteBoardView.setLineDrawing(false, false);

        messageList.setAdapter(messageAdapter);
        messageList.setDrawingCacheEnabled(false);
        // Applies the initial comment visibility, which also reports an analytics event.
        setCommentsVisible(commentVisible);

        lessonList.refresh();
    }

    /**
     * Releases the player and drops every pending runnable on the handler, including delayed
     * segment starts and the progress loop. It also cancels the history task and detaches its
     * callback.
     */
    @Override
    protected void onDestroy() {
        releaseMediaPlayer();
        handler.removeCallbacksAndMessages(null);
        if (this.historyList != null) {
            this.historyList.cancelTask();
            this.historyList.setCallback(null);
        }
        super.onDestroy();
    }

    /**
     * Returns false when the intent carries no room info; a missing lesson id reads as 0.
     * Otherwise it creates the player and starts the playback fetch, which reports to
     * onFetchSuccess or onFetchFailed. It then builds the whiteboard, history and question lists
     * for this room and lesson.
     */
    @Override
    protected boolean initData() {
        Intent intent = getIntent();
        roomInfo = (RoomInfo) intent.getSerializableExtra("RoomInfo");
        lessonId = intent.getLongExtra("lesson_id", 0);

        if (roomInfo == null) {
            return false;
        } else {
            commentVisible = true;
            createMediaPlayer();


            playbackService = ServiceLocator.getChatService();
            playbackService.fetchPlayback(roomInfo.getUid(), roomInfo.getLid(), lessonId, this);
            followManager = ServiceLocator.getSessionStore();
            whiteboardList = new WhiteboardList(roomInfo.getLid(), lessonId);

            historyList = new LiveCastHistoryList(roomInfo.getLid(), lessonId, roomInfo.getUid(), roomInfo.getAssistants());
            historyList.setEndTime(0);

            messageAdapter = new LiveCastMessageAdapter(this, historyList, roomInfo.getUid(), roomInfo.getAssistants());

            lessonList = new LessonList("/ugc/livecast/question/list/answer", roomInfo.getLid(), true);
            return true;
        }
    }

    @Override
    protected void registerListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayPause();
            }
        });

        historyList.setCallback(this);
        seekBar.setOnSeekBarChangeListener(this);
        messageList.setOnScrollListener(this);

        // A successful follow updates the button's label in place, and a failure only shows the
        // reason.
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                followManager.followUser(roomInfo.getUid(), new FollowManager.FollowCallback() {
                    @Override
                    public void onFollowSuccess(long id, boolean follow) {
                        updateFollowButton(false);
                    }

                    @Override
                    public void onFollowFailed(long id, boolean follow, String reason) {
                        ToastUtil.showToast(reason);
                    }
                });
            }
        });

        // Builds the menu labels on each tap, so the comment toggle always offers the opposite of
        // the current state. Selections are then matched by their label text.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final RoomInfo roomInfo = DirectBroadcastingPlaybackActivity.this.roomInfo;
                ArrayList<String> items = new ArrayList<>();
                final String viewDetail = getString(AppResources.StringRes.direct_broadcasting_view_detail);
                String showOrHideComment = commentVisible ? getString(AppResources.StringRes.direct_broadcasting_hide_comment) : getString(AppResources.StringRes.direct_broadcasting_show_comment);
                final String share = getString(AppResources.StringRes.direct_broadcasting_share);

                items.add(viewDetail);
                items.add(showOrHideComment);
                items.add(share);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtils.dpToPx(178, DirectBroadcastingPlaybackActivity.this),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                params.bottomMargin = DisplayUtils.dpToPx(50, DirectBroadcastingPlaybackActivity.this);
                params.rightMargin = DisplayUtils.dpToPx(10, DirectBroadcastingPlaybackActivity.this);

                XCActionSheet.showWithOptions(DirectBroadcastingPlaybackActivity.this, items, true,
                        new XCActionSheet.ItemListener() {
                            @Override
                            public void onItemSelected(String item) {
                                // The match is by string equality, so the menu labels must all
                                // differ.
                                if (item.equals(share)) {
                                    EventReporter.reportEvent(DirectBroadcastingPlaybackActivity.this,
                                            "live_playback", "点击分享");
                                    shareBroadcasting();

                                } else if (item.equals(viewDetail)) {
                                    EventReporter.reportEvent(DirectBroadcastingPlaybackActivity.this,
                                            "live_playback", "查看详情点击");
                                    DirectBroadcastingDetailActivity.startWithInfoHide(DirectBroadcastingPlaybackActivity.this, roomInfo, true);

                                } else if (item.equals(getString(AppResources.StringRes.direct_broadcasting_hide_comment))) {
                                    commentVisible = false;
                                    setCommentsVisible(false);
                                } else if (item.equals(getString(AppResources.StringRes.direct_broadcasting_show_comment))) {
                                    commentVisible = true;
                                    setCommentsVisible(true);
                                }
                            }
                        }, params);
            }
        });

        // the small video window can be dragged around
        videoContainer.setOnTouchListener(new View.OnTouchListener() {
            // Last raw touch position. It is reset after each move step, so the offsets grow by
            // the distance since the previous step.
            float downX = 0;
            float downY = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false lets touches pass through while the video fills the screen.
                if (fullScreen) {
                    return false;
                }

                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = motionEvent.getRawX();
                        downY = motionEvent.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float diffX = motionEvent.getRawX() - downX;
                        float diffY = motionEvent.getRawY() - downY;

                        // Moves under 10 px on both axes are ignored, and the start point is kept,
                        // so small moves add up until one passes the threshold. The float deltas
                        // are truncated when added to the int offsets.
                        if (Math.abs(diffX) > 10 || Math.abs(diffY) > 10) {
                            offsetY += diffY;
                            offsetX += diffX;
                            layoutSmallVideo();

                            downX = motionEvent.getRawX();
                            downY = motionEvent.getRawY();
                        }
                        break;
                    // Release only reports an analytics event; the window stays where it was
                    // dragged.
                    case MotionEvent.ACTION_UP:
                        EventReporter.reportEvent(DirectBroadcastingPlaybackActivity.this,
                                "live_playback", "拖动老师头像一次");

                }

                // Consuming every touch while the window is small keeps the rest of the gesture
                // coming to this listener.
                return true;
            }
        });
    }

    /**
     * Sets the room's share message as the sheet's content, when the room yields one.
     */
    private void shareRoomInfo( ) {
        if (roomInfo != null) {
            ShareMessage shareMessage = roomInfo.toShareInfo();
            if (shareMessage != null) {
                shareSheet.setShareContent(new ShareItem(MessageType.kDirectBroadcastingShare,
                        shareMessage.toJsonWithAction().toString()));
            }
        }
    }

    /**
     * The share image info is fetched once and cached in pictureContent. Each share then preloads
     * the image and opens the sheet only if loading succeeds. A fetch failure dismisses the dialog
     * and shows the reason.
     */
    private void shareBroadcasting() {
        if (pictureContent == null) {
            LoadingDialog.show(this);
            LivecastApi.getShareImage(roomInfo.getLid(), new LivecastApi.ShareImageCallback() {
                @Override
                public void onSuccess(PictureContent content, String shareRule, String title) {
                    LoadingDialog.dismiss(DirectBroadcastingPlaybackActivity.this);

                    pictureContent = content;
                    // A null content leaves the cache empty, so the next share fetches again.
                    if (pictureContent != null) {
                        ServiceLocator.getPushService().preload(pictureContent.getOriginUrl(), new ImageLoader.LoadListener() {
                            @Override
                            public void onLoaded(boolean succeeded, Bitmap bitmap) {
                                if (succeeded) {
                                    ShareHelper.shareDirectBroadcasting(shareSheet, pictureContent,
                                            bitmap, pictureContent.getOriginUrl(), roomInfo);
                                    shareRoomInfo();
                                    shareSheet.showShareSheet(getString(AppResources.StringRes.my_news_share), true);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailure(String reason) {
                    LoadingDialog.dismiss(DirectBroadcastingPlaybackActivity.this);
                    ToastUtil.showLongToast(reason);
                }
            });
        } else {
            ServiceLocator.getPushService().preload(pictureContent.getOriginUrl(), new ImageLoader.LoadListener() {
                @Override
                public void onLoaded(boolean succeeded, Bitmap bitmap) {
                    if (succeeded) {
                        ShareHelper.shareDirectBroadcasting(shareSheet, pictureContent,
                                bitmap, pictureContent.getOriginUrl(), roomInfo);
                        shareRoomInfo();
                        shareSheet.showShareSheet(getString(AppResources.StringRes.my_news_share), true);
                    }
                }
            });
        }
    }
}
