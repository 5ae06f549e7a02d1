/*
 * Requests the comments received by the user whose id is passed to the constructor, and parses
 * each item into a Comment. A kid is added to the request only after setKid has been called, and a
 * limit only when it is positive.
 */
package cn.obvalia.talk.chat;

import cn.obvalia.talk.net.JsonCache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收到的评论列表请求。
 */
public class ReceivedCommentRequest extends JsonCache {

    /**
     * The constructor argument is stored as userId, not kid; kid stays unset until setKid.
     */
    public ReceivedCommentRequest(long kid) {
        userId = kid;
        hasKid = false;
        limit = 0;
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseComment(jsonObject);
    }
    private final long userId;
    private long kid;
    private boolean hasKid;
    private int limit = 0;

    /**
     * hasKid becomes true on the first call and never goes back to false, so every later request
     * carries the kid.
     */
    public void setKid(long kid) {
        synchronized (this) {
            hasKid = true;
            this.kid = kid;
        }
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * A JSONException is swallowed, and the request keeps whatever fields were already put.
     */
    @Override
    protected void fillRequest(JSONObject params) {
        super.fillRequest(params);
        try {
            params.put("user_id", userId);
            if (hasKid) {
                params.put("kid", kid);
            }
            if (limit > 0) {
                params.put("limit", limit);
            }
        } catch (JSONException ex) {
        }
    }

    protected Comment parseComment(JSONObject jsonObject) {
        return new Comment().parse(jsonObject);
    }

    @Override
    protected String getKey() {
        return "/comment/getotherrecvcomments";
    }


}
