/*
 * Describes a BINARY column, or a BINARY VARYING one when built with varying, and moves its bytes
 * between the row buffer and Java values through a RowValueCodec. The constructor reads the
 * declared length from the IntMap and, for varying columns, places a ColumnType length prefix
 * after the data. Every read first asks dataLength for the byte count: fixed columns use the
 * declared length and varying columns read it from the prefix. Every write stores the data and
 * then, only for varying columns, records the actual byte count in the prefix. setDataOffsets
 * keeps the prefix position in step when the column is moved.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Binary column data: fixed length, or variable length when built with varying, in which case an
 * integer length prefix follows the data bytes.
 */
final class BinaryColumn extends AbstractColumn
{
    private int     length;
    private ColumnType  lengthPrefix = null;


    BinaryColumn(IntMap source, int nameOffset, int reference,
                 int dataOffset, boolean nullable,
                 int columnIndex, boolean varying)
    throws SQLException
    {
        super(source, nameOffset, reference, dataOffset, nullable, columnIndex);
        
        // The declared length is read two positions after the reference index.
        length=source.getInt(reference+1+1);
        if (varying) {
            // Variable-length: the actual length is kept in an integer
            // prefix placed right after the data.
            int lenlen;
            // The column is rejected, with BINARY and the length in the error, when
            // ErrorFactory.decimalDigits(length) is above 5 or not positive; that digit count
            // becomes the width of the prefix.
            if ((lenlen=ErrorFactory.decimalDigits(length))>5 || lenlen<=0)
                throw ErrorFactory.create(-22080, "BINARY", Integer.toString(length));
            // The prefix starts length+1 past the data offset, matching the leading byte counted
            // in getDataLength and the offsets set in setDataOffsets.
            lengthPrefix = new ColumnType(dataOffset+length+1,
                            lenlen, 0);
        }
    }

    final int getDataLength()
    {
        // Slot size is one leading byte, plus the declared data bytes, plus the prefix width; the
        // last term is zero for fixed columns.
        return 1+length+(lengthPrefix!=null ? lengthPrefix.getDataLength() : 0);
    }

    private int dataLength(RowValueCodec codec) throws SQLException {
        // Fixed columns always report the full declared length, while varying columns read the
        // stored count through the codec, so callers get only the bytes actually written.
        if (lengthPrefix==null)
            return length;
        else
            return lengthPrefix.getInt(codec);
    }

    private void writeLengthPrefix(RowValueCodec codec, int length) throws SQLException {
        if (lengthPrefix!=null)
            lengthPrefix.setInt(codec, length);
    }

    /**
     * Two hex characters per byte, matching the hex text from getString; a length of 16 gives 32.
     */
    final int getDisplaySize() { return length<<1; }

    final int getPrecision() { return length; }

    final int getScale() { return 0; }

    final int getSqlType()
    {
        return lengthPrefix==null ? java.sql.Types.BINARY : java.sql.Types.VARBINARY;
    }

    final String getTypeName()
    {
        if (lengthPrefix==null)
            return "BINARY"+"("+length+")";
        else
            return "BINARY VARYING"+"("+length+")";
    }

    final Object getObject(ReplyHandler er, RowValueCodec codec)
    throws SQLException
    {
        return codec.getBytes(this, dataLength(codec));
    }

    final String getClassName() throws SQLException { return "[B"; }

    final byte[] getBytes(RowValueCodec codec) throws SQLException {
        return codec.getBytes(this, dataLength(codec));
    }

    final String getString(RowValueCodec codec) throws SQLException {
        return codec.getHexString(this, dataLength(codec));
    }

    final java.io.InputStream getBinaryStream(ReplyHandler er, RowValueCodec codec)
    throws SQLException
    {
        return codec.openStream(this, dataLength(codec), 1);
    }

    final float getFloat(RowValueCodec codec)
    throws SQLException
    {
        // Binary data has no numeric reading, so each numeric getter raises -22006.
        throw ErrorFactory.create(-22006);
    }

    final double getDouble(RowValueCodec codec)
    throws SQLException
    {
        throw ErrorFactory.create(-22006);
    }

    final BigDecimal getBigDecimal(RowValueCodec codec)
    throws SQLException
    {
        throw ErrorFactory.create(-22006);
    }

    final BigDecimal getBigDecimalScaled(RowValueCodec codec, int scale)
    throws SQLException
    {
        throw ErrorFactory.create(-22006);
    }

    final boolean isSigned()
    {
        return false;
    }

    final boolean isSearchable()
    {
        return false;
    }

    final void setBytes(
        ReplyHandler er, RowValueCodec codec, byte[] value)
    throws SQLException
    {
        // The declared length is passed as the bound for the data; a null value writes no prefix,
        // leaving the previous count in place.
        codec.setBytes(this, length, value);
        if (value != null)
            writeLengthPrefix(codec, value.length);
    }

    final void setString(
        ReplyHandler er, RowValueCodec codec, String value)
    throws SQLException
    {
        codec.setHexString(this, length, value);
        if (value != null)
            writeLengthPrefix(codec, ErrorFactory.toHexChars(value).length/2);
    }

    final void setBinaryStream(ReplyHandler er,
                 RowValueCodec codec,
                 java.io.InputStream value, int len)
    throws SQLException
    {
        int numBytes;
        // A negative count from writeStream leaves the prefix unwritten.
        if ((numBytes=codec.writeStream(this, length, value, len))
            >=0 )
        {
            writeLengthPrefix(codec, numBytes);
        }
    }

    final void setBinaryStream(RowValueCodec codec, java.io.InputStream value)
    throws SQLException
    {
        int numBytes;
        if ((numBytes=codec.writeStreamFully(this, length, value))
            >=0 )
        {
            writeLengthPrefix(codec, numBytes);
        }
    }

    final void setDataOffsets(int dataOffset, int dataOutOffset)
    {
        this.dataOffset = dataOffset;
        this.dataOutOffset = dataOutOffset;
        // The prefix keeps the same length+1 gap from the data that the constructor used, so
        // varying reads still find the count after the column is moved.
        if (lengthPrefix!=null)
            lengthPrefix.setDataOffsets(
                dataOffset+length+1, dataOutOffset+length+1);
    }
}
