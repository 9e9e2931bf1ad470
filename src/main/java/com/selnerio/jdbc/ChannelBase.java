package com.selnerio.jdbc;

import java.io.InterruptedIOException;

/**
 * A byte channel to the SQL server, as Connection uses it. open picks the transport for the
 * protocol; TCP (SocketChannel) is the only one.
 */
abstract class ChannelBase {

    // Send buffer size of the transport, set when the channel is opened.
    int sendBufferSize;

    /**
     * protocol "" or "tcp" (any case) opens a socket to host:port; database only names the
     * target in error messages.
     */
    static ChannelBase open (String protocol, String host, String port, String database, int flags)
	throws java.sql.SQLException {

	if (protocol == null || protocol.length() == 0 || protocol.equalsIgnoreCase ("tcp"))
	    return new SocketChannel (host, port, database);
	throw ErrorFactory.create (-22009, protocol);
    }

    abstract int read (byte[] bytes, int off, int len)
	throws java.sql.SQLException, InterruptedIOException;

    abstract long skip (long len) throws java.sql.SQLException;

    abstract void write (byte[] bytes, int off, int len) throws java.sql.SQLException;

    abstract void flush() throws java.sql.SQLException;

    abstract void close();

    abstract void setTimeout (int timeout) throws java.sql.SQLException;

    final int getBufferSize() {
	return sendBufferSize;
    }

    /**
     * A blocking socket has no write of its own in progress once a request is flushed, so an
     * abort packet can always go out.
     */
    boolean isBusy() {
	return false;
    }
}
