/*
 * Sends the session token and a new signature text to the server. On success the reply is merged
 * into the shared account and persisted before the optional callback is told.
 */
package cn.cydevex.account;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;

/**
 * 上传签名
 */
public class SignTask implements HttpTask.HttpTaskCallback {

	public interface SignCallback {
		public void onResult(boolean success, String errMsg);
	}

	private SignCallback callback;
	private HttpTask task;
	private String sign;
	public SignTask(String sign, SignCallback callback) {
		this.sign = sign;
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
			// A null sign removes the key, leaving only the token in the request.
			params.put("sign", this.sign);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		task = AccountManagerImpl.getEnvironment().createTask(AccountPath.kModifySign.getPath(), params, this);
	}
	
	/**
	 * Must follow execute, because task is assigned only there.
	 */
	public void cancel() {
		this.task.cancel();
	}

	@Override
	public void onTaskFinish(HttpTask task) {
		// The merge precedes the save so the persisted account carries the server's version of the
		// signature.
		if (task.response.success) {
			saveUserInfo(task.response.json);
			saveAccount();
			if (this.callback != null)
				this.callback.onResult(true, null);
		} else {
			// Failure leaves local state unchanged and forwards the response's error message.
			if (this.callback != null)
				this.callback.onResult(false, task.response.getErrorMessage());
		}
	}
}
