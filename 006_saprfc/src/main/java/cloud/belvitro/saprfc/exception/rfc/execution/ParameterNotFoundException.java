/*
 * RfcExecutionException keyed by the PARAM_NOT_FOUND name, raised when a named parameter of the
 * expected kind is absent.
 */
package cloud.belvitro.saprfc.exception.rfc.execution;

import cloud.belvitro.saprfc.model.rfc.execution.error.RfcExecutionErrorKey;

public class ParameterNotFoundException extends RfcExecutionException {

    public ParameterNotFoundException(final String message) {
        super(RfcExecutionErrorKey.PARAM_NOT_FOUND.name(), message);
    }
}
