/*
 * Logs in with area code, phone and password. The password is encrypted once in the constructor,
 * and that encrypted form is both sent and stored. A reply with a positive mid is saved as a
 * non-guest login, merged and persisted. The required callback also receives the server's error
 * code on failure.
 */
package cn.cydevex.account;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.StringUtils;

public class LoginTask implements HttpTask.HttpTaskCallback {
	public interface LoginCallback {
		public void onResult(boolean success, int ecode, String errorMsg);
	}
	HttpTask task;
	/**
	 * Never assigned in this class, so cate is always sent as 0.
	 */
	int category;
	String area;
	String phone;
	String password;
	LoginCallback callback;

	public LoginTask(String area, String phone, String pw, LoginCallback callback) {
		this.area = area;
		this.phone = phone;
		this.password = StringUtils.encryptPassword(pw);
		this.callback = callback;
	}

	private boolean hasUserId(JSONObject ret) {
		return ret.optLong("mid") > 0;
	}

	private void saveAccount() {
		AccountManagerImpl.getInstance().saveToPreferences();
	}

	private void saveLoginInfo(JSONObject ret) {
		long mid = ret.optLong("mid");
		String token = ret.optString("token");
		AccountManagerImpl mi = AccountManagerImpl.getInstance();
		mi.updateLogin(false,mid, this.password, token);
		mi.updateFromServer(ret);
	}

	public void execute() {
	    JSONObject 	params = new JSONObject();
	    try {
	    	// With a null phone none of the fields are added, so the request carries an empty
	    	// body.
	    	if (phone != null) {
		    	params.put("area", this.area);
				params.put("phone", this.phone);
				params.put("pw", this.password);
				params.put("cate", this.category);
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    task = AccountManagerImpl.getEnvironment().createTask(AccountPath.kLogin.getPath(), params, this);
	}

	@Override
	public void onTaskFinish(HttpTask task) {
		if (task.response.success) {
			JSONObject jsonObj = task.response.json;
			if (hasUserId(jsonObj)) {
				// The login is recorded first and the reply merged before persisting, so the saved
				// state has both.
				saveLoginInfo(jsonObj);
				saveAccount();
				this.callback.onResult(true, 0, null);
			} else {
				// Error code 0 here marks a reply that succeeded but lacked a positive mid.
				this.callback.onResult(false, 0, "解析数据失败");
			}
		} else {
			// Server failures pass through both errorCode and the message so callers can branch on
			// the code.
			this.callback.onResult(false, task.response.errorCode, task.response.getErrorMessage());
		}
	}
}
