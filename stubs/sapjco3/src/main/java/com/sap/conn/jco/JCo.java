/*
 * Stand-in for SAP JCo's com.sap.conn.jco.JCo: the middleware properties. Written from the callers
 * in 006_saprfc.
 */
package com.sap.conn.jco;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class JCo {

    private static final Map<String, String> MIDDLEWARE_PROPERTIES = new ConcurrentHashMap<>();

    private JCo() {
    }

    public static void setMiddlewareProperty(String name, String value) {
        MIDDLEWARE_PROPERTIES.put(name, value);
    }
}
