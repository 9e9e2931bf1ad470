/*
 * Tests registration, URL parsing, connect and its error codes. The info helper turns
 * getPropertyInfo output into name=value strings in the driver's order protocol, serverName,
 * portNumber, databaseName, user, password, so each URL form is compared as one array.
 * withProperty sets system properties only around one connect attempt and returns its SQLException
 * or null; several tests change connect results this way and clear the properties in finally.
 */
package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import org.junit.jupiter.api.Test;

/** java.sql.Driver: registration, URL forms, connect and its errors. */
class DriverTest {

    static String[] info(String url, Properties p) throws SQLException {
        // Any URL with the prefix finds the driver; the URL under test is passed only to
        // getPropertyInfo.
        DriverPropertyInfo[] info = DriverManager.getDriver("jdbc:selnerio:x").getPropertyInfo(url, p);
        String[] v = new String[info.length];
        for (int i = 0; i < info.length; i++) v[i] = info[i].name + "=" + info[i].value;
        return v;
    }

    static int code(Exception e) {
        return ((SQLException) e).getErrorCode();
    }

    @Test
    void registersAndAcceptsOnlyItsPrefix() throws Exception {
        // The prefix is matched regardless of case.
        java.sql.Driver d = DriverManager.getDriver("JDBC:SELNERIO:db");
        assertTrue(d instanceof Driver);
        assertFalse(d.acceptsURL("jdbc:selnerX:db"));
        // A foreign prefix makes connect return null rather than throw, as java.sql.Driver
        // requires.
        assertNull(d.connect("jdbc:other:db", new Properties()));
        assertEquals(3, d.getMajorVersion());
        assertEquals(30, d.getMinorVersion());
    }

    @Test
    void urlFormsGiveTheSixProperties() throws Exception {
        // A bare database name gets serverName localhost and portNumber 1360.
        assertArrayEquals(new String[] {"protocol=", "serverName=localhost", "portNumber=1360",
                "databaseName=db1", "user=", "password="}, info("jdbc:selnerio:db1", null));
        assertArrayEquals(new String[] {"protocol=", "serverName=host", "portNumber=1400",
                "databaseName=db2", "user=", "password="}, info("jdbc:selnerio://host:1400/db2", null));
        assertArrayEquals(new String[] {"protocol=", "serverName=h", "portNumber=9",
                "databaseName=d", "user=me", "password=pw"}, info("jdbc:selnerio://me:pw@h:9/d", null));
        // Brackets around an IPv6 address are removed from serverName, with or without user and
        // password before it.
        assertArrayEquals(new String[] {"protocol=", "serverName=::1", "portNumber=7",
                "databaseName=d", "user=", "password="}, info("jdbc:selnerio://[::1]:7/d", null));
        assertArrayEquals(new String[] {"protocol=", "serverName=::1", "portNumber=7",
                "databaseName=d", "user=me", "password=pw"}, info("jdbc:selnerio://me:pw@[::1]:7/d", null));
        // With a protocol and no port, portNumber stays empty instead of taking 1360.
        assertArrayEquals(new String[] {"protocol=tcp", "serverName=h", "portNumber=",
                "databaseName=d", "user=", "password="}, info("jdbc:selnerio:tcp://h/d", null));
    }

    @Test
    void attributesAndPropertiesUrlValuesWin() throws Exception {
        Properties p = new Properties();
        p.put("user", "propuser");
        p.put("databaseName", "propdb");
        p.put("password", "proppw");
        // URL values beat the Properties: the path's urldb beats propdb, user= sets an empty user
        // over propuser, and password=attr beats proppw.
        String[] v = info("jdbc:selnerio://h/urldb?password=attr&user=", p);
        assertEquals("databaseName=urldb", v[3]);
        assertEquals("user=", v[4]);
        assertEquals("password=attr", v[5]);
        // When the URL names no database, the property's propdb is used.
        assertEquals("databaseName=propdb", info("jdbc:selnerio://h", p)[3]);
    }

    @Test
    void connectLogsInAndClosesOnce() throws Exception {
        java.sql.Connection c = DriverManager.getConnection(StandIn.url("DRVDB"));
        assertFalse(c.isClosed());
        c.close();
        assertTrue(c.isClosed());
        c.close();
    }

    @Test
    void connectThroughTheNineArgumentConstructor() throws Exception {
        // The port is the text after the last colon of the base URL.
        String port = StandIn.base().substring(StandIn.base().lastIndexOf(':') + 1);
        // Connects without DriverManager, with host and port as the last two arguments.
        Connection c = new Connection("DRVDB", "SYSADM", "SYSADM", null, null, null, null, "localhost", port);
        assertTrue(c.createStatement().executeQuery("select 1 from (values (0)) x(z)").next());
        c.close();
    }

