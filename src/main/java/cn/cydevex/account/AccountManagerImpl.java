/*
 * Holds the current account in memory, saves it as one JSON string under the "AccountData"
 * preference key, and notifies listeners as it changes. The constructor loads that data and
 * registers on the default EventBus, so auth failures reach onEventMainThread. login picks guest
 * registration when userId is 0 and nonce authentication otherwise, both run by RequestManager.
 * logout resets to a guest, saves, restarts guest registration and posts LoginState.kLoggedOut.
 */
package cn.cydevex.account;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.cydevex.EnumHolder;
import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.net.EventType;
import cn.cydevex.res.ResourceIds;
import cn.cydevex.util.Logger;
import cn.cydevex.util.StringUtils;

import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManagerImpl extends AccountManager {

    /**
     * Copy-on-write sets let a listener add or remove listeners while a notify loop runs, since
     * each loop reads a snapshot.
     */
    private final CopyOnWriteArraySet<OnAvatarChangeListener> infoListeners = new CopyOnWriteArraySet<OnAvatarChangeListener>();
    /**
     * Filled by addLoginListener and called by notifyPreLogout as the first step of logout, while
     * the old account is still readable.
     */
    private final CopyOnWriteArraySet<OnLoginListener> preLogoutListeners = new CopyOnWriteArraySet<OnLoginListener>();
    private final CopyOnWriteArraySet<OnLogoutListener> logoutListeners = new CopyOnWriteArraySet<OnLogoutListener>();
    private final CopyOnWriteArraySet<OnUserChangeListener> userChangeListeners = new CopyOnWriteArraySet<OnUserChangeListener>();

    private AccountEnvironment environment;
    private RequestManager requestManager;

    private long userId;
    private String userName;
    private String englishName;
    private String password;
    private long birthday;
    private String token;
    private String loginIdentify;
    private String phone;
    private String avatarUrl;
    private String sign;
    private String audioUrl;
    private int audioDuration;
    private int gender;
    private int gov;
    private int category;
    private long lastAuthFailTime;

    /**
     * Set by logout and read through isLoginExpired and getLogoutMessage until clearLogoutState.
     */
    private boolean logoutSuccess;
    private String logoutMessage;

    private boolean guest = true;

    public AccountManagerImpl(AccountEnvironment environment) {
        this.environment = environment;
        this.requestManager = new RequestManager();
        loadFromPreferences();
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    private void notifyPreLogout() {
        for (OnLoginListener listener : preLogoutListeners) {
            listener.onLogin();
        }
    }

    private void notifyLogout() {
        for (OnLogoutListener l : logoutListeners) {
            l.onLogout();
        }
    }

    @Override
    public RequestApi getRequestManager() {
        return requestManager;
    }

    @Override
    public void addLogoutListener(OnLogoutListener listener) {
        logoutListeners.add(listener);
    }

    @Override
    public void removeLogoutListener(OnLogoutListener listener) {
        logoutListeners.remove(listener);
    }

    @Override
    public void addAvatarChangeListener(OnAvatarChangeListener l) {
        infoListeners.add(l);
    }

    @Override
    public void removeAvatarChangeListener(OnAvatarChangeListener l) {
        infoListeners.remove(l);
    }

    @Override
    public void addUserChangeListener(OnUserChangeListener l) {
        userChangeListeners.add(l);
    }

    @Override
    public void addLoginListener(OnLoginListener l) {
        preLogoutListeners.add(l);
    }

    @Override
    public void login(NonceAuthTask.AuthCallback callback) {
        // userId 0 means no account yet, so a guest account is registered. The AuthCallback is
        // wrapped as a GuestRegisterCallback, and a null callback stays null so nothing is queued.
        if (userId == 0) {
            requestManager.login(callback == null ? null : new GuestRegisterTask.GuestRegisterCallback() {
                @Override
                public void onResult(boolean success, String errorMsg) {
                    callback.onResult(success, errorMsg);
                }
            });
        } else {
            // A known account re-authenticates with its stored id and password; only a non-guest
            // sends its login identifier.
            requestManager.loginWithId(userId, password, guest ? null : loginIdentify, callback);
        }
    }

    public void setToken(String token) {
        this.token = token;
        notifyUserChanged();
    }

    @Override
    public void onLoginIdentifyReceived(JSONObject data) {
        String loginIdentify = data.optString("loginident");
        String message = data.optString("msg");
        Logger.info("loginIdentify received");
        // Logs out only when the received identifier is non-empty and equals the one stored here,
        // passing true so isLoginExpired then reports it.
        if (!TextUtils.isEmpty(loginIdentify) && loginIdentify.equals(this.loginIdentify)) {
            logout(true, message);
        }
    }

    public void updateLogin(boolean guest, long userId, String password, String token) {
        // Computed before the assignments. Example: guest id 5 turning into non-guest id 5
        // notifies avatar listeners; a new token for the same id notifies only user-change
        // listeners.
        boolean userChanged = this.userId != userId || this.guest != guest;
        this.guest = guest;
        this.userId = userId;
        this.password = password;
        this.token = token;

        if (userChanged) {
            notifyInfoChanged();
        }
        notifyUserChanged();
    }

    void logout(boolean success, String message) {
        notifyPreLogout();
        // Resets to a guest with id 0 and no password or token. Avatar listeners are posted only
        // if the old account was non-guest or had a nonzero id.
        updateLogin(true, 0, null, null);
        avatarUrl = null;
        loginIdentify = null;
        birthday = 0;
        category = 1;
        // Saved before notifyLogout, so the stored account is already the guest one when logout
        // listeners run.
        saveToPreferences();
        notifyLogout();
        requestManager.login(null);
        logoutSuccess = success;
        logoutMessage = message;

        EnumHolder eventHolder = new EnumHolder(LoginState.kLoggedOut);
        de.greenrobot.event.EventBus.getDefault().post(eventHolder);
    }

    /**
     * Null until AccountManager.getInstance(environment) has run, and getEnvironment then throws a
     * NullPointerException.
     */
    public static AccountManagerImpl getInstance() {
        return instance;
    }

    public static AccountEnvironment getEnvironment() {
        return getInstance().environment;
    }

    @Override
    public boolean verifySignature(String sign, String nonce, String token) {
        // True when sign equals StringUtils.md5 of the token followed by the nonce; sign must be
        // non-null since compareTo is called on it.
        return sign.compareTo(StringUtils.md5(token + nonce)) == 0;
    }

    @Override
    public BitmapTask createImageCache() {
        return environment.getImageCache(gender, avatarUrl);
    }



    public void setPassword(String password) {
        this.password = password;
    }



    public void updateFromServer(JSONObject origin) {
        // The two-argument optString keeps the current value when a key is absent. Inside
        // member_info, a missing name or avatar becomes an empty string, audiobrief becomes null
        // and cate becomes 1, while gov is kept. Nothing here is saved until saveToPreferences
        // runs.
        loginIdentify = origin.optString("loginident", loginIdentify);
        phone = origin.optString("phone", phone);
        JSONObject userData = origin.optJSONObject("member_info");
        if (userData != null) {
            userName = userData.optString("name");
            englishName = userData.optString("enname");
            birthday = userData.optLong("birthday");
            avatarUrl = userData.optString("avatar");
            sign = userData.optString("sign");
            gender = userData.optInt("gender");
            gov = userData.optInt("gov", gov);
            audioUrl = userData.optString("audiobrief", null);
            audioDuration = userData.optInt("audiolength");
            category = userData.optInt("cate", 1);
            notifyLogout();
        }
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public boolean hasAvatar() {
        // A placeholder avatar path counts as no avatar, as do null and empty URLs.
        return !TextUtils.isEmpty(avatarUrl)
                && !avatarUrl.endsWith("/img/exampleapp_null_avatar")
                && !avatarUrl.endsWith("/img/picbook_null_avatar");
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    @Override
    public String getSignOrDefault() {
        // Falls back to the default_personal_sign string resource when sign is null or empty.
        return !TextUtils.isEmpty(sign) ? sign
                : environment.getResources2().getString(ResourceIds.Strings.default_personal_sign);
    }

    @Override
    public String getEnglishName() {
        return englishName;
    }

    @Override
    public String getSign() {
        return sign;
    }

    @Override
    public String getAudioUrl() {
        return audioUrl;
    }

    @Override
    public int getAudioDuration() {
        return audioDuration;
    }

    @Override
    public int getGender() {
        return gender;
    }

    @Override
    public long getUserId() {
        return userId;
    }

    private void loadFromPreferences() {
        String json = environment.getPreferences().getString("AccountData", null);
        if (json != null) {
            try {
                // Only this constructor can throw, since the opt reads never do, so malformed JSON
                // leaves every field at its default: guest, userId 0.
                JSONObject origin = new JSONObject(json);
                userId = origin.optLong("uid");
                password = origin.optString("pw");
                userName = origin.optString("un");
                birthday = origin.optLong("birthday");
                // Keys read with a null fallback load as null when absent, and the others load as
                // empty strings. Because saveToPreferences drops null values, a null avatar
                // reloads as an empty string.
                token = origin.optString("tk", null);
                loginIdentify = origin.optString("login_identify", null);
                phone = origin.optString("ph", null);
                avatarUrl = origin.optString("avatar");
                sign = origin.optString("sign");
                englishName = origin.optString("enname");
                audioUrl = origin.optString("audio", null);
                audioDuration = origin.optInt("audio_du");
                gender = origin.optInt("gender", 0);
                gov = origin.optInt("gov", 0);
                guest = origin.optBoolean("guest", true);
                category = origin.optInt("cate", 1);
            } catch (JSONException ignored) {
            }
        }
    }

    public void onEventMainThread(EnumHolder event) {
        if (EventType.kEventAuthFail == event.getEnumValue()) {
            Logger.warn("onEventAuthFail userId: " + userId);
            long currentTime = SystemClock.elapsedRealtime();
            // At most one re-login per 60000 ms. Example: a failure at 100000 ms logs in and
            // stores 100000; one at 130000 is ignored, as 160000 is not below it; one at 170000
            // logs in again.
            if (lastAuthFailTime + 60000 < currentTime) {
                lastAuthFailTime = currentTime;
                login(null);
            }
        }
    }

    private void notifyInfoChanged() {
        // new Handler() binds to the calling thread's Looper, which must exist; avatar listeners
        // then run later on that thread, not inside updateLogin.
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                for (OnAvatarChangeListener l : infoListeners) {
                    l.onAvatarChanged();
                }
            }
        });
    }

    private void notifyUserChanged() {
        for (OnUserChangeListener l : userChangeListeners) {
            l.onUserChanged();
        }
    }

    @Override
    public boolean isGuest() {
        return guest;
    }

    @Override
    public void logoutNow() {
        logout(false, null);
    }

    @Override
    public int getGov() {
        // Only the low 8 bits are returned. Example: a stored 300 reads as 44, and -1 as 255.
        return gov & 0xFF;
    }

    @Override
    public String getLogoutMessage() {
        return logoutMessage;
    }

    /**
     * True after a forced logout (kicked out or the session refused), until clearLogoutState.
     */
    @Override
    public boolean isLoginExpired() {
        return logoutSuccess;
    }

    @Override
    public void clearLogoutState() {
        logoutSuccess = false;
        logoutMessage = null;
    }

    public void saveToPreferences() {
        JSONObject json = new JSONObject();
        // Android's put with a null value removes the key, so null fields are left out of the
        // saved JSON.
        try {
            json.put("uid", userId);
            json.put("pw", password);
            json.put("un", userName);
            json.put("birthday", birthday);
            json.put("tk", token);
            json.put("login_identify", loginIdentify);
            // An empty phone is not written, so it loads back as null.
            if (!TextUtils.isEmpty(phone)) {
                json.put("ph", phone);
            }
            json.put("avatar", avatarUrl);
            json.put("sign", sign);
            json.put("audio", audioUrl);
            json.put("audio_du", audioDuration);
            json.put("gender", gender);
            json.put("guest", guest);
            json.put("gov", gov);
            json.put("enname", englishName);
            json.put("cate", category);

        } catch (JSONException ignored) {
        }
        SharedPreferences.Editor editor = environment.getPreferences().edit();
        editor.putString("AccountData", json.toString());
        editor.commit();
    }

}
