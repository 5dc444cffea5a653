/*
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoTable: rows of a structure type with a cursor; the
 * record methods read and write the current row. Written from the callers in 006_saprfc.
 */
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JCoTable extends JCoRecord {

    private final List<Object[]> rows = new ArrayList<>();

    private int row = -1;

    public JCoTable(JCoRecordMetaData metaData) {
        super(metaData, false);
    }

    @Override
    Object[] values() {
        if (row < 0) {
            throw new IllegalStateException(String.format("Table of %s has no rows", metaData.getName()));
        }
        return rows.get(row);
    }

    /** Appends rows of initial values and moves the cursor to the last one. */
    public void appendRows(int count) {
        for (int i = 0; i < count; i++) {
            rows.add(metaData.newValues());
        }
        row = rows.size() - 1;
    }

    public void setRow(int index) {
        if (index < 0 || index >= rows.size()) {
            throw new IndexOutOfBoundsException(String.format("Row %d of a table with %d rows", index, rows.size()));
        }
        row = index;
    }

    public int getNumRows() {
        return rows.size();
    }

    List<Map<String, Object>> toList() {
        List<Map<String, Object>> list = new ArrayList<>();
        int current = row;
        for (row = 0; row < rows.size(); row++) {
            list.add(toMap());
        }
        row = current;
        return list;
    }
}
