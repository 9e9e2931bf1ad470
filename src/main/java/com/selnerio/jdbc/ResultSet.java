/*
 * Reads the rows of a query forward only, fetching them from the server in blocks and decoding
 * column values from the block that holds the current row. next() advances currentRow and, when it
 * passes bufferEndRow, has prepareFetch build a request in sendBuf and fetchRows send it and
 * record blockStart, bufferEndRow and, when the reply carries it, lastRow. Each getter calls
 * column(), which checks that the row lies in the held block and moves the codec's slot 4 to that
 * row's offset; the column then decodes from sendBuf. Every method that moves the cursor or talks
 * to the server locks on the connection. All update methods and every scrolling method refuse.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Calendar;
import java.util.Map;

/**
 * Forward-only result set of a query. Rows come from the server in blocks (request 96, by row
 * number) into recvBuf; sendBuf is the codec positioned on the current row, and the columns of
 * the descriptor read the values from it. Base of ScrollResultSet and BufferedResultSet.
 */
public class ResultSet implements java.sql.ResultSet, WarningSink
{
    /**
     * Set to the connection, so the synchronized blocks in next, close and resetFetch are
     * serialized with other work on that connection.
     */
    Object lock;
    Statement statement;
    Connection connection;
    int statementId;
    ResultSetMetaData rowLayout;    // Columns and row geometry
    int concurrency;
    int blockingFactor;             // Rows per fetch
    int maxRows;                    // Row cap, 0 = none
    MimBuf recvBuf;                 // Receives the fetched blocks
    RowValueCodec sendBuf;          // Fetch request, then the codec on the current row
    int blockStart = 0;             // First row of the current block
    int bufferEndRow = -1;          // Last row of the current block
    int lastRow = -1;               // Row count, -1 while unknown
    int currentRow = 0;             // 0 before the first row
    /**
     * getType reports this value, setType accepts only it, and the scrolling methods pass it to
     * checkScrollable, so at TYPE_FORWARD_ONLY each of them throws.
     */
    int expectedType = TYPE_FORWARD_ONLY;
    String typeDescription = "forward only";
    int scrollType;                 // Type the statement asked for; checkScrollable tests it
    int fetchRequestSize;           // Bytes of request data in a fetch (the row number)
    /**
     * Passed to ErrorMessages.text in checkOpen to name the closed object in error -22088.
     */
    int kind = 215;                 // Message text naming this object
    /**
     * Passed unchanged to sendHandle with every fetch.
     */
    int fetchOffset;
    int fetchFlags;                 // 0 for the first fetch, 32 after
    int bindSize;                   // Bind size of a positioned statement on this cursor
    /**
     * Set to false only in closeWithReason. After that, checkOpen rejects every call that reads
     * rows or metadata.
     */
    private boolean open = true;
    /**
     * Reason code given to closeWithReason. A value above 0 adds a "because ..." clause to the
     * -22088 message.
     */
    private int closeReason;
    /**
     * Cleared by column() before each value is read. The public setWasNull is the only other thing
     * in this class that sets it.
     */
    private boolean wasNull;
    /**
     * Head of a chain that addWarning extends. next() empties it on every move.
     */
    private SQLWarning warnings;

    ResultSet(Statement statement, Connection connection, int statementId,
              ResultSetMetaData rowLayout, int concurrency, int fetchSize, int maxRows,
              MimBuf recvBuf, RowValueCodec sendBuf) throws SQLException
        {
        this.lock = connection;
        this.statement = statement;
        this.connection = connection;
        this.statementId = statementId;
        this.rowLayout = rowLayout;
        this.concurrency = concurrency;
        this.blockingFactor = fetchSize;
        this.maxRows = maxRows;
        this.recvBuf = recvBuf;
        this.sendBuf = sendBuf;
        this.scrollType = statement.resultSetType;
        // Fixed request size, taken from the layout for one row. prepareFetch writes it into slot
        // 1 of every fetch request.
        this.fetchRequestSize = rowLayout.requestSize(1);
        this.bindSize = rowLayout.rowLength;
        // Registers this object as the layout's WarningSink, so warnings raised while decoding
        // values land in getWarnings().
        rowLayout.setWarnings(this);
        }

