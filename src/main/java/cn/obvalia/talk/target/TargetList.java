/*
 * Pages of targets from the server, keeping the first page on disk per logged-in user so a new
 * instance starts with the last saved list. Each response carries side tables: categories go into
 * the shared category manager and users into a local map, which parseTarget reads to attach each
 * target's teacher. The constructor's name argument serves only as the request key, not as the
 * file name.
 */
package cn.obvalia.talk.target;

import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TargetList extends JsonCache {
    private String fileName;

    /**
     * Filled by parseExt and never cleared, so users from earlier responses stay available for
     * later lookups.
     */
    private HashMap<Long, GroupMember> targetMap = new HashMap<>();

    /**
     * Loading happens at once, so items from the saved file are present before any request.
     */
    public TargetList(String fileName) {
        this.fileName = fileName;
        loadFromFile();
    }

    /**
     * A null object deletes the file instead of writing an empty one.
     */
    private void saveToFile(JSONObject jsonObject) {
        if (null == jsonObject) {
            (new File(getFilePath())).delete();
        } else {
            FileUtils.writeJsonObject(jsonObject, new File(getFilePath()), "GBK");
        }
    }

    private void loadFromFile() {
        JSONObject jsonObject = FileUtils.readJsonObject(new File(getFilePath()),
                "GBK");
        if (null != jsonObject) {
            // Calls the base parser directly, bypassing this class's override, so data just read
            // from the file is not written straight back.
            super.parseResponse(jsonObject);
        }
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseTarget(jsonObject);
    }

    @Override
    protected void parseResponse(JSONObject jsonObject) {
        super.parseResponse(jsonObject);
        // Only a refresh (the first page) is persisted, not an appended page.
        if (!isAppending()) {
            saveToFile(jsonObject);
        }
    }

    @Override
    protected void parseExt(JSONObject jsonObject) {
        // Categories are saved globally, making them available to Target.getTitle.
        JSONArray categorys = jsonObject.optJSONArray("categorys");
        if (null != categorys && categorys.length() > 0) {
            for (int i = 0; i < categorys.length(); i++) {
                CourseCategory courseCategory = new CourseCategory().parse(
                        categorys.optJSONObject(i));
                CourseCategoryManager.getInstance().saveCategory(courseCategory);
            }
        }

        JSONArray users = jsonObject.optJSONArray("users");
        if (null != users && users.length() > 0) {
            for (int i = 0; i < users.length(); i++) {
                GroupMember groupMember = (new GroupMember()).fromJson(users.optJSONObject(i));
                targetMap.put(groupMember.getId(), groupMember);
            }
        }
    }

    /**
     * A uid with no entry in the user map leaves the teacher null.
     */
    protected Target parseTarget(JSONObject jsonObject) {
        Target target = (new Target()).parse(jsonObject);
        target.setTeacher(targetMap.get(target.getUid()));
        return target;
    }

    /**
     * For user 42 this gives the data directory followed by "TargetList42.dat", so each account
     * has its own file.
     */
    protected String getFilePath() {
        return ServiceLocator.getAccountStore().getDataDir() + "TargetList" + ServiceLocator
                .getHttpClient().getUserId() +
                ".dat";
    }

    @Override
    protected String getKey() {
        return fileName;
    }
}
