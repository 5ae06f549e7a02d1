/*
 * Models a course category parsed from JSON together with its subcategory sections. Each section
 * is registered with the SubCategoryManager singleton as it is parsed, so
 * Course.getSubCategoryInfo can find it. toJson writes back only the scalar fields, and copyFrom
 * takes over another category's values.
 */
package cn.obvalia.talk.course;

import cn.obvalia.talk.ugc.category.SubCategoryManager;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseCategory implements Serializable {
    private int categoryId;
    private int count;

    private String title;
    private String backgroundImage;
    private String avatar;
    private String brief;

    private ArrayList<CourseSection> subCategories = new ArrayList<>();

    /**
     * Clears first, so a missing array leaves the category with no sections; each parsed section
     * is also saved in the shared SubCategoryManager.
     */
    private void parseSubCategories(JSONArray jsonArray) {
        subCategories.clear();
        if (jsonArray != null) {
            for (int j = 0; j < jsonArray.length(); ++j) {
                JSONObject sectionJson = jsonArray.optJSONObject(j);
                CourseSection section = new CourseSection().fromJson(sectionJson);
                subCategories.add(section);
                SubCategoryManager.getInstance().saveSubCategory(section);
            }
        }
    }

    /**
     * Null input returns this unchanged. "bkgimg" wins over "bkg_img" whenever it is present.
     */
    public CourseCategory parse(JSONObject jsonCategory) {
        if (jsonCategory == null) {
            return this;
        }
        categoryId = jsonCategory.optInt("ccid");
        title = jsonCategory.optString("title");
        if (jsonCategory.has("bkgimg")) {
            backgroundImage = jsonCategory.optString("bkgimg");
        } else {
            backgroundImage = jsonCategory.optString("bkg_img");
        }
        count = jsonCategory.optInt("cn");
        brief = jsonCategory.optString("brief");
        avatar = jsonCategory.optString("avatar");
        parseSubCategories(jsonCategory.optJSONArray("subCategorys"));
        return this;
    }

    /**
     * Omits subCategories, so parsing this output again yields an empty section list. The
     * background image is always written under "bkgimg".
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("ccid", categoryId);
            json.put("title", title);
            json.put("bkgimg", backgroundImage);
            json.put("cn", count);
            json.put("brief", brief);
            json.put("avatar", avatar);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void copyFrom(CourseCategory category) {
        if (category == null) {
            return;
        }

        categoryId = category.categoryId;
        title = category.getTitle();
        backgroundImage = category.getBackgroundImage();
        count = category.getCount();
        brief = category.getBrief();
        avatar = category.getAvatar();
        // Takes the other category's list object itself, so both categories share it, and a later
        // parse on either one clears the sections of both.
        subCategories = category.getSubCategories();
    }

    public String getTitle() {
        return title;
    }

    public String getBrief() {
        return brief;
    }

    public int getCount() {
        return count;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public ArrayList<CourseSection> getSubCategories() {
        return subCategories;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public String getAvatar() {
        return avatar;
    }
}
