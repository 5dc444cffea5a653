/*
 * Builds the Agent payload that the connection service sends to the agency. It copies id, name and
 * version from AgentConfiguration, then turns each configured connector entry into an
 * AgencyConnector. A connector is marked present and given a build version when a connector bean
 * has the same key. Each connector also gets a secretProviders map that merges agent-level and
 * connector-level provider settings. The credential overload reuses this mapping and then replaces
 * the id with the client id. Versions are read from META-INF/build-info.properties resources found
 * on the classpath.
 */
package cloud.belvitro.automation.agent.connect.service;

import cloud.belvitro.agent.common.connector.ConnectorBase;
import cloud.belvitro.automation.agency.client.agent.connector.model.AgencyConnector;
import cloud.belvitro.automation.agency.client.agent.model.Agent;
import cloud.belvitro.automation.agent.common.connector.domain.Connector;
import cloud.belvitro.automation.agent.common.secretProvider.domain.SecretProvider;
import cloud.belvitro.automation.agent.config.AgentConfiguration;
import cloud.belvitro.secret.resolver.domain.SecretResolverBase;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;

/**
 * Mapper utility: it maps {@link AgentConfiguration} to {@link Agent}.
 */
public class AgentRequestMapper {

    private static final Logger log = LoggerFactory.getLogger(AgentRequestMapper.class);

    private AgentRequestMapper() {
        // do nothing
    }

    public static Agent toAgent(AgentConfiguration agentConfiguration,
                                Map<String, ConnectorBase<?>> connectorBeans,
                                Map<String, SecretResolverBase> secretResolverBeans) {


        Map<String, SecretProvider> agentSecretProviders = agentConfiguration.getSecretProviderConfigurations()
            .getSecretProviders();

        Map<String, Connector> connectorConfigurations = agentConfiguration.getConnectorConfigurations()
            .getConnectors();


        Agent agent = new Agent();
        // The five-argument overload later overwrites this id with the client id.
        agent.setId(agentConfiguration.getId());

        agent.setName(agentConfiguration.getName());
        agent.setVersion(agentConfiguration.getVersion());

        // One AgencyConnector per configured entry, in the map's iteration order; the map key is
        // used as the connector type.
        agent.setConnectors(connectorConfigurations.entrySet().stream().map(
            connectorEntry -> {
                String connectorType = connectorEntry.getKey();
                Connector connectorConfig = connectorEntry.getValue();

                AgencyConnector connector = new AgencyConnector();
                connector.setType(connectorType);
                connector.setEnabled(connectorConfig.isEnabled());

                // Presence is decided only by an exact key match between the configured type and a
                // bean name; otherwise present and version keep the AgencyConnector defaults.
                if (connectorBeans.containsKey(connectorType)) {
                    connector.setPresent(true);
                    connector.setVersion(findConnectorVersion(connectorType));
                }

                // Built separately for each connector, so agent-level providers are repeated in
                // every connector's configuration.
                Map<String, Map<String, Boolean>> secretProviderConfigs =
                    getSecretProviderConfigs(agentSecretProviders, connectorConfig.getSecretProviders(), secretResolverBeans);

                // The configuration stays unset when no provider exists at either level; the
                // wrapper map from Map.of is immutable.
                if (!secretProviderConfigs.isEmpty()) {
                    connector.setConfiguration(Map.of("secretProviders", secretProviderConfigs));
                }

                return connector;
            }).collect(Collectors.toList()));
        return agent;
    }

    public static Agent toAgent(String clientId,
                                String clientSecret,
                                AgentConfiguration agentConfiguration,
                                Map<String, ConnectorBase<?>> connectorBeans,
                                Map<String, SecretResolverBase> secretResolverBeans) {
        Agent agent = toAgent(agentConfiguration, connectorBeans, secretResolverBeans);
        agent.setId(clientId);
        agent.setClientSecret(clientSecret);
        return agent;
    }

    private static Map<String, Map<String, Boolean>> getSecretProviderConfigs(Map<String, SecretProvider> agentSecretProviderMap,
                                                                              Map<String, SecretProvider> connectorSecretProviderMap,
                                                                              Map<String, SecretResolverBase> secretResolverBeans) {

        // A HashMap keyed by provider name, so a later put for the same name replaces an earlier
        // one.
        Map<String, Map<String, Boolean>> secretProviderConfiguration = new HashMap<>();

        // fullySetup is false when no resolver bean carries the provider's name; the
        // short-circuiting && keeps get from running on a missing key.
        agentSecretProviderMap.forEach((secretProviderName, secretProviderConfig) ->
            secretProviderConfiguration.put(secretProviderName, Map.of(
                "enabled", secretProviderConfig.isEnabled(),
                "enforced", secretProviderConfig.isEnforced(),
                "fullySetup", secretResolverBeans.containsKey(secretProviderName) &&
                    secretResolverBeans.get(secretProviderName).isFullyConfigured())
            )
        );
        // Runs after the agent-level loop, so a connector-level entry wins: agent-level p with
        // enabled true plus connector-level p with enabled false yields enabled false for p.
        connectorSecretProviderMap.forEach((secretProviderName, secretProviderConfig) ->
            secretProviderConfiguration.put(secretProviderName, Map.of(
                "enabled", secretProviderConfig.isEnabled(),
                "enforced", secretProviderConfig.isEnforced(),
                "fullySetup", secretResolverBeans.containsKey(secretProviderName) &&
                    secretResolverBeans.get(secretProviderName).isFullyConfigured())
            )
        );

        return secretProviderConfiguration;
    }

    private static String findConnectorVersion(String connectorType) {
        // May be null when no class loader is reachable; the method then skips the scan and
        // returns null.
        ClassLoader loader = ClassUtils.getDefaultClassLoader();

        String version = null;

        if (loader != null) {

            try {
                // Returns one URL per classpath entry that holds this resource, so each jar with
                // build info is a candidate.
                Enumeration<URL> urls = loader.getResources("META-INF/build-info.properties");
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    String fileName = url.getFile();
                    // A substring test on the URL's file part, which for a resource inside a jar
                    // includes the jar's path.
                    if (fileName.contains(connectorType)) {
                        Properties connectorBuildProperties = new Properties();
                        URLConnection con = url.openConnection();

                        try (InputStream is = con.getInputStream()) {
                            connectorBuildProperties.load(is);
                            // getProperty yields null when the file has no build.version key.
                            version = connectorBuildProperties.getProperty("build.version");
                        }

                        // Only the first URL that matches is read.
                        break;
                    }
                }
            } catch (Exception e) {
                log.warn("Something went wrong while finding version for {} connector. Message: {}", connectorType, e.getMessage());
                log.debug("Details", e);
                // Any I/O or URL failure leaves the connector without a version instead of
                // stopping the mapping.
                return null;
            }
        }
        return version;
    }
}
