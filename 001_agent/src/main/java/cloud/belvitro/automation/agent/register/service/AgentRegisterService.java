/*
 * Registers the agent with the cloud at startup and keeps the configured id in step with the one
 * the cloud returns. register posts a description built from the configuration, the connector
 * beans and the secret resolver beans to /agents with retries. If the returned id differs, it is
 * written to the configuration file and then to the in-memory configuration. Any failure,
 * including an authorization error or an empty response, logs the cause and ends the JVM with exit
 * status 1.
 */
package cloud.belvitro.automation.agent.register.service;

import cloud.belvitro.agent.common.connector.ConnectorBase;
import cloud.belvitro.automation.agency.client.agent.model.Agent;
import cloud.belvitro.automation.agent.common.service.belvitro.BelvitroCloudConnectionService;
import cloud.belvitro.automation.agent.config.AgentConfiguration;
import cloud.belvitro.automation.agent.config.ConfigurationUpdater;
import cloud.belvitro.automation.agent.connect.service.AgentRequestMapper;
import cloud.belvitro.automation.agent.register.exception.ResponseBodyNullException;
import cloud.belvitro.secret.resolver.domain.SecretResolverBase;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Service which is responsible for registering an agent at agency / broker.
 * It will update the agentId in the configuration file (if it is different from the provided one).
 */
@Service
@ConditionalOnProperty(prefix = "belvitro.authentication", name = "app-key")
public class AgentRegisterService {

    private static final Logger log = LoggerFactory.getLogger(AgentRegisterService.class);

    private final AgentConfiguration agentConfiguration;
    /**
     * Spring fills this map with every ConnectorBase bean, keyed by bean name; the same holds for
     * the secret resolver map.
     */
    private final Map<String, ConnectorBase<?>> connectorBeans;
    private final BelvitroCloudConnectionService cloudConnectionService;
    private final Map<String, SecretResolverBase> secretResolverBeans;

    public AgentRegisterService(AgentConfiguration agentConfiguration,
                                Map<String, ConnectorBase<?>> connectorBeans,
                                BelvitroCloudConnectionService cloudConnectionService,
                                Map<String, SecretResolverBase> secretResolverBeans) {
        this.connectorBeans = connectorBeans;
        this.agentConfiguration = agentConfiguration;
        this.secretResolverBeans = secretResolverBeans;
        this.cloudConnectionService = cloudConnectionService;
    }

    public void register() {
        log.info("Registering agent. {}", agentConfiguration.toString());
        try {
            Agent agent = registerAgent();
            log.info("Successfully registered agent with id: {}, name: {} and version: {}", agent.getId(), agent.getName(), agent.getVersion());
            // The configured id must be non-null here; otherwise equals throws, and the catch
            // below ends the process.
            if (!agentConfiguration.getId().equals(agent.getId())) {
                ConfigurationUpdater.updateAgentId(agent.getId());
                agentConfiguration.setId(agent.getId());
            }
        } catch (Exception e) {
            terminateProcess(e);
        }
    }

    private Agent registerAgent() {
        Agent agent = null;
        try {
            // Sends the agent description and reads the reply as an Agent; retrying is left to
            // exchangeWithRetries.
            agent = cloudConnectionService.exchangeWithRetries("/agents", HttpMethod.POST,
                    AgentRequestMapper.toAgent(agentConfiguration, connectorBeans, secretResolverBeans),
                    new ParameterizedTypeReference<Agent>() {
                    });
        } catch (HttpClientErrorException e) {
            // 403 and 401 get an extra hint about the app key before the generic termination log;
            // other client errors go straight to it.
            if (e.getStatusCode() == HttpStatus.FORBIDDEN || e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                log.error("Authorization exception. Please make sure you have entered a valid AppKey");
            }
            terminateProcess(e);
        } catch (Exception e) {
            terminateProcess(e);
        }

        // Reached with null only when the exchange returned no body, since terminateProcess never
        // returns normally.
        if (agent == null) {
            terminateProcess(new ResponseBodyNullException("'Register Agent' response is null."));
        }
        return agent;
    }

    private void terminateProcess(Exception e) {
        log.error("Failed to register agent. Terminating process.", e);
        // Status 1 ends the whole JVM, so no code after a terminateProcess call runs.
        System.exit(1);
    }

}
