package cloud.belvitro.secret.resolver.exception;

import cloud.belvitro.secret.resolver.exception.base.SecretProviderNotSupportedException;

/**
 * The SDK jar of a secret provider is missing, so the agent is not fully configured for it; task
 * responses answer it as a client error.
 */
public class SecretProviderJarFileNotFound extends SecretProviderNotSupportedException {

    public SecretProviderJarFileNotFound(String message) {
        super(message);
    }
}
