/*
 * Reads single-row expressions through the one helper and checks getter conversions, NULL
 * handling, lookup by column name, metadata and cursor movement on scrollable and buffered result
 * sets. Each test gets its own connection. close only closes that connection, so tests that create
 * tables drop them themselves. Getters that cannot convert a column throw SQLException, as the
 * getByte, getDate and getInt failures show.
 */
package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Result sets, their column types and metadata, through DriverManager against the stand-in. */
class ResultSetTest {
    java.sql.Connection c;
    Statement s;

    @BeforeEach
    void open() throws Exception {
        c = DriverManager.getConnection(StandIn.url("RSDB"));
        s = c.createStatement();
    }

    @AfterEach
    void close() throws Exception {
        c.close();
    }

    /**
     * Wraps the expressions in a select over a one-row values table and moves to that row, so
     * callers read columns directly.
     */
    ResultSet one(String exprs) throws SQLException {
        ResultSet rs = s.executeQuery("select " + exprs + " from (values (0)) x(z)");
        assertTrue(rs.next());
        return rs;
    }

    @Test
    void numbers() throws Exception {
        ResultSet rs = one("cast(7 as smallint), 2147483647, cast(-9000000000 as bigint),"
                + " cast(-12.345 as decimal(8,3)), cast(1.5 as real), cast(2.25e10 as double), cast(null as int)");
        assertEquals(7, rs.getShort(1));
        assertEquals(Integer.MAX_VALUE, rs.getInt(2));
        assertEquals(-9000000000L, rs.getLong(3));
        assertEquals(new BigDecimal("-12.345"), rs.getBigDecimal(4));
        // getInt on -12.345 yields -12, dropping the fraction.
        assertEquals(-12, rs.getInt(4));
        assertEquals("-12.345", rs.getString(4));
        assertEquals(1.5f, rs.getFloat(5));
        assertEquals(2.25e10, rs.getDouble(6));
        // A NULL int reads as 0, and only wasNull reveals the NULL.
        assertEquals(0, rs.getInt(7));
        assertTrue(rs.wasNull());
        assertNull(rs.getObject(7));
        // getObject on a bigint column returns a Long.
        assertEquals(Long.valueOf(-9000000000L), rs.getObject(3));
        assertThrows(SQLException.class, () -> rs.getByte(2));
        assertThrows(SQLException.class, () -> rs.getDate(2));
        // Converting decimal 10.01 to double equals the double literal 10.01 exactly.
        assertEquals(10.01, one("cast(10.01 as decimal(4,2))").getDouble(1));
    }

    @Test
    void textBinaryAndBoolean() throws Exception {
        ResultSet rs = one("cast('ab' as char(4)), cast('xyz' as varchar(10)), cast('\u20ac\u00e9' as varchar(5)),"
                + " x'0aff', cast(x'01' as varbinary(4)), true, cast(null as varchar(3))");
        // char(4) pads 'ab' to four characters.
        assertEquals("ab  ", rs.getString(1));
        assertEquals("xyz", rs.getString(2));
        assertEquals("\u20ac\u00e9", rs.getString(3));
        assertArrayEquals(new byte[] {10, -1}, rs.getBytes(4));
        // getString on binary gives hex digits; lower-casing accepts either letter case.
        assertEquals("0aff", rs.getString(4).toLowerCase());
        assertArrayEquals(new byte[] {1}, rs.getBytes(5));
        assertTrue(rs.getBoolean(6));
        assertEquals(1, rs.getInt(6));
        assertNull(rs.getString(7));
        assertTrue(rs.wasNull());
        // The second unaliased column is labelled C2, and findColumn matches it in lower case too.
        assertEquals("xyz", rs.getString("C2"));
        assertEquals(2, rs.findColumn("c2"));
        assertThrows(SQLException.class, () -> rs.findColumn("nosuch"));
        // getInt on the text 'xyz' fails.
        assertThrows(SQLException.class, () -> rs.getInt(2));
        // The system property keyed to database RSLATIN changes that connection's text handling: é
        // survives, but €, which ISO-8859-1 cannot hold, comes back as '?'. The property is
        // cleared in finally so later connections are unaffected.
        System.setProperty("selnerio.latin1.RSLATIN", "true");
        try (java.sql.Connection latin = DriverManager.getConnection(StandIn.url("RSLATIN"))) {
            ResultSet l = latin.createStatement().executeQuery(
                    "select cast('\u00e9a' as char(3)), cast('\u20ac' as varchar(2)) from (values (0)) x(z)");
            assertTrue(l.next());
            // The char(3) column keeps reporting Types.CHAR on this connection.
            assertEquals(Types.CHAR, l.getMetaData().getColumnType(1));
            assertEquals("\u00e9a ", l.getString(1));
            assertEquals("?", l.getString(2));
        } finally {
            System.clearProperty("selnerio.latin1.RSLATIN");
        }
    }

