package cn.obvalia.talk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.util.Logger;
import cn.obvalia.talk.core.ServiceLocator;

/**
 * Stored chat messages of the current user. The table is chosen by the caller (a chat type's
 * table name); each row keeps the message JSON with its local row id, server id, chat id and
 * create time.
 */
public class ChatMsgDao {

    /**
     * One stored message: msgId is the row's local id (the one replaceMsg and deleteMsg take), data
     * the message JSON.
     */
    public static class MsgEntry {
        public final long msgId;
        public final JSONObject data;

        MsgEntry(long msgId, JSONObject data) {
            this.msgId = msgId;
            this.data = data;
        }
    }

    /**
     * Entries newest first. lastTime is the create time of the oldest entry, the cursor for the next
     * page (or the given cursor when the page is empty).
     */
    public static class MsgPage {
        private final ArrayList<MsgEntry> entries;
        private final boolean hasMore;
        private final long lastTime;

        MsgPage(ArrayList<MsgEntry> entries, boolean hasMore, long lastTime) {
            this.entries = entries;
            this.hasMore = hasMore;
            this.lastTime = lastTime;
        }

        public ArrayList<MsgEntry> getEntries() {
            return entries;
        }

        public boolean getHasMore() {
            return hasMore;
        }

        public long getLastTime() {
            return lastTime;
        }
    }

    private static SQLiteDatabase db() {
        return ServiceLocator.getDatabase();
    }

    private static ContentValues values(long msgId, long chatId, long createTime, JSONObject json) {
        ContentValues values = new ContentValues();
        values.put("sid", msgId);
        values.put("chat_id", chatId);
        values.put("create_time", createTime);
        values.put("data", json.toString());
        return values;
    }

    /**
     * Returns the new row id, or -1 when the insert fails.
     */
    public static long insertMsg(String table, long msgId, long chatId, long createTime, JSONObject json) {
        return db().insert(table, null, values(msgId, chatId, createTime, json));
    }

    /**
     * Writes the row under rowId again, inserting it when it was deleted meanwhile.
     */
    public static void replaceMsg(String table, long rowId, long msgId, long chatId, long createTime, JSONObject json) {
        ContentValues values = values(msgId, chatId, createTime, json);
        values.put("msg_id", rowId);
        db().replace(table, null, values);
    }

    /**
     * A table name that is empty (chat types that are never stored) deletes nothing.
     */
    public static void deleteMsg(String table, long rowId) {
        if (TextUtils.isEmpty(table)) {
            return;
        }
        db().delete(table, "msg_id = ?", new String[]{String.valueOf(rowId)});
    }

    /**
     * True when a row with this server message id exists. A server id of 0 (not sent yet) never
     * counts.
     */
    public static boolean hasMsgForSid(String table, long msgId) {
        if (TextUtils.isEmpty(table) || msgId == 0) {
            return false;
        }
        Cursor cursor = db().rawQuery("SELECT 1 FROM " + table + " WHERE sid = ? LIMIT 1",
                new String[]{String.valueOf(msgId)});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Up to count messages of the chat created before cursor (a cursor of 0 starts from the
     * newest), newest first; more when the page would otherwise end inside one create time.
     */
    public static MsgPage queryPageByChatId(String table, long chatId, long cursor, int count) {
        String sql = "SELECT msg_id, create_time, data FROM " + table + " WHERE chat_id = ?"
                + (cursor > 0 ? " AND create_time < ?" : "")
                + " ORDER BY create_time DESC, msg_id DESC";
        String[] args = cursor > 0
                ? new String[]{String.valueOf(chatId), String.valueOf(cursor)}
                : new String[]{String.valueOf(chatId)};

        ArrayList<MsgEntry> entries = new ArrayList<>();
        boolean hasMore = false;
        long lastTime = cursor;
        Cursor c = db().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                // Rows past count finish the last create time's group; the next row of another
                // time only tells that another page exists.
                if (entries.size() >= count && c.getLong(1) != lastTime) {
                    hasMore = true;
                    break;
                }
                try {
                    entries.add(new MsgEntry(c.getLong(0), new JSONObject(c.getString(2))));
                    lastTime = c.getLong(1);
                } catch (JSONException e) {
                    Logger.warn("bad stored message, row " + c.getLong(0) + " of " + table);
                }
            }
        } finally {
            c.close();
        }
        return new MsgPage(entries, hasMore, lastTime);
    }
}
