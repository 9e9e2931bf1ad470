/*
 * Holds a byte array with start and end offsets; the constructor sets nothing, so data is null and
 * offsets zero.
 */
package com.selnerio.jdbc;

// ------------------------------------------------------------------------
//                                  PacketBuffer
//
//
// Buffer of packet data
//
// ----------------------------------------------------------------------
final class PacketBuffer {
    int start;
    int end;
    byte[] data;   // Storage

    PacketBuffer(BufferedResultSet target) {
    }



}
