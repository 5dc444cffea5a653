package cloud.belvitro.secret.resolver.domain;

import java.util.Map;

/**
 * Base of every secret resolver bean; the bean name is the provider type used in task bodies.
 */
public abstract class SecretResolverBase {

    public String apply(Map<String, String> secretResolverRequest) {
        return execute(secretResolverRequest);
    }

    protected abstract String execute(Map<String, String> secretResolverRequest);

    public abstract boolean isFullyConfigured();
}
