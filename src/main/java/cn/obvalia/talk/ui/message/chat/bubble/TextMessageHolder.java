/*
 * Shows a text message with tappable links, an optional translation below it, a marker when the
 * message has been added to notes, and a long-press sheet of actions. hideAvatarInCall finds the
 * views and, in in-call mode, restyles the bubble; bindViews then fills them from the message,
 * whose extra field holds the translation shown. addEditItems builds the sheet with numeric ids,
 * and onExtraEditItem acts on the chosen id. Depending on the action it changes the message, the
 * views and, for notes, the draft store.
 */
package cn.obvalia.talk.ui.message.chat.bubble;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.db.NoteDraftDao;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.note.NoteInfo;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.message.chat.MessageListAdapter;
import cn.obvalia.talk.ui.my.translation.TranslationApi;
import cn.obvalia.talk.ui.my.translation.TranslationLanguageSettingActivity;
import cn.obvalia.talk.ui.note.NoteEvent;
import cn.obvalia.talk.ui.utils.ClipboardUtils;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.share.PalFishShareActivity;
import cn.obvalia.talk.ui.utils.share.ShareItem;
import cn.obvalia.talk.ui.utils.text.SpanUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextMessageHolder extends BaseMessageItem {

    /**
     * Progress label shown only while a translation request is in flight; it is hidden at lookup
     * and again when the request finishes.
     */
    private TextView translatingView;
    private TextView messageView;
    private ImageView noteIcon;
    private RelativeLayout translationLayout;
    private TextView translationView;

    public TextMessageHolder(Context context, MessageListAdapter.ChatMode mode, View rootView,
                             ChatMessageList.ChatItem chatItem) {
        super(context, mode, rootView, chatItem);
    }

    private void bindViews() {
        if (message.isInNotes()) {
            noteIcon.setVisibility(View.VISIBLE);
        } else {
            noteIcon.setVisibility(View.GONE);
        }
        messageView.setText(SpanUtils.linkifyUrls(message.getContent()));
        // In-call mode keeps the colours set in hideAvatarInCall. Elsewhere only kText messages
        // get the normal colour, and every other message type gets the warning colour.
        if (MessageListAdapter.ChatMode.kInCall != mode) {
            Resources res = context.getResources();
            int normalColor;
            if (MessageType.kText == message.getMessageType()) {
                normalColor = res.getColor(AppResources.ColorResources.text_color_22);
            } else {
                normalColor = res.getColor(AppResources.ColorResources.text_color_warning);
            }
            messageView.setTextColor(normalColor);
        }

        // keep the divider as wide as the wider of message and translation
        translationView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    // Divider is 1px high and as wide as the wider of the two texts. For a 300px
                    // message and a 420px translation it is 420px. It runs once per bind: new
                    // layout params ask for another layout, so a listener left in place would lay
                    // out again on every frame. Returning true lets the frame draw.
                    @Override
                    public boolean onPreDraw() {
                        translationView.getViewTreeObserver().removeOnPreDrawListener(this);
                        RelativeLayout.LayoutParams params = new RelativeLayout.
                                LayoutParams(Math.max(messageView.getWidth(), translationView.getMeasuredWidth()), 1);
                        divider.setLayoutParams(params);
                        return true;
                    }
                }
        );

        // The extra field doubles as the stored translation, so a translation fetched earlier
        // comes back whenever the item is bound again. Clearing the text on the empty branch
        // leaves no old translation in the hidden view.
        if (!TextUtils.isEmpty(message.getExtra())) {
            translationLayout.setVisibility(View.VISIBLE);
            translationView.setText(message.getExtra());
        } else {
            translationLayout.setVisibility(View.GONE);
            translationView.setText(null);
        }
    }

    @Override
    protected void hideAvatarInCall() {
        super.hideAvatarInCall();
        translationView = rootView.findViewById(AppResources.IdResources.tvTranslation);
        messageView = rootView.findViewById(AppResources.IdResources.tvMessage);
        translatingView = rootView.findViewById(AppResources.IdResources.tvTranslating);
        noteIcon = rootView.findViewById(AppResources.IdResources.imvInNote);
        translationLayout = rootView.findViewById(AppResources.IdResources.vgTranslation);
        translatingView.setVisibility(View.GONE);
        if (MessageListAdapter.ChatMode.kInCall == mode) {
            // Padding is read before the background change and put back after it, because setting
            // a background resource applies the drawable's own padding.
            int padileft = textContainer.getPaddingLeft();
            int padiRight = textContainer.getPaddingRight();
            int padiTop = textContainer.getPaddingTop();
            int padiBottom = textContainer.getPaddingBottom();
            // Own messages get the right-side bubble with dark text, others the left-side bubble
            // with white text, for both message and translation.
            if (isSelf) {
                textContainer.setBackgroundResource(AppResources.DrawableResources.call_chat_message_right_bg);
                messageView.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_22));
                translationView.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_22));
            } else {
                textContainer.setBackgroundResource(AppResources.DrawableResources.call_chat_message_left_bg);
                messageView.setTextColor(context.getResources().getColor(AppResources.ColorResources.white));
                translationView.setTextColor(context.getResources().getColor(AppResources.ColorResources.white));
            }
            textContainer.setPadding(padileft, padiTop, padiRight, padiBottom);

        }
    }

    @Override
    protected void onExtraEditItem(int id) {
        // Ids match those added in addEditItems: 1 copy, 4 translate, 5 hide translation, 6 add to
        // note, 7 transmit.
        if (1 == id) {
            EventReporter.reportEvent(context, "message_tab", "复制消息");
            String extra;
            // The translation is appended only while it is shown, so copying "hello" with the
            // translation "bonjour" visible yields "hello\nbonjour".
            if (translationLayout.getVisibility() == View.VISIBLE) {
                extra = "\n" + translationView.getText();
            } else {
                extra = "";
            }
            ClipboardUtils.copyText(context, messageView.getText() + extra);
        } else if (4 == id) {
            EventReporter.reportEvent(BaseApplication.getInstance(), "message_tab", "点击翻译");
            // With no translation language set and an Activity to start from, the language
            // settings screen opens instead of sending a request.
            if (null == ServiceLocator.getTranslationLanguage() && context instanceof Activity){
                TranslationLanguageSettingActivity.start((Activity)context, message);
            } else {
                translatingView.setVisibility(View.VISIBLE);
                // The displayed text is sent, not the raw content. On success the "rs" field of
                // the reply is stored as the message's extra so later binds show it again; on
                // failure the translation area is hidden.
                TranslationApi.translate(context, ServiceLocator.getTranslationLanguage(), messageView.getText().toString(), new HttpTask.Callback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        translatingView.setVisibility(View.GONE);
                        if (task.result.success) {
                            translationLayout.setVisibility(View.VISIBLE);
                            message.setExtra(task.result.json.optString("rs"));
                            translationView.setText(message.getExtra());
                        } else {
                            translationLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } else if (5 == id) {
            // Clearing the extra keeps a later bind from showing the translation again.
            message.setExtra(null);
            translationLayout.setVisibility(View.GONE);
        } else if (6 == id) {
            EventReporter.reportEvent(BaseApplication.getInstance(), "message_tab", "点击“添加到笔记”");
            // Drafts are looked up by chat id. With none found, a new draft is inserted; otherwise
            // the message is appended to the existing draft's text.
            JSONObject json = NoteDraftDao.queryDraftById(message.getChatId());
            String name;
            // The draft title names the peer for single chats, and otherwise the group looked up
            // by chat id.
            if (message.getChatType() == ChatType.kSingleChat) {
                name = context.getString(AppResources.StringRes.draft_note_name, message.getPeer().getName());
            } else {
                name = context.getString(AppResources.StringRes.draft_group_note_name,
                        ServiceLocator.getLessonStore().getGroup(message.getChatId()).getName());
            }
            // The content carries the translation on its own line when there is one, e.g. "hi"
            // with extra "salut" becomes "hi\nsalut".
            String translation = TextUtils.isEmpty(message.getExtra()) ? "" : "\n" + message.getExtra();
            String content = message.getContent() + translation;
            if (null == json) {
                // Creation and update times are both now, in seconds. The draft-count event is
                // posted and the message marked only when the insert returns a positive id.
                long time = System.currentTimeMillis() / 1000;
                long insertId = NoteDraftDao.insertDraft(message.getChatId(), name, content, time, time, new JSONArray());
                if (insertId > 0) {
                    EventBus.getDefault().post(new EnumHolder(NoteEvent.kDraftCountChanged));
                    message.setInNotes();
                }
            } else {
                // The result is the existing text, a newline, then the new content, so "a" plus
                // "hi" becomes "a\nhi". The stored creation time is divided by 1000 to match the
                // seconds used on insert, pictures are carried over, and the update time is set to
                // now.
                NoteInfo info = new NoteInfo().parse(json);
                NoteDraftDao.replaceDraft(message.getChatId(), name, info.getText() + "\n" + content,
                        info.getCreateTime() / 1000, System.currentTimeMillis() / 1000, info.toPicturesJson());
                message.setInNotes();
            }
            // Binding again shows the note marker when the in-notes state has just changed.
            bindViews();
        } else if (7 == id) {
            // The raw content, without any translation, is forwarded as a text share item.
            ShareItem item = new ShareItem(MessageType.kText, message.getContent());
            PalFishShareActivity.startWithTransmit(context, item, true);
        }
    }

    @Override
    protected void addEditItems(ArrayList<XCEditSheet.SheetItem> items) {
        // Add to note is left out in the servicer app. Translate and hide translation swap
        // depending on whether a translation is currently showing.
        if (!BaseApplication.isServicerApp()) {
            items.add(new XCEditSheet.SheetItem(6, context.getString(AppResources.StringRes.add_to_note)));
        }
        if (translationLayout.getVisibility() == View.VISIBLE) {
            items.add(new XCEditSheet.SheetItem(5, context.getString(AppResources.StringRes.hide_translation)));
        } else {
            items.add(new XCEditSheet.SheetItem(4, context.getString(AppResources.StringRes.translate)));
        }
        items.add(new XCEditSheet.SheetItem(1, context.getString(AppResources.StringRes.copy)));
        items.add(new XCEditSheet.SheetItem(7, context.getString(AppResources.StringRes.transmit)));
    }

    @Override
    protected void setupLongClick() {
        super.setupLongClick();
        messageView.setOnLongClickListener(this);
        // Without this movement method the link spans made in bindViews would not react to taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        textContainer.setOnLongClickListener(this);
    }

    @Override
    protected void bindContent() {
        textContainer.setVisibility(View.VISIBLE);
        bindViews();
    }
}
