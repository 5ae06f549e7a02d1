/*
 * Maps the integer audit codes in server data to AuditStatus values; fromValue compares against
 * each constant's code and returns kAuditDidNotPass for any code it does not know.
 */
package cn.obvalia.talk.chat;

public enum AuditStatus {
    kAuditThrough(0),
    kAuditDidNotCarried(1),
    kAuditDidNotPass(3),
    kDataImperfect(2);

    private int value;
    AuditStatus(int value) {
        this.value = value;
    }

    public static AuditStatus fromValue(int value) {
        for (AuditStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return AuditStatus.kAuditDidNotPass;
    }

    public int getValue() {
        return value;
    }
}
