/*
 * Runs the broadcaster's side of a live room. It adds a camera preview and creates a recorder each
 * time the base class reports a valid channel. The start button becomes usable only once the
 * preview is ready and the room has been entered. Recorder status and error callbacks drive a
 * status banner, send error reports through the room manager, and on a fatal error stop the
 * broadcast and force the screen closed. Whiteboard images reach viewers through shareWhiteBoard,
 * which is fed by courseware paging and by picker results returned under request codes 1000 and
 * 1003. A static exit timestamp spaces a new screen's preview start at least 2 s after the
 * previous screen was destroyed.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.broadcast.DirectBroadcastManager;
import cn.obvalia.talk.broadcast.LiveChannel;
import cn.obvalia.talk.broadcast.QuestionInfo;
import cn.obvalia.talk.broadcast.Recorder;
import cn.obvalia.talk.broadcast.RoomInfo;
import cn.obvalia.talk.live.capture.AspectRatioView;
import cn.obvalia.talk.live.capture.LiveRecorder;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.api.LivecastApi;
import cn.obvalia.talk.ui.utils.picture.PictureSelectOptions;
import cn.obvalia.talk.ui.utils.picture.PictureSource.LocalPicture;
import cn.obvalia.talk.ui.utils.picture.RemotePictureOptions;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;
import cn.obvalia.talk.ui.utils.picture.SelectRemotePicturesActivity;
import cn.obvalia.talk.ui.widget.RedPointNumberView;
import cn.obvalia.talk.ui.widget.voice.VoiceNotificationController;
import cn.obvalia.talk.ui.widget.whiteboard.LiveCastWhiteBoardControllerView;

import java.util.ArrayList;

/**
 * 直播主播端
 */
