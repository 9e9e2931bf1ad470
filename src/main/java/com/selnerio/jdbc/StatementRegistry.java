package com.selnerio.jdbc;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

// -----------------------------------------------------------------------
//                             StatementRegistry
//
// -----------------------------------------------------------------------
final class StatementRegistry
{
    // -------------------------------------------------------------------
    // METHOD               StatementRegistry
    //
    // Creates an empty registry.
    // -------------------------------------------------------------------
    StatementRegistry(CursorRegistry registry)
    {
	// Keyed by handler hash code, so a second handler with an equal hash code replaces the first
	// entry.
	handlers = new Hashtable(10);
    }


    // -------------------------------------------------------------------
    // METHOD               broadcastEnter, broadcastLeave
    //
    // Sends a program ident enter/leave to all registered reply handlers.
    // -------------------------------------------------------------------
    final void broadcastEnter(int cursorId) throws	SQLException {
	for (Enumeration e = handlers.elements(); e.hasMoreElements(); ) {
	    // The handler may already have been collected; cleared references are skipped, not
	    // removed.
	    ReplyHandler rh = (ReplyHandler)
		(((WeakReference) e.nextElement()).get());
	    if (rh != null) {
		// An exception from one handler ends the broadcast, and later handlers are not told.
		rh.enterProgramIdent(cursorId);
	    }
	}
    }

    final void broadcastLeave(boolean autoCommit) throws	SQLException {
	for (Enumeration e = handlers.elements(); e.hasMoreElements(); ) {
	    ReplyHandler rh = (ReplyHandler)
		(((WeakReference) e.nextElement()).get());
	    if (rh != null) {
		rh.leaveProgramIdent(autoCommit);
	    }
	}
    }



    // -------------------------------------------------------------------
    // METHOD				register
    // METHOD				unregister
    //
    // Registers/unregisters a reply handler.
    //
    // -------------------------------------------------------------------
    final void register(ReplyHandler value) {
	// A weak reference lets a handler be collected even if it is never unregistered.
	handlers.put(new Integer(value.hashCode()), new WeakReference(value));
    }

    final void unregister(ReplyHandler value) {
	handlers.remove(new Integer(value.hashCode()));
    }


    // -------------------------------------------------------------------
    // COMPONENT                       handlers
    //
    // The hash table containing weak references to the registered
    // ReplyHandlers. The key is the hash code of the handler.
    // -------------------------------------------------------------------
    private Hashtable handlers;


}
