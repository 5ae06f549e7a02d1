/*
 * Sends the session token and a gender value to the server. On success the reply is merged into
 * the shared account and persisted before the optional callback is told.
 */
package cn.cydevex.account;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;

/**
 * 设置性别
 */
public class GenderTask implements HttpTask.HttpTaskCallback {

	public interface GenderCallback {
		public void onResult(boolean success, String errMsg);
	}

	private GenderCallback callback;
	private HttpTask task;
	/**
	 * Passed through as given with no range check; AccountInfo defaults its gender field to -1.
	 */
	private int gender;
	public GenderTask(int gender, GenderCallback callback) {
		this.gender = gender;
		this.callback = callback;
	}

	private void saveUserInfo(JSONObject json) {
		AccountManagerImpl.getInstance().updateFromServer(json);
	}

	private void saveAccount() {
		AccountManagerImpl.getInstance().saveToPreferences();
	}

	public void execute() {
		JSONObject params = new JSONObject();
		try {
			params.put("token", AccountManagerImpl.getInstance().getToken());
			params.put("gender", this.gender);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		task = AccountManagerImpl.getEnvironment().createTask(AccountPath.kModifyGender.getPath(), params, this);
	}
	
	/**
	 * Must follow execute, because task is assigned only there.
	 */
	public void cancel() {
		this.task.cancel();
	}

	@Override
	public void onTaskFinish(HttpTask task) {
		// The merge precedes the save so the persisted account reflects the server's reply.
		if (task.response.success) {
			saveUserInfo(task.response.json);
			saveAccount();
			if (this.callback != null)
				this.callback.onResult(true, null);
		} else {
			// On failure the stored account is left as it was and the error message is forwarded.
			if (this.callback != null)
				this.callback.onResult(false, task.response.getErrorMessage());
		}
	}
}
