package com.selnerio.jdbc;

/**
 * IntMap extends the mimBuf class and adds functions for treating the buffer byte
 * array as an array of 32 bit integers.<br>
 * The integers are numbered starting with 1.
 */

public class IntMap extends MimBuf
{
    /**
     * Absolute index into data, not relative to base; position() gives it relative to base.
     */
    int pos = 0;
    private int base = 0;
    /** Set on the view a login request is built in. */
    boolean login;

    IntMap(MimBuf source, int headerSize)
    {
        super(source);
        // Slot 1 starts headerSize-1 words into data. For example, headerSize 3 gives base 8, so
        // slot 1 covers bytes 8 to 11.
        this.base = (headerSize-1)<<2;
    }

    /**
     * Sets the int element (slot) of the buffer byte array
     * @param slot Slot offset
     * @param value 32 bit integer to put into position slot in the buffer.
     */
    final public void setInt(int slot, int value)
    {
        // When longFormat is set, the int is stored high byte first, otherwise low byte first. For
        // example, 0x01020304 becomes 01 02 03 04 or 04 03 02 01. getInt must see the same longFormat
        // value that setInt did.
        if (longFormat)
        {
            int byteOffset = base+slot*4;
            this.data[--byteOffset] = (byte)value;
            value >>= 8;
            this.data[--byteOffset] = (byte)value;
            value >>= 8;
            this.data[--byteOffset] = (byte)value;
            value >>= 8;
            this.data[--byteOffset] = (byte)value;
        }
        else
        {
            int byteOffset = base+(slot-1)*4;
            this.data[byteOffset++] = (byte)value;
            value >>= 8;
            this.data[byteOffset++] = (byte)value;
            value >>= 8;
            this.data[byteOffset++] = (byte)value;
            value >>= 8;
            this.data[byteOffset] = (byte)value;
        }
    }

    /**
     * Returns the int element (slot) from the buffer byte array
     * @param slot Slot offset
     * @return 32 bit integer found on position slot in the buffer byte array
     */
    final public int getInt(int slot)
    {
        // Mirrors setInt's byte order for the current value of longFormat.
        if (longFormat)
        {
            int byteOffset = base+(slot-1)*4;
            return
                ((data[byteOffset++] & 0xFF) << 24) +
                ((data[byteOffset++] & 0xFF) << 16) +
                ((data[byteOffset++] & 0xFF) << 8) +
                (data[byteOffset] & 0xFF);
        }
        else
        {
            int byteOffset = base+slot*4;
            return
                ((data[--byteOffset] & 0xFF) << 24) +
                ((data[--byteOffset] & 0xFF) << 16) +
                ((data[--byteOffset] & 0xFF) << 8) +
                (data[--byteOffset] & 0xFF);
        }
    }

    /**
     * Sets the long (two int's) element (slot) of the buffer byte array
     * @param slot Slot offset
     * @param value 64 bit long to put into position slot in the buffer.
     */
    final public void setLong(int slot, long value)
    {
        // The low 32 bits go into slot and the high 32 bits into slot+1, and getLong joins them in
        // that order.
        setInt(slot, ErrorFactory.lowWord(value));
        setInt(slot + 1, ErrorFactory.highWord(value));
    }

    /**
     * Returns the long (two int's) element (slot) from the buffer byte array
     * @param slot Slot offset
     * @return 64 bit long found on position slot in the buffer byte array
     */
    final public long getLong(int slot)
    {
        return ErrorFactory.joinWords(getInt(slot), getInt(slot+1));
    }

    final int writeBytes(byte[] array) throws java.sql.SQLException
    {
        int length = array.length;
        // Fails with error 44 and leaves the buffer unchanged unless at least one byte stays free
        // after the copy, so an exact fit is refused too.
        if(this.pos + length < this.data.length)
        {
            System.arraycopy(array, 0, this.data, this.pos, length);
            this.pos += length;
            return length;
        }
        else
        {
            throw ErrorFactory.create(44, "Populating network buffer (size insufficient)");
        }
    }

    final void copyOut(int offset, int length, byte[] dest, int destPos)
    {
        System.arraycopy(this.data, offset, dest, destPos, length);
    }

    final void readBytesInto(int length, byte[] dest, int destPos)
    {
        this.copyOut(this.pos, length, dest, destPos);
        this.pos += length;
    }

    final byte[] readBytes(int num)
    {
        byte[] bytes = new byte[num];
        this.readBytesInto(num, bytes, 0);
        return bytes;
    }

    final void writeHeader(byte[] bytes, int offset, int packetSize)
    {
        System.arraycopy(bytes, offset, this.data, this.pos, 12);
        this.pos += 12;
    }

    final int writeStr(String str) throws java.sql.SQLException
    {
        char[] chars = str.toCharArray();
        return this.writeChars(chars, chars.length);
    }

    final int writeChars(char[] chars, int length) throws java.sql.SQLException
    {
        int numBytes = ErrorFactory.encodeChars(this.data, this.pos, chars, 0, length);
        this.pos += numBytes;
        return numBytes;
    }

    final int writeNcharStr(String str) throws java.sql.SQLException
    {
        char[] chars = str.toCharArray();
        return this.writeNcharChars(chars, chars.length);
    }

