package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.DataTruncation;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Encodes and decodes column values held in a row buffer.
 */
class RowValueCodec extends IntMap {
    static {
        double[] powersOfTen = {1.0, 10.0, 100.0, 1000.0, 10000.0, 100000.0,
            1E06, 1E07, 1E08, 1E09, 1E10, 1E11, 1E12, 1E13, 1E14, 1E15, 1E16,
            1E17, 1E18, 1E19, 1E20, 1E21, 1E22, 1E23, 1E24, 1E25, 1E26, 1E27,
            1E28, 1E29, 1E30, 1E31, 1E32, 1E33, 1E34, 1E35, 1E36, 1E37, 1E38,
            1E39, 1E40, 1E41, 1E42, 1E43, 1E44, 1E45};
    }

    /**
     * A three-byte group ending in 0x20, repeated to 102 bytes. setPaddedString copies it from its
     * start in chunks, so the length must stay a multiple of three for consecutive chunks to stay
     * in step.
     */
    private final byte[] paddingPattern = {
        0x00, 0x00, 0x20, 0x00, 0x00, 0x20, 0x00, 0x00, 0x20, 0x00, 0x00, 0x20,
        0x00, 0x00, 0x20, 0x00, 0x00, 0x20, 0x00, 0x00, 0x20, 0x00, 0x00, 0x20,
        0x00, 0x00, 0x20, 0x00, 0x00, 0x20, 0x00, 0x00, 0x20, 0x00, 0x00, 0x20,
        0x00, 0x00, 0x20, 0x00, 0x00, 0x20, 0x00, 0x00, 0x20, 0x00, 0x00, 0x20,
        0x00, 0x00, 0x20, 0x00, 0x00, 0x20, 0x00, 0x00, 0x20, 0x00, 0x00, 0x20,
        0x00, 0x00, 0x20, 0x00, 0x00, 0x20, 0x00, 0x00, 0x20, 0x00, 0x00, 0x20,
        0x00, 0x00, 0x20, 0x00, 0x00, 0x20, 0x00, 0x00, 0x20, 0x00, 0x00, 0x20,
        0x00, 0x00, 0x20, 0x00, 0x00, 0x20, 0x00, 0x00, 0x20, 0x00, 0x00, 0x20,
        0x00, 0x00, 0x20, 0x00, 0x00, 0x20
    };

    /**
     * Creates new <code>RowValueCodec</code> using argument as buffer.
     *
     * @param mimBuf the byte buffer containing the row value
     */
    RowValueCodec(final MimBuf mimBuf, int headerSize, boolean process) {
        super(mimBuf, headerSize);
    }

    /**
     * Sets value of a row column to NULL.
     *
     * @param column the column
     */
    final void setNull(AbstractColumn column) {
        // Every byte of the value becomes 0xFF, not only the indicator byte that checkNull tests.
        int start = pos + column.dataOffset;
        int length = column.getDataLength();
        java.util.Arrays.fill(data, start, start + length, (byte) 0xFF);
    }

    final String readString(AbstractColumn col,
                                         int srcPos,
                                         int size,
                                         int policy) {
        // The pooled buffer goes back in finally, so it is returned even when decoding fails.
        char[] charBuffer = pool.takeChars(size);
        try {
            int strlen;
            if ((strlen =
                 decodeChars(charBuffer, col, srcPos, size, policy)) == -1) {
                return null;
            }
            return new String(charBuffer, 0, strlen);
        } finally {
            pool.giveChars(charBuffer);
        }
    }

    /**
     * Decodes a character column value into a char array.
     *
     * @param dst the target array
     * @param col the column
     * @param srcPos the offset in the row
     * @param len the size in characters
     * @param policy 1 if exactly <var>len</var> characters are decoded
     * @return the number of characters; or -1 if row data are SQL NULL
     */
    final int decodeChars(char[] dst,
                                       AbstractColumn col,
                                       int srcPos,
                                       int len,
                                       int policy) {
        // Character data start one byte past the offset, after the indicator byte that writers set
        // to 0 for a present value. Reads use dataOutOffset, while writers use dataOffset.
        if (checkNull(col, srcPos)) return -1;
        if (policy == 1) {
            ErrorFactory.copyLatin1ToChars(dst, 0, data, pos + srcPos + 1, len);
            return len;
        } else {
            return ErrorFactory.unpackCharsCount(dst, 0, data, pos + srcPos + 1,
                    len);
        }
    }

    /**
     * Extracts an input stream value from a character or binary column.
     *
     * @param col the column to be extracted
     * @param size the column size in characters, as returned from SelnerioSQL
     * @param maxWidth encoding maximum width in bytes per character
     * @return the column value; or <code>null</code> if row data are SQL NULL
     */
    final InputStream openStream(AbstractColumn col,
                                          int size,
                                          int maxWidth) {
        if (checkNull(col, col.dataOutOffset)) return null;
        return new
            ColumnInputStream(this, pos + col.dataOutOffset + 1,
                              size / maxWidth, maxWidth == 3, false);
    }

    /**
     * Returns a reader for a character or binary column.
     *
     * @param col the column to be extracted
     * @param size the column size in characters
     * @return the column value
     * @throws SQLException
     */
    final Reader openReader(AbstractColumn col,
                                     int size)
        throws SQLException {
        if (checkNull(col, col.dataOutOffset)) return null;
        return new
            ColumnReader(this, pos + col.dataOutOffset + 1, size / 3, true);
    }

    /**
     * Extracts an raw input stream of a character or binary column.
     *
     * @param col the column to be extracted
     * @param size the column size in bytes
     * @return the column value; or <code>null</code> if row data are SQL NULL
     * @throws SQLException if fails
     */
    final InputStream openRawStream(AbstractColumn col,
                                             int size)
        throws SQLException {
        if (checkNull(col, col.dataOutOffset)) return null;
        return new
            ColumnInputStream(this, pos + col.dataOutOffset + 1,
                              size, false, true);
    }

    /**
     * Extracts an raw input stream of a wide character column.
     *
     * @param col the column to be extracted
     * @param size the column size in characters
     * @return the column value; or <code>null</code> if row data are SQL NULL
     * @throws SQLException if fails
     */
    final InputStream openWideStream(AbstractColumn col,
                                              int size)
        throws SQLException {
        if (checkNull(col, col.dataOutOffset)) return null;
        return new ColumnInputStream(this, pos + col.dataOutOffset + 1,
                                     size / 3, true, true);
    }

    /**
     * Sets extra character column part to spaces.
     *
     * @param dstPos the buffer offset
     * @param from the value length already written, where filling starts relative to the value
     * @param to the column size, where filling stops
     */
    private void fillSpaces(int dstPos,
                                   int from,
                                   int to) {
        for (int j = from; j < to; j++) {
            data[dstPos++] = 0x20;
        }
    }

    /**
     * Sets extra binary column part to zeros.
     *
     * @param dstPos the buffer offset
     * @param from the value length already written, where filling starts relative to the value
     * @param to the column size, where filling stops
     */
    private void fillZeros(int dstPos,
                                  int from,
                                  int to) {
        for (int j = from; j < to; j++) {
            data[dstPos++] = 0;
        }
    }

    /**
     * Sets character or binary column to a byte stream of received data.
     *
     * @param col the column to set
     * @param size the column size
     * @param str the byte stream
     * @param wlen the length of the byte stream in bytes
     * @exception SQLException SelnerioDataTruncation
     */
    final int writeStream(AbstractColumn col, int size,
                                       InputStream str, int wlen)
            throws SQLException {
        // wlen must not exceed size. The stream is read until wlen bytes or its end, and anything
        // other than exactly wlen bytes is an error. The rest of the size bytes is then padded with
        // spaces for CharColumn and zeros for BinaryColumn; other column types leave it as is.
        int wpos;
        if (str == null) {
            setNull(col);
            return -1;
        } else if (wlen > size) {
            throw new DataTruncation(col.columnIndex, true, false, size, wlen);
        } else {
            int zpos = pos + col.dataOffset;
            data[zpos++] = 0;
            try {
                wpos = str.readNBytes(data, zpos, wlen);
            } catch (UnsupportedEncodingIOException uee) {
                throw ErrorFactory.create(-22052);
            } catch (IOException ie) {
                throw ErrorFactory.create(-22046);
            }
            if (wpos != wlen || wpos == -1) {
                if (wpos == -1) wpos = 0;
                throw ErrorFactory.create(-22089,
                                              String.valueOf(wpos),
                                              String.valueOf(wlen));
            }
            wpos = zpos + wpos;
            if (col instanceof CharColumn) {
                fillSpaces(wpos, wlen, size);
            } else if (col instanceof BinaryColumn) {
                fillZeros(wpos, wlen, size);
            }
        }
        return wlen;
    }


