/*
 * Runs a designed form on a table's records. onCreate reads the request extras, queries the
 * records, builds one horizontal LinearLayout per form row with a view for each object, and then
 * shows the first record or an empty one for adding. Each view carries its FormField as its tag,
 * and objectViews, current, rows, columns, tempValues and addValues together tie the screen to the
 * record on display. Toolbar buttons and object events both end in runCommand, either directly or
 * through runSteps and runStep, which work out each step's condition and value with evaluate. Any
 * fill done by the code itself must set filling so that listeners skip onChange steps. Save and
 * Delete write through parameterised SQL keyed on the table's unique index and then mirror the
 * change into rows.
 */
package midavia.recordformnote;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.db.BaseForm;
import app.db.DataTable;
import app.db.FieldDefinition;
import app.db.FormAction;
import app.db.FormField;
import app.db.IndexInfo;
import app.db.ListPickerDialog;
import app.db.RecordNoteUtil;
import app.db.RowExporter;
import app.db.RowSettings;
import app.db.TableDef;
import app.db.TableScrollView;
import app.format.ExpressionEvaluator;
import app.format.Tokenizer;
import midavia.column.ColumnExpression;
import midavia.rfnutil.FileUtil;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.InputDialogs;

/**
 * Runs a form designed in FormActivity on the records of its table: the form file's rows of
 * objects at their places in mm, filled from the record that initQueryWhereClause chooses (or empty
 * for Add), the toolbar as the RunFormScreen authorities allow, and each object's steps (FormAction)
 * on its events. Started through RecordNoteUtil.startQueryEditActivity (TableAdmin 1213, EditTable 1217).
 */
public class RunFormActivity extends ExportActivity {

    /**
     * BUTTON_IDS and BUTTON_COMMANDS are parallel arrays: index i of one belongs to index i of the
     * other, and index 0 (Return) is treated as always allowed both in onCreate and in
     * runCommand's authority check.
     */
    private static final int[] BUTTON_IDS = {R.id.imgBtnReturn, R.id.imgBtnQuery, R.id.imgBtnOptions,
            R.id.imgBtnPrevious, R.id.imgBtnNext, R.id.imgBtnAdd, R.id.imgBtnDelete, R.id.imgBtnSave};
    private static final String[] BUTTON_COMMANDS = {"Return", "Query", "Options", "Previous", "Next", "Add",
            "Delete", "Save"};
    /**
     * Request codes for the two kinds of link. onActivityResult does not compare them; it relies
     * on pendingLink alone.
     */
    private static final int LIST_ROWS_REQUEST = 1201;
    private static final int SUB_FORM_REQUEST = 1217;

