package com.selnerio.jdbc;

/**
 * Told instead of a disconnect when a connection with a listener is closed (e.g. by a pool).
 */
public interface ConnectionCloseListener
{
    void connectionClosed();
}
