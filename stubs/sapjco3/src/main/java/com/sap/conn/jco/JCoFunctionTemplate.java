/*
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoFunctionTemplate: the interface of a function module
 * as metadata of its four parameter lists (null for a list without parameters). Written from the
 * callers in 006_saprfc.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.rt.DefaultListMetaData;

public class JCoFunctionTemplate {

    private final String name;
    private final DefaultListMetaData importList;
    private final DefaultListMetaData exportList;
    private final DefaultListMetaData tableList;
    private final DefaultListMetaData changingList;

    JCoFunctionTemplate(String name, DefaultListMetaData importList, DefaultListMetaData exportList,
                        DefaultListMetaData tableList, DefaultListMetaData changingList) {
        this.name = name;
        this.importList = importList;
        this.exportList = exportList;
        this.tableList = tableList;
        this.changingList = changingList;
    }

    public String getName() {
        return name;
    }

    public DefaultListMetaData getImportParameterList() {
        return importList;
    }

    public DefaultListMetaData getExportParameterList() {
        return exportList;
    }

    public DefaultListMetaData getTableParameterList() {
        return tableList;
    }

    public DefaultListMetaData getChangingParameterList() {
        return changingList;
    }
}
