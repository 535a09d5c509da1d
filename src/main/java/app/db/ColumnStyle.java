/*
 * Holds a column's display settings parsed from one style string. Each of the seven attributes is
 * extracted under its KEY_ constant, and all of them stay null when the string is blank. The
 * setters change single attributes without touching spec, and setSpec replaces spec without
 * re-parsing, so the fields and spec can diverge.
 */
package app.db;

import midavia.rfnutil.GeneralUtil;

public class ColumnStyle
{
    public static final String KEY_ORDER      = "colOrder";
    public static final String KEY_ALIGN      = "colAlign";
    public static final String KEY_VALIGN     = "colValign";
    public static final String KEY_FONT_SIZE  = "colFontSize";
    public static final String KEY_BG_COLOR   = "colBgColor";
    public static final String KEY_TEXT_COLOR = "colTextColor";
    public static final String KEY_TYPEFACE   = "colTypeface";
    /**
     * spec keeps the raw style text; the other fields hold the extracted values as strings, so a
     * font size, for example, stays text.
     */
    private String spec, order, align, valign, fontSize, bgColor, textColor, typeface;
    
    public ColumnStyle(String style) {
        this.spec = style;
        if (GeneralUtil.isBlank(style))
            return;
        this.order    = GeneralUtil.extractParam(style, KEY_ORDER);
        this.align    = GeneralUtil.extractParam(style, KEY_ALIGN);
        this.valign   = GeneralUtil.extractParam(style, KEY_VALIGN);
        this.fontSize = GeneralUtil.extractParam(style, KEY_FONT_SIZE);
        this.bgColor  = GeneralUtil.extractParam(style, KEY_BG_COLOR);
        this.textColor= GeneralUtil.extractParam(style, KEY_TEXT_COLOR);
        this.typeface = GeneralUtil.extractParam(style, KEY_TYPEFACE);
    }
    public void setSpec(String s) {
        spec = s;
    }
    /**
     * Looks for an "expression" parameter in the current spec, not in the parsed fields, so it
     * reflects a spec set through setSpec. A null spec or a blank value gives false.
     */
    public boolean hasExpression() {
        String s = spec;
        if (s == null)
            return false;
        s = GeneralUtil.extractParam(s, "expression");
        return GeneralUtil.isNotBlank(s);
    }
    public String getSpec() {
        return spec;
    }
    public void setAlign(String s) {
        align = s;
    }
    public String getAlign() {
        return align;
    }
    public void setBgColor(String s) {
        bgColor = s;
    }
    public String getBgColor() {
        return bgColor;
    }
    public void setFontSize(String s) {
        fontSize = s;
    }
    public String getFontSize() {
        return fontSize;
    }
    public void setOrder(String s) {
        order = s;
    }
    public String getOrder() {
        return order;
    }
    public void setTextColor(String s) {
        textColor = s;
    }
    public String getTextColor() {
        return textColor;
    }
    public void setTypeface(String s) {
        typeface = s;
    }
    public String getTypeface() {
        return typeface;
    }
    public void setValign(String s) {
        valign = s;
    }
    public String getValign() {
        return valign;
    }
}
