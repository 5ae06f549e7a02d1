/*
 * Offers ways to share a newly created note, and is opened by start after the editor adds a note.
 * initData reads the note from the intent. initViews fills the texts and gives ShareSheet both the
 * web-page content and an in-app share message built from the note. Each channel view's click goes
 * to onClick, which records one analytics event and passes ShareSheet a fixed item index for that
 * channel.
 */
package cn.obvalia.talk.ui.note;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.model.config.ShareMessage;
import cn.obvalia.talk.model.config.ShareUrl;
import cn.obvalia.talk.note.NoteInfo;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.share.ShareItem;

public class NoteShareActivity extends BaseActivity implements View.OnClickListener {
    private ShareSheet shareHelper;
    private TextView subTitle;
    private TextView prompt;
    private TextView palFishView;
    private NoteInfo note;

    /**
     * Records the page-entry event before launching, with the note passed as a serializable extra.
     */
    public static void start(Context context, NoteInfo noteInfo) {
        EventReporter.reportEvent(BaseApplication.getInstance(), "share_note", "页面进入");
        Intent intent = new Intent(context, NoteShareActivity.class);
        intent.putExtra("note", noteInfo);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_share;
    }

    @Override
    protected void getViews() {
        // The ShareSheet is created here, and initViews and onClick then configure and drive it.
        shareHelper = new ShareSheet(this);
        subTitle = findViewById(AppResources.IdResources.tvSubTitle);
        prompt = findViewById(AppResources.IdResources.tvPrompt);
        palFishView = findViewById(AppResources.IdResources.tvSharePalFish);
    }

    @Override
    protected boolean initData() {
        note = (NoteInfo) getIntent().getSerializableExtra("note");
        // Returns false when the intent carries no note, which tells the base activity that the
        // data is missing.
        return note != null;
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(AppResources.StringRes.share_note_title));
        subTitle.setText(getString(AppResources.StringRes.create_note_successfully));
        prompt.setText(getString(AppResources.StringRes.share_note_with_friends));
        // The link is kNoteShareUrl's URL with the lid appended directly, so lid 42 becomes the
        // last characters "42". The heading is the author's name followed by "的笔记", and both the
        // bitmap and the URL of the avatar are passed.
        shareHelper.setWebPageContent(note.getUser().getName() + "的笔记", note.getTitle(),
                ShareUrl.kNoteShareUrl.getUrl() + note.getLid(),
                note.getUser().getRectAvatarImage().getBitmap(),
                note.getUser().getRectAvatarImage().getUrl());
        // If no ShareMessage can be built from the note, no in-app share content is set, and only
        // the web-page content remains.
        ShareMessage message = ShareMessage.fromNote(note);
        if (message != null) {
            shareHelper.setShareContent(new ShareItem(MessageType.kShareNote, message.toJsonWithAction().toString()));
        }
        // The top drawable is the resource id returned by getPushType. The zeros leave the other
        // three sides with no drawable.
        palFishView.setCompoundDrawablesWithIntrinsicBounds(0, BaseApplication.getInstance().getPushType(), 0, 0);
    }

    @Override
    public void onClick(View view) {
        // The analytics event is recorded for every click before dispatching, including ids that
        // match no channel.
        int vid = view.getId();
        EventReporter.reportEvent(BaseApplication.getInstance(), "share_note", "点击所有分享渠道");
        // Each channel view maps to its own ShareSheet item index, and an unmatched id does
        // nothing further.
        if (AppResources.IdResources.tvSharePalFish == vid) {
            shareHelper.onEditItemSelected(7);
        } else if (AppResources.IdResources.tvShareWeChatCircle == vid) {
            shareHelper.onEditItemSelected(2);
        } else if (AppResources.IdResources.tvShareWeChatFriend == vid) {
            shareHelper.onEditItemSelected(1);
        } else if (AppResources.IdResources.tvShareSina == vid) {
            shareHelper.onEditItemSelected(3);
        } else if (AppResources.IdResources.tvShareQQZone == vid) {
            shareHelper.onEditItemSelected(4);
        } else if (AppResources.IdResources.tvShareQQFriend == vid) {
            shareHelper.onEditItemSelected(5);
        } else if (AppResources.IdResources.tvShareCopyLink == vid) {
            shareHelper.onEditItemSelected(6);
        }
    }

    @Override
    protected void registerListeners() {
        // All seven channel views share this activity as their click listener.
        findViewById(AppResources.IdResources.tvSharePalFish).setOnClickListener(this);
        findViewById(AppResources.IdResources.tvShareWeChatCircle).setOnClickListener(this);
        findViewById(AppResources.IdResources.tvShareWeChatFriend).setOnClickListener(this);
        findViewById(AppResources.IdResources.tvShareSina).setOnClickListener(this);
        findViewById(AppResources.IdResources.tvShareQQZone).setOnClickListener(this);
        findViewById(AppResources.IdResources.tvShareQQFriend).setOnClickListener(this);
        findViewById(AppResources.IdResources.tvShareCopyLink).setOnClickListener(this);
    }
}
