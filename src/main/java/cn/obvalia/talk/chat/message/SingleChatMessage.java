/*
 * Message list for a one-to-one chat that sends each outgoing message by posting it to
 * /im/sinchat.
 */
package cn.obvalia.talk.chat.message;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.device.ApiClient;

public class SingleChatMessage extends ChatMessages {

    public SingleChatMessage(long chatId) {
        super(chatId, ChatType.kSingleChat);
    }

    @Override
    protected HttpTask createSendTask(ChatMessage message,
                                      HttpTask.HttpTaskCallback callback) {
        JSONObject request = new JSONObject();
        try {
            // The chat id is sent as the recipient "touser"; local id, type value, content and
            // scene follow as in group sends, but with no mention list.
            request.put("touser", message.getChatId());
            request.put("localid", message.getLocalId());
            request.put("mtype", message.getMessageType().getValue());
            request.put("content", message.getContent());
            request.put("scene", message.scene);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ApiClient.post("/im/sinchat", request, callback);
    }
}
