/*
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoField: one field of a record (of a table's current
 * row). Written from the callers in 006_saprfc.
 */
package com.sap.conn.jco;

public class JCoField {

    private final JCoRecord record;

    private final int index;

    JCoField(JCoRecord record, int index) {
        this.record = record;
        this.index = index;
    }

    public boolean isStructure() {
        return record.metaData.isStructure(index);
    }

    public boolean isTable() {
        return record.metaData.isTable(index);
    }

    /** Converts the value to the field's type; fails on what the field cannot hold. */
    public void setValue(Object value) {
        record.setValue(index, value);
    }

    public String getClassNameOfValue() {
        return record.values()[index].getClass().getName();
    }

    public String getString() {
        Object value = record.values()[index];
        return value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).toPlainString() : value.toString();
    }
}
