/*
 * Recognizes "jdbc:selnerio:" URLs, splits them into connection properties and opens a Connection
 * from them, and also runs as a command-line tool. Loading the class creates one shared instance
 * and registers it with DriverManager, and main and pingTest use that same instance. connect and
 * getPropertyInfo both run the URL through parseUrl, which layers the URL's values over the
 * caller's Properties. Each key is then resolved through ErrorFactory.lookupProperty against those
 * values and defaultProperties. main only collects flags while scanning the arguments, then runs
 * the chosen actions in a fixed order.
 */
package com.selnerio.jdbc;

import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.util.Properties;

/**
 * JDBC driver for "jdbc:selnerio:" URLs that registers itself when loaded and can also be run as a
 * command-line diagnostic tool.
 */
public final class Driver implements java.sql.Driver
{

    /**
     * Created and registered once in the static initializer below, so it exists before main or
     * pingTest use it.
     */
    static private Driver staticDriver;
    
    static
    {              
        DriverManager.println("Driver class loaded");

        staticDriver = new Driver();

        try
        {
            // A registration failure is only logged, so the class still loads and staticDriver can
            // still be used directly.
            DriverManager.registerDriver(staticDriver);
        }
        catch (java.sql.SQLException e)
        {
            DriverManager.println("Unable to register driver: " + e.getMessage());
        }
    }

    /**
     * Never returns: System.exit ends the JVM, so main stops at any call to printUsage, including
     * after a bad argument.
     */
    static private void printUsage()
    {
        System.out.println("Usage: com.selnerio.jdbc.Driver <options>");
        System.out.println();
        System.out.println("where <options> include:");
        System.out.println("    -version     Display driver version");
        System.out.println("    -sysprop     Display all system properties");
        System.out.println("    -errors      List all JDBC error codes");
        System.out.println("    -ping url    Test the database at the specified url");
        System.out.println("    -mimcomm     Try to load the mimcomm JNI class");

        System.exit(0);
    }

    /**
     * Connects once, prints the product name and version from the metadata, then times ten calls
     * of clearBuffer(0,0) on the connection in milliseconds. Any exception, including a failed
     * connect, is printed to out and ends the test.
     */
    static private void pingTest( String url,
                                  int count,
                                  PrintStream out )
    {
        long sum = 0;
        long min = Long.MAX_VALUE;
        long max = 0;

        try
        {
            if (!staticDriver.acceptsURL(url))
            {
                out.println("Unrecognized URL prefix");
                return;
            }

            // The cast holds because connect builds this package's Connection for any URL that
            // passed acceptsURL.
            Connection connection = (Connection)staticDriver.connect(url, null);
            java.sql.DatabaseMetaData meta = connection.getMetaData();

            out.println("Database connection established.");
            out.println("getDatabaseProductName():    " + meta.getDatabaseProductName());
            out.println("getDatabaseProductVersion(): " + meta.getDatabaseProductVersion());
            out.println();
            out.println("Ping tests:");

            for (int i=0; i<10; i++)
            {
                long start = System.currentTimeMillis();
                connection.clearBuffer(0,0);
                long duration = System.currentTimeMillis() - start;
                if (duration<min) min = duration;
                if (duration>max) max = duration;
                sum += duration;
                out.println(ErrorFactory.padLeft(String.valueOf(i), 3)
                            +  ErrorFactory.padLeft(String.valueOf(duration),6)
                            + " ms");
            }

            // Integer division truncates: ten durations summing to 47 ms give an average of 4.
            long avg = sum/10;
            out.println("avg" + ErrorFactory.padLeft(String.valueOf(avg),6)
                        + " ms      min" + ErrorFactory.padLeft(String.valueOf(min),6)
                        + " ms      max" + ErrorFactory.padLeft(String.valueOf(max),6)
                        + " ms");
            connection.close();
        }
        catch (Exception e)
        {
            out.println(e);
        }
    }

