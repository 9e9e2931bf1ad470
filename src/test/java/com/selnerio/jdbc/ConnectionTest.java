/*
 * Exercises Connection through DriverManager against the StandIn URL: close, transactions and
 * auto-commit, isolation and read-only, escape processing, warnings, holdability, statistics,
 * explain, refused features and JDBC 4 members. Each test starts with a fresh connection, a
 * statement s and an empty table t. The teardown switches auto-commit back on and drops t only
 * when the connection is still open, so a test that closes it must drop t itself first.
 */
package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Connection jobs through DriverManager against the stand-in server. */
class ConnectionTest {
    java.sql.Connection c;
    Statement s;

    @BeforeEach
    void open() throws Exception {
        c = DriverManager.getConnection(StandIn.url("CONDB"));
        s = c.createStatement();
        s.executeUpdate("create table t (id int)");
    }

    @AfterEach
    void close() throws Exception {
        // A test that closed the connection has already dropped t; auto-commit is restored before
        // the drop since a test may have turned it off.
        if (!c.isClosed()) {
            c.setAutoCommit(true);
            c.createStatement().executeUpdate("drop table t");
            c.close();
        }
    }

    int count() throws SQLException {
        ResultSet rs = c.createStatement().executeQuery("select count(*) from t");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    void useAfterCloseFails() throws Exception {
        c.createStatement().executeUpdate("drop table t");
        c.close();
        assertTrue(c.isClosed());
        // A second close must not throw.
        c.close();
        assertEquals(-22042, assertThrows(SQLException.class, c::createStatement).getErrorCode());
        // A statement created before the close fails with the same code as the connection.
        assertEquals(-22042, assertThrows(SQLException.class, () -> s.executeQuery("select 1 from t")).getErrorCode());
    }

    @Test
    void commitRollbackAndAutoCommit() throws Exception {
        assertTrue(c.getAutoCommit());
        c.setAutoCommit(false);
        s.executeUpdate("insert into t values (1)");
        // Without auto-commit, row 1 is rolled back (count 0); row 2 is committed, so the later
        // rollback leaves count 1; with auto-commit on again, row 3 is kept despite the rollback,
        // giving 2.
        c.rollback();
        assertEquals(0, count());
        s.executeUpdate("insert into t values (2)");
        c.commit();
        c.rollback();
        assertEquals(1, count());
        c.setAutoCommit(true);
        s.executeUpdate("insert into t values (3)");
        c.rollback();
        assertEquals(2, count());
    }

    @Test
    void transactionStatementsDispatchedByClass() throws Exception {
        // Transaction statements sent as SQL text change the connection's own auto-commit state,
        // which getAutoCommit reflects.
        s.execute("set autocommit off");
        assertFalse(c.getAutoCommit());
        s.executeUpdate("insert into t values (1)");
        s.execute("rollback");
        assertEquals(0, count());
        s.executeUpdate("insert into t values (2)");
        s.execute("commit");
        s.execute("set autocommit on");
        assertTrue(c.getAutoCommit());
        // start transaction turns auto-commit off; after the rollback it is on again, row 3 is
        // gone and only row 2 remains.
        s.execute("start transaction");
        assertFalse(c.getAutoCommit());
        s.executeUpdate("insert into t values (3)");
        c.rollback();
        assertTrue(c.getAutoCommit());
        assertEquals(1, count());
    }

    @Test
    void isolationAndReadOnlyReachTheServer() throws Exception {
        c.setTransactionIsolation(java.sql.Connection.TRANSACTION_SERIALIZABLE);
        assertEquals(java.sql.Connection.TRANSACTION_SERIALIZABLE, c.getTransactionIsolation());
        c.setReadOnly(true);
        assertTrue(c.isReadOnly());
        // While read-only, an insert is refused; after switching back the same insert counts one
        // row.
        assertThrows(SQLException.class, () -> s.executeUpdate("insert into t values (1)"));
        c.setReadOnly(false);
        assertEquals(1, s.executeUpdate("insert into t values (1)"));
    }

    @Test
    void nativeSqlAndEscapeProcessing() throws Exception {
        String n = c.nativeSQL("select {fn ucase('a')}, {d '2020-01-02'} from t");
        // nativeSQL translates both the {fn ...} and {d ...} escapes, leaving no braces in the
        // text.
        assertFalse(n.contains("{"), n);
        s.executeUpdate("insert into t values (1)");
        ResultSet rs = s.executeQuery("select {fn ucase('a')} from t");
        assertTrue(rs.next());
        assertEquals("A", rs.getString(1));
        s.setEscapeProcessing(false);
        // With escape processing off the braces reach the server unchanged and the same query
        // fails.
        assertThrows(SQLException.class, () -> s.executeQuery("select {fn ucase('a')} from t"));
    }

    @Test
    void warningsReachStatementAndConnection() throws Exception {
        Statement scroll = c.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY);
        scroll.executeQuery("select * from t");
        // A scroll-sensitive request is not an error; it leaves warning -22063 on the connection.
        assertEquals(-22063, c.getWarnings().getErrorCode());
        c.clearWarnings();
        assertNull(c.getWarnings());
        s.executeUpdate("insert into t values (1)");
        ResultSet rs = s.executeQuery("select cast(12.345 as decimal(5,3)) from t");
        assertTrue(rs.next());
        // getInt on 12.345 yields 12 and leaves warning -22040 on the result set.
        assertEquals(12, rs.getInt(1));
        assertEquals(-22040, rs.getWarnings().getErrorCode());
        rs.clearWarnings();
        assertNull(rs.getWarnings());
    }

