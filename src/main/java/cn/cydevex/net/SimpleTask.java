/*
 * Runs one blocking GET through NetClient.get and stores the result in the inherited response
 * field; getData, fixed at construction, picks the ret check or the status-only check.
 */
package cn.cydevex.net;

public class SimpleTask extends HttpTask {

    public SimpleTask(String url, boolean getData,
                      NetClient client,
                      HttpTaskCallback callback) {
        super(url, client, callback);
        this.getData = getData;
    }

    @Override
    protected void prepare() {
        response = client.get(url, getData, headers);
    }

    private boolean getData;
}
