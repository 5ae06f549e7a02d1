/*
 * Student search screen that filters as the user types. A TeacherListTask pointed at the
 * student-search account path feeds a QueryListView through SearchServicerAdapter, loading the
 * next page when the last row appears. The task is built in initData with this activity registered
 * as observer and result listener, and it gets each text change as its key. Every callback
 * re-chooses between the list and a no-result prompt, and a filter from the launching intent is
 * put into the bar after the listeners are set.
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
import cn.obvalia.talk.teacher.TeacherListTask;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.widget.SearchBar;

public class SearchStudentActivity extends BaseActivity
        implements DataSource.Observer, PagingLoader.OnResultListener {
    private SearchBar searchBar;

    private TextView promptView;
    private QueryListView resultList;

    private SearchServicerAdapter studentAdapter;
    private TeacherListTask studentQuery;

    private String filter;

    public static void start(Context context, String filter) {
        Intent intent = new Intent(context, SearchStudentActivity.class);
        intent.putExtra("filter", filter);
        context.startActivity(intent);
    }

    @Override
    public void onResult(boolean succeed, boolean refresh, String errorMsg) {
        // Result callbacks, success or failure, reuse the same visibility check.
        onDataChanged();
    }

    @Override
    public void onDataChanged() {
        // Empty data shows the prompt and hides the list; any item shows the list instead, so only
        // one of the two is visible at a time.
        if (studentQuery.getCount() == 0) {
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
        // This is null when the screen is started without a filter.
        filter = getIntent().getStringExtra("filter");

        // The path given here decides what this task searches.
        studentQuery = new TeacherListTask("/account/search/student");
        studentQuery.addResultListener(this);
        studentQuery.addObserver(this);


        return true;
    }

    @Override
    protected void initViews() {
        searchBar.setSearchMode(true);
        searchBar.setHint(getString(R.string.servicer_search_student_hint));

        // Kept hidden until the first callback arrives.
        promptView.setVisibility(View.GONE);
        // studentQuery is made in initData, so initData must run before this line.
        studentAdapter = new SearchServicerAdapter(this, studentQuery, true);
        resultList.attach(studentQuery, studentAdapter);
        resultList.setLoadMoreOnLastItemVisible(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the two registrations made in initData.
        studentQuery.removeResultListener(this);
        studentQuery.removeObserver(this);
    }

    @Override
    protected void registerListeners() {

        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The key and the keyword change together: to the text, or to "" once the field is
                // empty.
                if (!TextUtils.isEmpty(s)) {
                    searchBar.setRightImageResource(R.mipmap.close);
                    studentQuery.setKey(s.toString());
                    studentAdapter.setKeyword(s.toString());
                } else {
                    searchBar.setRightImageResource(0);
                    studentQuery.setKey("");
                    studentAdapter.setKeyword("");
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

        // Set after the watcher so that, if setText notifies it, the launch filter reaches the
        // task just like typed input.
        searchBar.setText(filter);
    }

}
