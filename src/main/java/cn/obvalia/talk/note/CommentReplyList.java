/*
 * Holds the replies of one note as a cached, observable list built on JsonCache. The constructor
 * restores the last saved response from a per-note file, and later responses are written back to
 * it unless they are being appended. Each request is tagged with the note id, and reply items
 * become Comment objects. The users list in each response's ext part fills a shared id-to-member
 * map, which attaches a sender and a receiver to every reply.
 */
package cn.obvalia.talk.note;

import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.comment.Comment;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 笔记回复列表。
 */
public class CommentReplyList extends JsonCache {
    /**
     * Collects members from every parsed ext part and is never cleared, so ids seen in earlier
     * responses still resolve later.
     */
    private HashMap<Long, GroupMember> users = new HashMap<>();
    private long noteId;

    public CommentReplyList(long noteId) {
        this.noteId = noteId;
        // Runs after noteId is set because the cache path is built from it.
        loadCache();
    }

    private void saveCache(JSONObject json) {
        if (null == json) {
            // A null response deletes the cache file rather than writing an empty one.
            new File(getCachePath()).delete();
        } else {
            FileUtils.writeJsonObject(json, new File(getCachePath()), "GBK");
        }
    }

    private void loadCache() {
        JSONObject json = FileUtils.readJsonObject(new File(getCachePath()), "GBK");
        if (null != json) {
            // Calls the superclass parser directly, so restoring from the file does not pass
            // through the override below and write the same data back.
            super.parseResponse(json);
        }
    }

    private String getCachePath() {
        return ServiceLocator.getAccountStore().getDataDir() + "note_commentList" + noteId + ".dat";
    }

    @Override
    protected Object parseItem(JSONObject json) {
        return parseReply(json);
    }

    public void addReply(Comment comment) {
        // Index 0 puts the new reply at the head of the list.
        this.items.add(0, comment);
        notifyObservers();
    }

    public void removeReply(Comment comment) {
        this.items.remove(comment);
        notifyObservers();
    }

    @Override
    protected void putOffset(JSONObject json) {
        try {
            super.putOffset(json);
            // Runs after the inherited offset fields are put, so the note id is added alongside
            // them under "lid".
            json.put("lid", this.noteId);
        } catch (Throwable ex) {
            // sneakyThrow is declared to return an exception so the call can follow throw, which
            // tells the compiler this branch ends.
            throw sneakyThrow(ex);
        }
    }

    @Override
    protected void parseResponse(JSONObject json) {
        super.parseResponse(json);
        // Only a non-appending response replaces the cache file; appended responses are kept in
        // memory only.
        if (!isAppending()) {
            saveCache(json);
        }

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

    protected Comment parseReply(JSONObject json) {
        Comment result = new Comment().parse(json);
        // The receiver is the member whose id is the replied id, and the sender is the author.
        // Either is null when that id was not in any users list parsed so far.
        result.setReceiver(this.users.get(result.getReplied()));
        result.setSender(this.users.get(result.getUserId()));
        return result;
    }

    @Override
    protected String getKey() {
        return "/ugc/note/reply/get";
    }

    // 不声明受检异常而原样重新抛出
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }
}
