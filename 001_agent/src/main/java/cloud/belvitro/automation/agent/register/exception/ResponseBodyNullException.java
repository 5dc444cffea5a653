/*
 * Unchecked exception for a response that arrived without a body.
 */
package cloud.belvitro.automation.agent.register.exception;

public class ResponseBodyNullException extends RuntimeException {
    public ResponseBodyNullException(String message) {
        super(message);
    }
}
