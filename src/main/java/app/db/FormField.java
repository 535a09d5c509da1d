/*
 * Carries one placed field of the form designer: its position and width, view type, value,
 * alignment, font and four event step lists. FormActivity builds instances through the
 * constructors, the property editor changes them through the setters, and layout and export code
 * reads them back. Several getter and setter pairs read or write the same field under different
 * names, so a change made through one is seen through all. Event lists are held as parsed
 * FormAction trees and turned back into text only on request, by the *Xml and list*Text getters.
 */
package app.db;

import java.util.ArrayList;

import android.content.Context;

/**
 * One field of a form: its place in mm, its view type (a null type marks a gap) and the
 * properties the form designer (FormActivity) and the property editor (FormViewTypeActivity)
 * read and set, some under two names. The event steps are kept as FormAction lists and written
 * back as their blocks (FormAction.describeAll).
 */
public class FormField extends BaseForm {

    private String tableName;
    private String formName;
    private ArrayList<FieldDefinition> fieldList;
    private String viewType;
    private String id;
    private Double posX;
    private Double prevPosX;
    private Double width;
    /**
     * Built from the constructor's valueOptions text. A null text leaves it null rather than an
     * empty TableDef.
     */
    private TableDef valueOptions;
    private String initExpression;
    private String visible;
    private String action;
    /**
     * No constructor sets it, so it stays null until setContext is called.
     */
    private Context context;
    /**
     * The four event lists may be null, which describeAll turns into null text. The gap
     * constructor and the short constructor leave them null, and onClick is only ever set through
     * its setters.
     */
    private ArrayList<FormAction> onSet;
    private ArrayList<FormAction> onChange;
    private ArrayList<FormAction> onLinkResultOkay;
    private ArrayList<FormAction> onClick;

    /** A gap between fields: a place and a width, no view type. */
    public FormField(Double posX, Double width) {
        // Every other field stays null, viewType included, and that null type is what marks the
        // instance as a gap.
        this.posX = posX;
        this.width = width;
    }

    /**
     * FormActivity passes the database name as tableName and the table name as formName, and
     * FormViewTypeActivity hands them back in the same slots.
     */
    public FormField(String tableName, String formName, ArrayList<FieldDefinition> fieldList, String viewType,
            String id, String value, String align, Integer fontSize, Double posX, Double width,
            String valueOptions, String initExpression) {
        // Delegates with no event lists, so onSet, onChange and onLinkResultOkay all start as
        // null.
        this(tableName, formName, fieldList, viewType, id, value, align, fontSize, posX, width,
                valueOptions, initExpression, null, null, null);
    }

    public FormField(String tableName, String formName, ArrayList<FieldDefinition> fieldList, String viewType,
            String id, String value, String align, Integer fontSize, Double posX, Double width,
            String valueOptions, String initExpression, ArrayList<FormAction> onSet,
            ArrayList<FormAction> onChange, ArrayList<FormAction> onLinkResultOkay) {
        this.tableName = tableName;
        this.formName = formName;
        this.fieldList = fieldList;
        this.viewType = viewType;
        this.id = id;
        // value, align and fontSize are BaseForm's protected fields, so the exports see what is
        // set here. vAlign and typeface are taken by no constructor and stay null until their
        // setters run.
        this.value = value;
        this.align = align;
        this.fontSize = fontSize;
        this.posX = posX;
        this.width = width;
        // The options text is parsed into a TableDef once, here, and getValueOptions returns that
        // same instance on every call.
        this.valueOptions = valueOptions == null ? null : new TableDef(valueOptions);
        this.initExpression = initExpression;
        this.onSet = onSet;
        this.onChange = onChange;
        this.onLinkResultOkay = onLinkResultOkay;
    }

    public String getTableName() {
        return tableName;
    }

    public String getFormName() {
        return formName;
    }

    public ArrayList<FieldDefinition> getFieldList() {
        return fieldList;
    }

