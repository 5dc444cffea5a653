/*
 * Error keys whose names are sent as the key of an RfcExecutionErrorResponse.
 */
package cloud.belvitro.saprfc.model.rfc.execution.error;

public enum RfcExecutionErrorKey {
    JCO_NOT_LOADED,
    RFM_NOT_FOUND,
    PARAM_NOT_FOUND,
    INVALID_PROPERTY_KEY,
    RESPONSE_PARSING_ERROR,
    UNKNOWN
}
