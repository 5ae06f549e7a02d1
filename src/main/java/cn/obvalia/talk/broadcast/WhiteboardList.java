/*
 * Loads every whiteboard drawing state of a live session, optionally narrowed to one lesson,
 * fetching page after page until the server reports none left. findByTime then picks the state in
 * effect at a playback time.
 */
package cn.obvalia.talk.broadcast;

import org.json.JSONException;
import org.json.JSONObject;

import cn.obvalia.talk.drawing.DrawState;
import cn.obvalia.talk.net.JsonCache;

public class WhiteboardList extends JsonCache<DrawState> {

    public WhiteboardList(long lid, long lessonId) {
        this.liveId = lid;
        this.lessonId = lessonId;
    }

    /**
     * 查找特定时间戳之前的，最后一个DrawState
     * <p/>
     * DrawState的createTime * 1000 <= millis
     *
     * @param millis 时间戳
     * @return DrawState， 如果未找到则返回null
     */
    public DrawState findByTime(long millis) {
        DrawState target = null;
        long maxTime = 0;
        for (DrawState it : items) {
            // Keeps the latest state not after millis, with >= letting a later item win ties; for
            // times 10, 20 and 30 and millis 25000 it returns the one at 20.
            if (it.getCreateTime() * 1000L <= millis && it.getCreateTime() * 1000L >= maxTime) {
                target = it;
                maxTime = it.getCreateTime() * 1000L;
            }
        }
        return target;
    }

    @Override
    protected DrawState parseItem(JSONObject js) {
        return createItem(js);
    }

    @Override
    protected void notifyResult(boolean succ, String hint) {
        super.notifyResult(succ, hint);

        // Keeps fetching after every successful page until every page is loaded.
        if (succ && hasMore()) {
            loadMore();
        }
    }

    @Override
    protected void putOffset(JSONObject js) {
        try {
            super.putOffset(js);

            js.put("lid", liveId);

            // A lesson id of 0 sends no lesson filter.
            if (lessonId != 0) {
                js.put("lessionid", lessonId);
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    protected DrawState createItem(JSONObject js) {
        return new DrawState().parse(js);
    }

    @Override
    protected String getKey() {
        // A constant request path serves as the cache key, so the key does not vary with the live
        // or lesson id.
        return "/ugc/livecast/whiteboard/list";
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private long liveId;
    private long lessonId;
}
