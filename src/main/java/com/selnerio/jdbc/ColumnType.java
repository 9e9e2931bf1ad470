package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.Types;

/**
 * A decimal-coded number (RowValueCodec.writeDecimalHeader): precision / 2 + 2 bytes, the first
 * 0xFF for NULL. Base of DecimalColumn, IntervalColumn and the date/time columns, and on its own
 * a small numeric field such as a length prefix, a LOB length or a row number.
 */
class ColumnType extends AbstractColumn {
    // Number of digits, number of fraction digits (-1 floating), and the digit count the
    // date/time columns pass as the size of their text (the same as precision).
    int precision;
    int scale;
    int length;

    // The descriptor gives the digit count at reference + 2 and the scale at reference + 3.
    ColumnType(IntMap source, int nameOffset, int reference, int dataOffset, boolean nullable, int index) {
        super(source, nameOffset, reference, dataOffset, nullable, index);
        length = precision = source.getInt(reference + 1 + 1);
        scale = source.getInt(reference + 1 + 2);
    }

    ColumnType(int dataOffset, int length, int scale) {
        super(dataOffset);
        this.length = precision = length;
        this.scale = scale;
    }

    int getDataLength() {
        return precision / 2 + 2;
    }

    int getPrecision() {
        return precision;
    }

    int getScale() {
        return scale;
    }

    int getSqlType() {
        return Types.DECIMAL;
    }

    String getTypeName() {
        return "DECIMAL(" + precision + "," + scale + ")";
    }

    Object getObject(ReplyHandler r, RowValueCodec c) throws SQLException {
        return c.checkNull(this, dataOutOffset) ? null : Long.valueOf(getLong(c));
    }

    String getClassName() throws SQLException {
        return "java.lang.Long";
    }

    long getLong(RowValueCodec c) throws SQLException {
        return c.getLong(this, precision);
    }

    void setLong(RowValueCodec c, long x) throws SQLException {
        c.setDecimalLong(this, x);
    }
}
