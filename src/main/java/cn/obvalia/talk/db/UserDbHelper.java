package cn.obvalia.talk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One SQLite file per user, "user_<id>.db". It holds the stored chat messages (one table per chat
 * type, named by ChatType.getTableName), the chat list rows and the note drafts. Only the helper of
 * the last requested user stays open; asking for another user closes it and opens that user's.
 */
public class UserDbHelper extends SQLiteOpenHelper {

    private static final int kVersion = 1;

    static final String kTableChatInfo = "chat_info";
    static final String kTableNoteDraft = "note_draft";

    /**
     * Every table name ChatType.getTableName can return, the fallback "invalid_chat_msg"
     * included.
     */
    private static final String[] kMessageTables = {"single_chat_msg", "group_chat_msg", "invalid_chat_msg"};

    private static UserDbHelper current;

    private final long userId;

    private UserDbHelper(Context context, long userId) {
        super(context, "user_" + userId + ".db", null, kVersion);
        this.userId = userId;
    }

    public static synchronized SQLiteDatabase getDatabase(Context context, long userId) {
        if (current == null || current.userId != userId) {
            if (current != null) {
                current.close();
            }
            current = new UserDbHelper(context.getApplicationContext(), userId);
        }
        return current.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : kMessageTables) {
            // msg_id is the local row id; sid is the server's message id, 0 until the send succeeds.
            db.execSQL("CREATE TABLE " + table + " (msg_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "sid INTEGER NOT NULL DEFAULT 0, chat_id INTEGER NOT NULL, "
                    + "create_time INTEGER NOT NULL, data TEXT NOT NULL)");
            db.execSQL("CREATE INDEX " + table + "_chat ON " + table + " (chat_id, create_time)");
            db.execSQL("CREATE INDEX " + table + "_sid ON " + table + " (sid)");
        }
        db.execSQL("CREATE TABLE " + kTableChatInfo + " (chat_id INTEGER NOT NULL, "
                + "chat_type INTEGER NOT NULL, sort_time INTEGER NOT NULL, data TEXT NOT NULL, "
                + "PRIMARY KEY (chat_id, chat_type))");
        // lid is the id the caller gives the draft (a chat id, or the creation second).
        db.execSQL("CREATE TABLE " + kTableNoteDraft + " (lid INTEGER PRIMARY KEY, title TEXT, "
                + "text TEXT, ct INTEGER NOT NULL, ut INTEGER NOT NULL, pictures TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
