/*
 * Unchecked exception carrying a message and, optionally, the underlying cause.
 */
package cloud.belvitro.automation.agent.common.exception;

public class AgentInstallerConfigException extends RuntimeException {

    public AgentInstallerConfigException(String message) {
        super(message);
    }

    public AgentInstallerConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
