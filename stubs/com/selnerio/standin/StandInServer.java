// Stand-in for the Selnerio SQL server (not the real product).
package com.selnerio.standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in server: accepts driver connections on loopback, one thread per connection (plus a reader
 * thread that queues requests and acts on abort packets at once), and runs the SQL through embedded
 * HSQLDB, one in-memory database per database name (jdbc:hsqldb:mem:NAME), one HSQLDB connection per
 * session. Usage: StandInServer [port (1360)] [key=value ...] (each sets system property selnerio.key).
 *
 * Configuration (system properties, read at each use): selnerio.users (USER:password,...; default
 * SYSADM:SYSADM), selnerio.programs (IDENT:password,... for ENTER), selnerio.versionLow/versionHigh
 * (25/65), selnerio.type (server type, 80 Engine), selnerio.release (major.minor.patch.build, 11.2.0.0),
 * selnerio.redirect.DB = NEWDB[,host[,port]], selnerio.loginError.DB = code (answered to the first
 * login attempt; with a trailing '*' to every attempt), selnerio.latin1.DB = true (character columns
 * of that database are the single-byte Latin-1 types; otherwise the 3-byte national types). DB is the
 * database name in upper case.
 *
 * Wire: wN = big-endian word N (byte 4N). Request: w0 = length in bytes, w1 = request code. The reply
 * is the request buffer with reply words overwritten, w0 = reply length; w2 = status (0 ok, < 0
 * error, > 1 warning: the driver then asks 120 for the records).
 *  -32 login: w4 = 65 (name NCHAR from byte 44) or 55 (Latin-1 from byte 40), w9 = name length; the
 *      name is the database. Reply (28 bytes): w2 = login error, w3/w4 = version low/high, w5 = type
 *      << 24 | major << 11 | minor << 8 | patch << 4 | build, w6 = 1 (long format). Redirect (w2 =
 *      -18513): from byte 40 NUL-terminated Latin-1 database, host, port, type ("" = tcp; "" keeps).
 *  95/127 openSession: w14 = user chars, w15 = password bytes (18), w16 = date bytes; from byte
 *      68 user (Latin-1 / NCHAR), scramble(pw) xor keyMask(user padded to 18), date. Reply: w3 =
 *      session id; -14006 (28000) for a wrong user or password.
 *  87 options: w4 = last slot n, pairs (id, value) in w7..w(n+3): 11 isolation (0..3 = JDBC 1, 2, 4, 8),
 *      12 read-only (31), 10 commit mode (89 auto-commit, 88 manual).
 *  51 auto-commit: w2 = 1 on / 0 off; reply w4 = 0.    47: w2 = 0 commit, 1 rollback; cursors not holdable close.
 *  39 start transaction.    88 close session (the socket may log in again).    64 ping: status only.
 *  112 requestStatus: w2 = 27 (Latin-1) / 30 (NCHAR) nativeSQL: w6 = client buffer words after byte
 *      16, w7 = chars, text at byte 32; reply w7 = chars, translated text at 32 (-12301 if too big).
 *  120 error info: w6 = buffer words after byte 16; reply w5 = end slot E, triples from w7: 33 type,
 *      38 message (offset, chars), 36 SQLSTATE (offset, chars), 39 code; w(E+3) = text bytes; texts
 *      NCHAR at byte 16 + 4E + offset. -19053 when it does not fit (the driver grows its buffer).
 *  71 fetchValues: w4 = 3 + n, ids from w7; reply from w7 per id: count, values (unknown id: 0);
 *      w5 = slot S, the database name as 16 Latin-1 chars at word S+3. Ids: 1 requests, 2 bytes in,
 *      3 bytes out, 4 statements executed, 5 session id, 6 open sessions, 7 = 1..4 as an array.
 *  99/128 ENTER credentials: w8 = ident chars (99: 18 mask bytes), w9 = 18; from byte 40 the ident
 *      (99: keyMask(ident padded to 128)), scramble(pw) xor keyMask(ident padded to 128); -14006 if
 *      refused; reply w4 = 0.
 *  -184 (8 bytes, no reply): the request being run is answered at once with status -184 (HY008);
 *      HSQLDB cannot stop a statement, so it ends in the background before the next request.
 *  Other codes: Statements.handle, then Lobs.handle; none takes it: -1500 (0A000).
 * keyMask(b) = first 18 bytes of SHA-256(b); scramble(b) = the same of "SELNERIO" + b; texts padded
 * with spaces; the xor is MimBuf.xorKeys.
 */
