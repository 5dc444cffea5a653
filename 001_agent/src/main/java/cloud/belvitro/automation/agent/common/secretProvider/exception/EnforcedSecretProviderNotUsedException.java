/*
 * Thrown when a task request never references a provider that is both enabled and enforced for its
 * connector; a subtype of the resolver library's not-supported exception.
 */
package cloud.belvitro.automation.agent.common.secretProvider.exception;

import cloud.belvitro.secret.resolver.exception.base.SecretProviderNotSupportedException;

public class EnforcedSecretProviderNotUsedException extends SecretProviderNotSupportedException {

    public EnforcedSecretProviderNotUsedException(String message) {
        super(message);
    }
}
