/*
 * Offers seven share targets for a podcast that has just been published. start logs an entry event
 * and puts the podcast in the intent. initData refuses to open without the podcast or its user,
 * and initViews loads the podcast's share content into the ShareSheet. Each target view is wired
 * to this activity's onClick, which logs a click event and asks the sheet to share through the
 * matching item.
 */
package cn.obvalia.talk.ui.podcast;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.feed.Podcast;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.share.ShareHelper;

/**
 * Shown after a new moment or podcast is published, like NoteShareActivity for notes: the podcast
 * link and its in-app share message go out through ShareSheet.
 */
public class PodcastShareActivity extends BaseActivity implements View.OnClickListener {
    /**
     * A ShareSheet despite its name. It is created in getViews so that initViews can fill it.
     */
    private ShareSheet shareHelper;
    private TextView subTitle;
    private TextView prompt;
    private TextView palFishView;
    private Podcast podcast;

    public static void start(Context context, Podcast podcast) {
        // Logged before the intent is sent, so the count also includes entries that initData then
        // refuses.
        EventReporter.reportEvent(BaseApplication.getInstance(), "share_podcast", "页面进入");
        Intent intent = new Intent(context, PodcastShareActivity.class);
        intent.putExtra("podcast", podcast);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_share;
    }

    @Override
    protected void getViews() {
        shareHelper = new ShareSheet(this);
        subTitle = findViewById(AppResources.IdResources.tvSubTitle);
        prompt = findViewById(AppResources.IdResources.tvPrompt);
        palFishView = findViewById(AppResources.IdResources.tvSharePalFish);
    }

    @Override
    protected boolean initData() {
        // buildShareContent needs the author, so a podcast without one does not open the screen.
        podcast = (Podcast) getIntent().getSerializableExtra("podcast");
        return podcast != null && podcast.getUser() != null;
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(AppResources.StringRes.share_podcast_title));
        subTitle.setText(getString(AppResources.StringRes.create_podcast_successfully));
        prompt.setText(getString(AppResources.StringRes.share_podcast_with_friends));
        // An empty sheet title fills the share content without showing the sheet.
        ShareHelper.sharePodcast(shareHelper, "", podcast);
        // The application's getPushType value is used as the drawable resource id for the icon
        // above this item.
        palFishView.setCompoundDrawablesWithIntrinsicBounds(0, BaseApplication.getInstance().getPushType(), 0, 0);
    }

    @Override
    public void onClick(View view) {
        // The same item numbers as NoteShareActivity, which follow ShareSheet's numbering.
        int vid = view.getId();
        // Logged on every click, including a view that matches none of the ids below.
        EventReporter.reportEvent(BaseApplication.getInstance(), "share_podcast", "点击所有分享渠道");
        // Each id maps to one item number, for example the WeChat friends view to 1 and copy link
        // to 6. A wrong number would share through a different channel.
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
        // Every target view calls this activity's onClick, which tells the views apart by id.
        findViewById(AppResources.IdResources.tvSharePalFish).setOnClickListener(this);
        findViewById(AppResources.IdResources.tvShareWeChatCircle).setOnClickListener(this);
        findViewById(AppResources.IdResources.tvShareWeChatFriend).setOnClickListener(this);
        findViewById(AppResources.IdResources.tvShareSina).setOnClickListener(this);
        findViewById(AppResources.IdResources.tvShareQQZone).setOnClickListener(this);
        findViewById(AppResources.IdResources.tvShareQQFriend).setOnClickListener(this);
        findViewById(AppResources.IdResources.tvShareCopyLink).setOnClickListener(this);
    }
}
