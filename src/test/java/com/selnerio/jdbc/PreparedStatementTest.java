/*
 * Exercises prepared and callable statements against a wide table p that is created for each test.
 * The tests bind every column type, re-execute with changed parameters, check values when they are
 * bound, run batches, cast intervals and call a procedure with OUT and INOUT parameters.
 * Parameters stay bound between executions, so each re-execution replaces only the ones set again,
 * and clearParameters drops them all. Many bad values fail at the setter rather than at
 * executeUpdate.
 */
package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** PreparedStatement and CallableStatement through DriverManager against the stand-in. */
class PreparedStatementTest {
    java.sql.Connection c;

    @BeforeEach
    void open() throws Exception {
        c = DriverManager.getConnection(StandIn.url("PSDB"));
        // nn is NOT NULL with default 0; parameterRules relies on an explicit null for it failing
        // at execution.
        c.createStatement().executeUpdate("create table p (id int primary key, s smallint, b bigint,"
                + " d decimal(10,2), f double, r real, v varchar(10), ch char(3), bin varbinary(8), bo boolean,"
                + " dt date, tm time, ts timestamp(3), iv interval day to second(3), nn int default 0 not null)");
    }

    @AfterEach
    void close() throws Exception {
        c.createStatement().executeUpdate("drop table p");
        c.close();
    }

    @Test
    void everyTypeAsParameterAndReExecution() throws Exception {
        PreparedStatement ps = c.prepareStatement("insert into p (id, s, b, d, f, r, v, ch, bin, bo, dt, tm, ts, iv)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        ps.setInt(1, 1);
        ps.setShort(2, (short) -3);
        ps.setLong(3, 1L << 40);
        ps.setBigDecimal(4, new BigDecimal("123.45"));
        ps.setDouble(5, 0.125);
        ps.setFloat(6, 2.5f);
        ps.setString(7, "text");
        ps.setString(8, "ab");
        ps.setBytes(9, new byte[] {1, 2, 3});
        ps.setBoolean(10, true);
        ps.setDate(11, java.sql.Date.valueOf("2020-02-29"));
        ps.setTime(12, java.sql.Time.valueOf("23:59:58"));
        ps.setTimestamp(13, java.sql.Timestamp.valueOf("2020-02-29 23:59:58.5"));
        // The interval column is bound from text in day-to-second form: 1 day, 02:03:04.5.
        ps.setString(14, "1 02:03:04.5");
        assertEquals(1, ps.executeUpdate());
        // Row 2 rebinds only some parameters; the others keep the values bound for row 1.
        ps.setInt(1, 2);
        ps.setNull(2, Types.SMALLINT);
        ps.setObject(3, 7);
        // The target type makes the string 9.99 convert to DECIMAL.
        ps.setObject(4, "9.99", Types.DECIMAL);
        // Without a length, the whole stream is stored, here one byte.
        ps.setBinaryStream(9, new java.io.ByteArrayInputStream(new byte[] {7}));
        assertEquals(1, ps.executeUpdate());
        ps.setInt(1, 3);
        // Eight zero bytes fill varbinary(8) exactly.
        ps.setBinaryStream(9, new java.io.ByteArrayInputStream(new byte[8]));
        ps.setTimestamp(13, java.sql.Timestamp.valueOf("0999-05-06 07:08:09.5"));
        assertEquals(1, ps.executeUpdate());
        ps.clearParameters();
        // After clearParameters nothing is bound, so execution fails.
        assertThrows(SQLException.class, ps::executeUpdate);

        PreparedStatement q = c.prepareStatement("select s, b, d, f, r, v, ch, bin, bo, dt, tm, ts, iv from p where id = ?");
        q.setInt(1, 1);
        ResultSet rs = q.executeQuery();
        assertTrue(rs.next());
        assertEquals(-3, rs.getShort(1));
        assertEquals(1L << 40, rs.getLong(2));
        assertEquals(new BigDecimal("123.45"), rs.getBigDecimal(3));
        assertEquals(0.125, rs.getDouble(4));
        assertEquals(2.5f, rs.getFloat(5));
        assertEquals("text", rs.getString(6));
        // char(3) pads 'ab' with one trailing space.
        assertEquals("ab ", rs.getString(7));
        assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes(8));
        assertTrue(rs.getBoolean(9));
        assertEquals(java.sql.Date.valueOf("2020-02-29"), rs.getDate(10));
        assertEquals(java.sql.Time.valueOf("23:59:58"), rs.getTime(11));
        assertEquals(java.sql.Timestamp.valueOf("2020-02-29 23:59:58.5"), rs.getTimestamp(12));
        // Only the prefix is compared, so extra fractional digits pass; the message argument shows
        // the actual value on failure.
        assertTrue(rs.getString(13).startsWith("1 02:03:04.5"), rs.getString(13));
        q.setInt(1, 2);
        rs = q.executeQuery();
        assertTrue(rs.next());
        // The SQL NULL bound for row 2 reads as 0, and wasNull tells it apart from a real zero.
        assertEquals(0, rs.getShort(1));
        assertTrue(rs.wasNull());
        assertEquals(7, rs.getLong(2));
        assertEquals(new BigDecimal("9.99"), rs.getBigDecimal(3));
        assertArrayEquals(new byte[] {7}, rs.getBytes(8));
        assertFalse(rs.next());
        q.setInt(1, 3);
        rs = q.executeQuery();
        assertTrue(rs.next());
        assertArrayEquals(new byte[8], rs.getBytes(8));
        assertEquals(java.sql.Timestamp.valueOf("0999-05-06 07:08:09.5"), rs.getTimestamp(12));
    }

