package com.selnerio.jdbc;

/**
 * An SQLException that also carries the position and length of the error in the statement text
 * (-1 when unknown).
 */
public class SQLException extends java.sql.SQLException
{
    private final int errorPosition;
    private final int errorLength;

    public SQLException(String reason, String state, int vendorCode, int errorPosition, int errorLength)
    {
        super(reason, state, vendorCode);
        this.errorPosition = errorPosition;
        this.errorLength = errorLength;
    }

    public int getErrorPosition() { return errorPosition; }

    public int getErrorLength() { return errorLength; }
}
