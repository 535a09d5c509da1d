/*
 * Lets the user design a list report over one database table: each table column gets a row of
 * views where it can be chosen and given a sort position, an ascending or descending mark and a
 * SUM or COUNT summary. Per-column state lives in columnMaps, an array of HashMaps that hold the
 * column name and references to that row's views. Click handlers edit those views in place and
 * keep the chosen columns together at the top. buildQuery turns the views into a SELECT statement
 * plus a flat key map. runReport returns the SQL in an Intent and keeps the maps in the session,
 * while saveReport writes the key map as a tagged text file that loadReport reads back into the
 * rows.
 */
package midavia.recordformnote;

import app.db.FieldDefinition;
import app.db.ListPickerDialog;
import app.db.RecordNoteUtil;
import app.format.ExpressionEvaluator;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import midavia.rfnutil.FileUtil;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.InputDialogs;

public class RepListDesignActivity extends BaseActivity {

	/**
	 * Keys inside each column map: COLUMN_NAME holds the qualified column name, and the keys
	 * ending in _TV or _CB hold that row's views.
	 */
	private final String columnNameKey = "COLUMN_NAME";
	private final String showViewKey = "COLUMN_SHOW_TV";
	/**
	 * The lowercase tags name the elements inside each column block of a saved report file;
	 * orderTag, ascendingTag and summaryTag also key the plain values that columnState copies into
	 * a saved map.
	 */
	private final String columnTag = "column";
	private final String nameTag = "name";
	private final String selectedTag = "selected";
	private final String chooseBoxKey = "COLUMN_CHOOSE_CB";
	private final String orderViewKey = "COLUMN_ORDER_TV";
	private final String ascendingViewKey = "COLUMN_ASCENDING_TV";
	private final String orderTag = "order";
	private final String ascendingTag = "ascending";
	private final String summaryViewKey = "COLUMN_SUMMARY_TV";
	private final String summaryTag = "summary";
	/**
	 * These two serve three roles: tag names in the saved file, key suffixes after reportKeyPrefix
	 * in the session, and keys in the map buildQuery returns.
	 */
	private final String rowOrderSelectedTag = "rowOrderSelected";
	private final String subTotalsSelectedTag = "subTotalsSelected";

	private final short headerTextSize = 18;
	private final short labelTextSize = 16;
	private final short paddingTop = 15;
	private final short paddingBottom = 17;
	private final short paddingLeft = 10;
	private final short paddingRight = 10;

	/**
	 * ARGB colors; data rows alternate between evenRowColor and oddRowColor by array index.
	 */
	private final int headerColor = 0xffffff99;
	private final int evenRowColor = 0xffffffff;
	private final int oddRowColor = 0xffffedff;

	/**
	 * Shown in the Asc.Desc cell; buildQuery sorts descending only on the exact descending mark,
	 * and treats any other text as ascending.
	 */
	private final String ascendingMark = "[+]";
	private final String descendingMark = "[-]";
	/**
	 * Session key suffix under which the name of the last loaded or saved report file is kept for
	 * each database and table.
	 */
	private final String loadedFileNameKey = "loadedFileName";
	private final String columnsArrayKey = "REP_LIST_COLUMNS_ARRAY";

	/**
	 * Column metadata read from the session in onCreate; it supplies the column list, the data
	 * types that toggleSummary checks, and the names that a loaded report is checked against.
	 */
	private ArrayList<FieldDefinition> keyColumns = null;
	private String whereClause = null;
	/**
	 * One HashMap per table column, in display order; each view in a row carries that row's index
	 * as its tag, so handlers find the map through the clicked view.
	 */
	private Object[] columnMaps = null;
	private TableLayout mainTable = null;
	private TableLayout bottomTable = null;
	private CheckBox rowOrderCheck = null;
	private CheckBox subTotalsCheck = null;
	private ImageButton loadButton = null;
	/**
	 * Cached file list; the chooser dialog's item index is an index into it, and saving resets it
	 * so the next chooser lists the folder again.
	 */
	private ArrayList<String> reportFileNames = null;
	/**
	 * Name of the report currently loaded or last saved, without extension when set by loadReport;
	 * it is the default save name and the one name that can be saved over without a prompt.
	 */
	private String loadedFileName = null;

	// get record order from view t
	private int readOrder(HashMap<String, Object> t) {
		// Returns -1 when the map holds no order view yet; otherwise the text is converted by
		// GeneralUtil.toIntOrZero, and callers treat any value below 1 as no sort position.
		TextView orderView = (TextView) t.get(orderViewKey);
		if (orderView == null) {
			return -1;
		}
		int order = GeneralUtil.toIntOrZero(orderView.getText());
		return order;
	}

	// return the max order of checked items
	private int maxOrder(Object[] tarray) {
		// Unchecked rows are ignored even if their order cell still holds text, and the result is
		// 0 when no checked row has a positive order. Example: checked orders 1 and 3 plus an
		// unchecked 4 give 3.
		int maxo = 0;
		int count = tarray == null ? 0 : tarray.length;

		// get all items with order data
		for (int i = 0; i < count; i++) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> t = (HashMap<String, Object>) tarray[i];
			// checked?
			CheckBox cb = (CheckBox) t.get(chooseBoxKey);
			if (cb == null) {
				continue;
			}
			if (!cb.isChecked()) {
				continue;
			}
			int order = readOrder(t);
			if (order > maxo) {
				maxo = order;
			}
		}

