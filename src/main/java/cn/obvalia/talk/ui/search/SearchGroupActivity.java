/*
 * Group search screen where a query runs only when the user presses the keyboard's search or Enter
 * key, or clicks the bar, not while typing. A GroupMemberRequest pointed at the group-search path
 * feeds a QueryListView through SearchGroupAdapter. This activity listens for its results and
 * shows a no-match prompt when a load leaves it empty, and clearing the text hides both the list
 * and the prompt. groupQuery is created in initViews and used by registerListeners and onDestroy,
 * so initViews must run before either of them.
 */
package cn.obvalia.talk.ui.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.chat.group.GroupMemberRequest;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.widget.SearchBar;

public class SearchGroupActivity extends BaseActivity
        implements PagingLoader.OnResultListener {
    private SearchBar searchBar;
    private QueryListView resultList;
    private GroupMemberRequest groupQuery;
    private SearchGroupAdapter adapter;
    private TextView promptView;

    /**
     * Empty text is ignored outright: the keyboard stays up, no view changes and nothing is
     * reported.
     */
    private void search() {
        if (!TextUtils.isEmpty(searchBar.getText())) {
            DisplayUtils.hideKeyboard(this);
            // The list is shown before the key is set, and it stays visible unless onResult then
            // finds zero items.
            promptView.setVisibility(View.GONE);
            resultList.setVisibility(View.VISIBLE);
            groupQuery.setKey(searchBar.getText());

            // The event category depends on the app flavour: "group_servicer" in the servicer app,
            // otherwise "group_customer".
            EventReporter.reportEvent(BaseApplication.getInstance(),
                    BaseApplication.isServicerApp() ? "group_servicer" :
                            "group_customer",
                    "点击搜索按钮");
        }
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, SearchGroupActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onResult(boolean succeed, boolean refresh, String errorMsg) {
        // Only the empty case is handled here; with one or more items the list keeps the
        // visibility that search() gave it.
        if (groupQuery.getCount() < 1) {
            resultList.setVisibility(View.GONE);
            promptView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_search_group;
    }

    @Override
    protected void getViews() {
        if (getMNavBar() instanceof SearchBar) {
            searchBar = (SearchBar) getMNavBar();
        }

        resultList = findViewById(R.id.qvGroups);
        promptView = findViewById(R.id.tvPrompt);
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void initViews() {
        promptView.setText(getString(R.string.search_group_no_match));
        // The request is built here rather than in initData, so registerListeners and onDestroy
        // depend on this method having run.
        groupQuery = new GroupMemberRequest("/im/group/search");

        adapter = new SearchGroupAdapter(this, groupQuery);
        adapter.setHints(BaseApplication.isServicerApp() ? "group_servicer" :
                        "group_customer", "群详情进入_搜索结果");
        resultList.attach(groupQuery, adapter);
        adapter.setHints(BaseApplication.isServicerApp() ? "group_servicer" :
                        "group_customer", "群详情进入_搜索结果");

        // Both start hidden, so nothing shows until a search is made.
        resultList.setVisibility(View.GONE);
        promptView.setVisibility(View.GONE);

        // The editor-action listener, the click listener and the hint are set only when getViews
        // found a SearchBar.
        if (searchBar != null) {
            searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Accepts either the IME search action or a hardware Enter key event; event
                    // may be null, hence the check. Returning true consumes the action.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                            (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        search();
                        return true;
                    }
                    return false;
                }
            });

            searchBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    search();
                }
            });
            searchBar.setHint(getString(R.string.im_group_search_hint));
        }
        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the cleared state is handled: emptying the field hides the results and the
                // prompt, but typing does not start a search.
                if (TextUtils.isEmpty(s)) {
                    promptView.setVisibility(View.GONE);
                    resultList.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The screen starts with the keyboard hidden.
        searchBar.hideKeyboard(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops result callbacks to this activity once it is destroyed.
        groupQuery.removeResultListener(this);
    }

    @Override
    protected void registerListeners() {
        // Paired with the removal in onDestroy.
        groupQuery.addResultListener(this);
    }
}
