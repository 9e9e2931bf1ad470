/*
 * Checks plain statements on a table t created fresh for each test: update counts, queries,
 * execute with its result getters, server errors, batches, limits, cancellation, positioned
 * changes through a named cursor and result-set closing. Most tests share statement s, so each
 * execution on s closes the result set it returned before. fill supplies numbered rows where a
 * test needs data.
 */
package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.BatchUpdateException;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Statements through DriverManager against the stand-in server. */
class StatementTest {
    java.sql.Connection c;
    Statement s;

    @BeforeEach
    void open() throws Exception {
        c = DriverManager.getConnection(StandIn.url("STMDB"));
        s = c.createStatement();
        s.executeUpdate("create table t (id int primary key, name varchar(20))");
    }

    @AfterEach
    void close() throws Exception {
        c.createStatement().executeUpdate("drop table t");
        c.close();
    }

    void fill(int n) throws SQLException {
        // Inserts ids 1 to n named n1, n2 and so on. id is the primary key, so those ids must not
        // exist yet.
        for (int i = 1; i <= n; i++) s.executeUpdate("insert into t values (" + i + ", 'n" + i + "')");
    }

    @Test
    void updateQueryAndExecute() throws Exception {
        assertEquals(1, s.executeUpdate("insert into t values (1, 'a')"));
        assertEquals(1, s.executeUpdate("insert into t values (2, 'b')"));
        // Both rows match the unfiltered update, so the count is 2.
        assertEquals(2, s.executeUpdate("update t set name = 'c'"));
        ResultSet rs = s.executeQuery("select id, name from t order by id");
        assertEquals(ResultSet.TYPE_FORWARD_ONLY, rs.getType());
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertEquals("c", rs.getString("name"));
        assertTrue(rs.next());
        assertFalse(rs.next());
        assertTrue(s.execute("select * from t"));
        assertNotNull(s.getResultSet());
        // While the current result is a result set, getUpdateCount returns 0 here.
        assertEquals(0, s.getUpdateCount());
        assertFalse(s.getMoreResults());
        assertFalse(s.execute("delete from t where id = 1"));
        assertEquals(1, s.getUpdateCount());
    }

