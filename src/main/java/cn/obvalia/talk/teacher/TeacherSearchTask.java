/*
 * Searches teachers by keyword and pages the results. Each row is parsed as a TeacherInfo, then
 * merged with the matching member from a users table sent with each response. An empty keyword
 * empties the list and cancels the running request instead of searching.
 */
package cn.obvalia.talk.teacher;

import android.text.TextUtils;

import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherSearchTask extends JsonCache {
    private String keyword;
    /**
     * Accumulates members across responses for buildTeacher to look up by id.
     */
    private HashMap<Long, GroupMember> teacherMap = new HashMap<>();

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return buildTeacher(jsonObject);
    }

    /**
     * On an empty string the previous keyword is kept, so a later refresh sends it again.
     */
    public void search(String str) {
        if (!TextUtils.isEmpty(str)) {
            keyword = str;
            refresh();
        } else {
            items.clear();
            cancelTask();
        }
    }

    @Override
    protected void putOffset(JSONObject jsonObject) throws org.json.JSONException {
        super.putOffset(jsonObject);
        try {
            // No key is sent until a non-empty search has been made.
            if (null != keyword) {
                jsonObject.put("key", keyword);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void parseExt(JSONObject jsonObject) {
        JSONArray users = jsonObject.optJSONArray("users");
        if (null != users && users.length() > 0) {
            for (int i = 0; i < users.length(); i++) {
                GroupMember user = new GroupMember().fromJson(users.optJSONObject(i));
                teacherMap.put(user.getId(), user);
            }
        }
    }

    /**
     * The row is parsed first so its id can select the member whose data is then copied in.
     */
    protected TeacherInfo buildTeacher(JSONObject jsonObject) {
        TeacherInfo teacher = new TeacherInfo();
        teacher.parse(jsonObject);
        teacher.copyFrom(teacherMap.get(teacher.getId()));
        return teacher;
    }

    /**
     * Clears before parsing so the given response replaces the list.
     */
    public void reload(JSONObject jsonObject){
        items.clear();
        parseResponse(jsonObject);
    }

    @Override
    protected String getKey() {
        return "/account/search/teacher";
    }

    // rethrows the exception unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
