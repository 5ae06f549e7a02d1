/*
 * Fetches course categories from a path chosen by the caller, always sending version 1. Each item
 * is parsed into a CourseCategory and handed to the shared CourseCategoryManager, whose returned
 * instance goes into the list. The response's "durations" integers are kept in a separate list
 * that each parse replaces.
 */
package cn.obvalia.talk.curriculum.query;

import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;
import cn.obvalia.talk.net.JsonCache;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurriculumDurationRequest extends JsonCache {

    private ArrayList<Integer> durations = new ArrayList<>();
    private String path;

    public CurriculumDurationRequest(String path){
        this.path = path;
    }

    @Override
    protected Object parseItem(JSONObject jsonItem) {
        return parseCategory(jsonItem);
    }

    @Override
    protected void putOffset(JSONObject req) throws JSONException {
        super.putOffset(req);
        try {
            req.put("version", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void parseExt(JSONObject resp) {
        // Cleared first so the list holds only the latest response's values; a missing array
        // leaves it empty.
        durations.clear();
        JSONArray array = resp.optJSONArray("durations");
        if (null != array) {
            for (int i = 0; i < array.length(); ++i) {
                durations.add(array.optInt(i));
            }
        }
    }

    // Categories are stored in the shared manager, which returns the instance to use
    protected CourseCategory parseCategory(JSONObject jsonItem) {
        CourseCategory temp = new CourseCategory().parse(jsonItem);
        return CourseCategoryManager.getInstance().saveCategory(temp);
    }

    /**
     * Returns the live list, not a copy; the next parseExt clears and refills it.
     */
    public ArrayList<Integer> getDurations() {
        return durations;
    }

    @Override
    protected String getKey() {
        return path;
    }
}
