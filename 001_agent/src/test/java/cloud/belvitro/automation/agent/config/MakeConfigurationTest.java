/*
 * Boots a minimal context with property binding, the vault setup and the make settings, and checks
 * that the bound client secret is decrypted only when the vault is enabled.
 */
package cloud.belvitro.automation.agent.config;

import static org.assertj.core.api.Assertions.assertThat;

import cloud.belvitro.commons.vault.VaultConfiguration;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class MakeConfigurationTest {

    private final ApplicationContextRunner contextRunner = new ApplicationContextRunner()
        .withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class))
        .withUserConfiguration(VaultConfiguration.class, MakeConfiguration.class);

    @Test
    void decryptsTheBoundClientSecretWhenVaultIsEnabled() {
        // The secret is stored encrypted for my-vault-key, and the getter must return its
        // decrypted form.
        contextRunner.withPropertyValues("vault.enabled=true", "vault.key=my-vault-key",
                "make.authentication.client-secret=U2FokIPhV7+UKHqqe3v+ns30Lc/empoNllNxIO2+xRJh7v49TDANmKBn32kq4Y1d")
            .run(context -> assertThat(context.getBean(MakeConfiguration.class).getClientSecret()).isEqualTo("my-client-secret"));
    }

    @Test
    void keepsThePlainClientSecretWhenVaultIsDisabled() {
        // No vault properties are set here, so the vault stays off and the value comes back
        // exactly as bound.
        contextRunner.withPropertyValues("make.authentication.client-secret=plain")
            .run(context -> assertThat(context.getBean(MakeConfiguration.class).getClientSecret()).isEqualTo("plain"));
    }
}
