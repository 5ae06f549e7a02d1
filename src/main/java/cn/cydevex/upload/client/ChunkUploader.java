/*
 * Uploads one local file to the upload service on the calling thread and reports through an
 * optional UploadListener. Files whose MD5 already yields a URI from the service finish at once.
 * Files up to 2 MiB go in one request, and larger ones up to maxFileSize are sent block by block.
 * Before each block, the session id, block size and index are stored in the ResumeStore under the
 * file path, so a later upload of the same path resends from that block. Failures pass through
 * handleFailure, which may restart the session once or resend the current block.
 */
package cn.cydevex.upload.client;

import java.io.IOException;
import java.io.RandomAccessFile;

import cn.cydevex.util.Logger;
import cn.cydevex.util.cache.FileUtils;

public class ChunkUploader {
    /**
     * The final block takes the whole tail once fewer than two full blocks remain, so it can be
     * longer than blockSize. Example with fileSize 10485760 and blockSize 4194304: index 0 leaves
     * 10485760, which is not below 8388608, so it gets 4194304. Index 1 leaves 6291456, which is
     * below 8388608, so it gets all 6291456 and there is no index 2.
     */
    private int calcBlockSize(int blockIndex) {
        int blockSize = uploadSession.getBlockSize();
        long remaining = fileSize - blockIndex * blockSize;
        if (remaining < 2 * blockSize) {
            return (int) remaining;
        } else {
            return blockSize;
        }
    }

    /**
     * Callbacks run on the thread that called upload, and none fire after cancel; total and
     * progress are byte counts.
     */
    public interface UploadListener {
        void onProgress(int total, int progress);

        void onSuccess(UploadResult result);

        void onError(Exception ex);
    }

    /**
     * Passed to onError when the file exceeds maxFileSize; getLimit returns that limit in bytes.
     */
    public static class FileTooLargeException extends Exception {
        private long limit;

        FileTooLargeException(String message, long limit) {
            super(message);
            this.limit = limit;
        }

        public long getLimit() {
            return limit;
        }
    }

    private void notifyProgress(int total, int progress) {
        Logger.debug("notifyProgress total: " + this.fileSize + " progress: " + progress);
        if (listener != null && !cancelled) {
            listener.onProgress(total, progress);
        }
    }

    private void notifySuccess(UploadResult result) {
        Logger.debug("notifySuccess: " + result.getUri());
        if (listener != null && !cancelled) {
            listener.onSuccess(result);
        }
    }

    /**
     * A retryable server error restarts from block 0 with a new session, at most once per upload
     * call, because only upload resets restarted; errors from that restart come back here.
     * Otherwise the current block may be resent, and anything else goes to onError. This runs
     * inside upload's catch, before finally closes the file, so retries can still read from it.
     */
    private void handleFailure(Exception ex) {
        if (shouldRetryServer(ex) && !restarted) {
            restarted = true;
            try {
                restartUpload();
            } catch (Exception e) {
                handleFailure(e);
            }
        } else if (shouldRetryBlock(ex)) {
            try {
                uploadCurrentBlock();
            } catch (Exception e) {
                handleFailure(e);
            }
        } else {
            notifyError(ex);
        }
    }

    /**
     * Reuses the stored upload id and block size so block boundaries match the earlier run. The
     * saved index is the block that was about to be sent, so that block is sent again.
     */
    private boolean tryResume(String filePath) {
        Logger.debug("tryResume:" + filePath);
        ResumeStore.ResumeRecord unit = this.resumeStore.find(filePath);
        if (unit == null) {
            return false;
        } else {
            long uploadId = unit.uploadId;
            int blockSize = unit.blockSize;
            int index = unit.index;
            this.uploadSession = new UploadSession(uploadId, blockSize);
            this.currentBlock = loadBlock(index);
            Logger.debug("resumed:" + filePath);
            return true;
        }
    }

    private BlockInfo loadBlock(int index) {
        int size = calcBlockSize(index);
        Logger.debug("getBlockAtIndex: " + index + "size: " + size + "total:" + fileSize);
        return new BlockInfo(filePath, index, size);
    }

