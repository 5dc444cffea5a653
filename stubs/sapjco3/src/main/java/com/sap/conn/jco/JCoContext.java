/*
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoContext: a stateful session of the current thread
 * with a destination, so that calls between begin and end share one SAP session (and its
 * uncommitted changes). Written from the callers in 006_saprfc.
 */
package com.sap.conn.jco;

import java.util.HashMap;
import java.util.Map;

import standin.sapsystem.Session;

public final class JCoContext {

    /** Per thread: the destinations in a stateful context, with their session once logged on. */
    private static final ThreadLocal<Map<JCoDestination, Session>> SESSIONS = ThreadLocal.withInitial(HashMap::new);

    private JCoContext() {
    }

    public static void begin(JCoDestination destination) {
        if (!isStateful(destination)) {
            SESSIONS.get().put(destination, null);
        }
    }

    /** Ends the session: what it has not committed is discarded. */
    public static void end(JCoDestination destination) {
        Session session = SESSIONS.get().remove(destination);
        if (session != null) {
            session.close();
        }
    }

    public static boolean isStateful(JCoDestination destination) {
        return SESSIONS.get().containsKey(destination);
    }

    /** The context's session, logged on at its first call; null outside a context. */
    static Session session(JCoDestination destination) throws JCoException {
        if (!isStateful(destination)) {
            return null;
        }
        Session session = SESSIONS.get().get(destination);
        if (session == null) {
            session = destination.logon();
            SESSIONS.get().put(destination, session);
        }
        return session;
    }
}
