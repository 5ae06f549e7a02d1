/*
 * A request task whose prepare step posts the stored form parts and the JSON fields to the URL
 * through the client's postFiles call.
 */
package cn.cydevex.net;

import java.util.Collection;

import org.json.JSONObject;

public class BatchRequest extends HttpTask {
    private final Collection<NetClient.FormPart> files;
    public BatchRequest(String url, NetClient client, Collection<NetClient.FormPart> parts, JSONObject jsonObject, HttpTaskCallback callback) {
        super(url, client, jsonObject, callback);
        this.files=parts;
    }

    @Override
    protected void prepare() {
        // The call's result goes into the inherited response field.
        response = client.postFiles(url, files, json);
    }
}
