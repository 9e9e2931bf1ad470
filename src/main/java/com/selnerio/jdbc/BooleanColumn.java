/*
 * Stores and reads one SQL BOOLEAN column value, converting between the codec's single true/false
 * flag and the Java types a JDBC caller may use. Numeric setters store true for any nonzero input,
 * and numeric getters return 1 or 0. String input is trimmed and matched without regard to case.
 * Null handling goes through the codec: getString, getBigDecimal and getObject test checkNull
 * first, and the null-aware setters call setNull. Byte-array access is refused with error -22006.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * Holds a BOOLEAN through the codec's flag: isTrue reads as TRUE or FALSE. Every numeric and string
 * getter and setter maps onto that one flag.
 */
final class BooleanColumn extends AbstractColumn {

    BooleanColumn(IntMap source,int nameOffset, int reference, int dataOffset,                  boolean nullable, int columnIndex) throws java.sql.SQLException {
        super(source,nameOffset,reference,dataOffset,nullable,columnIndex);
    }
    final int getDataLength() {
        return 1;
    }
    final int getPrecision() {
        return  5;
    }
    final int getScale() {
        return 0;
    }
    final int getSqlType() {
        return Types.BOOLEAN ;
    }
    final String getTypeName() {
        return "BOOLEAN";
    }

    final String getClassName() throws java.sql.SQLException {
        return "java.lang.Boolean";
    }
    /**
     * Any byte-array read of a boolean fails with error -22006, the same code the timestamp column
     * raises for the conversions it does not support.
     */
    final byte[] getBytes(RowValueCodec codec) throws java.sql.SQLException      {
        throw ErrorFactory.create(-22006);
    }
    /**
     * The null test against dataOutOffset must come first, so that a SQL NULL reads as a Java null
     * instead of as "FALSE".
     */
    final String getString(RowValueCodec codec)  throws java.sql.SQLException {
      if (codec.checkNull(this, dataOutOffset)) {
          return null;
      }
      else {
          if (codec.isTrue(this)) {
              return "TRUE";
          } else {
              return "FALSE";
          }
      }

    }
    final boolean getBoolean(RowValueCodec codec) throws java.sql.SQLException {
      return codec.isTrue(this);
    }

    final void setBoolean(RowValueCodec codec,boolean boolValue)  throws java.sql.SQLException {
       codec.setBoolean(this,boolValue);
    }

    /**
     * The flag maps to 1 for true and 0 for false; getLong, getFloat and getDouble follow the same
     * mapping in their own types.
     */
    final int getInt(RowValueCodec codec)  throws java.sql.SQLException      {
        if (codec.isTrue(this))
          return 1;
        else
          return 0;
    }

    final long getLong(RowValueCodec codec) throws java.sql.SQLException {
        if (codec.isTrue(this))
          return 1;
        else
          return 0;
    }
    /**
     * Any nonzero value stores true, so -5 gives TRUE and only 0 gives FALSE.
     */
    final void setLong(RowValueCodec codec, long longValue) throws java.sql.SQLException {
        codec.setBoolean(this,longValue!=0);
    }
    final float getFloat(RowValueCodec codec) throws java.sql.SQLException {
      if (codec.isTrue(this))
          return (float)1.0;
        else
          return (float)0.0;
    }
    /**
     * The test is floatValue != 0, so NaN, which compares unequal to everything, is stored as
     * true.
     */
    final void setFloat(RowValueCodec codec,float floatValue) throws java.sql.SQLException {
      codec.setBoolean(this,floatValue!=0);
    }
    final double getDouble(RowValueCodec codec) throws java.sql.SQLException {
      if (codec.isTrue(this))
          return 1.0;
        else
          return 0.0;
    }

    final void setDouble(RowValueCodec codec, double doubleValue) throws java.sql.SQLException {
        codec.setBoolean(this, doubleValue!=0);
    }
    /**
     * Null is checked here so that a NULL column yields a null BigDecimal instead of 0.
     */
    final BigDecimal getBigDecimal(RowValueCodec codec)  throws java.sql.SQLException {

        if (codec.checkNull(this, dataOutOffset)) {
           return null;
        }  else {
            if (codec.isTrue(this)) {
              return new BigDecimal(1);
            } else {
              return new BigDecimal(0);
            }
        }
   }
    final BigDecimal getBigDecimalScaled(RowValueCodec codec,int scale)  throws java.sql.SQLException {
   //scale is ignored for this type
       return getBigDecimal(codec);
   }

