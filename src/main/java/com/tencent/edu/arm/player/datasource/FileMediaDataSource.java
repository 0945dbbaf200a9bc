/*
 * Serves media bytes from a local file through a read-only RandomAccessFile whose length is read
 * once at construction; close zeroes that size and drops the handle.
 */
package com.tencent.edu.arm.player.datasource;

import com.tencent.edu.arm.player.misc.IMediaDataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileMediaDataSource implements IMediaDataSource {

    private RandomAccessFile mFile;
    private long mFileSize;

    public FileMediaDataSource(File file) throws IOException {
        mFile = new RandomAccessFile(file, "r");
        mFileSize = mFile.length();
    }

    @Override
    public void close() throws IOException {
        mFileSize = 0;
        mFile.close();
        mFile = null;
    }

    @Override
    public long getSize() {
        return mFileSize;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // Seeking only on a mismatch lets sequential reads continue from the current pointer
        // without an extra seek.
        if (mFile.getFilePointer() != position) {
            mFile.seek(position);
        }

        if (size == 0) {
            return 0;
        }

        return mFile.read(buffer, offset, size);
    }
}
