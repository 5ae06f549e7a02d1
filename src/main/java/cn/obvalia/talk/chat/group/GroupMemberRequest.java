/*
 * Paged JsonCache request keyed by its path that parses each item into a full GroupInfo, adding an
 * optional search key and limit to each offset. Setting the key reloads the list at once through
 * refresh, while a new limit only takes effect with the next request.
 */
package cn.obvalia.talk.chat.group;

import android.text.TextUtils;

import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.net.JsonCache;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class GroupMemberRequest extends JsonCache<GroupInfo> {
    private int limit;
    private String key;
    private String path;

    public GroupMemberRequest(String path) {
        this.path = path;
        this.limit = 0;
    }

    @Override
    protected GroupInfo parseItem(JSONObject object) {
        return this.parseGroup(object);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setKey(String key) {
        this.key = key;
        this.refresh();
    }

    @Override
    @SneakyThrows
    protected void putOffset(JSONObject offset) {
        super.putOffset(offset);
        // A null or empty key is left out of the offset.
        if (!TextUtils.isEmpty(this.key)) {
            offset.put("key", this.key);
        }

        // Only a positive limit is sent; 0 or below leaves the field out.
        if (this.limit > 0) {
            offset.put("limit", this.limit);
        }

    }

    protected GroupInfo parseGroup(JSONObject object) {
        return new GroupInfo().parseFullJson(object);
    }

    @Override
    protected String getKey() {
        return this.path;
    }
}
