package cloud.belvitro.agent.common.connector.model.error;

/**
 * One failed constraint of a task request: the attribute and the message.
 */
public class ValidationErrorResponse {

    private final String attribute;

    private String message;

    public ValidationErrorResponse(String attribute) {
        this.attribute = attribute;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
