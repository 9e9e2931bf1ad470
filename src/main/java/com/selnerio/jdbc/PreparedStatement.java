/*
 * Runs one SQL text, prepared once on the server, with changing parameter values. The constructor
 * prepares under the connection lock, keeps the returned descriptor and builds one parameter row
 * from it, every parameter starting as NULL. Each setter checks the index, places the codec at the
 * row start and lets that parameter column write its value. The execute methods restore the
 * descriptor as the current columns and send the row. addBatch snapshots the row, and executeBatch
 * copies every snapshot into one request and reads back one count per row. SQL-text methods and
 * several parameter types are refused.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * A statement prepared once on the server (request 126 with the prepare flag). The descriptor of
 * the prepare gives the parameter columns; setXxx writes through them into one parameter row
 * (MimBuf.newStatementRequest), which execution sends with request 72 and a batch, one row per
 * addBatch, with request 93.
 */
public class PreparedStatement extends Statement implements java.sql.PreparedStatement
{
    /** A setter of one parameter column. */
    interface Setter
        {
        /**
         * Called with the codec already at the row start and under the connection lock. The column
         * writes its own bytes into the parameter row.
         */
        void set(AbstractColumn col) throws SQLException;
        }

    /**
     * Kept apart from columns because clearStatement and execution may replace columns. Both
     * execute paths copy this back into columns first.
     */
    ResultSetMetaData[] prepared;   // The descriptor of the prepare; columns[0] while executing
    /**
     * Taken from the descriptor. It sizes the parameter buffer, each batch snapshot and the batch
     * request.
     */
    int paramLength;                // Bytes of one parameter row
    /**
     * Null until the first addBatch, and null again after clearBatch or any executeBatch. Each
     * entry is a separate copy of the row, so later setter calls leave it unchanged.
     */
    private List<byte[]> batch;     // Parameter rows of addBatch

    /**
     * @param length number of chars of sql that make the text
     * @param kind kind code of the request, as Statement.executeQuery(char[], int, int) takes it
     */
    PreparedStatement(Connection con, char[] sql, int length, int kind, int resultSetType,
                      int resultSetConcurrency, int resultSetHoldability) throws SQLException
        {
        super(con, resultSetType, resultSetConcurrency, resultSetHoldability);
        // 212 is the kind that ErrorMessages.text names "PreparedStatement".
        statementKind = 212;
        // The prepare and the buffer setup run under the same lock as every setter and execute. No
        // other use of the connection can run between them.
        synchronized (con)
            {
            sqlText = sql;
            sqlTextLength = length;
            // The true flag asks for a prepare, so columns comes back holding the descriptor of
            // the parameters and any result.
            runRequest(sql, length, true, kind);
            prepared = columns;
            paramLength = columns[0].paramLength;
            // The buffer has room for one row of paramLength bytes plus MAX_NAME_LEN, and the
            // request reserves exactly one row.
            parameters = con.newMimBuf(paramLength + MAX_NAME_LEN).newStatementRequest(paramLength);
            // Sets every parameter to NULL, so an execute before any setter sends NULLs rather
            // than leftover bytes.
            clearParameters();
            }
        }

    /** The parameter column i (1-based), with the codec placed on the parameter row. */
    final AbstractColumn param(int i) throws SQLException
        {
        checkOpen();
        AbstractColumn[] params = prepared[0].params;
        // The index is 1-based. 0, a negative value or anything above the parameter count fails
        // with -22044, carrying the index as text.
        if (i < 1 || i > params.length)
            throw ErrorFactory.create(-22044, String.valueOf(i));
        // Moves the codec back to the row start before any write. Every writer and reader of the
        // row does the same, so no earlier position carries over.
        parameters.seekToSlot(4);
        return params[i - 1];
        }

    final void set(int i, Setter s) throws SQLException
        {
        // param(i) runs before the setter lambda, so a bad index or a closed statement throws and
        // leaves the row unchanged.
        synchronized (connection)
            {
            s.set(param(i));
            }
        }

    public void clearParameters() throws SQLException
        {
        // With no parameters the loop writes nothing and only the seek happens.
        checkOpen();
        parameters.seekToSlot(4);
        for (AbstractColumn col : prepared[0].params)
            parameters.setNull(col);
        }

