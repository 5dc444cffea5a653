/*
 * RfcExecutionException keyed by the INVALID_PROPERTY_KEY name, raised when the mapper meets a
 * non-String map key.
 */
package cloud.belvitro.saprfc.exception.rfc.execution;

import cloud.belvitro.saprfc.model.rfc.execution.error.RfcExecutionErrorKey;

public class InvalidPropertyKeyException extends RfcExecutionException {

    public InvalidPropertyKeyException(final String message) {
        super(RfcExecutionErrorKey.INVALID_PROPERTY_KEY.name(), message);
    }
}
