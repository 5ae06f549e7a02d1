/*
 * Lazily created singleton that caches course categories by id in memory and mirrors them to a
 * per-account GBK file named CourseCategoryManager.dat. The cache is read from that file when the
 * instance is first created. Every saveCategory call rewrites the whole file, and callers such as
 * CurriculumRequest all share the single stored object for each id.
 */
package cn.obvalia.talk.ugc.category;

import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.CourseCategory;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseCategoryManager {
    private static CourseCategoryManager instance;

    private CourseCategoryManager() {
        load();
    }

    /**
     * Not synchronized; the first caller creates the instance, and creating it reads the file.
     */
    public static CourseCategoryManager getInstance() {
        if (null == instance) {
            instance = new CourseCategoryManager();
        }
        return instance;
    }

    /**
     * Field initializers run before the constructor body whatever their place in the source, so
     * load always finds this map initialized.
     */
    private HashMap<Integer, CourseCategory> categories = new HashMap<>();

    private void load() {
        categories.clear();
        JSONObject json = FileUtils.readJsonObject(new File(this.getFilePath()), "GBK");
        if (null != json) {
            JSONArray categoriesArray = json.optJSONArray("list");
            for (int i = 0; i < categoriesArray.length(); i++) {
                CourseCategory category = new CourseCategory().parse(categoriesArray.optJSONObject(i));
                // When the file holds duplicate ids, the first entry read wins.
                if (!categories.containsKey(category.getCategoryId())) {
                    categories.put(category.getCategoryId(), category);
                }
            }
        }
    }

    private void save() {
        // An empty map deletes the file instead of writing an empty list.
        if (categories.isEmpty()) {
            new File(this.getFilePath()).delete();
        } else {
            JSONObject json = new JSONObject();
            JSONArray categoriesArray = new JSONArray();

            for (CourseCategory category : categories.values()) {
                categoriesArray.put(category.toJson());
            }

            try {
                json.put("list", categoriesArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            FileUtils.writeJsonObject(json, new File(this.getFilePath()), "GBK");
        }
    }

    private String getFilePath() {
        return ServiceLocator.getAccountStore().getDataDir() + "CourseCategoryManager.dat";
    }

    public CourseCategory getCategory(int categoryId) {
        return categories.get(categoryId);
    }

    public CourseCategory saveCategory(CourseCategory category) {
        // An existing entry is updated in place with copyFrom, so objects already handed out see
        // the new values. The returned object is the stored one, which may not be the argument.
        if (categories.containsKey(category.getCategoryId())) {
            CourseCategory oldCategory = categories.get(category.getCategoryId());
            oldCategory.copyFrom(category);
        } else {
            categories.put(category.getCategoryId(), category);
        }

        save();
        return categories.get(category.getCategoryId());
    }
}