		return maxo;
	}

	// return the index of the first record whose check state equals check
	private int indexOfChecked(Object[] tarray, boolean check) {
		// Rows whose map has no checkbox are skipped, so only drawn rows count; -1 means no match.
		// toggleColumnChoose calls it with false to find the first unchosen slot.
		int count = tarray == null ? 0 : tarray.length;
		for (int i = 0; i < count; i++) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> t = (HashMap<String, Object>) tarray[i];
			// checked?
			CheckBox cb = (CheckBox) t.get(chooseBoxKey);
			if (cb == null) {
				continue;
			}
			if (check == cb.isChecked()) {
				return i;
			}
		}

		return -1;
	}

	// create text view with text
	private TextView createLabel(String text, float textSize) {
		// setMinLines(1) keeps a view with empty or null text one line tall; the order, mark and
		// summary cells start out that way.
		TextView tv = new TextView(this);
		tv.setText(text);
		tv.setTextSize(textSize);
		tv.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		tv.setMinLines(1);
		return tv;
	}

	// create one record for each column
	private boolean buildColumnRows(String dbName, String tableName, Object[] tarray,
			TableLayout holderTable, boolean fromSession) {
		// Returns false without touching the table when either argument is missing; otherwise it
		// clears holderTable, then draws a header and one row per column and stores each new view
		// in the matching map of tarray.
		if (tarray == null || holderTable == null) {
			return false;
		}

		int count = tarray.length;

		// Keys passed through translateKey, in the same left-to-right order in which views are
		// added to each data row.
		String[] headers = { "List.Column", "Choose", "ColOrder", "Asc.Desc", "Summary" };

		// create header row
		TableRow headerRow = new TableRow(this);
		headerRow.setBackgroundColor(headerColor);
		for (int i = 0; i < headers.length; i++) {
			// text view
			TextView headerTV = this.createHeaderText(GeneralUtil.translateKey(headers[i]));
			headerTV.setTypeface(Typeface.DEFAULT_BOLD);
			// Add the TextView to the new TableRow
			headerRow.addView(headerTV);
		}

		// bind header row to table
		holderTable.removeAllViews();
		holderTable.addView(headerRow);

		// create event handlers
		View.OnClickListener onChooseChecked = new View.OnClickListener() {
			// Each handler captures tarray, so clicks act on the array drawn by this call, and
			// each finds its row through the clicked view's tag.
			@Override
			public void onClick(View v) {
				toggleColumnChoose(v, tarray);
			}
		};
		View.OnClickListener onOrderClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleOrder(v, tarray);
			}
		};
		View.OnClickListener onAscendingClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAscending(v, tarray);
			}
		};
		View.OnClickListener onSummaryClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSummary(v, tarray);
			}
		};

		// read session array
		String pre = this.reportKeyPrefix(dbName, tableName);
		// The session array is the column-map array that persistColumns stored under the bare
		// prefix after a run; its maps still hold the CheckBox and TextViews of that earlier
		// drawing, and columnState reads the chosen state, order, mark and summary from them.
		@SuppressWarnings("unchecked")
		Object[] sessionReports = fromSession ? (Object[]) RecordNoteUtil.getSessionValue(pre) : null;

		// truncate columns (for compacting array size)
		int columnsToShow = count;
		int sessionReportsCount = sessionReports == null ? 0 : sessionReports.length;
		// The saved sequence wins: for the first min(saved, current) positions the saved name
		// replaces the current one, and only that many rows are drawn. Example: 8 table columns
		// and 5 saved maps give 5 rows.
		if (sessionReportsCount > 0) {
			columnsToShow = Math.min(sessionReportsCount, columnsToShow);
			// convert saved column names to qualified names
			for (int i = 0; i < columnsToShow; i++) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> tSaved = (HashMap<String, Object>) sessionReports[i];
				String saved = (String) tSaved.get(columnNameKey);
				// The saved name is unwrapped and then qualified again with tableName; the result
				// goes into the saved map, so findColumnByName below can match it, and into the
				// current map.
				saved = GeneralUtil.unwrapSection(saved);
				String columnFullName = RecordNoteUtil.quoteIdentifierPair(tableName, saved);
				tSaved.put(columnNameKey, columnFullName);
				@SuppressWarnings("unchecked")
				HashMap<String, Object> t = (HashMap<String, Object>) tarray[i];
				t.put(columnNameKey, columnFullName);
			}
		}

		// populate all columns
		short maxOrder = 0;
		// for each column, create data row
		for (int i = 0; i < columnsToShow; i++) {
			@SuppressWarnings("unchecked")
			// get current column from tables row array
			HashMap<String, Object> t = (HashMap<String, Object>) tarray[i];
			// A map without a name gets no row, while later rows keep their own array index as
			// their tag.
			if (t == null) {
				continue;
			}

			String columnFullName = (String) t.get(columnNameKey);
			if (columnFullName == null) {
				continue;
			}
			// A skipped map still advances i, so the colors follow the array index rather than the
			// count of drawn rows.
			int colorID = (i % 2 == 0) ? evenRowColor : oddRowColor;

			// create new table row
			TableRow dataRow = new TableRow(this);
			dataRow.setBackgroundColor(colorID);

			// column name
			TextView tv = this.createHeaderText(GeneralUtil.truncateWithDots(columnFullName, 30));
			// Every handler reads this tag back with GeneralUtil.toIntOr to find the map, so all
			// views in a row must carry the same index.
			tv.setTag(i);
			// Add the TextView to the new TableRow
			dataRow.addView(tv);
			// assign to array
			t.put(showViewKey, tv);

			// choose column
			CheckBox cb = new CheckBox(this);
			// Boxes start unchecked and only the session branch below checks them, so a redraw
			// from refreshColumns leaves every column unchosen.
			cb.setChecked(false);
			cb.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			cb.setTag(i);
			cb.setOnClickListener(onChooseChecked);
			// Add the CheckBox to the new TableRow
			dataRow.addView(cb);
			// assign to array
			t.put(chooseBoxKey, cb);

			// order and ascending
			tv = this.createHeaderText(null);
			// The order, mark and summary cells start empty; taps on them run toggleOrder,
			// toggleAscending and toggleSummary.
			tv.setGravity(Gravity.CENTER);
			tv.setTag(i);
			tv.setOnClickListener(onOrderClick);
			// Add the TextView to the new TableRow
			dataRow.addView(tv);
			// assign to array
			t.put(orderViewKey, tv);

			tv = this.createHeaderText(null);
			tv.setGravity(Gravity.CENTER);
			tv.setTag(i);
			tv.setOnClickListener(onAscendingClick);
			// Add the TextView to the new TableRow
			dataRow.addView(tv);
			// assign to array
			t.put(ascendingViewKey, tv);

			// summary
			tv = this.createHeaderText(null);
			tv.setGravity(Gravity.CENTER);
			tv.setTag(i);
			tv.setOnClickListener(onSummaryClick);
			// Add the TextView to the new TableRow
			dataRow.addView(tv);
			// assign to array
			t.put(summaryViewKey, tv);

			// Finally add the TableRow to the TableLayout
			holderTable.addView(dataRow);

			// order and ascending to session data
			if (fromSession) {
				// Looks up the row's saved state by name, and then columnState decides. A saved
				// checked map gives its state and a saved unchecked one gives null. With no saved
				// map, the first ten positions get a default, so when nothing is saved, rows 0 to
				// 9 come back chosen.
				HashMap<String, Object> tSaved = this.findColumnByName(columnFullName, sessionReports);
				tSaved = this.columnState(tSaved, i);

				if (tSaved != null) {
					cb.setChecked(true);

					int order = GeneralUtil.toIntOrZero(tSaved.get(orderTag));
					String ascending = GeneralUtil
							.asText(tSaved.get(RepListDesignActivity.this.ascendingTag));
					// A restored column with no positive order but with a mark gets the next
					// position counted in this pass. When nothing is saved, rows 0 to 4 carry [+],
					// so if their empty order parses as zero they get orders 1 to 5; rows 5 to 9
					// are chosen with no order.
					if (order <= 0) {
						if (GeneralUtil.isNotBlank(ascending)) {
							order = (short) (maxOrder + 1);
							maxOrder = (short) order;
						}
					}

					// Order and mark are shown only when a positive order exists; a mark that
					// comes without an order is not shown.
					if (order > 0) {
						tv = (TextView) t.get(orderViewKey);
						tv.setText(Integer.toString(order));
						tv = (TextView) t.get(ascendingViewKey);
						tv.setText(ascending);
					}

					String summary = GeneralUtil
							.asText(tSaved.get(RepListDesignActivity.this.summaryTag));
					if (GeneralUtil.isNotBlank(summary)) {
						tv = (TextView) t.get(summaryViewKey);
						tv.setText(summary);
					}
				}
			}

		}

		return true;
	}

	// create text view as header text
	private TextView createHeaderText(String text) {
		return createLabel(text, headerTextSize);
	}

	// toggle column choose box (check/uncheck)
	private boolean toggleColumnChoose(View v, Object[] tarray) {
		// Runs from the checkbox's click listener after the box has flipped, so isChecked() is the
		// new state. Chosen columns are kept as a block at the top. A newly chosen column moves to
		// the first unchosen slot, and a cleared one moves to just behind the last chosen row.
		// Only the contents move; each view stays in its row and keeps its tag.
		if (v == null || !(v instanceof CheckBox) || tarray == null) {
			return false;
		}

		// get clicked record
		int index = GeneralUtil.toIntOr(v.getTag(), -1);
		if (index < 0 || index >= tarray.length) {
			return false;
		}
		@SuppressWarnings("unchecked")
		HashMap<String, Object> tthis = (HashMap<String, Object>) tarray[index];
		CheckBox cb = (CheckBox) tthis.get(chooseBoxKey);
		if (cb == null) {
			return false;
		}
		boolean selected = cb.isChecked();
		String fullName = (String) tthis.get(columnNameKey);
		String label = this.readText(tthis, showViewKey);

		// calculate sections start-index (from) and end-index (to)
		int from = -1;
		int to = -1;
		// Example: rows 0 and 1 chosen and row 5 clicked: from is 2, the contents of rows 2 to 4
		// shift to rows 3 to 5, and the clicked column lands in row 2. If no unchosen row comes
		// before index, from stays index and nothing moves.
		if (selected) {
			from = indexOfChecked(tarray, false);
			if (from < 0 || from >= index) {
				from = index;
			}
			to = index;
		} else {
			// Example: rows 0 to 2 chosen and row 1 cleared: to is 2, row 2 moves up into row 1,
			// and the cleared column is written into row 2, right behind the chosen block. If no
			// chosen row follows index, the column stays where it is.
			from = index;
			to = lastIndexOfChecked(tarray, true);
			if (to < 0 || to <= from) {
				to = index;
			}
		}

		// selected: max order of checked items; deselected: order of the clicked item
		int order = selected ? maxOrder(tarray) : readOrder(tthis);
		// A new column gets the next sort position only while fewer than three are in use: with
		// maxOrder 2 it gets 3 and [+], and with 3 or more it is chosen without an order. A
		// cleared column loses its order, mark and summary, because all three strings are null
		// then.
		String maxOrderStr = selected && order < 3 ? Integer.toString(order + 1) : null;
		String ascendingStr = selected && order < 3 ? ascendingMark : null;
		String summaryStr = null;

		// selected items move to the front, deselected ones behind the last selected
		if (selected) {
			// move backward
			for (int i = to - 1; i >= from; i--) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> tfrom = (HashMap<String, Object>) tarray[i];
				@SuppressWarnings("unchecked")
				HashMap<String, Object> tto = (HashMap<String, Object>) tarray[i + 1];
				// Copying runs from the bottom up, so each row is read before it is overwritten;
				// the clicked column's values were read into locals above for the same reason.
				this.copyColumnState(tfrom, tto);
			}
			// selected item
			@SuppressWarnings("unchecked")
			HashMap<String, Object> tItem = (HashMap<String, Object>) tarray[from];
			this.fillColumn(fullName, label, selected, maxOrderStr, ascendingStr, summaryStr, tItem);
		} else // deselect item
		{
			// move forward
			for (int i = from + 1; i <= to; i++) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> tfrom = (HashMap<String, Object>) tarray[i];
				@SuppressWarnings("unchecked")
				HashMap<String, Object> tto = (HashMap<String, Object>) tarray[i - 1];
				// Here the copy runs top down: each row is copied into the row above before that
				// row is overwritten in turn.
				this.copyColumnState(tfrom, tto);
			}
			// deselected item
			@SuppressWarnings("unchecked")
			HashMap<String, Object> tItem = (HashMap<String, Object>) tarray[to];
			this.fillColumn(fullName, label, selected, maxOrderStr, ascendingStr, summaryStr, tItem);

			// shift orders at or above the deselected column's order down by one
			for (int i = 0; i <= to; i++) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> t = (HashMap<String, Object>) tarray[i];
				// Example: orders 1, 2 and 3 in rows 0 to 2, and order 2 cleared. Row 1 now holds
				// the former 3, which becomes 2. Row 0 keeps 1, and row 2, now cleared, reads as 0
				// and is skipped.
				TextView orderView = (TextView) t.get(orderViewKey);
				int orderi = GeneralUtil.toIntOrZero(orderView.getText());
				// collapse all equal or bigger orders than the order of
				// deselected record (order isn't 0 or 1)
				if (order > orderi || order <= 0 || orderi <= 1) {
					continue;
				}
				orderView.setText(Integer.toString(orderi - 1));
			}
		}

		return true;
	}

	// copy columnstate from tfrom to tto
	private boolean copyColumnState(HashMap<String, Object> tfrom, HashMap<String, Object> tto) {
		// Only the source is checked for null; fillColumn returns false for a null target. All
		// values, COLUMN_NAME included, overwrite the target's, while the target keeps its own
		// views and tags.
		if (tfrom == null) {
			return false;
		}
		CheckBox cbTo = (CheckBox) tfrom.get(chooseBoxKey);
		boolean selected = cbTo.isChecked();
		String fullName = (String) tfrom.get(columnNameKey);
		String label = this.readText(tfrom, showViewKey);

		String orderStr = this.readText(tfrom, orderViewKey);
		String ascendingStr = this.readText(tfrom, ascendingViewKey);
		String summaryStr = this.readText(tfrom, summaryViewKey);

		boolean bool = this.fillColumn(fullName, label, selected, orderStr, ascendingStr,
				summaryStr, tto);

		return bool;
	}

	// return the index of the last record whose check state equals mustBeChecked
	private int lastIndexOfChecked(Object[] tarray, boolean mustBeChecked) {
		// Mirror of indexOfChecked that scans from the end; toggleColumnChoose calls it with true
		// to find the bottom of the chosen block.
		int count = tarray == null ? 0 : tarray.length;
		for (int i = count - 1; i >= 0; i--) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> t = (HashMap<String, Object>) tarray[i];
			// checked?
			CheckBox cb = (CheckBox) t.get(chooseBoxKey);
			if (cb == null) {
				continue;
			}
			if (mustBeChecked == cb.isChecked()) {
				return i;
			}
		}

		return -1;
	}

	// get each record with order
	private boolean toggleOrder(View v, Object[] tarray) {
		// Only chosen rows react. A positive order is removed and every larger order moves down by
		// one; otherwise the column gets the largest order plus one with [+]. Example: orders 1, 2
		// and 3 with order 2 clicked: the 3 becomes 2, and the clicked cell and its mark are
		// cleared.
		if (v == null || !(v instanceof TextView)) {
			return false;
		}

		// get clicked record
		int index = GeneralUtil.toIntOr(v.getTag(), -1);
		int count = tarray == null ? 0 : tarray.length;
		if (index < 0 || index >= count) {
			return false;
		}
		@SuppressWarnings("unchecked")
		HashMap<String, Object> tclick = (HashMap<String, Object>) tarray[index];
		CheckBox cb = (CheckBox) tclick.get(chooseBoxKey);
		if (cb == null || !cb.isChecked()) {
			return false;
		}
		TextView orderViewClick = (TextView) tclick.get(orderViewKey);
		int oldOrder = GeneralUtil.toIntOrZero(orderViewClick.getText());

		// if old order is positive, the order is removed
		Boolean enableUpdate = oldOrder >= 1;

		// update order col after selected setting
		int maxo = 0;
		for (int i = 0; i < count; i++) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> t = (HashMap<String, Object>) tarray[i];
			TextView orderView = (TextView) t.get(orderViewKey);
			int order = GeneralUtil.toIntOrZero(orderView.getText());
			// removing: shift bigger orders down; adding: find the max order
			if (enableUpdate && order > oldOrder) {
				orderView.setText(Integer.toString(order - 1));
				continue;
			}
			if (!enableUpdate && order > maxo) {
				maxo = order;
			}
		}

		// set new order
		TextView orderView = (TextView) tclick.get(orderViewKey);
		TextView ascendingView = (TextView) tclick.get(ascendingViewKey);
		String ascS = null;
		if (enableUpdate) {
			orderView.setText(null);
			ascS = null;
		} else {
			// Once ten positions are in use, a click on an unordered column changes nothing but
			// still returns true.
			if (maxo >= 10) {
				return true;
			}
			orderView.setText(Integer.toString(maxo + 1));
			ascS = ascendingMark;
		}
		ascendingView.setText(ascS);

		return true;
	}

	// toggle ascending/descending mark of an ordered column
	private boolean toggleAscending(View v, Object[] tarray) {
		// Only rows with a positive order react, and the chosen box is not checked here. Any text
		// other than the ascending mark, empty text included, becomes [+].
		if (v == null || !(v instanceof TextView) || tarray == null) {
			return false;
		}

		// get clicked record
		int index = GeneralUtil.toIntOr(v.getTag(), -1);
		if (index < 0 || index >= tarray.length) {
			return false;
		}
		@SuppressWarnings("unchecked")
		HashMap<String, Object> tthis = (HashMap<String, Object>) tarray[index];
		if (readOrder(tthis) <= 0) {
			return false;
		}
		TextView ascendingView = (TextView) tthis.get(ascendingViewKey);
		String ascText = GeneralUtil.asText(ascendingView.getText());
		ascendingView.setText(GeneralUtil.equalsNullSafe(ascText, ascendingMark)
				? descendingMark : ascendingMark);

		return true;
	}

	// get summary
	private boolean toggleSummary(View v, Object[] tarray) {
		// Cycles the summary of a chosen column: empty becomes SUM for numeric types or COUNT
		// otherwise, SUM becomes COUNT, and COUNT or any other text becomes empty. A numeric
		// column therefore goes SUM, COUNT, empty, and a text column goes COUNT, empty. The labels
		// are translated, and parseSummaryFunction maps them back.
		if (v == null || !(v instanceof TextView) || tarray == null) {
			return false;
		}

		// get clicked record
		int index = GeneralUtil.toIntOr(v.getTag(), -1);
		if (index < 0 || index >= tarray.length) {
			return false;
		}

		// get cb
		@SuppressWarnings("unchecked")
		HashMap<String, Object> tthis = (HashMap<String, Object>) tarray[index];
		CheckBox cb = (CheckBox) tthis.get(chooseBoxKey);
		if (cb == null || !cb.isChecked()) {
			return false;
		}
		TextView summaryView = (TextView) tthis.get(summaryViewKey);

		String sumText = GeneralUtil.asText(summaryView.getText());

		String summary = null;

		if (GeneralUtil.isBlank(sumText)) {
			String columnFullName = (String) tthis.get(columnNameKey);
			// Unwrapped before the metadata lookup, in the same form that buildQuery uses for the
			// name.
			columnFullName = GeneralUtil.unwrapSection(columnFullName);
			FieldDefinition col = RecordNoteUtil.findColumnByName(this.keyColumns, columnFullName);
			boolean isNumeric = ExpressionEvaluator.isAnyNumericType(col.getDataType());
			summary = isNumeric ? GeneralUtil.translateKey("SUM") : GeneralUtil
					.translateKey("COUNT");
			// Setting a summary also turns sub totals on; clearing a summary leaves that box as it
			// is.
			CheckBox subCB = this.subTotalsCheck;
			if (subCB != null) {
				subCB.setChecked(true);
			}
		} else if (GeneralUtil.equalsNullSafe(sumText, GeneralUtil.translateKey("SUM"))) {
			summary = GeneralUtil.translateKey("COUNT");
		}

		summaryView.setText(summary);

		return true;
	}

	// return the column with that name
	private HashMap<String, Object> findColumnByName(String name, Object[] tarray) {
		// Linear scan that returns the first map whose COLUMN_NAME equals name; null maps are
		// skipped, and an empty or null array gives null.
		int count = tarray == null ? 0 : tarray.length;
		if (count == 0) {
			return null;
		}

		for (int i = 0; i < count; i++) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> t = (HashMap<String, Object>) tarray[i];
			if (t == null) {
				continue;
			}
			String cName = (String) t.get(columnNameKey);
			if (GeneralUtil.equalsNullSafe(name, cName)) {
				return t;
			}
		}

		return null;
	}

	// return column state
	private HashMap<String, Object> columnState(HashMap<String, Object> t, int i) {
		// read from save if possible
		HashMap<String, Object> tnew = null;
		// get choose
		CheckBox cb = t == null ? null : (CheckBox) t.get(this.chooseBoxKey);
		// A saved map with a checked box is returned itself, updated in place with its current
		// order, mark text and summary text under orderTag, ascendingTag and summaryTag. With an
		// unchecked box the result is null. With no checkbox, positions 0 to 9 get a default of
		// null order, plus [+] below position five; later positions get null, so the row stays
		// unchosen.
		if (cb != null) {
			if (cb.isChecked()) {
				tnew = t;
				tnew.put(this.orderTag, readOrder(t));
				tnew.put(this.ascendingTag, readText(t, this.ascendingViewKey));
				tnew.put(this.summaryTag, readText(t, this.summaryViewKey));
			}
		} else if (i < 10) {
			tnew = new HashMap<String, Object>();
			tnew.put(this.orderTag, null);
			String ascS = i < 5 ? this.ascendingMark : null;
			tnew.put(this.ascendingTag, ascS);
		}

		return tnew;
	}

	// return the choose check box of a record
	private CheckBox readCBox(HashMap<String, Object> t) {
		// Returns null when the row has no checkbox, which buildQuery treats as not chosen.
		CheckBox cb = (CheckBox) t.get(chooseBoxKey);
		if (cb == null) {
			return null;
		}
		return cb;
	}

	// read text of a text view
	private String readText(HashMap<String, Object> t, String key) {
		// Returns null when the map lacks that view; otherwise the view's text through
		// GeneralUtil.asText.
		TextView tv = (TextView) t.get(key);
		if (tv == null) {
			return null;
		}
		String text = GeneralUtil.asText(tv.getText());
		return text;
	}

	// fill new values to the record
	private boolean fillColumn(String columnFullName, String label, boolean selected,
			String orderStr, String ascendingStr, String summaryStr, HashMap<String, Object> tItem) {

		// Writes one column's values into tItem: COLUMN_NAME always, and each view only if the map
		// holds it, so maps without views are accepted too. A null string clears its view. Returns
		// false only for a null map.
		if (tItem == null) {
			return false;
		}

		// fill values to tItem
		TextView tv;
		tItem.put(columnNameKey, columnFullName);
		tv = (TextView) tItem.get(showViewKey);
		if (tv != null) {
			tv.setText(label);
		}
		CheckBox cb = (CheckBox) tItem.get(chooseBoxKey);
		if (cb != null) {
			cb.setChecked(selected);
		}
		tv = (TextView) tItem.get(orderViewKey);
		if (tv != null) {
			tv.setText(orderStr);
		}
		tv = (TextView) tItem.get(ascendingViewKey);
		if (tv != null) {
			tv.setText(ascendingStr);
		}
		tv = (TextView) tItem.get(summaryViewKey);
		if (tv != null) {
			tv.setText(summaryStr);
		}

		return true;
	}

	// return report file names in forms folder
	private ArrayList<String> getReportFileNames(String dbName, String tableName) {
		// Filled on the first call and reused after; saveReportToStore resets it to null so a new
		// file shows up in the next listing.
		if (this.reportFileNames != null) {
			return this.reportFileNames;
		}
		this.reportFileNames = RecordNoteUtil.listDbItems(dbName, tableName);
		return this.reportFileNames;
	}

	// show report chooser dialog
	private boolean showReportChooser(final String dbName, final String tableName) {
		try {
			// get file names in path
			ArrayList<String> arrayList = this.getReportFileNames(dbName, tableName);
			// An empty list disables the load button and is reported by throwing, so the catch
			// below shows the localized message with the quoted database, table and reports
			// folder.
			int count = GeneralUtil.sizeOf(arrayList);
			if (count == 0) {
				ImageButton loadButton = this.loadButton;
				if (loadButton != null) {
					loadButton.setEnabled(false);
				}
				String error = "There.is.no.saved.report.file.for.database.table";
				String folder = RecordNoteUtil.getReportsFolder(dbName);
				error = GeneralUtil.formatLocalized(error,
						GeneralUtil.quoteSingle(RecordNoteUtil.quoteIdentifierIfNeeded(dbName)),
						GeneralUtil.quoteSingle(RecordNoteUtil.quoteIdentifierIfNeeded(tableName)),
						GeneralUtil.quoteSingle(folder));
				throw new Exception(error);
			}
			// event handler
			String title = GeneralUtil.translateKey("List Type Reports");
			// The picked index goes straight to loadReport, which reads the same cached list, so
			// the dialog items and reportFileNames must keep the same order.
			final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int index) {
					RepListDesignActivity.this.loadReport(dbName, tableName, index);
				}
			};
			// show dialog
			ListPickerDialog lpd = new ListPickerDialog(this, title, (ArrayList<Object>) (ArrayList) arrayList, onClick);
			lpd.show();
			return true;
		} catch (Exception e) {
			String errMessage = GeneralUtil.describeException(e);
			InputDialogs.showInfoDialog(this, "rlloa", errMessage);
			return false;
		}
	}

	// load report
	private boolean loadReport(String dbName, String tableName, int i) {
		try {
			// get selected file
			String fileName = this.reportFileNames == null ? "?" : this.reportFileNames.get(i);
			String content = RecordNoteUtil.readDbFileContent(dbName, fileName);
			if (GeneralUtil.isBlank(content)) {
				String error = "No.data.for.report.file";
				fileName = GeneralUtil.quoteSingle(fileName);
				error = GeneralUtil.formatLocalized(error, fileName);
				throw new Exception(error);
			}
			// Kept without extension; it becomes the default name for the next save.
			this.loadedFileName = GeneralUtil.withoutExtension(fileName);

			boolean unsaved = false;
			Object[] tarray = this.columnMaps;
			int count = tarray == null ? 0 : tarray.length;
			int filled = 0;

			// move on each columns
			for (int i1 = 0; i1 < Short.MAX_VALUE; i1++) {
				// get the record i1
				int recordOrder = i1 + 1;
				// Reads the column blocks in file order, the recordOrder-th block (one-based) each
				// time, and stops at the first block whose name is blank, so blocks must run from
				// 1 without gaps. fileName is reused here to hold the column name.
				String recordByOrder = GeneralUtil.betweenTagsFirst(content,
						this.columnTag, recordOrder);

				fileName = GeneralUtil.extractParam(recordByOrder, this.nameTag);
				if (GeneralUtil.isBlank(fileName)) {
					break;
				}

				String columnFullName = RecordNoteUtil.quoteIdentifierPair(tableName, fileName);
				// A name missing from the metadata is shown as '?' and marks the report as out of
				// step with the table.
				int index = RecordNoteUtil.indexOfColumn(this.keyColumns, fileName);
				if (index < 0) {
					columnFullName = "?";
					unsaved = true;
				}

				// fill values

				if (i1 < count) {
					// Only the first count blocks fill rows, block n going into row n whatever
					// that row held before; extra blocks only take part in the name check.
					String selectedStr = GeneralUtil.extractParam(recordByOrder,
							this.selectedTag);
					boolean selected = GeneralUtil.isYesValue(selectedStr);
					String orderStr = GeneralUtil.extractParam(recordByOrder,
							this.orderTag);
					String ascendingStr = GeneralUtil.extractParam(recordByOrder,
							this.ascendingTag);
					// convert yes/no ascending value to its mark
					String ascendingStr2 = null;
					// A yes value maps to [+], a false value to [-], and anything else leaves no
					// mark.
					if (GeneralUtil.isYesValue(ascendingStr)) {
						ascendingStr2 = ascendingMark;
					} else if (GeneralUtil.isFalseValue(ascendingStr)) {
						ascendingStr2 = descendingMark;
					}
					String summaryStr = GeneralUtil.extractParam(recordByOrder,
							this.summaryTag);
					// translate summary str to local language
					summaryStr = GeneralUtil.translateKey(summaryStr);

					// The full qualified name is also used as the label here, without the
					// truncation used in buildColumnRows.
					this.fillColumn(columnFullName, columnFullName, selected, orderStr,
							ascendingStr2, summaryStr, (HashMap<String, Object>) tarray[i1]);
					// filled counts the rows written; a file with fewer blocks than the table has
					// columns leaves it below count.
					filled++;
				}
			}

			// fill check-boxes
			if (this.rowOrderCheck != null) {
				// Read from the whole content rather than from a column block; these are the
				// trailing flags that saveReportToStore writes.
				Boolean rowOrderSelected = GeneralUtil.isYesValue(GeneralUtil.extractParam(content,
						this.rowOrderSelectedTag));
				this.rowOrderCheck.setChecked(rowOrderSelected);
			}
			if (this.subTotalsCheck != null) {
				Boolean sub = GeneralUtil.isYesValue(GeneralUtil.extractParam(content,
						this.subTotalsSelectedTag));
				this.subTotalsCheck.setChecked(sub);
			}

			// remember last load
			String pre = this.reportKeyPrefix(dbName, tableName);
			// Stored under the prefix plus loadedFileNameKey, so saveReport can fall back to it
			// when loadedFileName is blank.
			RecordNoteUtil
					.putSessionValue(pre + this.loadedFileNameKey, (Object) this.loadedFileName);

			// report doesn't match the current columns; ask to adapt it
			if (unsaved || filled != count) {
				final String dbC = dbName;
				final String tableC = tableName;
				// event handler
				final DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// refresh to delete bad removed columns
						RepListDesignActivity.this.refreshColumns(dbC, tableC);
					}
				};
				String note = GeneralUtil.localizedOrKey("Please.adapt.your.private.report.to.new.version");
				InputDialogs.showNoticeDialog(this, note, onClick);
				return false;
			}

			return true;
		} catch (Exception e) {
			String errMessage = GeneralUtil.describeException(e);
			InputDialogs.showNotice(this, errMessage);
			return false;
		}
	}

	// create ColumnMaps
	// return one HashMap per column holding its COLUMN_NAME
	private Object[] createColumnMaps(String tableName, ArrayList<FieldDefinition> keyColumns2) {
		// One map per metadata column, in metadata sequence. Names are qualified with the table.
		int count = GeneralUtil.sizeOf(keyColumns2);
		// Each new map holds only COLUMN_NAME at first; buildColumnRows adds the view references
		// later.
		Object[] tarray = new Object[count];
		// move columns
		for (int i1 = 0; i1 < count; i1++) {
			String columnName = keyColumns2.get(i1).getName();
			columnName = RecordNoteUtil.quoteIdentifierPair(tableName, columnName);
			HashMap<String, Object> t = new HashMap<String, Object>();
			t.put(RepListDesignActivity.this.columnNameKey, columnName);
			tarray[i1] = t;
		}
		return tarray;
	}

	// create report name = loadedFileName or TableName+ShortRepList
	private boolean saveReport(final String dbName, String tableName, Object[] tarray) {
		// check save conditions
		final HashMap<String, Object> t = this.buildQuery(tableName, tarray);
		if (t == null) {
			return false;
		}

		// build from loadedFileName or tableName+shortRepList
		String str = this.loadedFileName;
		// Default name order: the field, then the session value for this database and table, then
		// the translated table name plus '_' and the RepList label, passed through toAsciiName.
		if (GeneralUtil.isBlank(str)) {
			String pre = this.reportKeyPrefix(dbName, tableName);
			str = (String) RecordNoteUtil.getSessionValue(pre + this.loadedFileNameKey);
			if (GeneralUtil.isBlank(str)) {
				str = GeneralUtil.translateKey(tableName) + "_"
						+ GeneralUtil.localizedOrKey("RepList");
				str = GeneralUtil.toAsciiName(str);
			}
		}

		// save file
		String oldTitle = GeneralUtil.translateKey("Save Report");
		final String tableNameC = tableName;
		final String defFileName = str;
		final String dbNameC = dbName;
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// filename
				String fileName = InputDialogs.getEnteredText();
				RepListDesignActivity.this.validateAndSave(dbNameC, tableNameC, fileName, t);
			}
		};
		InputDialogs.showSelectDialog(this, oldTitle, defFileName, onClick);

		return true;
	}// saveReport

	// refresh content of main table
	private boolean refreshColumns(String dbName, String tableName) {
		// Rebuilds from metadata with fromSession false, so every row starts unchosen and the
		// option boxes go back to their defaults: row order on, sub totals off. The new array
		// replaces columnMaps, which the save and run buttons read when clicked.
		Object[] tarray = this.createColumnMaps(tableName, this.keyColumns);
		this.columnMaps = tarray;
		boolean b = this.buildColumnRows(dbName, tableName, tarray, this.mainTable,false);
		this.addOptionsRow(dbName, tableName, this.bottomTable,false);
		return b;

	}

	private String reportKeyPrefix(String dbName, String tableName) {
		// Example: database notes and table Items give REP_LIST_COLUMNS_ARRAY_notes_Items_. The
		// bare prefix keys the column array, and suffixes add the option flags and the loaded file
		// name.
		return this.columnsArrayKey + "_" + dbName + "_" + tableName + "_";
	}

	// store columns and option states in session
	private void persistColumns(String prefix, Object[] tarray) {
		// The array is stored as it is, view references included, which is what buildColumnRows
		// reads back. A missing option box stores null, which addOptionsRow skips when restoring.
		RecordNoteUtil.putSessionValue(prefix, tarray);
		CheckBox rowOrderC = this.rowOrderCheck;
		Boolean rowOrder = rowOrderC == null ? null : Boolean.valueOf(rowOrderC.isChecked());
		RecordNoteUtil.putSessionValue(prefix + this.rowOrderSelectedTag, rowOrder);
		CheckBox subTotalsC = this.subTotalsCheck;
		Boolean subTotals = subTotalsC != null ? Boolean.valueOf(subTotalsC.isChecked()) : null;
		RecordNoteUtil.putSessionValue(prefix + this.subTotalsSelectedTag, subTotals);
	}

	// run report chosen
	private boolean runReport(final String dbName, final String tableName,Object[] tarray) {
		// create query
		HashMap<String, Object> t = this.buildQuery(tableName, tarray);
		if (t == null) {
			return false;
		}
		
		// save columns
		String pre = this.reportKeyPrefix(dbName, tableName);
		this.persistColumns(pre,tarray);
				
		// return values
		String sql = (String) t.get("sql");
		String sqlWhere = (String) t.get("sqlWhere");
		String summaryColumns = (String) t.get("summaryColumns");

		Intent intent = new Intent();
		intent.putExtra("sql", sql);
		intent.putExtra("sqlWhere", sqlWhere);
		intent.putExtra("summaryColumns", summaryColumns);
		boolean b = this.returnWithIntent(intent);
		return b;

	}// runReport

	// make options row true
	private boolean addOptionsRow(String dbName, String tableName, TableLayout holderTable,
			boolean fromSession) {
		// Also replaces rowOrderCheck and subTotalsCheck with new boxes, so those fields always
		// point to the boxes now on screen.
		if (holderTable == null) {
			return false;
		}
		holderTable.removeAllViews();

		// create options row in bottom row
		final String LABEL_SPACE = GeneralUtil.repeatSpaces(2);

		// create header row
		TableRow optionsRow = new TableRow(this);
		optionsRow.setBackgroundColor(headerColor);
		TextView headerTV = this.createLabel(GeneralUtil.translateKey("Row Order"), labelTextSize);
		headerTV.setGravity(Gravity.RIGHT);
		optionsRow.addView(headerTV);
		rowOrderCheck = new CheckBox(this);
		rowOrderCheck.setChecked(true);
		optionsRow.addView(rowOrderCheck);
		headerTV = this.createHeaderText(LABEL_SPACE);
		optionsRow.addView(headerTV);
		headerTV = this.createLabel(GeneralUtil.localizedOrKey("Sub.Totals"), labelTextSize);
		headerTV.setGravity(Gravity.RIGHT);
		optionsRow.addView(headerTV);
		subTotalsCheck = new CheckBox(this);
		subTotalsCheck.setChecked(false);
		optionsRow.addView(subTotalsCheck);
		headerTV = this.createHeaderText(LABEL_SPACE);
		optionsRow.addView(headerTV);
		// Add the TableRow to the TableLayout
		holderTable.addView(optionsRow);

		// Session values override the defaults when present; a missing key keeps the default.
		if (fromSession) {
			// read values
			String prefix = this.reportKeyPrefix(dbName, tableName);
			Boolean b = (Boolean) RecordNoteUtil.getSessionValue(prefix + this.rowOrderSelectedTag);
			if (b != null) {
				rowOrderCheck.setChecked(b);
			}
			b = (Boolean) RecordNoteUtil.getSessionValue(prefix + this.subTotalsSelectedTag);
			if (b != null) {
				subTotalsCheck.setChecked(b);
			}
		}
		return true;
	}// addOptionsRow;

	// if select sql build successfully, return hashmap of build data; else
	// return null
	private HashMap<String, Object> buildQuery(String tableName, Object[] tarray) {
		// Besides the SQL, fills t with one numbered group per column, from 1 up and covering
		// every column, chosen or not: name n and selected n always, order n and ascending n for
		// chosen columns with a positive order, and summary n when a summary label is set.
		// saveReportToStore walks these keys and stops at the first missing name n.
		HashMap<String, Object> t = new HashMap<String, Object>();
		String sColumns = null;
		String sQuery = "Select ";
		String summaryColumns = null;

		// Same text as descendingMark; any other mark sorts ascending.
		final String DESC_MARK = "[-]";
		// at least one column must be selected
		int count = tarray == null ? 0 : tarray.length;
		// order number -> order by term
		HashMap<String, String> nOrderHash = new HashMap<String, String>();
		// move columns
		int maxo = 0;
		// nOrderHash maps each order number, as text, to its ORDER BY term; if two columns share
		// an order, only the later one is kept.
		for (int i0 = 0; i0 < count; i0++) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> tval = (HashMap<String, Object>) tarray[i0];
			// column name
			String columnName = (String) tval.get(RepListDesignActivity.this.columnNameKey);
			// for getting data with no quotation, unwrap column name
			columnName = GeneralUtil.unwrapSection(columnName);

			// index0 is one-based, matching the block numbering that loadReport reads.
			int index0 = i0 + 1;
			String name = Integer.toString(index0);
			// key in the form of name1
			name = RepListDesignActivity.this.nameTag + name;

			t.put(name, columnName);

			// checked?
			boolean selected = readCBox(tval) != null && readCBox(tval).isChecked();
			name = RepListDesignActivity.this.selectedTag + Integer.toString(index0);
			t.put(name, selected);

			if (!selected) {
				continue;
			}

			// concat columnName
			sColumns = GeneralUtil.joinNonBlank(sColumns, ", ", columnName);

			// c is order number
			String c = null;
			// A column with an order below 1 is left out of ORDER BY but stays in the select list.
			int order = readOrder(tval);
			if (order >= 1) {
				String desc = columnName;
				// desc order
				String ascendingStr = RepListDesignActivity.this.readText(tval,
						RepListDesignActivity.this.ascendingViewKey);
				boolean ascending = true;
				if (GeneralUtil.equalsNullSafe(ascendingStr, DESC_MARK)) {
					desc = desc + " desc";
					ascending = false;
				}

				// order with ascending
				c = Integer.toString(order);
				nOrderHash.put(c, desc);
				if (order > maxo) {
					maxo = order;
				}
				name = RepListDesignActivity.this.orderTag + Integer.toString(index0);
				t.put(name, c);
				name = RepListDesignActivity.this.ascendingTag + Integer.toString(index0);
				t.put(name, ascending);
			}

			String summaryText = RepListDesignActivity.this.readText(tval,
					RepListDesignActivity.this.summaryViewKey);
			if (GeneralUtil.isNotBlank(summaryText)) {
				// The view holds a translated label, so it is mapped back to the SQL function
				// name.
				String funcName = parseSummaryFunction(summaryText);
				name = RepListDesignActivity.this.summaryTag + Integer.toString(index0);
				t.put(name, funcName);
				// entries in the form column=FUNCTION, separated by ";"
				summaryColumns = GeneralUtil.joinNonBlank(summaryColumns, ";", columnName + "=" + funcName);
			}
		}// for each column

		// columns should be chosen
		if (sColumns == null) {
			InputDialogs.showDefaultMessage(this,
					GeneralUtil.localizedOrKey("At.least.one.column.must.be.choosen.for.report"));
			return null;
		}

		// abort if subTotals are on and no summary column is specified
		CheckBox subTotalsC = RepListDesignActivity.this.subTotalsCheck;
		boolean subTotals = subTotalsC != null && subTotalsC.isChecked();
		if (subTotals && summaryColumns == null) {
			String msg = "At.least.one.summary.column.must.be.choosen.for.showing.the.sub.totals";
			InputDialogs.showDefaultMessage(this, GeneralUtil.localizedOrKey(msg));
			return null;
		}
		t.put(RepListDesignActivity.this.subTotalsSelectedTag, subTotals);

		// build orderBy statement
		String sOrder = null;
		// Terms are joined in order from 1 to maxo, and numbers with no column are skipped.
		// Example: A with order 2 and B with order 1 marked [-] give 'B desc, A'.
		for (int i = 1; i <= maxo; i++) {
			String itag = Integer.toString(i);
			String orderVal = nOrderHash.get(itag);
			if (GeneralUtil.isNotBlank(orderVal)) {
				sOrder = GeneralUtil.joinNonBlank(sOrder, ", ", orderVal);
			}
		}

		// rowOrderSelected is true if rowOrderCheck is not null and is checked
		CheckBox rowOrderC = RepListDesignActivity.this.rowOrderCheck;
		boolean rowOrder = (rowOrderC != null && rowOrderC.isChecked());
		if (rowOrder) {
			// The constant RowOrder column goes first in the select list.
			sColumns = "0 as RowOrder, " + sColumns;
		}
		t.put(RepListDesignActivity.this.rowOrderSelectedTag, rowOrder);

		// build query
		sQuery = sQuery + sColumns + " From " + tableName;
		// query parts kept for saving the report
		t.put("Select", sColumns);
		t.put("From", tableName);
		// sWhere
		if (RepListDesignActivity.this.whereClause != null) {
			sQuery = sQuery + " Where " + RepListDesignActivity.this.whereClause;
			t.put("Where", RepListDesignActivity.this.whereClause);
		}
		// Example: A and B chosen, row order on, where clause x > 0 and order 1 on A give: Select
		// 0 as RowOrder, A, B From T Where x > 0 Order By A.
		if (sOrder != null) {
			sQuery = sQuery + " Order By " + sOrder;
			t.put("OrderBy", sOrder);
		}

		// return
		String sqlWhere = null;
		// sqlWhere repeats the where clause on its own for the caller and stays null when there is
		// none.
		t.put("sql", sQuery);
		if (RepListDesignActivity.this.whereClause != null) {
			sqlWhere = RepListDesignActivity.this.whereClause;
		}
		t.put("sqlWhere", sqlWhere);

		// In the form A=SUM;B=COUNT; left out of the map when sub totals are off, even if
		// summaries are set.
		if (subTotals) {
			t.put("summaryColumns", summaryColumns);
		}

		return t;
	}// buildQuery

	// validateSaveAndSave
	private boolean validateAndSave(String dbName, String tableName, String fileName,
			HashMap<String, Object> t) {
		// check fileName
		int fileNameCharCount = GeneralUtil.lengthOf(fileName);
		// The length comes from GeneralUtil.lengthOf; names of 1 to 30 characters pass.
		if (fileNameCharCount == 0) {
			String msg = "Report.file.name.is.unknown";
			InputDialogs.showDefaultMessage(this, GeneralUtil.localizedOrKey(msg));
			return false;
		}

		// check fileName max char count
		else if (fileNameCharCount > 30) {
			String msg = "Report.file.name.is.too.long";
			InputDialogs.showDefaultMessage(this, GeneralUtil.localizedOrKey(msg));
			return false;
		}

		// check existing fileName only when it is different than the loaded file name
		if (GeneralUtil.notEqualsNullSafe(this.loadedFileName, fileName)) {
			// check exiting filename in forms folder
			String path = RecordNoteUtil.getFormPathFromDb(dbName, fileName);
			// An existing file brings up a yes/no prompt: yes saves over it, and no has no
			// handler, so nothing changes. The method returns true once the prompt is shown,
			// before any file is written.
			if (FileUtil.fileExists(path)) // exits
			{
				final String dbNameC = dbName;
				final String tableC = tableName;
				final String fileNameC = fileName;
				final HashMap<String, Object> t1 = t;
				DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveReportToStore(dbNameC, tableC, fileNameC, t1);
					}
				};
				String tempTitle = RecordNoteUtil.getWarningLabel();
				String msg = "ReportFileName.already.exist";
				msg = GeneralUtil.formatLocalized(msg, GeneralUtil.quoteSingle(fileName));
				msg = msg + GeneralUtil.LINE_SEPARATOR
						+ GeneralUtil.localizedOrKey("Write.over.the.file");
				String yesLabel = RecordNoteUtil.getYesLabel();
				String noLabel = RecordNoteUtil.getNoLabel();
				InputDialogs.showChoiceDialog(this, tempTitle, msg, yesLabel, onYes, noLabel, null);

				return true;
			}
		}

		// save if required conditions are satisfied
		return this.saveReportToStore(dbName, tableName, fileName, t);
	}// validateSaveAndSave

	// write report file
	private boolean saveReportToStore(String dbName, String tableName, String fileName,
			HashMap<String, Object> t) {
		// Writes t as tagged text in the layout that loadReport reads: a REPORT wrapper with
		// dbName, tableName and the query parts, then one column block per name n key, then the
		// rowOrderSelected and subTotalsSelected flags as yes/no values.
		if (t == null) {
			return false;
		}
		try {
			// create data for report
			StringBuilder sb = new StringBuilder();

			// append REPORT
			sb.append(GeneralUtil.openingTag("REPORT") + GeneralUtil.LINE_SEPARATOR);

			// append dbName
			sb.append(GeneralUtil.openingTag("dbName") + dbName
					+ GeneralUtil.closingTag("dbName")
					+ GeneralUtil.LINE_SEPARATOR);
			// append Table Name
			sb.append(GeneralUtil.openingTag("tableName") + tableName
					+ GeneralUtil.closingTag("tableName")
					+ GeneralUtil.LINE_SEPARATOR);
			// append query parts
			sb.append(GeneralUtil.openingTag("Select") + t.get("Select")
					+ GeneralUtil.closingTag("Select") + GeneralUtil.LINE_SEPARATOR);
			sb.append(GeneralUtil.openingTag("From") + t.get("From")
					+ GeneralUtil.closingTag("From") + GeneralUtil.LINE_SEPARATOR);
			String sWhere = GeneralUtil.asText(t.get("Where"));
			if (GeneralUtil.isNotBlank(sWhere)) {
				sb.append(GeneralUtil.openingTag("Where") + sWhere
						+ GeneralUtil.closingTag("Where")
						+ GeneralUtil.LINE_SEPARATOR);
			}
			String sOrder = GeneralUtil.asText(t.get("OrderBy"));
			if (GeneralUtil.isNotBlank(sOrder)) {
				sb.append(GeneralUtil.openingTag("OrderBy") + sOrder
						+ GeneralUtil.closingTag("OrderBy")
						+ GeneralUtil.LINE_SEPARATOR);
			}
			sb.append(GeneralUtil.LINE_SEPARATOR);

			// add columns data from hashmap
			for (int i1 = 1; i1 <= Short.MAX_VALUE; i1++) {
				// we use a trick to specify end of loop when name key is not
				// exist in hashtable
				String nameStr = (String) t.get(RepListDesignActivity.this.nameTag + i1);
				// buildQuery numbers names from 1 without gaps, so the first missing key ends the
				// loop.
				if (nameStr == null) {
					break;
				}

				// append column tag
				sb.append(GeneralUtil.openingTag("column") + GeneralUtil.LINE_SEPARATOR);
				// append column name
				sb.append(" " + GeneralUtil.openingTag("name") + nameStr
						+ GeneralUtil.closingTag("name")
						+ GeneralUtil.LINE_SEPARATOR);

				// append column slctd
				Boolean selected = (Boolean) t.get(RepListDesignActivity.this.selectedTag + i1);
				sb.append(" " + GeneralUtil.openingTag("selected")
						+ GeneralUtil.booleanToYesNo(selected)
						+ GeneralUtil.closingTag("selected")
						+ GeneralUtil.LINE_SEPARATOR);

				// order and asc
				String order = (String) t.get(RepListDesignActivity.this.orderTag + i1);
				// ascending is written only together with an order, which is the only case in
				// which buildQuery stores it.
				if (order != null) {
					// append column order
					sb.append(" " + GeneralUtil.openingTag("order") + order
							+ GeneralUtil.closingTag("order")
							+ GeneralUtil.LINE_SEPARATOR);
					// append column asc
					Boolean asc = (Boolean) t.get(RepListDesignActivity.this.ascendingTag + i1);
					if (asc != null) {
						sb.append(" "
								+ GeneralUtil.openingTag("ascending")
								+ GeneralUtil.booleanToYesNo((Boolean) asc)
								+ GeneralUtil.closingTag("ascending")
								+ GeneralUtil.LINE_SEPARATOR);
					}
				}

				// append summary
				String summary = (String) t.get(RepListDesignActivity.this.summaryTag + i1);
				if (summary != null) {
					sb.append(" " + GeneralUtil.openingTag("summary") + summary
							+ GeneralUtil.closingTag("summary")
							+ GeneralUtil.LINE_SEPARATOR);
				}

				// close column tag
				sb.append(GeneralUtil.closingTag("column") + GeneralUtil.LINE_SEPARATOR);
			}// for all records

			// add rowOrderSelected
			sb.append(GeneralUtil.LINE_SEPARATOR);
			sb.append(GeneralUtil.openingTag(RepListDesignActivity.this.rowOrderSelectedTag)
					+ GeneralUtil.booleanToYesNo((Boolean) t
							.get(RepListDesignActivity.this.rowOrderSelectedTag))
					+ GeneralUtil.closingTag(RepListDesignActivity.this.rowOrderSelectedTag)
					+ GeneralUtil.LINE_SEPARATOR);
			// add subTotalsSelected
			sb.append(GeneralUtil.openingTag(RepListDesignActivity.this.subTotalsSelectedTag)
					+ GeneralUtil.booleanToYesNo((Boolean) t
							.get(RepListDesignActivity.this.subTotalsSelectedTag))
					+ GeneralUtil.closingTag(RepListDesignActivity.this.subTotalsSelectedTag)
					+ GeneralUtil.LINE_SEPARATOR);

			// close REPORT
			sb.append(GeneralUtil.closingTag("REPORT"));
			String content = sb.toString();

			// save data to filePath under forms folder
			String filePath = RecordNoteUtil.writeFormFile(dbName, fileName, content);
			// A null path returns false with no message from this method. On success the file
			// cache is cleared, the loaded name is updated and the load button is enabled, since a
			// saved file now exists.
			if (filePath != null) {
				// alert users that file name is written to file folder
				this.reportFileNames = null;
				this.loadedFileName = fileName;
				fileName = GeneralUtil.formatLocalized("ReportFileName.saved",
						GeneralUtil.quoteSingle(fileName));
				InputDialogs.showDefaultDialog(this, fileName);
				ImageButton loadButton = this.loadButton;
				if (loadButton != null) {
					loadButton.setEnabled(true);
				}
				// save last load in session
				String pre = this.reportKeyPrefix(dbName, tableName);
				RecordNoteUtil.putSessionValue(pre + this.loadedFileNameKey,
						(Object) this.loadedFileName);
				return true;
			}
			return false;
		} catch (Exception e) {
			String errMessage = GeneralUtil.describeException(e);
			InputDialogs.showWarning(this, errMessage);
			return false;
		}
	}// saveReportToStore

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			final Bundle extras = getIntent().getExtras();
			// Without extras there is no database or table to work on, so the activity shows a
			// notice and finishes.
			if (extras == null) {
				InputDialogs.showNotice(this, "No bundle extras!");
				this.finish();
				return;
			}

			final String dbName = extras.getString("dbName");
			super.setDbName(dbName);
			final String tableName = extras.getString("tableName");
			super.setCaption(tableName);
			String oldTitle, newTitle;

			String cmTableKey = extras.getString("keyListTableColumnMetadata");
			// The column metadata comes from the session, under a key passed in the extras, not
			// from the extras themselves.
			this.keyColumns = (ArrayList<FieldDefinition>) RecordNoteUtil.getSessionValue(cmTableKey);
			this.whereClause = extras.getString("sqlWhere");

			// /////////////////////////////////
			// load the layout
			// /////////////////////////////////
			setContentView(R.layout.replistdesign);

			// /////////////////////////////
			// set captions
			// /////////////////////////////
			oldTitle = "List Type Private Report";
			newTitle = GeneralUtil.translateKey(oldTitle);
			((TextView) findViewById(R.id.tvTitle)).setText(newTitle);

			// /////////////////////////////////
			// set returnBtn
			// /////////////////////////////////
			findViewById(R.id.imgBtnReturn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					RepListDesignActivity.this.returnCancel();
				}
			});

			// /////////////////////////////////
			// set helpBtn
			// /////////////////////////////////
			findViewById(R.id.imgBtnHelp).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					RepListDesignActivity.this.showHelp(tableName);
				}
			});

			// bind tableLayoutMain to its java var
			mainTable = (TableLayout) findViewById(R.id.tableLayoutMain);
			// bind tableLayoutBottom to its java var
			bottomTable = (TableLayout) findViewById(R.id.tableLayoutBottom);

			// load the ad
			RepListDesignActivity.this.canGoBack();

			// create one map per column
			Object[] tarray = this.createColumnMaps(tableName, this.keyColumns);
			this.columnMaps = tarray; // save columnMaps in Activity

			// bind loadBtn to its java var
			final ImageButton loadBtn = (ImageButton) findViewById(R.id.imgBtnLoad);
			this.loadButton = loadBtn;

			// loadBtn OnClickListener
			loadBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// show list type report in forms folder
					showReportChooser(dbName, tableName);
				}
			});

			// set saveBtn OnClickListener
			final ImageButton saveBtn = (ImageButton) findViewById(R.id.imgBtnSave);
			saveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads columnMaps when clicked rather than the local tarray, so after
					// refreshColumns the new array is used.
					Object[] tarray1 = RepListDesignActivity.this.columnMaps;
					saveReport(dbName, tableName, tarray1);
				}
			});

			// set runBtn OnClickListener
			final ImageButton runBtn = (ImageButton) findViewById(R.id.imgBtnRun);
			runBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Object[] tarray1 = RepListDesignActivity.this.columnMaps;
					runReport(dbName, tableName, tarray1);
				}
			});

			// Drawn after the buttons are wired; both calls restore state from the session for
			// this database and table.
			this.buildColumnRows(dbName, tableName, tarray, mainTable,true);
			this.addOptionsRow(dbName, tableName, this.bottomTable,true);

			// show the run hint
			showRunHint();

		} catch (Exception e) {
			String errMessage = GeneralUtil.describeException(e);
			InputDialogs.showNotice(this, errMessage);
		}
	}

	// show help
	private void showHelp(String tableName) {
		// Joins the table hint, two newlines, and one line for each of the load, save and run
		// buttons.
		String inf = GeneralUtil.formatLocalized("advise.reportlist.table", "<"
				+ RecordNoteUtil.quoteIdentifierIfNeeded(tableName) + ">");
		inf = inf + GeneralUtil.newlines(2);
		inf += GeneralUtil.localizedOrKey("advise.file.directory.iconed.button.for.load");
		inf += GeneralUtil.LINE_SEPARATOR;
		inf += GeneralUtil.localizedOrKey("advise.diskette.iconed.button.for.saving.report");
		inf += GeneralUtil.LINE_SEPARATOR;
		inf += GeneralUtil.localizedOrKey("advise.notched.iconed.button.for.run.report");

		// show info alert
		InputDialogs.showDefaultDialog(this, inf);
	}

	// return summary function
	private String parseSummaryFunction(String summary) {
		// Compares, ignoring case, against the translated labels that toggleSummary writes; any
		// other text gives null.
		if (GeneralUtil.equalsIgnoreCaseNullSafe(summary, GeneralUtil.translateKey("SUM"))) {
			return "SUM";
		}
		if (GeneralUtil.equalsIgnoreCaseNullSafe(summary, GeneralUtil.translateKey("COUNT"))) {
			return "COUNT";
		}

		return null;
	}

	@Override
	public boolean canGoBack() {
		// Fills the adLayout container through RecordNoteUtil.loadAdsInto and returns its result.
		return RecordNoteUtil.loadAdsInto(this, (LinearLayout) findViewById(R.id.adLayout));
	}

	private boolean showRunHint() {
		// show the run hint at most 3 times, only when the condition holds
		final String runKey = "RepDesign_Run";
		if (!RecordNoteUtil.isInstalledWithin30Days()) {
			return false;
		}

		// Example: a stored count of 2 shows the toast and stores 3, and after that the check
		// below stops the hint.
		int runCount = GeneralUtil.toIntOrZero(RecordNoteUtil.getSessionValue(runKey));
		if (runCount >= 3) {
			return false;
		}

		RecordNoteUtil.putSessionValue(runKey, (Object) Integer.valueOf(runCount + 1));

		String msg = GeneralUtil.localizedOrKey("advise.click.run.for.continue");
		InputDialogs.showToastLong(this, msg);

		return true;
	}
}
