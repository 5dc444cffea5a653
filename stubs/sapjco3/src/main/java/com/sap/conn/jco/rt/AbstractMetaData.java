/*
 * Stand-in for SAP JCo's com.sap.conn.jco.rt.AbstractMetaData: the field definitions of a record
 * or parameter list, with the lengths and offsets computed from them. Written from the callers
 * in 006_saprfc, not from the vendor's code.
 */
package com.sap.conn.jco.rt;

import com.sap.conn.jco.JCoRecordMetaData;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.function.Function;

/**
 * Holds the field definitions of a record or parameter list, computes each field's byte lengths
 * and offsets in a non-Unicode and a Unicode layout, builds fresh values for a record, and
 * converts input values to what each field stores. It knows only seven field types (character,
 * numeric text, integer, float, packed decimal, structure and table), while the real JCo also has
 * date, time, byte, string and other types; a field of any other type cannot be defined in this
 * stub.
 */
public abstract class AbstractMetaData {

    /**
     * Field types: the ABAP type letter, bytes per length unit (non-Unicode, Unicode) and the
     * alignment in a Unicode layout. A table field holds a reference of 8 bytes.
     */
    public enum Type {
        CHAR('C', 1, 2, 2), NUM('N', 1, 2, 2), INT('I', 4, 4, 4), FLOAT('F', 8, 8, 8),
        BCD('P', 1, 1, 1), STRUCTURE('u', 0, 0, 0), TABLE('h', 8, 8, 8);

        final char abapType;
        final int bytes;
        final int unicodeBytes;
        final int align;

        Type(char abapType, int bytes, int unicodeBytes, int align) {
            this.abapType = abapType;
            this.bytes = bytes;
            this.unicodeBytes = unicodeBytes;
            this.align = align;
        }

        /** The value a field holds before anything is set. */
        Object initial(int length, int decimals) {
            switch (this) {
                case NUM: return "0".repeat(length);
                case INT: return 0;
                case FLOAT: return 0.0;
                case BCD: return BigDecimal.ZERO.setScale(decimals);
                default: return "";
            }
        }

        /** Converts an input value the way the field stores it; fails on what it cannot hold. */
        Object convert(Object value, int length, int decimals) {
            String text = value == null ? "" : value.toString();
            switch (this) {
                case CHAR:
                    return text.length() > length ? text.substring(0, length) : text;
                case NUM:
                    text = text.trim();
                    if (!text.matches("\\d*") || text.length() > length) {
                        throw new IllegalArgumentException("not a number of at most " + length + " digits");
                    }
                    return "0".repeat(length - text.length()) + text;
                case INT:
                    return text.isBlank() ? 0 : new BigDecimal(text.trim()).intValueExact();
                case FLOAT:
                    return text.isBlank() ? 0.0 : Double.parseDouble(text.trim());
                case BCD:
                    BigDecimal number = text.isBlank() ? BigDecimal.ZERO
                        : new BigDecimal(text.trim()).setScale(decimals, RoundingMode.HALF_UP);
                    if (number.precision() > 2 * length - 1) {
                        throw new IllegalArgumentException("more than " + (2 * length - 1) + " digits");
                    }
                    return number;
                default:
                    throw new IllegalArgumentException("a " + this + " field takes no single value");
            }
        }
    }

    /** One field or parameter as a function module or structure type defines it. */
    public static final class Field {
        final String name;
        final Type type;
        final int length;
        final int decimals;
        final String typeName;
        final String description;
        final boolean optional;
        final String defaultValue;

        private Field(String name, Type type, int length, int decimals, String typeName, String description,
                      boolean optional, String defaultValue) {
            this.name = name;
            this.type = type;
            this.length = length;
            this.decimals = decimals;
            this.typeName = typeName;
            this.description = description;
            this.optional = optional;
            this.defaultValue = defaultValue;
        }

        /** A scalar field; length in characters for CHAR and NUM, in bytes for BCD. */
        public static Field scalar(String name, Type type, int length, int decimals, String description) {
            return new Field(name, type, length, decimals, null, description, false, null);
        }

        /** A STRUCTURE or TABLE field of the named structure type. */
        public static Field record(String name, Type type, String typeName, String description) {
            return new Field(name, type, 0, 0, typeName, description, false, null);
        }

        public Field optional(String defaultValue) {
            return new Field(name, type, length, decimals, typeName, description, true, defaultValue);
        }

        public String getName() {
            return name;
        }
    }

    private final String name;
    private final List<Field> fields;
    private final JCoRecordMetaData[] records;
    private final int[] byteLengths;
    private final int[] unicodeByteLengths;
    private final int[] byteOffsets;
    private final int[] unicodeByteOffsets;
    private final int recordLength;
    private final int unicodeRecordLength;
    final int align;

