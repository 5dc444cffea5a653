/*
 * Describes one parameter of a remote-enabled function module in the JSON form the metadata
 * service returns. The service builds one instance per entry of each export, import, table and
 * changing parameter list. The fields and setters share upper-case JSON keys, so input and output
 * use the same names. Where the parameter is a structure or table, typeName names the record whose
 * fields appear as ExtendedStructureMetadata in the same response.
 */
package cloud.belvitro.saprfc.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ParameterMetadata {

    @JsonProperty("FUNCNAME")
    private String functionName;
    @JsonProperty("PARAMCLASS")
    private String parameterClass;
    @JsonProperty("PARAMETER")
    private String name;
    @JsonProperty("TABNAME")
    private String typeName;
    @JsonProperty("FIELDNAME")
    private String fieldName;
    /**
     * Holds the JCo ABAP type code read from the parameter list for this entry.
     */
    @JsonProperty("EXID")
    private char abapType;
    /**
     * Index within its own parameter list, so counting restarts at zero for each class; an import
     * and an export parameter can both have position 0.
     */
    @JsonProperty("POSITION")
    private int position;
    @JsonProperty("OFFSET")
    private int offset;
    /**
     * Despite the INTLENGTH key, the service stores the Unicode byte length reported by JCo here.
     */
    @JsonProperty("INTLENGTH")
    private int unicodeLength;
    @JsonProperty("DECIMALS")
    private int fractionalNumbersLength;
    @JsonProperty("DEFAULT")
    private String defaultValue;
    @JsonProperty("PARAMTEXT")
    private String description;
    /**
     * A string flag rather than a boolean: "X" when the parameter is optional and an empty string
     * otherwise.
     */
    @JsonProperty("OPTIONAL")
    private String optional;

    public String getFunctionName() {
        return functionName;
    }

    public String getParameterClass() {
        return parameterClass;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public char getAbapType() {
        return abapType;
    }

    public int getPosition() {
        return position;
    }

    public int getOffset() {
        return offset;
    }

    public int getUnicodeLength() {
        return unicodeLength;
    }

    public int getFractionalNumbersLength() {
        return fractionalNumbersLength;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getDescription() {
        return description;
    }

    public String getOptional() {
        return optional;
    }

    @JsonProperty("FUNCNAME")
    public void setFunctionName(final String functionName) {
        this.functionName = functionName;
    }

    @JsonProperty("PARAMCLASS")
    public void setParameterClass(final String parameterClass) {
        this.parameterClass = parameterClass;
    }

    @JsonProperty("PARAMETER")
    public void setName(final String name) {
        this.name = name;
    }

    @JsonProperty("TABNAME")
    public void setTypeName(final String typeName) {
        this.typeName = typeName;
    }

    @JsonProperty("FIELDNAME")
    public void setFieldName(final String fieldName) {
        this.fieldName = fieldName;
    }

    @JsonProperty("EXID")
    public void setAbapType(final char abapType) {
        this.abapType = abapType;
    }

    @JsonProperty("POSITION")
    public void setPosition(final int position) {
        this.position = position;
    }

    @JsonProperty("OFFSET")
    public void setOffset(final int offset) {
        this.offset = offset;
    }

    @JsonProperty("INTLENGTH")
    public void setUnicodeLength(final int unicodeLength) {
        this.unicodeLength = unicodeLength;
    }

    @JsonProperty("DECIMALS")
    public void setFractionalNumbersLength(final int fractionalNumbersLength) {
        this.fractionalNumbersLength = fractionalNumbersLength;
    }

    @JsonProperty("DEFAULT")
    public void setDefaultValue(final String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @JsonProperty("PARAMTEXT")
    public void setDescription(final String description) {
        this.description = description;
    }

    @JsonProperty("OPTIONAL")
    public void setOptional(final String optional) {
        this.optional = optional;
    }
}
