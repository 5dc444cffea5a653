/*
 * Stand-in for SAP JCo's com.sap.conn.jco.JCoRepository: function templates and structure metadata
 * of a destination's SAP system, cached once handed out. Written from the callers in 006_saprfc.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.rt.AbstractMetaData.Field;
import com.sap.conn.jco.rt.DefaultListMetaData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.sapsystem.FunctionModules;
import standin.sapsystem.FunctionModules.FunctionModule;

public class JCoRepository {

    private final JCoDestination destination;

    private final Map<String, JCoFunctionTemplate> templates = new LinkedHashMap<>();

    private final Map<String, JCoRecordMetaData> records = new LinkedHashMap<>();

    JCoRepository(JCoDestination destination) {
        this.destination = destination;
    }

    /** A new call of the named function module, or null when the system has none by that name. */
    public JCoFunction getFunction(String name) throws JCoException {
        JCoFunctionTemplate template = getFunctionTemplate(name);
        return template == null ? null : new JCoFunction(template);
    }

    /** The cached template, else the one built from the system's definition; null when unknown. */
    public synchronized JCoFunctionTemplate getFunctionTemplate(String name) throws JCoException {
        JCoFunctionTemplate template = templates.get(name);
        if (template == null) {
            destination.logon().close();
            FunctionModule module = FunctionModules.get(name);
            if (module == null) {
                return null;
            }
            template = new JCoFunctionTemplate(name, list(name, "IMPORT", module.getImports()),
                list(name, "EXPORT", module.getExports()), list(name, "TABLES", module.getTables()),
                list(name, "CHANGING", module.getChanging()));
            templates.put(name, template);
        }
        return template;
    }

    private DefaultListMetaData list(String function, String kind, List<Field> fields) {
        return fields.isEmpty() ? null : new DefaultListMetaData(function + " " + kind, fields, this::recordMetaData);
    }

    /** The metadata of the named structure type; null when the system has none by that name. */
    public JCoRecordMetaData getRecordMetaData(String name) throws JCoException {
        destination.logon().close();
        return recordMetaData(name);
    }

    private synchronized JCoRecordMetaData recordMetaData(String name) {
        JCoRecordMetaData metaData = records.get(name);
        if (metaData == null) {
            List<Field> fields = FunctionModules.structure(name);
            if (fields == null) {
                return null;
            }
            metaData = new JCoRecordMetaData(name, fields, this::recordMetaData);
            records.put(name, metaData);
        }
        return metaData;
    }

    public synchronized String[] getCachedFunctionTemplateNames() {
        return templates.keySet().toArray(new String[0]);
    }

    public synchronized String[] getCachedRecordMetaDataNames() {
        return records.keySet().toArray(new String[0]);
    }

    public synchronized void clear() {
        templates.clear();
        records.clear();
    }

    public synchronized void removeFunctionTemplateFromCache(String name) {
        templates.remove(name);
    }
}
