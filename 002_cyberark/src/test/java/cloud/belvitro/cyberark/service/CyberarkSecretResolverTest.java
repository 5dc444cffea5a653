/*
 * Checks that the CyberArk resolver, when the SDK class it probes for is absent, reports itself as
 * not fully configured and refuses to resolve secrets.
 */
package cloud.belvitro.cyberark.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cloud.belvitro.secret.resolver.exception.SecretProviderJarFileNotFound;
import cloud.belvitro.secret.resolver.system.SecretProviderLoaderProperties;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CyberarkSecretResolverTest {

    @Test
    void withoutTheSdkJarTheResolverIsNotFullyConfiguredAndRefusesRequests() {
        String classProbe = CyberarkSecretResolver.cyberarkClassProbe;
        // Points the static probe at a class name that does not exist, so the SDK appears missing;
        // it is changed before the resolver is built.
        CyberarkSecretResolver.cyberarkClassProbe = "javapasswordsdk.Absent";
        try {
            CyberarkSecretResolver resolver = new CyberarkSecretResolver(new SecretProviderLoaderProperties());

            assertThat(resolver.isFullyConfigured()).isFalse();
            assertThatThrownBy(() -> resolver.apply(Map.of("Object", "db")))
                .isInstanceOf(SecretProviderJarFileNotFound.class)
                .hasMessageContaining("Agent not fully configured");
        } finally {
            // Restored in finally because the field is static, and later tests need the real probe
            // even if an assertion failed.
            CyberarkSecretResolver.cyberarkClassProbe = classProbe;
        }
    }
}
