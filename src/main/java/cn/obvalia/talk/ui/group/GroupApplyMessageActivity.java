/*
 * Hosts a ListView backed by a GroupApplyAdapter and reloads it when the download helper reports a
 * new time. initViews creates the adapter. registerListeners subscribes this activity as a
 * TimeListener, and onDestroy unsubscribes it. onTimeChanged uses the adapter directly, so it
 * relies on initViews having run before the first notification.
 */
package cn.obvalia.talk.ui.group;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.group.GroupApplyMessageManager;
import cn.obvalia.talk.ui.base.BaseActivity;

/**
 * Lists group join applications. The list is reloaded when a notification arrives with a different
 * time.
 */
public class GroupApplyMessageActivity extends BaseActivity implements GroupApplyMessageManager.TimeListener {

    private ListView applyList;
    private GroupApplyAdapter adapter;
    /**
     * It starts at 0, so the first nonzero time always reloads. For example, times 42, 42, 43
     * reload on the first and third calls only.
     */
    private long lastChangeTime = 0;

    public static void start(Context context) {
        Intent intent = new Intent(context, GroupApplyMessageActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onTimeChanged(long time) {
        // Repeated notifications with the same time do not reload the list.
        if (this.lastChangeTime != time) {
            this.lastChangeTime = time;
            adapter.refresh();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_group_apply_message;
    }

    @Override
    protected void getViews() {
        applyList = findViewById(R.id.listApplyMessage);
    }

    @Override
    protected boolean initData() {
        // No intent extras are needed, so setup always continues.
        return true;
    }

    @Override
    protected void initViews() {
        adapter = new GroupApplyAdapter(this);
        applyList.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the addListener in registerListeners, so no callback reaches the adapter after
        // destruction.
        ServiceLocator.getDownloadHelper().removeListener(this);
    }

    @Override
    protected void registerListeners() {
        ServiceLocator.getDownloadHelper().addListener(this);
    }
}
