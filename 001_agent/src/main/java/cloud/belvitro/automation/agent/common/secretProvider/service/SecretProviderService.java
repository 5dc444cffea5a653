package cloud.belvitro.automation.agent.common.secretProvider.service;

import cloud.belvitro.automation.agent.common.connector.domain.Connector;
import cloud.belvitro.automation.agent.common.secretProvider.config.SecretProviderConfigLoader;
import cloud.belvitro.automation.agent.common.secretProvider.domain.SecretProvider;
import cloud.belvitro.automation.agent.common.secretProvider.exception.EnforcedSecretProviderNotUsedException;
import cloud.belvitro.automation.agent.config.ConnectorConfigurations;
import cloud.belvitro.automation.agent.config.SecretProviderConfigurationsOnAgent;
import cloud.belvitro.secret.resolver.domain.SecretResolverBase;
import cloud.belvitro.secret.resolver.exception.base.SecretProviderNotSupportedException;

import com.google.common.annotations.VisibleForTesting;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SecretProviderService {

    private static final Logger log = LoggerFactory.getLogger(SecretProviderService.class);

    /**
     * Resolver beans keyed by bean name, which is the provider type matched against the prefix
     * before "://".
     */
    private final Map<String, SecretResolverBase> secretResolvers;

    private final SecretProviderConfigLoader secretProviderConfigLoader;

    /**
     * Settings per config file path, filled at construction and only read afterwards.
     */
    private final Map<String, Map<String, String>> secretProvidersConfigOnFiles;

    public SecretProviderService(
            Map<String, SecretResolverBase> secretResolvers,
            SecretProviderConfigurationsOnAgent secretProviderConfigurationsOnAgent,
            SecretProviderConfigLoader secretProviderConfigLoader,
            ConnectorConfigurations connectorsConfig) {

        this.secretResolvers = secretResolvers;
        this.secretProviderConfigLoader = secretProviderConfigLoader;
        // The merge has to run before the files are loaded, so that config files of agent-wide
        // providers are cached too.
        addSecretProvidersAgentToConnectors(connectorsConfig.getConnectors(), secretProviderConfigurationsOnAgent.getSecretProviders());
        this.secretProvidersConfigOnFiles = loadAllSecretProvidersConfigOnFiles(connectorsConfig.getConnectors());
    }

    public void execute(Object taskRequestBody, Map<String, SecretProvider> secretProvidersOnConnector) {
        if (taskRequestBody == null) {
            throw new IllegalArgumentException("Request cannot be null");
        }
        if (secretProvidersOnConnector == null) {
            throw new IllegalArgumentException("Secret providers cannot be null");
        }

        // Starts with every enabled enforced provider marked false; the walk sets entries to true
        // as references are resolved.
        Map<String, Boolean> enforcedSecretProviders = getEnforcedSecretProvidersName(secretProvidersOnConnector);
        findAndResolveSecretProvidersProperties(taskRequestBody, secretProvidersOnConnector, enforcedSecretProviders);

        // Only the first unused enforced provider in HashMap iteration order is reported.
        String notUsedEnforcedProviderName = getNotUsedEnforcedProviderName(enforcedSecretProviders);
        if (notUsedEnforcedProviderName != null) {
            log.error("Enforced secret provider '{}' was not used in task request", notUsedEnforcedProviderName);
            throw new EnforcedSecretProviderNotUsedException(String.format("Enforced secret provider '%s was not used in task request",
                    notUsedEnforcedProviderName));
        }
    }

    // String values of the form "<providerType>://<request>" are replaced by the resolved secret; nested maps are walked recursively
    private Object findAndResolveSecretProvidersProperties(
            Object taskRequestBody,
            Map<String, SecretProvider> secretProviders,
            Map<String, Boolean> enforcedSecretProviders) {

        // The cast is unchecked, so the body and every nested map must be string-keyed maps; a
        // non-map body throws ClassCastException. Values are replaced in place.
        Map<String, Object> requestProperties = (Map<String, Object>) taskRequestBody;
        // put only replaces values of existing keys, so the key set can be iterated while it runs
        // without a ConcurrentModificationException.
        for (String propertyKey : requestProperties.keySet()) {
            Object propertyValue = requestProperties.get(propertyKey);
            if (propertyValue instanceof String) {
                String[] secretProviderTypeAndRequest = ((String) propertyValue).split("://", 2);
                if (secretProviderTypeAndRequest.length == 2 && secretResolvers.containsKey(secretProviderTypeAndRequest[0])) {
                    String resolvedProperty = resolveOneSecretProviderRequest(
                            secretProviderTypeAndRequest[0], secretProviderTypeAndRequest[1], secretProviders);
                    requestProperties.put(propertyKey, resolvedProperty);
                    // Also records non-enforced providers as used; those entries are true, so they
                    // never cause the enforcement check to fail.
                    enforcedSecretProviders.put(secretProviderTypeAndRequest[0], Boolean.TRUE);
                }
            }
            else if (propertyValue instanceof Map) {
                requestProperties.put(propertyKey,
                        findAndResolveSecretProvidersProperties(propertyValue, secretProviders, enforcedSecretProviders));
            }
        }
        return requestProperties;
    }

    @VisibleForTesting
    protected String resolveOneSecretProviderRequest(
            String secretProviderType,
            String secretProviderRequest,
            Map<String, SecretProvider> secretProviders) {

        // The connector's provider map already includes the agent-wide providers merged in at
        // construction.
        SecretProvider secretProviderConfig = secretProviders.get(secretProviderType);
        if (secretProviderConfig == null || !secretProviderConfig.isEnabled()) {
            log.error("Secret provider of type '{}' is not enabled on application.yml", secretProviderType);
            throw new SecretProviderNotSupportedException(String.format("Secret provider of type %s is not enabled on application.yml",
                    secretProviderType));
        }

        // A call from the walk has already checked containsKey; this check matters for direct
        // calls.
        SecretResolverBase secretResolver = secretResolvers.get(secretProviderType);
        if (secretResolver == null) {
            log.error("Library of '{}' secret resolver is missing on the agent", secretProviderType);
            throw new SecretProviderNotSupportedException(String.format("Library of '%s' secret resolver is missing on the agent",
                    secretProviderType));
        }

        // Files of enabled providers were cached at construction, with a missing file or null path
        // stored as an empty map. For example, file settings {url=x, user=a} with request "user=b"
        // yield {url=x, user=b}.
        Map<String, String> finalSecretProviderConfig = secretProvidersConfigOnFiles.get(secretProviderConfig.getConfigPath());
        finalSecretProviderConfig = secretProviderConfigLoader.overrideProperties(secretProviderRequest, finalSecretProviderConfig);
        return secretResolver.apply(finalSecretProviderConfig);
    }

    /**
     * Agent-wide providers fill in only names a connector does not define itself, so the
     * connector's own entry, even a disabled one, wins. Disabled agent-wide providers are not
     * copied, and the same SecretProvider instance is shared by every connector that receives it.
     */
    private static void addSecretProvidersAgentToConnectors(
            Map<String, Connector> connectors,
            Map<String, SecretProvider> secretProvidersOnAgent) {

        // Relies on getSecretProviders returning a live mutable map, which Connector creates
        // lazily.
        connectors.forEach((connectorName, connectorConfig) -> {
            if (connectorConfig.isEnabled()) {
                Map<String, SecretProvider> secretProvidersOnConnector = connectorConfig.getSecretProviders();
                secretProvidersOnAgent.forEach((secretProviderOnAgentName, secretProviderOnAgentConfig) -> {
                    if (secretProviderOnAgentConfig.isEnabled() && !secretProvidersOnConnector.containsKey(secretProviderOnAgentName)) {
                        secretProvidersOnConnector.put(secretProviderOnAgentName, secretProviderOnAgentConfig);
                    }
                });
            }
        });
    }

    /**
     * A provider that is enforced but disabled is not required.
     */
    private static Map<String, Boolean> getEnforcedSecretProvidersName(Map<String, SecretProvider> secretProviders) {
        Map<String, Boolean> enforcedSecretProviders = new HashMap<>();
        secretProviders.forEach((secretProviderName, secretProviderConfig) -> {
           if (secretProviderConfig.isEnabled() && secretProviderConfig.isEnforced()) {
               enforcedSecretProviders.put(secretProviderName, Boolean.FALSE);
           }
        });
        return enforcedSecretProviders;
    }

    /**
     * Returns null when every enforced provider was used or none is enforced.
     */
    private static String getNotUsedEnforcedProviderName(Map<String, Boolean> enforcedSecretProviders) {
        for (String secretProviderName : enforcedSecretProviders.keySet()) {
            boolean isUsed = enforcedSecretProviders.get(secretProviderName);
            if (!isUsed) {
                return secretProviderName;
            }
        }
        return null;
    }

    /**
     * Providers sharing a path load the file only once, and disabled connectors or providers load
     * nothing. This reads the loader field, so the constructor has to assign it before calling
     * here.
     */
    private Map<String, Map<String, String>> loadAllSecretProvidersConfigOnFiles(Map<String, Connector> connectors) {
        Map<String, Map<String, String>> secretProvidersConfigOnFiles = new HashMap<>();
        connectors.forEach((connectorName, connectorConfig) -> {
            if (connectorConfig.isEnabled()) {
                connectorConfig.getSecretProviders().forEach((secretProviderName, secretProviderProperties) -> {
                    if (secretProviderProperties.isEnabled() && !secretProvidersConfigOnFiles.containsKey(secretProviderProperties.getConfigPath())) {
                        Map<String, String> secretProviderConfig = secretProviderConfigLoader.loadConfiguration(secretProviderProperties.getConfigPath());
                        secretProvidersConfigOnFiles.put(secretProviderProperties.getConfigPath(), secretProviderConfig);
                    }
                });
            }
        });
        return secretProvidersConfigOnFiles;
    }
}
