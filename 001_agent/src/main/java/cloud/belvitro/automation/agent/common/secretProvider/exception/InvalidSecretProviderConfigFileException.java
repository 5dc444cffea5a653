/*
 * Wraps a read or parse failure of a secret provider YAML file, naming the path in the message.
 */
package cloud.belvitro.automation.agent.common.secretProvider.exception;

public class InvalidSecretProviderConfigFileException extends RuntimeException {

    public InvalidSecretProviderConfigFileException(String path, Throwable cause) {
        super(String.format("Error reading secret provider config %s ", path), cause);
    }
}
