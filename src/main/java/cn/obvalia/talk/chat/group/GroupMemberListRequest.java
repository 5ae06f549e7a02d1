/*
 * Paged JsonCache request keyed by its path. It turns each item into a full GroupInfo and adds an
 * "owner" id and an optional "limit" to the offset object the base class builds.
 */
package cn.obvalia.talk.chat.group;

import cn.obvalia.talk.net.GroupInfo;
import cn.obvalia.talk.net.JsonCache;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class GroupMemberListRequest extends JsonCache {
    private long ownerId;
    private String path;
    private int limit;

    public GroupMemberListRequest(long ownerId, String path) {
        this.ownerId = ownerId;
        this.path = path;
        // 0 means no limit, so putOffset leaves "limit" out.
        this.limit = 0;
    }

    @Override
    protected Object parseItem(JSONObject object) {
        return this.parseGroup(object);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    @SneakyThrows
    protected void putOffset(JSONObject offset) {
        // Base offset fields go in first, then owner and limit are added to the same object.
        super.putOffset(offset);
        offset.put("owner", this.ownerId);
        // Any non-zero limit is sent, negative values included.
        if (this.limit != 0) {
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
