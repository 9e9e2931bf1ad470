// Stand-in for the Selnerio SQL server (not the real product).
package com.selnerio.standin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Column values in row bytes, laid out exactly as the driver's column classes and RowValueCodec
 * read and write them. A column is described by three descriptor words {code, k1, k2}:
 *   1/2 CHAR/VARCHAR(n) Latin-1, 3/4 NCHAR/NVARCHAR(n) 3 bytes per code point, big-endian: k1 = n;
 *     byte 0 = 0 (0xFF NULL), the chars padded with spaces, then for 2/4 their count as D(digits(n)).
 *   5/6/7 SMALLINT/INTEGER/BIGINT (k1 5/10/19), 8/9 DECIMAL/NUMERIC (k1 p, k2 s), 10/11 REAL/DOUBLE
 *     (17, -1): D(p), a decimal-coded number of p digits, p / 2 + 2 bytes: a header of exponent +
 *     0xC00 (12 bits) and the first digit, then the digits two per byte; negative = all bytes
 *     inverted; first byte 0x80 = zero, 0xFF = NULL.
 *   12 DATE (8, 0), 13 TIME(f) (6 + f, f), 14 TIMESTAMP(f) (14 + f, f): the digits of yyyymmdd,
 *     hhmmss[f], yyyymmddhhmmss[f] as D(k1) with k2 fraction digits.
 *   15..27 INTERVAL (QUALIFIERS order): the count of months or seconds with k2 fraction digits as
 *     D(k1), k1 = leading precision + OVERHEAD + k2.
 *   30 BOOLEAN: one byte, 0xC0 true, 0x80 false. 34/35 BINARY/VARBINARY(n): as CHAR, zero-padded.
 *   40/41/42 BLOB/CLOB/NCLOB: k1/k2 = low/high word of n; 12 locator bytes (Lobs), then the length
 *     as D(digits(n)), 12 + digits(n) rounded up to 4 bytes in all.
 */
final class ValueCodec {
    static final String[] QUALIFIERS = {"YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND",
        "YEAR TO MONTH", "DAY TO HOUR", "DAY TO MINUTE", "DAY TO SECOND", "HOUR TO MINUTE",
        "HOUR TO SECOND", "MINUTE TO SECOND"};
    // Extra digits of the count beyond the leading field (RowValueCodec.setIntervalString).
    private static final int[] OVERHEAD = {2, 0, 5, 4, 2, 0, 2, 5, 5, 5, 4, 4, 2};
    private static final int[][] UNITS = {{12}, {1}, {86400}, {3600}, {60}, {1}, {12, 1},
        {86400, 3600}, {86400, 3600, 60}, {86400, 3600, 60, 1}, {3600, 60}, {3600, 60, 1}, {60, 1}};

    private ValueCodec() {
    }

    /** {code, k1, k2} for an HSQLDB column or parameter (java.sql.Types, type name, precision, scale). */
    static int[] describe(int type, String name, long p, int s) {
        if (name != null && name.startsWith("INTERVAL ")) {
            int q = java.util.Arrays.asList(QUALIFIERS).indexOf(name.substring(9));
            int f = name.endsWith("SECOND") ? 6 : 0;
            return new int[] {15 + q, 9 + OVERHEAD[q] + f, f};
        }
        int n = (int) p;
        switch (type) {
        case Types.CHAR: return new int[] {1, n, 0};
        case Types.NCHAR: return new int[] {3, n, 0};
        case Types.NVARCHAR: case Types.LONGNVARCHAR: return new int[] {4, n, 0};
        case Types.TINYINT: case Types.SMALLINT: return new int[] {5, 5, 0};
        case Types.INTEGER: return new int[] {6, 10, 0};
        case Types.BIGINT: return new int[] {7, 19, 0};
        case Types.DECIMAL: return new int[] {8, n, s};
        case Types.NUMERIC: return new int[] {9, n, s};
        case Types.REAL: return new int[] {10, 17, -1};
        case Types.FLOAT: case Types.DOUBLE: return new int[] {11, 17, -1};
        case Types.DATE: return new int[] {12, 8, 0};
        case Types.TIME: case Types.TIME_WITH_TIMEZONE: return new int[] {13, 6 + s, s};
        case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return new int[] {14, 14 + s, s};
        case Types.BOOLEAN: case Types.BIT: return new int[] {30, 1, 0};
        case Types.BINARY: return new int[] {34, n, 0};
        case Types.VARBINARY: case Types.LONGVARBINARY: return new int[] {35, n, 0};
        case Types.BLOB: return new int[] {40, n, (int) (p >>> 32)};
        case Types.CLOB: return new int[] {41, n, (int) (p >>> 32)};
        case Types.NCLOB: return new int[] {42, n, (int) (p >>> 32)};
        default: return new int[] {2, n, 0};
        }
    }