    public String getViewType() {
        return viewType;
    }

    /**
     * getType and getViewType read the same viewType; setType is the only way to change it after
     * construction.
     */
    public String getType() {
        return viewType;
    }

    public void setType(String viewType) {
        this.viewType = viewType;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the field's value, the same text that BaseForm.getValue gives.
     */
    public String getName() {
        return value;
    }

    public String getAlign() {
        return align;
    }

    /**
     * getAlign and getHorzAlign read the same field, and setHorzAlign writes it.
     */
    public String getHorzAlign() {
        return align;
    }

    public void setHorzAlign(String align) {
        this.align = align;
    }

    public String getVAlign() {
        return vAlign;
    }

    /**
     * getVAlign and getVertAlign read the same field, and setVAlign and setVertAlign both write
     * it.
     */
    public String getVertAlign() {
        return vAlign;
    }

    public void setVAlign(String vAlign) {
        this.vAlign = vAlign;
    }

    public void setVertAlign(String vAlign) {
        this.vAlign = vAlign;
    }

    public Integer getFontSize() {
        return fontSize;
    }

    /**
     * Writes the font size that getFontSize and BaseForm.getSize both return.
     */
    public void setSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * This class has no getter for the typeface; it is read through BaseForm.getTooltip.
     */
    public void setTypeface(String typeface) {
        this.typeface = typeface;
    }

    public Double getPosX() {
        return posX;
    }

    /**
     * LocationX and PosX are the same x position in mm, so the two setters are interchangeable.
     */
    public Double getLocationX() {
        return posX;
    }

    public void setPosX(Double posX) {
        this.posX = posX;
    }

    public void setLocationX(Double posX) {
        this.posX = posX;
    }

    public Double getPrevPosX() {
        return prevPosX;
    }

    public void setPrevPosX(Double prevPosX) {
        this.prevPosX = prevPosX;
    }

    public Double getWidth() {
        return width;
    }

    public void setWidth(Double width) {
        this.width = width;
    }

    /** What the designer does with the field: Add, Update, Delete or Drag. */
    public String getAction() {
        return action;
    }

    /**
     * Returns the same value as getAction.
     */
    public String getEditAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /** The FormActivity that shows the field. */
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getInitExpression() {
        return initExpression;
    }

    public TableDef getValueOptions() {
        return valueOptions;
    }

    /**
     * The *Xml getters and the list*Text getters return identical text for the same event, and
     * each call rebuilds that text from the lists.
     */
    public String getOnSetXml() {
        return FormAction.describeAll(onSet);
    }

    public String getOnChangeXml() {
        return FormAction.describeAll(onChange);
    }

    public String getOnLinkResultOkayXml() {
        return FormAction.describeAll(onLinkResultOkay);
    }

    public String getOnClickXml() {
        return FormAction.describeAll(onClick);
    }

    public String listOnSetText() {
        return FormAction.describeAll(onSet);
    }

    public String listOnChangeText() {
        return FormAction.describeAll(onChange);
    }

    public String listOnLinkText() {
        return FormAction.describeAll(onLinkResultOkay);
    }

    public String listOnClickText() {
        return FormAction.describeAll(onClick);
    }

    /**
     * The setters keep the list passed in rather than a copy, so later changes to that list show
     * up here.
     */
    public void setListOnSet(ArrayList<FormAction> onSet) {
        this.onSet = onSet;
    }

    public void setListOnChange(ArrayList<FormAction> onChange) {
        this.onChange = onChange;
    }

    public void setListOnLinkResultOkay(ArrayList<FormAction> onLinkResultOkay) {
        this.onLinkResultOkay = onLinkResultOkay;
    }

    /**
     * setOnClick and setListOnClick both replace the same onClick list.
     */
    public void setOnClick(ArrayList<FormAction> onClick) {
        this.onClick = onClick;
    }

    public void setListOnClick(ArrayList<FormAction> onClick) {
        this.onClick = onClick;
    }
}