    /**
     * Sets character or binary column to a byte stream of received data.
     *
     * @param col the column to set
     * @param size the column size
     * @param str the byte stream
     * @return the number of bytes stored in this column
     * @exception SQLException SelnerioDataTruncation
     */
    final int writeStreamFully(AbstractColumn col,
                                            int size,
                                            InputStream str)
            throws SQLException {
        // Reads until size bytes are stored or the stream ends, and returns the count stored. Only
        // a stream that ends within size bytes is accepted; otherwise truncation is reported.
        int stored;
        int lastRead;
        int zpos;
        if (str == null) {
            setNull(col);
            return -1;
        } else {
            zpos = pos + col.dataOffset;
            data[zpos++] = 0;
            stored = 0;
            lastRead = 0;
            try {
                for (;stored < size; stored += lastRead) {
                    lastRead = str.read(data, zpos + stored, size - stored);
                    if (lastRead == -1) {
                        break;
                    }
                }
                // A stream of exactly size bytes is accepted once it shows its end.
                if (lastRead != -1 && str.read() == -1) {
                    lastRead = -1;
                }
            } catch (UnsupportedEncodingIOException uee) {
                throw ErrorFactory.create(-22052);
            } catch (IOException ie) {
                throw ErrorFactory.create(-22046);
            }
            if (lastRead != -1) {
                throw new DataTruncation(col.columnIndex, true, false, size, -1);
            }
            if (col instanceof CharColumn) {
                fillSpaces(zpos + stored, stored, size);
            } else if (col instanceof BinaryColumn) {
                fillZeros(zpos + stored, stored, size);
            }
        }
        return stored;
    }

    final InputStream openLobStream(ReplyHandler reply,
                                             AbstractColumn col,
                                             long totalSize)
            throws SQLException {
        byte[] locator = new byte[12];

        if (getLobLocator(col, locator, 0)) {
            return new LobStream(getConnection(), reply, reply.getStatementId(),
                                 col.columnIndex, locator, totalSize);
        }
        return null;
    }

    final long writeLobStream(ReplyHandler reply,
                                       AbstractColumn col,
                                       InputStream inStream,
                                       long writeLength)
            throws SQLException {
        if (inStream != null) {
            return writeLobStream(reply,
                                  reply.getStatementId(),
                                  col.columnIndex, data, pos + col.dataOffset,
                                  writeLength, inStream, 1L,
                                  writeLength);
        }
        setNull(col);
        return -1;
    }

    /**
     * Gets a locator from a serialized data block.
     *
     * @param col column to use
     * @param buf vector where result will be put
     * @param offset the offset in <var>buf</var> where the locator is written
     * @return false if row data are SQL NULL, otherwise true
     */
    final boolean getLobLocator(AbstractColumn col, byte[] buf,
                                         int offset) {
        // For a locator the NULL marker follows the 12 locator bytes, and the locator is copied
        // from the offset itself with no skipped byte.
        if (checkNull(col, col.dataOutOffset + 12))
            return false;
        copyOut(pos + col.dataOutOffset, 12, buf, offset);
        return true;
    }

    /**
     * Sets a fixed character string.
     *
     * @param col the current row column value to set
     * @param size number of characters
     * @param str string to set
     * @exception SQLException when the string is larger then the size of the
     *                         space allocated for it in the database, or when
     *                         the encoding implementation is unknown
     */
    final void setFixedString(AbstractColumn col, int size,
                                           String str)
        throws SQLException {
        // One byte is written per character. The length check counts characters, and the write
        // position advances by the character count before the rest up to size is filled with 0x20.
        if (str == null) {
            setNull(col);
            return;
        }
        if (str.length() > size) {
            throw ErrorFactory.create(-22048);
        }
        int zpos = pos + col.dataOffset;
        int len = str.length();
        data[zpos++] = 0;
        char[] charBuffer = pool.takeChars(len);
        try {
            str.getChars(0, str.length(), charBuffer, 0);
            ErrorFactory.encodeChars(data, zpos, charBuffer, 0, len);
        } finally {
            pool.giveChars(charBuffer);
        }
        zpos += len;
        int pad = size - len;
        Arrays.fill(data, zpos, zpos + pad, (byte) 0x20);
    }

    /**
     * Sets a character string.
     *
     * @param col the current row column value to set
     * @param size number of characters
     * @param str string to set
     * @exception SQLException when the string is larger then the size of the
     *            space allocated for it in the database, or when
     *            the encoding implementation is unknown
     */
    final void setPaddedString(AbstractColumn col, int size,
                                            String str)
        throws SQLException {
        if (str == null) {
            setNull(col);
            return;
        }
        // Three bytes are reserved per character after the indicator byte. encodeNchars gets
        // that end as its limit, and a result past it means the string did not fit. The rest is
        // then filled from paddingPattern.
        int zpos = pos + col.dataOffset;
        int writePos = zpos;
        int limit = zpos + 1 + size * 3;

        data[writePos++] = 0;
        int fillPos;
        {
            int strlen = str.length();
            char[] charBuffer = pool.takeChars(strlen);
            try {
                str.getChars(0, strlen, charBuffer, 0);
                fillPos = writePos +
                    ErrorFactory.encodeNchars(data, writePos, limit,
                                                    charBuffer, 0, strlen);
            } finally {
                pool.giveChars(charBuffer);
            }
        }

        if (fillPos > limit) {
            throw ErrorFactory.create(-22048);
        }

        // Pad with spaces.
        while (fillPos < limit) {
            int chunk = limit - fillPos;
            if (chunk > paddingPattern.length) chunk = paddingPattern.length;
            System.arraycopy(paddingPattern, 0, data, fillPos, chunk);
            fillPos += chunk;
        }
    }

    final byte[] getBytes(AbstractColumn col, int len) {
        if (checkNull(col, col.dataOutOffset)) return null;
        byte[] dst = new byte[len];
        int zpos = pos + col.dataOutOffset + 1;
        System.arraycopy(data, zpos, dst, 0, len);

        return dst;
    }

    /**
     * Gets a DECIMAL value as a string.
     *
     * @param col The column to use
     * @param precision number of digits of the value
     * @param scale the scale; -1 gives exponent notation, -2 the integer part only
     * @return the column value; or <code>null</code> if row data are SQL NULL
     */
    final String getDecimalString(AbstractColumn col,
                                               int precision,
                                               int scale) {
        // Digits are read in stored order: the low nibble of the second header byte, then the high
        // and low nibble of each following byte. Digits beyond precision print as '0'. With scale
        // 2, 123.45 prints "123.45". For 0.005 with scale 3 the exponent is −2, so three leading
        // zeros are emitted, the first before the point, giving "0.005".
        if (checkNull(col, col.dataOutOffset)) return null;
        int readPos = pos + col.dataOutOffset;
        // 0x80 is the zero marker. It prints as "0" for the integer part or scale 0, "0." in
        // exponent notation, and otherwise with scale zeros after the point.
        if (data[readPos] == (byte) 0x80) {
            if (scale == -2 || scale == 0) {
                return "0";
            } else if (scale == -1) {
                return "0.";
            } else {
                return "0." + ErrorFactory.repeat('0', scale);
            }
        }

        // Only a negative value has a first byte below 0x80, which is positive as a signed byte.
        final boolean negative = data[readPos] > 0;
        final int exponent = readExponent(readPos);
        final int flip = negative ? 0xFF: 0x00;
        final StringBuffer s = new StringBuffer(precision + 8);
        int leadingZeroes;
        int pointPos;
        int count;

        if (scale == -2) {
            if (exponent <= 0) {
                return "0";
            }
            leadingZeroes = 0;
            pointPos = -1;
            count = exponent;
        } else if (scale == -1) {
            // Exponent notation prints precision digits after one leading digit, then trims
            // trailing zeros and appends E(exponent − 1). At precision 7, 123.45 becomes
            // "1.2345E2".
            leadingZeroes = 0;
            pointPos = 1;
            count = precision;
        } else if (exponent > 0) {
            leadingZeroes = 0;
            pointPos = exponent;
            count = exponent + scale;
        } else {
            leadingZeroes = 1 - exponent;
            pointPos = 1;
            count = scale + 1;
        }
        if (negative) {
            s.append('-');
        }
        readPos++;
        // The first digit is in the low nibble of the second header byte.
        boolean lowNibble = true;
        int trailingZeroes = 0;
        for (; count > 0; count--) {
            if (pointPos-- == 0) {
                s.append('.');
                trailingZeroes = 0;
            }
            char c;
            if (--leadingZeroes >= 0) {
                c = '0';
            } else if (--precision < 0) {
                c = '0';
            } else {
                if (lowNibble) {
                    c = (char) ('0' + ((flip ^ data[readPos]) & 0x0F));
                    readPos++;
                } else {
                    c = (char) ('0' + ((flip ^ data[readPos]) >> 4 & 0x0F));
                }
                lowNibble = !lowNibble;
            }
            s.append(c);
            if (c == '0')
                ++trailingZeroes;
            else
                trailingZeroes = 0;
        }
        // A value with exponent 1 gets no E suffix. If the point was never written because every
        // digit came before it, a bare '.' is added, as in "5.".
        if (scale == -1) {
            // Remove trailing zeroes.
            if (trailingZeroes > 0) {
                s.setLength(s.length() - trailingZeroes);
            }
            if (exponent != 1) {
                s.append('E');
                s.append(exponent - 1);
            } else if (pointPos == 0) {
                s.append('.');
            }
        }
        return s.toString();
    }

