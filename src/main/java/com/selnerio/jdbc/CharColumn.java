/*
 * Reads and writes one character column or parameter in the row buffer through RowValueCodec. The
 * constructor takes the type code and declared length from the descriptor. For the two varying
 * kinds it builds a ColumnType for the length prefix, which sits after the indicator byte and the
 * character bytes; setDataOffsets keeps that prefix in step when the column moves. Reads use the
 * prefix count when there is one and the declared length otherwise. Each setter ends in setString,
 * which stores the text and then the prefix.
 */
package com.selnerio.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/**
 * CHAR, VARCHAR (Latin-1, one byte per character) and NCHAR, NVARCHAR (three bytes per
 * character). An indicator byte precedes the characters; a varying column keeps its actual
 * length, in characters, in a decimal-coded prefix right after them.
 */
final class CharColumn extends AbstractColumn {
    private final int length;
    private final boolean wide;
    /**
     * Null for CHAR and NCHAR; for the varying kinds, the decimal field holding the actual
     * character count.
     */
    private ColumnType lengthPrefix = null;

    // Type code at reference + 1: 1 CHAR, 2 VARCHAR, 3 NCHAR, 4 NVARCHAR; length at reference + 2.
    CharColumn(IntMap source, int nameOffset, int reference, int dataOffset, boolean nullable, int index) {
        super(source, nameOffset, reference, dataOffset, nullable, index);
        int code = source.getInt(reference + 1);
        length = source.getInt(reference + 1 + 1);
        wide = code > 2;
        // Even codes are the varying kinds. For NVARCHAR(10) width() is 30, so the prefix starts
        // at dataOffset + 31 and has room for the digits of 10.
        if ((code & 1) == 0) {
            lengthPrefix = new ColumnType(dataOffset + 1 + width(), ErrorFactory.decimalDigits(length), 0);
        }
    }

    // Bytes of the characters.
    private int width() {
        return wide ? 3 * length : length;
    }

    private int charCount(RowValueCodec c) throws SQLException {
        return lengthPrefix == null ? length : lengthPrefix.getInt(c);
    }

    final int getDataLength() {
        // Indicator byte, character bytes, then any prefix: CHAR(5) takes 1 + 5 = 6 bytes and
        // NCHAR(5) takes 1 + 15 = 16.
        return 1 + width() + (lengthPrefix != null ? lengthPrefix.getDataLength() : 0);
    }

    final int getPrecision() {
        return length;
    }

    final int getScale() {
        return 0;
    }

    final int getSqlType() {
        return wide ? (lengthPrefix == null ? Types.NCHAR : Types.NVARCHAR)
            : (lengthPrefix == null ? Types.CHAR : Types.VARCHAR);
    }

    final String getTypeName() {
        return (wide ? "N" : "") + (lengthPrefix == null ? "CHAR(" : "VARCHAR(") + length + ")";
    }

    final String getClassName() {
        return "java.lang.String";
    }

    final Object getObject(ReplyHandler r, RowValueCodec c) throws SQLException {
        return getString(c);
    }

    final String getString(RowValueCodec c) throws SQLException {
        return c.readString(this, dataOutOffset, charCount(c), wide ? 0 : 1);
    }

    final String getNString(RowValueCodec c) throws SQLException {
        return getString(c);
    }

    final long getLong(RowValueCodec c) throws SQLException {
        BigDecimal b = getBigDecimal(c);
        // The text goes through its decimal value, and the fraction is dropped, so "12.9" gives
        // 12. A value outside the long range needs more than 63 bits and raises -22047. NULL gives
        // 0.
        if (b != null && b.toBigInteger().bitLength() > 63) {
            throw ErrorFactory.create(-22047);
        }
        return b == null ? 0 : b.longValue();
    }

    final InputStream getAsciiStream(ReplyHandler r, RowValueCodec c) throws SQLException {
        return wide ? c.openStream(this, 3 * charCount(c), 3) : c.openRawStream(this, charCount(c));
    }

