/*
 * Runs the driver's main class in a separate JVM on the test's own class path and checks what it
 * prints for each command-line option: version, system properties, the error-code list as text or
 * HTML, ping against a reachable, refused or malformed URL, the mimcomm check and usage messages.
 * The run helper requires exit status 0 for every run, so even illegal or incomplete options must
 * end the process normally and report on its output.
 */
package com.selnerio.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

/** The diagnostic tool run as a user runs it: java com.selnerio.jdbc.Driver options. */
class CommandLineTest {

    /**
     * Builds java -cp <class path> com.selnerio.jdbc.Driver followed by args; run("-ping", url)
     * gives six elements, four fixed plus the two arguments.
     */
    static String run(String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "com.selnerio.jdbc.Driver";
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Error output is merged into the same stream, so messages written to stderr also reach
        // the assertions.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe.
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        assertEquals(0, p.waitFor());
        // ISO-8859-1 maps each byte to one char, so no byte of the output fails to decode.
        return out.toString("ISO-8859-1");
    }

    @Test
    void versionNamesDriverAndVersion() throws Exception {
        assertTrue(run("-version").contains("3.30"));
    }

    @Test
    void syspropListsProperties() throws Exception {
        assertTrue(run("-sysprop").contains("java.version"));
    }

    @Test
    void errorsListEveryCodeAsTextOrHtmlLastWins() throws Exception {
        // Without -errorshtml the list is plain text; when both options are given, the later one
        // decides the format, as the two mixed runs check.
        String text = run("-errors");
        assertTrue(text.contains("-22042") && text.contains("-22091") && text.contains("-22017"));
        assertFalse(text.contains("<table"));
        assertTrue(run("-errors", "-errorshtml").toLowerCase().contains("<table"));
        assertFalse(run("-errorshtml", "-errors").toLowerCase().contains("<table"));
    }

    @Test
    void pingPrintsProductAndTimings() throws Exception {
        String out = run("-ping", StandIn.url("PINGDB"));
        assertTrue(out.contains("getDatabaseProductName():    Selnerio SQL"), out);
        assertTrue(out.contains("avg") && out.contains("max"), out);
    }

    @Test
    void pingFailuresArePrinted() throws Exception {
        // A server socket binds a free port and is closed at once, leaving a port that most likely
        // refuses connections.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String refused = run("-ping", "jdbc:selnerio://localhost:" + port + "/DB");
        assertTrue(refused.contains("-22017") || refused.contains("SQLException"), refused);
        // A URL without the driver's prefix is reported as unrecognized rather than attempted.
        assertTrue(run("-ping", "jdbc:other:x").contains("Unrecognized URL prefix"));
        assertTrue(run("-ping", "jdbc:selnerio://localhost:12x/DB").contains("SQLException"));
    }

    @Test
    void mimcommSaysWhetherItLoaded() throws Exception {
        assertTrue(run("-mimcomm").toLowerCase().contains("mimcomm"));
    }

    @Test
    void usageForNoIllegalOrIncompleteOptions() throws Exception {
        assertTrue(run().contains("Usage:"));
        // An illegal option stops processing: usage is printed and the later -version never runs.
        String bad = run("-bogus", "-version");
        assertTrue(bad.contains("-bogus: illegal argument") && bad.contains("Usage:"));
        assertFalse(bad.contains("3.30"));
        assertTrue(run("-ping").contains("-ping: missing url argument"));
    }
}
