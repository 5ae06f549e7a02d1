package cn.cydevex.upload.client;

/**
 * One block of the file being uploaded: its position within the upload and its size in bytes.
 */
public class BlockInfo {
    private String filePath;
    private int index;
    private int size;

    public BlockInfo(String filePath, int index, int size) {
        this.filePath = filePath;
        this.index = index;
        this.size = size;
    }

    public int getIndex() {
        return index;
    }

    public int getSize() {
        return size;
    }
}
