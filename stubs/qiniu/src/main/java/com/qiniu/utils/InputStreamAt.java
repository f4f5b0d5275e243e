/*
 * Part of a small working replacement for the old Qiniu client API (com.qiniu.*), which no
 * registry serves: only what the SDK's QiNiuUploadTask calls, doing real HTTP through HttpClient.
 */
package com.qiniu.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** A file read at the offsets asked for. */
public class InputStreamAt {

    private final RandomAccessFile file;
    private final long length;
    private long offset;

    private InputStreamAt(RandomAccessFile file, long length) {
        this.file = file;
        this.length = length;
    }

    public static InputStreamAt fromFile(File f) throws FileNotFoundException {
        return new InputStreamAt(new RandomAccessFile(f, "r"), f.length());
    }

    public long length() {
        return length;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    /** Reads the next length bytes from the offset, which moves past them. */
    public Input readNext(int length) throws IOException {
        byte[] data = new byte[length];
        file.seek(offset);
        file.readFully(data);
        offset += length;
        return new Input(data);
    }

    public void close() {
        try {
            file.close();
        } catch (IOException e) {
            // nothing is left to read
        }
    }

    /** Bytes already read, handed out in order. */
    public static class Input {
        private final byte[] data;
        private int position;

        Input(byte[] data) {
            this.data = data;
        }

        public byte[] readNext(int length) {
            byte[] part = new byte[length];
            System.arraycopy(data, position, part, 0, length);
            position += length;
            return part;
        }
    }
}
