/*
 * Mutable bean describing one connector inside Agent's connectors list; it has no logic, and its
 * fields stay null or false until set.
 */
package cloud.belvitro.automation.agency.client.agent.connector.model;

import java.util.Map;

/**
 * A connector as the agent reports it: its type, whether it is enabled and present, its version
 * and its secret provider configuration.
 */
public class AgencyConnector {

    private String type;

    /**
     * enabled and present are separate flags, so a connector can be configured as enabled while
     * not present; both default to false.
     */
    private boolean enabled;

    private boolean present;

    private String version;

    /**
     * Free-form map whose shape this class never checks; the getter hands out the map itself, null
     * when unset.
     */
    private Map<String, Object> configuration;

    public String getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPresent() {
        return present;
    }

    public String getVersion() {
        return version;
    }

    public Map<String, Object> getConfiguration() {
        return configuration;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setConfiguration(Map<String, Object> configuration) {
        this.configuration = configuration;
    }
}
