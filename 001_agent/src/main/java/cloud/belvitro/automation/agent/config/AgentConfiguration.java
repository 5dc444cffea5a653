/*
 * Holds the agent's settings bound from the agent.* properties (name, id, concurrent execution
 * limit) and bundles them with the injected build info, connector, secret provider and Vault
 * settings, so other beans reach all of them through one object. Getters fill in defaults: a blank
 * id reads as "NONE", and the version comes from the build properties rather than a bound field.
 */
package cloud.belvitro.automation.agent.config;

import cloud.belvitro.commons.vault.VaultConfiguration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.info.BuildProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.validation.annotation.Validated;

@Validated
@EnableAsync
@Configuration
@ConfigurationProperties(prefix = "agent")
public class AgentConfiguration {
  private static final Logger log = LoggerFactory.getLogger(AgentConfiguration.class);

  /**
   * getId returns this whenever no id is configured or the id is blank.
   */
  private static final String DEFAULT_ID = "NONE";

  private String name;
  private String id;
  /**
   * Spring replaces the initializer of 100 when it injects agent.concurrent_executions here, and
   * the setter below can also overwrite the value during property binding.
   */
  @Value("${agent.concurrent_executions}")
  private Integer concurrentExecutions = 100;

  private final BuildProperties buildProperties;
  private final ConnectorConfigurations connectorConfigurations;
  private final SecretProviderConfigurationsOnAgent secretProviderConfigurations;
  private final VaultConfiguration vaultConfiguration;

  public AgentConfiguration(BuildProperties buildProperties,
                            ConnectorConfigurations connectorConfigurations,
                            SecretProviderConfigurationsOnAgent secretProviderConfigurations,
                            VaultConfiguration vaultConfiguration) {
    this.buildProperties = buildProperties;
    this.connectorConfigurations = connectorConfigurations;
    this.secretProviderConfigurations = secretProviderConfigurations;
    this.vaultConfiguration = vaultConfiguration;
  }

  public String getId() {
    // For example, an id of "  " or null gives "NONE", while "agent-7" is returned as is,
    // untrimmed.
    return StringUtils.isNotBlank(id) ? id : DEFAULT_ID;
  }

  /**
   * Unboxes the Integer, so a null passed to setConcurrentExecutions makes this throw
   * NullPointerException.
   */
  public int getConcurrentExecutions() {
    return concurrentExecutions;
  }

  public String getVersion() {
    // Reads from BuildProperties, which is a different source from the version.txt value built by
    // AgentVersionUtil.
    return buildProperties.getVersion();
  }

  @Override
  public String toString() {
    // With a non-blank name the text leads with the name; otherwise only the id and limit appear,
    // e.g. "Configuration details - Agent ID: NONE, Agent concurrent executions limit: 100".
    return StringUtils.isNotBlank(name) ? String.format("Configuration details - Agent name: %s, Agent id: %s, Agent concurrent executions limit: %s",
                                                        getName(),
                                                        getId(),
                                                        getConcurrentExecutions())
                                        : String.format("Configuration details - Agent ID: %s, Agent concurrent executions limit: %s",
                                                        getId(),
                                                        getConcurrentExecutions());
  }

  public String getName() {
    return name;
  }

  public BuildProperties getBuildProperties() {
    return buildProperties;
  }

  public VaultConfiguration getVaultConfiguration() {
    return vaultConfiguration;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setConcurrentExecutions(Integer concurrentExecutions) {
    this.concurrentExecutions = concurrentExecutions;
  }

  public ConnectorConfigurations getConnectorConfigurations() {
    return connectorConfigurations;
  }

  public SecretProviderConfigurationsOnAgent getSecretProviderConfigurations() {
    return secretProviderConfigurations;
  }
}
