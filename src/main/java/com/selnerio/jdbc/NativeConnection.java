package com.selnerio.jdbc;

/**
 * The native communication library, tried by the -mimcomm option.
 */
final class NativeConnection
{
    private NativeConnection() {}

    /** Loads the library "mimcomm" and says whether that worked. */
    static void tryLoad()
    {
        try
        {
            System.loadLibrary("mimcomm");
            System.out.println("mimcomm loaded");
        }
        catch (Throwable e)
        {
            System.out.println("Unable to load mimcomm: " + e);
        }
    }
}
