/*
 * Message list for a group chat that sends each outgoing message by posting it to /im/group/chat.
 * The request carries dialog id, local id, message type value, content and scene. It adds an "at"
 * array of mentioned members only when there are any.
 */
package cn.obvalia.talk.chat.group;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.chat.message.ChatMessages;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.device.ApiClient;

public class GroupChatMessage extends ChatMessages {

    public GroupChatMessage(long chatId) {
        // Defaults the chat type to kGroupChat; the two-argument form lets a caller pick another
        // type.
        this(chatId, ChatType.kGroupChat);
    }

    public GroupChatMessage(long chatId, ChatType type) {
        super(chatId, type);
    }

    @Override
    protected HttpTask createSendTask(ChatMessage message,
                                      HttpTask.HttpTaskCallback callback) {
        JSONObject request = new JSONObject();
        try {
            request.put("dialogid", message.getChatId());
            request.put("localid", message.getLocalId());
            request.put("mtype", message.getMessageType().getValue());
            request.put("content", message.getContent());
            request.put("scene", message.scene);

            // An empty map leaves "at" out of the request entirely rather than sending an empty
            // array.
            HashMap<Long, GroupMember> atUsers = message.getAtUsers();
            if (atUsers.size() > 0) {
                JSONArray members = new JSONArray();
                for (GroupMember member : atUsers.values()) {
                    members.put(member.toJson());
                }
                request.put("at", members);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ApiClient.post("/im/group/chat", request, callback);
    }
}
