/*
 * Live-cast search screen that shows its results in a two-column grid. A RoomInfoList for the
 * live-cast search path supplies a QueryGridView through PlaybackAdapter. Each text change becomes
 * the list's key and the adapter's keyword, and any data change or load result toggles between the
 * grid and a no-result prompt. The query is created in initViews rather than initData, so
 * onDestroy and registerListeners both rely on initViews having run. A launch filter is put into
 * the bar at the end of registerListeners.
 */
package cn.obvalia.talk.ui.search;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.ui.widget.list.HeaderGridView;
import cn.cydevex.ui.widget.queryview.QueryGridView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.broadcast.RoomInfoList;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.directbroadcasting.PlaybackAdapter;
import cn.obvalia.talk.ui.widget.SearchBar;

public class SearchLiveCastActivity extends BaseActivity implements DataSource.Observer, PagingLoader.OnResultListener {
    private SearchBar searchBar;

    private TextView promptView;
    private QueryGridView resultGrid;

    private PlaybackAdapter liveCastAdapter;
    private RoomInfoList liveCastQuery;

    private String filter;

    public static void start(Context context, String filter) {
        Intent intent = new Intent(context, SearchLiveCastActivity.class);
        intent.putExtra("filter", filter);
        context.startActivity(intent);
    }

    @Override
    public void onResult(boolean succeed, boolean refresh, String errorMsg) {
        // Load results, successful or not, go through the same visibility check as data changes.
        onDataChanged();
    }

    @Override
    public void onDataChanged() {
        // Zero items shows the prompt and any other count shows the grid, so exactly one of them
        // is visible.
        if (liveCastQuery.getCount() == 0) {
            resultGrid.setVisibility(View.GONE);
            promptView.setVisibility(View.VISIBLE);
        } else {
            resultGrid.setVisibility(View.VISIBLE);
            promptView.setVisibility(View.GONE);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_search_live_cast;
    }

    @Override
    protected void getViews() {
        if (getMNavBar() instanceof SearchBar) {
            searchBar = (SearchBar) getMNavBar();
        }

        resultGrid = findViewById(R.id.qvLiveCast);
        promptView = findViewById(R.id.tvPrompt);
    }

    @Override
    protected boolean initData() {
        // This is null if the extra was not supplied.
        filter = getIntent().getStringExtra("filter");

        return true;
    }

    @Override
    protected void initViews() {
        searchBar.setSearchMode(true);
        searchBar.setHint(getString(R.string.direct_broadcasting_search_hint));

        // Hidden until the first result or data change decides what to show.
        promptView.setVisibility(View.GONE);

        HeaderGridView gridView = resultGrid.getRefreshableView();

        // One 15dp value, converted to pixels, is used for the column gap, the row gap and the
        // left and right padding. This makes the outer edges match the gap between the two
        // columns.
        int gridMargin = DisplayUtils.dipToPixel(15.f, this);
        gridView.setHorizontalSpacing(gridMargin);
        gridView.setVerticalSpacing(gridMargin);
        gridView.setPadding(gridMargin, 0, gridMargin, 0);
        gridView.setNumColumns(2);
        // The columns stretch to share the width left after padding and spacing.
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        // Blank full-width header, 2dp high, that leaves a thin gap above the first row.
        View floodLayout = new View(this);
        floodLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtils.dipToPixel(2.f, this)));
        resultGrid.getRefreshableView().addHeaderView(floodLayout);

        // Both registrations made here are undone in onDestroy.
        liveCastQuery = new RoomInfoList("/ugc/livecast/search");
        liveCastQuery.addObserver(this);
        liveCastQuery.addResultListener(this);

        liveCastAdapter = new PlaybackAdapter(this, liveCastQuery);
        // Taps on results are reported under "s_live_list_page".
        liveCastAdapter.setHints("s_live_list_page", "搜索结果点击");
        resultGrid.attach(liveCastQuery, liveCastAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        liveCastQuery.removeResultListener(this);
        liveCastQuery.removeObserver(this);
    }

    @Override
    protected void registerListeners() {

        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s)) {
                    searchBar.setRightImageResource(R.mipmap.close);
                    // The text, or "" when the field is empty, is passed to both the query and the
                    // adapter, keeping them in step.
                    liveCastQuery.setKey(s.toString());
                    liveCastAdapter.setKeyword(s.toString());
                } else {
                    searchBar.setRightImageResource(0);
                    liveCastQuery.setKey("");
                    liveCastAdapter.setKeyword("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Clicking anywhere on the bar clears the text.
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBar.clearText();
            }
        });

        // Placed after the watcher is added, so that if setText notifies watchers the launch
        // filter is searched just like typed input.
        searchBar.setText(filter);
    }

}
