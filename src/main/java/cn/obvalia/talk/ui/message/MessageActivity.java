/*
 * Hosts the conversation list: a ChatManager from ServiceLocator feeds a ContactAdapter, shown
 * under a search header in a pull-to-refresh list. Pulling down ends the refresh indicator at once
 * and asks for confirmation before refreshing all conversations. The search header and the nav
 * bar's right button each report an analytics event and open the user search or group discovery
 * screen. onDestroy releases the adapter so it stops observing the manager.
 */
package cn.obvalia.talk.ui.message;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.ui.widget.refresh.RefreshableView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.message.ChatManager;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.group.kt.GroupDiscoverActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

public class MessageActivity extends BaseActivity implements RefreshableView.OnRefreshListener<ListView> {

    private ChatManager conversationManager;
    private ContactAdapter contactAdapter;
    private QueryListView queryListView;

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_message;
    }

    @Override
    protected void getViews() {
        queryListView = findViewById(AppResources.IdResources.qvMessages);
    }

    @Override
    protected boolean initData() {
        conversationManager = ServiceLocator.getFileStore();
        return true;
    }

    @Override
    protected void initViews() {
        // The manager is passed as the data source, so the adapter also registers itself as its
        // observer.
        contactAdapter = new ContactAdapter(this, conversationManager);

        ListView listView = queryListView.getRefreshableView();
        // The header is added before setAdapter, which older list views require for header views.
        listView.addHeaderView(createSearchHeader());
        contactAdapter.setHints("message_tab", "点击【播客评论】");
        queryListView.getRefreshableView().setAdapter(contactAdapter);
    }


    @Override
    protected void registerListeners() {
        queryListView.setOnRefreshListener(this);
    }

    private View createSearchHeader() {
        View header = LayoutInflater.from(this).inflate(AppResources
                .LayoutResources.view_search_title, null);

        TextView tvTitle = header.findViewById(AppResources.IdResources.searchViewTitle);
        tvTitle.setText(AppResources.StringRes.message_search_contacts);

        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.reportEvent(MessageActivity.this, "message_tab", "点击搜索");
                SearchUserInfoActivity.start(MessageActivity.this);
            }
        });
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtils.dipToPx(48, this)));
        return header;
    }

    @Override
    public void onPullDown(RefreshableView<ListView> refreshView) {
        // Posting the completion ends the pull indicator on the next frame, so it never waits for
        // the dialog or the refresh.
        queryListView.post(new Runnable() {
            @Override
            public void run() {
                queryListView.onRefreshComplete();
            }
        });

        SDAlertDlg alertDlg = SDAlertDlg.show(getString(AppResources.StringRes.message_refresh_unread_count), this, new SDAlertDlg.ResultListener() {
            @Override
            public void onResult(boolean confirmed) {
                if (confirmed) {
                    // Conversations are refreshed only when the user confirms; cancelling leaves
                    // them as they were.
                    conversationManager.refreshAll();
                }
            }
        });

        alertDlg.setConfirmText(getString(AppResources.StringRes.ok));

    }

    @Override
    public void onPullUp(RefreshableView<ListView> refreshView) {

    }

    /**
     * The nav bar's right button reports an event and opens group discovery.
     */
    @Override
    protected void onNavBarRightViewClick() {
        EventReporter.reportEvent(this, "message_tab", "点击搜索群");
        GroupDiscoverActivity.Companion.start(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (contactAdapter != null) {
            contactAdapter.release2();
        }
    }
}
