/*
 * Runs a live broadcast room screen for both the room owner and viewers. It reads the room from
 * the launching intent, joins it through the room manager, and registers itself for channel,
 * member, entry, live-time and broadcast callbacks. Chat messages flow from the broadcast
 * manager's chat store into a list adapter that scrolls to the newest entry on each change, and
 * incoming messages also slide in as floating banners. A whiteboard record switches the layout
 * between a full-screen video and a small draggable video window beside the board. A half-height
 * question panel pages unanswered questions, and subclasses supply the event tag, channel name,
 * room info view and view refresh.
 */
package cn.obvalia.talk.ui.directbroadcasting;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;
import cn.cydevex.util.image.DrawableUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.broadcast.DirectBroadcastManager;
import cn.obvalia.talk.broadcast.DirectBroadcastingRoomManager;
import cn.obvalia.talk.broadcast.LessonList;
import cn.obvalia.talk.broadcast.QuestionInfo;
import cn.obvalia.talk.broadcast.RoomInfo;
import cn.obvalia.talk.drawing.DrawPath;
import cn.obvalia.talk.drawing.ViewRect;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.chat.message.ChatMessages;
import cn.obvalia.talk.chat.message.MessageEvent;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.model.config.ShareMessage;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.message.livecast.LiveCastMessageAdapter;
import cn.obvalia.talk.ui.message.livecast.LiveCastMessageCallback;
import cn.obvalia.talk.ui.message.livecast.LiveCastMessageList;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.api.LivecastApi;
import cn.obvalia.talk.ui.utils.picture.PictureContent;
import cn.obvalia.talk.ui.utils.picture.PictureEvent;
import cn.obvalia.talk.ui.utils.picture.PictureSelectOptions;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;
import cn.obvalia.talk.ui.utils.share.ShareHelper;
import cn.obvalia.talk.ui.utils.share.ShareItem;
import cn.obvalia.talk.ui.widget.DirectBroadcastingQuestionView;
import cn.obvalia.talk.ui.widget.NavigationBar;
import cn.obvalia.talk.ui.widget.SlidingMessageView;
import cn.obvalia.talk.ui.widget.SlidingView;
import cn.obvalia.talk.ui.widget.whiteboard.LiveCastWhiteBoardControllerView;

import java.util.ArrayList;

/**
 * Implements many listener interfaces so the activity itself can be handed to views, the paging
 * data source and the broadcast manager; subclasses must implement getEventTag, showRoomInfo,
 * refreshView and getChannelName.
 */
