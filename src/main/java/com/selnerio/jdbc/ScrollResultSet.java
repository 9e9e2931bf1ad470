package com.selnerio.jdbc;

import java.sql.SQLException;

public final class ScrollResultSet extends ResultSet
{
	private int fetchDirection;

	public ScrollResultSet(Statement statement, Connection connection,
			int statementId, ResultSetMetaData meta, int concurrency,
			int fetchSize, int fetchDirection, int maxRows, MimBuf recvBuf,
			RowValueCodec sendBuf)
		throws SQLException
	{
		super(statement, connection, statementId, meta, concurrency, fetchSize,
				maxRows, recvBuf, sendBuf);
		this.fetchDirection = fetchDirection;
		this.kind = 215;
		this.typeDescription = "scrollable";
		this.expectedType = ResultSet.TYPE_SCROLL_INSENSITIVE;
	}

	@Override
	public final void setFetchDirection(int direction) throws SQLException
	{
		// The direction only affects where moveToRow starts the next fetched block.
		if (direction == ResultSet.FETCH_FORWARD
				|| direction == ResultSet.FETCH_REVERSE
				|| direction == ResultSet.FETCH_UNKNOWN)
		{
			fetchDirection = direction;
		} else
		{
			// bad direction -22081
			throw ErrorFactory.create(-22081, String.valueOf(direction));
		}
	}

	@Override
	public final int getFetchDirection() throws SQLException
	{
		return fetchDirection;
	}

	@Override
	protected final void resetState() throws SQLException
	{
	}

    @Override
	public final boolean next() throws SQLException
	{
		synchronized (lock)
		{
			checkScrollable(scrollType);
			return moveToRow(currentRow + 1);
		}
	}

    @Override
	public final boolean previous() throws SQLException
	{
		synchronized (lock)
		{
			checkScrollable(scrollType);

			// Stepping back from row 1 or 0 lands before the first row without a fetch.
			if (currentRow - 1 <= 0)
			{
				currentRow = 0;
				return false;
			}

			return moveToRow(currentRow - 1);
		}
	}

    @Override
	public final boolean absolute(int n) throws SQLException
	{
		synchronized (lock)
		{
			checkScrollable(scrollType);

			int row = n;

			if (n >= 0 || lastRow <= 0)
			{
				if (n == 0)
				{
					throw ErrorFactory.create(-22072); // absolute not allowed at 0
				}
				return moveToRow(row);
			}

			// With lastRow 10, n = -3 gives row 8 and n = -11 gives 0, which is before the first
			// row.
			row = lastRow + row + 1;
			if (row <= 0)
			{
				currentRow = 0;
				return false;
			}
			return moveToRow(row);
		}
	}

	@Override
	public final boolean relative(int n) throws SQLException
	{
		boolean ret;
		synchronized (lock)
		{
			// The target is computed before any fetch, so a result of 0 or less lands before the
			// first row without contacting the server.
			int newRow = currentRow + n;

			checkScrollable(scrollType);

			if (newRow <= 0)
			{
				currentRow = 0;
				ret = false;
			} else
			{
				if (lastRow < 0)
				{
					// last row not found yet
					ret = moveToRow(newRow);
				} else
				{
					// last row found
					if (newRow > lastRow)
					{
						currentRow = lastRow + 1;
						ret = false;
					} else
					{
						ret = moveToRow(newRow);
					}
				}
			}
		}
		return ret;
	}

	@Override
	public final void afterLast() throws SQLException
	{
		synchronized (lock)
		{
			checkScrollable(scrollType);
			if (lastRow < 0)
			{
				// last row not found yet
				moveToRow(-1); // force last row
			}
			currentRow = lastRow + 1;
		}
	}

	@Override
	public final void beforeFirst() throws SQLException
	{
		synchronized (lock)
		{
			checkScrollable(scrollType);
			currentRow = 0;
		}
	}

	@Override
	public final boolean first() throws SQLException
	{
		synchronized (lock)
		{
			checkScrollable(scrollType);
			if (lastRow < 0)
			{
				// unknown row count
				return moveToRow(1);
			}

			// known row count
			if (lastRow == 0)
			{
				// empty table
				currentRow = 0;
				return false;
			}
			return moveToRow(1);
		}
	}

	@Override
	public final boolean last() throws SQLException
	{
		boolean ret;
		if (lastRow < 0)
		{
			// getting last row
			ret = absolute(-1);
		} else
		{
			// last row already known
			synchronized (lock)
			{
				checkScrollable(scrollType);
				ret = moveToRow(lastRow);
			}
		}

		return ret;
	}

