package com.selnerio.jdbc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

/**
 * A LOB column. The first 3 * 4 = 12 bytes of its data area come before the range given to
 * lengthField. kind decides whether a method accepts the call or throws, and for character LOBs it is
 * the factor between characters and bytes.
 */
final class LobAttribute extends AbstractColumn {

    /**
     * Number of characters or octets (bytes).
     */
    private long length;

    private ColumnType lengthField;

    /**
     * 0 - blob, 1 - clob, otherwise nclob. For character LOBs this is also
     * the number of bytes per character.
     */
    private int kind;

    LobAttribute(IntMap source, int nameOffset, int reference,
		 int dataOffset, boolean nullable, int columnIndex,
		 int typeKind) {

	super (source, nameOffset, reference, dataOffset, nullable, columnIndex);

	// Length unit and precision come from the table entries at reference + 3 and + 2. Together
	// they give the declared length.
	int lengthUnit = source.getInt (reference + 1 + 2);
	int precision = source.getInt (reference + 1 + 1);
	length = ErrorFactory.toLength (lengthUnit, precision);
	int len = ErrorFactory.decimalDigits (length);
	lengthField = new ColumnType (dataOffset + 3 * 4, len, 0);
	kind = typeKind;
	// kind 4 is folded into 3. After this step kind is only 0, 1 or 3, and every multiply or
	// divide by kind treats it as 3 bytes per character.
	if (kind == 4) {
	    kind = 3;
	}
    }

    final int getDataLength () {
	// The 12 leading bytes plus the aligned declared length. The value passes through decimalDigits,
	// as in the constructor.
	return 4 * 3 + ErrorFactory.alignUp (ErrorFactory.decimalDigits (length));
    }

    final void setDataOffsets (int dataOffset, int dataOutOffset) {
	this.dataOffset = dataOffset;
	this.dataOutOffset = dataOutOffset;
	// The lengthField range moves by the same 12 bytes as in the constructor. Input and output offsets
	// must move together.
	lengthField.setDataOffsets (dataOffset + 3 * 4, dataOutOffset + 3 * 4);
    }

    final int getPrecision () {
	// Clamped so that a LOB longer than an int can report a precision. For example, 3000000000
	// gives Integer.MAX_VALUE.
	if (length > Integer.MAX_VALUE) {
	    return Integer.MAX_VALUE;
	}

	return (int)length;
    }

    final int getScale() {
	return 0;
    }

    // java.sql.Types.CLOB or java.sql.Types.BLOB
    final int getSqlType() {
	if (kind != 0)
	    return java.sql.Types.CLOB;
	else
	    return java.sql.Types.BLOB;
    }

    final String getTypeName() {

	switch (kind) {
	case 0:
	    return "BLOB(" + length + ")";
	case 1:
	    return "CLOB(" + length + ")";
	default:
	    return "NCLOB(" + length + ")";
	}
    }

    final String getClassName() throws java.sql.SQLException {

	if (kind == 0)
	    return "[B";
        else
            return "java.lang.String";
    }

    final boolean isBinary () {
	if (kind == 0)
            return true;
        else
            return false;
    }

    final boolean isSearchable () {
	return false;
    }

    final InputStream getBinaryStream (ReplyHandler rh, RowValueCodec codec)
	throws java.sql.SQLException {

	if (kind != 0) throw ErrorFactory.create (-22006);
	return codec.openLobStream (rh, this, lengthField.getLong (codec));
    }

    final void setBinaryStream (ReplyHandler replyHandler,
				   RowValueCodec codec, InputStream x,
				   int length) throws java.sql.SQLException {

	if (kind != 0) throw ErrorFactory.create (-22006);
	writeStreamFully (replyHandler, codec, x, length);
    }

    private void writeStreamFully (ReplyHandler replyHandler,
				   RowValueCodec codec,
				   InputStream x, long length)
	throws java.sql.SQLException {
	
	if (kind != 0) throw ErrorFactory.create (-22006);

	long newLength;
	// Only a non-negative result from writeLobStream updates lengthField. A negative result leaves
	// it unchanged.
	if ((newLength = codec.writeLobStream (replyHandler, this, x, length))
	    >= 0) {
	    lengthField.setLong (codec, newLength);
	}
    }

