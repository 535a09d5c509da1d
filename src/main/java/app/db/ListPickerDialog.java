/*
 * Shows a modal single-choice list under a dark title bar and can highlight one row as already
 * selected. onCreate builds the view from the label, choices and selectedIndex held by
 * InputFormDialog. Each row is a horizontal strip tagged with its index and wired to
 * onItemClicked, while the title bar and its [X] go to onCancelClicked. Choices may be plain
 * values, bitmaps, or Object[] arrays whose elements become side-by-side cells.
 */
package app.db;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import midavia.rfnutil.GeneralUtil;

public class ListPickerDialog extends InputFormDialog
{
    public ListPickerDialog(Context context, String label, ArrayList<Object> choices, DialogInterface.OnClickListener listener)
    {
        // Without an index no row is highlighted, and no cancel listener is set.
        super(context, label, choices, null, listener, null);
    }
    public ListPickerDialog(Context context, String label, ArrayList<Object> choices, Integer index, DialogInterface.OnClickListener listener)
    {
        super(context, label, choices, index, listener, null);
    }
    public ListPickerDialog(Context context, String label, ArrayList<Object> choices, Integer index, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancelListener)
    {
        super(context, label, choices, index, listener, cancelListener);
    }
    /**
     * A Bitmap becomes a scaled image view, which requires context to be an Activity; any other
     * value becomes text. The text colour depends on whether the row is the selected one and
     * whether this is the first cell, which gives four colours, and selected rows are also bold.
     * For example, with selectedIndex 2, a row {key, name} at position 2 shows both cells bold,
     * with the key and the name in two different selected colours.
     */
    private View createCellView(Object v, boolean selected, int index)
    {
        if (v != null && v instanceof Bitmap)
            return RecordNoteUtil.makeScaledImageView((Activity)context, (Bitmap)v);
        int textColor = (selected)? (index == 0)? 0xff880000 : 0xffff0000 : (index == 0)? 0xff000088 : 0xff000000;
        TextView view = createTextView(GeneralUtil.valueText(v), 18, textColor);
        if (selected)
            view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }
    /**
     * Returns only the title bar when choices is empty, so an empty list leaves no row to tap.
     */
    private View createSectorView(String label, ArrayList<Object> choices, Integer selectedIndex)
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
        text  = label;
        count = GeneralUtil.sizeOf(choices);
        // An empty list gets the translated "Absent" key appended to its title.
        if (count == 0)
            text = text + "(" + GeneralUtil.translateKey("Absent") + ")";
        TextView text1 = createTextView(text, 19, Color.WHITE);
        text1.setLayoutParams(params2);
        text1.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        View.OnClickListener listener1 = new View.OnClickListener() {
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
        View.OnClickListener listener2 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClicked(v);
            }
        };
        ScrollView scroll = new ScrollView(context);
        scroll.setLayoutParams(params2);
        scroll.setPadding(2, 0, 2, 0);
        linear1.addView(scroll);
        LinearLayout linear3 = new LinearLayout(context);
        linear3.setOrientation(LinearLayout.VERTICAL);
        linear3.setLayoutParams(params3);
        scroll.addView(linear3);
        Object choice;
        boolean selected;
        LinearLayout linear4;
        Object []itemArr;
        int cellCount;
        for (int i = 0; i < count; i++) {
            choice = choices.get(i);
            linear4 = new LinearLayout(context);
            linear4.setOrientation(LinearLayout.HORIZONTAL);
            linear4.setLayoutParams(params3);
            linear4.setBackgroundColor((i % 2 == 0)? Color.WHITE : 0xffddeede);
            // The tag carries the row index, the only link from the tapped view back to its
            // position in choices.
            linear4.setTag(Integer.valueOf(i));
            linear4.setOnClickListener(listener2);
            linear3.addView(linear4);
            // A null selectedIndex, or one outside 0 to count-1, highlights no row.
            selected = (selectedIndex != null && selectedIndex.intValue() == i);
            if (!(choice instanceof Object[]))
                linear4.addView(createCellView(choice, selected, 0));
            else
            {
                itemArr = (Object [])choice;
                // Each element gets its own cell with j as its cell index, so only element 0 gets
                // the first-cell colour; a zero-length array gives an empty row.
                cellCount = (itemArr == null)? 0 : itemArr.length;
                for (int j = 0; j < cellCount; j++)
                    linear4.addView(createCellView(itemArr[j], selected, j));
            }
        }
        return linear1;
    }
    //
    // Override methods, InputFormDialog
    //
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The content is built at creation time from the state stored by the constructor.
        setContentView(createSectorView(label, choices, selectedIndex));
    }
}
