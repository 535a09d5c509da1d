/*
 * A Dialog base class that holds the inputs for a choice or form dialog, along with fixed colors,
 * padding and text sizes used to build TextViews. An item click reads the index from the clicked
 * view's tag, stores it in selectedIndex, notifies itemListener and dismisses the dialog.
 * Cancelling clears selectedIndex, notifies cancelListener and cancels. Each EditText gets a
 * shared click listener from RecordNoteUtil and a lazily built key listener: Enter moves to the
 * next editable EditText in the enclosing layout, or hides the soft keyboard when there is none.
 */
package app.db;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.InputDialogs;

public class InputFormDialog extends Dialog {

    //layout
    protected final int hintColor = Color.DKGRAY;
    protected final int whiteColor = Color.WHITE;
    protected final int accentColor = 0xff000088;
    protected final int blackColor = Color.BLACK;
    protected final int dividerColor = 0xff880000;
    protected final int errorColor = 0xffff0000;
    protected final int backgroundColor = Color.WHITE;
    protected final int borderColor = 0xffddeede;
    /**
     * Padding values go straight to View.setPadding, which takes pixels, so they are not scaled
     * for screen density.
     */
    private final short paddingLeft = 7;
    private final short paddingRight = 7;
    private final short paddingTop = 13;
    private final short paddingBottom = 13;
    /**
     * TextView.setTextSize(float) reads these values as scaled pixels (sp).
     */
    protected final float titleTextSize = 19;
    protected final float textSize = 18;

    //input
    protected String label;
    protected ArrayList<Object> choices;
    /**
     * A null value means no valid item is chosen; cancel and an unusable tag both leave it null.
     */
    protected Integer selectedIndex;
    protected String title;
    protected String message;

    protected ArrayList<FieldDefinition> rows;
    protected TableLayout table;

    protected ArrayList<Object> items;
    protected EditText inputField;

    //callbacks
    protected Context context;
    protected DialogInterface.OnClickListener dismissListener;
    protected DialogInterface.OnClickListener itemListener;
    protected DialogInterface.OnClickListener cancelListener;
    protected View.OnClickListener textClickListener;
    protected View.OnClickListener itemClickListener;
    protected View.OnKeyListener keyListener;
    private boolean showTitle;

    public InputFormDialog(Context context, String label, ArrayList<Object> choices, Integer selectedIndex,
                           DialogInterface.OnClickListener itemListener, DialogInterface.OnClickListener cancelListener) {
        super(context);
        this.context = context;
        this.label = label;
        this.choices = choices;
        this.selectedIndex = selectedIndex;
        this.itemListener = itemListener;
        this.cancelListener = cancelListener;
        this.showTitle = true;
    }

    /**
     * The given dismissListener becomes itemListener through this(...), while the dismissListener
     * field is then set to null, so the listener fires only on an item click. The title flag is
     * also turned off.
     */
    public InputFormDialog(Context context, DialogInterface.OnClickListener dismissListener, DialogInterface.OnClickListener cancelListener) {
        this(context, null, null, null, dismissListener, cancelListener);
        this.title = null;
        this.message = null;
        this.rows = null;
        this.table = null;
        this.itemClickListener = null;
        this.items = null;
        this.inputField = null;
        this.dismissListener = null;
        this.textClickListener = null;
        this.keyListener = null;
        this.showTitle = false;
    }

    protected TextView createTextView(String text, float textSize, int textColor) {

        final int padLeft = paddingLeft;
        final int padTop = paddingTop;
        final int padRight = paddingRight;
        final int padBottom = paddingBottom;

        return createPaddedTextView(text, textSize, textColor, padLeft, padTop, padRight, padBottom);
    }

    protected TextView createPaddedTextView(String text, float size, int color, int left, int top, int right, int bottom) {

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(size);
        textView.setTextColor(color);

        textView.setPadding(left, top, right, bottom);
        textView.setMinLines(1);

        return textView;
    }

    /**
     * selectedIndex is cleared before the listener runs, so the listener and later readers see no
     * choice; 0 is passed as the "which" argument.
     */
    protected void onCancelClicked() {

        selectedIndex = null;

        if (cancelListener != null) {
            cancelListener.onClick(InputFormDialog.this, 0);
        }

        InputFormDialog.this.cancel();
    }

