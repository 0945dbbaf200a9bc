package com.tencent.edu.arm.player.misc;

import java.io.IOException;

/**
 * A source of media bytes read at any position.
 */
public interface IMediaDataSource {
    /**
     * Reads up to size bytes at position into buffer at offset; returns the count read, or -1 at
     * the end.
     */
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    long getSize() throws IOException;

    void close() throws IOException;
}