public class DirectBroadcastingActivity extends BaseDirectBroadcastingActivity
        implements Recorder.ErrorListener,
                   Recorder.RecorderStatusListener {

    /**
     * Start or restart button. It stays invisible until preview and room entry both finish, hides
     * while the keyboard is up, and is hidden once streaming starts or room entry fails.
     */
    private TextView startView;
    private ImageButton switchCameraButton;
    private ImageButton pictureButton;
    private ImageView videoMaskView;
    private ImageView bottomMaskView;
    private ImageView whiteBoardPromptView;
    /**
     * Set only when the keyboard hid a visible start button, so closing the keyboard restores the
     * button only in that case and never reveals one that was hidden for another reason.
     */
    private boolean startHiddenByKeyboard;
    private AspectRatioView previewView;
    private RedPointNumberView questionCountView;

    /**
     * Null until a valid channel arrives and again after releaseStreamer; it is replaced with a
     * new recorder on every valid channel change.
     */
    private Recorder liveCastStreamer;
    /**
     * Static, so it outlives the activity: onDestroy writes it and the next instance's
     * onChannelChanged reads it. At 0, the gap to the current time is huge, so no delay is
     * applied.
     */
    private static long lastExitTimeMillis = 0;
    private  TextView statusView;

    /**
     * Turns true 500 ms after the preview starts. onRoomEntered checks it so the start button
     * appears whichever of preview readiness and room entry finishes last.
     */
    private  boolean roomReady = false;

    /**
     * Limits the BadNetwork report to once per activity instance, while the on-screen tip may
     * still appear many times.
     */
    private  boolean badNetworkReported = false;

    /**
     * Cancelling the pending hide first keeps an older timer from hiding a newer message. For
     * example, if a tip auto-hides after 3 s and a sticky message replaces it 1 s later, the
     * sticky one stays until another call hides it.
     */
    private void showStatus(int status , boolean autoHide) {
        statusView.setText(status);
        statusView.setVisibility(View.VISIBLE);
        statusView.removeCallbacks(hideStatusTask);
        if (autoHide) {
            statusView.postDelayed(hideStatusTask, 3000);
        }
    }

    /**
     * Kept as one shared instance so removeCallbacks in showStatus can find and cancel it.
     */
    private Runnable hideStatusTask = new Runnable() {
        @Override
        public void run() {
            statusView.setVisibility(View.GONE);
        }
    };
    /**
     * Reports the page-entry event before starting the screen, and passes the room under the
     * "RoomInfo" extra key.
     */
    public static void launch(Context context, RoomInfo roomInfo) {
        EventReporter.reportEvent(context, "tab_live_cast_anchor", "页面进入");
        Intent intent = new Intent(context, DirectBroadcastingActivity.class);
        intent.putExtra("RoomInfo", roomInfo);
        context.startActivity(intent);
    }

    /**
     * True only when courseware exists and holds at least one picture. Callers use it to choose
     * between paging courseware and picking a picture.
     */
    private boolean hasWhiteBoardPictures(RoomInfo roomInfo) {
        return roomInfo.getCourseware() != null && !roomInfo.getCourseware().getPictures().isEmpty();
    }

    private int currentPhotoIndex = 0;

    /**
     * Clamps the index into range before use. With 5 pictures, an index of 7 becomes 4 and the
     * counter reads "5 / 5"; an index of -1 becomes 0. Only when needRefresh is set does it store
     * the index on the server and share the picture. With false, it just syncs the counter.
     */
    private void updatePhotoPreview(boolean needRefresh) {
        if (roomInfo.getCourseware() == null || roomInfo.getCourseware().getPictures().isEmpty()) {
            return;
        }
        ArrayList<MediaInfo> photos = roomInfo.getCourseware().getPictures();
        if (currentPhotoIndex >= photos.size()) {
            currentPhotoIndex = photos.size() - 1;
        } else if (currentPhotoIndex < 0) {
            currentPhotoIndex = 0;
        }
        whiteBoardCountText.setText((currentPhotoIndex + 1) + " / " + photos.size());
        if (needRefresh) {
            LivecastApi.setCoursewareIndex(roomInfo.getLid(), currentPhotoIndex);
            shareWhiteBoard(photos.get(currentPhotoIndex).getOriginUrl());
        }
    }

    /**
     * Stores the flag that showRoomInfo reads to label its menu item. Only the hide action is
     * reported as an event.
     */
    private void setCommentsVisible(final boolean visible) {
        isMessageVisible = visible;
        if (!visible) {
            EventReporter.reportEvent(this, "tab_live_cast_anchor", "点击隐藏评论");
        }
        setMessageListVisible(visible);
    }

    /**
     * The local whiteboard is updated only after the room message succeeds, so the broadcaster
     * sees what viewers received. A null or empty URL clears the whiteboard and skips the share
     * event. On failure the current whiteboard stays and the error is toasted.
     */
    private void shareWhiteBoard(final String imageUrl) {
        LoadingDialog.show(this);
        broadcastManager.sendRoomMessage(imageUrl, new LivecastApi.WhiteboardCallback() {
            @Override
            public void onSuccess() {
                LoadingDialog.dismiss(DirectBroadcastingActivity.this);
                updateWhiteboard(imageUrl);
                if (!TextUtils.isEmpty(imageUrl)) {
                    EventReporter.reportEvent(DirectBroadcastingActivity.this, "tab_live_cast_anchor", "成功分享图片白板");
                }
            }

            @Override
            public void onFailure(String error) {
                LoadingDialog.dismiss(DirectBroadcastingActivity.this);
                ToastUtil.showLongToast(error);
            }
        });
    }


    /**
     * Nothing happens here; preview and recorder setup wait for onChannelChanged.
     */
    @Override
    public void onStart(LiveChannel server) {
    }

    /**
     * Only a valid channel acts here; an invalid one leaves any existing recorder alone. The old
     * recorder is released before a new one is built, so at most one is held. Delay example: if
     * the last screen exited 500 ms ago, the gap is 500 and the delay is 1500 ms. If it exited
     * 3000 ms ago, the delay is 0.
     */
    @Override
    public void onChannelChanged(LiveChannel server, boolean valid) {

        if (valid) {
            releaseStreamer();
            liveCastStreamer = new LiveRecorder(previewView, broadcastManager.getChannelInfo().getLivePush());
            liveCastStreamer.setStatusListener(this);
            liveCastStreamer.setErrorListener(this);
            long now = System.currentTimeMillis();
            long delay = now - lastExitTimeMillis;
            if (delay < 2000) {
                delay = 2000 - delay;
            } else {
                delay = 0;
            }

            // Two stages. After the delay the preview starts; 500 ms later the start button shows
            // if a channel still exists, the video mask is removed and roomReady is set. The null
            // check skips the start if the recorder was released during the wait.
            getMRootView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != liveCastStreamer) {
                        liveCastStreamer.startPreview();
                        getMRootView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (broadcastManager.hasChannel()) {
                                    startView.setVisibility(View.VISIBLE);
                                }
                                // The parent check lets this run more than once, since a later
                                // channel change finds the mask already removed.
                                if (videoMaskView.getParent() != null) {
                                    ((ViewGroup) videoMaskView.getParent()).removeView(videoMaskView);
                                }
                                roomReady = true;
                            }
                        }, 500);
                    }
                }
            }, delay);
        }
    }

    /**
     * Only code 1 is handled: it shows an auto-hiding tip every time but reports BadNetwork just
     * once. Other codes are ignored.
     */
    @Override
    public void onError(Recorder sender, int what) {
        if (what == 1) {
            showStatus(R.string.bad_network_tip,true);
            if (!badNetworkReported) {
                roomManager.reportError(broadcastManager, "BadNetwork");
                badNetworkReported = true;
            }
        }
    }

    /**
     * On error, code 3 picks the network-specific restart text and any other code picks the
     * generic one. Codes 1 to 5 map to report labels; any other code shows the dialog but sends no
     * report.
     */
    @Override
    public void onStatusChanged(Recorder sender, Recorder.RecorderStatus status) {
        Logger.debug("onStatusChanged:" + status.ordinal());
        if (status == Recorder.RecorderStatus.error) {
            final int networkError = sender.getErrorCode() == 3 ? R.string.direct_broadcasting_network_error_restart :
                                     R.string.direct_broadcasting_error_restart;
            int errorCode = sender.getErrorCode();
            String error = "";
            if (errorCode == 3) {
                error = "ErrorNetwork";
            } else if (errorCode == 4) {
                error = "ErrorAudio";
            } else if (errorCode == 5) {
                error = "ErrorVideo";
            } else if (errorCode == 1) {
                error = "ErrorStart";
            } else if (errorCode == 2) {
                error = "ErrorEnd";
            }
            
            if (error.length() > 0) {
                roomManager.reportError(broadcastManager, error);
            }

            // The dialog can't be cancelled and has no cancel button, so its confirm action is the
            // only way out and it finishes the screen. The broadcast is stopped at once, and the
            // banner stays because autoHide is false.
            SDAlertDlg.show(
                    getString(networkError), this, result -> {
                        finish();
            }).setCancelable(false)
                    .setCancelVisible(false);
            roomManager.stopBroadcast(broadcastManager);
            showStatus(networkError, false);
        } else if (status == Recorder.RecorderStatus.connecting) {
            // The connecting message stays up until a later status hides it.
            showStatus(R.string.direct_broadcasting_connecting,false);
        }else if (status == Recorder.RecorderStatus.recording) {
            statusView.setVisibility(View.GONE);
        }else if (broadcastManager.hasChannel()){
            statusView.setVisibility(View.GONE);
        }
    }

    /**
     * The base class updates the question list first, so the badge reads the count after the
     * ignore.
     */
    @Override
    public void onIgnore(final QuestionInfo info) {
        super.onIgnore(info);
        questionCountView.setData(questionList.getCount2());
    }

    /**
     * A room already live relabels the button as restart. On entry, the stored courseware index is
     * restored with needRefresh false, so the counter syncs without sending the index back or
     * sharing again.
     */
    @Override
    public void onRoomEnterChanged(RoomInfo roomInfo, boolean entered) {
        super.onRoomEnterChanged(roomInfo, entered);

        if (roomInfo.getState() == RoomInfo.RoomState.kLive) {
            startView.setText(R.string.direct_broadcasting_restart_btn);
        }

        if (entered && hasWhiteBoardPictures(roomInfo)) {
            currentPhotoIndex = roomInfo.getCourseware().getIndex();

            updatePhotoPreview(false);
        }
    }

    /**
     * Drawings are cleared before the base class applies the new image. The draw prompt shows only
     * for a non-empty image and only while the preference is true; tapping the prompt sets it
     * false. The image color depends on the app variant.
     */
    @Override
    protected void updateWhiteboard(String whiteboard) {
        whiteBoardView.clearWhiteBoard();
        super.updateWhiteboard(whiteboard);
        if (!TextUtils.isEmpty(whiteboard) && ServiceLocator.getPrefs().getBoolean(
                "show_direct_broadcasting_white_board_prompt", true)) {
            whiteBoardPromptView.setVisibility(View.VISIBLE);
            if (BaseApplication.isServicerApp()) {
                whiteBoardPromptView.setImageResource(R.drawable.white_board_draw_tip_red);
            } else {
                whiteBoardPromptView.setImageResource(R.drawable.white_board_draw_tip_blue);
            }
        }
    }

    @Override
    protected String getChannelName() {
        return previewView == null ? "unknown" : previewView.getSDKVersion();
    }

    /**
     * If the question panel is open, the list is reset so it reflects the new arrivals; the badge
     * always takes the passed count.
     */
    @Override
    public void onNewQuestion(int count) {
        if (questionContainer.getVisibility() == View.VISIBLE) {
            questionList.reset();
        }
        questionCountView.setData(count);
    }

    /**
     * The badge is read after the base class records the answer, so it matches the updated list.
     */
    @Override
    public void onAnswer(final QuestionInfo info) {
        super.onAnswer(info);
        questionCountView.setData(questionList.getCount2());
    }

    /**
     * The message is shown without auto-hide and the start button is removed, so the broadcast
     * cannot be started after a failed entry.
     */
    @Override
    public void onEnterError(String message) {
        super.onEnterError(message);

        statusView.setVisibility(View.VISIBLE);
        statusView.setText(message);
        startView.setVisibility(View.GONE);
    }

    /**
     * The other half of the roomReady check: the button shows here only if the preview finished
     * first.
     */
    @Override
    public void onRoomEntered() {
        super.onRoomEntered();

        if (roomReady) {
            startView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStartError(String error) {
    }

    /**
     * The camera-switch event is sent only when the base class did not consume the click. The base
     * result is returned unchanged.
     */
    @Override
    protected boolean reportClick(int id) {
        boolean consumed = super.reportClick(id);
        if (!consumed) {
            if (id == R.id.switchBtn) {
                EventReporter.reportEvent(this, "tab_live_cast_anchor", "点击切换摄像头");
            }
        }
        return consumed;
    }

    @Override
    public void onStop2() {
    }

    @Override
    public void onKicked() {
    }

    /**
     * Whole minutes are used, so 150 s shows "2" minutes. From 1 to 59 s the minute count is 0, so
     * the label is hidden rather than shown as exceeded. The exceeded text appears only at 0 s or
     * less, whether or not the room is within its live time.
     */
    @Override
    protected void refreshView() {
        long remainTime = broadcastManager.getRemainingTime();
        long remainMinute = remainTime / 60;
        timeText.setVisibility(View.VISIBLE);
        if (broadcastManager.isInLiveTime() && remainMinute > 0) {
            timeText.setText(getString(R.string.direct_broadcasting_live_time_left, remainMinute));
        } else if (remainTime <= 0) {
            timeText.setText(R.string.direct_broadcasting_live_time_exceeded);
        } else {
            timeText.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_direct_broadcasting;
    }

    @Override
    protected void getViews() {
        super.getViews();

        startView = findViewById(R.id.tvStart);
        switchCameraButton = findViewById(R.id.switchBtn);
        pictureButton = findViewById(R.id.btnPicture);
        videoMaskView = findViewById(R.id.imvVideoMask);
        bottomMaskView = findViewById(R.id.imvBottomMask);
        whiteBoardPromptView = findViewById(R.id.imvWhiteBoardDrawPrompt);
        questionCountView = findViewById(R.id.vQuestionCount);
        statusView = findViewById(R.id.tvStatus);
    }

    /**
     * Without a channel it only toasts. Otherwise it cancels the voice notification, tells the
     * room manager the broadcast started, then starts streaming and hides the button.
     */
    void startLive() {
        if (!broadcastManager.hasChannel()) {
            // fail to start the live
            ToastUtil.showToast(R.string.direct_broadcasting_start_fail);
            return;
        }
        VoiceNotificationController.getInstance().cancelNotification();
        roomManager.startBroadcast(broadcastManager);
        liveCastStreamer.startStreaming();
        startView.setVisibility(View.GONE);
    }

    /**
     * Both labels and the visibility flag are captured when the sheet opens, and the tap is
     * matched by label text. So toggling flips the state seen at open time. The sheet is 178 dp
     * wide and anchored bottom-right, 70 dp up and 10 dp in.
     */
    @Override
    void showRoomInfo() {
        final boolean commentsVisible = isMessageVisible;
        final String shareLabel = getString(R.string.direct_broadcasting_share);
        final String commentsLabel = getString(isMessageVisible ?
                R.string.direct_broadcasting_hide_comment :
                R.string.direct_broadcasting_show_comment);

        ArrayList<String> options = new ArrayList<>();
        options.add(shareLabel);
        options.add(commentsLabel);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DisplayUtils.dpToPx(178.0f, this), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        params.bottomMargin = DisplayUtils.dpToPx(70.0f, this);
        params.rightMargin = DisplayUtils.dpToPx(10.0f, this);

        XCActionSheet.showWithOptions(this,
                options, true, new XCActionSheet.ItemListener() {
                    @Override
                    public void onItemSelected(String text) {
                        if (text.equals(commentsLabel)) {
                            setCommentsVisible(!commentsVisible);
                        } else if (text.equals(shareLabel)) {
                            reportClick(R.id.imvShare);
                            shareRoomImage();
                        }
                    }
                }, params);
    }


    @Override
    protected boolean initData() {
        return super.initData();
    }

    /**
     * The window's root view takes the content background, and the masks are set before the
     * preview exists.
     */
    @Override
    protected void initViews() {
        super.initViews();

        View root = findViewById(R.id.rootView);
        root.getRootView().setBackgroundColor(getResources().getColor(R.color.bg_content));

        videoMaskView.setImageDrawable(DrawableUtils.getDrawable(this, R.mipmap.direct_broadcasting_player_bg));
        bottomMaskView.setImageDrawable(DrawableUtils.getDrawable(this, R.mipmap.direct_broadcast_text_mask_down));

        // The preview is built in code and fills videoContainer. Until it exists,
        // getChannelName reports "unknown".
        previewView = new AspectRatioView(this);
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        fp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        previewView.setLayoutParams(fp);
        videoContainer.addView(previewView);

        // INVISIBLE rather than GONE keeps the button's layout space while the preview is not
        // ready.
        startView.setVisibility(View.INVISIBLE);
    }

    @Override
    String getEventTag() {
        return "tab_live_cast_anchor";
    }

    /**
     * The prompt's clicks go to this activity's onClick, which persists its dismissal.
     */
    @Override
    protected void registerListeners() {
        super.registerListeners();

        whiteBoardPromptView.setOnClickListener(this);

        startView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportClick(R.id.tvStart);
                startLive();
            }
        });

        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportClick(R.id.switchBtn);
                if (null != liveCastStreamer) {
                    liveCastStreamer.switchCamera();
                }
            }
        });

        // Toggles the whiteboard. If one is showing, sharing null clears it. Otherwise it shares
        // the current courseware page, or opens the local picker under request code 1000 when
        // there is no courseware.
        pictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(broadcastManager.getWhiteboard())) {
                    // 已存在白板, 清除白板
                    shareWhiteBoard(null);
                } else {
                    // 不存在白板, 需要展示白板
                    EventReporter.reportEvent(DirectBroadcastingActivity.this, "tab_live_cast_anchor", "点击分享图片白板");
                    if (!hasWhiteBoardPictures(roomInfo)) {
                        PictureSelectOptions options = new PictureSelectOptions();
                        options.maxCount = 1;
                        options.allowMultiSelect = true;
                        SelectLocalPicturesActivity.start(
                                DirectBroadcastingActivity.this,
                                options,
                                1000);
                    } else {
                        updatePhotoPreview(true);
                    }
                }
            }
        });

        // Changing the picture opens the remote picker over the courseware (code 1003), or the
        // local picker (code 1000) without courseware.
        whiteBoardView.setChangeWhiteBoardButtonClick(new LiveCastWhiteBoardControllerView.WhiteBoardChangeListener() {
            @Override
            public void onChangePicture() {
                EventReporter.reportEvent(DirectBroadcastingActivity.this, "tab_live_cast_anchor", "选图片功能使用");
                if (hasWhiteBoardPictures(roomInfo)) {
                    SelectRemotePicturesActivity.start(
                            DirectBroadcastingActivity.this,
                            new RemotePictureOptions(roomInfo.getCourseware().getPictures(), 1).setSelectable(true)
                                    .setPreviewable(true),
                            getString(R.string.direct_broadcasting_pic_input_title),
                            1003
                    );
                } else {
                    PictureSelectOptions options = new PictureSelectOptions();
                    options.maxCount = 1;
                    options.allowMultiSelect = true;
                    SelectLocalPicturesActivity.start(
                            DirectBroadcastingActivity.this,
                            options,
                            1000);
                }
            }

            // Paging moves one step within the bounds and shares the new page; at either end it
            // only shows a toast and the index stays.
            @Override
            public void onNextPage() {
                if (currentPhotoIndex < roomInfo.getCourseware().getPictures().size() - 1) {
                    currentPhotoIndex++;
                    updatePhotoPreview(true);
                } else {
                    ToastUtil.showLongToast(R.string.white_board_last_photo);
                }
            }

            @Override
            public void onPrevPage() {
                if (currentPhotoIndex > 0) {
                    currentPhotoIndex--;
                    updatePhotoPreview(true);
                } else {
                    ToastUtil.showLongToast(R.string.white_board_first_photo);
                }
            }
        });
    }

    /**
     * Results that are not RESULT_OK are ignored for both request codes. For code 1000, only the
     * first picture is used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<LocalPicture> photoSelected = (ArrayList<LocalPicture>) (data.getSerializableExtra("pics"));
                if (photoSelected != null && !photoSelected.isEmpty()) {
                    LocalPicture picture = photoSelected.get(0);
                    EventReporter.reportEvent(this, "tab_live_cast_anchor", "白板功能使用");
                    // An enabled picture is uploaded and its returned URL shared. A picture that
                    // is not enabled counts as a blank whiteboard, and its path is shared directly
                    // with no upload.
                    if (picture.isEnabled()) {
                        LoadingDialog.show(this);
                        broadcastManager.uploadPicture(photoSelected.get(0), new DirectBroadcastManager.PictureUploadListener() {
                            @Override
                            public void onUploaded(final String pictureUrl) {
                                LoadingDialog.dismiss(DirectBroadcastingActivity.this);
                                shareWhiteBoard(pictureUrl);
                            }

                            @Override
                            public void onUploadFailed(final String error) {
                                LoadingDialog.dismiss(DirectBroadcastingActivity.this);
                                ToastUtil.showLongToast(error);
                            }
                        });
                    } else {
                        // 空白白板
                        EventReporter.reportEvent(this, "tab_live_cast_anchor", "空白白板使用");
                        shareWhiteBoard(picture.getPath());
                    }
                }
            }
        } else if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                // A position of 0 or more selects a courseware page by index. The default of -1
                // means no position was returned, so a local item is uploaded before sharing and a
                // remote one is shared by its URL.
                MediaInfo mediaInfo = (MediaInfo) data.getSerializableExtra("selected_inner_photo");
                int selectedPicturePosition = data.getIntExtra("selected_inner_photo_position", -1);
                if (selectedPicturePosition >= 0) {
                    currentPhotoIndex = selectedPicturePosition;
                    updatePhotoPreview(true);
                } else if (mediaInfo.isLocal()) {
                    LoadingDialog.show(this);
                    broadcastManager.uploadPicture(new LocalPicture(mediaInfo.getOriginUrl()), new DirectBroadcastManager.PictureUploadListener() {
                        @Override
                        public void onUploaded(String pictureUrl) {
                            LoadingDialog.dismiss(DirectBroadcastingActivity.this);
                            shareWhiteBoard(pictureUrl);
                        }

                        @Override
                        public void onUploadFailed(String error) {
                            LoadingDialog.dismiss(DirectBroadcastingActivity.this);
                            ToastUtil.showLongToast(error);
                        }
                    });
                } else {
                    shareWhiteBoard(mediaInfo.getOriginUrl());
                }
            }
        }
    }

    /**
     * The base class gets the back press first. The screen closes directly only when the room is
     * not live and the recorder is missing or not recording. Otherwise a confirm dialog appears,
     * and confirming stops the broadcast before closing. The title and confirm text follow the
     * device language.
     */
    @Override
    public void onBackPressed() {
        if (!super.handleBackPress()) {
            if (broadcastManager.getRoomInfo().getState() != RoomInfo.RoomState.kLive &&
                    (liveCastStreamer == null || liveCastStreamer.getStatus() != Recorder.RecorderStatus.recording)) {
                super.onBackPressed();
            } else {
                SDAlertDlg.showWithTitle(DisplayUtils.isChineseLanguage() ? "提示" : "Confirm",
                        getString(R.string.direct_broadcasting_end_live_prompt), this, new SDAlertDlg.ResultListener() {
                    @Override
                    public void onResult(boolean ok) {
                        if (ok) {
                            roomManager.stopBroadcast(broadcastManager);
                            DirectBroadcastingActivity.super.onBackPressed();
                        }
                    }
                }).setConfirmText(DisplayUtils.isChineseLanguage() ? "结束直播" : "End");
            }
        }
    }

    /**
     * The prompt's dismissal is committed synchronously, so updateWhiteboard won't show it again
     * while the preference stays false.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.imvWhiteBoardDrawPrompt == id) {
            whiteBoardPromptView.setVisibility(View.GONE);
            SharedPreferences.Editor ed = ServiceLocator.getPrefs().edit();
            ed.putBoolean("show_direct_broadcasting_white_board_prompt", false);
            ed.commit();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Listeners are cleared before release so a released recorder sends no callbacks. Nulling the
     * field lets every null check skip it afterwards.
     */
    private void releaseStreamer() {
        if (null != liveCastStreamer) {
            liveCastStreamer.setErrorListener(null);
            liveCastStreamer.setStatusListener(null);
            liveCastStreamer.release();
            liveCastStreamer = null;
        }
    }

    /**
     * Listeners are detached before releasing, so no recorder callback reaches a screen being
     * destroyed. The exit time is recorded last, and it spaces the next screen's start.
     */
    @Override
    protected void onDestroy() {
        releaseStreamer();
        super.onDestroy();
        lastExitTimeMillis = System.currentTimeMillis();
    }

    /**
     * The saved flag makes the restore depend on the keyboard having hidden the button, not on
     * whether it is visible now.
     */
    @Override
    public void onKeyboardStateChange(boolean isVisible) {
        super.onKeyboardStateChange(isVisible);
        if (isVisible) {
            if (startView.getVisibility() == View.VISIBLE) {
                startHiddenByKeyboard = true;
                startView.setVisibility(View.GONE);
            }
        } else if (startHiddenByKeyboard) {
            startHiddenByKeyboard = false;
            startView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onRestart runs only after onStop, so each resume here follows the pause below.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (null != liveCastStreamer) {
            liveCastStreamer.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != liveCastStreamer) {
            liveCastStreamer.pause();
        }
    }

    /**
     * The touch is consumed only to close an open keyboard; otherwise it passes on unhandled.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        if (getMIsKeyboardShowing()) {
            consumed = true;
            DisplayUtils.hideKeyboard(this);
        }
        return consumed;
    }

}
