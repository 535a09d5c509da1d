/*
 * Edits the properties of one form object held as the active form by RecordNoteUtil, and hands the
 * edited object back through that same slot. onCreate reads the active FormField, and
 * buildFormLayout turns each property into a TableRow with a right-aligned caption and an
 * EditText. refreshVisibility then hides the rows that the chosen object type does not use. Most
 * editors are not typed into: taps go through shared listeners to ListPickerDialog pickers, to
 * help-example lists, and to a step editor that parses event text into FormAction lists and writes
 * the edited list back as text. The records and activeEditText fields must be set just before each
 * dialog opens, because every dialog callback reads them at the moment of the tap. On OK,
 * validateInput checks and tidies the editors, and saveForm stores a newly built FormField, or
 * null for a Delete action, before closing.
 */
package midavia.recordformnote;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.db.FieldDefinition;
import app.db.FormAction;
import app.db.FormField;
import app.db.ListPickerDialog;
import app.db.RecordNoteUtil;
import app.db.TableDef;
import app.format.ExpressionEvaluator;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.InputDialogs;

import java.util.ArrayList;

/**
 * Holds one EditText per property, and its methods tell the editors apart by reference (clicked ==
 * this.optionsField). Each editor must therefore be created once per layout and kept in its member
 * field.
 */
public class FormViewTypeActivity extends BaseActivity {

    /**
     * Text sizes in sp for row captions, single-line values and multi-line editors. valueFontSize
     * is also the font size stored on a form object that has none.
     */
    private final short labelFontSize = 17;
    private final short valueFontSize = 18;
    private final short smallFontSize = 16;
    /**
     * Padding in pixels that createLabel applies to every row caption.
     */
    private final short paddingLeft = 5;
    private final short paddingRight = 3;
    private final short paddingTop = 2;
    private final short paddingBottom = 1;
    /**
     * Colours shared by every row: accentColor for value text, labelColor for captions, and
     * rowBackgroundColor behind each TableRow.
     */
    private final int accentColor = Color.BLUE;
    private final int labelColor = 0xff000055;
    private final int rowBackgroundColor = 0xffffffa9;
    /**
     * Default object names. They are used when an object has no name yet, or when the type is
     * switched to a calculated field, link, button or table list. validateInput then copies the
     * name into a blank id.
     */
    private final String defaultFieldName = "F1";
    private final String defaultLinkName = "Link1";
    private final String defaultButtonName = "Btn1";
    private final String defaultTableListName = "TbList1";
    /**
     * Event keys. showHelpForField prefixes them with Help.For. to find the help text and uses
     * them as the dialog title, so On.Set reads the Help.For.On.Set entry.
     */
    private final String onSetEventName = "On.Set";
    private final String onChangeEventName = "On.Change";
    private final String onClickEventName = "On.Click";
    private final String onLinkResultEventName = "On.Link.Result.Okay";
    /**
     * Appended to every caption that opens a help list when tapped.
     */
    private final String helpSuffix = "[?]";
    /**
     * Used as the width in millimetres given to a form object that has none.
     */
    private final short defaultLineHeight = 20;
    /**
     * Root table that buildFormLayout clears and refills; each row holds one caption and one
     * editor.
     */
    private TableLayout mainTable;

    /**
     * Object being edited, taken from RecordNoteUtil in onCreate. buildFormRecord still reads it
     * for the one value that no row edits.
     */
    private FormField currentForm = null;
    /**
     * Table name, form name and column list of the object. They pass unchanged into the FormField
     * built on save, and fieldList also feeds the type and column pickers.
     */
    private String tableName2 = null;
    private String formName2 = null;
    private ArrayList<FieldDefinition> fieldList = null;
    /**
     * Edit action such as Add or Delete. It labels the OK button, lets validateInput skip all
     * checks on Delete, and enables the Add-only defaults in applyTypeSelection.
     */
    private String currentAction;
    /**
     * One editor per property. Each stays null until buildFormLayout runs, which is why the
     * getters check for null before reading.
     */
    private EditText objectIdField = null;
    private EditText objectTypeField = null;
    private EditText objectNameField = null;
    private EditText visibleField = null;
    private EditText horzAlignField = null;
    private EditText vertAlignField = null;
    private EditText fontSizeField = null;
    private EditText locationXField = null;
    private EditText widthField = null;
    private EditText optionsField = null;
    private EditText initExpressionField = null;
    private EditText onSetField = null;
    private EditText onChangeField = null;
    private EditText onLinkResultOkayField = null;
    private EditText onClickField = null;
    // Sizes derived from the screen width, computed once
    private Integer cachedTextWidth = null;
    private Integer cachedEditHeight = null;
    // Cached option lists for horzAlignField and vertAlignField
    private ArrayList<Object> horzAlignOptions = null;
    private ArrayList<Object> vertAlignOptions = null;
    /**
     * Listeners are made on first use and then shared by every editor they serve. Each handler
     * works out which editor was tapped instead of keeping state of its own.
     */
    private View.OnClickListener fieldClickListener = null;
    private DialogInterface.OnClickListener pickerListener = null;
    private View.OnClickListener editorClickListener = null;

    /**
     * Every later step needs the active form object. If none is active, the method stops right
     * after super.onCreate and no layout is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentForm = RecordNoteUtil.getActiveForm();
        if (currentForm == null) return;

        tableName2 = currentForm.getTableName();
        formName2 = currentForm.getFormName();
        fieldList = currentForm.getFieldList();
        // The layout must be set before findViewById can locate the title, the buttons and the
        // table below.
        setContentView(R.layout.viewtype);
        currentAction = currentForm.getEditAction();
        final String btnCaption = GeneralUtil.localizedOrKey(currentAction);
        // The title is the localized property caption followed by the action caption in
        // parentheses, the same caption the OK button shows.
        final String title = getObjectPropertyLabel() + "(" + btnCaption + ")";
        final TextView titleField = (TextView) findViewById(R.id.tvTitle);
        titleField.setText(title);

        mainTable = (TableLayout) findViewById(R.id.tableLayoutMain);
        // OK runs the checks and the save; Cancel drops every edit.
        final Button okButton = (Button) findViewById(R.id.btnOk);
        okButton.setText(btnCaption);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveForm();
            }
        });
        final Button cancelButton = (Button) findViewById(R.id.btnCancel);
        cancelButton.setText(RecordNoteUtil.getCancelLabel());
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelForm();
            }
        });
        // Builds the rows last, once mainTable is found. Defaults it fills in for type, alignment,
        // size, location and width are also written back into currentForm.
        buildFormLayout(mainTable, fieldList, currentForm);
    }

    /**
     * Returns 0 for a Delete action, which skips every check. Returns -1 after showing a message
     * and focusing the editor in question, and 1 when the values may be saved. Any exception, such
     * as NumberFormatException from non-numeric font size text, is shown as a message and also
     * yields -1. On success it also clears the text of editors that the chosen type ignores.
     */
    private byte validateInput(String action) {
        if (GeneralUtil.equalsNullSafe(action, "Delete")) return 0;
        try {
            String fieldType = getObjectType();
            String objectName = this.getObjectName();
            // A blank name is rejected first. The message uses the name row caption that fits the
            // current type.
            if (GeneralUtil.isBlank(objectName)) {
                InputDialogs.showDefaultMessage(this, GeneralUtil.formatLocalized(
                        "X.field.must.be.entered", this.getObjectLabel(fieldType)));
                if (this.objectNameField != null) this.objectNameField.requestFocus();
                return -1;
            }
            boolean labelType = RecordNoteUtil.isLabelType(fieldType);
            // Every object except a label needs an id, so a blank id takes the name: a textbox
            // named Price gets the id Price as well.
            if (GeneralUtil.isBlank(this.getObjectId()) && !labelType)
                this.objectIdField.setText(objectName);
            boolean popupType = RecordNoteUtil.isPopupType(fieldType);
            boolean calcFieldType = RecordNoteUtil.isCalcFieldType(fieldType);
            boolean checkboxType = RecordNoteUtil.isCheckboxType(fieldType);
            boolean linkType = RecordNoteUtil.isLinkType(fieldType);
            boolean tableListType = RecordNoteUtil.isTableListType(fieldType);
            String options = this.getOptionsText();
            int optLength = GeneralUtil.lengthOf(options);
            // Popups, calculated fields, links and table lists need options text longer than one
            // character. A checkbox needs at least two characters with a comma or semicolon, so
            // "Y,N" passes and "Yes" fails. The ternary keeps the table list test in the branch
            // for non-checkbox types.
            if ((popupType && optLength <= 1)
                    || (calcFieldType && optLength <= 1)
                    || (linkType && optLength <= 1)
                    || (checkboxType ? (optLength < 2 || (options.indexOf(',') < 0
                    && options.indexOf(';') < 0))
                    : (tableListType && optLength <= 1))
            ) {
                InputDialogs.showDefaultMessage(this, GeneralUtil.formatLocalized(
                        "X.field.must.be.entered", getHelpTitle(fieldType)));
                if (this.optionsField != null) this.optionsField.requestFocus();
                this.showOptionsHelp();
                return -1;
            }
            // The font size must lie between 3 and 120 inclusive.
            int size = GeneralUtil.toIntOrZero(this.getFontSize());
            if (size < 3 || size > 120) {
                InputDialogs.showDefaultMessage(this, GeneralUtil.formatLocalized(
                        "X.data.is.invalid", this.getFontSizeLabel()));
                if (this.fontSizeField != null) this.fontSizeField.requestFocus();
                return -1;
            }
            // Location is entered in millimetres but checked in pixels. Up to 400 px is always
            // accepted. Above that, the limit is the larger screen side minus one default row
            // height and 10 px: with a 1920 px side and 60 px rows the limit is 1920 - 60 - 10 =
            // 1850 px.
            int locationXPx = RecordNoteUtil.mmToPx(this, GeneralUtil.toDoubleOrZero(this.getLocationX()));
            int maxLocationXPx = 400;
            if (locationXPx > 400) {
                int rowHeightPx = RecordNoteUtil.getDefaultRowHeightPx(this);
                maxLocationXPx = Math.max(RecordNoteUtil.getScreenWidthPx(this)
                        , RecordNoteUtil.getScreenHeight(this)) - rowHeightPx - 10;
            }
            if (locationXPx < 0 || locationXPx > maxLocationXPx) {
                InputDialogs.showDefaultMessage(this, GeneralUtil.formatLocalized(
                        "X.data.is.invalid", this.getLocationXLabel()));
                if (this.locationXField != null) this.locationXField.requestFocus();
                return -1;
            }
            // Width is also entered in millimetres and must convert to between 3 and 5000 px.
            int widthPx = RecordNoteUtil.mmToPx(this, GeneralUtil.toDoubleOrZero(this.getWidth()));
            if (widthPx < 3 || widthPx > 5000) {
                InputDialogs.showDefaultMessage(this, GeneralUtil.formatLocalized(
                        "X.data.is.invalid", this.getWidthLabel()));
                if (this.widthField != null) this.widthField.requestFocus();
                return -1;
            }
            // Only popups, checkboxes, links, calculated fields and table lists keep options text.
            // For any other type it is cleared so that old options are not saved.
            if (!popupType && !checkboxType && !linkType && !calcFieldType && !tableListType && this.optionsField != null) {
                this.optionsField.setText(null);
            }
            // Labels, calculated fields and links take no init expression and no event steps, so
            // that text is dropped. A link still keeps its On.Link.Result.Okay steps.
            if (labelType || calcFieldType || linkType) {
                if (this.initExpressionField != null)
                    this.initExpressionField.setText(null);
                if (this.onSetField != null)
                    this.onSetField.setText(null);
                if (this.onChangeField != null)
                    this.onChangeField.setText(null);
                if (this.onLinkResultOkayField != null && !linkType)
                    this.onLinkResultOkayField.setText(null);
                if (this.onClickField != null)
                    this.onClickField.setText(null);
            }
            return 1;
        } catch (Exception e) {
            InputDialogs.showDefaultMessage(this, GeneralUtil.describeException(e));
            return -1;
        }
    }

