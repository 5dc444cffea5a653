/*
 * Binds the top-level secretProviders property, since no prefix is set, into a map of
 * SecretProvider values.
 */
package cloud.belvitro.automation.agent.config;

import cloud.belvitro.automation.agent.common.secretProvider.domain.SecretProvider;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties
public class SecretProviderConfigurationsOnAgent {

  Map<String, SecretProvider> secretProviders;

  public Map<String, SecretProvider> getSecretProviders() {
    // Replaces a missing or null-set map with an empty one on read, so callers never get null.
    if (secretProviders == null) {
      secretProviders = new HashMap<>();
    }

    return secretProviders;
  }

  public void setSecretProviders(Map<String, SecretProvider> secretProviders) {
    this.secretProviders = secretProviders;
  }
}
