/*
 * Pages through live rooms from the server, cached under the title given to the constructor. A
 * request either searches by a non-empty key or filters by owner, limit and category. Each
 * response's user section fills a teacher map keyed by id, and each room parsed from it gets the
 * matching teacher. Rooms whose live id is already listed are dropped as duplicates.
 */
package cn.obvalia.talk.broadcast;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.net.JsonCache;

public class RoomInfoList extends JsonCache<RoomInfo> {

    public RoomInfoList(String title) {
        // A limit of 0 means no limit parameter is sent.
        this(title, 0);
    }

    public RoomInfoList(String title, int limit) {
        this.title = title;
        this.limit = limit;
    }

    @Override
    protected RoomInfo parseItem(JSONObject js) {
        return createItem(js);
    }

    public void setOwner(long owner) {
        this.owner = owner;
    }

    protected boolean containsRoom(RoomInfo room) {
        for (RoomInfo r : items) {
            if (room.getLid() == r.getLid()) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected boolean isDuplicate(RoomInfo o) {
        return containsRoom(o);
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setKey(String key) {
        // An empty key clears the list and notifies observers without a request; any other key
        // triggers a refresh with that key.
        if (TextUtils.isEmpty(key)) {
            this.key = null;
            items.clear();
            notifyObservers();
        } else {
            this.key = key;
            refresh();
        }
    }

    @Override
    protected void putOffset(JSONObject js) {
        try {
            super.putOffset(js);

            // Key search and filters exclude each other: with a key set, owner, limit and category
            // are not sent. Category is sent whenever it is non-negative, so the default 0 is
            // always included.
            if (TextUtils.isEmpty(key)) {
                if (owner != 0) {
                    js.put("owner", owner);
                }

                if (limit > 0) {
                    js.put("limit", limit);
                }

                if (category >= 0) {
                    js.put("category", category);
                }
            } else {
                js.put("key", key);
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void parseExt(JSONObject js) {
        JSONArray users = js.optJSONArray("users");
        if (users != null && users.length() > 0) {
            for (int i = 0, c = users.length(); i < c; ++i) {
                final TeacherInfo teacher = new TeacherInfo().parse(users.optJSONObject(i));
                // The map is never cleared, so teachers pile up across pages and reloads, and a
                // later entry replaces an earlier one with the same id.
                teachers.put(teacher.getId(), teacher);
            }
        }
    }

    protected RoomInfo createItem(JSONObject js) {
        RoomInfo room = new RoomInfo().parse(js);
        // Gets null when the room's owner was not in any user section seen so far.
        room.setTeacher(teachers.get(room.getUid()));
        return room;
    }

    public void reload(JSONObject js) {
        // Drops the current rooms before parsing, so the given response replaces the list while
        // known teachers stay.
        items.clear();
        parseResponse(js);
    }

    @Override
    protected String getKey() {
        return title;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private long owner;
    private String title;
    private String key;

    private int category;
    private int limit;

    private HashMap<Long, TeacherInfo> teachers = new HashMap<Long, TeacherInfo>();

}
