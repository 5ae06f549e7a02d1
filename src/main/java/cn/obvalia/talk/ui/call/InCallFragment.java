/*
 * Runs the in-call screen of a one-to-one call by combining video, call status, a chat list, star
 * rewards and a shared whiteboard around the session that the service locator reports as current.
 * onCreateView binds every view and then calls initialize, which loads the arguments, builds the
 * UI and only then registers listeners, because the listeners rely on the fields set up before
 * them. Session, playback, page, badge, push-message and event-bus callbacks then refresh the
 * status line, the whiteboard and the message list. Pictures chosen in picker activities come back
 * through onActivityResult and usually end in shareWhiteBoard, which posts the URL to the server
 * and shows it locally only once that succeeds. onDestroy detaches the session, playback,
 * event-bus, observer, push-message and badge listeners.
 */
package cn.obvalia.talk.ui.call;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.badge.BadgeManager;
import cn.obvalia.talk.call.CallSession;
import cn.obvalia.talk.call.CallState;
import cn.obvalia.talk.call.MessageList;
import cn.obvalia.talk.call.PlayController;
import cn.obvalia.talk.classroom.rtc.CourseWare;
import cn.obvalia.talk.image.MediaInfo;
import cn.obvalia.talk.chat.message.ChatEntry;
import cn.obvalia.talk.chat.message.ChatManager;
import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.chat.message.ChatMessages;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.chat.message.MessageEvent;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.drawing.DrawPath;
import cn.obvalia.talk.drawing.ViewRect;
import cn.obvalia.talk.ui.course.detail.multiple.ordinary.SelectCourseWareActivity;
import cn.obvalia.talk.ui.dialog.SelectCourseLevelDialog;
import cn.obvalia.talk.ui.message.chat.MessageListAdapter;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.StarAnimationHelper;
import cn.obvalia.talk.ui.utils.api.CallHelper;
import cn.obvalia.talk.ui.utils.api.HonourApi;
import cn.obvalia.talk.ui.utils.picture.PictureContent;
import cn.obvalia.talk.ui.utils.picture.PictureSelectOptions;
import cn.obvalia.talk.ui.utils.picture.PictureSource;
import cn.obvalia.talk.ui.utils.picture.PictureUploader;
import cn.obvalia.talk.ui.utils.picture.RemotePictureOptions;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;
import cn.obvalia.talk.ui.utils.picture.SelectRemotePicturesActivity;
import cn.obvalia.talk.ui.widget.BadgeStarView;
import cn.obvalia.talk.ui.widget.RedPointNumberView;
import cn.obvalia.talk.ui.widget.VideoContainerForCall;
import cn.obvalia.talk.ui.widget.whiteboard.SingleTalkWhiteBoardControllerView;
import de.greenrobot.event.EventBus;

/**
 * Implements every listener interface itself, so the one instance is what gets registered with
 * each source in registerListeners. The callbacks therefore read fields that initialize fills, and
 * they are expected only after that registration has run.
 */
