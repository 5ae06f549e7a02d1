/*
 * Extends a group member with a teacher profile: price and price type, counts, follow and
 * blacklist flags, a sign-in reward, a main label, user labels and badges. parse reads a response
 * row, whose member part may sit flat or nested under "user_info", and also replaces the inherited
 * fromJson so generic member parsing yields the full profile. The remaining methods format values
 * for display and adjust counters locally.
 */
package cn.obvalia.talk.teacher;

import android.text.TextUtils;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.badge.BadgeHolder;
import cn.obvalia.talk.chat.PriceType;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.RewardInfo;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherDetail extends GroupMember implements Serializable {
    /**
     * Protected so list tasks in this package can set it directly when building from a plain
     * member.
     */
    protected long duration;
    private double price;
    private int noteCount;
    private int following;
    private int followers;
    private RewardInfo signRtcInfo;
    private boolean followed;
    private boolean fans;
    private boolean blacklisted;
    private int photoCount;
    private int courseBuyCount;
    private int playCount;
    private UserLabel label;
    private PriceType priceType;
    private ArrayList<BadgeHolder> badges = new ArrayList<>();
    private ArrayList<UserLabel> userLabels = new ArrayList<>();

    public TeacherDetail() {
    }

    /**
     * Copies the member data only; every teacher field keeps its default.
     */
    public TeacherDetail(GroupMember base) {
        super(base);
    }

    /**
     * The super call selects the base implementation explicitly; with the overridden fromJson it
     * would loop back into parse. "label" and "sign_rtc_info" keep any earlier value when missing
     * from a later object, while badges and user labels are always rebuilt.
     */
    public TeacherDetail parse(JSONObject jsonObject) {
        if (jsonObject.has("user_info")) {
            super.fromJson(jsonObject.optJSONObject("user_info"));
        } else {
            super.fromJson(jsonObject);
        }

        price = jsonObject.optDouble("price", 0);
        noteCount = jsonObject.optInt("notecn");
        duration = jsonObject.optLong("duration");
        following = jsonObject.optInt("following", 0);

        if (jsonObject.has("sign_rtc_info")) {
            signRtcInfo = new RewardInfo().fromJson(jsonObject.optJSONObject("sign_rtc_info"));
        }

        followed = jsonObject.optBoolean("isfollowed", false);
        followers = jsonObject.optInt("followers", 0);
        blacklisted = jsonObject.optBoolean("isblack", false);
        fans = jsonObject.optBoolean("isfans", false);
        photoCount = jsonObject.optInt("photocn");
        courseBuyCount = jsonObject.optInt("curriculumbuy", 0);
        playCount = jsonObject.optInt("playcn", 0);
        priceType = PriceType.fromValue(jsonObject.optInt("price_type"));
        JSONObject labelObject = jsonObject.optJSONObject("label");
        if (null != labelObject) {
            label = (new UserLabel()).parse(labelObject);
        }

        parseUserLabels(jsonObject);
        parseBadges(jsonObject);
        return this;
    }

    public ArrayList<BadgeHolder> getBadges() {
        return badges;
    }

    public void setPrice(double money) {
        price = money;
    }

    public void setPriceType(PriceType priceType) {
        this.priceType = priceType;
    }

    public void setBlacklisted(boolean blacklisted) {
        this.blacklisted = blacklisted;
    }

    @Override
    public String getSignOrDefault() {
        // An empty or null sign falls back to the default student sign text from resources.
        return !TextUtils.isEmpty(sign) ? sign : BaseApplication.getInstance().getResources().getString(AppResources
                .StringRes
                .default_student_sign);
    }

    /**
     * Rounds to cents, then drops one trailing zero: 12.5 gives 1250 cents, then "12.50", then
     * "12.5"; 3 gives "3.00", then "3.0".
     */
    public String getPriceText() {
        String price = String.format("%.2f", (float) ((int) Math.round(this
                .price * 100)) / 100);
        if (price.endsWith("0")) {
            price = price.substring(0, price.length() - 1);
        }

        return price;
    }

    /**
     * Clearing first makes each parse replace the badges instead of appending; null or non-object
     * entries are skipped.
     */
    protected void parseBadges(JSONObject jsonObject) {
        if (null != badges) {
            badges.clear();
        } else {
            badges = new ArrayList<>();
        }
        JSONArray badgesJson = jsonObject.optJSONArray("badges");
        if (null != badgesJson) {
            for (int i = 0; i < badgesJson.length(); i++) {
                JSONObject badgeJson = badgesJson.optJSONObject(i);
                if (null != badgeJson) {
                    BadgeHolder holder = new BadgeHolder().parse(badgeJson);
                    if (null != holder) {
                        badges.add(holder);
                    }
                }
            }
        }
    }

    public int getNoteCount() {
        return noteCount;
    }

    @Override
    public GroupMember fromJson(JSONObject jsonObject) {
        return parse(jsonObject);
    }

    /**
     * 获取用户累计时长, 如果累计时长小于100小时 按\d\.\d的方式显示（多于2位小数按照4舍5入显示1位小数）
     * 如果时长不小于100小时，按照\d+的方式显示（截去小数只显示整数位）
     *
     * @return 用户累计时长显示字符串
     */
    public String getDurationText() {
        // 5400 seconds gives 1.5 hours and "1.5"; 400000 seconds gives about 111.1 hours and
        // "111".
        float hours = (float) duration / 3600;
        return hours < 100 ? String.format("%.1f", hours) : Integer.toString((int) hours);
    }

    /**
     * Same clearing and skipping rules as parseBadges, applied to "ulabels".
     */
    protected void parseUserLabels(JSONObject jsonObject) {
        if (null != userLabels) {
            userLabels.clear();
        } else {
            userLabels = new ArrayList<>();
        }
        JSONArray ulabels = jsonObject.optJSONArray("ulabels");
        if (null != ulabels) {
            for (int i = 0; i < ulabels.length(); i++) {
                JSONObject labelJson = ulabels.optJSONObject(i);
                if (null != labelJson) {
                    UserLabel userLabel = new UserLabel().parse(labelJson);
                    if (null != userLabel) {
                        userLabels.add(userLabel);
                    }
                }
            }
        }
    }

    /**
     * Narrows the long to int, so values beyond the int range wrap.
     */
    public int getDurationSeconds() {
        return (int) duration;
    }

    public RewardInfo getSignRtcInfo() {
        return signRtcInfo;
    }

    public boolean isBlacklisted() {
        return blacklisted;
    }

    /**
     * Shows one more than the stored count: 4 shows "5", 99 shows "99+", and -1 shows "0".
     */
    public String getPhotoCountText() {
        int pc = photoCount + 1;
        if (pc <= 0) {
            return "0";
        } else if (pc > 99) {
            return "99+";
        } else {
            return pc + "";
        }
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public int getCourseBuyCount() {
        return courseBuyCount;
    }

    public boolean isFollowed() {
        return followed;
    }

    /**
     * Changes only the local count, with no request and no bound; the decrease can go below zero.
     */
    public void increaseFollowers() {
        followers++;
    }

    public void decreaseFollowers() {
        followers--;
    }

    public int getFollowers() {
        return followers;
    }

    public boolean isFans() {
        return fans;
    }

    public PriceType getPriceType() {
        return priceType;
    }

    public int getPlayCount() {
        return playCount;
    }

    /**
     * Returns the count after the increase, so 0 becomes 1.
     */
    public int incrementPlayCount() {
        playCount++;
        return playCount;
    }

    public ArrayList<UserLabel> getUserLabels() {
        return userLabels;
    }
}
