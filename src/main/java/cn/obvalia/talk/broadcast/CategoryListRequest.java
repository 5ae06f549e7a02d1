/*
 * Fetches the live category list from /ugc/livecast/catelist through JsonCache and turns each item
 * object into a LiveCategory by way of buildCategory.
 */
package cn.obvalia.talk.broadcast;

import cn.obvalia.talk.net.JsonCache;

import org.json.JSONObject;

public class CategoryListRequest extends JsonCache<LiveCategory> {

    @Override
    protected LiveCategory parseItem(JSONObject itemJson) {
        return buildCategory(itemJson);
    }

    protected LiveCategory buildCategory(JSONObject itemJson) {
        return new LiveCategory().parse(itemJson);
    }

    @Override
    protected String getKey() {
        return "/ugc/livecast/catelist";
    }
}
