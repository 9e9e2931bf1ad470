/*
 * Stand-in for the Selnerio SQL server (not the real product).
 *
 * The SQL statements of one session (Session.statements): each statement id keeps its text, its
 * HSQLDB PreparedStatement and, for a query, the open HSQLDB result (scroll-insensitive, so rows
 * are fetched by number). wN = big-endian word N of the packet (byte 4N); w2 = status (0 ok).
 *
 * 126 execute / prepare. Request: w4 statement id (0: a new one is given), w11 text length in
 *   chars, w13 flags (low 3 bits 2 = prepare only, else execute; +128 escape processing),
 *   w14 -4 holdable (other cursors close when a transaction ends, 47), w16 1 = scrollable, w17 max rows (-1 none), w19 2 = batch (the texts joined with ';'), text
 *   NCHAR from byte 84. Reply (m k = word k + 5, "0-based slot" z = word z + 6):
 *   w4 statement id, w5 last sequence value (0); m1 = (reply length - 24) / 4, m2 = 3;
 *   m4 N results (a batch: one per statement that ran), m5 first descriptor slot (0-based), m6 stride 16,
 *   m7 name area slot (0-based; names NCHAR from byte 24 + 4 * m7), m8 update area slot (0-based),
 *   m9 its size 3 + 2N. Update area U (1-based m8 + 1): U+0 error code (a failing batch statement;
 *   the error record stays for 120 and w2 is 0), U+1 = U+2 = 0, count of result i at U+3+2i.
 *   Descriptor D (1-based): D+0 command type, D+1 column count C, D+2 rowLength (bytes per row,
 *   multiple of 4), D+3 paramLength, D+4 parameter count P, D+5 first column entry slot, D+6 first
 *   parameter entry slot (0-based), D+7 1 = result set, D+8/9 cursor name of WHERE CURRENT OF
 *   (name area byte offset / chars, -1 none), D+10/11 ENTER ident, D+12/13 ENTER password,
 *   D+14/15 explain text (-1 none; HSQLDB's plan when request w5 bit 0 asks and selnerio.type is an
 *   Experience server, 86-88). Entry at 0-based slot r (11 slots, driver reads r+1+k): k0 type code
 *   (ValueCodec), k1, k2, k3/k4 column label (offset / chars), k5 table id (0 none; see 97), k6
 *   column number, k7 domain 0, k8 flags (200 signed), k9 byte offset of the value in the row or
 *   parameter row, k10 nullable. Command types: 1 query, 2 INSERT, 3 UPDATE, 4 DELETE, 5 MERGE/
 *   CALL without result, 6/7 positioned UPDATE/DELETE, 8 DDL and other, 9 COMMIT, 10 ROLLBACK,
 *   11 START TRANSACTION, 42/43 ENTER (43 when auto-commit is on), 47/48 SET AUTOCOMMIT OFF/ON.
 *   Executed here: queries (cursor opened), DML, DDL without parameters and not prepare-only;
 *   9-11, 42-48 are only described (the driver sends its own request); 6/7 wait for 73.
 *   A reply longer than the client's buffer (w8 words after byte 24) gives -19053, w8 = needed.
 * 96 fetch by row number: w2 statement id, w10 reply capacity in words after byte 32, row number
 *   at byte 44 as a decimal-coded number of 10 digits (negative counts from the end). Reply: w6 row
 *   count (a forward-only cursor: -1 until a block reaches the last row), w8 = 3 + words of row data, rows from byte 44, rowLength bytes each. The session
 *   remembers the cursor and the first row sent (a positioned statement works on it).
 * 73 positioned statement: w4 statement id (6/7), parameter row at byte 40. WHERE CURRENT OF
 *   becomes a match on the columns (not LOBs) of the remembered cursor row that belong to the
 *   target table. Reply w6 = count, w5 = 0.
 * 72 execute prepared: w2 statement id, parameter row at byte 40. Reply w6 = count (query: 0, the
 *   cursor is opened). A CALL (HSQLDB CallableStatement) answers the whole parameter row: the OUT
 *   and INOUT values written over their slots (OUT parameters are not read from the request).
 *   93 batch: w4 statement id, w5 n rows of paramLength bytes from byte 40; reply w6 = n, count
 *   i at byte 40 + 8i; a failing row: w6 = rows done, their counts, and the error.
 * 60 release statement id (w4); 119 close the cursor of statement w4.
 * "INFORMATION_SCHEMA"."EXT_ONEROW" (the server's one-row table) reads as an inline one-row table.
 * 97 names: w4 = last request slot L (slot s = word s + 3), entries from word 7: 147464, table id,
 *   column number [69642, domain id]. Reply per table entry 4 slots (1 more with a domain): byte end
 *   offsets of table, schema and catalog name (4th and domain -1) in the name area at slot w5 + 1,
 *   NCHAR from byte 16 + 4 * w5.
 */
