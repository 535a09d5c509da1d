/*
 * Holds the description of one table column: name, type, length, nullability, precision, scale,
 * current and default value, alias, comment and an attached View, all nullable and set through
 * plain setters. getSqlType builds a type clause from data type, length and the not-null flag,
 * getDefinition puts the name in front of it, and toString adds the value as padded text.
 * Precision, scale, alias, default value and comment are stored and returned but do not appear in
 * any generated text.
 */
package app.db;

import android.view.View;

import midavia.rfnutil.GeneralUtil;

public class FieldDefinition {

    private String name = null;
    private String label = null;
    private String dataType = null;
    private Integer length = null;
    private Boolean notNull = null;
    private Integer precision = null;
    private Integer scale = null;
    private Object value = null;

    private Object defaultValue = null;

    private String alias = null;
    private String comment = null;
    /**
     * View bound to this field; it is only stored and returned here and plays no part in the SQL
     * text.
     */
    private View view = null;

    public String getAlias() {
        return alias;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setNotNull(Boolean notNull) {
        this.notNull = notNull;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getComment() {
        return comment;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getLabel() {
        return label;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Object getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Integer getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public Boolean getNotNull() {
        return notNull;
    }

    public String getDataType() {
        return dataType;
    }

    public String getDefinition() {

        // String concatenation prints a null name as "null"; with name "AGE", type "INTEGER" and
        // notNull true the result is "AGE INTEGER NOT NULL".
        return getName() + " " + getSqlType();
    }

    public Integer getPrecision() {
        return precision;
    }

    public Integer getScale() {
        return scale;
    }

    @Override
    public String toString() {

        // The local variable shadows the comment field, so the stored comment is left unchanged
        // and never shown.
        String comment = getDefinition();

        comment += ", value:" + GeneralUtil.padRightTail(GeneralUtil.asText(getValue()), 30);

        return comment;
    }

    public String getSqlType() {

        StringBuilder sb = new StringBuilder();

        sb.append(getDataType());

        Integer length = getLength();

        // Only a length above zero adds the size: length 40 with type "VARCHAR" gives
        // "VARCHAR(40)", while 0 or a negative length leaves "VARCHAR".
        if (GeneralUtil.toIntOrZero(length) > 0) {

            sb.append("(" + length + ")");
        }

        // isNotNull rather than the Boolean field, so an unset flag adds no constraint.
        if (isNotNull()) {
            sb.append(" NOT NULL");
        }

        return sb.toString();
    }

    public View getView() {
        return view;
    }

    public boolean isNotNull() {

        // The null check comes first because unboxing a null Boolean would throw; an unset flag
        // therefore counts as false.
        return (notNull != null && notNull);
    }

}
