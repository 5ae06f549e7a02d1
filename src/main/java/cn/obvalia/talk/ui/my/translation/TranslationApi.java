/*
 * Builds JSON request bodies for the translation service and posts them through ApiClient, which
 * hands the result to the caller's callback. fetchLanguages asks for the list of available
 * languages, and translate sends text together with a target language code.
 */
package cn.obvalia.talk.ui.my.translation;

import android.content.Context;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.device.ApiClient;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslationApi {
    public static void fetchLanguages(Context context,
                                      HttpTask.HttpTaskCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Sends the language code of the device's current default locale.
            jsonObject.put("loc_lan", Locale.getDefault().getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A JSONException is only logged, and the request is still posted with whatever was put.
        ApiClient.postWithTag(context, "/trans/lans", jsonObject, callback);
    }

    public static void translate(Context context,
                                 TranslationLanguage language,
                                 String content,
                                 HttpTask.HttpTaskCallback callback) {
        // With a null language no request is sent, so the callback is never invoked.
        if (language != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("lan", language.getCode());
                jsonObject.put("q", content);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ApiClient.postWithTag(context, "/trans/to", jsonObject, callback);
        }
    }
}
