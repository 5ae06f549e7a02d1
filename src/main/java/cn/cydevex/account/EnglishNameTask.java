/*
 * Sends the session token and a new English name to the server. On success the reply is merged
 * into the shared account and persisted before the optional callback is told.
 */
package cn.cydevex.account;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;

/**
 * 修改英文名接口
 */
public class EnglishNameTask implements HttpTask.HttpTaskCallback {

	public interface EnglishNameCallback {
		public void onResult(boolean success, String errMsg);
	}

	private EnglishNameCallback callback;
	private HttpTask task;
	private String englishName;
	public EnglishNameTask(String englishName, EnglishNameCallback callback) {
		this.englishName = englishName;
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
			// JSONObject.put with a null value removes the key, so a null name sends only the
			// token.
			params.put("enname", englishName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		task = AccountManagerImpl.getEnvironment().createTask(AccountPath.kModifyEnglishName.getPath(), params, this);
	}
	
	/**
	 * Must follow execute, because task is assigned only there.
	 */
	public void cancel() {
		this.task.cancel();
	}

	@Override
	public void onTaskFinish(HttpTask task) {
		// Merging comes before saving so the persisted state contains the new name from the reply.
		if (task.response.success) {
			saveUserInfo(task.response.json);
			saveAccount();
			if (this.callback != null)
				this.callback.onResult(true, null);
		} else {
			// The stored account stays unchanged on failure; the callback gets the response's
			// error message.
			if (this.callback != null)
				this.callback.onResult(false, task.response.getErrorMessage());
		}
	}
}