    protected void onItemClicked(View selectedView) {

        try {

            // The view's tag carries the item index; a missing tag or one that cannot be converted
            // falls back to -1.
            Object index = (selectedView == null) ? null : selectedView.getTag();

            int itemIndex = GeneralUtil.toIntOr(index, -1);

            // A tag of 2 gives selectedIndex 2 and itemListener.onClick(this, 2); -1 gives null,
            // and the listener is skipped.
            selectedIndex = (itemIndex < 0) ? null : itemIndex;

            if (itemListener != null && selectedIndex != null) {

                itemListener.onClick(InputFormDialog.this, itemIndex);
            }

            // The dialog dismisses even when no valid index was found.
            dismiss();

        } catch (Exception e) {

            // If the conversion or the listener throws, dismiss() is skipped, so the dialog stays
            // open and the error is shown as a notice.
            String message = GeneralUtil.describeException(e);

            InputDialogs.showNotice(context, message);
        }

    }

    protected void attachInputBehavior(EditText input) {

        // Because the field is not focusable, a tap runs the click listener instead of placing
        // focus directly.
        input.setFocusable(false);

        input.setOnClickListener(getClickListener());

        input.setOnKeyListener(getKeyListener());
    }

    /**
     * Built once and cached, so every input shares the same listener instance.
     */
    protected View.OnClickListener getClickListener() {

        if (textClickListener != null) {
            return textClickListener;
        }

        this.textClickListener = RecordNoteUtil.createFocusListener(context);

        return textClickListener;
    }

    protected View.OnKeyListener getKeyListener() {

        if (keyListener != null) {
            return keyListener;
        }

        this.keyListener = new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {

                // Returning false for key-up and other actions lets the normal handling continue,
                // so each Enter press acts once, on key-down.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {

                    return false;
                }

                if (view == null || !(view instanceof EditText)) {
                    return false;
                }

                EditText currentInput = (EditText) view;

                EditText nextInput = findNextInput(currentInput);

                // On the last editable field the soft keyboard is hidden instead of moving on.
                if (nextInput == null) {

                    InputMethodManager im
                            = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (im != null && im.isActive()) {

                        im.hideSoftInputFromWindow(currentInput.getWindowToken(), 0);
                    }

                } else {

                    // performClick is used because inputs are not focusable; it runs the same
                    // shared click listener the user's tap would.
                    nextInput.performClick();
                }

                // Consuming the key keeps Enter from reaching the EditText as input.
                return true;
            }

        };

        return keyListener;
    }

    // Finds the next editable EditText after the current one, scanning the rows of the enclosing layout
    private EditText findNextInput(View current) {

        // The expected layout is an EditText inside a row LinearLayout, inside an outer
        // LinearLayout of rows; TableLayout and TableRow both extend LinearLayout. With rows A, B,
        // C where B has input type 0, the scan from A skips B and returns C.
        final ViewParent parent = (current == null) ? null : current.getParent();

        if (parent == null) {

            return null;
        }

        final ViewParent grandParent = parent.getParent();

        final LinearLayout layout = (grandParent instanceof LinearLayout) ? (LinearLayout) grandParent : null;

        final int innerTableRowCount = (layout == null) ? 0 : layout.getChildCount();

        if (innerTableRowCount <= 0) {

            return null;
        }

        boolean isNextField = false;

        int i = 0;

        // The do-while is safe because an empty outer layout returns above; for an empty row,
        // getChildAt(0) returns null, which fails the instanceof check.
        do {

            View row = layout.getChildAt(i);

            if (row instanceof LinearLayout) {

                final int inputFiledCount = ((LinearLayout) row).getChildCount();

                int j = 0;

                do {

                    View inputField = ((LinearLayout) row).getChildAt(j);

                    if (inputField instanceof EditText) {

                        if (!isNextField) {

                            if (current == inputField) {

                                isNextField = true;
                            }

                        } else {

                            EditText nextInput = (EditText) inputField;

                            // Input type 0 (TYPE_NULL) marks a field that takes no typing, so it
                            // is skipped as a target.
                            boolean readOnlyField = (nextInput.getInputType() == 0);

                            if (!readOnlyField) {

                                return nextInput;
                            }
                        }
                    }

                    j++;

                } while (j < inputFiledCount);

            }

            i++;

        } while (i < innerTableRowCount);

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When showTitle is set the window title bar is removed; this request must run in
        // onCreate, before content is added.
        if (showTitle) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

    }

}
