/*
 * Unchecked error thrown when a connector bean cannot be obtained in a usable state.
 */
package cloud.belvitro.automation.agent.common.connector.exception;

public class ConnectorInvalidImplementationException extends RuntimeException {

    public ConnectorInvalidImplementationException(String message) {
        super(message);
    }
}