    /** Called once before the statement hands the result set out. */
    void initialize() throws SQLException
        {
        // The object is built with blockStart 0, bufferEndRow -1 and currentRow 0 already. This
        // call also runs the subclass resetState hook.
        reset();
        }

    /** Back to before the first row with no block held. */
    void reset() throws SQLException
        {
        // bufferEndRow -1 below blockStart 0 means no row is held, so column() refuses and the
        // next next() fetches.
        currentRow = 0;
        blockStart = 0;
        bufferEndRow = -1;
        resetState();
        }

    /** Hook for subclasses when the held block is dropped. */
    protected void resetState() throws SQLException
        {
        }

    /**
     * Fetches the current row again as a block of its own, so the server's cursor stands on it
     * for a positioned UPDATE or DELETE ... WHERE CURRENT OF.
     */
    void resetFetch() throws SQLException
        {
        synchronized (lock)
            {
            checkOpen();
            // Keep the current row before anything else changes it. When row is 0 (before the
            // first row) there is nothing to re-fetch, and only the block is dropped.
            int row = currentRow;
            // Drops the held block first, so that if the fetch below fails, column() refuses
            // instead of reading stale row data.
            bufferEndRow = -1;
            resetState();
            if (row > 0)
                {
                // A one-row block. fetchRows(row) then sets blockStart = bufferEndRow = row, and
                // the codec offset for the row becomes 0.
                prepareFetch(1);
                fetchRows(row);
                }
            }
        }

    /** Sets up sendBuf as a fetch request whose reply holds up to rows rows. */
    private void prepareFetch(int rows)
        {
        // The reply is read back through the same buffer as the request, so the buffer must hold
        // the larger of the two. For example, a 16-byte request and a 160-byte reply for 10 rows
        // give a size of 160.
        int size = Math.max(fetchRequestSize, rowLayout.replySize(rows));
        // The codec is created on first use only. Later fetches reuse it and just rewrite the
        // header slots below.
        if (sendBuf == null)
            sendBuf = recvBuf.prepareRequest(size);
        else if (!recvBuf.canHold(ErrorFactory.toBytes(IntMap.headerSize + 12) + size))
            {
            // Grows recvBuf to fit the header plus size. The next line points the codec at
            // recvBuf's data array again, so the request is written where the send reads it.
            recvBuf.resize(ErrorFactory.toBytes(IntMap.headerSize + 12) + size);
            sendBuf.data = recvBuf.data;
            }
        // Slot 1 gives the length of the request data and slot 3 the room for the reply, each as
        // headerSize plus toWords of the byte count.
        sendBuf.setInt(1, IntMap.headerSize + ErrorFactory.toWords(fetchRequestSize));
        sendBuf.setInt(3, IntMap.headerSize + ErrorFactory.toWords(size));
        // Leaves the codec at slot 4, where fetchRows writes the row number.
        sendBuf.seekToSlot(4);
        }

    /**
     * Fetches the block that starts at row (negative: counted from the end, -1 the last row)
     * with the request prepared in sendBuf. Sets blockStart, bufferEndRow and, when the server
     * knows it, lastRow.
     */
    void fetchRows(int row) throws SQLException
        {
        // Writes the starting row number as a long at the position left by prepareFetch's
        // seekToSlot(4).
        new ColumnType(0, 10, 0).setLong(sendBuf, (long) row);
        IntMap reply = recvBuf.sendHandle(statement, sendBuf, statementId, fetchOffset, fetchFlags);
        // Row count reported by the server. -1 means not known yet, and the lastRow update below
        // is then skipped.
        int nRows = reply.getInt(5);
        // Every fetch after the first carries flag 32 instead of 0.
        fetchFlags = 32;
        if (row >= 0)
            blockStart = row;
        else
            {
            // A row counted from the end cannot be resolved without a row count, so a missing
            // count becomes error -22046.
            if (nRows < 0)
                throw ErrorFactory.create(-22046, "fetchData");
            // Counted from the end: 50 rows and row -3 give 48; the block starts at row 1 at the
            // earliest.
            blockStart = Math.max(1, nRows + row + 1);
            }
        // The last row of the block follows from the size of the returned data.
        bufferEndRow = blockStart - 1 + (sendBuf.getInt(1) - 3 << 2) / rowLayout.rowLength;
        if (nRows != -1)
            lastRow = nRows;
        }

