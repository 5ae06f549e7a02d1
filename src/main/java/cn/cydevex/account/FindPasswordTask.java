/*
 * Resets a forgotten password using phone, area code and SMS code, and treats a successful reply
 * as a fresh login. The plain password is kept in a field and encrypted through
 * StringUtils.encryptPassword both for the request and when the login is stored. Unlike most tasks
 * here, the callback is required, because it is invoked without a null check.
 */
package cn.cydevex.account;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.StringUtils;

public class FindPasswordTask implements HttpTask.HttpTaskCallback {
	public interface FindPasswordCallback {
		public void onResult(boolean success, String errorMsg);
	}
	String phone;
	String area;
	String code;
	String password;
	FindPasswordCallback callback;
	HttpTask task;

	public FindPasswordTask(String area, String phone, String code, String password,
			FindPasswordCallback callback) {
		this.phone = phone;
		this.area = area;
		this.code = code;
		this.callback = callback;
		this.password = password;
	}

	/**
	 * A reply counts as valid only when mid is a positive number; a missing or non-numeric mid
	 * yields 0 and fails this test.
	 */
	private boolean hasUserId(JSONObject ret) {
		return ret.optLong("mid") > 0;
	}

	private void saveAccount() {
		AccountManagerImpl.getInstance().saveToPreferences();
	}

	/**
	 * Records a non-guest login (first argument false) with the encrypted password and the new
	 * token, then merges the remaining reply fields.
	 */
	private void saveLoginInfo(JSONObject ret) {
		long mid = ret.optLong("mid");
		String token = ret.optString("token");
		AccountManagerImpl mi = AccountManagerImpl.getInstance();
		mi.updateLogin(false,mid, StringUtils.encryptPassword(this.password), token);
		mi.updateFromServer(ret);
	}

	public void execute() {
	    JSONObject 	params = new JSONObject();
	    try {
	    	params.put("phone", this.phone);
	    	params.put("area", this.area);
	    	params.put("code", this.code);
			// Only the encrypted form goes on the wire; the plain password stays in the field so
			// saveLoginInfo can encrypt it again.
			params.put("pw", StringUtils.encryptPassword(this.password));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    task = AccountManagerImpl.getEnvironment().createTask(AccountPath.kFindPassword.getPath(), params, this);
	}

	@Override
	public void onTaskFinish(HttpTask task) {
		if (task.response.success) {
			JSONObject jsonObj = task.response.json;
			if (hasUserId(jsonObj)) {
				saveLoginInfo(jsonObj);
				saveAccount();
				this.callback.onResult(true, null);
			} else {
				// A successful response without a positive mid is still reported as a failure,
				// with a fixed message.
				this.callback.onResult(false, "解析数据失败");
			}
		} else {
			this.callback.onResult(false, task.response.getErrorMessage());
		}
	}
}
