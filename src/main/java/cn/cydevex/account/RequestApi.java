/*
 * Account-editing and phone-login requests, each taking the callback of its own task type.
 * RequestManager implements them by keeping one task per kind and cancelling the previous one of
 * that kind before starting the next. The exception is uploadAvatar, which starts a new task
 * without cancelling. modifyPhoneNumber encodes a typed password and reuses the stored one when
 * empty.
 */
package cn.cydevex.account;

public interface RequestApi {



    void setGender(int gender, GenderTask.GenderCallback callback);

    void registerAccount(AccountInfo accountInfo, RegisterTask.RegisterCallback callback);

    void uploadAudioBrief(String audioFile, int duration, AudioBriefTask.AudioBriefCallback callback);

    void setEnglishName(String englishName, EnglishNameTask.EnglishNameCallback callback);

    void setNickName(String nickName, NickNameTask.NickNameCallback callback);

    void setPassword(String password, PasswordTask.PasswordCallback callback);

    void updateSign(String sign, SignTask.SignCallback callback);

    void uploadAvatar(String filePath, AvatarTask.AvatarCallback callback);

    void requestVerifyCode(String areaCode, String phone, VerifyCodeTask.VerifyType verifyType, VerifyCodeTask.VerifyCodeCallback callback);

    void loginWithPassword(String areaCode, String phone, String password, LoginTask.LoginCallback callback);

    void findPassword(String areaCode, String phone, String verifyCode, String password, FindPasswordTask.FindPasswordCallback callback);

    void modifyPhoneNumber(String areaCode, String phone, String password, String verifyCode, PhoneTask.PhoneCallback callback);
}