    @Test
    void connectErrors() throws Exception {
        // A URL ending in an empty database name gives -22091.
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(StandIn.base() + "/"));
        assertEquals(-22091, e.getErrorCode());
        // A port with letters gives -22016, connecting to port 1 gives -22017 and the ftp protocol
        // gives -22009.
        e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:selnerio://localhost:12ab/DB"));
        assertEquals(-22016, e.getErrorCode());
        e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:selnerio://localhost:1/DB"));
        assertEquals(-22017, e.getErrorCode());
        e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:selnerio:ftp://localhost/DB"));
        assertEquals(-22009, e.getErrorCode());
        e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(StandIn.url("DRVDB", "SYSADM", "wrong")));
        // A wrong password may be reported with either SQL state.
        assertTrue(e.getSQLState().equals("28000") || e.getSQLState().equals("08004"), e.getSQLState());
    }

    static SQLException withProperty(String url, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) System.setProperty(keyValues[i], keyValues[i + 1]);
        try {
            DriverManager.getConnection(url).close();
            return null;
        } catch (SQLException e) {
            return e;
        } finally {
            for (int i = 0; i < keyValues.length; i += 2) System.clearProperty(keyValues[i]);
        }
    }

    @Test
    void versionRangesRedirectAndRetry() throws Exception {
        // Version ranges 10 to 20 and 70 to 80 fail with different codes, -22008 and -22079.
        assertEquals(-22008, withProperty(StandIn.url("VDB"), "selnerio.versionLow", "10",
                "selnerio.versionHigh", "20").getErrorCode());
        assertEquals(-22079, withProperty(StandIn.url("VDB"), "selnerio.versionLow", "70",
                "selnerio.versionHigh", "80").getErrorCode());
        // Login error -18500 alone still lets the connect succeed, while -18500* leaves it
        // failing.
        assertNull(withProperty(StandIn.url("RETRYDB"), "selnerio.loginError.RETRYDB", "-18500"));
        assertNotNull(withProperty(StandIn.url("RETRYDB"), "selnerio.loginError.RETRYDB", "-18500*"));
        // Login error -18002 reaches the caller with its code unchanged.
        assertEquals(-18002, withProperty(StandIn.url("NODB"), "selnerio.loginError.NODB", "-18002").getErrorCode());
        try (java.sql.Connection c = DriverManager.getConnection(StandIn.url("REAL"))) {
            c.createStatement().executeUpdate("create table moved (x int)");
        }
        // The table was created in REAL, so a connect to ALIAS sees it only through the redirect
        // property.
        System.setProperty("selnerio.redirect.ALIAS", "REAL");
        try (java.sql.Connection c = DriverManager.getConnection(StandIn.url("ALIAS"))) {
            c.createStatement().executeQuery("select * from moved");
        } finally {
            System.clearProperty("selnerio.redirect.ALIAS");
        }
    }

    @Test
    void programIdentApplicationVersionAndServerDate() throws Exception {
        System.setProperty("selnerio.programs", "PAYROLL:pw1");
        try {
            // With PAYROLL:pw1 registered, the lowercase program name with pw1 logs in, while a
            // wrong program password gives -22101.
            DriverManager.getConnection(StandIn.url("PGDB") + "?program=payroll&programpwd=pw1").close();
            SQLException e = assertThrows(SQLException.class,
                    () -> DriverManager.getConnection(StandIn.url("PGDB") + "?program=payroll&programpwd=bad"));
            assertEquals(-22101, e.getErrorCode());
        } finally {
            System.clearProperty("selnerio.programs");
        }
        // VAR alone is refused with -22011; together with VAC it connects.
        assertEquals(-22011, assertThrows(SQLException.class,
                () -> DriverManager.getConnection(StandIn.url("PGDB") + "?VAR=3")).getErrorCode());
        DriverManager.getConnection(StandIn.url("PGDB") + "?VAR=3&VAC=1").close();
        try (java.sql.Connection c = DriverManager.getConnection(StandIn.url("PGDB") + "?simtim=20200102030405")) {
            java.sql.ResultSet rs = c.createStatement().executeQuery("select time '10:11:12' from (values (0)) x(z)");
            assertTrue(rs.next());
            // getTimestamp on a time value takes its date from simtim, here 2020-01-02, with the
            // time 10:11:12 from the literal.
            assertEquals(java.sql.Timestamp.valueOf("2020-01-02 10:11:12"), rs.getTimestamp(1));
        }
    }
}
