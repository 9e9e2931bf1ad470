/*
 * Reads OUT and INOUT values of a procedure call by parameter number, and turns away every
 * named-parameter method. Each numbered getter hands a small lambda to get. get takes the
 * connection lock, checks the index through param, clears wasNull and lets the parameter's column
 * read its value from the shared parameters row. wasNull is one field for the whole statement, so
 * it describes only the latest read through get. The constructor hands this statement to each
 * parameter column of prepared[0] through setWarnings, and the lambdas pass it to column readers
 * that take a handler.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Map;

/**
 * A prepared procedure call ({call p(?, ?)}). IN values go out in the parameter row as for a
 * PreparedStatement; the server writes the OUT and INOUT values back into the same row in its
 * reply to request 72, where getXxx reads them through the parameter columns. Parameters are
 * known by number only: the named forms refuse.
 */
public class CallableStatement extends PreparedStatement implements java.sql.CallableStatement, WarningSink
{
    /** A getter of one parameter column. */
    interface Getter<T>
        {
        /**
         * Reads one typed value out of the column. Every lambda in this class passes the inherited
         * parameters row, so all values come from that one row.
         */
        T get(AbstractColumn col) throws SQLException;
        }

    /**
     * Not kept per parameter: after getInt(1) and then getString(2), it tells only about parameter
     * 2. get clears it and setWasNull sets it; nothing else in this class writes it.
     */
    private boolean wasNull;

    CallableStatement(Connection con, char[] sql, int length, int kind, int resultSetType,
                      int resultSetConcurrency, int resultSetHoldability) throws SQLException
        {
        super(con, sql, length, kind, resultSetType, resultSetConcurrency, resultSetHoldability);
        // Assigned after super returns, so the superclass constructor ran with the kind passed in,
        // and only later code sees this value.
        statementKind = 213;
        // Only the parameter columns of prepared[0] are registered; any other entries of prepared
        // are not touched here.
        for (AbstractColumn col : prepared[0].params)
            col.setWarnings(this);
        }

    /**
     * Holding the connection lock keeps another thread from changing the parameters row or wasNull
     * between the index check and the read. param(i) runs before wasNull is cleared, so if it
     * rejects the index, the flag still shows the previous read.
     */
    final <T> T get(int i, Getter<T> g) throws SQLException
        {
        synchronized (connection)
            {
            AbstractColumn col = param(i);
            // Cleared before the read, so a setWasNull(true) made during g.get is what wasNull()
            // then reports; with no such call the value counts as present.
            wasNull = false;
            return g.get(col);
            }
        }

    public void setWasNull(boolean b) { wasNull = b; }
    public boolean wasNull() throws SQLException { return wasNull; }

    // The server knows the mode of each parameter; only the number is checked here.
    public void registerOutParameter(int i, int sqlType) throws SQLException { param(i); }
    /**
     * The scale and the type name are dropped as well; getBigDecimal(i, scale) takes its scale at
     * read time instead.
     */
    public void registerOutParameter(int i, int sqlType, int scale) throws SQLException { param(i); }
    public void registerOutParameter(int i, int sqlType, String typeName) throws SQLException { param(i); }