public final class StandInServer implements Runnable {
    static final AtomicInteger IDS = new AtomicInteger();
    static final Set<Session> OPEN = ConcurrentHashMap.newKeySet();
    private final ServerSocket listener;

    public StandInServer(int port) throws java.io.IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void start() {
        daemon(this);
    }

    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++)
            System.setProperty("selnerio." + args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 1360);
        System.out.println("Selnerio stand-in listening on port " + s.getPort());
        s.run();
    }

    public void run() {
        try {
            while (true) {
                Socket c = listener.accept();
                daemon(() -> serve(c));
            }
        } catch (java.io.IOException e) {
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Socket sock) {
        Session s = new Session();
        BlockingQueue<Packet> queue = new LinkedBlockingQueue<>();
        OPEN.add(s);
        daemon(() -> read(sock, s, queue));
        try (Socket c = sock) {
            OutputStream out = new BufferedOutputStream(c.getOutputStream());
            ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            });
            for (Packet next; (next = queue.take()).data != null; ) {
                Packet p = next, reply = next;
                s.abort = false;
                Future<?> done = worker.submit(() -> dispatch(p, s));
                while (true) {
                    try {
                        done.get(20, TimeUnit.MILLISECONDS);
                        break;
                    } catch (TimeoutException e) {
                        if (s.abort) {
                            // HSQLDB cannot stop a running statement: the request is answered as
                            // aborted now, and the statement ends in the background before the
                            // next request runs.
                            reply = new Packet(Arrays.copyOf(p.data, 20), 20);
                            reply.setWord(2, -184);
                            worker.submit(() -> {
                                s.records.clear();
                                s.addError(-184, "HY008", "Statement aborted");
                            });
                            break;
                        }
                    }
                }
                reply.setWord(0, reply.length);
                out.write(reply.data, 0, reply.length);
                out.flush();
                s.bytesOut += reply.length;
            }
        } catch (Exception e) {
        } finally {
            OPEN.remove(s);
            s.close();
        }
    }

    // Queues requests; an abort packet marks the running request aborted at once. End of stream or a
    // bad length queues the end marker (data null).
    private static void read(Socket sock, Session s, BlockingQueue<Packet> queue) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()));
            for (int len; (len = in.readInt()) >= 8; ) {
                Packet p = new Packet(new byte[Math.max(len, 256)], len);
                p.setWord(0, len);
                in.readFully(p.data, 4, len - 4);
                s.bytesIn += len;
                if (len == 8 && p.getWord(1) == -184)
                    s.abort = true;
                else
                    queue.put(p);
            }
        } catch (Exception e) {
        } finally {
            queue.add(new Packet(null, 0));
        }
    }

    private static void dispatch(Packet p, Session s) {
        int op = p.getWord(1);
        s.requests++;
        if (op != 120)
            s.records.clear();
        s.errorInReply = false;
        p.length = 20;
        try {
            if (!handle(op, p, s)) {
                if (op == 126 || op == 72 || op == 93)
                    s.executes++;
                if (!(s.statements != null && s.statements.handle(op, p, s)) && !(s.lobs != null && s.lobs.handle(op, p, s)))
                    s.addError(-1500, "0A000", "Unknown request " + op);
            }
        } catch (SQLException e) {
            s.addError(e);
        } catch (Exception e) {
            s.addError(-1, "HY000", e.toString());
        }
        if (op != 120 && !s.records.isEmpty() && !s.errorInReply)
            p.setWord(2, s.status());
    }

    private static boolean handle(int op, Packet p, Session s) throws SQLException {
        int w2 = p.getWord(2), status = 0;
        switch (op) {
        case -32:
            status = login(p, s);
            break;
        case 95:
        case 127:
            openSession(p, s, op == 127);
            break;
        case 87:
            for (int w = 7; w + 1 <= p.getWord(4) + 3; w += 2) {
                int v = p.getWord(w + 1);
                switch (p.getWord(w)) {
                case 11:
                    s.db.setTransactionIsolation(1 << v);
                    break;
                case 12:
                    s.db.setReadOnly(v == 31);
                    break;
                case 10:
                    s.db.setAutoCommit(v == 89);
                }
            }
            break;
        case 51:
            s.db.setAutoCommit(w2 == 1);
            p.setWord(4, 0);
            break;
        case 47:
            if (w2 == 0)
                s.db.commit();
            else
                s.db.rollback();
            s.statements.endTransaction();
            break;
        case 39:
            try (java.sql.Statement st = s.db.createStatement()) {
                st.execute("START TRANSACTION " + (s.db.isReadOnly() ? "READ ONLY" : "READ WRITE"));
            }
            break;
        case 112:
            if (w2 != 27 && w2 != 30) {
                s.addError(-1500, "0A000", "Unknown status request " + w2);
                break;
            }
            String sql = s.db.nativeSQL(w2 == 30 ? p.readNchar(32, p.getWord(7)) : p.readLatin1(32, p.getWord(7)));
            int n = sql.codePointCount(0, sql.length());
            if (32 + (w2 == 30 ? 3 * n : n) > capacity(p)) {
                s.addError(-12301, "HY000", "Reply does not fit the buffer");
                break;
            }
            p.length = 32 + (w2 == 30 ? p.writeNchar(32, sql) : p.writeLatin1(32, sql));
            p.setWord(7, n);
            break;
        case 120:
            status = fetchInfo(p, s);
            break;
        case 71:
            fetchValues(p, s);
            break;
        case 88:
            s.close();
            break;
        case 99:
        case 128:
            credentials(p, s, op == 128);
            break;
        case 64:
            break;
        default:
            return false;
        }
        p.setWord(2, status);
        return true;
    }

    private static String prop(String key, String dflt) {
        return System.getProperty("selnerio." + key, dflt);
    }

    // Client buffer size announced in w6 (words after byte 16); no figure means no limit.
    private static int capacity(Packet p) {
        return p.getWord(6) > 0 ? 16 + 4 * p.getWord(6) : Integer.MAX_VALUE;
    }

    private static int login(Packet p, Session s) {
        boolean nchar = p.getWord(4) >= 65;
        s.database = nchar ? p.readNchar(44, p.getWord(9)) : p.readLatin1(40, p.getWord(9));
        p.setWord(3, Integer.parseInt(prop("versionLow", "25")));
        p.setWord(4, Integer.parseInt(prop("versionHigh", "65")));
        int info = Integer.parseInt(prop("type", "80")) << 24;
        String[] r = prop("release", "11.2.0.0").split("\\.");
        for (int i = 0; i < r.length && i < 4; i++)
            info |= Integer.parseInt(r[i]) << new int[] {11, 8, 4, 0}[i];
        p.setWord(5, info);
        p.setWord(6, 1);
        p.length = 28;
        String redirect = prop("redirect." + s.database, null);
        if (redirect != null) {
            String[] v = (redirect + ",,,").split(",", -1);
            int off = 40;
            for (int i = 0; i < 4; i++) {
                off += p.writeLatin1(off, v[i]);
                p.ensure(off + 1);
                p.data[off++] = 0;
            }
            p.length = off;
            return -18513;
        }
        String err = prop("loginError." + s.database, null);
        return err != null && (nchar || err.endsWith("*")) ? Integer.parseInt(err.replace("*", "")) : 0;
    }

    private static void openSession(Packet p, Session s, boolean nchar) throws SQLException {
        int n = p.getWord(14);
        String user = nchar ? p.readNchar(68, n) : p.readLatin1(68, n);
        int off = 68 + (nchar ? 3 * n : n);
        byte[] pass = Arrays.copyOfRange(p.data, off, off + p.getWord(15));
        s.close();
        s.sessionId = IDS.incrementAndGet();
        p.setWord(3, s.sessionId);
        String pw = lookup(prop("users", "SYSADM:SYSADM"), user);
        if (pw == null || !Arrays.equals(pass, credential(user, 18, pw))) {
            s.addError(-14006, "28000", "Invalid user name or password");
            return;
        }
        s.user = user;
        s.db = DriverManager.getConnection("jdbc:hsqldb:mem:" + s.database, "SA", "");
        s.statements = new Statements();
        s.lobs = new Lobs();
    }

    private static void credentials(Packet p, Session s, boolean nchar) {
        int n = p.getWord(8), off = 40 + (nchar ? 3 * n : n);
        String ident = nchar ? p.readNchar(40, n) : null;
        byte[] pass = Arrays.copyOfRange(p.data, off, off + p.getWord(9));
        p.setWord(4, 0);
        for (String entry : prop("programs", "").split(",")) {
            String id = entry.substring(0, Math.max(entry.indexOf(':'), 0)).trim();
            boolean same = nchar ? id.equalsIgnoreCase(ident) : Arrays.equals(sha(null, pad(id, 128)), Arrays.copyOfRange(p.data, 40, off));
            if (same && id.length() > 0 && Arrays.equals(pass, credential(id, 128, entry.substring(entry.indexOf(':') + 1)))) {
                s.program = id.toUpperCase();
                return;
            }
        }
        s.addError(-14006, "28000", "Invalid program ident or password");
    }

    private static int fetchInfo(Packet p, Session s) {
        int end = 4 + 12 * s.records.size(), text = 16 + 4 * end, off = 0, w = 7;
        for (Object[] r : s.records)
            off += 3 * (((String) r[1]).length() + ((String) r[2]).length());
        if (text + off > capacity(p))
            return -19053;
        off = 0;
        for (Object[] r : s.records) {
            int[] entry = {33, (Integer) r[0], 0, 38, off, 0, 36, 0, 0, 39, (Integer) r[0], 0};
            entry[5] = p.writeNchar(text + off, (String) r[2]) / 3;
            entry[7] = off += 3 * entry[5];
            entry[8] = p.writeNchar(text + off, (String) r[1]) / 3;
            off += 3 * entry[8];
            for (int v : entry)
                p.setWord(w++, v);
        }
        p.setWord(5, end);
        p.setWord(end + 3, off);
        p.length = text + off;
        s.records.clear();
        return 0;
    }

    private static void fetchValues(Packet p, Session s) {
        int n = p.getWord(4) - 3, w = 7;
        int[] ids = new int[n];
        for (int i = 0; i < n; i++)
            ids[i] = p.getWord(7 + i);
        int[] all = {(int) s.requests, (int) s.bytesIn, (int) s.bytesOut, (int) s.executes, s.sessionId, OPEN.size()};
        for (int id : ids) {
            int[] v = id >= 1 && id <= 6 ? new int[] {all[id - 1]} : id == 7 ? Arrays.copyOf(all, 4) : new int[0];
            p.setWord(w++, v.length);
            for (int x : v)
                p.setWord(w++, x);
        }
        p.setWord(5, w - 3);
        p.length = 4 * w + p.writeLatin1(4 * w, String.format("%-16.16s", s.database));
    }

    private static String lookup(String list, String name) {
        for (String entry : list.split(","))
            if (entry.indexOf(':') > 0 && entry.substring(0, entry.indexOf(':')).trim().equalsIgnoreCase(name))
                return entry.substring(entry.indexOf(':') + 1);
        return null;
    }

    private static byte[] pad(String s, int n) {
        byte[] b = Arrays.copyOf(s.getBytes(StandardCharsets.ISO_8859_1), n);
        for (int i = Math.min(s.length(), n); i < n; i++)
            b[i] = ' ';
        return b;
    }

    private static byte[] sha(String prefix, byte[] b) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            if (prefix != null)
                md.update(prefix.getBytes(StandardCharsets.ISO_8859_1));
            return Arrays.copyOf(md.digest(b), 18);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // scramble(password) xor keyMask(name), as the driver's MimBuf.xorKeys combines them.
    private static byte[] credential(String name, int nameLen, String password) {
        byte[] res = sha("SELNERIO", pad(password, 18)), mask = sha(null, pad(name.toUpperCase(), nameLen));
        for (int i = 0; i < 8; i++)
            res[7 - i] ^= mask[i];
        for (int i = 8; i < 14; i++)
            res[21 - i] ^= mask[i];
        res[14] ^= res[16];
        res[15] ^= res[17];
        return res;
    }
}
