package com.elverel.core.util;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;

/**
 * A helper class for maintaining an internal buffer of bytes read from an InputStream.
 * The caller can read from the buffer in a FIFO manner, or get the location of a certain
 * byte sequence in the buffer, allowing the caller to drop data until the byte sequence
 * is reached.
 */
public class StreamBuffer {
    /**
     * Valid bytes always lie in m_buffer[m_offset, m_offset + m_length). Every public index is
     * relative to m_offset.
     */
    private static final int DEFAULT_CAPACITY = 1024;

    // backing storage for the buffered bytes
    private byte[] m_buffer;

    // index in buffer where valid data starts
    private int m_offset;

    // number of valid bytes in the buffer
    private int m_length;

    /**
     * Creates a buffer with default capacity.
     */
    public StreamBuffer() {
        this(DEFAULT_CAPACITY);
    }

    /**
     * Creates a buffer with the specified initial capacity.
     * @param capacity The capacity of the buffer. The buffer will resize if more space is needed.
     */
    public StreamBuffer(int capacity) {
        Preconditions.checkArgument(capacity >= 0, "capacity must be non-negative");
        m_buffer = new byte[capacity];
        m_offset = 0;
        m_length = 0;
    }

    /**
     * Returns the number of valid bytes that may be read from the buffer.
     */
    public int size() {
        return m_length;
    }

    /**
     * Returns the number of bytes that fit in the buffer before resizing.
     */
    int capacity() {
        return m_buffer.length;
    }

    /**
     * Fills the buffer with up to bytesToFill bytes from the given InputStream.
     * @return the number of bytes that were read.
     */
    public int fillFromStream(InputStream inputStream, int bytesToFill) throws IOException {
        Preconditions.checkArgument(bytesToFill > 0, "bytesToFill must be positive");

        // First make sure we have enough capacity
        ensureCapacity(m_length + bytesToFill);

        // Check for enough space at the end of buffer
        if (m_offset + m_length + bytesToFill > m_buffer.length) {
            // Compacts only when the tail lacks room. With capacity 1024, offset 900, length 100
            // and a fill of 200, no growth is needed, but 900 + 100 + 200 exceeds 1024. The data
            // moves to 0 and the stream is read into positions 100..300.
            compact();
        }

        // Now read from the stream
        int bytesRead = ByteStreams.read(inputStream, m_buffer, m_offset + m_length, bytesToFill);
        // ByteStreams.read stops early only at end of stream, so a short count, including 0, means
        // the stream is exhausted.
        m_length += bytesRead;
        return bytesRead;
    }

    /**
     * Inserts the given bytes at the specified index.
     */
    public void insert(byte[] bytesToInsert, int index) {
        Preconditions.checkArgument(bytesToInsert != null, "bytesToInsert must be non-null");
        // index may equal m_length, which appends.
        Preconditions.checkPositionIndex(index, m_length, "invalid index");

        // First make sure we have enough capacity
        ensureCapacity(m_length + bytesToInsert.length);

        // Shift existing bytes to make room for insertion
        System.arraycopy(m_buffer, m_offset, m_buffer, 0, index);
        // The prefix has already moved to the front, so the tail is shifted right past the gap;
        // System.arraycopy handles the overlapping ranges.
        System.arraycopy(m_buffer, m_offset + index, m_buffer, index + bytesToInsert.length, m_length - index);
        System.arraycopy(bytesToInsert, 0, m_buffer, index, bytesToInsert.length);
        // After an insert the data always starts at 0.
        m_offset = 0;
        m_length += bytesToInsert.length;
    }

    /**
     * Returns the index of the first position, starting from {@code startIndex}, that matches {@code pattern}.
     * Or -1 if this buffer does not contain pattern.
     */
    public int indexOf(byte[] pattern, int startIndex) {
        Preconditions.checkArgument(pattern != null, "pattern must be non-null");
        Preconditions.checkArgument(pattern.length > 0, "pattern must contain at least one byte");
        // startIndex must be below m_length, so searching an empty buffer throws
        // IndexOutOfBoundsException rather than returning -1.
        Preconditions.checkElementIndex(startIndex, m_length, "invalid startIndex");

        int matchPos = -1;
        // Stops at the last start where the whole pattern still fits.
        for (int i = startIndex; i < m_length - pattern.length + 1; i++) {
            if (matchAt(pattern, i)) {
                matchPos = i;
                break;
            }
        }

        return matchPos;
    }

    public boolean matchAt(byte[] pattern, int index) {
        Preconditions.checkArgument(pattern != null, "pattern must be non-null");
        Preconditions.checkArgument(pattern.length > 0, "pattern must contain at least one byte");
        Preconditions.checkElementIndex(index, m_length, "invalid startIndex");

        // A pattern that would run past the valid data is a mismatch, not an error.
        if (index + pattern.length > m_length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (m_buffer[index + m_offset + i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies bytes from buffer. Returns the number of bytes that were copied into destBuffer.
     */
    public int read(byte[] destBuffer, int destOffset, int bytesToCopy) {
        Preconditions.checkArgument(destBuffer != null, "destBuffer must be non-null");
        // destOffset must lie strictly inside destBuffer, so an empty destBuffer always throws.
        Preconditions.checkElementIndex(destOffset, destBuffer.length, "destOffset is not a valid offset into destBuffer");
        Preconditions.checkArgument(bytesToCopy <= destBuffer.length, "bytesToCopy is larger than the size of destBuffer");

        // Copies the least of what is requested, what is buffered and what fits after destOffset.
        // With 10 bytes buffered, an 8-byte destBuffer and destOffset 5, only 3 bytes are copied.
        int bytesCopied = Math.min(Math.min(bytesToCopy, m_length), destBuffer.length - destOffset);
        System.arraycopy(m_buffer, m_offset, destBuffer, destOffset, bytesCopied);
        // Space consumed at the front is reclaimed only by a later compact or resize.
        m_offset += bytesCopied;
        m_length -= bytesCopied;
        return bytesCopied;
    }

    /**
     * Grows to exactly the requested size with no spare room, and moves the data to offset 0.
     */
    private void ensureCapacity(int capacity) {
        if (capacity > m_buffer.length) {
            byte[] newBuffer = new byte[capacity];
            System.arraycopy(m_buffer, m_offset, newBuffer, 0, m_length);
            m_buffer = newBuffer;
            m_offset = 0;
        }
    }

    private void compact() {
        // Nothing to move when the data already starts at 0.
        if (m_offset == 0) {
            return;
        }
        // Shift existing bytes to make room
        System.arraycopy(m_buffer, m_offset, m_buffer, 0, m_length);
        m_offset = 0;
    }
}
