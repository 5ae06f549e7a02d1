/*
 * Replays a recorded call: the audio track drives a shared timeline, up to two muted video streams
 * (the current user's and the peer's) are started and kept in step with it, and whiteboard pages
 * are redrawn for each moment. onCreate fetches the stream list and call record, setupStreams
 * builds both surfaces and players and then prepares the audio, and once the audio is prepared
 * startPlayback posts progressRunnable. Each 500 ms tick reads the audio position into the seek
 * bar, then calls syncPlayback to start or re-seek the videos and showWhiteBoardPage to redraw the
 * board. Seek-bar progress and every stream offset are positions on the audio track; the two
 * integer player states move from 0 (preparing) to 1 (prepared) to 2 (started).
 */
package cn.obvalia.talk.ui.call;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.image.DrawableUtils;
import cn.cydevex.util.SafeMediaPlayer;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.call.CallRecord;
import cn.obvalia.talk.call.VideoRecord;
import cn.obvalia.talk.call.WhiteboardListRequest;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.drawing.DrawPath;
import cn.obvalia.talk.drawing.DrawState;
import cn.obvalia.talk.model.order.LessonOrder;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.api.OrderApi;
import cn.obvalia.talk.ui.widget.BadgeStarView;
import cn.obvalia.talk.ui.widget.VideoContainerForCall;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;
import cn.obvalia.talk.ui.widget.whiteboard.WhiteBoardImageView;

import java.util.ArrayList;

