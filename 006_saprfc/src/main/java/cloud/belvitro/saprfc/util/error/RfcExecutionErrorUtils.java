/*
 * Turns a JCoException into an RfcExecutionErrorResponse with key, message and details. The key
 * comes from buildErrorKey, which appends the exception's non-blank message parameters to its own
 * key.
 */
package cloud.belvitro.saprfc.util.error;

import cloud.belvitro.saprfc.domain.error.RfcExecutionErrorResponse;

import com.sap.conn.jco.JCoException;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Class to transform RFC execution errors
 */
public class RfcExecutionErrorUtils {

    private static final String PARAM_SEPARATOR = ", ";
    private static final String KEY_SEPARATOR = ": ";

    private RfcExecutionErrorUtils() {
    }

    public static RfcExecutionErrorResponse buildErrorResponse(JCoException jCoException) {
        RfcExecutionErrorResponse errorResponse = new RfcExecutionErrorResponse();

        errorResponse.setKey(buildErrorKey(jCoException));
        if (errorResponse.getKey() == null) {
            errorResponse.setKey(jCoException.getKey());
        }

        // The cause's message is preferred when it is not blank; otherwise the exception's own
        // message is used.
        if (jCoException.getCause() != null && StringUtils.isNotBlank(jCoException.getCause().getMessage())) {
            errorResponse.setMessage(jCoException.getCause().getMessage());
        } else {
            errorResponse.setMessage(jCoException.getMessage());
        }
        // Details always carry the exception's full toString text.
        errorResponse.setDetails(jCoException.toString());
        return errorResponse;
    }

    private static String buildErrorKey(JCoException jCoException) {
        String errorKey = jCoException.getKey();
        // Blank parameters are dropped before joining. For example, key "K" with parameters "A", "
        // " and "B" becomes "K: A, B", and if every parameter is blank the key stays "K". A null
        // key with parameters gives "null: A".
        if (jCoException.getMessageParameters() != null && ArrayUtils.isNotEmpty(jCoException.getMessageParameters())) {
            String parameters = Arrays.stream(jCoException.getMessageParameters())
                    .filter(StringUtils::isNotBlank).collect(Collectors.joining(PARAM_SEPARATOR));

            if (StringUtils.isNotBlank(parameters)) {
                errorKey = String.join(KEY_SEPARATOR, errorKey, parameters);
            }
        }
        return errorKey;
    }

}
