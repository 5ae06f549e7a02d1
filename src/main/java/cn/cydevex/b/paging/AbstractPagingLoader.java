/*
 * Loads a list page by page from a JSON endpoint and keeps the accumulated items. refresh and
 * loadMore both call startTask, which builds the request from fillRequest plus an offset and runs
 * one JsonRequest at a time. When the request finishes, it parses the response, notifies data
 * observers and then notifies result listeners. Subclasses supply the URL, client, request fields,
 * item parsing, duplicate test and error handling.
 */
package cn.cydevex.b.paging;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.JsonRequest;
import cn.cydevex.net.NetClient;
import cn.cydevex.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractPagingLoader<T> extends DataSource<T> implements PagingLoader {

    /**
     * Whether the last response reported further pages; false after reset.
     */
    private boolean more;
    private boolean appending;

    protected final ArrayList<T> items = new ArrayList<T>();
    private final HashSet<OnResultListener> resultListeners = new HashSet<OnResultListener>();
    private final HashSet<OnLoadListener> loadListeners = new HashSet<OnLoadListener>();
    protected HttpTask task;
    protected long offset;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return (position < 0 || position >= items.size())
                ? null
                : items.get(position);
    }

    @Override
    public void addLoadListener(OnLoadListener listener) {
        loadListeners.add(listener);
    }

    @Override
    public void removeLoadListener(OnLoadListener listener) {
        loadListeners.remove(listener);
    }

    @Override
    public void addResultListener(OnResultListener listener) {
        resultListeners.add(listener);
    }

    @Override
    public void removeResultListener(OnResultListener listener) {
        resultListeners.remove(listener);
    }

    @Override
    public void refresh() {
        // A running loadMore is cancelled so the refresh starts at once; a running refresh is left
        // alone, so a repeated call does nothing.
        if (task != null && appending) {
            cancelTask();
        }
        if (task == null) {
            appending = false;
            startTask();
        }
    }

    @Override
    public void loadMore() {
        // Mirrors refresh: a running refresh gives way to this loadMore, while a second loadMore
        // during one is ignored.
        if (task != null && !appending) {
            cancelTask();
        }
        if (task == null) {
            appending = true;
            startTask();
        }
    }

    @Override
    public void cancelTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    @Override
    public boolean hasMore() {
        return more;
    }

    public void reset() {
        more = false;
        appending = false;
        offset = 0;
        items.clear();
        cancelTask();
        notifyObservers();
        // Iterates a copy so a listener can unregister itself during onLoaded.
        for (OnLoadListener listener : new ArrayList<OnLoadListener>(loadListeners)) {
            listener.onLoaded();
        }
    }

    protected abstract String getUrl();

    protected abstract NetClient getTaskType();

    protected abstract void fillRequest(JSONObject request);

    protected abstract T parseItem(JSONObject data);

    protected void startTask() {
        JSONObject request = new JSONObject();
        // fillRequest runs first, so the offset written next overrides any offset key a subclass
        // set.
        fillRequest(request);
        try {
            putOffset(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = getUrl();

        // create task
        task = new JsonRequest(url, getTaskType(), request, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // Cleared before parsing and notifying, so a result listener may call refresh or
                // loadMore and start the next task.
                AbstractPagingLoader.this.task = null;
                if (task.response.success) {
                    parseResponse(task.response.data);
                } else {
                    onLoadError(task.response.getMessage());
                }
                notifyResult(task.response.success, task.response.getMessage());
            }
        });
        task.execute();
    }

    protected void putOffset(JSONObject request) throws JSONException {
        // Example: a refresh sends 0; if it returned offset 20, the following loadMore sends 20.
        request.put("offset",
                appending ? getOffset() : 0L);
    }

    protected boolean isAppending() {
        return appending;
    }

    protected long getOffset() {
        return offset;
    }

    public void addItem(T item) {
        items.add(item);
    }

    protected abstract boolean isDuplicate(T item);

    protected abstract void onLoadError(String message);

    protected void parseResponse(JSONObject root) {
        // parse ext
        if (root.has("ext")) {
            JSONObject extData = root.optJSONObject("ext");
            parseExt(extData);
        }

        // clear old items when refresh
        if (!appending) {
            // Runs only for a successful response, so a failed refresh keeps the old items.
            items.clear();
        }

        // parse ent
        JSONObject entData = root;
        if (root.has("ent")) {
            entData = root.optJSONObject("ent");
            parseEnt(entData);
        }
        // Without an ent object the root itself holds offset, more and the items; a missing offset
        // reads as 0.
        offset = entData.optLong("offset");
        // Both {"more":1} and {"more":true} give true; a missing key gives false.
        more = (entData.optInt("more") == 1 || entData.optBoolean("more"));
        Logger.info("more = " + more);

        // parse items
        JSONArray itemsJson = entData.has("items")
                ? entData.optJSONArray("items")
                : entData.optJSONArray("list");
        if (itemsJson != null) {
            for (int i = 0; i < itemsJson.length(); ++i) {
                JSONObject itemData = itemsJson.optJSONObject(i);
                if (itemData != null) {
                    T item = parseItem(itemData);
                    // Skips entries that are not objects, parse to null or are rejected by
                    // isDuplicate, which is asked before each add and so can see the items added
                    // so far.
                    if (item != null && !isDuplicate(item)) {
                        addItem(item);
                    }
                }
            }
        }
        notifyObservers();
    }

    protected void parseExt(JSONObject extData) {

    }

    protected void parseEnt(JSONObject entData) {

    }

    protected void notifyResult(boolean success, String message) {
        ArrayList<OnResultListener> listeners = new ArrayList<OnResultListener>(resultListeners);
        // Listeners get a copy so they may unregister while notified.
        boolean refresh = !appending;
        for (OnResultListener listener : listeners) {
            listener.onResult(success, refresh, message);
        }
    }
}
