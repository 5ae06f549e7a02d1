package cn.obvalia.talk.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.util.Logger;
import cn.obvalia.talk.core.ServiceLocator;

/**
 * The chat list rows of the current user. A row is keyed by chat id and chat type (the "type" key
 * of the row JSON, as ChatEntry.toJson writes it) and keeps its sort time.
 */
public class ChatInfoDao {

    /**
     * Inserts the row, or replaces the row of the same chat.
     */
    public static void saveChat(long chatId, long sortTime, JSONObject json) {
        ContentValues values = new ContentValues();
        values.put("chat_id", chatId);
        values.put("chat_type", json.optInt("type"));
        values.put("sort_time", sortTime);
        values.put("data", json.toString());
        ServiceLocator.getDatabase().replace(UserDbHelper.kTableChatInfo, null, values);
    }

    public static void deleteChat(long chatId, int chatType) {
        ServiceLocator.getDatabase().delete(UserDbHelper.kTableChatInfo, "chat_id = ? AND chat_type = ?",
                new String[]{String.valueOf(chatId), String.valueOf(chatType)});
    }

    /**
     * Every stored row's JSON, latest sort time first.
     */
    public static ArrayList<JSONObject> queryAllChats() {
        ArrayList<JSONObject> chats = new ArrayList<>();
        Cursor cursor = ServiceLocator.getDatabase().query(UserDbHelper.kTableChatInfo,
                new String[]{"data"}, null, null, null, null, "sort_time DESC");
        try {
            while (cursor.moveToNext()) {
                try {
                    chats.add(new JSONObject(cursor.getString(0)));
                } catch (JSONException e) {
                    Logger.warn("bad stored chat info: " + e.getMessage());
                }
            }
        } finally {
            cursor.close();
        }
        return chats;
    }
}
