package com.selnerio.jdbc;

/**
 * Receives what a column getter or setter reports besides its value.
 */
interface WarningSink
{
    void addWarning(java.sql.SQLWarning warning);

    void setWasNull(boolean wasNull);
}
