package com.selnerio.jdbc;

import java.io.Reader;

/**
 * Reads a character value straight from the row buffer: len Latin-1 bytes, or len 3-byte
 * big-endian code points when wide.
 */
final class ColumnReader extends Reader {
    private final byte[] data;
    private int position;
    private final int limit;
    private final boolean wide;
    // Low surrogate still to be given after a supplementary character.
    private char pending;

    ColumnReader(RowValueCodec codec, int position, int len, boolean wide) {
        data = codec.data;
        this.position = position;
        this.wide = wide;
        limit = position + (wide ? 3 * len : len);
    }

    public int read(char[] cbuf, int off, int len) {
        int n = 0;
        for (; n < len; n++) {
            if (pending != 0) {
                cbuf[off + n] = pending;
                pending = 0;
            } else if (position >= limit) {
                break;
            } else if (!wide) {
                cbuf[off + n] = (char) (data[position++] & 0xFF);
            } else {
                int cp = (data[position] & 0xFF) << 16 | (data[position + 1] & 0xFF) << 8
                    | data[position + 2] & 0xFF;
                position += 3;
                if (Character.isSupplementaryCodePoint(cp)) {
                    cbuf[off + n] = Character.highSurrogate(cp);
                    pending = Character.lowSurrogate(cp);
                } else {
                    cbuf[off + n] = (char) cp;
                }
            }
        }
        return n == 0 && len > 0 ? -1 : n;
    }

    public void close() {
    }
}
