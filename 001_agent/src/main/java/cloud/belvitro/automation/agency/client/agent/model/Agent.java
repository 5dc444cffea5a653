/*
 * Mutable bean for the agent's identity, version, client secret and connectors, with no logic of
 * its own; every field is null until set.
 */
package cloud.belvitro.automation.agency.client.agent.model;

import cloud.belvitro.automation.agency.client.agent.connector.model.AgencyConnector;

import java.util.List;

/**
 * The agent as it registers or connects: its id (the client id when connecting), name, version,
 * connectors and, when connecting, the client secret.
 */
public class Agent {

    /**
     * In the app-key registration the test checks, the id sent is NONE and the broker's reply
     * carries the id the agent uses afterwards.
     */
    private String id;

    private String name;

    private String version;

    /**
     * Secret in plain text, set only when connecting; it is serialized along with the rest of the
     * object.
     */
    private String clientSecret;

    /**
     * Null unless set; the getter returns the stored list itself, so callers changing it change
     * this object.
     */
    private List<AgencyConnector> connectors;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public List<AgencyConnector> getConnectors() {
        return connectors;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setConnectors(List<AgencyConnector> connectors) {
        this.connectors = connectors;
    }
}