    public boolean next() throws SQLException
        {
        synchronized (lock)
            {
            checkOpen();
            // Warnings of the previous row are dropped before the move, so getWarnings shows only
            // those of the new row.
            clearWarnings();
            int row = currentRow + 1;
            // Fetch only when the next row is past the held block and not known to be past the
            // end. With a fetch size of 10 and rows 1 to 10 held, moving to row 11 fetches rows
            // starting at 11.
            if (row > bufferEndRow && (lastRow < 0 || row <= lastRow))
                {
                prepareFetch(blockingFactor);
                fetchRows(row);
                // No count came back and the reply did not reach the row, so the rows ran out. The
                // count becomes row - 1; for example, an empty reply for row 11 gives lastRow 10.
                if (lastRow < 0 && row > bufferEndRow)
                    lastRow = row - 1;
                }
            // maxRows caps the row count seen by the cursor.
            if (maxRows > 0 && (lastRow < 0 || lastRow > maxRows))
                lastRow = maxRows;
            // Reads as (row past a known end) or (row not in the block). Either way the cursor
            // goes to lastRow + 1, after the last row, where getRow gives 0 and column() refuses.
            if (row > lastRow && lastRow >= 0 || row > bufferEndRow)
                {
                currentRow = lastRow + 1;
                return false;
                }
            currentRow = row;
            return true;
            }
        }

    /** The column of the current row, with the codec placed on that row. */
    private AbstractColumn column(int index) throws SQLException
        {
        checkOpen();
        AbstractColumn col = rowLayout.column(index);
        // Values exist only for a row inside the held block. Before the first row, after the last,
        // and after reset() all end here with -22041.
        if (currentRow < 1 || currentRow < blockStart || currentRow > bufferEndRow)
            throw ErrorFactory.create(-22041);
        // Moves slot 4 to the start of the current row within the block. With blockStart 21,
        // currentRow 23 and rowLength 16, that is offset 32.
        sendBuf.setIntPos(4, (currentRow - blockStart) * rowLayout.rowLength);
        wasNull = false;
        return col;
        }

    void checkOpen() throws SQLException
        {
        // The closing reason, if any, goes into the message, such as the 291 set by close().
        if (!open)
            throw ErrorFactory.create(-22088, ErrorMessages.text(kind),
                                 closeReason > 0 ? "because " + ErrorMessages.text(closeReason) : "");
        }

    /** Scrolling needs a scrollable type; a forward-only result set refuses. */
    void checkScrollable(int type) throws SQLException
        {
        checkOpen();
        // Only the forward-only type is refused. Any other value returns, and the caller goes on.
        if (type == TYPE_FORWARD_ONLY)
            throw ErrorFactory.create(-22043);
        }

    void setType(int type) throws SQLException
        {
        checkOpen();
        // Only the type this object reports is accepted. Any other value gives -22083 with the
        // requested type.
        if (type != expectedType)
            throw ErrorFactory.create(-22083, String.valueOf(type));
        }

    /** Closes without telling the server; the statement gives the reason. */
    void closeWithReason(int reason) throws SQLException
        {
        // A second call does nothing, so the first reason is kept.
        if (open)
            {
            open = false;
            closeReason = reason;
            // Removes the cursor name from the connection's table only if it still maps to this
            // object, so a newer result set registered under the same name stays.
            if (statement.cursorName != null && connection.statementTable != null
                    && connection.statementTable.get(statement.cursorName) == this)
                connection.statementTable.remove(statement.cursorName);
            }
        }

    public void close() throws SQLException
        {
        synchronized (lock)
            {
            if (open)
                {
                // The object is marked closed before the server is told, so it counts as closed
                // even if sendClose throws.
                closeWithReason(291);
                // The server is told only while the connection is still open and connected.
                // Otherwise only the local state changes.
                if (connection.open && connection.connected)
                    recvBuf.sendClose(statementId, 0);
                }
            }
        }

    public boolean isClosed() throws SQLException { return !open; }

    public void addWarning(SQLWarning w)
        {
        // setNextWarning appends to the end of the chain, so warnings keep their order of arrival.
        if (warnings == null)
            warnings = w;
        else
            warnings.setNextWarning(w);
        }

