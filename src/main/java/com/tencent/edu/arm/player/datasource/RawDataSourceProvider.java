/*
 * Serves readAt calls from the byte range an AssetFileDescriptor covers. It opens one input stream
 * lazily and reads through its FileChannel at absolute file offsets, so reads need not be in
 * order. Positions are relative to the start of the range, and close releases both the stream and
 * the descriptor.
 */
package com.tencent.edu.arm.player.datasource;

import android.content.res.AssetFileDescriptor;

import com.tencent.edu.arm.player.misc.IMediaDataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads a media source from an asset (or any part of a file) given as an AssetFileDescriptor.
 */
public class RawDataSourceProvider implements IMediaDataSource {
    private AssetFileDescriptor mDescriptor;
    private FileInputStream mStream;

    public RawDataSourceProvider(AssetFileDescriptor descriptor) {
        mDescriptor = descriptor;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // The comparison also catches a position exactly equal to the size, so a read at the very
        // end returns -1 rather than 0 bytes.
        if (position >= getSize()) {
            return -1;
        }
        if (mStream == null) {
            mStream = mDescriptor.createInputStream();
        }
        FileChannel channel = mStream.getChannel();
        // Clamps the read to the bytes left. For example, size 4096 at position 9000 of a
        // 10000-byte range reads 1000. The result is at most size, so the int cast loses nothing.
        int count = (int) Math.min(size, getSize() - position);
        // This positional read does not move the stream's own position, and it may return fewer
        // bytes than count.
        return channel.read(ByteBuffer.wrap(buffer, offset, count), mDescriptor.getStartOffset() + position);
    }

    @Override
    public long getSize() throws IOException {
        long length = mDescriptor.getLength();
        // When the descriptor's length is unknown, the whole file's stat size is used instead.
        return length != AssetFileDescriptor.UNKNOWN_LENGTH ? length : mDescriptor.getParcelFileDescriptor().getStatSize();
    }

    @Override
    public void close() throws IOException {
        if (mStream != null) {
            mStream.close();
            mStream = null;
        }
        mDescriptor.close();
    }
}