    final InputStream getBinaryStream(ReplyHandler r, RowValueCodec c) throws SQLException {
        return wide ? c.openWideStream(this, 3 * charCount(c)) : c.openRawStream(this, charCount(c));
    }

    final Reader getReader(ReplyHandler r, RowValueCodec c) throws SQLException {
        if (wide) {
            return c.openReader(this, 3 * charCount(c));
        }
        // The narrow reader starts one byte past the indicator and reads charCount Latin-1 bytes.
        // NULL gives a null Reader, not an empty one.
        return c.checkNull(this, dataOutOffset) ? null
            : new ColumnReader(c, c.pos + dataOutOffset + 1, charCount(c), false);
    }

    final void setString(ReplyHandler r, RowValueCodec c, String x) throws SQLException {
        if (wide) {
            c.setPaddedString(this, length, x);
        } else {
            c.setFixedString(this, length, x);
        }
        if (x != null && lengthPrefix != null) {
            // For the wide kinds the prefix counts code points, matching three bytes per
            // character: "a" plus one supplementary character is 3 chars but 2 code points. A null
            // value leaves the prefix as it was.
            lengthPrefix.setInt(c, wide ? x.codePointCount(0, x.length()) : x.length());
        }
    }

    final void setAsciiStream(ReplyHandler r, RowValueCodec c, InputStream x, int len) throws SQLException {
        // LobEncodingStream widens wide input from one byte to three per character, so the byte
        // limit triples. The prefix then gets the number of bytes written, divided by three when
        // wide. A negative result leaves the prefix unset.
        int n = c.writeStream(this, width(), wide && x != null ? new LobEncodingStream(x, 1, 3) : x,
            wide ? 3 * len : len);
        if (n >= 0 && lengthPrefix != null) {
            lengthPrefix.setInt(c, wide ? n / 3 : n);
        }
    }

    final void setCharacterStreamReader(ReplyHandler r, RowValueCodec c, Reader x, int len) throws SQLException {
        if (x == null) {
            c.setNull(this);
            return;
        }
        char[] cs = new char[len];
        int n = 0;
        try {
            // Reads until len characters have arrived or read returns 0 or -1. A shorter stream is
            // stored as it stands, and len 0 stores an empty string.
            for (int k; n < len && (k = x.read(cs, n, len - n)) > 0; n += k) {
            }
        } catch (java.io.IOException e) {
            throw ErrorFactory.create(-22046);
        }
        setString(r, c, new String(cs, 0, n));
    }

    final void setLong(RowValueCodec c, long x) throws SQLException {
        setString(null, c, Long.toString(x));
    }

    final void setDouble(RowValueCodec c, double x) throws SQLException {
        setString(null, c, Double.toString(x));
    }

    final void setFloat(RowValueCodec c, float x) throws SQLException {
        setString(null, c, Float.toString(x));
    }

    final void setBigDecimal(RowValueCodec c, BigDecimal x) throws SQLException {
        // toPlainString avoids exponent form, so 1E+3 is stored as "1000", not "1E+3".
        setString(null, c, x == null ? null : x.toPlainString());
    }

    final void setBoolean(RowValueCodec c, boolean x) throws SQLException {
        setString(null, c, x ? "TRUE" : "FALSE");
    }

    final void setDate(RowValueCodec c, java.sql.Date x) throws SQLException {
        setString(null, c, x == null ? null : x.toString());
    }

    final void setTime(RowValueCodec c, java.sql.Time x) throws SQLException {
        setString(null, c, x == null ? null : x.toString());
    }

    final void setTimestamp(RowValueCodec c, java.sql.Timestamp x) throws SQLException {
        setString(null, c, x == null ? null : x.toString());
    }

    final void setDataOffsets(int dataOffset, int dataOutOffset) {
        super.setDataOffsets(dataOffset, dataOutOffset);
        if (lengthPrefix != null) {
            // The prefix moves with the column; otherwise it would still point at the offset
            // worked out in the constructor.
            lengthPrefix.setDataOffsets(dataOffset + 1 + width(), dataOutOffset + 1 + width());
        }
    }
}
