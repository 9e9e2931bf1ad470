/*
 * Keeps a private copy of every reply block received, each tagged with the first and last row it
 * holds, so that returning to a row already read points recvBuf and sendBuf at the cached bytes
 * instead of asking the server again. For the scrollable buffered type (-1009) every move goes
 * through positionCursor: it sizes and writes a fetch request into sendBuf when the target row
 * lies outside the current block, calls fetchRows, then stores the row's byte offset in slot 4.
 * Once expectedType is forward-only, most moves go to the superclass, but next() still looks in
 * the cache first. recvBuf and sendBuf are kept on one shared byte array, and blocks are always
 * fetched in order after highWaterMark.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;

/**
 * BufferedResultSet buffers up complete blocks of the result set in
 * memory. This happens by caching the data of the received MimBuf's.
 * Fetching is then done by simply looking at the correct region in
 * the buffer.
 */
public class BufferedResultSet extends ResultSet {

    // Fetch direction.
    private int fetchDirection = FETCH_FORWARD;

    /**
     * Highest bufferEndRow received so far; it only grows, and fetchRows asks for the row after
     * it, so the cached blocks cover one unbroken range of rows from the start.
     */
    private int highWaterMark = 0;

    /**
     * Row count for the next fetch; positionCursor sets it before each fetch, and the prefetch
     * sizing in fetchRows reads it.
     */
    private int fetchSize;

    BufferedResultSet(Statement statement, Connection connection,
                      int statementId, ResultSetMetaData metaData, int concurrency, 
                      int fetchSize, int maxRows, 
                      MimBuf recvBuf, RowValueCodec sendBuf)
        throws SQLException {
        // The type starts as buffered scrollable (-1009); setType can later narrow it to
        // forward-only, which lets cached blocks be dropped.
        super(statement, connection, statementId, metaData, concurrency,
              fetchSize, maxRows, recvBuf, sendBuf);

        typeDescription = "buffered forward only";

        // Buffered scrollable result set type
        expectedType = -1009;
    }

    /**
     * Slots that are null are free, and fetchRows fills the first free slot. When every slot is
     * taken the array grows to 2n+10, so 2 slots become 14 and then 38. close sets it to null,
     * which getType reads as the end of buffering.
     */
    private PacketBuffer[] cachedBlocks = new PacketBuffer[2];

    /**
     * A negative row counts back from the end, so -1 is the last row, and it makes the loop read
     * blocks until lastRow is known. A positive row beyond the cached range makes it read block
     * after block until that row is reached or the end is found.
     */
    protected final void fetchRows(int row) throws SQLException {
    	if (!findCachedBlock(row)) {
            do {
                // A cached block's array may be in use here; the reply must not overwrite it.
                recvBuf.data = sendBuf.data = java.util.Arrays.copyOf(sendBuf.data, recvBuf.capacity);
                // Always asks for the row after highWaterMark, not for the target row, so no block
                // is skipped and the cache stays contiguous.
                super.fetchRows(highWaterMark+1);

                if (bufferEndRow > highWaterMark) {
                    highWaterMark = bufferEndRow;
                }

                // Add the current packetbuffer to the cache
                MimBuf buf = recvBuf;
                int start = blockStart;
                int end = bufferEndRow;
                int i = 0;

                // Takes the first free slot, which may be one that findCachedBlock emptied
                // earlier.
                while (i < cachedBlocks.length && cachedBlocks[i] != null) {
                    i++;
                }

                if (i >= cachedBlocks.length) {
                    PacketBuffer[] tmp =
                        new PacketBuffer[2*cachedBlocks.length + 10];
                    System.arraycopy(cachedBlocks, 0, tmp, 0,
                                     cachedBlocks.length);
                    cachedBlocks = tmp;
                }

                // Create a new PacketBuffer to add to the cache
                cachedBlocks[i] = new PacketBuffer(this);
                // Set the byte[] for the PacketBuffer, but
                // only set the part that is used (i.e. just
                // not all of the byte array which might
                // be large
                int messageSize = buf.intMap(1).getInt(1);

                // Copies only the used length of the reply, read from its header, rather than the
                // whole receive array.
                cachedBlocks[i].data = new byte[messageSize];
                System.arraycopy(buf.data, 0, cachedBlocks[i].data, 0,
                        messageSize);
    
                // Make sure that the same byte[] is used by the
                // request buffer
                assert(buf.data == sendBuf.data);

                // Set the start, end position of the block
                cachedBlocks[i].start = start;
                cachedBlocks[i].end = end;

                // Now prefetch if needed
                if ((row > bufferEndRow) || (row < 0)) {
                    // More blocks are needed and the end is still unknown, so the next request is
                    // built here. Its size is at most fetchSize rows and at most as many rows as
                    // fit in 500000 bytes.
                    if (lastRow == -1) {

                        int sendMsgSize = rowLayout.requestSize(1);

                        int recvBufSize =
                            rowLayout.replySize(Math.min(fetchSize,
                                    rowLayout.rowsInBytes(
                                    500000)));

                        int bufSize = Math.max(sendMsgSize, recvBufSize);

                        if (sendBuf == null) {
                            sendBuf = recvBuf.prepareRequest(bufSize);
                        }

                        if (fetchRequestSize > 0) {
                            // Slot 1 holds the request length, which is the header alone when
                            // fetchRequestSize is zero. Slot 3 holds the reply buffer size, header
                            // plus bufSize turned into words by toWords.
                            sendBuf.setInt(1, IntMap.headerSize +
                                ErrorFactory.toWords(sendMsgSize));
                        } else {
                            sendBuf.setInt(1, IntMap.headerSize);
                        }

                        sendBuf.setInt(3, IntMap.headerSize +
                            ErrorFactory.toWords(bufSize));

                        sendBuf.seekToSlot(4);
                    }

                }
            } while (((row > bufferEndRow) || (row < 0)) && (lastRow == -1));
    	}

    	// After the loop lastRow is known, so the negative row is turned into a row number and its
    	// block is made current. For example, lastRow 100 and row -3 give 98, while row -200 is
    	// clamped to row 1.
    	if(row < 0) {
            assert lastRow >= 0;

            int firstRetrieved = lastRow + 1 + row;

            if (firstRetrieved < 1) {
                firstRetrieved = 1;
            }

            boolean res = findCachedBlock(firstRetrieved);

            assert res;
    	}
    }