public abstract class BaseDirectBroadcastingActivity extends BaseActivity
        implements View.OnClickListener, View.OnTouchListener,
        AbsListView.OnScrollListener, DataSource.Observer, XCEditSheet.EditSheetListener,
        DirectBroadcastManager.ChannelChangeListener,
        DirectBroadcastManager.MemberUpdateListener,
        DirectBroadcastManager.RoomEnterListener,
        DirectBroadcastManager.LiveTimeListener,
        DirectBroadcastManager.DirectBroadcastListener,
        QuestionAdapter.OnQuestionActionListener,
        LiveCastMessageCallback {
    /**
     * Obtained from ServiceLocator in onCreate and released together with broadcastManager in
     * onDestroy.
     */
    protected DirectBroadcastingRoomManager roomManager;
    protected RoomInfo roomInfo;
    protected FrameLayout videoContainer;
    protected TextView timeText;
    protected LiveCastWhiteBoardControllerView whiteBoardView;
    /**
     * Handle returned by addRoom; it is passed back to removeRoom in onDestroy and then nulled, so
     * code running after destroy must not read it.
     */
    protected DirectBroadcastManager broadcastManager;
    protected TextView whiteBoardCountText;
    protected ChatMessages chatMessages;
    /**
     * Read in this class only by sendMessage, where false still sends the message but first shows
     * a toast.
     */
    protected boolean isMessageVisible = true;
    /**
     * One shared params object that setVideoFullScreen mutates and reapplies on every switch, so
     * its size and margins always reflect the last mode chosen.
     */
    protected FrameLayout.LayoutParams videoLayoutParams =
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
    private NavigationBar navigationBar;
    private TextView questionPromptText;
    private ImageView imButton;
    private ImageView infoButton;
    private TextView questionCountText;
    private TextView memberCountText;
    private ImageView closeButton;
    protected ImageView askButton;
    private QueryListView questionListView;
    private View inputView;
    private EditText inputEdit;
    private Button sendButton;
    private View buttonsView;
    private ShareSheet shareSheet;
    private SlidingView slidingView;
    private LiveCastMessageAdapter messageAdapter;
    private ListView messageListView;
    private LiveCastMessageList messageList;
    /**
     * Starts true; the drag listener on the video container moves the window only while this is
     * false.
     */
    private boolean isFullScreen = true;
    protected LessonList questionList;
    protected View questionContainer;
    private PictureContent pictureContent;
    protected DirectBroadcastingQuestionView questionView;
    /**
     * Set once in initData and used as the picture-selection tag, so picture results can be
     * matched to this screen instance.
     */
    private long enterTime;
    /**
     * Private and never reassigned in this class, so onDataChanged always scrolls to the last
     * message.
     */
    private boolean autoScroll = true;
    /**
     * Top-left position of the small video window; drags add to these, and switching to full
     * screen resets them to 20dp and 50dp.
     */
    private int smallLeftMargin = 0;
    private int smallTopMargin = 0;
    private View maskView;
    private FrameLayout whiteBoardContainer;
    private ImageView backButton;
    private ImageView voiceControlButton;

    @Override
    protected void getViews() {
        navigationBar = findViewById(R.id.nvQuestionBar);
        questionListView = findViewById(R.id.lvQuestions);
        slidingView = findViewById(R.id.svMessage);
        messageListView = findViewById(R.id.lvMessage);
        timeText = findViewById(R.id.tvTime);
        questionCountText = findViewById(R.id.tvQuestionCount);
        questionPromptText = findViewById(R.id.tvQuestionPrompt);
        memberCountText = findViewById(R.id.tvMemberCount);
        closeButton = findViewById(R.id.imvClose);
        askButton = findViewById(R.id.imvAsk);
        infoButton = findViewById(R.id.imvInfo);
        videoContainer = findViewById(R.id.videoContainer);
        imButton = findViewById(R.id.imvIM);
        maskView = findViewById(R.id.vgMask);
        questionContainer = findViewById(R.id.vgQuestion);
        inputView = findViewById(R.id.vgInput);
        inputEdit = findViewById(R.id.etInput);
        sendButton = findViewById(R.id.bnSend);
        buttonsView = findViewById(R.id.vgButtons);
        voiceControlButton = findViewById(R.id.imvVoiceControl);
        whiteBoardContainer = findViewById(R.id.vgWhiteBoard);
        backButton = findViewById(R.id.imvBack);
        whiteBoardView = findViewById(R.id.lcWhiteBoardControllerView);
        questionView = findViewById(R.id.qvQuestion);
    }

    @Override
    protected void initViews() {
        // The whiteboard count label belongs to the controller view and is exposed through this
        // protected field for subclasses.
        whiteBoardCountText = whiteBoardView.getTvCount();
        questionContainer.setVisibility(View.GONE);
        whiteBoardContainer.setBackgroundResource(R.color.black);
        backButton.setImageDrawable(DrawableUtils.getDrawable(this, R.drawable.white_board_bg));

        messageListView.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        // The separate add-photo view is hidden and the voice-control button is reused with the
        // photo icon; its click listener opens the picture picker.
        findViewById(R.id.ivAddPhoto).setVisibility(View.GONE);
        voiceControlButton.setImageResource(R.mipmap.icon_add_photo);

        // The owner sees a label for all questions, viewers a label for asking the anchor.
        if (isOwnRoom()) {
            navigationBar.setLeftText(getString(R.string.direct_broadcasting_all_question));
        } else {
            navigationBar.setLeftText(getString(R.string.direct_broadcasting_ask_anchor));
        }
        // questionList must already have been built by initData; the adapter receives the owner
        // flag and this activity, whose onAnswer and onIgnore update the list and count.
        questionListView.setDataSource(questionList, new QuestionAdapter(this, questionList,
                isOwnRoom(), this));

        layoutQuestionPanel();
    }

    /**
     * Reassigning the adapter before selecting makes the list rebuild its rows; callers pass
     * getCount() - 1 to land on the newest message with zero top offset.
     */
    private void scrollToPosition(int position, int offset) {
        messageListView.setAdapter(messageAdapter);
        messageListView.setSelectionFromTop(position, offset);
    }

    /**
     * Full screen fills the parent with no margin or padding; small mode makes a 94x131dp box with
     * a 1dp padding frame placed at the stored margins, e.g. at density 2 a 188x262 px window at
     * left 40, top 100 by default.
     */
    private void setVideoFullScreen(boolean isFullScreen) {
        int margin;
        if (isFullScreen) {
            this.isFullScreen = true;
            // Resetting here means the next small window starts back at the default corner instead
            // of where it was last dragged.
            smallLeftMargin = DisplayUtils.dpToPx(20, this);
            smallTopMargin = DisplayUtils.dpToPx(50, this);
            margin = 0;
            videoLayoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            videoLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            videoLayoutParams.setMargins(margin, margin, margin, margin);
            videoContainer.setPadding(margin, margin, margin, margin);
            videoContainer.setLayoutParams(videoLayoutParams);

        } else {
            this.isFullScreen = false;
            margin = DisplayUtils.dpToPx(1, this);
            videoLayoutParams.height = DisplayUtils.dpToPx(131, this);
            videoLayoutParams.width = DisplayUtils.dpToPx(94, this);
            videoLayoutParams.setMargins(smallLeftMargin, smallTopMargin, 0, 0);
            videoContainer.setPadding(margin, margin, margin, margin);
            videoContainer.setLayoutParams(videoLayoutParams);
        }

    }

    /**
     * The question panel takes half the screen height, and the floating question view is pinned to
     * the bottom with a margin of half the screen plus 15dp, so it sits just above the panel area;
     * on a 1920 px screen at density 3 that is a 960 px panel and a 1005 px bottom margin.
     */
    private void layoutQuestionPanel() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) questionContainer.getLayoutParams();
        // Layout params may be absent before the view is attached, so new ones are created instead
        // of mutating null.
        if (params == null) {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    DisplayUtils.getScreenHeight(this) / 2);
        } else {
            params.height = DisplayUtils.getScreenHeight(this) / 2;
        }
        questionContainer.setLayoutParams(params);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) questionView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.leftMargin = DisplayUtils.dpToPx(15, this);
        layoutParams.rightMargin = DisplayUtils.dpToPx(15, this);
        layoutParams.bottomMargin = DisplayUtils.getScreenHeight(this) / 2 + DisplayUtils.dpToPx(15, this);
        questionView.setLayoutParams(layoutParams);
    }

    @Override
    protected boolean initData() {
        roomInfo = (RoomInfo) getIntent().getSerializableExtra("RoomInfo");
        if (null == roomInfo) {
            return false;
        }

        shareSheet = new ShareSheet(this, ShareSheet.ShareType.kImage);
        isMessageVisible = true;
        enterTime = System.currentTimeMillis();
        // Stamps this screen's enter time as the picture-selection tag, which onEventMainThread
        // compares against before accepting selected pictures.
        Companion.setLongSelectPictureTag(enterTime);
        smallLeftMargin = DisplayUtils.dpToPx(20, this);
        smallTopMargin = DisplayUtils.dpToPx(50, this);
        // The question list pages unanswered questions for this room's lid.
        questionList = new LessonList("/ugc/livecast/question/list/unanswer", roomInfo.getLid(),
                false);
        return true;
    }

    /**
     * True only when roomInfo exists and its owner uid equals the signed-in user id, so a missing
     * room counts as not owned.
     */
    private boolean isOwnRoom() {
        return (roomInfo != null
                && roomInfo.getUid() == ServiceLocator.getHttpClient().getUserId());
    }

    /**
     * Replaces the share sheet content with the room's share message as JSON; when the manager has
     * no room info or the room yields no share message, the sheet keeps the content set just
     * before by ShareHelper.
     */
    private void shareRoom() {
        if (broadcastManager.getRoomInfo() != null) {
            ShareMessage shareMessage = broadcastManager.getRoomInfo().toShareInfo();
            if (shareMessage != null) {
                shareSheet.setShareContent(new ShareItem(MessageType.kDirectBroadcastingShare,
                        shareMessage.toJsonWithAction().toString()));
            }
        }
    }

    @Override
    protected boolean needMonitorKeyboard() {
        return true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (R.id.imvAsk == id) {
            if (questionContainer.getVisibility() == View.VISIBLE) {
                questionContainer.setVisibility(View.GONE);
            } else {
                questionContainer.setVisibility(View.VISIBLE);
                questionList.refresh();
                if (isOwnRoom()) {
                    EventReporter.reportEvent(this, "tab_live_cast_anchor", "问题列表弹出");
                } else {
                    EventReporter.reportEvent(this, getEventTag(), "问题列表弹出");
                }
            }
        }
    }

    @Override
    protected void registerListeners() {
        // The panel's back view only hides the panel and does not leave the screen.
        navigationBar.getBackView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                questionContainer.setVisibility(View.GONE);
            }
        });
        // Close goes through onBackPressed, the same path as the hardware back key when the
        // question panel is hidden.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportClick(R.id.imvClose);
                onBackPressed();
            }
        });
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportClick(R.id.imvInfo);
                showRoomInfo();
            }
        });
        // Shows the input row and opens the keyboard; onKeyboardStateChange then hides the button
        // row and later hides the input again when the keyboard closes.
        imButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportClick(R.id.imvIM);
                inputView.setVisibility(View.VISIBLE);
                DisplayUtils.showKeyboard(inputEdit, BaseDirectBroadcastingActivity.this);
            }
        });
        memberCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportClick(R.id.tvMemberCount);
                showMemberList();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportClick(R.id.bnSend);
                sendMessage();
            }
        });
        askButton.setOnClickListener(this);
        // Touches on the message list or the mask reach onTouch, which only hides an open
        // keyboard.
        messageListView.setOnScrollListener(this);
        messageListView.setOnTouchListener(this);
        maskView.setOnTouchListener(this);

        // Closing calls the server only; the floating question view is hidden in onQuestionClosed,
        // not in this success callback.
        questionView.setOnCloseListener(new DirectBroadcastingQuestionView.OnCloseListener() {
            @Override
            public void onClose(long questionId) {
                LivecastApi.closeQuestion(roomInfo.getLid(), questionId, new LivecastApi.CloseCallback() {
                    @Override
                    public void onSuccess() {

                    }
                });
            }
        });

        // Picked paths come back through the picture-selected event handled in onEventMainThread,
        // which accepts them only when the selection tag matches this screen.
        voiceControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportClick(R.id.imvVoiceControl);
                PictureSelectOptions options = new PictureSelectOptions();
                options.usage = PictureSelectOptions.Usage.kChatImage;
                SelectLocalPicturesActivity.start(BaseDirectBroadcastingActivity.this, options, 1001);
            }
        });

        // Lets the small video window be dragged around when it is not full screen
        videoContainer.setOnTouchListener(new View.OnTouchListener() {
            // lastX and lastY hold the last raw touch point the window was moved to. Moves of 10 px or
            // less on both axes are ignored so a tap does not nudge the window. After each applied
            // move the point is reset, so motion builds up step by step. For example, a down at
            // (100,200) and a move to (108,215) moves the window by 8 px left and 15 px down.
            float lastX = 0;
            float lastY = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The touch is consumed only in small mode; in full screen false is returned so
                // the touch reaches other handlers.
                if (!isFullScreen) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            lastX = motionEvent.getRawX();
                            lastY = motionEvent.getRawY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            float movedX = motionEvent.getRawX() - lastX;
                            float movedY = motionEvent.getRawY() - lastY;
                            if (Math.abs(movedX) > 10 || Math.abs(movedY) > 10) {
                                // Compound assignment truncates the float delta to an int before
                                // adding it to the margin.
                                smallTopMargin += movedY;
                                smallLeftMargin += movedX;
                                setVideoFullScreen(false);
                                lastX = motionEvent.getRawX();
                                lastY = motionEvent.getRawY();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                        default:
                            break;
                    }
                    return true;
                }
                return false;
            }
        });
        // Handled only on a successful refresh. The empty-list prompt is shown only to viewers,
        // never to the owner. The count shows the server total, not the number of loaded rows.
        questionList.addResultListener(new PagingLoader.OnResultListener() {
            @Override
            public void onResult(boolean success, boolean refresh, String errorMsg) {
                if (success && refresh) {
                    if (questionList.getCount() == 0 && !isOwnRoom()) {
                        questionPromptText.setVisibility(View.VISIBLE);
                    } else {
                        questionPromptText.setVisibility(View.GONE);

                    }

                    questionCountText.setText(getString(R.string.direct_broadcasting_question_count, questionList.getCount2()));
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        roomManager = ServiceLocator.getMessageService();
        // Joins the room under the subclass channel name; the returned manager drives every
        // callback registered below.
        broadcastManager = roomManager.addRoom(roomInfo, getChannelName());

        broadcastManager.setRoomEnterListener(this);
        broadcastManager.setChannelListener(this);
        broadcastManager.setMemberListener(this);
        broadcastManager.setLiveTimeListener(this);
        broadcastManager.setListener(this);

        whiteBoardView.setRoom(broadcastManager);
        chatMessages = broadcastManager.getChatManager();
        // Clearing before observing means the list starts empty for this visit instead of showing
        // messages kept from an earlier one.
        chatMessages.clearMessages();
        chatMessages.addObserver(this);
        // Both the message list and the adapter get the owner uid and assistant ids as filter ids,
        // which onRoomEnterChanged later replaces with fresh values.
        messageList = new LiveCastMessageList(chatMessages, roomInfo.getUid(), roomInfo.getAssistants());
        messageList.setCallback(this);
        messageAdapter = new LiveCastMessageAdapter(this, messageList, roomInfo.getUid(), roomInfo.getAssistants());
        messageListView.setAdapter(messageAdapter);
        refreshView();

    }

    @Override
    protected void onDestroy() {
        if (broadcastManager != null){
            roomManager.removeRoom(broadcastManager);
            broadcastManager = null;
            roomManager = null;
        }

        if (chatMessages != null){
            chatMessages.removeObserver(this);
            chatMessages = null;
        }
        super.onDestroy();
    }

    @Override
    public void onEditItemSelected(int itemId) {
        EventReporter.reportEvent(this, getEventTag(), "点击分享所有渠道");
        shareSheet.onEditItemSelected(itemId);
    }

    @Override
    public void onEventMainThread(EnumHolder event) {
        super.onEventMainThread(event);
        // Only handle pictures that were picked from this screen
        if (PictureEvent.kMessageImageSelected == event.getEnumValue() && Companion.getLongSelectPictureTag() == enterTime) {
            ArrayList<String> paths = (ArrayList<String>) event.getValue();
            if (paths != null && paths.size() > 0) {
                for (String path : paths) {
                    EventReporter.reportEvent(this, "tab_live_room_message", "发送图片成功");
                    // Each selected path is sent as its own photo message and reported as its own
                    // event.
                    chatMessages.addPhotoMessage(path, 1);
                }
            }
        } else if (MessageEvent.kMessageStatusUpdate == event.getEnumValue()) {
            // Status updates only redraw rows; the row count itself changes through onDataChanged.
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (questionContainer.getVisibility() == View.VISIBLE) {
                questionContainer.setVisibility(View.GONE);
            } else {
                onBackPressed();

            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onKeyboardStateChange(boolean isOpen) {
        int bottom;
        if (isOpen) {
            bottom = getResources().getDimensionPixelSize(R.dimen.space_50);
            buttonsView.setVisibility(View.GONE);
        } else {
            bottom = getResources().getDimensionPixelSize(R.dimen.message_list_in_live_cast_margin_bottom);
            buttonsView.setVisibility(View.VISIBLE);
            inputView.setVisibility(View.GONE);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) messageListView.getLayoutParams();
        params.setMargins(0, 0, 0, bottom);
        messageListView.setLayoutParams(params);
        scrollToPosition(messageAdapter.getCount() - 1, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen is kept on only while this activity is in the foreground.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-stamping on resume lets this screen reclaim picture results if another screen set its
        // own tag in the meantime.
        Companion.setLongSelectPictureTag(enterTime);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (getMIsKeyboardShowing()) {
            DisplayUtils.hideKeyboard(this);
            return true;
        }
        return false;
    }

    @Override
    public void onDataChanged() {
        if (autoScroll) {
            scrollToPosition(messageAdapter.getCount() - 1, 0);
        }
    }

    @Override
    public void onRoomEnterChanged(RoomInfo info, boolean changed) {
        memberCountText.setText("" + info.getLiveCn());
        Logger.error("onRoomEnterChanged");
        if (messageAdapter != null) {
            messageAdapter.setFilterIds(info.getAssistants());
            messageList.setFilterIds(info.getAssistants());
        }
    }

    @Override
    public void onMemberUpdate(int count) {
        memberCountText.setText(Integer.toString(count));
    }

    @Override
    public void onRoomEntered() {
    }

    @Override
    public void onPeerMessage(GroupMember member, ChatMessage message) {
        SlidingMessageView v = new SlidingMessageView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        v.setLayoutParams(params);
        v.setMessage(member, message.getDisplayContent(), true);
        slidingView.slideIn(v, v.getViewWidth());
    }

    @Override
    public void onSelfMessage(GroupMember member, ChatMessage message) {
        SlidingMessageView v = new SlidingMessageView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        v.setLayoutParams(params);
        v.setMessage(member, message.getDisplayContent(), false);
        slidingView.slideIn(v, v.getViewWidth());
    }

    @Override
    public void onEnterError(String message) {
    }

    @Override
    public void onAnswer(QuestionInfo question) {
        questionList.removeLesson(question);
        questionCountText.setText(getString(R.string.direct_broadcasting_question_count, questionList.getCount2()));

        questionView.setQuestionId(question.getQuestionId());
        // The question id is set first so a later close from the floating view refers to this
        // question.
        questionView.setQuestion(ServiceLocator.getRecordStore().getMember(question.getUserId()),
                question.getQuestion(), true);
    }

    @Override
    public void onAnswerQuestion(GroupMember member, QuestionInfo question) {
    }

    @Override
    public void onIgnore(QuestionInfo question) {
        questionList.removeLesson(question);
        questionCountText.setText(getString(R.string.direct_broadcasting_question_count, questionList.getCount2()));
    }

    @Override
    public void onNewQuestion(int count) {
    }

    @Override
    public void onDrawPath(DrawPath drawPath) {
        whiteBoardView.drawLine(drawPath);
    }

    @Override
    public void onViewArea(ViewRect viewArea) {
        whiteBoardView.setDrawPositionControlInfo(viewArea);
    }

    @Override
    public void onWhiteboard(String whiteBoardId) {
        whiteBoardView.clearWhiteBoard();
        updateWhiteboard(whiteBoardId);
    }

    /**
     * Stores the record on the broadcast manager; a null or empty record hides and clears the
     * board and makes the video full screen, otherwise the board shows the record as its image and
     * the video shrinks to the small window.
     */
    protected void updateWhiteboard(String record) {
        broadcastManager.setWhiteboard(record);
        if (TextUtils.isEmpty(record)) {
            whiteBoardContainer.setVisibility(View.GONE);
            whiteBoardView.clearWhiteBoard();
            setVideoFullScreen(true);
        } else {
            whiteBoardContainer.setVisibility(View.VISIBLE);
            whiteBoardView.setWhiteBoardImageUrl(record);
            setVideoFullScreen(false);
        }
    }

    @Override
    public void onQuestionClosed() {
        questionView.setVisibility(View.GONE);
    }


    abstract String getEventTag();

    protected void setMessageListVisible(boolean isVisible) {
        messageListView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    abstract void showRoomInfo();

    /**
     * The title's online count comes from the manager's current room info rather than the roomInfo
     * field, so it reflects the latest entry update.
     */
    private void showMemberList() {
        RoomInfo roomInfo = broadcastManager.getRoomInfo();
        int onlineCnt = roomInfo.getLiveCn();
        String title = getString(R.string.direct_broadcasting_online, onlineCnt);
        MemberListActivity.start(this, "/ugc/livecast/get/livers", title, roomInfo, roomInfo.getAssistants());
    }


    @Override
    public void onLiveTimeChanged(boolean isInLiveTime, long remainingTime) {
        refreshView();
    }

    protected abstract void refreshView();

    /**
     * Empty input sends nothing; with messages hidden the text is still sent after a toast, and
     * the field is cleared after sending.
     */
    private void sendMessage() {
        if (!TextUtils.isEmpty(inputEdit.getText())) {
            if (!isMessageVisible) {
                ToastUtil.showLongToast(getString(R.string.direct_boradcasting_hide_message_toast));
            }
            chatMessages.addTextMessage(inputEdit.getText().toString(), 1);
            inputEdit.setText("");
        }
    }

    /**
     * Maps known view ids to event names and reports one event under the subclass tag; ids without
     * a mapping, such as close, send and voice control, report nothing and return false.
     */
    protected boolean reportClick(int id) {
        String eventTag = getEventTag();
        String eventName = null;
        if (id == R.id.imvIM) {
            eventName = "点击评论";
        }

        if (id == R.id.imvInfo) {
            eventName = "点右上角更多";
        }
        if (id == R.id.imvReward) {
            eventName = "打赏弹窗弹出";
        }

        if (id == R.id.tvMemberCount) {
            eventName = "点击在线人数";
        }
        if (id == R.id.imvShare) {
            eventName = "点击分享";
        }

        if (eventName != null) {
            EventReporter.reportEvent(this, eventTag, eventName);
        }
        return eventName != null;
    }

    protected abstract String getChannelName();

    /**
     * The first call fetches the share picture with a loading dialog and caches it; later calls
     * reuse the cache. In both paths the image is preloaded and, only on success, the share sheet
     * is filled and shown.
     */
    protected void shareRoomImage() {
        if (pictureContent == null) {
            LoadingDialog.show(this);
            LivecastApi.getShareImage(roomInfo.getLid(), new LivecastApi.ShareImageCallback() {
                @Override
                public void onSuccess(PictureContent pictureContent, String shareRule, String title) {
                    LoadingDialog.dismiss(BaseDirectBroadcastingActivity.this);
                    BaseDirectBroadcastingActivity.this.pictureContent = pictureContent;
                    // A successful call with no picture caches nothing, so the next call fetches
                    // again.
                    if (BaseDirectBroadcastingActivity.this.pictureContent != null) {
                        ImageLoader loader = ServiceLocator.getPushService();
                        loader.preload(BaseDirectBroadcastingActivity.this.pictureContent.getOriginUrl(), new ImageLoader.LoadListener() {

                            @Override
                            public void onLoaded(boolean bSuccess, Bitmap bmp) {
                                if (bSuccess) {
                                    ShareHelper.shareDirectBroadcasting(shareSheet, BaseDirectBroadcastingActivity.this.pictureContent, bmp, BaseDirectBroadcastingActivity.this.pictureContent.getOriginUrl(), roomInfo);
                                    shareRoom();
                                    shareSheet.showShareSheet(getString(R.string.my_news_share), true, BaseDirectBroadcastingActivity.this);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailure(String message) {
                    LoadingDialog.dismiss(BaseDirectBroadcastingActivity.this);
                    // Server failures dismiss the dialog and show the server message; nothing is
                    // cached.
                    ToastUtil.showLongToast(message);
                }
            });

        } else {
            ImageLoader loader = ServiceLocator.getPushService();
            loader.preload(BaseDirectBroadcastingActivity.this.pictureContent.getOriginUrl(), new ImageLoader.LoadListener() {

                @Override
                public void onLoaded(boolean bSuccess, Bitmap bmp) {
                    if (bSuccess) {
                        ShareHelper.shareDirectBroadcasting(shareSheet, BaseDirectBroadcastingActivity.this.pictureContent, bmp, BaseDirectBroadcastingActivity.this.pictureContent.getOriginUrl(), roomInfo);
                        shareRoom();
                        shareSheet.showShareSheet(getString(R.string.my_news_share), true, BaseDirectBroadcastingActivity.this);
                    }
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = messageListView;
        Rect r = new Rect();
        v.getHitRect(r);
        boolean isTouchListView = r.contains((int) event.getX(), (int) event.getY());

        if (isTouchListView && getMIsKeyboardShowing()) {
            DisplayUtils.hideKeyboard(this);
        }
        return super.dispatchTouchEvent(event);
    }

}
