/*
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoStructure: one record of a structure type. Written
 * from the callers in 006_saprfc.
 */
package com.sap.conn.jco;

public class JCoStructure extends JCoRecord {

    public JCoStructure(JCoRecordMetaData metaData) {
        super(metaData, true);
    }
}
