/*
 * Configuration holder for one connector: whether it is enabled, and its secret providers keyed by
 * provider name.
 */
package cloud.belvitro.automation.agent.common.connector.domain;

import cloud.belvitro.automation.agent.common.secretProvider.domain.SecretProvider;

import java.util.HashMap;
import java.util.Map;

public class Connector {

    private boolean enabled;
    private Map<String, SecretProvider> secretProviders;

    /**
     * Lazily creates an empty mutable map when none was set, so callers may add to the result; the
     * secret provider service relies on this to merge agent-wide providers into each enabled
     * connector.
     */
    public Map<String, SecretProvider> getSecretProviders() {
        if (secretProviders == null) {
            this.secretProviders = new HashMap<>();
        }
        return secretProviders;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSecretProviders(Map<String, SecretProvider> secretProviders) {
        this.secretProviders = secretProviders;
    }
}
