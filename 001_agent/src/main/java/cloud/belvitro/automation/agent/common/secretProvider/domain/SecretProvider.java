/*
 * Settings of one secret provider: whether it is enabled, whether a connector's task must use it
 * (enforced), and the path of its YAML settings file.
 */
package cloud.belvitro.automation.agent.common.secretProvider.domain;

public class SecretProvider {

    private boolean enforced;

    private boolean enabled;

    private String configPath;

    public boolean isEnforced() {
        return enforced;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getConfigPath() {
        return configPath;
    }

    public void setEnforced(boolean enforced) {
        this.enforced = enforced;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }
}
