/*
 * Builds one lesson order from a server JSON object in a single parse call. That call also reads
 * the nested user info, the per-subject scores, an optional curriculum course, an optional picture
 * book, reward info and the order type. The getters return the parsed values, and the curriculum
 * accessors fall back to defaults when no curriculum info is present. A few setters and
 * markTaskFinished let callers update the object locally after parsing.
 */
package cn.obvalia.talk.model.order;

import cn.obvalia.talk.course.ClassOrder;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.RewardInfo;

import com.alvevel.reading.book.model.Book;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LessonOrder implements Serializable {
    /**
     * Created with the object and never reassigned, so getUserInfo does not return null; parse
     * fills this instance in place.
     */
    private GroupMember userInfo = new GroupMember();
    private long orderId;
    private long startTime;
    private int duration;
    private double payment;
    private int score;
    private String comment;
    private String remark;
    private String replyContent;
    private String audio;
    private ArrayList<SubjectScore> sepScores;
    private boolean hasVideo;
    private boolean followed;
    private long roomId;
    private String discount;
    private boolean openRecord;
    private boolean openShare;
    private long accDuration;
    private String sectionTitle;
    private String shareIcon;
    private String shareTitle;
    private String shareText;
    private int signCn;
    private boolean scored;
    private int cnMyPlay;
    private int starCn;

    private boolean signGroup;
    /**
     * Stays null unless the JSON has "curriculum_info" or setCurriculumInfo is called; the
     * curriculum accessors below check for null first.
     */
    private ClassOrder curriculumInfo = null;

    private long balanceUse;
    private long couponUse;

    private RewardInfo rtcSignInfo;

    /**
     * Null until parse runs on a non-null object; parse then maps unknown codes to kNon.
     */
    private OrderType orderType;
    private String taskRoute;
    private String evalReport;
    private Book picBookInfo;

    private boolean taskFinished;
    private boolean evalFinished;

    private long coursewareId;
    private long picBookId;
    private long productId;

    public boolean isTaskFinished() {
        return taskFinished;
    }

    public long getCoursewareId() {
        return coursewareId;
    }

    public long getPicBookId() {
        return picBookId;
    }

    public long getProductId() {
        return productId;
    }

    public Book getPicBookInfo() {
        return picBookInfo;
    }

    public enum OrderType {
        kNon(0),
        kFreeTrial(1),
        kAssessment(2);
        int code;
        OrderType(int type) {
            code = type;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear search over the constants. Any code without a match, such as 5, falls back to
         * kNon, and so does 0.
         */
        public static OrderType fromCode(int code) {
            for (OrderType type: OrderType.values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            return kNon;
        }
    }

    public String getTaskRoute() {
        return taskRoute;
    }

    public String getEvalReport() {
        return evalReport;
    }

    public boolean isEvalFinished() {
        return evalFinished;
    }

    /**
     * Changes only the local flag; a later parse overwrites it from "taskstep".
     */
    public void markTaskFinished() {
        taskFinished = true;
    }

    /**
     * Always returns a list, empty for a null array. An element that is not an object gives a null
     * entry, because SubjectScore.parse returns null for null input.
     */
    private ArrayList<SubjectScore> parseSepScores(JSONArray array) {
        ArrayList<SubjectScore> scores = new ArrayList<>();

        if (null != array) {
            for (int i = 0; i < array.length(); ++i) {
                scores.add(new SubjectScore().parse(array.optJSONObject(i)));
            }
        }

        return scores;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    /**
     * A null object leaves every field as it was and returns this. curriculumInfo and picBookInfo
     * are set only conditionally, so they keep any earlier value when the same instance is parsed
     * again without those keys.
     */
    public LessonOrder parse(JSONObject jsonOrder) {
        if (jsonOrder != null) {
            orderId = jsonOrder.optLong("order_id");
            // Scaled by 1000; for example, 1500 becomes 1500000.
            startTime = jsonOrder.optLong("time_start") * 1000;
            duration = jsonOrder.optInt("duration");
            // Rounds to two decimals: 12.347 becomes 1234.7, Math.round gives 1235, and dividing
            // by 100.0 yields 12.35. A missing key gives 0.
            payment = (int) Math.round(jsonOrder.optDouble("payment", 0) * 100) / 100.0;
            score = jsonOrder.optInt("score");
            sepScores = parseSepScores(jsonOrder.optJSONArray("sepscores"));
            comment = jsonOrder.optString("comment");
            remark = jsonOrder.optString("remark");
            starCn = jsonOrder.optInt("starcn");
            replyContent = jsonOrder.optString("replycont");
            audio = jsonOrder.optString("audio");
            followed = jsonOrder.optBoolean("isfollowed", false);
            userInfo.fromJson(jsonOrder.optJSONObject("user_info"));
            signGroup = jsonOrder.optBoolean("sign_group", false);
            discount = jsonOrder.optString("discount");
            sectionTitle = jsonOrder.optString("sectiontitle");
            hasVideo = jsonOrder.optBoolean("hasvideo", false);

            // Tested with has, so the course is built only when the key exists; only the course is
            // set on the new ClassOrder here.
            if (jsonOrder.has("curriculum_info")) {
                curriculumInfo = new ClassOrder();
                curriculumInfo.setCourse(new Course().parseWithStatus(jsonOrder.optJSONObject("curriculum_info")));
            }

            openRecord = jsonOrder.optBoolean("openrecord", false);
            accDuration = jsonOrder.optLong("acc_duration", 0);
            openShare = jsonOrder.optBoolean("openshare", false);
            shareIcon = jsonOrder.optString("share_icon");
            shareTitle = jsonOrder.optString("share_title");
            shareText = jsonOrder.optString("share_text");

            signCn = jsonOrder.optInt("signcn", 0);
            scored = jsonOrder.optBoolean("isscore");
            // A new RewardInfo is built on every parse and replaces any earlier one.
            rtcSignInfo = new RewardInfo().fromJson(jsonOrder.optJSONObject("sign_rtc_info"));
            cnMyPlay = jsonOrder.optInt("cnmyplay", 0);

            roomId = jsonOrder.optLong("roomid");

            balanceUse = jsonOrder.optLong("baluse");
            couponUse = jsonOrder.optLong("coupuse");

            coursewareId = jsonOrder.optLong("coursewareid", 0);
            picBookId = jsonOrder.optLong("picbookid", 0);
            productId = jsonOrder.optLong("productid", 0);

            // Picture-book details are parsed only for a positive id. When the id is 0 or the key
            // is missing, picBookInfo keeps its previous value.
            if (picBookId > 0) {
                picBookInfo = new Book();
                picBookInfo.parse(jsonOrder.optJSONObject("picbookinfo"));
            }

            orderType = OrderType.fromCode(jsonOrder.optInt("currtype"));
            taskRoute = jsonOrder.optString("taskroute");
            evalReport = jsonOrder.optString("evalreport");
            // Each flag is true only when its step value equals 2. A missing key reads as 0 and so
            // gives false.
            taskFinished = jsonOrder.optInt("taskstep") == 2;
            evalFinished = jsonOrder.optInt("evalstep") == 2;
        }
        return this;
    }

    /**
     * Compares keys with equals and returns the first score whose key matches, or null when none
     * does.
     */
    public SubjectScore findSubjectScore(SubjectScore infoWithEnable)
    {
        for (SubjectScore score : sepScores)
        {
            if (score.getKey().equals(infoWithEnable.getKey()))
            {
                return score;
            }
        }
        return null;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setCurriculumInfo(ClassOrder curriculumInfo) {
        this.curriculumInfo = curriculumInfo;
    }

    public void setOpenRecord(boolean openRecord) {
        this.openRecord = openRecord;
    }

    public boolean isFollowed() {
        return followed;
    }

    public long getRoomId() {
        return roomId;
    }

    public String getDiscount() {
        return discount;
    }

    public long getOrderId() {
        return orderId;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getDuration() {
        return duration;
    }

    public double getPayment() {
        return payment;
    }

    public double getScore() {
        return score;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public String getComment() {
        return comment;
    }

    public String getReplyContent() {
        return replyContent;
    }

    public GroupMember getUserInfo() {
        return userInfo;
    }

    /**
     * Returns 0 when the curriculum info or its course is missing.
     */
    public long getCurriculumCourseId() {
        return (curriculumInfo != null && curriculumInfo.getCourse() != null) ? curriculumInfo.getCourse().getCourseId() : 0;
    }

    public boolean hasCurriculumInfo() {
        return curriculumInfo != null;
    }

    /**
     * Uses the ClassOrder's own type first, then its course's type, and returns kOrdinary when
     * neither is set or there is no curriculum info.
     */
    public CourseType getLessonKind() {
        if (curriculumInfo != null) {
            if (curriculumInfo.getCourseType() != null) {
                return curriculumInfo.getCourseType();
            } else if (curriculumInfo.getCourse() != null &&
                    curriculumInfo.getCourse().getCourseType() != null) {
                return curriculumInfo.getCourse().getCourseType();
            }
        }

        return CourseType.kOrdinary;
    }


    public String getAudio() {
        return audio;
    }

    public String getCurriculumTitle() {
        return (curriculumInfo != null && curriculumInfo.getCourse() != null) ? curriculumInfo.getCourse().getTitle() : "";
    }

    /**
     * Unlike getCurriculumTitle, which returns "" when there is no course, this falls back to the
     * user's remark name.
     */
    public String getCourseTitle() {
        return (curriculumInfo != null && curriculumInfo.getCourse() != null) ? curriculumInfo.getCourse().getTitle() : userInfo.getRemarkName();
    }

    public boolean isOpenRecord() {
        return this.openRecord;
    }

    public boolean isOpenShare() {
        return openShare;
    }

    public boolean isScored() {
        return scored;
    }

    public String getRemark() {
        return remark;
    }

    public int getStarCn() {
        return starCn;
    }

    public long getBalanceUse() {
        return balanceUse;
    }

    public long getCouponUse() {
        return couponUse;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }
}
