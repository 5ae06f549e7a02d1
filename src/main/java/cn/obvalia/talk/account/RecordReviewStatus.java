/*
 * Maps integer review codes 0 to 4 to the states of a recording's review.
 */
package cn.obvalia.talk.account;

public enum RecordReviewStatus {

    DoNotShow(0), //不显示审核状态

    WaitingRecord(1), //等待上传视频

    WaitingReview(2), //审核中

    ReviewFail(3), //审核失败

    ReviewPass(4); //审核通过

    private int code;

    RecordReviewStatus(int code) {
        this.code = code;
    }

    /**
     * Linear search over values(); any unknown code falls back to DoNotShow.
     */
    public static RecordReviewStatus fromCode(int code) {
        for (RecordReviewStatus type : RecordReviewStatus.values()) {
            if (type.code == code) {
                return type;
            }
        }
        return DoNotShow;
    }
}
