package com.selnerio.jdbc;

/**
 * Gives a structured type's SQL name when it is first asked for (Struct.getSQLTypeName).
 */
interface TypeNameSource
{
    String resolveTypeName() throws java.sql.SQLException;
}
