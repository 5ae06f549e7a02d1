/*
 * Fetches a room's whiteboard pages from /rtc/whiteboard/list through JsonCache, adding the room
 * id to each request and parsing each item as a DrawState. After each successful page it asks for
 * the next while more remain. findPageAt then picks the page in effect at a given time.
 */
package cn.obvalia.talk.call;

import org.json.JSONObject;

import cn.obvalia.talk.drawing.DrawState;
import cn.obvalia.talk.net.JsonCache;

/**
 * 白板数据请求类
 *
 * Request for get whiteboard data with room id
 */
public class WhiteboardListRequest extends JsonCache {

    private long roomId;

    public WhiteboardListRequest(long roomId) {
        this.roomId = roomId;
    }

    /**
     * Each page's create time is multiplied by 1000 before comparing. Example: pages at 10, 40 and
     * 70 with time 45000 give the page at 40; a time before every page gives null.
     */
    public DrawState findPageAt(long time) {
        DrawState loadedState = null;
        long lastTime = 0;
        for (Object object : items) {
            DrawState ds = (DrawState) object;
            if (ds.getCreateTime() * 1000 <= time && ds.getCreateTime() * 1000 >= lastTime) {
                loadedState = ds;
                lastTime = ds.getCreateTime() * 1000;
            }
        }
        return loadedState;
    }

    @Override
    protected Object parseItem(JSONObject itemJson) {
        return parseWhiteboardPage(itemJson);
    }

    @Override
    protected void notifyResult(boolean succ, String errMsg) {
        super.notifyResult(succ, errMsg);
        // Keeps loading after every successful page until hasMore is false, so every page is fetched.
        if (succ && hasMore()) {
            loadMore();
        }
    }

    @Override
    protected void putOffset(JSONObject params) {
        try {
            // A checked JSONException from either put is rethrown unchecked through sneakyThrow,
            // because the override cannot declare it.
            super.putOffset(params);
            params.put("roomid", roomId);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    protected DrawState parseWhiteboardPage(JSONObject jsonObject) {
        return new DrawState().parse(jsonObject);
    }

    @Override
    protected String getKey() {
        return "/rtc/whiteboard/list";
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged.
        // Declaring a RuntimeException return lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
