/*
 * Binds one chat message into a row view, with subclasses filling the content area for each
 * message type. create picks the subclass from the message type; the constructor then looks up the
 * shared subviews, hides the avatar in call mode, installs click and long-click handlers, prepares
 * the sending spinner and binds the message. bindMessage sets avatar, role badge, nickname and
 * badge icon, hides every content container, lets bindContent show its own, then shows the send
 * status. A new instance is made on each bind, so handlers on the reused view are replaced each
 * time.
 */
package cn.obvalia.talk.ui.message.chat.bubble;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.chat.message.ChatMessages;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.chat.message.MessageEvent;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.message.chat.MessageListAdapter;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMessageItem implements View.OnLongClickListener {

    protected Context context;
    protected MessageListAdapter.ChatMode mode;
    protected View rootView;
    protected PictureView avatar;
    protected TextView nickname;
    protected LinearLayout transferContainer;
    protected FrameLayout pictureContainer;
    protected LinearLayout shareContainer;
    protected LinearLayout cardContainer;
    protected View checkInContainer;
    protected LinearLayout textContainer;
    protected LinearLayout prepareCommandContainer;
    protected LinearLayout voiceContainer;
    protected RelativeLayout checkInShareContainer;
    protected ImageView statusIcon;
    protected ImageView vipIcon;
    protected PictureView roleAvatar;
    protected View divider;
    protected RotateAnimation sendingAnimation;

    /**
     * The click handlers read message when clicked rather than capturing it, so after bindMessage
     * they act on the newly bound message.
     */
    protected ChatMessage message;
    protected boolean isSelf;

    /**
     * bindViews must run first because every later step uses the found views, and bindMessage runs
     * last. Since bindMessage calls the abstract bindContent from inside this constructor, a
     * subclass's bindContent runs before that subclass's own field initializers and constructor
     * body, so it can rely only on fields set here.
     */
    public BaseMessageItem(Context context, MessageListAdapter.ChatMode mode, View view, ChatMessageList.ChatItem ci) {
        this.context = context;
        this.mode = mode;
        message = ci.message;
        isSelf = ci.message.isSent();
        rootView = view;
        bindViews();
        hideAvatarInCall();
        initListeners();
        initAnimation();
        bindMessage(message);
    }

    /**
     * Several types share one subclass, and any type not listed falls back to TextMessageHolder.
     * The chosen constructor binds the view as a side effect, so callers may ignore the returned
     * object, as ChatMessageItem does.
     */
    public static BaseMessageItem create(Context context, MessageListAdapter.ChatMode mode, View view,  ChatMessageList.ChatItem ci) {
        BaseMessageItem ret;
        switch (ci.message.getMessageType()) {
            case kText:
            ret = new TextMessageHolder(context, mode, view, ci);
            break;
            case kTransfer:
            ret = new TransferCardHolder(context, mode, view, ci);
            break;
            case kFlashCard:
            case kPicture:
            ret = new PictureCard(context, mode, view, ci);
            break;
            case kVoice:
            ret = new VoiceMessageHolder(context, mode, view, ci);
            break;
            case kShareCheckInGroup:
            case kShareGroup:
            ret = new GroupShareHolder(context, mode, view, ci);
            break;
            case kCheckInMessage:
            ret = new TeacherCheckInCard(context, mode, view, ci);
            break;
            case kCheckInShare:
            ret = new ShareCheckInCard(context, mode, view, ci);
            break;
            case kShareTeacher:
            ret = new TeacherShareHolder(context, mode, view, ci);
            break;
            case kShareNote:
            case kRecommendPodcast:
            case kReadingInviteFriends:
            case kSharePodcast:
            case kPalFishLink:
            case kShareCourse:
            case kDirectBroadcastingShare:
            case kShareCourseOld:
            case kShareCourseCategory:
            case kShareCourseSpecial:
            case kShareBanner:
            case kReadingProductNew:
            case kReadingProductShare:
            ret = new ShareCard(context, mode, view, ci);
            break;
            case kShareAlbum:
            case kShareOfficialCourse:
            case kShareCourseClass:
            case kShareProgram:
            ret = new LinkCard(context, mode, view, ci);
            break;
            case kPalFishCard:
            // small cards use the share layout, everything else the link layout
            try {
                // The content is parsed as JSON to read the show type; content that fails to parse
                // is logged and falls back to LinkCard, so a row is still produced.
                if (new cn.obvalia.talk.model.config.ShareCard().fromJson(new JSONObject(ci.message.getContent())).getShowType()
                        == cn.obvalia.talk.model.config.ShareCard.CardType.kSmallCard) {
                    ret = new ShareCard(context, mode, view, ci);
                } else {
                    ret = new LinkCard(context, mode, view, ci);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ret = new LinkCard(context, mode, view, ci);
            }
            break;
            case kPrepareLessonCommand:
            ret = new PrepareCard(context, mode, view, ci);
            break;
            default:
            ret = new TextMessageHolder(context, mode, view, ci);
            break;
        }

        return ret;
    }

    /**
     * hideAllContainers, the listeners and bindMessage use these views without null checks, so
     * both row layouts must contain the ids looked up here.
     */
    private void bindViews() {
        avatar = rootView.findViewById(AppResources.IdResources.pvAvatar);
        roleAvatar = rootView.findViewById(AppResources.IdResources.pvRole);
        nickname = rootView.findViewById(AppResources.IdResources.tvNickname);
        statusIcon = rootView.findViewById(AppResources.IdResources.ivStatus);
        vipIcon = rootView.findViewById(AppResources.IdResources.imvVip);
        pictureContainer = rootView.findViewById(AppResources.IdResources.vgPicture);
        shareContainer = rootView.findViewById(AppResources.IdResources.vgShare);
        cardContainer = rootView.findViewById(AppResources.IdResources.vgCard);
        checkInContainer = rootView.findViewById(AppResources.IdResources.vgCheckIn);
        transferContainer = rootView.findViewById(AppResources.IdResources.vgTransfer);
        textContainer = rootView.findViewById(AppResources.IdResources.vgTextMessage);
        voiceContainer = rootView.findViewById(AppResources.IdResources.vgVoiceMessage);
        prepareCommandContainer = rootView.findViewById(AppResources.IdResources.vgPrepareCommand);
        checkInShareContainer =  rootView.findViewById(AppResources.IdResources.vgCheckInShare);
        divider = rootView.findViewById(AppResources.IdResources.divider);
    }

    private void initAnimation() {
        // One full turn per second around the icon's center. It spins until it is cleared.
        sendingAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        sendingAnimation.setInterpolator(new LinearInterpolator());
        sendingAnimation.setDuration(1000);
        sendingAnimation.setRepeatCount(Animation.INFINITE);
    }

    private void initListeners() {
        setStatusClickListener();
        setAvatarClickListener();
        setupLongClick();
    }

    private void setStatusClickListener() {
        statusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a failed message reacts to a tap: a dialog asks whether to resend, and on
                // confirmation the message is handed back to the ChatMessages manager that holds
                // it. The context is cast to Activity for the dialog, so the row must be built
                // with an Activity context.
                if (ChatMessage.SendStatus.kSendFail == message.getStatus()) {
                    SDAlertDlg.show(context.getString(AppResources.StringRes.resend_this_message), (Activity) context, new SDAlertDlg.ResultListener() {
                        @Override
                        public void onResult(boolean isok) {
                            if (isok) {
                                // If no manager is found for the message, confirming does nothing.
                                ChatMessages manager = ServiceLocator.getFileStore().getChatMessages(message);
                                if (null != manager) {
                                    manager.resendMessage(message);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private void setAvatarClickListener() {
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Own messages open a profile built from the user id and role type held by the
                // client; received ones open the sender's profile.
                if (message.isSent()) {
                    ProfileLauncher.launchProfile(context, new GroupMember(ServiceLocator.getHttpClient().getUserId(), BaseApplication.getRoleType()));
                } else {
                    ProfileLauncher.launchProfile(context, message.getPeer());
                }
            }
        });
    }

    /**
     * Sets every content container to GONE so a recycled row shows no leftover content; the
     * subclass's bindContent then shows only its own.
     */
    private void hideAllContainers() {
        voiceContainer.setVisibility(View.GONE);
        prepareCommandContainer.setVisibility(View.GONE);
        transferContainer.setVisibility(View.GONE);
        pictureContainer.setVisibility(View.GONE);
        shareContainer.setVisibility(View.GONE);
        cardContainer.setVisibility(View.GONE);
        checkInContainer.setVisibility(View.GONE);
        textContainer.setVisibility(View.GONE);
        shareContainer.setVisibility(View.GONE);
        checkInShareContainer.setVisibility(View.GONE);
    }

    /**
     * Starts from INVISIBLE, which keeps the icon's space in the layout, and clears any spin left
     * from an earlier bind. Sending shows the spinning icon, a failed send shows the resend icon
     * that the tap handler reacts to, and every other status leaves the icon hidden.
     */
    private void updateStatus() {
        statusIcon.setVisibility(View.INVISIBLE);
        statusIcon.clearAnimation();
        switch (message.getStatus()) {
            case kSending:
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(AppResources.DrawableResources.message_sending);
            statusIcon.startAnimation(sendingAnimation);
            break;
            case kSendFail:
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(AppResources.DrawableResources.resend);
            break;
            default:
            break;
        }
    }

    /**
     * Only acts in call mode, where the avatar is set GONE; bindMessage leaves its visibility
     * alone.
     */
    protected void hideAvatarInCall() {
        if (MessageListAdapter.ChatMode.kInCall == mode) {
            avatar.setVisibility(View.GONE);
        }
    }

    protected abstract void bindContent();

    /**
     * Receives long-press sheet selections other than delete (2) and mention (3), so items a
     * subclass adds must use other ids.
     */
    protected void onExtraEditItem(int itemId) {

    }

    /**
     * Items added here appear before Delete because onLongClick calls this first.
     */
    protected void addEditItems(ArrayList<XCEditSheet.SheetItem> items) {

    }

    /**
     * Asks listeners on the default EventBus to mention this member, wrapped in an EnumHolder
     * tagged kMessageAtMember.
     */
    protected void postAtMember(GroupMember member) {
        EnumHolder h = new EnumHolder(MessageEvent.kMessageAtMember);
        h.setValue(member);
        de.greenrobot.event.EventBus.getDefault().post(h);
    }

    public void bindMessage(ChatMessage message) {
        this.message = message;
        isSelf = message.isSent();
        nickname.setVisibility(View.GONE);
        // role holds a gov value, taken from the client for own messages and from the sender's
        // record for received ones; zero means no role.
        int role = 0;
        if (message.isSent()) {
            role = ServiceLocator.getHttpClient().getGov();
            ServiceLocator.getPushService().displayWithDefault(ServiceLocator.getHttpClient().getAvatarUrl(), avatar, AppResources.DrawableResources.default_avatar);
            nickname.setVisibility(View.GONE);
        } else {
            // Received messages look the sender up in the record store by peer id. In group chats
            // the sender's remark name is shown, with an owner icon when the sender owns the
            // group, and the badge shows the teacher icon for tutors, the VIP icon in sign groups,
            // or nothing.
            GroupMember member = ServiceLocator.getRecordStore().getMember(message.getPeer().getId());
            role = member.getGov();
            ServiceLocator.getPushService().displayWithDefault(member.getAvatar(), avatar, AppResources.DrawableResources.default_avatar);
            if (message.getChatType() == ChatType.kGroupChat) {
                nickname.setVisibility(View.VISIBLE);
                vipIcon.setVisibility(View.VISIBLE);
                nickname.setText(member.getRemarkName());
                if (member.getId() == ServiceLocator.getLessonStore().getGroup(message.getChatId()).getUserId()) {
                    nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, AppResources.DrawableResources.group_owner_icon, 0);
                } else {
                    nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                if (member.isTutor()) {
                    vipIcon.setImageResource(AppResources.DrawableResources.teacher);
                } else  if (message.isSignGroup()){
                    vipIcon.setImageResource(AppResources.DrawableResources.vip);
                } else {
                    vipIcon.setVisibility(View.GONE);
                }
            } else {
                nickname.setVisibility(View.GONE);
                vipIcon.setVisibility(View.GONE);
            }
        }

        // The role badge appears only for a non-zero role outside call mode, with the logo loaded
        // for that role.
        if (role == 0 || mode == MessageListAdapter.ChatMode.kInCall) {
            roleAvatar.setVisibility(View.GONE);
        } else {
            roleAvatar.setVisibility(View.VISIBLE);
            ServiceLocator.getPushService().displayWithDefault(ServiceLocator.getTaskService().getGovLogoUrl(role), roleAvatar, 0);
        }
        // Containers are hidden before bindContent so only the subclass's container ends up
        // visible, and the status is set last.
        hideAllContainers();
        bindContent();
        updateStatus();
    }

    protected void setupLongClick() {
        rootView.setOnLongClickListener(this);
        avatar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long-pressing the avatar in a group chat, when the peer has a name, posts a
                // mention request. It returns true, marking the long press as handled, even when
                // nothing is posted.
                if (message.getPeer().getName() != null &&
                        message.getChatType() == ChatType.kGroupChat) {
                    EventReporter.reportEvent(BaseApplication.getInstance(), "message_tab", "长按头像");
                    postAtMember(message.getPeer());
                }
                return true;
            }
        });
    }

    @Override
    public boolean onLongClick(View v) {
        // The sheet lists subclass items first, then Delete with id 2, then, in group chats when
        // the peer has a remark name, an @name entry with id 3. Delete removes the message through
        // its ChatMessages manager when one is found, 3 posts a mention, and any other id goes to
        // onExtraEditItem. The context is cast to Activity to show the sheet.
        ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
        addEditItems(items);
        items.add(new XCEditSheet.SheetItem(2, context.getString(AppResources.StringRes.delete)));

        if (message.getPeer().getRemarkName() != null &&
                message.getChatType() == ChatType.kGroupChat) {
            items.add(new XCEditSheet.SheetItem(3, "@" + message.getPeer().getRemarkName()));
        }

        XCEditSheet.show((Activity) context, null, items, new XCEditSheet.EditSheetListener() {
            @Override
            public void onEditItemSelected(int itemId) {
                if (2 == itemId) {
                    ChatMessages manager = ServiceLocator.getFileStore().getChatMessages(message);
                    if (manager != null) {
                        manager.deleteMessage(message);
                    }
                } else if (3 == itemId) {
                    EventReporter.reportEvent(BaseApplication.getInstance(), "message_tab", "长按消息后@某人");
                    postAtMember(message.getPeer());
                } else {
                    onExtraEditItem(itemId);
                }
            }
        });
        return true;
    }
}
