/*
 * Keeps the signed-in user's own course list, backed by a per-user file cache so data is available
 * before any request. The constructor parses the cached first page, parseResponse rewrites the
 * cache whenever a non-appending response arrives, and addCourse, removeCourse and updateCourse
 * edit the list locally and notify observers. reload resets the list and requests again only for
 * non-guest clients.
 */
package cn.obvalia.talk.curriculum.query;

import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseListRequest extends JsonCache<Course> {

    /**
     * Teachers by user id, filled from each response's "users" array and read by parseCourse.
     */
    private HashMap<Long, GroupMember> users;

    public CourseListRequest() {
        // The map must exist before loadCache, since the cached response is parsed right here.
        this.users = new HashMap<>();
        loadCache();
    }

    private void saveCache(JSONObject courseJson) {
        // A null response deletes the cache file instead of writing one.
        if (null == courseJson) {
            File file = new File(cachePath());
            file.delete();
            return;
        }

        FileUtils.writeJsonObject(courseJson, new File(cachePath()), "GBK");
    }

    // One cache file per signed-in user
    private String cachePath() {
        // Plain concatenation with no separator added: data dir "/d/" and user 42 give
        // "/d/CourseList_42".
        return ServiceLocator.getAccountStore().getDataDir()
                + "CourseList_" + ServiceLocator.getHttpClient().getUserId();
    }

    private void loadCache() {
        String cachePath = cachePath();
        JSONObject data = FileUtils.readJsonObject(new File(cachePath), "GBK");
        if (null != data) {
            // Calls the superclass parser directly, bypassing this class's override, so loading
            // the cache does not write it back.
            super.parseResponse(data);
        }
    }

    @Override
    protected Course parseItem(JSONObject jsonItem) {
        return parseCourse(jsonItem);
    }

    // A newly created course goes to the top of the list.
    public void addCourse(Course course) {
        items.add(0, course);
        notifyObservers();
    }

    /**
     * Removes only the first course with a matching id; observers are notified even when nothing
     * matched.
     */
    public void removeCourse(long courseId) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).getCourseId() == courseId) {
                items.remove(i);
                break;
            }

        }
        notifyObservers();
    }

    /**
     * Replaces the first course with the same id in place; a course not in the list is not added,
     * but observers are still notified.
     */
    public void updateCourse(Course course) {
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).getCourseId() == course.getCourseId()) {
                items.set(i, course);
                break;
            }

        }
        notifyObservers();
    }

    @Override
    protected void putOffset(JSONObject req) throws JSONException {
        super.putOffset(req);
        try {
            // The owner is the current client user id rather than a stored field, so the request
            // follows whoever is signed in.
            req.put("owner", ServiceLocator.getHttpClient().getUserId());
            req.put("ctype", CourseType.kAll.getValue());
            req.put("official", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Only the first page is written to the cache
    @Override
    protected void parseResponse(JSONObject resp) {
        super.parseResponse(resp);
        if (!isAppending()) {
            saveCache(resp);
        }
    }

    @Override
    protected void parseExt(JSONObject resp) {
        JSONArray userArray = resp.optJSONArray("users");
        if (null != userArray && userArray.length() > 0) {
            for (int i = 0; i < userArray.length(); ++i) {
                GroupMember temp = new GroupMember().fromJson(userArray.optJSONObject(i));
                users.put(temp.getId(), temp);
            }
        }
    }

    protected Course parseCourse(JSONObject jsonItem) {
        // A teacher id absent from users leaves the teacher null.
        Course temp = new Course().parseWithStatus(jsonItem);
        temp.setTeacher(users.get(temp.getTeacherId()));
        return temp;
    }

    public void reload() {
        // reset runs even for guests; only the refresh is skipped for them.
        reset();

        if (!ServiceLocator.getHttpClient().isGuest()) {
            refresh();
        }
    }

    @Override
    protected String getKey() {
        return "/ugc/curriculum/get";
    }
}