    /**
     * Arguments are matched case-insensitively and in any order, and they only set flags. The
     * actions then run in the order version, system properties, errors, mimcomm, ping, whatever
     * order they were given in. With no action requested, usage is printed and the program exits.
     */
    static public void main(String argv[])
    {
        boolean versionFlag = false;
        boolean errorsFlag = false;
        boolean errorsHtmlFlag = false;
        boolean syspropFlag = false;
        boolean mimcommFlag = false;
        String pingUrl = "";

        for (int i=0; i<argv.length; ++i)
        {
            if (argv[i].equalsIgnoreCase("-version"))
            {
                versionFlag = true;
            }
            else if (argv[i].equalsIgnoreCase("-sysprop"))
            {
                syspropFlag = true;
            }
            else if (argv[i].equalsIgnoreCase("-mimcomm"))
            {
                mimcommFlag = true;
            }
            else if (argv[i].equalsIgnoreCase("-errors"))
            {
                // -errors and -errorshtml both turn on the error listing, and whichever comes last
                // decides whether it is printed as HTML.
                errorsHtmlFlag = false;
                errorsFlag = true;
            }
            else if (argv[i].equalsIgnoreCase("-errorshtml"))
            {
                errorsHtmlFlag = true;
                errorsFlag = true;
            }
            else if (argv[i].equalsIgnoreCase("-ping"))
            {
                // Consumes the following argument as the URL so the loop does not treat it as an
                // option.
                ++i;
                if (i<argv.length)
                    pingUrl = argv[i];
                else
                {
                    System.out.println("-ping: missing url argument");
                    printUsage();
                }
            }
            else
            {
                System.out.println(argv[i] + ": illegal argument");
                printUsage();
            }
        }

        if ( !versionFlag && !errorsFlag && !syspropFlag && !mimcommFlag && pingUrl.length()==0 )
        {
            printUsage();
        }

        if (versionFlag)
            ErrorFactory.printVersion(System.out);

        if (syspropFlag)
            System.getProperties().list(System.out);

        if (errorsFlag)
            ErrorFactory.printErrors(System.out, errorsHtmlFlag);

        if (mimcommFlag)
            NativeConnection.tryLoad();

        if (pingUrl.length()>0)
            pingTest(pingUrl, 10, System.out);
    }

    /**
     * Returns null rather than throwing for another driver's URL, as java.sql.Driver requires, so
     * DriverManager can try other drivers. Each constructor argument is resolved by
     * ErrorFactory.lookupProperty from the parsed table and the defaults.
     */
    public final java.sql.Connection connect( String url,
                                              Properties properties )
                                              throws java.sql.SQLException
    {
        if (!acceptsURL(url))
            return null;

        Properties props = parseUrl(url, properties);
        Properties defaults = defaultProperties();

        return new Connection(
                url,
                ErrorFactory.lookupProperty("protocol", props, defaults),
                ErrorFactory.lookupProperty("serverName", props, defaults),
                ErrorFactory.lookupProperty("portNumber", props, defaults),
                ErrorFactory.lookupProperty("databaseName", props, defaults),
                ErrorFactory.lookupProperty("user", props, defaults),
                ErrorFactory.lookupProperty("password", props, defaults),
                ErrorFactory.lookupProperty("VAR", props, defaults),
                ErrorFactory.lookupProperty("VAC", props, defaults),
                ErrorFactory.lookupProperty("simtim", props, defaults),
                ErrorFactory.lookupProperty("program", props, defaults),
                ErrorFactory.lookupProperty("programpwd", props, defaults)
                );
    }

    public final boolean acceptsURL(String url) throws java.sql.SQLException
    {
        // Case-insensitive check of the 14-character prefix "jdbc:selnerio:". A null url throws
        // NullPointerException.
        return url.regionMatches(true, 0, "jdbc:selnerio:", 0, 14);
    }

    /**
     * Reports six settings with their current values: databaseName, user and password are marked
     * required, and the others are optional. Returns null for a foreign URL, as connect does.
     */
    public final DriverPropertyInfo[] getPropertyInfo( String url,
                                                       Properties properties)
                                                       throws java.sql.SQLException
    {
        if (!acceptsURL(url)) return null;

        Properties props = parseUrl(url, properties);
        Properties defaults = defaultProperties();
        DriverPropertyInfo[] info = new DriverPropertyInfo[6];

        int i=0;
        info[i] = new DriverPropertyInfo(
                "protocol", ErrorFactory.lookupProperty("protocol", props, defaults));
        info[i].required = false;
        info[i].description = "Protocol to use for the connection";

        i=1;
        info[i] = new DriverPropertyInfo(
                "serverName", ErrorFactory.lookupProperty("serverName", props, defaults));
        info[i].required = false;
        info[i].description = "Host name of Selnerio SQL server";

        i=2;
        info[i] = new DriverPropertyInfo(
                "portNumber", ErrorFactory.lookupProperty("portNumber", props, defaults));
        info[i].required = false;
        info[i].description = "Port number that the Selnerio SQL server listens to";

        i=3;
        info[i] = new DriverPropertyInfo(
                "databaseName", ErrorFactory.lookupProperty("databaseName", props, defaults));
        info[i].required = true;
        info[i].description = "Name of the database";

        i=4;
        info[i] = new DriverPropertyInfo(
                "user", ErrorFactory.lookupProperty("user", props, defaults));
        info[i].required = true;
        info[i].description = "Database user name";

        i=5;
        info[i] = new DriverPropertyInfo(
                "password", ErrorFactory.lookupProperty("password", props, defaults));
        info[i].required = true;
        info[i].description = "Password for authentication";

        return info;
    }

    /**
     * Together with getMinorVersion, the driver reports version 3.30.
     */
    public final int getMajorVersion()
    {
        return 3;
    }

