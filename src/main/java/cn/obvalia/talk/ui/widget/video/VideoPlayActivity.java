/*
 * Launched through start with a url extra: initData reads and checks it, then the view hooks find
 * the video view and a loading view, attach system media controls and start streaming. The
 * prepared listener hides the loading view, the error listener shows a toast and closes the
 * screen, and onPause pauses playback.
 */
package cn.obvalia.talk.ui.widget.video;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;

/**
 * Plays one video, given by url, full screen with the system media controls. It closes when the
 * video cannot be played.
 */
public class VideoPlayActivity extends BaseActivity {
    /**
     * start and initData both use this key, which is how the url reaches the activity.
     */
    private static final String kVideoUrl = "video_url";

    private VideoView videoView;
    private View loadingView;
    private String videoUrl;

    public static void start(Context context, String videoUrl) {
        context.startActivity(new Intent(context, VideoPlayActivity.class)
                .putExtra(kVideoUrl, videoUrl));
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_video_play;
    }

    /**
     * Without a url there is nothing to play, and the activity finishes.
     */
    @Override
    protected boolean initData() {
        videoUrl = getIntent().getStringExtra(kVideoUrl);
        // TextUtils.isEmpty is true for null and for "", so a missing extra and an empty one both
        // return false.
        return !TextUtils.isEmpty(videoUrl);
    }

    @Override
    protected void getViews() {
        videoView = findViewById(AppResources.IdResources.videoView);
        loadingView = findViewById(AppResources.IdResources.pbLoading);
    }

    @Override
    protected void initViews() {
        MediaController controller = new MediaController(this);
        // Anchoring to the video view places the control bar over it.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // Uri.parse does not check the url, so a bad one only shows up later through the error
        // listener.
        videoView.setVideoURI(Uri.parse(videoUrl));
        videoView.start();
    }

    @Override
    protected void registerListeners() {
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                loadingView.setVisibility(View.GONE);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ToastUtil.showToast(getString(AppResources.StringRes.video_play_failed));
                finish();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                return true;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is only paused here; nothing in this class starts it again on resume.
        videoView.pause();
    }
}
