/*
 * Changes the password by sending the token, the new password encrypted with StringUtils, and the
 * stored password as old_pw. On success the locally stored password is replaced with the pw value
 * from the reply and persisted, and then the optional callback is told.
 */
package cn.cydevex.account;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.StringUtils;

/**
 * 修改密码
 */
public class PasswordTask implements HttpTask.HttpTaskCallback {

	public interface PasswordCallback {
		public void onResult(boolean success, String errMsg);
	}

	private PasswordCallback callback;
	private HttpTask task;
	private String newPassword;
	public PasswordTask(String newPassword, PasswordCallback callback) {
		this.newPassword = newPassword;
		this.callback = callback;
	}

	private void savePassword(JSONObject json) {
		// A reply without pw yields null, which is passed to setPassword as-is.
		String pw = json.optString("pw", null);
		AccountManagerImpl.getInstance().setPassword(pw);
	}

	private void saveAccount() {
		AccountManagerImpl.getInstance().saveToPreferences();
	}

	public void execute() {
		JSONObject params = new JSONObject();
	    try {
	    	params.put("token", AccountManagerImpl.getInstance().getToken());
			params.put("pw", StringUtils.encryptPassword(this.newPassword));
			// getPassword supplies the stored form, which LoginTask and FindPasswordTask set to an
			// already encrypted password, so it is sent without another encryption.
			params.put("old_pw", AccountManagerImpl.getInstance().getPassword());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    task = AccountManagerImpl.getEnvironment().createTask(AccountPath.kModifyPassword.getPath(), params, this);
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
			savePassword(task.response.json);
			saveAccount();
			if (this.callback != null)
				this.callback.onResult(true, null);
		} else {
			if (this.callback != null)
				this.callback.onResult(false, task.response.getErrorMessage());
		}
	}
}