    /**
     * A null argument writes SQL NULL. compareTo ignores scale, so 0.00 counts as zero and stores
     * false, while 0.5 stores true.
     */
    final void setBigDecimal(RowValueCodec codec,BigDecimal bigDecimalValue)throws java.sql.SQLException {
         if (bigDecimalValue == null){
              codec.setNull(this);
         } else
          codec.setBoolean(this, !(bigDecimalValue.compareTo(new  BigDecimal(0)) == 0));
    }

     final boolean isSearchable() {
        return false;
    }

    // accepts 1, 0, TRUE or FALSE, ignoring case and surrounding whitespace
    final void setString(ReplyHandler JDBChandler,RowValueCodec codec,String valueStr) throws java.sql.SQLException  {
        // A null string writes SQL NULL and never takes a pooled buffer.
        if (valueStr == null) {
            codec.setNull(this);
            return;
        }
        // The buffer comes from the codec's pool, so each exit after this point must hand it back
        // through giveChars, including the error path.
        char[]valueStrC = codec.pool.takeChars(valueStr.length());
        valueStr.getChars(0,valueStr.length(),valueStrC,0);
        int startPos = 0;
        int endPos = valueStr.length()-1 ;

        //remove leading and trailing whitespace
        while (startPos <= endPos && Character.isWhitespace(valueStrC[startPos])) ++startPos;
        while (endPos > startPos && Character.isWhitespace(valueStrC[endPos])) --endPos;

        // Each branch tests the trimmed length first, so the startPos++ steps run only when that
        // length matches. For " true ", trimming leaves startPos 1 and endPos 4, giving length 4,
        // so the TRUE branch matches. An empty or all-whitespace string leaves length 0 and
        // reaches the error.
        if (endPos-startPos+1 == 1 &&
            Character.toUpperCase(valueStrC[startPos]) == '1') {
          codec.setBoolean(this,true);
        } else if (endPos-startPos+1 == 1 &&
            Character.toUpperCase(valueStrC[startPos]) == '0') {
          codec.setBoolean(this,false);
        } else if (endPos-startPos+1 == 4 &&
                   Character.toUpperCase(valueStrC[startPos++]) == 'T' &&
                   Character.toUpperCase(valueStrC[startPos++]) == 'R' &&
                   Character.toUpperCase(valueStrC[startPos++]) == 'U' &&
                   Character.toUpperCase(valueStrC[startPos]) == 'E')
        {
          codec.setBoolean(this,true);
        }
        else if (endPos-startPos+1 == 5 &&
                   Character.toUpperCase(valueStrC[startPos++]) == 'F' &&
                   Character.toUpperCase(valueStrC[startPos++]) == 'A' &&
                   Character.toUpperCase(valueStrC[startPos++]) == 'L' &&
                   Character.toUpperCase(valueStrC[startPos++]) == 'S' &&
                   Character.toUpperCase(valueStrC[startPos]) == 'E')
        {
          codec.setBoolean(this,false);
        }
        else {
                // The buffer goes back to the pool before the throw, because control never reaches
                // the giveChars call below.
                codec.pool.giveChars(valueStrC);
            // The rejected input is quoted in the message, so "yes" appears as "\"yes\"" alongside
            // the source and target type names.
            throw ErrorFactory.create(-22094,
            "java.lang.String", new StringBuffer().append("\"").append(valueStr).append("\"").
            toString(), "BOOLEAN");
        }
        codec.pool.giveChars(valueStrC);
    }

    /**
     * A NULL column returns null, and any other value returns the shared Boolean.TRUE or
     * Boolean.FALSE constant.
     */
    final Object getObject(ReplyHandler JDBChandler, RowValueCodec codec)  throws java.sql.SQLException {
        Object retval = null;

        if (codec.checkNull(this, dataOutOffset)) {
            retval = null;
        }  else {
            if (codec.isTrue(this)) {
              retval =  Boolean.TRUE;
            } else {
              retval = Boolean.FALSE;
            }
        }
        return retval;
    }

}
