package cloud.belvitro.secret.resolver.system;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Settings bound from the "agent.loader" prefix: the folder, relative to the working directory,
 * where the secret provider SDK jars are expected. The agent's launcher adds the jars of the
 * default folder to the classpath (loader.properties).
 */
@Configuration
@ConfigurationProperties(prefix = "agent.loader")
public class SecretProviderLoaderProperties {

    private String secretProvidersPath = "lib/secret-providers";

    public String getSecretProvidersPath() {
        return secretProvidersPath;
    }

    public void setSecretProvidersPath(String secretProvidersPath) {
        this.secretProvidersPath = secretProvidersPath;
    }
}
