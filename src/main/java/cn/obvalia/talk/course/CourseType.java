/*
 * Lists course kinds with the integer codes the server uses; fromValue turns a code back into a
 * constant.
 */
package cn.obvalia.talk.course;

public enum CourseType {
    kOrdinary(0),
    kOfficial(1),
    kOrdinaryClass(2),
    @Deprecated
    kJointClass(3),
    kOfficialClass(4),
    kSingleClass(5),
    kAll(100);

    public int getValue() {
        return mValue;
    }

    CourseType(int value) {
        mValue = value;
    }

    /**
     * Unmatched codes fall back to kOrdinary: 6 gives kOrdinary, while 100 gives kAll.
     */
    public static CourseType fromValue(int value) {
        for (CourseType courseType : CourseType.values()) {
            if (courseType.mValue == value) {
                return courseType;
            }
        }
        return kOrdinary;
    }

    private int mValue;
}
