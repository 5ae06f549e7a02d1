/*
 * Runs the account's HTTP tasks, keeping at most one task per request kind in its fields and
 * cancelling the earlier task of that kind before starting the next, with uploadAvatar as the
 * exception. Guest registration is shared: callbacks wait in loginCallbacks while one
 * GuestRegisterTask runs, and a failure leads to up to three attempts per login call, deferred
 * while the network is down. The user id, password and Context are read back through
 * AccountManagerImpl's static accessors.
 */
package cn.cydevex.account;

import android.os.Handler;
import android.text.TextUtils;

import cn.cydevex.net.NetworkUtils;
import cn.cydevex.util.StringUtils;

import java.util.HashSet;

/**
 * 提供与保存用户信息无关，但跟用户可能存在联系的Http请求
 */
class RequestManager implements RequestApi {

    /**
     * Callers waiting on the running guest registration. As a HashSet it holds one callback object
     * once, and it is emptied after every result.
     */
    private final HashSet<GuestRegisterTask.GuestRegisterCallback> loginCallbacks = new HashSet<GuestRegisterTask.GuestRegisterCallback>();

    private SignTask signTask;
    private AvatarTask avatarTask;
    private FindPasswordTask findPasswordTask;
    private AudioBriefTask audioBriefTask;
    private PasswordTask passwordTask;
    private NickNameTask nickNameTask;
    private EnglishNameTask englishNameTask;
    private VerifyCodeTask verifyTask;
    private PhoneTask phoneTask;
    private NonceAuthTask loginWithIdTask;
    private RegisterTask registerTask;
    private GuestRegisterTask guestRegisterTask;
    private GenderTask genderTask;
    private LoginTask loginTask;

    /**
     * Guest registration attempts started since the last login call; retries stop once it reaches
     * 3.
     */
    private int retryCount;

    private void requestLogin() {
        // A registration already in flight is joined rather than restarted: callbacks added
        // meanwhile get its result, and retryCount is not incremented.
        if (guestRegisterTask == null) {
            guestRegisterTask = new GuestRegisterTask(new GuestRegisterTask.GuestRegisterCallback() {
                @Override
                public void onResult(boolean success, String message) {
                    // Cleared before notifying, so a callback or the retry below can start a fresh
                    // task.
                    guestRegisterTask = null;
                    for (GuestRegisterTask.GuestRegisterCallback c : loginCallbacks) {
                        c.onResult(success, message);
                    }
                    loginCallbacks.clear();
                    if (!success) {
                        retryLoginIfNeeded();
                    }
                }
            });
            guestRegisterTask.execute();
            retryCount++;
        }
    }

