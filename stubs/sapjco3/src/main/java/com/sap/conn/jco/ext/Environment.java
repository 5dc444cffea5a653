/*
 * Stand-in for SAP JCo's com.sap.conn.jco.ext.Environment: the one DestinationDataProvider of the
 * process. Written from the callers in 006_saprfc.
 */
package com.sap.conn.jco.ext;

import com.sap.conn.jco.JCoDestinationManager;

public final class Environment {

    private static DestinationDataProvider provider;

    private Environment() {
    }

    public static synchronized boolean isDestinationDataProviderRegistered() {
        return provider != null;
    }

    /** Registers the provider and, when it supports events, hands it the listener for deletions. */
    public static synchronized void registerDestinationDataProvider(DestinationDataProvider dataProvider) {
        if (provider != null) {
            throw new IllegalStateException("A DestinationDataProvider is already registered");
        }
        provider = dataProvider;
        if (dataProvider.supportsEvents()) {
            dataProvider.setDestinationDataEventListener(JCoDestinationManager::deleted);
        }
    }

    /** Stand-in internal: the registered provider, or null. */
    public static synchronized DestinationDataProvider getDestinationDataProvider() {
        return provider;
    }
}
