package com.selnerio.jdbc;

/**
 * Requests and bytes exchanged with the server during the current session.
 */
public final class Statistics
{
    int requests;
    long bytesSent;
    long bytesReceived;

    /** One exchange: sent bytes out, received bytes in. */
    synchronized void request(int sent, int received)
    {
        requests++;
        bytesSent += sent;
        bytesReceived += received;
    }

    /** Starts counting again for a new session. */
    synchronized void reincarnate()
    {
        requests = 0;
        bytesSent = 0;
        bytesReceived = 0;
    }

    public synchronized String toString()
    {
        return "Requests: " + requests + ", bytes sent: " + bytesSent + ", bytes received: " + bytesReceived;
    }
}
