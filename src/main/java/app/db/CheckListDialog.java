/*
 * Shows a modal list of check boxes, one per choice, under a dark title bar, and reports the
 * result through the listener given to the constructor. The constructor only stores the initial
 * states. onCreate builds the view, which fills checkBoxes, and the caller then reads the user's
 * choices with getCheckedStates, usually inside the OK listener, because the dialog is dismissed
 * right after that listener returns. Tapping a row toggles its box; OK goes to onItemClicked,
 * while the title bar and Cancel go to onCancelClicked.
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import midavia.rfnutil.GeneralUtil;

public class CheckListDialog extends InputFormDialog
{
    /**
     * Initial states from the constructor; read once, when onCreate builds the view, and never
     * updated by the user's taps.
     */
    private boolean  []selected;
    /**
     * One box per choice, in choice order; stays null until onCreate runs, or when the view was
     * built without rows, and then getCheckedStates returns null.
     */
    private CheckBox []checkBoxes;

    public CheckListDialog(Context context, String label, ArrayList<Object> choices, boolean []checked, DialogInterface.OnClickListener listener)
    {
        this(context, label, choices, checked, listener, null);
    }
    public CheckListDialog(Context context, String label, ArrayList<Object> choices, boolean []checked, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancelListener)
    {
        // No selected index is passed up, because this dialog keeps its own per-row states in
        // selected.
        super(context, label, choices, null, listener, cancelListener);
        selected    = checked;
        checkBoxes  = null;
    }
    /**
     * Returns after the title bar alone when choices is empty or when checked does not have
     * exactly one entry per choice. For example, three choices with a two-element or null array
     * give a title-only dialog with no check boxes.
     */
    private View createCheckView(String label, ArrayList<Object> choices, boolean []checked)
    {
        String text;
        int count;

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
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
        text       = label;
        count = GeneralUtil.sizeOf(choices);
        if (count == 0)
            text = text + "(" + GeneralUtil.translateKey("Absent") + ")";
        TextView text1 = createTextView(text, 19, Color.WHITE);
        text1.setLayoutParams(params2);
        text1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        View.OnClickListener listener1 = new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        };
        linear2.addView(text1);
        linear2.setOnClickListener(listener1);
        text1 = createTextView("[X]", 19, Color.WHITE);
        text1.setLayoutParams(params4);
        text1.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        linear2.addView(text1);
        if (count == 0)
            return linear1;
        if (count != ((checked == null)? 0 : checked.length))
            return linear1;
        View.OnClickListener listener2 = new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked(v);
            }
        };
        View.OnClickListener nextInput = new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                findNextInput(v);
            }
        };
        ScrollView scroll = new ScrollView(context);
        scroll.setLayoutParams(params2);
        scroll.setPadding(2, 0, 2, 0);
        linear1.addView(scroll);
        TableLayout table = new TableLayout(context);
        table.setLayoutParams(params3);
        // Allocated only after both early returns, so a non-null array always holds exactly count
        // boxes matching the choices.
        checkBoxes = new CheckBox[count];
        scroll.addView(table);
        boolean isChecked;
        Object choice;
        CheckBox checkBox;
        Object []itemArr;
        int cellCount;
        for (int i = 0; i < count; i++) {
            choice = choices.get(i);
            TableRow row = new TableRow(context);
            // Even rows are white and odd rows use a second fixed colour.
            row.setBackgroundColor((i % 2 == 0)? Color.WHITE : 0xffddeede);
            // findNextInput reads this index tag to find the matching box.
            row.setTag(Integer.valueOf(i));
            // Tapping anywhere on the row, including its text, toggles the box.
            row.setOnClickListener(nextInput);
            table.addView(row);
            checkBox = new CheckBox(context);
            isChecked= checked[i];
            checkBox.setChecked(isChecked);
            checkBox.setPadding(10, 0, 5, 0);
            checkBoxes[i] = checkBox;
            row.addView(checkBox);
            // A plain choice gives one text cell. An Object[] choice spreads its elements over
            // cells, with the first cell in a highlight colour and the rest black, so {key, name}
            // shows the highlighted key followed by the name.
            if (!(choice instanceof Object[]))
                row.addView(createTextView(GeneralUtil.valueText(choice), 18, 0xff000088));
            else
            {
                itemArr = (Object [])choice;
                cellCount = (itemArr == null)? 0 : itemArr.length;
                for (int j = 0; j < cellCount; j++) {
                    text = GeneralUtil.valueText(itemArr[j]);
                    isChecked= (j == 0);
                    row.addView(createTextView((String)text, 18, isChecked? 0xff000088 : Color.BLACK));
                }
            }
        }
        linear2 = new LinearLayout(context);
        linear1.addView(linear2);
        linear2.setLayoutParams(params3);
        linear2.setOrientation(LinearLayout.HORIZONTAL);
        linear2.setBackgroundColor(Color.DKGRAY);
        linear2.setGravity(Gravity.CENTER);
        Button button = new Button(context);
        button.setText(GeneralUtil.localizedOrKey("OK"));
        button.setTextSize(19);
        button.setTextColor(0xff000088);
        button.setLayoutParams(params4);
        // OK goes through onItemClicked, which fires the result listener; Cancel shares listener1
        // with the title bar.
        button.setOnClickListener(listener2);
        linear2.addView(button);
        linear2.addView(createTextView(GeneralUtil.repeatSpaces(3), 18, 0xff000088));
        button = new Button(context);
        button.setText(GeneralUtil.localizedOrKey("Cancel"));
        button.setTextSize(19);
        button.setTextColor(0xff000088);
        button.setLayoutParams(params4);
        button.setOnClickListener(listener1);
        linear2.addView(button);
        return linear1;
    }
    /**
     * Returns false with no change when the view has no tag, its tag does not convert to an int
     * (it becomes -1), or the index falls outside checkBoxes.
     */
    private boolean findNextInput(View child)
    {
        int index = GeneralUtil.toIntOr(((child != null)? child.getTag() : null), -1);
        if (index < 0 || index >= ((checkBoxes == null)? 0 : checkBoxes.length))
            return false;
        CheckBox box = checkBoxes[index];
        box.setChecked(!box.isChecked());
        return true;
    }
    //
    // Override methods, InputFormDialog
    //
    @Override
    protected void onItemClicked(View child)
    {
        // The listener runs before dismiss, gets the dialog itself and which=0, and can cast the
        // dialog to call getCheckedStates.
        if (itemListener != null)
            itemListener.onClick(this, 0);
        dismiss();
    }
    /**
     * Returns a fresh snapshot of the current box states in choice order, or null when no boxes
     * were built.
     */
    public boolean[] getCheckedStates() //reading the check states
    {
        int count = (checkBoxes == null)? 0 : checkBoxes.length;
        if (count == 0)
            return null;
        boolean []result = new boolean[count];
        for (int i = 0; i < count; i++)
        result[i] = checkBoxes[i].isChecked();
        return result;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Because the view is built here, checkBoxes exists only after the dialog has been
        // created.
        setContentView(createCheckView(label, choices, selected));
    }
}