    /**
     * Scans every slot. On a hit it moves both buffers onto the cached array and restores
     * blockStart, bufferEndRow and currentRow. In forward-only mode, blocks met before the hit
     * whose last row is at or before the target are freed. Slots after a hit are not examined.
     */
    private boolean findCachedBlock(int row) {
        for (int i = 0; i < cachedBlocks.length; i++) {
            if (cachedBlocks[i] != null) {
                if ((cachedBlocks[i].start <= row) &&
                    (cachedBlocks[i].end >= row)) {

                    recvBuf.data = cachedBlocks[i].data;
                    sendBuf.data = cachedBlocks[i].data;

                    blockStart = cachedBlocks[i].start;
                    bufferEndRow = cachedBlocks[i].end;
                    currentRow = row;
                    return true;
                }

                if ((expectedType == ResultSet.TYPE_FORWARD_ONLY) &&
                        (cachedBlocks[i].end <= row)) {
                    cachedBlocks[i] = null;
                }

            }

        }

        return false;
    }

    /**
     * Forward-only: serve the next row from the cache if it is there, otherwise let the superclass
     * read on. Scrollable: stepping past a known last row parks the cursor after last.
     */
    public boolean next() throws SQLException {
        synchronized (lock) {
            if (expectedType == ResultSet.TYPE_FORWARD_ONLY) {
                if (!findCachedBlock(currentRow + 1)) {
                    return super.next();
                }

                return true;
            }

            // Resultset must be scrollable.
            checkScrollable(scrollType);

            if (lastRow != -1 && currentRow + 1 > lastRow) {
                currentRow = lastRow + 1;
                return false;
            }

            return positionCursor(currentRow + 1);
        }
    }

    public boolean previous() throws SQLException {
        if (expectedType == ResultSet.TYPE_FORWARD_ONLY) {
            return super.previous();
        }

        synchronized (lock) {
            checkScrollable(scrollType);

            // Moving to row 0 or below parks the cursor before the first row.
            if ((currentRow - 1 <= 0)) {
                currentRow = 0;
                return false;
            }

            return positionCursor(currentRow - 1);
        }
    }


