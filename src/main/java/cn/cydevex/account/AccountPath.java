/*
 * Enumerates the account server endpoints and resolves each one to a request path. getPath first
 * asks the environment held by AccountManagerImpl for a value keyed by the constant. It falls back
 * to a built-in path only when that lookup returns null, so a configured value always takes
 * precedence over the defaults below.
 */
package cn.cydevex.account;

public enum AccountPath {
	/**
	 * 登录
	 */
	kLogin,

	/**
	 * 注册
	 */
	kRegister,

	/**
	 * 获取nonce
	 */
	kNonce,

    /**
     * 验证nonce&md5
     */
    kAuth,

	/**
	 * 游客
	 */
	kGuestRegister,

	/**
	 * 三方登陆
	 */
	kOpenLogin,

	/**
	 * 短信验证码
	 */
	kVerifyCode,

	/**
	 * 重置密码
	 */
	kFindPassword,

	/**
	 * 修改电话
	 */
	kModifyPhone,
	/**
	 * 修改密码
	 */
	kModifyPassword,

	/**
	 * 修改昵称
	 */
	kModifyNickName,

	/**
	 *修改英文名
	 */
	kModifyEnglishName,

	/**
	 * 设置头像
	 */
	kSetAvatar,

	/**
	 * 设置性别
	 */
	kModifyGender,

	/**
	 * 设置生日
	 */
	kModifyBirthDay,

	/**
	 * 设置签名
	 */
	kModifySign,

	/**
	 * 设置简短我的语音介绍
	 */
	kModifyAudioBrief,
	
	/**
	 * 国家地区区号
	 */
	kAreaCodes;

	/**
	 * Returns the environment's value when it is non-null, otherwise the built-in path; for
	 * example kNonce resolves to /account/nonce_uptoken when no value is configured. The task
	 * classes pass this result straight to createTask.
	 */
	public String getPath() {
		String server = AccountManagerImpl.getEnvironment().getString(this);
		if (server == null) {
			switch (this) {
				case kAreaCodes:
					server = "/account/areacodes";
					break;
				case kLogin:
					server = "/account/login";
					break;
				case kRegister:
					server = "/account/register";
					break;
				case kModifyPhone:
					server = "/account/update_phone";
					break;
				case kGuestRegister:
					server = "/account/register_guest";
					break;
				case kOpenLogin:
					server = "/account/thirdparty";
					break;
				case kNonce:
					server = "/account/nonce_uptoken";
					break;
				case kAuth:
					server = "/account/uptoken";
					break;
				case kVerifyCode:
					server = "/account/vcode";
					break;
				case kFindPassword:
					server = "/account/reset_password";
					break;
				case kModifyPassword:
					server = "/account/up_password";
					break;
				case kModifyNickName:
					server = "/account/update_name";
					break;
				case kModifyEnglishName:
					server = "/account/update_enname";
					break;
				case kSetAvatar:
					server = "/account/set_avatar";
					break;
				case kModifyGender:
					server = "/account/update_gender";
					break;
				case kModifyBirthDay:
					server = "/account/update_birthday";
					break;
				case kModifySign:
					server = "/account/update_sign";
					break;
				case kModifyAudioBrief:
					server = "/account/set_audio_brief";
					break;
				// Every constant has a case above, so this branch is reached only for a constant
				// added without one, and getPath then returns null.
				default:
					server = null;
			}
		}

		return server;
	}


}
