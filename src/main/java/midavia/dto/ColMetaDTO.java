/*
 * Holds one column's metadata as mutable bean properties that are set one by one after
 * construction. Until a setter runs, each field keeps its Java default: name and typeLong are
 * null, typeShort and the three sizes are 0, and nullable is false.
 */
package midavia.dto;

import java.io.Serializable;

/**
 * A column's metadata as it travels between the database server and the driver
 * (ColumnMeta.toDto and the ColumnMeta(ColMetaDTO) constructor).
 */
public class ColMetaDTO implements Serializable {

    /**
     * Both ends of the transfer must share this value, or deserializing fails with
     * InvalidClassException, so change it only together with an incompatible change to the fields.
     */
    private static final long serialVersionUID = 1L;

    private String name;

    private String typeLong;

    /**
     * Held as a byte, so only values from -128 to 127 fit.
     */
    private byte typeShort;

    private short sizeDecimal;

    private short sizeStore;

    private short sizeFraction;

    private boolean nullable;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTypeLong() {
        return typeLong;
    }

    public void setTypeLong(String typeLong) {
        this.typeLong = typeLong;
    }

    public byte getTypeShort() {
        return typeShort;
    }

    public void setTypeShort(byte typeShort) {
        this.typeShort = typeShort;
    }

    public short getSizeDecimal() {
        return sizeDecimal;
    }

    public void setSizeDecimal(short sizeDecimal) {
        this.sizeDecimal = sizeDecimal;
    }

    public short getSizeStore() {
        return sizeStore;
    }

    public void setSizeStore(short sizeStore) {
        this.sizeStore = sizeStore;
    }

    public short getSizeFraction() {
        return sizeFraction;
    }

    public void setSizeFraction(short sizeFraction) {
        this.sizeFraction = sizeFraction;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }
}
