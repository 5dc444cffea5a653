/*
 * Builds a narrow Spring context holding ConnectorService, the secret provider beans, the sap-rfc
 * connector and its JCo native library loader. Tests send sap-rfc tasks through
 * ConnectorService.execute, as the agent does, and read each result back as a JSON tree. The
 * jco-path property and the system property set in the static block point at files under
 * ../stubs/sapjco3 before the context starts. The tests cover echo calls, mapping of structures
 * and tables, validation, error keys in the answer, metadata requests, cache invalidation and BAPI
 * transaction handling.
 */
package cloud.belvitro.automation.agent.common.connector.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cloud.belvitro.agent.common.loader.AgentLoaderProperties;
import cloud.belvitro.automation.agency.client.task.model.request.TaskRequest;
import cloud.belvitro.automation.agent.AutomationAgentConfiguration;
import cloud.belvitro.automation.agent.common.secretProvider.config.SecretProviderConfigLoader;
import cloud.belvitro.automation.agent.common.secretProvider.service.SecretProviderService;
import cloud.belvitro.automation.agent.config.ConnectorConfigurations;
import cloud.belvitro.automation.agent.config.SecretProviderConfigurationsOnAgent;
import cloud.belvitro.saprfc.service.SapRfcConnector;
import cloud.belvitro.saprfc.system.JCoNativeLibraryLoader;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.validation.ConstraintViolationException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.autoconfigure.validation.ValidationAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * sap-rfc tasks through ConnectorService and the proxied SapRfcConnector bean, as the agent runs
 * them, against the JCo stand-in (stubs/sapjco3) and its settings file.
 */
@SpringBootTest(classes = {ConnectorService.class, SecretProviderService.class, SecretProviderConfigLoader.class,
    ConnectorConfigurations.class, SecretProviderConfigurationsOnAgent.class, AutomationAgentConfiguration.class,
    AgentLoaderProperties.class, JCoNativeLibraryLoader.class, SapRfcConnector.class},
    properties = {"connectors.sap-rfc.enabled=true", "agent.loader.jco-path=../stubs/sapjco3/native"})
@ImportAutoConfiguration({ConfigurationPropertiesAutoConfiguration.class, ValidationAutoConfiguration.class})
class SapRfcTaskTest {

    // This is an unclosed JSON fragment with ' in place of ". run closes it, optionally after
    // appending more destination keys.
    private static final String DESTINATION =
        "'destinationParameters':{'ashost':'localhost','sysnr':'00','client':'001','user':'developer','passwd':'dev-pass-1'";

    static {
        // Set in a static block so the property is in place before the test context, and with it
        // the connector beans, is created.
        System.setProperty("sapsystem.settings", "../stubs/sapjco3/sap-system.properties");
    }

    @Autowired
    private ConnectorService connectorService;

    @Autowired
    private ObjectMapper mapper;

    /** Runs a task body given in JSON with ' for "; destination adds to or overrides the default one. */
    private JsonNode run(String task, String destination) throws Exception {
        // Example: task "{'rfmName':'X'}" with destination "'passwd':'wrong'" becomes
        // "{'destinationParameters':{...,'passwd':'dev-pass-1','passwd':'wrong'},'rfmName':'X'}".
        // substring(1) drops the task's opening brace so its keys follow the destination object.
        // When Jackson reads the duplicate key into a Map, the later value wins.
        String body = "{" + DESTINATION + (destination == null ? "" : "," + destination) + "}," + task.substring(1);
        TaskRequest request = new TaskRequest();
        request.setConnectorType("sap-rfc");
        // The ' to " replacement runs on the whole joined string, so a ' inside any test value
        // would also be turned into a quote.
        request.setBody(mapper.readValue(body.replace('\'', '"'), Map.class));
        // execute returns a future. The 30 s get bounds a call that hangs, and a failure arrives
        // wrapped in ExecutionException. valueToTree turns maps, lists and error objects alike
        // into a JsonNode that path can read.
        return mapper.valueToTree(connectorService.execute(request).get(30, TimeUnit.SECONDS));
    }

    private JsonNode run(String task) throws Exception {
        return run(task, null);
    }