    /**
     * Sets a DECIMAL column from its string representation.
     *
     * @param col the column to set
     * @param value the string value
     * @exception SQLException when the value is malformed or does not fit
     */
    final void setDecimalString(DecimalColumn col, String value)
        throws SQLException {
        if (value == null) {
            setNull(col);
            return;
        }
        // Accepts optional leading space characters, a sign, digits with at most one point, and an
        // optional exponent, with nothing after it. Leading zeros are skipped, so significant
        // counts digits from the first nonzero one. Digits beyond precision are dropped, but when
        // scale >= 0 a dropped nonzero digit is an error. For "0.00500", significant is 3,
        // fractionDigits 5 and trailingZeroes 2.
        int offset = col.dataOffset;
        int precision = col.getPrecision();
        int scale = col.getScale();
        int length = value.length();
        // The extra slot holds the '\0' terminator that ends every scanning loop.
        char[] cs = pool.takeChars(length + 1);
        int readPos = 1;
        int digitCount = 0;
        int fractionDigits = -1;
        boolean seenDigit = false;
        int significant = 0;
        int trailingZeroes = 0;
        int exp = 0;
        value.getChars(0, length, cs, 0);
        cs[length] = '\0';
        char c;
        for (c = cs[0]; Character.isSpaceChar(c); c = cs[readPos++]) {
        }
        boolean negative = c == '-';
        if (negative || c == '+') {
            c = cs[readPos++];
        }
        // Skip leading zeroes.
        while (c == '0') {
            seenDigit = true;
            c = cs[readPos++];
        }
        if (c == '.') {
            c = cs[readPos++];
            fractionDigits = 0;
            for (; c == '0'; c = cs[readPos++]) {
                seenDigit = true;
                fractionDigits++;
            }
        }
        // The significant digits are collected at the start of cs.
        for (;; c = cs[readPos++]) {
            if (c >= '0' && c <= '9') {
                if (significant < precision) {
                    cs[digitCount++] = c;
                } else if (scale >= 0 && c != '0') {
                    throw ErrorFactory.create(-22039, value,
                                                String.valueOf(precision),
                                                String.valueOf(scale));
                }
                seenDigit = true;
                if (fractionDigits >= 0) {
                    fractionDigits++;
                }
                significant++;
                trailingZeroes = c == '0' ? trailingZeroes + 1 : 0;
            } else if (c == '.') {
                if (fractionDigits >= 0) {
                    throw ErrorFactory.create(-22038, value);
                }
                fractionDigits = 0;
            } else {
                break;
            }
        }
        if (!seenDigit) {
            throw ErrorFactory.create(-22038, value);
        }
        if (c == 'E' || c == 'e') {
            // A zero mantissa with an exponent, such as 0E5, is rejected.
            if (significant == 0) {
                throw ErrorFactory.create(-22038, value);
            }
            c = cs[readPos++];
            boolean expNegative = c == '-';
            if (expNegative || c == '+') {
                c = cs[readPos++];
            }
            for (; c >= '0' && c <= '9'; c = cs[readPos++]) {
                // The cap keeps exp well away from int overflow; any exponent that large fails the
                // range test below anyway.
                if ((exp = exp * 10 + (c - '0')) > 1000000) {
                    throw ErrorFactory.create(-22038, value);
                }
            }
            if (expNegative) {
                exp = -exp;
            }
        }
        if (c != '\0') {
            throw ErrorFactory.create(-22038, value);
        }
        if (significant == 0) {
            setZero(offset, precision);
            return;
        }
        if (fractionDigits < 0) {
            fractionDigits = 0;
        }
        // exponent is the number of digits before the point. "0.00500" gives 0 + 3 − 5 = −2, that
        // is 0.5 × 10^−2.
        int exponent = exp + significant - fractionDigits;
        // Fraction digits needed, ignoring trailing zeros, must fit in scale, and integer digits
        // in precision − scale. With precision 5 and scale 2, 1.50 passes and 1234.5 fails.
        if (scale >= 0 && (scale < significant - trailingZeroes - exponent ||
                           exponent > precision - scale)) {
            throw ErrorFactory.create(-22039, value,
                                        String.valueOf(precision),
                                        String.valueOf(scale));
        }
        if (exponent <= 1000 && exponent > -999) {
            int writePos = pos + offset;
            // end is precision / 2 + 2 bytes past the start, the same width setZero writes.
            int end = writePos + precision / 2 + 2;
            writeDecimalHeader(writePos, exponent, negative, cs[0] - '0');
            writePos += 2;
            // This sentinel pairs an odd last digit with a zero nibble: "1234" packs as 0x23 0x40
            // after the header.
            cs[digitCount] = '0';
            if (negative) {
                for (int k = 1; k < digitCount; k += 2) {
                    data[writePos++] = (byte) ~(cs[k] - '0' << 4 | cs[k + 1] - '0');
                }
                while (writePos < end) {
                    data[writePos++] = -1;
                }
            } else {
                for (int k = 1; k < digitCount; k += 2) {
                    data[writePos++] = (byte) (cs[k] - '0' << 4 | cs[k + 1] - '0');
                }
                while (writePos < end) {
                    data[writePos++] = 0;
                }
            }
            pool.giveChars(cs);
            return;
        }
        throw ErrorFactory.create(-22038, value);
    }

    /**
     * Sets a DECIMAL column from a long value.
     *
     * @param col the column to set
     * @param value the value
     * @exception SQLException when the value does not fit
     */
    final void setDecimalLong(ColumnType col, long value)
        throws SQLException {
        // Digits are collected least significant first into digits[1..count]. digits[0] stays 0,
        // so an even count pairs its last digit with a zero low nibble. For 1234 the array holds
        // 4, 3, 2, 1 with count 4. The header takes 1 with exponent 4, then bytes 0x23 and 0x40
        // follow.
        int offset = col.dataOffset;
        int precision = col.getPrecision();
        int scale = col.getScale();
        if (value == 0L) {
            setZero(offset, precision);
            return;
        }
        byte[] digits = pool.takeBytes(25);
        int count = 0;
        long rest = value;
        int writePos = pos + offset;
        boolean negative = value < 0L;
        // Digits are taken from the negated value so that Long.MIN_VALUE fits.
        if (!negative) {
            rest = -value;
        }
        digits[0] = 0;
        for (; rest < 0L; rest /= 10L) {
            count++;
            digits[count] = (byte) -(rest % 10L);
        }
        // count is the number of integer digits and must fit in precision − scale, so 12345 is
        // rejected for precision 5 and scale 2.
        if (scale >= 0 && count > precision - scale) {
            throw ErrorFactory.create(-22047);
        }
        writeDecimalHeader(writePos, count, negative, digits[count]);
        writePos += 2;
        // The value is padded to precision / 2 bytes after the header, the same width setZero and
        // setDecimalString fill. Negative values pad with 0xFF, the inverted zero.
        int end = writePos + precision / 2;
        if (negative) {
            while (count > 1) {
                count -= 2;
                data[writePos++] = (byte) ~(digits[count] | digits[count + 1] << 4);
            }
            while (writePos < end) {
                data[writePos++] = -1;
            }
        } else {
            while (count > 1) {
                count -= 2;
                data[writePos++] = (byte) (digits[count] | digits[count + 1] << 4);
            }
            while (writePos < end) {
                data[writePos++] = 0;
            }
        }
        pool.giveBytes(digits);
    }

