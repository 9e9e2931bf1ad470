package com.selnerio.jdbc;

/**
 * A character that the target encoding cannot hold was met while a stream was read; the driver
 * reports it as -22052.
 */
public class UnsupportedEncodingIOException extends java.io.IOException
{
    public UnsupportedEncodingIOException(String message)
    {
        super(message);
    }
}
