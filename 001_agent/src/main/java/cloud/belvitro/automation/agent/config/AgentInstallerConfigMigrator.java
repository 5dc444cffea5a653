/*
 * Copies credentials once from the installer's XML file into the YAML application file.
 * tryToMigrate reads the XML as nested maps and picks the uplink section, or else the agent
 * section. It copies that section's values into the matching authentication block of the YAML tree
 * and writes the whole tree back. Once the write is done, the XML file is deleted, so a later
 * start finds it absent and skips the work.
 */
package cloud.belvitro.automation.agent.config;

import cloud.belvitro.automation.agent.common.exception.AgentInstallerConfigException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates settings from the Agent Installer XML configuration file to the YAML application configuration file.
 */
public class AgentInstallerConfigMigrator {

  private static final Logger log = LoggerFactory.getLogger(AgentInstallerConfigMigrator.class);

  /**
   * Both mappers are static and shared; they read into plain Maps whose nested values are cast to
   * the expected map types.
   */
  private static final XmlMapper XML_MAPPER = new XmlMapper();
  private static final ObjectMapper YML_MAPPER = new ObjectMapper(new YAMLFactory());

  private static final String TEAM = "team";
  private static final String REALM = "realm";
  private static final String UPLINK = "uplink";
  private static final String APP_KEY = "appKey";
  private static final String AGENT_NAME = "agentName";

  private static final String AGENT = "agent";
  private static final String BASE_URL = "baseUrl";
  private static final String CLIENT_ID = "clientId";
  private static final String CLIENT_SECRET = "clientSecret";

  /**
   * Returns false when either path is null, the XML file is absent, neither section exists or a
   * required value is blank, and returns true after a write. A missing YAML file or an IOException
   * ends in AgentInstallerConfigException instead.
   */
  public static boolean tryToMigrate(String installerConfigFilePath, String appConfigFilePath) {
    if (installerConfigFilePath == null || appConfigFilePath == null) {
      return false;
    }

    log.info("Starting migration of installer to Agent configuration");
    File installerConfigFile = new File(installerConfigFilePath);

    if (!installerConfigFile.exists()) {
      log.info("'{}' not found, skipping migration", installerConfigFile.getName());
      return false;
    }

    File appConfigFile = new File(appConfigFilePath);

    if (!appConfigFile.exists()) {
      throw new AgentInstallerConfigException(String.format("Migration Failed! Configuration file '%s' not found", appConfigFile.getName()));
    }

    try {
      Map<String, Map<String, String>> installerConfigMap = XML_MAPPER.readValue(installerConfigFile, Map.class);

      // Uplink is checked first, so an XML file holding both sections migrates only its uplink
      // values.
      if (installerConfigMap.containsKey(UPLINK)) {
        Map<String, String> installerConfig = installerConfigMap.get(UPLINK);

        String team = installerConfig.get(TEAM);
        String realm = installerConfig.get(REALM);
        String appKey = installerConfig.get(APP_KEY);
        String agentName = installerConfig.get(AGENT_NAME);

        // All four values must be non-blank; a single blank one leaves both files untouched.
        if (StringUtils.isAnyBlank(team, realm, appKey, agentName)) {
          log.info("One or more Uplink settings not configured in '{}', skipping migration", installerConfigFile.getName());
          return false;
        }

        Map<String, Map<String, Object>> appConfigMap = YML_MAPPER.readValue(appConfigFile, Map.class);

        // The YAML file must already contain belvitro.authentication; otherwise this throws a
        // NullPointerException, which the IOException handler does not catch.
        Map<String, Object> teamConfig = (Map<String, Object>) appConfigMap.get("belvitro").get("authentication");
        teamConfig.put("team-domain", team.trim());
        teamConfig.put("env", realm.trim());
        teamConfig.put("app-key", appKey.trim());

        // The agent map must already exist in the YAML, and agentName is written untrimmed, unlike
        // the three values above.
        Map<String, Object> agentConfig = appConfigMap.get(AGENT);
        agentConfig.put("name", agentName);

        YML_MAPPER.writeValue(appConfigFile, appConfigMap);
      } else if (installerConfigMap.containsKey(AGENT)) {
        Map<String, String> installerConfig = installerConfigMap.get(AGENT);

        String baseUrl = installerConfig.get(BASE_URL);
        String clientId = installerConfig.get(CLIENT_ID);
        String clientSecret = installerConfig.get(CLIENT_SECRET);

        // The same all-or-nothing rule as in the uplink branch, applied to the three connection
        // values.
        if (StringUtils.isAnyBlank(baseUrl, clientId, clientSecret)) {
          log.info("One or more Agent settings not configured in '{}', skipping migration", installerConfigFile.getName());
          return false;
        }

        Map<String, Map<String, Object>> appConfigMap = YML_MAPPER.readValue(appConfigFile, Map.class);

        // Writes into make.authentication, the block that MakeConfiguration binds.
        Map<String, Object> makeConfig = (Map<String, Object>) appConfigMap.get("make").get("authentication");
        makeConfig.put("base-url", baseUrl.trim());
        makeConfig.put("client-id", clientId.trim());
        makeConfig.put("client-secret", clientSecret.trim());

        YML_MAPPER.writeValue(appConfigFile, appConfigMap);
      } else {
        return false;
      }

      // A failed delete is only logged, so the XML file stays and the next call migrates it again
      // over the already updated YAML.
      if (installerConfigFile.delete()) {
        log.debug("'{}' was deleted successfully ", installerConfigFilePath);
      } else {
        log.debug("'{}' couldn't be deleted", installerConfigFilePath);
      }
      log.info("Finished migration of configuration");
    } catch (IOException e) {
      throw new AgentInstallerConfigException("Migration failed", e);
    }
    return true;
  }
}
