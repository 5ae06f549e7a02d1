/*
 * Requests an SMS verification code for a phone number and a purpose. VerifyType maps the purposes
 * to numeric codes and to the names sent as vtype. On success the required callback receives
 * hash_code from the reply. On failure, error code -4 sets needCaptcha to true and every other
 * code leaves it false.
 */
package cn.cydevex.account;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;

/**
 * 获取短信验证码接口
 */
public class VerifyCodeTask implements HttpTask.HttpTaskCallback {
	public interface VerifyCodeCallback {
		public void onResult(boolean success, String hash_code, boolean needCaptcha, String errMsg);
	}

	/**
	 * Each constant carries a numeric code used by fromCode and a wire name from toString; for
	 * example kResetPassword has code 2 and is sent as reset_passwd.
	 */
	public enum VerifyType {
		kRegister(1), kResetPassword(2),kModifyPhoneNumber(3);
		private int code;

		private VerifyType(int code) {
			this.code = code;
		}

		/**
		 * Linear scan over the three values; an unmatched code such as 0 returns null.
		 */
		public static VerifyType fromCode(int code) {
			for (VerifyType vt : VerifyType.values()) {
				if (vt.getCode() == code)
					return vt;
			}
			return null;
		}

		public int getCode() {
			return code;
		}

		@Override
		public String toString() {
			// All three constants match a branch, so for the current values the result is never
			// null.
			String ret = null;
			if (this.equals(kRegister))
				ret = "register";
			else if (this.equals(kResetPassword))
				ret = "reset_passwd";
			else if (this.equals(kModifyPhoneNumber))
				ret = "upphone";

			return ret;
		}
	}
	HttpTask task;
	private String phone;
	private VerifyType vtype;
	private String area;
	private VerifyCodeCallback callback;

	public VerifyCodeTask(String area, String phone, VerifyType vtype, VerifyCodeCallback callback) {
		this.phone = phone;
		this.vtype = vtype;
		this.area = area;
		this.callback = callback;
	}

	public void execute() {
		JSONObject params = new JSONObject();
		try {
			params.put("phone", this.phone);
			params.put("area", this.area);
			// vtype must be non-null, since toString is called on it directly.
			params.put("vtype", this.vtype.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		task = AccountManagerImpl.getEnvironment().createTask(AccountPath.kVerifyCode.getPath(), params, this);
	}

	@Override
	public void onTaskFinish(HttpTask task) {
		if (task.response.success) {
			JSONObject json = task.response.json;
			// When a successful response carries no JSON, the callback is not invoked at all.
			if (json != null) {
				String hash_code = json.optString("hash_code");
				// needCaptcha is always false on success, and an absent hash_code arrives as an
				// empty string.
				this.callback.onResult(true, hash_code, false, null);
			}
		} else {
			// -4 is the only error code that sets needCaptcha; all other failures pass false.
			if (task.response.errorCode == -4) {
				this.callback.onResult(false, null, true, task.response.getErrorMessage());
			} else {
				this.callback.onResult(false, null, false, task.response.getErrorMessage());
			}
		}
	}
}
