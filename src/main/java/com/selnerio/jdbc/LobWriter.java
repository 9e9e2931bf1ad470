package com.selnerio.jdbc;

/**
 * A LOB write held back until the next request: Connection.flushState calls saveToBuffer once
 * and drops it. saveToBuffer runs inside flushState, so it only fills buffers and sends no
 * request of its own.
 */
abstract class LobWriter
{
    abstract void saveToBuffer() throws java.sql.SQLException;
}