    public boolean absolute(int row) throws SQLException {
        if (expectedType == ResultSet.TYPE_FORWARD_ONLY) {
            return super.absolute(row);
        }

        synchronized (lock) {
            checkScrollable(scrollType);

            // With lastRow known, -1 maps to lastRow and -k to lastRow+1-k. For example, lastRow
            // 10 and row -11 give 0, which means before first. If lastRow is unknown, the negative
            // row goes to positionCursor unchanged. Row 0 ends at the exception below.
            if ((row < 0) && (lastRow > 0)) {
                if (lastRow + row + 1 <= 0) {
                    currentRow = 0;
                    return false;
                }

                return positionCursor(lastRow + row + 1);
            }
            else
            if (row != 0) {
                return positionCursor(row);
            }
        }

        throw ErrorFactory.create(-22072);
    }


    public boolean relative(int rows) throws SQLException {
        if (expectedType == ResultSet.TYPE_FORWARD_ONLY) {
            return super.relative(rows);
        }

        synchronized (lock) {
            // The sum is taken before checkScrollable, but nothing is changed until after that
            // check.
            final int newRow = currentRow + rows;

            checkScrollable(scrollType);

            if (newRow <= 0) {
                currentRow = 0;
                return false;
            }

            // An unknown end lets positionCursor find it. A known end turns any target beyond it
            // into after last.
            if (lastRow < 0) {
                return positionCursor(newRow);
            }
            else if (newRow > lastRow) {
                currentRow = lastRow + 1;
                return false;
            }

            return positionCursor(newRow);
        }
    }


    public void afterLast() throws SQLException {
        if (expectedType == ResultSet.TYPE_FORWARD_ONLY) {
            super.afterLast();
            return;
        }

        synchronized (lock) {
            checkScrollable(scrollType);

            // positionCursor(-1) reads up to the end so that lastRow is set before it is used.
            if (lastRow < 0) {
                positionCursor(-1);
            }

            currentRow = lastRow + 1;
        }
    }


    public void beforeFirst() throws SQLException {
        if (expectedType == ResultSet.TYPE_FORWARD_ONLY) {
            super.beforeFirst();
            return;
        }

        synchronized (lock) {
            checkScrollable(scrollType);
            currentRow = 0;
        }
    }


    public boolean first() throws SQLException {
        if (expectedType == ResultSet.TYPE_FORWARD_ONLY) {
            return super.first();
        }

        synchronized (lock) {
            checkScrollable(scrollType);

            // lastRow 0 means the result is known to be empty.
            if (lastRow < 0) {
                return positionCursor(1);
            }
            else if (lastRow == 0)
            {
                currentRow = 0;
                return false;
            }

            return positionCursor(1);
        }
    }


    public boolean last() throws SQLException {
        if (expectedType == ResultSet.TYPE_FORWARD_ONLY) {
            return super.last();
        }

        // This check on lastRow is made before taking the lock. absolute(-1) then reads to the end
        // and lands on the last row.
        if (lastRow < 0) {
            return absolute(-1);
        }

        synchronized (lock) {
            checkScrollable(scrollType);
            return positionCursor(lastRow);
        }
    }


