/*
 * Screen that lists comment, like and follow notifications from the CommentMessageManager that
 * ServiceLocator.getKickoutHelper() returns, shown through a CommentMessageAdapter in a
 * pull-to-refresh list. The start method reports an entry event whose label depends on whether
 * this is the servicer app, then passes an optional ChatEntry as a serializable extra. onCreate
 * registers the activity as the manager's IdCallback listener and onDestroy removes it, and each
 * callback redraws the list. initViews needs messages from initData and refreshList from getViews,
 * so those hooks must run before it.
 */
package cn.obvalia.talk.ui.comment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.ui.widget.refresh.RefreshableView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.comment.CommentMessageManager;
import cn.obvalia.talk.chat.message.ChatEntry;
import cn.obvalia.talk.chat.message.IdCallback;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

public class CommentMessageActivity extends BaseActivity implements RefreshableView.OnRefreshListener<ListView>, IdCallback {

    /**
     * Extra key that start writes and onCreate reads, so both must use the same key.
     */
    private static String chatInfoKey = "chat_info";

    private CommentMessageManager messages;
    private CommentMessageAdapter adapter;
    private QueryListView refreshList;

    public static void start(Context context, ChatEntry entry) {
        if (BaseApplication.isServicerApp()) {
            EventReporter.reportEvent(context, "podcast_comment_servicer", "页面进入");
        } else {
            EventReporter.reportEvent(context, "podcast_comment_customer", "页面进入");
        }
        Intent intent = new Intent(context, CommentMessageActivity.class);
        intent.putExtra(chatInfoKey, entry);
        context.startActivity(intent);
    }

    /**
     * The id is ignored; any callback redraws every row from the manager's current list.
     */
    @Override
    public void onResult(long id) {
        adapter.refresh();
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_podcast_comment;
    }

    @Override
    protected void getViews() {
        refreshList = findViewById(AppResources.IdResources.qvServicerCourse);
    }

    @Override
    protected boolean initData() {
        messages = ServiceLocator.getKickoutHelper();
        return true;
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(AppResources.StringRes.podcast_comment_name));
        adapter = new CommentMessageAdapter(this, messages);
        refreshList.getRefreshableView().setAdapter(adapter);
    }

    @Override
    protected void registerListeners() {
        refreshList.setOnRefreshListener(this);
    }

    @Override
    public void onPullDown(RefreshableView<ListView> refreshView) {
        // Posting defers ending the refresh indicator to a later pass of the UI queue. No data is
        // reloaded on pull-down.
        refreshList.post(new Runnable() {
            @Override
            public void run() {
                refreshList.onRefreshComplete();
            }
        });
        // Pull-down asks for confirmation, and only a confirmed answer marks every message read;
        // cancelling leaves the read state unchanged.
        SDAlertDlg.show(getString(AppResources.StringRes.message_refresh_unread_count),
                CommentMessageActivity.this, new SDAlertDlg.ResultListener() {
                    @Override
                    public void onResult(boolean confirmed) {
                        if (confirmed) {
                            messages.markAllRead();
                        }
                    }
                }).setConfirmText(getString(AppResources.StringRes.ok));
    }

    /**
     * Pull-up is deliberately a no-op because the whole list comes from the manager.
     */
    @Override
    public void onPullUp(RefreshableView<ListView> refreshView) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeListener in onDestroy so that callbacks stop once this screen is
        // destroyed.
        ServiceLocator.getKickoutHelper().addListener(this);

        // The extra is optional, and without it nothing is marked read.
        if (getIntent().hasExtra(chatInfoKey)) {
            // The entry is read back as the same serializable type that start stored under
            // chatInfoKey.
            ChatEntry entry = (ChatEntry) getIntent().getSerializableExtra(chatInfoKey);
            ServiceLocator.getFileStore().markRead(entry);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ServiceLocator.getKickoutHelper().removeListener(this);
    }
}
