/*
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoRecordMetaData: the metadata of a structure type,
 * as the repository hands it out. Written from the callers in 006_saprfc.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.rt.AbstractMetaData;

import java.util.List;
import java.util.function.Function;

public class JCoRecordMetaData extends AbstractMetaData {

    JCoRecordMetaData(String name, List<Field> fields, Function<String, JCoRecordMetaData> resolver) {
        super(name, fields, resolver);
    }

    /** Bytes of one record in the non-Unicode layout. */
    @Override
    public int getRecordLength() {
        return super.getRecordLength();
    }

    /** Bytes of one record in the Unicode layout. */
    @Override
    public int getUnicodeRecordLength() {
        return super.getUnicodeRecordLength();
    }
}