    /** Runs the statement with the parameter row (request 72) and acts on its result. */
    boolean executePrepared() throws SQLException
        {
        checkOpen();
        // Drops the previous result state before the new request.
        clearStatement();
        // Puts the prepared descriptor back as the current columns, since dispatchResult and the
        // result set read columns.
        columns = prepared;
        parameters.seekToSlot(4);
        // Sends the row as one row, with statementId, the row length and the parameter count. The
        // update count from the reply is stored for executeUpdate.
        updateCount = parameters.executeUpdate(this, parameters, statementId, paramLength,
                                               columns[0].params.length, 1);
        // Its boolean comes straight back from execute().
        return dispatchResult();
        }

    public java.sql.ResultSet executeQuery() throws SQLException
        {
        synchronized (connection)
            {
            executePrepared();
            // Returns whatever result set dispatchResult left current.
            return currentResultSet;
            }
        }

    public int executeUpdate() throws SQLException
        {
        synchronized (connection)
            {
            executePrepared();
            return updateCount;
            }
        }

    public boolean execute() throws SQLException
        {
        synchronized (connection)
            {
            return executePrepared();
            }
        }

    public void addBatch() throws SQLException
        {
        checkOpen();
        if (batch == null)
            batch = new ArrayList<>();
        parameters.seekToSlot(4);
        // Copies exactly paramLength bytes starting at the row start. The current values stay in
        // place, so the next row may change only some parameters.
        batch.add(Arrays.copyOfRange(parameters.data, parameters.pos, parameters.pos + paramLength));
        }

    public void clearBatch() throws SQLException
        {
        // Clears the base class batch state first, then drops the saved rows.
        super.clearBatch();
        batch = null;
        }

    /** Sends the rows of addBatch (request 93); the reply holds the count of each row. */
    public int[] executeBatch() throws SQLException
        {
        synchronized (connection)
            {
            // With no addBatch since the last clear, this returns an empty array and sends
            // nothing.
            if (batch == null)
                return new int[0];
            try
                {
                checkOpen();
                clearStatement();
                columns = prepared;
                // A nonzero resultKind means the statement yields a result set, as getMetaData
                // also assumes. Batches of such statements fail with -22002.
                if (columns[0].resultKind != 0)
                    throw ErrorFactory.create(-22002);
                int n = batch.size();
                // Reserves at least 8 bytes per row plus MAX_NAME_LEN. For example, paramLength 4
                // and 3 rows give 24 plus MAX_NAME_LEN, while paramLength 20 and 3 rows give 60
                // plus MAX_NAME_LEN.
                RowValueCodec rows = connection.newMimBuf(Math.max(paramLength, 8) * n + MAX_NAME_LEN)
                        .newStatementRequest(n * paramLength);
                for (int i = 0; i < n; i++)
                    System.arraycopy(batch.get(i), 0, rows.data, rows.pos + i * paramLength, paramLength);
                rows.sendBatch(this, rows, 0, statementId, n);
                // Reads n counts from the reply, one per row in addBatch order.
                return rows.getIntArray(n);
                }
            finally
                {
                // Runs on success and on failure alike, so a failed batch must be built again with
                // addBatch.
                batch = null;
                }
            }
        }

    public java.sql.ResultSetMetaData getMetaData() throws SQLException
        {
        checkOpen();
        // Returns null when the statement yields no result set.
        return prepared[0].resultKind != 0 ? prepared[0] : null;
        }

    public java.sql.ParameterMetaData getParameterMetaData() throws SQLException
        {
        checkOpen();
        return new ParameterMetaData();
        }

