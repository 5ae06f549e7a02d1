/*
 * Holds the uri and md5 from a server JSON reply. Absent fields become empty strings, and hasUri
 * then returns false.
 */
package cn.cydevex.upload.client;

import org.json.JSONObject;

public class UploadResult {
    private String uri;
    private String md5;

    public UploadResult(String uri, String contentMD5Hash) {
        this.uri = uri;
        this.md5 = contentMD5Hash;
    }

    public static UploadResult fromJson(JSONObject json) {
        String uri = json.optString("uri", "");
        String md5 = json.optString("md5", "");
        return new UploadResult(uri, md5);
    }

    public String getUri() {
        return uri;
    }

    public String getMd5() {
        return md5;
    }

    public boolean hasUri() {
        return this.uri != null && this.uri.length() > 0;
    }
}