    /**
     * The where clause and the add expressions passed in by the starter. They are kept for query()
     * and setInitialValues, which may run again later through Query and Add.
     */
    private String initWhere;
    private String initAddExpressions;
    /**
     * The vertical container of the row layouts. The exporters are given this same layout, so what
     * they export is exactly what buildRows placed here.
     */
    private LinearLayout formLayout;
    /** The form's objects (not its gaps), in file order; each view's tag is its FormField. */
    private final ArrayList<View> objectViews = new ArrayList<View>();
    /** The values of temp.Var1..3. */
    private final HashMap<String, Object> tempValues = new HashMap<String, Object>();
    /** The initExpressionsOnAdd values of columns the form does not show, for the record being added. */
    private final HashMap<String, Object> addValues = new HashMap<String, Object>();
    /** The shown record's index in rows; -1 while a new record is being added. */
    private int current = -1;
    /** Set while the screen itself fills the objects, so that no onChange steps run. */
    private boolean filling = false;
    /** A record was written. */
    private boolean changed = false;
    /**
     * The link object whose activity is currently open. onActivityResult takes it and clears it,
     * so a second result without a new link runs no steps.
     */
    private FormField pendingLink = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are read after super.onCreate. Without them nothing is known about the table,
        // so the screen closes at once.
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            InputDialogs.showNotice(this, "No bundle extras!");
            finish();
            return;
        }
        setRequestId(bundle.getInt("requestId"));
        setDbName(bundle.getString("dbName"));
        // The "tableName" extra goes into the caption and the "formName" extra into tableName.
        // From here on, getCaption() is the SQL table and getTableName() is the form file.
        setCaption(bundle.getString("tableName"));
        setTableName(bundle.getString("formName"));
        initWhere = bundle.getString("initQueryWhereClause");
        initAddExpressions = bundle.getString("initExpressionsOnAdd");
        setContentView(R.layout.runform);
        ((TextView) findViewById(R.id.tvTitle)).setText(RecordNoteUtil.appendServerIp(GeneralUtil.localizedOrKey("Form")
                + ": " + RecordNoteUtil.quoteIdentifierIfNeeded(getCaption()) + " / " + GeneralUtil.withoutExtension(getTableName())));
        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runButton((String) view.getTag());
            }
        };
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            View button = findViewById(BUTTON_IDS[i]);
            button.setTag(BUTTON_COMMANDS[i]);
            button.setOnClickListener(buttonListener);
            // The loop index 0 is Return, which stays visible whatever the authority check says.
            // Every other button shows only when hasAccessToTable allows its command for
            // RunFormScreen.
            RecordNoteUtil.setViewVisible(button, i == 0 || RecordNoteUtil.hasAccessToTable("RunFormScreen", BUTTON_COMMANDS[i]));
        }
        formLayout = (LinearLayout) findViewById(R.id.linearLayoutEdit);
        try {
            // The query runs before the rows are built, because createInput looks up each box's
            // column in columns to choose its input type.
            query();
            buildRows(FormActivity.readFormRows(this, getDbName(), getCaption(), getTableName()));
        } catch (Exception ex) {
            // On a failure the notice is shown and the screen stays open without filling any
            // record.
            InputDialogs.showNotice(this, GeneralUtil.describeException(ex));
            return;
        }
        // A screen started in Add mode, or a table whose query gave no records, starts on a blank
        // new record; otherwise the first record is shown.
        if (GeneralUtil.equalsNullSafe(bundle.getString("initEditMode"), "Add") || GeneralUtil.sizeOf(rows) == 0) {
            addRecord();
        } else {
            show(0);
        }
    }

    @Override
    public void onBackPressed() {
        // The back key takes the same path as the Return button, so the caller still learns
        // whether a record was written.
        runButton("Return");
    }

    /** A toolbar button: Delete asks first, Return hands OK back only when a record was written. */
    private void runButton(final String command) {
        if (command.equals("Return")) {
            // changed is set only after a successful insert, update or delete, so merely browsing
            // records returns RESULT_CANCELED.
            returnResult(changed ? RESULT_OK : RESULT_CANCELED);
        } else if (command.equals("Delete") && current >= 0) {
            InputDialogs.showConfirmDialog(this, GeneralUtil.localizedOrKey("Delete.Record"),
                    GeneralUtil.localizedOrKey("Delete") + "?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runCommand(command, null, null);
                        }
                    }, null);
        } else {
            runCommand(command, null, null);
        }
    }

    // ---------------------------------------------------------------- the form's objects

    /** One horizontal row per form row, its objects at their x with gaps between (as the designer lays them). */
    private void buildRows(HashMap<String, Object> formRows) {
        // Rows are read as "row1", "row2" and so on, and the loop stops at the first missing
        // number. A gap in the numbering therefore hides every row after it.
        for (int r = 1; formRows.get("row" + r) != null; r++) {
            HashMap<String, Object> formRow = (HashMap<String, Object>) formRows.get("row" + r);
            // The height falls back to the default dimension when the row has none or it is not a
            // number. The height in mm is also stored in the row's tag for later readers of the
            // layout.
            double heightMm = GeneralUtil.toDoubleOr(formRow.get(RowSettings.ROW_HEIGHT_KEY), RecordNoteUtil.getDefaultDimension());
            LinearLayout row = new LinearLayout(this);
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    RecordNoteUtil.mmToPx(this, heightMm)));
            row.setGravity(Gravity.CENTER_VERTICAL);
            HashMap<String, Object> rowTag = new HashMap<String, Object>();
            rowTag.put(RowSettings.ROW_HEIGHT_KEY, heightMm);
            row.setTag(rowTag);
            double end = 0;
            for (int v = 1; formRow.get("view" + v) != null; v++) {
                FormField field = (FormField) formRow.get("view" + v);
                double x = GeneralUtil.toDoubleOrZero(field.getPosX());
                // Empty space before an object becomes a plain View with its own FormField at the
                // old end. For example, if the previous object ends at 20 mm and the next starts
                // at 30 mm, a 10 mm spacer is added. When objects overlap (x below end), no spacer
                // is added.
                if (x > end) {
                    addToRow(row, new View(this), new FormField(end, x - end));
                }
                View view = createView(field);
                addToRow(row, view, field);
                // Only real objects go into objectViews. Spacers are never looked up by id,
                // evaluated or filled.
                objectViews.add(view);
                // end is the right edge of this object in mm, so the next object's gap is measured
                // from it.
                end = x + RecordNoteUtil.getWidthFactor(field);
            }
            formLayout.addView(row);
        }
    }

    private void addToRow(LinearLayout row, View view, FormField field) {
        // The tag is how fieldOf later finds the object's definition from any view, including
        // spacers.
        view.setTag(field);
        view.setLayoutParams(new LinearLayout.LayoutParams(RecordNoteUtil.mmToPx(this, RecordNoteUtil.getWidthFactor(field)),
                LinearLayout.LayoutParams.MATCH_PARENT));
        row.addView(view);
    }

    private View createView(final FormField field) {
        String type = field.getViewType();
        // One shared listener runs the object's onClick steps. Pictures, buttons and labels use
        // it, while boxes and links install their own click behaviour.
        View.OnClickListener stepsOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runSteps(field.getOnClickXml(), field.getId(), "onClick");
            }
        };
        // Pictures and table lists return early. They are not TextViews, so the gravity and text
        // size below are not applied to them.
        if (RecordNoteUtil.isPictureType(type)) {
            ImageView image = new ImageView(this);
            image.setOnClickListener(stepsOnClick);
            return image;
        }
        if (RecordNoteUtil.isTableListType(type)) {
            // The table list gets its pixel width up front and is filled once here. Moving to
            // another record does not query it again.
            TableScrollView list = new TableScrollView(this, RecordNoteUtil.mmToPx(this, RecordNoteUtil.getWidthFactor(field)));
            fillTableList(list, field.getValueOptions());
            return list;
        }
        final TextView view;
        if (RecordNoteUtil.isCheckboxType(type)) {
            view = new CheckBox(this);
            ((CheckBox) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    objectChanged(button);
                }
            });
        } else if (RecordNoteUtil.isButtonType(type)) {
            view = new Button(this);
            view.setText(field.getValue());
            view.setOnClickListener(stepsOnClick);
        } else if (RecordNoteUtil.isTextboxType(type) || RecordNoteUtil.isDateBoxType(type) || RecordNoteUtil.isPopupType(type)) {
            view = new EditText(this);
            createInput((EditText) view, field);
        } else if (RecordNoteUtil.isLinkType(type)) {
            view = new TextView(this);
            view.setText(field.getValue());
            view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLink(field);
                }
            });
        } else {
            view = new TextView(this);
            if (RecordNoteUtil.isLabelType(type)) {
                view.setText(field.getValue());
            }
            view.setOnClickListener(stepsOnClick);
        }
        // Horizontal and vertical alignment are combined into one gravity. The text size defaults
        // to 18 when the font size is missing or not a number.
        view.setGravity(RecordNoteUtil.getPriorityOfHorizontalAlignment(GeneralUtil.alignmentNameOf(field.getAlign()))
                | RecordNoteUtil.getVerticalAlignCode(GeneralUtil.firstValueText(field.getVAlign())));
        view.setTextSize(GeneralUtil.toIntOr(field.getFontSize(), 18));
        return view;
    }

    /** A text, date or popup box: not focusable, a tap opens its input dialog, date picker or value list. */
    private void createInput(final EditText edit, final FormField field) {
        // Not focusable, so the soft keyboard never opens on the box directly. All input goes
        // through the dialogs opened by the click listener below.
        edit.setFocusable(false);
        // The input type follows the data type of the column named by the object's value, which
        // needs columns to be filled already.
        edit.setInputType(RecordNoteUtil.getInputCodeForColumn(RecordNoteUtil.findColumnByName(columns, field.getValue())));
        edit.setOnKeyListener(getKeyListener());
        edit.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Every text change, including a date or list choice written by a dialog, goes through
            // objectChanged. That method runs refresh and the onChange steps unless the screen is
            // filling.
            public void afterTextChanged(Editable s) {
                objectChanged(edit);
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RecordNoteUtil.isDateBoxType(field.getViewType())) {
                    InputDialogs.showDateEditDialog(RunFormActivity.this, edit, true);
                } else if (RecordNoteUtil.isPopupType(field.getViewType())) {
                    // The popup's choices are its source text split at commas. The chosen entry's
                    // text is written into the box, which in turn fires the TextWatcher.
                    final String[] values = GeneralUtil.splitComma(sourceOf(field));
                    new ListPickerDialog(RunFormActivity.this, field.getValue(), GeneralUtil.arrayToList(values), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int index) {
                            edit.setText(values[index]);
                        }
                    }).show();
                } else {
                    InputDialogs.showTextInputDialog(RunFormActivity.this, field.getValue(), edit);
                }
            }
        });
    }

    /** A table list: the rows of its table (initQueryWhereClause, at most maxRow), under its column names. */
    private void fillTableList(TableScrollView list, TableDef options) {
        // Without list options, or when the query fails (queryDbRows gives null), the list simply
        // stays empty.
        String where = options == null ? null : options.getInitQueryWhereClause();
        DataTable data = options == null ? null : RecordNoteUtil.queryDbRows(this, RecordNoteUtil.buildSelectAll(options.getTableName())
                + (GeneralUtil.isBlank(where) ? "" : " Where " + where));
        if (data == null) {
            return;
        }
        ArrayList<FieldDefinition> listColumns = data.getColumns();
        // maxRow of zero or less, or a value that is not a number, means no limit.
        int maxRow = GeneralUtil.toIntOr(options.getMaxRow(), 0);
        // r starts at -1 when the header is shown, so the first table row holds the column names.
        // maxRow limits only data rows: with maxRow 5 and a header, rows -1 to 4 are added, that
        // is one header and five records.
        for (int r = options.isColumnsHeaderShown() ? -1 : 0; r < data.getRows().size() && (maxRow <= 0 || r < maxRow); r++) {
            TableRow tableRow = new TableRow(this);
            for (int c = 0; c < listColumns.size(); c++) {
                TextView cell = new TextView(this);
                cell.setPadding(4, 2, 4, 2);
                boolean number = ExpressionEvaluator.isNumericType(listColumns.get(c).getDataType());
                // Numeric columns are right-aligned in data rows only; header cells are always
                // left-aligned.
                cell.setGravity(r >= 0 && number ? Gravity.RIGHT : Gravity.LEFT);
                cell.setText(r < 0 ? listColumns.get(c).getName() : GeneralUtil.valueText(data.getRows().get(r)[c]));
                tableRow.addView(cell);
            }
            list.getTableLayout().addView(tableRow);
        }
    }

    private static FormField fieldOf(View view) {
        return RecordNoteUtil.getFormOfView(view);
    }

    private static String sourceOf(BaseForm form) {
        // A form with no settings gives a null source. splitComma then decides what callers such
        // as the check box and popup code receive.
        TableDef options = RecordNoteUtil.getFormSettings(form);
        return options == null ? null : options.getSource();
    }

    /** Text, date, popup, check box and picture objects show the table column their value names. */
    private static boolean isColumnObject(FormField field) {
        String type = field.getViewType();
        return RecordNoteUtil.isTextboxType(type) || RecordNoteUtil.isDateBoxType(type) || RecordNoteUtil.isPopupType(type)
                || RecordNoteUtil.isCheckboxType(type) || RecordNoteUtil.isPictureType(type);
    }

    /** The checked and unchecked texts of a check box (its value options "Yes,No"), else null. */
    public String[] getCheckBoxOptions(String value, BaseForm form, Object extra) {
        return GeneralUtil.splitComma(sourceOf(form));
    }

    private View viewOfId(String id) {
        // Ids match case-insensitively and the first match in file order wins. A null id finds
        // nothing.
        for (int i = 0; id != null && i < objectViews.size(); i++) {
            if (GeneralUtil.equalsIgnoreCaseNullSafe(fieldOf(objectViews.get(i)).getId(), id)) {
                return objectViews.get(i);
            }
        }
        return null;
    }

    /** What the object holds: a typed column value, a check box's text, a picture's bytes, a calculated value. */
    private Object valueOfView(View view) throws Exception {
        FormField field = fieldOf(view);
        if (RecordNoteUtil.isCalcFieldType(field.getViewType())) {
            // A calculated field has no stored value: it is recomputed from its value expression
            // each time it is read.
            return evaluate(field.getValueOptions() == null ? null : field.getValueOptions().getValueExpression());
        }
        if (view instanceof ImageView) {
            // The picture's bytes are kept in the FormField's extra by setViewValue, not in the
            // ImageView, so they are read back from there.
            return field.getExtra();
        }
        String text;
        if (view instanceof CheckBox) {
            String[] options = getCheckBoxOptions(field.getValue(), field, null);
            boolean checked = ((CheckBox) view).isChecked();
            // With exactly two options, such as "Yes,No", a checked box gives "Yes" and an
            // unchecked one gives "No". With any other number of options it gives "1" or "0".
            text = GeneralUtil.lengthOf(options) == 2 ? options[checked ? 0 : 1] : checked ? "1" : "0";
        } else {
            text = view instanceof TextView ? GeneralUtil.asText(((TextView) view).getText()) : null;
        }
        FieldDefinition column = isColumnObject(field) ? RecordNoteUtil.findColumnByName(columns, field.getValue()) : null;
        // Only column objects whose column exists get their text converted to the column's data
        // type. Labels, buttons, links and unknown columns give plain text.
        return column == null ? text : ExpressionEvaluator.convertToType(text, column.getDataType());
    }

    private void setViewValue(View view, Object value) throws Exception {
        FormField field = fieldOf(view);
        if (view instanceof ImageView) {
            // A picture value may come as a stream, which is read fully, or as a byte array.
            // Anything else, including null, clears the picture.
            byte[] bytes = value instanceof InputStream ? FileUtil.readAllBytes((InputStream) value, null)
                    : value instanceof byte[] ? (byte[]) value : null;
            // The bytes are stored in the field's extra so that valueOfView can return them later.
            field.setExtra(bytes);
            ((ImageView) view).setImageBitmap(bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } else if (view instanceof CheckBox) {
            // The reverse of valueOfView: with two options the box is checked when the text equals
            // the first option; otherwise it is checked for a yes value or "1".
            String text = GeneralUtil.valueText(value);
            String[] options = getCheckBoxOptions(field.getValue(), field, null);
            ((CheckBox) view).setChecked(GeneralUtil.lengthOf(options) == 2 ? GeneralUtil.equalsNullSafe(text, options[0])
                    : GeneralUtil.isYesValue(text) || GeneralUtil.equalsNullSafe(text, "1"));
        } else if (view instanceof TextView) {
            ((TextView) view).setText(GeneralUtil.valueText(value));
        }
    }

    /** Shows the calculated fields' values and the objects whose visible condition holds. */
    private void refresh() {
        // Each object is handled in its own try block, so one failing expression is reported with
        // its id and does not stop the others.
        for (View view : objectViews) {
            FormField field = fieldOf(view);
            try {
                if (RecordNoteUtil.isCalcFieldType(field.getViewType())) {
                    ((TextView) view).setText(GeneralUtil.valueText(valueOfView(view)));
                }
                if (GeneralUtil.isNotBlank(field.getVisible())) {
                    // An object whose visible condition is false becomes INVISIBLE rather than
                    // GONE, so the objects after it in the row keep their places.
                    view.setVisibility(isTrue(evaluate(field.getVisible())) ? View.VISIBLE : View.INVISIBLE);
                }
            } catch (Exception ex) {
                InputDialogs.showNotice(this, field.getId() + ": " + GeneralUtil.describeException(ex));
            }
        }
    }

    private void objectChanged(View view) {
        // Fills done by show and setTarget set filling, so they run neither refresh nor onChange
        // steps from here.
        if (filling) {
            return;
        }
        refresh();
        runSteps(fieldOf(view).getOnChangeXml(), fieldOf(view).getId(), "onChange");
    }

    // ---------------------------------------------------------------- records

    /** Reads the records of initQueryWhereClause; false when the query fails. */
    private boolean query() {
        // The same where clause is used on every Query, so the record set is always the starter's
        // subset of the table, read up to the table's maximum row count.
        String sql = RecordNoteUtil.buildSelectAll(getCaption()) + (GeneralUtil.isBlank(initWhere) ? "" : " Where " + initWhere);
        try {
            DataTable data = RecordNoteUtil.queryRows(sql, (int) RecordNoteUtil.getMaxRowCount(getDbName(), getCaption()));
            // columns and rows are replaced only when the query succeeds. On failure the SQL error
            // is shown and the previous records stay.
            columns = data.getColumns();
            rows = data.getRows();
            return true;
        } catch (Exception ex) {
            RecordNoteUtil.showSqlError(this, ex, sql);
            return false;
        }
    }

    /** Fills the objects from record index (none for -1), then runs their onSet steps. */
    private boolean show(int index) {
        // current is set first because valueOfName reads the record through it during any
        // evaluation below.
        current = index;
        Object[] record = index < 0 ? null : rows.get(index);
        // filling stays set through the fill and the initial values, and the finally block clears
        // it even when a value fails, so later user changes still run onChange.
        filling = true;
        try {
            for (View view : objectViews) {
                if (isColumnObject(fieldOf(view))) {
                    int column = RecordNoteUtil.indexOfColumn(columns, fieldOf(view).getValue());
                    // An object whose column is not in the result, or a new record, is set to
                    // null, which clears text, unchecks boxes and removes pictures.
                    setViewValue(view, column < 0 || record == null ? null : record[column]);
                }
            }
            if (record == null) {
                setInitialValues();
            }
        } catch (Exception ex) {
            InputDialogs.showNotice(this, GeneralUtil.describeException(ex));
            return false;
        } finally {
            filling = false;
        }
        // Calculated fields and visibility are refreshed only once all values are in place, then
        // every object's onSet steps run in file order.
        refresh();
        for (View view : new ArrayList<View>(objectViews)) {
            runSteps(fieldOf(view).getOnSetXml(), fieldOf(view).getId(), "onSet");
        }
        return true;
    }

    /** A new record: each object's initExpressionOnAdd, then the caller's initExpressionsOnAdd (<Column>expr</Column>). */
    private void setInitialValues() throws Exception {
        // Values from an earlier add are dropped, so an abandoned new record leaves nothing behind
        // for the next one.
        addValues.clear();
        for (View view : objectViews) {
            if (GeneralUtil.isNotBlank(fieldOf(view).getInitExpression())) {
                setViewValue(view, evaluate(fieldOf(view).getInitExpression()));
            }
        }
        // Only opening tags match: "</Qty>" does not, because "/" is not in the character class.
        // For "<Qty>1</Qty><Note>'x'</Note>" the loop handles Qty and then Note.
        Matcher tag = Pattern.compile("<([\\w.]+)>").matcher(GeneralUtil.nullToEmpty(initAddExpressions));
        while (tag.find()) {
            Object value = evaluate(GeneralUtil.extractParam(initAddExpressions, tag.group(1)));
            View view = viewOfId(tag.group(1));
            // A tag naming an object id fills that object. Any other name is kept in addValues,
            // where save() inserts it and valueOfName reads it as the column's value.
            if (view != null) {
                setViewValue(view, value);
            } else {
                addValues.put(tag.group(1), value);
            }
        }
    }

    private boolean addRecord() {
        return show(-1);
    }

    private boolean move(int step) {
        int index = current + step;
        // While a new record is being added there is no position to move from, so Previous and
        // Next only show the toast.
        if (current < 0 || index < 0 || index >= GeneralUtil.sizeOf(rows)) {
            InputDialogs.showToastShort(this, GeneralUtil.localizedOrKey("No.record.found"));
            return false;
        }
        return show(index);
    }

    /** The where clause of the unique key with its values in params, or null (told) without a unique index. */
    private String keyWhere(Object[] record, ArrayList<Object> params) {
        // Every column of the cached unique index becomes part of the key. A table without one
        // cannot be updated or deleted from this screen.
        ArrayList<IndexInfo> key = RecordNoteUtil.listTableIndexesCached(getCaption());
        if (GeneralUtil.sizeOf(key) == 0) {
            InputDialogs.showDefaultMessage(this, GeneralUtil.formatLocalized("There.is.no.unique.index.for.table",
                    RecordNoteUtil.quoteIdentifierIfNeeded(getCaption())) + GeneralUtil.LINE_SEPARATOR
                    + GeneralUtil.localizedOrKey("So,firstly,you.must.define.unique.index.for.update/delete/show.record.operations"));
            return null;
        }
        String where = null;
        for (IndexInfo column : key) {
            where = (where == null ? "" : where + " and ") + column.getColName() + " = ?";
            // Key values are appended after whatever params already holds, so in an update they
            // follow the SET values, matching the order of the markers. They come from the stored
            // row, not from the objects, so a changed key column still finds the original record.
            params.add(record[RecordNoteUtil.indexOfColumn(columns, column.getColName())]);
        }
        return where;
    }

    /** Inserts the new record or updates the shown one with the objects' column values, all as parameters. */
    private boolean save() {
        String sql = null;
        try {
            boolean insert = current < 0;
            HashMap<String, Object> values = new HashMap<String, Object>();
            if (insert) {
                // The hidden add values go in first, so an object showing the same column
                // overwrites them.
                values.putAll(addValues);
            }
            for (View view : objectViews) {
                FormField field = fieldOf(view);
                // Pictures are left out of the written columns, as are objects whose column is not
                // in the result set.
                if (isColumnObject(field) && !(view instanceof ImageView) && RecordNoteUtil.indexOfColumn(columns, field.getValue()) >= 0) {
                    values.put(field.getValue(), valueOfView(view));
                }
            }
            String names = null, marks = null;
            ArrayList<Object> params = new ArrayList<Object>();
            // Names, markers and params are built in one pass over the map, so their order always
            // matches. For values {Name, Qty} an insert becomes "Insert into T (Name, Qty) values
            // (?, ?)" and an update "Update T set Name = ?, Qty = ? where Id = ?".
            for (String name : values.keySet()) {
                names = GeneralUtil.joinWithComma(names, insert ? name : name + " = ?");
                marks = GeneralUtil.joinWithComma(marks, "?");
                params.add(values.get(name));
            }
            Object[] record = insert ? new Object[columns.size()] : rows.get(current);
            if (insert) {
                sql = "Insert into " + getCaption() + " (" + names + ") values (" + marks + ")";
            } else {
                String where = keyWhere(record, params);
                if (where == null) {
                    return false;
                }
                sql = "Update " + getCaption() + " set " + names + " where " + where;
            }
            RecordNoteUtil.executeUpdateWithParams(sql, params);
            changed = true;
            // After a successful write, the stored row is updated with the written values so the
            // screen, the key and later moves all see them without running the query again.
            for (String name : values.keySet()) {
                int column = RecordNoteUtil.indexOfColumn(columns, name);
                if (column >= 0) {
                    record[column] = values.get(name);
                }
            }
            if (insert) {
                // A new record is appended at the end and becomes current, so a second Save
                // updates it instead of inserting again.
                rows.add(record);
                current = rows.size() - 1;
            }
            InputDialogs.showToastShort(this, GeneralUtil.localizedOrKey(insert ? "Inserted" : "Updated"));
            return true;
        } catch (Exception ex) {
            RecordNoteUtil.showSqlError(this, ex, sql);
            return false;
        }
    }

    private boolean delete() {
        if (current < 0) {
            return false;
        }
        String sql = null;
        try {
            ArrayList<Object> params = new ArrayList<Object>();
            String where = keyWhere(rows.get(current), params);
            if (where == null) {
                return false;
            }
            sql = "Delete from " + getCaption() + " where " + where;
            RecordNoteUtil.executeUpdateWithParams(sql, params);
        } catch (Exception ex) {
            RecordNoteUtil.showSqlError(this, ex, sql);
            return false;
        }
        changed = true;
        // After removal, the same index shows the next record, or the last one when the removed
        // record was last. With 5 rows and current 4, the list has 4 rows and show(3) is called.
        rows.remove(current);
        InputDialogs.showToastShort(this, GeneralUtil.localizedOrKey("Deleted"));
        return rows.isEmpty() ? addRecord() : show(Math.min(current, rows.size() - 1));
    }

    /** A link: SubForm runs its form, ListRows opens its table's rows; an OK result runs onLinkResultOkay. */
    private boolean openLink(FormField field) {
        TableDef link = field.getValueOptions();
        if (link == null) {
            return false;
        }
        // The link is remembered before the activity starts, so its onLinkResultOkay steps can run
        // when the result comes back.
        pendingLink = field;
        // ListRows opens the table-rows screen with the link's where clause and add expressions.
        // Any other command runs the linked form through startQueryEditActivity, using the link's
        // edit mode.
        if (GeneralUtil.equalsNullSafe(link.getCommand(), "ListRows")) {
            Intent intent = RecordNoteUtil.newFormIntent(this, EditTableActivity.class, LIST_ROWS_REQUEST, getDbName(),
                    link.getTableName(), link.getFormName());
            intent.putExtra("initQueryWhereClause", link.getInitQueryWhereClause());
            intent.putExtra("initExpressionsOnAdd", link.getInitExpressionsOnAdd());
            startActivityForResult(intent, LIST_ROWS_REQUEST);
            return true;
        }
        return RecordNoteUtil.startQueryEditActivity(this, SUB_FORM_REQUEST, getDbName(), link.getTableName(),
                link.getFormName(), link.getInitQueryWhereClause(), link.getInitExpressionsOnAdd(), link.getInitEditMode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pending link is cleared on every result, OK or not, so a stale link never receives a
        // later result.
        FormField link = pendingLink;
        pendingLink = null;
        if (resultCode == RESULT_OK && link != null) {
            runSteps(link.getOnLinkResultOkayXml(), link.getId(), "onLinkResultOkay");
        }
    }

    // ---------------------------------------------------------------- steps

    private void runSteps(String stepsXml, String ownerId, String kind) {
        // parseSteps gets the owner id and the event kind along with the XML. The steps then run
        // one after another in list order; sizeOf handles a null list.
        ArrayList<FormAction> steps = FormAction.parseSteps(stepsXml, ownerId, kind);
        for (int i = 0; i < GeneralUtil.sizeOf(steps); i++) {
            runStep(steps.get(i), ownerId);
        }
    }

    /**
     * A step whose run condition holds runs its command on its target (the owner object when none)
     * with its value, then its onSuccess or onFail steps.
     */
    private void runStep(FormAction step, String ownerId) {
        boolean success;
        try {
            // A step whose run condition is false returns without running its onSuccess or onFail
            // steps.
            if (GeneralUtil.isNotBlank(step.getRunCondition()) && !isTrue(evaluate(step.getRunCondition()))) {
                return;
            }
            String target = step.getTargetId() == null ? ownerId : step.getTargetId();
            // The value expression is evaluated before the command runs. A blank expression gives
            // null, so a step without a command then clears its target.
            success = runCommand(step.getCommand(), target, evaluate(step.getValueExpression()));
        } catch (Exception ex) {
            InputDialogs.showNotice(this, GeneralUtil.describeException(ex));
            // An exception in the condition, the value or the command counts as a failure, so the
            // onFail steps still run.
            success = false;
        }
        // The follow-up steps keep the original owner id, so their targets again default to the
        // object that started the chain.
        runSteps(success ? step.joinOnSuccess() : step.joinOnFail(), ownerId, success ? "onSuccess" : "onFail");
    }

    /** One command of the object editor's list; without a command the value goes into the target. */
    private boolean runCommand(String command, String target, Object value) {
        if (command == null) {
            return setTarget(target, value);
        }
        // indexOf above 0 covers the toolbar commands other than Return. Commands not in the
        // toolbar list give -1, so steps may run them without any authority check.
        if (Arrays.asList(BUTTON_COMMANDS).indexOf(command) > 0 && !RecordNoteUtil.hasAccessToTable("RunFormScreen", command)) {
            InputDialogs.showNotice(this, GeneralUtil.localizedOrKey("You.have.no.authority"));
            return false;
        }
        switch (command) {
            case "Add":
                return addRecord();
            case "Delete":
                return delete();
            case "ExportHtml":
                return new RowExporter(this).exportHtml(formLayout);
            case "ExportText":
                return new RowExporter(this).exportText(formLayout);
            case "Next":
                return move(1);
            case "Previous":
                return move(-1);
            case "Options":
                return showOptions();
            case "Return":
                return returnOk();
            case "Save":
                return save();
            case "SetVisible":
                View view = viewOfId(target);
                if (view != null) {
                    view.setVisibility(isTrue(value) ? View.VISIBLE : View.INVISIBLE);
                }
                return view != null;
            case "ShowToast":
                InputDialogs.showToastLong(this, GeneralUtil.valueText(value));
                return true;
            case "ShowInfo":
                InputDialogs.showDialogWithOk(this, GeneralUtil.valueText(value), null);
                return true;
            case "ShowWarning":
                InputDialogs.showNoticeDialog(this, GeneralUtil.valueText(value), null);
                return true;
            case "ShowError":
                InputDialogs.showChoiceDialog(this, RecordNoteUtil.getErrorLabel(), GeneralUtil.valueText(value),
                        RecordNoteUtil.getOkLabel(), null, null, null);
                return true;
            case "Query":
                // The query is run again, and then the position is kept but clamped into the new
                // row range. From a new record (current -1) with 3 rows, min gives -1 and max
                // gives 0, so the first record is shown.
                return query() && (rows.isEmpty() ? addRecord() : show(Math.max(0, Math.min(current, rows.size() - 1))));
            default:
                return false;
        }
    }

    /** The export choices of the Options button. */
    private boolean showOptions() {
        // The inherited records list doubles as the picker's entries, and the click handler reads
        // the choice back from it.
        records = new ArrayList<Object>();
        records.add(RecordNoteUtil.getCommandLabel("ExportHtml"));
        records.add(RecordNoteUtil.getCommandLabel("ExportText"));
        new ListPickerDialog(this, GeneralUtil.localizedOrKey("Options"), records, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                // The chosen entry's first value text is run as a command, with no target or
                // value.
                runCommand(GeneralUtil.firstValueText(records.get(index)), null, null);
            }
        }).show();
        return true;
    }

    /** Puts value into a temp.Var or an object; the screen's own fill, so no onChange steps run. */
    private boolean setTarget(String target, Object value) {
        View view = viewOfId(target);
        // Only existing object ids and names starting with "temp." can be set. Anything else
        // fails, so the step's onFail steps run.
        if (view == null && (target == null || !target.toLowerCase().startsWith("temp."))) {
            return false;
        }
        filling = true;
        try {
            if (view == null) {
                // temp names are stored in lower case, and valueOfName lowercases too, so
                // "Temp.Var1" and "temp.var1" share one slot.
                tempValues.put(target.toLowerCase(), value);
            } else {
                setViewValue(view, value);
            }
        } catch (Exception ex) {
            InputDialogs.showNotice(this, GeneralUtil.describeException(ex));
            return false;
        } finally {
            filling = false;
        }
        // refresh runs after the value is set, so calculated fields and visible conditions that
        // depend on the target update at once, even though onChange was suppressed.
        refresh();
        return true;
    }

    // ---------------------------------------------------------------- expressions

    private static boolean isTrue(Object value) {
        // A Boolean true from a comparison counts as true, as does any value whose text is a yes
        // value. Null and other texts count as false.
        return Boolean.TRUE.equals(value) || GeneralUtil.isYesValue(GeneralUtil.valueText(value));
    }

    /**
     * The value of an expression over the form's object ids, temp.Var1..3 and the record's columns
     * (app.format.ExpressionEvaluator); "a &gt; b" and the other comparisons give a Boolean.
     */
    private Object evaluate(String expression) throws Exception {
        if (GeneralUtil.isBlank(expression)) {
            return null;
        }
        Tokenizer tokens = ExpressionEvaluator.tokenizeComparison(expression);
        StringBuilder left = new StringBuilder(), comparator = new StringBuilder(), right = new StringBuilder();
        // Single-character tokens from "=<>!" that come before any right-hand token form the
        // comparator. If ">" and "=" arrive as separate tokens they join into ">=". Once the right
        // side has started, these characters are kept as part of the right side.
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.getToken(i);
            if (token.length() == 1 && "=<>!".contains(token) && right.length() == 0) {
                comparator.append(token);
            } else {
                (comparator.length() == 0 ? left : right).append(token);
            }
        }
        Object leftValue = signedValue(ExpressionEvaluator.parseExpression(left.toString(), 0));
        if (comparator.length() == 0) {
            return leftValue;
        }
        Object rightValue = signedValue(ExpressionEvaluator.parseExpression(right.toString(), 0));
        return ExpressionEvaluator.evaluateCondition(leftValue, rightValue, comparator.toString());
    }

    private Object signedValue(ColumnExpression node) throws Exception {
        Object value = valueOf(node);
        // A leading minus is applied as 0 minus the value, so "-x" and "0 - x" give the same
        // result.
        return node != null && node.getSignArithmetic() == '-' ? ExpressionEvaluator.applyArithmetic(0, value, (byte) '-') : value;
    }

    /** A function's value, the sum or product of the sub-nodes (each with its operator), a literal or a name's value. */
    private Object valueOf(ColumnExpression node) throws Exception {
        if (node == null) {
            return null;
        }
        int count = GeneralUtil.sizeOf(node.getSubColumns());
        // A function's arguments are each evaluated with their own sign and passed to
        // evaluateFunction in order.
        if (node.getFuncName() != null) {
            Object[] args = new Object[count];
            for (int i = 0; i < count; i++) {
                args[i] = signedValue(node.getSubColumn(i));
            }
            return ExpressionEvaluator.evaluateFunction(node.getFuncName(), args);
        }
        if (count > 0) {
            // The first sub-node's sign acts as a unary sign, while each later sub-node's sign is
            // the operator that joins it to the result so far. For "a - b + 2" the result is a,
            // then a - b, then (a - b) + 2.
            Object result = signedValue(node.getSubColumn(0));
            for (int i = 1; i < count; i++) {
                result = ExpressionEvaluator.applyArithmetic(result, valueOf(node.getSubColumn(i)), node.getSubColumn(i).getSignArithmetic());
            }
            return result;
        }
        String token = GeneralUtil.trimText(node.getContent());
        if (ExpressionEvaluator.isNullKeyword(token)) {
            return null;
        }
        // A token that is neither the null keyword nor a literal is looked up as a name.
        Object literal = ExpressionEvaluator.parseLiteral(token);
        return literal != null ? literal : valueOfName(token);
    }

    private Object valueOfName(String name) throws Exception {
        // Names are looked up in a fixed order: temp variables first, then object ids, then
        // columns. An object whose id equals a column name therefore hides that column's stored
        // value.
        if (name.toLowerCase().startsWith("temp.")) {
            return tempValues.get(name.toLowerCase());
        }
        View view = viewOfId(name);
        if (view != null) {
            return valueOfView(view);
        }
        int column = RecordNoteUtil.indexOfColumn(columns, name);
        if (column >= 0) {
            // While a new record is being added there is no stored row, so a column's value comes
            // from the add expressions, or is null when none set it.
            return current >= 0 ? rows.get(current)[column] : addValues.get(name);
        }
        // A name that matches nothing throws, so the calling step or refresh reports it instead of
        // treating it as null.
        throw new Exception(GeneralUtil.formatLocalized("Unknown.nameX", GeneralUtil.quoteSingle(name)));
    }

    // ---------------------------------------------------------------- RowExporter

    public boolean saveHtmlExport(String fileName, String html, ArrayList<String> imageNames) {
        // The HTML text and its picture file names are passed on unchanged to the inherited
        // exportDataWithAttachments.
        return exportDataWithAttachments(fileName, html, imageNames);
    }

    public boolean saveTextExport(String fileName, String text) {
        return exportData(fileName, text);
    }
}
