/*
 * Keeps the reply list for one live post as a JsonCache, with the live id added to each request as
 * "lid". The first page of each response is written to a per-live GBK file, and the constructor
 * reads it back so cached replies show before any fetch. A "users" array in a response fills an
 * id-to-member map, and each parsed reply takes its sender and receiver from that map.
 * addLoadListener and removeLoadListener change the item list directly and then notify observers.
 */
package cn.obvalia.talk.feed;

import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.comment.Comment;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentReplyList extends JsonCache {
    private HashMap<Long, GroupMember> usersById = new HashMap<>();
    private long liveId;

    public CommentReplyList(long liveId) {
        this.liveId = liveId;
        // Must run after liveId is assigned, since the cache file name is built from it.
        loadCache();
    }

    private void saveCache(JSONObject jsonObject) {
        if (jsonObject == null) {
            File file = new File(getCacheFile());
            file.delete();
        } else {
            FileUtils.writeJsonObject(jsonObject, new File(getCacheFile()), "GBK");
        }
    }

    private void loadCache() {
        JSONObject jsonObject = FileUtils.readJsonObject(new File(getCacheFile()), "GBK");
        if (jsonObject != null) {
            // Calls the base parser directly, so reading the cache skips the override below and
            // does not write the same file back.
            super.parseResponse(jsonObject);
        }
    }

    private String getCacheFile() {
        return ServiceLocator.getAccountStore().getCacheDir() + "CommentList" + liveId + ".dat";
    }

    @Override
    protected Object parseItem(JSONObject o) {
        return parseReply(o);
    }

    //发表回复成功后将回复插入到列表中
    public void addLoadListener(Comment comment) {
        items.add(0, comment);
        this.notifyObservers();
    }

    //删除评论后更新列表
    public void removeLoadListener(Comment comment) {
        // Removal matches by equals on the comment object; if nothing matches, the list is
        // unchanged but observers are still notified.
        items.remove(comment);

        this.notifyObservers();
    }

    @Override
    protected void putOffset(JSONObject jsonObj) throws JSONException {
        super.putOffset(jsonObj);
        try {
            jsonObj.put("lid", liveId);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void parseResponse(JSONObject jsonObj) {
        super.parseResponse(jsonObj);
        // Only non-appending responses are saved, so the file holds the first page and later pages
        // never overwrite it.
        if (!isAppending()) {
            saveCache(jsonObj);
        }
    }

    @Override
    protected void parseExt(JSONObject jsonObject) {
        JSONArray usersArray = jsonObject.optJSONArray("users");
        if (usersArray != null && usersArray.length() > 0) {
            for (int i = 0; i < usersArray.length(); i++) {
                JSONObject userObj = usersArray.optJSONObject(i);
                GroupMember groupMember = new GroupMember().fromJson(userObj);
                this.usersById.put(groupMember.getId(), groupMember);
            }
        }
    }

    protected Comment parseReply(JSONObject jsonObject) {
        Comment comment = new Comment().parse(jsonObject);

        // The map returns null for ids that no parsed "users" array supplied, and the reply is
        // then left without that member.
        GroupMember receiver = usersById.get(comment.getReplied());
        comment.setReceiver(receiver);

        GroupMember sender = usersById.get(comment.getUserId());
        comment.setSender(sender);

        return comment;
    }

    @Override
    protected String getKey() {
        return "/ugc/live/reply/get";
    }

    // 抛出受检异常而无需声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
