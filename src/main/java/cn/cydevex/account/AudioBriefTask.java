/*
 * Uploads a recorded audio file together with its length as a multipart request. On success it
 * merges the server's reply into the shared account held by AccountManagerImpl and persists it.
 * Callers construct the task, call execute once, and may call cancel afterwards; the result
 * reaches the optional callback from onTaskFinish.
 */
package cn.cydevex.account;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpEngine;
import cn.cydevex.net.HttpTask;

/**
 * 上传简短语音介绍
 */
public class AudioBriefTask implements HttpTask.HttpTaskCallback {

	public interface AudioBriefCallback {
		public void onResult(boolean success, String errMsg);
	}

	private AudioBriefCallback callback;
	private HttpTask task;
	private String filePath;
	private int audioLength;

	public AudioBriefTask(String filePath, int audioLength, AudioBriefCallback callback) {
		this.filePath = filePath;
		this.audioLength = audioLength;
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
			// The length travels as an ordinary parameter beside the file part rather than inside
			// it.
			params.put("audiolength", this.audioLength);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ArrayList<HttpEngine.FormPart> parts = new ArrayList<HttpEngine.FormPart>();
		// A single form part is sent: the file at filePath under the field name audio, typed as
		// generic binary.
		parts.add(new HttpEngine.FormPart(new File(this.filePath), "audio", "application/octet-stream"));
		task = AccountManagerImpl.getEnvironment().createTaskWithItems(AccountPath.kModifyAudioBrief.getPath(), parts, params, this);
	}
	
	/**
	 * Must follow execute, because task is assigned only there.
	 */
	public void cancel() {
		this.task.cancel();
	}

	@Override
	public void onTaskFinish(HttpTask task) {
		// The reply is merged before saving, so the persisted copy holds the server's values; the
		// callback fires only after both steps.
		if (task.response.success) {
			saveUserInfo(task.response.json);
			saveAccount();
			if (this.callback != null)
				this.callback.onResult(true, null);
		} else {
			// A failed request leaves the stored account untouched and only forwards the
			// response's error message.
			if (this.callback != null)
				this.callback.onResult(false, task.response.getErrorMessage());
		}
	}
}
