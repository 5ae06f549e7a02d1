/*
 * An append-only file of log records. Each record is a 2-byte version (always written as 1), the
 * id in writeUTF form and the item's JSON in writeUTF form. Reads start from the beginning of the
 * file. dropFirst removes the oldest records by copying the rest to a .tmp file, renaming it and
 * reopening. append triggers that once the file is larger than maxSize. firstTimestamp caches the
 * clientts of the first record. merge appends another store's file, or takes it over when this one
 * is empty.
 */
package cn.cydevex.log;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class LogStore {
    private File file;
    private RandomAccessFile raf;
    private int maxSize = 5 * 1024 * 1024;
    /**
     * 0 means no readable first record. It is recomputed on open and after an append while it is
     * still 0.
     */
    private long firstTimestamp = 0;

    /**
     * Copies from raf's current position to the end, so the caller must position raf first, as
     * dropFirst does.
     */
    private static void copyRemaining(RandomAccessFile raf, File file) {
        if (file.exists())
            file.delete();
        int k = 0;
        try {
            byte[] buf = new byte[4096];
            RandomAccessFile writer = new RandomAccessFile(file, "rw");
            do {
                k = raf.read(buf);
                if (k > 0) {
                    writer.write(buf, 0, k);
                }
            } while (k > 0);
            writer.close();
        } catch (IOException e) {
            Log.e("LogStore", "copyRemain: " + e.getMessage());
        }
    }

    /**
     * Moves the shared file pointer to the first record, so any later write must seek again, as
     * append does.
     */
    private long readFirstTimestamp() {
        try {
            raf.seek(0);
            LogItem item = readItem();
            if (item != null) {
                return item.getClientTime();
            }
        } catch (IOException e) {

        }
        return 0;
    }

    /**
     * The version and id are read only to advance the pointer. It returns null at end of file, on
     * a truncated record or when the content is not valid JSON.
     */
    private LogItem readItem() {
        try {
            short v = raf.readShort();
            String id = raf.readUTF();
            String content = raf.readUTF();
            return LogItem.parse(content);
        } catch (IOException e) {
        }
        return null;
    }

    public LogStore(File file) {
        this.file = file;
        open();
    }

    private void open() {
        try {
            raf = new RandomAccessFile(file, "rw");
            firstTimestamp = readFirstTimestamp();
        } catch (FileNotFoundException e) {
            Log.e("LogStore", e.getMessage());
        }
    }

    private void close() {
        if (raf != null) {
            try {
                raf.close();
                raf = null;
            } catch (IOException e) {
                Log.e("LogStore", e.getMessage());
            }
        }
    }

    public long getFirstTimestamp() {
        return firstTimestamp;
    }

    public void setMaxSize(int length) {
        this.maxSize = length;
    }

    public void append(LogItem item) {
        long len = file.length();
        // Uses the size on disk before writing. With the default 5,242,880 bytes, the first append
        // after the file passes that size first drops the oldest 200 records.
        if (len > maxSize) {
            // 一次删除200条记录
            dropFirst(200);
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeShort(1);
            dos.writeUTF(item.getId());
            String content = item.toJson();
            // writeUTF throws when the encoded text is over 65,535 bytes. That exception is caught
            // below and logged, and the record is not written.
            dos.writeUTF(content);
            dos.flush();
            // Reads leave the pointer elsewhere, so seek to the end to append.
            raf.seek(raf.length());
            raf.write(bos.toByteArray());
            if (firstTimestamp == 0) {
                firstTimestamp = readFirstTimestamp();
            }
        } catch (IOException e) {
            Log.e("LogStore", e.getMessage());
        }
    }

    public long getFileSize() {
        return file.length();
    }

    /**
     * Reads up to maxCount records from the start without removing them, and stops at the first
     * unreadable one.
     */
    public List<LogItem> readLogs(int maxCount) {
        List<LogItem> out = new ArrayList<LogItem>(maxCount);
        if (maxCount <= 0)
            return out;
        try {
            raf.seek(0);
            while (maxCount > 0) {
                LogItem item = readItem();
                if (item == null)
                    break;
                out.add(item);
                maxCount--;
            }
        } catch (IOException e) {
            Log.e("LogStore", "readLogsAtFirst:" + e.getMessage());
        }
        return out;
    }

    public void dropFirst(int count) {
        try {
            raf.seek(0);
            while (count > 0) {
                try {
                    raf.readShort();
                    raf.readUTF();
                    // length prefix written by writeUTF is unsigned
                    int len = raf.readUnsignedShort();
                    // Each record is skipped by reading the unsigned content length and jumping
                    // past it. If there are fewer than count records, every complete one is
                    // dropped.
                    raf.seek(raf.getFilePointer() + len);
                    count--;
                } catch (IOException e) {
                    break;
                }
            }
            File tmpFile = new File(file.getAbsolutePath() + ".tmp");
            copyRemaining(raf, tmpFile);
            file.delete();
            raf.close();
            tmpFile.renameTo(file);
            // Reopening points raf at the new file and recomputes firstTimestamp.
            open();
        } catch (IOException e) {
            Log.e("LogStore", e.getMessage());
        }
    }

    public void merge(LogStore other) {
        final int bufSize = 4096;
        File otherFile = other.file;
        if (otherFile.exists() && otherFile.length() != 0) {
            if (file.exists() && file.length() != 0) {
                // The limit is maxSize plus 1,048,576 (4096 × 256) bytes, which is 6,291,456 bytes
                // with the default size.
                if (otherFile.length() + file.length() > maxSize + bufSize * 256) {
                    Log.e("LogStore", "extractAllLogsFromLogStore, too large");
                    return;

                }
                RandomAccessFile otherRaf = other.raf;
                byte[] buf = new byte[bufSize];
                try {
                    raf.seek(raf.length());
                    otherRaf.seek(0);
                    int k = otherRaf.read(buf, 0, bufSize);
                    // read returns -1 at end of file, which ends the copy.
                    while (k >= 0) {
                        raf.write(buf, 0, k);
                        k = otherRaf.read(buf, 0, bufSize);
                    }
                } catch (IOException e) {
                    Log.e("LogStore", e.getMessage());
                    return;
                }
                // Empties the other store by deleting its file and reopening a new empty file at
                // the same path.
                other.close();
                String path = otherFile.getAbsolutePath();
                otherFile.delete();
                other.file = new File(path);
                other.open();
            } else {
                // This store is empty, so the other's file is moved in by rename. Both stores
                // reopen, which recomputes their first timestamps.
                close();
                if (file.exists())
                    file.delete();
                String path = otherFile.getAbsolutePath();
                other.close();
                otherFile.renameTo(file);
                other.file = new File(path);
                other.open();
                open();
            }
        }
    }
}
