/*
 * Wraps one shared OkHttpClient to send JSON, multipart, byte and GET requests and to download
 * files, turning each outcome into a Response that callers read through success, errorCode and
 * errorMessage. A new NetClient first registers the network-state receiver, then the HTTPDNS
 * resolver, then the client. The client is built once with that resolver and a timing interceptor,
 * and later instances reuse it. postJson and postBytes run asynchronously through enqueue; the
 * other senders block in executeRequest or download. In parseResult a ret of 1 means success when
 * data is expected, and a 2xx status means success otherwise.
 */
package cn.cydevex.net;

import android.content.Context;
import android.net.Proxy;
import android.os.Build;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import cn.cydevex.jni.StringKit;
import cn.cydevex.util.Logger;
import cn.cydevex.log.LogManager;
import cn.cydevex.log.NetLogger;

import com.alibaba.sdk.android.httpdns.DegradationFilter;
import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class NetClient {

    /**
     * The outcome of one request. success, json and the error fields are meaningful only after
     * parseResult or setError has run.
     */
    public static class Response {
        public enum ErrorCategory {
            kErrorCateDefault,
            kErrorCateServerRet
        }

        /**
         * 对外有效值
         */
        public boolean success;
        public JSONObject json;     // 响应json
        public String responseText;

        /**
         * The same outcome under the other names HttpTask's callers read: data is json, code is
         * errorCode, succeeded and succeed are success, message is the error message. HttpTask
         * fills them before it hands the response on.
         */
        public JSONObject data;
        public int code;
        public boolean succeeded;
        public boolean succeed;
        public String message;

        /**
         * Stays kErrorCateDefault for network and HTTP failures. parseResult switches it to
         * kErrorCateServerRet only when the HTTP status was 2xx but the body's ret was not 1.
         */
        public ErrorCategory errorCategory = ErrorCategory.kErrorCateDefault;
        /**
         * Holds one of: 1001 when offline, 1002 for an unresolved host, 1000 for other exceptions,
         * the HTTP status for a non-2xx reply, or the body's ret for a server refusal.
         */
        public int errorCode = 0;
        /**
         * Once this is non-null, parseResult returns at once, so success stays false and errorCode
         * keeps its earlier value, for example 0 after a JSON parse failure.
         */
        private String errorMessage;
        private String serverMessage;//消息提示信息或错误原因

        /**
         * Starts as an empty object, so the optInt and optString reads in parseResult find nothing
         * instead of failing when no JSON was parsed.
         */
        private JSONObject body = new JSONObject();
        /**
         * Zero until it is set from the raw reply; 0 / 100 is 0, so an unset code never counts as
         * 2xx.
         */
        private int httpCode;

        /**
         * The offline check wins over the exception type: with no connection, every exception
         * becomes 1001. Otherwise the message is a fixed timeout or network text for the matched
         * types, or else the exception's simple class name. For example, an UnknownHostException
         * keeps its class name and gets code 1002.
         */
        private void setError(Throwable e) {
            Logger.warn(e.toString());
            if (!NetworkStateReceiver.isConnected()) {
                errorCode = 1001;
                errorMessage = "网络不给力哦~";
            } else {
                String errorCauseName = e.getClass().getSimpleName();
                if (e instanceof SocketTimeoutException) {
                    errorCauseName = "网络连接超时";
                } else if (e instanceof ConnectTimeoutException) {
                    errorCauseName = "网络连接超时";
                } else if (e instanceof SocketException) {
                    errorCauseName = "网络异常: " + errorCauseName;
                } else if (e instanceof InterruptedException) {
                    errorCauseName = "网络异常: " + errorCauseName;
                }
                if (e instanceof UnknownHostException) {
                    errorCode = 1002;// 服务器域名未解析到地址
                } else {
                    errorCode = 1000;// 包含其它Http异常
                }
                // getSimpleName is empty for anonymous classes, so this supplies a fallback text.
                if (TextUtils.isEmpty(errorCauseName)) {
                    errorCauseName = "未知异常";
                }
                errorMessage = errorCauseName;
            }
        }

        /**
         * Traced for getData true and status 200: {"ret":1,"data":{"a":1}} gives success with json
         * {"a":1}, and {"ret":-11,"msg":"x"} gives kErrorCateServerRet, errorCode -11 and message
         * x. A 401 reply leaves the body empty, so ret reads 0, the status check fails and
         * errorCode becomes 401. With getData false, only the 2xx status decides.
         */
        private void parseResult(boolean getData) {
            if (errorMessage != null)
                return;

            if (getData) {
                parseRet();
            } else {
                success = isHttpSuccess();
            }

            if (!success) {
                if (!NetworkStateReceiver.isConnected()) {
                    errorCode = 1001;
                    errorMessage = "网络不给力哦~";
                } else if (!isHttpSuccess()) {
                    errorCode = httpCode;
                    errorMessage = httpErrorMessage(getData);
                } else {
                    errorCategory = ErrorCategory.kErrorCateServerRet;
                    errorCode = body.optInt("ret");
                    errorMessage = readServerMessage();
                }
            } else {
                // A success without a data object still yields an empty json, so callers do not
                // get null here.
                if (getData) {
                    json = body.optJSONObject("data");
                    serverMessage = body.optString("msg");
                    if (json == null) {
                        json = new JSONObject();
                    }
                }
            }
        }

        /**
         * Only the 404 text depends on getData, so a data request and a file download get
         * different texts. Any other code is appended to a generic text.
         */
        private String httpErrorMessage(boolean getData) {
            if (401 == httpCode) {
                return "服务器认证失败";
            } else if (400 == httpCode) {
                return "请求参数错误";
            } else if (404 == httpCode) {
                return getData ? "请求服务不存在" : "请求文件不存在";
            } else {
                return "服务器处理失败，错误码: " + httpCode;
            }
        }

        /**
         * A missing or non-numeric ret reads as 0, and only exactly 1 sets success. Any other
         * value leaves success false for parseResult to classify.
         */
        private int parseRet() {
            int ret = 0;
            if (body != null) {
                ret = body.optInt("ret");
            }
            if (ret == 1) {
                success = true;
            }
            return ret;
        }

        private String readServerMessage() {
            return body.optString("msg");
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        /**
         * True for an HTTP 401 or for a server ret of -11. The category check keeps a server ret
         * of 401 from matching.
         */
        public boolean shouldRetry() {
            return (ErrorCategory.kErrorCateDefault == errorCategory && 401 == errorCode)
                    || (ErrorCategory.kErrorCateServerRet == errorCategory && -11 == errorCode);
        }

        /**
         * Integer division maps 200 to 299 onto 2, so 204 counts as success and 301 does not.
         */
        public boolean isHttpSuccess() {
            return 2 == (httpCode / 100);
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getErrorMsg() {
            return errorMessage;
        }

        public String getMessage() {
            return errorMessage;
        }

        public String errorMessage() {
            return errorMessage;
        }

        public String errorMsg() {
            return errorMessage;
        }

        public String errMsg() {
            return errorMessage;
        }

        /**
         * The server answered and refused (a ret other than 1), as opposed to a network or HTTP
         * failure.
         */
        public boolean needsLogout() {
            return !success && ErrorCategory.kErrorCateServerRet == errorCategory;
        }

        /**
         * Copies the current values once, so it must run after the last change to success, json,
         * errorCode or errorMessage; later changes are not mirrored.
         */
        void fillAliases() {
            data = json;
            code = errorCode;
            succeeded = success;
            succeed = success;
            message = errorMessage;
        }
    }

    /**
     * Shared by all NetClient instances. It is volatile so that the double-checked creation in
     * initClient publishes a fully built client.
     */
    private static volatile OkHttpClient httpClient;
    private static final MediaType jsonType = MediaType.parse("application/json");
    private static final MediaType octetStreamType = MediaType.parse("application/octet-stream");
    private static final MediaType jpegType = MediaType.parse("image/jpeg");
    private static final MediaType amrType = MediaType.parse("audio/amr");
    private static final TimingInterceptor timingInterceptor = new TimingInterceptor();
    /**
     * Must be set before initClient runs, because the builder reads it once and the built client
     * keeps that resolver.
     */
    private static volatile Dns dnsService = null;

    /**
     * The order matters: the DNS resolver must exist before the client that embeds it is built.
     */
    public NetClient(Context context) {
        NetworkStateReceiver.init(context);
        initDns(context);
        initClient();
    }

    /**
     * Pairs an OkHttp request with its Call and an optional callback. Within enqueue, the canceled
     * flag is checked only in the failure path.
     */
    public static class Request {
        public interface RequestCallback {
            void onResponse(Response response);
        }

        private okhttp3.Request rawRequest;
        private Call call;
        private RequestCallback requestCallback;
        private volatile boolean canceled = false;

        public Request(okhttp3.Request rawRequest) {
            this.rawRequest = rawRequest;
        }

        public Request(okhttp3.Request rawRequest, RequestCallback requestCallback) {
            this.rawRequest = rawRequest;
            this.requestCallback = requestCallback;
        }

        public boolean isCanceled() {
            return canceled;
        }
    }

    /**
     * One file part of a multipart upload. name is the form field; postFiles takes the sent file
     * name from the File itself.
     */
    public static class FormPart {
        public FormPart(File file, String name) {
            this(file, name, "application/octet-stream");
        }

        public FormPart(File file, String name, String contentType) {
            this.file = file;
            this.name = name;
            this.contentType = contentType;
        }

        public final File file;
        public final String name;
        public final String contentType;
    }

    /**
     * Builds the client at most once, and every later NetClient reuses it. Connections time out
     * after 30 s, reads and writes after 60 s.
     */
    private void initClient() {
        if (httpClient == null) {
            synchronized (NetClient.class) {
                if (httpClient == null) {
                    OkHttpClient.Builder b = new OkHttpClient.Builder();
                    b.connectTimeout(30, TimeUnit.SECONDS);
                    b.readTimeout(60, TimeUnit.SECONDS);
                    b.writeTimeout(60, TimeUnit.SECONDS);
                    b.retryOnConnectionFailure(true);
                    b.dns(dnsService);
                    b.addNetworkInterceptor(timingInterceptor);
                    httpClient = b.build();
                }
            }
        }
    }

    private static void initDns(Context context) {
        if (dnsService == null) {
            synchronized (NetClient.class) {
                if (dnsService == null) {
                    dnsService = new HttpDnsResolver(context);
                }
            }
        }
    }

    /**
     * addHeader appends, so repeated names are all sent, in the map's insertion order. A null map
     * adds nothing.
     */
    private static void addHeaders(okhttp3.Request.Builder b, LinkedHashMap<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                b.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Runs the call on OkHttp's dispatcher threads, so the callback is invoked off the calling
     * thread. A Request without a raw request throws before anything is sent.
     */
    private void enqueue(final Request request, final boolean getData) {
        if (request.rawRequest == null) {
            throw new InvalidParameterException("should set mRawRequest for req parameter");
        }

        request.call = httpClient.newCall(request.rawRequest);
        request.call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (request.isCanceled())
                    return;

                // The exception is recorded here, so parseResult keeps its code and message.
                Response response = new Response();
                response.setError(e);
                response.parseResult(getData);
                if (request.requestCallback != null) {
                    request.requestCallback.onResponse(response);
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                Response resp;
                // parseResponse already runs parseResult. When reading the body fails, only
                // setError runs, and success still stays false.
                try {
                    resp = parseResponse(response, getData);
                } catch (IOException e) {
                    resp = new Response();
                    resp.setError(e);
                }
                if (request.requestCallback != null) {
                    request.requestCallback.onResponse(resp);
                }
            }
        });
    }

    /**
     * Reads the whole body into memory, decoding it with the charset named in Content-Type or with
     * UTF-8. The body is parsed as JSON only for status 200 with getData; any other status keeps
     * the empty body, so parseResult falls to its HTTP or ret branches. For example, status 200
     * with the text abc fails to parse and sets the parse-failure message, and parseResult then
     * returns early with success false.
     */
    private static Response parseResponse(okhttp3.Response rawResponse, boolean getData) throws IOException {
        Response response = new Response();
        response.httpCode = rawResponse.code();
        NetLogger log = LogManager.getPrimaryChannel();

        int size = -1;
        ResponseBody body = rawResponse.body();
        if (body != null) {
            byte[] buffer = body.bytes();
            size = buffer.length;
            // Non-200 replies are logged here with their size, and again below if parseResult
            // marks the response as failed.
            if (response.httpCode != 200) {
                log.logAppError(rawResponse, size, rawResponse.message());
            }
            MediaType contentType = body.contentType();
            Charset charset = contentType != null ? contentType.charset(Util.UTF_8) : Util.UTF_8;
            response.responseText = new String(buffer, charset.name());
        }
        if ((200 == response.httpCode) && getData) {
            try {
                response.body = new JSONObject(response.responseText);
            } catch (JSONException e) {
                response.body = new JSONObject();
                if (getData) {
                    Logger.warn("json parse fail, _respondStr: " + response.responseText);
                    response.setErrorMessage("响应解析失败");
                }
            }
        }
        body.close();
        response.parseResult(getData);// 赋值给有效值
        if (!response.success) {
            log.logAppError(rawResponse, size, response.errorMessage);
        }

        return response;
    }

    /**
     * Blocks the calling thread, and any callback runs on that thread before the response is
     * returned. On an IOException, parseResult is not needed because setError already leaves
     * success false.
     */
    private Response executeRequest(final Request request, final boolean getData) {
        if (request.rawRequest == null) {
            throw new InvalidParameterException("should set mRawRequest for req parameter");
        }

        request.call = httpClient.newCall(request.rawRequest);
        Response response;
        try {
            response = parseResponse(request.call.execute(), getData);
        } catch (IOException e) {
            response = new Response();
            response.setError(e);
        }
        if (request.requestCallback != null) {
            request.requestCallback.onResponse(response);
        }
        return response;
    }

    /**
     * Uses a fixed name, so a resumable download finds the partial file left by an earlier
     * attempt.
     */
    private static File tempFile(String fileName) {
        return new File(fileName + ".tmp");
    }

    private String appendSign(String url, String md5String) {
        return url.contains("?")
                ? (url + "&sign=" + md5String + "&v=1")
                : (url + "?sign=" + md5String + "&v=1");
    }

    /**
     * A digest of the exact body text, so the string that is signed must be the one that is sent;
     * postJson does this by reusing content.
     */
    private String md5(String input) {
        return new String(StringKit.encodeMD5Native(input));
    }

    /**
     * Signs and sends asynchronously, returning the Request before any reply arrives. The callback
     * receives the Response from enqueue.
     */
    public Request postJson(String url, JSONObject json, final Request.RequestCallback callback) {
        okhttp3.Request.Builder rawRequest = new okhttp3.Request.Builder();
        String content = json.toString();
        rawRequest.url(appendSign(url, md5(content)));

        rawRequest.post(RequestBody.create(jsonType, content));
        Request req = new Request(rawRequest.build(), callback);
        enqueue(req, true);
        return req;
    }

    /**
     * Wraps the part in a one-element list and goes through postFiles, so the upload blocks and is
     * unsigned.
     */
    public Response postSingleFile(String url, FormPart file, JSONObject extra) {
        ArrayList<FormPart> files = new ArrayList<>(1);
        files.add(file);
        return postFiles(url, files, extra);
    }

    /**
     * The blocking counterpart of postJson, with the same signing scheme and the same ret check.
     */
    public Response postSigned(String url, String json) {
        okhttp3.Request.Builder rawRequest = new okhttp3.Request.Builder();
        rawRequest.url(appendSign(url, md5(json)));

        rawRequest.post(RequestBody.create(jsonType, json));
        return executeRequest(new Request(rawRequest.build()), true);
    }

    /**
     * Downloads to a temp file and renames it to filePath. The Response is judged by status alone,
     * through parseResult with getData false. A resumable download uses filePath plus .tmp and
     * keeps that file on failure so a later call can continue; other downloads use a random .tmp.N
     * name, with N from 0 to 999, deleted before and after. A null params sends a GET; otherwise
     * params is POSTed as JSON.
     */
    public Response download(String url, String filePath, JSONObject params,
                             boolean resumable,
                             boolean verifyFlag,
                             FileTask.ProgressListener progressListener,
                             int progressIntervalMs) {
        File tempFile = resumable ? tempFile(filePath) : new File(filePath + ".tmp." + (int) (Math.random() * 1000));
        if (!resumable) {
            tempFile.delete();
        }
        File dirFile = tempFile.getParentFile();
        if (dirFile != null && !dirFile.exists())
            dirFile.mkdirs();

        FileOutputStream fo = null;
        InputStream in = null;

        okhttp3.Request.Builder rawRequest = new okhttp3.Request.Builder();
        rawRequest.url(url);
        if (params == null) {
            rawRequest.get();
        } else {
            rawRequest.post(RequestBody.create(jsonType, params.toString()));
        }
        // For example, a 1000-byte partial file sends Range bytes=1000-, asking for the rest.
        if (resumable) {
            long fileLength = tempFile.length();
            if (fileLength > 0) {
                rawRequest.header("Range", "bytes=" + fileLength + "-");
            }
        }

        Response response = new Response();
        Call call = httpClient.newCall(rawRequest.build());
        try {
            okhttp3.Response rawResponse = call.execute();
            response.httpCode = rawResponse.code();
            boolean httpSuccess = response.isHttpSuccess();
            // With verifyFlag, a 2xx reply without any sdserververify header counts as failed: the
            // message is set, the reply is closed, and parseResult returns early with success
            // false.
            if (httpSuccess && verifyFlag) {
                List<String> sdServerVerifyHeader = rawResponse.headers("sdserververify");
                if (null == sdServerVerifyHeader || 0 == sdServerVerifyHeader.size()) {
                    httpSuccess = false;
                    response.setErrorMessage("响应头校验失败");
                }
            }
            if (httpSuccess) {
                List<String> contentRange = rawResponse.headers("Content-Range");
                // A server that ignored Range sends no Content-Range and the whole file, so the
                // stale partial file is removed. Otherwise the append-mode stream would add the
                // full body after the old bytes.
                if (tempFile.length() > 0 && (null == contentRange || 0 == contentRange.size())) {
                    tempFile.delete();// need delete tmpFile
                }
                long downloadSize = tempFile.length();
                ResponseBody body = rawResponse.body();
                // For example, 1000 bytes on disk and a Content-Length of 5000 give a total of
                // 6000. An unknown length reads as -1 and lowers the total by one. Both values are
                // cast to int for the listener, so sizes above Integer.MAX_VALUE wrap.
                long totalSize = downloadSize + body.contentLength();
                if (progressListener != null) {
                    progressListener.onProgress((int) totalSize, (int) downloadSize);
                }
                in = body.byteStream();
                // Appends only when resumable; a non-resumable file is truncated.
                fo = new FileOutputStream(tempFile, resumable);
                byte[] bytes = new byte[16384];
                // start begins at 0, so the first chunk always reports. Later reports wait until
                // more than progressIntervalMs has passed.
                long start = 0;
                int count;
                while ((count = in.read(bytes)) != -1) {
                    fo.write(bytes, 0, count);
                    if (progressListener != null) {
                        downloadSize += count;
                        long now = System.currentTimeMillis();
                        if (now > start + progressIntervalMs) {
                            progressListener.onProgress((int) totalSize, (int) downloadSize);
                            start = now;
                        }
                    }
                }
                fo.close();
                fo = null;

                in.close();
                in = null;

                // An empty result is turned into status 404, so parseResult reports a missing
                // file.
                if (0L == tempFile.length()) {
                    response.httpCode = 404;
                } else {
                    // The target is deleted first so the rename can replace it. If the rename
                    // still fails, the message marks the download as failed.
                    File file = new File(filePath);
                    file.delete();
                    if (!tempFile.renameTo(file)) {
                        response.setErrorMessage("重命名文件失败");
                    }
                }
            } else {
                rawResponse.close();
            }
        } catch (IOException io) {
            io.printStackTrace();
            response.setError(io);
        }

        // Streams left open by an exception are closed here; the normal path has already closed
        // and nulled both.
        if (fo != null) {
            try {
                fo.close();
            } catch (IOException ioo) {
                ioo.printStackTrace();
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException ioo) {
                ioo.printStackTrace();
            }
        }
        if (!resumable) {
            tempFile.delete();
        }

        // Decides success from the status alone, unless an error message was set above.
        response.parseResult(false);
        return response;
    }

    /**
     * Multipart upload with an optional "json" part and the bytes under the part named fileName
     * (sent with the file name "file").
     * Unlike postJson, it is not signed.
     */
    public Response uploadBytes(String url, String fileName, byte[] bytes, JSONObject extra) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        if (extra != null) {
            builder.addFormDataPart("json", extra.toString());
        }
        builder.addFormDataPart(fileName, "file", RequestBody.create(octetStreamType, bytes));

        okhttp3.Request.Builder rawRequest = new okhttp3.Request.Builder();
        rawRequest.url(url);
        rawRequest.post(builder.build());
        // Blocks and expects a JSON body whose ret is 1, like the other senders.
        return executeRequest(new Request(rawRequest.build()), true);
    }

    /**
     * Each part is sent under its own name and content type, followed by the optional json part.
     * The call blocks and checks ret, as uploadBytes does.
     */
    public Response postFiles(String url, Collection<FormPart> files, JSONObject extra) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        if (files != null) {
            for (FormPart file : files) {
                builder.addFormDataPart(file.name, file.file.getName(), RequestBody.create(MediaType.parse(file.contentType), file.file));
            }
        }
        if (extra != null) {
            builder.addFormDataPart("json", extra.toString());
        }

        okhttp3.Request.Builder rawRequest = new okhttp3.Request.Builder();
        rawRequest.url(url);
        rawRequest.post(builder.build());
        return executeRequest(new Request(rawRequest.build()), true);
    }

    /**
     * A blocking GET with no callback attached. getData chooses between the ret check and the
     * status-only check.
     */
    public Response get(String url, boolean getData, LinkedHashMap<String, String> headers) {
        okhttp3.Request.Builder rawRequest = new okhttp3.Request.Builder();
        rawRequest.url(url);
        rawRequest.get();
        addHeaders(rawRequest, headers);
        return executeRequest(new Request(rawRequest.build(), null), getData);
    }

    /**
     * Returns the live body stream on a 2xx reply, and the caller must close it to release the
     * connection. Any other status returns null after closing the reply, and an IOException also
     * returns null.
     */
    public InputStream openStream(String url) {
        okhttp3.Request.Builder rawRequest = new okhttp3.Request.Builder();
        rawRequest.url(url);
        rawRequest.get();
        Response response = new Response();
        Call call = httpClient.newCall(rawRequest.build());
        try {
            okhttp3.Response rawResponse = call.execute();
            response.httpCode = rawResponse.code();
            if (response.isHttpSuccess()) {
                return rawResponse.body().byteStream();
            } else {
                rawResponse.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Asynchronous and unsigned. No Request is returned, so the caller has no handle to the call.
     */
    public void postBytes(String url, byte[] bytes, final Request.RequestCallback callback) {
        okhttp3.Request.Builder rawRequest = new okhttp3.Request.Builder();
        rawRequest.url(url);
        rawRequest.post(RequestBody.create(octetStreamType, bytes));
        Request request = new Request(rawRequest.build(), callback);
        enqueue(request, true);
    }

    /**
     * Added as a network interceptor, so it runs once per network attempt, including retries. A
     * reply is logged with a duration of 0; a failure is logged with the elapsed milliseconds and
     * then rethrown unchanged.
     */
    private static class TimingInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
            okhttp3.Request request = chain.request();
            NetLogger logger = LogManager.getPrimaryChannel();
            long start = System.currentTimeMillis();
            try {
                okhttp3.Response response = chain.proceed(request);
                logger.logHttpException(response, chain.connection(), 0);
                return response;
            } catch (IOException e) {
                long endTime = System.currentTimeMillis();
                int duration = (int) (endTime - start);
                logger.logConnectionError(request, chain.connection(), duration, e);
                throw e;
            }
        }
    }

    /**
     * Supplies OkHttp's name lookups from the HTTPDNS service and tells that service when to step
     * aside. The constructor keeps the application context and asks the service to pre-resolve the
     * listed hosts.
     */
    private static class HttpDnsResolver implements Dns, DegradationFilter {
        private Context context;
        HttpDnsService httpDnsService;

        public HttpDnsResolver(Context context) {
            this.context = context.getApplicationContext();
            httpDnsService = HttpDns.getService(context.getApplicationContext(), "YOUR_HTTPDNS_ACCOUNT_ID");
            httpDnsService.setExpiredIPEnabled(true);
            httpDnsService.setDegradationFilter(this);

            ArrayList<String> hostList = new ArrayList<String>(Arrays.asList(new String[]{"api.service.example", "books.service.example"}));
            httpDnsService.setPreResolveHosts(hostList);
        }

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            List<InetAddress> out = null;
            long start = System.currentTimeMillis();
            try {
                String[] ips = httpDnsService.getIpsByHostAsync(hostname);
                String classify = "ali-httpdns";
                if (ips != null && ips.length > 0) {
                    out = resolveAll(ips);
                }
                if (out == null || out.size() == 0) {
                    // fall back to the system resolver
                    out = Dns.SYSTEM.lookup(hostname);
                    classify = "local";
                }
                long end = System.currentTimeMillis();
                int duration = (int) (end - start);
                LogManager.getPrimaryChannel().logDnsInfo(hostname, out, duration, null, classify);
                return out;
            } catch (Exception e) {
                long end = System.currentTimeMillis();
                int duration = (int) (end - start);
                LogManager.getPrimaryChannel().logDnsInfo(hostname, null, duration, e.getMessage(), "local");
                throw e;
            }
        }

        /**
         * Each entry is passed to InetAddress.getByName, and entries it rejects are skipped. The
         * list may come back empty, which sends lookup to the system resolver.
         */
        public static List<InetAddress> resolveAll(String[] ips) {
            List<InetAddress> out = new ArrayList<>();
            int length = ips.length;
            for (int i = 0; i < length; i++) {
                try {
                    InetAddress address = InetAddress.getByName(ips[i]);
                    out.add(address);
                } catch (UnknownHostException e) {
                    continue;
                }
            }
            return out;
        }

        @Override
        public boolean shouldDegradeHttpDNS(String hostName) {
            return shouldUseProxy(context);
        }

        /**
         * A proxy counts only when both a host and a port are found. On API 14 and above they come
         * from the http.proxyHost and http.proxyPort system properties, with a missing port read
         * as -1. A non-numeric port makes Integer.parseInt throw NumberFormatException.
         */
        public static boolean shouldUseProxy(Context context) {
            String host;
            int port;

            boolean isPostHoneycomb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
            if (isPostHoneycomb) {//ICE_CREAM_SANDWICH 及其以上版本
                host = System.getProperty("http.proxyHost");
                String portString = System.getProperty("http.proxyPort");
                port = Integer.parseInt(portString != null ? portString : "-1");
            } else {
                host = Proxy.getHost(context);
                port = Proxy.getPort(context);
            }
            return host != null && port != -1;
        }
    }
}