public class InCallFragment extends Fragment implements View.OnClickListener, View.OnTouchListener,
        AbsListView.OnScrollListener, DataSource.Observer, BadgeManager.BadgeListener, CallSession.Listener,
        PlayController.PageListener, PlayController.PlayStateListener, ChatManager.MessageListener,
        VideoContainerForCall.VideoViewClickListener, SingleTalkWhiteBoardControllerView.PhotoIndexChangedListener {

    /**
     * Request codes tell onActivityResult which picker returned: 1000 adds photos to the chat,
     * 1001 puts one local picture on the whiteboard, and 1002 comes from the remote-picture or
     * course-ware picker. The three values must stay distinct.
     */
    private final static int kRequestCodeShowPictures = 1000;
    private final static int kRequestCodeSendPicture = 1001;
    private final static int kRequestCodeFromCoursePictures = 1002;

    private View callLayout;
    private VideoContainerForCall videoContainer;
    private PictureView avatarView;
    private TextView nicknameView;
    private TextView callStatusView;
    private TextView hangUpView;
    private ImageView keyboardButton;
    private ImageView muteImButton;
    private ImageView starButton;
    private ImageView photoButton;
    private RedPointNumberView commentCountView;
    private View talkButtonsLayout;
    private ListView messageListView;
    private View inputLayout;
    private EditText inputEditText;
    private ImageView whiteBoardPromptView;
    private View sendButton;
    /**
     * Taken from the "peer_info" argument. Its id selects the chat history, and its avatar and
     * name fill the header.
     */
    private GroupMember peerInfo;
    /**
     * Set from the call monitor's current session. When it is null, initialize finishes the
     * activity, and onDestroy uses the null check to skip detaching session listeners.
     */
    private CallSession callManager;
    private ChatMessages chatData;
    private ImageView loadingView;
    private MessageListAdapter messageAdapter;
    /**
     * Wraps chatData and the session for the adapter. The fragment observes it, so changes arrive
     * in onDataChanged.
     */
    private MessageList messageHandler;
    /**
     * Height of the loading header in pixels, converted from 40dp. It is also the top offset used
     * to keep the list in place after older messages are prepended.
     */
    private int loadingHeight;
    /**
     * Recomputed when a scroll settles and forced true by setInputMode. While true, every data
     * change scrolls to the newest row.
     */
    private boolean isAtBottom = true;
    /**
     * Adapter row count saved just before older messages are requested. onDataChanged subtracts it
     * from the new count to find the row that was on top before the load.
     */
    private int lastMessageCount = 0;
    private boolean isLoadingMore = false;
    /**
     * While true, touches on the message list hide the soft keyboard and are consumed by onTouch.
     */
    private boolean isInputMode = false;
    private ImageView voiceControlButton;
    private ImageView addPhotoButton;
    /**
     * Obtained from callManager.getStats(). It holds the pages, the room key (the URL currently
     * shared on the whiteboard), the lessons and the playback player that the whiteboard code
     * reads.
     */
    private PlayController callRoom;
    /**
     * Set in onResume and cleared in onPause, so the whiteboard tools are refreshed only while the
     * screen is in the foreground.
     */
    private boolean resumed = false;
    /**
     * Kept so that a listener supplied before the view exists is still handed to the video
     * container in setupCallUi.
     */
    private VideoContainerForCall.RemoteVideoStateListener remoteVideoListener;
    private ViewGroup avatarContainer;
    private ViewGroup rootView;
    /**
     * A push message that arrived while no activity was attached. setupCallUi replays it through
     * onMessage.
     */
    private ChatMessage pendingMessage;
    private SingleTalkWhiteBoardControllerView whiteBoardView;

    /**
     * Blocks further star taps while an add-star request or its fly animation is in progress. It
     * is cleared on failure, on animation end, or when no star slot is free.
     */
    private boolean isStarAnimating = false;
    /**
     * Playback time received by onTimeChanged before the whiteboard view existed. initialize uses
     * it to select the starting page.
     */
    private long pendingStartTime = 0;
    private BadgeStarView starListView;

    /**
     * Plays the fly animation towards the next free star slot whenever the badge manager reports a
     * change.
     */
    @Override
    public void onBadgeChanged(int badgeId, long badge) {
        playStarAnimation(starListView.getNextStarPoint());
    }

    // Plays the prompt animation on the star button again every five minutes.
    private Runnable starRunnable = new Runnable() {
        @Override
        public void run() {
            StarAnimationHelper.playPromptAnimation(getActivity(), starButton, 5);
            // Removing before re-posting keeps only one pending copy of this runnable. This
            // matters because a tap on the star button also posts it.
            starButton.removeCallbacks(starRunnable);

            starButton.postDelayed(starRunnable, 5 * 60 * 1000);
        }
    };

    /**
     * The order matters: arguments first, then the UI, then the listeners. If there is no current
     * session, the activity is finished and no listener is registered.
     */
    private void initialize() {
        loadArguments();
        if (null == callManager) {
            getActivity().finish();
            return;
        }

        setupCallUi();
        registerListeners();

        // Restores pages that were loaded before this view existed, starting at the time stored in
        // pendingStartTime.
        if (!callRoom.getPages().isEmpty()) {
            whiteBoardView.setPhotoListAndSelect(callRoom.getPages(), pendingStartTime, callRoom.getPlayer().getRecordText());
        }
    }

    private void loadArguments() {
        peerInfo = (GroupMember) getArguments().getSerializable("peer_info");
        callManager = ServiceLocator.getCallMonitor().getCurrentSession();
        // Requires that newInstance supplied "peer_info", because its id is read immediately to
        // look up the single-chat history.
        chatData = ServiceLocator.getFileStore().getChatMessages(peerInfo.getId(), ChatType.kSingleChat);
    }

    /**
     * The photo button is shown only in the servicer build of the app.
     */
    private void updatePhotoButtonVisibility() {
        if (BaseApplication.isServicerApp()) {
            photoButton.setVisibility(View.VISIBLE);
        } else {
            photoButton.setVisibility(View.GONE);
        }
    }

    private void setupCallUi() {
        // The message model must exist before the adapter is created later in this method, and
        // callRoom must be set before the whiteboard and status calls read it.
        messageHandler = new MessageList(chatData, callManager);
        callRoom = callManager.getStats();

        whiteBoardView.restoreWhiteBoard();

        videoContainer.setPeerAvatar(peerInfo.getAvatar());
        videoContainer.setOnRemoteVideoStateChanged(remoteVideoListener);

        // In the servicer app, the star prompt timer starts at once, and the star button and star
        // list appear once the call has run 60 seconds. Example: with 45 seconds elapsed, the
        // reveal is posted with a delay of (60 - 45) * 1000 = 15000 ms; with exactly 60 elapsed,
        // the check fails and the delay is 0.
        if (BaseApplication.isServicerApp()) {
            starButton.postDelayed(starRunnable, 5 * 60 * 1000);
            if (callManager.getElapsedSeconds() > 60) {
                starButton.setVisibility(View.VISIBLE);
                starListView.setVisibility(View.VISIBLE);
            } else {
                starListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        starButton.setVisibility(View.VISIBLE);
                        starListView.setVisibility(View.VISIBLE);
                    }
                }, (60 - callManager.getElapsedSeconds()) * 1000);
            }
        } else {
            // Other builds show the star list at once and leave the star button at its layout
            // visibility.
            starListView.setVisibility(View.VISIBLE);
        }

        // Must be computed before createLoadingHeader, which sizes the header with it.
        loadingHeight = DisplayUtils.dip2px(40.0f, getActivity());
        avatarView.setData(peerInfo.getAvatarImage());
        nicknameView.setText(peerInfo.getRemarkOrEnName());
        // The header is added before scrollMessageList calls setAdapter, because ListView on older
        // platform versions rejects header views added after an adapter is set.
        createLoadingHeader();
        messageAdapter = new MessageListAdapter(getActivity(), messageHandler, MessageListAdapter.ChatMode.kInCall);
        scrollMessageList(messageAdapter.getCount() - 1, 0);

        addPhotoButton.setVisibility(View.GONE);
        // The voice-control button shows an add-photo icon here. Its click opens the multi-picture
        // picker that adds photos to the chat.
        voiceControlButton.setImageResource(AppResources.ImageResources.icon_add_photo);
        sendButton.setVisibility(View.VISIBLE);
        // setBackground exists only from API 16. Earlier versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.setBackground(DrawableUtils.getDrawable(getActivity(), AppResources.DrawableResources.white_board_bg));
        } else {
            rootView.setBackgroundDrawable(DrawableUtils.getDrawable(getActivity(), AppResources.DrawableResources.white_board_bg));
        }

        updateCallStatus();
        // Shows the currently shared whiteboard image. An empty room key hides the whiteboard
        // instead.
        showWhiteBoardPhoto(callRoom.getRoomKey());
        starListView.setStars(callManager.getSignalLevel());
        updatePhotoButtonVisibility();

        if (null != pendingMessage)
            onMessage(pendingMessage);
    }

    /**
     * EventBus throws if the same subscriber registers twice, hence the isRegistered check.
     */
    private void registerListeners() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        callRoom.setStateListener(this);
        callRoom.setPageListener(this);

        hangUpView.setOnClickListener(this);
        keyboardButton.setOnClickListener(this);
        voiceControlButton.setOnClickListener(this);
        messageListView.setOnScrollListener(this);
        messageListView.setOnTouchListener(this);
        sendButton.setOnClickListener(this);
        muteImButton.setOnClickListener(this);
        callManager.addListener(this);
        messageHandler.addObserver(this);
        whiteBoardPromptView.setOnClickListener(this);
        photoButton.setOnClickListener(this);
        starButton.setOnClickListener(this);
        whiteBoardView.setOnPhotoIndexChanged(this);
        videoContainer.setOnViewClick(this);

        BadgeManager.getInstance().addListener(this);
        // Push messages of this chat type arrive in onMessage, including the hang-up alert.
        ServiceLocator.getFileStore().addListener(ChatType.kDependablePushMessage, this);
    }

    /**
     * True when there is no current lesson or exactly one lesson. In that case the remote-picture
     * picker is used instead of the course-ware picker.
     */
    private boolean usesRemotePictures() {
        return callRoom.getCurrentLesson() == null || callRoom.getLessonCount() == 1;
    }

    @Override
    public void onSwitchCamera() {
        callManager.getVideoWidth();
        EventReporter.reportEvent(getActivity(), "call", "点击“切换摄像头”");
    }

    /**
     * While isRingin() reports true, the camera is switched to the opposite of isVideoCall().
     * Otherwise the user only gets a toast.
     */
    @Override
    public void onVideoToggle() {
        if (callManager.isRinging()) {
            callManager.setCameraOn(!callManager.isVideoCall());
        } else {
            ToastUtil.showLongToast(DisplayUtils.isChinese() ? "对方版本过低，不支持视频哦。"
                    : "His/her version is too old to support video.");
        }
    }

    /**
     * Opens the peer's profile unless the device info carries a course with levels. In that case a
     * level dialog opens with the device's current level preselected, under request code 1003.
     */
    @Override
    public void onProfileClick() {
        EventReporter.reportEvent(getActivity(), "call", "学生信息按钮点击");
        if (callManager.getDeviceInfo() == null || callManager.getDeviceInfo().getCourse() == null || callManager.getDeviceInfo().getCourse().getLevels().isEmpty()) {
            ProfileLauncher.launchProfile(getActivity(), callManager.getPeerInfo());
        } else {
            SelectCourseLevelDialog.show(callManager.getPeerInfo(),
                    callManager.getDeviceInfo().getCourse().getLevels(),
                    callManager.getDeviceInfo().getCourse().findLevel(callManager.getDeviceInfo().getLevelId()), getActivity(), 1003, null);
        }
    }

    /**
     * When a photo sequence is active, the user picks from it, through the remote picker or the
     * course-ware picker; both return under kRequestCodeFromCoursePictures. Otherwise a single
     * local picture is requested for the whiteboard.
     */
    @Override
    public void onChangePicture() {
        if (whiteBoardView.isPhotoSequenceActive()) {
            if (usesRemotePictures()) {
                SelectRemotePicturesActivity.start(getActivity(),
                        new RemotePictureOptions(whiteBoardView.getPhotos(), 1)
                                .setAllowMultiple(true)
                                .setShowLocalEntry(true),
                        null,
                        kRequestCodeFromCoursePictures);
            } else {
                SelectCourseWareActivity.start(getActivity(), callRoom.getLessons(), callRoom.getCurrentLesson(),
                        kRequestCodeFromCoursePictures, true, false);
            }
        } else {
            PictureSelectOptions options = new PictureSelectOptions();
            options.maxCount = 1;
            options.allowMultiSelect = true;
            SelectLocalPicturesActivity.start(getActivity(), options, kRequestCodeSendPicture);
        }
    }

    /**
     * Any result other than RESULT_OK is ignored. Picked local pictures come back as a serialized
     * list under "pics".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == kRequestCodeSendPicture && resultCode == Activity.RESULT_OK) {
            @SuppressWarnings("unchecked")
            final ArrayList<PictureSource.LocalPicture> pictures = (ArrayList<PictureSource.LocalPicture>) data
                    .getSerializableExtra("pics");

            if (pictures != null && !pictures.isEmpty()) {
                // Only the first picture is used. An enabled picture is uploaded and then shared;
                // otherwise its path is shared directly as the whiteboard URL.
                final PictureSource.LocalPicture picture = pictures.get(0);
                if (picture.isEnabled()) {
                    sendLocalPicture(picture);
                } else {
                    sendWhiteBoard(picture.getPath());
                }
            }
        } else if (requestCode == kRequestCodeShowPictures && resultCode == Activity.RESULT_OK) {
            @SuppressWarnings("unchecked")
            ArrayList<PictureSource.LocalPicture> pictures = (ArrayList<PictureSource.LocalPicture>) data
                    .getSerializableExtra("pics");
            if (pictures != null && !pictures.isEmpty()) {
                // Each picked picture becomes its own photo message in the chat.
                for (PictureSource.LocalPicture picture : pictures) {
                    chatData.addPhotoMessage(picture.getPath(), 1);
                }
            }
        } else if (requestCode == kRequestCodeFromCoursePictures
                && resultCode == Activity.RESULT_OK) {
            if (usesRemotePictures()) {
                MediaInfo mediaInfo = (MediaInfo) data
                        .getSerializableExtra("selected_inner_photo");
                // An index of 0 or more means a page of the current sequence was chosen and is
                // shown by position. The default of -1 means a free picture, and the code then
                // reads mediaInfo.
                int index = data.getIntExtra("selected_inner_photo_position", -1);
                if (index >= 0) {
                    whiteBoardView.showPhoto(true, index);
                } else {
                    EventReporter.reportEvent(getActivity(),"call","空白白板使用");
                    if (mediaInfo.isLocal()) {
                        final PictureSource.LocalPicture picture = new PictureSource.LocalPicture(mediaInfo.getOriginUrl());
                        sendLocalPicture(picture);
                    } else {
                        sendWhiteBoard(mediaInfo.getOriginUrl());
                    }
                }
            } else {
                // The course-ware variant of the same flow. A chosen page is shown together with
                // the course ware it belongs to.
                MediaInfo mediaInfo = (MediaInfo) data
                        .getSerializableExtra("selected_course_ware_photo");
                CourseWare courseWare = (CourseWare) data
                        .getSerializableExtra("selected_course_ware");
                int index = data.getIntExtra("selected_course_ware_position", -1);
                if (index >= 0) {
                    whiteBoardView.showPhotoAt(true, index, courseWare);
                } else {
                    if (mediaInfo.isLocal()) {
                        final PictureSource.LocalPicture picture = new PictureSource.LocalPicture(mediaInfo.getOriginUrl());
                        sendLocalPicture(picture);
                    } else {
                        sendWhiteBoard(mediaInfo.getOriginUrl());
                    }
                }
            }
        }
    }

    /**
     * Public and null-checked, because it can be called before onCreateView has bound the
     * whiteboard.
     */
    public void resetWhiteBoard() {
        if (whiteBoardView != null) {
            whiteBoardView.clearWhiteBoard();
        }
    }

    /**
     * A null point means no star slot is free, so only the guard flag is cleared. Otherwise a
     * temporary star image is added to the root and flown to the point, and when the animation
     * ends the image is hidden and one star slot is consumed.
     */
    private void playStarAnimation(Point point) {
        if (point != null) {
            final ImageView starImage = createStarImage();
            rootView.addView(starImage);
            StarAnimationHelper.playStarFlyAnimation(getActivity(), point, starImage,
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            isStarAnimating = false;
                            starImage.setVisibility(View.GONE);
                            callManager.release();
                            starListView.consumeStar();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
        } else {
            isStarAnimating = false;
        }
    }

    /**
     * A null picture clears the whiteboard by sharing an empty URL. Otherwise the file is copied
     * into the account cache, uploaded, and the returned origin URL is shared. If the copy fails,
     * nothing happens and no dialog appears.
     */
    private void sendLocalPicture(final PictureSource.LocalPicture picture) {
        if (picture == null) {
            sendWhiteBoard("");
        } else {
            final long cm = System.currentTimeMillis();
            // The copy is named after the current time in milliseconds, placed directly after the
            // cache directory path.
            final String newPath = ServiceLocator.getAccountStore().getCacheDir() + cm;
            if (DrawableUtils.copyFile(new File(picture.getPath()), new File(newPath),
                    DrawableUtils.DEFAULT_COPY)) {
                LoadingDialog.show(getActivity());
                // The loading dialog is dismissed in both callbacks. On failure the error text is
                // shown and the whiteboard is left unchanged.
                PictureUploader.uploadPicture(new PictureContent(newPath, newPath).toJson().toString(),
                        new PictureUploader.UploadCallback() {

                            @Override
                            public void onSuccess(String json) {
                                LoadingDialog.dismiss(getActivity());
                                PictureContent pictureContent = new PictureContent()
                                        .fromJson(json);
                                sendWhiteBoard(pictureContent.getOriginUrl());
                            }

                            @Override
                            public void onFailure(String error) {
                                LoadingDialog.dismiss(getActivity());
                                ToastUtil.showLongToast(error);
                            }
                        });
            }
        }
    }

    /**
     * True once a non-empty whiteboard URL has been shared. Several layout decisions switch on it.
     */
    private boolean hasRoomKey() {
        return callManager != null && !TextUtils.isEmpty(callRoom.getRoomKey());
    }

    /**
     * While the list is visible, background loading is turned off and unread messages are cleared,
     * so no count badge is needed.
     */
    private void showMessageList() {
        chatData.setLoadEnabled(false);
        ServiceLocator.getFileStore().clearUnread(chatData);
        commentCountView.setVisibility(View.GONE);
        messageListView.setVisibility(View.VISIBLE);
        muteImButton.setImageResource(AppResources.ImageResources.direct_broadcasting_hide_comment);
    }

    /**
     * The reverse of showMessageList. Loading is enabled again, and the badge appears only if the
     * chat entry has unread messages.
     */
    private void showCommentCount() {
        chatData.setLoadEnabled(true);
        final ChatEntry entry = ServiceLocator.getFileStore().getChatEntry(chatData);
        if (entry != null) {
            if (entry.getUnreadCount() > 0) {
                commentCountView.setData(ServiceLocator.getFileStore().getChatEntry(chatData).getUnreadCount());
                commentCountView.setVisibility(View.VISIBLE);
            }
        }
        messageListView.setVisibility(View.GONE);
        muteImButton.setImageResource(AppResources.ImageResources.direct_broadcasting_show_comment);
    }

    private void updateToolsVisibilityIfResumed() {
        if (resumed) {
            whiteBoardView.updateToolsVisibility();
        }
    }

    /**
     * If a photo sequence is active but nothing is shared yet, the page is shown locally without
     * sharing (false, -1). Otherwise only the tools are refreshed.
     */
    private void showWhiteBoardPhotoIfNeeded() {
        if (!whiteBoardView.isPhotoSequenceActive() || hasRoomKey()) {
            updateToolsVisibilityIfResumed();
        } else {
            whiteBoardView.showPhoto(false, -1);
        }
    }

    private void toggleMessageList() {
        if (messageListView.getVisibility() == View.VISIBLE) {
            EventReporter.reportEvent(getActivity(), "call", "屏蔽文字按钮点击");
            showCommentCount();
        } else {
            showMessageList();
        }
    }

    /**
     * Resets the status line and hides the buttons before each state is applied. This also
     * collapses the message list, which the connected branch reopens.
     */
    private void resetCallStatus() {
        callStatusView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        callStatusView.setText("");
        showCommentCount();
        talkButtonsLayout.setVisibility(View.GONE);
    }

    private void showTalkButtons() {
        callStatusView.setVisibility(View.GONE);
        talkButtonsLayout.setVisibility(View.VISIBLE);
    }

    private void updateAvatarVisibility() {
        if (callManager.getCallState() == CallState.kConnected) {
            avatarContainer.setVisibility(View.INVISIBLE);
        } else {
            avatarContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * hasRoomKey tells the video container whether a whiteboard is shared, so it can lay out the
     * video views around it.
     */
    private void updateVideoViews() {
        videoContainer.setVideoViews(callManager.getLocalSurface(), callManager.getRemoteSurface(),
                callManager.isVideoCall(), hasRoomKey());
    }

    /**
     * Starts from the reset baseline and then applies the current call state.
     */
    private void updateCallStatus() {
        resetCallStatus();
        updateAvatarVisibility();

        switch (callManager.getCallState()) {
            case kSendingCall:
            case kWaitingCallAnswer: {
                callStatusView.setText(getString(
                        AppResources.StringRes.call_activity_waiting_answer));
                break;
            }
            // Connected falls through, so it also shows the talk buttons and refreshes video and
            // avatar.
            case kConnected: {
                showMessageList();
            }
            // falls through
            case kConnecting:
            case kReconnecting: {
                showTalkButtons();
                onRecovered();
                break;
            }
            case kReceivedCall: {
                if( callManager.getVideoHeight() == 4) {
                    callStatusView
                            .setText(getString(
                                    AppResources.StringRes.call_activity_evaluation_tip));
                }
                else if (callManager.isAudioOnly()) {
                    callStatusView
                            .setText(getString(
                                    AppResources.StringRes.call_activity_received_video_call));
                    callStatusView
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    getResources().getDrawable(
                                            AppResources.ImageResources.receive_call_video),
                                    null, null, null);
                } else {
                    callStatusView.setText(getString(
                            AppResources.StringRes.call_activity_received_call));
                    callStatusView.setCompoundDrawablesWithIntrinsicBounds(
                            getResources().getDrawable(AppResources.ImageResources.receive_call_phone),
                            null, null, null);
                }
                break;
            }
            default: {
                break;
            }
        }

        // Runs after the switch because showTalkButtons hid the status line. Connecting and
        // reconnecting make it visible again with their own text.
        if (CallState.kReconnecting == callManager.getCallState()) {
            callStatusView.setVisibility(View.VISIBLE);
            callStatusView.setText(getString(AppResources.StringRes.call_activity_reconnecting));
        }

        if (CallState.kConnecting == callManager.getCallState()) {
            callStatusView.setVisibility(View.VISIBLE);
            callStatusView.setText(getString(AppResources.StringRes.call_activity_connecting));
        }
    }

    /**
     * The spinner sits in a LinearLayout wrapper added as a list header. scrollMessageList hides
     * it, and onScrollStateChanged shows it while older messages load.
     */
    private void createLoadingHeader() {
        loadingView = new ImageView(getActivity());
        loadingView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, loadingHeight));
        loadingView.setScaleType(ImageView.ScaleType.CENTER);
        loadingView.setImageResource(AppResources.ImageResources.message_loading);
        LinearLayout headerWrapper = new LinearLayout(getActivity());
        headerWrapper.addView(loadingView);
        messageListView.addHeaderView(headerWrapper);
    }

    /**
     * Re-attaches the adapter on each call and then selects the row with a pixel offset from the
     * top. The loading spinner is hidden whenever this runs.
     */
    private void scrollMessageList(int position, int offset) {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (messageListView != null) {
            messageListView.setAdapter(messageAdapter);
            messageListView.setSelectionFromTop(position, offset);
        }
    }

    /**
     * Opening the keyboard also expands the message list, so the user can see the conversation
     * while typing.
     */
    private void openKeyboard() {
        inputLayout.setVisibility(View.VISIBLE);
        DisplayUtils.showKeyboard(inputEditText, getActivity());
        showMessageList();
        EventReporter.reportEvent(getActivity(), "call", "点击键盘");
    }

    /**
     * Empty input is ignored. The field is cleared only when addTextMessage returns true, so text
     * that was not added stays in the box.
     */
    private void sendTextMessage() {
        final String content = inputEditText.getText().toString().toString();
        if (!TextUtils.isEmpty(content)) {
            if (chatData.addTextMessage(content, 2)) {
                inputEditText.setText("");
                EventReporter.reportEvent(getActivity(), "call", "发送消息");
            }
        }
    }

    /**
     * Builds the star that flies from the bottom centre, 140dp above the bottom edge. The
     * RelativeLayout parameters assume rootView is a RelativeLayout.
     */
    private ImageView createStarImage() {
        final ImageView starImage = new ImageView(getActivity());
        starImage.setImageDrawable(DrawableUtils.getDrawable(getActivity(),
                AppResources.DrawableResources.talk_gloria_star));
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.bottomMargin = DisplayUtils.dip2px(140.0f, getActivity());
        starImage.setLayoutParams(lp);
        return starImage;
    }

    /**
     * Posts the URL and page offsets for this session. Only after success does it clear the
     * drawing, store the URL as the room key and show it; an empty URL therefore closes the
     * whiteboard for both sides. On error only a toast appears and local state is untouched.
     */
    private void shareWhiteBoard(final String url, long left, long top) {
        CallHelper.setWhiteboard(callManager.getSessionId(), left, top, url, new CallHelper.WhiteboardSetCallback() {
            @Override
            public void onSuccess() {
                if (!TextUtils.isEmpty(url)) {
                    EventReporter.reportEvent(getActivity(), "call", "成功分享图片白板");
                }
                whiteBoardView.clearWhiteBoard();
                callRoom.setRoomKey(url);
                showWhiteBoardImage(url);
            }

            @Override
            public void onError(String error) {
                ToastUtil.showLongToast(error);
            }
        });
    }

    /**
     * Returns true only for a non-empty URL. In that case the whiteboard is shown, the message
     * list collapses, and in the servicer app the draw prompt appears until the user dismisses it,
     * which stores false in the preferences.
     */
    private boolean showWhiteBoardPhoto(String url) {
        boolean ret = false;
        updateVideoViews();
        updateAvatarVisibility();
        if (TextUtils.isEmpty(url)) {
            whiteBoardView.setVisibility(View.GONE);
            photoButton.setImageResource(AppResources.DrawableResources.talk_show_photo);
        } else {
            ret = true;
            whiteBoardView.setVisibility(View.VISIBLE);
            photoButton.setImageResource(AppResources.DrawableResources.talk_close_photo);
            showCommentCount();

            if (BaseApplication.isServicerApp() && ServiceLocator.getPrefs().getBoolean(
                    "show_call_activity_white_board_prompt", true)) {
                whiteBoardPromptView.setVisibility(View.VISIBLE);
                if (BaseApplication.isServicerApp()) {
                    whiteBoardPromptView.setImageResource(AppResources.DrawableResources.white_board_draw_tip_red);
                } else {
                    whiteBoardPromptView.setImageResource(AppResources.DrawableResources.white_board_draw_tip_blue);
                }
            }
        }
        return ret;
    }

    /**
     * Shares a whole picture, so both offsets are zero.
     */
    private void sendWhiteBoard(String url) {
        shareWhiteBoard(url, 0, 0);
    }

    /**
     * All views are bound before initialize, because initialize and the listener setup use them
     * right away.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                                  @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(AppResources.LayoutResources.fragment_in_call, container, false);
        callLayout = v.findViewById(AppResources.IdResources.vgCall);
        videoContainer = v.findViewById(AppResources.IdResources.vcCall);
        avatarView = v.findViewById(AppResources.IdResources.pvAvatar);
        nicknameView = v.findViewById(AppResources.IdResources.tvNickname);
        callStatusView = v.findViewById(AppResources.IdResources.tvCallStatus);
        hangUpView = v.findViewById(AppResources.IdResources.tvHangUpCall);
        keyboardButton = v.findViewById(AppResources.IdResources.imvKeyboard);
        muteImButton = v.findViewById(AppResources.IdResources.imvMuteIm);
        starButton = v.findViewById(AppResources.IdResources.imvStar);
        photoButton = v.findViewById(AppResources.IdResources.imvPhoto);
        talkButtonsLayout = v.findViewById(AppResources.IdResources.vgTalkButtons);
        messageListView = v.findViewById(AppResources.IdResources.lvMessage);
        inputLayout = v.findViewById(AppResources.IdResources.vgInput);
        inputEditText = v.findViewById(AppResources.IdResources.etInput);
        whiteBoardPromptView = v.findViewById(AppResources.IdResources.imvWhiteBoardDrawPrompt);
        voiceControlButton = v.findViewById(AppResources.IdResources.imvVoiceControl);
        addPhotoButton = v.findViewById(AppResources.IdResources.ivAddPhoto);
        sendButton = v.findViewById(AppResources.IdResources.bnSend);
        whiteBoardView = v.findViewById(AppResources.IdResources.viewWhiteBoard);
        avatarContainer = v.findViewById(AppResources.IdResources.vgAvatar);
        rootView = v.findViewById(AppResources.IdResources.rootView);
        commentCountView = v
                .findViewById(AppResources.IdResources.vCrumbNumber);
        starListView = v.findViewById(AppResources.IdResources.vgStarList);

        initialize();
        return v;
    }

    @Override
    public void onError(int errorCode, String errorMsg, int errCate) {

    }

    /**
     * Before the view exists, only the time is stored. initialize later uses it as the starting
     * point for page selection.
     */
    public void onTimeChanged(long timeMS) {
        if( whiteBoardView != null ) {
            whiteBoardView.setPhotoListAndSelect(callRoom.getPages(),timeMS, callRoom.getPlayer().getRecordText());
            showWhiteBoardPhotoIfNeeded();
        }
        else {
            pendingStartTime = timeMS;
        }
    }

    /**
     * Once the session reaches the closed state, the status is no longer redrawn.
     */
    @Override
    public void onSessionUpdate() {
        if (CallState.kClosed != callManager.getCallState()) {
            updateCallStatus();
        }
    }

    @Override
    public void onRecovered() {
        updateVideoViews();
        updateAvatarVisibility();
    }

    /**
     * When playback stops, the whiteboard returns to the image currently shared in the room.
     */
    @Override
    public void onPlayStopped() {
        showWhiteBoardImage(callRoom.getRoomKey());
    }

    @Override
    public void onCommentAdded(DrawPath drawPath) {
        whiteBoardView.drawLine(drawPath);
    }

    @Override
    public void onQualityChanged(ViewRect viewRect) {
        whiteBoardView.setDrawPositionControlInfo(viewRect);
    }

    /**
     * Each block checks for null because initialize may have finished the activity before the
     * session, message model or callRoom were set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (callManager != null) {
            callManager.removeListener(this);
            callRoom.setStateListener(null);
            callRoom.setPageListener(null);
        }
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (messageHandler != null) {
            messageHandler.removeObserver(this);
            messageHandler.release();
        }
        starButton.removeCallbacks(starRunnable);
        ServiceLocator.getFileStore().removeListener(ChatType.kDependablePushMessage, this);
        BadgeManager.getInstance().removeListener(this);
    }

    @Override
    public void onQualityChanged(CallSession.NetworkQuality quality) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (AppResources.IdResources.tvHangUpCall == id) {
            EventReporter.reportEvent(getActivity(),"call","挂断二次确认弹出");
            // Hanging up needs confirmation. Only a confirmed dialog closes the session through
            // the call monitor, and both answers are reported as events.
            SDAlertDlg.show(getString(AppResources.StringRes.close_session_tip), getActivity(), new SDAlertDlg.ResultListener() {
                @Override
                public void onResult(boolean confirm) {
                    if (confirm) {
                        EventReporter.reportEvent(getActivity(),"call","挂断二次确认");
                        ServiceLocator.getCallMonitor().onSessionClosed(callManager);
                    }
                    else {
                        EventReporter.reportEvent(getActivity(),"call","挂断二次取消");
                    }
                }
            });

        } else if (AppResources.IdResources.imvKeyboard == id) {
            openKeyboard();
        } else if (AppResources.IdResources.bnSend == id) {
            sendTextMessage();
        } else if (AppResources.IdResources.imvVoiceControl == id) {
            PictureSelectOptions options = new PictureSelectOptions();
            options.usage = PictureSelectOptions.Usage.kDefault;
            SelectLocalPicturesActivity.start(getActivity(), options, kRequestCodeShowPictures);
        } else if (AppResources.IdResources.imvMuteIm == id) {
            toggleMessageList();
        } else if (AppResources.IdResources.imvWhiteBoardDrawPrompt == id) {
            // Hides the draw prompt for good: the flag is saved with commit, so it is written
            // before the call returns.
            whiteBoardPromptView.setVisibility(View.GONE);
            SharedPreferences.Editor editor = ServiceLocator.getPrefs().edit();
            editor.putBoolean("show_call_activity_white_board_prompt", false);
            editor.commit();
        } else if (AppResources.IdResources.imvPhoto == id) {
            // With a whiteboard shared, the tap closes it by sharing an empty URL. With an active
            // sequence, the current page is shown locally. Otherwise one local picture is
            // requested for the whiteboard.
            if (hasRoomKey()) {
                sendWhiteBoard("");
            } else if (whiteBoardView.isPhotoSequenceActive()) {
                whiteBoardView.showPhoto(false, whiteBoardView.getCurrentIndex());
            } else {
                PictureSelectOptions options = new PictureSelectOptions();
                options.maxCount = 1;
                options.allowMultiSelect = true;
                SelectLocalPicturesActivity.start(getActivity(), options, kRequestCodeSendPicture);
            }
        } else if (AppResources.IdResources.imvStar == id) {
            // The guard flag stays set until the animation ends or the request fails. The prompt
            // timer is restarted on each accepted tap and cancelled on failure.
            if (!isStarAnimating) {
                isStarAnimating = true;
                starButton.removeCallbacks(starRunnable);
                starButton.postDelayed(starRunnable, 5 * 60 * 1000);
                EventReporter.reportEvent(getActivity(), "call", "发星星按钮点击");
                HonourApi.addStar(peerInfo.getId(), callManager.getSessionId(), new HonourApi.HonourCallback() {
                    @Override
                    public void onSucceed() {
                        playStarAnimation(starListView.getNextStarPoint());
                    }

                    @Override
                    public void onFailed(String errorMsg) {
                        starButton.removeCallbacks(starRunnable);
                        isStarAnimating = false;
                        ToastUtil.showLongToast(errorMsg);
                    }
                });
            }
        }
    }

    /**
     * EventBus calls methods named onEventMainThread on the main thread. A status update only
     * redraws the rows, while a translation notifies the observers, which leads back to
     * onDataChanged.
     */
    public void onEventMainThread(EnumHolder event) {
        if (MessageEvent.kMessageStatusUpdate == event.getEnumValue()) {
            messageAdapter.notifyDataSetChanged();
        } else if (MessageEvent.kMessageTranslation == event.getEnumValue()) {
            messageHandler.notifyObservers();
        }
    }

    /**
     * At the bottom, the list jumps to the newest row. After a load of older messages, it keeps
     * the previous top row in place: with 20 rows before and 35 after, it selects position 15 with
     * the header height as offset.
     */
    @Override
    public void onDataChanged() {
        if (isAtBottom) {
            scrollMessageList(messageAdapter.getCount() - 1, 0);
        } else if (isLoadingMore) {
            scrollMessageList(messageAdapter.getCount() - lastMessageCount, loadingHeight);
            isLoadingMore = false;
        }

        final ChatEntry entry = ServiceLocator.getFileStore().getChatEntry(chatData);

        // While the list is hidden, the badge shows the stored unread count plus one for the
        // message that just arrived.
        if (entry != null && messageListView.getVisibility() != View.VISIBLE) {
            commentCountView.setData(entry.getUnreadCount() + 1);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // With 30 rows, a last visible position of 29 gives 29 + 1 == 30, which is true.
            isAtBottom = messageListView.getLastVisiblePosition() + 1 == messageListView.getCount();
            // Reaching the top of the list after a scroll stops starts loading older messages. The
            // count is saved first so that onDataChanged can work out how many rows were
            // prepended. The spinner and isLoadingMore are set only when scheduleFlush reports that a
            // load began.
            if (view.getFirstVisiblePosition() == 0) {
                lastMessageCount = messageAdapter.getCount();
                if (messageHandler.scheduleFlush()) {
                    loadingView.setVisibility(View.VISIBLE);
                    isLoadingMore = true;
                }
            }
        }
    }

    /**
     * Returning true consumes the touch, so while typing, a tap on the list only hides the
     * keyboard.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean ret = false;
        if (isInputMode) {
            DisplayUtils.hideKeyboard(getActivity());
            ret = true;
        }
        return ret;
    }

    /**
     * Background loading is enabled only while the list is hidden. Tips are disabled while this
     * screen is in front, and onPause restores both to true.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        showWhiteBoardPhotoIfNeeded();
        chatData.setLoadEnabled(messageListView.getVisibility() != View.VISIBLE);
        chatData.setTipEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        chatData.setLoadEnabled(true);
        chatData.setTipEnabled(true);
    }

    /**
     * Sets the image URL only when showWhiteBoardPhoto reports a non-empty URL and has made the
     * whiteboard visible.
     */
    protected void showWhiteBoardImage(String url) {
        if (showWhiteBoardPhoto(url)) {
            whiteBoardView.setWhiteBoardImageUrl(url);
            updateToolsVisibilityIfResumed();
        }
    }

    /**
     * A page change on the whiteboard is shared with its offsets, so the other side sees the same
     * page.
     */
    @Override
    public void onPhotoIndexChanged(String url, long left, long top) {
        shareWhiteBoard(url, left, top);
    }

    @Override
    public void onPagesLoaded(ArrayList<MediaInfo> pages, int pageIndex) {
        whiteBoardView.setPhotosAndShow(pages, pageIndex);
    }

    /**
     * If no activity is attached, the message is stored for setupCallUi. A hang-up alert with JSON
     * content shows its "hint" in a dialog that can only be confirmed. The method returns true
     * only when that dialog was shown; other types return false.
     */
    @Override
    public boolean onMessage(ChatMessage message) {
        boolean showHint = false;
        if (null == getActivity()) {
            pendingMessage = message;
        } else if (message.getMessageType() == MessageType.kHangUpCallAlertMessage) {
            final JSONObject json = message.getContentJson();

            if (json != null) {
                EventReporter.reportEvent(getActivity(),"call","时间提示弹出");
                SDAlertDlg.show(json.optString("hint"), getActivity(), new SDAlertDlg.ResultListener() {
                    @Override
                    public void onResult(boolean confirm) {
                        if (confirm) {
                            EventReporter.reportEvent(getActivity(), "call", "时间提示确认");
                        }
                    }
                }).setCancelVisible(false).setConfirmColor(AppResources.ColorResources.main_green)
                        .setConfirmText(getString(AppResources.StringRes.call_start_pormpt_confirm));
                pendingMessage = null;
                showHint = true;
            }
        }

        return showHint;
    }

    /**
     * The text is set even when detached. The colour is set only with an activity, because
     * getResources needs the fragment to be attached.
     */
    public void setHangUpText(String text, boolean showRed) {
        if (hangUpView != null) {
            hangUpView.setText(text);
            if (getActivity() != null) {
                if (showRed) {
                    hangUpView.setTextColor(getResources().getColor(AppResources.ColorResources.main_red));
                } else {
                    hangUpView.setTextColor(getResources().getColor(AppResources.ColorResources.white));
                }
            }

        }
    }

    @Override
    public void onPlayStarted() {

        whiteBoardView.clearWhiteBoard();
    }

    /**
     * Entering input mode removes the list margins and hides either the whole call layout or, when
     * a whiteboard is shared, only the talk buttons. Leaving it restores the margins from
     * dimension resources, shows that view again and hides the input row. Both paths scroll to the
     * newest message.
     */
    public void setInputMode(boolean inputMode) {
        int messageTop = 0;
        int messageBottom = 0;
        this.isInputMode = inputMode;
        if (isInputMode) {
            isAtBottom = true;
            if (hasRoomKey()) {
                if (talkButtonsLayout != null) {
                    talkButtonsLayout.setVisibility(View.INVISIBLE);
                }
            } else if (callLayout != null) {
                callLayout.setVisibility(View.INVISIBLE);
            }

        } else {
            messageTop = getResources().getDimensionPixelSize(
                    AppResources.DimenResources.message_list_in_call_margin_top);
            messageBottom = getResources().getDimensionPixelSize(
                    AppResources.DimenResources.message_list_in_call_margin_bottom);

            if (hasRoomKey()) {
                if (talkButtonsLayout != null) {
                    talkButtonsLayout.setVisibility(View.VISIBLE);
                }
            } else if (callLayout != null) {
                callLayout.setVisibility(View.VISIBLE);
            }

            if (inputLayout != null) {
                inputLayout.setVisibility(View.GONE);
            }
        }

        if (messageListView != null) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) messageListView
                    .getLayoutParams();
            lp.setMargins(0, messageTop, 0, messageBottom);
            messageListView.setLayoutParams(lp);
            scrollMessageList(messageAdapter.getCount() - 1, 0);
        }
    }

    /**
     * Stores both members as serializable arguments. Of these, only "peer_info" is read in this
     * class.
     */
    public static InCallFragment newInstance(GroupMember peer, GroupMember servicer) {
        InCallFragment fragment = new InCallFragment();
        fragment.setArguments(new Bundle());
        fragment.getArguments().putSerializable("peer_info", peer);
        fragment.getArguments().putSerializable("servicer",servicer);
        return fragment;
    }

    /**
     * Can be called before or after the view is created. If called early, setupCallUi applies the
     * stored listener later.
     */
    public void setRemoteVideoStateListener(VideoContainerForCall.RemoteVideoStateListener listener) {
        this.remoteVideoListener = listener;
        if( videoContainer != null ) {
            videoContainer.setOnRemoteVideoStateChanged(this.remoteVideoListener);
        }
    }
}
