/*
 * Checked exception carrying only a message, with no cause.
 */
package cloud.belvitro.saprfc.exception;

public class JCoLoadingException extends Exception {

    public JCoLoadingException(String message) {
        super(message);
    }

}
