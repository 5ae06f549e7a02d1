package cn.cydevex.net;

public class SimpleTask extends HttpTask {

    public SimpleTask(String url, boolean cacheResult,
                      NetClient client,
                      HttpTaskCallback callback) {
        super(url, client, callback);
        this.cacheResult = cacheResult;
    }

    @Override
    protected void prepare() {
        // Synchronous GET. The flag goes in as get()'s getData, choosing JSON ret/data parsing
        // over a plain status check.
        response = client.get(url, cacheResult, headers);
    }

    private boolean cacheResult;
}