    @Test
    void holdabilityAndHoldableCursorOverCommit() throws Exception {
        // An unknown holdability value is refused with -22090.
        assertEquals(-22090, assertThrows(SQLException.class, () -> c.setHoldability(7)).getErrorCode());
        c.setHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
        assertEquals(ResultSet.HOLD_CURSORS_OVER_COMMIT, c.getHoldability());
        for (int i = 0; i < 5; i++) s.executeUpdate("insert into t values (" + i + ")");
        c.setAutoCommit(false);
        Statement h = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                ResultSet.HOLD_CURSORS_OVER_COMMIT);
        // With fetch size 1, the next calls after the commit still depend on each cursor rather
        // than on rows already fetched.
        h.setFetchSize(1);
        ResultSet rs = h.executeQuery("select id from t order by id");
        Statement n = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
                ResultSet.CLOSE_CURSORS_AT_COMMIT);
        n.setFetchSize(1);
        ResultSet closed = n.executeQuery("select id from t order by id");
        assertTrue(rs.next());
        assertTrue(closed.next());
        c.commit();
        // After the commit the holdable cursor moves on to the second row (id 1), while the
        // close-at-commit cursor fails with -2001.
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertEquals(-2001, assertThrows(SQLException.class, closed::next).getErrorCode());
        ResultSet rolledBack = n.executeQuery("select id from t order by id");
        assertTrue(rolledBack.next());
        // A rollback sent as SQL also ends the non-holdable cursor opened after the commit.
        s.execute("rollback");
        assertThrows(SQLException.class, rolledBack::next);
        // read starts at 2 for the rows with ids 0 and 1 already read; reaching 5 shows the
        // holdable cursor also outlived the rollback.
        int read = 2;
        while (rs.next()) read++;
        assertEquals(5, read);
    }

    @Test
    void statisticsAndPerf() throws Exception {
        Connection sc = (Connection) c;
        String before = sc.getStatistics().toString();
        s.executeQuery("select * from t");
        // One query changes the statistics text, since the request and byte counts grow.
        assertNotEquals(before, sc.getStatistics().toString());
        Object[] v = sc.getPerf(new int[] {1, 2});
        assertEquals(3, v.length);
        assertNotNull(v[0]);
    }

    @Test
    void explainOnlyOnServersThatOfferIt() throws Exception {
        // A connection opened while selnerio.type is 86 accepts setExplain, unlike c opened
        // without it (-22099 below); finally clears the property so other tests are unaffected.
        System.setProperty("selnerio.type", "86");
        try (java.sql.Connection x = DriverManager.getConnection(StandIn.url("CONDB"))) {
            ((Connection) x).setExplain(Connection.EXPLAIN_XML);
            com.selnerio.jdbc.Statement q = (com.selnerio.jdbc.Statement) x.createStatement();
            q.executeQuery("select * from t where id = 1");
            assertFalse(q.getExplainText().isEmpty());
            ((Connection) x).setExplain(Connection.EXPLAIN_NONE);
            q.executeQuery("select * from t");
            // With explain off again, asking for the explain text gives -22102.
            assertEquals(-22102, assertThrows(SQLException.class, q::getExplainText).getErrorCode());
        } finally {
            System.clearProperty("selnerio.type");
        }
        assertEquals(-22099, assertThrows(SQLException.class,
                () -> ((Connection) c).setExplain(Connection.EXPLAIN_XML)).getErrorCode());
        assertEquals(-22099, assertThrows(SQLException.class,
                () -> ((com.selnerio.jdbc.Statement) s).getExplainText()).getErrorCode());
    }

    @Test
    void refusalsAndStruct() throws Exception {
        // Savepoints and generated keys are refused with -22000.
        assertEquals(-22000, assertThrows(SQLException.class, c::setSavepoint).getErrorCode());
        assertEquals(-22000, assertThrows(SQLException.class,
                () -> c.prepareStatement("select * from t", Statement.RETURN_GENERATED_KEYS)).getErrorCode());
        java.sql.Struct st = c.createStruct("POINT", new Object[] {1, 2});
        // The struct keeps the type name and attributes exactly as passed to createStruct.
        assertEquals("POINT", st.getSQLTypeName());
        assertArrayEquals(new Object[] {1, 2}, st.getAttributes());
        assertNotNull(st.toString());
    }

    @Test
    void jdbc4Members() throws Exception {
        assertTrue(c.isValid(1));
        assertTrue(c.isWrapperFor(Connection.class));
        assertSame(c, c.unwrap(Connection.class));
        c.setClientInfo("ApplicationName", "app");
        assertEquals("app", c.getClientInfo("ApplicationName"));
        c.setSchema("PUBLIC");
        assertThrows(SQLException.class, c::createBlob);
    }
}
