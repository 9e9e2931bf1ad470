package com.selnerio.jdbc;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;

/**
 * The driver's error codes with their SQLSTATEs and messages, and the small text, word and property
 * helpers the other classes share. create(int, String...) is the one error factory.
 */
final class ErrorFactory
{
    private ErrorFactory() {}

    /** Code, SQLSTATE and message; %s (or %n$s) takes the String arguments given to create. */
    private static final String[] ERRORS = {
        "44 HY000 Internal buffer error: %s",
        "-14006 28000 Invalid user name or password",
        "-22000 0A000 The driver does not support %s",
        "-22002 07001 The statement cannot run this way: it has parameter markers, or it returns a result set inside a batch",
        "-22006 07006 This conversion between the column type and the Java type is not supported",
        "-22007 08001 The server gave an unexpected reply to the login request",
        "-22008 08001 Driver %1$s cannot connect to database %2$s: the server's protocol versions are too old %5$s",
        "-22009 08001 Connection type %s is not supported",
        "-22010 08001 Too many redirects while connecting",
        "-22011 08001 Application version (VAR) given without application release (VAC)",
        "-22013 08S01 Sending to the server failed: %s",
        "-22014 08S01 Receiving from the server failed: %s",
        "-22015 08S01 The connection to the server ended in the middle of a reply",
        "-22016 08001 Invalid port number %s: %s",
        "-22017 08001 Cannot connect to database %s on host %s port %s: %s",
        "-22018 08001 Cannot open the streams of the connection to %s port %s: %s",
        "-22019 08001 Login to database %1$s as user %2$s failed: %4$s",
        "-22029 23502 NULL is not allowed in this column",
        "-22032 HY024 The maximum field size must not be negative",
        "-22033 HY024 The maximum number of rows must not be negative",
        "-22034 HY024 The query timeout must not be negative",
        "-22038 22018 Value %s has an invalid format",
        "-22039 22003 Value %s does not fit DECIMAL(%s,%s)",
        "-22040 01004 Value truncated: digits beyond the target's precision were dropped",
        "-22041 24000 No current row",
        "-22042 08003 The connection is closed",
        "-22043 HY000 The result set is not scrollable (TYPE_FORWARD_ONLY)",
        "-22044 07009 Invalid column index %s",
        "-22045 22007 Invalid date or time value",
        "-22046 HY000 Internal driver error %s",
        "-22047 22003 Numeric value out of range for the requested type",
        "-22048 22001 String is longer than the column",
        "-22049 22015 Interval field out of range",
        "-22050 34000 Cursor %s not found",
        "-22052 22021 Character cannot be encoded for the server",
        "-22054 0A000 %s is not supported by the driver",
        "-22056 08S01 Cannot set the socket timeout: %s",
        "-22061 22008 Date or time value has a part the column cannot hold",
        "-22063 01S02 Scroll-sensitive result sets are not supported; a scroll-insensitive one is used",
        "-22071 HY000 %s cannot be closed while a program ident is active",
        "-22072 HY109 Row 0 is not a valid cursor position",
        "-22075 0A000 %s are not supported by servers of version %s and older",
        "-22077 HY000 Closing the LOB input stream failed: %s",
        "-22078 0A000 %s are not supported by %s",
        "-22079 08001 Driver %1$s cannot connect to database %2$s: the server's protocol versions are too new %5$s",
        "-22080 HY000 Invalid %s length %s",
        "-22081 HY024 Invalid fetch direction %s",
        "-22083 HY024 Invalid result set type %s",
        "-22084 HY024 Invalid result set concurrency %s",
        "-22085 HY024 The fetch size must not be negative",
        "-22087 HY000 %s is no longer valid after a commit or a new execution",
        "-22088 HY010 %s is closed %s",
        "-22089 22001 The stream gave %s bytes where %s were announced",
        "-22090 HY024 Invalid holdability %s",
        "-22091 08001 No database name in URL %s",
        "-22093 22018 Cannot convert %s value %s to %s",
        "-22094 22018 Cannot convert %s value %s to %s",
        "-22097 HY000 More attributes written than the structured type has",
        "-22099 0A000 Explain is not supported by %s",
        "-22101 28000 The program ident was refused",
        "-22102 HY000 No explain text came back for the last statement",
    };

