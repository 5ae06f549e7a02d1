/*
 * Pages courses from an endpoint path given by the caller, on top of CurriculumOwnerRequest. Each
 * request adds a category filter, ctype and rank to the offset JSON; in two-level mode the
 * category is sent as category2 together with subcategory2. A non-appending response's ext section
 * can supply an online service member, a category that is saved in CourseCategoryManager and
 * becomes the current filter, and per-user description strings. Its ent section can supply a
 * title. setRank and setSubCategory call refresh, while setCategory only stores the value for the
 * next request.
 */
package cn.obvalia.talk.curriculum.query;

import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CurriculumRequest extends CurriculumOwnerRequest {

    /**
     * Maps user id to the description string from the usersdescs array; getUserDesc returns an
     * empty string for an unknown id.
     */
    private HashMap<Long, String> userDescs = new HashMap<>();
    private GroupMember onlineService;
    private String title;
    private String path;
    protected boolean twoLevel;
    protected int subCategory;
    private int category;
    private int ctype;
    private int rank;

    public CurriculumRequest(String path) {
        this(path, false);
    }

    /**
     * 构造函数
     *
     * @param path 请求的接口
     */
    public CurriculumRequest(String path, boolean twoLevel) {
        this.path = path;
        this.twoLevel = twoLevel;
        subCategory = 0;
        category = 0;
        ctype = 0;
        rank = 0;
    }

    public String getUserDesc(long uid) {
        return userDescs.containsKey(uid) ? userDescs.get(uid) : "";
    }

    /**
     * A null or empty list is ignored, leaving the current items and observers untouched.
     * Otherwise the items are replaced in order and observers are notified once.
     */
    public void setItems(ArrayList<Course> items) {
        if (null != items && items.size() > 0) {
            this.items.clear();
            for (Course course : items) {
                this.items.add(course);
            }
            notifyObservers();
        }
    }

    public void setRank(int rank) {
        this.rank = rank;
        refresh();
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
            // Category 0 means no filter, so no category key is sent. For example, category 5 in
            // two-level mode sends category2=5 plus subcategory2 set to the current subCategory,
            // which may still be 0.
            if (category != 0) {
                if (twoLevel) {
                    json.put("category2", category);
                    json.put("subcategory2", subCategory);
                } else {
                    json.put("category", category);
                }
            }

            // ctype and rank are sent on every request, as 0 when never set.
            json.put("ctype", ctype);
            json.put("rank", rank);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }


    @Override
    protected void parseResponse(JSONObject response) {
        super.parseResponse(response);
        JSONObject entJson = response.optJSONObject("ent");

        // The title is replaced only when ent has a title key, so a response without one keeps the
        // previous title.
        if (entJson != null && entJson.has("title")) {
            this.title = entJson.optString("title");
        }
    }

    /**
     * 设置加载时，需要accept的分类
     *
     * @param category 规划的分类
     */
    public void setCategory(int category) {
        this.category = category;
    }

    @Override
    protected void parseExt(JSONObject extJson) {
        super.parseExt(extJson);

        if (!isAppending()) {
            JSONObject serviceJson = extJson.optJSONObject("onlineservice");
            if (null != serviceJson) {
                this.onlineService = new GroupMember().fromJson(serviceJson);
            }
        }

        if (!isAppending()) {
            JSONObject categoryJson = extJson.optJSONObject("category");
            if (null != categoryJson) {
                // The stored category's id becomes this.category, so later requests filter by the
                // category the server returned.
                this.category = CourseCategoryManager.getInstance()
                        .saveCategory(new CourseCategory().parse(categoryJson)).getCategoryId();
            }
        }

        if (!isAppending()) {
            JSONArray userDescsArray = extJson.optJSONArray("usersdescs");
            if (userDescsArray != null && userDescsArray.length() > 0) {
                // Descriptions add up across refreshes: an existing uid is overwritten and null
                // entries are skipped.
                for (int i = 0; i < userDescsArray.length(); i++) {
                    JSONObject userDescJson = userDescsArray.optJSONObject(i);
                    if (userDescJson != null) {
                        this.userDescs.put(userDescJson.optLong("uid"), userDescJson.optString("desc"));
                    }
                }
            }
        }
    }

    /**
     * 设置二级分类ID
     *
     * @param subCategory 二级分类ID
     */
    public void setSubCategory(int subCategory) {
        // When twoLevel is false the call does nothing, so it neither stores the value nor
        // refreshes.
        if (twoLevel) {
            this.subCategory = subCategory;
            refresh();
        }
    }

    @Override
    public String getKey() {
        return path;
    }

    // Rethrows the original (possibly checked) exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
