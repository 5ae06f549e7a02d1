/*
 * Teacher search by name that filters as the user types. A TeacherSearchTask, built in initData
 * with this activity as its observer and result listener, gets each text change through search().
 * SearchTeacherAdapter gets the same text as its filter, and a QueryListView shows the results and
 * loads more pages at the last visible row. Each data change or load result picks between the list
 * and a no-result prompt. A filter from the intent is written into the bar once the listeners are
 * in place.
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
import cn.obvalia.talk.teacher.TeacherSearchTask;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.widget.SearchBar;

public class SearchTeacherByNameActivity extends BaseActivity implements DataSource.Observer, PagingLoader.OnResultListener {
    private SearchBar searchBar;

    private TextView promptView;
    private QueryListView resultList;

    private SearchTeacherAdapter nameAdapter;
    private TeacherSearchTask teacherQuery;

    private String filter;

    public static void start(Context context, String filter) {
        Intent intent = new Intent(context, SearchTeacherByNameActivity.class);
        intent.putExtra("filter", filter);
        context.startActivity(intent);
    }

    @Override
    public void onResult(boolean succeed, boolean refresh, String errorMsg) {
        // Both successful and failed loads go through the same visibility check.
        onDataChanged();
    }

    @Override
    public void onDataChanged() {
        // Zero items shows the prompt and any other count shows the list, never both.
        if (teacherQuery.getCount() == 0) {
            resultList.setVisibility(View.GONE);
            promptView.setVisibility(View.VISIBLE);
        } else {
            resultList.setVisibility(View.VISIBLE);
            promptView.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_search;
    }

    @Override
    protected void getViews() {
        if (getMNavBar() instanceof SearchBar) {
            searchBar = (SearchBar) getMNavBar();
        }

        resultList = findViewById(R.id.qvSearchTeacher);
        promptView = findViewById(R.id.tvPrompt);
    }

    @Override
    protected boolean initData() {
        // This is null when no filter extra was sent.
        filter = getIntent().getStringExtra("filter");

        teacherQuery = new TeacherSearchTask();
        teacherQuery.addResultListener(this);
        teacherQuery.addObserver(this);

        return true;
    }

    @Override
    protected void initViews() {
        searchBar.setSearchMode(true);
        searchBar.setHint(getString(R.string.servicer_search_teacher_hint));

        // Hidden until a callback decides what to show.
        promptView.setVisibility(View.GONE);

        nameAdapter = new SearchTeacherAdapter(this, teacherQuery);
        // Taps on results are reported under "search_filter".
        nameAdapter.setHints("search_filter", "点击搜索昵称结果");
        resultList.attach(teacherQuery, nameAdapter);
        resultList.setLoadMoreOnLastItemVisible(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener and observer that initData registered.
        teacherQuery.removeResultListener(this);
        teacherQuery.removeObserver(this);
    }

    @Override
    protected void registerListeners() {

        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Here the task is driven through search() and the adapter through setFilter,
                // rather than setKey and setKeyword. An empty field passes "" to both.
                if (!TextUtils.isEmpty(s)) {
                    searchBar.setRightImageResource(R.mipmap.close);
                    teacherQuery.search(s.toString());
                    nameAdapter.setFilter(s.toString());
                } else {
                    searchBar.setRightImageResource(0);
                    teacherQuery.search("");
                    nameAdapter.setFilter("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any click on the bar clears its text.
                searchBar.clearText();
            }
        });

        // Placed after the watcher, so a setText that notifies watchers starts the search for the
        // launch filter.
        searchBar.setText(filter);
    }

}
