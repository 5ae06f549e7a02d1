/*
 * Loads the list of home adverts from the server and hands it to a callback as ShareRoute objects.
 * An empty JSON body is posted through ApiClient; on success the entries under ent.items are
 * parsed in order, and on failure the server's error message goes to onError.
 */
package cn.obvalia.talk.ui.utils.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.net.ShareRoute;
import cn.obvalia.talk.device.ApiClient;

public class AdvertApi {

    public interface AdvertListCallback {
        void onList(ArrayList<ShareRoute> advertList);

        void onError(String error);
    }

    public static void getAdvertList(final AdvertListCallback callback) {
        JSONObject object = new JSONObject();

        ApiClient.post("/specialoffer/home/advert/list", object, new HttpTask.HttpTaskCallback() {

            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    JSONArray array;
                    ArrayList<ShareRoute> advertList = new ArrayList<>();
                    // When ent or its items array is missing, onList still runs with an empty
                    // list, so a successful request never yields null.
                    JSONObject ent = task.result.data.optJSONObject("ent");
                    if (null != ent && ent.has("items")) {
                        array = ent.optJSONArray("items");
                        JSONObject temp;
                        for (int i = 0; i < array.length(); i++) {
                            temp = array.optJSONObject(i);
                            // Array entries that are not JSON objects are skipped rather than
                            // turned into empty routes.
                            if (null != temp) {
                                advertList.add(new ShareRoute().fromJson(temp));
                            }
                        }
                    }

                    if (null != callback) {
                        callback.onList(advertList);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(task.result.errorMessage());
                    }
                }
            }

        });
    }
}
