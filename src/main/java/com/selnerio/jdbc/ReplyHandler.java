package com.selnerio.jdbc;

/** Describes callback functionality used to handle replies from the server.
 */
interface ReplyHandler
{
/** Returns statement id  */
    int getStatementId();

/** Returns statement completion number  */
    long getCompNumber();

/** Enters the program ident of a statement
 *  @param     cursorId    Indicates the cursor id
 */
    void enterProgramIdent(int cursorId) throws java.sql.SQLException;

/** Leaves the current program ident
 *  @param     autoCommit    The new auto-commit setting
 */
    void leaveProgramIdent(boolean autoCommit) throws java.sql.SQLException;

/** Asks for the statement interrupt timeout. */
	int getTimeout();

/** Sets the last sequence number received from the server
 */
    void setLastSequence(int sequence);

/** Adds a sql warning to the statement.
 *
 *  @param   sw  the specified SQL warning to store
 */
    void addWarning(java.sql.SQLWarning sw);
}
