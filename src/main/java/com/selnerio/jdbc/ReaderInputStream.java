package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Gives the characters of a Reader as bytes, bytesPerChar big-endian bytes per char (1 = Latin-1,
 * 2 = UTF-16, 3 = the NCHAR form). At one byte per char a char above 0xFF becomes '?' when
 * lenient (reading a LOB back), otherwise it raises UnsupportedEncodingIOException, which
 * Connection.sendStream turns into -22052 after padding the request.
 */
final class ReaderInputStream extends InputStream
{
    private Reader in;
    private int width;
    private boolean lenient;
    private char[] chars = new char[4096];
    private byte[] bytes;
    private int pos;
    private int end;

    ReaderInputStream(Reader in, int bytesPerChar, boolean lenient)
    {
        this.in = in;
        this.width = bytesPerChar;
        this.lenient = lenient;
        this.bytes = new byte[chars.length * bytesPerChar];
    }

    private boolean fill() throws IOException {
        int n;
        do {
            n = in.read(chars, 0, chars.length);
        } while (n == 0);
        if (n < 0) {
            return false;
        }
        pos = 0;
        end = 0;
        for (int i = 0; i < n; i++) {
            int c = chars[i];
            if (width == 1 && c > 0xFF) {
                if (!lenient) {
                    throw new UnsupportedEncodingIOException("character " + c + " is not Latin-1");
                }
                c = '?';
            }
            for (int k = width - 1; k >= 0; k--) {
                bytes[end++] = (byte)(c >> (8 * k));
            }
        }
        return true;
    }

    public int read() throws IOException {
        if (pos == end && !fill()) {
            return -1;
        }
        return bytes[pos++] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (pos == end && !fill()) {
            return -1;
        }
        int n = Math.min(len, end - pos);
        System.arraycopy(bytes, pos, b, off, n);
        pos += n;
        return n;
    }

    public int available() {
        return end - pos;
    }

    public void close() throws IOException {
        in.close();
    }
}
