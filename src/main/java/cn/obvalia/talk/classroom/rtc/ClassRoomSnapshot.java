/*
 * Holds one server view of a classroom: members keyed by uid, a room-wide audio-closed flag, the
 * whiteboard version and draw state, and a map from uid to color. parse builds a new instance from
 * a response object. The session swaps in each parsed snapshot whole, and edits the current one in
 * place for local changes. Lookups treat an unknown uid as false, and an unknown color as a fixed
 * default.
 */
package cn.obvalia.talk.classroom.rtc;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassRoomSnapshot {
    private boolean audioClosed;
    private Map<Long, ClassRoomMember> members;
    private int whiteboardVersion;
    private String drawState;
    private HashMap<Long, Integer> userColors;

    public ClassRoomSnapshot() {
        members = new HashMap<>();
        whiteboardVersion = 0;
        drawState = "";
        userColors = new HashMap<>();
    }

    /**
     * Reads everything from the object under "ent". If "ent" or its "items" array is absent, the
     * result is an empty snapshot, because the whiteboard, colors and all-audio flag are read only
     * inside the items branch. Member keys that are missing read as false or 0.
     */
    public static ClassRoomSnapshot parse(JSONObject jsonObject) {
        JSONObject json = jsonObject.optJSONObject("ent");
        ClassRoomSnapshot result = new ClassRoomSnapshot();

        if (json != null) {
            JSONArray members = json.optJSONArray("items");
            if (members != null) {
                int count = members.length();
                for (int i = 0; i < count; ++i) {
                    ClassRoomMember member = new ClassRoomMember();
                    JSONObject jsonMember = members.optJSONObject(i);
                    member.roomId = jsonMember.optLong("roomid");
                    member.uid = jsonMember.optLong("uid");
                    member.showVideo = jsonMember.optBoolean("showvideo");
                    member.videoOn = jsonMember.optBoolean("video");
                    member.closeAudio = jsonMember.optBoolean("closeaudio");
                    member.starCount = jsonMember.optInt("starcn");
                    // closepaintbrush defaults to false and locx/locy to 0 when absent; the
                    // doubles are narrowed to float for the position listener.
                    member.closePaintbrush = jsonMember.optBoolean("closepaintbrush", false);
                    member.locX = (float)jsonMember.optDouble("locx", 0);
                    member.locY = (float)jsonMember.optDouble("locy", 0);
                    // Members are keyed by uid, so when a uid repeats only its last entry is kept.
                    result.members.put(member.uid, member);
                }

                JSONObject jsonWb = json.optJSONObject("whiteboardinfo");
                if (jsonWb != null) {
                    result.whiteboardVersion = jsonWb.optInt("version");
                    result.drawState = jsonWb.optString("drawstate");
                }

                JSONArray userColors = json.optJSONArray("usercolors");
                if (userColors != null && userColors.length() > 0) {
                    for (int i = 0; i < userColors.length(); i++) {
                        JSONObject jsonUserColor = userColors.optJSONObject(i);
                        if (jsonUserColor != null) {
                            long uid = jsonUserColor.optLong("uid");
                            int color = jsonUserColor.optInt("color");
                            // A repeated uid in usercolors likewise keeps the last color.
                            result.userColors.put(uid, color);
                        }
                    }
                }

                result.audioClosed = json.optBoolean("closeaudio");
            }
        }
        return result;
    }

    /**
     * Plain mutable record. parse and the setters below write its fields, and the session reads
     * them directly.
     */
    static class ClassRoomMember {
        public long roomId;
        public long uid;
        public boolean showVideo;
        public boolean videoOn;
        public boolean closeAudio;
        public boolean closePaintbrush;
        public int starCount;
        public float locX;
        public float locY;
    }

    /**
     * Returns the map's live values view in HashMap order, not a copy.
     */
    public Collection<ClassRoomMember> getMembers() {
        return this.members.values();
    }

    public boolean hasMember(long uid) {
        return this.members.get(uid) != null;
    }

    public int getWhiteboardVersion() {
        return this.whiteboardVersion;
    }

    public String getDrawState() {
        return this.drawState;
    }

    public boolean isShowVideo(long uid) {
        ClassRoomMember member = this.members.get(uid);
        return member != null && member.showVideo;
    }

    public boolean isVideoOn(long uid) {
        ClassRoomMember member = this.members.get(uid);
        return member != null && member.videoOn;
    }

    public boolean isAudioClosed(long uid) {
        ClassRoomMember member = this.members.get(uid);
        return member != null && member.closeAudio;
    }

    /**
     * An unknown uid is ignored, so local edits only touch members already in the snapshot.
     */
    public void setAudioClosed(long uid, boolean closed) {
        ClassRoomMember member = this.members.get(uid);
        if (member != null) {
            member.closeAudio = closed;
        }
    }

    /**
     * Returns a fixed default color when uid has no entry.
     */
    public int getUserColor(long uid) {

        if (this.userColors.containsKey(uid)){
            return this.userColors.get(uid);
        }

        return 0xB6FF;
    }

    /**
     * Returns the map itself, so changes made by callers alter this snapshot.
     */
    public HashMap<Long, Integer> getUserColorMap() {
        return this.userColors;
    }

    public boolean isAllAudioClosed() {
        return this.audioClosed;
    }

    /**
     * Sets the room-wide flag, and sets every member's audio flag to the same value except for
     * exceptUid. E.g. with members 1, 2, 3 and exceptUid 1, only 2 and 3 change.
     */
    public void setAllAudioClosed(boolean closed, long exceptUid) {
        this.audioClosed = closed;

        Set<Long> keys = this.members.keySet();
        for (Long uid : keys) {
            if (uid != exceptUid) {
                this.members.get(uid).closeAudio = closed;
            }
        }
    }

    public void setPaintbrushClosed(long uid, boolean closed) {
        ClassRoomMember member = this.members.get(uid);
        if (member != null) {
            member.closePaintbrush = closed;
        }
    }

    public boolean isPaintbrushClosed(long uid) {
        ClassRoomMember member = this.members.get(uid);
        return member != null && member.closePaintbrush;
    }
}
