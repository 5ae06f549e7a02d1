/*
 * Audit states of a course, each paired with the integer code compared against Course.getStatus().
 */
package cn.obvalia.talk.ui.course;

public enum AuditStatus {
    kOnAudit(0),
    kAuditNotPassed(1),
    kAuditPassed(2);

    private int value;
    AuditStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
