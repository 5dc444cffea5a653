/*
 * Gathers the whole metadata answer for one function module: its name, one entry per parameter and
 * a flat list of fields for every structure or table type those parameters reach.
 */
package cloud.belvitro.saprfc.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RfmMetadata {

    /**
     * Carries no JSON key annotation, unlike the two lists, so its JSON name comes from the
     * mapper's default naming of the getter.
     */
    private String rfmName;
    @JsonProperty("PARAMETERS")
    private List<ParameterMetadata> parameters;
    @JsonProperty("DATATYPESCONT")
    private List<ExtendedStructureMetadata> extendedMetadata;

    public String getRfmName() {
        return rfmName;
    }

    public List<ParameterMetadata> getParameters() {
        return parameters;
    }

    public List<ExtendedStructureMetadata> getExtendedMetadata() {
        return extendedMetadata;
    }

    public void setRfmName(final String rfmName) {
        this.rfmName = rfmName;
    }

    @JsonProperty("PARAMETERS")
    public void setParameters(final List<ParameterMetadata> parameters) {
        this.parameters = parameters;
    }

    @JsonProperty("DATATYPESCONT")
    public void setExtendedMetadata(final List<ExtendedStructureMetadata> extendedMetadata) {
        this.extendedMetadata = extendedMetadata;
    }
}
