/*
 * Describes one INTERVAL column. The constructor reads its qualifier code from the descriptor, and
 * getTypeName turns that code into the SQL type name. Every value, including getObject, travels as
 * text through the codec together with that code, and long access is refused.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.Types;

/**
 * INTERVAL column: a decimal-coded count of months or seconds, read and written as text through
 * RowValueCodec.getIntervalString/setIntervalString. The type code (15 to 27) is the qualifier.
 */
final class IntervalColumn extends ColumnType {
    /**
     * Indexed by type minus 15. For example, type 24 gives index 9, "DAY TO SECOND", and the 13
     * entries cover codes 15 to 27.
     */
    private static final String[] QUALIFIERS = {"YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND",
        "YEAR TO MONTH", "DAY TO HOUR", "DAY TO MINUTE", "DAY TO SECOND", "HOUR TO MINUTE",
        "HOUR TO SECOND", "MINUTE TO SECOND"};
    private final int type;

    IntervalColumn(IntMap source, int nameOffset, int reference, int dataOffset, boolean nullable, int index) {
        super(source, nameOffset, reference, dataOffset, nullable, index);
        // The qualifier is the int just after the reference, read once. getTypeName and both codec
        // calls depend on it.
        type = source.getInt(reference + 1);
    }

    final int getSqlType() {
        return Types.OTHER;
    }

    final String getTypeName() {
        return "INTERVAL " + QUALIFIERS[type - 15];
    }

    final String getClassName() {
        return "java.lang.String";
    }

    /**
     * Returns the text form, which matches the class name java.lang.String reported just below.
     */
    final Object getObject(ReplyHandler r, RowValueCodec c) throws SQLException {
        return getString(c);
    }

    final String getString(RowValueCodec c) throws SQLException {
        return c.getIntervalString(this, scale, type);
    }

    final void setString(ReplyHandler r, RowValueCodec c, String x) throws SQLException {
        c.setIntervalString(this, precision, scale, type, x);
    }

    /**
     * An interval has no long form here, so reading or writing one fails with -22006.
     */
    final long getLong(RowValueCodec c) throws SQLException {
        throw ErrorFactory.create(-22006);
    }

    final void setLong(RowValueCodec c, long x) throws SQLException {
        throw ErrorFactory.create(-22006);
    }
}
