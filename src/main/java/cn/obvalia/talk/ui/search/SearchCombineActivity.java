/*
 * Search screen whose results are drawn by a SearchResultHolder placed inside the layout's content
 * group. Each edit of the search bar text is passed to that holder as its keyword. The search bar
 * is the activity's nav bar cast to SearchBar, and the later steps all use it. Pressing back first
 * empties a non-empty query and only then closes the screen.
 */
package cn.obvalia.talk.ui.search;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import cn.obvalia.talk.R;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.widget.SearchBar;

public class SearchCombineActivity extends BaseActivity {

    public static void start(Context context) {
        // The tap is reported from the caller's context when the screen is launched, not when it
        // appears.
        EventReporter.reportEvent(context, "teacher_tab", "点击搜索横条");
        context.startActivity(new Intent(context, SearchCombineActivity.class));
    }

    private SearchBar searchBar;
    private SearchResultHolder resultView;

    private ViewGroup content;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_combine_search;
    }

    @Override
    protected void getViews() {
        // searchBar is only assigned when the nav bar is a SearchBar. initViews, onBackPressed and
        // registerListeners all call it directly, so they need this cast to have happened.
        if (getMNavBar() instanceof SearchBar) {
            searchBar = (SearchBar) getMNavBar();
        }

        resultView = new SearchResultHolder(this);
        content = findViewById(R.id.vgContent);
        // The holder's view fills the content group in both directions.
        content.addView(resultView.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected boolean initData() {
        return true;
    }

    @Override
    protected void initViews() {
        if (getMRootView() != null) {
            getMRootView().getRootView().setBackgroundResource(R.color.bg_content);
        }

        searchBar.setSearchMode(true);
        searchBar.setHint(getString(R.string.servicer_search_hint));

    }

    @Override
    public void onBackPressed() {
        // Back works in two steps. With text "abc", the first press clears it and the screen stays
        // open; the next press finds the text empty and closes the activity.
        if (!TextUtils.isEmpty(searchBar.getText())) {
            searchBar.clearText();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void registerListeners() {
        searchBar.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // This fires only when the field goes from empty to non-empty. Typing the first
                // character gives s "" and after 1, so it is reported; a second character has a
                // non-empty s and is not reported.
                if (TextUtils.isEmpty(s) && after > 0) {
                    EventReporter.reportEvent(SearchCombineActivity.this, "search_filter", "搜索：搜索框有文字输入");
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The close icon is shown only while there is text. With no text, 0 is passed
                // instead, and the holder gets an empty keyword rather than null.
                if (!TextUtils.isEmpty(s)) {
                    searchBar.setRightImageResource(R.mipmap.close);
                    resultView.setKeyword(s.toString());
                } else {
                    searchBar.setRightImageResource(0);
                    resultView.setKeyword("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any click on the search bar clears its text.
                searchBar.clearText();
            }
        });
    }
}