    private void closeFile() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                Logger.debug("closeFile: " + e.getMessage());
            }
            file = null;
        }
    }

    /**
     * Sets fileSize, which every size check in upload and all block arithmetic read, so this must
     * run first.
     */
    private void openFile() throws IOException {
        file = new RandomAccessFile(filePath, "r");
        fileSize = file.length();
        Logger.debug("initFile:" + filePath + "filesize: " + fileSize);
    }

    private boolean shouldRetryServer(Exception ex) {
        if (cancelled) {
            return false;
        }
        if (ex instanceof UploadService.ServerException) {
            return ((UploadService.ServerException) ex).isRetryable();
        }
        return false;
    }

    private void restartUpload() throws UploadService.ServerException, UploadService.ClientException {
        Logger.debug("freshUpload: remove unit--> " + filePath);
        resumeStore.remove(filePath);
        initSession();
        uploadCurrentBlock();
    }

    /**
     * Rejects everything shouldRetryServer accepts, so a retryable server error whose one restart
     * is spent goes to onError. Only a retryable UnknownException passes, and only while
     * retryEnabled is set and retryCount is below maxRetries, which start as false and 0.
     */
    private boolean shouldRetryBlock(Exception ex) {
        if (cancelled) {
            return false;
        }

        if (!this.retryEnabled) {
            return false;
        }
        if (this.retryCount >= this.maxRetries) {
            return false;
        }
        if (shouldRetryServer(ex)) {
            return false;
        }
        if (ex instanceof UploadService.UnknownException) {
            return ((UploadService.UnknownException) ex).isRetryable();
        } else {
            return false;
        }
    }

    /**
     * The resume point is saved before the cancel check and the send, so an interrupted run
     * resends this block. Each block recurses into the next, so stack depth grows with the block
     * count. After the last block, finishUpload runs and the record is removed before onSuccess.
     */
    private void uploadCurrentBlock() {
        saveResumeState();

        if (cancelled) {
            return;
        }

        Logger.debug("uploadBlock:" + this.currentBlock.getIndex() + " size: " + this.currentBlock.getSize());
        this.uploadApi.uploadBlock(uploadSession, currentBlock, file);
        int total = (int) this.fileSize;
        // End offset of the block just sent: in the example above, 4194304 after block 0 and
        // 10485760 after block 1.
        int progress = uploadSession.getBlockSize() * this.currentBlock.getIndex() + this.currentBlock.getSize();
        notifyProgress(total, progress);
        if (hasMoreBlocks()) {
            this.currentBlock = loadBlock(currentBlock.getIndex() + 1);
            uploadCurrentBlock();
        } else {
            Logger.debug("upload finished");
            UploadResult result = this.uploadApi.finishUpload(uploadSession.getUploadId(), this.mimeType, this.bussType);
            resumeStore.remove(filePath);
            notifySuccess(result);
        }
    }

    private void notifyError(Exception ex) {
        Logger.debug("notifyError: " + ex.getMessage());
        if (listener != null && !cancelled) {
            listener.onError(ex);
        }
    }

    private void saveResumeState() {
        Logger.debug("saveCurrentBlockForResume:" + this.currentBlock.getIndex() + " size: " + this.currentBlock.getSize());
        ResumeStore.ResumeRecord unit = new ResumeStore.ResumeRecord();
        unit.blockSize = this.uploadSession.getBlockSize();
        unit.index = this.currentBlock.getIndex();
        unit.uploadId = this.uploadSession.getUploadId();
        unit.path = filePath;
        this.resumeStore.put(unit);
    }

    /**
     * Returns the service result when it carries a URI, else null; cancel also yields null. Files
     * up to 4096 bytes go straight to the full MD5 check. Larger ones send a fingerprint first and
     * compute the full MD5 only when the service reports a match.
     */
    private UploadResult tryInstantUpload() throws UploadService.ServerException, UploadService.ClientException {
        if (this.fileSize <= 4 * 1024) {
            String md5 = FileUtils.computeMd5(filePath);
            UploadResult res = this.uploadApi.checkAllMd5(md5, this.bussType);

            if (cancelled) {
                return null;
            }
            return res.hasUri() ? res : null;
        } else {
            String fileFingerprint = FileUtils.computeFingerprint(filePath);

            if (cancelled) {
                return null;
            }

            boolean exists = this.uploadApi.checkSampleMd5(fileFingerprint);
            if (!exists) {
                return null;
            } else {
                String md5 = FileUtils.computeMd5(filePath);
                UploadResult res = this.uploadApi.checkAllMd5(md5, bussType);
                return res.hasUri() ? res : null;
            }
        }
    }

    private void initSession() throws UploadService.ServerException, UploadService.ClientException {
        uploadSession = uploadApi.initBlock((int) fileSize);
        currentBlock = loadBlock(0);
    }

    /**
     * Because calcBlockSize folds the tail into the last block, this turns false exactly when the
     * end offset reaches fileSize.
     */
    private boolean hasMoreBlocks() {
        int nextOffset = this.currentBlock.getIndex() * uploadSession.getBlockSize() + this.currentBlock.getSize();
        return nextOffset < this.fileSize;
    }

    private String filePath;
    private RandomAccessFile file;
    private long fileSize;
    private String mimeType;
    private String bussType;
    private UploadSession uploadSession;
    private BlockInfo currentBlock;
    private UploadListener listener;
    private boolean retryEnabled = false;
    private int maxRetries = 0;
    private int retryCount = 0;
    private boolean restarted = false;

    private long maxFileSize = 200 * 1024 * 1024;   //default 200M

    private volatile boolean cancelled = false;

    public ChunkUploader setListener(UploadListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Only sets the flag: a block request in progress finishes, no further block is sent, and no
     * listener callback fires afterwards.
     */
    public void cancel() {
        cancelled = true;
    }

    private UploadService uploadApi;
    private ResumeStore resumeStore;

    public ChunkUploader(UploadService uploadApi, ResumeStore cache) {
        this.uploadApi = uploadApi;
        this.resumeStore = cache;
    }

    /**
     * Returns when the upload finishes, fails or is cancelled. The resume record, not this object,
     * carries progress between calls.
     */
    public void upload(final String filePath, final String mimeType, String bussType) {
        this.filePath = filePath;
        this.mimeType = mimeType;
        this.bussType = bussType;
        this.restarted = false;

        try {
            openFile();

            UploadResult res = tryInstantUpload();

            if (cancelled) {
                return;
            }

            if (res != null) {
                notifySuccess(res);
                return;
            }

            if (this.fileSize <= 2 * 1024 * 1024) {
                notifySuccess(this.uploadApi.uploadOnce(this.bussType, filePath));
                return;
            }

            if (this.fileSize > maxFileSize) {
                notifyError(new FileTooLargeException("File too large", maxFileSize));
                return;
            }

            if (cancelled) {
                return;
            }

            boolean resumed = tryResume(filePath);
            if (resumed) {
                uploadCurrentBlock();
            } else {
                restartUpload();
            }
        } catch (Exception ex) {
            handleFailure(ex);
        } finally {
            closeFile();
        }
    }
}
