/*
 * Connects the agent to the agency service and keeps its access token current. connect builds the
 * full Agent payload through AgentRequestMapper, posts it to the connect endpoint and stores the
 * returned token on the shared MakeCloudConnectionService. A TokenRequestEvent triggers
 * retrieveNewToken, which posts only the client credentials to the token endpoint, stores the new
 * token and clears the connection service's requesting-token flag. The bean exists only when both
 * make.authentication.client-id and client-secret are set, and any failure while connecting or
 * refreshing exits the JVM.
 */
package cloud.belvitro.automation.agent.connect.service;

import cloud.belvitro.agent.common.connector.ConnectorBase;
import cloud.belvitro.automation.agency.client.agent.model.Agent;
import cloud.belvitro.automation.agency.client.agent.model.AgentCredentials;
import cloud.belvitro.automation.agent.common.service.make.MakeCloudConnectionService;
import cloud.belvitro.automation.agent.config.AgentConfiguration;
import cloud.belvitro.automation.agent.config.MakeConfiguration;
import cloud.belvitro.automation.agent.connect.event.TokenRequestEvent;
import cloud.belvitro.automation.agent.connect.exception.ResponseBodyNullException;
import cloud.belvitro.secret.resolver.domain.SecretResolverBase;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpMethod;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

/**
 * This service invoke the connection and the reconnection endpoint.
 */
@Service
@ConditionalOnProperty(prefix = "make.authentication", name = {"client-id", "client-secret"})
public class AgentConnectionService {

    private static final Logger log = LoggerFactory.getLogger(AgentConnectionService.class);

    private final MakeConfiguration makeConfiguration;

    private final AgentConfiguration agentConfiguration;

    // Spring fills this with every ConnectorBase bean, keyed by bean name; the mapper treats a key
    // equal to a configured connector type as that connector being present.
    private final Map<String, ConnectorBase<?>> connectors;

    // Keyed by bean name; the mapper looks up secret provider names here to decide whether each
    // provider is fully set up.
    private final Map<String, SecretResolverBase> secretResolvers;

    private final MakeCloudConnectionService cloudConnectionService;

    public AgentConnectionService(MakeConfiguration makeConfiguration,
                                  MakeCloudConnectionService cloudConnectionService,
                                  AgentConfiguration agentConfiguration,
                                  Map<String, ConnectorBase<?>> connectors,
                                  Map<String, SecretResolverBase> secretResolvers) {
        this.makeConfiguration = makeConfiguration;
        this.cloudConnectionService = cloudConnectionService;
        this.agentConfiguration = agentConfiguration;
        this.connectors = connectors;
        this.secretResolvers = secretResolvers;
    }

    /**
     * Send a request to agency-service for connecting current agent instance into Make.
     * If the response status is null or not as expected the execution is terminated.
     */
    public void connect() {
        try {
            log.info("Trying to connect: awaiting for access token...");
            // This overload replaces the configured agent id with the client id and adds the
            // client secret to the payload.
            Agent agent = AgentRequestMapper.toAgent(makeConfiguration.getClientId(),
                makeConfiguration.getClientSecret(), agentConfiguration, connectors, secretResolvers);

            String accessToken = cloudConnectionService.exchangeForTokenWithRetries("/agents/me/connect",
                HttpMethod.POST, agent);

            // A null token is turned into an exception, so it reaches the generic catch below
            // instead of being stored.
            if (accessToken == null) {
                throw new ResponseBodyNullException("'Connect Agent' response is null.");
            }

            cloudConnectionService.setAccessToken(accessToken);

            log.info("Successfully connected Agent with ID {}", makeConfiguration.getClientId());

        } catch (HttpClientErrorException.Unauthorized | HttpClientErrorException.Forbidden e) {
            // Rejected credentials only get this extra hint; they then take the same exit path as
            // every other failure.
            log.error("Authorization exception. Please make sure you have entered a valid client ID and client secret");
            terminateProcess(e);
        } catch (Exception e) {
            // This also catches ResponseBodyNullException, so connect never returns normally after
            // a failure.
            terminateProcess(e);
        }
    }

    /**
     * Send a request to agency-service and obtain a new JWT Token.
     * If the response status is null or not as expected the execution is terminated.
     */
    public void retrieveNewToken() {

        try {
            log.info("Sending a request for a new token");

            // Unlike connect, only the credentials are sent here, not the connector and secret
            // provider description.
            String accessToken = cloudConnectionService.exchangeForTokenWithRetries("/agents/me/token",
                HttpMethod.POST, new AgentCredentials(makeConfiguration.getClientId(), makeConfiguration.getClientSecret()));

            if (accessToken == null) {
                throw new ResponseBodyNullException("'Retrieve new token' response is null.");
            }

            cloudConnectionService.setAccessToken(accessToken);
            // The flag is cleared only after the new token is stored; on failure it stays set, but
            // every failure path ends the process.
            cloudConnectionService.getIsRequestingToken().set(false);

            log.info("Successfully retrieved new token");

        } catch (HttpClientErrorException.Unauthorized | HttpClientErrorException.Forbidden e) {
            log.error("Authorization exception. Please make sure you have entered a valid client ID and client secret");
            terminateProcess(e);
        } catch (Exception e) {
            terminateProcess(e);
        }
    }

    /**
     * Subscribe to the {@link TokenRequestEvent} and reconnect the Agent
     *
     * @param e the received token request event
     */
    @Async
    @EventListener
    public void onTokenRequest(TokenRequestEvent e) {
        // With async support enabled, this runs on an executor thread, so whoever published the
        // event does not wait for the token round trip.
        log.debug("Received a TokenRequestEvent. Trying to connect again...");
        retrieveNewToken();
    }

    /**
     * Log failed connection message and then terminate the execution
     *
     * @param e the cause of the failure
     */
    private void terminateProcess(Exception e) {
        log.error("Failed to connect agent. Terminating process.", e);
        // Exit status 1 marks failure; because both catch blocks end here, callers never see the
        // exception.
        System.exit(1);
    }

    public void disconnect() {
        log.debug("Sending stop signal to Agency...");
        // No body is sent, and nothing here catches a failure, so any exception reaches the
        // caller.
        cloudConnectionService.exchange("/agents/me/stop", HttpMethod.POST, null);
    }
}
