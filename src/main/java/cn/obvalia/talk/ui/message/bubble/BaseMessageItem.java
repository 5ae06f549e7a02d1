/*
 * Renders one chat bubble in a live-room message list: the sender's name, a role badge, a
 * send-status icon and, through a subclass, the text or picture body. The static factory picks the
 * subclass from the message type. The constructor then looks up views, lets the subclass find its
 * own views, attaches listeners, builds the sending spinner and binds the message, in that order.
 * bindMessage can be called again to reuse the same views for another message. Long presses go
 * through canShowMenu, buildMenu and onMenuItemSelected, which subclasses override to offer and
 * handle menu items.
 */
package cn.obvalia.talk.ui.message.bubble;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.chat.message.ChatMessages;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.api.LivecastApi;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseMessageItem implements View.OnLongClickListener {

    public TextView nameView;
    public ImageView roleIcon;
    protected ImageView statusView;
    protected Context context;
    protected ChatMessage message;
    protected LinearLayout textLayout;
    protected FrameLayout messageLayout;
    protected FrameLayout pictureLayout;
    protected View itemView;
    protected RotateAnimation sendingAnimation;
    /**
     * Id of the user treated as the room owner: senders with this id get the anchor_in_message
     * badge, and the name menu opens when the current user has this id.
     */
    protected long chatUserId;
    /**
     * User ids checked by containsId. Senders found here get the second role badge, and the
     * current user being here also unlocks the name menu. A null list counts as empty.
     */
    protected ArrayList<Long> messageIds;
    /**
     * The whole item list, which picture bubbles scan to collect every picture for the full-screen
     * viewer; may be null.
     */
    protected DataSource<? extends ChatMessageList.ChatItem> messageList;

    /**
     * The steps run in a fixed order. initViews reads nameView, which findViews sets. Subclass
     * bindLongClick reads views set in initViews. bindMessage needs the spinner from
     * initAnimation. Subclass initViews runs before the subclass constructor body, so subclass
     * view fields must have no initializer, or it would reset them to null after super returns.
     */
    public BaseMessageItem(Context context, View itemView, ChatMessageList.ChatItem chatItem,
                           long chatUserId, ArrayList<Long> messageIds,
                           DataSource<? extends ChatMessageList.ChatItem> messageList) {
        this.context = context;
        this.message = chatItem.message;
        this.itemView = itemView;
        this.chatUserId = chatUserId;
        this.messageIds = messageIds;
        this.messageList = messageList;

        findViews();
        initViews();
        bindListeners();
        initAnimation();
        bindMessage(message);
    }

    /**
     * Picks the bubble class by message type: pictures get PictureMessageItem, while text,
     * live-cast alerts and every other type get TextMessageItem.
     */
    public static BaseMessageItem create(Context context, View itemView, long chatUserId,
                                         ChatMessageList.ChatItem chatItem, ArrayList<Long> messageIds,
                                         DataSource<? extends ChatMessageList.ChatItem> messageList) {
        switch (chatItem.message.getMessageType()) {
            case kText:
                return new TextMessageItem(context, itemView, chatItem, chatUserId, messageIds,
                        messageList);
            case kPicture:
                return new PictureMessageItem(context, itemView, chatItem, chatUserId, messageIds,
                        messageList);
            case kLiveCastAlert:
                return new TextMessageItem(context, itemView, chatItem, chatUserId, messageIds,
                        messageList);
            default:
                return new TextMessageItem(context, itemView, chatItem, chatUserId, messageIds,
                        messageList);
        }
    }

    private boolean containsId(long userId) {
        // The long is boxed to Long, so indexOf compares by value; for example, 42L matches a
        // stored 42.
        return messageIds != null && messageIds.indexOf(userId) >= 0;
    }

    private boolean isSenderInList(ChatMessage chatMessage) {
        // The sender is the current user for sent messages and the peer otherwise.
        return containsId(chatMessage.isSent() ? ServiceLocator.getHttpClient().getUserId() :
                chatMessage.getPeer().getId());
    }

    private void findViews() {
        nameView = itemView.findViewById(AppResources.IdResources.tvName);
        roleIcon = itemView.findViewById(AppResources.IdResources.ivmRole);
        messageLayout = itemView.findViewById(AppResources.IdResources.vgMessage);
        pictureLayout = itemView.findViewById(AppResources.IdResources.vgPicture);
        textLayout = itemView.findViewById(AppResources.IdResources.vgTextMessage);
        statusView = itemView.findViewById(AppResources.IdResources.ivStatus);
    }

    private void bindListeners() {
        bindResendClick();
        bindNameClick();
        bindLongClick();
    }

    private void bindResendClick() {
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a failed message reacts, and the resend icon that updateStatus shows for
                // kSendFail is this click target. context must be an Activity for the dialog.
                if (ChatMessage.SendStatus.kSendFail == message.getStatus()) {
                    SDAlertDlg.show(context.getString(AppResources.StringRes.resend_this_message), ((Activity) context), new SDAlertDlg.ResultListener() {
                        @Override
                        public void onResult(boolean bOK) {
                            if (bOK) {
                                // The stored copy is removed first and then resent through the
                                // returned ChatMessages. A null result means nothing is resent.
                                ChatMessages chatMessages = ServiceLocator.getFileStore().deleteMessage(message);
                                if (chatMessages != null) {
                                    chatMessages.resendMessage(message);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private void initAnimation() {
        // One full turn about the icon's centre each second at constant speed, repeating until
        // updateStatus clears it.
        sendingAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        sendingAnimation.setInterpolator(new LinearInterpolator());
        sendingAnimation.setDuration(1000);
        sendingAnimation.setRepeatCount(Animation.INFINITE);
    }

    private void updateStatus() {
        // Resets first so a reused view drops an earlier spinner; INVISIBLE keeps the icon's
        // space. Only kSending (spinning icon) and kSendFail (resend icon) make it visible again.
        statusView.setVisibility(View.INVISIBLE);
        statusView.clearAnimation();
        switch (message.getStatus()) {
            case kSending:
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(AppResources.ImageResources.message_sending);
                statusView.startAnimation(sendingAnimation);
                break;
            case kSendFail:
                statusView.setVisibility(View.VISIBLE);
                statusView.setImageResource(AppResources.ImageResources.resend);
                break;
            default:
                break;
        }
    }

    private void bindNameClick() {
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Live-cast alerts open nothing unless their JSON has detail set to true. If the
                // JSON fails to parse, the click carries on as for any other message.
                if (message.getMessageType() == MessageType.kLiveCastAlert) {
                    try {
                        JSONObject jsonObject = new JSONObject(message.getDisplayContent());
                        if (!jsonObject.optBoolean("detail", false)) {
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                EventReporter.reportEvent(context, "tab_live_cast_anchor", "点击用户昵称");
                // When the current user is chatUserId or is in messageIds, a received message
                // offers a sheet with view detail (id 0) and remove from room (id 1), and the
                // user's own messages do nothing. For anyone else, a received message opens the
                // peer's profile directly.
                if (chatUserId == ServiceLocator.getHttpClient().getUserId() || containsId(ServiceLocator.getHttpClient().getUserId())) {
                    ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
                    String viewDetail = context.getString(AppResources.StringRes.view_detail);
                    String removeOutLiveRoom = context.getString(AppResources.StringRes.direct_broadcasting_remove);
                    if (!message.isSent()) {
                        items.add(new XCEditSheet.SheetItem(0, viewDetail));
                        items.add(new XCEditSheet.SheetItem(1, removeOutLiveRoom));
                        XCEditSheet.show((Activity) context,
                                null,
                                items,
                                new XCEditSheet.EditSheetListener() {
                                    @Override
                                    public void onEditItemSelected(int item) {
                                        if (0 == item) {
                                            EventReporter.reportEvent(context, "tab_live_cast_anchor", "点击查看用户详情");
                                            ProfileLauncher.launchProfile(context, message.getPeer());
                                        } else if (1 == item) {
                                            EventReporter.reportEvent(context, "tab_live_cast_anchor", "移出直播间（实际移出才算）");
                                            // Removal passes the message's chat id and the peer's
                                            // id. The callback toasts either the success text or
                                            // the server's error message.
                                            LivecastApi.kickUser((Activity) context, message.getChatId(), message.getPeer().getId(), new HttpTask.HttpTaskCallback() {
                                                @Override
                                                public void onTaskFinish(HttpTask task) {
                                                    if (task.result.success) {
                                                        ToastUtil.showLongToast(context.getString(AppResources.StringRes.direct_broadcasting_remove_successfully));
                                                    } else {
                                                        ToastUtil.showLongToast(task.result.getErrorMessage());
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                    }
                } else if (!message.isSent()) {
                    EventReporter.reportEvent(context, "tab_live_cast_anchor", "点击查看用户详情");
                    ProfileLauncher.launchProfile(context, message.getPeer());
                }
            }
        });
    }

    private void hideContentViews() {
        pictureLayout.setVisibility(View.GONE);
        textLayout.setVisibility(View.GONE);
    }

    protected void initViews() {
        // The base version only styles the name. Subclasses call super and then look up their own
        // views, which bindListeners and bindContent rely on.
        nameView.setShadowLayer(1, 0, 2, context.getResources().getColor(AppResources.ColorResources.black_40));
    }

    /**
     * No-op hook that receives the id of the item chosen from the sheet buildMenu filled.
     */
    protected void onMenuItemSelected(int item) {

    }

    public void bindMessage(ChatMessage chatMessage) {
        message = chatMessage;
        // Live-cast alerts take the name from the JSON name field, falling back to the current
        // user's or the peer's name when it is empty. If the JSON fails to parse, the name view
        // keeps its previous text.
        if (message.getMessageType() == MessageType.kLiveCastAlert) {
            try {
                JSONObject jsonObject = new JSONObject(message.getDisplayContent());
                String name = jsonObject.optString("name");
                if (TextUtils.isEmpty(name)) {
                    if (message.isSent()) {
                        name = ServiceLocator.getHttpClient().getUserName();
                    } else {
                        name = message.getPeer().getName();
                    }
                }
                nameView.setText(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (message.isSent()) {
                nameView.setText(ServiceLocator.getHttpClient().getUserName());
            } else {
                nameView.setText(message.getPeer().getName());
            }
        }

        // Anchor badge when the sender is chatUserId, meaning a sent message while the current
        // user is chatUserId, or a peer id equal to chatUserId. Otherwise the second badge when
        // the sender is in messageIds, else no badge.
        if ((message.isSent() && chatUserId == ServiceLocator.getHttpClient().getUserId()) || message.getPeer().getId() == chatUserId) {
            roleIcon.setVisibility(View.VISIBLE);
            roleIcon.setImageResource(AppResources.ImageResources.anchor_in_message);
        } else if (isSenderInList(message)) {
            roleIcon.setVisibility(View.VISIBLE);
            roleIcon.setImageResource(AppResources.DrawableResources.icon_assistant_in_message);
        } else {
            roleIcon.setVisibility(View.GONE);
        }
        // Both bodies are hidden so that bindContent shows only its own, and then the status icon
        // is refreshed.
        hideContentViews();
        bindContent();
        updateStatus();
    }

    /**
     * No-op hook; subclasses add SheetItems whose ids come back through onMenuItemSelected.
     */
    protected void buildMenu(ArrayList<XCEditSheet.SheetItem> items) {

    }

    protected void bindLongClick() {
        itemView.setOnLongClickListener(this);
    }

    protected abstract void bindContent();

    protected boolean canShowMenu() {
        // Defaults to false, so long presses are left unconsumed unless a subclass enables the
        // menu.
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false lets the long press pass on. Returning true marks it handled once the
        // sheet is shown, which needs an Activity context.
        if (!canShowMenu()) {
            return false;
        }

        ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
        buildMenu(items);

        XCEditSheet.show((Activity) context, null, items, new XCEditSheet.EditSheetListener() {
            @Override
            public void onEditItemSelected(int item) {
                onMenuItemSelected(item);
            }
        });

        return true;
    }
}