    @Test
    void dateTimeAndIntervals() throws Exception {
        ResultSet rs = one("date '2021-03-04', time '10:11:12', timestamp '2021-03-04 10:11:12.125',"
                + " interval '3' year, interval '2-5' year to month, interval '4 05:06:07.5' day to second(1),"
                + " interval '90' minute");
        assertEquals(java.sql.Date.valueOf("2021-03-04"), rs.getDate(1));
        assertEquals(java.sql.Time.valueOf("10:11:12"), rs.getTime(2));
        assertEquals(java.sql.Timestamp.valueOf("2021-03-04 10:11:12.125"), rs.getTimestamp(3));
        assertEquals("2021-03-04", rs.getString(1));
        // A date read as a timestamp gets midnight.
        assertEquals(java.sql.Timestamp.valueOf("2021-03-04 00:00:00"), rs.getTimestamp(1));
        // Interval text is matched loosely by suffix or substring, so leading or trailing padding
        // does not matter; the second argument prints the real value on failure.
        assertTrue(rs.getString(4).trim().endsWith("3"), rs.getString(4));
        // Both zero-padded and unpadded months are accepted.
        assertTrue(rs.getString(5).trim().endsWith("2-05") || rs.getString(5).trim().endsWith("2-5"), rs.getString(5));
        assertTrue(rs.getString(6).contains("05:06:07.5"), rs.getString(6));
        assertTrue(rs.getString(7).trim().endsWith("90"), rs.getString(7));
    }

    @Test
    void metaData() throws Exception {
        // amount is decimal(9,2), which gives precision 9 and scale 2 below.
        s.executeUpdate("create table m (id int not null, amount decimal(9,2), label varchar(12))");
        ResultSetMetaData md = s.executeQuery("select id, amount, label as lab from m").getMetaData();
        assertEquals(3, md.getColumnCount());
        assertEquals("ID", md.getColumnName(1));
        // The label is the alias, while getColumnName returns the stored name.
        assertEquals("LAB", md.getColumnLabel(3));
        assertEquals(Types.INTEGER, md.getColumnType(1));
        assertEquals(Types.DECIMAL, md.getColumnType(2));
        // A varchar column reports NVARCHAR, with its length in the type name.
        assertEquals(Types.NVARCHAR, md.getColumnType(3));
        assertEquals("NVARCHAR(12)", md.getColumnTypeName(3));
        assertEquals(9, md.getPrecision(2));
        assertEquals(2, md.getScale(2));
        assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
        assertEquals(ResultSetMetaData.columnNullable, md.isNullable(3));
        assertTrue(md.isSigned(1));
        assertFalse(md.isSigned(3));
        // Unquoted table names come back upper-cased, in schema PUBLIC.
        assertEquals("M", md.getTableName(1));
        assertEquals("PUBLIC", md.getSchemaName(1));
        s.executeUpdate("drop table m");
        // Builds 31 int columns, c0 to c30, so table and schema names are checked on every column
        // of a wider select.
        StringBuilder cols = new StringBuilder("c0 int");
        for (int i = 1; i < 31; i++) cols.append(", c").append(i).append(" int");
        s.executeUpdate("create table t1 (" + cols + ")");
        ResultSetMetaData wide = s.executeQuery("select * from t1").getMetaData();
        for (int i = 1; i <= 31; i++) {
            assertEquals("T1", wide.getTableName(i));
            assertEquals("PUBLIC", wide.getSchemaName(i));
        }
        s.executeUpdate("drop table t1");
    }

