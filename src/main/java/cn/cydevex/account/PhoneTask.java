/*
 * Changes the bound phone number using the token, area code, SMS code and password. On success the
 * phone from the reply, and the constructor's password when it is non-empty, are written into the
 * shared account and persisted before the optional callback is told.
 */
package cn.cydevex.account;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;

/**
 * 修改手机号接口
 */
public class PhoneTask implements HttpTask.HttpTaskCallback {

	public interface PhoneCallback {
		public void onResult(boolean success, String errMsg);
	}

	private PhoneCallback callback;
	private HttpTask task;
	private String phone;
	private String code;
	private String password;
	private String area;
	public PhoneTask(String area, String phone, String password, String code, PhoneCallback callback) {
		this.phone = phone;
		this.code = code;
		this.area = area;
		this.password = password;
		this.callback = callback;
	}

	private void saveAccountInfo(JSONObject json) {
		// Null when the reply lacks phone, in which case setPhone receives null.
		String phone = json.optString("phone", null);
		// TextUtils.isEmpty treats both null and an empty string as empty, so the stored password
		// changes only when one was supplied; it is stored exactly as the caller passed it.
		if (!TextUtils.isEmpty(password)) {
			AccountManagerImpl.getInstance().setPassword(password);
		}
		AccountManagerImpl.getInstance().setPhone(phone);
	}

	private void saveAccount() {
		AccountManagerImpl.getInstance().saveToPreferences();
	}

	public void execute() {
		JSONObject params = new JSONObject();
		try {
			params.put("token", AccountManagerImpl.getInstance().getToken());
			params.put("phone", this.phone);
			params.put("area", this.area);
			params.put("code", this.code);
			// Sent as given; a null password removes the pw key from the request.
			params.put("pw", this.password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		task = AccountManagerImpl.getEnvironment().createTask(AccountPath.kModifyPhone.getPath(), params, this);
	}
	
	/**
	 * Must follow execute, because task is assigned only there.
	 */
	public void cancel() {
		this.task.cancel();
	}

	@Override
	public void onTaskFinish(HttpTask task) {
		if (task.response.success) {
			saveAccountInfo(task.response.json);
			saveAccount();
			if (this.callback != null)
				this.callback.onResult(true, null);
		} else {
			// On failure neither phone nor password is changed locally.
			if (this.callback != null)
				this.callback.onResult(false, task.response.getErrorMessage());
		}
	}
}
