/*
 * Opens a TCP connection to the database server and turns the socket's stream operations into
 * driver errors. The constructor parses the port, connects, and then records the send buffer size
 * and the two streams. read, skip, write and flush work on those streams until close releases
 * them. Timeouts are set through setTimeout and surface from read as InterruptedIOException.
 */
package com.selnerio.jdbc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

final class SocketChannel extends ChannelBase {

    // The socket used for communication with the SQL server:
    private Socket socket = null;

    /**
     * Reads are buffered, while writes go straight to the socket stream, so flush is what pushes
     * them out.
     */
    private InputStream input;
    private OutputStream output;

    /**
     * Cached last value. 0 matches a new socket's default of no read timeout.
     */
    private int soTimeout = 0;

    protected SocketChannel (String host, String portString, String dbase)
	throws java.sql.SQLException {

	// Parse portString as integer:
	int port;
	// A bad port string fails with -22016 before any socket is created.
	try {
	    port = Integer.parseInt (portString);
	} catch (Exception e) {
	    throw ErrorFactory.create (-22016, portString, e.toString());
	}

	// Create socket object, and establish IP connection:
	try {
	    socket = new Socket (host, port);
	} catch (Exception e) {
	    throw ErrorFactory.create (-22017, dbase, host, portString, e.toString());
	}
	try {
	    // Fills the sendBufferSize field inherited from ChannelBase.
	    sendBufferSize = socket.getSendBufferSize();
	    input = new BufferedInputStream (socket.getInputStream());
	    output = socket.getOutputStream();
	} catch (Exception e) {
	    throw ErrorFactory.create (-22018, host, portString, e.toString());
	}
    }

    final int read (byte[] bytes, int off, int len)
	throws java.sql.SQLException, InterruptedIOException {

	try {
	    // Follows the InputStream contract: it may return fewer than len bytes, or -1 at end of
	    // stream.
	    return input.read (bytes, off, len);
	} catch (InterruptedIOException e) {
	    // Rethrown unchanged, so a read timeout (SocketTimeoutException is a subclass) stays
	    // distinct from a broken connection, which becomes -22014.
	    throw e;
	} catch (IOException e) {
	    throw ErrorFactory.create (-22014, e.toString());
	}
    }

    final long skip (long len) throws java.sql.SQLException {

	try {
	    return input.skip (len);
	} catch (IOException e) {
	    throw ErrorFactory.create (-22014, e.toString());
	}
    }

    final void write (byte[] bytes, int off, int len)
	throws java.sql.SQLException {

	try {
	    output.write (bytes, off, len);
	} catch (IOException e) {
	    throw ErrorFactory.create (-22013, e.toString());
	}
    }

    final void flush() throws java.sql.SQLException {
	try {
	    output.flush();
	} catch (IOException e) {
	    throw ErrorFactory.create (-22013, e.toString());
	}
    }

    /**
     * Closes each resource separately and ignores errors. The fields are then nulled, so the
     * channel cannot be used again.
     */
    final void close() {

	try {
	    socket.close();
	} catch (IOException e) {
	}

	try {
	    input.close();
	} catch (IOException e) {
	}

	try {
	    output.close();
	} catch (IOException e) {
	}

	socket = null;
	input = null;
	output = null;
    }

    final void setTimeout (int timeout) throws java.sql.SQLException {
	// Skips the socket call when the value is unchanged. soTimeout is updated only after success,
	// so a failed setting is tried again on the next call.
	if (soTimeout != timeout) {
	    try {
		socket.setSoTimeout (timeout);
		soTimeout = timeout;
	    } catch (SocketException e) {
		throw ErrorFactory.create (-22056, e.toString());
	    }
	}
    }
}
