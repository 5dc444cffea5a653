/*
 * Reads a secret provider's base settings from a YAML file into a map and lets a request string
 * override or add entries. A null path or a missing file yields an empty map rather than an error,
 * while a file that cannot be read or parsed raises an invalid config file exception naming the
 * path.
 */
package cloud.belvitro.automation.agent.common.secretProvider.config;

import cloud.belvitro.automation.agent.common.secretProvider.exception.InvalidSecretProviderConfigFileException;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SecretProviderConfigLoader {

    private static final Logger log = LoggerFactory.getLogger(SecretProviderConfigLoader.class);

    private static final String ARG_SEPARATOR = "&";

    private static final String VALUES_SEPARATOR = "=";

    /**
     * Dedicated YAML mapper, separate from the agent's JSON ObjectMapper bean.
     */
    private final ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory());

    public Map<String, String> loadConfiguration(String secretProviderConfigPath) {
        if (secretProviderConfigPath == null) {
            log.info("Secret provider config file not provided");
            return new HashMap<>();
        }

        File configFile = new File(secretProviderConfigPath);
        if (!configFile.exists()) {
            log.warn("Secret provider config not found: {}", secretProviderConfigPath);
            return new HashMap<>();
        }

        try {
            // Entries are not checked to be strings, so nested YAML would appear as map or list
            // values.
            return objectMapper.readValue(configFile, Map.class);
        } catch (IOException ex) {
            throw new InvalidSecretProviderConfigFileException(secretProviderConfigPath, ex);
        }
    }

    /**
     * Copies the base properties so the cached map is never changed, then splits the request like
     * a query string. For example, "path=a/b&key=v=1&flag" over {path=x} gives {path=a/b, key=v=1,
     * flag=""}, because only the first "=" separates a pair and later values replace earlier ones.
     * The base map must not be null.
     */
    public Map<String, String> overrideProperties(String secretProviderRequest, Map<String, String> properties) {
        Map<String, String> finalProperties = new HashMap<>(properties);
        String[] requestProperties = secretProviderRequest.split(ARG_SEPARATOR);
        for (String requestProperty : requestProperties) {
            String[] propertyAndValue = requestProperty.split(VALUES_SEPARATOR, 2);
            // A part without a separator is a property with an empty value
            finalProperties.put(propertyAndValue[0], propertyAndValue.length > 1 ? propertyAndValue[1] : "");
        }
        return finalProperties;
    }
}
