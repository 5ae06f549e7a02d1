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

    private final HashSet<GuestRegisterTask.GuestRegisterCallback> loginCallbacks = new HashSet<GuestRegisterTask.GuestRegisterCallback>();

    private SignTask changePasswordTask;
    private AvatarTask fetchTask;
    private FindPasswordTask registerTask;
    private AudioBriefTask checkTask;
    private PasswordTask bindTask;
    private NickNameTask smsTask;
    private EnglishNameTask sendCodeTask;
    private VerifyCodeTask verifyTask;
    private PhoneTask avatarUploadTask;
    private NonceAuthTask loginWithIdTask;
    private RegisterTask uploadTask;
    private GuestRegisterTask loginTask;
    private GenderTask captchaTask;
    private LoginTask modifyInfoTask;

    private int retryCount;

    private void requestLogin() {
        if (loginTask == null) {
            loginTask = new GuestRegisterTask(new GuestRegisterTask.GuestRegisterCallback() {
                @Override
                public void onResult(boolean success, String message) {
                    loginTask = null;
                    for (GuestRegisterTask.GuestRegisterCallback c : loginCallbacks) {
                        c.onResult(success, message);
                    }
                    loginCallbacks.clear();
                    if (!success) {
                        retryLoginIfNeeded();
                    }
                }
            });
            loginTask.execute();
            retryCount++;
        }
    }

    private void retryLoginIfNeeded() {
        long userId = AccountManagerImpl.getInstance().getUserId();
        if (0 == userId && retryCount < 3) {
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
        if (captchaTask != null) {
            captchaTask.cancel();
        }
        captchaTask = new GenderTask(gender, callback);
        captchaTask.execute();
    }

    @Override
    public void registerAccount(AccountInfo info, RegisterTask.RegisterCallback callback) {
        if (uploadTask != null) {
            uploadTask.task.cancel();
        }
        uploadTask = new RegisterTask(info, callback);
        uploadTask.submit();
    }

    @Override
    public void uploadAudioBrief(String filePath, int duration, AudioBriefTask.AudioBriefCallback callback) {
        if (checkTask != null) {
            checkTask.cancel();
        }
        checkTask = new AudioBriefTask(filePath, duration, callback);
        checkTask.execute();
    }

    @Override
    public void setEnglishName(String englishName, EnglishNameTask.EnglishNameCallback callback) {
        if (sendCodeTask != null) {
            sendCodeTask.cancel();
        }
        sendCodeTask = new EnglishNameTask(englishName, callback);
        sendCodeTask.execute();
    }

    @Override
    public void setNickName(String userName, NickNameTask.NickNameCallback callback) {
        if (smsTask != null) {
            smsTask.cancel();
        }
        smsTask = new NickNameTask(userName, callback);
        smsTask.execute();
    }

    @Override
    public void setPassword(String password, PasswordTask.PasswordCallback callback) {
        if (bindTask != null) {
            bindTask.cancel();
        }
        bindTask = new PasswordTask(password, callback);
        bindTask.execute();
    }

    @Override
    public void updateSign(String sign, SignTask.SignCallback callback) {
        if (changePasswordTask != null) {
            changePasswordTask.cancel();
        }
        changePasswordTask = new SignTask(sign, callback);
        changePasswordTask.execute();
    }

    @Override
    public void uploadAvatar(String filePath, AvatarTask.AvatarCallback callback) {
        fetchTask = new AvatarTask(filePath, callback);
        fetchTask.execute();
    }

    @Override
    public void requestVerifyCode(String phone, String areaCode, VerifyCodeTask.VerifyType verifyType, VerifyCodeTask.VerifyCodeCallback callback) {
        if (verifyTask != null) {
            verifyTask.task.cancel();
        }
        verifyTask = new VerifyCodeTask(phone, areaCode, verifyType, callback);
        verifyTask.execute();
    }

    @Override
    public void loginWithPassword(String areaCode, String phone, String password, LoginTask.LoginCallback callback) {
        if (modifyInfoTask != null) {
            modifyInfoTask.task.cancel();
        }
        modifyInfoTask = new LoginTask(areaCode, phone, password, callback);
        modifyInfoTask.execute();
    }

    @Override
    public void findPassword(String phone, String areaCode, String verifyCode, String newPassword, FindPasswordTask.FindPasswordCallback callback) {
        if (registerTask != null) {
            registerTask.task.cancel();
        }
        registerTask = new FindPasswordTask(phone, areaCode, verifyCode, newPassword, callback);
        registerTask.execute();
    }

    @Override
    public void modifyPhoneNumber(String areacode, String phone, String password, String verifycode, PhoneTask.PhoneCallback callback) {
        if (TextUtils.isEmpty(password)) {
            password = AccountManagerImpl.getInstance().getPassword();
        } else {
            password = StringUtils.encodePassword(password);
        }
        if (avatarUploadTask != null) {
            avatarUploadTask.cancel();
        }
        avatarUploadTask = new PhoneTask(areacode, phone, password, verifycode, callback);
        avatarUploadTask.execute();
    }

    public void loginWithId(long userId, String password, String loginIdentify, NonceAuthTask.AuthCallback callback) {
        if (loginWithIdTask != null) {
            loginWithIdTask.cancel();
        }
        loginWithIdTask = new NonceAuthTask(userId, password, loginIdentify, callback);
        loginWithIdTask.requestNonce();
    }

    public void login(GuestRegisterTask.GuestRegisterCallback callback) {
        if (callback != null) {
            loginCallbacks.add(callback);
        }
        retryCount = 0;
        requestLogin();
    }
}
