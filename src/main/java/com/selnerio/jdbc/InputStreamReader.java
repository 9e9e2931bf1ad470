/*
 * Turns bytes from an InputStream into chars in one of two ways. With one byte per char they are
 * copied as Latin-1; any other bytesPerChar decodes whole three-byte groups through
 * ErrorFactory.decodeChars. read first hands out chars left from the previous call, then reads
 * fresh bytes and keeps reading while the stream reports more available. Up to two bytes of an
 * incomplete group move to the front of byteBuf and are decoded with the next read, and decoded
 * chars that do not fit the caller's array wait in charBuf. Readiness and mark/reset come from the
 * underlying stream.
 */
package com.selnerio.jdbc;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class takes a series of bytes from the wire and turns
 * it into a stream of chars, using fast array copy routines whenever possible
 * (when the chars map directly to bytes).
 */

public class InputStreamReader extends java.io.Reader
{
    private InputStream in;
    private int bytesPerChar;
    private byte[] byteBuf;
    /**
     * Holds 0 to 2 bytes kept at the start of byteBuf from the previous read because they did not
     * complete a three-byte group.
     */
    private int pendingBytes = 0;
    /**
     * Allocated on the first overflow; holds decoded chars beyond what the caller asked for.
     */
    private char[] charBuf;
    /** current read position inside charBuf */
    private int charPos = 0;
    /** end of data inside charBuf */
    private int charLimit = 0;

    public InputStreamReader( InputStream in,
                              int bytesPerChar )
    {
        this.in = in;
        this.bytesPerChar = bytesPerChar;
        this.byteBuf = new byte[12249];
    }

    public int read( char[] cbuf,
                     int off,
                     int len )
                     throws IOException
    {
        int bytesRead;

        int pos = off;

        // copy data derived from last read:
        if (charLimit>0)
        {
            // Leftovers are handed out before any new bytes are read, so chars keep their order;
            // both positions reset once charBuf is drained.
            int num = charLimit-charPos;
            if (num>len) num = len;
            System.arraycopy(charBuf, charPos, cbuf, off, num);
            pos += num;
            charPos += num;
            if (charPos==charLimit)
            {
                charLimit = 0;
                charPos = 0;
            }
        }

        if (pos<off+len)
        {
            assert charLimit==0;

            // Asks for enough bytes to fill the chars still wanted, limited to the space after the
            // pending bytes. For example, 100 chars at 3 bytes per char with 2 pending asks for 300.
            int size = Math.min((off+len-pos)*bytesPerChar, byteBuf.length-pendingBytes);
            bytesRead = in.read(byteBuf,
                    pendingBytes,
                    size);

            // At end of stream, returns the count already delivered, or -1 if none; this is the
            // only return of -1.
            if (bytesRead==-1) return pos>off ? pos-off : -1;
            // Counts the carried bytes together with the new ones, since decoding starts at
            // byteBuf index 0.
            bytesRead += pendingBytes;

            do
            {
                if (bytesPerChar == 1)
                {
                    ErrorFactory.copyLatin1ToChars(cbuf, pos, byteBuf, 0, bytesRead);
                    pos += bytesRead;
                }
                else
                {
                    // Only whole groups are decoded: 301 bytes decode 300 and carry 1.
                    int mod3 = bytesRead%3;
                    int length = ErrorFactory.decodeChars(cbuf, pos, byteBuf, 0, bytesRead-mod3);

                    // When the decoded chars exceed the room left, the same bytes are decoded
                    // again into charBuf. Only the part that fits is copied out, and the rest
                    // waits for the next call.
                    if (length>off+len-pos)
                    {
                        if (charBuf==null)
                        {
                            charBuf = new char[byteBuf.length/3];
                        }

                        charLimit = ErrorFactory.decodeChars(charBuf, charPos, byteBuf, 0, bytesRead-mod3);
                        length = Math.min(off+len-pos, charLimit);
                        assert length<=off+len-pos;
                        System.arraycopy(charBuf, charPos, cbuf, pos, length);
                        charPos += length;

                        if (charPos==charLimit)
                        {
                            charLimit = 0;
                            charPos = 0;
                        }
                    }

                    // Moves the incomplete group's bytes to the front so the next read appends
                    // after them.
                    if (mod3==2)
                    {
                        byteBuf[0] = byteBuf[bytesRead-2];
                        byteBuf[1] = byteBuf[bytesRead-1];
                    }
                    else if (mod3==1)
                    {
                        byteBuf[0] = byteBuf[bytesRead-1];
                    }

                    pendingBytes = mod3;

                    pos += length;
                }

                // Reads again only while chars are still wanted and available() reports buffered
                // bytes, so a call that already produced data does not block waiting for more.
                if (pos<off+len && in.available()!=0)
                {
                    size = Math.min((off+len-pos)*bytesPerChar, byteBuf.length-pendingBytes);
                    bytesRead = in.read(byteBuf, pendingBytes, size);
                    if (bytesRead==-1) break;
                    bytesRead += pendingBytes;
                    continue;
                }
                else break;
            }
            while (true);
        }

        return pos - off;
    }

    public void close()
            throws IOException
    {
        in.close();
    }

    public boolean ready()
                         throws IOException
    {
        // Only a LobStream can report readiness; any other stream reports false.
        return in instanceof LobStream? ((LobStream)in).isReady(): false;
    }

    public void mark(int readAheadLimit)
                     throws IOException
    {
        in.mark(readAheadLimit);
    }

    public boolean markSupported()
    {
        return in.markSupported();
    }

    public void reset()
               throws IOException
    {
        in.reset();
    }

}