    final void setBytes (ReplyHandler replyHandler,
			 RowValueCodec codec, byte[] x) throws java.sql.SQLException {
	if (kind != 0) throw ErrorFactory.create (-22006);

	if (x != null) {
	    long newLength;
	    if ((newLength = codec.writeLobStream (replyHandler, this,
		new ByteArrayInputStream (x),
				       x.length)) >= 0) {
		lengthField.setLong (codec, newLength);
            }
	} else {
            codec.setNull (this);
	}
    }

    final java.sql.Blob getBlob (ReplyHandler replyHandler, RowValueCodec codec)
	throws java.sql.SQLException {

	if (kind != 0) throw ErrorFactory.create (-22006);
	long lobLength = lengthField.getLong (codec);
	// Room for the 12-byte LOB locator. When getLobLocator returns false, the method returns null
	// instead of a Blob.
	byte[] locatorBytes = new byte[12];
	if (codec.getLobLocator (this, locatorBytes, 0)) {
	    return new Blob (codec.getConnection(), replyHandler, columnIndex,
	    locatorBytes, lobLength);
        }
	return null;
    }

    final void setBlob (ReplyHandler replyHandler, RowValueCodec codec,
    java.sql.Blob x) throws java.sql.SQLException {
	if (kind != 0) throw ErrorFactory.create (-22006);
	if (x == null) {
	    codec.setNull (this);
	    return;
        }
	// A Blob of this driver reads over the connection the value is sent on, so it is read first.
	InputStream in = x instanceof Blob ? new ByteArrayInputStream (x.getBytes (1, (int) x.length ()))
	    : x.getBinaryStream();
	writeStreamFully (replyHandler, codec, in, x.length());
	// The stream is closed only after the data has been written. A close failure is still reported
	// as an SQLException.
	try {
	    in.close();
        } catch (IOException e) {
	    throw ErrorFactory.create (-22077, e.getMessage());
        }
    }

    final void setAsciiStream (ReplyHandler replyHandler,
			       RowValueCodec codec, InputStream x, int length)
	throws java.sql.SQLException {

	if (kind == 0) throw ErrorFactory.create (-22006);

	long streamLength = 0;
	LobEncodingStream streamedData = null;
	if (x != null) {
	    streamedData = new LobEncodingStream (x, 1, kind);
	    // ASCII input has one byte per character, so the byte count is length * kind. For example,
	    // 10 characters into kind 3 gives 30 bytes. Dividing newLength by kind turns it back into
	    // characters for lengthField.
	    streamLength = (long) length * kind;
	}

	long newLength;
	if ((newLength = codec.writeLobStream (replyHandler, this,
			streamedData, streamLength)) >= 0) {
	    lengthField.setLong (codec, newLength / kind);
	}
    }

    final void setUnicodeStream (ReplyHandler replyHandler,
				 RowValueCodec codec, InputStream x, int length)
	throws java.sql.SQLException {
	if (kind == 0) throw ErrorFactory.create (-22006);

	long streamLength = 0;
	LobEncodingStream streamedData = null;
	if (x != null) {
	    // The length is given in bytes, two per character
	    streamedData = new LobEncodingStream (x, 2, kind);
	    // The cast binds to length before the division. For example, 21 bytes gives 10 characters,
	    // and with kind 3 that is 30 bytes.
	    streamLength = (long) length / 2 * kind;
	}

	long newLength;
	if ((newLength = codec.writeLobStream (replyHandler, this,
			streamedData, streamLength)) >= 0) {
	    lengthField.setLong (codec, newLength / kind);
	}
    }

    final void setCharacterStreamReader (ReplyHandler replyHandler,
					 RowValueCodec codec, Reader x,
					 int length) throws java.sql.SQLException {
	if (kind == 0) throw ErrorFactory.create (-22006);
	writeReaderFully (replyHandler, codec, x, length);
    }

    private void writeReaderFully (ReplyHandler replyHandler,
				   RowValueCodec codec, Reader in, long length)
	throws java.sql.SQLException  {

	if (kind == 0) throw ErrorFactory.create (-22006);

	long streamLength = 0;
	ReaderInputStream streamedData = null;
	if (in != null) {
	    streamedData = new ReaderInputStream (in, kind, false);
	    streamLength = length * kind;
        }

	long newLength;
	if ((newLength = codec.writeLobStream (replyHandler, this,
			streamedData, streamLength)) >= 0) {
	    lengthField.setLong (codec, newLength / kind);
        }
    }