    public void setWasNull(boolean b) { wasNull = b; }
    public boolean wasNull() throws SQLException { return wasNull; }
    public SQLWarning getWarnings() throws SQLException { return warnings; }
    public void clearWarnings() throws SQLException { warnings = null; }
    public java.sql.Statement getStatement() throws SQLException { return statement; }
    public java.sql.ResultSetMetaData getMetaData() throws SQLException { checkOpen(); return rowLayout; }
    public String getCursorName() throws SQLException { return statement.cursorName; }
    public int getType() throws SQLException { return expectedType; }
    public int getConcurrency() throws SQLException { return concurrency; }
    public int getHoldability() throws SQLException { return statement.resultSetHoldability; }
    public int getFetchSize() throws SQLException { return blockingFactor; }

    public void setFetchSize(int rows) throws SQLException
        {
        // Negative sizes raise -22085. A size of 0 leaves the current fetch size unchanged, and a
        // new size applies from the next fetch.
        if (rows < 0)
            throw ErrorFactory.create(-22085);
        if (rows > 0)
            blockingFactor = rows;
        }

    public int getFetchDirection() throws SQLException { return FETCH_FORWARD; }

    public void setFetchDirection(int direction) throws SQLException
        {
        // Only FETCH_FORWARD is accepted, matching getFetchDirection.
        if (direction != FETCH_FORWARD)
            throw ErrorFactory.create(-22081, String.valueOf(direction));
        }

    public int findColumn(String name) throws SQLException
        {
        checkOpen();
        // The name is compared without regard to case. The first matching column wins, and its
        // 1-based index is returned; no match raises -22044.
        for (int i = 0; i < rowLayout.columns.length; i++)
            if (rowLayout.columns[i].getColumnName().equalsIgnoreCase(name))
                return i + 1;
        throw ErrorFactory.create(-22044, name);
        }

    public int getRow() throws SQLException
        {
        // After the last row the cursor sits at lastRow + 1, which reports as 0 rather than a row
        // number.
        return lastRow >= 0 && currentRow > lastRow ? 0 : currentRow;
        }

    /**
     * With lastRow 0 (a known empty result) this is false. While the count is unknown (-1), row 0
     * counts as before the first row.
     */
    public boolean isBeforeFirst() throws SQLException { return currentRow == 0 && lastRow != 0; }
    /**
     * Requires a known count above 0, so an empty result never reports after-last.
     */
    public boolean isAfterLast() throws SQLException { return lastRow > 0 && currentRow > lastRow; }
    public boolean isFirst() throws SQLException { return currentRow == 1 && lastRow != 0; }

    public boolean isLast() throws SQLException
        {
        // True only once lastRow is known. When the count is found only by fetching past the end,
        // it is still -1 while the cursor is on the final row, so this reports false.
        return currentRow > 0 && currentRow == lastRow;
        }

    /**
     * With expectedType at TYPE_FORWARD_ONLY, each scrolling call throws -22043 before it can
     * return.
     */
    public boolean previous() throws SQLException { checkScrollable(expectedType); return false; }
    public boolean absolute(int row) throws SQLException { checkScrollable(expectedType); return false; }
    public boolean relative(int rows) throws SQLException { checkScrollable(expectedType); return false; }
    public boolean first() throws SQLException { checkScrollable(expectedType); return false; }
    public boolean last() throws SQLException { checkScrollable(expectedType); return false; }
    public void beforeFirst() throws SQLException { checkScrollable(expectedType); }
    public void afterLast() throws SQLException { checkScrollable(expectedType); }

    /**
     * Each getter first positions the codec on the current row through column(i); the column then
     * decodes its value from sendBuf.
     */
    public String getString(int i) throws SQLException { return column(i).getString(sendBuf); }
    public boolean getBoolean(int i) throws SQLException { return column(i).getBoolean(sendBuf); }
    public byte getByte(int i) throws SQLException { return column(i).getByte(sendBuf); }
    public short getShort(int i) throws SQLException { return column(i).getShort(sendBuf); }
    public int getInt(int i) throws SQLException { return column(i).getInt(sendBuf); }
    public long getLong(int i) throws SQLException { return column(i).getLong(sendBuf); }
    public float getFloat(int i) throws SQLException { return column(i).getFloat(sendBuf); }
    public double getDouble(int i) throws SQLException { return column(i).getDouble(sendBuf); }
    public BigDecimal getBigDecimal(int i) throws SQLException { return column(i).getBigDecimal(sendBuf); }

