package com.selnerio.jdbc;

// -----------------------------------------------------------------------
//                              ReadState
//
//
// TMP object used to contain state needed when reading large columns
// source into a Reader or an InputStream or written into a Clob or a Blob.
//
// -----------------------------------------------------------------------
final class ReadState {
    int pending;                // nr of bytes that still remain to be read
    int position;		// read position in byte
    int limit;			// upper limit for remaining read in byte
    int bufferSize;		// the size of the data stream buffer
    RowValueCodec accessor;	// current accessor
    boolean eof;

    ReadState(RowValueCodec accessor, int maxColumnSize,
	      boolean unicode) {
	this.accessor = accessor;
	// The buffer is four times the scaled maximum column size.
	this.bufferSize =
	    ErrorFactory.scaleSize(maxColumnSize) << 2;
	eof = false;
    }

    final boolean isExhausted() {
	// True only when nothing is pending and the read position has reached the limit.
	if (pending == 0 && position == limit) {
	    return true;
	} else {
	    return false;
	}
    }
}
