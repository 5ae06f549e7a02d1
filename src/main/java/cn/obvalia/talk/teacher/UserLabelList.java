/*
 * Keeps the teacher label catalogue as groups of labels, loading the saved copy from disk at
 * construction and replacing it from the server on refresh. Both paths feed parse, which reads
 * "ulabels" as an array of arrays and builds one LabelGroup per inner array. After a successful
 * refresh the raw response is saved, so the next instance starts from it.
 */
package cn.obvalia.talk.teacher;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.cache.FileUtils;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.device.ToastUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserLabelList {
    private ArrayList<LabelGroup> labelGroups = new ArrayList<>();

    public UserLabelList() {
        loadCache();
    }

    private void saveCache(JSONObject jsonObject) {
        if (null == jsonObject) {
            (new File(getCachePath())).delete();
        } else {
            FileUtils.writeJsonObject(jsonObject, new File(getCachePath()), "GBK");
        }
    }

    private String getCachePath() {
        // A fixed name under the account data directory, so the cache follows the account's
        // directory, not a user id.
        return ServiceLocator.getAccountStore().getDataDir() + "UserLabelList2_";
    }

    private void loadCache() {
        String path = getCachePath();
        JSONObject jsonObject = FileUtils.readJsonObject(new File(path),
                "GBK");
        if (null != jsonObject) {
            parse(jsonObject);
        }
    }

    /**
     * Groups are cleared before rebuilding, so each parse replaces the catalogue; the "ulabels"
     * array must be present.
     */
    public UserLabelList parse(JSONObject jsonObject) {
        JSONArray ulabels = jsonObject.optJSONArray("ulabels");

        labelGroups.clear();
        for (int i = 0; i < ulabels.length(); i++) {
            labelGroups.add(new LabelGroup().parseLabels(ulabels.optJSONArray(i)));
        }
        return this;
    }

    /**
     * Sends an empty body. On success the groups are replaced and the response saved; on failure a
     * toast shows the error and the current groups stay.
     */
    public void refresh() {
        ApiClient.post("/recommend/teacherlabels/v2", new JSONObject(), new HttpTask
                .HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    UserLabelList.this.parse(task.response.data);
                    UserLabelList.this.saveCache(task.response.data);
                } else {
                    ToastUtil.showToast(task.response.getErrorMessage());
                }
            }
        });
    }

    public ArrayList<LabelGroup> getLabelGroups() {
        return labelGroups;
    }

    public static class LabelGroup implements Serializable {
        private ArrayList<UserLabel> labels = new ArrayList<>();

        /**
         * Appends to the existing labels; a null array leaves the group as it is.
         */
        public LabelGroup parseLabels(JSONArray array) {
            if (null != array) {
                for (int i = 0; i < array.length(); i++) {
                    labels.add(new UserLabel().parse(array.optJSONObject(i)));
                }
            }

            return this;
        }

        public ArrayList<UserLabel> getLabels() {
            return labels;
        }
    }
}
