/*
 * Keeps an observable list of the notes of one owner, built on JsonCache. Each request carries the
 * owner id, and the users in every response's ext part fill an id-to-member map. Each note item is
 * parsed into a NoteInfo, and its author is attached from that map. Local edits insert, replace or
 * remove notes by their lid and then notify observers.
 */
package cn.obvalia.talk.note;

import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 笔记列表
 */
public class NoteList extends JsonCache {
    private HashMap<Long, GroupMember> users = new HashMap<>();
    /**
     * The no-argument constructor sets this to the logged-in user's id taken from the HTTP client.
     */
    private long owner;

    public NoteList() {
        this(ServiceLocator.getHttpClient().getUserId());
    }

    public NoteList(long owner) {
        this.owner = owner;
    }

    @Override
    protected Object parseItem(JSONObject json) {
        return parseNote(json);
    }

    public void setOwner(long value) {
        this.owner = value;
    }

    public void removeNote(NoteInfo note) {
        // Removes only the first note with a matching lid. Leaving the loop right after the
        // removal keeps the for-each iterator from advancing over the changed list.
        for (NoteInfo noteInfo : (java.util.List<NoteInfo>) this.items) {
            if (noteInfo.getLid() == note.getLid()) {
                this.items.remove(noteInfo);
                break;
            }
        }

        notifyObservers();
    }

    public void addNote(NoteInfo note) {
        this.items.add(0, note);
        notifyObservers();
    }

    @Override
    protected void putOffset(JSONObject json) {
        try {
            super.putOffset(json);
            json.put("owner", this.owner);
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    public void replaceNote(NoteInfo noteInfo) {
        // Every note with the same lid is swapped in place, so positions are kept; observers are
        // notified even when nothing matched.
        for (int i = 0; i < this.items.size(); i++) {
            NoteInfo info = (NoteInfo) this.items.get(i);
            if (noteInfo.getLid() == info.getLid()) {
                this.items.remove(i);
                this.items.add(i, noteInfo);
            }
        }
        notifyObservers();
    }

    @Override
    protected void parseExt(JSONObject ext) {
        JSONArray userJson = ext.optJSONArray("users");
        if (null != userJson && userJson.length() > 0) {
            for (int i = 0; i < userJson.length(); ++i) {
                GroupMember user = new GroupMember().fromJson(userJson.optJSONObject(i));
                this.users.put(user.getId(), user);
            }
        }
    }

    protected NoteInfo parseNote(JSONObject json) {
        NoteInfo result = new NoteInfo().parse(json);
        // The author is null when the uid was not in any users list parsed so far.
        result.setUser(users.get(result.getUid()));
        return result;
    }

    @Override
    protected String getKey() {
        return "/ugc/note/get";
    }

    // 不声明受检异常而原样重新抛出
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }

}
