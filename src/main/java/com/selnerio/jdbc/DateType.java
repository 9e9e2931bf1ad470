/*
 * Maps a DATE column between the row buffer and java.sql.Date, Timestamp and String values, all
 * through the codec's date-time text with code 12. Reads parse that text, and writes pass through
 * setDateText. There, a 22018 rejection from the codec is retried by parsing the value as a
 * timestamp, and only its date part is stored when the time is exactly midnight. Numeric and
 * boolean conversions are refused with -22006.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;

final class DateType extends ColumnType
{
    DateType(IntMap source, int nameOffset, int reference,
             int dataOffset, boolean nullable,
             int columnIndex)
    throws SQLException
    {
        super(source, nameOffset, reference, dataOffset, nullable, columnIndex);
    }

    final int getDisplaySize() { return 10; }

    final int getSqlType()
    {
        return java.sql.Types.DATE;
    }

    final String getTypeName()
    {
        return "DATE";
    }

    final Object getObject(ReplyHandler er, RowValueCodec codec)
    throws SQLException
    {
        return getDate(codec);
    }

    final String getClassName() throws SQLException { return "java.sql.Date"; }

    final String getString(RowValueCodec codec) throws SQLException {
        // A null result is passed on by getDate and getTimestamp as a null value.
        return codec.getDateTimeString(this, precision, scale, 12);
    }

    final java.sql.Date getDate(RowValueCodec codec) throws SQLException {
        String s = getString(codec);
        if (s==null)
            return null;
        else
            return java.sql.Date.valueOf(s);
    }

    final java.sql.Timestamp getTimestamp(RowValueCodec codec)
      throws SQLException
    {
        String s = getString(codec);
        if (s==null)
            return null;
        else
            return java.sql.Timestamp.valueOf(s+" 00:00:00.000000000");
    }

    final long getLong(RowValueCodec codec)
    throws SQLException
    {
        throw ErrorFactory.create(-22006);
    }

    final double getDouble(RowValueCodec codec)
    throws SQLException
    {
        throw ErrorFactory.create(-22006);
    }

    final float getFloat(RowValueCodec codec)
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

    final boolean getBoolean(RowValueCodec codec)
    throws SQLException
    {
        throw ErrorFactory.create(-22006);
    }

    final void setString(ReplyHandler er, RowValueCodec codec, String value)
    throws SQLException
    {
        setDateText(codec, value);
    }

    final void setDateText(RowValueCodec codec, String value)
        throws SQLException
    {
        try {
            codec.setDateTimeString(this, precision, scale, 12, value);
            return;
        } catch (SQLException sqle) {
            // Any SQL state other than 22018 is rethrown unchanged; only a format rejection
            // triggers the timestamp fallback.
            if (!sqle.getSQLState().equals("22018")) throw sqle;
            // Try to parse as a timestamp...
            Timestamp ts;
            try {
                ts = Timestamp.valueOf(value);
            } catch (IllegalArgumentException e) {
                // Propagate the original SQLException.
                throw sqle;
            }
            // In Timestamp.toString form "yyyy-mm-dd hh:mm:ss.f", characters 11 to 19 are
            // hh:mm:ss, so any nonzero time or fraction raises -22061 instead of silently losing
            // it.
            if (!ts.toString().substring(11,19).equals("00:00:00")
                || ts.getNanos()!=0)
            {
                throw ErrorFactory.create(-22061);
            }
            // We have a timestamp with zero time, just use the date part...
            String datePart = ts.toString().substring(0,10);
            codec.setDateTimeString(this, precision, scale, 12, datePart);
        }
    }


    final void setDate(RowValueCodec codec, java.sql.Date value)
    throws SQLException
    {
        // A null Date stores SQL NULL instead of going through the text conversion.
        if (value!=null)
            setDateText(codec, zeroPad(value.toString()));
        else
            codec.setNull(this);
    }

    final void setTimestamp(RowValueCodec codec, java.sql.Timestamp value)
    throws SQLException
    {
        // The timestamp text goes to setDateText, which accepts it only if the codec takes it as
        // is or its time is midnight.
        if (value!=null)
            setDateText(codec, zeroPadToDecimalPoint(value.toString()));
        else
            codec.setNull(this);
    }

    final void setBoolean(RowValueCodec codec, boolean val)
    throws SQLException
    {
        throw ErrorFactory.create(-22006);
    }

    final void setBigDecimal(RowValueCodec codec, BigDecimal val)
    throws SQLException
    {
        throw ErrorFactory.create(-22006);
    }

    final void setFloat(RowValueCodec codec, float ival)
    throws SQLException
    {
        throw ErrorFactory.create(-22006);
    }

    final void setDouble(RowValueCodec codec, double ival)
    throws SQLException
    {
        throw ErrorFactory.create(-22006);
    }

    final void setLong(RowValueCodec codec, long ival)
    throws SQLException
    {
        throw ErrorFactory.create(-22006);
    }
}