    @Test
    void echoesText() throws Exception {
        JsonNode answer = run("{'rfmName':'STFC_CONNECTION','rfmParams':{'REQUTEXT':'hello from a task'}}");
        assertThat(answer.path("ECHOTEXT").asText()).isEqualTo("hello from a task");
        // The reply text reports the logon client and the user in upper case, although the
        // destination gives the user in lower case.
        assertThat(answer.path("RESPTEXT").asText()).contains("client 001, user DEVELOPER");
    }

    @Test
    void runsWithALanguageTheSystemLacks() throws Exception {
        // 'lang':'FR' is added to the destination, and the call still succeeds and echoes the
        // text.
        JsonNode answer = run("{'rfmName':'STFC_CONNECTION','rfmParams':{'REQUTEXT':'bonjour'}}", "'lang':'FR'");
        assertThat(answer.path("ECHOTEXT").asText()).isEqualTo("bonjour");
    }

    @Test
    void mapsStructureAndTableBothWays() throws Exception {
        // RFCBCD is sent as the string '12.345' and RFCINT4 as a JSON number. Both are read back
        // from ECHOSTRUCT.
        JsonNode answer = run("{'rfmName':'STFC_STRUCTURE','rfmParams':{"
            + "'IMPORTSTRUCT':{'RFCCHAR4':'ABCD','RFCINT4':7,'RFCBCD':'12.345'},'RFCTABLE':[{'RFCDATA':'row 1'}]}}");
        assertThat(answer.path("ECHOSTRUCT").path("RFCCHAR4").asText()).isEqualTo("ABCD");
        assertThat(answer.path("ECHOSTRUCT").path("RFCINT4").asInt()).isEqualTo(7);
        // 12.345 comes back as 12.35, so the value is rounded to two decimals.
        // isEqualByComparingTo ignores scale, so 12.350 would also pass.
        assertThat(answer.path("ECHOSTRUCT").path("RFCBCD").decimalValue()).isEqualByComparingTo("12.35");
        // The table comes back with two rows: the one sent, and a second whose RFCDATA is empty.
        // path(1) reads that second row, which carries the RFCCHAR4 sent in the import structure.
        assertThat(answer.path("RFCTABLE").findValuesAsText("RFCDATA")).containsExactly("row 1", "");
        assertThat(answer.path("RFCTABLE").path(1).path("RFCCHAR4").asText()).isEqualTo("ABCD");
    }

    @Test
    void rejectsATaskWithoutRfmName() {
        // The missing rfmName surfaces as a ConstraintViolationException, which arrives as the
        // cause of the future's ExecutionException, with the validation message.
        assertThatThrownBy(() -> run("{'rfmParams':{}}"))
            .isInstanceOf(ExecutionException.class)
            .getCause().isInstanceOf(ConstraintViolationException.class)
            .hasMessageContaining("Remote function module name is required");
    }

