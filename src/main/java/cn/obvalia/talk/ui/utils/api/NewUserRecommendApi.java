/*
 * Asks the server for the new-user recommendation status, sending an empty request body. It hands
 * the route string and the status number from the reply's ent object to a RecommendCallback.
 */
package cn.obvalia.talk.ui.utils.api;

import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.HttpTask.HttpTaskCallback;
import cn.obvalia.talk.device.ApiClient;

public class NewUserRecommendApi {

    /**
     * optString and optInt fall back to the org.json defaults when route or status is absent from
     * ent; a null callback receives nothing.
     */
    public static void getRecommendStatus(RecommendCallback recommendCallback){
        JSONObject jsonRequest = new JSONObject();
        ApiClient.post("/ugc/curriculum/newuser/recommend/status/get",jsonRequest,new HttpTaskCallback() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success){
                    JSONObject jsonResponse = task.result.data.optJSONObject("ent");
                    if (recommendCallback != null){
                        recommendCallback.onSuccess(jsonResponse.optString("route"),jsonResponse.optInt("status"));
                    }
                }else {
                    if (recommendCallback != null){
                        recommendCallback.onFailure(task.result.getErrorMessage());
                    }
                }
            }
        });
    }

    public interface RecommendCallback{
        void onSuccess(String route,int status);
        void onFailure(String error);
    }
}
