/*
 * Runs one chat screen, either one-to-one or group, for the conversation described by a ChatEntry
 * passed in the launching Intent. The static start methods pack that entry and its options into
 * Intent extras. initData unpacks them into a ChatMessages sender and a ChatMessageList loader,
 * initViews builds the list adapter and the input watcher, and registerListeners wires the views
 * and applies limits based on the ability type. Outgoing text, voice, picture and share messages
 * all go through chatSender. The loader reports changes back through onDataChanged. Group chats
 * also handle @-mentions through a member picker result and a group-change listener, and the input
 * text is saved as a draft in onStop and restored in initViews.
 */
package cn.obvalia.talk.ui.message.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.message.ChatEntry;
import cn.obvalia.talk.chat.message.ChatManager;
import cn.obvalia.talk.chat.message.ChatMessages;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.chat.message.MessageEvent;
import cn.obvalia.talk.chat.group.GroupManager;
import cn.obvalia.talk.course.AssistantRobot;
import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.device.NotificationHelper;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.group.GroupInfoActivity;
import cn.obvalia.talk.ui.my.account.LoginActivity;
import cn.obvalia.talk.ui.note.MyNoteListActivity;
import cn.obvalia.talk.ui.note.NoteEvent;
import cn.obvalia.talk.ui.pay.TransferActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.LoadingAnimations;
import cn.obvalia.talk.ui.utils.api.ChatHelper;
import cn.obvalia.talk.ui.utils.picture.PictureEvent;
import cn.obvalia.talk.ui.utils.picture.PictureSelectOptions;
import cn.obvalia.talk.ui.utils.picture.SelectLocalPicturesActivity;
import cn.obvalia.talk.ui.utils.share.ShareItem;
import cn.obvalia.talk.ui.widget.voice.VoiceRecordPressAndHoldView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity is its own listener for clicks, list touches and scrolling, loader changes, group
 * changes and recorder status, so the shared fields below are read and written from all of those
 * callbacks.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener,
        View.OnTouchListener, AbsListView.OnScrollListener, DataSource.Observer, GroupManager.GroupsListener,
        VoiceRecordPressAndHoldView.OnStatusChangeListener {

    private VoiceRecordPressAndHoldView voiceRecordView;
    private Button sendButton;
    private EditText inputEditText;
    private Button recordButton;
    private ImageView addPhotoButton;
    /**
     * Observable source of the displayed messages, built over chatSender; the adapter reads from
     * it and onDataChanged reacts to it.
     */
    private ChatMessageList messageLoader;
    private ListView messageListView;
    /**
     * Per-chat object obtained from the file store; every outgoing message and the load and tip
     * switches go through it.
     */
    private ChatMessages chatSender;
    private MessageListAdapter messageAdapter;
    private ImageView loadingImage;
    /**
     * Time of initData, used as this screen's tag with Companion so that picture-selection events
     * are only handled by the chat that last set the tag.
     */
    private long openTime;
    private View itemGroupView;
    //拍照
    private TextView cameraText;
    //相册
    private TextView photoText;
    //转账
    private TextView bonusText;
    private ChatEntry chatInfo;
    private View recordLayout;
    private ShareItem shareInfo;
    private AssistantRobot.AbilityType abilityType;
    /**
     * Same file store that supplied chatSender; it also receives the draft in onStop.
     */
    private ChatManager draftManager;
    private View loadingLayout;
    /**
     * Set to true right before the draft is written into the input so that the watcher skips that
     * one programmatic change; afterTextChanged resets it.
     */
    private boolean suppressTextWatcher;
    /**
     * True when the list should stick to the newest message on the next data change; it is updated
     * when scrolling stops and when the keyboard opens.
     */
    private boolean scrollToBottomPending;
    /**
     * Mirrors the "note_draft" preference so that the note prompt in onEventMainThread appears
     * only once per install.
     */
    private boolean hasDraft = false;
    private ImageView voiceControlButton;
    /**
     * Members mentioned in the current input, keyed by member id; it blocks duplicate insertions
     * and is passed along with the text when it is sent.
     */
    private HashMap<Long, GroupMember> mentionedMembers = new HashMap<>();
    /**
     * Index just after a freshly typed '@', where a name picked in the member list is inserted.
     */
    private int cursorPosition = 0;
    /**
     * Adapter count captured when a refresh of older messages starts, so the earlier first row can
     * be found again afterwards.
     */
    private int loadedCount = 0;

    /**
     * Reattaches the adapter and hides the loading header before selecting, so each jump also ends
     * the "loading older messages" indicator; offset is the pixel gap from the top of the list.
     */
    private void scrollToPosition(int position, int offset) {
        Logger.info("scrollMessageListToPosition " + position);
        messageListView.setAdapter(messageAdapter);
        loadingLayout.setVisibility(View.GONE);
        messageListView.setSelectionFromTop(position, offset);
    }

    /**
     * Opens the chat for a group, using the entry that the file store derives from the group, with
     * no share item and no confirmation.
     */
    public static void startChatBySession(Context context, GroupInfo groupInfo) {
        startChatWithShare(context, ServiceLocator.getFileStore().chatEntryForGroup(groupInfo), null);
    }

    public static void startChatWithMember(Context context, GroupMember groupMember) {
        startChatWithMemberAbility(context, groupMember, null, true);
    }

    /**
     * A non-null member who is not a system user can only be chatted with by a client that is not
     * a guest; guests are sent to login instead. A null member or a system user always opens the
     * chat.
     */
    public static void startChatWithMemberAbility(Context context, GroupMember groupMember,
                                                  AssistantRobot.AbilityType abilityType, boolean withHistory) {
        if (groupMember == null || groupMember.isSystemUser() || !ServiceLocator.getHttpClient().isGuest()) {
            startChatWithInfo(context, ServiceLocator.getFileStore().chatEntryForMember(groupMember), abilityType, withHistory);
        } else {
            LoginActivity.start(context);
        }
    }

    /**
     * The chat id 4 only triggers an analytics report; the Intent is built the same way for every
     * id.
     */
    public static void startChatWithInfo(Context context, ChatEntry chatInfo,
                                         AssistantRobot.AbilityType abilityType, boolean withHistory) {
        if (chatInfo != null && chatInfo.getChatId() == 4L) {
            EventReporter.reportEvent(BaseApplication.getInstance(),
                    "podcast_recommend", "点击精选播客（点击精选播客这条消息）");
        }

        Intent it = new Intent(context, ChatActivity.class);
        it.putExtra("chat_info", chatInfo);
        it.putExtra("show_history", withHistory);
        it.putExtra("confirm", false);
        if (abilityType != null) {
            it.putExtra("ability", abilityType);
        }
        // NEW_TASK lets these helpers start the screen from a Context that is not an Activity.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(it);
    }

    public static void startChatWithShare(Context context, ChatEntry chatInfo, ShareItem shareItem) {
        startChatWithShareConfirm(context, chatInfo, shareItem, false);
    }

    /**
     * The "show_history" extra is left unset here, so initData falls back to true; with
     * needConfirm the share item is only sent after the user accepts a dialog.
     */
    public static void startChatWithShareConfirm(Context context, ChatEntry chatInfo, ShareItem shareItem, boolean needConfirm) {
        if (chatInfo != null && chatInfo.getChatId() == 4L) {
            EventReporter.reportEvent(BaseApplication.getInstance(),
                    "podcast_recommend", "点击精选播客（点击精选播客这条消息）");
        }
        Intent it = new Intent(context, ChatActivity.class);
        it.putExtra("chat_info", chatInfo);
        it.putExtra("confirm", needConfirm);
        if (shareItem != null) {
            it.putExtra("content", shareItem);
        }
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(it);
    }

    private void insertMemberMention(GroupMember selectMember, boolean isAtStyle) {
        if (null != selectMember) {
            if (!mentionedMembers.containsKey(selectMember.getId())) {
                if (isAtStyle) {
                    inputEditText.append("@" + selectMember.getName() + "\u2005");
                } else {
                    inputEditText.getText().insert(cursorPosition, selectMember.getName() + "\u2005");
                }
                mentionedMembers.put(selectMember.getId(), selectMember);
            } else {
                if (!isAtStyle) {
                    inputEditText.getText().delete(cursorPosition - 1, cursorPosition);
                }
            }
        }
    }

    /**
     * Switches between the voice panel and the text field by checking whether the record layout is
     * currently hidden. Returning to text clears the input and shows the keyboard, and the button
     * icon is set to offer the opposite mode.
     */
    private void toggleInputMode() {
        if (this.recordLayout.getVisibility() == View.GONE) {
            this.voiceControlButton.setImageResource(AppResources.DrawableResources.bg_start_text_message);
            this.recordLayout.setVisibility(View.VISIBLE);
            this.inputEditText.setVisibility(View.GONE);
            DisplayUtils.hideSoftInput(this);
        } else {
            this.voiceControlButton.setImageResource(AppResources.DrawableResources.bg_start_voice_message);
            this.recordLayout.setVisibility(View.GONE);
            this.inputEditText.setVisibility(View.VISIBLE);
            this.inputEditText.setText("");
            DisplayUtils.showSoftInput(this.inputEditText, this);
        }
    }

    /**
     * Sends the input as a text message together with the mention map, and clears the input only
     * when addShareMessage reports success, so a failed send keeps the text.
     */
    private void sendTextMessage() {
        String message = this.inputEditText.getText().toString().toString();
        if (!TextUtils.isEmpty(message)) {
            if (chatSender.addShareMessage(mentionedMembers, message, 1)) {
                this.inputEditText.setText("");
            }
        }
    }

    /**
     * Moves the finished recording to the voice directory as "<millis>.amr" and sends its path
     * with the recorded duration in seconds.
     */
    private void sendVoiceMessage() {
        // 构建录音文件的路径
        String fileName = ServiceLocator.getAccountStore().getVoiceDir() + System.currentTimeMillis() + ".amr";
        File file = new File(fileName);
        // A file left over with the same millisecond name is removed first, so the rename below
        // can take its place.
        if (file.exists()) {
            file.delete();
        }

        // 改名,失败则使用原名
        File src = new File(voiceRecordView.getRecordFilePath());
        // If the rename fails, the message points at the recorder's original file instead.
        if (!src.renameTo(file)) {
            fileName = src.getPath();
        }

        // 发送语音信息
        int duration = this.voiceRecordView.getDurationSecs();
        chatSender.addTextMessageWithType(fileName, duration, 1);
    }

    /**
     * Keeps the record button label and pressed look in step with the recorder. A successful
     * recording both resets the button and triggers the send; all other statuses only change the
     * button.
     */
    @Override
    public void onStatusChanged(VoiceRecordPressAndHoldView.RecordStatus status) {
        Logger.info("status: " + status);

        switch (status) {
            case kIdle:
            case kRecordSucc:
                this.recordButton.setText(getString(AppResources.StringRes.hold_to_record));
                this.recordButton.setPressed(false);
                break;
            case kRecording:
                this.recordButton.setText(getString(AppResources.StringRes.release_to_end));
                this.recordButton.setPressed(true);
                break;
            case kRecordWaitCancel:
                this.recordButton.setText(getString(AppResources.StringRes.release_to_cancel));
                this.recordButton.setPressed(true);
                break;
            default:
                break;
        }

        // 发送录音
        if (VoiceRecordPressAndHoldView.RecordStatus.kRecordSucc == status) {
            sendVoiceMessage();
        }
    }

    /**
     * Called by messageLoader after every change. When sticking to the bottom it jumps to the last
     * row. After a refresh of older messages (loading header visible) it keeps the earlier first
     * row in place: 20 rows before and 35 after puts row 15 at the header's height from the top.
     */
    @Override
    public void onDataChanged() {
        messageAdapter.notifyDataSetChanged();
        if (scrollToBottomPending) {
            scrollToPosition(messageAdapter.getCount() - 1, 0);
        } else if (loadingLayout.getVisibility() == View.VISIBLE) {
            scrollToPosition(messageAdapter.getCount() - loadedCount, loadingLayout.getMeasuredHeight());
        }
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_chat;
    }

    @Override
    protected void getViews() {
        this.messageListView = this.findViewById(AppResources.IdResources.lvMessage);
        this.itemGroupView = findViewById(AppResources.IdResources.viewItemGroup);
        this.inputEditText = findViewById(AppResources.IdResources.etInput);
        this.sendButton = findViewById(AppResources.IdResources.bnSend);
        this.recordButton = findViewById(AppResources.IdResources.btnRecord);
        this.recordLayout = findViewById(AppResources.IdResources.vgRecord);
        this.addPhotoButton = findViewById(AppResources.IdResources.ivAddPhoto);
        this.voiceControlButton = findViewById(AppResources.IdResources.imvVoiceControl);
        this.loadingImage = findViewById(AppResources.IdResources.imvLoading);
        this.cameraText = findViewById(AppResources.IdResources.tvCamera);
        this.photoText = findViewById(AppResources.IdResources.tvPhoto);
        this.bonusText = findViewById(AppResources.IdResources.tvBonus);
        this.loadingLayout = findViewById(AppResources.IdResources.vgLoading);
        this.voiceRecordView = findViewById(AppResources.IdResources.recordView);
    }

    /**
     * Returns false when the Intent carries no ChatEntry or the store has no ChatMessages for it;
     * in that case chatSender and messageLoader stay null and later steps cannot run.
     */
    @Override
    protected boolean initData() {
        hasDraft = ServiceLocator.getPrefs().getBoolean("note_draft", false);
        openTime = System.currentTimeMillis();
        // Taking the tag here and again in onResume makes this screen the owner of the next
        // picture-selection result.
        Companion.setLongSelectPictureTag(openTime);
        this.shareInfo = (ShareItem) getIntent().getSerializableExtra("content");
        this.abilityType = (AssistantRobot.AbilityType) getIntent().getSerializableExtra("ability");
        Serializable serializable = getIntent().getSerializableExtra("chat_info");
        if (serializable instanceof ChatEntry) {
            this.chatInfo = (ChatEntry) serializable;
            ChatHelper.openSingleChat(this.chatInfo);
            this.suppressTextWatcher = false;
            this.draftManager = ServiceLocator.getFileStore();
            chatSender = this.draftManager.getChatMessages(chatInfo);
            if (chatSender == null) {
                return false;
            }
            messageLoader = new ChatMessageList(chatSender, getIntent().getBooleanExtra("show_history", true));
        } else {
            return false;
        }
        return true;
    }

    /**
     * Relies on initData having set chatInfo and messageLoader. It builds the adapter, starts at
     * the newest message, installs the mention-aware watcher, restores the draft and handles a
     * shared item.
     */
    @Override
    protected void initViews() {
        this.loadingLayout.setVisibility(View.GONE);
        this.loadingImage.startAnimation(LoadingAnimations.getLoadingAnimation());
        this.addPhotoButton.setImageResource(AppResources.DrawableResources.bn_im_add);
        // Group chats hide the transfer entry. If the stored group's dialog id differs from this
        // chat id, a profile request goes to the lesson store; otherwise the member icon appears
        // only for members.
        if (this.chatInfo.getChatType() == ChatType.kGroupChat) {
            this.bonusText.setVisibility(View.INVISIBLE);
            GroupInfo groupInfo = ServiceLocator.getLessonStore().getGroup(this.chatInfo.getChatId());
            if (groupInfo.getDialogId() != this.chatInfo.getChatId()) {
                ServiceLocator.getLessonStore().requestProfile(this.chatInfo.getChatId(), true);
            } else {
                if (groupInfo.isMember()) {
                    this.getMNavBar().setRightImageResource(AppResources.ImageResources.group_member);
                }
            }
        }
        this.voiceRecordView.setTimeLimitEnabled(false);
        messageAdapter = new MessageListAdapter(this, messageLoader, MessageListAdapter.ChatMode.kInChat);
        messageAdapter.setTouchListener(this);
        scrollToPosition(messageAdapter.getCount() - 1, 0);
        inputEditText.addTextChangedListener(new TextWatcher() {
            // 被删除的分隔符位置
            private int mentionStart = -1;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (!suppressTextWatcher) {
                    // 监视@号删除,删除则整体删除
                    if (!TextUtils.isEmpty(s)
                            && after == 0 && count == 1          // 删除单个字符
                            && '\u2005' == s.charAt(start)) {
                        mentionStart = start;
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!suppressTextWatcher
                        && !TextUtils.isEmpty(s)
                        && chatInfo.getChatType() == ChatType.kGroupChat) {
                    // 无论在开头还是中间位置输入都接受
                    if (before == 0 && count == 1        // 新增单个字符
                            && '@' == s.charAt(start)) {
                        cursorPosition = start + 1;
                        AtMemberListActivity.start(ChatActivity.this,
                                chatInfo.getChatId(), 1001);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Consumes the one skipped change after the draft is restored, so the button
                // visibility updates below do not run for that change.
                if (suppressTextWatcher) {
                    suppressTextWatcher = false;
                    return;
                }

                if (!TextUtils.isEmpty(s)) {
                    sendButton.setVisibility(View.VISIBLE);
                    addPhotoButton.setVisibility(View.GONE);
                    // 删除了@成员后的分隔符
                    if (mentionStart >= 0
                            && mentionStart <= s.length()) {
                        int end = mentionStart;
                        // 先复位,避免删除引起的回调再次删除
                        mentionStart = -1;
                        // 查找上一处@位置
                        int index = s.subSequence(0, end).toString().lastIndexOf("@");
                        if (index >= 0 && index <= end) {
                            inputEditText.getText().delete(index, end);
                        }
                    }
                } else {
                    // With empty input the send button stays only for text-capable abilities, the
                    // add button returns only when there is no ability limit, and a group chat
                    // forgets its mentions because none are left in the text.
                    if (null != abilityType && (AssistantRobot.AbilityType.kText == abilityType || AssistantRobot.AbilityType.kVoiceAndText == abilityType)) {
                        sendButton.setVisibility(View.VISIBLE);
                    } else {
                        sendButton.setVisibility(View.GONE);
                    }
                    if (null == abilityType) {
                        addPhotoButton.setVisibility(View.VISIBLE);
                    }
                    if (chatInfo.getChatType() == ChatType.kGroupChat) {
                        mentionedMembers.clear();
                    }
                }
            }
        });

        // The flag must be set before setText, because setText fires the watcher synchronously.
        if (!TextUtils.isEmpty(this.chatInfo.getDraft())) {
            this.suppressTextWatcher = true;
            this.inputEditText.setText(this.chatInfo.getDraft());
        }

        inputEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Tapping the input closes the extra-actions panel; returning false lets the field
                // still take focus and the cursor.
                itemGroupView.setVisibility(View.GONE);
                return false;
            }
        });

        // A shared item goes out once when the screen is set up, right away or after the user
        // accepts the confirmation dialog.
        if (null != shareInfo) {
            if (getIntent().getBooleanExtra("confirm", false)) {
                SDAlertDlg.show(getString(AppResources.StringRes.course_servicer_send_course_tip),
                        this, new SDAlertDlg.ResultListener() {
                            @Override
                            public void onResult(boolean confirm) {
                                if (confirm) {
                                    chatSender.addTypedMessage(shareInfo.getTarget(), shareInfo.isSelected(),
                                            shareInfo.getName(), 1);
                                }
                            }
                        });
            } else {
                chatSender.addTypedMessage(shareInfo.getTarget(), shareInfo.isSelected(),
                        shareInfo.getName(), 1);
            }
        }
    }

    /**
     * Group listener: closes the chat when the user is no longer a member; otherwise refreshes the
     * member icon and the title from the group.
     */
    @Override
    public void onGroupsChanged() {
        GroupInfo groupInfo = ServiceLocator.getLessonStore().getGroup(this.chatInfo.getChatId());
        if (!groupInfo.isMember()) {
            this.getMNavBar().setRightImageResource(0);
            finish();
        } else {
            this.getMNavBar().setRightImageResource(AppResources.ImageResources.group_member);
            this.getMNavBar().setLeftText(groupInfo.getName());
        }
    }

    @Override
    protected boolean needMonitorKeyboard() {
        return true;
    }

    /**
     * Only the member picker result (request 1001, group chat, RESULT_OK) is handled here; picture
     * results arrive as events in onEventMainThread.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.chatInfo.getChatType() == ChatType.kGroupChat) {
            if (1001 == requestCode &&
                    RESULT_OK == resultCode) {
                insertMemberMention((GroupMember) data.getSerializableExtra("selected_member_info"), false);
            }
        }
    }

    /**
     * The add button toggles the panel and the keyboard in opposite directions. Photo and camera
     * both open the local picture selector with request code 1000; the camera entry also limits
     * the choice to one picture and shows the camera.
     */
    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (AppResources.IdResources.bnSend == vid) {
            this.sendTextMessage();
        } else if (AppResources.IdResources.ivAddPhoto == vid) {
            if (itemGroupView.getVisibility() == View.GONE) {
                EventReporter.reportEvent(this, "message_tab", "点击\"+\"号");
                this.itemGroupView.setVisibility(View.VISIBLE);
                DisplayUtils.hideSoftInput(this);
            } else {
                this.itemGroupView.setVisibility(View.GONE);
                DisplayUtils.showSoftInput(this.inputEditText, this);
            }
        } else if (AppResources.IdResources.imvVoiceControl == vid) {
            toggleInputMode();
        } else if (AppResources.IdResources.tvPhoto == vid) {
            this.itemGroupView.setVisibility(View.GONE);
            PictureSelectOptions pictureSelectOptions = new PictureSelectOptions();
            pictureSelectOptions.usage = PictureSelectOptions.Usage.kChatImage;
            SelectLocalPicturesActivity.start(this, pictureSelectOptions, 1000);
        } else if (AppResources.IdResources.tvBonus == vid) {
            this.itemGroupView.setVisibility(View.GONE);
            EventReporter.reportEvent(this, "message_tab", "点击“转账”");
            TransferActivity.start(this, this.chatSender.getChatId());
        } else if (AppResources.IdResources.tvCamera == vid) {
            this.itemGroupView.setVisibility(View.GONE);
            PictureSelectOptions pictureSelectOptions = new PictureSelectOptions();
            pictureSelectOptions.maxCount = 1;
            pictureSelectOptions.usage = PictureSelectOptions.Usage.kChatImage;
            pictureSelectOptions.showCamera = true;
            SelectLocalPicturesActivity.start(this, pictureSelectOptions, 1000);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (this.isFinishing()) {
        }
    }

    /**
     * Unregisters only what registerListeners registered: the group listener just for group chats
     * and the loader observer whenever the loader exists.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (chatInfo != null && chatInfo.getChatType() == ChatType.kGroupChat) {
            ServiceLocator.getLessonStore().removeListener(this);
        }
        if (null != messageLoader) {
            messageLoader.removeObserver(this);
            messageLoader.unregister();
        }
    }

    /**
     * Status updates redraw the list and translations tell the loader's observers to reload.
     * Selected pictures are each sent as a photo message, but only when this screen owns the
     * picture tag. An at-member event appends an at-style mention.
     */
    @Override
    public void onEventMainThread(EnumHolder enumHolder) {
        super.onEventMainThread(enumHolder);
        if (MessageEvent.kMessageStatusUpdate == enumHolder.getEnumValue()) {
            messageAdapter.notifyDataSetChanged();
        } else if (PictureEvent.kMessageImageSelected == enumHolder.getEnumValue()) {
            if (Companion.getLongSelectPictureTag() == openTime) {
                ArrayList<String> pictures = (ArrayList<String>) enumHolder.getValue();
                if (pictures != null && pictures.size() > 0) {
                    for (String path : pictures) {
                        chatSender.addPhotoMessage(path, 1);
                    }
                }
            }
        } else if (MessageEvent.kMessageAtMember == enumHolder.getEnumValue()) {
            if (enumHolder.getValue() instanceof GroupMember) {
                insertMemberMention((GroupMember) enumHolder.getValue(), true);
            }
        } else if (MessageEvent.kMessageTranslation == enumHolder.getEnumValue()) {
            this.messageLoader.notifyObservers();
        } else if (NoteEvent.kDraftCountChanged == enumHolder.getEnumValue()) {
            if (!hasDraft) {
                ServiceLocator.getPrefs().edit().putBoolean("note_draft", true).commit();
                hasDraft = true;
                SDAlertDlg.showWithTitle(
                        getString(AppResources.StringRes.how_to_check_notes),
                        getString(AppResources.StringRes.check_prompt),
                        this, new SDAlertDlg.ResultListener() {
                            @Override
                            public void onResult(boolean confirm) {
                                if (confirm) {
                                    MyNoteListActivity.start(ChatActivity.this);
                                }
                            }
                        })
                        .setConfirmText(getString(AppResources.StringRes.check_it_now))
                        .setConfirmColor(AppResources.ColorResources.main_green)
                        .setCancelText(getString(AppResources.StringRes.cancel));
            }
        }
    }

    /**
     * Opening the keyboard pins the list to the newest message, both now and for the next data
     * change.
     */
    @Override
    public void onKeyboardStateChange(boolean isOpen) {
        if (isOpen) {
            this.scrollToBottomPending = true;
            scrollToPosition(messageAdapter.getCount() - 1, 0);
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        super.onNavBarRightViewClick();
        if (this.chatInfo.getChatType() == ChatType.kGroupChat) {
            GroupInfoActivity.start(this, ServiceLocator.getLessonStore().getGroup(
                    this.chatSender.getChatId()));
        }
    }

    /**
     * While the chat is hidden, chatSender loading and tips are switched back on; onResume turns
     * them off again while it is visible.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.chatSender.setLoadEnabled(true);
        this.chatSender.setTipEnabled(true);
    }

    /**
     * Reclaims the picture tag, clears this chat's notification, registers chatSender as the
     * active chat and refreshes the title; group chats also redraw through the adapter.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Companion.setLongSelectPictureTag(openTime);
        this.chatSender.setLoadEnabled(false);
        this.chatSender.setTipEnabled(false);
        NotificationHelper.cancel((int) this.chatSender.getChatId());
        ServiceLocator.getFileStore().setActiveChat(this.chatSender);

        this.getMNavBar().setLeftText(this.chatInfo.getTitle());
        if (this.chatInfo.getChatType() == ChatType.kGroupChat) {
            this.messageAdapter.onDataChanged();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem,
                         int fisibleItemCount, int totalItemCount) {
    }

    /**
     * Runs only when scrolling stops. Reaching the last row (for example last visible index 29 of
     * 30 rows) turns bottom-sticking on. Reaching the top records the row count and shows the
     * loading header if the loader starts a refresh.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            this.scrollToBottomPending = messageListView.getLastVisiblePosition() + 1 == messageListView.getCount();
            if (view.getFirstVisiblePosition() == 0) {
                loadedCount = messageAdapter.getCount();
                if (this.messageLoader.tryRefresh()) {
                    loadingLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Saves whatever is in the input as the draft each time the screen stops; a null Editable is
     * saved as an empty string.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // 保存草稿
        String draft = null == this.inputEditText.getText() ? "" : this.inputEditText.getText().toString();
        this.draftManager.onChatDraft(this.chatSender, draft);
    }

    /**
     * Shared by the list and the adapter: while the keyboard or the panel is up, a touch only
     * dismisses them and is consumed, so it does not reach the list.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (this.getMIsKeyboardShowing() || this.itemGroupView.getVisibility() == View.VISIBLE) {
            DisplayUtils.hideSoftInput(this);
            this.itemGroupView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Needs chatInfo and messageLoader from initData.
     */
    @Override
    protected void registerListeners() {
        this.sendButton.setOnClickListener(this);
        this.messageLoader.addObserver(this);
        this.messageListView.setOnScrollListener(this);
        this.messageListView.setOnTouchListener(this);
        this.addPhotoButton.setOnClickListener(this);
        this.voiceControlButton.setOnClickListener(this);
        this.recordLayout.setOnTouchListener(voiceRecordView);
        this.recordButton.setOnTouchListener(voiceRecordView);
        this.voiceRecordView.setOnStatusChangeListener(this);
        this.photoText.setOnClickListener(this);
        this.bonusText.setOnClickListener(this);
        this.cameraText.setOnClickListener(this);
        if (this.chatInfo.getChatType() == ChatType.kGroupChat) {
            ServiceLocator.getLessonStore().addListener(this);
        }

        // For app type 3 the screen opens in voice mode. performClick goes through onClick, so the
        // voice button's listener must be set above first.
        if (BaseApplication.getAppType() == 3
                && this.recordLayout.getVisibility() != View.VISIBLE) {
            this.voiceControlButton.performClick();
        }

        // An ability limit removes the add button. Text only hides the voice switch and keeps
        // send; voice only forces the voice panel and then hides the switch; voice-and-text only
        // keeps send visible.
        if (null != abilityType) {
            this.addPhotoButton.setVisibility(View.GONE);
            if (AssistantRobot.AbilityType.kText == abilityType) {
                this.voiceControlButton.setVisibility(View.GONE);
                this.sendButton.setVisibility(View.VISIBLE);
            } else if (AssistantRobot.AbilityType.kVoice == abilityType) {
                if (this.recordLayout.getVisibility() != View.VISIBLE) {
                    this.voiceControlButton.performClick();
                }
                this.voiceControlButton.setVisibility(View.GONE);
            } else if (AssistantRobot.AbilityType.kVoiceAndText == abilityType) {
                this.sendButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
