/*
 * Carries one call request: the function module name, its destination settings, named input
 * parameters, optional BAPI transaction handling, and flags for metadata and cache-invalidation
 * requests. JSON keys without a matching property are ignored when binding.
 */
package cloud.belvitro.saprfc.domain;

import cloud.belvitro.saprfc.model.bapi.BapiTransactionHandling;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SapRfcRequest {

    @NotBlank(message = "Remote function module name is required")
    private String rfmName;

    @NotNull(message = "Destination parameters are required")
    private RfcDestinationParameters destinationParameters;

    /**
     * Has the shape RfmParameterMapper.mapAllParameters takes. List values fill tables, map values
     * fill structures, other values set scalar fields, and null means no inputs.
     */
    private Map<String, Object> rfmParams;

    private BapiTransactionHandling bapiTransactionHandling;

    /**
     * Primitive booleans read as false when the JSON omits them, never null.
     */
    private boolean metadataRequest;

    private boolean cacheInvalidationRequest;

    // getters and setters

    public String getRfmName() {
        return rfmName;
    }

    public RfcDestinationParameters getDestinationParameters() {
        return destinationParameters;
    }

    public Map<String, Object> getRfmParams() {
        return rfmParams;
    }

    public BapiTransactionHandling getBapiTransactionHandling() {
        return bapiTransactionHandling;
    }

    public boolean isMetadataRequest() {
        return metadataRequest;
    }

    public boolean isCacheInvalidationRequest() {
        return cacheInvalidationRequest;
    }

    public void setRfmName(final String rfmName) {
        this.rfmName = rfmName;
    }

    public void setDestinationParameters(final RfcDestinationParameters destinationParameters) {
        this.destinationParameters = destinationParameters;
    }

    public void setRfmParams(final Map<String, Object> rfmParams) {
        this.rfmParams = rfmParams;
    }

    public void setBapiTransactionHandling(final BapiTransactionHandling bapiTransactionHandling) {
        this.bapiTransactionHandling = bapiTransactionHandling;
    }

    public void setMetadataRequest(final boolean metadataRequest) {
        this.metadataRequest = metadataRequest;
    }

    public void setCacheInvalidationRequest(final boolean cacheInvalidationRequest) {
        this.cacheInvalidationRequest = cacheInvalidationRequest;
    }
}
