/*
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoParameterList: the values of one parameter list of a
 * function. Written from the callers in 006_saprfc.
 */
package com.sap.conn.jco;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.conn.jco.rt.DefaultListMetaData;

public class JCoParameterList extends JCoRecord {

    private static final ObjectMapper JSON = new ObjectMapper();

    JCoParameterList(DefaultListMetaData metaData) {
        super(metaData, true);
    }

    /** The parameters as one JSON object: structures as objects, tables as arrays of objects. */
    public String toJSON() {
        try {
            return JSON.writeValueAsString(toMap());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Parameters of " + metaData.getName() + " cannot be written as JSON", e);
        }
    }
}
