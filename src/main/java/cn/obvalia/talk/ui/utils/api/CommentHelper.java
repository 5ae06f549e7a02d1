/*
 * Adds and deletes replies and general comments by posting JSON to per-content endpoints. The
 * public live, note, livecast and prog methods pick an endpoint path and delegate to the private
 * addReply or deleteReply, which send the item id as lid. The general comment methods post to
 * their own endpoints, keyed by comment type and business id. On success, both add paths rebuild
 * the new Comment from the response's ent.info and attach a sender and receiver looked up in
 * ext.users. Every callback is invoked only when it is non-null.
 */
package cn.obvalia.talk.ui.utils.api;

import android.text.TextUtils;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.comment.Comment;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.net.GroupMember;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentHelper {

    public interface ReplyDeleteCallback {
        void onSuccess();
        void onError(String errMsg);
    }

    /**
     * onReplyAdded receives the Comment parsed from the server response, with sender and receiver
     * already resolved from the returned user list.
     */
    public interface ReplyAddCallback {
       void onError(String errMsg);
       void onReplyAdded(Comment reply);
    }

    public static void deleteLiveReply(final long itemId, final long replyId, final ReplyDeleteCallback callback) {
        deleteReply("/ugc/live/reply/del", itemId, replyId, callback);
    }

    /**
     * Note replies never carry images, so null is passed for them.
     */
    public final static void addNoteReply(final long itemId, Comment repliedTo, String audioUrl, int audioLength, String text, final ReplyAddCallback callback) {
        addReply("/ugc/note/reply", itemId, repliedTo, audioUrl, audioLength, text, null, callback);
    }

    /**
     * Live replies are the only typed replies that pass images through; the array is sent as image
     * when it is non-empty.
     */
    public final static void addLiveReply(final long itemId, Comment repliedTo, String audioUrl, int audioLength, String text, JSONArray images,
                                          final ReplyAddCallback callback) {
        addReply("/ugc/live/reply", itemId, repliedTo, audioUrl, audioLength, text, images, callback);
    }

    /**
     * Deletes comment cid under the given business id, sending the comment type as its numeric
     * value.
     */
    public static void deleteGeneralComment(Comment.CommentType commentType, long bussId, long cid, final ReplyDeleteCallback callback) {
        JSONObject input = new JSONObject();
        try {
            input.put("commenttype", commentType.getValue());
            input.put("bussid", bussId);
            input.put("cid", cid);
        } catch (JSONException ignored) {
        }

        ApiClient.post("/ugc/generalcomment/comment/delete", input, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask this_) {
                if (this_.result.success) {
                    if (null != callback) {
                        callback.onSuccess();
                    }
                } else {
                    if (null != callback) {
                        callback.onError(this_.result.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Builds the same body as addReply, but keyed by commenttype and bussid instead of lid, and
     * without images.
     */
    public static void addGeneralComment(Comment.CommentType commentType, long bussId, Comment repliedTo, String audioUrl, int audioLength, String text, final ReplyAddCallback callback) {
        JSONObject input = new JSONObject();

        try {
            input.put("commenttype", commentType.getValue());
            input.put("bussid", bussId);
            // Without a reply target, replied is posted as 0, so the field is numeric in both
            // cases.
            if (null != repliedTo) {
                input.put("replied", repliedTo.getUserId());
            } else {
                input.put("replied", 0);
            }
            // A non-empty audioUrl makes this an audio comment, and any text is then dropped.
            // Otherwise the text is trimmed, and a null text is sent as an empty string.
            if (TextUtils.isEmpty(audioUrl)) {
                input.put("text", null == text ? "": text.trim());
            } else {
                input.put("audio", audioUrl);
                input.put("audiolen", audioLength);
            }
        } catch (JSONException ignored) {
        }

        ApiClient.post("/ugc/generalcomment/comment/add", input, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask this_) {
                if (this_.result.success) {
                    // Returned users are indexed by id so that sender and receiver can be matched
                    // through getUserId and getReplied. An id missing from the list leaves a null
                    // sender or receiver.
                    HashMap<Long, GroupMember> userInfo = new HashMap<>();
                    JSONArray users = this_.result.json.optJSONObject("ext").optJSONArray("users");
                    for (int i = 0; i < users.length(); ++i) {
                        GroupMember tmp = new GroupMember().fromJson(users.optJSONObject(i));
                        userInfo.put(tmp.getId(), tmp);
                    }

                    Comment reply = new Comment().parse(this_.result.json.optJSONObject("ent").optJSONObject("info"));

                    reply.setSender(userInfo.get(reply.getUserId()));
                    reply.setReceiver(userInfo.get(reply.getReplied()));

                    if (null != callback) {
                        callback.onReplyAdded(reply);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(this_.result.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Shared by the live, note, livecast and prog delete methods; only the endpoint path differs
     * between them.
     */
    private static void deleteReply(String api, final long itemId, final long replyId, final ReplyDeleteCallback callback) {

        JSONObject input = new JSONObject();
        try {
            input.put("lid", itemId);
            input.put("cid", replyId);
        } catch (JSONException ignored) {
        }

        ApiClient.post(api, input, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask this_) {
                if (this_.result.success) {
                    if (null != callback) {
                        callback.onSuccess();
                    }
                } else {
                    if (null != callback) {
                        callback.onError(this_.result.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Shared by the typed add methods. Text and audio are mutually exclusive, as in
     * addGeneralComment, and images are sent only when the array is non-null and non-empty.
     */
    private final static void addReply(String api, final long itemId, Comment repliedTo, String audioUrl, int audioLength, String text, JSONArray images, final ReplyAddCallback callback) {

        JSONObject input = new JSONObject();

        try {
            input.put("lid", itemId);
            if (null != repliedTo) {
                input.put("replied", repliedTo.getUserId());
            } else {
                input.put("replied", 0);
            }
            if (TextUtils.isEmpty(audioUrl)) {
                input.put("text", null == text ? "": text.trim());
            } else {
                input.put("audio", audioUrl);
                input.put("audiolen", audioLength);
            }
            if (null != images && images.length() > 0) {
                input.put("image", images);
            }
        } catch (JSONException ignored) {
        }

        ApiClient.post(api, input, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask this_) {
                if (this_.result.success) {
                    HashMap<Long, GroupMember> userInfo = new HashMap<>();
                    JSONArray users = this_.result.json.optJSONObject("ext").optJSONArray("users");
                    for (int i = 0; i < users.length(); ++i) {
                        GroupMember tmp = new GroupMember().fromJson(users.optJSONObject(i));
                        userInfo.put(tmp.getId(), tmp);
                    }

                    Comment reply = new Comment().parse(this_.result.json.optJSONObject("ent").optJSONObject("info"));

                    reply.setSender(userInfo.get(reply.getUserId()));
                    // The receiver is resolved from the replied id in the parsed comment, so a
                    // reply to no one gets a receiver only if the user list contains that id.
                    reply.setReceiver(userInfo.get(reply.getReplied()));

                    if (null != callback) {
                        callback.onReplyAdded(reply);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(this_.result.getErrorMessage());
                    }
                }
            }
        });
    }

    public static void deleteNoteReply(final long itemId, final long replyId, final ReplyDeleteCallback callback) {
        deleteReply("/ugc/note/reply/del", itemId, replyId, callback);
    }

    /**
     * Livecast replies follow the note pattern and never include images.
     */
    public final static void addLivecastReply(final long itemId, Comment repliedTo, String audioUrl, int audioLength, String text, final ReplyAddCallback callback) {
        addReply("/ugc/livecast/reply", itemId, repliedTo, audioUrl, audioLength, text, null, callback);
    }

    public static void deleteLivecastReply(final long itemId, final long replyId, final ReplyDeleteCallback callback) {
        deleteReply("/ugc/livecast/reply/del", itemId, replyId, callback);
    }

    /**
     * Prog replies likewise never include images.
     */
    public final static void addProgReply(final long itemId, Comment repliedTo, String audioUrl, int audioLength, String text, final ReplyAddCallback callback) {
        addReply("/ugc/prog/reply", itemId, repliedTo, audioUrl, audioLength, text, null, callback);
    }

    public static void deleteProgReply(final long itemId, final long replyId, final ReplyDeleteCallback callback) {
        deleteReply("/ugc/prog/reply/del", itemId, replyId, callback);
    }
}
