/*
 * Stand-in for SAP JCo's com.sap.conn.jco.ext.DestinationDataEventListener: how a provider tells
 * JCo that a destination's properties are gone. Written from the callers in 006_saprfc.
 */
package com.sap.conn.jco.ext;

public interface DestinationDataEventListener {

    void deleted(String destinationName);
}
