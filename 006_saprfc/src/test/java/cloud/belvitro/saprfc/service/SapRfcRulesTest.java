/*
 * Checks how SapRfcConnector and RfcExecutionErrorUtils turn bad set-ups and bad input into error
 * keys. One shared connector is built before all tests and reused by most of them. Each connector
 * case builds a request from fixed destination parameters plus a function name and parameters,
 * passes it to apply, and asserts only the "key" property of the answer. The last case calls
 * buildErrorResponse directly with ready-made JCoException values.
 */
package cloud.belvitro.saprfc.service;

import static org.assertj.core.api.Assertions.assertThat;

import cloud.belvitro.agent.common.loader.AgentLoaderProperties;
import cloud.belvitro.saprfc.domain.SapRfcRequest;
import cloud.belvitro.saprfc.domain.error.RfcExecutionErrorResponse;
import cloud.belvitro.saprfc.system.JCoNativeLibraryLoader;
import cloud.belvitro.saprfc.util.error.RfcExecutionErrorUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.conn.jco.JCoException;

import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Rules of the connector: JCo loading, parameter mapping and error keys, against the JCo
 * stand-in (stubs/sapjco3).
 */
class SapRfcRulesTest {

    /**
     * Shared by the connector and by the parsing of the single-quoted JSON in requests and CSV
     * rows.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static SapRfcConnector connector;

    @BeforeAll
    static void startConnector() {
        // System properties are JVM-wide, so this setting also holds for the connector built
        // without JCo and for any later test in the same JVM.
        System.setProperty("sapsystem.settings", "../stubs/sapjco3/sap-system.properties");
        connector = new SapRfcConnector(loaderProperties("../stubs/sapjco3/native"), new JCoNativeLibraryLoader(), MAPPER);
    }

    private static AgentLoaderProperties loaderProperties(String jCoPath) {
        AgentLoaderProperties properties = new AgentLoaderProperties();
        properties.setJCoPath(jCoPath);
        return properties;
    }

    private static SapRfcRequest request(String rfmName, Map<String, Object> rfmParams) throws Exception {
        // Single quotes are swapped for double quotes so the JSON needs no escaping in Java;
        // rfmParams may be null, as in the JCo-not-loaded case.
        SapRfcRequest request = MAPPER.readValue(("{'destinationParameters':{'ashost':'localhost','sysnr':'00',"
            + "'client':'001','user':'tester','passwd':'test-pass-2'}}").replace('\'', '"'), SapRfcRequest.class);
        request.setRfmName(rfmName);
        request.setRfmParams(rfmParams);
        return request;
    }

    @Test
    void answersJcoNotLoadedWithoutTheNativeLibrary() throws Exception {
        // The path is expected to hold no native library, so the answer should carry
        // JCO_NOT_LOADED.
        SapRfcConnector withoutJCo = new SapRfcConnector(loaderProperties("target/no-jco"), new JCoNativeLibraryLoader(), MAPPER);
        Object answer = withoutJCo.apply(request("STFC_CONNECTION", null));
        assertThat(answer).extracting("key").isEqualTo("JCO_NOT_LOADED");
    }

    /**
     * Columns are function name, parameters as single-quoted JSON and expected key; '|' is the
     * delimiter because the JSON holds commas. The last row differs: the field exists but 'x' is
     * no number, so it expects UNKNOWN, not PARAM_NOT_FOUND.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "STFC_CONNECTION | {'REQUTEXT':['a list']}           | PARAM_NOT_FOUND",
        "STFC_CONNECTION | {'REQUTEXT':{'A':'a map'}}        | PARAM_NOT_FOUND",
        "STFC_STRUCTURE  | {'IMPORTSTRUCT':'a scalar'}       | PARAM_NOT_FOUND",
        "STFC_STRUCTURE  | {'IMPORTSTRUCT':{'NO_FIELD':1}}   | PARAM_NOT_FOUND",
        "STFC_STRUCTURE  | {'RFCTABLE':{'RFCDATA':'a map'}}  | PARAM_NOT_FOUND",
        "STFC_STRUCTURE  | {'IMPORTSTRUCT':{'RFCINT4':'x'}} | UNKNOWN"})
    void rejectsInputThatDoesNotFitTheParameters(String rfmName, String rfmParams, String key) throws Exception {
        // Parsed as a raw Map so nested lists and maps reach the connector as List and Map values.
        Object answer = connector.apply(request(rfmName, MAPPER.readValue(rfmParams.replace('\'', '"'), Map.class)));
        assertThat(answer).extracting("key").isEqualTo(key);
    }

    @Test
    void rejectsNonStringKeysInAStructure() throws Exception {
        // Built in Java because JSON parsing only yields string keys, never the Integer 4.
        Object answer = connector.apply(request("STFC_STRUCTURE", Map.of("IMPORTSTRUCT", Map.of(4, "RFCINT4"))));
        assertThat(answer).extracting("key").isEqualTo("INVALID_PROPERTY_KEY");
    }

    /**
     * Expected values show the rule: with parameters "EN", " " and "x", the blank one is dropped
     * and the rest joined as "K: EN, x"; with only a blank, the key stays "K"; with a cause, its
     * message "cause" replaces "msg".
     */
    static Stream<Object[]> jcoExceptions() {
        return Stream.of(
            new Object[] {new JCoException("K", "msg", "171", new String[] {"EN", " ", "x"}, null), "K: EN, x", "msg"},
            new Object[] {new JCoException("K", "msg", null, new String[] {" "}, null), "K", "msg"},
            new Object[] {new JCoException("K", "msg", null, null, new IllegalStateException("cause")), "K", "cause"});
    }

    @ParameterizedTest
    @MethodSource("jcoExceptions")
    void buildsErrorKeyFromKeyAndMessageParameters(JCoException exception, String key, String message) {
        RfcExecutionErrorResponse response = RfcExecutionErrorUtils.buildErrorResponse(exception);
        // Details are expected to be the whole exception's toString().
        assertThat(response).extracting("key", "message", "details").containsExactly(key, message, exception.toString());
    }
}
