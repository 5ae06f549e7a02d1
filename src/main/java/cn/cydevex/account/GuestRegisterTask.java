/*
 * Asks the server for a guest account with an empty request body. When no user id is stored yet,
 * it records the returned id, password and token as a guest login and persists them. Either way, a
 * successful response is reported to the optional callback as success.
 */
package cn.cydevex.account;

import org.json.JSONObject;

import cn.cydevex.net.HttpTask;

/**
 * 游客注册
 */
public class GuestRegisterTask implements HttpTask.HttpTaskCallback {
	public interface GuestRegisterCallback {
		public void onResult(boolean success, String errorMsg);
	}
	GuestRegisterCallback callback;

	public GuestRegisterTask(GuestRegisterCallback callback) {
		this.callback = callback;
	}

	/**
	 * Guest logins (first argument true) keep the server-issued pw as received, whereas LoginTask
	 * stores its own encrypted password.
	 */
	private void saveSession(JSONObject json) {
		long mid = json.optLong("mid");
		String pw = json.optString("pw");
		String token = json.optString("token");
		AccountManagerImpl.getInstance().updateLogin(true, mid, pw, token);
	}

	private void saveAccount() {
		AccountManagerImpl.getInstance().saveToPreferences();
	}

	public void execute() {
		JSONObject params = new JSONObject();
		// The created task is not kept, so this class cannot cancel it.
		AccountManagerImpl.getEnvironment().createTask(AccountPath.kGuestRegister.getPath(), params, this);
	}

	@Override
	public void onTaskFinish(HttpTask task) {
		if (task.response.success) {
			long userId = AccountManagerImpl.getInstance().getUserId();
			if (0 == userId) {// 防止在这之前，用户已登录
				saveSession(task.response.json);
				saveAccount();
			}
			// Success is reported even when the guest session was discarded because a user id
			// already existed.
			if (this.callback != null)
				this.callback.onResult(true, null);
		} else {
			if (this.callback != null)
				this.callback.onResult(false, task.response.getErrorMessage());
		}
	}

}