    /**
     * The scale is handed to the column together with the codec.
     */
    public BigDecimal getBigDecimal(int i, int scale) throws SQLException
        {
        return column(i).getBigDecimalScaled(sendBuf, scale);
        }

    public byte[] getBytes(int i) throws SQLException { return column(i).getBytes(sendBuf); }
    public java.sql.Date getDate(int i) throws SQLException { return column(i).getDate(sendBuf); }
    public java.sql.Time getTime(int i) throws SQLException { return column(i).getTime(sendBuf); }
    public java.sql.Timestamp getTimestamp(int i) throws SQLException { return column(i).getTimestamp(sendBuf); }

    public java.sql.Date getDate(int i, Calendar cal) throws SQLException
        {
        return column(i).getDateWithCalendar(sendBuf, cal);
        }

    public java.sql.Time getTime(int i, Calendar cal) throws SQLException
        {
        return column(i).getTimeWithCalendar(sendBuf, cal);
        }

    public java.sql.Timestamp getTimestamp(int i, Calendar cal) throws SQLException
        {
        return column(i).getTimestampWithCalendar(sendBuf, cal);
        }

    public InputStream getAsciiStream(int i) throws SQLException
        {
        return column(i).getAsciiStream(statement, sendBuf);
        }

    public InputStream getUnicodeStream(int i) throws SQLException
        {
        AbstractColumn col = column(i);
        // Only LobAttribute columns have a Unicode stream. Any other column raises -22006.
        if (col instanceof LobAttribute)
            return ((LobAttribute)col).getUnicodeStream(statement, sendBuf);
        throw ErrorFactory.create(-22006);
        }

    public InputStream getBinaryStream(int i) throws SQLException
        {
        return column(i).getBinaryStream(statement, sendBuf);
        }

    public Reader getCharacterStream(int i) throws SQLException { return column(i).getReader(statement, sendBuf); }
    public Reader getNCharacterStream(int i) throws SQLException { return getCharacterStream(i); }
    public String getNString(int i) throws SQLException { return column(i).getNString(sendBuf); }
    public Object getObject(int i) throws SQLException { return column(i).getObject(statement, sendBuf); }

    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException
        {
        return column(i).getObjectWithMap(statement, sendBuf, map);
        }

    public <T> T getObject(int i, Class<T> type) throws SQLException
        {
        // Chooses the typed getter for the requested class and falls back to getObject(i). The
        // primitive getters go through column(), which resets wasNull, so a NULL is detected by
        // the check below.
        Object o = type == String.class ? getString(i) : type == Integer.class ? getInt(i)
                : type == Long.class ? getLong(i) : type == Short.class ? getShort(i)
                : type == Double.class ? getDouble(i) : type == Float.class ? getFloat(i)
                : type == Boolean.class ? getBoolean(i) : type == BigDecimal.class ? getBigDecimal(i)
                : type == byte[].class ? getBytes(i) : getObject(i);
        // A NULL value gives null instead of the primitive default. For example, getObject(i,
        // Integer.class) on a NULL returns null, not 0. type.cast throws ClassCastException when
        // the value does not fit.
        return wasNull ? null : type.cast(o);
        }

    public java.sql.Blob getBlob(int i) throws SQLException { return column(i).getBlob(statement, sendBuf); }
    public java.sql.Clob getClob(int i) throws SQLException { return column(i).getClob(statement, sendBuf); }
    /**
     * column(i) runs first, so a closed result set or a row outside the block is reported before
     * the static AbstractColumn call. The static call does not depend on the column or the row.
     */
    public java.sql.NClob getNClob(int i) throws SQLException { column(i); AbstractColumn.getNClob(); return null; }
    public java.sql.Array getArray(int i) throws SQLException { column(i); return AbstractColumn.getArray(); }
    public java.sql.Ref getRef(int i) throws SQLException { column(i); return AbstractColumn.getRef(); }
    public java.net.URL getURL(int i) throws SQLException { column(i); return AbstractColumn.getUrl(); }
    public java.sql.RowId getRowId(int i) throws SQLException { column(i); AbstractColumn.getRowId(); return null; }
    public java.sql.SQLXML getSQLXML(int i) throws SQLException { column(i); AbstractColumn.getSQLXML(); return null; }

