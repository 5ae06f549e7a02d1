/*
 * A request task whose prepare step serializes the JSON body to a string and posts it through the
 * client's postSigned call.
 */
package cn.cydevex.net;

import org.json.JSONObject;

public class JsonRequest extends HttpTask{

    public JsonRequest(String url, NetClient client, JSONObject jsonObject, HttpTaskCallback callback) {
        super(url, client, jsonObject, callback);
    }

    @Override
    protected void prepare() {
        response = client.postSigned(url, json.toString());
    }
}
