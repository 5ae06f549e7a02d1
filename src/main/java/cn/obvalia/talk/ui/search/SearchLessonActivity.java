/*
 * Course search screen that filters as the user types. Every change of the search bar text becomes
 * the key of a SearchRequest and the keyword of a LessonCourseAdapter, which a QueryListView shows
 * with load-more at the last item. The request is built in initData with this activity as both
 * result listener and data observer, and either callback re-chooses between the list and a
 * no-result prompt. A filter passed at launch is written into the bar once the listeners are
 * attached.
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
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.curriculum.query.SearchRequest;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.course.CategoryDetailActivity;
import cn.obvalia.talk.ui.course.adapter.LessonCourseAdapter;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.widget.SearchBar;

public class SearchLessonActivity extends BaseActivity implements DataSource.Observer, PagingLoader.OnResultListener {
    private SearchBar searchBar;

    private TextView promptView;
    private QueryListView resultList;

    private LessonCourseAdapter lessonAdapter;
    private SearchRequest lessonQuery;

    private String filter;

    /**
     * source is an analytics category, and no entry event is sent when it is null or empty.
     * fromCategory records whether the caller is a CategoryDetailActivity.
     */
    public static void start(Context context, String filter, String source) {
        if (!TextUtils.isEmpty(source)) {
            EventReporter.reportEvent(context, source, "页面进入");
        }

        Intent intent = new Intent(context, SearchLessonActivity.class);
        intent.putExtra("filter", filter);
        intent.putExtra("fromCategory", context instanceof CategoryDetailActivity);
        context.startActivity(intent);
    }

    @Override
    public void onResult(boolean succeed, boolean refresh, String errorMsg) {
        // Success and failure both end in a fresh count check, so a failed first load with no
        // items shows the prompt.
        onDataChanged();
    }

    @Override
    public void onDataChanged() {
        // Exactly one of the list and the prompt is visible after each call: zero items shows the
        // prompt, and any other count shows the list.
        if (lessonQuery.getCount() == 0) {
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
        // This is null when the launcher passed no filter.
        filter = getIntent().getStringExtra("filter");

        lessonQuery = new SearchRequest();
        lessonQuery.addResultListener(this);
        lessonQuery.addObserver(this);

        return true;
    }

    @Override
    protected void initViews() {
        searchBar.setSearchMode(true);
        searchBar.setHint(getString(R.string.servicer_search_course));
        // Kept hidden so the prompt does not show before any load has happened.
        promptView.setVisibility(View.GONE);

        lessonAdapter = new LessonCourseAdapter(this, lessonQuery
                , HomeModuleType.kSearch);
        // Clicks are reported under "Lesson_Search_Page" when opened from CategoryDetailActivity,
        // otherwise under "search_filter". A launch without the extra also takes the second branch.
        lessonAdapter.setHints(getIntent().getBooleanExtra("fromCategory", false) ? "Lesson_Search_Page" :
                        "search_filter", "点击搜索课程结果");
        resultList.attach(lessonQuery, lessonAdapter);
        // The next page is requested when the last row becomes visible.
        resultList.setLoadMoreOnLastItemVisible(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the two registrations made in initData.
        lessonQuery.removeResultListener(this);
        lessonQuery.removeObserver(this);
    }

    @Override
    protected void registerListeners() {

        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query key and the adapter keyword are always set together, either to the
                // text or to "" when the field is empty, never to null.
                if (!TextUtils.isEmpty(s)) {
                    searchBar.setRightImageResource(R.mipmap.close);
                    lessonQuery.setKey(s.toString());
                    lessonAdapter.setKeyword(s.toString());
                } else {
                    searchBar.setRightImageResource(0);
                    lessonQuery.setKey("");
                    lessonAdapter.setKeyword("");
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

        // Runs after addTextWatcher so that, if setText notifies the watcher, the prefilled filter
        // reaches the query just as a typed edit would.
        searchBar.setText(filter);
    }

}