    private boolean positionCursor(final int row) throws SQLException {
        checkOpen();
        clearWarnings();
        int rowToFetch = row;

        if ((rowToFetch > lastRow) && (lastRow >= 0)) {
            currentRow = lastRow + 1;
            return false;
        }
        else if ((maxRows > 0) && (rowToFetch < 0)) {

            // With maxRows set, a negative row counts back from maxRows: maxRows 50 and row -1
            // give 50, while row -60 gives 0, which means before first.
            rowToFetch = Math.max(0, maxRows + 1 + rowToFetch);

            if (rowToFetch <= 0) {
                currentRow = 0;
                return false;
            }

        }
        final int originalRowToFetch = rowToFetch;

        if ((rowToFetch > bufferEndRow) || (rowToFetch < blockStart)) {
            fetchSize = blockingFactor;

            // Limits the fetch to the rows left up to maxRows. With maxRows 50, row 45 and
            // blockingFactor 20, this gives min(20, 6) = 6.
            if (maxRows > 0) {
                fetchSize =
                    Math.min(fetchSize, maxRows +
                             1 - Math.abs(originalRowToFetch));
            }

            // A negative row remains only when maxRows is 0. The fetch then asks for at most that
            // many rows, for example 3 rows for -3.
            if (originalRowToFetch < 0) {
                fetchSize = Math.min(blockingFactor, -originalRowToFetch);
            }
            else if (lastRow > 0) {
                fetchSize =
                    Math.min(fetchSize, lastRow - originalRowToFetch + 1);
            }

            if (fetchSize > 0) {

                int sendMsgSize = rowLayout.requestSize(1);
                int recvBufSize = rowLayout.replySize(fetchSize);

                int bufSize = Math.max(sendMsgSize, recvBufSize);

                // A fetch size raised after the first block needs a larger buffer.
                if (sendBuf == null) {
                    sendBuf = recvBuf.prepareRequest(bufSize);
                } else if (!recvBuf.canHold(ErrorFactory.toBytes(IntMap.headerSize + 12) + bufSize)) {
                    recvBuf.resize(ErrorFactory.toBytes(IntMap.headerSize + 12) + bufSize);
                    sendBuf.data = recvBuf.data;
                }

                if (fetchRequestSize > 0) {
                    sendBuf.setInt(1, IntMap.headerSize + 
                        ErrorFactory.toWords(sendMsgSize));
                }
                else {
                    sendBuf.setInt(1, IntMap.headerSize);
                }

                sendBuf.setInt(3, IntMap.headerSize +
                                  ErrorFactory.toWords(bufSize));

                sendBuf.seekToSlot(4);

                fetchRows(originalRowToFetch);

                // The original argument is resolved against the lastRow that the fetch found. If
                // the end is still unknown, the cursor cannot be placed.
                if (originalRowToFetch < 0) {
                    if (lastRow < 0) {
                        throw ErrorFactory.create(-22046,
                                "moveCursor");
                    }

                    rowToFetch = lastRow + 1 + row;
                }

                // Treats maxRows as the end even when the server's end is unknown or lies further
                // on.
                if ((maxRows > 0) && ((lastRow == -1) || (lastRow > maxRows))) {
                    lastRow = maxRows;
                }
            }

        }

        // The row is not in the block that is now loaded: a negative row parks before first, any
        // other row after last.
        if ((rowToFetch > bufferEndRow) || (rowToFetch < blockStart)) {
            if (rowToFetch < 0) {
                currentRow = 0;
            }
            else {
                currentRow = lastRow + 1;
            }

            return false;
        }

        // Slot 4 gets the row's byte offset within the block. For example, row 25 with blockStart
        // 21 and rowLength 40 gives 160.
        sendBuf.setIntPos(4, (rowToFetch - blockStart) * rowLayout.rowLength);
        currentRow = rowToFetch;
        return true;
    }


    /**
     * Accepts only the three JDBC direction constants and stores the value; getFetchDirection
     * returns it.
     */
    public void setFetchDirection(int direction) throws SQLException {
        if ((direction != FETCH_FORWARD) && (direction != FETCH_REVERSE) &&
            (direction != FETCH_UNKNOWN)) {
            throw ErrorFactory.create(-22081,
                                     Integer.toString(direction));
        }

        fetchDirection = direction;
    }



    public int getFetchDirection() throws SQLException {
        return fetchDirection;
    }

    public int getType() throws SQLException {
    	// Reports the buffered type until close clears the cache.
    	if (cachedBlocks != null) {
            return -1009;
        }

        return ResultSet.TYPE_FORWARD_ONLY;
    }


    protected final void resetState() throws SQLException {
        // Nothing to do for a buffered result set.
    }

    public void close() throws SQLException {
        // Clearing the cache after the superclass closes makes getType report forward-only from
        // then on.
        super.close();
        cachedBlocks = null;
    }

    public void setType(int type) throws SQLException {
        checkOpen();

        if (type == ResultSet.TYPE_FORWARD_ONLY) {
        	assert (expectedType == -1009) ||
        		(expectedType == ResultSet.TYPE_FORWARD_ONLY);

        	// Narrowing to forward-only frees leading cached blocks that end before the current
        	// row. It stops at the first block that reaches the current row or at the first empty
        	// slot.
        	if (expectedType == -1009) {
                // Drop the cached blocks that end before the current row
                int index;
                for(index = 0; index < cachedBlocks.length && cachedBlocks[index] != null; index++) {
                    if(cachedBlocks[index].end < currentRow) {
                    	cachedBlocks[index] = null;
                    } else {
                    	break;
                    }
                }

                expectedType = ResultSet.TYPE_FORWARD_ONLY;
        	}

        } else if (type == -1009) {
            // Widening back to -1009 is left to the superclass, and only from forward-only. Any
            // other type always goes to the superclass.
            if (expectedType == ResultSet.TYPE_FORWARD_ONLY) {
                super.setType(type);
            }
        } else {
            super.setType(type);
        }

        assert (expectedType == ResultSet.TYPE_FORWARD_ONLY) ||
            (expectedType == -1009);
    }

}
