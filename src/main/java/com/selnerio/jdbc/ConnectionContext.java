package com.selnerio.jdbc;

/**
 * Per-connection context: the connection it belongs to.
 */
final class ConnectionContext
{
    final Connection connection;

    ConnectionContext(Connection connection) { this.connection = connection; }
}
