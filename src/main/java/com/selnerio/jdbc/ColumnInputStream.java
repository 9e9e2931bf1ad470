package com.selnerio.jdbc;

import java.io.InputStream;

/**
 * Reads a character or binary value straight from the row buffer: len bytes, or len 3-byte
 * characters when wide. A wide value that is not raw is given one byte per character, '?' for a
 * character above 0xFF; otherwise the stored bytes are given as they are.
 */
final class ColumnInputStream extends InputStream {
    private final byte[] data;
    private int position;
    private final int limit;
    private final boolean narrow;

    ColumnInputStream(RowValueCodec codec, int position, int len, boolean wide, boolean raw) {
        data = codec.data;
        this.position = position;
        limit = position + (wide ? 3 * len : len);
        narrow = wide && !raw;
    }

    public int read() {
        if (position >= limit) {
            return -1;
        }
        if (!narrow) {
            return data[position++] & 0xFF;
        }
        int c = (data[position] & 0xFF) << 16 | (data[position + 1] & 0xFF) << 8 | data[position + 2] & 0xFF;
        position += 3;
        return c > 0xFF ? '?' : c;
    }

    public int available() {
        return (limit - position) / (narrow ? 3 : 1);
    }
}
