/*
 * Shows a filter form over a table's columns and stores the filters back on the caller's column
 * objects. The constructor fixes the title, the column list and the operator choices. onCreate
 * then builds the view: a header bar, a scrolling table with one row of label, operator and value
 * per column, and an OK/Cancel bar. The two field lists stay index-aligned with the column list,
 * which lets applyFilters pair each field with its column when OK is pressed, before the OK
 * callback runs.
 */
package app.db;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import midavia.rfnutil.GeneralUtil;

/**
 * The query dialog of the row browser: one row per column with an operator and a value. OK
 * writes each filter into the column itself, the operator as its alias and the value as its
 * comment (EditTableActivity.buildFilterSql reads them back), then calls the OK listener. A
 * column with a blank value gets no operator, so it does not filter.
 */
public class TableQueryDialog extends InputFormDialog {

    /**
     * The picker lists operators in this order, and the first one is shown for any column with no
     * stored alias.
     */
    private static final String[] OPERATORS = {"=", "<>", "<", "<=", ">", ">=", "like"};

    /**
     * Both lists are filled in the same pass and in column order, so index i of each belongs to
     * rows.get(i); applyFilters depends on this pairing.
     */
    private ArrayList<EditText> operatorFields;
    private ArrayList<EditText> valueFields;

    public TableQueryDialog(Context context, String dbName, String tableName, ArrayList<FieldDefinition> columns,
                            DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        super(context, okListener, cancelListener);
        // For example, dbName "main" and tableName "users" give the localized "Query" text
        // followed by ": main.users".
        this.title = GeneralUtil.localizedOrKey("Query") + ": " + dbName + "." + tableName;
        // The caller's list itself is kept, not a copy, so applyFilters changes the same
        // FieldDefinition objects the caller holds.
        this.rows = columns;
        this.items = new ArrayList<Object>();
        for (String operator : OPERATORS) {
            items.add(operator);
        }
    }

    private View createQueryView() {
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Weight 1 lets the title take the leftover width in the header and the scroll view take
        // the leftover height between the two bars.
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout linear1 = new LinearLayout(context);
        linear1.setLayoutParams(params1);
        linear1.setOrientation(LinearLayout.VERTICAL);
        LinearLayout linear2 = new LinearLayout(context);
        linear1.addView(linear2);
        linear2.setLayoutParams(params3);
        linear2.setOrientation(LinearLayout.HORIZONTAL);
        linear2.setBackgroundColor(Color.DKGRAY);
        TextView text1 = createTextView(title, titleTextSize, whiteColor);
        text1.setLayoutParams(params2);
        text1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        View.OnClickListener cancelClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        };
        linear2.addView(text1);
        // The listener is on the whole header bar, so tapping the title or the "[X]" label, which
        // has no listener of its own, cancels.
        linear2.setOnClickListener(cancelClick);
        text1 = createTextView("[X]", titleTextSize, whiteColor);
        text1.setLayoutParams(params4);
        linear2.addView(text1);

        // An operator field opens the operator list; the picked one replaces its text.
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped field is saved in the shared inputField so the picker callback knows
                // which operator text to replace.
                inputField = (EditText) v;
                // The picker opens with the current operator preselected, found by matching the
                // field's text against the items.
                new ListPickerDialog(context, GeneralUtil.localizedOrKey("Operator"), items,
                        GeneralUtil.indexOfText(items, GeneralUtil.asText(inputField.getText())),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int index) {
                                inputField.setText(GeneralUtil.asText(items.get(index)));
                            }
                        }).show();
            }
        };
        ScrollView scroll = new ScrollView(context);
        scroll.setLayoutParams(params2);
        linear1.addView(scroll);
        table = new TableLayout(context);
        table.setLayoutParams(params3);
        scroll.addView(table);
        operatorFields = new ArrayList<EditText>();
        valueFields = new ArrayList<EditText>();
        int count = GeneralUtil.sizeOf(rows);
        for (int i = 0; i < count; i++) {
            FieldDefinition column = rows.get(i);
            TableRow row = new TableRow(context);
            // Even rows use the background color and odd rows the border color, giving alternating
            // stripes.
            row.setBackgroundColor((i % 2 == 0) ? backgroundColor : borderColor);
            table.addView(row);
            // A blank label falls back to the column name, and the same text becomes the value
            // field's tag.
            String label = GeneralUtil.isBlank(column.getLabel()) ? column.getName() : column.getLabel();
            row.addView(createTextView(label, textSize, accentColor));
            EditText operator = new EditText(context);
            operator.setText(GeneralUtil.isBlank(column.getAlias()) ? OPERATORS[0] : column.getAlias());
            // The field can't take focus, so the keyboard never opens for it; its text changes
            // only through the picker.
            operator.setFocusable(false);
            operator.setOnClickListener(itemClickListener);
            operatorFields.add(operator);
            row.addView(operator);
            EditText value = new EditText(context);
            // An earlier filter value, kept as the comment, is filled back in, and the data type
            // appears as a hint while the field is empty.
            value.setText(column.getComment());
            value.setHint(column.getDataType());
            value.setTag(label);
            value.setMinEms(6);
            attachInputBehavior(value);
            valueFields.add(value);
            row.addView(value);
        }

        linear2 = new LinearLayout(context);
        linear1.addView(linear2);
        linear2.setLayoutParams(params3);
        linear2.setBackgroundColor(Color.DKGRAY);
        linear2.setGravity(Gravity.CENTER);
        Button button = new Button(context);
        button.setText(GeneralUtil.localizedOrKey("OK"));
        // This tag is set only on OK, and the OK handler passes this view to onItemClicked.
        button.setTag(Integer.valueOf(0));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filters are written first, so the columns already hold the new values when
                // onItemClicked hands control on.
                applyFilters();
                onItemClicked(v);
            }
        });
        linear2.addView(button);
        button = new Button(context);
        button.setText(GeneralUtil.localizedOrKey("Cancel"));
        button.setOnClickListener(cancelClick);
        linear2.addView(button);
        return linear1;
    }

    private void applyFilters() {
        // The loop needs createQueryView to have run, since the field lists are created there.
        for (int i = 0; i < valueFields.size(); i++) {
            FieldDefinition column = rows.get(i);
            String value = GeneralUtil.asText(valueFields.get(i).getText());
            // A blank value clears both the comment and the alias. For example, value "5" with
            // operator ">" stores comment "5" and alias ">", while an empty value stores null in
            // both.
            column.setComment(GeneralUtil.isBlank(value) ? null : value);
            column.setAlias(GeneralUtil.isBlank(value) ? null : GeneralUtil.asText(operatorFields.get(i).getText()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view and its field lists are built here and not in the constructor, so applyFilters
        // can only run once the dialog has been created.
        setContentView(createQueryView());
    }
}
