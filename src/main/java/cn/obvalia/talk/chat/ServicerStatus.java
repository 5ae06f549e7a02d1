/*
 * Maps integer servicer status codes to ServicerStatus values; fromValue returns kOnline for any
 * code it does not know, including 0.
 */
package cn.obvalia.talk.chat;

public enum ServicerStatus {

    kOnline(1), kBusy(2), kOffline(3);

    private int value;

    ServicerStatus(int value) {
        this.value = value;
    }

    public static ServicerStatus fromValue(int value) {
        for (ServicerStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return ServicerStatus.kOnline;
    }

    public int getValue() {
        return value;
    }
}
