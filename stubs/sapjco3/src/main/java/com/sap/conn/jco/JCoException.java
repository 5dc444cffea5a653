/*
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoException: a failure of the SAP system or the
 * connection to it, with a key (e.g. JCO_ERROR_LOGON_FAILURE), the system's message number and
 * parameters. Written from the callers in 006_saprfc.
 */
package com.sap.conn.jco;

public class JCoException extends Exception {

    private final String key;
    private final String messageNumber;
    private final String[] messageParameters;

    public JCoException(String key, String message) {
        this(key, message, null, null, null);
    }

    public JCoException(String key, String message, String messageNumber, String[] messageParameters, Throwable cause) {
        super(message, cause);
        this.key = key;
        this.messageNumber = messageNumber;
        this.messageParameters = messageParameters;
    }

    public String getKey() {
        return key;
    }

    public String getMessageNumber() {
        return messageNumber;
    }

    public String[] getMessageParameters() {
        return messageParameters;
    }

    @Override
    public String toString() {
        return String.format("%s: (%s) %s", getClass().getName(), key, getMessage());
    }
}
