/*
 * Abstract account API with the listener interfaces callers register for login, logout, avatar and
 * user changes. Its implementation, AccountManagerImpl, is created lazily by getInstance into the
 * static instance field, which AccountManagerImpl.getInstance also returns, so the
 * environment-taking getInstance here must run first.
 */
package cn.cydevex.account;

import cn.cydevex.data.bitmap.BitmapTask;

import org.json.JSONObject;

public abstract class AccountManager {

    protected static AccountManagerImpl instance;

    public interface OnLoginListener {
        void onLogin();
    }

    /**
     * Only the first call uses its environment; every later call returns that same object and
     * ignores the argument.
     */
    public static AccountManager getInstance(AccountEnvironment environment) {
        if (instance == null) {
            instance = new AccountManagerImpl(environment);
        }
        return instance;
    }

    public interface OnLogoutListener {
        void onLogout();
    }

    public interface OnAvatarChangeListener {
        void onAvatarChanged();
    }

    public interface OnUserChangeListener {
        void onUserChanged();
    }

    public abstract RequestApi getRequestManager();

    public abstract void addLogoutListener(OnLogoutListener listener);

    public abstract void removeLogoutListener(OnLogoutListener listener);

    public abstract void addAvatarChangeListener(OnAvatarChangeListener listener);

    public abstract void removeAvatarChangeListener(OnAvatarChangeListener listener);

    public abstract void addUserChangeListener(OnUserChangeListener listener);

    public abstract void addLoginListener(OnLoginListener listener);

    /**
     * In the implementation, login registers a guest when no user id is stored and
     * re-authenticates otherwise.
     */
    public abstract void login(NonceAuthTask.AuthCallback callback);

    public abstract void onLoginIdentifyReceived(JSONObject data);

    public abstract boolean verifySignature(String sign, String nonce, String token);

    public abstract boolean hasAvatar();

    public abstract BitmapTask createImageCache();

    public abstract boolean isGuest();

    public abstract long getUserId();

    public abstract String getToken();

    public abstract String getUserName();

    public abstract String getEnglishName();

    public abstract int getGender();

    public abstract String getAvatarUrl();

    public abstract String getSign();

    public abstract String getSignOrDefault();

    public abstract String getAudioUrl();

    public abstract int getAudioDuration();

    public abstract String getPhone();

    public abstract String getPassword();

    public abstract int getGov();

    public abstract String getLogoutMessage();

    /**
     * isLoginExpired and getLogoutMessage report the last logout until clearLogoutState resets
     * them.
     */
    public abstract boolean isLoginExpired();

    public abstract void logoutNow();

    public abstract void clearLogoutState();

}
