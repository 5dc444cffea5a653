/*
 * Exception for Cyberark credential lookups that cannot be completed, typed as the base
 * provider-not-supported exception, with or without a cause.
 */
package cloud.belvitro.cyberark.exception;

import cloud.belvitro.secret.resolver.exception.base.SecretProviderNotSupportedException;

public class CredentialsResolveException extends SecretProviderNotSupportedException {
    public CredentialsResolveException(String message) {
        super(message);
    }

    public CredentialsResolveException(String message, Throwable cause) {
        super(message, cause);
    }
}
