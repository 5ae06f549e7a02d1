/*
 * Declares the package-private operations a concrete uploader must supply (session setup, block
 * upload, completion, hash checks and single-request upload), plus the error codes and exception
 * types they use. The exceptions are inner, non-static classes, so each instance belongs to an
 * UploadService object and can only be created through one. Every UploadException carries an
 * integer code and a retryable flag that starts out false.
 */
package cn.cydevex.upload.client;

import java.io.RandomAccessFile;

public abstract class UploadService {
    public static final int SERIOUS_ERROR = 0;
    public static final int UNKNOWN_ERROR = 1;
    public static final int JSON_EXCEPTION = 2;
    public static final int SERVER_RESPONSE_ERROR = 3;

    abstract UploadSession initBlock(int size) throws ServerException, ClientException;

    abstract UploadResult finishUpload(long uploadId, String mimeType, String bussType);

    abstract UploadResult checkAllMd5(String md5, String bussType) throws ServerException, ClientException;

    abstract void uploadBlock(UploadSession uploadSession, BlockInfo blockInfo, RandomAccessFile randomAccessFile);

    abstract boolean checkSampleMd5(String md5) throws ClientException;

    abstract UploadResult uploadOnce(String bussType, String filePath);

    public abstract class UploadException extends Exception {
        /**
         * The default of 1 is replaced by the constructor argument.
         */
        private int code = 1;
        private boolean retryable = false;

        public UploadException(int code, String message) {
            super(message);
            this.code = code;
        }

        public void setRetryable(boolean retryable) {
            this.retryable = retryable;
        }

        public boolean isRetryable() {
            return this.retryable;
        }
    }

    public class UnknownException extends UploadException {
        protected UnknownException() {
            super(UploadService.SERIOUS_ERROR, null);
        }
    }

    public class ServerException extends UploadException {
        public ServerException(int code, String message) {
            super(code, message);
        }
    }

    public class ClientException extends UploadException {
        public ClientException(int errCode, String message) {
            super(errCode, message);
            // ClientException is made non-retryable at construction; a later setRetryable call can
            // still change that.
            super.setRetryable(false);
        }
    }
}