    /** The parameters as the descriptor gives them. */
    final class ParameterMetaData implements java.sql.ParameterMetaData
        {
        public int getParameterCount() { return prepared[0].params.length; }
        public int isNullable(int i) throws SQLException
            {
            return param(i).isNullable() ? parameterNullable : parameterNoNulls;
            }
        public boolean isSigned(int i) throws SQLException { return param(i).isSigned(); }
        public int getPrecision(int i) throws SQLException { return param(i).getPrecision(); }
        public int getScale(int i) throws SQLException { return param(i).getScale(); }
        public int getParameterType(int i) throws SQLException { return param(i).getSqlType(); }
        public String getParameterTypeName(int i) throws SQLException { return param(i).getTypeName(); }
        public String getParameterClassName(int i) throws SQLException { return param(i).getClassName(); }
        public int getParameterMode(int i) throws SQLException
            {
            // Called only for its checks, and the value is unused.
            param(i);
            // A callable statement reports the mode as unknown, and any other statement reports it
            // as input.
            return PreparedStatement.this instanceof CallableStatement ? parameterModeUnknown : parameterModeIn;
            }
        public <T> T unwrap(Class<T> iface) throws SQLException
            {
            // Only this object itself can be unwrapped. Any other interface fails with -22000.
            if (iface.isInstance(this))
                return iface.cast(this);
            throw ErrorFactory.create(-22000, "unwrap to " + iface.getName());
            }
        public boolean isWrapperFor(Class<?> iface) { return iface.isInstance(this); }
        }

    // The text of a prepared statement is fixed: the SQL-text methods of Statement refuse.
    static SQLException refuse(String what)
        {
        // Every refusal uses -22000, with the text naming what is refused.
        return ErrorFactory.create(-22000, what);
        }

    public java.sql.ResultSet executeQuery(String sql) throws SQLException { throw refuse("SQL text on a prepared statement"); }
    public int executeUpdate(String sql) throws SQLException { throw refuse("SQL text on a prepared statement"); }
    public boolean execute(String sql) throws SQLException { throw refuse("SQL text on a prepared statement"); }
    public void addBatch(String sql) throws SQLException { throw refuse("SQL text on a prepared statement"); }

    public void setNull(int i, int sqlType) throws SQLException { set(i, c -> c.setNullWithType(parameters, sqlType)); }
    /**
     * typeName is ignored.
     */
    public void setNull(int i, int sqlType, String typeName) throws SQLException { setNull(i, sqlType); }
    public void setBoolean(int i, boolean x) throws SQLException { set(i, c -> c.setBoolean(parameters, x)); }
    public void setByte(int i, byte x) throws SQLException { set(i, c -> c.setByte(parameters, x)); }
    public void setShort(int i, short x) throws SQLException { set(i, c -> c.setShort(parameters, x)); }
    public void setInt(int i, int x) throws SQLException { set(i, c -> c.setInt(parameters, x)); }
    public void setLong(int i, long x) throws SQLException { set(i, c -> c.setLong(parameters, x)); }
    public void setFloat(int i, float x) throws SQLException { set(i, c -> c.setFloat(parameters, x)); }
    public void setDouble(int i, double x) throws SQLException { set(i, c -> c.setDouble(parameters, x)); }
    public void setBigDecimal(int i, BigDecimal x) throws SQLException { set(i, c -> c.setBigDecimal(parameters, x)); }
    /**
     * The statement is passed along with the row, unlike the numeric setters.
     */
    public void setString(int i, String x) throws SQLException { set(i, c -> c.setString(this, parameters, x)); }
    /**
     * Handled exactly like setString.
     */
    public void setNString(int i, String x) throws SQLException { setString(i, x); }
    public void setBytes(int i, byte[] x) throws SQLException { set(i, c -> c.setBytes(this, parameters, x)); }
    public void setDate(int i, java.sql.Date x) throws SQLException { set(i, c -> c.setDate(parameters, x)); }
    public void setTime(int i, java.sql.Time x) throws SQLException { set(i, c -> c.setTime(parameters, x)); }
    public void setTimestamp(int i, java.sql.Timestamp x) throws SQLException { set(i, c -> c.setTimestamp(parameters, x)); }

    public void setDate(int i, java.sql.Date x, Calendar cal) throws SQLException
        {
        set(i, c -> c.setDateWithCalendar(parameters, x, cal));
        }

    public void setTime(int i, java.sql.Time x, Calendar cal) throws SQLException
        {
        set(i, c -> c.setTimeWithCalendar(parameters, x, cal));
        }

