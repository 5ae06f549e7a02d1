/*
 * Lazily created singleton that caches course sections by section id, read from and saved to a
 * per-account GBK file named SubCategoryManager.dat. Unlike CourseCategoryManager, saveSubCategory
 * puts the new object in place of any stored one instead of copying into it. Each save rewrites
 * the whole file.
 */
package cn.obvalia.talk.ugc.category;

import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.CourseSection;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubCategoryManager {
    private static SubCategoryManager instance;

    private SubCategoryManager() { load(); }

    public static SubCategoryManager getInstance() {
        if (null == instance) {
            instance = new SubCategoryManager();
        }
        return instance;
    }

    /**
     * Initialized before the constructor body runs load, despite being declared after the
     * constructor.
     */
    private HashMap<Integer, CourseSection> subCategories = new HashMap<>();

    private void load() {
        subCategories.clear();
        JSONObject json = FileUtils.readJsonObject(new File(this.getFilePath()), "GBK");
        if (null != json) {
            JSONArray subCategoriesArray = json.optJSONArray("list");
            for (int i = 0; i < subCategoriesArray.length(); i++) {
                CourseSection section = new CourseSection().fromJson(subCategoriesArray.optJSONObject(i));
                // When the file holds duplicate section ids, the first entry read wins.
                if (!subCategories.containsKey(section.getSectionId())) {
                    subCategories.put(section.getSectionId(), section);
                }
            }
        }
    }

    private void save() {
        // An empty map deletes the file instead of writing an empty list.
        if (subCategories.isEmpty()) {
            new File(this.getFilePath()).delete();
        } else {
            JSONObject json = new JSONObject();
            JSONArray sectionsArray = new JSONArray();

            for (CourseSection section : subCategories.values()) {
                sectionsArray.put(section.toJson());
            }

            try {
                json.put("list", sectionsArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            FileUtils.writeJsonObject(json, new File(this.getFilePath()), "GBK");
        }
    }

    private String getFilePath() {
        return ServiceLocator.getAccountStore().getDataDir() + "SubCategoryManager.dat";
    }

    public CourseSection getSubCategory(int sectionId) {
        return subCategories.get(sectionId);
    }

    /**
     * Any stored section with the same id is replaced by the argument, so references obtained
     * earlier from getSubCategory keep the old values.
     */
    public void saveSubCategory(CourseSection section) {
        if (subCategories.containsKey(section.getSectionId())) {
            subCategories.remove(section.getSectionId());
        }

        subCategories.put(section.getSectionId(), section);
        save();
    }
}