public class PlayBackActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private ListView messageList;
    private BadgeStarView starView;
    private ImageView muteImage;
    private ImageView loadingImage;
    private ImageView playPauseButton;
    private TextView totalDurationText;
    private TextView currentDurationText;
    private ImageView backgroundImage;
    private VideoContainerForCall videoContainer;
    private WhiteBoardImageView whiteBoard;
    private LessonOrder replayOrder;

    private SafeMediaPlayer audioPlayer;

    private SurfaceView videoSurface;
    private SurfaceHolder videoHolder;
    private SafeMediaPlayer videoPlayer;
    /**
     * Set to 0 before the source is prepared, to 1 by onPrepared, and to 2 by syncPlayback once
     * the timeline reaches the stream's offset; onStopTrackingTouch drops it back to 1 when the
     * user seeks before that offset.
     */
    private int videoPlayerState;

    private SurfaceView secondarySurface;
    private SurfaceHolder secondaryHolder;
    private SafeMediaPlayer secondaryVideoPlayer;
    private int secondaryPlayerState;

    /**
     * Chosen in onCreate from the current user's streams, while rightStream is the first stream
     * from anyone else. setupStreams overwrites each one's server time with its offset from the
     * audio start.
     */
    private VideoRecord leftStream;
    private VideoRecord rightStream;

    private CallRecord replayInfo;
    private WhiteboardListRequest replayManager;
    /**
     * The page drawn on the last tick; while an equal page comes back the redraw is skipped, and
     * setting this to null forces the next tick to redraw.
     */
    private DrawState lastPageFrame;

    /**
     * Only true after the user pauses; completion and startPlayback both reset it, so a tap after
     * completion goes through the not-playing branch of togglePlayback.
     */
    private boolean paused = false;
    private Handler handler = new Handler();
    /**
     * Despite its name, this tracks whether the current whiteboard page has a background image; it
     * is also passed as the last argument of setVideoViews.
     */
    private boolean videoShown = false;

    /**
     * Runs every 500 ms while playing. updateProgressLabels(0) returns the audio player's own
     * position, so the audio is the clock everything else follows. It is removed on pause,
     * completion and the start of a drag, and posted again when a drag ends unless paused.
     * setProgress here reports fromUser as false, so lastPageFrame survives the tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            seekBar.setProgress(updateProgressLabels(0));
            syncPlayback(seekBar.getProgress());
            showWhiteBoardPage(replayInfo.getStartTime() + seekBar.getProgress());
            handler.postDelayed(progressRunnable, 500);
        }
    };

    /**
     * A position of zero or less means "read it from the audio player". For example, position
     * 65000 gives formatClockTime(65) for the current label. The result goes back as progress.
     * Without an audio player the labels are left alone and 0 is returned.
     */
    private int updateProgressLabels (int position) {
        if (audioPlayer == null) {
            position = 0;
        } else {
            if (position <= 0) {
                position = audioPlayer.getCurrentPosition();
            }

            int duration = audioPlayer.getDuration() / 1000;

            currentDurationText.setText(FormatUtils.formatClockTime(position / 1000));
            totalDurationText.setText(FormatUtils.formatClockTime(duration));
        }

        return position;
    }

    /**
     * With no stream or no URL, the current videoSurface (possibly null) is returned unchanged and
     * no player is made, so videoPlayerState stays 0 and syncPlayback never touches leftStream.
     */
    private SurfaceView createVideoSurface(VideoRecord stream) {
        if (null == stream || TextUtils.isEmpty(stream.getUrl())) {
            return videoSurface;
        }

        videoSurface = new SurfaceView(this);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;

        videoSurface.setLayoutParams(layoutParams);
        videoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                videoHolder = holder;
                if (videoPlayer != null) {
                    videoPlayer.setDisplay(videoHolder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Scales the surface to cover its area rather than fit inside it. Video 640x480
                // (1.33) in 1080x1920 (0.56) takes the first branch: 640*1920/480 = 2560 wide by
                // 1920 high, so the sides overflow. The resize calls back here with 2560x1920,
                // which now matches the video and gives the same size again.
                float videoAspectRatio = videoPlayer.getVideoWidth() * 1.0f / videoPlayer.getVideoHeight();
                float surfaceAspectRatio = width * 1.0f / height;

                if (videoAspectRatio > surfaceAspectRatio) {
                    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(videoPlayer.getVideoWidth() * height / videoPlayer.getVideoHeight(), height);
                    p.gravity = Gravity.CENTER;
                    videoSurface.setLayoutParams(p);
                } else {
                    FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(width, videoPlayer.getVideoHeight() * width / videoPlayer.getVideoWidth());
                    p.gravity = Gravity.CENTER;
                    videoSurface.setLayoutParams(p);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                videoHolder = null;
                if (videoPlayer != null) {
                    videoPlayer.setDisplay(null);
                }
            }
        });

        // The player must exist before its state is reset and its asynchronous prepare begins;
        // onPrepared later moves the state to 1.
        prepareVideoPlayer();
        videoPlayerState = 0;
        videoPlayer.setSourceAndPrepare(this, Uri.parse(stream.getUrl()));

        return videoSurface;
    }

    /**
     * The player and its listeners are made only once; each call shows the spinner and prepares
     * the call record's URL again.
     */
    private void startAudioPlayback() {
        if (null == audioPlayer) {
            audioPlayer = new SafeMediaPlayer();

            audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The seek-bar range becomes the audio duration, so progress values are audio
                    // positions; playback starts as soon as preparation finishes.
                    seekBar.setMax(audioPlayer.getDuration());
                    loadingImage.setVisibility(View.GONE);
                    loadingImage.clearAnimation();
                    startPlayback();
                }
            });

            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Completion stops the timeline, disables the seek bar, clears the whiteboard
                    // and hides both video views.
                    paused = false;
                    playPauseButton.setImageResource(AppResources.DrawableResources.btn_play_white);
                    seekBar.setEnabled(false);

                    handler.removeCallbacks(progressRunnable);

                    whiteBoard.setImageResource(AppResources.ColorResources.transparent);
                    videoShown = false;
                    whiteBoard.resetControlInfo();
                    whiteBoard.clearDrawInfos();

                    videoContainer.setVideoViews(null, null, false, videoShown);
                }
            });

            audioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    loadingImage.setVisibility(View.GONE);
                    loadingImage.clearAnimation();
                    ToastUtil.showLongToast(AppResources.StringRes.order_replay_error);
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    return true;
                }
            });

            audioPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {

                }
            });
        }

        loadingImage.setVisibility(View.VISIBLE);
        showLoadingAnimation();
        audioPlayer.setSourceAndPrepare(this, Uri.parse(replayInfo.getUrl()));
    }

    /**
     * A page change flips the image flag only when the image URL differs from the last page's.
     * Pages that differ but share an image keep the previous flag, and no page at all clears it.
     * After a drag lastPageFrame is null, so a page with an image URL sets the flag and is drawn
     * in full.
     */
    private void showWhiteBoardPage(long timestamp) {
        DrawState state = replayManager.findPageAt(timestamp);

        if (state != null) {
            if (null == lastPageFrame) {
                if (TextUtils.isEmpty(state.getImageUrl())) {
                    videoShown = false;
                } else {
                    videoShown = true;
                }
            } else {
                if (state.equals(lastPageFrame)) {
                    return;
                }

                if (!state.getImageUrl().equals(lastPageFrame.getImageUrl())) {
                    if (TextUtils.isEmpty(state.getImageUrl())) {
                        videoShown = false;
                    } else {
                        videoShown = true;
                    }
                }
            }
        } else {
            videoShown = false;
        }

        // The board is always cleared before drawing; an image page gets its view area and every
        // stroke path, and any other case displays an empty URL to blank the image.
        whiteBoard.resetControlInfo();
        whiteBoard.clearDrawInfos();
        if (state != null && videoShown) {
            ServiceLocator.getPushService().display(state.getImageUrl(), whiteBoard);

            whiteBoard.setControlInfo(state.getViewArea(), true);

            for (DrawPath path: state.getPaths()) {
                whiteBoard.addDrawInfo(path);
            }
        } else {
            ServiceLocator.getPushService().display("", whiteBoard);
        }

        lastPageFrame = state;
    }

    /**
     * The order travels as a serializable extra under "order", which initData reads back.
     */
    public static void open(Context context, LessonOrder order) {
        EventReporter.reportEvent(context, "Call_Replay_Page", "页面进入");

        Intent intent = new Intent(context, PlayBackActivity.class);
        intent.putExtra("order", order);
        context.startActivity(intent);
    }

    /**
     * Turns absolute start times into offsets on the audio timeline. With audio starting at
     * 1000000 and the left stream at 1003000, its server time becomes 3000, so its video starts
     * when audio reaches 3000. Both surfaces and players are set up before audio prepares. The
     * controls stay disabled until startPlayback enables them.
     */
    private void setupStreams (VideoRecord left, VideoRecord right) {
        leftStream = left;
        rightStream = right;

        if (leftStream != null) {
            leftStream.setServerTime(leftStream.getStartTime() - replayInfo.getStartTime());
        }

        if (rightStream != null) {
            rightStream.setServerTime(rightStream.getStartTime() - replayInfo.getStartTime());
        }

        videoSurface = createVideoSurface(left);
        secondarySurface = createSecondaryVideoSurface(right);

        startAudioPlayback();
        playPauseButton.setEnabled(false);
        seekBar.setEnabled(false);
    }

    /**
     * Does its work only when forceAdjust is false, the value its only caller passes. It sizes
     * from the holder's surface frame and uses the same cover scaling as the left surface's
     * surfaceChanged.
     */
    private void adjustSecondaryVideoSize(boolean forceAdjust) {
        if (!forceAdjust) {
            if (secondaryHolder != null) {
                if (secondaryHolder.getSurfaceFrame() != null) {
                    Rect windowRect = secondaryHolder.getSurfaceFrame();

                    float videoAspectRatio = secondaryVideoPlayer.getVideoWidth() * 1.0f / secondaryVideoPlayer.getVideoHeight();

                    float windowAspectRatio = windowRect.width() * 1.0f / windowRect.height();

                    if (videoAspectRatio > windowAspectRatio) {
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                secondaryVideoPlayer.getVideoWidth() * windowRect.height() / secondaryVideoPlayer.getVideoHeight(), windowRect.height());
                        layoutParams.gravity= Gravity.CENTER;
                        secondarySurface.setLayoutParams(layoutParams);
                    } else {
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                                windowRect.width(), secondaryVideoPlayer.getVideoHeight() * windowRect.width() / secondaryVideoPlayer.getVideoWidth());
                        layoutParams.gravity= Gravity.CENTER;
                        secondarySurface.setLayoutParams(layoutParams);
                    }

                }
            }
        }
    }

    /**
     * Mirrors createVideoSurface for the peer stream; with no usable stream the player is never
     * made and secondaryPlayerState stays 0.
     */
    private SurfaceView createSecondaryVideoSurface(VideoRecord stream) {
        if (null == stream || TextUtils.isEmpty(stream.getUrl())) {
            return secondarySurface;
        }

        secondarySurface = new SurfaceView(this);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;

        secondarySurface.setLayoutParams(layoutParams);
        secondarySurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                secondaryHolder = holder;
                if (secondaryVideoPlayer != null) {
                    secondaryVideoPlayer.setDisplay(secondaryHolder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                adjustSecondaryVideoSize(false);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                secondaryHolder = null;
                if (secondaryVideoPlayer != null) {
                    secondaryVideoPlayer.setDisplay(null);
                }
            }
        });

        prepareSecondaryPlayer();
        secondaryPlayerState = 0;
        secondaryVideoPlayer.setSourceAndPrepare(this, Uri.parse(stream.getUrl()));

        return secondarySurface;
    }

    /**
     * Muted, so the audio track is the only sound. The display is attached here only if the
     * surface already exists; otherwise surfaceCreated attaches it later.
     */
    private void prepareVideoPlayer() {
        if (videoPlayer == null) {
            videoPlayer = new SafeMediaPlayer();
            videoPlayer.setVolume(0.0f, 0.0f);
            videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoPlayerState = 1;
                }
            });
            videoPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {

                }
            });

            if (videoHolder != null) {
                videoPlayer.setDisplay(videoHolder);
            }
        }
    }

    /**
     * trackTimestamp is the absolute time now playing. A prepared stream starts once the position
     * reaches its offset: position 5200 with offset 3000 seeks to 2200. A started stream is
     * re-seeked when it drifts over 500 from where it should be. At absolute start+5200, left
     * start start+3000 and video at 1500, the drift is 700, so it seeks back to 2200.
     */
    private void syncPlayback(int position) {
        long trackTimestamp = position + replayInfo.getStartTime();

        if (videoPlayerState == 1 && leftStream.getServerTime() <= position) {
            videoPlayerState = 2;
            videoPlayer.start();
            videoPlayer.seekTo((int)(position - leftStream.getServerTime()));
        }

        // The stream objects are read only in states 1 and 2, which are reached only when a stream
        // with a URL created the player.
        if (videoPlayerState == 2 && Math.abs(trackTimestamp - (leftStream.getStartTime() + videoPlayer.getCurrentPosition())) > 500) {
            videoPlayer.seekTo((int)(position - leftStream.getServerTime()));
        }

        if (secondaryPlayerState == 1 && rightStream.getServerTime() <= position) {
            secondaryPlayerState = 2;
            secondaryVideoPlayer.start();
            secondaryVideoPlayer.seekTo((int)(position - rightStream.getServerTime()));
        }

        if (secondaryPlayerState == 2 && Math.abs(trackTimestamp - (rightStream.getStartTime() + secondaryVideoPlayer.getCurrentPosition())) > 500) {
            secondaryVideoPlayer.seekTo((int)(position - rightStream.getServerTime()));
        }

        // A stream's view is shown only while it is started and isButtonPressedAt reports true for
        // the current absolute time.
        boolean showLeft = videoPlayerState == 2 && leftStream.isButtonPressedAt(replayInfo.getStartTime() + position);
        boolean showRight = secondaryPlayerState == 2 && rightStream.isButtonPressedAt(replayInfo.getStartTime() + position);

        videoContainer.setVideoViews(showLeft ? videoSurface : null, showRight ? secondarySurface : null, showLeft, videoShown);
    }

    /**
     * Same as prepareVideoPlayer for the peer stream, except that the display is always set here,
     * even when secondaryHolder is still null.
     */
    private void prepareSecondaryPlayer() {
        if (secondaryVideoPlayer == null) {
            secondaryVideoPlayer = new SafeMediaPlayer();
            secondaryVideoPlayer.setVolume(0.0f, 0.0f);
            secondaryVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    secondaryPlayerState = 1;
                }
            });
            secondaryVideoPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {

                }
            });

            if (secondaryVideoPlayer != null) {
                secondaryVideoPlayer.setDisplay(secondaryHolder);
            }
        }
    }

    /**
     * Pausing precedes release, and the field is nulled so later null checks skip the player; the
     * other two release methods follow the same pattern.
     */
    private void releaseVideoPlayer() {
        if (videoPlayer != null) {
            videoPlayer.pause();
            videoPlayer.release();
            videoPlayer = null;
        }
    }

    private void releaseSecondaryPlayer() {
        if (secondaryVideoPlayer != null) {
            secondaryVideoPlayer.pause();
            secondaryVideoPlayer.release();
            secondaryVideoPlayer = null;
        }
    }

    private void releaseAudioPlayer() {
        if (audioPlayer != null) {
            audioPlayer.pause();
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Only videos already in state 2 are resumed; prepared ones wait for syncPlayback to reach
     * their offset. The first tick is posted right away so the labels and board update without
     * waiting 500 ms.
     */
    private void startPlayback() {
        paused = false;
        audioPlayer.start();

        if (videoPlayerState == 2) {
            videoPlayer.start();
        }

        if (secondaryPlayerState == 2) {
            secondaryVideoPlayer.start();
        }

        playPauseButton.setEnabled(true);
        seekBar.setEnabled(true);
        playPauseButton.setImageResource(AppResources.DrawableResources.btn_pause_white);

        handler.post(progressRunnable);
    }

    /**
     * Three cases: resume after a user pause, pause while audio is playing, or restart when audio
     * is neither paused nor playing, as after completion. Ignored until the audio player exists.
     */
    private void togglePlayback() {
        if (audioPlayer == null) {
            return;
        }
        if (paused) {
            startPlayback();
            EventReporter.reportEvent(this, "Call_Replay_Page", "播放按钮点击");
        } else {
            if (audioPlayer.isPlaying()) {
                audioPlayer.pause();
                paused = true;
                playPauseButton.setImageResource(AppResources.DrawableResources.btn_play_white);

                // The ticks stop first so no tick runs syncPlayback against the paused players.
                handler.removeCallbacks(progressRunnable);

                if (videoPlayerState == 2) {
                    videoPlayer.pause();
                }

                if (secondaryPlayerState == 2) {
                    secondaryVideoPlayer.pause();
                }

                EventReporter.reportEvent(this, "Call_Replay_Page", "暂停按钮点击");
            } else {
                playPauseButton.setImageResource(AppResources.DrawableResources.btn_pause_white);
                startPlayback();
            }
        }
    }

    /**
     * The rotation uses a linear interpolator so the spinner turns at a steady speed instead of
     * easing at each loop.
     */
    private void showLoadingAnimation() {
        loadingImage.setVisibility(View.VISIBLE);
        Animation rotateAnimation = AnimationUtils.loadAnimation(this, AppResources.AnimResources.anim_rotate_infinite);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        loadingImage.startAnimation(rotateAnimation);
    }

    /**
     * The mute image acts as the toggle, and its icon always shows the action the next tap will
     * perform.
     */
    private void showComment() {
        messageList.setVisibility(View.VISIBLE);
        muteImage.setImageResource(AppResources.ImageResources.direct_broadcasting_hide_comment);
    }

    private void hideComment() {
        messageList.setVisibility(View.GONE);
        muteImage.setImageResource(AppResources.ImageResources.direct_broadcasting_show_comment);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_call_playback;
    }

    @Override
    protected void getViews() {
        seekBar = findViewById(AppResources.IdResources.seekBar);
        messageList = findViewById(AppResources.IdResources.lvMessage);
        starView = findViewById(AppResources.IdResources.vgStarList);
        muteImage = findViewById(AppResources.IdResources.imvMuteIm);
        backgroundImage = findViewById(AppResources.IdResources.pvBackground);
        playPauseButton = findViewById(AppResources.IdResources.imvPlayOrPause);
        totalDurationText = findViewById(AppResources.IdResources.tvDurationTotal);
        currentDurationText = findViewById(AppResources.IdResources.tvDurationCurrent);
        loadingImage = findViewById(AppResources.IdResources.imvLoading);
        videoContainer = findViewById(AppResources.IdResources.vcCall);
        whiteBoard = findViewById(AppResources.IdResources.viewWhiteBoard);
    }

    @Override
    protected boolean initData() {
        // Without an order no whiteboard request is made, and onCreate loads only when both fields
        // are set.
        replayOrder = (LessonOrder)getIntent().getSerializableExtra("order");

        if (null != replayOrder) {
            replayManager = new WhiteboardListRequest(replayOrder.getRoomId());
            return true;
        }

        return false;
    }

    @Override
    protected void initViews() {
        backgroundImage.setImageDrawable(DrawableUtils.getDrawable(this, AppResources.ImageResources.direct_broadcasting_player_bg));
        getMNavBar().setLeftText(replayOrder.getCourseTitle());
        getMNavBar().setLeftTextColor(getResources().getColor(AppResources.ColorResources.white));
        starView.setStars(replayOrder.getStarCn());

        videoContainer.setPeerAvatar(replayOrder.getUserInfo().getAvatar());
        videoContainer.setCanSwitchCamera(false);
        videoContainer.setNeedCustomerProfile(false);
        // Starts with no video views; syncPlayback fills them in once streams are started.
        videoContainer.setVideoViews(null, null, false, false);

        whiteBoard.setLineDrawing(false, false);
    }

    /**
     * Only the mute image is routed here; the play button has its own listener.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (AppResources.IdResources.imvMuteIm == id) {
            if (messageList.getVisibility() == View.VISIBLE) {
                hideComment();
            } else {
                showComment();
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Stops any voice clip that is playing so it does not overlap the replay audio.
        VoicePlayer.getInstance().stop();

        if (replayManager != null && replayOrder != null) {
            // The whiteboard page list is refreshed before playback begins, since every tick looks
            // pages up from it.
            replayManager.refresh();
            LoadingDialog.show(this);
            OrderApi.getVideoInfo(replayOrder.getRoomId(), new OrderApi.VideoInfoCallback() {
                @Override
                public void onFailure(String error) {
                    LoadingDialog.dismiss(PlayBackActivity.this);
                    ToastUtil.showLongToast(error);
                }

                @Override
                public void onSuccess(ArrayList<VideoRecord> streams, CallRecord replayInfo) {
                    // A reply that arrives after the activity is destroyed is dropped, so no
                    // players are built for a dead screen.
                    if (isDestroyed()) {
                        return;
                    }
                    LoadingDialog.dismiss(PlayBackActivity.this);
                    PlayBackActivity.this.replayInfo = replayInfo;

                    if (PlayBackActivity.this.replayInfo == null || TextUtils.isEmpty(PlayBackActivity.this.replayInfo.getUrl())) {
                        ToastUtil.showLongToast(AppResources.StringRes.order_replay_error);
                    } else {
                        VideoRecord videoForSelf = null;
                        VideoRecord videoForPeer = null;

                        // Keeps the first stream from the current user and the first from anyone
                        // else. For streams [peer, self1, self2] it picks self1 and peer and stops
                        // at self1. Either can stay null and is then skipped.
                        for (VideoRecord stream: streams) {
                            if (stream.getUid() == ServiceLocator.getHttpClient().getUserId()) {
                                if (videoForSelf == null) {
                                    videoForSelf = stream;
                                }
                            } else {
                                if (videoForPeer == null) {
                                    videoForPeer = stream;
                                }
                            }

                            if (videoForSelf != null && videoForPeer != null) {
                                break;
                            }
                        }

                        PlayBackActivity.this.setupStreams(videoForSelf, videoForPeer);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Players are released and nulled, and pending ticks are removed, so progressRunnable
        // never runs against them after destruction.
        releaseVideoPlayer();
        releaseSecondaryPlayer();
        releaseAudioPlayer();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A progress of 0 makes updateProgressLabels read the audio position instead. Clearing
        // lastPageFrame on user drags makes the next tick redraw the board.
        updateProgressLabels(progress);

        if (fromUser) {
            lastPageFrame = null;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the ticks during a drag so they don't push the thumb back to the audio position.
        handler.removeCallbacks(progressRunnable);

        EventReporter.reportEvent(this, "Call_Replay_Page", "进度条滑动");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Audio jumps to the chosen point. A started video seeks to its matching point, or, if the
        // point is before its offset (for example 1000 with offset 3000), it pauses and returns to
        // state 1 until syncPlayback restarts it. Players still in state 1 are left for
        // syncPlayback.
        int position = seekBar.getProgress();
        audioPlayer.seekTo(position);

        if (videoPlayerState == 2) {
            if (position < leftStream.getServerTime()) {
                videoPlayer.pause();
                videoPlayerState = 1;
            } else {
                videoPlayer.seekTo((int)(position - leftStream.getServerTime()));
            }
        }

        if (secondaryPlayerState == 2) {
            if (position < rightStream.getServerTime()) {
                secondaryVideoPlayer.pause();
                secondaryPlayerState = 1;
            } else {
                secondaryVideoPlayer.seekTo((int)(position - rightStream.getServerTime()));
            }
        }

        if (!paused) {
            handler.post(progressRunnable);
        }
    }

    @Override
    protected void registerListeners() {
        // The mute image goes through this activity's onClick; the seek bar reports drags to the
        // three SeekBar callbacks here.
        muteImage.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
    }
}
