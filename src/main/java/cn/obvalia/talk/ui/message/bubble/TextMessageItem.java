/*
 * Shows a text message, or the HTML body of a live-cast alert, with an optional translation below
 * it and a divider as wide as the wider of the two. The translation is kept in the message's extra
 * field, so it survives rebinding until hidden. A long press on the bubble or either text opens a
 * sheet whose entries depend on state: add to note (not in the servicer app), translate or hide
 * translation, and copy. onMenuItemSelected handles these by id through the translation API, the
 * clipboard or the note draft store, and then refreshes the bubble.
 */
package cn.obvalia.talk.ui.message.bubble;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.EnumHolder;
import cn.cydevex.net.HttpTask;
import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.note.NoteInfo;
import cn.obvalia.talk.db.NoteDraftDao;
import cn.obvalia.talk.ui.message.chat.ChatMessageList;
import cn.obvalia.talk.ui.my.translation.TranslationApi;
import cn.obvalia.talk.ui.my.translation.TranslationLanguageSettingActivity;
import cn.obvalia.talk.ui.note.NoteEvent;
import cn.obvalia.talk.ui.utils.ClipboardUtils;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextMessageItem extends BaseMessageItem {
    private TextView translationView;
    private TextView messageView;
    /**
     * Progress label that is visible only while a translate request is running.
     */
    private TextView translatingView;
    private RelativeLayout translationLayout;
    private ImageView noteIcon;
    private View divider;

    public TextMessageItem(Context context, View itemView, ChatMessageList.ChatItem chatItem,
                           long chatUserId, ArrayList<Long> messageIds,
                           DataSource<? extends ChatMessageList.ChatItem> messageList) {
        super(context, itemView, chatItem, chatUserId, messageIds, messageList);

    }

    private void showText() {
        // Live-cast alerts render the JSON html field as HTML, and on a parse error the text from
        // the previous bind stays. Other messages show their content with URLs turned into links.
        if (this.message.getMessageType() == MessageType.kLiveCastAlert) {
            try {
                JSONObject jsonObject = new JSONObject(message.getDisplayContent());
                String html = jsonObject.optString("html");
                messageView.setText(Html.fromHtml(html));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            messageView.setText(SpanUtils.linkifyUrls(message.getDisplayContent()));
        }
        if (this.message.isInNotes()) {
            noteIcon.setVisibility(View.VISIBLE);
        } else {
            noteIcon.setVisibility(View.GONE);
        }

        // Sizes the divider to the wider of the message and the translation, 1 px high. For
        // example, widths 300 and 420 give 420. It runs once per bind: new layout params ask for
        // another layout, so a listener left in place would lay out again on every frame.
        // Returning true lets the frame draw.
        translationView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                translationView.getViewTreeObserver().removeOnPreDrawListener(this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                        (Math.max(messageView.getWidth(), translationView.getMeasuredWidth()), 1);
                divider.setLayoutParams(params);
                return true;
            }
        });

        // A non-empty extra is a stored translation and is shown. Otherwise the translation area
        // is hidden and cleared, so a reused view shows none.
        if (!TextUtils.isEmpty(message.getExtra())) {
            translationLayout.setVisibility(View.VISIBLE);
            translationView.setText(message.getExtra());
        } else {
            translationLayout.setVisibility(View.GONE);
            translationView.setText(null);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        translationView = itemView.findViewById(AppResources.IdResources.tvTranslation);
        messageView = itemView.findViewById(AppResources.IdResources.tvMessage);
        translatingView = itemView.findViewById(AppResources.IdResources.tvTranslating);
        noteIcon = itemView.findViewById(AppResources.IdResources.imvInNote);
        translationLayout = itemView.findViewById(AppResources.IdResources.vgTranslation);
        // Hidden at first; only a translate request shows it.
        translatingView.setVisibility(View.GONE);
        divider = itemView.findViewById(AppResources.IdResources.divider);

        messageView.setShadowLayer(1, 0, 2, context.getResources().getColor(AppResources.ColorResources.black_40));
        translationView.setShadowLayer(1, 0, 2, context.getResources().getColor(AppResources.ColorResources.black_40));
    }

    // Item ids are the ones added in buildMenu
    @Override
    protected void onMenuItemSelected(int item) {
        if (1 == item) {
            // Copy joins the shown text and, when the translation is visible, the translation on a
            // second line; for example, hello and bonjour are copied as hello with bonjour on the
            // next line.
            ClipboardUtils.copyText(context, messageView.getText() + (translationLayout.getVisibility() == View.VISIBLE ? "\n" + translationView.getText() : ""));
        } else if (2 == item) {
            // With no target language set and an Activity context, the user is sent to pick one
            // first. Otherwise the progress label shows while the request runs and is hidden when
            // it returns. Success stores the rs field in extra and shows it, and failure hides the
            // translation area.
            if (ServiceLocator.getTranslationLanguage() == null && context instanceof Activity) {
                TranslationLanguageSettingActivity.start((Activity) context, message);
            } else {
                translatingView.setVisibility(View.VISIBLE);
                TranslationApi.translate(context, ServiceLocator.getTranslationLanguage(), messageView.getText().toString(), new HttpTask.HttpTaskCallback() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        translatingView.setVisibility(View.GONE);
                        if (task.result.success) {
                            translationLayout.setVisibility(View.VISIBLE);
                            message.setExtra(task.result.data.optString("rs"));
                            translationView.setText(message.getExtra());
                        } else {
                            translationLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } else if (3 == item) {
            // Clearing extra keeps the translation hidden on later binds too.
            message.setExtra(null);
            translationLayout.setVisibility(View.GONE);
        } else if (4 == item) {
            // Add to note uses the shown text plus the stored translation on a new line. A new
            // draft gets this text and no pictures, and only this insert posts the draft-count
            // event. An existing draft gets the text appended after a newline and keeps its
            // pictures; for example, draft a and content b give a with b on the next line. Its
            // create time is divided by 1000, and the update time is now, in seconds.
            JSONObject jsonObject = NoteDraftDao.queryDraftById(this.message.getChatId());
            String name = context.getString(AppResources.StringRes.draft_note_name, ServiceLocator.getRecordStore().getMember(chatUserId).getName());
            String content = messageView.getText() + (TextUtils.isEmpty(message.getExtra()) ? "" : "\n" + message.getExtra());
            if (null == jsonObject) {
                long time = System.currentTimeMillis() / 1000;
                long id = NoteDraftDao.insertDraft(this.message.getChatId(), name, content, time, time, new JSONArray());
                if (id > 0) {
                    EventBus.getDefault().post(new EnumHolder(NoteEvent.kDraftCountChanged));
                    this.message.setInNotes();
                }
            } else {
                NoteInfo noteInfo = new NoteInfo().parse(jsonObject);
                NoteDraftDao.replaceDraft(this.message.getChatId(), name, noteInfo.getText() + "\n" + content,
                        noteInfo.getCreateTime() / 1000, System.currentTimeMillis() / 1000, noteInfo.toPicturesJson());
                this.message.setInNotes();
            }
            // Redraws so the in-note icon follows setInNotes.
            showText();
        }
    }

    @Override
    protected void buildMenu(ArrayList<XCEditSheet.SheetItem> items) {
        // Entries in order: add to note (id 4, not in the servicer app), then hide translation (3)
        // when one is shown or translate (2) otherwise, then copy (1).
        if (!BaseApplication.isServicerApp()) {
            items.add(new XCEditSheet.SheetItem(4, context.getString(AppResources.StringRes.add_to_note)));
        }
        if (translationLayout.getVisibility() == View.VISIBLE) {
            items.add(new XCEditSheet.SheetItem(3, context.getString(AppResources.StringRes.hide_translation)));
        } else {
            items.add(new XCEditSheet.SheetItem(2, context.getString(AppResources.StringRes.translate)));
        }
        items.add(new XCEditSheet.SheetItem(1, context.getString(AppResources.StringRes.copy)));
    }

    @Override
    protected void bindLongClick() {
        super.bindLongClick();
        // Both text views get the same listener, so long presses on them also open the menu. They
        // are set in initViews, which the base constructor runs before this. LinkMovementMethod
        // lets taps on linked URLs open them.
        messageView.setOnLongClickListener(this);
        translationView.setOnLongClickListener(this);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void bindContent() {
        // Runs after hideContentViews, so only the text area ends up visible.
        this.textLayout.setVisibility(View.VISIBLE);
        showText();
    }

    @Override
    protected boolean canShowMenu() {
        // Text bubbles always allow the menu, since copy and translate or hide translation are
        // always listed.
        return true;
    }
}
