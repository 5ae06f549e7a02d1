/*
 * Tracks in memory which user ids the current account follows and sends follow and unfollow
 * requests. A successful request updates the local set, which notifies the registered listeners of
 * the new state, and only then is the caller's callback invoked. The set is emptied whenever the
 * account's avatar-change event fires, so it holds only ids marked since then.
 */
package cn.obvalia.talk.teacher;

import cn.cydevex.account.AccountManager;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowManager implements AccountManager.OnAvatarChangeListener {
    /**
     * Registers with the HTTP client at construction, so avatar changes reach this instance for
     * its whole lifetime.
     */
    public FollowManager() {
        ServiceLocator.getHttpClient().addAvatarChangeListener(this);
    }

    public interface FollowListener {
        void onFollowChanged(long followedId, boolean fans);
    }

    private ArrayList<FollowListener> listeners = new ArrayList<>();

    /**
     * Starts empty and holds only ids marked through markFollowed, including those from successful
     * follow requests.
     */
    private HashSet<Long> followedIds = new HashSet<>(1);

    /**
     * Listeners receive the state after the change: true after a mark, false after an unmark.
     */
    private void notifyListeners(long followedId) {
        for (FollowListener listener : listeners) {
            listener.onFollowChanged(followedId, isFollowed(followedId));
        }
    }

    @Override
    public void onAvatarChanged() {
        followedIds.clear();
    }

    public interface FollowCallback {
        void onFollowSuccess(long followedId, boolean fans);

        void onFollowFailed(long followedId, boolean fans, String err);
    }

    public void followUser(final long followedId, final FollowCallback callback) {
        sendFollowRequest(true, followedId, callback);
    }

    /**
     * The callback's second argument is the follow flag, true for a follow and false for an
     * unfollow. A failed post reports the server's error message; a JSON build failure reports a
     * fixed message and sends nothing.
     */
    public void sendFollowRequest(final boolean follow, final long followedId, final FollowCallback
            callback) {
        String url;
        if (follow) {
            url = "/ugc/live/follow";
        } else {
            url = "/ugc/live/unfollow";
        }

        try {
            JSONObject object = new JSONObject();
            object.put("followed", followedId);
            ApiClient.post(url, object, new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.response.success) {
                        if (follow) {
                            markFollowed(followedId);
                        } else {
                            unmarkFollowed(followedId);
                        }

                        if (null != callback) {
                            callback.onFollowSuccess(followedId, follow);
                        }
                    } else {
                        if (null != callback) {
                            callback.onFollowFailed(followedId, follow, task.response
                                    .getErrorMessage());
                        }
                    }
                }
            });
        } catch (JSONException e) {
            Logger.error(e.getMessage());
            if (null != callback) {
                callback.onFollowFailed(followedId, follow, "Json Exeption");
            }
        }
    }

    public boolean isFollowed(long id) {
        return followedIds.contains(id);
    }

    /**
     * Marking an id already present does nothing and sends no notification, so repeated successes
     * notify once.
     */
    public void markFollowed(long id) {
        if (!isFollowed(id)) {
            followedIds.add(id);
            notifyListeners(id);
        }
    }

    /**
     * Likewise a no-op for ids not present.
     */
    public void unmarkFollowed(long id) {
        if (isFollowed(id)) {
            followedIds.remove(id);
            notifyListeners(id);
        }
    }
}
