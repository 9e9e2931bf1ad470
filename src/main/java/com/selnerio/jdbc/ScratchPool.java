package com.selnerio.jdbc;

import java.util.Arrays;

/**
 * Scratch arrays for the codec, one kept per kind: take gives a zeroed array of at least the size
 * asked for (the kept one when large enough), give keeps it for the next take.
 */
final class ScratchPool
{
    private char[] chars;
    private byte[] bytes;
    private long[] longs;

    synchronized char[] takeChars(int n)
    {
        char[] c = chars;
        chars = null;
        if (c == null || c.length < n) return new char[n];
        Arrays.fill(c, (char) 0);
        return c;
    }

    synchronized void giveChars(char[] c) { chars = c; }

    synchronized byte[] takeBytes(int n)
    {
        byte[] b = bytes;
        bytes = null;
        if (b == null || b.length < n) return new byte[n];
        Arrays.fill(b, (byte) 0);
        return b;
    }

    synchronized void giveBytes(byte[] b) { bytes = b; }

    synchronized long[] takeLongs(int n)
    {
        long[] l = longs;
        longs = null;
        if (l == null || l.length < n) return new long[n];
        Arrays.fill(l, 0L);
        return l;
    }

    synchronized void giveLongs(long[] l) { longs = l; }
}
