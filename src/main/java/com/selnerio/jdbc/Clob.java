package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

/**
 * Implements a CLOB or, with wide set, an NCLOB (3 bytes per character). Like Blob, a handle is
 * rejected (-22087) after a later commit, or under commit mode 'Y' after its statement ran again.
 */
public final class Clob implements java.sql.NClob
{
    private ReplyHandler statement;
    private Connection connection;
    private int statementId;
    private int columnIndex;
    private byte[] locator;
    /** Length of the value in bytes. */
    private long length;
    private int width;
    private long commitCount;
    private long compNumber;

    Clob(Connection connection, ReplyHandler statement, int columnIndex,
            byte[] locator, long length, boolean wide)
    {
        this.connection = connection;
        this.statement = statement;
        this.statementId = statement.getStatementId();
        this.columnIndex = columnIndex;
        this.locator = locator;
        this.length = length;
        this.width = wide ? 3 : 1;
        this.compNumber = statement.getCompNumber();
        this.commitCount = connection.commitCount;
    }

    private void checkValid() throws SQLException {
        if (commitCount < connection.commitCount ||
            (connection.lastCommitMode == 'Y' &&
             compNumber < statement.getCompNumber()))
        {
            throw ErrorFactory.create(-22087, "Clob");
        }
    }

    /** Length in characters. */
    public final long length() throws SQLException {
        checkValid();
        return length / width;
    }

    /**
     * Up to length characters from pos (1-based); empty when pos is past the end.
     */
    public final String getSubString(long pos, int length) throws SQLException {
        synchronized (connection) {
            checkValid();
            long available = this.length / width - (pos - 1);
            byte[] lob = new byte[(int)Math.max(Math.min(available, length), 0) * width];
            connection.settingsBuf.readLobChunks(statementId, columnIndex, this.length,
                    locator, lob, 0, (pos - 1) * width + 1, lob.length);
            return width == 3 ? ErrorFactory.decodeNchars(lob, 0, lob.length)
                              : ErrorFactory.decodeBytes(lob, 0, lob.length);
        }
    }

    private InputStream open() throws SQLException {
        checkValid();
        return new LobStream(connection, statement, statementId, columnIndex, locator, length);
    }

    public final Reader getCharacterStream() throws SQLException {
        return new InputStreamReader(open(), width);
    }

    public final Reader getCharacterStream(long pos, long length) throws SQLException {
        return new StringReader(getSubString(pos, (int)length));
    }

    /**
     * An NCLOB is decoded and given out again at one byte per character, as
     * LobAttribute.getAsciiStream does.
     */
    public final InputStream getAsciiStream() throws SQLException {
        InputStream in = open();
        if (width == 3) {
            in = new ReaderInputStream(new InputStreamReader(in, 3), 1, true);
        }
        return in;
    }

    public final long position(String searchstr, long start) throws SQLException {
        throw ErrorFactory.create(-22000, "Clob.position");
    }

    public final long position(java.sql.Clob searchstr, long start) throws SQLException {
        throw ErrorFactory.create(-22000, "Clob.position");
    }

    public final int setString(long pos, String str) throws SQLException {
        throw ErrorFactory.create(-22000, "positioned Clob updates");
    }

    public final int setString(long pos, String str, int offset, int len) throws SQLException {
        throw ErrorFactory.create(-22000, "positioned Clob updates");
    }

    public final java.io.OutputStream setAsciiStream(long pos) throws SQLException {
        throw ErrorFactory.create(-22000, "positioned Clob updates");
    }

    public final java.io.Writer setCharacterStream(long pos) throws SQLException {
        throw ErrorFactory.create(-22000, "positioned Clob updates");
    }

    public final void truncate(long len) throws SQLException {
        throw ErrorFactory.create(-22000, "Clob.truncate");
    }

    /**
     * Nothing is held on this side; the server keeps the value until the session ends.
     */
    public final void free() {
    }
}
