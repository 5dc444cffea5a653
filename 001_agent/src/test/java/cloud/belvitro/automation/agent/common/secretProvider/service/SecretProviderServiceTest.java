package cloud.belvitro.automation.agent.common.secretProvider.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cloud.belvitro.automation.agent.common.secretProvider.config.SecretProviderConfigLoader;
import cloud.belvitro.automation.agent.config.ConnectorConfigurations;
import cloud.belvitro.automation.agent.config.SecretProviderConfigurationsOnAgent;
import cloud.belvitro.cyberark.service.CyberarkSecretResolver;
import cloud.belvitro.secret.resolver.exception.base.SecretProviderNotSupportedException;
import cloud.belvitro.secret.resolver.system.SecretProviderLoaderProperties;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The secret provider service and the cyberark resolver joined as in the agent, with the SDK
 * stand-in reading a vault file.
 */
@SpringBootTest(classes = SecretProviderServiceTest.Agent.class)
class SecretProviderServiceTest {

    @EnableConfigurationProperties
    @Import({SecretProviderService.class, SecretProviderConfigLoader.class, ConnectorConfigurations.class,
             SecretProviderConfigurationsOnAgent.class, SecretProviderLoaderProperties.class, CyberarkSecretResolver.class})
    static class Agent {
    }

    /**
     * The field is static so the directory exists when the static DynamicPropertySource method
     * runs, before the context is built. All tests in the class share it.
     */
    @TempDir
    static Path dir;

    @Autowired
    SecretProviderService secretProviderService;

    @Autowired
    ConnectorConfigurations connectorConfigurations;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws IOException {
        // The keys combine safe, folder and object name. For example, object.Payments/Web/db is
        // the entry the first test reaches with Safe=Payments, Folder=Web and Object=db.
        Path vault = Files.writeString(dir.resolve("vault.properties"),
            "app.AgentApp=Payments\nobject.Payments/Root/token=t0k\nobject.Payments/Web/db=dbPass\n");
        // These are defaults that a reference's own properties replace. For example, Safe=Payments
        // in a reference wins over Safe: Other here.
        Path defaults = Files.writeString(dir.resolve("cyberark.yml"), "AppID: AgentApp\nSafe: Other\nFolder: Root\n");
        System.setProperty("javapasswordsdk.vault", vault.toString());
        registry.add("secret-providers.cyberark.enabled", () -> "true");
        registry.add("secret-providers.cyberark.config-path", defaults::toString);
        // The http connector sets nothing for cyberark, remote-script enforces it and sap-rfc
        // disables it. Each of these becomes a row in refusesTasksAsClientErrors.
        registry.add("connectors.http.enabled", () -> "true");
        registry.add("connectors.remote-script.enabled", () -> "true");
        registry.add("connectors.remote-script.secret-providers.cyberark.enabled", () -> "true");
        registry.add("connectors.remote-script.secret-providers.cyberark.enforced", () -> "true");
        registry.add("connectors.sap-rfc.enabled", () -> "true");
        registry.add("connectors.sap-rfc.secret-providers.cyberark.enabled", () -> "false");
    }

    @AfterAll
    static void clearVault() {
        // Cleared after the class so the vault path does not carry over to other test classes in
        // the same JVM.
        System.clearProperty("javapasswordsdk.vault");
    }

    @Test
    void resolvesSecretsAtTopLevelAndInNestedMapsWithRequestValuesOverridingTheFile() {
        // The maps are HashMap copies because execute writes the resolved values back into the
        // same maps, and Map.of maps cannot be changed.
        Map<String, Object> headers = new HashMap<>(Map.of("Authorization", "cyberark://Object=token&Safe=Payments",
                                                           "Accept", "text/plain"));
        Map<String, Object> body = new HashMap<>(Map.of("url", "cyberark://Safe=Payments&Object=db&Folder=Web",
                                                        "headers", headers));

        // Example: the url reference gives Safe=Payments, Folder=Web and Object=db, which resolves
        // to dbPass. Authorization has no Folder, so Root from the file applies and
        // Payments/Root/token resolves to t0k. The nested headers map is resolved too, and Accept
        // is left unchanged.
        secretProviderService.execute(body, connectorConfigurations.getConnectors().get("http").getSecretProviders());

        assertThat(body).containsEntry("url", "dbPass");
        assertThat(headers).containsEntry("Authorization", "t0k").containsEntry("Accept", "text/plain");
    }

    @Test
    void requestValuesOverrideTheFileAndMayBeEmptyOrHoldTheSeparator() {
        // Example: "Query=a=b" splits only at the first '=', giving a=b. "Reason=" and a bare
        // "Folder" both give "". Safe replaces Other, and AppID, which the reference does not
        // name, is kept from the file.
        assertThat(new SecretProviderConfigLoader().overrideProperties("Safe=Payments&Query=a=b&Reason=&Folder",
                                                                         Map.of("Safe", "Other", "AppID", "AgentApp")))
            .isEqualTo(Map.of("Safe", "Payments", "Query", "a=b", "Reason", "", "Folder", "", "AppID", "AgentApp"));
    }

    /**
     * All four cases surface as SecretProviderNotSupportedException. They are: an object absent
     * from the vault, whose message masks the details with *; an unknown property Owner; a
     * connector with cyberark disabled; and a plain value where cyberark is enforced.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "http          | cyberark://Safe=Payments&Object=nope | Password object not found [AppID=AgentApp;Safe=*;Folder=*;Object=*]",
        "http          | cyberark://Safe=Payments&Owner=me    | setter for property \"owner\" not found",
        "sap-rfc       | cyberark://Safe=Payments&Object=db   | Secret provider of type cyberark is not enabled",
        "remote-script | plain value                          | Enforced secret provider 'cyberark"
    })
    void refusesTasksAsClientErrors(String connector, String value, String message) {
        Map<String, Object> body = new HashMap<>(Map.of("arg", value));

        assertThatThrownBy(() -> secretProviderService.execute(body,
                connectorConfigurations.getConnectors().get(connector).getSecretProviders()))
            .isInstanceOf(SecretProviderNotSupportedException.class)
            .hasMessageContaining(message);
    }
}
