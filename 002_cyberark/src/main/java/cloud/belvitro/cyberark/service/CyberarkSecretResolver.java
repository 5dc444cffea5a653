/*
 * Spring service registered under the name "cyberark" that resolves secrets through the Cyberark
 * password SDK, when that SDK's jar can be loaded. The constructor builds a jar loader that probes
 * for the SDK request class, and it creates the executor only if the loader reports no errors.
 * execute then hands the request map to that executor, or it throws a jar-not-found exception.
 * isFullyConfigured reports the loader's construction-time check.
 */
package cloud.belvitro.cyberark.service;

import cloud.belvitro.secret.resolver.domain.SecretResolverBase;
import cloud.belvitro.secret.resolver.exception.SecretProviderJarFileNotFound;
import cloud.belvitro.secret.resolver.system.SecretProviderJarLoader;
import cloud.belvitro.secret.resolver.system.SecretProviderLoaderProperties;

import com.google.common.annotations.VisibleForTesting;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service("cyberark")
public class CyberarkSecretResolver extends SecretResolverBase {
    /**
     * Class of cyberark sdk which must be present in cyberark jar
     */
    @VisibleForTesting
    protected static String cyberarkClassProbe = "javapasswordsdk.PSDKPasswordRequest";

    /**
     * The jar file name and display name are given to the loader, and the display name also fills
     * in the error message in execute.
     */
    private static String cyberarkJarName = "javapasswordsdk.jar";
    private static String cyberarkName = "Cyberark";

    @VisibleForTesting
    protected SecretProviderJarLoader cyberarkJarLoader;
    @VisibleForTesting
    protected CyberarkSecretResolverExecutor cyberarkSecretResolverExecutor;

    public CyberarkSecretResolver(SecretProviderLoaderProperties loaderProperties) {
        this.cyberarkJarLoader = new SecretProviderJarLoader(loaderProperties,
                                                             cyberarkClassProbe,
                                                             cyberarkName,
                                                             cyberarkJarName
        );
        // This is the only place the executor is created, so the field stays null when the loader
        // reports errors at construction.
        if (!cyberarkJarLoader.hasErrors(false)) {
            cyberarkSecretResolverExecutor = new CyberarkSecretResolverExecutor();
        }
    }

    @Override
    protected String execute(Map<String, String> secretResolverRequest) {
        // The loader is asked again before delegating, and the request fails with a pointer to the
        // agent logs when it still reports errors.
        if (!cyberarkJarLoader.hasErrors(true)) {
            return cyberarkSecretResolverExecutor.execute(secretResolverRequest);
        }
        throw new SecretProviderJarFileNotFound(
                String.format(
                        "Agent not fully configured for automations with %s secret provider. See agent logs for more details.",
                        cyberarkName
                )
        );
    }

    @Override
    public boolean isFullyConfigured() {
        // Uses the same hasErrors(false) check that decided whether the executor was built.
        return !cyberarkJarLoader.hasErrors(false);
    }

}