    /**
     * Gets a DECIMAL value as a long; a lost fraction gives a warning.
     *
     * @param col the column to use
     * @param precision number of digits of the value
     * @return the column value; or 0 if row data are SQL NULL
     * @exception SQLException when the value does not fit in a long
     */
    final long getLong(AbstractColumn col, int precision) throws SQLException {
        // NULL and zero both return 0, so callers must tell them apart through the recorded
        // wasNull flag. Only the first exponent digits are accumulated. Digits after the point
        // only set fractionLost, which becomes a warning when the column tracks warnings.
        if (checkNull(col, col.dataOutOffset)) return 0L;
        int readPos = pos + col.dataOutOffset;
        if (data[readPos] == (byte) 0x80) return 0L;
        boolean negative = data[readPos] > 0;
        int flip = negative ? 0xFF : 0x00;
        // The value is accumulated as a negative number.
        long limit = negative ? Long.MIN_VALUE : -9223372036854775807L;
        int exponent = readExponent(readPos);
        long value = 0L;
        boolean fractionLost = false;
        readPos++;
        for (int k = 0; k < precision; k++) {
            int digit = (data[readPos++] ^ flip) & 0x0F;
            if (exponent > 0) {
                // This is Long.MIN_VALUE / 10; below it, the ×10 would overflow before the limit
                // test could see it.
                if (value < -922337203685477580L) {
                    throw ErrorFactory.create(-22047);
                }
                long shifted = 10L * value;
                exponent--;
                if (shifted < limit + digit) {
                    throw ErrorFactory.create(-22047);
                }
                value = shifted - digit;
            } else if (digit > 0) {
                fractionLost = true;
            }
            if (++k >= precision) {
                break;
            }
            digit = (data[readPos] ^ flip) >> 4 & 0x0F;
            if (exponent > 0) {
                if (value < -922337203685477580L) {
                    throw ErrorFactory.create(-22047);
                }
                long shifted = 10L * value;
                exponent--;
                if (shifted < limit + digit) {
                    throw ErrorFactory.create(-22047);
                }
                value = shifted - digit;
            } else if (digit > 0) {
                fractionLost = true;
            }
        }
        if (fractionLost && col.warnings != null) {
            col.warnings.addWarning(
                ErrorFactory.toWarning(ErrorFactory.create(-22040)));
        }
        // When the stored digits end before the decimal point, the missing integer digits are
        // zeros. For example, digits 12 with exponent 4 give 1200.
        while (exponent > 0) {
            exponent--;
            if (value < -922337203685477580L) {
                throw ErrorFactory.create(-22047);
            }
            value = 10L * value;
        }
        if (negative) {
            return value;
        }
        return -value;
    }

    /**
     * Gets a DECIMAL value as a double.
     *
     * @param col the column to use
     * @param precision number of digits of the value
     * @return the column value; or 0 if row data are SQL NULL
     */
    final double getDouble(AbstractColumn col, int precision) throws SQLException {
        // Builds the IEEE 754 bit pattern directly. Integer digits accumulate in mantissa.
        // Fraction digits accumulate as the ratio remainder / divisor, in units of the mantissa's
        // lowest bit. biasedExp starts at the double bias 1023 and is adjusted for every binary
        // shift of mantissa or divisor, so while digits are read the value stays mantissa ×
        // 2^(biasedExp − 1023) plus that ratio. NULL and the 0x80 zero both return 0.0.
        if (checkNull(col, col.dataOutOffset)) return 0.0;
        int readPos = pos + col.dataOutOffset;
        if (data[readPos] == (byte) 0x80) return 0.0;
        boolean negative = data[readPos] > 0;
        int flip = negative ? 0xFF : 0x00;
        // At most 18 digits are used; trailing zero digits are skipped.
        int digits = precision > 18 ? 18 : precision;
        int last = readPos + 1 + digits / 2;
        // The trim tests raw bytes, so a zero digit of a negative value shows as the inverted
        // nibble 0xF; both 0 and 0xF count as zero here.
        if ((digits & 1) == 0) {
            for (; digits > 2 && ((data[last] & 0xF0) == 0xF0 ||
                                  (data[last] & 0xF0) == 0); digits--, last--) {
                digits--;
                if ((data[last - 1] & 0x0F) != 0x0F &&
                    (data[last - 1] & 0x0F) != 0) {
                    break;
                }
            }
        } else {
            for (; digits > 2 && ((data[last] & 0x0F) == 0x0F ||
                                  (data[last] & 0x0F) == 0); digits--, last--) {
                digits--;
                if ((data[last] & 0xF0) != 0xF0 && (data[last] & 0xF0) != 0) {
                    break;
                }
            }
        }
        int exponent = readExponent(readPos);
        long biasedExp = 1023L;
        long mantissa = 0L;
        long remainder = 0L;
        long divisor = 1L;
        int roundBits = 0;
        int roundScale = 1;
        boolean truncated = false;
        int digit = (data[++readPos] ^ flip) & 0x0F;
        for (int k = 0; k < digits; k++) {
            if (exponent > 0) {
                // The limit is about Long.MAX_VALUE / 10, leaving room for the next ×10 plus a
                // digit. Once it is crossed, mantissa is divided by 8 with biasedExp raised by 3.
                // Later digits then add zero, as they fall below the 53 bits a double keeps.
                if ((mantissa = mantissa * 10L + (!truncated ? digit : 0))
                    > 922337203685477570L) {
                    truncated = true;
                    mantissa >>= 3;
                    biasedExp += 3L;
                }
                exponent--;
            } else {
                if (exponent < 0) {
                    // First fraction digit of a value below 0.1: divisor takes the factor
                    // 10^(−exponent). Each division of divisor by 8 or 2 that keeps it under about
                    // Long.MAX_VALUE / 10 is balanced by lowering biasedExp.
                    for (; exponent < 0; exponent++) {
                        if ((divisor *= 10L) > 922337203685477580L) {
                            divisor >>= 3;
                            biasedExp -= 3L;
                            if (divisor > 922337203685477580L) {
                                divisor >>= 1;
                                biasedExp -= 1L;
                            }
                        }
                    }
                    if (divisor > 922337203685477570L) {
                        divisor >>= 1;
                        biasedExp -= 1L;
                    }
                }
                // Fraction digits are added only while divisor or remainder still has room for
                // ×10; after that the rest are dropped. Each halving of divisor is balanced by
                // doubling mantissa, which keeps the value and frees room. This stops once
                // mantissa reaches 2^52 or biasedExp reaches 0.
                if (divisor < 922337203685477570L ||
                    remainder < 92233720368547658L) {
                    remainder = remainder * 10L + digit;
                    divisor *= 10L;
                    while (divisor > 922337203685477570L &&
                           remainder < 92233720368547658L &&
                           (mantissa & ~0xfffffffffffffL) == 0L &&
                           biasedExp > 0L) {
                        mantissa <<= 1;
                        biasedExp -= 1L;
                        divisor >>= 1;
                    }
                }
            }
            if (++k >= digits) {
                break;
            }
            digit = (data[++readPos] ^ flip) >> 4 & 0x0F;
            if (exponent > 0) {
                if ((mantissa = mantissa * 10L + (!truncated ? digit : 0))
                    > 922337203685477570L) {
                    truncated = true;
                    mantissa >>= 3;
                    biasedExp += 3L;
                }
                exponent--;
            } else {
                assert exponent == 0;
                if (divisor < 922337203685477570L ||
                    remainder < 92233720368547658L) {
                    remainder = remainder * 10L + digit;
                    divisor *= 10L;
                    while (divisor > 922337203685477570L &&
                           remainder < 92233720368547658L &&
                           (mantissa & ~0xfffffffffffffL) == 0L &&
                           biasedExp > 0L) {
                        mantissa <<= 1;
                        biasedExp -= 1L;
                        divisor >>= 1;
                    }
                }
            }
            digit = (data[readPos] ^ flip) & 0x0F;
        }
        while (exponent > 0) {
            mantissa *= 10L;
            exponent--;
            while (mantissa > 922337203685477570L) {
                mantissa >>= 1;
                biasedExp += 1L;
            }
        }
        // With more than 53 bits, the bits shifted out are reordered into roundBits, with
        // roundScale the matching power of two. roundBits / roundScale is then the dropped part of
        // the lowest kept bit. Dropped bits 1 then 0 give 1/2.
        if ((mantissa & ~0x1fffffffffffffL) != 0L) {
            int shiftedOut = 0;
            while ((mantissa & ~0x1fffffffffffffL) != 0L) {
                shiftedOut = shiftedOut << 1 | (int) (mantissa & 1L);
                mantissa >>= 1;
                biasedExp += 1L;
            }
            for (; shiftedOut > 0; shiftedOut >>= 1) {
                roundBits = roundBits << 1 | shiftedOut & 1;
                roundScale <<= 1;
            }
        } else if (remainder > 0L) {
            // Shift the fraction part into the mantissa.
            while (remainder > 0L && (mantissa & ~0xfffffffffffffL) == 0L) {
                mantissa <<= 1;
                biasedExp -= 1L;
                // The remainder >= 0 test catches a doubling that overflows into the sign bit. The
                // true value then exceeds divisor, so the quotient bit is 1, and the wrapped
                // subtraction still yields the right remainder.
                if ((remainder <<= 1) < divisor && remainder >= 0L) {
                    continue;
                }
                mantissa |= 1L;
                remainder -= divisor;
            }
            // Once mantissa is full, up to seven more quotient bits go to roundBits; roundScale
            // stops at 128.
            while (remainder > 0L && roundScale < 100) {
                roundBits <<= 1;
                roundScale <<= 1;
                if ((remainder <<= 1) < divisor && remainder >= 0L) {
                    continue;
                }
                roundBits |= 1;
                remainder -= divisor;
            }
        }
        // Rounds up only when the dropped part exceeds half of the lowest bit; exactly half is not
        // rounded up.
        if (roundBits << 1 > roundScale) {
            mantissa += 1L;
        }
        // Adds the bit length beyond the first bit to biasedExp; a mantissa of 5 (binary 101) adds
        // 2. The left shift below then brings the top bit to bit 52, and the mask drops it as the
        // implicit 1, so 5 becomes 1.25 × 2^2.
        long top = mantissa >> 1;
        while (top > 0L) {
            top >>= 1;
            biasedExp += 1L;
        }
        if (mantissa != 0L && biasedExp > 0L) {
            for (; (mantissa & ~0xfffffffffffffL) == 0L; mantissa <<= 1) {
            }
        }
        if (biasedExp < 0L) {
            mantissa >>= (int) -biasedExp;
            biasedExp = 0L;
        }
        double result = Double.longBitsToDouble(
            (negative ? 0x8000000000000000L : 0L)
            | biasedExp << 52 & 0x7ff0000000000000L
            | mantissa & 0xfffffffffffffL);
        // An exponent field above 2046 cannot hold a finite double, so the result becomes an
        // infinity of the value's sign.
        if (biasedExp > 2046L) {
            result = !negative ? Double.POSITIVE_INFINITY
                               : Double.NEGATIVE_INFINITY;
        }
        return result;
    }


