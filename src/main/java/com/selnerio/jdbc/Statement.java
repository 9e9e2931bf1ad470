package com.selnerio.jdbc;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
An Object representing a statement.
Implements the JDBC Statement interface.<p>
All accesses to a Statement should be done under synchronization of the
Connection Object belonging to the Statement.

@see Connection
*/

public class Statement implements ReplyHandler, java.sql.Statement
    {

    /**
     * Used in computeFetchSize as a budget divided by the row length, so it caps the size of a
     * fetch block rather than its row count.
     */
    private static final int MAX_FETCH_BYTES = 64000; // Max size of fetch block

    protected RowValueCodec parameters;
    protected RowValueCodec outputBuf;
    protected ResultSetMetaData[] columns; // Current metadata
    /**
     * Zero means no server-side statement is held; releaseStatementId only contacts the server for
     * a nonzero id.
     */
    protected int statementId = 0;      // Set after prepare
    /**
     * When set, every execution starts again from id 0, and close never releases the id on the
     * server.
     */
    boolean reusable = false;
    /**
     * Zero means no limit; requests then send -1. maxFieldSize is treated the same way.
     */
    protected int maxRows = 0;          // Maximium number of rows
    private int maxFieldSize = 0;       // Maximum size of a column
    protected Connection connection; // Parent connection
    private int fetchSize = 0;          // User defined fetch size
    protected ResultSet currentResultSet = null; // Current resultset
    /**
     * -1 means no update count is pending. clearStatement restores it before every execution, and
     * a SELECT leaves it at 0.
     */
    protected int updateCount = -1;      // Current update count
    private int queryTimeout = 0;       // Query timeout
    private SQLWarning warnings = null;
    /**
     * Null means no batch is pending; executeBatch then returns an empty array without contacting
     * the server.
     */
    private StringBuffer batchBuffer = null; // The batch create during addBatch
    private boolean escapeProcessing = true; // If escape processing should occur
    protected int resultSetHoldability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
    /**
     * Only closeWithReason clears this; once it is false, checkOpen reports closeReason.
     */
    boolean open = true;       // Is statement open?
    protected String cursorName = null;
    private boolean cancelFlag = false;
    /**
     * While set, close() throws -22071 and the statement stays open.
     */
    boolean programIdentActive = false;
    /**
     * Counts execution requests, batches included. A retried request in sendRequest is counted
     * once.
     */
    private long compNumber = 0L;
    protected int statementKind = 211;
    protected char[] textBuffer;
    protected int textPos;

    protected char[] sqlText;      // Character buffer to save sql statement in.
    protected int sqlTextLength;

    /** Reason for statement close. */
    protected int closeReason = 296;

    // Used as variables during a single server call
    IntMap requestMap;
    /**
     * Both are valid only during one runRequest call, which sets them to null when it ends.
     */
    IntMap responseMap;
    /**
     * readResponse leaves the command type of the last result here; dispatchResult switches on it
     * and assumes result 0 is the only result.
     */
    private int commandType;            // Command type of result from server.
    private int commandClass;
    private int expectedParams;

    int largestResultSet = -1;

    private int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
    protected int resultSetType;
    private int fetchDirection = ResultSet.FETCH_FORWARD;

    private int lastSequence;

    /**
    @see java.sql.Statement#setResultSetType(int)
    */
    public void setResultSetType(int type) throws SQLException
        {
        // -1009 is accepted beside the JDBC constants. createResultSet builds a BufferedResultSet
        // for it, and isScrollable treats it as not scrollable.
        if (type == ResultSet.TYPE_FORWARD_ONLY ||
            type == ResultSet.TYPE_SCROLL_INSENSITIVE ||
            type == ResultSet.TYPE_SCROLL_SENSITIVE ||
            type == -1009)
            resultSetType = type;
        else
            throw ErrorFactory.create(-22083,
                                 String.valueOf(type));
        }

    /**
    Create a Statement.
    @param con Parent connection
    @param resultSetType Defines type of resultset
    @param resultSetConcurrency Defines if resultset is updatable
    @param resultSetHoldability Defines if resultset is kept over commit
    */
    Statement(Connection con, int resultSetType, int resultSetConcurrency,
              int resultSetHoldability) throws SQLException
        {
        // The type is not checked here; createResultSet rejects an unknown type with -22046 when a
        // result set is built.
        connection = con;
        this.resultSetType = resultSetType;
        int concurrency = resultSetConcurrency;
        if (concurrency == ResultSet.CONCUR_READ_ONLY ||
            concurrency == ResultSet.CONCUR_UPDATABLE)
            this.resultSetConcurrency = concurrency;
        else
            throw ErrorFactory.create(-22084,
                                 String.valueOf(concurrency));
        int holdability = resultSetHoldability;
        if (holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT ||
            holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT)
            {
            con.checkHoldable(holdability);
            this.resultSetHoldability = holdability;
            }
        else
            throw ErrorFactory.create(-22090,
                                 String.valueOf(holdability));
        }
    /**
    Cancel the Statement on the server side.
    @see java.sql.Statement#cancel()
    @exception java.sql.SQLException
    */

    public void cancel() throws SQLException
        {
        // Runs without the connection lock, so it does not wait for an execution that holds that
        // lock.
        checkOpen(); // Check that the statement is open
        connection.abortRequest(this);
        }

    /**
    @see java.sql.Statement#clearWarnings()
    */
    public void clearWarnings() throws SQLException
        {
        synchronized (connection)
            {
            warnings = null;
            }
        }

    /**
    Close the Statement with a defined reason.
    @param reason Reason for close
    */
    final void closeWithReason(int reason) throws SQLException
        {
        // A close for reason 291 reaches the result set as 294; any other reason is passed on
        // unchanged.
        if (currentResultSet != null)
            currentResultSet.closeWithReason(reason == 291 ? 294 : reason);
        currentResultSet = null;
        // currentResultSet is already null here, so this only clears warnings and resets
        // updateCount.
        clearStatement();
        columns = null;
        open = false;
        closeReason = reason; // Store reason for close
        }

    /**
    @see java.sql.Statement#close()
    @exception java.sql.SQLException
    */
    public void close() throws SQLException
        {
        synchronized (connection)
            {
            // A second close does nothing.
            if (open)
                {
                if (programIdentActive)
                    throw ErrorFactory.create(-22071,
                                         ErrorMessages.text(statementKind));
                closeWithReason(291);
                releaseStatementId(); // Release the statement id
                connection.unregisterCursor(this); // Remove from table of open cursors
                }
            }
        }

    /**
    Execute the given statement.
    @exception java.sql.SQLException
    @see java.sql.Statement#execute(String)
    */
    public boolean execute(String sql) throws SQLException
        {
        synchronized (connection)
            {
            return executeSql(sql, 0);
            }
        }

    protected final void sendRequest(char[] buf, int length, boolean isPrepare, int kind)
                     throws SQLException
        {
        // A reusable statement sends id 0 so the server assigns a new one; runRequest then takes
        // the id from the request header.
        if (reusable) statementId = 0;
        compNumber++;
        int retries = 0;
        for (;;)
            {
            connection.mainBuf.ensureCapacity(length); // length of the statement text
            // The header map is rebuilt on every attempt, so a retry never reuses a header the
            // failed call wrote into.
            requestMap = connection.mainBuf.newHeaderMap();
            try
                {
                responseMap =
                    connection.mainBuf.executeStatement(
                        this,
                        requestMap,
                        statementId,
                        isPrepare,
                        isUpdatable(),
                        isScrollable(),
                        resultSetHoldability == ResultSet.HOLD_CURSORS_OVER_COMMIT,
                        maxRows > 0 ? maxRows : -1,
                        maxFieldSize > 0 ? maxFieldSize : -1,
                        false,
                        escapeProcessing,
                        kind,
                        buf,
                        length);
                break;
                }
            catch (SQLException sqlex)
                {
                int code = sqlex.getErrorCode();
                // The command is retried once
                if (code == -19053 && retries <= 0)
                    {
                    retries++;
                    continue;
                    }
                throw sqlex; // If no retry case then throw the exception
                }
            }
        }

    protected final void readResponse() throws SQLException
        {
        // Header slots read here: 4 result count, 5 first result descriptor (0-based), 6
        // descriptor stride, 8 start of the update area (0-based), 9 its size.
        int resultCount = responseMap.getInt(4);
        int descriptor = responseMap.getInt(5) + 1; // Add 1 as base is 0
        int descriptorStride = responseMap.getInt(6); // offset to next result descriptor
        int updateOffs = responseMap.getInt(8) + 1;
        int updateSize;
        // The first int of the update area is an error code; a negative value is passed to
        // handleServerError before any count is read.
        if ((updateSize = responseMap.getInt(9)) > 0)
               if (responseMap.getInt(updateOffs) < 0) // Error in mixed results?
                   connection.handleServerError(responseMap.getInt(updateOffs),
                                                this, // Set statement
                                                null); // No update array
        // Counts start 3 ints into the update area and take 2 ints each, so result i's count is at
        // start + 3 + 2*i.
        updateOffs += 3;
        updateCount = 0;
        expectedParams = 0;
        for (int i = 0; i < resultCount; i++)
            {
            commandType = responseMap.getInt(descriptor);
            commandClass = ResultSetMetaData.classOf(commandType);
            // Only class 5 results add to updateCount, and only while a count is present. With
            // updateSize 7, results 0 and 1 qualify (0 < 4, 2 < 4) but result 2 does not (4 < 4 is
            // false).
            if (commandClass == 5 && (i << 1) < (updateSize - 3))
                // For updateCounts, take them out one at a time
                updateCount +=
                    responseMap.getInt(updateOffs);
            // Advanced for every result, so the offset stays aligned with result i even when no
            // count is taken.
            updateOffs += 2;
            if (commandClass == 5 ||
                commandClass == 4)
                connection.transactionStarted = true;
            // The statement is registered as a cursor unless the reply holds a single result whose
            // type is 42, 43, 47 or 48.
            if (resultCount > 1 ||
                commandType != 42 &&
                commandType != 43 &&
                commandType != 47 &&
                commandType != 48)
                connection.registerCursor(this);
            // Per-result parameter counts are read at descriptor offset 4; executeChars rejects
            // any nonzero total.
            expectedParams += responseMap.getInt(descriptor + 4);
            descriptor += descriptorStride;
            }
        // Servers reporting version 65 or later return the last sequence value in request header
        // slot 4.
        if (connection.getProtocolVersion() >= 65)
            setLastSequence(requestMap.getInt(4));
        }

    protected void runRequest(char[] sql, int length, boolean isPrepare, int kind) throws SQLException
        {
        try
            {
            sendRequest(sql, length, isPrepare, kind);
            columns = ResultSetMetaData.fromResponse(responseMap);
            readResponse();
            }
        finally
            {
            // Runs on success and on failure, so statementId always follows the header of the last
            // request sent.
            statementId = requestMap.getInt(3);
            responseMap = null; // release response buffer
            requestMap = null; // release request buffer
            }
        }

    /**
    Acts on the result of an executed statement.
    @return true if a result set was created.
    @exception java.sql.SQLException
    */

    protected final boolean dispatchResult()
                                throws SQLException
        {
        // Result 0 is the only result
        switch (ResultSetMetaData.classOf(commandType))
            {
        case 1:
            // The buffer is sized from the row count before it is clamped to maxRows. With
            // rowLength 200 and no fetch size set, that is 64000 / 200 = 320 rows, even if maxRows
            // is 50.
            int fetchSize = computeFetchSize();
            int bufferSize = columns[0].replySize(fetchSize);
            if (maxRows > 0 && fetchSize > maxRows)
                fetchSize = maxRows;
            // At least MIN_SELECT_BUF bytes, plus MAX_NAME_LEN of spare room.
            MimBuf resultSetBuf =
                    connection.newMimBuf(Math.max(MIN_SELECT_BUF,
                                             bufferSize) +
                                          MAX_NAME_LEN);
            currentResultSet =
                    createResultSet(fetchSize,
                                    resultSetBuf, null);
            // A statement that produced a result set reports 0 here, not -1.
            updateCount = 0;
            return true; // True returned from SELECT command.
        case 2:
            // Fetch dependent objects
            ResultSet fetchedSet =
                    (ResultSet)connection.statementTable.get(columns[0].cursorName);
            if (fetchedSet == null)
                throw ErrorFactory.create(-22050,
                                     columns[0].cursorName);
            fetchedSet.resetFetch(); // Reset information
            RowValueCodec fetchParams; // Parameters used for fetch
            if (parameters == null)
                { // No parameters supplied by the user create empty parameter mimbuf
                fetchParams = connection.newMimBuf
                        (MAX_NAME_LEN).createSized(0);
                }
            else
                {
                try
                    {
                    // Clone the parameters so that we can modify them
                    fetchParams = (RowValueCodec)parameters.duplicate();
                    }
                catch (Exception ex)
                    {
                    throw ErrorFactory.create(-22046,
                                         "Connection.realExecute " + ex.getMessage());
                    }
                }
            updateCount = fetchParams.sendFetch(this, fetchParams,
                         fetchedSet.bindSize,
                         statementId,
                         1);
            return false;
        case 3:
            // Fetch blob/clob dependent on resultset
            MimBuf bigObjectBuf =
                     connection.newMimBuf(Math.max(columns[0].paramLength,
                                                  columns[0].rowLength) +
                                          MAX_NAME_LEN);
            outputBuf =
                    bigObjectBuf.newBlobRequest(columns[0].paramLength,
                                                          columns[0].rowLength);
            if (parameters != null)
                {
                // Parameter data is copied from offset 4 onward, and int slot 1 is copied on its
                // own.
                outputBuf.copyBlockFrom(4,
                                   parameters, 4,
                                   columns[0].paramLength);
                outputBuf.setInt(1,
                                 parameters.getInt(1));
                }
            outputBuf.sendBatch(this, outputBuf,
                                               0,
                                               statementId,
                                               1);
            updateCount = -1; // No update count from blob transfer.
            return false;
        // Nothing is left to do: readResponse has already summed the update counts.
        case 4:
        case 5:
            break;
        case 7:
            // Fixed values in the descriptor come first. Otherwise they are taken from the
            // parameters in order, so the password uses parameter 0 when the program ident is
            // fixed and parameter 1 when it is not. With no parameters both are empty.
            int paramIndex = 0;
            String programIdent;
            if (columns[0].programIdent != null)
                programIdent = columns[0].programIdent;
            else if (parameters == null)
                programIdent = "";
            else
                programIdent = columns[0].params[paramIndex++].getString(parameters);
            String programPassword;
            if (columns[0].programPassword != null)
                programPassword = columns[0].programPassword;
            else if (parameters == null)
                programPassword = "";
            else
                programPassword = columns[0].params[paramIndex].getString(parameters);

            // Command type 43 selects the true form of the request.
            connection.mainBuf.sendCredentials
                    (this, columns[0].commandType == 43,
                        programIdent, programPassword);
            break;
        case 8:
            // Command type 48 sends true; any other type sends false. The connection's own mode
            // follows, so its commit and rollback act on the new mode.
            connection.setAutoCommit(columns[0].commandType == 48);
            connection.mainBuf.sendAutoCommit(this,
                     columns[0].commandType == 48);
            break;
        case 9:
            connection.commit();
            break;
        case 10:
            connection.rollback();
            break;
        case 11:
            connection.startTransaction();
            break;
        default:
            switch (columns[0].commandType)
                        // Commands that don't have any descriptor
                {
            case 14:
            case 52:
            case 53:
            case 54:
            case 55:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 103:
            case 104:
                return false;
            default:
                // Any other command type t in 1..126 is reported with message t + 92; for
                // example, type 20 uses message 112.
                if (columns[0].commandType > 0 && columns[0].commandType <= 126)
                    throw ErrorFactory.create(-22054,
                                         ErrorMessages.text(columns[0].commandType + 92));
                throw ErrorFactory.create(-22054,
                                     "Type " + columns[0].commandType);
                }
            }
        return false;
        }

    private boolean executeSql(String sql, int kind) throws SQLException
        {
        sqlText = ErrorFactory.copyChars(sqlText, sql);
        // Only the first sqlTextLength chars of sqlText hold the current statement; getSqlText
        // relies on this.
        sqlTextLength = sql.length();
        return executeChars(sqlText, sqlTextLength, kind);
        }

    private boolean executeChars(char[] chars, int length, int kind) throws SQLException
        {
        checkOpen();
        clearStatement(); // Discard any old resultsets no longer pending from server
        runRequest(chars, length, false, kind);
        // This is checked after the request has run, because the parameter count is only known
        // from the reply.
        if (expectedParams != 0)
            throw ErrorFactory.create(-22002);
        return dispatchResult();
        }

    /**
    @see java.sql.Statement#executeQuery(String)
    @exception java.sql.SQLException
    */

    public java.sql.ResultSet executeQuery(String sql)
                              throws SQLException
        {
        synchronized (connection)
            {
            // Kind code 1 is sent for queries, 2 for updates, and 0 by execute.
            executeSql(sql, 1);
            return currentResultSet;
            }
        }

    /**
    @see java.sql.Statement#executeUpdate(String)
    @exception java.sql.SQLException
    */
    public int executeUpdate(String sql) throws SQLException
        {
        synchronized (connection)
            {
            executeSql(sql, 2);
            return updateCount;
            }
        }

    /**
    @see java.sql.Statement#getMaxFieldSize()
    @exception java.sql.SQLException
    */
    public int getMaxFieldSize() throws SQLException
        {
        synchronized (connection)
            {
            checkOpen();
            return maxFieldSize;
            }
        }

    /**
    @see java.sql.Statement#getMaxRows()
    @exception java.sql.SQLException
    */
    public int getMaxRows() throws SQLException
        {
        synchronized (connection)
            {
            checkOpen();
            return maxRows;
            }
        }

    /**
    @see java.sql.Statement#getMoreResults()
    @exception java.sql.SQLException
    */
    public boolean getMoreResults() throws SQLException
        {
        synchronized (connection)
            {
            checkOpen();
            // Closes the current result set and always reports no further results, since each
            // execution yields a single result.
            clearStatement();
            columns = null;
            return false;
            }
        }

    /**
    @see java.sql.Statement#getQueryTimeout()
    @exception java.sql.SQLException
    */
    public int getQueryTimeout() throws SQLException
        {
        synchronized (connection)
            {
            checkOpen();
            return queryTimeout;
            }
        }

    /**
    @see java.sql.Statement#getResultSet()
    @exception java.sql.SQLException
    */
    public java.sql.ResultSet getResultSet()
                              throws SQLException
        {
        synchronized (connection)
            {
            checkOpen();
            return currentResultSet;
            }
        }

    /**
    @see java.sql.Statement#getUpdateCount()
    @exception java.sql.SQLException
    */
    public int getUpdateCount() throws SQLException
        {
        synchronized (connection)
            {
            checkOpen();
            return updateCount;
            }
        }

    /**
    @see java.sql.Statement#getWarnings()
    */
    public SQLWarning getWarnings() throws SQLException
        {
        synchronized (connection)
            {
            return warnings;
            }
        }

    /**
    @see java.sql.Statement#setCursorName(String)
    @exception java.sql.SQLException
    */
    public void setCursorName(String name) throws SQLException
        {
        synchronized (connection)
            {
            checkOpen();
            // The name is stored upper-cased; a null name throws NullPointerException.
            cursorName = name.toUpperCase();
            }
        }

    /**
    @see java.sql.Statement#setEscapeProcessing(boolean)
    @exception java.sql.SQLException
    */
    public void setEscapeProcessing(boolean enable)
        throws SQLException
        {
        synchronized (connection)
            {
            checkOpen();
            escapeProcessing = enable;
            }
        }

    /**
    @see java.sql.Statement#setMaxFieldSize(int)
    @exception java.sql.SQLException
    */
    public void setMaxFieldSize(int max) throws SQLException
        {
        synchronized (connection)
            {
            checkOpen();
            if (max < 0)
                throw ErrorFactory.create(-22032);
            maxFieldSize = max;
            }
        }

    /**
    @see java.sql.Statement#setMaxRows(int)
    @exception java.sql.SQLException
    */
    public void setMaxRows(int max) throws SQLException
        {
        synchronized (connection)
            {
            checkOpen();
            if (max < 0)
                throw ErrorFactory.create(-22033);
            maxRows = max;
            }
        }

    /**
    @see java.sql.Statement#setQueryTimeout(int)
    @exception java.sql.SQLException
    */
    public void setQueryTimeout(int timeout) throws SQLException
        {
        synchronized (connection)
            {
            checkOpen();
            if (timeout < 0)
                throw ErrorFactory.create(-22034);
            queryTimeout = timeout;
            }
        }
    /**
    Check if it is possible to scroll in the Resultset.
    @return true if the resultset is scrollable.
    */
    protected final boolean isScrollable()
        {
        // Only the two SCROLL types count; FORWARD_ONLY and -1009 do not.
        return resultSetType != ResultSet.TYPE_FORWARD_ONLY &&
            resultSetType != -1009;
        }
    /**
    Check if it possible to update the Resultset.
    @return true if the resultset is updatable.
    */
    private boolean isUpdatable()
        {
        return resultSetConcurrency ==
            ResultSet.CONCUR_UPDATABLE;
        }

    /** Extra room added to result buffers */
    static final int MAX_NAME_LEN = 100;

    /** Min size of receive buffer for SELECT */
    static final int MIN_SELECT_BUF = 4096;

    /**
    @see java.sql.Statement#addBatch(String)
    @exception java.sql.SQLException
    */
    public void addBatch(String sql) throws SQLException
        {
        checkOpen(); // Throw exception if closed
        if (batchBuffer == null)
            {
            batchBuffer = new StringBuffer(1000);
            /* Only create buffer if used*/
            }
        else
            {
            // Statements are joined with ';' and sent as one text; addBatch("A") then
            // addBatch("B") gives "A;B".
            batchBuffer.append(';');
            }
        batchBuffer.append(sql);
        }

    /**
    @see java.sql.Statement#clearBatch()
    @exception java.sql.SQLException
    */
    public void clearBatch() throws SQLException
        {
        checkOpen(); // Throw exception if closed and ignore all commands.
        batchBuffer = null; // Ignore all commands.
        }

    /**
    @see java.sql.Statement#executeBatch()
    @exception java.sql.SQLException
    */

    public int[] executeBatch() throws SQLException
        {
        synchronized (connection)
            {
            // Checked before checkOpen, so an empty batch returns without error even on a closed
            // statement.
            if (batchBuffer == null)
                return new int[0]; // Return an empty array
            checkOpen();
            clearStatement(); // Discard any old resultsets not yet released from server
            // The same request as sendRequest, but with no retry, the batch flag set, no holdability
            // and kind code 2.
            if (reusable) statementId = 0;
            compNumber++;
            char[] buf = batchBuffer.toString().toCharArray(); // Get the batch as a char array
            connection.mainBuf.ensureCapacity(buf.length);
            IntMap reqMap = connection.mainBuf.newHeaderMap();
            int[] result;
            try
                {
                IntMap resMap =
                    connection.mainBuf.executeStatement(
                        this,
                        reqMap,
                        statementId,
                        false,
                        isUpdatable(),
                        isScrollable(),
                        false, // No holdability
                        maxRows > 0 ? maxRows : -1,
                        maxFieldSize > 0 ? maxFieldSize : -1,
                        true,
                        escapeProcessing,
                        2,
                        buf,
                        buf.length);
                columns = ResultSetMetaData.fromResponse(resMap);
                int updateOffs = resMap.getInt(8) +
                    1; // Add 1 as base is 0
                int updateSize = resMap.getInt(9);
                result = new int[columns.length];
                updateCount = 0;
                int errno = 0;
                // Without an update area the error code stays 0.
                if (updateSize > 0)
                    errno = resMap.getInt(updateOffs);
                updateOffs += 3;
                // Fill result array and update counts
                for (int i = 0; i < columns.length; i++)
                    {
                    // Every statement in a batch must produce no result set; otherwise -22002 is
                    // thrown.
                    if (columns[i].resultKind != 0)
                        {
                        throw ErrorFactory.create(-22002);
                        }
                    // Uses the same count layout as readResponse; statements beyond the counts
                    // returned get 0.
                    if ((i << 1) < (updateSize - 3))
                        // For updateCounts, take them out one at a time
                        result[i] =
                                resMap
                                .getInt(updateOffs);
                    else
                        result[i] = 0;
                    updateCount += result[i];
                    updateOffs += 2;
                    }
                // Called only after the array is filled, so an error can carry the counts of the
                // batch.
                connection.handleServerError(errno, this, result);
                if (connection.getProtocolVersion() >= 65)
                    setLastSequence(reqMap.getInt(4));
                }
            catch (SQLException sqlex)
                {
                // Kept on failure as well, so an id the server assigned can still be released later.
                statementId = reqMap.getInt(3);
                throw sqlex;
                }
            finally
                {
                // The batch is discarded whether or not the execution succeeded.
                batchBuffer = null;
                }
            statementId = reqMap.getInt(3);
            return result; // Return the array of update counts
            }
        }


    /**
    @see java.sql.Statement#getConnection()
    @exception java.sql.SQLException
    */
    public java.sql.Connection getConnection()
        throws SQLException
        {
        checkOpen();
        return connection;
        }

    /**
    @see java.sql.Statement#getFetchDirection()
    */
    public int getFetchDirection() throws SQLException
        {
        return fetchDirection;
        }
    /**
    @see java.sql.Statement#getResultSetConcurrency()
    */
    public int getResultSetConcurrency() throws SQLException
        {
        return resultSetConcurrency;
        }
    /**
    @see java.sql.Statement#getResultSetType()
    */
    public int getResultSetType() throws SQLException
        {
        return resultSetType;
        }

    /**
    @see java.sql.Statement#setFetchDirection(int)
    */
    public void setFetchDirection(int direction)
                                 throws SQLException
        {
        checkOpen();
        if (direction == ResultSet.FETCH_FORWARD ||
            direction == ResultSet.FETCH_REVERSE ||
            direction == ResultSet.FETCH_UNKNOWN)
            fetchDirection = direction;
        else
            throw ErrorFactory.create(-22081,
                                 String.valueOf(direction));
        }
    /**
    @see java.sql.Statement#setFetchSize(int)
    */
    public void setFetchSize(int rows) throws SQLException
        {
        checkOpen();
        if (rows >= 0)
            fetchSize = rows;
        else
            throw ErrorFactory.create(-22085);
        }
    /**
    @see java.sql.Statement#getFetchSize()
    */
    public int getFetchSize() throws SQLException
        {
        return fetchSize;
        }

    /**
    Releases the statement id on the server unless the statement is reusable.
    */
    private void releaseStatementId()
        throws SQLException
        {
        // The server is told only for a nonzero id that is not reusable; the id is cleared in
        // every case.
        if (statementId != 0 && !reusable)
            connection.mainBuf.releaseStatement(statementId);
        statementId = 0;
        }

    /**
    Forget the statement id and discard the resultset connected to the Statement.
    */

    final void discardResultSet(int reason)
        {
        // The id is forgotten without telling the server, and close errors from the result set are
        // ignored.
        statementId = 0;
        try
            {
            if (currentResultSet != null)
                {
                currentResultSet.closeWithReason(293);
                currentResultSet = null;
                }
            }
        catch (SQLException ignore)
            {}
        }
    /**
    Free all resources in a streaming Statement.
    */
    protected void releaseResources() throws SQLException
        {
        releaseStatementId();
        }
    /**
    Create the proper resultset.
    @param fetchSize The amount of rows to fetch to the client.
    @param rsBuf The buffer that receives the fetched rows
    @param streamBuf Buffer for streamed input, may be null
    @returns The ResultSet created.
    @exception java.sql.SQLException
    */
    protected final ResultSet createResultSet(int fetchSize,
                                                    MimBuf rsBuf,
                                                    RowValueCodec streamBuf)
        throws SQLException
        {
        ResultSet result;
        switch (resultSetType)
            {
        // After the warning is added to the connection, control falls through to build an
        // insensitive result set.
        case ResultSet.TYPE_SCROLL_SENSITIVE:
            // Not supported: a warning is given and an insensitive resultset is used
            connection.addWarning(ErrorFactory.toWarning(ErrorFactory.create(-22063)));
        case ResultSet.TYPE_SCROLL_INSENSITIVE:
            result = new ScrollResultSet(this,
                    connection,
                    statementId,
                    columns[0],
                    resultSetConcurrency,
                    fetchSize,
                    fetchDirection,
                    maxRows,
                    rsBuf, streamBuf);
            break;
        case -1009:
            result = new BufferedResultSet(this,
                    connection,
                    statementId,
                    columns[0],
                    resultSetConcurrency,
                    fetchSize,
                    maxRows,
                    rsBuf,
                    streamBuf);
            break;
        case ResultSet.TYPE_FORWARD_ONLY:
            result = new ResultSet
                (this,
                 connection,
                 statementId,
                 columns[0],
                 resultSetConcurrency,
                 fetchSize,
                 maxRows,
                 rsBuf, streamBuf);
            break;
        default:
            throw ErrorFactory.create(-22046);
            }

        // The result set is initialized before the caller can see it.
        result.initialize();
        // A named cursor is found here by a positioned UPDATE or DELETE ... WHERE CURRENT OF.
        if (cursorName != null)
            connection.statementTable.put(cursorName, result);
        return result;
        }

    /**
    Check if the statement is open.
    */
    protected void checkOpen() throws SQLException
        {
        // If the connection is closed or disconnected, the statement is closed with reason 295 and
        // -22042 is thrown, even if the statement was still open.
        if (connection.open && connection.connected)
            {
            if (!open)
                {
                throw ErrorFactory.create(-22088,
                                     ErrorMessages.text(statementKind),
                                     closeReason > 0 ? "because " +
                                         ErrorMessages.text(closeReason)
                                         : "");
                }
            }
        else
            {
            closeWithReason(295);
            throw ErrorFactory.create(-22042);
            }
        }

    /**
    Add a SQLWarning to the Statements warning chain.
    */
    public void addWarning(SQLWarning warning)
        {
        // SQLWarning.setNextWarning appends to the end of the chain, so warnings keep their
        // arrival order.
        if (warnings == null)
            warnings = warning;
        else
            warnings.setNextWarning(warning);
        }
    /**
    Clear warnings and closes the Resultset before executing the next sql statement.
    @exception java.sql.SQLException
    */

    public void clearStatement() throws SQLException
        {
        clearWarnings(); // Clear any warnings
        if (currentResultSet != null)
            {
            // Close errors are ignored so that a failing result set never blocks the next
            // execution.
            try
                {
                // Close any resultset
                currentResultSet.close();
                }
            catch (SQLException ignore)
                {}
            }
        updateCount = -1;
        }

    /**
    Releases the statement id and forgets the current resultset.
    */
    protected void resetResultSet()
        throws SQLException
        {
        releaseStatementId();
        currentResultSet = null;
        }

    /**
    Garbage collect the Statement.
    */

    protected void finalize()
        {
        // A statement still open when collected queues a cancel for its id and leaves the cursor
        // table, without taking the connection lock.
        if (open)
            {
            connection.queueCancel(statementId);
            connection.unregisterCursor(this);
            }
        }
    /**
    Set the cancel flag of the Statement.
    */
    public void setCancelFlag(boolean flag)
        {
        cancelFlag = flag;
        }
    /**
    Check if the Statement is cancelled.
    */
    public boolean isCancelled()
        {
        return cancelFlag;
        }
    public int getTimeout()
        {
        return queryTimeout;
        }
    /**
    Compute the fetch size to use.
    */
    protected final int computeFetchSize()
        {
        // With no fetch size set, rows per block come from the budget; for example, rowLength 250
        // gives 256 rows. Rows longer than 64000 give 0, which is raised to 1.
        int sizeToFetch = (fetchSize > 0 ? fetchSize :
                           MAX_FETCH_BYTES / columns[0].rowLength);
        if (sizeToFetch < 1)
            sizeToFetch = 1;
        return sizeToFetch;
        }

    public int getStatementId()
        {
        return statementId;
        }

    public long getCompNumber()
        {
        return compNumber;
        }

    public void enterProgramIdent(int cursorId) throws SQLException
        {
        // Setting the flag makes close() throw until the program ident is left.
        programIdentActive = true; // We use this flag to mark that a alternative close sequence is started.
        }

    public void leaveProgramIdent(boolean autoCommit) throws SQLException
        {
        // True clears the flag so that close() works normally again; false discards the result
        // set and forgets the id.
        if (autoCommit)
            programIdentActive = false; // The programident close will enter a normal close sequence
        else
            discardResultSet(293);
        }

    public boolean getMoreResults(int current) throws SQLException
        {
        return false;
        }

    public java.sql.ResultSet getGeneratedKeys() throws SQLException
        {
        // The condition 1 = 2 matches no rows, so this always yields an empty result set with one
        // CHAR(1) column.
        java.sql.Statement s = connection.createStatement();
        return (ResultSet)s.executeQuery
                           ("select cast(null as char(1)) from \"INFORMATION_SCHEMA\".\"EXT_ONEROW\" where 1 = 2");
        }
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
        {
        // Only the forms that request no generated keys run; any request for keys throws -22000.
        if (autoGeneratedKeys == java.sql.Statement.NO_GENERATED_KEYS)
            return executeUpdate(sql);
        else
            throw ErrorFactory.create(-22000, "returning autogenerated keys");
        }
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
        {
        if (columnIndexes.length > 0)
            throw ErrorFactory.create(-22000, "returning autogenerated keys");
        else
            return executeUpdate(sql);
        }
    public int executeUpdate(String sql, String[] columnNames) throws SQLException
        {
        if (columnNames.length > 0)
            throw ErrorFactory.create(-22000, "returning autogenerated keys");
        else
            return executeUpdate(sql);
        }
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
        {
        if (autoGeneratedKeys == java.sql.Statement.NO_GENERATED_KEYS)
            return execute(sql);
        else
            throw ErrorFactory.create(-22000, "returning autogenerated keys");
        }
    public boolean execute(String sql, int[] columnIndexes) throws SQLException
        {
        if (columnIndexes.length > 0)
            throw ErrorFactory.create(-22000, "returning autogenerated keys");
        else
            return execute(sql);
        }
    public boolean execute(String sql, String[] columnNames) throws SQLException
        {
        if (columnNames.length > 0)
            throw ErrorFactory.create(-22000, "returning autogenerated keys");
        else
            return execute(sql);
        }
    public int getResultSetHoldability() throws SQLException
        {
        return resultSetHoldability;
        }
    public void setLastSequence(int ls)
        {
        lastSequence = ls;
        }

    public int getLastSequenceValue()
        {
        return lastSequence;
        }

    public java.sql.ResultSet executeQuery(char[] buffer, int length, int flags) throws SQLException
        {
        synchronized (connection)
            {
            // Here the second argument is the text length, and flags is merged into the kind code,
            // so flags = 4 sends 5. sqlText is not updated by this path.
            executeChars(buffer, length, 1 | flags);
            return currentResultSet;
            }
        }

    public boolean execute(char[] buffer, int length, int flags) throws SQLException
        {
        synchronized (connection)
            {
            return executeChars(buffer, length, flags);
            }
        }

    public int executeUpdate(char[] buffer, int length, int flags) throws SQLException
        {
        synchronized (connection)
            {
            executeChars(buffer, length, 2 | flags);
            return updateCount;
            }
        }
    public String getExplainText() throws SQLException
        {
        checkOpen();
        // Explain text is available only when connection.isExperienceServer() is true, and it
        // always comes from column 0 of the last execution.
        if (!connection.isExperienceServer())
            throw ErrorFactory.create(-22099,
                                 connection.getVersionString());
        if (columns[0].explainText == null)
            throw ErrorFactory.create(-22102);
        return columns[0].explainText;
        }


    public String getSqlText() throws java.sql.SQLException
        {
        checkOpen();
        // Returns an empty string until executeSql has run; text run through the char[] methods is
        // not recorded here.
        if (sqlText != null)
            return new String(sqlText, 0, sqlTextLength);
        else
            return "";
        }

    public int getLargestResultSet() throws java.sql.SQLException
        {
        return largestResultSet;
        }

    // JDBC 4 members.

    private boolean poolable = false;
    private boolean closeOnCompletion = false;

    public boolean isClosed() throws SQLException
        {
        return !open || connection.isClosed();
        }

    public void setPoolable(boolean poolable) throws SQLException
        {
        checkOpen();
        this.poolable = poolable;
        }

    public boolean isPoolable() throws SQLException
        {
        checkOpen();
        return poolable;
        }

    public void closeOnCompletion() throws SQLException
        {
        checkOpen();
        closeOnCompletion = true;
        }

    public boolean isCloseOnCompletion() throws SQLException
        {
        checkOpen();
        return closeOnCompletion;
        }

    public <T> T unwrap(Class<T> iface) throws SQLException
        {
        if (iface.isInstance(this))
            return iface.cast(this);
        throw ErrorFactory.create(-22000, "unwrap to " + iface.getName());
        }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
        {
        return iface.isInstance(this);
        }
    }
