/*
 * Uploads a new profile image as JPEG along with the session token. On success it merges the reply
 * into the shared account and persists it, then copies the local image file to the path given by
 * the account's image cache entry before notifying the optional callback.
 */
package cn.cydevex.account;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.net.HttpEngine;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.cache.FileUtils;

/**
 * 头像接口
 */
public class AvatarTask implements HttpTask.HttpTaskCallback {

	public interface AvatarCallback {
		public void onResult(boolean success, String errMsg);
	}

	private AvatarCallback callback;
	/**
	 * Package-private and set only by execute; this class has no cancel method.
	 */
	HttpTask task;
	private String filePath;
	public AvatarTask(String filePath, AvatarCallback callback) {
		this.filePath = filePath;
		this.callback = callback;
	}

	private void saveAccount() {
		AccountManagerImpl.getInstance().saveToPreferences();
	}

	public void execute() {
		JSONObject params = new JSONObject();
		try {
			// The token is read when execute runs, not at construction, so it reflects the session
			// current at that moment.
			params.put("token", AccountManagerImpl.getInstance().getToken());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ArrayList<HttpEngine.FormPart> parts = new ArrayList<HttpEngine.FormPart>();
		parts.add(new HttpEngine.FormPart(new File(this.filePath), "image", "image/jpeg"));
		task = AccountManagerImpl.getEnvironment().createTaskWithItems(AccountPath.kSetAvatar.getPath(), parts, params, this);
	}

	@Override
	public void onTaskFinish(HttpTask task) {
		if (task.response.success) {
			JSONObject json = task.response.json;
			AccountManagerImpl.getInstance().updateFromServer(json);
			saveAccount();
            // The cache entry is created only after the reply has been merged and saved; its
            // getUrl value is then used as a local file path for the copy.
            BitmapTask bt = AccountManagerImpl.getInstance().createImageCache();
			FileUtils.copyFile(new File(this.filePath), new File(bt.getUrl()));
            // 替换缓存
			if (this.callback != null)
				this.callback.onResult(true, null);
		} else {
			// On failure nothing is merged, saved or copied, and only the error message is
			// forwarded.
			if (this.callback != null)
				this.callback.onResult(false, task.response.getErrorMessage());
		}
	}
}