    /** The one factory. Codes outside the table come from a refused login (create(login_error, ...)). */
    static SQLException create(int code, String... args)
    {
        String prefix = code + " ";
        for (String entry : ERRORS)
        {
            if (entry.startsWith(prefix))
            {
                Object[] formatArgs = Arrays.copyOf(args, Math.max(args.length, 5), Object[].class);
                for (int i = 0; i < formatArgs.length; i++)
                    if (formatArgs[i] == null) formatArgs[i] = "";
                return new SQLException(String.format(entry.substring(prefix.length() + 6), formatArgs).trim(),
                                        entry.substring(prefix.length(), prefix.length() + 5), code, -1, -1);
            }
        }
        return new SQLException(("Server error " + code + " " + String.join(" ", args)).trim(), "08004", code, -1, -1);
    }

    /** A date, time, interval (types 15..27) or hex (34) text that does not parse (SQLSTATE 22018). */
    static SQLException newFormatError(String value, int type)
    {
        return create(-22038, "\"" + value + "\" (" + (type == 12 ? "DATE" : type == 13 ? "TIME"
                      : type == 14 ? "TIMESTAMP" : type == 34 ? "BINARY" : "INTERVAL") + ")");
    }

    static java.sql.SQLWarning toWarning(java.sql.SQLException e)
    {
        return new java.sql.SQLWarning(e.getMessage(), e.getSQLState(), e.getErrorCode());
    }

    static void printVersion(PrintStream out)
    {
        out.println("Selnerio JDBC driver 3.30");
    }

