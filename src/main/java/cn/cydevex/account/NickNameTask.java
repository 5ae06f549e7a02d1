/*
 * Sends a nickname change request with the current account token; when it finishes, the server's
 * reply is applied to the shared account and saved, and then success or the error message goes to
 * the callback, if one was given.
 */
package cn.cydevex.account;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;

/**
 * 修改昵称接口
 */
public class NickNameTask implements HttpTask.HttpTaskCallback {

	public interface NickNameCallback {
		public void onResult(boolean success, String errMsg);
	}

	private NickNameCallback callback;
	private HttpTask task;
	private String nickName;
	public NickNameTask(String nickName, NickNameCallback callback) {
		this.nickName = nickName;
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
			params.put("name", this.nickName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		task = AccountManagerImpl.getEnvironment().createTask(AccountPath.kModifyNickName.getPath(), params, this);
	}
	
	/**
	 * Call only after execute, because execute is the only place that assigns task.
	 */
	public void cancel() {
		this.task.cancel();
	}

	@Override
	public void onTaskFinish(HttpTask task) {
		// The in-memory update comes before the save so the saved state includes the server's
		// reply, and the callback runs only after both.
		if (task.response.success) {
			saveUserInfo(task.response.json);
			saveAccount();
			if (this.callback != null)
				this.callback.onResult(true, null);
		} else {
			if (this.callback != null)
				this.callback.onResult(false, task.response.getErrorMessage());
		}
	}
}