    @Test
    void parameterRules() throws Exception {
        PreparedStatement ps = c.prepareStatement("insert into p (id, s, d, v, nn) values (?, ?, ?, ?, ?)");
        // Index 6 is past the five parameter markers.
        assertEquals(-22044, assertThrows(SQLException.class, () -> ps.setInt(6, 1)).getErrorCode());
        // 123456789012.5 has 12 integer digits, but decimal(10,2) allows only 8.
        assertThrows(SQLException.class, () -> ps.setBigDecimal(3, new BigDecimal("123456789012.5")));
        // 'abc' is not a number, so it cannot go into the smallint column.
        assertThrows(SQLException.class, () -> ps.setString(2, "abc"));
        // The text has 18 characters, over the varchar(10) limit.
        assertEquals(-22048, assertThrows(SQLException.class, () -> ps.setString(4, "much too long text")).getErrorCode());
        // 123456 exceeds the smallint maximum of 32767.
        assertThrows(SQLException.class, () -> ps.setInt(2, 123456));
        PreparedStatement dates = c.prepareStatement("insert into p (id, dt, tm, iv) values (?, ?, ?, ?)");
        // An out-of-range month and a non-digit in the year give different SQL states.
        assertEquals("22007", assertThrows(SQLException.class, () -> dates.setString(2, "2020-13-45")).getSQLState());
        assertEquals("22018", assertThrows(SQLException.class, () -> dates.setString(2, "20x0-01-02")).getSQLState());
        // Hour 25 and minute 61 are out of range.
        assertThrows(SQLException.class, () -> dates.setString(3, "25:61:00"));
        // The text has no seconds field, unlike the day-to-second form accepted elsewhere.
        assertThrows(SQLException.class, () -> dates.setString(4, "1 02:03"));
        ps.setInt(1, 5);
        ps.setShort(2, (short) 1);
        ps.setBigDecimal(3, BigDecimal.ONE);
        ps.setString(4, "ok");
        ps.setNull(5, Types.INTEGER);
        // An explicit null on nn fails at execution rather than when bound; the column default
        // does not replace it.
        assertThrows(SQLException.class, ps::executeUpdate);
        ps.setInt(5, 1);
        assertEquals(1, ps.executeUpdate());
    }

    @Test
    void intervalsOfEveryQualifierRoundTrip() throws Exception {
        // Triples of qualifier, input text and expected output. Seconds come back with six
        // fractional digits, and a year-to-month month is zero-padded, e.g. '2-5' reads as '2-05'.
        String[] q = {"YEAR", "3", "3", "MONTH", "14", "14", "DAY", "5", "5", "HOUR", "7", "7", "MINUTE", "90", "90",
            "SECOND", "12.5", "12.500000", "YEAR TO MONTH", "2-5", "2-05", "DAY TO HOUR", "4 05", "4 05",
            "DAY TO MINUTE", "4 05:06", "4 05:06", "DAY TO SECOND", "4 05:06:07.5", "4 05:06:07.500000",
            "HOUR TO MINUTE", "5:06", "5:06", "HOUR TO SECOND", "5:06:07.25", "5:06:07.250000",
            "MINUTE TO SECOND", "6:07.5", "6:07.500000"};
        for (int i = 0; i < q.length; i += 3) {
            // The one-row values table gives the select a source for the cast.
            PreparedStatement ps = c.prepareStatement("select cast(? as interval " + q[i] + ") from (values (0)) t(z)");
            ps.setString(1, q[i + 1]);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals(q[i + 2], rs.getString(1), q[i]);
        }
    }

    @Test
    void batchOfParameterSets() throws Exception {
        PreparedStatement ps = c.prepareStatement("insert into p (id, v) values (?, ?)");
        for (int i = 1; i <= 3; i++) {
            ps.setInt(1, i);
            ps.setString(2, "v" + i);
            ps.addBatch();
        }
        // Each batched insert counts one row.
        assertArrayEquals(new int[] {1, 1, 1}, ps.executeBatch());
        ps.setInt(1, 4);
        ps.addBatch();
        ps.setInt(1, 1);
        ps.addBatch();
        // Id 4 inserts, then the duplicate key 1 fails. The first count is 1 and the table then
        // holds 4 rows, so the successful entry is kept.
        BatchUpdateException e = assertThrows(BatchUpdateException.class, ps::executeBatch);
        assertEquals(1, e.getUpdateCounts()[0]);
        ResultSet rs = c.createStatement().executeQuery("select count(*) from p");
        rs.next();
        assertEquals(4, rs.getInt(1));
    }

    @Test
    void callWithInOutAndInOutParameters() throws Exception {
        c.createStatement().executeUpdate("create procedure addmul(in a int, out s int, inout m int)"
                + " begin atomic set s = a + m; set m = a * m; end");
        CallableStatement cs = c.prepareCall("{call addmul(?, ?, ?)}");
        cs.setInt(1, 6);
        cs.registerOutParameter(2, Types.INTEGER);
        cs.setInt(3, 7);
        // Parameter 3 is bound as input and also registered as output.
        cs.registerOutParameter(3, Types.INTEGER);
        cs.execute();
        assertEquals(13, cs.getInt(2));
        assertEquals(42, cs.getInt(3));
        assertFalse(cs.wasNull());
        c.createStatement().executeUpdate("drop procedure addmul");
    }
}
