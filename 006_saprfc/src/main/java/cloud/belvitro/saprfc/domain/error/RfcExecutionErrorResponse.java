package cloud.belvitro.saprfc.domain.error;

/**
 * The answer of a failed SAP RFC task: a machine-readable key (an RfcExecutionErrorKey name or a
 * JCo error key), a message and optional details.
 */
public class RfcExecutionErrorResponse {

    private String key;

    private String message;

    private String details;

    public RfcExecutionErrorResponse() {
    }

    public RfcExecutionErrorResponse(String key, String message) {
        this.key = key;
        this.message = message;
    }

    public RfcExecutionErrorResponse(String key, String message, String details) {
        this.key = key;
        this.message = message;
        this.details = details;
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