    final Reader getReader (ReplyHandler replyHandler, RowValueCodec codec)
	throws java.sql.SQLException {

	if (kind == 0) throw ErrorFactory.create (-22006);
	InputStream jdbcStream;
	if ((jdbcStream = codec.openLobStream (replyHandler, this,
		       lengthField.getLong (codec) * kind)) == null) return null;
	return new InputStreamReader (jdbcStream, kind);
    }

    final InputStream getAsciiStream (ReplyHandler replyHandler,
				      RowValueCodec codec) throws java.sql.SQLException {

	if (kind == 0) throw ErrorFactory.create (-22006);
	InputStream jdbcStream;
	if ((jdbcStream = codec.openLobStream (replyHandler, this,
		       lengthField.getLong (codec) * kind)) == null) return null;
	// Only kind 3 is decoded and encoded again at 1 byte per character. kind 1 is returned as the
	// stream read from the LOB.
	if (kind == 3) {
	    InputStreamReader isr = new InputStreamReader (jdbcStream, kind);
	    jdbcStream = new ReaderInputStream (isr, 1, true);
        }
	return jdbcStream;
    }

    final InputStream getUnicodeStream (ReplyHandler replyHandler,
				        RowValueCodec codec)
	throws java.sql.SQLException {

	if (kind == 0) throw ErrorFactory.create (-22006);
	InputStream jdbcStream;
	if ((jdbcStream = codec.openLobStream (replyHandler, this,
		       lengthField.getLong (codec) * kind)) == null) return null;
	if (kind == 3) {
	    InputStreamReader isr = new InputStreamReader (jdbcStream, kind);
	    jdbcStream = new ReaderInputStream (isr, 2, true);
        }
	return jdbcStream;
    }

    final void setString (ReplyHandler replyHandler, RowValueCodec codec,
			  String x) throws java.sql.SQLException {
	if (kind == 0) throw ErrorFactory.create (-22006);
	ReaderInputStream streamedData = null;
	long streamLength = 0;
        if (x != null) {
	    StringReader reader = new StringReader (x);
	    streamedData = new ReaderInputStream (reader, kind, false);
	    // x.length() counts UTF-16 units, and each one is given kind bytes.
	    streamLength = x.length() * kind;
        }
	long newLength;
	if ((newLength = codec.writeLobStream (replyHandler, this,
			streamedData, streamLength)) >= 0) {
	    lengthField.setLong (codec, newLength / kind);
        }
    }

    final java.sql.Clob getClob (ReplyHandler replyHandler, RowValueCodec codec)
	throws java.sql.SQLException {
	if (kind == 0) throw ErrorFactory.create (-22006);
	long lobLength = lengthField.getLong (codec);
	byte[] locatorBytes = new byte[12];
	if (codec.getLobLocator (this, locatorBytes, 0)) {
	    return new Clob (codec.getConnection(), replyHandler, columnIndex,
	    locatorBytes,
			     lobLength * kind, kind == 3);
        }
	return null;
    }

    final void setClob (ReplyHandler replyHandler, RowValueCodec codec,
			java.sql.Clob x) throws java.sql.SQLException {
	if (kind == 0) throw ErrorFactory.create (-22006);
	if (x == null) {
	    codec.setNull (this);
	    return;
        }
	// As in setBlob: a Clob of this driver is read before the value is sent.
	Reader in = x instanceof Clob ? new StringReader (x.getSubString (1, (int) x.length ()))
	    : x.getCharacterStream();
	writeReaderFully (replyHandler, codec, in, x.length());
	try {
	    in.close();
        } catch (IOException e) {
	    throw ErrorFactory.create (-22077, e.getMessage());
        }
    }

    final Object getObject (ReplyHandler replyHandler, RowValueCodec codec)
	throws java.sql.SQLException {

	if (kind != 0)
	    return getClob (replyHandler, codec);
	else
	    return getBlob (replyHandler, codec);
    }
}
