package com.selnerio.jdbc;

/**
 * Protocol helper of a connection, made on first use by Connection.getProtocol().
 */
final class ConnectionHelper
{
    final Connection connection;

    ConnectionHelper(Connection connection) { this.connection = connection; }
}
