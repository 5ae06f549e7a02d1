/*
 * Paging loader that turns each JSON item into a GroupMember. The group id passed to the
 * constructor is the key from which JsonCache builds the request URL.
 */
package cn.obvalia.talk.net;

import org.json.JSONObject;

public class GroupMemberCache extends JsonCache {
    private String key;

    public GroupMemberCache(String gid) {
        key = gid;
    }

    @Override
    protected Object parseItem(JSONObject itemJson) {
        return parseMember(itemJson);
    }

    protected GroupMember parseMember(JSONObject itemJson) {
        GroupMember groupMember = new GroupMember();
        groupMember.fromJson(itemJson);
        return groupMember;
    }

    @Override
    protected String getKey() {
        return key;
    }
}
