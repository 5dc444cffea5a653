/*
 * Checks the remote-script connector: properties register two scripts by name, and each task picks
 * one of them by name and passes arguments. The tests run the connector bean and read its
 * ScriptResponse, whose body is the script's output and whose process code is its exit status. A
 * name that is not configured gives -1 with a message, and a request without a name fails
 * validation. A separate context runner shows that a configured script file that is missing or is
 * not a .sh file stops startup.
 */
package cloud.belvitro.remotescript;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cloud.belvitro.agent.common.connector.ConnectorBase;
import cloud.belvitro.remotescript.config.RemoteScriptConfig;
import cloud.belvitro.remotescript.model.RemoteScriptRequest;
import cloud.belvitro.remotescript.model.ScriptResponse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import javax.validation.ConstraintViolationException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;

// Script paths are relative to the module folder, Maven's working directory.
@SpringBootTest(properties = {"connectors.remote-script.enabled=true",
    "connectors.remote-script.config.script-configs[0].name=args",
    "connectors.remote-script.config.script-configs[0].path=src/test/resources/args.sh",
    "connectors.remote-script.config.script-configs[1].name=long-output",
    "connectors.remote-script.config.script-configs[1].path=src/test/resources/long-output.sh"})
class RemoteScriptConnectorTest {

    @SpringBootApplication
    static class TestApplication {
    }

    @Autowired
    private ApplicationContext context;

    // Fetched from the context, so the request's constraints are checked, as the missing-name test
    // needs.
    private ScriptResponse run(Map<String, Object> taskBody) {
        ConnectorBase connector = context.getBean("remote-script", ConnectorBase.class);
        return (ScriptResponse) connector.apply(new ObjectMapper().convertValue(taskBody, RemoteScriptRequest.class));
    }

    @Test
    void runsTheConfiguredScriptWithEachArgumentAsOne() {
        // "two words" must reach the script as one argument, as the output second=two words shows;
        // the script's exit status 3 is passed through.
        ScriptResponse response = run(Map.of("scriptName", "args", "arguments", List.of("one", "two words")));

        assertThat(response.getBody()).isEqualTo("first=one second=two words\n");
        assertThat(response.getProcessCode()).isEqualTo(3);
    }

    @Test
    @Timeout(20)
    void readsOutputLongerThanThePipeHolds() {
        ScriptResponse response = run(Map.of("scriptName", "long-output"));

        assertThat(response.getBody()).hasSize(200000);
        assertThat(response.getProcessCode()).isZero();
    }

    @Test
    void unknownScriptNameGivesMinusOne() {
        // arg is only a prefix of the configured name args, so names must match in full.
        ScriptResponse response = run(Map.of("scriptName", "arg"));

        assertThat(response.getBody()).isEqualTo("The specified script does not exist");
        assertThat(response.getProcessCode()).isEqualTo(-1);
    }

    @Test
    void missingScriptNameIsAConstraintViolation() {
        assertThatThrownBy(() -> run(Map.of("arguments", List.of("x"))))
            .isInstanceOf(ConstraintViolationException.class)
            .hasMessageContaining("scriptName: must not be empty");
    }

    @ParameterizedTest
    @ValueSource(strings = {"path=src/test/resources/missing.sh", "path=pom.xml"})
    void aMissingOrWrongTypeScriptStopsTheStart(String scriptProperty) {
        // A separate runner with only the script settings; the bad path makes startup fail, and
        // the stack trace carries the default FileConstraint message.
        new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class))
            .withUserConfiguration(RemoteScriptConfig.class)
            .withPropertyValues("connectors.remote-script.config.script-configs[0]." + scriptProperty)
            .run(started -> assertThat(started.getStartupFailure())
                .hasStackTraceContaining("The script file does not exist or is not a .sh file"));
    }
}