    final int writeNcharChars(char[] chars, int maxlength) throws java.sql.SQLException
    {
        int numBytes = ErrorFactory.encodeNchars(this.data, this.pos, this.data.length, chars, 0, maxlength);
        this.pos += numBytes;
        // Returns the byte count divided by 3, e.g. 12 bytes gives 4.
        return numBytes / 3;
    }

    final public String readStr(int length)
    {
        String str = ErrorFactory.decodeBytes(this.data, this.pos, length);
        this.pos += length;
        return str;
    }

    final public String readNCHARStr(int length)
    {
        String str = ErrorFactory.decodeNchars(this.data, this.pos, length);
        this.pos += length;
        return str;
    }

    final public String readStrLatin1orNcharChars(int length)
    {
        // Servers below version 65 send single-byte text, and newer ones 3 bytes per char, e.g.
        // length 10 reads 30 bytes.
        if(this.connection.getProtocolVersion() < 65)
        {
            return this.readStr(length);
        }
        else
        {
            return this.readNCHARStr(length * 3);
        }
    }

    final public String readStrLatin1orNcharBytes(int length)
    {
        if(this.connection.getProtocolVersion() < 65)
        {
            return this.readStr(length);
        }
        else
        {
            return this.readNCHARStr(length);
        }
    }

    final public String readNulltermStr()
    {
        int i;
        // The buffer must hold a zero byte at or after pos, or the scan runs off the array. pos
        // ends just past the terminator.
        for(i = 0; data[this.pos+i] != 0; i++)
            ;
        String str = ErrorFactory.decodeBytes(this.data, this.pos, i);
        this.pos += i + 1;
        return str;
    }

    final public String readHighTermStr()
    {
        int i;
        // Same as readNulltermStr, but ended by a 0xFF byte.
        for(i = 0; data[this.pos+i] != -1; i++)
            ;
        String str = ErrorFactory.decodeBytes(this.data, this.pos, i);
        this.pos += i + 1;
        return str;
    }

    final void seekToSlot(int slot)
    {
        this.pos = this.base + (slot-1) * 4;
    }

    final public void setIntPos(int slot, int offset)
    {
        this.pos = this.base + (slot-1) * 4 + offset;
    }

    final void seekAbs(int position)
    {
        this.pos = this.base + position;
    }

    final int position()
    {
        return this.pos - this.base;
    }

    final void copyHeaderFrom(int slotNeedNotBeValid, IntMap other, int unused1, int length)
    {
        this.copyBlockFrom(12, other, 12, length);
    }

    final void copyBlockFrom(int thisIndex, IntMap other, int otherIndex, int length)
    {
        System.arraycopy(other.data, other.base + otherIndex, this.data, this.base + thisIndex, length);
    }

    final void ensureCapacity2(int required)
    {
        this.growBuffer(required, 0);
    }

    final void growBuffer(int required, int position)
    {
        // The header bytes before base are kept, and the body is moved position bytes further in
        // and cut to fit. For example, base 8, required 100 and position 4 give 108 bytes, with
        // the old body starting at 12.
        byte[] newBuffer = new byte[required + this.base];
        System.arraycopy(this.data, 0, newBuffer, 0, this.base);
        int bytesToCopy = Math.min(this.data.length - this.base, required - position);
        System.arraycopy(this.data, this.base, newBuffer, position + this.base, bytesToCopy);
        this.data = newBuffer;
    }

    final boolean hasRoomFor(int i)
    {
        // i counts from base, not from pos.
        return this.canHold(this.base + i);
    }

    final int remaining()
    {
        // Counts bytes after the header, not after pos.
        return this.data.length - this.base;
    }

    protected static int headerSize;

    static
    {
        headerSize = 3;
    } //header offsets


    final void setHeaderInts(int dataWords, int verb, int length)
    {
        this.setInt(1, dataWords);
        this.setInt(2, verb);
        this.setInt(3, length);
    }


    final void setHeader(int dataWords, int verb)
    {
        this.setHeaderInts(dataWords, verb, ErrorFactory.toWords(this.data.length - this.base));
    }


    final void writeSize(int wordLength)
    {
        this.setHeader(ErrorFactory.toWords(this.pos - this.base + 1), 12);
    }

    final void setHeaderDefaults()
    {
        this.setHeader(headerSize, headerSize);
    }

    final int getDataEnd()
    {
        // Slot 1 holds the data length in 32-bit words, e.g. base 8 with 5 words ends at byte 28.
        return this.base+4*this.getInt(1);
    }

    final IntMap duplicate()
    {
        int size = getDataEnd();

        IntMap r;
        try
        {
            r = (IntMap)clone();
        }
        catch (CloneNotSupportedException e)
        {
            // A clone failure becomes an unchecked Error.
            throw new Error(e.getMessage());
        }
        // clone() copies the reference to data, so the copy needs its own array; only bytes up to
        // getDataEnd() are copied.
        r.data = connection.cipher.allocateBuffer(size); // clone had the same storage
        System.arraycopy(data,0,r.data,0,size);
        // Clears spareData on this buffer, not on the copy.
        spareData = null;
        return r;
    }
}
