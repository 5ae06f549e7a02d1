/*
 * Keeps a cached list of Podcast items parsed from JSON, plus two lookups keyed by user id that
 * are built from the response's ext block: one for members and one for description strings. Each
 * parsed item gets its member attached from the user lookup, so a user is only attached when
 * parseExt has filled the map before the item is parsed. The edit methods change the inherited
 * item list in place and then notify observers.
 */
package cn.obvalia.talk.feed;

import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractEntityList extends JsonCache {

    /**
     * Filled by parseExt and never cleared here, so members from earlier responses stay, and a
     * later entry with the same id replaces the earlier one.
     */
    private HashMap<Long, GroupMember> userMap = new HashMap<>();
    private HashMap<Long, String> descMap = new HashMap<>();

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseMoment(jsonObject);
    }

    /**
     * Removes only the first item with a matching id, and observers are notified even when nothing
     * matched.
     */
    public void removeItemById(long id) {
        for (Podcast p : (java.util.List<Podcast>) items) {
            if (p.getPodcastId() == id) {
                items.remove(p);
                break;
            }
        }
        notifyObservers();
    }

    public void addItem(Podcast podcast) {
        if (podcast != null) {
            items.add(0, podcast);
            notifyObservers();
        }
    }

    public String getDesc(long userId) {
        return descMap.get(userId);
    }

    /**
     * Replaces every item whose id matches, keeping each one at its position.
     */
    public void updateItem(Podcast podcast) {
        for (int i = 0; i < items.size(); i++) {
            Podcast p = (Podcast) items.get(i);
            if (podcast.getPodcastId() == p.getPodcastId()) {
                items.remove(i);
                items.add(i, podcast);
            }
        }
        notifyObservers();
    }

    @Override
    protected void parseExt(JSONObject extObj) {
        JSONArray usersArray = extObj.optJSONArray("users");
        if (usersArray != null && usersArray.length() > 0) {

            for (int i = 0; i < usersArray.length(); i++) {
                final GroupMember member = new GroupMember().fromJson(usersArray.optJSONObject(i));
                userMap.put(member.getId(), member);
            }
        }

        JSONArray descsArray = extObj.optJSONArray("userdescs");
        if (descsArray != null && descsArray.length() > 0) {

            for (int i = 0; i < descsArray.length(); i++) {
                final JSONObject jsonObject = descsArray.optJSONObject(i);
                if (jsonObject != null) {
                    // A missing uid reads as 0 and a missing desc as an empty string.
                    descMap.put(jsonObject.optLong("uid"), jsonObject.optString("desc"));
                }
            }
        }
    }

    protected Podcast parseMoment(JSONObject entObj) {
        Podcast moment = new Podcast().fromJson(entObj);
        moment.setUser(userMap.get(moment.getUserId()));
        return moment;
    }
}
