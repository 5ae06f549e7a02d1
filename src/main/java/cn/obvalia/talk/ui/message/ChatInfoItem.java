/*
 * Builds and fills one row of the conversation list. The constructor inflates the row, keeps
 * itself as the view's tag, looks up the child views and installs click and long-click handlers.
 * bind() then fills the row from a ChatEntry and stores it, and both handlers read that stored
 * entry, so bind must run before the row can be tapped. A tap opens a screen chosen by chat type
 * and message type. A long press offers pin or unpin and delete for ordinary chats, and the store
 * calls for those actions go through ServiceLocator.
 */
package cn.obvalia.talk.ui.message;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DateUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.image.ImageRequest;
import cn.obvalia.talk.chat.message.ChatEntry;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.chat.comment.CommentMessage;
import cn.obvalia.talk.ui.comment.CommentMessageActivity;
import cn.obvalia.talk.ui.group.GroupApplyMessageActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.podcast.MomentsActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import cn.obvalia.talk.ui.widget.RedPointNumberView;

import java.util.ArrayList;

public class ChatInfoItem {
    private Context context;
    private View itemView;

    private View dividerView;
    private PictureView coverView;
    private PictureView roleView;
    private RedPointNumberView unreadCountView;
    private TextView nameView;
    private TextView contentView;
    private TextView timeView;

    private ChatEntry conversation;
    private ImageView muteIcon;

    /**
     * Event name and value reported when a comment-type row is tapped; if the name is empty, the
     * report is skipped.
     */
    private String extraName = "";
    private String extraValue = "";

    public ChatInfoItem(Context context, String eventName, String eventValue) {
        this.context = context;
        itemView = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_item_chat_info, null);
        // Storing the item as the tag lets code holding only the view recover this object through
        // getTag().
        itemView.setTag(this);
        extraName = eventName;
        extraValue = eventValue;

