/*
 * Pages a live broadcast's comments from /ugc/livecast/reply/get through JsonCache and sends the
 * live id with each request. A non-appending response is also written as GBK text to a file named
 * per account and per live id. The constructor replays that file through the parent's
 * parseResponse, so the cached comments are present before any request. The users in the ext
 * section are indexed by id and attached as sender and receiver to each built Comment.
 */
package cn.obvalia.talk.broadcast;

import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.comment.Comment;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveCommentList extends JsonCache {
    private long liveId;
    private HashMap<Long, GroupMember> usersById = new HashMap<>();

    public LiveCommentList(long liveId) {
        this.liveId = liveId;
        // liveId must be assigned before load, because getFilePath builds the cache file name from
        // it.
        load();
    }

    /**
     * A null response deletes the cached file instead of writing it.
     */
    private void save(JSONObject response) {
        if (null == response) {
            new File(this.getFilePath()).delete();
        } else {
            FileUtils.writeJsonObject(response, new File(this.getFilePath()), "GBK");
        }
    }

    /**
     * Calls super.parseResponse rather than the override, so replaying the cache does not write
     * the same data back to disk. A missing or unreadable file yields null and nothing is loaded.
     */
    private void load() {
        JSONObject json = FileUtils.readJsonObject(new File(this.getFilePath()), "GBK");
        if (null != json) {
            super.parseResponse(json);
        }
    }

    private String getFilePath() {
        return ServiceLocator.getAccountStore().getDataDir()
                + "live_CommentList" + liveId + ".dat";
    }

    @Override
    protected Object parseItem(JSONObject itemJson) {
        return buildItem(itemJson);
    }


    /**
     * 在列表头部插入一条评论
     */
    public void addLoadListener(Comment newComment) {
        items.add(0, newComment);
        notifyObservers();
    }

    public void removeLoadListener(Comment comment) {
        items.remove(comment);
        notifyObservers();
    }

    /**
     * 写入请求偏移量
     *
     * @param json 偏移量
     */
    @Override
    protected void putOffset(JSONObject json) {
        try {
            super.putOffset(json);
            // The live id is added after the parent has filled its own offset fields, on every
            // request.
            json.put("lid", liveId);
        } catch (Throwable e) {
            throw rethrow(e);
        }

    }

    @Override
    protected void parseResponse(JSONObject responseJson) {
        super.parseResponse(responseJson);
        // Only non-appending responses are cached, so the file holds the latest such response
        // rather than appended pages.
        if (!isAppending()) {
            this.save(responseJson);
        }
    }

    @Override
    protected void parseExt(JSONObject extJson) {
        JSONArray usersJson = extJson.optJSONArray("users");
        if (null != usersJson && usersJson.length() > 0) {
            for (int i = 0; i < usersJson.length(); i++) {
                GroupMember user = new GroupMember()
                        .fromJson(usersJson.optJSONObject(i));
                // Users from every response accumulate here; a repeated id keeps the latest
                // member.
                this.usersById.put(user.getId(), user);
            }
        }
    }

    protected Comment buildItem(JSONObject itemJson) {
        Comment comment = new Comment().parse(itemJson);
        // An id missing from usersById leaves the receiver or sender null.
        comment.setReceiver(usersById.get(comment.getReplied()));
        comment.setSender(usersById.get(comment.getUserId()));
        return comment;
    }

    @Override
    protected String getKey() {
        return "/ugc/livecast/reply/get";
    }

    // Rethrows the original (possibly checked) exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
