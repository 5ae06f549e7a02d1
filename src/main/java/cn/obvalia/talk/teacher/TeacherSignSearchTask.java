/*
 * Searches teachers by keyword for sign-in use and pages the results. Each row is parsed as a
 * TeacherInfo and merged with the matching TeacherInfo from a users table sent with each response.
 * An empty keyword empties the list and cancels the running request, keeping the previous keyword.
 */
package cn.obvalia.talk.teacher;

import android.text.TextUtils;

import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.net.JsonCache;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 给打卡搜索用的任务
 */
public class TeacherSignSearchTask extends JsonCache {
    private String keyword;
    /**
     * Unlike the plain search, the side table holds full TeacherInfo entries parsed from "users".
     */
    private HashMap<Long, TeacherInfo> teacherMap = new HashMap<>();

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return buildTeacher(jsonObject);
    }

    /**
     * An empty string clears and cancels; a non-empty one stores the keyword and reloads from the
     * first page.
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
            // Null until the first non-empty search, so the key is left out until then.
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
                TeacherInfo user = new TeacherInfo().parse(users.optJSONObject(i));
                teacherMap.put(user.getId(), user);
            }
        }
    }

    /**
     * The row's own id selects which side-table entry is copied in.
     */
    protected TeacherInfo buildTeacher(JSONObject jsonObject) {
        TeacherInfo teacher = new TeacherInfo();
        teacher.parse(jsonObject);
        teacher.copyFrom(teacherMap.get(teacher.getId()));
        return teacher;
    }

    /**
     * Clearing first makes the given response replace the list.
     */
    public void reload(JSONObject jsonObject){
        items.clear();
        parseResponse(jsonObject);
    }

    @Override
    protected String getKey() {
        return "/account/search/teacher/forsign";
    }

    // rethrows the exception unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
