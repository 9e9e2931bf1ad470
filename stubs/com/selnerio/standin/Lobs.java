/*
 * Stand-in for the Selnerio SQL server (not the real product).
 *
 * The LOB values of one session (Session.lobs), kept by locator, and the LOB requests 115 and 116.
 * A value is kept as its wire bytes: BLOB as is, CLOB Latin-1 (1 byte per char, '?' above 0xFF),
 * NCLOB 3 bytes per UTF-16 char, big-endian. Locator (12 bytes): bytes 0-3 = value number from 1,
 * big-endian, bytes 4-11 zero; all zero = an empty value (the driver zeroes it for an empty write).
 * In a row a LOB is these 12 bytes, then its length (ValueCodec).
 *
 * Words are 32-bit big-endian, w = byte offset / 4; a long is two words, low word first.
 * Both requests have 76 bytes of header (words 0-18):
 *   w0 packet length, w1 opcode, w2 status (driver sends 1; reply 0 = ok, negative = error with a
 *   record for request 120), w3 session id, w4 statement id, w5-7 header (14, 14, capacity),
 *   w8-9 value length in bytes, w10 0, w11-12 1-based byte position, w15 column index,
 *   w16-18 locator.
 * 115 (streamed write into a LOB parameter): w13 0, w14 n = chunk size, w0 = 76 + n and the n
 *   bytes follow at byte 76. Position 1 starts a new value of w8-9 bytes; later chunks go into the
 *   value named by w16-18. Reply (76 bytes): w2, w16-18 = the locator, which the driver copies
 *   back into its parameter row.
 * 116 (ranged read): w13-14 n = bytes asked for. Reply: w2, w13 0 (positive makes the driver
 *   raise -22046), w14 = n sent, w0 = 76 + n, then the n bytes from the position.
 */
package com.selnerio.standin;

import java.util.ArrayList;
import java.util.List;

final class Lobs {
    /** Stand-in error code for an unknown locator. */
    static final int BAD_LOCATOR = -7009;

    private final List<byte[]> values = new ArrayList<>();

    boolean handle(int opcode, Packet p, Session s) throws java.io.IOException {
        if (opcode != 115 && opcode != 116) {
            return false;
        }
        long at = p.getLong(11) - 1;
        int n = opcode == 115 ? p.getWord(14) : (int) p.getLong(13);
        byte[] v;
        if (opcode == 115 && at == 0) {
            v = new byte[(int) p.getLong(8)];
            values.add(v);
            p.setWord(16, values.size());
            p.setWord(17, 0);
            p.setWord(18, 0);
        } else {
            v = get(p.data, 64);
        }
        p.length = 76;
        if (v == null || at < 0) {
            s.addError(BAD_LOCATOR, "0F001", "Invalid LOB locator");
            p.setWord(2, BAD_LOCATOR);
        } else {
            p.setWord(2, 0);
            n = (int) Math.max(0, Math.min(n, v.length - at));
            if (opcode == 115) {
                System.arraycopy(p.data, 76, v, (int) at, n);
            } else {
                p.ensure(76 + n);
                System.arraycopy(v, (int) at, p.data, 76, n);
                p.setWord(13, 0);
                p.setWord(14, n);
                p.length = 76 + n;
            }
        }
        p.setWord(0, p.length);
        return true;
    }

    /**
     * Keeps v (byte[], String, java.sql.Blob or java.sql.Clob) for a result row and returns its
     * locator. kind as LobAttribute: 0 BLOB, 1 CLOB, 3 NCLOB.
     */
    byte[] register(Object v, int kind) throws java.sql.SQLException {
        if (v instanceof java.sql.Blob) {
            java.sql.Blob b = (java.sql.Blob) v;
            v = b.getBytes(1, (int) b.length());
        } else if (v instanceof java.sql.Clob) {
            java.sql.Clob c = (java.sql.Clob) v;
            v = c.getSubString(1, (int) c.length());
        }
        byte[] b;
        if (v instanceof byte[]) {
            b = (byte[]) v;
        } else {
            String t = (String) v;
            int w = kind > 1 ? 3 : 1;
            b = new byte[t.length() * w];
            for (int i = 0, o = 0; i < t.length(); i++) {
                int c = t.charAt(i);
                if (w == 1) {
                    b[o++] = (byte) (c > 0xFF ? '?' : c);
                } else {
                    b[o++] = (byte) (c >> 16);
                    b[o++] = (byte) (c >> 8);
                    b[o++] = (byte) c;
                }
            }
        }
        values.add(b);
        int id = values.size();
        return new byte[] {(byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    /** Length of a registered value in chars (CLOB/NCLOB) or bytes (BLOB): the number a row carries. */
    long length(byte[] loc, int off, int kind) {
        byte[] v = get(loc, off);
        return v == null ? 0 : v.length / (kind > 1 ? 3 : 1);
    }

    /**
     * The value behind a locator from a parameter row (written by 115): byte[] for kind 0, else a
     * String; an all-zero or unknown locator gives an empty value.
     */
    Object resolve(byte[] loc, int off, int kind) {
        byte[] v = get(loc, off);
        if (v == null) {
            v = new byte[0];
        }
        if (kind == 0) {
            return v;
        }
        StringBuilder sb = new StringBuilder();
        if (kind == 1) {
            for (byte c : v) {
                sb.append((char) (c & 0xFF));
            }
        } else {
            for (int i = 0; i + 2 < v.length; i += 3) {
                sb.appendCodePoint((v[i] & 0xFF) << 16 | (v[i + 1] & 0xFF) << 8 | v[i + 2] & 0xFF);
            }
        }
        return sb.toString();
    }

    private byte[] get(byte[] b, int off) {
        int id = (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
        return id > 0 && id <= values.size() ? values.get(id - 1) : null;
    }
}
