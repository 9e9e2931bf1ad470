/*
 * Widens a byte stream: every group of `bytes` source bytes becomes one value, which is returned
 * as `width` bytes, most significant first. The first byte returned is '?' if the value does not
 * fit in width bytes. With bytes=2 and width=2, input 0x12 0x34 yields 0x12 then 0x34.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;

final class LobEncodingStream extends InputStream {
    private java.io.InputStream src;
    private int width;
    private int bytes;
    private byte[] buf;
    private int bufpos;

    public LobEncodingStream(java.io.InputStream src, int bytes, int width) {
        this.src = src;
        this.bytes = bytes;
        this.width = width;
        this.buf = new byte[this.width-1];
        this.bufpos = 0;
    }

    public final int read() throws IOException {
        if (bufpos==0) {
            int value = 0;
            for(int i=0; i<bytes; i++) {
                int b;
                if ((b=src.read())==-1)
                    return -1;
                value = (value<<8) | b&0xff;
            }
            // buf is filled from the low byte upward, and --bufpos later returns it from the high
            // byte down; a source end partway through a group returns -1 and drops the bytes
            // already read.
            for(int i=0; i<buf.length; i++) {
                buf[bufpos++] = (byte) value;
                value = value>>8;
            }
            if (value>255)
                return '?';
            else
                return value;
        } else {
            return ErrorFactory.toUnsigned(buf[--bufpos]);
        }
    }
}
