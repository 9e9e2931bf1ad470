/*
 * Converts a SQL TIME column to and from Java values by way of the codec's date-time string,
 * always with the column's length, scale and format code 13. Reads pass through getString: getTime
 * cuts off any fraction, and getTimestamp puts the server's current date in front. Writes go
 * through setString, which also accepts a full timestamp string and keeps only its time part.
 * Every numeric, BigDecimal and boolean getter or setter throws the error built from -22006.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

// -----------------------------------------------------------------------
//
//                           TimeType
//
//
// A class that stores the data for a Time column,
//
// -----------------------------------------------------------------------
final class TimeType extends ColumnType {
    TimeType(IntMap source, int nameOffset,
		       int reference, int dataOffset, boolean nullable,
		       int columnIndex) throws SQLException {
	super(source, nameOffset, reference, dataOffset, nullable, columnIndex);
    }

    /**
     * The text "HH:MM:SS" is 8 characters; a fraction adds a point plus scale digits, so scale 3
     * gives 9 + 3 = 12, as in "12:34:56.789".
     */
    final int getDisplaySize() {
	// a zero scale means no fraction part
	return scale == 0 ? 8 : 9 + scale;
    }

    final int getSqlType() {
	return java.sql.Types.TIME;
    }

    final String getTypeName() {
	return "TIME(" + scale + ")";
    }

    final Object getObject(ReplyHandler session,
				 RowValueCodec accessor)
	throws SQLException {
	// Returns a Time, which matches the class name given by getClassName.
	return getTime(accessor);
    }

    final String getClassName() throws SQLException {
	return "java.sql.Time";
    }

    final String getString(RowValueCodec accessor)
	throws SQLException {
	return accessor.getDateTimeString(this, length,	scale,
					  13);
    }

    final Time getTime(RowValueCodec accessor)
	throws SQLException {
	String str_value = getString(accessor);
	if (str_value == null) return null;
	if (scale > 0) {
	    // The fraction digits start after "HH:MM:SS." at index 9, and at most nine of them are
	    // read. For "12:34:56.500" the fraction is 500, which is non-zero, so a warning is added.
	    String rest = str_value.substring(9, Math.min(18, str_value.length()));
	    int fraction = Integer.valueOf(rest).intValue();
	    if (fraction != 0) { // timestamp fraction will be lost in Time
		warnings.addWarning(ErrorFactory.toWarning(ErrorFactory.create(-22040)));
	    }
	    // Time.valueOf accepts only hh:mm:ss, so the fraction must be cut off before parsing.
	    str_value = str_value.substring(0, 8);
	}
	return Time.valueOf(str_value);
    }

    final Timestamp getTimestamp(RowValueCodec accessor)
        throws SQLException {
        String time_str = getString(accessor);
	if (time_str == null) return null;
	// Timestamp.valueOf needs "yyyy-mm-dd hh:mm:ss[.f]", so the server date's toString text is
	// joined to the time with one space.
	java.sql.Date date = accessor.getConnection().getServerDate();
	return Timestamp.valueOf(date.toString() + " " + time_str);
    }


    final long getLong(RowValueCodec accessor) throws SQLException {
	throw ErrorFactory.create(-22006);
    }

    final double getDouble(RowValueCodec accessor) throws SQLException {
	throw ErrorFactory.create(-22006);
    }

    final float getFloat(RowValueCodec accessor) throws SQLException {
	throw ErrorFactory.create(-22006);
    }

    final BigDecimal getBigDecimal(RowValueCodec accessor)
	throws SQLException {
	throw ErrorFactory.create(-22006);
    }

    final BigDecimal getBigDecimalScaled(RowValueCodec accessor, int scale)
	throws SQLException {
	throw ErrorFactory.create(-22006);
    }

    final boolean getBoolean(RowValueCodec accessor) throws SQLException {
	throw ErrorFactory.create(-22006);
    }


    final void setObject(ReplyHandler session, RowValueCodec codec,
                         String s) throws SQLException {
	setString(session, codec, s);
    }

    final void setString(ReplyHandler session, RowValueCodec codec, String b) throws SQLException {
	SQLException orig_exception;
	try {
	    // allow timestamps to be assigned to TIME
	    codec.setDateTimeString(this,length,scale,13,b);
	    return;
	} catch (SQLException e) {
	    orig_exception = e;
	    // Only a conversion error with SQLState 22018 goes on to the timestamp retry; any other
	    // error propagates unchanged.
	    if (!e.getSQLState().equals("22018")) throw e; // not conv.error
	}
	// Check if it is a valid timestamp
	try {
	    // This parse serves only as a format check; if it fails, the caller gets the first
	    // conversion error rather than the parse error.
	    Timestamp.valueOf(b);
	} catch (IllegalArgumentException e) {
	    throw orig_exception; // check formatting
	}
	// passed formatting, truncate to time string
	codec.setDateTimeString(this,length,scale,13,
				b.substring(11));
    }



    final void setBoolean(RowValueCodec codec, boolean b) throws SQLException {
	throw ErrorFactory.create(-22006);
    }

    final void setTime(RowValueCodec codec, Time b) throws SQLException {
	if (b != null) {
	    // Time.toString yields hh:mm:ss, which setString passes to the codec on its first attempt.
	    setString(null, codec, b.toString());
	} else {
	    codec.setNull(this);
	}
    }


	final void setTimestamp(RowValueCodec codec, Timestamp b)
	throws SQLException {
	if (b != null) {
	    String timestr = b.toString();
	    // Cutting off the first 11 characters leaves only the time portion of the padded timestamp
	    // text, which then goes through setString.
	    setString(null, codec, zeroPadToDecimalPoint(timestr).substring(11));
	} else {
            codec.setNull(this);
	}
    }



    final void setBigDecimal(RowValueCodec codec, BigDecimal b)
	throws SQLException {
	throw ErrorFactory.create(-22006);
    }

    final void setFloat(RowValueCodec codec, float b)
	throws SQLException {
	throw ErrorFactory.create(-22006);
    }

    final void setDouble(RowValueCodec codec, double b)
	throws SQLException {
	throw ErrorFactory.create(-22006);
    }

    final void setLong(RowValueCodec codec, long b) throws SQLException {
	throw ErrorFactory.create(-22006);
    }
}
