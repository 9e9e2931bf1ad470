package com.selnerio.jdbc;

/**
 * An SQLWarning that also carries the position and length of the warning in the statement text
 * (-1 when unknown).
 */
public class SQLWarning extends java.sql.SQLWarning
{
    private final int errorPosition;
    private final int errorLength;

    public SQLWarning(String reason, String state, int vendorCode, int errorPosition, int errorLength)
    {
        super(reason, state, vendorCode);
        this.errorPosition = errorPosition;
        this.errorLength = errorLength;
    }

    public int getErrorPosition() { return errorPosition; }

    public int getErrorLength() { return errorLength; }
}
