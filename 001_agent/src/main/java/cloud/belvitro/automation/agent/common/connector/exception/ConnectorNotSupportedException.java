/*
 * Unchecked error thrown when a task names a connector that is unconfigured, disabled or has no
 * bean.
 */
package cloud.belvitro.automation.agent.common.connector.exception;

public class ConnectorNotSupportedException extends RuntimeException {

    public ConnectorNotSupportedException(String message) {
        super(message);
    }
}
