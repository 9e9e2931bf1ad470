// Stand-in for the Selnerio SQL server (not the real product).
package com.selnerio.standin;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The state of one client connection: its HSQLDB connection, the error/warning records that
 * request 120 hands out, and the counters that request 71 reports.
 */
final class Session {
    java.sql.Connection db;
    int sessionId;
    String database = "", user, program;
    // Set by the reader thread when an abort packet (-184) arrives for the running request.
    volatile boolean abort;
    Statements statements;
    Lobs lobs;
    volatile long bytesIn;
    long requests, bytesOut, executes;
    // {code, SQLSTATE, message}; code < 0 error, code > 1 warning.
    final List<Object[]> records = new ArrayList<>();
    // Set when a reply carries its error code itself (a failing batch statement): the status stays 0.
    boolean errorInReply;

    void addError(int code, String sqlState, String msg) {
        records.add(new Object[] {code, sqlState == null ? "HY000" : sqlState, msg == null ? "" : msg});
    }

    void addError(SQLException e) {
        for (; e != null; e = e.getNextException())
            addError(e.getErrorCode() < 0 ? e.getErrorCode() : -1, e.getSQLState(), e.getMessage());
    }

    // The first error's code, else the first warning's, else 0.
    int status() {
        int w = 0;
        for (Object[] r : records) {
            int c = (Integer) r[0];
            if (c < 0)
                return c;
            if (w == 0)
                w = c;
        }
        return w;
    }

    void close() {
        statements = null;
        lobs = null;
        if (db != null)
            try {
                db.close();
            } catch (SQLException e) {
            }
        db = null;
    }
}
