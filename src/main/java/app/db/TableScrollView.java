/*
 * Builds a vertical scroll view of caller-given width and full parent height. It contains a
 * horizontal scroll view, which holds a TableLayout sized to its content, so a table larger than
 * its box scrolls both ways. Callers fill the table through getTableLayout, and RowExporter reads
 * it back for the html export.
 */
package app.db;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TableLayout;

/**
   Vertically and horizontally scrollable holder of a table layout.
*/
public class TableScrollView extends ScrollView {

    private TableLayout table;

    public TableScrollView(Context context, int width) {
        super(context);
        this.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT));
        // Nesting the horizontal scroll view inside the vertical one is what gives scrolling on
        // both axes, since each view scrolls along only one.
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
        horizontalScrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        this.addView(horizontalScrollView);
        table = new TableLayout(context);
        table.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        table.setPadding(2, 1, 1, 1);
        horizontalScrollView.addView(table);
    }

    public TableLayout getTableLayout() {
        return this.table;
    }

}
