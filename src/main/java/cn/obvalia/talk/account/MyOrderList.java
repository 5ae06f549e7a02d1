/*
 * Pages through the user's lesson orders from /order/getmylist on top of JsonCache, sending the
 * filter value as filt with every request. For filter 0, the first page of each fresh load is
 * written to a per-user file and read back at construction. refresh2 clears the list and the file,
 * then refreshes unless the client is a guest. updateOrderStatus and removeOrder edit items
 * locally and notify observers.
 */
package cn.obvalia.talk.account;

import java.io.File;

import org.json.JSONObject;

import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.JsonCache;
import cn.obvalia.talk.model.order.LessonOrder;
import lombok.SneakyThrows;

public class MyOrderList extends JsonCache<LessonOrder> {

    private int filter;

    /**
     * Only filter 0 loads from and writes to disk, because the path does not include the filter.
     */
    public MyOrderList(int filter) {
        this.filter = filter;
        if (filter == 0) {
            loadFromCache();
        }
    }

    @Override
    protected LessonOrder parseItem(JSONObject jsonObject) {
        // Delegates to createItem, the protected hook that builds each LessonOrder.
        return createItem(jsonObject);
    }

    private void saveToCache(JSONObject response) {
        if (filter == 0) {
            if (null == response) {
                File file = new File(getCachePath());
                file.delete();
            } else {
                // GBK must match the encoding that loadFromCache reads with.
                FileUtils.writeJsonObject(response, new File(getCachePath()), "GBK");
            }
        }
    }

    public void updateOrderStatus(long orderId, int score) {
        // Stops at the first matching order id. Observers are notified only when a match is found.
        for (LessonOrder order : items) {
            if (order.getOrderId() == orderId) {
                order.setScore(score);
                notifyObservers();
                break;
            }
        }
    }

    public void removeOrder(LessonOrder order) {
        // Observers are notified even when the order was not in the list.
        items.remove(order);
        notifyObservers();
    }

    private void loadFromCache() {
        String path = getCachePath();
        JSONObject jsonData = FileUtils.readJsonObject(new File(path), "GBK");
        if (null != jsonData) {
            // Calls the base parseResponse directly, skipping the override below, so loading the
            // cache does not write it back.
            super.parseResponse(jsonData);
        }
    }

    private String getCachePath() {
        // The account store's cache dir string with the user id and MyOrderList.dat appended, so
        // each user has a separate file.
        return (ServiceLocator.getAccountStore().getCacheDir()
                + ServiceLocator.getHttpClient().getUserId() + "MyOrderList.dat");
    }

    @Override
    @SneakyThrows
    protected void putOffset(JSONObject args) {
        super.putOffset(args);
        // Adds filt after the base paging arguments; @SneakyThrows lets the checked JSONException
        // from put pass without a throws clause.
        args.put("filt", filter);
    }

    @Override
    protected void parseResponse(JSONObject jsonData) {
        super.parseResponse(jsonData);

        // Only non-appended responses are saved, so the file holds the first page and never a
        // later one.
        if (!isAppending()) {
            saveToCache(jsonData);
        }
    }

    protected LessonOrder createItem(JSONObject jsonItem) {
        return new LessonOrder().parse(jsonItem);
    }

    @Override
    public void reset() {
        super.reset();
        // A null response deletes the cache file, for filter 0 only.
        saveToCache(null);
    }

    public void refresh2() {
        reset();
        // Guests end with an empty list and no request.
        if (!ServiceLocator.getHttpClient().isGuest()) {
            refresh();
        }
    }

    @Override
    protected String getKey() {
        return "/order/getmylist";
    }
}