    public void setTimestamp(int i, java.sql.Timestamp x, Calendar cal) throws SQLException
        {
        set(i, c -> c.setTimestampWithCalendar(parameters, x, cal));
        }

    public void setObject(int i, Object x) throws SQLException { set(i, c -> c.setObject(this, parameters, x)); }
    /**
     * targetType is not passed on, so the codec sees only the value.
     */
    public void setObject(int i, Object x, int targetType) throws SQLException
        {
        set(i, c -> c.setObjectTyped(this, parameters, x));
        }
    /**
     * scale is dropped, and targetType is still ignored by the overload called.
     */
    public void setObject(int i, Object x, int targetType, int scale) throws SQLException { setObject(i, x, targetType); }

    public void setAsciiStream(int i, InputStream x, int length) throws SQLException
        {
        set(i, c -> c.setAsciiStream(this, parameters, x, length));
        }

    public void setUnicodeStream(int i, InputStream x, int length) throws SQLException
        {
        set(i, c -> c.setUnicodeStream(this, parameters, x, length));
        }

    public void setBinaryStream(int i, InputStream x, int length) throws SQLException
        {
        set(i, c -> c.setBinaryStream(this, parameters, x, length));
        }

    public void setCharacterStream(int i, Reader x, int length) throws SQLException
        {
        set(i, c -> c.setCharacterStreamReader(this, parameters, x, length));
        }

    public void setBinaryStream(int i, InputStream x) throws SQLException { set(i, c -> c.setBinaryStream(parameters, x)); }
    public void setCharacterStream(int i, Reader x) throws SQLException { set(i, c -> c.setCharacterStreamOf(parameters, x)); }
    /**
     * The long lengths are cast to int and passed to the int-length setters.
     */
    public void setAsciiStream(int i, InputStream x, long length) throws SQLException { setAsciiStream(i, x, (int) length); }
    public void setBinaryStream(int i, InputStream x, long length) throws SQLException { setBinaryStream(i, x, (int) length); }
    public void setCharacterStream(int i, Reader x, long length) throws SQLException { setCharacterStream(i, x, (int) length); }
    public void setNCharacterStream(int i, Reader x, long length) throws SQLException { setCharacterStream(i, x, (int) length); }
    public void setNCharacterStream(int i, Reader x) throws SQLException { setCharacterStream(i, x); }
    /**
     * An ASCII stream is accepted only with a length.
     */
    public void setAsciiStream(int i, InputStream x) throws SQLException { throw refuse("ASCII streams without a length"); }
    public void setBlob(int i, java.sql.Blob x) throws SQLException { set(i, c -> c.setBlob(this, parameters, x)); }
    public void setClob(int i, java.sql.Clob x) throws SQLException { set(i, c -> c.setClob(this, parameters, x)); }
    public void setNClob(int i, java.sql.NClob x) throws SQLException { setClob(i, x); }
    /**
     * Blob, Clob and NClob given as a stream or reader go through the binary and character stream
     * setters.
     */
    public void setBlob(int i, InputStream x, long length) throws SQLException { setBinaryStream(i, x, (int) length); }
    public void setBlob(int i, InputStream x) throws SQLException { setBinaryStream(i, x); }
    public void setClob(int i, Reader x, long length) throws SQLException { setCharacterStream(i, x, (int) length); }
    public void setClob(int i, Reader x) throws SQLException { setCharacterStream(i, x); }
    public void setNClob(int i, Reader x, long length) throws SQLException { setCharacterStream(i, x, (int) length); }
    public void setNClob(int i, Reader x) throws SQLException { setCharacterStream(i, x); }

    /**
     * These parameter types are always refused with -22000.
     */
    public void setRef(int i, java.sql.Ref x) throws SQLException { throw refuse("REF parameters"); }
    public void setArray(int i, java.sql.Array x) throws SQLException { throw refuse("ARRAY parameters"); }
    public void setURL(int i, java.net.URL x) throws SQLException { throw refuse("DATALINK parameters"); }
    public void setRowId(int i, java.sql.RowId x) throws SQLException { throw refuse("ROWID parameters"); }
    public void setSQLXML(int i, java.sql.SQLXML x) throws SQLException { throw refuse("SQLXML parameters"); }
}