    // These failures come back as an answer object with a key field rather than as an exception.
    // An empty destination cell arrives as null, so run adds nothing. A 'passwd' or 'ashost' cell
    // replaces the default value, giving the logon and communication errors.
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "{'rfmName':'Z_NO_SUCH_FUNCTION'}                    |                      | RFM_NOT_FOUND",
        "{'rfmName':'RFC_METADATA_GET','rfmParams':{'FUNCTIONNAMES':[]}} |        | RFM_NOT_FOUND",
        "{'rfmName':'STFC_CONNECTION','rfmParams':{'NO':1}} |                      | PARAM_NOT_FOUND",
        "{'rfmName':'STFC_CONNECTION'}                       | 'passwd':'wrong'     | JCO_ERROR_LOGON_FAILURE",
        "{'rfmName':'STFC_CONNECTION'}                       | 'ashost':'sap.invalid' | JCO_ERROR_COMMUNICATION"})
    void answersErrorKeys(String task, String destination, String key) throws Exception {
        assertThat(run(task, destination).path("key").asText()).isEqualTo(key);
    }

    // Asking with the metadataRequest flag and calling RFC_METADATA_GET directly must give the
    // same description.
    @ParameterizedTest
    @ValueSource(strings = {"{'rfmName':'STFC_STRUCTURE','metadataRequest':true}",
        "{'rfmName':'RFC_METADATA_GET','rfmParams':{'FUNCTIONNAMES':['STFC_STRUCTURE']}}"})
    void describesParametersAndStructureFields(String task) throws Exception {
        JsonNode answer = run(task);
        List<String> parameters = new ArrayList<>();
        answer.path("PARAMETERS").forEach(p ->
            parameters.add(p.path("PARAMCLASS").asText() + p.path("POSITION") + " " + p.path("PARAMETER").asText()));
        assertThat(parameters).containsExactly("E0 ECHOSTRUCT", "E1 RESPTEXT", "I0 IMPORTSTRUCT", "T0 RFCTABLE");
        // RFCTEST is used three times and listed once
        assertThat(answer.path("DATATYPESCONT").findValuesAsText("FIELDNAME"))
            .containsExactly("RFCFLOAT", "RFCCHAR4", "RFCINT4", "RFCNUM5", "RFCBCD", "RFCDATA");
        // The third field entry, RFCINT4 of RFCTEST, is compared whole, including the null
        // FIELDTYPE and both the plain and the _UC lengths and offsets.
        assertThat(answer.path("DATATYPESCONT").path(2)).isEqualTo(mapper.readTree(("{'TYPENAME':'RFCTEST',"
            + "'FIELDNAME':'RFCINT4','FIELDTYPE':null,'DATATYPE':'INT','TABLENGTH':72,'TABLENGTH_UC':120,"
            + "'DESCRIPTION':'Integer, 4 bytes','DECIMALS':0,'INTTYPE':'I','OFFSET':12,'OFFSET_UC':16,"
            + "'INTLEN':4,'INTLEN_UC':4}").replace('\'', '"')));
    }

    @Test
    void invalidatesCachedMetadataOfOneFunctionOrAll() throws Exception {
        // With cacheInvalidationRequest, this rfmName asks for every cached function's metadata to
        // be dropped, as the last two assertions show.
        String purge = "{'rfmName':'/AGENT/PURGE_ALL_CACHE','cacheInvalidationRequest':true}";
        // These two calls load metadata for both functions into the cache before anything is
        // invalidated.
        run("{'rfmName':'STFC_CONNECTION'}");
        run("{'rfmName':'STFC_STRUCTURE','metadataRequest':true}");
        // Invalidating one function returns the names removed. Repeating it returns an empty list,
        // so only entries actually present are reported.
        assertThat(run("{'rfmName':'STFC_CONNECTION','cacheInvalidationRequest':true}"))
            .containsExactly(TextNode.valueOf("STFC_CONNECTION"));
        assertThat(run("{'rfmName':'STFC_CONNECTION','cacheInvalidationRequest':true}")).isEmpty();
        // The purge lists STFC_STRUCTURE but not STFC_CONNECTION, which was already removed. A
        // second purge finds nothing.
        assertThat(run(purge)).contains(TextNode.valueOf("STFC_STRUCTURE")).doesNotContain(TextNode.valueOf("STFC_CONNECTION"));
        assertThat(run(purge)).isEmpty();
    }

    // Each row gives the handling mode, whether a blank second note is sent, and the COMMIT_WAIT
    // value expected on the kept note. An unquoted empty cell is null and means the note must not
    // be kept. For example, NONE keeps nothing, and COMMIT with a blank note keeps nothing either.
    @ParameterizedTest
    @CsvSource({"COMMIT, false, ''", "COMMIT_AND_WAIT, false, X", "NONE, false,", "COMMIT, true,"})
    void keepsChangesAsTheTransactionHandlingSays(String handling, boolean badNote, String commitWait) throws Exception {
        // System.nanoTime makes the note text unique, so notes left in the system by other runs or
        // rows do not match.
        String text = handling + " " + System.nanoTime();
        // When badNote is set, the blank ' ' note is added after the good one. Even so, the good
        // note must not be kept.
        run("{'rfmName':'Z_NOTE_CREATE','bapiTransactionHandling':'" + handling + "','rfmParams':{'NOTES':[{'TEXT':'"
            + text + "'}" + (badNote ? ",{'TEXT':' '}" : "") + "]}}");
        List<String> kept = new ArrayList<>();
        run("{'rfmName':'Z_NOTE_LIST'}").path("NOTES").forEach(note -> {
            if (note.path("TEXT").asText().equals(text)) {
                kept.add(note.path("COMMIT_WAIT").asText());
            }
        });
        // kept collects COMMIT_WAIT for each note whose text matches. The expectation allows
        // either no note or exactly one.
        assertThat(kept).isEqualTo(commitWait == null ? List.of() : List.of(commitWait));
    }
}
