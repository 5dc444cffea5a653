/*
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoDestination: a named connection to the SAP system,
 * logging on with the properties its DestinationDataProvider holds at that moment. Written from
 * the callers in 006_saprfc.
 */
package com.sap.conn.jco;

import standin.sapsystem.SapSystem;
import standin.sapsystem.Session;

public class JCoDestination {

    private final String name;

    private JCoRepository repository;

    JCoDestination(String name) {
        this.name = name;
    }

    /** Logs on and off: fails as a call would (host, user, password, language). */
    public void ping() throws JCoException {
        logon().close();
    }

    public synchronized JCoRepository getRepository() throws JCoException {
        logon().close();
        if (repository == null) {
            repository = new JCoRepository(this);
        }
        return repository;
    }

    Session logon() throws JCoException {
        return SapSystem.logon(JCoDestinationManager.properties(name));
    }

    /**
     * Inside JCoContext.begin/end every call shares one session; otherwise each call has its own,
     * and what it left uncommitted ends with it.
     */
    void execute(JCoFunction function) throws JCoException {
        Session session = JCoContext.session(this);
        if (session != null) {
            session.call(function);
            return;
        }
        session = logon();
        try {
            session.call(function);
        } finally {
            session.close();
        }
    }
}
