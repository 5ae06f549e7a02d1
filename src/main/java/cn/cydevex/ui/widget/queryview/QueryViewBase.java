package cn.cydevex.ui.widget.queryview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import cn.cydevex.b.paging.PagingLoader;
import cn.cydevex.ui.Recyclable;
import cn.cydevex.ui.widget.refresh.RefreshableView;

/**
 * A pull-to-refresh list or grid showing a paged loader through an adapter: pulling down reloads
 * the first page, pulling up (or, when enabled, reaching the last item) loads the next page while
 * the loader has more, and every load result ends the refresh.
 */
public abstract class QueryViewBase<T extends AbsListView> extends RefreshableView<T>
        implements PagingLoader.OnResultListener, AbsListView.OnScrollListener, Recyclable {

    private PagingLoader loader;
    private ListAdapter adapter;
    /**
     * The ends the layout allows; pulling from the end is further limited to loaders with more.
     */
    private Mode configuredMode;
    private boolean refreshEnabled = true;
    private boolean loadMoreOnLastItemVisible;
    private boolean lastItemVisible;

    public QueryViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        configuredMode = getMode();
        refreshableView.setOnScrollListener(this);
        updateMode();
    }

    @Override
    protected Mode getDefaultMode() {
        return Mode.BOTH;
    }

    /**
     * Shows the loader's items through the adapter and follows the loader's results. The loader's
     * first load is started by refresh() or by the caller.
     */
    public void init(PagingLoader loader, ListAdapter adapter) {
        unbind();
        this.loader = loader;
        this.adapter = adapter;
        if (loader != null) {
            loader.addResultListener(this);
        }
        refreshableView.setAdapter(adapter);
        updateMode();
    }

    public void bind(PagingLoader loader, ListAdapter adapter) {
        init(loader, adapter);
    }

    public void bindData(PagingLoader loader, ListAdapter adapter) {
        init(loader, adapter);
    }

    public void bindQuery(PagingLoader loader, ListAdapter adapter) {
        init(loader, adapter);
    }

    public void bindQueryList(PagingLoader loader, ListAdapter adapter) {
        init(loader, adapter);
    }

    public void attach(PagingLoader loader, ListAdapter adapter) {
        init(loader, adapter);
    }

    public void setup(PagingLoader loader, ListAdapter adapter) {
        init(loader, adapter);
    }

    public void setQuery(PagingLoader loader, ListAdapter adapter) {
        init(loader, adapter);
    }

    public void setQueryAdapter(PagingLoader loader, ListAdapter adapter) {
        init(loader, adapter);
    }

    public void setQueryList(PagingLoader loader, ListAdapter adapter) {
        init(loader, adapter);
    }

    public void setLoaderAdapter(PagingLoader loader, ListAdapter adapter) {
        init(loader, adapter);
    }

    public void setLoaderAndAdapter(PagingLoader loader, ListAdapter adapter) {
        init(loader, adapter);
    }

    public void setDataSource(PagingLoader loader, ListAdapter adapter) {
        init(loader, adapter);
    }

    public void setDataSourceAndAdapter(PagingLoader loader, ListAdapter adapter) {
        init(loader, adapter);
    }

    /**
     * Lets go of any loader and adapter bound before, so header views can be added to the content
     * view ahead of the next init.
     */
    public void prepare() {
        unbind();
        if (refreshableView.getAdapter() != null) {
            refreshableView.setAdapter(null);
        }
        onRefreshComplete();
        onLoadFinished();
    }

    public void configure() {
        prepare();
    }

    public void initListView() {
        prepare();
    }

    /**
     * Turns pull-down refresh off; loading more stays.
     */
    public void disableRefresh() {
        refreshEnabled = false;
        updateMode();
    }

    /**
     * When enabled, the next page loads as soon as a scroll stops with the last item in sight.
     */
    public void setLoadMoreOnLastItemVisible(boolean enabled) {
        loadMoreOnLastItemVisible = enabled;
    }

    /**
     * Reloads the first page of the bound loader.
     */
    public void refresh() {
        if (loader != null) {
            onLoadStarted(true);
            loader.refresh();
        }
    }

    /**
     * Stops the running load and ends any refresh in progress.
     */
    public void pause() {
        if (loader != null) {
            loader.cancelTask();
        }
        onRefreshComplete();
        onLoadFinished();
    }

    /**
     * Stops following the loader and releases the adapter.
     */
    @Override
    public void release() {
        unbind();
        if (adapter instanceof Recyclable) {
            ((Recyclable) adapter).release();
        }
        adapter = null;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        refreshableView.setOnItemClickListener(listener);
    }

    private void unbind() {
        if (loader != null) {
            loader.removeResultListener(this);
            loader = null;
        }
    }

    private void loadMore() {
        if (loader != null && loader.hasMore()) {
            onLoadStarted(false);
            loader.loadMore();
        }
    }

    private void updateMode() {
        boolean start = refreshEnabled && configuredMode.permitsPullFromStart();
        boolean end = configuredMode.permitsPullFromEnd() && loader != null && loader.hasMore();
        setMode(start && end ? Mode.BOTH
                : start ? Mode.PULL_FROM_START
                : end ? Mode.PULL_FROM_END
                : Mode.DISABLED);
    }

    @Override
    protected void onRefreshStarted(boolean fromStart) {
        if (loader == null) {
            return;
        }
        if (fromStart) {
            loader.refresh();
        } else if (loader.hasMore()) {
            loader.loadMore();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    onRefreshComplete();
                }
            });
        }
    }

    /**
     * A load started from this view (refresh() or the last item): subclasses may show it.
     */
    protected void onLoadStarted(boolean refresh) {
    }

    protected void onLoadFinished() {
    }

    @Override
    public void onResult(boolean success, boolean refresh, String message) {
        onRefreshComplete();
        onLoadFinished();
        updateMode();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && lastItemVisible && loadMoreOnLastItemVisible) {
            loadMore();
        }
    }

    @Override
    protected boolean isReadyForPullStart() {
        if (refreshableView.getCount() == 0 || refreshableView.getChildCount() == 0) {
            return true;
        }
        return refreshableView.getFirstVisiblePosition() == 0
                && refreshableView.getChildAt(0).getTop() >= refreshableView.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        int count = refreshableView.getCount();
        int childCount = refreshableView.getChildCount();
        if (count == 0 || childCount == 0) {
            return true;
        }
        return refreshableView.getLastVisiblePosition() == count - 1
                && refreshableView.getChildAt(childCount - 1).getBottom()
                <= refreshableView.getHeight() - refreshableView.getPaddingBottom();
    }
}