    public String getString(int i) throws SQLException { return get(i, c -> c.getString(parameters)); }
    public String getNString(int i) throws SQLException { return get(i, c -> c.getNString(parameters)); }
    public boolean getBoolean(int i) throws SQLException { return get(i, c -> c.getBoolean(parameters)); }
    public byte getByte(int i) throws SQLException { return get(i, c -> c.getByte(parameters)); }
    public short getShort(int i) throws SQLException { return get(i, c -> c.getShort(parameters)); }
    public int getInt(int i) throws SQLException { return get(i, c -> c.getInt(parameters)); }
    public long getLong(int i) throws SQLException { return get(i, c -> c.getLong(parameters)); }
    public float getFloat(int i) throws SQLException { return get(i, c -> c.getFloat(parameters)); }
    public double getDouble(int i) throws SQLException { return get(i, c -> c.getDouble(parameters)); }
    public BigDecimal getBigDecimal(int i) throws SQLException { return get(i, c -> c.getBigDecimal(parameters)); }
    public BigDecimal getBigDecimal(int i, int scale) throws SQLException
        {
        // scale is captured by the lambda and applied by the column as it reads, inside the lock.
        return get(i, c -> c.getBigDecimalScaled(parameters, scale));
        }
    public byte[] getBytes(int i) throws SQLException { return get(i, c -> c.getBytes(parameters)); }
    public java.sql.Date getDate(int i) throws SQLException { return get(i, c -> c.getDate(parameters)); }
    public java.sql.Time getTime(int i) throws SQLException { return get(i, c -> c.getTime(parameters)); }
    public java.sql.Timestamp getTimestamp(int i) throws SQLException { return get(i, c -> c.getTimestamp(parameters)); }
    public java.sql.Date getDate(int i, Calendar cal) throws SQLException
        {
        // The calendar goes to the column unchanged; each column type decides how to apply it.
        return get(i, c -> c.getDateWithCalendar(parameters, cal));
        }
    public java.sql.Time getTime(int i, Calendar cal) throws SQLException
        {
        return get(i, c -> c.getTimeWithCalendar(parameters, cal));
        }
    public java.sql.Timestamp getTimestamp(int i, Calendar cal) throws SQLException
        {
        return get(i, c -> c.getTimestampWithCalendar(parameters, cal));
        }
    /**
     * this is passed as the handler argument, the same one that the LOB and reader getters below
     * give to their columns.
     */
    public Object getObject(int i) throws SQLException { return get(i, c -> c.getObject(this, parameters)); }
    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException
        {
        return get(i, c -> c.getObjectWithMap(this, parameters, map));
        }
    /**
     * Maps the requested class onto one typed getter by exact class match, so Integer.class uses
     * getInt, while int.class or Number.class fall through to getObject(i). Any other class takes
     * getObject(i), and type.cast throws ClassCastException when the column's object is not of
     * that class.
     */
    public <T> T getObject(int i, Class<T> type) throws SQLException
        {
        Object o = type == String.class ? getString(i) : type == Integer.class ? getInt(i)
                : type == Long.class ? getLong(i) : type == Short.class ? getShort(i)
                : type == Double.class ? getDouble(i) : type == Float.class ? getFloat(i)
                : type == Boolean.class ? getBoolean(i) : type == BigDecimal.class ? getBigDecimal(i)
                : type == byte[].class ? getBytes(i) : getObject(i);
        // A primitive getter cannot return null, so the test uses wasNull, which that getter's
        // call through get has just set. For a NULL INTEGER parameter, getObject(1, Integer.class)
        // gives null, not a boxed zero.
        return wasNull ? null : type.cast(o);
        }
    public java.sql.Blob getBlob(int i) throws SQLException { return get(i, c -> c.getBlob(this, parameters)); }
    public java.sql.Clob getClob(int i) throws SQLException { return get(i, c -> c.getClob(this, parameters)); }
    public Reader getCharacterStream(int i) throws SQLException { return get(i, c -> c.getReader(this, parameters)); }
    /**
     * The N form is served by the same reader as getCharacterStream.
     */
    public Reader getNCharacterStream(int i) throws SQLException { return getCharacterStream(i); }
    /**
     * These six check the index with param first, so a bad number is reported before
     * AbstractColumn is consulted. They skip get, take no lock and leave wasNull untouched.
     * getNClob, getRowId and getSQLXML return null whenever their AbstractColumn call returns.
     */
    public java.sql.NClob getNClob(int i) throws SQLException { param(i); AbstractColumn.getNClob(); return null; }
    public java.sql.Ref getRef(int i) throws SQLException { param(i); return AbstractColumn.getRef(); }
    public java.sql.Array getArray(int i) throws SQLException { param(i); return AbstractColumn.getArray(); }
    public java.net.URL getURL(int i) throws SQLException { param(i); return AbstractColumn.getUrl(); }
    public java.sql.RowId getRowId(int i) throws SQLException { param(i); AbstractColumn.getRowId(); return null; }
    public java.sql.SQLXML getSQLXML(int i) throws SQLException { param(i); AbstractColumn.getSQLXML(); return null; }

    /**
     * Returns the exception instead of throwing it, so each caller writes throw named(), and
     * methods that return a value still compile without a return statement.
     */
    private static SQLException named()
        {
        return refuse("named parameters");
        }

