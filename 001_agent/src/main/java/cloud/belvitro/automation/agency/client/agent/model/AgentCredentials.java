package cloud.belvitro.automation.agency.client.agent.model;

/**
 * Client id and secret sent to get a new token.
 */
public class AgentCredentials {

    private final String clientId;

    private final String clientSecret;

    public AgentCredentials(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
