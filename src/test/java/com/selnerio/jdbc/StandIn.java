package com.selnerio.jdbc;

import com.selnerio.standin.StandInServer;

/**
 * Test helper (not a test): starts the stand-in server once per JVM on a free loopback port.
 */
public final class StandIn {
    private static StandInServer server;

    private StandIn() {
    }

    public static synchronized String base() {
        if (server == null) {
            try {
                server = new StandInServer(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            server.start();
        }
        return "jdbc:selnerio://localhost:" + server.getPort();
    }

    /** URL of database db for the default user SYSADM (password SYSADM). */
    public static String url(String db) {
        return url(db, "SYSADM", "SYSADM");
    }

    public static String url(String db, String user, String pw) {
        return base().replace("//", "//" + user + ":" + pw + "@") + "/" + db;
    }
}
