package com.selnerio.jdbc;

/**
 * Hands out the byte arrays of a connection's buffers and takes them back.
 */
interface StreamCipher
{
    /** A buffer's data array of at least size bytes. */
    byte[] allocate(int size);

    /** Gives an array from allocate back; true when it was accepted and must not be used again. */
    boolean release(byte[] data);

    /** A scratch array of at least size bytes, e.g. for LOB data streamed to the server. */
    byte[] allocateBuffer(int size);

    void releaseBuffer(byte[] data);
}