package com.selnerio.standin;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Statements {
    private static final Pattern CURRENT = Pattern.compile("(?is)\\bWHERE\\s+CURRENT\\s+OF\\s+\"?([\\w$]+)\"?\\s*$");
    private static final Pattern TARGET = Pattern.compile("(?is)^\\s*(?:UPDATE|DELETE\\s+FROM)\\s+([\\w$.\"]+)");
    private static final Pattern ENTER = Pattern.compile("(?is)^\\s*ENTER\\s+('([^']*)'|\\?)\\s+USING\\s+('([^']*)'|\\?)\\s*$");
    private static final Pattern AUTO = Pattern.compile("(?is)^\\s*SET\\s+AUTOCOMMIT\\s+(ON|TRUE|OFF|FALSE)\\s*$");

    /** A column or parameter as described to the driver. */
    private static final class Col {
        int[] d;        // code, k1, k2
        int off, tid, flags, nullable, mode;
        String name;
    }

    /** One statement: its text, HSQLDB statement, open cursor and description. */
    private static final class Stmt {
        String sql, cursor, programIdent, programPassword;
        int type, rowLength, paramLength, count;
        java.sql.PreparedStatement ps;
        java.sql.ResultSet rs;
        Col[] cols = new Col[0], pars = new Col[0];
        java.sql.ResultSetMetaData md;
        boolean scrollable, holdable;
        String explain;
    }

    private final Map<Integer, Stmt> open = new HashMap<>();
    private final List<String[]> tables = new ArrayList<>();
    private int nextId, lastCursorId, lastRow;

    boolean handle(int opcode, Packet p, Session s) throws java.io.IOException, SQLException {
        switch (opcode) {
        case 126:
            execute(p, s);
            break;
        case 96:
            fetch(p, s);
            break;
        case 73:
            positioned(p, s);
            break;
        case 72:
            prepared(p, s);
            break;
        case 93:
            batch(p, s);
            break;
        case 60:
            release(p.getWord(4));
            break;
        case 119:
            closeCursor(open.get(p.getWord(4)));
            break;
        case 97:
            names(p);
            break;
        default:
            return false;
        }
        p.setWord(2, 0);
        return true;
    }

    private static void closeCursor(Stmt st) throws SQLException {
        if (st != null && st.rs != null) {
            st.rs.close();
            st.rs = null;
        }
    }

    /** The end of a transaction (47) closes the cursors not opened holdable. */
    void endTransaction() throws SQLException {
        for (Stmt st : open.values())
            if (!st.holdable)
                closeCursor(st);
    }

    private void release(int id) throws SQLException {
        Stmt st = open.remove(id);
        if (st != null && st.ps != null)
            st.ps.close();
    }

    private void execute(Packet p, Session s) throws SQLException {
        int id = p.getWord(4), flags = p.getWord(13), maxRows = p.getWord(17), cap = p.getWord(8);
        boolean prepare = (flags & 7) == 2, batch = p.getWord(19) == 2;
        String sql = p.readNchar(84, p.getWord(11));
        if ((flags & 128) != 0)
            sql = s.db.nativeSQL(sql);
        else if (sql.replaceAll("'[^']*'", "").indexOf('{') >= 0)
            // Without escape scanning a JDBC escape is not SQL (HSQLDB's prepare would translate it).
            throw new SQLException("unexpected token: {", "42581", -5581);
        // The server's one-row system table (Statement.getGeneratedKeys) is an inline table here.
        sql = sql.replace("\"INFORMATION_SCHEMA\".\"EXT_ONEROW\"", "(VALUES (0)) AS EXT_ONEROW(X)");
        if (id == 0)
            id = ++nextId;
        else
            release(id);
        List<Stmt> results = new ArrayList<>();
        int error = 0;
        if (batch) {
            for (String part : split(sql)) {
                Stmt st = describe(s, part, maxRows, p.getWord(14) == -4);
                try {
                    if (st.type != 1)
                        run(s, st);
                    results.add(st);
                } catch (SQLException e) {
                    s.addError(e);
                    s.errorInReply = true;
                    error = e.getErrorCode() < 0 ? e.getErrorCode() : -1;
                    break;
                } finally {
                    if (st.ps != null)
                        st.ps.close();
                }
            }
        } else {
            Stmt st = describe(s, sql, maxRows, p.getWord(14) == -4);
            st.scrollable = p.getWord(16) == 1;
            int type = Integer.getInteger("selnerio.type", 80);
            if ((p.getWord(5) & 1) != 0 && type >= 86 && type <= 88)
                st.explain = explain(s, sql);
            results.add(st);
            open.put(id, st);
            if (!prepare && st.pars.length == 0)
                run(s, st);
        }
        reply(p, results, error, cap);
        p.setWord(4, id);
        p.setWord(5, 0);
    }

    /** Texts joined with ';' outside quotes. */
    private static List<String> split(String sql) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        char q = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (q != 0) {
                if (c == q)
                    q = 0;
            } else if (c == '\'' || c == '"')
                q = c;
            else if (c == ';') {
                parts.add(sql.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(sql.substring(start));
        return parts;
    }

    private Stmt describe(Session s, String sql, int maxRows, boolean holdable) throws SQLException {
        Stmt st = new Stmt();
        st.sql = sql;
        st.holdable = holdable;
        String u = sql.trim().replaceFirst("^\\(+", "").toUpperCase();
        String w = u.split("[\\s(]", 2)[0];
        Matcher m;
        if ((m = ENTER.matcher(sql)).matches()) {
            st.type = s.db.getAutoCommit() ? 43 : 42;
            st.programIdent = m.group(2);
            st.programPassword = m.group(4);
            int n = (m.group(2) == null ? 1 : 0) + (m.group(4) == null ? 1 : 0);
            st.pars = new Col[n];
            for (int i = 0; i < n; i++)
                st.pars[i] = col(new int[] {2, 128, 0}, "", 0, 1);
        } else if ((m = AUTO.matcher(sql)).matches())
            st.type = u.endsWith("OFF") || u.endsWith("FALSE") ? 47 : 48;
        else if (w.equals("COMMIT"))
            st.type = 9;
        else if (w.equals("ROLLBACK") && !u.contains("SAVEPOINT"))
            st.type = 10;
        else if (u.matches("START\\s+TRANSACTION.*"))
            st.type = 11;
        if (st.type != 0) {
            layout(st);
            return st;
        }
        m = CURRENT.matcher(sql);
        String text = sql;
        if (m.find()) {
            st.cursor = m.group(1).toUpperCase();
            st.type = w.equals("UPDATE") ? 6 : 7;
            text = sql.substring(0, m.start()) + "WHERE FALSE";
        }
        st.ps = w.equals("CALL") ? s.db.prepareCall(text, java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                java.sql.ResultSet.CONCUR_READ_ONLY)
            : s.db.prepareStatement(text, java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                java.sql.ResultSet.CONCUR_READ_ONLY, holdable ? java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT
                    : java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT);
        if (maxRows > 0)
            st.ps.setMaxRows(maxRows);
        st.md = st.ps.getMetaData();
        if (st.type == 0)
            st.type = st.md != null && st.md.getColumnCount() > 0 ? 1 : w.equals("INSERT") ? 2
                : w.equals("UPDATE") ? 3 : w.equals("DELETE") ? 4 : w.equals("MERGE") || w.equals("CALL") ? 5 : 8;
        if (st.type == 1) {
            st.cols = new Col[st.md.getColumnCount()];
            for (int i = 1; i <= st.cols.length; i++) {
                Col c = col(national(s, ValueCodec.describe(st.md.getColumnType(i), st.md.getColumnTypeName(i),
                        st.md.getPrecision(i), st.md.getScale(i))), st.md.getColumnLabel(i),
                        st.md.isSigned(i) ? 200 : 0, st.md.isNullable(i) == java.sql.ResultSetMetaData.columnNoNulls ? 0 : 1);
                c.tid = table(st.md.getCatalogName(i), st.md.getSchemaName(i), st.md.getTableName(i));
                st.cols[i - 1] = c;
            }
        }
        java.sql.ParameterMetaData pm = st.ps.getParameterMetaData();
        st.pars = new Col[pm.getParameterCount()];
        for (int i = 1; i <= st.pars.length; i++) {
            st.pars[i - 1] = col(national(s, ValueCodec.describe(pm.getParameterType(i), pm.getParameterTypeName(i),
                    pm.getPrecision(i), pm.getScale(i))), "", pm.isSigned(i) ? 200 : 0, 1);
            st.pars[i - 1].mode = pm.getParameterMode(i);
            if (st.ps instanceof java.sql.CallableStatement && st.pars[i - 1].mode > java.sql.ParameterMetaData.parameterModeIn)
                ((java.sql.CallableStatement) st.ps).registerOutParameter(i, pm.getParameterType(i));
        }
        layout(st);
        return st;
    }

    /**
     * HSQLDB's text is Unicode, so CHAR, VARCHAR and CLOB are described as the 3-byte national types,
     * unless the database is set to single-byte Latin-1 text (-Dselnerio.latin1.DB=true).
     */
    private static int[] national(Session s, int[] d) {
        if ((d[0] == 1 || d[0] == 2 || d[0] == 41) && !Boolean.getBoolean("selnerio.latin1." + s.database))
            d[0] = d[0] == 41 ? 42 : d[0] + 2;
        return d;
    }

    private static Col col(int[] d, String name, int flags, int nullable) {
        Col c = new Col();
        if ((d[0] <= 4 || d[0] == 34 || d[0] == 35) && (d[1] <= 0 || d[1] > 32000))
            d[1] = 32000;
        c.d = d;
        c.name = name;
        c.flags = flags;
        c.nullable = nullable;
        return c;
    }

    /** Value offsets: columns back to back in a row rounded up to 4 bytes, the same for parameters. */
    private static void layout(Stmt st) {
        for (Col c : st.cols) {
            c.off = st.rowLength;
            st.rowLength += ValueCodec.size(c.d[0], c.d[1], c.d[2]);
        }
        st.rowLength = st.rowLength + 3 & ~3;
        for (Col c : st.pars) {
            c.off = st.paramLength;
            st.paramLength += ValueCodec.size(c.d[0], c.d[1], c.d[2]);
        }
    }

    private int table(String catalog, String schema, String table) {
        if (table == null || table.isEmpty())
            return 0;
        for (int i = 0; i < tables.size(); i++)
            if (tables.get(i)[2].equals(table) && String.valueOf(tables.get(i)[1]).equals(String.valueOf(schema)))
                return i + 1;
        tables.add(new String[] {catalog, schema, table});
        return tables.size();
    }

    /** Executes a statement whose parameters are set: opens the cursor of a query, else counts. */
    private static void run(Session s, Stmt st) throws SQLException {
        if (st.type >= 6 && st.type != 8)
            return;
        if (st.type == 1) {
            if (st.rs != null)
                st.rs.close();
            st.rs = st.ps.executeQuery();
            st.count = 0;
        } else
            st.count = Math.max(0, st.ps.executeUpdate());
    }

    private void reply(Packet p, List<Stmt> results, int error, int cap) throws SQLException {
        int n = results.size(), d0 = 9, entries = d0 + 16 * n;
        int slots = entries;
        for (Stmt st : results)
            slots += 11 * (st.cols.length + st.pars.length);
        int update = slots;
        slots += 3 + 2 * n;
        StringBuilder names = new StringBuilder();
        int[] w = new int[slots];
        w[3] = n;
        w[4] = d0;
        w[5] = 16;
        w[6] = slots;
        w[7] = update;
        w[8] = 3 + 2 * n;
        w[update] = error;
        for (int i = 0; i < n; i++) {
            Stmt st = results.get(i);
            int d = d0 + 16 * i;
            w[d] = st.type;
            w[d + 1] = st.cols.length;
            w[d + 2] = st.rowLength;
            w[d + 3] = st.paramLength;
            w[d + 4] = st.pars.length;
            w[d + 5] = entries;
            w[d + 6] = entries + 11 * st.cols.length;
            w[d + 7] = st.type == 1 ? 1 : 0;
            text(w, d + 8, names, st.cursor);
            text(w, d + 10, names, st.programIdent);
            text(w, d + 12, names, st.programPassword);
            text(w, d + 14, names, st.explain);
            for (Col c : st.cols)
                entries = entry(w, entries, names, c);
            for (Col c : st.pars)
                entries = entry(w, entries, names, c);
            w[update + 3 + 2 * i] = st.count;
        }
        int length = 24 + 4 * slots + (3 * names.length() + 3 & ~3);
        if (cap > 0 && length > 24 + 4 * cap) {
            p.setWord(8, (length - 24) / 4);
            throw new SQLException("Reply does not fit the client buffer", "HY000", -19053);
        }
        p.ensure(length);
        w[0] = (length - 24) / 4;
        w[1] = 3;
        w[2] = p.getWord(8);
        for (int i = 0; i < slots; i++)
            p.setWord(i + 6, w[i]);
        p.writeNchar(24 + 4 * slots, names.toString());
        p.length = length;
    }

    /** HSQLDB's plan of sql, one line per row; null where HSQLDB has none (DDL). */
    private static String explain(Session s, String sql) {
        StringBuilder plan = new StringBuilder();
        try (java.sql.Statement q = s.db.createStatement();
             java.sql.ResultSet r = q.executeQuery("EXPLAIN PLAN FOR " + sql)) {
            while (r.next())
                plan.append(r.getString(1)).append('\n');
        } catch (SQLException e) {
            return null;
        }
        return plan.toString();
    }

    private static void text(int[] w, int at, StringBuilder names, String s) {
        w[at] = 3 * names.length();
        w[at + 1] = s == null ? -1 : s.length();
        if (s != null)
            names.append(s);
    }

    private static int entry(int[] w, int r, StringBuilder names, Col c) {
        w[r] = c.d[0];
        w[r + 1] = c.d[1];
        w[r + 2] = c.d[2];
        text(w, r + 3, names, c.name);
        w[r + 5] = c.tid;
        w[r + 6] = c.tid == 0 ? 0 : 1;
        w[r + 8] = c.flags;
        w[r + 9] = c.off;
        w[r + 10] = c.nullable;
        return r + 11;
    }

    private Stmt cursor(int id) throws SQLException {
        Stmt st = open.get(id);
        if (st == null || st.type == 1 && st.rs == null)
            throw new SQLException("Cursor of statement " + id + " is not open", "24000", -2001);
        return st;
    }

    private void fetch(Packet p, Session s) throws SQLException {
        int id = p.getWord(2);
        Stmt st = cursor(id);
        java.sql.ResultSet rs = st.rs;
        long row = ValueCodec.getDecimal(p.data, 44, 10).longValue();
        int total = rs.last() ? rs.getRow() : 0;
        int start = (int) (row >= 0 ? row : total + row + 1);
        int n = Math.max(0, Math.min(total - Math.max(start, 1) + 1, 4 * (p.getWord(10) - 3) / st.rowLength));
        int bytes = n * st.rowLength;
        p.ensure(44 + bytes);
        java.util.Arrays.fill(p.data, 44, 44 + bytes, (byte) 0);
        for (int i = 0; i < n; i++) {
            rs.absolute(Math.max(start, 1) + i);
            for (int j = 0; j < st.cols.length; j++) {
                Col c = st.cols[j];
                Object v = c.d[0] == 13 ? rs.getString(j + 1) : rs.getObject(j + 1);
                ValueCodec.put(s, p.data, 44 + i * st.rowLength + c.off, c.d[0], c.d[1], c.d[2], v);
            }
        }
        if (n > 0) {
            lastCursorId = id;
            lastRow = Math.max(start, 1);
        }
        // A forward-only cursor tells its row count only once a block reaches the end.
        p.setWord(6, st.scrollable || start + n > total ? total : -1);
        p.setWord(8, 3 + bytes / 4);
        p.length = 44 + bytes;
    }

    /** Sets the parameters of st from the parameter row at off; returns the next parameter index. */
    private static int params(Session s, Stmt st, byte[] b, int off) throws SQLException {
        for (int i = 0; i < st.pars.length; i++) {
            Col c = st.pars[i];
            if (c.mode == java.sql.ParameterMetaData.parameterModeOut)
                continue;
            Object v = ValueCodec.get(s, b, off + c.off, c.d[0], c.d[1], c.d[2]);
            if (v == null)
                st.ps.setNull(i + 1, Types.NULL);
            else
                st.ps.setObject(i + 1, v);
        }
        return st.pars.length + 1;
    }

    private void positioned(Packet p, Session s) throws SQLException {
        Stmt st = open.get(p.getWord(4)), cur = open.get(lastCursorId);
        if (st == null || st.cursor == null || cur == null || cur.rs == null)
            throw new SQLException("Cursor not positioned", "24000", -2001);
        Matcher t = TARGET.matcher(st.sql), m = CURRENT.matcher(st.sql);
        t.find();
        m.find();
        String table = t.group(1).replace("\"", "");
        table = table.substring(table.lastIndexOf('.') + 1);
        StringBuilder sql = new StringBuilder(st.sql.substring(0, m.start())).append("WHERE TRUE");
        List<Object> values = new ArrayList<>();
        cur.rs.absolute(lastRow);
        for (int i = 1; i <= cur.cols.length; i++)
            if (table.equalsIgnoreCase(cur.md.getTableName(i)) && cur.cols[i - 1].d[0] < 40) {
                // "IS NOT DISTINCT FROM ?" leaves the parameter untyped for HSQLDB; LOBs do not compare.
                Object v = cur.rs.getObject(i);
                sql.append(" AND \"").append(cur.md.getColumnName(i)).append(v == null ? "\" IS NULL" : "\" = ?");
                if (v != null)
                    values.add(v);
            }
        java.sql.PreparedStatement ps = st.ps;
        try {
            st.ps = s.db.prepareStatement(sql.toString());
            int k = params(s, st, p.data, 40);
            for (Object v : values)
                st.ps.setObject(k++, v);
            p.setWord(6, st.ps.executeUpdate());
        } finally {
            st.ps.close();
            st.ps = ps;
        }
        p.setWord(5, 0);
    }

    private void prepared(Packet p, Session s) throws SQLException {
        Stmt st = open.get(p.getWord(2));
        if (st == null)
            throw new SQLException("Unknown statement " + p.getWord(2), "HY000", -2002);
        if (st.ps != null)
            params(s, st, p.data, 40);
        run(s, st);
        p.setWord(6, st.count);
        p.length = 28;
        if (st.ps instanceof java.sql.CallableStatement) {
            java.sql.CallableStatement cs = (java.sql.CallableStatement) st.ps;
            p.ensure(p.length = 40 + st.paramLength);
            for (int i = 0; i < st.pars.length; i++) {
                Col c = st.pars[i];
                if (c.mode > java.sql.ParameterMetaData.parameterModeIn) // INOUT 2, OUT 4
                    ValueCodec.put(s, p.data, 40 + c.off, c.d[0], c.d[1], c.d[2],
                            c.d[0] == 13 ? cs.getString(i + 1) : cs.getObject(i + 1));
            }
        }
    }

    private void batch(Packet p, Session s) throws SQLException {
        Stmt st = open.get(p.getWord(4));
        if (st == null)
            throw new SQLException("Unknown statement " + p.getWord(4), "HY000", -2002);
        int n = p.getWord(5);
        for (int i = 0; i < n; i++) {
            params(s, st, p.data, 40 + i * st.paramLength);
            st.ps.addBatch();
        }
        int[] counts = {};
        try {
            counts = st.ps.executeBatch();
        } catch (java.sql.BatchUpdateException e) {
            counts = e.getUpdateCounts();
            throw e;
        } finally {
            p.ensure(40 + 8 * counts.length);
            for (int i = 0; i < counts.length; i++)
                p.setWord(10 + 2 * i, Math.max(0, counts[i]));
            p.setWord(6, counts.length);
            p.length = Math.max(p.length, 40 + 8 * counts.length);
        }
    }

    private void names(Packet p) {
        int end = p.getWord(4) + 3, out = 7;
        StringBuilder names = new StringBuilder();
        List<Integer> ends = new ArrayList<>();
        for (int w = 7; w <= end; ) {
            int tag = p.getWord(w);
            if (tag == 147464) {
                int tid = p.getWord(w + 1);
                String[] t = tid > 0 && tid <= tables.size() ? tables.get(tid - 1) : new String[3];
                for (int k = 2; k >= 0; k--) {
                    if (t[k] != null)
                        names.append(t[k]);
                    ends.add(t[k] == null ? -1 : 3 * names.length());
                }
                ends.add(-1);
                w += 3;
            } else {
                ends.add(-1);
                w += 2;
            }
        }
        int area = out - 3 + ends.size() - 1;
        for (int e : ends)
            p.setWord(out++, e);
        p.setWord(5, area);
        p.ensure(p.length = 16 + 4 * area + 3 * names.length() + 3 & ~3);
        p.writeNchar(16 + 4 * area, names.toString());
    }
}