    private void retryLoginIfNeeded() {
        long userId = AccountManagerImpl.getInstance().getUserId();
        // Retries only while still without an account and under three attempts. Example: login
        // resets the count to 0 and the first attempt makes it 1. Two failures lead to attempts 2
        // and 3, and a third failure stops because 3 is not below 3.
        if (0 == userId && retryCount < 3) {
            // While offline, the check repeats every 600000 ms (10 minutes) without using an
            // attempt, until the network is back or userId is nonzero.
            if (!NetworkUtils.isNetworkAvailable(AccountManagerImpl.getEnvironment().getContext())) {
                // retry login after 10 min
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryLoginIfNeeded();
                    }
                }, 10 * 60 * 1000L);

            } else {
                requestLogin();
            }
        }
    }

    @Override
    public void setGender(int gender, GenderTask.GenderCallback callback) {
        if (genderTask != null) {
            genderTask.cancel();
        }
        genderTask = new GenderTask(gender, callback);
        genderTask.execute();
    }

    @Override
    public void registerAccount(AccountInfo info, RegisterTask.RegisterCallback callback) {
        if (registerTask != null) {
            // RegisterTask, VerifyCodeTask, LoginTask and FindPasswordTask are cancelled through
            // their task field; the other kinds through their own cancel.
            registerTask.task.cancel();
        }
        registerTask = new RegisterTask(info, callback);
        registerTask.submit();
    }

    @Override
    public void uploadAudioBrief(String filePath, int duration, AudioBriefTask.AudioBriefCallback callback) {
        if (audioBriefTask != null) {
            audioBriefTask.cancel();
        }
        audioBriefTask = new AudioBriefTask(filePath, duration, callback);
        audioBriefTask.execute();
    }

    @Override
    public void setEnglishName(String englishName, EnglishNameTask.EnglishNameCallback callback) {
        if (englishNameTask != null) {
            englishNameTask.cancel();
        }
        englishNameTask = new EnglishNameTask(englishName, callback);
        englishNameTask.execute();
    }

    @Override
    public void setNickName(String userName, NickNameTask.NickNameCallback callback) {
        if (nickNameTask != null) {
            nickNameTask.cancel();
        }
        nickNameTask = new NickNameTask(userName, callback);
        nickNameTask.execute();
    }

    @Override
    public void setPassword(String password, PasswordTask.PasswordCallback callback) {
        if (passwordTask != null) {
            passwordTask.cancel();
        }
        passwordTask = new PasswordTask(password, callback);
        passwordTask.execute();
    }

    @Override
    public void updateSign(String sign, SignTask.SignCallback callback) {
        if (signTask != null) {
            signTask.cancel();
        }
        signTask = new SignTask(sign, callback);
        signTask.execute();
    }

    @Override
    public void uploadAvatar(String filePath, AvatarTask.AvatarCallback callback) {
        // Unlike the other requests, a running avatar upload is not cancelled; the field just
        // points at the newest task.
        avatarTask = new AvatarTask(filePath, callback);
        avatarTask.execute();
    }

    @Override
    public void requestVerifyCode(String areaCode, String phone, VerifyCodeTask.VerifyType verifyType, VerifyCodeTask.VerifyCodeCallback callback) {
        if (verifyTask != null) {
            verifyTask.task.cancel();
        }
        verifyTask = new VerifyCodeTask(areaCode, phone, verifyType, callback);
        verifyTask.execute();
    }

    @Override
    public void loginWithPassword(String areaCode, String phone, String password, LoginTask.LoginCallback callback) {
        if (loginTask != null) {
            loginTask.task.cancel();
        }
        loginTask = new LoginTask(areaCode, phone, password, callback);
        loginTask.execute();
    }

    @Override
    public void findPassword(String areaCode, String phone, String verifyCode, String newPassword, FindPasswordTask.FindPasswordCallback callback) {
        if (findPasswordTask != null) {
            findPasswordTask.task.cancel();
        }
        findPasswordTask = new FindPasswordTask(areaCode, phone, verifyCode, newPassword, callback);
        findPasswordTask.execute();
    }

    @Override
    public void modifyPhoneNumber(String areacode, String phone, String password, String verifycode, PhoneTask.PhoneCallback callback) {
        // An empty password reuses the stored one unchanged; a typed one goes through
        // StringUtils.encodePassword first.
        if (TextUtils.isEmpty(password)) {
            password = AccountManagerImpl.getInstance().getPassword();
        } else {
            password = StringUtils.encodePassword(password);
        }
        if (phoneTask != null) {
            phoneTask.cancel();
        }
        phoneTask = new PhoneTask(areacode, phone, password, verifycode, callback);
        phoneTask.execute();
    }

    public void loginWithId(long userId, String password, String loginIdentify, NonceAuthTask.AuthCallback callback) {
        if (loginWithIdTask != null) {
            loginWithIdTask.cancel();
        }
        loginWithIdTask = new NonceAuthTask(userId, password, loginIdentify, callback);
        // Authentication starts with requestNonce rather than execute.
        loginWithIdTask.requestNonce();
    }

    public void login(GuestRegisterTask.GuestRegisterCallback callback) {
        if (callback != null) {
            loginCallbacks.add(callback);
        }
        // Each explicit call restarts the attempt count at 0, giving up to three attempts, unless
        // a registration is already running, in which case the callback joins it.
        retryCount = 0;
        requestLogin();
    }
}
