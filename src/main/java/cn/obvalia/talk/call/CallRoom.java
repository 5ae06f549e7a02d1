/*
 * Describes a call room parsed from a push message's room object. Two rooms are equal when their
 * ids match, which RtcCallManager relies on to spot repeat calls and to route server messages.
 */
package cn.obvalia.talk.call;

import org.json.JSONObject;

public class CallRoom {
    /**
     * A null argument throws NullPointerException. Missing keys take opt defaults, so a room
     * without an id gets id 0.
     */
    public CallRoom(JSONObject jsonRoom) {
        roomId = jsonRoom.optLong("id");
        key = jsonRoom.optString("key");
        caller = jsonRoom.optLong("caller");
        callee = jsonRoom.optLong("callee");
    }

    public long roomId;
    public String key;
    public long caller;
    public long callee;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CallRoom)) {
            return false;
        }

        CallRoom callRoom = (CallRoom) o;

        return this.roomId == callRoom.roomId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the same way Long.hashCode does, which keeps hashCode
        // consistent with equals since both use only roomId.
        return (int) (roomId ^ (roomId >>> 32));
    }
}