	private boolean moveToRow(int n) throws SQLException
	{
		checkOpen();
		clearWarnings();

		int row = n;

		// Check if requested row is beyond end of result set
		if (row > lastRow && lastRow >= 0)
		{
			currentRow = lastRow + 1;
			return false;
		}

		// Check if we know sufficient number of rows to translate a negative
		// index to an absolute index.
		if (maxRows > 0 && row < 0)
		{
			// A negative row counts back from maxRows when a limit is set: with maxRows 100, row
			// -1 becomes 100 and row -101 becomes 0, which leaves the cursor before the first row.
			int newrow = Math.max(0, maxRows + 1 + row);
			if (newrow <= 0)
			{
				// cursor is before first row
				currentRow = 0;
				return false;
			}
			// calculate absolute row value
			row = newrow;
		}

		if (row > bufferEndRow || row < blockStart)
		{
			// the wanted row is not in the fetched block

			int optimalBlockSize = blockingFactor;
			if (maxRows > 0)
			{
				// we don't want to fetch more rows than we may read
				optimalBlockSize = Math.min(optimalBlockSize, maxRows
						- Math.abs(row) + 1);
			}

			// determine where to start fetching rows
			int firstRow = row;
			// For example, with lastRow 100, a block size of 10 and row 95, fetching starts at 91
			// so the block ends on the last row.
			if (lastRow > 0 && row >= lastRow - optimalBlockSize + 1
					&& fetchDirection != ResultSet.FETCH_REVERSE)
			{
				// optimize fetching of last block
				firstRow = Math.max(1, lastRow - optimalBlockSize + 1);
			} else if (row > 0 && row <= optimalBlockSize
					&& fetchDirection == ResultSet.FETCH_REVERSE)
			{
				// optimize reverse fetching of first block
				firstRow = 1;
			} else if (row > 0 && fetchDirection == ResultSet.FETCH_REVERSE)
			{
				// find last row in block
				firstRow = row - optimalBlockSize + 1;
			} else if (row > 0 && fetchDirection == ResultSet.FETCH_UNKNOWN)
			{
				// find middle row in block, starting at row 1 at the earliest
				firstRow = Math.max(1, row - optimalBlockSize / 2);
			}

			// If requesting a negative row we must not try to fetch more rows
			// than that before the start of the result set
			if (firstRow < 0)
			{
				optimalBlockSize = Math.min(blockingFactor, -firstRow);
			} else if (lastRow > 0)
			{
				// Check if lastRow is known beforehand. If it is, we don't want
				// to fetch any rows after the last row.
				optimalBlockSize = Math.min(optimalBlockSize, lastRow
						- firstRow + 1);
			}

			if (optimalBlockSize > 0)
			{
				// Allocate sendBuf
				int requestSize = rowLayout.requestSize(1);
				int bufSize = Math.max(requestSize + 7,
						rowLayout.replySize(optimalBlockSize));
				// The buffer is allocated once and reused by every later fetch; it grows when a
				// later block needs more room than it has.
				if (sendBuf == null)
				{
					sendBuf = recvBuf.prepareRequest(bufSize);
				} else if (!recvBuf.canHold(ErrorFactory.toBytes(IntMap.headerSize + 12) + bufSize))
				{
					recvBuf.resize(ErrorFactory.toBytes(IntMap.headerSize + 12) + bufSize);
					sendBuf.data = recvBuf.data;
				}
				// setup sendBuf for sending
				sendBuf.setInt(1, IntMap.headerSize + ErrorFactory.toWords(requestSize + 7));
				sendBuf.setInt(3, IntMap.headerSize + ErrorFactory.toWords(bufSize));
				sendBuf.seekToSlot(4);

				fetchRows(firstRow);

				// If the requested row was negative, recalculate as absolute row
				if (firstRow < 0)
				{
					if (lastRow < 0)
					{
						// If fetchRows() failed to resolve lastRow after
						// fetching a block with negative relative row then
						// we have an error.
						throw ErrorFactory.create(-22046, "moveCursor");
					}
					// Once lastRow is known, a negative row maps to an absolute one: lastRow 50
					// and row -3 give 48.
					row = lastRow + 1 + row;
				}

				// The row count seen by the cursor never exceeds maxRows.
				if (maxRows > 0 && (lastRow == -1 || lastRow > maxRows))
				{
					// decrease lastRow due to maxRows
					lastRow = maxRows;
				}
			}
		}

		if (row <= bufferEndRow && row >= blockStart)
		{
			// position to the row in the block
			int offset = (row - blockStart) * rowLayout.rowLength;
			sendBuf.setIntPos(4, offset);
			currentRow = row;
		} else
		{
			// the row is outside the table
			if (row < 0)
			{
				// before start
				currentRow = 0;
			} else
			{
				// after end
				currentRow = lastRow + 1;
			}
			return false;
		}

		return true;
	}

	@Override
	final void reset() throws SQLException
	{
	}
}
