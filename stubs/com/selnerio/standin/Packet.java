// Stand-in for the Selnerio SQL server (not the real product).
package com.selnerio.standin;

/**
 * One request as it came off the wire, reused for its reply: big-endian words, word 0 = length in
 * bytes, word 1 = request code. Text is Latin-1 (one byte) or NCHAR (3-byte big-endian code point).
 */
final class Packet {
    byte[] data;
    int length;

    Packet(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    int getWord(int w) {
        int o = 4 * w;
        return (data[o] & 0xFF) << 24 | (data[o + 1] & 0xFF) << 16 | (data[o + 2] & 0xFF) << 8 | data[o + 3] & 0xFF;
    }

    void setWord(int w, int v) {
        ensure(4 * w + 4);
        int o = 4 * w;
        data[o] = (byte) (v >> 24);
        data[o + 1] = (byte) (v >> 16);
        data[o + 2] = (byte) (v >> 8);
        data[o + 3] = (byte) v;
    }

    // Low half in word w, high half in w + 1 (IntMap.setLong).
    long getLong(int w) {
        return (long) getWord(w + 1) << 32 | getWord(w) & 0xFFFFFFFFL;
    }

    void setLong(int w, long v) {
        setWord(w, (int) v);
        setWord(w + 1, (int) (v >>> 32));
    }

    String readNchar(int off, int chars) {
        StringBuilder sb = new StringBuilder(chars);
        for (int i = 0; i < chars; i++, off += 3)
            sb.appendCodePoint((data[off] & 0xFF) << 16 | (data[off + 1] & 0xFF) << 8 | data[off + 2] & 0xFF);
        return sb.toString();
    }

    int writeNchar(int off, String s) {
        int start = off;
        ensure(off + 3 * s.length());
        for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i)), off += 3) {
            int c = s.codePointAt(i);
            data[off] = (byte) (c >> 16);
            data[off + 1] = (byte) (c >> 8);
            data[off + 2] = (byte) c;
        }
        return off - start;
    }

    String readLatin1(int off, int n) {
        return new String(data, off, n, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    int writeLatin1(int off, String s) {
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        ensure(off + b.length);
        System.arraycopy(b, 0, data, off, b.length);
        return b.length;
    }

    void ensure(int bytes) {
        if (data.length < bytes)
            data = java.util.Arrays.copyOf(data, Math.max(bytes, 2 * data.length));
    }
}
