/*
 * Reads and writes one decimal-coded numeric column, covering the integer, exact and floating
 * kinds. The constructor fixes kind from the source descriptor. Kind indexes the parallel
 * SQL_TYPES and NAMES arrays and selects the getObject branch. Reads go through RowValueCodec with
 * the inherited precision and scale. Every setter except setBoolean hands the codec a decimal
 * string.
 */
package com.selnerio.jdbc;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * SMALLINT, INTEGER, BIGINT, DECIMAL, NUMERIC (scale >= 0) and REAL, DOUBLE (scale -1) as a
 * decimal-coded number. The type code is read from the descriptor at reference + 1.
 */
final class DecimalColumn extends ColumnType {
    private static final int[] SQL_TYPES = {Types.SMALLINT, Types.INTEGER, Types.BIGINT,
        Types.DECIMAL, Types.NUMERIC, Types.REAL, Types.DOUBLE};
    private static final String[] NAMES = {"SMALLINT", "INTEGER", "BIGINT", "DECIMAL", "NUMERIC",
        "REAL", "DOUBLE"};
    // 0 to 6: the type code less 5.
    private final int kind;

    DecimalColumn(IntMap source, int nameOffset, int reference, int dataOffset, boolean nullable, int index) {
        super(source, nameOffset, reference, dataOffset, nullable, index);
        // Type code 5 gives kind 0 (SMALLINT) and code 11 gives kind 6 (DOUBLE); a code outside
        // 5..11 makes the array lookups throw ArrayIndexOutOfBoundsException.
        kind = source.getInt(reference + 1) - 5;
    }

    final int getSqlType() {
        return SQL_TYPES[kind];
    }

    final String getTypeName() {
        // Only DECIMAL and NUMERIC (kinds 3 and 4) carry precision and scale in the name, e.g.
        // precision 10 and scale 2 give "DECIMAL(10,2)".
        return kind == 3 || kind == 4 ? NAMES[kind] + "(" + precision + "," + scale + ")" : NAMES[kind];
    }

    // Sign and decimal point.
    final int getDisplaySize() {
        return precision + 2;
    }

    final String getClassName() {
        // Matches the getObject branches: kinds 0–1 give Integer, 2 Long, 3–4 BigDecimal, 5 Float
        // and 6 Double.
        return kind < 2 ? "java.lang.Integer" : kind == 2 ? "java.lang.Long"
            : kind < 5 ? "java.math.BigDecimal" : kind == 5 ? "java.lang.Float" : "java.lang.Double";
    }

    final Object getObject(ReplyHandler r, RowValueCodec c) throws SQLException {
        // A NULL value returns null before any conversion is tried.
        if (c.checkNull(this, dataOutOffset)) {
            return null;
        }
        switch (kind) {
        case 0:
        case 1:
            return Integer.valueOf(getInt(c));
        case 2:
            return Long.valueOf(getLong(c));
        case 5:
            return Float.valueOf(getFloat(c));
        case 6:
            return Double.valueOf(getDouble(c));
        default:
            return getBigDecimal(c);
        }
    }

    final String getString(RowValueCodec c) {
        return c.getDecimalString(this, precision, scale);
    }

    final double getDouble(RowValueCodec c) throws SQLException {
        return c.getDouble(this, precision);
    }

    final boolean getBoolean(RowValueCodec c) throws SQLException {
        // Any nonzero value, including a fraction such as 0.5, is true.
        return getDouble(c) != 0;
    }

    final void setString(ReplyHandler r, RowValueCodec c, String x) throws SQLException {
        c.setDecimalString(this, x);
    }

    final void setBigDecimal(RowValueCodec c, BigDecimal x) throws SQLException {
        // A null BigDecimal is passed on as null instead of failing on toString.
        c.setDecimalString(this, x == null ? null : x.toString());
    }

    final void setDouble(RowValueCodec c, double x) throws SQLException {
        c.setDecimalString(this, Double.toString(x));
    }

    final void setFloat(RowValueCodec c, float x) throws SQLException {
        c.setDecimalString(this, Float.toString(x));
    }

    final void setBoolean(RowValueCodec c, boolean x) throws SQLException {
        // true is stored as 1 and false as 0.
        setLong(c, x ? 1 : 0);
    }
}
