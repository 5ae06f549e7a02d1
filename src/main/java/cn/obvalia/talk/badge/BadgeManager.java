/*
 * Relays badge push messages to interested listeners. The single instance registers itself with
 * PushDispatcher for badge messages when it is first created, so nothing is received until
 * getInstance has been called once. onPush keeps only messages whose code matches messageCode and
 * passes their "cn" and "room" values to every registered listener.
 */
package cn.obvalia.talk.badge;

import cn.obvalia.talk.message.PushDispatcher;

import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

public class BadgeManager implements PushDispatcher.PushListener {
    private static BadgeManager instance = null;
    /**
     * A copy-on-write set lets listeners add or remove themselves during notification, since
     * iteration runs over a snapshot.
     */
    private final CopyOnWriteArraySet<BadgeListener> listeners = new CopyOnWriteArraySet<>();
    private static int messageCode = 7001;

    private BadgeManager() {
        PushDispatcher.registerListener(PushDispatcher.PushType.kBadgeMessage, this, this);
    }

    public static BadgeManager getInstance() {
        if (instance == null) {
            instance = new BadgeManager();
        }
        return instance;
    }

    private void notifyListeners(final int badgeCn, final long badgeId) {
        for (final BadgeListener listener : listeners) {
            listener.onBadgeChanged(badgeCn, badgeId);
        }
    }

    public void addListener(BadgeListener listener) {
        // Null listeners are ignored.
        if (null != listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(BadgeListener listener) {
        if (null != listener) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    @Override
    public void onPush(PushDispatcher.PushType type, int code, JSONObject message) {
        if (type == PushDispatcher.PushType.kBadgeMessage) {
            if (code == messageCode) {
                // A missing "cn" or "room" key arrives as 0.
                notifyListeners(message.optInt("cn"), message.optLong("room"));
            }
        }
    }

    public interface BadgeListener {
        void onBadgeChanged(int badgeCn, long badgeId);
    }
}
