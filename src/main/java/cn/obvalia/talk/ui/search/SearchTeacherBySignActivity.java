/*
 * Provides a full-screen search over teachers' sign text, opened with a starting filter. It
 * creates a TeacherSignSearchTask, listens to both its results and its data changes, and shows
 * either the paged list or a prompt depending on whether the task holds any item. The search bar's
 * text watcher drives every search and keeps the adapter's keyword in step with the typed text.
 */
package cn.obvalia.talk.ui.search;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.teacher.TeacherSignSearchTask;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.widget.SearchBar;

public class SearchTeacherBySignActivity extends BaseActivity
        implements DataSource.Observer, PagingLoader.OnResultListener {

    private SearchBar searchBar;
    private TextView promptView;
    private QueryListView listView;
    private TeacherSignSearchTask teacherManager;
    private SearchTeacherAdapter2 adapter;
    private String filter;

    /**
     * The filter travels as the "filter" extra, which initData reads back unchanged, null
     * included.
     */
    public static void start(Context context, String filter) {
        Intent intent = new Intent(context, SearchTeacherBySignActivity.class);
        intent.putExtra("filter", filter);

        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_search;
    }

    @Override
    protected void getViews() {
        // Later steps call searchBar directly, so this screen's nav bar must be a SearchBar.
        if (getMNavBar() instanceof SearchBar) {
            searchBar = (SearchBar) getMNavBar();
        }
        listView = findViewById(R.id.qvSearchTeacher);
        promptView = findViewById(R.id.tvPrompt);
    }

    @Override
    protected boolean initData() {
        filter = getIntent().getStringExtra("filter");
        // The task must exist before initViews, which hands it to the adapter and the list view.
        teacherManager = new TeacherSignSearchTask();
        teacherManager.addResultListener(this);
        teacherManager.addObserver(this);
        return true;
    }

    @Override
    protected void initViews() {
        searchBar.setSearchMode(true);
        searchBar.setHint(getString(R.string.servicer_search_teacher_sign_hint));
        promptView.setVisibility(View.GONE);
        adapter = new SearchTeacherAdapter2(this, teacherManager);
        adapter.setHints("search_filter", "点击搜索简介结果");
        listView.init(teacherManager, adapter);
        listView.setLoadMoreOnLastItemVisible(true);
    }

    /**
     * Removes the two registrations made in initData so the task no longer calls back into the
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        teacherManager.removeResultListener(this);
        teacherManager.removeObserver(this);
    }

    @Override
    protected void registerListeners() {
        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text still runs a search, with an empty string, and clears both the close
                // icon and the adapter keyword.
                if (!TextUtils.isEmpty(s)) {
                    searchBar.setRightImageResource(R.mipmap.close);
                    teacherManager.search(s.toString());
                    adapter.setKeyword(s.toString());
                } else {
                    searchBar.setRightImageResource(0);
                    teacherManager.search("");
                    adapter.setKeyword("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBar.clearText();
            }
        });
        // Writes the filter given to start into the bar after the watcher is attached.
        searchBar.setText(filter);
    }

    @Override
    public void onResult(boolean succeed, boolean refresh, String hint) {
        onDataChanged();
    }

    @Override
    public void onDataChanged() {
        // Zero items shows the prompt in place of the list; any other count shows the list.
        if (teacherManager.getCount() == 0) {
            listView.setVisibility(View.GONE);
            promptView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            promptView.setVisibility(View.GONE);
        }
    }
}
