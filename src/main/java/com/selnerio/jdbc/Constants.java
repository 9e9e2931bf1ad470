package com.selnerio.jdbc;

/**
 * Numeric constants shared by the driver.
 */
final class Constants {
    /**
     * Static but not final, so it is not a compile-time constant and is read from this field at
     * run time.
     */
    static long magicValue = 0x00001c8a;
}