    @Test
    void scrollInsensitive() throws Exception {
        s.executeUpdate("create table sc (id int)");
        // 25 rows with fetch size 4 make the moves below span several fetches.
        for (int i = 1; i <= 25; i++) s.executeUpdate("insert into sc values (" + i + ")");
        Statement st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        st.setFetchSize(4);
        ResultSet rs = st.executeQuery("select id from sc order by id");
        assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, rs.getType());
        assertTrue(rs.last());
        assertEquals(25, rs.getInt(1));
        assertEquals(25, rs.getRow());
        assertTrue(rs.isLast());
        assertTrue(rs.previous());
        assertEquals(24, rs.getInt(1));
        // A negative absolute position counts from the end: -3 is row 23 of 25.
        assertTrue(rs.absolute(-3));
        assertEquals(23, rs.getInt(1));
        assertTrue(rs.absolute(10));
        assertEquals(10, rs.getInt(1));
        // From row 10, relative(-9) lands on row 1; one more step back leaves the cursor before
        // the first row and returns false.
        assertTrue(rs.relative(-9));
        assertTrue(rs.isFirst());
        assertFalse(rs.relative(-1));
        assertTrue(rs.isBeforeFirst());
        rs.afterLast();
        assertTrue(rs.isAfterLast());
        assertTrue(rs.first());
        assertEquals(1, rs.getInt(1));
        // The reverse fetch direction does not change where absolute positions the cursor.
        rs.setFetchDirection(ResultSet.FETCH_REVERSE);
        assertEquals(ResultSet.FETCH_REVERSE, rs.getFetchDirection());
        assertTrue(rs.absolute(20));
        assertEquals(20, rs.getInt(1));
        // Zero is rejected as a position with this error code.
        assertEquals(-22072, assertThrows(SQLException.class, () -> rs.absolute(0)).getErrorCode());
        rs.setFetchDirection(ResultSet.FETCH_UNKNOWN);
        assertTrue(rs.absolute(1));
        assertEquals(1, rs.getInt(1));
        // char(500) makes each row wide. The cursor jumps near the end, then back to row 3 after
        // the fetch size changes.
        ResultSet wide = st.executeQuery("select id, cast(id as char(500)) from sc order by id");
        assertTrue(wide.absolute(-2));
        wide.setFetchSize(20);
        assertTrue(wide.absolute(3));
        assertEquals(3, wide.getInt(1));
        ResultSet early = st.executeQuery("select id from sc order by id");
        // -30 lies before row 1 of 25, so absolute returns false. The cursor sits before the first
        // row with getRow 0, and next yields row 1.
        assertFalse(early.absolute(-30));
        assertTrue(early.isBeforeFirst());
        assertEquals(0, early.getRow());
        assertTrue(early.next());
        assertEquals(1, early.getInt(1));
        // setMaxRows(10) caps the set, so last lands on row 10.
        st.setMaxRows(10);
        ResultSet capped = st.executeQuery("select id from sc order by id");
        assertTrue(capped.last());
        assertEquals(10, capped.getInt(1));
        ResultSet before = st.executeQuery("select id from sc order by id");
        // Against 10 capped rows, -12 points before the first row.
        assertFalse(before.absolute(-12));
        assertTrue(before.isBeforeFirst());
        ResultSet fwd = s.executeQuery("select id from sc");
        // The default statement gives a forward-only set, so previous fails.
        assertThrows(SQLException.class, fwd::previous);
        s.executeUpdate("drop table sc");
    }

    @Test
    void bufferedTypeAndBackToForwardOnly() throws Exception {
        s.executeUpdate("create table bf (id int)");
        for (int i = 1; i <= 12; i++) s.executeUpdate("insert into bf values (" + i + ")");
        Statement st = c.createStatement();
        ((com.selnerio.jdbc.Statement) st).setResultSetType(-1009);
        st.setFetchSize(5);
        ResultSet rs = st.executeQuery("select id from bf order by id");
        assertEquals(-1009, rs.getType());
        assertTrue(rs.absolute(7));
        assertEquals(7, rs.getInt(1));
        assertTrue(rs.absolute(2));
        assertEquals(2, rs.getInt(1));
        assertTrue(rs.last());
        assertEquals(12, rs.getInt(1));
        assertTrue(rs.first());
        ((BufferedResultSet) rs).setType(ResultSet.TYPE_FORWARD_ONLY);
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
        ResultSet all = st.executeQuery("select id from bf order by id");
        while (all.next()) ;
        ((BufferedResultSet) all).setType(ResultSet.TYPE_FORWARD_ONLY);
        // After reading to the end and switching to forward-only, next stays false.
        assertFalse(all.next());
        ResultSet wide = st.executeQuery("select id, cast(id as char(500)) from bf order by id");
        assertTrue(wide.next());
        // Raising the fetch size after the first row still lets absolute jump to row 11.
        wide.setFetchSize(12);
        assertTrue(wide.absolute(11));
        assertEquals(11, wide.getInt(1));
        st.setMaxRows(5);
        ResultSet before = st.executeQuery("select id from bf order by id");
        // With max rows 5, -8 points before the first row.
        assertFalse(before.absolute(-8));
        assertTrue(before.isBeforeFirst());
        s.executeUpdate("drop table bf");
    }
}