    /**
     * Sets a DECIMAL value to zero.
     *
     * @param offset the column offset in the row
     * @param precision number of digits of the value
     */
    private void setZero(int offset, int precision) {
        // Zero has no sign or exponent. It is a single 0x80 byte followed by precision / 2 + 1
        // zero bytes, the same total width the DECIMAL writers fill.
        int writePos = pos + offset;
        data[writePos++] = (byte) 0x80;
        for (int k = 0; k <= precision / 2; k++)
            data[writePos++] = 0x00;
    }

    /**
     * A DECIMAL value is stored as a two-byte header followed by packed digits, two per byte, high
     * nibble first. The header holds exponent + 0xC00 in its top 12 bits and the first digit in
     * the low nibble of its second byte. A negative value stores every byte bit-inverted. The
     * exponent counts the digits before the decimal point, so 123.45 is written as 0xC0 0x31 0x23
     * 0x45, and -123.45 as 0x3F 0xCE 0xDC 0xBA. For exponents from -999 to 1000, the first byte of
     * a positive value lies between 0x81 and 0xFE and that of a negative value between 0x01 and
     * 0x7E. Neither range meets the 0x80 zero or 0xFF NULL markers, and readers use this as the
     * sign test.
     */
    private void writeDecimalHeader(int offset, int exponent,
                                    boolean negative, int lastDigit) {
        exponent += 0xC00;
        if (!negative) {
            data[offset] = (byte) (exponent >> 4);
            data[offset + 1] = (byte) ((exponent << 4) | lastDigit);
        } else {
            data[offset] = (byte) ~(exponent >> 4);
            data[offset + 1] = (byte) ~((exponent << 4) | lastDigit);
        }
    }

    /**
     * Undoes the header encoding. A 12-bit field below 0x800 belongs to a negative value and is
     * inverted back first. For 0x3F 0xCE the field is 0x3FC, inverted 0xC03, giving exponent 3.
     */
    private int readExponent(int offset) {
        int shifted = ((data[offset] & 0xFF) << 4) |
            ((data[offset + 1] & 0xF0) >> 4);
        return (shifted < 0x800 ? shifted ^ 0xFFF : shifted) - 0xC00;
    }

    /**
     * Test if the argument column has a null value.
     *
     * @param col The column to use
     * @return true if the value is NULL
     */
    final boolean checkNull(AbstractColumn col, int off) {
        // A 0xFF byte at the given offset marks SQL NULL. Getters call this first, so when
        // warnings are tracked the column's wasNull flag reflects the last value read.
        boolean b = data[pos + off] == (byte) 0xFF;
        if (col.warnings != null) {
            col.warnings.setWasNull(b);
        }
        return b;
    }

