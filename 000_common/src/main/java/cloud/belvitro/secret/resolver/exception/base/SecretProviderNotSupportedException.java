/*
 * Unchecked exception for a secret provider the agent can't serve; the second constructor keeps
 * the underlying cause.
 */
package cloud.belvitro.secret.resolver.exception.base;

public class SecretProviderNotSupportedException extends RuntimeException {

    public SecretProviderNotSupportedException(String message) {
        super(message);
    }

    public SecretProviderNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }
}
