/*
 * Loads a list of comments for one comment type and business id, adding both to each request body.
 * It resolves each comment's sender and receiver from the users listed in the response's ext
 * section.
 */
package cn.obvalia.talk.comment;

import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.net.JsonCache;

import java.util.HashMap;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListRequest extends JsonCache<Comment> {
    private int commentType;//见CommentType枚举
    private long bussId;

    public CommentListRequest(Comment.CommentType commentType, long bussId) {
        this.commentType = commentType.getValue();
        this.bussId = bussId;
    }

    /**
     * Holds users from every parseExt call, keyed by id; a repeated id is overwritten by the later
     * entry.
     */
    private HashMap<Long, GroupMember> userMap = new HashMap<>();

    @Override
    protected Comment parseItem(JSONObject jsonObject) {
        return buildComment(jsonObject);
    }

    /**
     * Inserts at index 0 so the new comment comes first, then notifies observers.
     */
    public void addComment(Comment comment) {
        items.add(0, comment);
        notifyObservers();
    }

    /**
     * Comment does not override equals, so only the same object instance is removed.
     */
    public void removeComment(Comment comment) {
        items.remove(comment);
        notifyObservers();
    }

    @Override
    @SneakyThrows
    protected void putOffset(JSONObject jsonObject) {
        super.putOffset(jsonObject);
        jsonObject.put("commenttype", commentType);
        jsonObject.put("bussid", bussId);
    }

    @Override
    protected void parseExt(JSONObject ext) {
        JSONArray array = ext.optJSONArray("users");
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                GroupMember user = new GroupMember().fromJson(array.optJSONObject(i));
                userMap.put(user.getId(), user);
            }
        }
    }

    /**
     * Lookups only find users already stored by parseExt; an id not in userMap leaves that member
     * null.
     */
    protected Comment buildComment(JSONObject commentJson) {
        Comment comment = new Comment().parse(commentJson);
        comment.setReceiver(userMap.get(comment.getReplied()));
        comment.setSender(userMap.get(comment.getUserId()));
        return comment;
    }

    @Override
    protected String getKey() {
        return "/ugc/generalcomment/comment/list";
    }
}
