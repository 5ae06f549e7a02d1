/*
 * Paged-list contract: refresh reloads from the start, loadMore appends the next page, hasMore
 * reports whether one exists, and result listeners learn success, refresh-or-append and a message.
 */
package cn.cydevex.b.paging;

public interface PagingLoader {

    public interface OnLoadListener {

        void onLoaded();
    }

    public void addLoadListener(OnLoadListener listener);

    public void removeLoadListener(OnLoadListener listener);

    public interface OnResultListener {

        void onResult(boolean success, boolean refresh, String message);
    }

    public void addResultListener(OnResultListener listener);

    public void removeResultListener(OnResultListener listener);

    public void refresh();

    public void loadMore();

    public void cancelTask();

    public boolean hasMore();

}