    /** Bytes of the value slot. */
    static int size(int code, int k1, int k2) {
        if (code <= 4) {
            return 1 + (code > 2 ? 3 : 1) * k1 + (code % 2 == 0 ? dec(digits(k1)) : 0);
        }
        if (code == 30) {
            return 1;
        }
        if (code == 34 || code == 35) {
            return 1 + k1 + (code == 35 ? dec(digits(k1)) : 0);
        }
        if (code >= 40) {
            return 12 + (digits(lobLength(k1, k2)) + 3 & ~3);
        }
        return dec(k1);
    }

    /** Writes v (from HSQLDB getObject; getString for TIME keeps its fraction) at b[off]. */
    static void put(Session s, byte[] b, int off, int code, int k1, int k2, Object v) throws SQLException {
        if (v == null) {
            java.util.Arrays.fill(b, off, off + size(code, k1, k2), (byte) 0xFF);
        } else if (code <= 4) {
            String t = v.toString();
            int w = code > 2 ? 3 : 1;
            int[] cs = t.codePoints().toArray();
            int len = Math.min(cs.length, k1);
            b[off] = 0;
            for (int i = 0, o = off + 1; i < k1; i++) {
                int c = i < len ? cs[i] : ' ';
                if (w == 3) {
                    b[o++] = (byte) (c >> 16);
                    b[o++] = (byte) (c >> 8);
                } else if (c > 0xFF) {
                    c = '?';
                }
                b[o++] = (byte) c;
            }
            if (code % 2 == 0) {
                putLong(b, off + 1 + w * k1, digits(k1), len);
            }
        } else if (code <= 11) {
            BigDecimal x = v instanceof BigDecimal ? (BigDecimal) v
                : v instanceof Double || v instanceof Float ? BigDecimal.valueOf(((Number) v).doubleValue())
                : v instanceof Boolean ? BigDecimal.valueOf((Boolean) v ? 1 : 0) : new BigDecimal(v.toString());
            putDecimal(b, off, k1, x);
        } else if (code <= 14) {
            // The digits before and after the point, the fraction cut or zero-filled to k2 digits.
            String t = v.toString();
            int point = t.indexOf('.');
            String frac = point < 0 ? "" : t.substring(point + 1).replaceAll("\\D", "");
            frac = (frac + "000000000").substring(0, k2);
            String all = (point < 0 ? t : t.substring(0, point)).replaceAll("\\D", "") + frac;
            putDecimal(b, off, k1, new BigDecimal(new BigInteger(all), k2));
        } else if (code <= 27) {
            putDecimal(b, off, k1, parseInterval(v.toString().trim(), UNITS[code - 15], k2));
        } else if (code == 30) {
            b[off] = (byte) (((Boolean) v).booleanValue() ? 0xC0 : 0x80);
        } else if (code <= 35) {
            byte[] x = (byte[]) v;
            b[off] = 0;
            java.util.Arrays.fill(b, off + 1, off + 1 + k1, (byte) 0);
            System.arraycopy(x, 0, b, off + 1, Math.min(x.length, k1));
            if (code == 35) {
                putLong(b, off + 1 + k1, digits(k1), Math.min(x.length, k1));
            }
        } else {
            int kind = code == 40 ? 0 : code == 41 ? 1 : 3;
            byte[] loc = s.lobs.register(v, kind);
            System.arraycopy(loc, 0, b, off, 12);
            putLong(b, off + 12, digits(lobLength(k1, k2)), s.lobs.length(loc, 0, kind));
        }
    }

