/*
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoDestinationManager: destinations by name, their
 * properties asked of the registered DestinationDataProvider. Written from the callers in
 * 006_saprfc.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class JCoDestinationManager {

    private static final Map<String, JCoDestination> DESTINATIONS = new ConcurrentHashMap<>();

    private JCoDestinationManager() {
    }

    /** The destination of that name; fails when the provider has no properties for it. */
    public static JCoDestination getDestination(String name) throws JCoException {
        properties(name);
        return DESTINATIONS.computeIfAbsent(name, JCoDestination::new);
    }

    /** Stand-in internal: the provider's event that a destination was deleted. */
    public static void deleted(String name) {
        DESTINATIONS.remove(name);
    }

    static Properties properties(String name) throws JCoException {
        DestinationDataProvider provider = Environment.getDestinationDataProvider();
        if (provider == null) {
            throw new JCoException("JCO_ERROR_CONFIGURATION", "No DestinationDataProvider is registered");
        }
        try {
            Properties properties = provider.getDestinationProperties(name);
            if (properties == null) {
                throw new IllegalArgumentException("no properties");
            }
            return properties;
        } catch (RuntimeException e) {
            throw new JCoException("JCO_ERROR_CONFIGURATION",
                String.format("Destination %s could not be read: %s", name, e.getMessage()), null, null, e);
        }
    }
}
