/*
 * Tracks open cursors by number, each with a StatementRegistry that owners attach to and detach
 * from. open creates the entry on first use or notifies the existing one, and close notifies it
 * and drops it unless autoCommit is set. close, attachOwner and detachOwner need a prior open for
 * that number, since the lookup otherwise yields null.
 */
package com.selnerio.jdbc;

import java.sql.SQLException;
import java.util.Hashtable;

final class CursorRegistry
{

    private Hashtable   cursors = null;
    /**
     * Counts opens minus closes, so it can differ from size(): after open(5), open(5), close(5,
     * true), size is 1 and nOpen is 1.
     */
    private int         nOpen   = 0;


    CursorRegistry()
    {
        cursors = new Hashtable(2);
    }

    final void open(int curs)
        throws SQLException
    {

        Integer curno = new Integer(curs);
        if (!cursors.containsKey(curno)) {
            cursors.put(curno, new StatementRegistry(this));
        } else {
            StatementRegistry sr = (StatementRegistry) cursors.get(curno);
            sr.broadcastEnter(curs);
        }
        nOpen++;
    }

    // The entry is dropped from the registry unless autoCommit is set.
    final void close(int curs, boolean autoCommit)
        throws SQLException
    {
        Integer curno = new Integer(curs);
        StatementRegistry sr = (StatementRegistry) cursors.get(curno);
        sr.broadcastLeave(autoCommit);
        if (!autoCommit)
            cursors.remove(curno);
        nOpen--;
    }

    final void attachOwner(int curs, ReplyHandler owner)
    {
        Integer curno = new Integer(curs);
        StatementRegistry sr = (StatementRegistry) cursors.get(curno);
        sr.register(owner);
    }

    final void detachOwner(int curs, ReplyHandler owner)
    {
        Integer curno = new Integer(curs);
        StatementRegistry sr = (StatementRegistry) cursors.get(curno);
        sr.unregister(owner);
    }

    final int size()
    {
        return cursors.size();
    }

    final boolean isInUse()
    {
        if (nOpen>0)
            return true;
        else
            return false;
    }
}
