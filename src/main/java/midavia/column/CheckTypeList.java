/*
 * Holds a check-type string with an ordered list of untyped values, which can be appended one at a
 * time, replaced as a whole, and read by index or as the full list.
 */
package midavia.column;

import java.util.ArrayList;

import midavia.common.CommonUtils;

public class CheckTypeList {
    private String checkType;
    private ArrayList values;

    public CheckTypeList(String checkType) {
        this.checkType = checkType;
        this.values = new ArrayList();
    }

    /**
     * Any exception from the lookup yields null instead of propagating, so an index outside
     * 0..size-1, or a list set to null, returns null; get(3) on a two-element list gives null.
     */
    public Object getValue(int index) {
        try {
            return values.get(index);
        } catch (Exception e) {
            return null;
        }
    }

    public String getCheckType() {
        return checkType;
    }

    public void addValue(Object value) {
        values.add(value);
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public void setValues(ArrayList values) {
        this.values = values;
    }

    public ArrayList getValues() {
        return values;
    }

    /**
     * A null list, possible after setValues(null), counts as zero, and the size is narrowed to
     * short.
     */
    public short getSize() {
        return (short) (values == null ? 0 : values.size());
    }

    @Override
    public String toString() {
        String res = "checkType:" + checkType + CommonUtils.LINE_SEPARATOR;
        res += "list:" + values;
        return res;
    }
}
