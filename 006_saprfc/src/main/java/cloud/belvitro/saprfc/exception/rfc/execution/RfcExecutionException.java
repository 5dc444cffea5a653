/*
 * Checked exception that pairs a message with an error key and optional details. Subclasses fix
 * the key from an error-key enum name.
 */
package cloud.belvitro.saprfc.exception.rfc.execution;

public class RfcExecutionException extends Exception {

    private final String key;
    /**
     * Stays null unless the three-argument constructor sets it.
     */
    private String details;

    public RfcExecutionException(String key, String message) {
        super(message);
        this.key = key;
    }

    public RfcExecutionException(String key, String message, String details) {
        super(message);
        this.key = key;
        this.details = details;
    }

    public String getKey() {
        return key;
    }

    public String getDetails() {
        return details;
    }
}
