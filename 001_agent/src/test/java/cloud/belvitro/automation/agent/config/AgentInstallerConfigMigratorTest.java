/*
 * Checks the one-time move of settings from an installer XML file into the agent's YAML
 * application file. Each test writes both files into a fresh temporary folder, calls the migrator
 * with their paths and reads the YAML back into nested maps. A complete uplink section fills
 * team-domain, env, app-key and the agent name, and a complete agent section fills base-url,
 * client-id and client-secret; a successful move deletes the XML file. An incomplete section makes
 * the call return false and leaves both files exactly as written.
 */
package cloud.belvitro.automation.agent.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentInstallerConfigMigratorTest {

    /**
     * The starting YAML holds placeholder values (name old, app-key x, an empty base-url), so each
     * assertion can pass only if the migrator overwrote them.
     */
    private static final String APP_CONFIG = "agent:\n  name: old\nbelvitro:\n  authentication:\n    app-key: x\n"
        + "make:\n  authentication:\n    base-url: ''\n";

    @TempDir
    Path dir;

    @Test
    void migratesTheUplinkSectionIntoAppKeySettingsAndDeletesTheInstallerFile() throws IOException {
        // The team value is padded with spaces and expected back as myteam, so values are trimmed;
        // realm maps to env and agentName to agent.name.
        Path installer = write("agent-installer.xml", "<config><uplink><team> myteam </team><realm>eu1</realm>"
            + "<appKey>key-1</appKey><agentName>agent-7</agentName></uplink></config>");
        Path app = write("application.yml", APP_CONFIG);

        assertThat(AgentInstallerConfigMigrator.tryToMigrate(installer.toString(), app.toString())).isTrue();

        Map<String, Map<String, Object>> config = read(app);
        assertThat((Map<String, Object>) config.get("belvitro").get("authentication"))
            .containsEntry("team-domain", "myteam").containsEntry("env", "eu1").containsEntry("app-key", "key-1");
        assertThat(config.get("agent")).containsEntry("name", "agent-7");
        assertThat(installer).doesNotExist();
    }

    @Test
    void migratesTheAgentSectionIntoClientSettings() throws IOException {
        Path installer = write("agent-installer.xml", "<config><agent><baseUrl>http://localhost:1</baseUrl>"
            + "<clientId>id-1</clientId><clientSecret>secret-1</clientSecret></agent></config>");
        Path app = write("application.yml", APP_CONFIG);

        assertThat(AgentInstallerConfigMigrator.tryToMigrate(installer.toString(), app.toString())).isTrue();

        assertThat((Map<String, Object>) read(app).get("make").get("authentication"))
            .containsEntry("base-url", "http://localhost:1").containsEntry("client-id", "id-1")
            .containsEntry("client-secret", "secret-1");
    }

    @Test
    void skipsAnIncompleteSectionAndKeepsBothFiles() throws IOException {
        // realm is empty, so the uplink section counts as incomplete even though team is set.
        Path installer = write("agent-installer.xml", "<config><uplink><team>t</team><realm></realm></uplink></config>");
        Path app = write("application.yml", APP_CONFIG);

        assertThat(AgentInstallerConfigMigrator.tryToMigrate(installer.toString(), app.toString())).isFalse();
        assertThat(installer).exists();
        // An exact content check: a refused migration must not rewrite the YAML, not even to
        // reformat it.
        assertThat(app).hasContent(APP_CONFIG);
    }

    private Path write(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content);
    }

    private Map<String, Map<String, Object>> read(Path file) throws IOException {
        return new ObjectMapper(new YAMLFactory()).readValue(file.toFile(), Map.class);
    }
}