    @Test
    void serverErrorsCarryMessageStateAndCode() throws Exception {
        SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("select * from nosuch"));
        assertEquals("42501", e.getSQLState());
        // The message names the missing table and is upper-cased so letter case does not matter.
        assertTrue(e.getMessage().toUpperCase().contains("NOSUCH"), e.getMessage());
        assertTrue(e.getErrorCode() < 0);
        // A parameter marker in a plain statement fails with this error code.
        e = assertThrows(SQLException.class, () -> s.executeQuery("select * from t where id = ?"));
        assertEquals(-22002, e.getErrorCode());
        fill(1);
        e = assertThrows(SQLException.class, () -> s.executeUpdate("insert into t values (1, 'dup')"));
        assertEquals("23505", e.getSQLState());
    }

    @Test
    void batches() throws Exception {
        s.addBatch("insert into t values (1, 'a')");
        s.addBatch("insert into t values (2, 'b')");
        s.addBatch("update t set name = 'x'");
        assertArrayEquals(new int[] {1, 1, 2}, s.executeBatch());
        // Executing empties the batch, so a second call returns no counts.
        assertArrayEquals(new int[0], s.executeBatch());
        s.addBatch("insert into t values (3, 'c')");
        s.addBatch("insert into t values (1, 'dup')");
        s.addBatch("insert into t values (4, 'd')");
        // Id 3 inserts and the duplicate 1 stops the batch; the counts hold one entry, for id 3
        // only.
        BatchUpdateException e = assertThrows(BatchUpdateException.class, s::executeBatch);
        assertArrayEquals(new int[] {1}, e.getUpdateCounts());
        s.addBatch("select * from t");
        assertEquals(-22002, assertThrows(SQLException.class, s::executeBatch).getErrorCode());
        s.addBatch("insert into t values (9, 'z')");
        // clearBatch drops the queued insert, so nothing runs.
        s.clearBatch();
        assertArrayEquals(new int[0], s.executeBatch());
    }

    @Test
    void limitsAndTheirErrors() throws Exception {
        fill(30);
        // Max rows 5 cuts 30 rows to 5; setting 0 then removes the limit.
        s.setMaxRows(5);
        ResultSet rs = s.executeQuery("select * from t");
        int n = 0;
        while (rs.next()) n++;
        assertEquals(5, n);
        s.setMaxRows(0);
        // With fetch size 7, the 30 ordered rows span several fetches, and every id still arrives
        // in order.
        s.setFetchSize(7);
        rs = s.executeQuery("select * from t order by id");
        n = 0;
        while (rs.next()) assertEquals(++n, rs.getInt(1));
        assertEquals(30, n);
        s.setMaxFieldSize(3);
        assertEquals(3, s.getMaxFieldSize());
        // Each negative setting is rejected with its own error code.
        assertEquals(-22032, assertThrows(SQLException.class, () -> s.setMaxFieldSize(-1)).getErrorCode());
        assertEquals(-22033, assertThrows(SQLException.class, () -> s.setMaxRows(-1)).getErrorCode());
        assertEquals(-22034, assertThrows(SQLException.class, () -> s.setQueryTimeout(-1)).getErrorCode());
        assertEquals(-22085, assertThrows(SQLException.class, () -> s.setFetchSize(-1)).getErrorCode());
    }

    @Test
    void cancelAbortsALongStatementAndTheConnectionStaysUsable() throws Exception {
        // 30000000 iterations keep the call running past the 300 ms delay before cancel.
        s.executeUpdate("create procedure spin() begin atomic declare i int default 0;"
                + " while i < 30000000 do set i = i + 1; end while; end");
        Statement run = c.createStatement();
        // The helper thread cancels run while execute blocks on this thread.
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(300);
                run.cancel();
            } catch (Exception ignore) {
            }
        });
        t.start();
        // The cancelled call fails with -184; join waits for the helper before the statement is
        // reused.
        assertEquals(-184, assertThrows(SQLException.class, () -> run.execute("call spin()")).getErrorCode());
        t.join();
        // A one-second query timeout stops the same call with the same error code.
        run.setQueryTimeout(1);
        assertEquals(-184, assertThrows(SQLException.class, () -> run.execute("call spin()")).getErrorCode());
        // The connection still works after both aborts; t is empty, so 0 rows are deleted.
        assertEquals(0, s.executeUpdate("delete from t"));
        s.executeUpdate("drop procedure spin");
    }

    @Test
    void closedStatementAndGeneratedKeys() throws Exception {
        s.executeUpdate("insert into t values (1, 'a')");
        // getSqlText on the driver's Statement returns the last SQL executed.
        assertEquals("insert into t values (1, 'a')", ((com.selnerio.jdbc.Statement) s).getSqlText());
        // Without a key request, getGeneratedKeys returns an empty set.
        ResultSet keys = s.getGeneratedKeys();
        assertFalse(keys.next());
        Statement other = c.createStatement();
        other.close();
        assertTrue(other.isClosed());
        SQLException e = assertThrows(SQLException.class, () -> other.executeQuery("select * from t"));
        assertEquals(-22088, e.getErrorCode());
        // Asking for generated keys on executeUpdate fails with this error code.
        assertEquals(-22000, assertThrows(SQLException.class,
                () -> s.executeUpdate("insert into t values (2, 'b')", Statement.RETURN_GENERATED_KEYS)).getErrorCode());
    }

    @Test
    void positionedUpdateAndDelete() throws Exception {
        fill(3);
        Statement q = c.createStatement();
        // The cursor name lets other statements target this set's current row with WHERE CURRENT
        // OF.
        q.setCursorName("c1");
        ResultSet rs = q.executeQuery("select id, name from t order by id");
        assertTrue(rs.next());
        assertTrue(rs.next());
        // After two next calls the cursor is on row 2, so row 2 gets 'upd'; the next move puts it
        // on row 3, which is deleted.
        assertEquals(1, s.executeUpdate("update t set name = 'upd' where current of c1"));
        assertTrue(rs.next());
        assertEquals(1, s.executeUpdate("delete from t where current of c1"));
        // Row 1 is untouched, row 2 is updated and row 3 is gone.
        ResultSet check = c.createStatement().executeQuery("select id, name from t order by id");
        assertTrue(check.next());
        assertEquals("n1", check.getString(2));
        assertTrue(check.next());
        assertEquals("upd", check.getString(2));
        assertFalse(check.next());
        // An unknown cursor name fails with this error code.
        assertEquals(-22050, assertThrows(SQLException.class,
                () -> s.executeUpdate("delete from t where current of nosuch")).getErrorCode());
    }

    @Test
    void resultSetClosedByNextExecutionAndClose() throws Exception {
        fill(2);
        ResultSet rs = s.executeQuery("select * from t");
        // Executing again on s closes the earlier set.
        s.executeQuery("select * from t");
        assertTrue(rs.isClosed());
        ResultSet rs2 = s.executeQuery("select * from t");
        rs2.close();
        assertTrue(rs2.isClosed());
        assertThrows(SQLException.class, rs2::next);
        ResultSet rs3 = s.executeQuery("select * from t");
        // Closing the statement closes its open result set.
        s.close();
        assertTrue(rs3.isClosed());
    }
}
