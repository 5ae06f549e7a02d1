/*
 * Holds one per-subject score with its key, Chinese and English names, own score and average.
 * getDisplayName picks a name by locale, and the score getters round to two decimals.
 */
package cn.obvalia.talk.model.order;

import android.text.TextUtils;

import cn.cydevex.util.DisplayUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class SubjectScore implements Serializable {
    private String key;
    private String name;
    private String nameEn;
    private float score;
    private float avgScore;

    public SubjectScore parse(JSONObject object) {
        if (null == object) {
            // Null input gives null instead of this.
            return null;
        }

        key = object.optString("key");
        name = object.optString("name");
        nameEn = object.optString("nameen");
        score = (float)object.optDouble("score");
        avgScore = (float)object.optDouble("avgscore");

        return this;
    }

    public String getKey() {
        return key;
    }

    /**
     * In a Chinese locale a non-empty name wins. Otherwise, or when name is empty, nameEn is used,
     * then name, then "".
     */
    public String getDisplayName() {
        if (DisplayUtils.isChineseLocale() && !TextUtils.isEmpty(name)) {
            return name;
        }

        if (!TextUtils.isEmpty(nameEn)) {
            return nameEn;
        }

        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        return "";
    }

    public float getScore() {
        // For example, 3.456 becomes 345.6, rounds to 346 and gives 3.46; the cast to float before
        // dividing by 100 keeps the fraction.
        return (float)Math.round(score * 100) / 100;
    }

    public float getAvgScore() {
        return (float)Math.round(avgScore * 100) / 100;
    }

}
