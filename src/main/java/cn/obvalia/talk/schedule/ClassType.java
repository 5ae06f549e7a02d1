package cn.obvalia.talk.schedule;

/**
 * Maps class type codes 0 to 4 to constants. fromCode searches linearly and falls back to
 * kOrdinary for any unknown code, for example 9.
 */
public enum ClassType {
    kOrdinary(0),
    kFreeTrial(1),
    kCourseClass(2),
    kOfficialClass(3),
    kSingleClass(4);

    private int code;

    ClassType(int code) {
        this.code = code;
    }

    public static ClassType fromCode(int code) {
        for (ClassType classType : ClassType.values()) {
            if (classType.code == code) {
                return classType;
            }
        }

        return kOrdinary;
    }
}
