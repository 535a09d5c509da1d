/*
 * Holds the data for one report node: a marker character, depth, span, the owning TableScrollView,
 * field definitions, row values and an untyped payload. Every field has a getter and a setter, and
 * nothing is checked or copied, so callers share the list and array they pass in.
 */
package app.db;

import java.util.ArrayList;

public class ReportNode
{
    /**
     * The markers are plain chars; setMarker accepts any char, not only these three.
     */
    public static final char KIND_HEADER = 'h';
    public static final char KIND_DETAIL = 'd';
    public static final char KIND_FOOTER = 'f';

    private char marker;
    private int span, depth;
    private Object payload;
    private TableScrollView kind;
    private ArrayList<FieldDefinition> children;
    private Object []values;

    public ReportNode(TableScrollView kind, char marker, int depth, int span, ArrayList<FieldDefinition> children, Object[] values, Object payload) {
        this.kind  = kind;
        this.marker= marker;
        this.depth = depth;
        this.span  = span;
        this.children = children;
        this.values= values;
        this.payload=payload;
    }
    public int getSpan() {
        return span;
    }
    public void setMarker(char marker) {
        this.marker = marker;
    }
    public void setSpan(int span) {
        this.span = span;
    }
    public void setKind(TableScrollView kind) {
        this.kind = kind;
    }
    public void setPayload(Object payload) {
        this.payload = payload;
    }
    public void setChildren(ArrayList<FieldDefinition> children) {
        this.children = children;
    }
    public void setValues(Object []values) {
        this.values = values;
    }
    public int getDepth() {
        return depth;
    }
    public void setDepth(int depth) {
        this.depth = depth;
    }
    public Object getPayload() {
        return payload;
    }
    public ArrayList<FieldDefinition> getChildren() {
        return children;
    }
    public TableScrollView getKind() {
        return kind;
    }
    public Object[] getValues() {
        return values;
    }
    public char getMarker() {
        return marker;
    }
}
