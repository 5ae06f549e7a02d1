package cn.cydevex.ui.widget.queryview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.cydevex.res.ResourceIds;
import cn.cydevex.ui.widget.refresh.LoadingLayout;

/**
 * QueryViewBase over a ListView. The list carries a loading row as its first header and as its
 * last footer (ptrListViewExtrasEnabled, on unless the layout turns it off), so adapter positions
 * in item clicks are one past the data index; they show while a load started by this view runs.
 */
public class QueryListView extends QueryViewBase<ListView> {

    private LoadingLayout listHeader;
    private LoadingLayout listFooter;
    private FrameLayout footerFrame;
    private boolean footerAdded;

    public QueryListView(Context context) {
        this(context, null);
    }

    public QueryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new InternalListView(context, attrs);
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    protected void handleStyledAttributes(TypedArray a) {
        if (!a.getBoolean(ResourceIds.Styleable.PullToRefresh_ptrListViewExtrasEnabled, true)) {
            return;
        }
        Context context = getContext();
        listHeader = new LoadingLayout(context, false, a);
        listHeader.setVisibility(View.GONE);
        FrameLayout headerFrame = new FrameLayout(context);
        headerFrame.addView(listHeader, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        refreshableView.addHeaderView(headerFrame, null, false);

        listFooter = new LoadingLayout(context, true, a);
        listFooter.setVisibility(View.GONE);
        footerFrame = new FrameLayout(context);
        footerFrame.addView(listFooter, FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onLoadStarted(boolean refresh) {
        LoadingLayout row = refresh ? listHeader : listFooter;
        if (row != null && !isRefreshing()) {
            row.refreshing();
            row.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onLoadFinished() {
        if (listHeader != null) {
            listHeader.setVisibility(View.GONE);
            listFooter.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the loading footer the first time an adapter is set, so it stays below the caller's
     * own footers.
     */
    private class InternalListView extends ListView {

        InternalListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setAdapter(ListAdapter adapter) {
            if (footerFrame != null && !footerAdded) {
                addFooterView(footerFrame, null, false);
                footerAdded = true;
            }
            super.setAdapter(adapter);
        }
    }
}
