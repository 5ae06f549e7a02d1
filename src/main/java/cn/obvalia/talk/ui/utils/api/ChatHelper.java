/*
 * Tells the server that a single chat with the peer's chat id was opened. Chat entries of any
 * other type post nothing.
 */
package cn.obvalia.talk.ui.utils.api;

import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.chat.message.ChatEntry;
import cn.obvalia.talk.chat.message.ChatType;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatHelper {

    /**
     * 单聊时通知服务端打开了与对方的单聊
     */
    public static void openSingleChat(ChatEntry entry) {
        if (entry.getChatType() == ChatType.kSingleChat) {
            JSONObject input = new JSONObject();
            try {
                input.put("touid", entry.getChatId());
            } catch (JSONException ignored) {
            }

            // A null callback means the result of this request is never observed.
            ApiClient.post("/im/opensinglechat", input, null);
        }
    }
}
