/*
 * Turns a function module's JCo repository metadata into RfmMetadata and manages the repository's
 * metadata cache. handleMetadataRequest finds the function name, fetches the template and hands it
 * to extractMetadata, which walks the export, import, table and changing lists through
 * buildMetadata. Structure and table parameters are expanded by buildParameterFieldMetadata, which
 * recurses into nested record types. A map keyed by record name is shared across the whole walk,
 * so each record appears once. invalidateCache removes one cached template or clears the
 * repository entirely.
 */
package cloud.belvitro.saprfc.service;

import cloud.belvitro.saprfc.domain.SapRfcRequest;
import cloud.belvitro.saprfc.domain.error.RfcExecutionErrorResponse;
import cloud.belvitro.saprfc.model.ExtendedStructureMetadata;
import cloud.belvitro.saprfc.model.ParameterMetadata;
import cloud.belvitro.saprfc.model.RfmMetadata;
import cloud.belvitro.saprfc.model.rfc.execution.error.RfcExecutionErrorKey;

import com.google.common.annotations.VisibleForTesting;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.rt.AbstractMetaData;
import com.sap.conn.jco.rt.DefaultListMetaData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RfmMetadataService {

    private static final Logger log = LoggerFactory.getLogger(RfmMetadataService.class);

    /**
     * Key in the request parameters whose value, a list of names, supplies the function name when
     * the request is not a metadata request.
     */
    @VisibleForTesting
    static final String FUNCTION_NAMES = "FUNCTIONNAMES";
    /**
     * Special name that makes invalidateCache clear the whole repository instead of one function.
     */
    @VisibleForTesting
    static final String PURGE_ALL_CACHE = "/AGENT/PURGE_ALL_CACHE";

    private RfmMetadataService() {
        // Prevent instantiation
    }

    /**
     * Returns RfmMetadata on success, and an RfcExecutionErrorResponse with key RFM_NOT_FOUND when
     * no name is found or the repository has no template for it.
     */
    public static Object handleMetadataRequest(final SapRfcRequest request, final JCoRepository repository) throws JCoException {
        String rfmName = null;
        if (request.isMetadataRequest()) {
            rfmName = request.getRfmName();
        } else if (request.getRfmParams() != null && request.getRfmParams().get(FUNCTION_NAMES) instanceof List
                && !((List<?>) request.getRfmParams().get(FUNCTION_NAMES)).isEmpty()
                && ((List<?>) request.getRfmParams().get(FUNCTION_NAMES)).get(0) instanceof String) {
            // Only the first list entry is used, and only if it is a String: a list such as ["A",
            // "B"] yields "A", while an empty list or a non-string first entry leaves the name
            // null.
            rfmName = (String) ((List<?>) request.getRfmParams().get(FUNCTION_NAMES)).get(0);
        }
        if (rfmName == null) {
            final String errorMessage = "Failed to generate metadata. Function name is missing";
            log.error(errorMessage);
            return new RfcExecutionErrorResponse(RfcExecutionErrorKey.RFM_NOT_FOUND.name(), errorMessage);
        }
        if (Arrays.asList(repository.getCachedFunctionTemplateNames())
                .contains(rfmName)) {
            log.debug("Returning cached metadata for function '{}'", rfmName);
        } else {
            log.debug("Generating metadata for function '{}'", rfmName);
        }
        final JCoFunctionTemplate functionTemplate = repository.getFunctionTemplate(rfmName);
        if (functionTemplate == null) {
            final String errorMessage = String.format("Could not find RFM named '%s'", rfmName);
            log.error("Failed to generate metadata. " + errorMessage);
            return new RfcExecutionErrorResponse(RfcExecutionErrorKey.RFM_NOT_FOUND.name(), errorMessage);
        }
        return extractMetadata(functionTemplate, repository);
    }

    public static List<String> invalidateCache(final String rfmName, final JCoRepository repository) {
        // Compared with equals on rfmName, so a null name throws a NullPointerException rather
        // than returning an empty list.
        if (rfmName.equals(PURGE_ALL_CACHE)) {
            // The names are captured before clear(), so the returned list and the log messages
            // describe what was removed.
            final String[] cachedFunctions = repository.getCachedFunctionTemplateNames();
            final String[] cachedStructures = repository.getCachedRecordMetaDataNames();
            repository.clear();
            // String.format only fills the %s plural suffixes and leaves the {} markers for SLF4J;
            // with 1 function and 3 structures the message reads "total of 1 function and 3
            // structures".
            log.info(String.format("Cleared all cached metadata, total of {} function%s and {} structure%s", cachedFunctions.length != 1 ? "s" : "", cachedStructures.length != 1 ? "s" : ""), cachedFunctions.length, cachedStructures.length);
            log.debug("Cleared cached metadata of functions: {}", Arrays.toString(cachedFunctions));
            return Arrays.asList(cachedFunctions);
        } else {
            if (Arrays.asList(repository.getCachedFunctionTemplateNames())
                    .contains(rfmName)) {
                // The code removes only the function template here, not the cached record metadata
                // of its structures.
                repository.removeFunctionTemplateFromCache(rfmName);
                log.info("Cleared cached metadata of function named '{}'", rfmName);
                return Collections.singletonList(rfmName);
            }
            log.info("No cached metadata found for function named '{}'", rfmName);
            // An empty list tells the caller that nothing was cached under that name.
            return Collections.emptyList();
        }
    }

    /**
     * Each parameter list that comes back null is skipped, so a function without, say, changing
     * parameters still yields metadata.
     */
    private static RfmMetadata extractMetadata(final JCoFunctionTemplate functionTemplate, final JCoRepository repository) throws JCoException {
        final RfmMetadata metadata = new RfmMetadata();
        metadata.setRfmName(functionTemplate.getName());
        metadata.setParameters(new ArrayList<>());
        final Map<String, List<ExtendedStructureMetadata>> extendedMetadataMap = new HashMap<>();
        // The lists are cast to the runtime class DefaultListMetaData, the type buildMetadata
        // reads from.
        final DefaultListMetaData exportParameters = (DefaultListMetaData) functionTemplate.getExportParameterList();
        final DefaultListMetaData importParameters = (DefaultListMetaData) functionTemplate.getImportParameterList();
        final DefaultListMetaData tableParameters = (DefaultListMetaData) functionTemplate.getTableParameterList();
        final DefaultListMetaData changingParameters = (DefaultListMetaData) functionTemplate.getChangingParameterList();
        if (exportParameters != null) {
            buildMetadata(repository, metadata, exportParameters, "E", extendedMetadataMap);
        }
        if (importParameters != null) {
            buildMetadata(repository, metadata, importParameters, "I", extendedMetadataMap);
        }
        if (tableParameters != null) {
            buildMetadata(repository, metadata, tableParameters, "T", extendedMetadataMap);
        }
        if (changingParameters != null) {
            buildMetadata(repository, metadata, changingParameters, "C", extendedMetadataMap);
        }
        // Flattens the per-record lists into one list. Because the map is a HashMap, the order of
        // records in the output is not tied to the order in which they were found.
        metadata.setExtendedMetadata(extendedMetadataMap.values().stream()
                .flatMap(Collection::parallelStream)
                .collect(Collectors.toList()));
        return metadata;
    }

    /**
     * Adds one ParameterMetadata per entry of a single parameter list and expands each structure
     * or table type not yet in the shared map.
     */
    private static void buildMetadata(final JCoRepository repository,
                                      final RfmMetadata metadata,
                                      final DefaultListMetaData metaData,
                                      final String paramClass,
                                      final Map<String, List<ExtendedStructureMetadata>> extendedMetadataMap) throws JCoException {
        for (int i = 0; i < metaData.getFieldCount(); i++) {
            final ParameterMetadata rfmParameter = new ParameterMetadata();
            rfmParameter.setFunctionName(metadata.getRfmName());
            rfmParameter.setName(metaData.getName(i));
            rfmParameter.setParameterClass(paramClass);
            rfmParameter.setTypeName(metaData.getRecordTypeName(i));
            rfmParameter.setFieldName(metaData.getRecordFieldName(i));
            rfmParameter.setAbapType(metaData.getAbapType(i));
            rfmParameter.setPosition(i);
            rfmParameter.setOffset(metaData.getJavaBufferOffset(i));
            rfmParameter.setUnicodeLength(metaData.getUnicodeByteLength(i));
            rfmParameter.setFractionalNumbersLength(metaData.getDecimals(i));
            rfmParameter.setDefaultValue(metaData.getDefault(i));
            rfmParameter.setDescription(metaData.getDescription(i));
            rfmParameter.setOptional(metaData.isOptional(i) ? "X" : "");
            metadata.getParameters()
                    .add(rfmParameter);
            // Because of the containsKey check, a record type used by several parameters, for
            // example one table in both import and tables, is expanded only once.
            if ((metaData.isStructure(i) || metaData.isTable(i)) && !extendedMetadataMap.containsKey(rfmParameter.getTypeName())) {
                buildParameterFieldMetadata(repository, extendedMetadataMap, repository.getRecordMetaData(rfmParameter.getTypeName()));
            }
        }
    }

    /**
     * Registers one record's fields under its name, then recurses into any field that is itself a
     * structure or table.
     */
    private static void buildParameterFieldMetadata(final JCoRepository repository,
                                                    final Map<String, List<ExtendedStructureMetadata>> extendedMetadataMap,
                                                    final JCoRecordMetaData structureMetaData) throws JCoException {

        final List<ExtendedStructureMetadata> extendedStructureMetadataList = new ArrayList<>();
        // The list is put into the map before its fields are read, so a record that refers back to
        // itself, directly or through nested types, finds its own key and stops recursing.
        extendedMetadataMap.put(structureMetaData.getName(), extendedStructureMetadataList);

        for (int j = 0; j < structureMetaData.getFieldCount(); j++) {
            final ExtendedStructureMetadata parameterField = new ExtendedStructureMetadata();
            parameterField.setParameterName(structureMetaData.getName());
            parameterField.setName(structureMetaData.getName(j));
            parameterField.setType(structureMetaData.getRecordTypeName(j));
            parameterField.setDataType(structureMetaData.getTypeAsString(j));
            parameterField.setTableLength(structureMetaData.getRecordLength());
            parameterField.setUnicodeTableLength(structureMetaData.getUnicodeRecordLength());
            parameterField.setDescription(structureMetaData.getDescription(j));
            parameterField.setFractionalNumbersLength(structureMetaData.getDecimals(j));
            // Converts the JCo numeric type of field j to its character code for the abapType
            // field.
            parameterField.setAbapType(AbstractMetaData.getJCOTypeChar(structureMetaData.getType(j)));
            parameterField.setOffset(structureMetaData.getByteOffset(j));
            parameterField.setUnicodeOffset(structureMetaData.getUnicodeByteOffset(j));
            parameterField.setLength(structureMetaData.getLength(j));
            parameterField.setUnicodeLength(structureMetaData.getUnicodeByteLength(j));
            extendedStructureMetadataList.add(parameterField);
            // Nested record types are expanded depth-first: for a structure S containing structure
            // T, S's entry is added, then T's entry, before the rest of S's fields are read.
            if ((structureMetaData.isStructure(j) || structureMetaData.isTable(j)) && !extendedMetadataMap.containsKey(structureMetaData.getRecordTypeName(j))) {
                buildParameterFieldMetadata(repository, extendedMetadataMap, repository.getRecordMetaData(structureMetaData.getRecordTypeName(j)));
            }
        }
    }
}
