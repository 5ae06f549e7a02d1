/*
 * Loads the reply list for one program and keeps the first page in a per-program file, so a newly
 * constructed request already holds the last saved page. Each later first-page response overwrites
 * that file. parseExt collects the response's users into a map by id, and parseComment uses that
 * map to attach sender and receiver. The local add and remove calls edit the item list directly
 * and then notify observers.
 */
package cn.obvalia.talk.program;

import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.comment.Comment;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramCommentListRequest extends JsonCache {
    private long programId;
    private HashMap<Long, GroupMember> users = new HashMap<Long, GroupMember>();

    public ProgramCommentListRequest(long programId) {
        this.programId = programId;
        // programId must be assigned before this call, because the cache file name is built from
        // it.
        loadCache();
    }

    /**
     * A null object deletes the file instead of writing it.
     */
    private void saveCache(JSONObject jsonObject) {
        if (null == jsonObject) {
            File file = new File(getCacheFileName());
            file.delete();
        } else {
            // GBK is used for both writing and reading; changing one without the other breaks
            // reading the file back.
            FileUtils.writeJsonObject(jsonObject, new File(getCacheFileName()), "GBK");
        }
    }

    private void loadCache() {
        JSONObject jsonObject = FileUtils.readJsonObject(new File(getCacheFileName()), "GBK");
        if (null != jsonObject) {
            // Calls the parent's parser rather than the override, so loading the cache does not
            // write the same data back to the file.
            super.parseResponse(jsonObject);
        }
    }

    private String getCacheFileName() {
        // The id is appended with no separator, e.g. id 42 gives "program_CommentList42.dat" right
        // after the cache dir string.
        return ServiceLocator.getAccountStore().getCacheDir() +
                "program_CommentList" + programId + ".dat";
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseComment(jsonObject);
    }

    public void addLoadListener(Comment comment) {
        // Inserting at index 0 puts a newly added comment first.
        items.add(0, comment);
        notifyObservers();
    }

    public void removeLoadListener(Comment comment) {
        items.remove(comment);
        notifyObservers();
    }

    @Override
    protected void putOffset(JSONObject jsonObject) throws JSONException {
        super.putOffset(jsonObject);
        try {
            jsonObject.put("lid", programId);
        } catch (JSONException exception) {
            throw rethrow(exception);
        }
    }

    @Override
    protected void parseResponse(JSONObject jsonObject) {
        // Only first-page responses are written to the cache file.
        super.parseResponse(jsonObject);
        if (!isAppending()) {
           saveCache(jsonObject);
        }
    }

    @Override
    protected void parseExt(JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("users");
        if (null != jsonArray && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                GroupMember member = new GroupMember().fromJson(jsonArray.optJSONObject(i));
                // Entries build up across pages, and a repeated id replaces the earlier member.
                users.put(member.getId(), member);
            }
        }
    }

    protected Comment parseComment(JSONObject jsonObject) {
        Comment comment = new Comment().parse(jsonObject);
        // A replied-to id or sender id that is missing from the users map leaves that side null.
        comment.setReceiver(users.get(comment.getReplied()));
        comment.setSender(users.get(comment.getUserId()));
        return comment;
    }

    @Override
    protected String getKey() {
        return "/ugc/prog/reply/get";
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
