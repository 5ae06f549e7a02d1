package cn.cydevex.net.upload;

import cn.cydevex.upload.client.ChunkUploader;

/**
 * The upload listener under the name some callers use: it is ChunkUploader's listener.
 */
public class Uploader {
    public interface UploadListener extends ChunkUploader.UploadListener {
    }
}
