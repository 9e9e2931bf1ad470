package com.selnerio.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Implements a BLOB.
 */
public final class Blob implements java.sql.Blob 
{

    /**
     * The statement id, comp number and commit count are captured at construction so that each
     * later call can tell whether this handle has outlived the commit or execution it came from.
     */
    private ReplyHandler statement;
    private Connection connection;
    private int statementId;
    private int columnIndex;
    private byte[] locator;
    private long length;
    private long commitCount;
    private long compNumber;

    /**
     * Constructor
     *
     * @param connection    The connection this LOB was gotten from.
     * @param statement     The statement this LOB is associated with.
     * @param columnIndex   The index of the column from which to get data
     *                      from.
     * @param locator       Handle to the LOB value.
     * @param length        Length of the LOB value.
     */
    Blob(Connection connection, ReplyHandler statement, int columnIndex,
            byte[] locator, long length)
    {
        this.connection = connection;
        this.statement = statement;
        this.statementId = statement.getStatementId();
        this.columnIndex = columnIndex;
        this.locator = locator;
        this.length = length;
        this.compNumber = statement.getCompNumber();
        // Any later commit raises connection.commitCount above this snapshot, and every accessor
        // then rejects the handle.
        this.commitCount = connection.commitCount;
    }


    /**
     * Returns the length of this Blob.
     *
     * @return a <code>long</code> value representing a length.
     * @exception SQLException if a database access error occurs.
     */
    public final long length() throws java.sql.SQLException {
        // Under commit mode 'Y', re-executing the statement also invalidates the handle, because
        // it raises the statement's comp number above the one stored here.
        if (commitCount < connection.commitCount ||
            (connection.lastCommitMode == 'Y' &&
             compNumber < statement.getCompNumber()))
        {
            // The LOB handle is no longer valid after a later commit
            // or statement execution.
            throw ErrorFactory.create(-22087,
                    "Blob");
        }

        return length;
    }


    /**
     * Returns an InputStream for reading this Blob. A commit/rollback
     * operation before this call makes the LOB handle invalid.
     *
     * @return an <code>InputStream</code> for reading this Blob.
     * @exception SQLException if a database access error occurs.
     */
    public final InputStream getBinaryStream() throws java.sql.SQLException {
        if (commitCount < connection.commitCount ||
            (connection.lastCommitMode == 'Y' &&
             compNumber < statement.getCompNumber()))
        {
            // The LOB handle is no longer valid after a later commit
            // or statement execution.
            throw ErrorFactory.create(-22087,
                    "Blob");
        }

        return new LobStream(connection, statement, statementId, columnIndex,
                             locator, length);
    }


    /**
     * Returns up to <code>length</code> contiguous bytes of the BLOB
     * at position <code>pos</code>.
     *
     * @param pos        the ordinal position of the first byte in the blob
     *                   to be extracted; the first byte is at position 1
     * @param length     is the number of contiguous bytes to be extracted
     * @return           a byte array containing up to length consecutive
     *                   bytes from the first byte of the blob.
     *                   An empty array is returned if position is larger
     *                   than the length of the LOB, or if length is 0.
     * @throws SQLException if a database error occurs.
     */
    public final byte[] getBytes(long pos, int length) throws SQLException {
            // Holding the connection monitor keeps the validity check and the read through the
            // shared connection.settingsBuf from interleaving with another thread using the same
            // connection.
            synchronized (connection) {

            if (commitCount < connection.commitCount ||
                    (connection.lastCommitMode == 'Y' &&
                            compNumber < statement.getCompNumber()))
            {
                // The LOB handle is no longer valid after a later commit
                // or statement execution.
                throw ErrorFactory.create(-22087,
                "Blob");
            }

            // pos is 1-based, so this counts the bytes from pos to the end. With length 10, pos 4
            // gives 7 and pos 12 gives -1.
            long numberAvailable = (this.length - (pos - 1));

            // The size is clamped to between 0 and the smaller of available and requested. With
            // length 10, pos 4 and a request of 5, the result is 5 bytes. With pos 12, or a
            // negative request, the array is empty. The int cast cannot overflow because the value
            // never exceeds the int argument.
            byte[] lob =
                    new byte[(int)Math.max(Math.min(
                            numberAvailable, length), 0)];

            connection.settingsBuf.readLobChunks(statementId, columnIndex, this.length,
                    locator, lob, 0, pos, lob.length);

            return lob;
        }
    }


    /**
     * The bytes from pos on, read at once through getBytes.
     */
    public final InputStream getBinaryStream(long pos, long length) throws SQLException {
        return new ByteArrayInputStream(getBytes(pos, (int)length));
    }


    /**
     * Nothing is held on this side; the server keeps the value until the session ends.
     */
    public final void free() {
    }


    /**
     * Searching is not supported, so both position variants always throw.
     */
    public final long position(java.sql.Blob pattern, long start) throws SQLException {
        throw ErrorFactory.create(-22000,
            "Blob.position");
    }


    public final long position(byte[] pattern, long start) throws SQLException {
        throw ErrorFactory.create(-22000,
            "Blob.position");
    }


    /**
     * Positioned updates are not supported.
     *
     * @param pos   the string position to start writing to.
     * @param bytes the array of bytes to be written to the Blob.
     * @return int  the number of bytes written.
     * @throws SQLException always.
     */
    public final int setBytes(long pos, byte[] bytes) throws SQLException {
        throw ErrorFactory.create(-22000,
            "positioned Blob updates");
    }


    /**
     * Positioned updates are not supported.
     *
     * @param pos   the string position to start writing to.
     * @param bytes the array of bytes to be written to the Blob.
     * @param start start offset from buffer.
     * @param length number of bytes to be written.
     * @return int  the number of bytes written.
     * @throws SQLException always.
     */
    public final int setBytes(long pos, byte[] bytes, int start, int length)
            throws SQLException 
    {
        throw ErrorFactory.create(-22000,
            "positioned Blob updates");
    }


    /**
     * Positioned updates are not supported.
     *
     * @param pos   the string position to start writing to.
     * @return an output stream.
     * @throws SQLException always.
     */
    public final OutputStream setBinaryStream(long pos) throws SQLException {
        throw ErrorFactory.create(-22000,
            "positioned Blob updates");
    }


    /**
     * Truncation is not supported and always throws.
     */
    public final void truncate(long len) throws SQLException {
        throw ErrorFactory.create(-22000,
            "Blob.truncate");
    }


}
