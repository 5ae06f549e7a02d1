/*
 * Extends GroupMember with a teacher's listing data: price and price type, status and duration,
 * ratings, counts, follow flags, labels and per-subject scores. parse reads member fields from a
 * nested user_info object when one is present, otherwise from the same object, and reads the
 * teacher fields from the top level. fromJson is routed to parse, so code that fills a GroupMember
 * from JSON also fills these fields. Several getters turn raw fields into display text or enum
 * values.
 */
package cn.obvalia.talk.chat;

import android.text.TextUtils;

import cn.obvalia.talk.model.order.SubjectScore;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.UserStatus;
import cn.obvalia.talk.teacher.UserLabel;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeacherInfo extends GroupMember implements Serializable {
    protected double price;
    protected int count;
    /**
     * Raw status code; getStatus maps it through ServicerStatus.fromValue, so unknown codes read
     * as kOnline.
     */
    protected int status;
    protected long duration;
    private double assignPrice;
    private PriceType priceType;
    private boolean isOfficial;
    private int favorite;
    private int playCn;
    /**
     * Raw privilege code; getPrivilege maps it through AuditStatus.fromValue, so unknown codes
     * read as kAuditDidNotPass.
     */
    private int privilege2;
    private boolean onTrail = false;
    private UserLabel label;
    private ArrayList<UserLabel> userLabels = new ArrayList<>();
    private int photoCn;
    private int liveCn;
    private int curriculumCn;
    private float score;
    private int followers;
    private int livecastCn;
    private boolean isFollowed;
    private boolean isBlack;
    private boolean isFans;
    private int talkedStdCount = 0;
    private String colorBar;
    private ArrayList<SubjectScore> sepScores = new ArrayList<>();
    private String opDesc;
    private String userDesc;

    public TeacherInfo() {

    }

    public TeacherInfo(GroupMember copy) {
        super(copy);
    }

    /**
     * Rounds to two decimals: 4.256 becomes 425.6, rounds to 426 and returns 4.26.
     */
    public float getScore() {
        return (float) Math.round(score * 100) / 100;
    }

    public ServicerStatus getStatus() {
        return ServicerStatus.fromValue(status);
    }

    public String getColorBar() {
        return colorBar;
    }

    public int getTalkedStdCount() {
        return talkedStdCount;
    }

    public String getUserDesc() {
        return userDesc;
    }

    /**
     * Missing numbers default to 0 and missing booleans to false. label is replaced only when a
     * label object is present, so an earlier label survives a reparse without one. The user label
     * and score lists are cleared and rebuilt on each call.
     */
    public TeacherInfo parse(JSONObject jsonObject) {
        if (jsonObject.has("user_info")) {
            // super.fromJson is used instead of fromJson, which this class routes back to parse.
            super.fromJson(jsonObject.optJSONObject("user_info"));
        } else {
            super.fromJson(jsonObject);
        }
        status = jsonObject.optInt("status");
        price = jsonObject.optDouble("price", 0.0);
        assignPrice = jsonObject.optDouble("assign_price", 0.0);
        priceType = PriceType.fromValue(jsonObject.optInt("price_type"));
        duration = jsonObject.optLong("duration");
        score = (float) jsonObject.optDouble("score", 0.0);
        count = jsonObject.optInt("count");
        privilege2 = jsonObject.optInt("privilege2");
        photoCn = jsonObject.optInt("photocn");
        liveCn = jsonObject.optInt("livecn");
        playCn = jsonObject.optInt("playcn", 0);
        curriculumCn = jsonObject.optInt("curriculumcn");
        livecastCn = jsonObject.optInt("livecastcn", 0);
        talkedStdCount = jsonObject.optInt("talked_std_cnt");
        onTrail = jsonObject.optBoolean("ontrail");
        favorite = jsonObject.optInt("favorite");
        isFollowed = jsonObject.optBoolean("isfollowed", false);
        followers = jsonObject.optInt("followers", 0);
        isFans = jsonObject.optBoolean("isfans", false);
        isBlack = jsonObject.optBoolean("isblack", false);
        isOfficial = jsonObject.optBoolean("isofficial", false);
        opDesc = jsonObject.optString("opdesc");
        userDesc = jsonObject.optString("userdesc");
        JSONObject labelInfo = jsonObject.optJSONObject("label");
        if (labelInfo != null) {
            label = new UserLabel().parse(labelInfo);
        }
        parseUserLabels(jsonObject);
        parseSepScores(jsonObject);
        return this;
    }

    public final void setScore(float score) {
        this.score = score;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * A null argument leaves status, duration and label unchanged.
     */
    public void setUserStatus(UserStatus userStatus) {
        if (userStatus != null) {
            this.status = userStatus.getStatus();
            this.duration = userStatus.getDuration();
            this.label = userStatus.getLabel();
        }
    }

    public void setBlack(boolean isBlack) {
        this.isBlack = isBlack;
    }

    public boolean isBlack() {
        return this.isBlack;
    }

    public int getCount() {
        return count;
    }

    /**
     * Returns the first label whose name equals the argument exactly, or null when none does.
     */
    public UserLabel findUserLabel(String name) {
        for (UserLabel userLabel : this.userLabels) {
            if (userLabel.getName().equals(name)) {
                return userLabel;
            }
        }
        return null;
    }

    public void setCurriculumCn(int cn) {
        this.curriculumCn = cn;
    }

    /**
     * A null object leaves the list as it is; otherwise the list is cleared even when "sepscores"
     * is absent. Entries that are not objects are skipped.
     */
    public void parseSepScores(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        JSONArray jsonArray = jsonObject.optJSONArray("sepscores");
        sepScores.clear();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject scoreJson = jsonArray.optJSONObject(i);
                if (scoreJson != null) {
                    SubjectScore score = new SubjectScore().parse(scoreJson);
                    if (score != null) {
                        sepScores.add(score);
                    }
                }
            }
        }
    }

    public int getFollowers() {
        return followers;
    }

    @Override
    public GroupMember fromJson(JSONObject json) {
        return this.parse(json);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setColorBar(String colorBar) {
        this.colorBar = colorBar;
    }

    public void incrementFollowers() {
        followers++;
    }

    /**
     * Recreates the list if it is null, then rebuilds it from "ulabels" and skips entries that are
     * not objects.
     */
    protected void parseUserLabels(JSONObject jsonObject) {
        if (userLabels != null) {
            userLabels.clear();
        } else {
            userLabels = new ArrayList<>();
        }

        JSONArray jsonArray = jsonObject.optJSONArray("ulabels");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject labelJson = jsonArray.optJSONObject(i);
                if (labelJson != null) {
                    UserLabel userLabel = new UserLabel().parse(labelJson);
                    if (userLabel != null) {
                        userLabels.add(userLabel);
                    }
                }
            }
        }
    }

    public void decrementFollowers() {
        followers--;
    }

    /**
     * Only the value 1 counts as favorite.
     */
    public boolean isFavorite() {
        return favorite == 1;
    }

    public boolean isFollowed() {
        return this.isFollowed;
    }

    public int getCurriculumCn() {
        return curriculumCn;
    }

    public int getLiveCastCn() {
        return livecastCn;
    }

    public boolean isFans() {
        return this.isFans;
    }

    public boolean isOfficialTeacher() {
        return isOfficial;
    }


    /**
     * Shows the count plus one. Example: 5 gives "6", -1 or less gives "0", and 99 gives "99+".
     */
    public String getPhotoCnText() {
        int photoCnTmp = this.photoCn + 1;
        if (photoCnTmp <= 0) {
            return "0";
        } else if (photoCnTmp > 99) {
            return "99+";
        } else {
            return photoCnTmp + "";
        }
    }

    public int getPhotoCn() {
        return photoCn;
    }

    public int getPlayCn() {
        return playCn;
    }

    public int incrementPlayCn() {
        return ++playCn;
    }

    public AuditStatus getPrivilege() {
        return AuditStatus.fromValue(privilege2);
    }

    public boolean isOnTrail() {
        return onTrail;
    }

    public ArrayList<UserLabel> getUserLabels() {
        return userLabels;
    }

    public ArrayList<SubjectScore> getSepScores() {
        return sepScores;
    }

    public double getPrice() {
        return price;
    }

    /**
     * Formats with two decimals and drops one trailing zero: 12.5 gives "12.50", then "12.5"; 12
     * gives "12.00", then "12.0"; 12.34 stays "12.34".
     */
    public String getPriceText() {
        String priceText = String.format("%.2f", price);
        if (priceText.endsWith("0")) {
            priceText = priceText.substring(0, priceText.length() - 1);
        }
        return priceText;
    }

    public String getLabelText() {
        return label != null && !TextUtils.isEmpty(label.getName()) ? label.getName() : "";
    }

    public String getOpDesc() {
        return opDesc;
    }

    /**
     * Uses the same trimming as getPriceText, applied to assignPrice.
     */
    public String getAssignPriceText() {
        String priceText = String.format("%.2f", assignPrice);
        if (priceText.endsWith("0")) {
            priceText = priceText.substring(0, priceText.length() - 1);
        }
        return priceText;
    }

    public PriceType getPriceType() {
        return priceType;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Divides by 3600 to turn seconds into hours and keeps one decimal below 100. Example: 5400
     * gives "1.5", and 360000 gives 100.0, shown as "100".
     */
    public String getDurationHours() {
        float durationF = (float) duration / 3600;
        String durationText = "";
        if (durationF < 100) {
            durationText = String.format("%.1f", durationF);
        } else {
            durationText = Integer.toString((int) durationF);
        }
        return durationText;
    }
}
