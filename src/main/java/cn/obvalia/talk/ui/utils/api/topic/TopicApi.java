/*
 * Fetches one topic's details from the server. It puts the id into a JSON body, posts it through
 * ApiClient, and passes the outcome to a TopicCallback once the HTTP task finishes.
 */
package cn.obvalia.talk.ui.utils.api.topic;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.model.topic.Topic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 话题相关Api
 */
public class TopicApi {

    /**
     * onTopicLoaded gets the topic parsed from the reply's "topic" object; onLoadFailed carries the
     * server's error message.
     */
    public interface TopicCallback {
        void onTopicLoaded(Topic topic);

        void onLoadFailed(String msg);
    }

    /**
     * 获取话题详情
     *
     * @param topicId  话题ID
     * @param callback 回调
     */
    public static void fetchTopic(long topicId, final TopicCallback callback) {
        JSONObject request = new JSONObject();
        try {
            // The key is a fixed non-null literal and the value a long, so the empty catch is not
            // expected to run.
            request.put("topicid", topicId);
        } catch (JSONException e) {

        }
        ApiClient.post("/topic/gettopic", request, new HttpTask.HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    // The topic sits inside the reply's "ent" object.
                    JSONObject ent = task.response.json.optJSONObject("ent");
                    // A new Topic is always built, so on success the callback never gets null,
                    // even when "ent" or "topic" is absent and parseFromJson receives null.
                    callback.onTopicLoaded(new Topic().parseFromJson(ent == null ? null : ent.optJSONObject("topic")));
                } else {
                    // Any unsuccessful response goes here with the response's own error text.
                    callback.onLoadFailed(task.response.getErrorMessage());
                }
            }
        });
    }
}
