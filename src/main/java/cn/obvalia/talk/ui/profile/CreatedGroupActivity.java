/*
 * Shows a paged list of groups for one owner: the owner id from the launching intent is passed,
 * with a fixed server path, to a GroupMemberListRequest. That request feeds a UserGroupAdapter
 * inside a QueryListView and is refreshed once to load the first page.
 */
package cn.obvalia.talk.ui.profile;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.chat.group.GroupMemberListRequest;
import cn.obvalia.talk.ui.base.BaseActivity;

public class CreatedGroupActivity extends BaseActivity {

    private QueryListView listView;
    private long ownerId;

    private GroupMemberListRequest request;

    /**
     * The id goes into the "owner_id" extra that initData reads back.
     */
    public static void launch(Context context, long ownerId) {
        Intent intent = new Intent(context, CreatedGroupActivity.class);
        intent.putExtra("owner_id", ownerId);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_created_group;
    }

    @Override
    protected void getViews() {
        listView = findViewById(R.id.id_stickynavlayout_innerscrollview);
    }

    @Override
    protected boolean initData() {
        // A missing extra yields the default 0, so the false return marks both a missing and a
        // zero owner id.
        ownerId = getIntent().getLongExtra("owner_id", 0);
        return ownerId != 0;
    }

    @Override
    protected void initViews() {
        request = new GroupMemberListRequest(ownerId, "/im/group/create/ext");
        UserGroupAdapter adapter = new UserGroupAdapter(this, request);
        // Further pages are requested when the last row scrolls into view, so refresh only needs
        // to fetch the first page.
        listView.setLoadMoreOnLastItemVisible(true);
        listView.setQuery(request, adapter);
        request.refresh();
    }

    @Override
    protected void registerListeners() {

    }
}
