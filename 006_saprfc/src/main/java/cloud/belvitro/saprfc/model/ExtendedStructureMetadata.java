/*
 * Holds the description of one field of an SAP structure or table type, as filled in by the
 * metadata service and written out as JSON. Each field and its setter carry the same upper-case
 * key, so Jackson reads and writes the same names, while the getters carry no key and rely on the
 * field annotations. One instance stands for one field, and all fields of one record share the
 * same parameterName.
 */
package cloud.belvitro.saprfc.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ExtendedStructureMetadata {

    /**
     * Holds the name of the record this field belongs to, not the name of an RFM parameter; the
     * service sets it to the record's name.
     */
    @JsonProperty("TYPENAME")
    private String parameterName;
    @JsonProperty("FIELDNAME")
    private String name;
    @JsonProperty("FIELDTYPE")
    private String type;
    @JsonProperty("DATATYPE")
    private String dataType;
    /**
     * Length of the whole record rather than of this field, so every field of one record carries
     * the same value; the UC variant below holds the Unicode record length.
     */
    @JsonProperty("TABLENGTH")
    private int tableLength;
    @JsonProperty("TABLENGTH_UC")
    private int unicodeTableLength;
    @JsonProperty("DESCRIPTION")
    private String description;
    @JsonProperty("DECIMALS")
    private int fractionalNumbersLength;
    @JsonProperty("INTTYPE")
    private char abapType;
    /**
     * Byte offset of the field inside the record; the _UC pairs give the matching offsets and
     * lengths for the Unicode layout.
     */
    @JsonProperty("OFFSET")
    private int offset;
    @JsonProperty("OFFSET_UC")
    private int unicodeOffset;
    @JsonProperty("INTLEN")
    private int length;
    @JsonProperty("INTLEN_UC")
    private int unicodeLength;

    public String getParameterName() {
        return parameterName;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDataType() {
        return dataType;
    }

    public int getTableLength() {
        return tableLength;
    }

    public int getUnicodeTableLength() {
        return unicodeTableLength;
    }

    public String getDescription() {
        return description;
    }

    public int getFractionalNumbersLength() {
        return fractionalNumbersLength;
    }

    public char getAbapType() {
        return abapType;
    }

    public int getOffset() {
        return offset;
    }

    public int getUnicodeOffset() {
        return unicodeOffset;
    }

    public int getLength() {
        return length;
    }

    public int getUnicodeLength() {
        return unicodeLength;
    }

    @JsonProperty("TYPENAME")
    public void setParameterName(final String parameterName) {
        this.parameterName = parameterName;
    }

    @JsonProperty("FIELDNAME")
    public void setName(final String name) {
        this.name = name;
    }

    @JsonProperty("FIELDTYPE")
    public void setType(final String type) {
        this.type = type;
    }

    @JsonProperty("DATATYPE")
    public void setDataType(final String dataType) {
        this.dataType = dataType;
    }

    @JsonProperty("TABLENGTH")
    public void setTableLength(final int tableLength) {
        this.tableLength = tableLength;
    }

    @JsonProperty("TABLENGTH_UC")
    public void setUnicodeTableLength(final int unicodeTableLength) {
        this.unicodeTableLength = unicodeTableLength;
    }

    @JsonProperty("DESCRIPTION")
    public void setDescription(final String description) {
        this.description = description;
    }

    @JsonProperty("DECIMALS")
    public void setFractionalNumbersLength(final int fractionalNumbersLength) {
        this.fractionalNumbersLength = fractionalNumbersLength;
    }

    @JsonProperty("INTTYPE")
    public void setAbapType(final char abapType) {
        this.abapType = abapType;
    }

    @JsonProperty("OFFSET")
    public void setOffset(final int offset) {
        this.offset = offset;
    }

    @JsonProperty("OFFSET_UC")
    public void setUnicodeOffset(final int unicodeOffset) {
        this.unicodeOffset = unicodeOffset;
    }

    @JsonProperty("INTLEN")
    public void setLength(final int length) {
        this.length = length;
    }

    @JsonProperty("INTLEN_UC")
    public void setUnicodeLength(final int unicodeLength) {
        this.unicodeLength = unicodeLength;
    }
}
