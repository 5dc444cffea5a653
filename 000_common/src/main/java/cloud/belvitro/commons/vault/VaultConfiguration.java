package cloud.belvitro.commons.vault;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Settings bound from the "vault" prefix: when enabled, secrets in the configuration are stored
 * encrypted with the key (see Vault).
 */
@Configuration
@ConfigurationProperties(prefix = "vault")
public class VaultConfiguration {

    private boolean enabled;

    private String key;

    public boolean isEnabled() {
        return enabled;
    }

    public String getKey() {
        return key;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
