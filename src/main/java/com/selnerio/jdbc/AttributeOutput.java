/*
 * Writes the attribute values of a structured SQL value into an ordered array of columns, one
 * column per write call, sharing one RowValueCodec that holds the encoded row. Each write method
 * first checks that a column is left, then takes the column at the cursor, advances the cursor and
 * hands the value to that column's typed setter. Callers must issue writes in the same order as
 * the attributes array, because the cursor only moves forward and the method name alone decides
 * which setter is used. Any SQLException from a setter is rethrown with the attribute's column
 * name prefixed to its message.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Date;
import java.sql.Ref;
import java.sql.SQLData;
import java.sql.SQLOutput;
import java.sql.Time;
import java.sql.Timestamp;

final class AttributeOutput implements SQLOutput {

    /**
     * Columns are filled strictly in array order, and index is the position of the next one to
     * write.
     */
    private AbstractColumn[] attributes;
    /**
     * The same codec goes to every setter, so every attribute is encoded into one shared row
     * value.
     */
    private RowValueCodec transfer;
    /**
     * Starts at 0 and is only ever incremented, so an instance serves one pass over the
     * attributes.
     */
    private int index;

    AttributeOutput(AbstractColumn[] attributes, RowValueCodec transfer) {
	this.attributes = attributes;
        this.transfer = transfer;
	index = 0;
    }

    /**
     * Runs before any slot is taken. With three attributes, the fourth write sees index 3 >= 3 and
     * gets error -22097, and index stays at 3.
     */
    private final void checkIndex() throws java.sql.SQLException {
	if (index >= attributes.length) throw ErrorFactory.create (-22097);
    }

    /**
     * Takes the next slot but never passes x to the column. Only the static AbstractColumn call
     * runs, and a SQLException from it is reported under that slot's name. writeRef, writeURL,
     * writeRowId and writeSQLXML follow the same pattern.
     */
    public final void writeArray(Array x) throws java.sql.SQLException {
	checkIndex();
	try {
	    // Incremented before the call, so index - 1 in the catch block names the slot just taken.
	    index++;
	    AbstractColumn.getRowId();
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeAsciiStream(InputStream x) throws java.sql.SQLException { 
	checkIndex();
	try {
	    // The post-increment picks the current slot and advances the cursor before the setter
	    // runs, so a failing write still uses up its slot and the next write goes to the following
	    // attribute.
	    attributes[index++].setBinaryStream(transfer, x);
	} catch (SQLException e) {
	    // The rethrown exception copies the original's state, code, position and length, and only
	    // prefixes the message with the attribute name, so callers can still match on code or
	    // state.
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeBigDecimal(BigDecimal x) throws java.sql.SQLException {
	checkIndex();
	try {
	    attributes[index++].setBigDecimal (transfer, x);
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeBinaryStream(InputStream x) throws java.sql.SQLException { 
	checkIndex();
	try {
	    attributes[index++].setBinaryStream (transfer, x);
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeBlob(java.sql.Blob x) throws java.sql.SQLException {
	checkIndex();
	try {
	    // The first argument is null here, as in writeBytes, writeClob, writeObject, writeString
	    // and writeStruct. For a LobAttribute column that argument is the ReplyHandler.
	    attributes[index++].setBlob (null, transfer, x);
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeBoolean(boolean x) throws java.sql.SQLException {
	checkIndex();
	try {
	    attributes[index++].setBoolean (transfer, x);
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeByte(byte x) throws java.sql.SQLException {
	checkIndex();
	try {
	    attributes[index++].setByte (transfer, x);
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeBytes(byte[] x) throws java.sql.SQLException {
	checkIndex();
	try {
	    // A null array reaches the column unchanged. In a LobAttribute column it becomes an SQL
	    // NULL through codec.setNull.
	    attributes[index++].setBytes (null, transfer, x);
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeCharacterStream(Reader x) throws java.sql.SQLException { 
	checkIndex();
	try {
	    attributes[index++].setCharacterStreamOf (transfer, x);
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeClob(java.sql.Clob x) throws java.sql.SQLException {
	checkIndex();
	try {
	    attributes[index++].setClob (null, transfer, x);
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeDate(Date x) throws java.sql.SQLException {
	checkIndex();
	try {
	    attributes[index++].setDate (transfer, x);
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeDouble(double x) throws java.sql.SQLException {
	checkIndex();
	try {
	    attributes[index++].setDouble (transfer, x);
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeFloat(float x) throws java.sql.SQLException {
	checkIndex();
	try {
	    attributes[index++].setFloat (transfer, x);
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeInt(int x) throws java.sql.SQLException {
	checkIndex();
	try {
	    attributes[index++].setInt (transfer, x);
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeLong(long x) throws java.sql.SQLException {
	checkIndex();
	try {
	    attributes[index++].setLong (transfer, x);
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeObject(SQLData x) throws java.sql.SQLException {
	checkIndex();
	try {
	    // The SQLData value goes through the generic setObject, and the column decides how to
	    // encode it.
	    attributes[index++].setObject (null, transfer, x);
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    /**
     * Like writeArray, this consumes a slot without storing x and only runs the static
     * AbstractColumn call.
     */
    public final void writeRef(Ref x) throws java.sql.SQLException {
	checkIndex();
	try {
	    index++;
	    AbstractColumn.getSQLXML();
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeShort(short x) throws java.sql.SQLException {
	checkIndex();
	try {
	    attributes[index++].setShort (transfer, x);
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeString(String x) throws java.sql.SQLException {
	checkIndex();
	try {
	    // A null string is passed through to the column's setString, which handles the null case
	    // itself.
	    attributes[index++].setString (null, transfer, x);
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeStruct(java.sql.Struct x) throws java.sql.SQLException { 
	checkIndex();
	try {
	    // Uses the same setObject path as writeObject, so a Struct and an SQLData value reach the
	    // column the same way.
	    attributes[index++].setObject (null, transfer, x);
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeTime(Time x) throws java.sql.SQLException { 
	checkIndex();
	try {
	    attributes[index++].setTime (transfer, x);
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeTimestamp(Timestamp x) throws java.sql.SQLException {
	checkIndex();
	try {
	    attributes[index++].setTimestamp (transfer, x);
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    /**
     * Like writeArray, this takes a slot, ignores the URL and only runs the static AbstractColumn
     * call.
     */
    public final void writeURL(URL x) throws java.sql.SQLException {
	checkIndex();
	try {
	    index++;
	    AbstractColumn.getNClob();
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    public final void writeNString(String x) throws java.sql.SQLException {
	// Delegates to writeString, so the national-character variant uses the same slot, setter and
	// error wrapping.
	writeString(x);
    }

    public final void writeNClob(java.sql.NClob x) throws java.sql.SQLException {
	// An NClob is a Clob, so it reaches setClob through writeClob with the same slot handling.
	writeClob(x);
    }

    /**
     * Same pattern as writeArray: the slot advances, x is not used, and only the static call can
     * fail.
     */
    public final void writeRowId(java.sql.RowId x) throws java.sql.SQLException {
	checkIndex();
	try {
	    index++;
	    AbstractColumn.getRowId();
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }

    /**
     * Same pattern as writeArray: the SQLXML value is not passed on, and a failure is named by the
     * slot just taken.
     */
    public final void writeSQLXML(java.sql.SQLXML x) throws java.sql.SQLException {
	checkIndex();
	try {
	    index++;
	    AbstractColumn.getSQLXML();
	} catch (SQLException e) {
	    throw new SQLException("On attribute "
				   + attributes[index - 1].getColumnName()
				   + ": "
				   + e.getMessage(),
				   e.getSQLState(),
				   e.getErrorCode(),
				   e.getErrorPosition(),
				   e.getErrorLength());
	} 
    }
}
