/*
 * Re-authenticates a stored user in two round trips. requestNonce fetches a nonce for mid, and its
 * callback calls requestAuth, which sends an MD5 of the secret, nonce and mid to obtain a new
 * token. The task field holds whichever request is in flight and is cleared when that request
 * finishes, so cancel can stop either stage. On success the token is set and the reply is merged
 * and persisted. A failure that the response marks as needing logout logs the user out first.
 */
package cn.cydevex.account;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.StringUtils;

public class NonceAuthTask {
	public interface AuthCallback {
		public void onResult(boolean success, String errorMsg);
	}
	private AuthCallback callback;
	private HttpTask task;
	private long mid;
	private String secret;
	private String loginIdent;

	public NonceAuthTask(long mid, String secret, String loginIdent, AuthCallback callback) {
		this.mid = mid;
		this.secret = secret;
		this.loginIdent = loginIdent;
		this.callback = callback;
	}

	private void requestAuth(String nonce) {
		// The hashed input is the concatenation secret, then nonce, then mid in decimal; for
		// example, secret s, nonce n and mid 42 give the input sn42.
		String key = StringUtils.md5(this.secret + nonce + mid);

		JSONObject 		params = new JSONObject();
		try {
			params.put("mid", this.mid);
			params.put("key", key);
			params.put("nonce", nonce);
			params.put("loginident", this.loginIdent);
		} catch (JSONException e) {
		}
		// The new request replaces task, so cancel now targets this second stage.
		this.task = AccountManagerImpl.getEnvironment().createTask(AccountPath.kAuth.getPath(), params, new HttpTask.HttpTaskCallback() {
			@Override
			public void onTaskFinish(HttpTask task) {
				// Cleared before branching so a later cancel does not touch a finished request.
				NonceAuthTask.this.task = null;
				if (task.response.success) {
					JSONObject ret = task.response.json;
					saveSession(ret);
					saveAccount();
					notifyResult(true, null);
				} else {
					// Logout happens before notifyResult, so the callback observes the already
					// logged-out state.
					if (task.response.needsLogout()) {
						AccountManagerImpl.getInstance().logout(true, task.response.getErrorMessage());
					}
					notifyResult(false, task.response.getErrorMessage());
				}
			}
		});
	}

	/**
	 * The token is set before merging the rest of the reply; saveAccount later persists both.
	 */
	private void saveSession(JSONObject json) {
		String token = json.optString("token");
        AccountManagerImpl manager = AccountManagerImpl.getInstance();
		manager.setToken(token);
        manager.updateFromServer(json);
	}

	private void notifyResult(boolean success, String errorMsg) {
		if (this.callback != null)
			this.callback.onResult(success, errorMsg);
	}

	private void saveAccount() {
		AccountManagerImpl.getInstance().saveToPreferences();
	}

	/**
	 * Entry point; the auth stage runs only from this request's success callback.
	 */
	public void requestNonce() {
		JSONObject params = new JSONObject();

		try {
			params.put("mid", mid);

		} catch (JSONException e) {
		}
		this.task = AccountManagerImpl.getEnvironment().createTask(AccountPath.kNonce.getPath(), params, new HttpTask.HttpTaskCallback() {
			@Override
			public void onTaskFinish(HttpTask task) {
				// Cleared here as well, before requestAuth assigns the next request.
				NonceAuthTask.this.task = null;
				if (task.response.success) {
					String nonce = task.response.json.optString("nonce");
					requestAuth(nonce);
				} else {
					// A failed nonce request only reports the error; unlike the auth stage it
					// never triggers logout.
					notifyResult(false, task.response.getErrorMessage());
				}
			}
		});
	}

	/**
	 * Has no effect before requestNonce or after the last stage finishes, since task is null then.
	 */
	public void cancel() {

		if (this.task != null) {
			this.task.cancel();
			this.task = null;
		}

	}
}