    /**
     * Clears the shared active form so that no edited object is handed back, then closes with a
     * cancel result.
     */
    protected void cancelForm() {
        RecordNoteUtil.setActiveForm(null);
        this.returnCancel();
    }

    /**
     * Rebuilds every property row from formLayoutFields in a fixed order, and returns false only
     * when there is no table to fill. Each editor is added as the child of its own TableRow, which
     * setRowVisible needs in order to hide a whole row. Missing type, horizontal alignment, font
     * size, location and width get defaults that are also written back into formLayoutFields.
     */
    private boolean buildFormLayout(TableLayout tableLayoutMain, ArrayList<FieldDefinition> fieldList
            , FormField formLayoutFields) {
        if (tableLayoutMain == null) return false;
        // Clears earlier rows so that a rebuild cannot add them twice.
        tableLayoutMain.removeAllViews();
        TableRow rowObjectType = new TableRow(this);
        rowObjectType.setBackgroundColor(rowBackgroundColor);
        tableLayoutMain.addView(rowObjectType);
        rowObjectType.addView(createRowLabel(getObjectTypeLabel()));
        String fieldType = formLayoutFields.getType();
        // A new object starts as a label, and that type is stored on it.
        if (fieldType == null) {
            fieldType = RecordNoteUtil.getLabelLabel();
            formLayoutFields.setType(fieldType);
        }
        View.OnClickListener typeClickListener = getFieldClickListener();
        // getEditHeight returns the editor width, 70% of the screen width; every editor in the
        // table shares it.
        int width = getEditHeight();
        // The type editor cannot be typed into; a tap opens the type picker through the shared
        // field listener.
        this.objectTypeField = createClickableEditText(fieldType, width
                , 0, typeClickListener, valueFontSize, accentColor, Typeface.DEFAULT_BOLD);
        rowObjectType.addView(this.objectTypeField);
        {
            TableRow rowFieldTable = new TableRow(this);
            rowFieldTable.setBackgroundColor(rowBackgroundColor);
            tableLayoutMain.addView(rowFieldTable);
            rowFieldTable.addView(createRowLabel(getObjectLabel(fieldType)));
            String fieldValue = formLayoutFields.getName();
            // An unnamed calculated field, link, button or table list gets its default name. Other
            // types stay unnamed until a column is picked.
            if (fieldValue == null) {
                if (RecordNoteUtil.isCalcFieldType(fieldType)) {
                    fieldValue = defaultFieldName;
                } else if (RecordNoteUtil.isLinkType(fieldType)) {
                    fieldValue = defaultLinkName;
                } else if (RecordNoteUtil.isButtonType(fieldType)) {
                    fieldValue = defaultButtonName;
                } else if (RecordNoteUtil.isTableListType(fieldType)) {
                    fieldValue = defaultTableListName;
                }
            }
            this.objectNameField = this.createEditText(fieldValue, width, 0
                    , valueFontSize, accentColor, Typeface.DEFAULT_BOLD);
            // Sets how the name is entered for this type: typed for labels and self-named objects,
            // or picked from the column list for types bound to a column.
            this.setupEditorFor(this.objectNameField, fieldType);
            rowFieldTable.addView(this.objectNameField);
        }
        {
            TableRow rowObjectId = new TableRow(this);
            rowObjectId.setBackgroundColor(rowBackgroundColor);
            tableLayoutMain.addView(rowObjectId);
            rowObjectId.addView(createRowLabel(getObjectIdLabel()));
            // The id is always typed, with the input type that RecordNoteUtil.getIdTypeCode
            // supplies.
            this.objectIdField = this.createEditText(formLayoutFields.getId(), width, RecordNoteUtil.getIdTypeCode()
                    , valueFontSize, accentColor, Typeface.DEFAULT_BOLD);
            this.setupEditText(this.objectIdField);
            rowObjectId.addView(this.objectIdField);
        }
        {
            TableRow rowValueOptions = new TableRow(this);
            rowValueOptions.setBackgroundColor(rowBackgroundColor);
            tableLayoutMain.addView(rowValueOptions);
            // Tapping this caption opens the help examples for the options of the current type.
            TextView labelValueOptions = createRowLabel(getHelpTitle(fieldType) + " " + helpSuffix);
            labelValueOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOptionsHelp();
                }
            });
            rowValueOptions.addView(labelValueOptions);
            TableDef tableDef = formLayoutFields.getValueOptions();
            String objectsString = (tableDef == null) ? null : tableDef.getSource();
            // Options editor height: parseIntInRange turns the text length into 5 to 11 lines of
            // 20 px each. 250 characters count as 10 lines and give 200 px; a short text still
            // gets the minimum of 5 lines, 100 px.
            int multiLineType = RecordNoteUtil.getMultiLineTypeCode();
            // 20 px per line of text
            this.optionsField = this.createEditTextWithType(objectsString, width
                    , parseIntInRange(objectsString, 5, 11) * 20
                    , multiLineType
                    , smallFontSize, accentColor, Typeface.DEFAULT_BOLD);
            // setupEditField makes the editor non-focusable and sends taps to onFieldClicked, so
            // options are changed through help and picker dialogs instead of by focusing the
            // field.
            this.setupEditField(this.optionsField);
            // Text starts at the top of the tall box instead of at its vertical centre.
            this.optionsField.setGravity(Gravity.TOP);
            rowValueOptions.addView(this.optionsField);
        }
        {
            TableRow rowOnAdd = new TableRow(this);
            rowOnAdd.setBackgroundColor(rowBackgroundColor);
            tableLayoutMain.addView(rowOnAdd);
            TextView labelInitExpression = this.createRowLabel(GeneralUtil.localizedOrKey("Init.Exp.On.Add") + " " + helpSuffix);
            labelInitExpression.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FormViewTypeActivity.this.showInitExpressionHelp();
                }
            });
            rowOnAdd.addView(labelInitExpression);
            String initExpression = formLayoutFields.getInitExpression();
            // An init expression of at most one 25-character unit gets a single-line text editor.
            // Longer text, for example 50 characters, which makes two units, gets a multi-line
            // editor of 2 to 5 lines at 20 px each.
            int numberOfLines = parseIntInRange(initExpression, 1, 5);
            this.initExpressionField = (numberOfLines <= 1
                    ? this.createEditText(initExpression, width, RecordNoteUtil.getTextTypeCode(), valueFontSize, accentColor, Typeface.DEFAULT_BOLD)
                    : this.createEditTextWithType(initExpression, width
                    , numberOfLines * 20
                    , RecordNoteUtil.getMultiLineTypeCode()
                    , smallFontSize, accentColor, Typeface.DEFAULT_BOLD));
            this.setupEditField(this.initExpressionField);
            rowOnAdd.addView(this.initExpressionField);
        }
        // One multi-line input type is shared by the four event editors below.
        int multiLineType = RecordNoteUtil.getMultiLineTypeCode();
        {
            TableRow rowOnSet = new TableRow(this);
            rowOnSet.setBackgroundColor(rowBackgroundColor);
            tableLayoutMain.addView(rowOnSet);
            TextView labelOnSet = this.createRowLabel(GeneralUtil.localizedOrKey("On.Set") + " " + helpSuffix);
            labelOnSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Event captions open the help for their event. A chosen example is added
                    // after the existing steps instead of replacing them, because showHelpForField
                    // passes replace as false.
                    showHelpForField(onSetEventName, onSetField);
                }
            });
            rowOnSet.addView(labelOnSet);
            String onSetText = formLayoutFields.listOnSetText();
            // Event editors are 5 to 10 lines tall: 125 characters give 5 lines (100 px), and 400
            // characters give 16 units, capped at 10 lines (200 px).
            int numberOfLines = parseIntInRange(onSetText, 5, 10);
            this.onSetField = this.createEditTextWithType(onSetText, width
                    , numberOfLines * 20
                    , multiLineType
                    , smallFontSize, accentColor, Typeface.DEFAULT_BOLD);
            this.onSetField.setGravity(Gravity.TOP);
            this.setupEditField(this.onSetField);
            rowOnSet.addView(this.onSetField);
        }
        {
            TableRow rowOnChange = new TableRow(this);
            rowOnChange.setBackgroundColor(rowBackgroundColor);
            tableLayoutMain.addView(rowOnChange);
            TextView labelOnChange = this.createRowLabel(GeneralUtil.localizedOrKey("On.Change") + " " + helpSuffix);
            labelOnChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FormViewTypeActivity.this.showHelpForField(onChangeEventName, onChangeField);
                }
            });
            rowOnChange.addView(labelOnChange);
            String onChangeText = formLayoutFields.listOnChangeText();
            int numberOfLines = parseIntInRange(onChangeText, 5, 10);
            this.onChangeField = this.createEditTextWithType(onChangeText, width
                    , numberOfLines * 20
                    , multiLineType
                    , smallFontSize, accentColor, Typeface.DEFAULT_BOLD);
            this.onChangeField.setGravity(Gravity.TOP);
            this.setupEditField(this.onChangeField);
            rowOnChange.addView(this.onChangeField);
        }
        {
            TableRow onClickRow = new TableRow(this);
            onClickRow.setBackgroundColor(rowBackgroundColor);
            tableLayoutMain.addView(onClickRow);
            TextView onClickLabel = this.createRowLabel(GeneralUtil.localizedOrKey("On.Click") + " " + helpSuffix);
            onClickLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FormViewTypeActivity.this.showHelpForField(onClickEventName, onClickField);
                }
            });
            onClickRow.addView(onClickLabel);
            String onClickText = formLayoutFields.listOnClickText();
            int numberOfLines = parseIntInRange(onClickText, 5, 10);
            this.onClickField = this.createEditTextWithType(onClickText, width
                    , numberOfLines * 20
                    , multiLineType
                    , smallFontSize, accentColor, Typeface.DEFAULT_BOLD);
            this.onClickField.setGravity(Gravity.TOP);
            this.setupEditField(this.onClickField);
            onClickRow.addView(this.onClickField);
        }
        {
            TableRow onLinkResultRow = new TableRow(this);
            onLinkResultRow.setBackgroundColor(rowBackgroundColor);
            tableLayoutMain.addView(onLinkResultRow);
            TextView onLinkResultLabel = this.createRowLabel(GeneralUtil.localizedOrKey("On.Link.Result.Okay")
                    + " " + helpSuffix);
            onLinkResultLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FormViewTypeActivity.this.showHelpForField(onLinkResultEventName, onLinkResultOkayField);
                }
            });
            onLinkResultRow.addView(onLinkResultLabel);
            // Link result steps matter only for links; setOnLinkVisible hides this row for every
            // other type.
            String onLinkResultString = formLayoutFields.listOnLinkText();
            int numberOfLines = parseIntInRange(onLinkResultString, 5, 10);
            this.onLinkResultOkayField = this.createEditTextWithType(onLinkResultString, width
                    , numberOfLines * 20
                    , multiLineType
                    , smallFontSize, accentColor, Typeface.DEFAULT_BOLD);
            this.onLinkResultOkayField.setGravity(Gravity.TOP);
            this.setupEditField(this.onLinkResultOkayField);
            onLinkResultRow.addView(this.onLinkResultOkayField);
        }
        {
            TableRow rowVisible = new TableRow(this);
            rowVisible.setBackgroundColor(rowBackgroundColor);
            tableLayoutMain.addView(rowVisible);
            TextView visibleLabel = createRowLabel(getVisibleLabel() + " " + helpSuffix);
            visibleLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FormViewTypeActivity.this.showVisibleHelp();
                }
            });
            rowVisible.addView(visibleLabel);
            // Visible is plain text converted with asText. A tap on a blank value opens the
            // Visible help; a tap on a filled value opens no dialog.
            this.visibleField = this.createEditText(GeneralUtil.asText(
                    formLayoutFields.getVisible()), width, RecordNoteUtil.getTextTypeCode()
                    , valueFontSize, accentColor, Typeface.DEFAULT_BOLD);
            this.setupEditField(this.visibleField);
            rowVisible.addView(this.visibleField);
        }
        {
            TableRow rowHorzAlign = new TableRow(this);
            rowHorzAlign.setBackgroundColor(rowBackgroundColor);
            tableLayoutMain.addView(rowHorzAlign);
            rowHorzAlign.addView(createRowLabel(getHorzAlignLabel()));
            String horzAlign = formLayoutFields.getHorzAlign();
            // A missing horizontal alignment defaults to the localized Left, which is also stored
            // on the form object.
            if (horzAlign == null) {
                horzAlign = GeneralUtil.localizedLeft();
                formLayoutFields.setHorzAlign(horzAlign);
            }
            this.horzAlignField = this.createClickableEditText(horzAlign
                    , width, 0, this.getFieldClickListener(), valueFontSize, accentColor, Typeface.DEFAULT_BOLD);
            rowHorzAlign.addView(this.horzAlignField);
        }
        {
            TableRow rowVertAlign = new TableRow(this);
            rowVertAlign.setBackgroundColor(rowBackgroundColor);
            tableLayoutMain.addView(rowVertAlign);
            rowVertAlign.addView(createRowLabel(getVertAlignLabel()));
            // Vertical alignment has no default, and applyTypeSelection clears it whenever the
            // type changes.
            this.vertAlignField = this.createClickableEditText(formLayoutFields.getVertAlign(), width
                    , 0, this.getFieldClickListener(), valueFontSize, accentColor, Typeface.DEFAULT_BOLD);
            rowVertAlign.addView(this.vertAlignField);
        }
        {
            TableRow fontSizeRow = new TableRow(this);
            fontSizeRow.setBackgroundColor(rowBackgroundColor);
            tableLayoutMain.addView(fontSizeRow);
            fontSizeRow.addView(createRowLabel(getFontSizeLabel() + "(sp)"));
            String fontSize = GeneralUtil.asText(formLayoutFields.getSize());
            // A missing font size defaults to valueFontSize, 18, and is stored back. The null
            // listener leaves this as a typed integer editor.
            if (fontSize == null) {
                fontSize = Integer.toString(valueFontSize);
                formLayoutFields.setSize(Integer.valueOf(fontSize));
            }
            this.fontSizeField = this.createClickableEditText(fontSize, width, RecordNoteUtil.getIntegerTypeCode()
                    , null, valueFontSize, accentColor, Typeface.DEFAULT_BOLD);
            fontSizeRow.addView(this.fontSizeField);
        }
        {
            TableRow locationXRow = new TableRow(this);
            locationXRow.setBackgroundColor(rowBackgroundColor);
            tableLayoutMain.addView(locationXRow);
            locationXRow.addView(createRowLabel(getLocationXLabel() + "(mm)"));
            String locationX = GeneralUtil.asText(formLayoutFields.getLocationX());
            // A missing location defaults to 0 mm and is stored back as a Double.
            if (locationX == null) {
                locationX = Integer.toString(0);
                formLayoutFields.setLocationX(Double.valueOf(locationX));
            }
            this.locationXField = this.createClickableEditText(GeneralUtil.stripTrailingZeroNumber(locationX)
                    , width, RecordNoteUtil.getNumberTypeCode(), null, valueFontSize, accentColor, Typeface.DEFAULT_BOLD);
            locationXRow.addView(this.locationXField);
        }
        {
            TableRow widthRow = new TableRow(this);
            widthRow.setBackgroundColor(rowBackgroundColor);
            tableLayoutMain.addView(widthRow);
            widthRow.addView(this.createRowLabel(getWidthLabel() + "(mm)"));
            String widthText = GeneralUtil.asText(formLayoutFields.getWidth());
            // A missing width defaults to defaultLineHeight, 20 mm, and is stored back.
            if (widthText == null) {
                widthText = Integer.toString(defaultLineHeight);
                formLayoutFields.setWidth(Double.valueOf(widthText));
            }
            this.widthField = this.createClickableEditText(GeneralUtil.stripTrailingZeroNumber(widthText)
                    , width, RecordNoteUtil.getNumberTypeCode(), null, valueFontSize, accentColor, Typeface.DEFAULT_BOLD);
            widthRow.addView(this.widthField);
        }
        // Runs after every row exists, because hiding works through each editor's parent row.
        this.refreshVisibility(fieldType);
        return true;
    }

    /**
     * Every caption shares the same padding; createRowLabel adds the caption font size and colour
     * on top.
     */
    protected TextView createLabel(String caption, float fontSizeSP, int fontColor) {
        return this.createLabelFull(caption, fontSizeSP, fontColor
                , paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    protected TextView createRowLabel(String caption) {
        return this.createLabel(caption, labelFontSize, labelColor);
    }

    /**
     * Returns the same options caption for any type. It names the options row and appears in the
     * message about missing options.
     */
    private String getHelpTitle(String fieldType) {
        return RecordNoteUtil.getOptionsLabel();
    }

    private String getMoveUpLabel() {
        return GeneralUtil.translateKey("MoveUp");
    }

    private String getInsertLabel() {
        return GeneralUtil.translateKey("Insert");
    }

    private String getDeleteLabel() {
        return GeneralUtil.translateKey("Delete");
    }

    /**
     * Getters read the live editor text and return null before the layout exists; saving and
     * validation read values only through them.
     */
    public String getHorzAlign() {
        EditText fieldText = this.horzAlignField;
        return fieldText == null ? null : GeneralUtil.asText(fieldText.getText());
    }

    public String getVisibleText() {
        EditText fieldText = this.visibleField;
        return fieldText == null ? null : GeneralUtil.asText(fieldText.getText());
    }

    public String getOptionsText() {
        EditText fieldText = this.optionsField;
        return fieldText == null ? null : GeneralUtil.asText(fieldText.getText());
    }

    public String getObjectName() {
        EditText fieldText = this.objectNameField;
        return fieldText == null ? null : GeneralUtil.asText(fieldText.getText());
    }

    public String getObjectType() {
        EditText fieldText = this.objectTypeField;
        return fieldText == null ? null : GeneralUtil.asText(fieldText.getText());
    }

    /**
     * Width and location are read as doubles in millimetres; only validateInput converts them to
     * pixels.
     */
    public Double getWidth() {
        EditText fieldText = this.widthField;
        return fieldText == null ? null
                : Double.valueOf(GeneralUtil.toDoubleFromText(GeneralUtil.asText(fieldText.getText())));
    }

    public Double getLocationX() {
        EditText fieldText = this.locationXField;
        return fieldText == null ? null
                : Double.valueOf(GeneralUtil.toDoubleFromText(GeneralUtil.asText(fieldText.getText())));
    }

    /**
     * Integer.valueOf throws NumberFormatException on empty or non-numeric text. validateInput
     * catches it, so saveForm never reaches buildFormRecord with such text unless the action is
     * Delete, which never builds a record.
     */
    public Integer getFontSize() {
        EditText fieldText = this.fontSizeField;
        return fieldText == null ? null : Integer.valueOf(GeneralUtil.asText(fieldText.getText()));
    }

    public String getVertAlign() {
        EditText fieldText = this.vertAlignField;
        return fieldText == null ? null : GeneralUtil.asText(fieldText.getText());
    }

    public String getObjectId() {
        EditText fieldText = this.objectIdField;
        return fieldText == null ? null : GeneralUtil.asText(fieldText.getText());
    }

    public String getInitExpressions() {
        EditText fieldText = this.initExpressionField;
        return fieldText == null ? null : GeneralUtil.asText(fieldText.getText());
    }

    public String getOnSet() {
        EditText fieldText = this.onSetField;
        return fieldText == null ? null : GeneralUtil.asText(fieldText.getText());
    }

    public String getOnChange() {
        EditText fieldText = this.onChangeField;
        return fieldText == null ? null : GeneralUtil.asText(fieldText.getText());
    }

    public String getOnClick() {
        EditText fieldText = this.onClickField;
        return fieldText == null ? null : GeneralUtil.asText(fieldText.getText());
    }

    public String getOnLinkResultOkay() {
        EditText fieldText = this.onLinkResultOkayField;
        return fieldText == null ? null : GeneralUtil.asText(fieldText.getText());
    }

    /**
     * Every caption gets the same width from getTextWidth. The captions therefore form one column,
     * with text aligned right against the editors and top-aligned for tall rows.
     */
    protected TextView createLabelFull(String caption, float fontSizeSP, int fontColor
            , int paddingLeft2, int paddingTop2, int paddingRight2, int paddingBottom2) {
        TextView labelTextView = new TextView(this);
        labelTextView.setText(caption);
        labelTextView.setTextSize(fontSizeSP);
        labelTextView.setTextColor(fontColor);
        labelTextView.setTypeface(Typeface.DEFAULT_BOLD);
        labelTextView.setWidth(getTextWidth());
        labelTextView.setPadding(paddingLeft2, paddingTop2, paddingRight2, paddingBottom2);
        labelTextView.setMinLines(1);
        labelTextView.setGravity(Gravity.RIGHT | Gravity.TOP);
        return labelTextView;
    }

    // Approximate line count: one line per 25 characters
    private int toCharUnits(String text) {
        // For example, 100 characters give 4.0 units, which become 4 lines.
        double length = GeneralUtil.lengthOf(text);
        return GeneralUtil.roundToInt(length / 25.0);
    }

    /**
     * Clamps the line estimate into the range from..to. With 5..10, 50 characters give 2 and are
     * raised to 5, and 300 characters give 12 and are lowered to 10.
     */
    private int parseIntInRange(String text, int from, int to) {
        int r = toCharUnits(text);
        if (r < from) return from;
        if (r > to) return to;
        return r;
    }

    /**
     * Computed once and then reused: 70% of the screen width, but at least 150 px. A 1080 px
     * screen gives 756 px and a 200 px screen gives 150 px. buildFormLayout uses it as the width
     * of every editor.
     */
    private int getEditHeight() {
        Integer cachedValue = this.cachedEditHeight;
        if (cachedValue != null) return cachedValue;
        double screenWidth = RecordNoteUtil.getScreenWidthPx(this);
        int v2 = (int) (screenWidth * 0.7);
        if (v2 < 150) v2 = 150;
        this.cachedEditHeight = v2;
        return v2;
    }

    /**
     * Caption width, computed once: 28% of the screen width, kept between 100 and 500 px. A 1080
     * px screen gives 302 px and a 2000 px screen reaches the cap of 500.
     */
    private int getTextWidth() {
        Integer cachedValue = this.cachedTextWidth;
        if (cachedValue != null) return cachedValue;
        double screenWidth = RecordNoteUtil.getScreenWidthPx(this);
        int v = (int) (screenWidth * 0.28);
        if (v < 100) v = 100;
        else if (v > 500) v = 500;
        this.cachedTextWidth = v;
        return v;
    }

    private String getFontSizeLabel() {
        return GeneralUtil.localizedOrKey("Font.Size");
    }

    private String getVertAlignLabel() {
        return GeneralUtil.localizedOrKey("Vert.Align");
    }

    private String getVisibleLabel() {
        return GeneralUtil.localizedOrKey("Visible");
    }

    private String getObjectIdLabel() {
        return GeneralUtil.localizedOrKey("Object.Id");
    }

    private String getWidthLabel() {
        return GeneralUtil.localizedOrKey("Width");
    }

    private String getLocationXLabel() {
        return GeneralUtil.localizedOrKey("LocationX");
    }

    private String getHorzAlignLabel() {
        return GeneralUtil.localizedOrKey("Horz.Align");
    }

    private String getObjectPropertyLabel() {
        return GeneralUtil.localizedOrKey("Object.Property");
    }

    private String getObjectTypeLabel() {
        return GeneralUtil.localizedOrKey("Object.Type");
    }

    /**
     * Caption of the name row: Object.Value for labels, Object.Name for calculated fields, links,
     * buttons and table lists, and Object.Field for every type bound to a column.
     */
    private String getObjectLabel(String objectType) {
        return GeneralUtil.localizedOrKey(RecordNoteUtil.isLabelType(objectType) ? "Object.Value" : RecordNoteUtil.isCalcFieldType(objectType)
                || RecordNoteUtil.isLinkType(objectType) || RecordNoteUtil.isButtonType(objectType) || RecordNoteUtil.isTableListType(objectType) ? "Object.Name" : "Object.Field");
    }

    /**
     * Single-line editors take the wrap-content height.
     */
    private EditText createEditText(String valueText, int width, int typeString
            , float textSize, int textColour, Typeface typeface) {
        return createEditTextWithType(valueText, width, ViewGroup.LayoutParams.WRAP_CONTENT
                , typeString, textSize, textColour, typeface);
    }

    /**
     * Builds an editor with a fixed pixel width and height. Multi-line callers pass their line
     * count times 20 as the height.
     */
    private EditText createEditTextWithType(String valueText, int width, int height
            , int typeString, float textSize, int textColour, Typeface typeface) {
        EditText textField = new EditText(this);
        textField.setText(valueText);
        textField.setWidth(width);
        textField.setHeight(height);
        textField.setInputType(typeString);
        textField.setTextSize(textSize);
        textField.setTextColor(textColour);
        textField.setTypeface(typeface);
        textField.setPadding(4, 1, 3, 1);
        return textField;
    }

    /**
     * A non-null listener turns the editor into a tap-only picker field; null leaves it typed
     * through setupEditText.
     */
    private EditText createClickableEditText(String valueText, int width, int typeString
            , View.OnClickListener optionsEditListener, float textSize, int textColour, Typeface typeface) {
        EditText textField = createEditText(valueText, width, typeString, textSize, textColour, typeface);
        bindClickListener(textField, optionsEditListener);
        return textField;
    }

    /**
     * Shared by every editor set up with setupEditField; it passes the tapped view to
     * onFieldClicked.
     */
    private View.OnClickListener getEditorClickListener() {
        View.OnClickListener l = this.editorClickListener;
        if (l != null) return l;
        l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FormViewTypeActivity.this.onFieldClicked(v);
            }
        };
        this.editorClickListener = l;
        return l;
    }

    /**
     * Shared by the type, name and alignment editors; it opens showPickerForView with the column
     * list of the form.
     */
    private View.OnClickListener getFieldClickListener() {
        View.OnClickListener l = this.fieldClickListener;
        if (l != null) return l;
        l = new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                FormViewTypeActivity.this.showPickerForView(view2, fieldList);
            }
        };
        this.fieldClickListener = l;
        return l;
    }

    /**
     * A non-focusable editor does not take focus, so a tap reaches the listener instead of
     * starting text entry.
     */
    private void bindClickListener(EditText bv, View.OnClickListener clickListener) {
        if (clickListener == null) {
            this.setupEditText(bv);
        } else {
            bv.setFocusable(false);
            bv.setOnClickListener(clickListener);
        }
    }

    /**
     * The one listener for the type, name and alignment pickers. It reads records at the moment of
     * the tap, so records must still hold the list that the dialog shows; showPickerForView sets
     * it right before opening the dialog.
     */
    private DialogInterface.OnClickListener getPickerListener() {
        DialogInterface.OnClickListener l = this.pickerListener;
        if (l != null) return l;
        l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int optionIndex) {
                FormViewTypeActivity.this.applyTypeSelection(records, optionIndex);
            }
        };
        this.pickerListener = l;
        return l;
    }

    /**
     * Input type 0 (TYPE_NULL), combined with the column-picker listener, keeps column-bound types
     * from being typed into. applyTypeSelection calls this again after each type change so that
     * the name editor follows the new type.
     */
    private void setupEditorFor(EditText objectNameField2, String fieldType) {
        View.OnClickListener onClickListener = null;
        int typeCode;
        if (RecordNoteUtil.isLabelType(fieldType)) {
            typeCode = RecordNoteUtil.getTextTypeCode();
        } else if (RecordNoteUtil.isCalcFieldType(fieldType)
                || RecordNoteUtil.isLinkType(fieldType)
                || RecordNoteUtil.isButtonType(fieldType)
                || RecordNoteUtil.isTableListType(fieldType)) {
            typeCode = RecordNoteUtil.getNameTypeCode();
        } else {
            // Other types pick a table column from a list
            onClickListener = this.getFieldClickListener();
            typeCode = 0;
        }
        this.bindClickListener(objectNameField2, onClickListener);
        objectNameField2.setInputType(typeCode);
    }

    /**
     * Writes the picked value into activeEditText. Returns false when nothing changes: an index
     * out of range, an item without text, or the same value as before. For the type editor it also
     * resets dependent editors: options are cleared, a default name is set for the new self-named
     * types, vertical alignment is cleared, and the name editor and row visibility follow the new
     * type.
     */
    private boolean applyTypeSelection(ArrayList<Object> arr, int optionIndex) {
        if (!this.isValidIndex(arr, optionIndex)) return false;
        String value = GeneralUtil.firstValueText(arr.get(optionIndex));
        if (value == null) return false;
        final EditText targetField = this.activeEditText;
        if (targetField == null) return false;
        String oldType = GeneralUtil.asText(targetField.getText());
        if (GeneralUtil.equalsNullSafe(oldType, value)) return false;
        this.activeEditText.setText(value);

        if (this.activeEditText == this.objectTypeField) {
            if (this.objectNameField == null) return false;
            this.optionsField.setText(null);
            // Name and id of a label, calculated field, button, table list or link belong to that
            // object alone, so they are cleared. A column-bound type keeps its column name.
            if (RecordNoteUtil.isLabelType(oldType)
                    || RecordNoteUtil.isCalcFieldType(oldType)
                    || RecordNoteUtil.isButtonType(oldType)
                    || RecordNoteUtil.isTableListType(oldType)
                    || RecordNoteUtil.isLinkType(oldType)) {
                this.objectNameField.setText(null);
                this.objectIdField.setText(null);
            }
            boolean linkType = RecordNoteUtil.isLinkType(value);
            boolean buttonType = RecordNoteUtil.isButtonType(value);
            if (linkType || buttonType) {
                String buttonName = linkType ? defaultLinkName : defaultButtonName;
                this.objectNameField.setText(buttonName);
                // Only when adding a new object: a link or button starts centred with a 14 sp
                // font.
                if (GeneralUtil.equalsNullSafe(this.currentAction, "Add")) {
                    horzAlignField.setText(GeneralUtil.localizedCenter());
                    fontSizeField.setText(Short.toString((short) 14));
                }
            } else if (RecordNoteUtil.isCalcFieldType(value)) {
                this.objectNameField.setText(defaultFieldName);
            } else if (RecordNoteUtil.isTableListType(value)) {
                this.objectNameField.setText(defaultTableListName);
            }
            this.vertAlignField.setText(null);
            this.setupEditorFor(this.objectNameField, value);
            this.refreshVisibility(value);
        }
        return true;
    }

    /**
     * Setup for editors changed through dialogs: no focus, taps go to onFieldClicked, and the key
     * listener from getKeyListener is attached.
     */
    private void setupEditField(EditText textField) {
        textField.setFocusable(false);
        textField.setOnClickListener(this.getEditorClickListener());
        textField.setOnKeyListener(this.getKeyListener());
    }

    /**
     * Central tap handler for editors changed through dialogs, and it records the tapped editor in
     * activeEditText for later callbacks. A blank editor opens its help examples. Filled link
     * options open the link parameter list, and a filled event editor opens the step editor.
     * Filled init expression, visible or non-link options return false without a dialog.
     */
    private boolean onFieldClicked(View v) {
        if (v == null || !(v instanceof EditText)) return false;
        // The handler from getClickListener runs first for every tapped editor.
        this.getClickListener().onClick(v);
        EditText clicked = (EditText) v;
        this.activeEditText = clicked;
        boolean optionsService = (clicked == this.optionsField);
        boolean onSetService = (clicked == this.onSetField);
        boolean onChangeService = (clicked == this.onChangeField);
        boolean onClickService = (clicked == this.onClickField);
        boolean onLinkResultOkayService = (clicked == this.onLinkResultOkayField);
        String objectsString = GeneralUtil.asText(clicked.getText());
        // A blank editor shows help examples whose text can be pasted in, instead of an editor.
        if (GeneralUtil.isBlank(objectsString)) {
            if (optionsService) return this.showOptionsHelp();
            if (clicked == this.initExpressionField) return this.showInitExpressionHelp();
            if (clicked == this.visibleField) return this.showVisibleHelp();
            if (onSetService) return this.showHelpForField(onSetEventName, onSetField);
            if (onChangeService) return this.showHelpForField(onChangeEventName, onChangeField);
            if (onClickService) return this.showHelpForField(onClickEventName, onClickField);
            if (onLinkResultOkayService)
                return this.showHelpForField(onLinkResultEventName, onLinkResultOkayField);
        }
        // Only link options have a structured editor; options of other types change only through
        // help examples.
        String objectType = getObjectType();
        if (optionsService && RecordNoteUtil.isLinkType(objectType)) {
            return this.editInitOptions(objectsString);
        }
        if (onSetService) return this.showEventPicker("onSet", objectsString);
        if (onChangeService) return this.showEventPicker("onChange", objectsString);
        if (onClickService) return this.showEventPicker("onClick", objectsString);
        if (onLinkResultOkayService) return this.showEventPicker("onLinkResultOkay", objectsString);
        return false;
    }

    /**
     * Fills records with the choices for the tapped editor and opens a picker titled for it; any
     * other editor returns false. activeEditText is set first so that applyTypeSelection writes
     * into the editor that was tapped.
     */
    private boolean showPickerForView(View v, ArrayList<FieldDefinition> fieldList) {
        if (v == null || !(v instanceof EditText)) return false;
        EditText bv = (EditText) v;
        this.activeEditText = bv;
        this.records = null;
        String title;
        if (bv == this.objectTypeField) {
            title = getObjectTypeLabel();
            this.records = this.buildTypeOptions(fieldList);
        } else if (bv == this.objectNameField) {
            String fieldType = getObjectType();
            title = getObjectLabel(fieldType);
            // The name editor lists only columns that fit the current type; listFieldNames returns
            // null when the table has no columns.
            this.records = listFieldNames(fieldList, fieldType);
        } else if (bv == this.horzAlignField) {
            title = getHorzAlignLabel();
            this.records = this.getHorzAlignOptions();
        } else if (bv == this.vertAlignField) {
            title = this.getVertAlignLabel();
            this.records = this.getVertAlignOptions();
        } else return false;
        DialogInterface.OnClickListener listener = getPickerListener();
        new ListPickerDialog(this, title, records, listener).show();
        return true;
    }

    /**
     * Lists the object types for the type picker. Label, textbox, popup, calculated field, link,
     * button and table list always appear. Date box, picture and checkbox appear only if some
     * column has a date or timestamp type, a binary type, or any other type. A table of only text
     * columns gives 8 entries, and one with all three kinds of column gives 10.
     */
    private ArrayList<Object> buildTypeOptions(ArrayList<FieldDefinition> fieldList) {
        ArrayList<Object> objects = new ArrayList<Object>();
        objects.add(RecordNoteUtil.getLabelLabel());
        objects.add(RecordNoteUtil.getTextboxLabel());
        int size = GeneralUtil.sizeOf(fieldList);
        boolean hasDateType = false;
        boolean hasBinaryType = false;
        boolean hasOtherType = false;
        for (int i = 0; i < size; i++) {
            String fieldType = fieldList.get(i).getDataType();
            if (ExpressionEvaluator.isDateOrTimestamp(fieldType)) {
                hasDateType = true;
            } else if (ExpressionEvaluator.isBlobType(fieldType)) {
                hasBinaryType = true;
            } else hasOtherType = true;
        }
        if (hasDateType)
            objects.add(RecordNoteUtil.getDateBoxLabel());
        if (hasBinaryType)
            objects.add(RecordNoteUtil.getPictureTypeLabel());
        objects.add(RecordNoteUtil.getPopupTypeLabel());
        if (hasOtherType) objects.add(RecordNoteUtil.getCheckboxLabel());
        objects.add(RecordNoteUtil.getCalcFieldLabel());
        objects.add(RecordNoteUtil.getLinkLabel());
        objects.add(RecordNoteUtil.getButtonLabel());
        objects.add(RecordNoteUtil.getTableListLabel());
        return objects;
    }

    /**
     * Localized Left, Center and Right, built on first use and reused by every later pick.
     */
    private ArrayList<Object> getHorzAlignOptions() {
        ArrayList<Object> cached = this.horzAlignOptions;
        if (cached != null) return cached;
        cached = new ArrayList<Object>();
        cached.add(GeneralUtil.localizedLeft());
        cached.add(GeneralUtil.localizedCenter());
        cached.add(GeneralUtil.localizedRight());
        this.horzAlignOptions = cached;
        return cached;
    }

    private ArrayList<Object> getVertAlignOptions() {
        ArrayList<Object> cached = this.vertAlignOptions;
        if (cached != null) return cached;
        cached = new ArrayList<Object>();
        cached.add(GeneralUtil.localizedTop());
        cached.add(GeneralUtil.localizedMiddle());
        cached.add(GeneralUtil.localizedBottom());
        this.vertAlignOptions = cached;
        return cached;
    }

    /**
     * Lists the column names a given object type can bind to. Textboxes and popups take every
     * column. Otherwise, date or timestamp columns fit only a date box, binary columns only a
     * picture, and all others only a checkbox. With columns name (text) and born (date), a date
     * box gets [born] and a checkbox gets [name].
     */
    private ArrayList<Object> listFieldNames(ArrayList<FieldDefinition> fieldList2, String fieldType) {
        int size = GeneralUtil.sizeOf(fieldList2);
        if (size <= 0) return null;
        ArrayList<Object> objects = new ArrayList<Object>();
        boolean isTextbox = RecordNoteUtil.isTextboxType(fieldType);
        boolean isPopup = RecordNoteUtil.isPopupType(fieldType);
        for (int i = 0; i < size; i++) {
            FieldDefinition column = fieldList2.get(i);
            String columnName = column.getName();
            if (!(isTextbox || isPopup)) {
                // Only columns whose data type fits the chosen object type
                String innerType = column.getDataType();
                if (ExpressionEvaluator.isDateOrTimestamp(innerType)) {
                    if (!RecordNoteUtil.isDateBoxType(fieldType)) continue;
                } else if (ExpressionEvaluator.isBlobType(innerType)) {
                    if (!RecordNoteUtil.isPictureType(fieldType)) continue;
                } else if (!RecordNoteUtil.isCheckboxType(fieldType)) continue;
            }
            objects.add(columnName);
        }
        return objects;
    }

    /**
     * Pastes the chosen help entry into ep2 only when its first value begins with the localized
     * word Example; any other entry returns false. joinValues rebuilds the text to paste from the
     * whole entry.
     */
    private boolean pasteHelpExample(int whichButton, ArrayList<Object> objects, EditText ep2
            , boolean replace) {
        if (!this.isValidIndex(objects, whichButton)) return false;
        Object item = objects.get(whichButton);
        String itemText = GeneralUtil.firstValueText(item);
        if (itemText == null || !itemText.startsWith(GeneralUtil.localizedOrKey("Example"))) return false;
        String exampleStr = GeneralUtil.joinValues(item);
        String currentText = GeneralUtil.asText(ep2.getText());
        boolean emptyText = GeneralUtil.isBlank(currentText);
        // Without replace, existing text is kept and the example follows after two line breaks.
        if (!emptyText && !replace) {
            exampleStr = currentText + GeneralUtil.newlines(2) + exampleStr;
        }
        ep2.setText(exampleStr);
        String adaptString = GeneralUtil.localizedOrKey("Please.adapt.the.expression.to.yourself");
        // The reminder to adapt the expression is shown as a dialog the first time in a session,
        // marked by the pasteHelpExample session value, and as a toast after that. Replacing
        // non-empty text always shows the dialog.
        if (RecordNoteUtil.getSessionValue("pasteHelpExample") != null && (!replace || emptyText)) {
            InputDialogs.showToastLong(this, adaptString);
        } else {
            InputDialogs.showDefaultMessage(this, adaptString);
            RecordNoteUtil.putSessionValue("pasteHelpExample", "+");
        }
        // Only an editor that was empty is resized to fit the pasted example: at most 11 lines for
        // options, at most 10 for event editors, and no change for other editors.
        if (!emptyText) return true;
        int heightLines = 0;
        if (ep2 == this.optionsField) heightLines = 11;
        else if (ep2 == this.onSetField || ep2 == this.onChangeField || ep2 == this.onClickField
                || ep2 == this.onLinkResultOkayField)
            heightLines = 10;
        if (heightLines > 0) ep2.setHeight(parseIntInRange(exampleStr, 5, heightLines) * 20);
        return true;
    }

    /**
     * Lists the forms that RecordNoteUtil.listFormNames returns for this table and linkTableName.
     * With no forms it shows a message and returns false. A pick replaces the formName part of the
     * options text.
     */
    private boolean showFormPicker(String linkTableName, final String oldFormName) {
        ArrayList<String> formNames = RecordNoteUtil.listFormNames(tableName2, linkTableName);
        int size2 = GeneralUtil.sizeOf(formNames);
        if (size2 == 0) {
            InputDialogs.showDefaultMessage(this
                    , GeneralUtil.formatLocalized("TableX.does.not.have.any.form", linkTableName));
            return false;
        }
        ArrayList<Object> objects2 = new ArrayList<Object>();
        for (int i = 0; i < size2; i++) {
            objects2.add(RecordNoteUtil.toDisplayItem(formNames.get(i)));
        }
        this.records = objects2;
        String tableTitle = RecordNoteUtil.quoteIdentifierIfNeeded(linkTableName);
        String pickerTitle2 = RecordNoteUtil.getTableLabel() + ":" + tableTitle + ", "
                + RecordNoteUtil.quoteIdentifierIfNeeded("formName");
        // indexOfText finds the position of the old form name so that the picker opens with it
        // selected.
        Integer selectedItem = GeneralUtil.indexOfText(records, oldFormName);
        DialogInterface.OnClickListener pickerListener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int optionIndex) {
                FormViewTypeActivity.this
                        .replaceIfChanged(records, optionIndex, "formName", oldFormName, optionsField);
            }
        };
        new ListPickerDialog(this, pickerTitle2, records, selectedItem, pickerListener2).show();
        return true;
    }

    /**
     * Writes a picked value into one named part of ep2; picking the current value returns false
     * and leaves the text unchanged.
     */
    private boolean replaceIfChanged(ArrayList<Object> objects, int optionIndex, String paraName
            , String oldName, EditText ep2) {
        if (!this.isValidIndex(objects, optionIndex)) return false;
        String itemName = GeneralUtil.firstValueText(objects.get(optionIndex));
        if (GeneralUtil.equalsNullSafe(itemName, oldName)) return false;
        return this.replaceTextPart(ep2, paraName, oldName, itemName);
    }

    private boolean showInitExpressionHelp() {
        return this.showHelpDialog("Help.For.InitExpression.OnAdd", this.initExpressionField
                , "initExpressionsOnAdd.Title", true);
    }

    /**
     * Sends a link parameter to its editor by name. The tableName and formName editors read the
     * other of the two from the current options text, so the form list follows the chosen table
     * and a table change can clear the old form.
     */
    private boolean handleOptionSelection(ArrayList<Object> objects, int optionIndex) {
        if (!this.isValidIndex(objects, optionIndex)) return false;
        Object optionItem = objects.get(optionIndex);
        String itemName = GeneralUtil.firstValueText(optionItem);
        String value = GeneralUtil.joinValues(optionItem);
        if (GeneralUtil.equalsNullSafe(itemName, "command")) {
            return this.editCommandValue(value);
        } else if (GeneralUtil.equalsNullSafe(itemName, "tableName")) {
            return this.showTableFormPicker(value, GeneralUtil.extractParam(this.getOptionsText(), "formName"));
        } else if (GeneralUtil.equalsNullSafe(itemName, "formName")) {
            return this.showFormPicker(GeneralUtil.extractParam(this.getOptionsText(), "tableName"), value);
        } else if (GeneralUtil.equalsNullSafe(itemName, "initEditMode")) {
            return this.editInitEditMode(value);
        } else if (GeneralUtil.equalsNullSafe(itemName, "initQueryWhereClause")) {
            return this.editInitQueryWhere(value);
        } else if (GeneralUtil.equalsNullSafe(itemName, "initExpressionsOnAdd")) {
            return this.editInitExpressions(value);
        }
        return false;
    }

    /**
     * Help keys are Help.For. plus the event name. replace is false, so a chosen example is added
     * after the existing steps.
     */
    private boolean showHelpForField(String eventName, final EditText sourceField) {
        return this.showHelpDialog("Help.For." + eventName, sourceField, eventName, false);
    }

    /**
     * Chooses the help topic by object type; a type without options text returns false and no
     * dialog opens. Chosen examples replace the options text.
     */
    private boolean showOptionsHelp() {
        String objectType = getObjectType();
        String helpTopic;
        if (RecordNoteUtil.isPopupType(objectType)) {
            helpTopic = "Popup";
        } else if (RecordNoteUtil.isCheckboxType(objectType)) {
            helpTopic = "CheckBox";
        } else if (RecordNoteUtil.isCalcFieldType(objectType)) {
            helpTopic = "CalculatedField";
        } else if (RecordNoteUtil.isLinkType(objectType)) {
            helpTopic = "Link";
        } else if (RecordNoteUtil.isTableListType(objectType)) {
            helpTopic = "TableList";
        } else return false;
        return this.showHelpDialog("Help.Value.Options.For." + helpTopic, this.optionsField
                , "Options", true);
    }

    private boolean showVisibleHelp() {
        return this.showHelpDialog("Help.For.Visible", this.visibleField, "Visible", true);
    }

    /**
     * Loads the help entries into records and points activeEditText at the target editor before
     * showing them. The callback reads both fields at the moment of the tap, so a dialog opened in
     * between that sets them again changes where the example goes.
     */
    private boolean showHelpDialog(String helpKey, final EditText sourceField
            , String titleKey, final boolean replace) {
        this.records = parseOptionList(helpKey);
        this.activeEditText = sourceField;
        String alertTitle = GeneralUtil.localizedOrKey(titleKey);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                pasteHelpExample(position, records, activeEditText, replace);
            }
        };
        new ListPickerDialog(this, alertTitle, records, clickListener).show();
        return true;
    }

    // Help texts hold "//"-separated entries, each turned into a [title, value] pair
    private ArrayList<Object> parseOptionList(String stringKey) {
        ArrayList<String> optionStrings = GeneralUtil.splitText(GeneralUtil.localizedOrKey(stringKey), "//");
        ArrayList<Object> choices = new ArrayList<Object>();
        int listSize = GeneralUtil.sizeOf(optionStrings);
        for (int i = 0; i < listSize; i++) {
            String option = optionStrings.get(i);
            // Each pair's first value is the title that pasteHelpExample checks for the Example
            // prefix.
            choices.add(new Object[]{GeneralUtil.bracketedSection(option), RecordNoteUtil.extractBracketSuffix(option)});
        }
        return choices;
    }

    /**
     * Guards picker callbacks: the list must be non-empty and the index below its size.
     */
    private boolean isValidIndex(ArrayList<Object> objects, int optionIndex) {
        int size = GeneralUtil.sizeOf(objects);
        return size > 0 && optionIndex < size;
    }

    /**
     * Shows the six link parameters read from the options text as name and value pairs.
     * handleOptionSelection routes the chosen pair by its name, not by its position.
     */
    private boolean editInitOptions(String objectsString) {
        String command = GeneralUtil.extractParam(objectsString, "command");
        String tableName = GeneralUtil.extractParam(objectsString, "tableName");
        String formName = GeneralUtil.extractParam(objectsString, "formName");
        String initEditMode = GeneralUtil.extractParam(objectsString, "initEditMode");
        String initQueryWhereClause = GeneralUtil.extractParam(objectsString, "initQueryWhereClause");
        String initExpressionsOnAdd = GeneralUtil.extractParam(objectsString, "initExpressionsOnAdd");
        ArrayList<Object> objects = new ArrayList<Object>();
        objects.add(new Object[]{"command", command});
        objects.add(new Object[]{"tableName", tableName});
        objects.add(new Object[]{"formName", formName});
        objects.add(new Object[]{"initEditMode", initEditMode});
        objects.add(new Object[]{"initQueryWhereClause", initQueryWhereClause});
        objects.add(new Object[]{"initExpressionsOnAdd", initExpressionsOnAdd});
        this.records = objects;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int optionIndex) {
                handleOptionSelection(records, optionIndex);
            }
        };
        String title = RecordNoteUtil.getOptionsLabel();
        new ListPickerDialog(this, title, records, clickListener).show();
        return true;
    }

    /**
     * Offers SubForm and ListRows as the link command, with the current one selected; a pick
     * replaces the command part of the options text.
     */
    private boolean editCommandValue(final String command2) {
        String title = RecordNoteUtil.quoteIdentifierIfNeeded("command");
        ArrayList<Object> objects2 = new ArrayList<Object>();
        objects2.add(RecordNoteUtil.getCommandLabel("SubForm"));
        objects2.add(RecordNoteUtil.getCommandLabel("ListRows"));
        this.records = objects2;
        Integer selectedItem = GeneralUtil.indexOfText(objects2, command2);
        DialogInterface.OnClickListener pickerListener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int optionIndex) {
                FormViewTypeActivity.this.replaceIfChanged(records, optionIndex, "command", command2, optionsField);
            }
        };
        new ListPickerDialog(this, title, records, selectedItem, pickerListener2).show();
        return true;
    }

    /**
     * Lists every table name sorted without regard to case, with the current table selected. The
     * raw cast lets the String list serve as the ArrayList<Object> that the picker and records
     * expect.
     */
    @SuppressWarnings("unchecked")
    private boolean showTableFormPicker(final String tableName3, final String oldFormName) {
        String tableTitle = RecordNoteUtil.quoteIdentifierIfNeeded("tableName");
        this.records = (ArrayList<Object>) (ArrayList) GeneralUtil.sortIgnoreCase(RecordNoteUtil.listTableNames(this));
        Integer selectedItem = GeneralUtil.indexOfText(records, tableName3);
        DialogInterface.OnClickListener pickerListener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int optionIndex) {
                if (replaceIfChanged(records, optionIndex, "tableName", tableName3, optionsField)) {
                    // A new table invalidates the chosen form
                    replaceTextPart(optionsField, "formName", oldFormName, null);
                }
            }
        };
        new ListPickerDialog(this, tableTitle, records, selectedItem, pickerListener2).show();
        return true;
    }

    /**
     * Offers Show, Update and Add as the starting edit mode, with the current mode selected.
     */
    private boolean editInitEditMode(final String initEditMode2) {
        String title = RecordNoteUtil.quoteIdentifierIfNeeded("initEditMode");
        ArrayList<Object> objects2 = new ArrayList<Object>();
        objects2.add(RecordNoteUtil.getCommandLabel("Show"));
        objects2.add(RecordNoteUtil.getCommandLabel("Update"));
        objects2.add(RecordNoteUtil.getCommandLabel("Add"));
        this.records = objects2;
        Integer selectedItem = GeneralUtil.indexOfText(objects2, initEditMode2);
        DialogInterface.OnClickListener pickerListener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int optionIndex) {
                replaceIfChanged(records, optionIndex, "initEditMode", initEditMode2, optionsField);
            }
        };
        new ListPickerDialog(this, title, records, selectedItem, pickerListener2).show();
        return true;
    }

    /**
     * Replaces the first match of the old value wrapped by wrapTag with the new value wrapped the
     * same way, so only the value inside the named part changes.
     */
    private boolean replaceTextPart(EditText ep2, String paramName, String oldValue, String newValue) {
        if (ep2 == null) return false;
        ep2.setText(GeneralUtil.replaceFirst(GeneralUtil.asText(ep2.getText())
                , GeneralUtil.wrapTag(paramName, oldValue), GeneralUtil.wrapTag(paramName, newValue)));
        return true;
    }

    /**
     * The prompt is the parameter name, a line break and a localized example, and the input starts
     * with the current value. OK replaces that part of the options text with the entered
     * multi-line text.
     */
    private boolean editInitExpressions(final String oldValue) {
        String prompt = RecordNoteUtil.quoteIdentifierIfNeeded("initExpressionsOnAdd")
                + GeneralUtil.LINE_SEPARATOR + GeneralUtil.localizedOrKey("initExpressionsOnAdd.Example");
        InputDialogs.showOkCancelDialog(this, prompt, oldValue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int i) {
                String newValue = InputDialogs.getEnteredMultilineText();
                replaceTextPart(optionsField, "initExpressionsOnAdd", oldValue, newValue);
            }
        });
        return true;
    }

    private boolean editInitQueryWhere(final String oldValue) {
        String prompt = RecordNoteUtil.quoteIdentifierIfNeeded("initQueryWhereClause")
                + GeneralUtil.LINE_SEPARATOR + GeneralUtil.localizedOrKey("initQueryWhereClause.Example");
        InputDialogs.showOkCancelDialog(this, prompt, oldValue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int i) {
                String newValue = InputDialogs.getEnteredMultilineText();
                replaceTextPart(optionsField, "initQueryWhereClause", oldValue, newValue);
            }
        });
        return true;
    }

    /**
     * Offers targets for one step: the typed views of the FormActivity that owns the form, three
     * free variables, and an empty entry. Returns false when the form has no activity or the
     * activity lists no views. A changed target rewrites the event editor from the whole step
     * list.
     */
    private boolean editTargetId(final ArrayList<FormAction> alist, final int index) {
        FormField form = this.currentForm;
        FormActivity activity = form == null ? null : (FormActivity) form.getContext();
        if (activity == null) return false;
        ArrayList<Object> targets = activity.listTypedViews();
        if (targets == null) return false;
        String freeVarName = GeneralUtil.translateKey("Free Variable");
        // Free variables are numbered from 1: each pair joins temp.Var1 to temp.Var3 with the
        // localized caption plus the same number.
        for (int i = 1; i <= 3; i++) {
            String iStr = Integer.toString(i);
            targets.add(new Object[]{"temp.Var" + iStr, freeVarName + iStr});
        }
        targets.add(RecordNoteUtil.getEmptyCommandLabel());
        this.records = targets;
        String title = RecordNoteUtil.quoteIdentifierIfNeeded("targetId");
        final FormAction item = alist.get(index);
        final String oldTargetId = item.getTargetId();
        Integer lastSelectedIndex = GeneralUtil.indexOfText(records, oldTargetId);
        DialogInterface.OnClickListener pickerListener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int optionIndex) {
                if (!isValidIndex(records, optionIndex)) return;
                String targetId = GeneralUtil.firstValueText(records.get(optionIndex));
                // The empty entry stands for no target, so it is stored as null.
                if (GeneralUtil.equalsNullSafe(targetId, RecordNoteUtil.getEmptyCommandLabel()))
                    targetId = null;
                if (GeneralUtil.equalsNullSafe(oldTargetId, targetId))
                    return;
                item.setTargetId(targetId);
                setStepsText(activeEditText, alist);
            }
        };
        new ListPickerDialog(this, title, records, lastSelectedIndex, pickerListener2).show();
        return true;
    }

    /**
     * Edits one step's value expression in a multi-line prompt. An unchanged value does nothing;
     * otherwise the step is updated and the event text is rebuilt.
     */
    private boolean editValueExpression(final ArrayList<FormAction> alist, final int index) {
        String prompt = RecordNoteUtil.quoteIdentifierIfNeeded("valueExpression")
                + GeneralUtil.LINE_SEPARATOR + GeneralUtil.localizedOrKey("valueExpression.Example");
        final FormAction item = alist.get(index);
        final String oldValue = item.getValueExpression();
        InputDialogs.showOkCancelDialog(this, prompt, oldValue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int i) {
                String newValue = GeneralUtil.valueOrDefault(InputDialogs.getEnteredMultilineText(), null);
                if (GeneralUtil.equalsNullSafe(oldValue, newValue)) return;
                item.setValueExpression(newValue);
                setStepsText(activeEditText, alist);
            }
        });
        return true;
    }

    /**
     * Same flow as the value expression, but it uses showSelectDialog and the single-line entered
     * text.
     */
    private boolean editRunCondition(final ArrayList<FormAction> alist, final int index) {
        String prompt = RecordNoteUtil.quoteIdentifierIfNeeded("runCondition")
                + GeneralUtil.LINE_SEPARATOR + GeneralUtil.localizedOrKey("runCondition.Example");
        final FormAction item = alist.get(index);
        final String oldValue = item.getRunCondition();
        InputDialogs.showSelectDialog(this, prompt, oldValue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int i) {
                String newValue = GeneralUtil.valueOrDefault(InputDialogs.getEnteredText(), null);
                if (GeneralUtil.equalsNullSafe(oldValue, newValue)) return;
                item.setRunCondition(newValue);
                setStepsText(activeEditText, alist);
            }
        });
        return true;
    }

    /**
     * Nested success steps are shown joined as text. The edited text is parsed back into steps of
     * kind onSuccess under the current object id before the outer list is rewritten.
     */
    private boolean editOnSuccess(final ArrayList<FormAction> alist, final int index) {
        String prompt = RecordNoteUtil.quoteIdentifierIfNeeded("onSuccess")
                + GeneralUtil.LINE_SEPARATOR + GeneralUtil.localizedOrKey("onSuccess.Example");
        final FormAction item = alist.get(index);
        final String oldValue = item.joinOnSuccess();
        InputDialogs.showOkCancelDialog(this, prompt, oldValue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int i) {
                String newValue = GeneralUtil.valueOrDefault(InputDialogs.getEnteredMultilineText(), null);
                if (GeneralUtil.equalsNullSafe(oldValue, newValue)) return;
                ArrayList<FormAction> steps = parseSteps(newValue, getObjectId(), "onSuccess");
                item.setOnSuccessActions(steps);
                setStepsText(activeEditText, alist);
            }
        });
        return true;
    }

    /**
     * Same flow as onSuccess, for the steps of kind onFail.
     */
    private boolean editOnFail(final ArrayList<FormAction> alist, final int index) {
        String prompt = RecordNoteUtil.quoteIdentifierIfNeeded("onFail")
                + GeneralUtil.LINE_SEPARATOR + GeneralUtil.localizedOrKey("onFail.Example");
        final FormAction item = alist.get(index);
        final String oldValue = item.joinOnFail();
        InputDialogs.showOkCancelDialog(this, prompt, oldValue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int i) {
                String newValue = GeneralUtil.valueOrDefault(InputDialogs.getEnteredMultilineText(), null);
                if (GeneralUtil.equalsNullSafe(oldValue, newValue)) return;
                ArrayList<FormAction> steps = parseSteps(newValue, getObjectId(), "onFail");
                item.setOnFailActions(steps);
                setStepsText(activeEditText, alist);
            }
        });
        return true;
    }

    /**
     * Offers the 15 step commands plus an empty entry that clears the command, with the current
     * command selected.
     */
    private boolean showCommandPicker(final ArrayList<FormAction> alist, final int index) {
        String title = RecordNoteUtil.quoteIdentifierIfNeeded("command");
        ArrayList<Object> objects2 = new ArrayList<Object>();
        objects2.add(RecordNoteUtil.getCommandLabel("Add"));
        objects2.add(RecordNoteUtil.getCommandLabel("Delete"));
        objects2.add(RecordNoteUtil.getCommandLabel("ExportHtml"));
        objects2.add(RecordNoteUtil.getCommandLabel("ExportText"));
        objects2.add(RecordNoteUtil.getCommandLabel("Next"));
        objects2.add(RecordNoteUtil.getCommandLabel("Options"));
        objects2.add(RecordNoteUtil.getCommandLabel("Previous"));
        objects2.add(RecordNoteUtil.getCommandLabel("Return"));
        objects2.add(RecordNoteUtil.getCommandLabel("Save"));
        objects2.add(RecordNoteUtil.getCommandLabel("SetVisible"));
        objects2.add(RecordNoteUtil.getCommandLabel("ShowToast"));
        objects2.add(RecordNoteUtil.getCommandLabel("ShowInfo"));
        objects2.add(RecordNoteUtil.getCommandLabel("ShowWarning"));
        objects2.add(RecordNoteUtil.getCommandLabel("ShowError"));
        objects2.add(RecordNoteUtil.getCommandLabel("Query"));
        objects2.add(RecordNoteUtil.getEmptyCommandLabel());
        this.records = objects2;
        final FormAction item = alist.get(index);
        final String oldCommand = item.getCommand();
        Integer lastSelectedIndex = GeneralUtil.indexOfText(records, oldCommand);
        DialogInterface.OnClickListener pickerListener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int optionIndex) {
                if (!isValidIndex(records, optionIndex)) return;
                String command = GeneralUtil.firstValueText(records.get(optionIndex));
                if (GeneralUtil.equalsNullSafe(command, RecordNoteUtil.getEmptyCommandLabel()))
                    command = null;
                if (GeneralUtil.equalsNullSafe(command, oldCommand))
                    return;
                item.setCommand(command);
                setStepsText(activeEditText, alist);
            }
        };
        new ListPickerDialog(this, title, records, lastSelectedIndex, pickerListener2).show();
        return true;
    }

    /**
     * Parses the event text into steps under the current object id. No steps returns false, and a
     * single step opens its options directly. Otherwise each step is listed as its kind followed
     * by a number from 1, next to its description, so three steps are numbered 1, 2 and 3.
     */
    private boolean showEventPicker(final String eventName, final String value) {
        final ArrayList<FormAction> steps = this.parseSteps(value, this.getObjectId(), eventName);
        int stepsize = GeneralUtil.sizeOf(steps);
        if (stepsize == 0) return false;
        if (stepsize == 1) return this.showStepOptions(steps, 0);
        ArrayList<Object> objList = new ArrayList<Object>();
        for (int i = 0; i < stepsize; i++) {
            FormAction item = steps.get(i);
            String itemTitle = item.getKind() + Integer.toString(i + 1);
            objList.add(new Object[]{itemTitle, item.describe()});
        }
        this.records = objList;

        DialogInterface.OnClickListener pickerListener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int optionIndex) {
                showStepOptions(steps, optionIndex);
            }
        };
        String title = RecordNoteUtil.quoteIdentifierIfNeeded(eventName);
        new ListPickerDialog(this, title, records, pickerListener2).show();
        return true;
    }

    // Wraps the text in the event's tags when the user left them out
    private ArrayList<FormAction> parseSteps(String value, String parentName, String subName) {
        // Blank text yields null, so the step list for that event is null. If the trimmed text
        // already begins with the opening tag, the original text is parsed as it is. Otherwise the
        // trimmed text is placed between the opening and closing tags, each on its own line.
        String trimmed = GeneralUtil.trimText(value);
        if (GeneralUtil.isBlank(trimmed)) return null;
        String openTag = GeneralUtil.openingTag(subName);
        return RecordNoteUtil.parseSteps(!trimmed.startsWith(openTag)
                ? openTag + GeneralUtil.LINE_SEPARATOR + trimmed + GeneralUtil.LINE_SEPARATOR + GeneralUtil.closingTag(subName)
                : value, parentName, subName);
    }

    /**
     * Lists the six properties of one step with their values, then a separator, Delete, Insert
     * and, for any step but the first, Move Up. Returns false for an index outside the list or a
     * null step.
     */
    private boolean showStepOptions(final ArrayList<FormAction> alist, final int index) {
        int sizeOfList = GeneralUtil.sizeOf(alist);
        if (sizeOfList <= 0 || index >= sizeOfList) return false;
        FormAction item = alist.get(index);
        if (item == null) return false;
        ArrayList<Object> optionList = new ArrayList<Object>();
        optionList.add(new Object[]{"runCondition", item.getRunCondition()});
        optionList.add(new Object[]{"command", item.getCommand()});
        optionList.add(new Object[]{"targetId", item.getTargetId()});
        optionList.add(new Object[]{"valueExpression", item.getValueExpression()});
        optionList.add(new Object[]{"onSuccess", item.joinOnSuccess()});
        optionList.add(new Object[]{"onFail", item.joinOnFail()});
        // Separator row between properties and actions; handleStepOption matches no name for it
        // and returns false.
        optionList.add(new Object[]{RecordNoteUtil.getSeparatorKey(), GeneralUtil.repeatChar(10, '-')});
        optionList.add(new Object[]{getDeleteLabel(), GeneralUtil.translateKey("Delete Event")});
        optionList.add(new Object[]{getInsertLabel(), GeneralUtil.translateKey("Insert Event")});
        if (index > 0) {
            optionList.add(new Object[]{getMoveUpLabel(), GeneralUtil.translateKey("Move Up Event")});
        }
        this.records = optionList;

        DialogInterface.OnClickListener pickerListener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int optionIndex2) {
                handleStepOption(alist, index, records, optionIndex2);
            }
        };
        String title = RecordNoteUtil.quoteIdentifierIfNeeded(item.getKind()) + Integer.toString(index + 1);
        new ListPickerDialog(this, title, records, pickerListener2).show();
        return true;
    }

    /**
     * Property names open their editors. Delete, Insert and Move Up change alist and then rewrite
     * the event editor from it, and any other entry returns false. The editor text is the copy of
     * the steps that lasts: buildFormRecord parses it again on save.
     */
    private boolean handleStepOption(ArrayList<FormAction> alist, int index, ArrayList<Object> options, int optionIndex) {
        if (!isValidIndex(options, optionIndex)) return false;
        if (activeEditText == null) return false;
        String stepTitle = GeneralUtil.firstValueText(options.get(optionIndex));
        if (GeneralUtil.equalsNullSafe(stepTitle, "targetId")) {
            return editTargetId(alist, index);
        }
        if (GeneralUtil.equalsNullSafe(stepTitle, "valueExpression")) {
            return editValueExpression(alist, index);
        }
        if (GeneralUtil.equalsNullSafe(stepTitle, "command")) {
            return showCommandPicker(alist, index);
        }
        if (GeneralUtil.equalsNullSafe(stepTitle, "runCondition")) {
            return editRunCondition(alist, index);
        }
        if (GeneralUtil.equalsNullSafe(stepTitle, "onSuccess")) {
            return editOnSuccess(alist, index);
        }
        if (GeneralUtil.equalsNullSafe(stepTitle, "onFail")) {
            return editOnFail(alist, index);
        }
        if (GeneralUtil.equalsNullSafe(stepTitle, getDeleteLabel())) {
            // After deleting the only step, joinStepTexts returns null and the editor is emptied.
            alist.remove(index);
        } else {
            FormAction step;
            if (GeneralUtil.equalsNullSafe(stepTitle, getInsertLabel())) {
                // Insert creates a step of the same kind under the current object id and places it
                // at index, before the current step.
                String subName = alist.get(index).getKind();
                String parentName = getObjectId();
                step = new FormAction(subName, parentName, null, null, GeneralUtil.quoteSingle("Test"), null, null);
            } else {
                // Move Up removes the step and puts it back one place higher: step 2 goes to index
                // 1 and swaps with the step above.
                if (!GeneralUtil.equalsNullSafe(stepTitle, getMoveUpLabel())) return false;
                step = alist.get(index);
                alist.remove(index);
                index--;
            }
            alist.add(index, step);
        }
        setStepsText(activeEditText, alist);
        return true;
    }

    /**
     * Joins step descriptions with a blank line between them; an empty or null list yields null.
     */
    private String joinStepTexts(ArrayList<FormAction> alist) {
        int size2 = GeneralUtil.sizeOf(alist);
        if (size2 == 0) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size2; i++) {
            FormAction item = alist.get(i);
            if (i > 0) sb.append(GeneralUtil.newlines(2));
            sb.append(item.describe());
        }
        return sb.toString();
    }

    private boolean setStepsText(EditText targetEditor, ArrayList<FormAction> alist) {
        if (targetEditor == null) return false;
        targetEditor.setText(joinStepTexts(alist));
        return true;
    }

    /**
     * Shows or hides the whole row around an editor, caption included. GONE means a hidden row
     * takes no space. Returns false when the editor is not inside a TableRow.
     */
    private boolean setRowVisible(View control, boolean visible) {
        if (control == null) return false;
        ViewParent parent = control.getParent();
        if (parent == null || !(parent instanceof TableRow)) return false;
        TableRow row = (TableRow) parent;
        row.setVisibility(visible ? View.VISIBLE : View.GONE);
        return true;
    }

    /**
     * Applies each row rule for the type, and only the result of setOnClickVisible is returned.
     * The name, id, visible, alignment, location and width rows are never hidden.
     */
    private boolean refreshVisibility(String fieldType) {
        setOptionsVisible(fieldType);
        setInitExpressionVisible(fieldType);
        setFontSizeVisible(fieldType);
        setOnSetVisible(fieldType);
        setOnChangeVisible(fieldType);
        setOnLinkVisible(fieldType);
        return setOnClickVisible(fieldType);
    }

    /**
     * Options show for popups, checkboxes, calculated fields, links and table lists, the same
     * types that validateInput requires options for.
     */
    private boolean setOptionsVisible(String objectType) {
        boolean display = RecordNoteUtil.isPopupType(objectType)
                || RecordNoteUtil.isCheckboxType(objectType)
                || RecordNoteUtil.isCalcFieldType(objectType)
                || RecordNoteUtil.isLinkType(objectType)
                || RecordNoteUtil.isTableListType(objectType);
        return setRowVisible(this.optionsField, display);
    }

    /**
     * The init expression row, like On.Set and On.Change, shows only for checkboxes, date boxes,
     * popups and textboxes.
     */
    private boolean setInitExpressionVisible(String objectType) {
        boolean display = RecordNoteUtil.isCheckboxType(objectType)
                || RecordNoteUtil.isDateBoxType(objectType)
                || RecordNoteUtil.isPopupType(objectType)
                || RecordNoteUtil.isTextboxType(objectType);
        return setRowVisible(this.initExpressionField, display);
    }

    /**
     * Every type except a picture has a font size.
     */
    private boolean setFontSizeVisible(String objectType) {
        boolean display = !RecordNoteUtil.isPictureType(objectType);
        return setRowVisible(this.fontSizeField, display);
    }

    private boolean setOnSetVisible(String objectType) {
        boolean display = RecordNoteUtil.isCheckboxType(objectType)
                || RecordNoteUtil.isDateBoxType(objectType)
                || RecordNoteUtil.isPopupType(objectType)
                || RecordNoteUtil.isTextboxType(objectType);
        return setRowVisible(this.onSetField, display);
    }

    private boolean setOnChangeVisible(String objectType) {
        boolean display = RecordNoteUtil.isCheckboxType(objectType)
                || RecordNoteUtil.isDateBoxType(objectType)
                || RecordNoteUtil.isPopupType(objectType)
                || RecordNoteUtil.isTextboxType(objectType);
        return setRowVisible(this.onChangeField, display);
    }

    /**
     * On.Click shows for buttons, links and table lists.
     */
    private boolean setOnClickVisible(String objectType) {
        boolean display = RecordNoteUtil.isButtonType(objectType)
                || RecordNoteUtil.isLinkType(objectType)
                || RecordNoteUtil.isTableListType(objectType);
        return setRowVisible(this.onClickField, display);
    }

    private boolean setOnLinkVisible(String objectType) {
        boolean display = RecordNoteUtil.isLinkType(objectType);
        return setRowVisible(this.onLinkResultOkayField, display);
    }

    /**
     * A failed check leaves the screen open. Status 0 (Delete) stores null as the active form, and
     * 1 stores the newly built object; both then close with an OK result.
     */
    private void saveForm() {
        try {
            byte status = this.validateInput(this.currentAction);
            if (status < 0) return;
            RecordNoteUtil.setActiveForm(status == 0 ? null : this.buildFormRecord());
            this.returnOk();
        } catch (Exception e) {
            InputDialogs.showNotice(this, GeneralUtil.describeException(e));
        }
    }

    /**
     * Builds a new FormField from the editor texts instead of changing currentForm; table, form
     * and column list come from the fields set in onCreate.
     */
    private FormField buildFormRecord() {
        String objectId = this.getObjectId();
        FormField out = new FormField(tableName2, formName2, fieldList
                , getObjectType(), objectId, getObjectName()
                , getHorzAlign(), getFontSize(), getLocationX(), getWidth(), getOptionsText(), getInitExpressions());
        out.setVertAlign(getVertAlign());
        // Each event text is parsed again with the object id as parent; an empty editor gives a
        // null list.
        out.setListOnSet(parseSteps(getOnSet(), objectId, "onSet"));
        out.setListOnChange(parseSteps(getOnChange(), objectId, "onChange"));
        out.setListOnLinkResultOkay(parseSteps(getOnLinkResultOkay(), objectId, "onLinkResultOkay"));
        out.setListOnClick(parseSteps(getOnClick(), objectId, "onClick"));
        out.setVisible(this.getVisibleText());
        // No row edits the typeface, so the object keeps the one it came with.
        out.setTypeface(currentForm.getTooltip());
        return out;
    }
}
