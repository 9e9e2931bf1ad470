/*
 * Round-trips BLOB and CLOB values through one connection per test. The insert helper writes them
 * with plain setters, the row helper reads them back with a fresh query, and the assertions
 * compare whole values, slices at one-based offsets and the streaming getters. Each test gets a
 * table l that open creates and close drops. close first turns auto-commit back on, because
 * handleUsedAfterCommitFails switches it off.
 */
package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** BLOB and CLOB values larger than one packet, written and read through the driver. */
class LobTest {
    /**
     * 150000 keeps the offsets 70001 and 99991 used below well inside each value, and stays under
     * the 1M column limits.
     */
    static final int BIG = 150000;
    java.sql.Connection c;

    @BeforeEach
    void open() throws Exception {
        c = DriverManager.getConnection(StandIn.url("LOBDB"));
        c.createStatement().executeUpdate("create table l (id int, b blob(1M), t clob(1M))");
    }

    @AfterEach
    void close() throws Exception {
        c.setAutoCommit(true);
        c.createStatement().executeUpdate("drop table l");
        c.close();
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Byte i is i*7 cut to 8 bits, so the pattern repeats every 256 bytes; e.g. i=40 gives
        // 280, stored as 24.
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7);
        return b;
    }

    static String text(int n) {
        StringBuilder sb = new StringBuilder();
        // Cycles a to z, so character i is 'a' + i mod 26; e.g. index 27 is 'b'.
        for (int i = 0; i < n; i++) sb.append((char) ('a' + i % 26));
        return sb.toString();
    }

    static String read(Reader r) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Reads one char at a time until read returns -1 at end of stream.
        for (int ch; (ch = r.read()) >= 0;) sb.append((char) ch);
        return sb.toString();
    }

    void insert(int id, byte[] b, String t) throws SQLException {
        PreparedStatement ps = c.prepareStatement("insert into l values (?, ?, ?)");
        ps.setInt(1, id);
        ps.setBytes(2, b);
        ps.setString(3, t);
        ps.executeUpdate();
    }

    ResultSet row(int id) throws SQLException {
        // The int id is concatenated into the query. The returned set is already on its first row,
        // and the assertion fails the test if no row matched.
        ResultSet rs = c.createStatement().executeQuery("select b, t from l where id = " + id);
        assertTrue(rs.next());
        return rs;
    }

    @Test
    void readingLargeValues() throws Exception {
        byte[] b = bytes(BIG);
        String t = text(BIG);
        insert(1, b, t);
        ResultSet rs = row(1);
        Blob blob = rs.getBlob(1);
        assertEquals(BIG, blob.length());
        // Blob positions are one-based, so getBytes(1, BIG) is the whole value and getBytes(70001,
        // 10) matches array indexes 70000 to 70009.
        assertArrayEquals(b, blob.getBytes(1, BIG));
        assertArrayEquals(java.util.Arrays.copyOfRange(b, 70000, 70010), blob.getBytes(70001, 10));
        assertArrayEquals(b, blob.getBinaryStream().readAllBytes());
        Clob clob = rs.getClob(2);
        assertEquals(BIG, clob.length());
        // Position 99991 of the Clob is string index 99990, so ten characters end at index 100000.
        assertEquals(t.substring(99990, 100000), clob.getSubString(99991, 10));
        assertEquals(t, read(clob.getCharacterStream()));
        // Decoding as ISO-8859-1 gives back the text exactly, since it only holds a to z.
        assertEquals(t, new String(clob.getAsciiStream().readAllBytes(), "ISO-8859-1"));
        // Re-queries row 1 to read the columns as streams straight from the result set instead of
        // through Blob and Clob handles.
        rs = row(1);
        assertArrayEquals(b, rs.getBinaryStream(1).readAllBytes());
        assertEquals(t, read(rs.getCharacterStream(2)));
        // The euro sign and e-acute are outside ASCII, yet the CLOB length counts 3 characters.
        insert(6, new byte[1], "\u20ac\u00e9x");
        clob = row(6).getClob(2);
        assertEquals(3, clob.length());
        assertEquals("\u20ac\u00e9x", clob.getSubString(1, 3));
    }

    @Test
    void writingFromStreamsAndReaders() throws Exception {
        byte[] b = bytes(BIG);
        String t = text(BIG);
        PreparedStatement ps = c.prepareStatement("insert into l values (?, ?, ?)");
        ps.setInt(1, 2);
        ps.setBinaryStream(2, new ByteArrayInputStream(b), BIG);
        ps.setCharacterStream(3, new StringReader(t), BIG);
        ps.executeUpdate();
        ResultSet rs = row(2);
        assertArrayEquals(b, rs.getBlob(1).getBytes(1, BIG));
        assertEquals(t, rs.getClob(2).getSubString(1, BIG));
        ps.setInt(1, 3);
        // The declared length 4 exceeds the two bytes supplied; the stored value comes back
        // zero-padded to 4 bytes.
        ps.setBinaryStream(2, new ByteArrayInputStream(new byte[] {5, 6}), 4);
        ps.setAsciiStream(3, new ByteArrayInputStream("ab".getBytes()), 2);
        ps.executeUpdate();
        rs = row(3);
        assertArrayEquals(new byte[] {5, 6, 0, 0}, rs.getBlob(1).getBytes(1, 4));
        assertEquals("ab", rs.getClob(2).getSubString(1, 2));
        ps.setInt(1, 4);
        // Copies row 2 by passing Blob and Clob handles from other queries as parameters.
        ps.setBlob(2, row(2).getBlob(1));
        ps.setClob(3, row(2).getClob(2));
        ps.executeUpdate();
        assertEquals(t, row(4).getClob(2).getSubString(1, BIG));
        ps.setInt(1, 7);
        InputStream failing = new InputStream() {
            public int read() throws java.io.IOException {
                throw new java.io.IOException("gone");
            }
        };
        // A stream whose read throws makes setBinaryStream itself fail with this error code, so id
        // 7 is never inserted and row 4 is unchanged.
        assertEquals(-22046, assertThrows(SQLException.class, () -> ps.setBinaryStream(2, failing, 100)).getErrorCode());
        assertEquals(t, row(4).getClob(2).getSubString(1, BIG));
    }

    @Test
    void handleUsedAfterCommitFails() throws Exception {
        insert(5, bytes(10), "x");
        // With auto-commit off, the Blob is read inside the open transaction; after commit, using
        // the handle fails with the error code checked below.
        c.setAutoCommit(false);
        Blob blob = row(5).getBlob(1);
        assertEquals(10, blob.length());
        c.commit();
        assertEquals(-22087, assertThrows(SQLException.class, () -> blob.getBytes(1, 5)).getErrorCode());
    }
}