    /** Reads a parameter value the driver wrote at b[off], as an object for HSQLDB setObject; null for NULL. */
    static Object get(Session s, byte[] b, int off, int code, int k1, int k2) {
        if (b[off + (code >= 40 ? 12 : 0)] == (byte) 0xFF) {
            return null;
        }
        if (code <= 4) {
            int w = code > 2 ? 3 : 1;
            int len = code % 2 == 0 ? (int) getDecimal(b, off + 1 + w * k1, digits(k1)).longValue() : k1;
            if (w == 1) {
                return new String(b, off + 1, len, StandardCharsets.ISO_8859_1);
            }
            StringBuilder sb = new StringBuilder(len);
            for (int i = 0, o = off + 1; i < len; i++, o += 3) {
                sb.appendCodePoint((b[o] & 0xFF) << 16 | (b[o + 1] & 0xFF) << 8 | b[o + 2] & 0xFF);
            }
            return sb.toString();
        }
        if (code <= 11) {
            BigDecimal x = getDecimal(b, off, k1);
            return k2 < 0 ? Double.valueOf(x.doubleValue()) : x.setScale(k2, java.math.RoundingMode.DOWN);
        }
        if (code <= 14) {
            int base = code == 12 ? 8 : code == 13 ? 6 : 14;
            String d = getDecimal(b, off, k1).movePointRight(k2).toBigInteger().toString();
            d = "00000000000000000000000".substring(0, base + k2 - d.length()) + d;
            String t = code == 13 ? d.substring(0, 2) + ":" + d.substring(2, 4) + ":" + d.substring(4, 6)
                : d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8)
                + (code == 14 ? " " + d.substring(8, 10) + ":" + d.substring(10, 12) + ":" + d.substring(12, 14) : "");
            t += k2 > 0 ? "." + d.substring(base) : "";
            return code == 12 ? java.sql.Date.valueOf(t) : code == 14 ? java.sql.Timestamp.valueOf(t) : t;
        }
        if (code <= 27) {
            return formatInterval(getDecimal(b, off, k1), code, k2);
        }
        if (code == 30) {
            return Boolean.valueOf(b[off] == (byte) 0xC0);
        }
        if (code <= 35) {
            int len = code == 35 ? (int) getDecimal(b, off + 1 + k1, digits(k1)).longValue() : k1;
            return java.util.Arrays.copyOfRange(b, off + 1, off + 1 + len);
        }
        return s.lobs.resolve(b, off, code == 40 ? 0 : code == 41 ? 1 : 3);
    }

    /** A whole number as D(digits) (ColumnType.setLong). */
    static void putLong(byte[] b, int off, int digits, long v) {
        putDecimal(b, off, digits, BigDecimal.valueOf(v));
    }

    /** D(p): RowValueCodec.writeDecimalHeader and setDecimalString; digits beyond p are dropped. */
    static void putDecimal(byte[] b, int off, int p, BigDecimal x) {
        int end = off + dec(p);
        if (x.signum() == 0) {
            b[off] = (byte) 0x80;
            java.util.Arrays.fill(b, off + 1, end, (byte) 0);
            return;
        }
        String d = x.unscaledValue().abs().toString();
        int e = d.length() - x.scale() + 0xC00;
        int flip = x.signum() < 0 ? 0xFF : 0;
        b[off] = (byte) (e >> 4 ^ flip);
        b[off + 1] = (byte) ((e << 4 | d.charAt(0) - '0') ^ flip);
        for (int i = 1, o = off + 2; o < end; i += 2, o++) {
            int hi = i < d.length() && i < p ? d.charAt(i) - '0' : 0;
            int lo = i + 1 < d.length() && i + 1 < p ? d.charAt(i + 1) - '0' : 0;
            b[o] = (byte) ((hi << 4 | lo) ^ flip);
        }
    }

    /** Reads D(p) (RowValueCodec.getDecimalString); NULL reads as 0. */
    static BigDecimal getDecimal(byte[] b, int off, int p) {
        if (b[off] == (byte) 0x80 || b[off] == (byte) 0xFF) {
            return BigDecimal.ZERO;
        }
        int flip = b[off] > 0 ? 0xFF : 0;
        int e = ((b[off] ^ flip) & 0xFF) << 4 | ((b[off + 1] ^ flip) & 0xF0) >> 4;
        StringBuilder d = new StringBuilder(p);
        for (int i = 0; i < p; i++) {
            int v = (b[off + 1 + (i + 1) / 2] ^ flip) & 0xFF;
            d.append((char) ('0' + (i % 2 == 0 ? v & 0x0F : v >> 4)));
        }
        BigDecimal x = new BigDecimal(new BigInteger(d.toString()), p - (e - 0xC00));
        return flip != 0 ? x.negate() : x;
    }

    // "[-]a<sep>b...[.f]" in the qualifier's fields to count.fraction.
    private static BigDecimal parseInterval(String t, int[] units, int f) {
        boolean neg = t.startsWith("-");
        t = neg ? t.substring(1) : t;
        int point = t.indexOf('.');
        String frac = point < 0 ? "" : t.substring(point + 1);
        String[] fields = (point < 0 ? t : t.substring(0, point)).split("[- :]");
        long count = 0;
        for (int i = 0; i < units.length; i++) {
            count += Long.parseLong(fields[i]) * units[i];
        }
        BigDecimal x = new BigDecimal(count).add(new BigDecimal(frac.isEmpty() ? "0" : "0." + frac));
        x = x.setScale(f, java.math.RoundingMode.DOWN);
        return neg ? x.negate() : x;
    }

    // As RowValueCodec.getIntervalString.
    private static String formatInterval(BigDecimal x, int code, int f) {
        int[] units = UNITS[code - 15];
        long count = x.abs().longValue();
        StringBuilder sb = new StringBuilder(x.signum() < 0 ? "-" : "");
        for (int i = 0; i < units.length; i++) {
            long v = i == 0 ? count / units[0] : count % units[i - 1] / units[i];
            if (i > 0) {
                sb.append(code == 21 ? '-' : i == 1 && units[0] == 86400 ? ' ' : ':').append(v < 10 ? "0" : "");
            }
            sb.append(v);
        }
        if (f > 0) {
            sb.append(x.abs().setScale(f, java.math.RoundingMode.DOWN).toPlainString().substring(String.valueOf(count).length()));
        }
        return sb.toString();
    }

    private static long lobLength(int k1, int k2) {
        return (long) k2 << 32 | k1 & 0xFFFFFFFFL;
    }

    private static int dec(int p) {
        return p / 2 + 2;
    }

    private static int digits(long n) {
        return Long.toString(n).length();
    }
}
