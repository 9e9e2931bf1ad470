/*
 * Maps a SQL TIMESTAMP column to and from Java values by way of the codec's date-time string,
 * always passing 14 as the codec's code for this type. Getters fetch that string and hand it to
 * the parsers in java.sql. getDate and getTime also add a warning when they drop a nonzero part of
 * the value. Setters build a timestamp string and send it through setTemporalString, which retries
 * with a default time or date when the codec rejects the input with SQLState 22018. Numeric and
 * boolean conversions fail with error -22006.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.GregorianCalendar;

final class TimestampColumn extends ColumnType {

    TimestampColumn(IntMap source,int nameOffset, int reference, int dataOffset,                   boolean nullable, int columnIndex) throws java.sql.SQLException {
        super(source,nameOffset,reference,dataOffset,nullable,columnIndex);
    }
    /**
     * Precision adds 5 to length when scale is 0 and 6 otherwise, so with scale 3 and length 19 it
     * is 25.
     */
    final int getPrecision() {
        return (scale == 0 ? 5 : 6) + length;
    }
    final int getSqlType() {
        return Types.TIMESTAMP  ;
    }
    final String getTypeName() {
        // For example, scale 3 gives "TIMESTAMP(3)".
        return new StringBuffer().append("TIMESTAMP").append("(").
                                  append(scale).append(")").toString();
    }
    final Object getObject(ReplyHandler replyHandler, RowValueCodec codec)
            throws java.sql.SQLException {
                return this.getTimestamp(codec);
    }
    final String getClassName() throws java.sql.SQLException {
        return "java.sql.Timestamp";
    }

    /**
     * Each getter below starts from this string and returns null when it is null.
     */
    final String getString(RowValueCodec codec)  throws java.sql.SQLException {
        return codec.getDateTimeString(this,length,scale,14);  //14 for timestamp
    }

    final Date getDate(RowValueCodec codec)
      throws java.sql.SQLException
    {
		String sqlStr = null;
		if ((sqlStr = getString(codec)) == null){
		   return null;
		}
        // The first 11 characters are the date part and its separating space, so timeStr starts at
        // the hour.
        String timeStr = sqlStr.substring(11);
	    // if time not 0:0:0.0 then add a warning
        if (!timeStr.substring(0,8).equals("00:00:00")){
           warnings.addWarning(ErrorFactory.toWarning(ErrorFactory.create(-22040)));
        } else if (scale > 0){
           // The fraction begins at index 9 of timeStr, after "hh:mm:ss.", and runs to the end of
           // the string.
           String fraction = timeStr.substring(9,timeStr.length());
           if (Long.valueOf(fraction).longValue()!=0){
               warnings.addWarning(ErrorFactory.toWarning(ErrorFactory.create(-22040)));
           }
        }

        // Only the first 10 characters, the yyyy-mm-dd part, go to Date.valueOf.
        return Date.valueOf(sqlStr.substring(0,10));
    }

   final Time getTime(RowValueCodec codec) throws java.sql.SQLException
   {
        //  fraction of second is truncated
        String sqlStr = null;
        if ((sqlStr = getString(codec)) == null){
			return null;
		}
        String timeStr = sqlStr.substring(11);
        if (scale > 0){
           // At most 9 fraction digits are taken, from index 9 up to but not including 18, so the
           // largest value, 999999999, still fits in an int.
           String fraction = timeStr.substring(9,Math.min(18, timeStr.length()));
           if (Integer.valueOf(fraction).intValue()!=0){
              warnings.addWarning(ErrorFactory.toWarning(ErrorFactory.create(-22040)));
           }
            // Time.valueOf accepts only hh:mm:ss, so the fraction is cut off here after the
            // warning check.
            return Time.valueOf(timeStr.substring(0,8));
        } else {
            // With scale 0 the string is expected to hold no fraction, so timeStr is parsed whole.
            return Time.valueOf(timeStr);
        }
    }

    final Timestamp getTimestamp(RowValueCodec codec) throws java.sql.SQLException
    {
       String sqlStr = null;
       if ((sqlStr = getString(codec)) == null){
			return null;
       }
	  // Timestamp.valueOf parses the codec's string in the yyyy-mm-dd hh:mm:ss[.f...] form.
	  return Timestamp.valueOf(sqlStr);
    }
    /**
     * None of the numeric or boolean conversions apply to this type, and each one fails with error
     * -22006.
     */
    final long getLong(RowValueCodec codec) throws java.sql.SQLException {   //not used for this type
        throw ErrorFactory.create(-22006);
    }
    final double getDouble(RowValueCodec codec) throws java.sql.SQLException {   //not used for this type
        throw ErrorFactory.create(-22006);
    }
    final float getFloat(RowValueCodec codec) throws java.sql.SQLException {   //not used for this type
        throw ErrorFactory.create(-22006);
    }
    final BigDecimal getBigDecimal(RowValueCodec codec)  throws java.sql.SQLException {   //not used for this type
        throw ErrorFactory.create(-22006);
    }
    final BigDecimal getBigDecimalScaled(RowValueCodec codec,int scale)  throws java.sql.SQLException { //not used for this type
       throw ErrorFactory.create(-22006);
    }
    final boolean getBoolean(RowValueCodec codec) throws java.sql.SQLException {   //not used for this type
        throw ErrorFactory.create(-22006);
    }

    final void setString(ReplyHandler JDBChandler,RowValueCodec codec,String valueStr) throws java.sql.SQLException {
        this.setTemporalString(codec,valueStr);
    }

    /**
     * Writing takes up to three attempts, and only SQLState 22018 leads to the next one. The
     * second attempt appends a midnight time to the input, and the third places the current date
     * in front of it. Any other state is rethrown as it comes, and if the third attempt fails, the
     * exception from the first attempt is thrown.
     */
    final void setTemporalString(RowValueCodec codec,String valueStr) throws java.sql.SQLException {
        try {
            codec.setDateTimeString(this, length, scale,14, valueStr);   //14 for timestamp
        } catch(java.sql.SQLException se) {
            if (se.getSQLState().equals("22018")) {
                try {
                    //valueStr may be missing the time part. Add 00:00:00.0 as time
                    codec.setDateTimeString(this, length, scale,14,new StringBuffer().append(valueStr).append(" 00:00:00.000000000").toString());   //14 for timestamp
                } catch(java.sql.SQLException se2) {
                    if (se2.getSQLState().equals("22018")) {
                        java.sql.Date serverdate = null;
                        Connection conn = codec.getConnection();
                        // The date comes from the server when the connection uses server dates,
                        // and from the local clock otherwise.
                        if (conn.usesServerDate()) {
                            serverdate = codec.getConnection().getServerDate();
                        } else {
                            GregorianCalendar cal = new GregorianCalendar();
                            serverdate = new java.sql.Date(cal.getTimeInMillis());
                        }
                        try {
                            //valueStr is missing date part. Add this with date = current date + str value
                            codec.setDateTimeString(this, length, scale,14,
                                                    new StringBuffer().append(zeroPad(serverdate.toString())).
                                                    append(" ").append(valueStr).toString());   //14 for timestamp
                        } catch(java.sql.SQLException se3) {
                            // The first failure is rethrown because it describes the input as the
                            // caller gave it, before any date or time was added.
                            throw se;             //throw original exception
                        }
                    } else {
                        throw se2;
                    }
                }
            } else {
                throw se;
            }
        }
    }

    final void setBoolean(RowValueCodec codec,boolean boolValue) throws java.sql.SQLException{ //not used for this type
        throw ErrorFactory.create(-22006);
    }

    /**
     * A date becomes its zero-padded string followed by a midnight time with nine fraction digits,
     * and null writes SQL NULL.
     */
    final void setDate(RowValueCodec codec,Date dateValue) throws java.sql.SQLException {
        if (dateValue != null){
           this.setTemporalString(codec,new StringBuffer().append(zeroPad(dateValue.toString())).
                                        append(" ").append("00:00:00.000000000").toString());
        } else {
           codec.setNull(this);
        }
    }

    final void setTime(RowValueCodec codec, Time timeValue) throws java.sql.SQLException {
        if (timeValue != null){
            // Unlike the date-only fallback in setTemporalString, this always asks the connection
            // for the server date and does not check usesServerDate.
            java.sql.Date currentDate = codec.getConnection().getServerDate();
            this.setTemporalString(codec, new StringBuffer().append(zeroPad(currentDate.toString()))
                .append(" ").append(timeValue.toString()).toString());
        } else {
           codec.setNull(this);
        }
    }

    final void setTimestamp(RowValueCodec codec,Timestamp timestampValue) throws java.sql.SQLException {
         //timestampValue's string format = yyyy-mm-dd hh:mm:ss.fffffffff
         //Year field can be < 1000, which is invalid format. Therefore add leading zeros if needed
         //Month and Day do not need this, because Timestamp is guaranteed to have these in correct format
         if (timestampValue != null){
           // The string goes through zeroPadToDecimalPoint before the write, to handle years below
           // 1000, and then takes the same fallback path as string input.
           this.setTemporalString(codec, zeroPadToDecimalPoint(timestampValue.toString()));
         }  else {
           codec.setNull(this);
         }
    }
    final void setBigDecimal(RowValueCodec codec,BigDecimal bigDecimalValue)throws java.sql.SQLException  {    //not used for this type
        throw ErrorFactory.create(-22006);
    }
    final void setFloat(RowValueCodec codec,float floatValue) throws java.sql.SQLException {    //not used for this type
        throw ErrorFactory.create(-22006);
    }
    final void setDouble(RowValueCodec codec,double doubleValue) throws java.sql.SQLException {    //not used for this type
        throw  ErrorFactory.create(-22006);
    }
    final void setLong(RowValueCodec codec,long longValue) throws java.sql.SQLException {    //not used for this type
        throw  ErrorFactory.create(-22006);
    }
};