    /**
     * No row change is ever reported, because every update method refuses.
     */
    public boolean rowUpdated() throws SQLException { return false; }
    public boolean rowInserted() throws SQLException { return false; }
    public boolean rowDeleted() throws SQLException { return false; }

    private static SQLException refuse()
        {
        // Shared by every update method: error -22000 naming updating result sets.
        return ErrorFactory.create(-22000, "updating result sets");
        }

    public <T> T unwrap(Class<T> iface) throws SQLException
        {
        // Returns this object when it implements iface. Otherwise -22000 names the requested
        // interface.
        if (iface.isInstance(this))
            return iface.cast(this);
        throw ErrorFactory.create(-22000, "unwrap to " + iface.getName());
        }

    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }

    /**
     * Methods that take a column name resolve it with findColumn and call the matching index-based
     * method.
     */
    public String getString(String a) throws SQLException { return getString(findColumn(a)); }
    public boolean getBoolean(String a) throws SQLException { return getBoolean(findColumn(a)); }
    public byte getByte(String a) throws SQLException { return getByte(findColumn(a)); }
    public short getShort(String a) throws SQLException { return getShort(findColumn(a)); }
    public int getInt(String a) throws SQLException { return getInt(findColumn(a)); }
    public long getLong(String a) throws SQLException { return getLong(findColumn(a)); }
    public float getFloat(String a) throws SQLException { return getFloat(findColumn(a)); }
    public double getDouble(String a) throws SQLException { return getDouble(findColumn(a)); }
    public BigDecimal getBigDecimal(String a, int b) throws SQLException { return getBigDecimal(findColumn(a), b); }
    public byte[] getBytes(String a) throws SQLException { return getBytes(findColumn(a)); }
    public java.sql.Date getDate(String a) throws SQLException { return getDate(findColumn(a)); }
    public java.sql.Time getTime(String a) throws SQLException { return getTime(findColumn(a)); }
    public java.sql.Timestamp getTimestamp(String a) throws SQLException { return getTimestamp(findColumn(a)); }
    public InputStream getAsciiStream(String a) throws SQLException { return getAsciiStream(findColumn(a)); }
    public InputStream getUnicodeStream(String a) throws SQLException { return getUnicodeStream(findColumn(a)); }
    public InputStream getBinaryStream(String a) throws SQLException { return getBinaryStream(findColumn(a)); }
    public Object getObject(String a) throws SQLException { return getObject(findColumn(a)); }
    public Reader getCharacterStream(String a) throws SQLException { return getCharacterStream(findColumn(a)); }
    public BigDecimal getBigDecimal(String a) throws SQLException { return getBigDecimal(findColumn(a)); }
    /**
     * Every update and row-change method throws refuse() before using its arguments.
     */
    public void updateNull(int a) throws SQLException { throw refuse(); }
    public void updateBoolean(int a, boolean b) throws SQLException { throw refuse(); }
    public void updateByte(int a, byte b) throws SQLException { throw refuse(); }
    public void updateShort(int a, short b) throws SQLException { throw refuse(); }
    public void updateInt(int a, int b) throws SQLException { throw refuse(); }
    public void updateLong(int a, long b) throws SQLException { throw refuse(); }
    public void updateFloat(int a, float b) throws SQLException { throw refuse(); }
    public void updateDouble(int a, double b) throws SQLException { throw refuse(); }
    public void updateBigDecimal(int a, BigDecimal b) throws SQLException { throw refuse(); }
    public void updateString(int a, String b) throws SQLException { throw refuse(); }
    public void updateBytes(int a, byte[] b) throws SQLException { throw refuse(); }
    public void updateDate(int a, java.sql.Date b) throws SQLException { throw refuse(); }
    public void updateTime(int a, java.sql.Time b) throws SQLException { throw refuse(); }
    public void updateTimestamp(int a, java.sql.Timestamp b) throws SQLException { throw refuse(); }
    public void updateAsciiStream(int a, InputStream b, int c) throws SQLException { throw refuse(); }
    public void updateBinaryStream(int a, InputStream b, int c) throws SQLException { throw refuse(); }
    public void updateCharacterStream(int a, Reader b, int c) throws SQLException { throw refuse(); }
    public void updateObject(int a, Object b, int c) throws SQLException { throw refuse(); }
    public void updateObject(int a, Object b) throws SQLException { throw refuse(); }
    public void updateNull(String a) throws SQLException { throw refuse(); }
    public void updateBoolean(String a, boolean b) throws SQLException { throw refuse(); }
    public void updateByte(String a, byte b) throws SQLException { throw refuse(); }
    public void updateShort(String a, short b) throws SQLException { throw refuse(); }
    public void updateInt(String a, int b) throws SQLException { throw refuse(); }
    public void updateLong(String a, long b) throws SQLException { throw refuse(); }
    public void updateFloat(String a, float b) throws SQLException { throw refuse(); }
    public void updateDouble(String a, double b) throws SQLException { throw refuse(); }
    public void updateBigDecimal(String a, BigDecimal b) throws SQLException { throw refuse(); }
    public void updateString(String a, String b) throws SQLException { throw refuse(); }
    public void updateBytes(String a, byte[] b) throws SQLException { throw refuse(); }
    public void updateDate(String a, java.sql.Date b) throws SQLException { throw refuse(); }
    public void updateTime(String a, java.sql.Time b) throws SQLException { throw refuse(); }
    public void updateTimestamp(String a, java.sql.Timestamp b) throws SQLException { throw refuse(); }
    public void updateAsciiStream(String a, InputStream b, int c) throws SQLException { throw refuse(); }
    public void updateBinaryStream(String a, InputStream b, int c) throws SQLException { throw refuse(); }
    public void updateCharacterStream(String a, Reader b, int c) throws SQLException { throw refuse(); }
    public void updateObject(String a, Object b, int c) throws SQLException { throw refuse(); }
    public void updateObject(String a, Object b) throws SQLException { throw refuse(); }
    public void insertRow() throws SQLException { throw refuse(); }
    public void updateRow() throws SQLException { throw refuse(); }
    public void deleteRow() throws SQLException { throw refuse(); }
    public void refreshRow() throws SQLException { throw refuse(); }
    public void cancelRowUpdates() throws SQLException { throw refuse(); }
    public void moveToInsertRow() throws SQLException { throw refuse(); }
    public void moveToCurrentRow() throws SQLException { throw refuse(); }
    /**
     * More name-based forms; each resolves the name through findColumn and delegates.
     */
    public Object getObject(String a, Map<String, Class<?>> b) throws SQLException { return getObject(findColumn(a), b); }
    public java.sql.Ref getRef(String a) throws SQLException { return getRef(findColumn(a)); }
    public java.sql.Blob getBlob(String a) throws SQLException { return getBlob(findColumn(a)); }
    public java.sql.Clob getClob(String a) throws SQLException { return getClob(findColumn(a)); }
    public java.sql.Array getArray(String a) throws SQLException { return getArray(findColumn(a)); }
    public java.sql.Date getDate(String a, Calendar b) throws SQLException { return getDate(findColumn(a), b); }
    public java.sql.Time getTime(String a, Calendar b) throws SQLException { return getTime(findColumn(a), b); }
    public java.sql.Timestamp getTimestamp(String a, Calendar b) throws SQLException { return getTimestamp(findColumn(a), b); }
    public java.net.URL getURL(String a) throws SQLException { return getURL(findColumn(a)); }
    public void updateRef(int a, java.sql.Ref b) throws SQLException { throw refuse(); }
    public void updateRef(String a, java.sql.Ref b) throws SQLException { throw refuse(); }
    public void updateBlob(int a, java.sql.Blob b) throws SQLException { throw refuse(); }
    public void updateBlob(String a, java.sql.Blob b) throws SQLException { throw refuse(); }
    public void updateClob(int a, java.sql.Clob b) throws SQLException { throw refuse(); }
    public void updateClob(String a, java.sql.Clob b) throws SQLException { throw refuse(); }
    public void updateArray(int a, java.sql.Array b) throws SQLException { throw refuse(); }
    public void updateArray(String a, java.sql.Array b) throws SQLException { throw refuse(); }
    public java.sql.RowId getRowId(String a) throws SQLException { return getRowId(findColumn(a)); }
    public void updateRowId(int a, java.sql.RowId b) throws SQLException { throw refuse(); }
    public void updateRowId(String a, java.sql.RowId b) throws SQLException { throw refuse(); }
    public void updateNString(int a, String b) throws SQLException { throw refuse(); }
    public void updateNString(String a, String b) throws SQLException { throw refuse(); }
    public void updateNClob(int a, java.sql.NClob b) throws SQLException { throw refuse(); }
    public void updateNClob(String a, java.sql.NClob b) throws SQLException { throw refuse(); }
    public java.sql.NClob getNClob(String a) throws SQLException { return getNClob(findColumn(a)); }
    public java.sql.SQLXML getSQLXML(String a) throws SQLException { return getSQLXML(findColumn(a)); }
    public void updateSQLXML(int a, java.sql.SQLXML b) throws SQLException { throw refuse(); }
    public void updateSQLXML(String a, java.sql.SQLXML b) throws SQLException { throw refuse(); }
    public String getNString(String a) throws SQLException { return getNString(findColumn(a)); }
    public Reader getNCharacterStream(String a) throws SQLException { return getNCharacterStream(findColumn(a)); }
    public void updateNCharacterStream(int a, Reader b, long c) throws SQLException { throw refuse(); }
    public void updateNCharacterStream(String a, Reader b, long c) throws SQLException { throw refuse(); }
    public void updateAsciiStream(int a, InputStream b, long c) throws SQLException { throw refuse(); }
    public void updateBinaryStream(int a, InputStream b, long c) throws SQLException { throw refuse(); }
    public void updateCharacterStream(int a, Reader b, long c) throws SQLException { throw refuse(); }
    public void updateAsciiStream(String a, InputStream b, long c) throws SQLException { throw refuse(); }
    public void updateBinaryStream(String a, InputStream b, long c) throws SQLException { throw refuse(); }
    public void updateCharacterStream(String a, Reader b, long c) throws SQLException { throw refuse(); }
    public void updateBlob(int a, InputStream b, long c) throws SQLException { throw refuse(); }
    public void updateBlob(String a, InputStream b, long c) throws SQLException { throw refuse(); }
    public void updateClob(int a, Reader b, long c) throws SQLException { throw refuse(); }
    public void updateClob(String a, Reader b, long c) throws SQLException { throw refuse(); }
    public void updateNClob(int a, Reader b, long c) throws SQLException { throw refuse(); }
    public void updateNClob(String a, Reader b, long c) throws SQLException { throw refuse(); }
    public void updateNCharacterStream(int a, Reader b) throws SQLException { throw refuse(); }
    public void updateNCharacterStream(String a, Reader b) throws SQLException { throw refuse(); }
    public void updateAsciiStream(int a, InputStream b) throws SQLException { throw refuse(); }
    public void updateBinaryStream(int a, InputStream b) throws SQLException { throw refuse(); }
    public void updateCharacterStream(int a, Reader b) throws SQLException { throw refuse(); }
    public void updateAsciiStream(String a, InputStream b) throws SQLException { throw refuse(); }
    public void updateBinaryStream(String a, InputStream b) throws SQLException { throw refuse(); }
    public void updateCharacterStream(String a, Reader b) throws SQLException { throw refuse(); }
    public void updateBlob(int a, InputStream b) throws SQLException { throw refuse(); }
    public void updateBlob(String a, InputStream b) throws SQLException { throw refuse(); }
    public void updateClob(int a, Reader b) throws SQLException { throw refuse(); }
    public void updateClob(String a, Reader b) throws SQLException { throw refuse(); }
    public void updateNClob(int a, Reader b) throws SQLException { throw refuse(); }
    public void updateNClob(String a, Reader b) throws SQLException { throw refuse(); }
    /**
     * Resolves the name, then goes through the Class-based getObject with its NULL handling.
     */
    public <T> T getObject(String a, Class<T> b) throws SQLException { return getObject(findColumn(a), b); }
    }
