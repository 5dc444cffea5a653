/*
 * Stand-in for SAP JCo's com.sap.conn.jco.ext.DestinationDataProvider: what the application
 * registers to hand JCo the properties of a destination by name. Written from the callers in
 * 006_saprfc.
 */
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface DestinationDataProvider {

    Properties getDestinationProperties(String destinationName);

    boolean supportsEvents();

    void setDestinationDataEventListener(DestinationDataEventListener listener);
}