        bindViews();
        bindClickListener();
    }

    /**
     * The draft label comes first, then a space, then the draft text. The red span covers only the
     * label: with a five-character label, characters 0 to 4 are red and the draft text keeps the
     * default color.
     */
    private void setDraftText(TextView textView, String draft) {
        Resources res = textView.getResources();
        String draftText = res.getString(AppResources.StringRes.draft);

        SpannableString spannableString =
                new SpannableString(draftText + " " + draft);
        spannableString.setSpan(new ForegroundColorSpan(
                        res.getColor(AppResources.ColorResources.main_red)),
                0, draftText.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        textView.setText(spannableString);
    }

    private void bindViews() {
        dividerView = itemView.findViewById(AppResources.IdResources.vgDivider);
        coverView = itemView.findViewById(AppResources.IdResources.pvCover);
        roleView = itemView.findViewById(AppResources.IdResources.pvRole);
        unreadCountView = itemView.findViewById(AppResources.IdResources.vUnreadCount);
        nameView = itemView.findViewById(AppResources.IdResources.tvName);
        contentView = itemView.findViewById(AppResources.IdResources.tvContent);
        timeView = itemView.findViewById(AppResources.IdResources.tvTime);
        muteIcon = itemView.findViewById(AppResources.IdResources.imvMute);
    }

    private void bindClickListener() {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // conversation is null until bind() has run, so a tap on an unbound row would fail
                // here.
                if (conversation.getChatType() == ChatType.kGroupApply) {
                    GroupApplyMessageActivity.start(context);
                } else if (conversation.getChatType() == ChatType.kComment) {
                    // Inside comment chats, a followed-podcast message opens moments and a
                    // comment-type message opens the comment list. Any other message type does
                    // nothing on tap.
                    if (conversation.getMessageType() == MessageType.kFollowedPodcastMessage) {
                        MomentsActivity.start(context, conversation);
                    } else if (MessageType.isCommentType(conversation.getMessageType())) {
                        // The event is reported only on the comment-list path and only when a
                        // non-empty event name was given.
                        if (!TextUtils.isEmpty(extraName)) {
                            EventReporter.reportEvent(context, extraName, extraValue);
                        }
                        CommentMessageActivity.start(context, conversation);
                    }
                } else {
                    // Every other chat type opens the chat screen with no share item.
                    ChatActivity.startChatWithShare(context, conversation, null);
                }
            }
        });

        bindLongClickListener();
    }

    private void bindLongClickListener() {
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false leaves the long press unconsumed, so no sheet appears for
                // group-apply or comment rows.
                if (conversation.getChatType() == ChatType.kGroupApply
                        || conversation.getChatType() == ChatType.kComment) {
                    return false;
                }

                // item ids: 1 = delete, 2 = toggle top
                ArrayList<XCEditSheet.SheetItem> items = new ArrayList<>();
                // Reserved chat ids get only the delete entry. Other chats also get a pin entry
                // whose label depends on whether the chat is pinned now.
                if (!ChatEntry.isReservedId(conversation.getChatId())) {
                    items.add(new XCEditSheet.SheetItem(2,
                            conversation.isTop() ? context.getString(AppResources.StringRes.cancel_top)
                                    : context.getString(AppResources.StringRes.top)));
                }
                items.add(new XCEditSheet.SheetItem(1, context.getString(AppResources.StringRes.delete)));

                // The context is cast to Activity, so this item must be built with an Activity
                // context.
                XCEditSheet.show((Activity) context, null, items, new XCEditSheet.EditSheetListener() {
                    @Override
                    public void onEditItemSelected(int index) {
                        // The values compared here are the ids given to the sheet items above.
                        if (1 == index) {
                            ServiceLocator.getFileStore().removeChat(conversation);
                        } else if (2 == index) {
                            if (conversation.isTop()) {
                                ServiceLocator.getFileStore().cancelTop(conversation);
                                ToastUtil.showLongToast(context.getString(AppResources.StringRes.cancel_topped_successfully));
                            } else {
                                ServiceLocator.getFileStore().stickOnTop(conversation);
                                ToastUtil.showLongToast(context.getString(AppResources.StringRes.topped_successfully));
                            }
                        }
                    }
                });

                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    public View getView() {
        return itemView;
    }

    /**
     * This must be called before any tap or long press. It replaces the entry the handlers act on.
     */
    public void bind(ChatEntry conversation, boolean showDivider) {
        this.conversation = conversation;

        // Clears cover data left from an earlier bind before one of the three cover branches below
        // sets it again.
        coverView.setData(null);

        if (conversation.hasDraft()) {
            // With a draft, the later of the draft time and the last message time is shown. For
            // example, draft 1000 and last 1500 shows 1500.
            long draftTime = Math.max(conversation.getDraftTime(), conversation.getLastTime());
            timeView.setText(DateUtils.formatChatTime(draftTime));
        } else {
            // With no draft and an unknown message type, the time is left blank.
            if (conversation.getMessageType() != MessageType.kUnknown) {
                timeView.setText(DateUtils.formatChatTime(conversation.getLastTime()));
            } else {
                timeView.setText("");
            }
        }

        if (this.conversation.getChatType() == ChatType.kGroupApply) {
            coverView.setImageResource(AppResources.MipmapResources.group_apply_info);
        } else if (this.conversation.getChatType() == ChatType.kComment) {
            // Comment rows must hold CommentMessage instances, or this cast throws.
            coverView.setImageResource(((CommentMessage) this.conversation).getPodcastMessageResId());
            // When the preview is the default moments text, the current time replaces the time set
            // above.
            if (context.getString(AppResources.StringRes.moments_message_default_content)
                    .equals(this.conversation.getPreviewText())) {
                timeView.setText(DateUtils.formatChatTime(System.currentTimeMillis()));
            }
        } else {
            coverView.setData(conversation.getAvatar());
        }

        unreadCountView.setData(conversation.getUnreadCount());

        nameView.setText(conversation.getTitle());

        // Group chats get a leading icon chosen by the group's ctype. Every other row has its icon
        // cleared, so an icon from an earlier bind does not remain.
        if (conversation.getChatType() == ChatType.kGroupChat) {
            // getGroup must return a group for this chat id, or the ctype call fails.
            if (ServiceLocator.getLessonStore().getGroup(conversation.getChatId()).getCtype()
                    == ChatType.kMutexGroup.getValue()) {
                nameView.setCompoundDrawablesWithIntrinsicBounds(AppResources.DrawableResources.check_in_group, 0, 0, 0);
            } else {
                nameView.setCompoundDrawablesWithIntrinsicBounds(AppResources.DrawableResources.group_icon, 0, 0, 0);
            }
        } else {
            nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // The content line is chosen in this order: a draft, then a group mention with a red
        // prefix, then the group display text, then the preview text.
        if (conversation.hasDraft()) {
            setDraftText(contentView, conversation.getDraft());
        } else if (conversation.getChatType() == ChatType.kGroupChat) {
            if (conversation.isAtMention()) {
                String atMentionPrefix = context.getString(AppResources.StringRes.you_are_mentioned);
                String content = atMentionPrefix + conversation.getDisplayText();
                SpannableString colorStr = SpanUtils.setColor(0, atMentionPrefix.length(), content,
                        context.getResources().getColor(AppResources.ColorResources.main_red));
                contentView.setText(colorStr);
            } else {
                contentView.setText(conversation.getDisplayText());
            }
        } else {
            contentView.setText(conversation.getPreviewText());
        }

        // The mute icon shows only for group chats whose group is marked quiet.
        if (conversation.getChatType() == ChatType.kGroupChat
                && ServiceLocator.getLessonStore().getGroup(conversation.getChatId()).isQuiet()) {
            muteIcon.setVisibility(View.VISIBLE);
        } else {
            muteIcon.setVisibility(View.GONE);
        }

        // A view type of 0 hides the role badge. Any other value loads the logo URL that the task
        // service returns for that view type.
        if (this.conversation.getViewType() == 0) {
            roleView.setVisibility(View.GONE);
        } else {
            roleView.setVisibility(View.VISIBLE);
            roleView
                    .setData(ServiceLocator.getStudyService().getImage(ImageRequest.ImageType.kOrdinaryUri,
                            ServiceLocator.getTaskService().getGovLogoUrl(this.conversation.getViewType())));
        }

        if (showDivider) {
            dividerView.setVisibility(View.VISIBLE);
        } else {
            dividerView.setVisibility(View.GONE);
        }

    }
}