    /**
     * Lays the fields out one after the other, each aligned to its type (Unicode layout) or to 1
     * for character types (non-Unicode layout); structure types come from the resolver.
     */
    protected AbstractMetaData(String name, List<Field> fields, Function<String, JCoRecordMetaData> resolver) {
        this.name = name;
        this.fields = List.copyOf(fields);
        int count = fields.size();
        records = new JCoRecordMetaData[count];
        byteLengths = new int[count];
        unicodeByteLengths = new int[count];
        byteOffsets = new int[count];
        unicodeByteOffsets = new int[count];
        int offset = 0;
        int unicodeOffset = 0;
        int maxAlign = 1;
        for (int i = 0; i < count; i++) {
            Field field = fields.get(i);
            int fieldAlign = field.type.align;
            if (field.typeName != null) {
                records[i] = resolver.apply(field.typeName);
            }
            if (field.type == Type.STRUCTURE) {
                byteLengths[i] = records[i].getRecordLength();
                unicodeByteLengths[i] = records[i].getUnicodeRecordLength();
                fieldAlign = ((AbstractMetaData) records[i]).align;
            } else {
                int units = field.type.bytes == 1 ? field.length : 1;
                byteLengths[i] = units * field.type.bytes;
                unicodeByteLengths[i] = units * field.type.unicodeBytes;
            }
            int plainAlign = field.type == Type.CHAR || field.type == Type.NUM ? 1 : fieldAlign;
            byteOffsets[i] = offset = roundUp(offset, plainAlign);
            unicodeByteOffsets[i] = unicodeOffset = roundUp(unicodeOffset, fieldAlign);
            offset += byteLengths[i];
            unicodeOffset += unicodeByteLengths[i];
            maxAlign = Math.max(maxAlign, fieldAlign);
        }
        align = maxAlign;
        recordLength = roundUp(offset, maxAlign);
        unicodeRecordLength = roundUp(unicodeOffset, maxAlign);
    }

    private static int roundUp(int value, int align) {
        return (value + align - 1) / align * align;
    }

    public static char getJCOTypeChar(int type) {
        return Type.values()[type].abapType;
    }

    public String getName() {
        return name;
    }

    public int getFieldCount() {
        return fields.size();
    }

    public String getName(int index) {
        return fields.get(index).name;
    }

    public boolean hasField(String fieldName) {
        return indexOf(fieldName) >= 0;
    }

    public int getType(int index) {
        // Gives the field type's position in this stub's Type enum (CHAR 0, NUM 1, INT 2 and so
        // on), unlike JCo, whose JCoMetaData type constants number types differently (NUM is 6
        // there). getJCOTypeChar reads the same position, so it only makes sense for numbers this
        // method returns.
        return fields.get(index).type.ordinal();
    }

    public String getTypeAsString(int index) {
        return fields.get(index).type.name();
    }

    public String getRecordTypeName(int index) {
        return fields.get(index).typeName;
    }

    public String getDescription(int index) {
        return fields.get(index).description;
    }

    public int getDecimals(int index) {
        return fields.get(index).decimals;
    }

    /** Characters for CHAR and NUM, bytes otherwise. */
    public int getLength(int index) {
        Field field = fields.get(index);
        return field.type == Type.CHAR || field.type == Type.NUM ? field.length : byteLengths[index];
    }

    public int getByteOffset(int index) {
        return byteOffsets[index];
    }

    public int getUnicodeByteOffset(int index) {
        return unicodeByteOffsets[index];
    }

    public int getUnicodeByteLength(int index) {
        return unicodeByteLengths[index];
    }

    public boolean isStructure(int index) {
        return fields.get(index).type == Type.STRUCTURE;
    }

    public boolean isTable(int index) {
        return fields.get(index).type == Type.TABLE;
    }

    protected int getRecordLength() {
        return recordLength;
    }

    protected int getUnicodeRecordLength() {
        return unicodeRecordLength;
    }

    protected boolean isOptional(int index) {
        return fields.get(index).optional;
    }

    protected String getDefault(int index) {
        return fields.get(index).defaultValue;
    }

    /** Index of the named field, or -1. */
    public int indexOf(String fieldName) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).name.equals(fieldName)) {
                return i;
            }
        }
        return -1;
    }

    /** Fresh values of every field: initial scalars, empty structures and tables. */
    public Object[] newValues() {
        Object[] values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            Field field = fields.get(i);
            if (field.type == Type.STRUCTURE) {
                values[i] = new JCoStructure(records[i]);
            } else if (field.type == Type.TABLE) {
                values[i] = new JCoTable(records[i]);
            } else {
                values[i] = field.type.initial(field.length, field.decimals);
            }
        }
        return values;
    }

    /** The value the field at index stores for the input; the message names the field on failure. */
    public Object convert(int index, Object value) {
        Field field = fields.get(index);
        try {
            return field.type.convert(value, field.length, field.decimals);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(String.format("Cannot set '%s' on %s field %s of %s: %s",
                value, field.type, field.name, name, e.getMessage()), e);
        }
    }
}
