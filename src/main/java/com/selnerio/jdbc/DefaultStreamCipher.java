package com.selnerio.jdbc;

/**
 * Plain arrays, left to the garbage collector when given back.
 */
final class DefaultStreamCipher implements StreamCipher
{
    public byte[] allocate(int size) { return new byte[size]; }

    public boolean release(byte[] data) { return true; }

    public byte[] allocateBuffer(int size) { return new byte[size]; }

    public void releaseBuffer(byte[] data) {}
}
