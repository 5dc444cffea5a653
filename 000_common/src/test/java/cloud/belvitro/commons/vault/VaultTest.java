/*
 * Checks Vault.decrypt against a value produced by the openssl command in the comment below. The
 * right key must give back the plaintext, and a wrong key or an unsalted value must each fail with
 * its own exception type.
 */
package cloud.belvitro.commons.vault;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class VaultTest {

    // printf '%s' 'my-client-secret' | openssl enc -aes-256-cbc -pbkdf2 -salt -a -A -pass pass:'my-vault-key'
    private static final String ENCRYPTED = "U2FsdGVkX1+ZFFlwx1k+tl20Dk/mrlfVvrEqDD5+oSQf3p57NYLYlITi03vl8N7l";

    @Test
    void decryptsWhatTheReadmeOpensslCommandEncrypts() {
        assertThat(Vault.decrypt(ENCRYPTED, "my-vault-key")).isEqualTo("my-client-secret");
    }

    @Test
    void refusesAWrongKeyAndAPlainValue() {
        assertThatThrownBy(() -> Vault.decrypt(ENCRYPTED, "other-key")).isInstanceOf(IllegalStateException.class);
        // The plain value has to be stopped by the format check, with IllegalArgumentException,
        // before any key derivation is tried.
        assertThatThrownBy(() -> Vault.decrypt("bXktY2xpZW50LXNlY3JldA==", "my-vault-key")).isInstanceOf(IllegalArgumentException.class);
    }
}
