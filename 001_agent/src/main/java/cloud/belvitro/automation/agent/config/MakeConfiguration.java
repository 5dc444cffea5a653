/*
 * Binds the make.authentication properties (client credentials, organization, environment and URL
 * parts) and builds a base URL from env, protocol and port. Values arrive through the setters
 * during property binding, after the constructor has stored the Vault settings that
 * setClientSecret consults.
 */
package cloud.belvitro.automation.agent.config;

import cloud.belvitro.commons.vault.Vault;
import cloud.belvitro.commons.vault.VaultConfiguration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "make.authentication")
public class MakeConfiguration {
  private static final Logger log = LoggerFactory.getLogger(MakeConfiguration.class);

  private String baseUrl;

  private String clientId;

  private String clientSecret;

  private String organizationId;

  private String env;

  private String port;

  private String protocol;

  private final VaultConfiguration vaultConfiguration;

  /**
   * When Vault is enabled, the bound clientSecret is replaced by Vault.decrypt of that value (see
   * setClientSecret), using the Vault key.
   */
  public MakeConfiguration(VaultConfiguration vaultConfiguration) {
    this.vaultConfiguration = vaultConfiguration;
  }

  public String generateBaseUrl() {
    String teamUrl = String.format("%s://%s.make.com", getProtocol(), getEnv());
    if (StringUtils.isNotBlank(port)) {
      teamUrl += String.format(":%s", port);
    }
    return teamUrl;
  }

  public String getProtocol() {
    // A blank or unset protocol falls back to "https".
    return StringUtils.isBlank(protocol) ? "https" : protocol;
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public String getOrganizationId() {
    return organizationId;
  }

  public String getEnv() {
    return env;
  }

  public String getPort() {
    return port;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public void setClientSecret(String clientSecret) {
    // The raw value is stored first, so if decryption throws, the field keeps the encrypted text;
    // with Vault off, this is the final value.
    this.clientSecret = clientSecret;
    if (vaultConfiguration.isEnabled()) {
      log.debug("Vault is enabled: decrypting client secret...");
      // Each call decrypts its argument anew, so the setter must receive the encrypted form, not
      // an already decrypted secret.
      this.clientSecret = Vault.decrypt(clientSecret, vaultConfiguration.getKey());
    }
  }

  public void setOrganizationId(String organizationId) {
    this.organizationId = organizationId;
  }

  public void setEnv(String env) {
    this.env = env;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }
}
