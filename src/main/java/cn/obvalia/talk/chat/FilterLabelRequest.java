/*
 * Loads a filtered teacher list from the recommend endpoint, sending the current label filter,
 * time range, rank and limit with each request. The last non-empty label set is saved per user in
 * shared preferences and is sent back as last_labels. Responses become TeacherInfo items, and
 * items whose id is already listed are dropped. Changing the labels or time range calls refresh,
 * while changing the rank only notifies observers. A currinotify value in a response sets a
 * per-user flag in preferences whenever it differs from the stored value.
 */
package cn.obvalia.talk.chat;

import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.JsonCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterLabelRequest extends JsonCache<TeacherInfo> {

    /**
     * Each preference key ends with the current user id, so values saved for one account are not
     * read by another.
     */
    private static String getLastOffPriceOccurKey() {
        return "last_off_price_occur" + ServiceLocator.getHttpClient().getUserId();
    }

    private String getLastEvaluationLabelKey() {
        return "last_evaluation_label" + ServiceLocator.getHttpClient().getUserId();
    }

    private String getLastOffPriceTimeKey() {
        return "last_off_price_time" + ServiceLocator.getHttpClient().getUserId();
    }

    private JSONArray labels;

    private int rank = 0;

    public enum SortType {
        kGeneralSort(0),
        kPriceSort(1),
        kRateSort(2),
        kDurationSort(3),
        kJuniorSort(4),
        kFollowersSort(5);

        private int sortValue;

        SortType(int value) {
            sortValue = value;
        }

        public int getSortValue() {
            return sortValue;
        }
    }

    @Override
    protected TeacherInfo parseItem(JSONObject jsonObject) {
        return parseTeacher(jsonObject);
    }

    /**
     * Copies the status to every item with a matching id and notifies observers once for each
     * match.
     */
    public void updateLabel(TeacherInfo updateItem) {
        for (TeacherInfo item : items) {
            if (item.getId() == updateItem.getId()) {
                item.status = updateItem.status;
                notifyObservers();
            }
        }
    }

    /**
     * Set from the "evalu" field of each response and cleared to false when a load fails.
     */
    private boolean evalu;

    @Override
    protected void onLoadError(String loadError) {
        super.onLoadError(loadError);
        evalu = false;
    }

    /**
     * labels starts as null, so the first call always stores the array and refreshes. An empty
     * array still replaces the filter but is not saved, so the last non-empty set stays in
     * preferences.
     */
    public void setLabels(JSONArray jsonArray) {
        if (!jsonArray.equals(labels)) {
            labels = jsonArray;
            if (labels.length() > 0) {
                ServiceLocator.getPrefs().edit().putString(getLastEvaluationLabelKey(),
                        labels.toString()).apply();
            }
            // The list reloads only when the labels changed.
            refresh();
        }
    }

    private long timeBegin = 0;
    private long timeEnd = 0;

    /**
     * Also refreshes when only the time range changes with the same labels; the range is stored
     * before refresh so the new request carries it.
     */
    public void setLabelsWithTime(JSONArray jsonArray, long begin, long end) {
        if (!jsonArray.equals(labels) || timeBegin != begin || timeEnd != end) {
            timeBegin = begin;
            timeEnd = end;
            labels = jsonArray;
            if (labels.length() > 0) {
                ServiceLocator.getPrefs().edit().putString(getLastEvaluationLabelKey(),
                        labels.toString()).apply();
            }
            refresh();
        }
    }

    private int limit;

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * limit is sent only when it is positive, and rank is sent in both endpoint variants. A
     * JSONException is swallowed, so the request goes out with whatever fields were put before it.
     */
    @Override
    protected void fillRequest(JSONObject params) {
        super.fillRequest(params);
        try {
            // app type 3 uses the junior endpoint, which takes no label filters
            if (BaseApplication.getAppType() != 3) {
                params.put("labels", labels);
                params.put("last_labels", getLastLabels());
                params.put("timebegin", timeBegin);
                params.put("timeend", timeEnd);
            }
            params.put("rank", rank);
            if (limit > 0) {
                params.put("limit", limit);
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Unlike setLabels this does not call refresh, so the new rank reaches the server only with
     * the next request.
     */
    public void setRank(int rank) {
        this.rank = rank;
        notifyObservers();
    }

    /**
     * The flag is only ever set to true here. Example: if the stored time is 100 and a response
     * carries 200, the flag becomes true and 200 is stored; another response with 200 changes
     * nothing, and a value of 0 is ignored.
     */
    @Override
    protected void parseResponse(JSONObject jsonObject) {
        super.parseResponse(jsonObject);
        evalu = jsonObject.optBoolean("evalu", false);
        long currinotify = jsonObject.optLong("currinotify", 0);
        if (currinotify != 0 &&
                currinotify != ServiceLocator.getPrefs().getLong(getLastOffPriceTimeKey(), 0)) {
            SharedPreferences.Editor editor = ServiceLocator.getPrefs().edit();
            editor.putBoolean(getLastOffPriceOccurKey(), true);
            editor.putLong(getLastOffPriceTimeKey(), currinotify);
            editor.apply();
        }
    }

    /**
     * Returns null instead of a second TeacherInfo when an item with the same id is already in
     * items. colorbar is read here rather than in TeacherInfo.parse.
     */
    protected TeacherInfo parseTeacher(JSONObject teacherInfo) {
        TeacherInfo info = new TeacherInfo().parse(teacherInfo);
        info.setColorBar(teacherInfo.optString("colorbar"));
        for (TeacherInfo item : items) {
            if (item.getId() == info.getId()) {
                info = null;
                break;
            }
        }

        return info;
    }

    /**
     * Returns null when nothing is stored for this user or when the stored text does not parse as
     * a JSON array.
     */
    public JSONArray getLastLabels() {
        JSONArray labels = null;
        String cacheString = ServiceLocator.getPrefs().getString(
                getLastEvaluationLabelKey(), null);
        if (!TextUtils.isEmpty(cacheString)) {
            try {
                labels = new JSONArray(cacheString);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return labels;
    }

    @Override
    protected String getKey() {
        return BaseApplication.getAppType() == 3
                ? "/recommend/filtlabels/junior" : "/recommend/filtlabels";
    }

    public JSONArray getLabels() {
        return labels;
    }
}
