/*
 * Holds the upload id and block size returned by initBlock; uploadBlock multiplies a block index
 * by this size to find the block's offset in the file.
 */
package cn.cydevex.upload.client;

public class UploadSession {
    private long uploadId;
    private int blockSize;

    public UploadSession(long uploadId, int blockSize) {
        this.uploadId = uploadId;
        this.blockSize = blockSize;
    }

    public long getUploadId() {
        return uploadId;
    }

    public int getBlockSize() {
        return blockSize;
    }
}
