package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a LOB by its locator, one request (116, MimBuf.readLobChunks) per chunk of at most
 * 60000 bytes.
 */
final class LobStream extends InputStream
{
    private Connection connection;
    private int statementId;
    private int columnIndex;
    private byte[] locator;
    /** Length of the value in bytes. */
    private long length;
    /** 1-based position of the next byte to fetch. */
    private long next = 1;
    private byte[] buf;
    private int pos;
    private int end;

    LobStream(Connection connection, ReplyHandler statement, int statementId,
            int columnIndex, byte[] locator, long length)
    {
        this.connection = connection;
        this.statementId = statementId;
        this.columnIndex = columnIndex;
        this.locator = locator;
        this.length = length;
        this.buf = new byte[(int)Math.min(length, 60000L)];
    }

    private boolean fill() throws IOException {
        int n = (int)Math.min(buf.length, length - next + 1);
        if (n <= 0) {
            return false;
        }
        try {
            synchronized (connection) {
                connection.settingsBuf.readLobChunks(statementId, columnIndex, length,
                        locator, buf, 0, next, n);
            }
        } catch (java.sql.SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
        next += n;
        pos = 0;
        end = n;
        return true;
    }

    public int read() throws IOException {
        if (pos == end && !fill()) {
            return -1;
        }
        return buf[pos++] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (pos == end && !fill()) {
            return -1;
        }
        int n = Math.min(len, end - pos);
        System.arraycopy(buf, pos, b, off, n);
        pos += n;
        return n;
    }

    /** Bytes already fetched and not yet read. */
    public int available() {
        return end - pos;
    }

    /** True while fetched bytes are waiting, so a read needs no request. */
    boolean isReady() {
        return pos < end;
    }
}
