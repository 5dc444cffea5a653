/*
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoFunction: one call of a function module with its own
 * parameter values. Written from the callers in 006_saprfc.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.rt.DefaultListMetaData;

public class JCoFunction {

    private final JCoFunctionTemplate template;
    private final JCoParameterList importList;
    private final JCoParameterList exportList;
    private final JCoParameterList tableList;
    private final JCoParameterList changingList;

    JCoFunction(JCoFunctionTemplate template) {
        this.template = template;
        importList = values(template.getImportParameterList());
        exportList = values(template.getExportParameterList());
        tableList = values(template.getTableParameterList());
        changingList = values(template.getChangingParameterList());
    }

    private static JCoParameterList values(DefaultListMetaData metaData) {
        return metaData == null ? null : new JCoParameterList(metaData);
    }

    public String getName() {
        return template.getName();
    }

    public JCoFunctionTemplate getFunctionTemplate() {
        return template;
    }

    public JCoParameterList getImportParameterList() {
        return importList;
    }

    public JCoParameterList getExportParameterList() {
        return exportList;
    }

    public JCoParameterList getTableParameterList() {
        return tableList;
    }

    public JCoParameterList getChangingParameterList() {
        return changingList;
    }

    /** Runs the function module in the destination's SAP system; it fills export and table values. */
    public void execute(JCoDestination destination) throws JCoException {
        destination.execute(this);
    }
}
