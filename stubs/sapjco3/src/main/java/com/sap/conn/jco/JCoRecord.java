/*
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoRecord: named field values laid out by metadata
 * (base of structures, tables and parameter lists). Written from the callers in 006_saprfc.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.rt.AbstractMetaData;

import java.util.LinkedHashMap;
import java.util.Map;

public class JCoRecord {

    final AbstractMetaData metaData;

    private final Object[] values;

    JCoRecord(AbstractMetaData metaData, boolean withValues) {
        this.metaData = metaData;
        this.values = withValues ? metaData.newValues() : null;
    }

    /** The values the fields are read from and written to (a table's current row). */
    Object[] values() {
        return values;
    }

    /** The named field, or null when the record has none. */
    public JCoField getField(String name) {
        int index = metaData.indexOf(name);
        return index < 0 ? null : new JCoField(this, index);
    }

    public JCoStructure getStructure(String name) {
        return (JCoStructure) values()[checkedIndex(name, JCoStructure.class)];
    }

    public JCoTable getTable(String name) {
        return (JCoTable) values()[checkedIndex(name, JCoTable.class)];
    }

    public void setValue(String name, Object value) {
        setValue(checkedIndex(name, Object.class), value);
    }

    public void setValue(int index, Object value) {
        values()[index] = metaData.convert(index, value);
    }

    private int checkedIndex(String name, Class<?> kind) {
        int index = metaData.indexOf(name);
        if (index < 0 || !kind.isInstance(values()[index])) {
            throw new IllegalArgumentException(String.format("%s has no such field: %s", metaData.getName(), name));
        }
        return index;
    }

    /** The values by field name: structures as maps, tables as lists of maps. */
    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        Object[] current = values();
        for (int i = 0; i < current.length; i++) {
            Object value = current[i];
            if (value instanceof JCoTable) {
                value = ((JCoTable) value).toList();
            } else if (value instanceof JCoRecord) {
                value = ((JCoRecord) value).toMap();
            }
            map.put(metaData.getName(i), value);
        }
        return map;
    }
}