    /**
     * Every String-keyed setter and getter from here down only throws. None of them looks at the
     * name, the parameters row or wasNull.
     */
    public void registerOutParameter(String n, int t) throws SQLException { throw named(); }
    public void registerOutParameter(String n, int t, int s) throws SQLException { throw named(); }
    public void registerOutParameter(String n, int t, String s) throws SQLException { throw named(); }
    public void setURL(String n, java.net.URL x) throws SQLException { throw named(); }
    public void setNull(String n, int t) throws SQLException { throw named(); }
    public void setNull(String n, int t, String s) throws SQLException { throw named(); }
    public void setBoolean(String n, boolean x) throws SQLException { throw named(); }
    public void setByte(String n, byte x) throws SQLException { throw named(); }
    public void setShort(String n, short x) throws SQLException { throw named(); }
    public void setInt(String n, int x) throws SQLException { throw named(); }
    public void setLong(String n, long x) throws SQLException { throw named(); }
    public void setFloat(String n, float x) throws SQLException { throw named(); }
    public void setDouble(String n, double x) throws SQLException { throw named(); }
    public void setBigDecimal(String n, BigDecimal x) throws SQLException { throw named(); }
    public void setString(String n, String x) throws SQLException { throw named(); }
    public void setNString(String n, String x) throws SQLException { throw named(); }
    public void setBytes(String n, byte[] x) throws SQLException { throw named(); }
    public void setDate(String n, java.sql.Date x) throws SQLException { throw named(); }
    public void setTime(String n, java.sql.Time x) throws SQLException { throw named(); }
    public void setTimestamp(String n, java.sql.Timestamp x) throws SQLException { throw named(); }
    public void setDate(String n, java.sql.Date x, Calendar c) throws SQLException { throw named(); }
    public void setTime(String n, java.sql.Time x, Calendar c) throws SQLException { throw named(); }
    public void setTimestamp(String n, java.sql.Timestamp x, Calendar c) throws SQLException { throw named(); }
    public void setObject(String n, Object x) throws SQLException { throw named(); }
    public void setObject(String n, Object x, int t) throws SQLException { throw named(); }
    public void setObject(String n, Object x, int t, int s) throws SQLException { throw named(); }
    public void setAsciiStream(String n, InputStream x) throws SQLException { throw named(); }
    public void setAsciiStream(String n, InputStream x, int l) throws SQLException { throw named(); }
    public void setAsciiStream(String n, InputStream x, long l) throws SQLException { throw named(); }
    public void setBinaryStream(String n, InputStream x) throws SQLException { throw named(); }
    public void setBinaryStream(String n, InputStream x, int l) throws SQLException { throw named(); }
    public void setBinaryStream(String n, InputStream x, long l) throws SQLException { throw named(); }
    public void setCharacterStream(String n, Reader x) throws SQLException { throw named(); }
    public void setCharacterStream(String n, Reader x, int l) throws SQLException { throw named(); }
    public void setCharacterStream(String n, Reader x, long l) throws SQLException { throw named(); }
    public void setNCharacterStream(String n, Reader x) throws SQLException { throw named(); }
    public void setNCharacterStream(String n, Reader x, long l) throws SQLException { throw named(); }
    public void setBlob(String n, java.sql.Blob x) throws SQLException { throw named(); }
    public void setBlob(String n, InputStream x) throws SQLException { throw named(); }
    public void setBlob(String n, InputStream x, long l) throws SQLException { throw named(); }
    public void setClob(String n, java.sql.Clob x) throws SQLException { throw named(); }
    public void setClob(String n, Reader x) throws SQLException { throw named(); }
    public void setClob(String n, Reader x, long l) throws SQLException { throw named(); }
    public void setNClob(String n, java.sql.NClob x) throws SQLException { throw named(); }
    public void setNClob(String n, Reader x) throws SQLException { throw named(); }
    public void setNClob(String n, Reader x, long l) throws SQLException { throw named(); }
    public void setRowId(String n, java.sql.RowId x) throws SQLException { throw named(); }
    public void setSQLXML(String n, java.sql.SQLXML x) throws SQLException { throw named(); }
    public String getString(String n) throws SQLException { throw named(); }
    public String getNString(String n) throws SQLException { throw named(); }
    public boolean getBoolean(String n) throws SQLException { throw named(); }
    public byte getByte(String n) throws SQLException { throw named(); }
    public short getShort(String n) throws SQLException { throw named(); }
    public int getInt(String n) throws SQLException { throw named(); }
    public long getLong(String n) throws SQLException { throw named(); }
    public float getFloat(String n) throws SQLException { throw named(); }
    public double getDouble(String n) throws SQLException { throw named(); }
    public BigDecimal getBigDecimal(String n) throws SQLException { throw named(); }
    public byte[] getBytes(String n) throws SQLException { throw named(); }
    public java.sql.Date getDate(String n) throws SQLException { throw named(); }
    public java.sql.Time getTime(String n) throws SQLException { throw named(); }
    public java.sql.Timestamp getTimestamp(String n) throws SQLException { throw named(); }
    public java.sql.Date getDate(String n, Calendar c) throws SQLException { throw named(); }
    public java.sql.Time getTime(String n, Calendar c) throws SQLException { throw named(); }
    public java.sql.Timestamp getTimestamp(String n, Calendar c) throws SQLException { throw named(); }
    public Object getObject(String n) throws SQLException { throw named(); }
    public Object getObject(String n, Map<String, Class<?>> m) throws SQLException { throw named(); }
    public <T> T getObject(String n, Class<T> t) throws SQLException { throw named(); }
    public java.sql.Ref getRef(String n) throws SQLException { throw named(); }
    public java.sql.Blob getBlob(String n) throws SQLException { throw named(); }
    public java.sql.Clob getClob(String n) throws SQLException { throw named(); }
    public java.sql.NClob getNClob(String n) throws SQLException { throw named(); }
    public java.sql.Array getArray(String n) throws SQLException { throw named(); }
    public java.net.URL getURL(String n) throws SQLException { throw named(); }
    public java.sql.RowId getRowId(String n) throws SQLException { throw named(); }
    public java.sql.SQLXML getSQLXML(String n) throws SQLException { throw named(); }
    public Reader getCharacterStream(String n) throws SQLException { throw named(); }
    public Reader getNCharacterStream(String n) throws SQLException { throw named(); }
}
