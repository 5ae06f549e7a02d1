/*
 * Pages courses from /ugc/curriculum/star/class through JsonCache. The users in the ext section
 * are cached by id on every page, and each course built by buildItem gets its teacher from that
 * cache. The online service member is taken only from non-appending responses.
 */
package cn.obvalia.talk.curriculum.query;

import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class StarClassRequest extends JsonCache{

    private HashMap<Long, GroupMember> usersById = new HashMap<>();
    private GroupMember onlineService;
    /**
     * At 0 no limit key is sent.
     */
    private int limit = 0;

    @Override
    protected Object parseItem(JSONObject itemJson) {
        return buildItem(itemJson);
    }

    /**
     * 写入请求偏移量
     *
     * @param json 偏移量
     */
    @Override
    protected void putOffset(JSONObject json) {
        try {
            super.putOffset(json);
            // Only a positive limit is added to the request, after the parent's offset fields.
            if (limit > 0) {
                json.put("limit", limit);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }

    }

    @Override
    protected void parseExt(JSONObject extJson) {
        JSONArray usersJson = extJson.optJSONArray("users");
        if (null != usersJson && usersJson.length() > 0) {
            // Users from all pages accumulate in usersById, and a repeated id keeps the latest
            // member.
            for (int i = 0; i < usersJson.length(); i++) {
                GroupMember user = new GroupMember()
                        .fromJson(usersJson.optJSONObject(i));
                this.usersById.put(user.getId(), user);
            }
        }

        if (!isAppending()) {
            JSONObject serviceJson = extJson.optJSONObject("onlineservice");
            if (null != serviceJson) {
                this.onlineService = new GroupMember().fromJson(serviceJson);
            }
        }
    }


    protected Course buildItem(JSONObject itemJson) {
        Course course = new Course().parseWithStatus(itemJson);
        // A teacher id missing from usersById leaves the course's teacher null.
        course.setTeacher(usersById.get(course.getTeacherId()));
        return course;
    }

    @Override
    protected String getKey() {
        return "/ugc/curriculum/star/class";
    }

    // Rethrows the original (possibly checked) exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
