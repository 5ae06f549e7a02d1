/*
 * Cache table whose items are each parsed into a Badge; getKey returns the fixed path that
 * identifies this table.
 */
package cn.obvalia.talk.badge;

import cn.obvalia.talk.net.JsonCache;

import org.json.JSONObject;

public class HonorWallTable extends JsonCache {

    @Override
    protected Object parseItem(JSONObject jsonItem) {
        return parseBadge(jsonItem);
    }

    protected Badge parseBadge(JSONObject jsonItem) {
        return new Badge().parse(jsonItem);
    }

    @Override
    protected String getKey() {
        return "/ugc/honorwall/school";
    }
}
