/*
 * Shows the target category list. start reports a page-entry event and launches the screen.
 * initData builds a TargetList query for the category-list path, and initViews attaches that query
 * to the query list view together with a TargetAdapter, then triggers the first load.
 */
package cn.obvalia.talk.ui.target;

import android.content.Context;
import android.content.Intent;

import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.target.TargetList;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;

public class OtherTargetListActivity extends BaseActivity {

    private QueryListView queryListView;
    private TargetList categoryQuery;
    /**
     * The entry event is reported before the activity starts, so it is sent on every launch
     * through this method.
     */
    public static void start(Context context) {
        EventReporter.reportEvent(context, "target_list_server", "页面进入");
        Intent intent = new Intent(context, OtherTargetListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_target_list;
    }

    @Override
    protected void getViews() {
        queryListView = findViewById(AppResources.IdResources.qvGoals);
    }

    @Override
    protected boolean initData() {
        categoryQuery = new TargetList("/ugc/target/cate/list");
        return true;
    }

    @Override
    protected void initViews() {
        TargetAdapter adapter = new TargetAdapter(this, categoryQuery);
        // The view and the adapter share this one query instance, so refresh reloads the data the
        // adapter shows.
        queryListView.setQueryAdapter(categoryQuery, adapter);
        queryListView.refresh();
    }

    @Override
    protected void registerListeners() {

    }

}
