/*
 * Holds the display properties of a form field that the exports read. FormField fills the
 * protected fields in its constructors and setters. The getters here hand them out under other
 * names, so getDescription returns the horizontal alignment and getTooltip returns the typeface.
 */
package app.db;

/**
 * The part of a form field that the exports read (RowExporter): its value, alignment, font and,
 * for a picture, its image. FormField is the whole field of the form designer.
 */
public class BaseForm {

    protected String value;
    protected String align;
    protected String vAlign;
    protected Integer fontSize;
    protected String typeface;
    /**
     * Typed as Object, so the caller of setExtra decides what a picture field keeps here, and
     * readers must cast it back.
     */
    protected Object extra;

    public String getValue() {
        return value;
    }

    /** The image of a picture field. */
    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    /** The horizontal alignment. */
    public String getDescription() {
        return align;
    }

    /** The vertical alignment. */
    public String getHintText() {
        return vAlign;
    }

    /** The font size. */
    public Integer getSize() {
        return fontSize;
    }

    /** The typeface, written as the font weight. */
    public String getTooltip() {
        return typeface;
    }
}
