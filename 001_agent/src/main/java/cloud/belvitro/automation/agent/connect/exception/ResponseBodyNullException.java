package cloud.belvitro.automation.agent.connect.exception;

/**
 * This exception is thrown when the Agency service receive a reply
 * with an empty body when try to  obtain (or re-obtain) a JWT Token.
 */
public class ResponseBodyNullException extends RuntimeException {

    /**
     * Unchecked; AgentConnectionService catches it and ends the process.
     */
    public ResponseBodyNullException(String message) {
        super(message);
    }

}
