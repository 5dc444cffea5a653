/*
 * Stand-in for SAP JCo's com.sap.conn.jco.rt.DefaultListMetaData: the metadata of one parameter
 * list (import, export, table or changing) of a function template. Written from the callers in
 * 006_saprfc.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRecordMetaData;

import java.util.List;
import java.util.function.Function;

public class DefaultListMetaData extends AbstractMetaData {

    public DefaultListMetaData(String name, List<Field> fields, Function<String, JCoRecordMetaData> resolver) {
        super(name, fields, resolver);
    }

    /** The structure field a parameter is typed by: no parameter of the stand-in system is. */
    public String getRecordFieldName(int index) {
        return null;
    }

    public char getAbapType(int index) {
        return getJCOTypeChar(getType(index));
    }

    /** Where the parameter's value starts in the list's buffer (Unicode layout). */
    public int getJavaBufferOffset(int index) {
        return getUnicodeByteOffset(index);
    }

    @Override
    public boolean isOptional(int index) {
        return super.isOptional(index);
    }

    @Override
    public String getDefault(int index) {
        return super.getDefault(index);
    }
}