    /**
     * Tests whether the column holds the BOOLEAN true marker 0xC0, and records
     * whether the column is NULL.
     *
     * @param col column
     */
    protected final boolean isTrue(AbstractColumn col) {
        // 0xC0 marks true and 0x80 false; the NULL state (0xFF) is recorded before the true
        // test.
        if (col.warnings != null) {
            col.warnings.setWasNull(data[pos + col.dataOutOffset] == (byte) 0xFF);
        }
        if (data[pos + col.dataOutOffset] == (byte) 0xC0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the BOOLEAN marker 0xC0 for true, or 0x80 for false.
     *
     * @param col column
     * @param value the BOOLEAN value
     */
    protected final void setBoolean(AbstractColumn col, boolean value) {
        data[pos + col.dataOffset] = value ? (byte) 0xC0 : (byte) 0x80;
    }


    /**
     * Gets the bytes of a date or time value as a <code>String</code>
     * object.
     *
     * @param col the column to be extracted
     * @param size the column size
     * @param prec the precision of the value
     * @param type the type of date/time column
     * @return the column value; or <code>null</code> if row data are SQL NULL
     * @throws SQLException when the type is unknown
     */
    public final String getDateTimeString(AbstractColumn col,
                                               int size,
                                               int prec,
                                               int type)
        throws SQLException {
        // Type 12 is formatted as four, two and two digits joined by '-'. Type 13 is formatted as
        // hh:mm:ss with prec fraction digits, and type 14 as both joined by a space. Stored digits
        // carry no leading zeros, so zeros are put back first. 01:02:03 is stored as 10203 with
        // exponent 5 and becomes "010203" again. No sign inversion is undone, as setDateTimeString
        // always writes a positive value.
        if (checkNull(col, col.dataOutOffset)) return null;
        int srcPos = pos + col.dataOutOffset;
        final int exponent = readExponent(srcPos);
        srcPos++;
        String str = "";
        int i = 1;
        int fullLength;
        int numDigits;

        switch (type) {
        case 12:
            fullLength = 8;
            break;
        case 13:
            fullLength = 6;
            break;
        case 14:
            fullLength = 14;
            break;
        default:
            throw ErrorFactory.create(-22046);
        }
        if (connection.getProtocolVersion() < 40 && exponent < 0) {
            str = ErrorFactory.repeat('0', fullLength - exponent - 1) + str;
            numDigits = size - (fullLength - exponent - 1);
        } else {
            str = ErrorFactory.repeat('0', fullLength - exponent) + str;
            numDigits = size - (fullLength - exponent);
        }
        for (; i <= numDigits; i++) {
            // Digit i sits in byte i / 2: digit 1 in the low nibble of the header's second byte,
            // then the high and low nibble of each following byte.
            byte v = data[srcPos + i / 2];
            if (i % 2 == 0) {
                str += (byte)((v >> 4) & 0x0F);
            } else {
                str += (byte)(v & 0x0F);
            }
        }
        String result;
        switch (type) {
        case 12:
            result = str.substring(0, 4) + "-" + str.substring(4, 6) + "-"
                + str.substring(6, 8);
            break;
        case 13:
            result = str.substring(0, 2) + ":" + str.substring(2, 4) + ":"
                + str.substring(4, 6);
            if (prec > 0) {
                result = result + "." + str.substring(6, prec + 6);
            }
            break;
        case 14:
            result = str.substring(0, 4) + "-" + str.substring(4, 6) + "-"
                + str.substring(6, 8) + " " + str.substring(8, 10) + ":"
                + str.substring(10, 12) + ":" + str.substring(12, 14);
            if (prec > 0) {
                result = result + "." + str.substring(14, prec + 14);
            }
            break;
        default:
            throw ErrorFactory.create(-22046);
        }

        return result;
    }
    /**
     * Sets columns to a date or time value.
     *
     * @param col the column to set
     * @param size the size of the date/time type
     * @param scale the precision of the value
     * @param type the type of date/time column
     * @param value the string value
     * @exception SQLException when the date is faulty
     */
    final void setDateTimeString(AbstractColumn col,
                                              int size,
                                              int scale,
                                              int type, String value)
        throws SQLException {
        int end=0;
        String newValue = "";

        if (value == null) {
            setNull(col);
            return;
        }

        value = value.trim();
        String[] strArray = tokenize(type, scale, value);

        long[] longArray = pool.takeLongs(10);
        byte[] daysInMonth = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        switch (type) {
        case 12:
            newValue="";
            if (strArray[0].length() != 4 || strArray[1].length() != 2 ||
                strArray[2].length() != 2) {
                throw ErrorFactory.newFormatError(value, type);
            }
            try {
                longArray[0] = Long.parseLong(strArray[0]);
                longArray[1] = Long.parseLong(strArray[1]);
                longArray[2] = Long.parseLong(strArray[2]);
            } catch (NumberFormatException e) {
                throw ErrorFactory.newFormatError(value, type);
            }
            // The month range is tested before daysInMonth is indexed, and && short-circuits, so
            // the index is always 1 to 12. February 29 passes only through the leap-year branch.
            if (!(longArray[0] > 9999L) && !(longArray[0] < 1L) &&
                !(longArray[1] > 12L) && !(longArray[1] < 1L) &&
                ((longArray[2] >= 1L) &&
                 (longArray[2] <= daysInMonth[(int) longArray[1]]) ||
                      (longArray[1] == 2 && longArray[2] == 29 &&
                       isLeapYear((int) longArray[0])))) {
                newValue += strArray[0] + strArray[1] + strArray[2];
            } else {
                throw ErrorFactory.create(-22045);
            }
            break;
        case 13:
            if (strArray[0].length() != 2 || strArray[1].length() != 2 ||
                strArray[2].length() != 2) {
                throw ErrorFactory.newFormatError(value, type);
            }
            try {
                longArray[0] = Long.parseLong(strArray[0]);
                longArray[1] = Long.parseLong(strArray[1]);
                longArray[2] = Long.parseLong(strArray[2]);

                if (strArray[3].length() > 0) { //highersec precision
                    longArray[3] = Long.parseLong(strArray[3]);
                }
            } catch (NumberFormatException e) {
                throw ErrorFactory.newFormatError(value, type);
            }

            if (!(longArray[0] > 23L) && !(longArray[0] < 0L) &&
                !(longArray[1] > 59L) && !(longArray[1] < 0L) &&
                !(longArray[2] > 59L) && !(longArray[2] < 0L) &&
                !(longArray[3] > 999999999L) && !(longArray[3] < 0L)) {
                // A fraction longer than scale digits is only accepted
                // when it is zero.
                if (strArray[3].length() > scale) {
                    if (longArray[3] != 0) {
                        throw ErrorFactory.create(-22061);
                    }
                    strArray[3] = ErrorFactory.repeat('0', scale);
                }
                newValue += strArray[0] + strArray[1] + strArray[2] +
                    strArray[3];
            } else {
                throw ErrorFactory.create(-22045);
            }
            break;
        case 14:
            if (strArray[0].length() != 4 || strArray[1].length() != 2 ||
                strArray[2].length() != 2 || strArray[3].length() != 2 ||
                strArray[4].length() != 2 || strArray[5].length() != 2) {
                throw ErrorFactory.newFormatError(value, type);
            }

            try {
                longArray[0] = Long.parseLong(strArray[0]);
                longArray[1] = Long.parseLong(strArray[1]);
                longArray[2] = Long.parseLong(strArray[2]);
                longArray[3] = Long.parseLong(strArray[3]);
                longArray[4] = Long.parseLong(strArray[4]);
                longArray[5] = Long.parseLong(strArray[5]);
                if (strArray[6].length() > 0) { //highersec precision
                    longArray[6] = Long.parseLong(strArray[6]);
                    }
            } catch (NumberFormatException e) {
                throw ErrorFactory.newFormatError(value, type);
            }

            if (!(longArray[0] > 9999L) && !(longArray[0] < 1L) &&
                !(longArray[1] > 12L) && !(longArray[1] < 1L) &&
                ((longArray[2] >= 1L) &&
                 (longArray[2] <= daysInMonth[(int) longArray[1]]) ||
                 (longArray[1] == 2 && longArray[2] == 29 &&
                  isLeapYear((int) longArray[0]))) &&
                !(longArray[3] > 23L) && !(longArray[3] < 0L) &&
                !(longArray[4] > 59L) && !(longArray[4] < 0L) &&
                !(longArray[5] > 59L) && !(longArray[5] < 0L) &&
                !(longArray[6] > 999999999L) && !(longArray[6] < 0L)) {
                // A fraction longer than scale digits is only accepted
                // when it is zero.
                if (strArray[6].length() > scale) {
                    if (longArray[6] != 0) {
                        throw ErrorFactory.create(-22061);
                    }
                    strArray[6] = ErrorFactory.repeat('0', scale);
                }
                newValue += strArray[0] + strArray[1] + strArray[2] +
                    strArray[3] + strArray[4] + strArray[5] + strArray[6];
            } else {
                throw ErrorFactory.create(-22045);
            }
            break;
        default:
            throw ErrorFactory.create(-22046);
        }

        byte[] digits;
        int newLength;
        if ((newLength = (digits =
                          ErrorFactory.asciiBytes(newValue)).length)>size) {
            throw ErrorFactory.create(-22046);
        }

        // Skip leading zero digits.
        int n;
        // Leading zeros are dropped, and the exponent is the number of remaining digits before the
        // fraction. 01:02:03 with no fraction gives "010203", n = 1 and exponent 5.
        for (n = 0; n < newLength && digits[n] == 48; ++n) {
        }
        if (n == newLength) {
            setZero(col.dataOffset, size);
        } else {
            int writePos = pos + col.dataOffset;
            writeDecimalHeader(writePos, newLength - scale - n,
                               false, digits[n] - 0x30);
            writePos += 2;
            end = writePos + size / 2;
            int i;
            // The first remaining digit went into the header, so pairs start at n + 1.
            for (i = n; i + 2 < newLength; i += 2) {
                data[writePos++] = (byte)((digits[i + 1] - 48 << 4) |
                                       (digits[i + 2] - 48));
            }
            if (i + 1 < newLength) {
                data[writePos++] = (byte)(digits[i + 1] - 48 << 4);
            }
            // Pad the end.
            while (writePos < end) {
                data[writePos++] = 0;
            }
        }
        pool.giveLongs(longArray);
    }

    /**
     * Gregorian rule: every fourth year, except century years not divisible by 400.
     */
    private static boolean isLeapYear(int year) {
        return year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
    }


    /**
     * Returns the string representation of a value of one of the INTERVAL SQL
     * types.
     *
     * @param col column
     * @param scale precision
     * @param type of the interval
     * @return string representation of interval
     * @throws SQLException Invalid interval qualifier
     */
    public final String getIntervalString(AbstractColumn col,
                                               final int scale,
                                               int type)
        throws SQLException {
        // The stored integer is one count in the smallest unit, split back into fields here. Types
        // 15 and 21 divide it by 12. Types 17 to 19 and 22 to 27 divide by seconds per day, hour
        // or minute. Types 16 and 20 print it unchanged. For type 24, 93784 gives 1 day, 2 hours,
        // 3 minutes and 4 seconds.
        if (checkNull(col, col.dataOutOffset)) return null;

        int srcPos = pos + col.dataOutOffset;
        final int exponent = readExponent(srcPos);
        final boolean negative = data[srcPos] > 0;
        final int flip = negative ? 0xFF: 0x00;
        long l = 0L;
        long lead = 0L;
        long seconds = 0L;
        long rest = 0L;
        long hours = 0L;
        String frac = "";
        String output = "";
        int i = 1;
        byte v;

        if (data[srcPos] == (byte) 0x80) {
            // A zero interval is marked by 0x80.
            l = 0L;
            frac = ErrorFactory.repeat('0', scale);
        } else {
            srcPos++;
            // The first exponent digits form the integer l; XOR with flip undoes the inversion of
            // negative values.
            for (; i <= exponent; i++) {
                v = (byte) ((data[srcPos + (i / 2)]) ^ flip);
                if (i % 2 == 0) {
                    l = l * 10;
                    l = l + (byte)((v >> 4) & 0x0F);
                } else {
                    l = l * 10;
                    l = l + (byte)(v & 0x0F);
                }
            }

            // A negative exponent means the value is below 1. −exponent fraction zeros come first,
            // then the stored digits, giving scale digits in all. 0.005 with scale 3 has
            // exponent −2 and yields "005".
            if (exponent < 0) {
                frac = frac + ErrorFactory.repeat('0', -exponent);
            }
            for (; i <= exponent + scale; i++) {
                v = (byte)((data[srcPos + i / 2]^flip));
                if (i % 2 == 0) {
                    frac = frac + (byte)((v >> 4) & 0x0F);
                } else {
                    frac = frac + (byte)(v & 0x0F);
                }
            }
        }
        switch (type) {
        case 15:
            lead = (l / 12);
            output = output + lead;
            break;
        case 16:
            lead = l;
            output = output + lead;
            break;
        case 17:
            lead = (l / 86400);
            output = output + lead;
            break;
        case 18:
            lead = (l / 3600);
            output = output + lead;
            break;
        case 19:
            lead = (l / 60);
            output = output + lead;
            break;
        case 20:
            lead = l;
            output = output + lead;
            if (scale > 0) {
                output = output + "." + frac;
            }
            break;
        case 21:
            lead = (l / 12);
            rest = (l % 12);
            output = output + lead + "-" + ErrorFactory.zeroPad(rest, 2);
            break;
        case 22:
            lead = (l / (24*60*60));
            hours = (l - (24*60*60)*lead)/(60*60);
            output = output + lead + " " + ErrorFactory.zeroPad(hours, 2);
            break;
        case 23:
            lead = (l / (24*60*60));
            hours = (l - (24*60*60)*lead)/(60*60);
            rest = (l - (24*60*60)*lead - hours*60*60)/60;
            output = output + lead + " " + ErrorFactory.zeroPad(hours, 2) + ":" + ErrorFactory.zeroPad(rest, 2);
            break;
        case 24:
            lead = (l / (24*60*60));
            hours = (l - (24*60*60)*lead)/(60*60);
            rest = (l - (24*60*60)*lead - hours*60*60)/60;
            seconds = (l - (24*60*60)*lead - hours*60*60 - rest*60);
            output = output + lead + " " + ErrorFactory.zeroPad(hours, 2) + ":" + ErrorFactory.zeroPad(rest, 2) + ":" + ErrorFactory.zeroPad(seconds, 2);
            if (scale > 0) {
                output = output + "." + frac;
            }
            break;
        case 25:
            hours = (l / (60*60));
            rest = (l - hours*60*60)/60;
            output = output + hours + ":" + ErrorFactory.zeroPad(rest, 2);
            break;
        case 26:
            hours = (l / (60*60));
            rest = (l - hours*60*60)/60;
            seconds = (l - hours*60*60 - rest*60);
            output = output + hours + ":" + ErrorFactory.zeroPad(rest, 2)+ ":" + ErrorFactory.zeroPad(seconds, 2);
            if (scale > 0) {
                output = output + "." +frac;
            }
            break;
        case 27:
            rest = (l / 60);
            seconds = (l - rest*60);
            output = output + rest + ":" + ErrorFactory.zeroPad(seconds , 2);
            if (scale > 0) {
                output = output + "." +frac;
            }
            break;
        default:
            throw ErrorFactory.create(-22046);
        }
        if (negative) {
            output = "-" + output;
        }
        return output;
    }

    /**
     * Sets a value of an INTERVAL column row cell.
     *
     * @param col the current row column value
     * @param size the total interval size
     * @param scale the interval precision
     * @param type the interval type
     * @param value the string representation of the interval
     * @exception SQLException illegal INTERVAL value
     */
    final void setIntervalString(AbstractColumn col,
                                              int size,
                                              int scale,
                                              int type, String value)
        throws SQLException {
        int writePos;

        int i = 0;
        boolean negative;
        negative = false;
        if (value == null) {
            setNull(col);
            return;
        }
        byte[] typeOverhead = {0, 0, 0, 0, 2, 0, 5, 4, 2, 0, 2, 5, 5, 5, 4, 4, 2};
        value = value.trim();
        if (value.length() == 0) {
            throw ErrorFactory.newFormatError(value, type);
        }
        // The sign is removed before tokenize, which treats '-' as a field separator.
        if (value.charAt(0) == '-') {
            negative = true;
            value = value.substring(1);
        }
        String[] strArray = tokenize(type, scale, value);

        long total;
        long[] longArray = pool.takeLongs(4);
        String dec = "";
        // prec is the number of digits left for the leading field after the per-type overhead and
        // the scale fraction digits. checkLength requires it to be 1 to 12.
        int prec = size - typeOverhead[type - 11] - scale;
        try {
            longArray[0] = Long.parseLong(strArray[0]);
            switch (type) {
            case 15:
                checkLength(type, prec, longArray);
                total = longArray[0] * 12;
                break;
            case 16:
                checkLength(type, prec, longArray);
                total = longArray[0];
                break;
            case 17:
                checkLength(type, prec, longArray);
                total = longArray[0] * 86400;
                break;
            case 18:
                checkLength(type, prec, longArray);
                total = longArray[0] * 3600;
                break;
            case 19:
                checkLength(type, prec, longArray);
                total = longArray[0] * 60;
                break;
            case 20:
                dec = strArray[1];
                checkLength(type, prec, longArray);
                total = longArray[0];
                break;
            case 21:
                longArray[1] = Long.parseLong(strArray[1]);
                checkLength(type, prec, longArray);
                total = longArray[0] * 12 + longArray[1];
                break;
            case 22:
                longArray[1] = Long.parseLong(strArray[1]);
                checkLength(type, prec, longArray);
                total = longArray[0] * 86400 + longArray[1] * 3600;
                break;
            case 23:
                longArray[1] = Long.parseLong(strArray[1]);
                longArray[2] = Long.parseLong(strArray[2]);
                checkLength(type, prec, longArray);
                total = longArray[0] * 86400 +
                    longArray[1] * 3600 + longArray[2] * 60;
                break;
            case 24:
                longArray[1] = Long.parseLong(strArray[1]);
                longArray[2] = Long.parseLong(strArray[2]);
                longArray[3] = Long.parseLong(strArray[3]);
                dec = strArray[4];
                checkLength(type, prec, longArray);
                total = longArray[0] * 86400 +
                    longArray[1] * 3600 +
                    longArray[2] * 60 + longArray[3];
                break;
            case 25:
                longArray[1] = Long.parseLong(strArray[1]);
                checkLength(type, prec, longArray);
                total = longArray[0] * 3600 + longArray[1] * 60;
                break;
            case 26:
                longArray[1] = Long.parseLong(strArray[1]);
                longArray[2] = Long.parseLong(strArray[2]);
                dec = strArray[3];
                checkLength(type, prec, longArray);
                total = longArray[0] * 3600 +
                    longArray[1] * 60 + longArray[2];
                break;
            case 27:
                longArray[1] = Long.parseLong(strArray[1]);
                dec = strArray[2];
                checkLength(type, prec, longArray);
                total = longArray[0] * 60 + longArray[1];
                break;
            default:
                throw ErrorFactory.create(-22006);
            }
        } catch (NumberFormatException e) {
            throw ErrorFactory.newFormatError(value, type);
        }

        pool.giveLongs(longArray);

        // Collect the digits, least significant first.
        byte[] digits = pool.takeBytes(25);
        int digitCount = 0;

        int n = 0;

        digits[0] = 0;
        // Fraction digits go in first, read from the end of dec; only its first scale characters
        // are used, and tokenize fills it to that length. n ends as the count of zeros at the top
        // of the fraction, and any integer digit resets it, so only the leading zeros of a value
        // below 1 are dropped. "0.005" with scale 3 stores one digit with exponent 1 − 3 = −2.
        if (scale > 0) {
            int deciLen;
            byte decimalBytes[];
            decimalBytes = ErrorFactory.asciiBytes(dec);
            for (deciLen = scale; deciLen > 0;) {
                --deciLen;
                ++digitCount;
                digits[digitCount] = (byte)(decimalBytes[deciLen] - 48);
                if (decimalBytes[deciLen] == 48) {
                    ++n;
                } else {
                    n = 0;
                }
            }
        }

        while (total > 0) {
            n = 0;
            ++digitCount;
            digits[digitCount] = (byte)(total % 10);
            total /= 10;
        }

        if (digitCount > size) {
            throw ErrorFactory.create(-22046);
        }
        if ((digitCount -= n) == 0) {
            setZero(col.dataOffset, size);
        } else {
            writePos = pos + col.dataOffset;
            writeDecimalHeader(writePos, digitCount - scale,
                               negative, digits[digitCount]);

            writePos += 2;
            i = writePos + size / 2;
	    if (!negative) {
		while (digitCount > 1) {
		    digitCount -= 2;
		    data[writePos++] = (byte)
			(digits[digitCount] | digits[digitCount + 1] << 4);
		}
                while (writePos < i) {
		    data[writePos++] = 0;
		}
	    } else {
		while (digitCount > 1) {
		    digitCount -= 2;
		    data[writePos++] = (byte)~
			(digits[digitCount] | digits[digitCount + 1] << 4);
		}
		while (writePos < i) {
		    data[writePos++] = -1;
                }
            }
        }
        pool.giveBytes(digits);
    }


    /**
     * Splits a date, time or interval string into its fields.
     *
     * @param type - The type of date/time or interval
     * @param scale - The number of fraction digits
     * @param value - The string value
     * @exception SQLException when the value does not match the type
     * @return String array
     */
    private static String[] tokenize(int type,
                                                final int scale,
                                                String value)
        throws SQLException {

        // Each type has a fixed list of separators in separators[type − 12], and the value must be
        // fields split by exactly those, in order. A field runs to the next '-', ':', '.' or
        // space, and that character must be the one expected next. Types with an empty list take
        // one field containing none of those characters. Missing fields are rejected, except a
        // final fraction, which is filled with scale zeros. A given fraction is padded on the
        // right, so "1:2.5" as type 27 with scale 3 yields "1", "2", "500". A type outside 12 to
        // 27 always fails.
        int field = 0;
        String[] stringArray = new String[13];
        char[] chars = new char[value.length()];

        value.getChars(0, value.length(), chars, 0);
        char[][] separators = {{'-', '-'}, {':', ':', '.'},
                            {'-', '-', ' ', ':', ':', '.'},
                            {}, {}, {}, {}, {}, {'.'}, {'-'}, {' '},
                            {' ', ':'}, {' ', ':', ':', '.'},
                            {':'}, {':', ':', '.'}, {':', '.'}};
        // prevSeparator - the separator that ended the previous field
        // separators[type-12] - the permitted separators, in order
        // pos - current position in chars
        char prevSeparator = '+';
        int i = 0;
        int pos = 0;
        if (type-12 >= 0 && type-12 < separators.length) {
            while (pos < chars.length && prevSeparator != '\0') {
                boolean leave=false;
                char separator;
                if (separators[type-12].length > field) {
                    separator = separators[type-12][field];
                } else {
                    separator='\0';
                }
                i=0;
                while(pos+i < chars.length &&
                      (chars[pos+i]!='-' && chars[pos+i]!=':' &&
                       chars[pos+i]!='.' && chars[pos+i]!=' ')){
                    i++;
                }
                if (separator=='.' && pos+i >= chars.length) {
                    // No fraction given; use zeroes.
                    leave = true;
                    stringArray[field+1] = ErrorFactory.repeat('0', scale);
                    separator = '\0';
                }
                if (pos+i < chars.length && chars[pos+i] != separator) {
                    throw ErrorFactory.newFormatError(value, type);
                }
                stringArray[field] = String.valueOf(chars, pos, i);

                if (prevSeparator=='.') {
                    //pad the string
                    stringArray[field] =stringArray[field]+
                        ErrorFactory.repeat('0', scale-(stringArray[field].length()));
                }
                field++;
                pos = pos + i + 1;
                prevSeparator = separator;
                if(leave){
                    field++;
                }
            }
        }
        if (pos >= chars.length && prevSeparator == '\0') {
            return stringArray;
        }

        throw ErrorFactory.newFormatError(value, type);
    }

    private static void checkLength(int type,
                                              int precision,
                                              long[] fields)
        throws SQLException {
        // maxForDigits[p − 1] is the largest number of p digits, so precision must be 1 to 12; a leading
        // field of 150 fails with precision 2. The later fields are bounded like clock fields: at
        // most 11 months, 23 hours, 59 minutes or 59 seconds.
        long[] maxForDigits = {9L, 99L, 999L, 9999L, 99999L, 999999L, 9999999L,
                         99999999L, 999999999L, 9999999999L, 99999999999L,
                         999999999999L};
        if (fields[0] > maxForDigits[precision - 1]) {
            throw ErrorFactory.create(-22049);
        }

        switch (type) {
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            return;
        case 20:
            return;
        case 21:
            if (fields[1] > 11L) {
                throw ErrorFactory.create(-22049);
            }
            break;
        case 22:
            if (fields[1] > 23L) {
                throw ErrorFactory.create(-22049);
            }
            break;
        case 23:
            if (fields[1] <= 23L && fields[2] <= 59L) {
                break;
            }
            throw ErrorFactory.create(-22049);
        case 24:
            if (fields[1] <= 23L && fields[2] <= 59L && fields[3] <= 59L) {
                break;
            }
            throw ErrorFactory.create(-22049);
        case 25:
            if (fields[1] > 59L) {
                throw ErrorFactory.create(-22049);
            }
            break;
        case 26:
            if (fields[1] <= 59L && fields[2] <= 59L) {
                break;
            }
            throw ErrorFactory.create(-22049);
        case 27:
            if (fields[1] > 59L) {
                throw ErrorFactory.create(-22049);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Returns a hex string of bytecolumn value.
     *
     * @param col The current row column value
     * @param size number of bytes
     * @return str hexstring; or <code>null</code> if row data are SQL NULL
     */
    final String getHexString(AbstractColumn col, int size) {
        if (checkNull(col, col.dataOutOffset)) return null;

        // Two hex characters per byte, high nibble first.
        int srcPos = pos + col.dataOutOffset + 1;
        int endPos = srcPos + size;
        StringBuffer buf = new StringBuffer(endPos << 1);

        while (srcPos < endPos) {
            buf.append(ErrorFactory.highHexChar(data[srcPos]));
            buf.append(ErrorFactory.lowHexChar(data[srcPos]));
            ++srcPos;
        }
        return buf.toString();
    }

    /**
     * Sets a byte array column.
     *
     * @param col the current row column value to set
     * @param size number of bytes
     * @param blob the new value
     * @exception SQLException when the array is larger then the size of the
     *            space allocated for it in the database
     */
    final void setBytes(AbstractColumn col, int size,
                                 byte[] blob)
            throws SQLException {
        if (blob == null) {
            setNull(col);
            return;
        }
        // A shorter array is padded with zeros up to size bytes.
        if (blob.length > size) {
            throw new DataTruncation(col.columnIndex, true, false, blob.length,
                                     size);
        }
        int writePos = pos + col.dataOffset;
        data[writePos++] = 0;
        int blen = blob.length;
        System.arraycopy(blob, 0, data, writePos, blen);
        writePos += blen;
        for (int k = blen; k < size; k++) {
            data[writePos++] = 0;
        }
    }

    /**
     * Sets a byte array column from a hex string.
     *
     * @param col the current row column value to set
     * @param size number of bytes
     * @param hex the new value as hex digits
     * @exception SQLException when the string is not hex, or the value is
     *            larger then the size of the space allocated for it in the
     *            database
     */
    final void setHexString(AbstractColumn col, int size,
                                     String hex)
            throws SQLException {
        if (hex == null) {
            setNull(col);
            return;
        }

        byte[] buf;
        // blen counts whole digit pairs. With an odd length the last character is not converted,
        // while the truncation test below counts every character. Each pair becomes one byte, high
        // digit first, so "4f" gives 0x4F. The pooled blob is given back before each throw.
        int blen = (buf = ErrorFactory.asciiBytes(hex)).length / 2;
        byte[] blob = pool.takeBytes(blen);

        int bs;
        if (buf.length%2==0) {
            //even number
            bs = buf.length;
        } else {
            bs = buf.length-1;
        }
        byte high, low;
        int target =0;
        for (int i = 0; i < bs;i+=2) {
            high = buf[i];
            low = buf[i+1];
            if (high >= '0' && high <= '9') {
                high = (byte)(high- '0');
            } else if (high >= 'A' && high <= 'F') {
                high = (byte)(high - 'A' + 10);
            } else if (high >= 'a' && high <= 'f') {
                high = (byte)(high - 'a' + 10);
            } else {
                pool.giveBytes(blob);
                throw ErrorFactory.newFormatError(hex, 34);
            }

            if (low >= '0' && low <= '9') {
                low = (byte)(low - '0');
            } else if (low >= 'A' && low <= 'F') {
                low = (byte)(low - 'A' + 10);
            } else if (low >= 'a' && low <= 'f') {
                low = (byte)(low - 'a' + 10);
            } else {
                pool.giveBytes(blob);
                throw ErrorFactory.newFormatError(hex, 34);
            }
            blob[target] = high;
            blob[target] = (byte) (blob[target] << 4);
            blob[target]=(byte)(blob[target] + low);
            target++;
        }
        if (buf.length >(size<<1)) {
            pool.giveBytes(blob);
            throw new DataTruncation(col.columnIndex, true, false,
                                     blen, size);
        }


        int writePos = pos + col.dataOffset;
        data[writePos++] = 0;
        System.arraycopy(blob, 0, data, writePos, blen);
        writePos += blen;
        for (int k = blen; k < size; k++) {
            data[writePos++] = 0;
        }
        pool.giveBytes(blob);
    }

    /**
     * Returns an int from the stored header.
     *
     * @return the integer value
     */
    protected final int getHeaderInt() {
        return getInt(4);
    }

    /**
     * Returns an integer array from the stored header.
     *
     * @param len Length of the array
     * @return the field values
     */
    protected final int[] getIntArray(int len) {
        // Fields lie two bytes apart from offset 4, so the first is the same one getHeaderInt
        // reads.
        int[] fields = new int[len];
        for (int j = 0; j < len; j++) {
            fields[j] = getInt(4 + ((j)<<1));
        }

        return fields;
    }
}
