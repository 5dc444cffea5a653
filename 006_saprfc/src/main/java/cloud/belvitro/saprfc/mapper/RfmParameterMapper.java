/*
 * Copies nested JSON-like input maps into a JCo function's parameters and reads the function's
 * parameter lists back as one plain map. On input, each entry is sent by value type: a List goes
 * to a table, a Map to a structure, and anything else to a scalar field. Nested maps recurse
 * through mapRecordValues under the same rule, now resolving names inside a JCoRecord instead of
 * the function. The lookup methods return null when nothing of the right kind matches, and the map
 * methods turn that null into ParameterNotFoundException. On output, getParameterListMap gathers
 * four lists and asJson flattens them into one map.
 */
package cloud.belvitro.saprfc.mapper;

import cloud.belvitro.saprfc.exception.rfc.execution.InvalidPropertyKeyException;
import cloud.belvitro.saprfc.exception.rfc.execution.ParameterNotFoundException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RfmParameterMapper {

    private static final Logger log = LoggerFactory.getLogger(RfmParameterMapper.class);

    /**
     * Only static methods exist here, so no instance is ever created.
     */
    private RfmParameterMapper() {
    }

    public static void mapAllParameters(final Map<String, Object> inputs,
                                        final JCoFunction function) throws ParameterNotFoundException, InvalidPropertyKeyException {
        // Null inputs mean no parameters, and the function is left untouched. An empty map
        // likewise writes nothing.
        if (inputs == null) {
            return;
        }
        for (final Map.Entry<String, Object> entry : inputs.entrySet()) {
            // List is tested before Map, and a null value matches neither, so it goes to a scalar
            // field as null. Example: {"T":[...], "S":{...}, "F":5} fills table T, structure S and
            // field F. Entries are applied in the map's iteration order, and the first failure
            // stops the loop with earlier entries already written.
            if (entry.getValue() instanceof List) {
                mapTableParameter(entry.getKey(), (List<?>) entry.getValue(), function);
            } else if (entry.getValue() instanceof Map) {
                mapStructureParameter(entry.getKey(), (Map) entry.getValue(), function);
            } else {
                mapFieldParameter(entry.getKey(), entry.getValue(), function);
            }
        }
    }

    /**
     * The keys are fixed labels, not JCo names. A value is null when the function has no such
     * list, and asJson skips those.
     */
    public static Map<String, JCoParameterList> getParameterListMap(final JCoFunction function) {
        final Map<String, JCoParameterList> parametersMap = new HashMap<>();
        parametersMap.put("importParameters", function.getImportParameterList());
        parametersMap.put("exportParameters", function.getExportParameterList());
        parametersMap.put("tableParameters", function.getTableParameterList());
        parametersMap.put("changingParameters", function.getChangingParameterList());

        return parametersMap;
    }

    /**
     * Each non-null list is rendered with toJSON, read back as a Map, and its top-level keys
     * merged into one flat result. If two lists yield the same key, the later putAll wins, and
     * HashMap iteration order decides which that is.
     */
    public static Map<String, Object> asJson(final Map<String, JCoParameterList> parametersMap,
                                             final ObjectMapper agentObjectMapper) throws JsonProcessingException {
        final Map<String, Object> jsonMap = new HashMap<>();
        for (final Map.Entry<String, JCoParameterList> entry : parametersMap.entrySet()) {
            if (entry.getValue() != null) {
                final String stringifiedValue = entry.getValue().toJSON();
                try {
                    jsonMap.putAll(agentObjectMapper.readValue(stringifiedValue, Map.class));
                } catch (JsonProcessingException e) {
                    log.error("Failed to parse " + entry.getKey());
                    log.error("Value: {}", stringifiedValue);
                    throw e;
                }
            }
        }

        return jsonMap;
    }

    /**
     * Searches the table list, then import, then changing, and the first hit wins. Each list is
     * first checked on the template with hasField before the function's own list is queried. The
     * export list is never searched, so an input cannot target an export-only table.
     */
    public static JCoTable getTableParameter(final String tableName, final JCoFunction function) {
        final JCoFunctionTemplate functionTemplate = function.getFunctionTemplate();
        if (functionTemplate.getTableParameterList() != null && functionTemplate.getTableParameterList().hasField(tableName)) {
            return function.getTableParameterList().getTable(tableName);
        } else if (functionTemplate.getImportParameterList() != null && functionTemplate.getImportParameterList().hasField(tableName) &&
                function.getImportParameterList().getField(tableName).isTable()) {
            return function.getImportParameterList().getTable(tableName);
        } else if (functionTemplate.getChangingParameterList() != null && functionTemplate.getChangingParameterList().hasField(tableName) &&
                function.getChangingParameterList().getField(tableName).isTable()) {
            return function.getChangingParameterList().getTable(tableName);
        }
        return null;
    }

    /**
     * Structures resolve from import or changing parameters only, in that order. A name that
     * exists but is not a structure falls through to null.
     */
    public static JCoStructure getStructureParameter(final String structureName, final JCoFunction function) {
        final JCoFunctionTemplate functionTemplate = function.getFunctionTemplate();
        if (functionTemplate.getImportParameterList() != null && functionTemplate.getImportParameterList().hasField(structureName) &&
                function.getImportParameterList().getField(structureName).isStructure()) {
            return function.getImportParameterList().getStructure(structureName);
        } else if (functionTemplate.getChangingParameterList() != null && functionTemplate.getChangingParameterList().hasField(structureName) &&
                function.getChangingParameterList().getField(structureName).isStructure()) {
            return function.getChangingParameterList().getStructure(structureName);
        }
        return null;
    }

    @VisibleForTesting
    protected static void mapTableParameter(final String tableName, final List<?> tableElements, final JCoFunction function)
            throws ParameterNotFoundException, InvalidPropertyKeyException {
        final JCoTable table = getTableParameter(tableName, function);
        if (table == null) {
            // The message names the function, unlike the record overload, which names the
            // enclosing record.
            throw new ParameterNotFoundException(
                    String.format("Could not find table parameter named '%s' in '%s'", tableName, function.getName()));
        }
        mapTableValues(tableName, tableElements, table);
    }

    private static void mapTableValues(final String tableName,
                                       final List<?> tableElements, final JCoTable table)
            throws InvalidPropertyKeyException, ParameterNotFoundException {
        // Appends one row per input element, then writes element i into row i. Example:
        // [{"A":1},{"A":2}] yields two rows, with row 0 taking A=1. An empty list appends nothing.
        table.appendRows(tableElements.size());
        for (int i = 0; i < tableElements.size(); i++) {
            if (tableElements.get(i) instanceof Map) {
                // setRow moves the table cursor, so the record writes that follow land on row i.
                table.setRow(i);
                final Map<?, ?> struct = (Map<?, ?>) tableElements.get(i);
                mapRecordValues(table, struct, tableName);
            } else {
                table.setRow(i);
                // A non-map element is written into column 0 of its row. Example: ["X","Y"] puts X
                // in row 0 and Y in row 1, first column only.
                table.setValue(0, tableElements.get(i));
            }
        }
    }

    @VisibleForTesting
    protected static void mapStructureParameter(final String structureName,
                                                final Map<?, ?> structureInputs, final JCoFunction function)
            throws ParameterNotFoundException, InvalidPropertyKeyException {
        final JCoStructure structure = getStructureParameter(structureName, function);
        if (structure == null) {
            throw new ParameterNotFoundException(
                    String.format("Could not find import parameter named '%s' in '%s'", structureName, function.getName()));
        }
        mapRecordValues(structure, structureInputs, structureName);
    }

    @VisibleForTesting
    protected static void mapRecordValues(final JCoRecord record, final Map<?, ?> structure,
                                          final String recordName) throws InvalidPropertyKeyException, ParameterNotFoundException {
        // Each key must be a String. A map built in code with, say, an Integer key throws
        // InvalidPropertyKeyException, and entries processed before it stay written on the record.
        for (final Map.Entry<?, ?> structureEntry : structure.entrySet()) {
            if (structureEntry.getKey() instanceof String) {
                if (structureEntry.getValue() instanceof List) {
                    // Nested names resolve inside the current record, not against the function.
                    // Errors therefore report recordName.
                    mapTableParameter((String) structureEntry.getKey(), (List<?>) structureEntry.getValue(), record, recordName);
                } else if (structureEntry.getValue() instanceof Map) {
                    mapStructureParameter((String) structureEntry.getKey(), (Map) structureEntry.getValue(), record, recordName);
                } else {
                    mapFieldParameter((String) structureEntry.getKey(), structureEntry.getValue(), record, recordName);
                }
            } else {
                throw new InvalidPropertyKeyException("Invalid property key, expected String key, got: " + structureEntry.getKey());
            }
        }
    }

    @VisibleForTesting
    protected static void mapTableParameter(final String tableName, final List<?> tableElements,
                                            final JCoRecord record, final String recordName) throws ParameterNotFoundException, InvalidPropertyKeyException {
        // Overload of the function-level version above: looks the name up directly as a field of
        // the record instead of searching parameter lists.
        final JCoTable table = getTableParameter(tableName, record);
        if (table == null) {
            throw new ParameterNotFoundException(String.format("Could not find table parameter named '%s' in '%s'", tableName, recordName));
        }
        mapTableValues(tableName, tableElements, table);
    }

    @VisibleForTesting
    protected static JCoTable getTableParameter(final String tableName, final JCoRecord record) {
        // Both the null check and isTable must pass. A name that exists as a scalar or structure
        // returns null and so becomes ParameterNotFoundException.
        if (record.getField(tableName) != null && record.getField(tableName).isTable()) {
            return record.getTable(tableName);
        }
        return null;
    }

    @VisibleForTesting
    protected static void mapStructureParameter(final String structureName, final Map<?, ?> structureInputs,
                                                final JCoRecord record, final String recordName) throws ParameterNotFoundException, InvalidPropertyKeyException {
        final JCoStructure structure = getStructureParameter(structureName, record);
        if (structure == null) {
            throw new ParameterNotFoundException(String.format("Could not find structure parameter named '%s' in '%s'", structureName, recordName));
        }
        // Passes structureName as the new record name, so an error deeper in the recursion names
        // the innermost structure. Example: S.T missing reports 'T' in 'S'.
        mapRecordValues(structure, structureInputs, structureName);
    }

    @VisibleForTesting
    protected static JCoStructure getStructureParameter(final String structureName, final JCoRecord record) {
        // Mirrors the table lookup, but accepts only structure fields.
        if (record.getField(structureName) != null && record.getField(structureName).isStructure()) {
            return record.getStructure(structureName);
        }
        return null;
    }

    @VisibleForTesting
    protected static void mapFieldParameter(final String fieldName, final Object fieldValue,
                                            final JCoRecord record, final String recordName) throws ParameterNotFoundException {
        final JCoField field = getFieldParameter(fieldName, record);
        if (field == null) {
            throw new ParameterNotFoundException(String.format("Could not find field parameter named '%s' in '%s'", fieldName, recordName));
        }
        // The value is handed to JCo as given, and no conversion happens in this class.
        field.setValue(fieldValue);
    }

    @VisibleForTesting
    protected static JCoField getFieldParameter(final String fieldName, final JCoRecord record) {
        // Structure and table fields are excluded, so a scalar given for a table name fails with
        // ParameterNotFoundException instead of being set.
        if (record.getField(fieldName) != null && !record.getField(fieldName).isStructure() && !record.getField(fieldName).isTable()) {
            return record.getField(fieldName);
        }
        return null;
    }

    @VisibleForTesting
    protected static void mapFieldParameter(final String fieldName, final Object fieldValue, final JCoFunction function)
            throws ParameterNotFoundException {
        final JCoField field = getFieldParameter(fieldName, function);
        if (field == null) {
            throw new ParameterNotFoundException(
                    String.format("Could not find import parameter named '%s' in '%s'", fieldName, function.getName()));
        }
        field.setValue(fieldValue);
    }

    @VisibleForTesting
    protected static JCoField getFieldParameter(final String fieldName, final JCoFunction function) {
        final JCoFunctionTemplate functionTemplate = function.getFunctionTemplate();
        // Import parameters are tried before changing ones, and table parameters are never
        // searched for scalars. When a name exists in both import and changing, the import field
        // is the one set.
        if (functionTemplate.getImportParameterList() != null && functionTemplate.getImportParameterList().hasField(fieldName)
                && !function.getImportParameterList().getField(fieldName).isStructure()
                && !function.getImportParameterList().getField(fieldName).isTable()) {
            return function.getImportParameterList().getField(fieldName);
        } else if (functionTemplate.getChangingParameterList() != null && functionTemplate.getChangingParameterList().hasField(fieldName)
                && !function.getChangingParameterList().getField(fieldName).isTable()
                && !function.getChangingParameterList().getField(fieldName).isStructure()) {
            return function.getChangingParameterList().getField(fieldName);
        }
        return null;
    }
}
