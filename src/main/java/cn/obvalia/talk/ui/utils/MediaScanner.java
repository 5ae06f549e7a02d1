/*
 * Adds one file to the media library. The constructor connects to the system scanner, the
 * connected callback asks for a scan of the file's absolute path with no MIME type, and the
 * completion callback disconnects.
 */
package cn.obvalia.talk.ui.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * 扫描文件，使其加入媒体库
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection scanner;
    private File file;

    public MediaScanner(Context context, File file) {
        this.file = file;
        scanner = new MediaScannerConnection(context, this);
        scanner.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        scanner.scanFile(file.getAbsolutePath(), null);
    }

    // 扫描结束回调
    @Override
    public void onScanCompleted(String path, Uri uri) {
        scanner.disconnect();
    }
}