    public final int getMinorVersion()
    {
        return 30;
    }

    public final boolean jdbcCompliant()
    {
        return true;
    }

    /** The driver logs through DriverManager, not java.util.logging. */
    public final java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
    {
        throw new java.sql.SQLFeatureNotSupportedException("getParentLogger");
    }

    /**
     * Builds a new table on each call, so no caller can change the defaults that later connections
     * see.
     */
    private static Properties defaultProperties()
    {
        Properties props = new Properties();
        props.put("protocol", "");
        props.put("serverName", "localhost");
        props.put("portNumber", "1360");
        props.put("user", "");
        props.put("password", "");
        props.put("databaseName", "");
        return props;
    }

    private static Properties parseUrl( String url,
                                        Properties properties )
    {
        Properties props = new Properties(properties);

        String protocol = "";
        String server = "";
        String port = "";
        String user = "";
        String password = "";

        UrlScanner scanner = new UrlScanner(url);
        // Every caller has checked these 14 characters with acceptsURL before parsing starts.
        scanner.skip(14); // should be "jdbc:selnerio:"

        boolean simple = false;
        boolean standard = false;

        // look for an unambigous token and decide whether
        // we are working with the simple or standard convention:
        String token = scanner.readUntil(":/?");
        // A non-empty first token means the simple form, unless a ':' follows, in which case it
        // was the protocol.
        simple = token.length()>0;

        standard = scanner.accept(':');
        if (standard)
        {
            protocol = token;
            props.put("protocol", protocol);

            // When a non-empty protocol is named, serverName and portNumber are first set to empty
            // so the caller's values do not show through. The host part below sets serverName
            // again, but sets portNumber only if a port is given.
            if (simple)
            {
                props.put("serverName", "");
                props.put("portNumber", "");
            }
            simple = false;
        }

        if ( !simple && (scanner.accept('/') && scanner.accept('/')))
        {
            // something could be either a user name or a server name:
            token = scanner.readUntil(":@/?[");

            boolean passwordIsSet = false;
            boolean serverPortIsSet = false;

            // server IPv6 ended by ']'
            if(scanner.accept('['))
            {
                // A bracketed host such as "[::1]" is taken whole so its colons are not read as a
                // port separator. The second read skips the closing bracket and anything up to the
                // next delimiter.
                token = scanner.readUntil("]");
                scanner.readUntil(":/?");
            }

            // A ':' after the first token starts either a password, if an '@' follows, or a port,
            // if none does; the code below decides which.
            if (scanner.accept(':'))
            {
                passwordIsSet = true;
                password = scanner.readUntil("@/?[");
            }

            // An '@' shows that the first token was the user name, so the host is read afresh
            // after it.
            if (scanner.accept('@'))
            {
                user = token;
                props.put("user", user);
                if (passwordIsSet)
                {
                    props.put("password", password);
                }

                // row above was actually user name:
                token = scanner.readUntil(":/?[");

                // server IPv6 ended by ']'
                if(scanner.accept('['))
                {
                  token = scanner.readUntil("]");
                  scanner.readUntil(":/?");
                }

                if (scanner.accept(':'))
                {
                    serverPortIsSet = true;
                    port = scanner.readUntil("/?");
                }

            }
            else if (passwordIsSet)
            {
                // no user part: the value after ':' was the port number
                serverPortIsSet = true;
                // For "//dbhost:1361/sales", the 1361 read as a password is moved to the port
                // here.
                port = password;
            }

            server = token;
            props.put("serverName", server);
            if (serverPortIsSet)
                props.put("portNumber", port);

            // Consumes the '/' before the database name, if there is one.
            scanner.accept('/');
        }

        // In the simple form the first token is already the database name, so nothing more is read
        // for it.
        if (!simple)
        {
            // database name:
            token = scanner.readUntil("?");
        }

        // An empty name, as after "//dbhost" with no path, leaves databaseName to the caller's
        // value or the default.
        if (token.length()>0)
        {
            props.put("databaseName", token);
        }

        if (scanner.accept('?'))
        {
            // continue reading extra attributes
            do
            {
                // read prop value-string parsing a leading '?' or '&'
                String property;
                String value;

                property = scanner.readUntil("&=");

                if (scanner.accept('='))
                {
                    value = scanner.readUntil("&");
                }
                else
                {
                    value = "";
                }

                // An attribute without '=' gets an empty value, and an attribute with an empty
                // name is skipped. containsKey sees only keys this parse put, not the caller's
                // layer. So "?user=bob" does not replace a user given before '@', but it is still
                // added when only the caller supplied a user.
                if (property.length()>0)
                {
                    // provide only default values:
                    if (!props.containsKey(property))
                    {
                        props.put(property, value);
                    }
                }
            }
            while (scanner.accept('&'));
        }

        return props;
    }
}
