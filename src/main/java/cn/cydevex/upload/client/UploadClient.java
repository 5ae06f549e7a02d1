/*
 * Carries out the upload service calls as signed JSON or multipart POSTs to endpoint paths under a
 * base URL. initBlock opens a chunked session and returns its upload id and block size.
 * uploadBlock reads one block from the file, at offset index times block size, and sends it.
 * finishUpload completes the session. checkSampleMd5 and checkAllMd5 query the server by hash, and
 * uploadOnce sends a whole file in one request. Failures become a ServerException or a
 * ClientException, with the retryable flag set from the response error code; the rethrow helper
 * lets methods that declare no checked exceptions raise them anyway.
 */
package cn.cydevex.upload.client;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.JsonRequest;
import cn.cydevex.net.NetClient;
import cn.cydevex.util.Logger;

public abstract class UploadClient extends UploadService {
    private String baseUrl;
    private NetClient client;

    public UploadClient(String baseUrl, NetClient client) {
        this.baseUrl = baseUrl;
        this.client = client;
    }

    /**
     * The setting talk.upload.url (system property, else env TALK_UPLOAD_URL) replaces baseUrl.
     */
    private String buildUrl(String path) {
        // The lookup runs on every call, so a property set after construction applies to the next
        // request; with neither setting present, buildUrl("/upload/once") returns baseUrl followed
        // by "/upload/once".
        String url = System.getProperty("talk.upload.url", System.getenv("TALK_UPLOAD_URL"));
        return (url != null ? url : baseUrl) + path;
    }

    private boolean isNetworkError(int code) {
        // -2, -3 and -4 are the codes this class treats as network failures.
        return (code == -2 || code == -3 || code == -4);
    }

    private boolean shouldRetry(int code) {
        // Returns true unless the code is 1000, 1001 or 1002; the network check adds nothing,
        // since -2 to -4 are never those values. For example, code 500 gives true and code 1001
        // gives false.
        return isNetworkError(code) || (code != 1000 && code != 1001 && code != 1002);
    }

    @Override
    UploadSession initBlock(int size) throws ServerException, ClientException {
        Logger.debug("initBlock: " + " size: " + size);
        JSONObject obj = new JSONObject();
        try {
            obj.put("size", size);
        } catch (JSONException e) {
            throw new ClientException(JSON_EXCEPTION, "JsonException:" + e.getMessage());
        }
        NetClient.Response response = postJson(buildUrl("/upload/blockinit"), obj);
        if (!response.success) {
            // Not marked retryable, because UploadException starts with retryable set to false.
            throw new ServerException(SERVER_RESPONSE_ERROR, response.getErrorMessage());
        }
        JSONObject json = response.json;
        long uploadId = json.optLong("uploadid");
        int blockSize = json.optInt("bsize", 0);
        Logger.debug("initBlock result, uploadId: " + uploadId + " blockSize:" + blockSize);
        // A missing bsize becomes 0 through optInt, and a zero block size would send every block's
        // seek to offset 0, so it is rejected here.
        if (blockSize == 0) {
            throw new ClientException(SERVER_RESPONSE_ERROR, "blockSize is zero");
        }
        return new UploadSession(uploadId, blockSize);
    }

