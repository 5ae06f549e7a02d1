/*
 * Wraps a purchase or group-buy event with its time and an untyped payload, whose type follows
 * from the event type. Sorting orders events newest first.
 */
package cn.obvalia.talk.course;

import java.io.Serializable;

public class PurchaseEvent implements Serializable, Comparable {
    public enum PurchaseType {
        kPurchase,
        kGroupBuy
    }

    public PurchaseEvent(PurchaseType type, long time, Object data) {
        mType = type;
        mTime = time;
        mData = data;
    }

    /**
     * Returns 1 when the other event is later: times 100 here and 200 there give 1, so this event
     * sorts after it.
     */
    public int compareByTime(PurchaseEvent event) {
        return (int)Math.signum(event.getTime() - getTime());
    }

    public PurchaseType getType() {
        return mType;
    }

    public long getTime() {
        return mTime;
    }

    public Object getData() {
        return mData;
    }

    @Override
    public int compareTo(Object o) {
        return compareByTime((PurchaseEvent)o);
    }

    private PurchaseType mType;
    private long mTime;
    private Object mData;
}
