package cn.obvalia.talk.comment;

import android.os.Handler;

import cn.cydevex.account.AccountManager;
import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.chat.message.ChatMessage;
import cn.obvalia.talk.chat.message.ChatType;
import cn.obvalia.talk.chat.message.IdCallback;
import cn.obvalia.talk.chat.message.MessageType;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论(消息管理)
 */

public class CommentMessageManager implements AccountManager.OnAvatarChangeListener {

    /**
     * Process-wide holder of comment messages, newest first, persisted per user as a GBK-encoded
     * file.
     */
    private static CommentMessageManager instance;
    private static final Object lock = new Object();
    private final CopyOnWriteArrayList<IdCallback> listeners = new CopyOnWriteArrayList<>();

    private ArrayList<ChatMessage> messages;
    private Handler handler;
    private boolean saving;
    private int unreadCount;

    private CommentMessageManager() {
        messages = new ArrayList<>();
        handler = new Handler();
        unreadCount = 0;
        ServiceLocator.getHttpClient().addAvatarChangeListener(this);
        loadFromFile();
    }

    /**
     * Creation is guarded by lock. The constructor reads the file on the caller's thread, and its
     * Handler binds to that thread's Looper.
     */
    public static CommentMessageManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new CommentMessageManager();
            }
        }
        return instance;
    }

    /**
     * unreadCount is restored only when the "messages" array is present.
     */
    private void loadFromFile() {
        messages.clear();
        JSONObject jsonMessages = FileUtils.readJsonObject(new File(getFilePath()), "GBK");
        if (jsonMessages != null) {
            JSONArray jsonMessageArray = jsonMessages.optJSONArray("messages");
            if (jsonMessageArray != null) {
                for (int i = 0; i < jsonMessageArray.length(); i++) {
                    JSONObject jsonMessage = jsonMessageArray.optJSONObject(i);
                    if (jsonMessage != null) {
                        ChatMessage message = new ChatMessage(ChatType.kComment).fromJson(jsonMessage);
                        messages.add(message);
                    }
                }
                unreadCount = jsonMessages.optInt("unread_count");
            }
        }
    }


    /**
     * The path includes the current user id, so each account keeps its own file.
     */
    private String getFilePath() {
        return ServiceLocator.getAccountStore().getDataDir() + "PodcastCommentMessageManager" + ServiceLocator.getHttpClient().getUserId() + ".dat";
    }

    private void saveToFile() {
        JSONObject jsonMessages = new JSONObject();
        JSONArray jsonMessageArray = new JSONArray();
        try {
            // At most the 200 newest messages are written, so older ones are gone after the next
            // load.
            for (int i = 0; i < messages.size() && i < 200; ++i) {
                jsonMessageArray.put(messages.get(i).toJson());
            }
            jsonMessages.put("messages", jsonMessageArray);
            jsonMessages.put("unread_count", unreadCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FileUtils.writeJsonObject(jsonMessages, new File(getFilePath()), "GBK");
    }

    /**
     * Coalesces saves: any number of changes before the posted task runs produce one write and one
     * notification. The flag is cleared only after listeners are notified.
     */
    private void scheduleSave() {
        if (!saving) {
            saving = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    saveToFile();
                    notifyListeners();
                    saving = false;
                }
            });
        }
    }

    private void notifyListeners() {
        // Listeners receive a timestamp, not a message id.
        long time = System.currentTimeMillis();
        for (IdCallback listener : listeners) {
            listener.onResult(time);
        }
    }

    @Override
    public void onAvatarChanged() {
        // Rereads the file from the path for the current user.
        loadFromFile();
    }

    public void saveMessage(ChatMessage message) {
        message.setReadVoice();
        scheduleSave();
    }

    public void addListener(IdCallback listener) {
        listeners.add(listener);
    }

    /**
     * A general-comment message is rejected with false and not stored when its content is not JSON
     * or its commenttype is unknown. Other message types are always stored at the front.
     */
    public boolean addMessage(ChatMessage message, boolean bumpUnreadCount) {
        if (message.getMessageType() == MessageType.kGeneralComment) {
            try {
                JSONObject json = new JSONObject(message.getContent());
                if (Comment.CommentType.fromValue(json.optInt("commenttype"))
                        == Comment.CommentType.kUnKnown) {
                    return false;
                }
            } catch (JSONException e) {
                return false;
            }
        }
        messages.add(0, message);
        if (bumpUnreadCount) {
            unreadCount += 1;
        }
        scheduleSave();
        return true;
    }

    public void removeListener(IdCallback listener) {
        listeners.remove(listener);
    }

    public ArrayList<ChatMessage> getMessages() {
        return messages == null ? new ArrayList<ChatMessage>() : messages;
    }

    public ChatMessage getLatestMessage() {
        return messages != null && messages.size() != 0 ? messages.get(0) : null;
    }

    public void clearMessages() {
        messages.clear();
        scheduleSave();
    }

    public void markAllRead () {
        for (ChatMessage cm : getMessages()) {
            cm.setReadVoice();
        }
        scheduleSave();
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * Writes at once instead of scheduling, and does not notify listeners.
     */
    public void resetUnreadCount() {
        unreadCount = 0;
        saveToFile();
    }
}