    @Override
    UploadResult finishUpload(long uploadId, String mimeType, String bussType) {
        // The method declares no checked exceptions, so the ones thrown below leave through
        // rethrow in the catch.
        try {
            Logger.debug("uploadFinish, upload id: " + uploadId + " mimeType: " + mimeType + " bussType:" + bussType);
            JSONObject obj = new JSONObject();
            try {
                obj.put("uploadid", uploadId);
                obj.put("conttype", mimeType);
                obj.put("busstype", bussType);
            } catch (JSONException e) {
                throw new ClientException(JSON_EXCEPTION, "JsonException:" + e.getMessage());
            }
            NetClient.Response response = postJson(buildUrl("/upload/blockcomplete"), obj);
            if (!response.success) {
                ServerException exception = new ServerException(SERVER_RESPONSE_ERROR, response.getErrorMessage());
                // Retryable unless the server answered with 1000, 1001 or 1002.
                exception.setRetryable(shouldRetry(response.errorCode));
                throw exception;
            }
            UploadResult result = UploadResult.fromJson(response.json);
            Logger.debug("uploadFinish, result uri: " + result.getUri() + " md5: " + result.getMd5());
            return result;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    UploadResult checkAllMd5(String md5, String bussType) throws ServerException, ClientException {
        Logger.debug("allCheckMd5: " + md5 + " bussType: " + bussType);
        if (md5 == null || md5.length() == 0) {
            throw new ClientException(JSON_EXCEPTION, "Md5 cannot be empty");
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("md5", md5);
            obj.put("busstype", bussType);
        } catch (JSONException e) {
            throw new ClientException(JSON_EXCEPTION, "JsonException:" + e.getMessage());
        }
        NetClient.Response response = postJson(buildUrl("/upload/allcheck"), obj);
        if (!response.success) {
            throw new ServerException(SERVER_RESPONSE_ERROR, response.getErrorMessage());
        }
        UploadResult result = UploadResult.fromJson(response.json);
        Logger.debug("allCheckMd5 result uri: " + response.json);

        return result;
    }

    /**
     * Every JSON call goes through this method, so a subclass can override the transport for all
     * of them at once.
     */
    protected NetClient.Response postJson(String targetUrl, JSONObject json) {
        return this.client.postSigned(targetUrl, json.toString());
    }

    protected NetClient.Response postFile(String targetUrl, JSONObject json, NetClient.FormPart part) {
        new JsonRequest(targetUrl, client, json, null);
        return this.client.postSingleFile(targetUrl, part, json);
    }

    protected NetClient.Response postData(String targetUrl, JSONObject json, String key, byte[] data) {
        new JsonRequest(targetUrl, client, json, null);
        return this.client.uploadBytes(targetUrl, key, data, json);
    }

    @Override
    void uploadBlock(UploadSession uploadSession, BlockInfo block, RandomAccessFile raf) {
        try {
            Logger.debug("uploadBlock, upload id: " + uploadSession.getUploadId() + " block at: " + block.getIndex() + " block size:  " + block.getSize());
            JSONObject obj = new JSONObject();
            try {
                obj.put("uploadid", uploadSession.getUploadId());
                obj.put("block", block.getIndex());
            } catch (JSONException e) {
                throw new ClientException(JSON_EXCEPTION, "JsonException:" + e.getMessage());
            }

            byte[] buffer = new byte[block.getSize()];
            try {
                // Worked example: block index 3 with a session block size of 1024 seeks to byte
                // 3072.
                raf.seek(block.getIndex() * uploadSession.getBlockSize());
                raf.read(buffer, 0, block.getSize());
            } catch (IOException e) {
                // Local read failures use the JSON_EXCEPTION code and, like every ClientException,
                // are not retryable.
                throw new ClientException(JSON_EXCEPTION, "read local file exception:" + e.getMessage());
            }
            NetClient.Response response = postData(buildUrl("/upload/blockdata"), obj, "data", buffer);
            if (!response.success) {
                // Only network errors (-2, -3, -4) become retryable ServerExceptions; any other
                // failure, including codes that shouldRetry would accept, becomes a non-retryable
                // ClientException.
                if (isNetworkError(response.errorCode)) {
                    ServerException exception = new ServerException(SERVER_RESPONSE_ERROR, response.getErrorMessage());
                    exception.setRetryable(shouldRetry(response.errorCode));
                    throw exception;
                }
                throw new ClientException(SERVER_RESPONSE_ERROR, response.getErrorMessage());
            }
            // The size the server reports is only logged; success is decided by response.success
            // alone.
            int size = response.json.optInt("size");
            Logger.debug("uploadBlock, upload id: " + uploadSession.getUploadId() + " size: " + size);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override
    boolean checkSampleMd5(String md5) throws ClientException {
        Logger.debug("sampleCheckMd5: " + md5);
        if (md5 == null || md5.length() == 0) {
            throw new ClientException(JSON_EXCEPTION, "Md5 cannot be empty");
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("sample", md5);
        } catch (JSONException e) {
            throw new ClientException(JSON_EXCEPTION, "JsonException:" + e.getMessage());
        }
        NetClient.Response response = postJson(buildUrl("/upload/samplecheck"), obj);
        if (!response.success) {
            // A failed sample check raises ClientException, as its throws clause requires, so it
            // is never retryable.
            throw new ClientException(SERVER_RESPONSE_ERROR, response.getErrorMessage());
        }
        // A missing issame field counts as not the same.
        boolean same = response.json.optBoolean("issame", false);
        Logger.debug("sampleCheckMd5 result: " + same);
        return same;
    }

    @Override
    UploadResult uploadOnce(String bussType, String filePath) {
        try {
            Logger.debug("uploadOnce, bussType: " + bussType + " file: " + filePath);
            JSONObject obj = new JSONObject();
            try {
                obj.put("busstype", bussType);
            } catch (JSONException e) {
                throw new ClientException(JSON_EXCEPTION, "JsonException:" + e.getMessage());
            }
            // The whole file is sent as the form field data in one request, with no splitting into
            // blocks and no resume.
            NetClient.FormPart part = new NetClient.FormPart(new File(filePath), "data");
            NetClient.Response response = postFile(buildUrl("/upload/once"), obj, part);
            if (!response.success) {
                ServerException exception = new ServerException(SERVER_RESPONSE_ERROR, response.getErrorMessage());
                exception.setRetryable(shouldRetry(response.errorCode));
                throw exception;
            }
            UploadResult result = UploadResult.fromJson(response.json);
            Logger.debug("uploadOnceFinish, result:" + result.getUri());
            return result;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of type erasure the cast is unchecked, so the original throwable escapes
        // unchanged while the compiler sees only a RuntimeException return; callers write throw
        // rethrow(th) so that flow analysis is satisfied.
        throw (T) thrown;
    }
}
