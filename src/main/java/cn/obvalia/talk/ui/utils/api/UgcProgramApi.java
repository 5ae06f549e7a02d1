/*
 * Loads the detail of a user-made program and reports playback of a program to the server.
 * getProgramDetail builds a ProgramInfo from ent.info, attaches an AlbumInfo parsed from ext.cate,
 * and passes it to onDetail. playProgram only reports whether the server accepted the play
 * request.
 */
package cn.obvalia.talk.ui.utils.api;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.program.AlbumInfo;
import cn.obvalia.talk.program.ProgramInfo;

public class UgcProgramApi {

    public static void getProgramDetail(long id, final ProgramDetailCallback callback) {
        JSONObject object = new JSONObject();
        try {
            // The program id goes to the server under the key "lid".
            object.put("lid", id);
        } catch (JSONException ex) {

        }

        ApiClient.post("/ugc/prog/detail", object, new HttpTask.HttpTaskCallback() {

            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    JSONObject ext = task.result.data.optJSONObject("ext");
                    JSONObject item = task.result.data.optJSONObject("ent");
                    // The program must be built first, because the album parsed from the ext part
                    // is attached to it afterwards.
                    ProgramInfo program = new ProgramInfo().fromJson(item.optJSONObject("info"));
                    program.setAlbumInfo(new AlbumInfo().fromJson(ext.optJSONObject("cate")));

                    if (null != callback) {
                        callback.onDetail(program);
                    }
                } else {
                    if (null != callback) {
                        callback.onError(task.result.errorMessage());
                    }
                }
            }
        });
    }

    /**
     * onDetail gets the program with its album already attached; onError gets the server's
     * message.
     */
    public interface ProgramDetailCallback {
        void onDetail(ProgramInfo programInfo);

        void onError(String error);
    }

    /**
     * 播放音频
     *
     * @param lid      lid
     * @param callback 回调
     */
    public static void playProgram(long lid, final ProgramPlayCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("lid", lid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Failures reach onFailure without the server's error message.
        ApiClient.post("/ugc/prog/play", data,
                new HttpTask.HttpTaskCallback() {

                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.success) {
                            if (null != callback) {
                                callback.onSuccess();
                            }
                        } else {
                            if (null != callback) {
                                callback.onFailure();
                            }
                        }
                    }
                });
    }

    public interface ProgramPlayCallback {
        void onSuccess();

        void onFailure();
    }
}
