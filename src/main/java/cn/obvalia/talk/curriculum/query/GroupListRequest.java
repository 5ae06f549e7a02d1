/*
 * Fetches groups from the group-list path and turns each item into a new GroupInfo, adding no
 * request fields and parsing nothing beyond the items.
 */
package cn.obvalia.talk.curriculum.query;

import cn.obvalia.talk.course.GroupInfo;
import cn.obvalia.talk.net.JsonCache;

import org.json.JSONObject;

public class GroupListRequest extends JsonCache {
    @Override
    protected Object parseItem(JSONObject jsonItem) {
        return parseGroup(jsonItem);
    }

    protected GroupInfo parseGroup(JSONObject jsonItem) {
        return new GroupInfo().fromJson(jsonItem);
    }

    @Override
    protected String getKey() {
        return "/ugc/curriculum/group/list";
    }
}
