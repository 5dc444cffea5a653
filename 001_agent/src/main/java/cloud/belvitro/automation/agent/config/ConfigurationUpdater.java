/*
 * Writes a new agent.id into the local YAML config. It prefers application-local.yml in the
 * working directory, else application.yml, then edits the parsed tree and writes it back. Any
 * failure is logged with the id so it can be set by hand, and nothing is thrown to the caller.
 */
package cloud.belvitro.automation.agent.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationUpdater {

  private static final Logger log = LoggerFactory.getLogger(ConfigurationUpdater.class);
  /**
   * MINIMIZE_QUOTES makes the rewritten file leave plain strings unquoted.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory().enable(YAMLGenerator.Feature.MINIMIZE_QUOTES));

  public static void updateAgentId(String id) {
    String fileName = "application-local.yml";
    File file = new File(fileName);
    // application.yml gets no existence check of its own; if it is also absent, the read fails
    // into the catch below.
    if (!file.exists()) {
      fileName = "application.yml";
      file = new File("./" + fileName);
    }

    try {
      JsonNode configuration = objectMapper.readValue(file, JsonNode.class);
      if (configuration == null) {
        log.error("Failed to read and update {}. Please manually add/update agent.id: {}.", fileName, id);
        return;
      }

      JsonNode agentConfiguration = configuration.get("agent");
      if (agentConfiguration == null) {
        log.error("Agent configuration not found on {}. Please manually add/update agent.id: {}.", fileName, id);
        return;
      }

      ((ObjectNode) agentConfiguration).put("id", id);
      objectMapper.writeValue(file, configuration);
      log.info("Successfully updated agent.id on {}.", fileName);

    } catch (Exception e) {
      log.error("Something went wrong while updating {}. Please manually add/update agent.id: {}", fileName, id);
    }
  }
}