    /** Every code with its SQLSTATE and message; placeholders print as "...". */
    static void printErrors(PrintStream out, boolean html)
    {
        out.println(html ? "<table>\n<tr><th>Code</th><th>SQLSTATE</th><th>Message</th></tr>" : "Code    SQLSTATE  Message");
        for (String entry : ERRORS)
        {
            int codeEnd = entry.indexOf(' '), stateEnd = codeEnd + 6;
            String msg = entry.substring(stateEnd + 1).replaceAll("%(\\d\\$)?s", "...");
            if (html)
                out.println("<tr><td>" + entry.substring(0, codeEnd) + "</td><td>" + entry.substring(codeEnd + 1, stateEnd) + "</td><td>"
                            + msg.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</td></tr>");
            else
                out.println(padLeft(entry.substring(0, codeEnd), 6) + "  " + entry.substring(codeEnd + 1, stateEnd) + "     " + msg);
        }
        if (html) out.println("</table>");
    }

    /** Driver URL values first (props falls back to the caller's properties), then the defaults. */
    static String lookupProperty(String key, Properties props, Properties defaults)
    {
        String v = props.getProperty(key);
        return v != null ? v : defaults.getProperty(key);
    }

    // ---- text ----

    static String repeat(char c, int n)
    {
        return n > 0 ? String.valueOf(c).repeat(n) : "";
    }

    static String padLeft(String s, int width) { return repeat(' ', width - s.length()) + s; }

    /** Zero-padded decimal, e.g. (5, 2) gives "05". */
    static String zeroPad(long v, int width)
    {
        String s = String.valueOf(v);
        return repeat('0', width - s.length()) + s;
    }

    static String truncate(String s, int n)
    {
        return s != null && s.length() > n ? s.substring(0, n) : s;
    }

    static char[] copyChars(char[] buf, String s)
    {
        if (buf == null || buf.length < s.length())
            buf = new char[s.length()];
        s.getChars(0, s.length(), buf, 0);
        return buf;
    }

    static char[] toHexChars(String s) { return s.toCharArray(); }

    static char highHexChar(byte b) { return Character.forDigit((b >> 4) & 15, 16); }

    static char lowHexChar(byte b) { return Character.forDigit(b & 15, 16); }

    static int toUnsigned(byte b) { return b & 0xFF; }

    static byte[] asciiBytes(String s) { return s.getBytes(StandardCharsets.ISO_8859_1); }

    /** Latin-1 bytes of s padded with spaces to n; -22052 when s is longer or a char is above 0xFF. */
    static byte[] encode(String s, int n) throws SQLException
    {
        if (s.length() > n || s.chars().anyMatch(c -> c > 0xFF)) throw create(-22052);
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) ' ');
        encodeChars(b, 0, s.toCharArray(), 0, s.length());
        return b;
    }

    /** First 18 bytes of SHA-256(b). */
    static byte[] keyMask(byte[] b) { return digest(new byte[0], b); }

    /** First 18 bytes of SHA-256("SELNERIO" + b). */
    static byte[] scramble(byte[] b) { return digest(asciiBytes("SELNERIO"), b); }

    private static byte[] digest(byte[] salt, byte[] b)
    {
        try
        {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            d.update(salt);
            return Arrays.copyOf(d.digest(b), 18);
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** Latin-1, one byte per char ('?' for a char above 0xFF); returns the byte count. */
    static int encodeChars(byte[] dst, int off, char[] src, int srcOff, int len)
    {
        for (int i = 0; i < len; i++)
        {
            char c = src[srcOff + i];
            dst[off + i] = (byte) (c > 0xFF ? '?' : c);
        }
        return len;
    }

    /**
     * NCHAR: three bytes per code point, big-endian (space is 00 00 20; a surrogate pair is one code
     * point), written while they fit before limit. Returns the bytes the whole text needs, so a
     * result past limit means it did not fit.
     */
    static int encodeNchars(byte[] dst, int off, int limit, char[] src, int srcOff, int len)
    {
        int p = off;
        for (int i = srcOff; i < srcOff + len; i++, p += 3)
        {
            int c = src[i];
            if (Character.isHighSurrogate(src[i]) && i + 1 < srcOff + len && Character.isLowSurrogate(src[i + 1]))
                c = Character.toCodePoint(src[i], src[++i]);
            if (p + 3 <= limit)
            {
                dst[p] = (byte) (c >> 16);
                dst[p + 1] = (byte) (c >> 8);
                dst[p + 2] = (byte) c;
            }
        }
        return p - off;
    }

    static String decodeBytes(byte[] src, int off, int len)
    {
        return new String(src, off, len, StandardCharsets.ISO_8859_1);
    }

    /** Latin-1 bytes into chars, one per byte. */
    static void copyLatin1ToChars(char[] dst, int dstOff, byte[] src, int off, int len)
    {
        for (int i = 0; i < len; i++)
            dst[dstOff + i] = (char) (src[off + i] & 0xFF);
    }

    /** NCHAR bytes (len bytes, 3 per code point) into chars; returns the char count. */
    static int decodeChars(char[] dst, int dstOff, byte[] src, int off, int len)
    {
        int n = dstOff;
        for (int p = off; p + 3 <= off + len; p += 3)
        {
            int c = ((src[p] & 0xFF) << 16) | ((src[p + 1] & 0xFF) << 8) | (src[p + 2] & 0xFF);
            if (Character.isSupplementaryCodePoint(c))
            {
                if (n < dst.length) dst[n] = Character.highSurrogate(c);
                c = Character.lowSurrogate(c);
                n++;
            }
            if (n < dst.length) dst[n] = (char) c;
            n++;
        }
        return n - dstOff;
    }

    /** len NCHAR code points (3 bytes each) into chars; returns the char count. */
    static int unpackCharsCount(char[] dst, int dstOff, byte[] src, int off, int len)
    {
        return decodeChars(dst, dstOff, src, off, 3 * len);
    }

    static String decodeNchars(byte[] src, int off, int len)
    {
        char[] c = new char[len / 3 * 2];
        return new String(c, 0, decodeChars(c, 0, src, off, len));
    }

    // ---- words and sizes ----

    static int lowWord(long v) { return (int) v; }

    static int highWord(long v) { return (int) (v >>> 32); }

    static long joinWords(int low, int high) { return ((long) high << 32) | (low & 0xFFFFFFFFL); }

    /** Bytes rounded up to 4-byte words. */
    static int toWords(int bytes) { return (bytes + 3) / 4; }

    static int toBytes(int words) { return 4 * words; }

    static int scaleSize(int size) { return size; }

    static int alignUp(int bytes) { return toBytes(toWords(bytes)); }

    /** Declared LOB length from its descriptor words: unit (0 = as is, 1 = K, 2 = M, 3 = G) and count. */
    static long toLength(int unit, int n) { return (long) n << (10 * unit); }

    /** Decimal digits of v: the precision of the decimal-coded length field that holds v. */
    static int decimalDigits(long v) { return Long.toString(v).length(); }

    // ---- isolation: server values (option 11) 0..3 for JDBC levels 1, 2, 4, 8 ----

    static int toServerIsolation(int jdbcLevel) { return Integer.numberOfTrailingZeros(jdbcLevel); }

    static int toJdbcIsolation(int serverLevel) { return 1 << serverLevel; }

    /** Usage code sent at login; empty means none. */
    static String usageCode = "";
}
