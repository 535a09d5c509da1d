/*
 * Lists one database table as a paged grid and lets the user add, show, update and delete single
 * rows through other screens. The table opens through a filter dialog or an initial where clause,
 * and loadRecords runs the query into the inherited columns and rows and hands them to renderPage,
 * which draws one page of up to 100 rows. Tapping a row binds the table's unique index values from
 * that row, offers the permitted actions, and re-reads the row by key before the matching edit
 * screen starts. onActivityResult then patches the cached rows or re-runs the saved SQL, and
 * counts the changes so the return result can report whether anything changed.
 */
package midavia.recordformnote;

import app.db.DataTable;
import app.db.FieldDefinition;
import app.db.IndexInfo;
import app.db.ListPickerDialog;
import app.db.RecordNoteUtil;
import app.db.TableQueryDialog;
import app.format.ExpressionEvaluator;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import midavia.rfnutil.BuildConfig;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.InputDialogs;
import midavia.rfnutil.RfnLogger;

public class EditTableActivity extends ExportActivity {

	/**
	 * Text cells and the key description in the action dialog are cut to this many characters with
	 * dots.
	 */
	protected final short maxCellLength = 50;
	protected final short paddingLeft = 10, paddingTop = 8, paddingRight = 8, paddingBottom = 8;
	protected final int defaultTextColor = -16777131/* 0xff000055 */, linkColor = -16776961/* 0xff0000ff */,
			headerColor = -87/* 0xffffffa9 */, whiteColor = -1/* 0xffffffff */, alternateRowColor = -4390913/* 0xffbcffff */;
	/**
	 * Leading and trailing spaces let the keyword be placed straight between the select text and
	 * the condition.
	 */
	private final String WHERE_KEYWORD = " where ";
	private final short pageSize = 100;
	private TableLayout tableLayout = null;
	private ImageButton btnPageUp, btnPageDown;
	/**
	 * Absolute index of the tapped row in rows, read from the row's tag; -1 after an add so that
	 * the re-read row goes to the end.
	 */
	private int selectedRow = -1;
	/**
	 * Cached action labels for the row dialog; built once, so later permission changes do not
	 * reach it.
	 */
	protected ArrayList<Object> actions = null;
	private DialogInterface.OnClickListener dialogClickListener = null;
	/**
	 * whereCondition is the key condition of the last selected row, lastSql the query used to
	 * re-read it; both are reused for error display and for the edit screens.
	 */
	private String keyDescription = null, whereCondition = null, lastSql = null;
	/**
	 * Positions of the unique index columns in the result columns; cached after the first full
	 * match and never reset.
	 */
	private short[] keyColumnIndexes = null;
	private View.OnClickListener rowClickListener = null;
	/**
	 * Column definitions of the single selected row (from loadSelectedRow) or of the table (from
	 * loadColumns), with values filled in for the selected row.
	 */
	private ArrayList<FieldDefinition> columns2 = null;
	private ArrayList<Object[]> rows2 = null;
	private int pageOffset = 0;

	private String initWhereClause = null, initAddExpressions = null;
	/**
	 * Counts adds, updates and deletes reported back; any count above zero makes the return result
	 * RESULT_OK.
	 */
	private short modifyCount = 0;

	/**
	 * Each permission stays null until first asked; a bundle hide flag can set it to FALSE in
	 * advance, and the lazy getters then skip the access lookup.
	 */
	private Boolean addAllowed = null, showAllowed = null, updateAllowed = null, deleteAllowed = null,
			queryAllowed = null, exportAllowed = null;

	private boolean isExportAllowed() {
		if (exportAllowed == null) {
			exportAllowed = RecordNoteUtil.hasAccessToTable("EditRecordsScreen", "Export");
		}
		return exportAllowed;
	}

	private boolean isQueryAllowed() {
		if (queryAllowed == null) {
			queryAllowed = RecordNoteUtil.hasAccessToTable("EditRecordsScreen", "Query");
		}
		return queryAllowed;
	}

	/**
	 * Starts at offset 0, so the page-up button hides and the row-count toast shows the first
	 * range.
	 */
	private boolean reloadFirstPage() {
		pageOffset = 0;
		return renderPage(columns, rows, 0);
	}

	/**
	 * Used both by the return button and by the back key, so leaving the screen always reports
	 * whether rows changed.
	 */
	private boolean handleReturn() {
		return returnResult(modifyCount > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
	}

	/**
	 * Used for all paging arithmetic, so nextPage, previousPage and renderPage move by the same
	 * step.
	 */
	private int getPageSize() {
		return 100;
	}

	/**
	 * Built once and shared; the list position the user taps becomes the id that dispatchAction
	 * uses to look up the action label.
	 */
	private DialogInterface.OnClickListener getDialogClickListener() {
		if (dialogClickListener != null)
			return dialogClickListener;
		dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dispatchAction(id, getCaption(), getTableName());
			}
		};
		return dialogClickListener;
	}

	/**
	 * One listener serves every data row; the row's tag carries its index into showQueryDialog.
	 */
	private View.OnClickListener getRowClickListener() {
		if (rowClickListener != null)
			return rowClickListener;
		rowClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				showQueryDialog(view, getCaption());
			}
		};
		return rowClickListener;
	}

	private boolean isReportMode() {
		// In this mode updateRecord opens the export-type dialog once per table after the first
		// successful load.
		return getRequestId() == 1003;
	}

	private boolean reloadCurrentPage() {
		return renderPage(columns, rows, pageOffset);
	}

	/**
	 * Copies one row's values into the matching column definitions, position by position; an empty
	 * column list or a length mismatch copies nothing and returns 0, otherwise it returns the
	 * number of values set.
	 */
	private int fillRowValues(ArrayList<FieldDefinition> columns2, Object[] rows) {
		int n2 = GeneralUtil.sizeOf(columns2);
		int m2 = rows == null ? 0 : rows.length;
		if (n2 == 0 || n2 != m2) {
			return 0;
		}
		for (int i = 0; i < m2; i++) {
			columns2.get(i).setValue(rows[i]);
		}
		return m2;
	}

	/**
	 * Out-of-range row or column indexes give null instead of throwing, so a row with missing key
	 * cells binds nulls.
	 */
	private Object getCellValue(int rowIndex, int columnIndex) {
		int n2 = GeneralUtil.sizeOf(rows);
		if (rowIndex < 0 || rowIndex >= n2) {
			return null;
		}
		Object[] values = rows.get(rowIndex);
		int m2 = values == null ? 0 : values.length;
		if (columnIndex < 0 || columnIndex >= m2) {
			return null;
		}
		return values[columnIndex];
	}

	/**
	 * A view without a usable tag gives row 0. Key binding must come first, because
	 * buildKeyDescription reads the index data values that bindUniqueKeyValues just stored.
	 */
	private boolean showQueryDialog(View view, String tableName) {
		selectedRow = GeneralUtil.toIntOrZero(view == null ? null : view.getTag());
		if (!bindUniqueKeyValues(tableName, selectedRow)) {
			return false;
		}
		// The row actions go into the inherited records list, which dispatchAction later indexes
		// with the tapped position.
		records = getRowActions();
		if (GeneralUtil.sizeOf(records) == 0) {
			InputDialogs.showToastLong(this, RecordNoteUtil.getUnauthorizedLabel());
			return false;
		}
		keyDescription = buildKeyDescription(tableName);
		keyDescription = GeneralUtil.truncateWithDots(keyDescription, maxCellLength);
		DialogInterface.OnClickListener clickListener = getDialogClickListener();
		new ListPickerDialog(this, keyDescription, records, clickListener).show();
		return true;
	}

	/**
	 * With a view (the query button) or with no cached columns, the filter dialog is shown and its
	 * confirm runs updateRecord. With cached columns and no view (the first open), the query runs
	 * at once with the cached filter settings.
	 */
	private boolean openTable(View view, final String dbName, final String tableName) {
		if (dbName == null || tableName == null) {
			return false;
		}
		try {
			ArrayList<FieldDefinition> columns2 = RecordNoteUtil.getCachedQueryColumns(dbName, tableName);
			boolean showQueryDialog = view != null || columns2 == null;
			// On first use the table's columns are read, cached under database and table name, and
			// given defaults before the dialog shows them.
			if (columns2 == null) {
				columns2 = RecordNoteUtil.listTableColumns(tableName);
				RecordNoteUtil.putQueryColumnMetadata(dbName, tableName, columns2);
				RecordNoteUtil.assignColumnDefaults(tableName, columns2);
			}
			final ArrayList<FieldDefinition> cachedColumns = columns2;
			if (showQueryDialog) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						updateRecord(tableName, cachedColumns);
					}
				};
				new TableQueryDialog(this, dbName, tableName, cachedColumns, clickListener, null).show();
				return true;
			}
			return updateRecord(tableName, cachedColumns);
		} catch (Exception e) {
			InputDialogs.showNotice(this, GeneralUtil.describeException(e));
			return false;
		}
	}

	/**
	 * For every column of the table's unique index, finds its position in the current result and
	 * stores that position and the selected row's cell value on the index entries, which
	 * buildKeyDescription and buildWhereClause read back. If any index column is missing from the
	 * query, or the table has no unique index, a message explains it and false stops the action
	 * dialog.
	 */
	private boolean bindUniqueKeyValues(String tableName, int rowIndex) {
		String warning, columnName;
		ArrayList<IndexInfo> indexes = RecordNoteUtil.listTableIndexesCached(tableName);
		int m2 = GeneralUtil.sizeOf(indexes);
		if (m2 > 0) {
			IndexInfo index;
			for (int i = 0; i < m2; i++) {
				index = indexes.get(i);
				columnName = index.getColName();
				int columnIndex = findColumnIndex(columnName);
				if (columnIndex < 0) {
					warning = GeneralUtil.formatLocalized("Unique.index.column.must.be.in.query", columnName);
					warning += GeneralUtil.LINE_SEPARATOR
							+ GeneralUtil.localizedOrKey("So,requery.the.table.including.unique.index.columns");
					InputDialogs.showDefaultMessage(this, warning);
					return false;
				}
				index.setOrder(Integer.valueOf(columnIndex));
				index.setData(getCellValue(rowIndex, columnIndex));
			}
			return true;
		} else {
			warning = GeneralUtil.formatLocalized("There.is.no.unique.index.for.table",
					RecordNoteUtil.quoteIdentifierIfNeeded(tableName));
			warning += GeneralUtil.LINE_SEPARATOR
					+ GeneralUtil.localizedOrKey("So,firstly,you.must.define.unique.index.for.update/delete/show.record.operations");
			InputDialogs.showDefaultMessage(this, warning);
			return false;
		}
	}

	/**
	 * The totals row is appended to the given rows before export, so the export includes it.
	 */
	private boolean refreshTable(String sql, ArrayList<FieldDefinition> columns2, ArrayList<Object[]> rows) {
		appendTotalsRow(false, sql, columns2, rows);
		return exportCurrentData(columns2, rows);
	}

	/**
	 * Draws one page starting at row index, showing page-up when index > 0 and page-down when rows
	 * remain after index + page size. Returns false if a needed view is missing or there are no
	 * columns. For 250 rows at index 100, the toast reads the Row label, then ": 101 - 200 / 250",
	 * and both page buttons show. For 40 rows it is the RowCount label followed by ": 40".
	 */
	private boolean renderPage(ArrayList<FieldDefinition> columns2, ArrayList<Object[]> rows, int index) {
		int m2 = GeneralUtil.sizeOf(rows);
		// The export button is updated only when the first page is drawn, and shows only if there
		// are rows to export.
		if (exportButton != null && index <= 0 && isExportAllowed()) {
			exportButton.setVisibility(m2 > 0 ? View.VISIBLE : View.GONE);
		}
		if (btnPageUp == null) {
			return false;
		}
		btnPageUp.setVisibility(index > 0 ? View.VISIBLE : View.GONE);
		if (btnPageDown == null) {
			return false;
		}
		int pageSize = getPageSize();
		btnPageDown.setVisibility(index + pageSize < m2 ? View.VISIBLE : View.GONE);
		String message;
		if (m2 <= 0) {
			message = GeneralUtil.localizedOrKey("No.row");
		} else {
			String slash = ": ";
			int firstIndex = index + 1, lastIndex = index + pageSize;
			// Clamps the end of the last page: for 250 rows at index 200, the range is 201 - 250.
			if (lastIndex > m2) {
				lastIndex = m2;
			}
			if (m2 <= pageSize) {
				message = GeneralUtil.localizedOrKey("RowCount");
			} else {
				message = GeneralUtil.localizedOrKey("Row");
				message += ": " + Integer.toString(firstIndex) + " - " + Integer.toString(lastIndex);
				slash = " / ";
			}
			message += slash + m2;
		}
		InputDialogs.showToastShort(this, message);
		int n = GeneralUtil.sizeOf(columns2);
		if (n <= 0) {
			return false;
		}
		TextView tv;
		TableRow tableRow = new TableRow(this);
		tableRow.setBackgroundColor(headerColor);
		String shortLabel = GeneralUtil.localizedOrKey("RowShort");
		tv = createCellView(shortLabel);
		tv.setGravity(Gravity.RIGHT);
		tableRow.addView(tv);
		final String tableName = getCaption();
		// True marks a non-numeric column: it is truncated and left-aligned, while numeric columns
		// are right-aligned and shown in full.
		boolean[] columnTypes = new boolean[n];
		for (int i = 0; i < n; i++) {
			String columnName = columns2.get(i).getName();
			String label = RecordNoteUtil.resolveNameOrLabel(tableName, columnName);
			tv = createCellView(label);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			String dataType = columns2.get(i).getDataType();
			boolean isNumericType = ExpressionEvaluator.isAnyNumericType(dataType);
			columnTypes[i] = !isNumericType;
			if (isNumericType) {
				tv.setGravity(Gravity.RIGHT);
			}
			tableRow.addView(tv);
		}
		if (tableLayout == null) {
			return false;
		}
		// The whole grid is rebuilt on every call, header first, so paging and row edits never
		// leave stale rows behind.
		tableLayout.removeAllViews();
		tableLayout.addView(tableRow);
		View.OnClickListener rowClickListener = getRowClickListener();
		for (int i = index, color; i < index + pageSize && i < m2; i++) {
			tableRow = new TableRow(this);
			int rowNo = i + 1;
			tv = createCellView(Integer.toString(rowNo) + ".");
			tv.setBackgroundColor(headerColor);
			tv.setGravity(Gravity.RIGHT);
			tableRow.addView(tv);
			// Row colors alternate on the absolute index, so the pattern continues from page to
			// page when the page size is even.
			color = i % 2 == 0 ? whiteColor : alternateRowColor;
			Object[] values = rows.get(i);
			for (int j = 0; j < n; j++) {
				boolean isTextType = columnTypes[j];
				message = GeneralUtil.valueText(values[j]);
				if (isTextType) {
					message = GeneralUtil.truncateWithDots(message, maxCellLength);
				}
				tv = createCellView(message);
				tv.setBackgroundColor(color);
				if (!isTextType) {
					tv.setGravity(Gravity.RIGHT);
				}
				tableRow.addView(tv);
			}
			// The absolute row index goes on the row's tag, which showQueryDialog reads back as
			// selectedRow.
			tableRow.setTag(Integer.valueOf(i));
			tableRow.setOnClickListener(rowClickListener);
			tableLayout.addView(tableRow);
		}
		return true;
	}

	/**
	 * Maps each unique index column to its position in columns2. Returns null if there is no index
	 * or any index column is missing, and caches the array only after a full match.
	 */
	private short[] resolveKeyColumns(String tableName, ArrayList<FieldDefinition> columns2) {
		if (keyColumnIndexes != null) {
			return keyColumnIndexes;
		}
		ArrayList<IndexInfo> indexes = RecordNoteUtil.listTableIndexesCached(tableName);
		int m2 = GeneralUtil.sizeOf(indexes);
		if (m2 <= 0) {
			return null;
		}
		short[] keyColumns = new short[m2];
		for (int i = 0; i < m2; i++) {
			String columnName = indexes.get(i).getColName();
			int columnIndex = RecordNoteUtil.indexOfColumn(columns2, columnName);
			if (columnIndex < 0) {
				return null;
			}
			keyColumns[i] = (short) columnIndex;
		}
		keyColumnIndexes = keyColumns;
		return keyColumns;
	}

	/**
	 * Joins "column = literal" for each key column, using the column's default value formatted for
	 * its data type. Returns null when no key columns resolve, and onActivityResult then skips
	 * re-reading the row.
	 */
	private String buildKeyCondition(String tableName, ArrayList<FieldDefinition> columns2) {
		short[] keyColumns = resolveKeyColumns(tableName, columns2);
		int m2 = keyColumns == null ? 0 : keyColumns.length;
		String where = null;
		for (int i = 0; i < m2; i++) {
			FieldDefinition column = columns2.get(keyColumns[i]);
			String columnName = column.getName();
			String defaultValue = GeneralUtil.valueText(column.getDefaultValue());
			String dataType = column.getDataType();
			String literal = ExpressionEvaluator.formatLiteral(defaultValue, dataType);
			where = GeneralUtil.joinAnd(where, columnName + " = " + literal);
		}
		return where;
	}

	/**
	 * Builds the filter query from the filter dialog's columns: a non-blank alias is the
	 * comparison operator and the comment is the value. For example, alias ">" and comment "30" on
	 * column age add "age > " and the literal formatLiteral gives for 30. The where part is stored
	 * even when null, which clears an earlier filter, and the full SQL is stored for later
	 * reloads.
	 */
	private String buildFilterSql(String tableName, ArrayList<FieldDefinition> columns2) {
		if (tableName == null)
			return null;
		String where = null;
		String sql = RecordNoteUtil.buildSelectAll(tableName);
		int n = GeneralUtil.sizeOf(columns2);
		for (int i = 0; i < n; i++) {
			FieldDefinition column = columns2.get(i);
			String connector = column.getAlias();
			if (GeneralUtil.isBlank(connector)) {
				continue;
			}
			String columnName = column.getName();
			String dataType = column.getDataType();
			String condition = column.getComment();
			String literal = ExpressionEvaluator.formatLiteral(condition, dataType);
			where = GeneralUtil.joinAnd(where, columnName + " " + connector + " " + literal);
		}
		if (where != null)
			sql += GeneralUtil.LINE_SEPARATOR + WHERE_KEYWORD + where;
		setSqlWhere(where);
		setSql(sql);
		return sql;
	}

	/**
	 * Runs the query returned by the report designer and exports its result, with summarySql given
	 * for the totals row.
	 */
	private boolean applySummaryQuery(String sql, String summarySql) {
		if (sql == null) {
			return false;
		}
		try {
			DataTable result = RecordNoteUtil.queryDefault(sql);
			return refreshTable(summarySql, result.getColumns(), result.getRows());
		} catch (Exception ex) {
			InputDialogs.showNotice(this, GeneralUtil.describeException(ex));
			return false;
		}
	}

	/**
	 * Runs the filter query and shows it. In report mode, a session flag keyed by table name makes
	 * the export-type dialog appear only on the first successful load.
	 */
	private boolean updateRecord(String tableName, ArrayList<FieldDefinition> columns2) {
		String sql = buildFilterSql(tableName, columns2);
		String formName = getDbName();
		boolean opened = loadRecords(formName, tableName, sql);
		if (opened && isReportMode()) {
			String sessionKey = tableName + ".reportTransit";
			if (RecordNoteUtil.getSessionValue(sessionKey) == null) {
				RecordNoteUtil.putSessionValue(sessionKey, "+");
				showExportTypeDialog();
			}
		}
		return opened;
	}

	private void showHelp(String tableName) {
		String infoLog = GeneralUtil.formatLocalized("advise.edit.table",
				RecordNoteUtil.quoteIdentifierIfNeeded(tableName));
		InputDialogs.showDefaultDialog(this, infoLog);
	}

	private boolean nextPage(String tableName) {
		// No upper clamp here; the page-down button is visible only when rows remain past the
		// current page.
		pageOffset += getPageSize();
		return renderPage(columns, rows, pageOffset);
	}

	private boolean previousPage(String tableName) {
		// Clamped at 0 so that repeated page-up never gives a negative offset.
		pageOffset -= getPageSize();
		if (pageOffset < 0) {
			pageOffset = 0;
		}
		return renderPage(columns, rows, pageOffset);
	}

	/**
	 * Searches the inherited result columns, not columns2, so a unique index column must be part
	 * of the current query.
	 */
	private int findColumnIndex(String columnName) {
		int n = GeneralUtil.sizeOf(columns);
		for (int i = 0; i < n; i++) {
			if (GeneralUtil.equalsNullSafe(columnName, columns.get(i).getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Produces "label:value" pairs joined by ", " from the bound index data, for use as the action
	 * dialog title and in edit screen titles.
	 */
	private String buildKeyDescription(String tableName) {
		String description = "";
		ArrayList<IndexInfo> IndexInfo = RecordNoteUtil.listTableIndexesCached(tableName);
		int m2 = GeneralUtil.sizeOf(IndexInfo);
		for (int i = 0; i < m2; i++) {
			String columnName = IndexInfo.get(i).getColName();
			if (i > 0)
				description += ", ";
			description += RecordNoteUtil.resolveNameOrLabel(tableName, columnName) + ":"
					+ GeneralUtil.valueText(IndexInfo.get(i).getData());
		}
		return description;
	}

	/**
	 * Joins "column = literal" for each index column with " and ", using the values stored by
	 * bindUniqueKeyValues. An empty index list yields an empty string.
	 */
	private String buildWhereClause(String tableName) {
		String where = "";
		ArrayList<IndexInfo> IndexInfo = RecordNoteUtil.listTableIndexesCached(tableName);
		int m2 = GeneralUtil.sizeOf(IndexInfo);
		for (int i = 0; i < m2; i++) {
			String columnName = IndexInfo.get(i).getColName();
			if (i > 0)
				where += " and ";
			where += columnName + " = " + RecordNoteUtil.sqlLiteralOf(IndexInfo.get(i).getData());
		}
		return where;
	}

	/**
	 * Must run after the inherited onCreate, since it reads the intent and sets the content view.
	 * The caption holds the table name and the inherited table-name field holds the form name,
	 * which later calls rely on.
	 */
	public void contentLabel() {
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			InputDialogs.showNotice(this, "No bundle extras!");
			finish();
			return;
		}
		int mode = bundle.getInt("requestId");
		setRequestId(mode);
		final String dbName = bundle.getString("dbName");
		setDbName(dbName);
		final String tableName = bundle.getString("tableName");
		final String formName = bundle.getString("formName");
		setCaption(tableName);
		setTableName(formName);
		initWhereClause = bundle.getString("initQueryWhereClause");
		initAddExpressions = bundle.getString("initExpressionsOnAdd");
		// Each hide flag that is TRUE forces the permission to FALSE; otherwise the permission
		// stays null and is looked up when first asked.
		addAllowed = mapHideFlag((Boolean) bundle.getSerializable("btnHideAdd"));
		queryAllowed = mapHideFlag((Boolean) bundle.getSerializable("btnHideQuery"));
		exportAllowed = mapHideFlag((Boolean) bundle.getSerializable("btnHideOptions"));
		showAllowed = mapHideFlag((Boolean) bundle.getSerializable("btnHideShow"));
		updateAllowed = mapHideFlag((Boolean) bundle.getSerializable("btnHideSave"));
		deleteAllowed = mapHideFlag((Boolean) bundle.getSerializable("btnHideDelete"));
		setContentView(R.layout.edittable);
		String tableLabel = RecordNoteUtil.quoteIdentifierIfNeeded(tableName);
		String title = RecordNoteUtil.appendServerIp(RecordNoteUtil.getDbTableLabel() + ": " + tableLabel);
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		// In dev builds a long press on the title flushes the log buffer, and the title gets a
		// visible marker.
		if (BuildConfig.isDev) {
			title = title + "[:]";
			tvTitle.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					return RfnLogger.flushLogBuffer(EditTableActivity.this.getActivity()) > 0;
				}
			});
		}
		tvTitle.setText(title);
		tableLayout = (TableLayout) findViewById(R.id.tableLayoutEditTable);
		ImageButton imgBtnReturn = (ImageButton) findViewById(R.id.imgBtnReturn);
		if (GeneralUtil.equalsNullSafe((Boolean) bundle.getSerializable("btnHideReturn"), Boolean.TRUE)) {
			RecordNoteUtil.setViewVisible(imgBtnReturn, false);
		} else {
			imgBtnReturn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					handleReturn();
				}
			});
		}
		ImageButton imgBtnHelp = (ImageButton) findViewById(R.id.imgBtnHelp);
		if (GeneralUtil.equalsNullSafe((Boolean) bundle.getSerializable("btnHideHelp"), Boolean.TRUE)) {
			RecordNoteUtil.setViewVisible(imgBtnHelp, false);
		} else {
			imgBtnHelp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showHelp(tableName);
				}
			});
		}
		ImageButton imgBtnAdd = (ImageButton) findViewById(R.id.imgBtnAdd);
		// Listeners are attached only for permitted buttons, and visibility follows the same
		// permission.
		final boolean canAdd = isAddAllowed();
		if (canAdd) {
			imgBtnAdd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					startAddRecord(tableName, formName);
				}
			});
		}
		RecordNoteUtil.setViewVisible(imgBtnAdd, canAdd);
		ImageButton imgBtnQuery = (ImageButton) findViewById(R.id.imgBtnQuery);
		boolean canQuery = isQueryAllowed();
		if (canQuery) {
			imgBtnQuery.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					openTable(view, dbName, tableName);
				}
			});
		}
		RecordNoteUtil.setViewVisible(imgBtnQuery, canQuery);
		exportButton = (ImageButton) findViewById(R.id.imgBtnExport);
		boolean canExport = isExportAllowed();
		if (canExport) {
			exportButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showExportTypeDialog();
				}
			});
		}
		RecordNoteUtil.setViewVisible(exportButton, canExport);
		btnPageDown = (ImageButton) findViewById(R.id.imgBtnPgDn);
		btnPageDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				nextPage(tableName);
			}
		});
		// Both page buttons start hidden; renderPage shows them once a result is known.
		btnPageDown.setVisibility(View.GONE);
		btnPageUp = (ImageButton) findViewById(R.id.imgBtnPgUp);
		btnPageUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				previousPage(tableName);
			}
		});
		btnPageUp.setVisibility(View.GONE);
		canGoBack();
		// Without an initial where clause, openTable decides between the filter dialog and a
		// direct query. With one, the clause becomes the stored filter and the query runs at once,
		// without a dialog.
		if (GeneralUtil.isBlank(initWhereClause)) {
			openTable(null, dbName, tableName);
		} else {
			String sql = initWhereClause;
			setSqlWhere(sql);
			sql = RecordNoteUtil.buildSelectAll(tableName) + WHERE_KEYWORD + sql;
			setSql(sql);
			loadRecords(dbName, tableName, sql);
		}
	}

	protected String contentDescription() {
		return GeneralUtil.localizedOrKey("Add.Record");
	}

	protected String shareLabel() {
		return GeneralUtil.localizedOrKey("Delete.Record");
	}

	protected String shareDescription() {
		return GeneralUtil.localizedOrKey("Show.Record");
	}

	protected String getUpdateRecordTitle() {
		return GeneralUtil.localizedOrKey("Update.Record");
	}

	/**
	 * These overloads fill in the default text color and padding (10 left, 8 on the other sides)
	 * and then call the full form.
	 */
	protected TextView createLabel(String text, float fontSize) {
		return createLabel(text, fontSize, defaultTextColor);
	}

	protected TextView createLabel(String text, float fontSize, int textColor) {
		return createLabel(text, fontSize, textColor, paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	protected TextView createLabel(String text, float fontSize, int paddingLeftV, int paddingTopV, int paddingRightV,
			int paddingBottomV) {
		return createLabel(text, fontSize, defaultTextColor, paddingLeftV, paddingTopV, paddingRightV, paddingBottomV);
	}

	protected TextView createLabel(String text, float fontSize, int textColor, int paddingLeftV, int paddingTopV,
			int paddingRightV, int paddingBottomV) {
		TextView fileNameEditT = new TextView(this);
		fileNameEditT.setText(text);
		fileNameEditT.setTextSize(fontSize);
		fileNameEditT.setTextColor(textColor);
		fileNameEditT.setPadding(paddingLeftV, paddingTopV, paddingRightV, paddingBottomV);
		fileNameEditT.setMinLines(1);
		return fileNameEditT;
	}

	// A hide request turns the permission off; otherwise it is looked up later.
	protected Boolean mapHideFlag(Boolean hide) {
		if (hide == null) {
			return null;
		} else if (hide.booleanValue()) {
			return Boolean.FALSE;
		} else {
			return null;
		}
	}

	@Override
	public boolean canGoBack() {
		return RecordNoteUtil.loadAdsInto(this, (LinearLayout) findViewById(R.id.adLayout));
	}

	/**
	 * id is the tapped position in records, sql carries the caption (the table name) and key the
	 * form name. The selected row is re-read first, and the action stops if that fails. With a
	 * form name, Show and Update open the form screen in mode 1217; otherwise the label's action
	 * code picks the edit-row screen, whose title is the label followed by the key description.
	 */
	protected boolean dispatchAction(int id, String sql, String key) {
		if (!loadSelectedRow(sql)) {
			return false;
		}
		int n = GeneralUtil.sizeOf(records);
		if (n > 0 && id < n) {
			String oldKey = GeneralUtil.firstValueText(records.get(id));
			boolean flag = GeneralUtil.equalsNullSafe(oldKey, shareDescription());
			flag = flag || GeneralUtil.equalsNullSafe(oldKey, getUpdateRecordTitle());
			if (key != null && flag) {
				return RecordNoteUtil.startQueryEditActivity(this, 1217, getDbName(), sql,
						key, whereCondition, initAddExpressions, "Show");
			}
			int mode = getActionCode(oldKey);
			if (mode <= 0) {
				return false;
			}
			return RecordNoteUtil.startEditRowActivity(this, mode, sql, appendKeyDescription(oldKey), whereCondition,
					columns2);
		}
		return false;
	}

	/**
	 * Loads up to the table's maximum row count into the inherited columns and rows. Without ads,
	 * or at or below the getSize14 count, the first page is shown at once. Between that and the
	 * getSize140 count, the upgrade dialog appears at most once per session per database and
	 * table, and only when isCachedNetworkOn is true; its later button shows the first page. Above
	 * getSize140 the rows are cleared, an empty page is drawn and false is returned.
	 */
	protected boolean loadRecords(String dbName, String tableName, String sql) {
		if (sql == null) {
			return false;
		}
		try {
			int maxRecords = (int) RecordNoteUtil.getMaxRowCount(dbName, tableName);
			DataTable result = RecordNoteUtil.queryRows(sql, maxRecords);
			columns = result.getColumns();
			rows = result.getRows();
			if (!RecordNoteUtil.adsEnabled) {
				return reloadFirstPage();
			}
			int n = GeneralUtil.sizeOf(rows);
			if (n <= RecordNoteUtil.getSize14(this)) {
				return reloadFirstPage();
			}
			boolean hadBackPressed = n <= RecordNoteUtil.getSize140(this);
			String label = null;
			DialogInterface.OnClickListener clickListener = null;
			if (hadBackPressed) {
				boolean isCachedNetworkOn = RecordNoteUtil.isCachedNetworkOn((Context) this);
				if (!isCachedNetworkOn) {
					return reloadFirstPage();
				}
				String keySupportForAppEditTable = getDbName() + "_" + getCaption() + "_supportForAppEditTableDaily";
				Object hadDialog = RecordNoteUtil.getSessionValue(keySupportForAppEditTable);
				if (hadDialog != null) {
					return reloadFirstPage();
				}
				RecordNoteUtil.putSessionValue(keySupportForAppEditTable, "+");
				label = RecordNoteUtil.getLaterLabel();
				clickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						reloadFirstPage();
					}
				};
			} else {
				rows.clear();
				reloadFirstPage();
				label = RecordNoteUtil.getCancelLabel();
			}
			showUpgradeDialog(label, clickListener);
			return hadBackPressed;
		} catch (Exception e) {
			InputDialogs.showNotice(this, GeneralUtil.describeException(e));
			return false;
		}
	}

	/**
	 * With a form name the add goes through the form screen in mode 1217; otherwise the edit-row
	 * screen opens in mode 1301 with the table's column metadata.
	 */
	protected boolean startAddRecord(String tableName, String formName) {
		loadColumns(tableName);
		if (formName != null) {
			return RecordNoteUtil.startQueryEditActivity(this, 1217, getDbName(), tableName, formName,
					initWhereClause, initAddExpressions, "Add");
		}
		return RecordNoteUtil.startEditRowActivity(this, 1301, tableName, contentDescription(),
				null, columns2);
	}

	protected boolean loadColumns(String tableName) {
		// Resetting selectedRow makes the row read back after an add go to the end of the list.
		selectedRow = -1;
		columns2 = RecordNoteUtil.getColumnMetadata(this, tableName);
		return columns2 != null;
	}

	/**
	 * Re-reads the selected row by its unique key values into columns2 and rows2. Zero or more
	 * than one match is an error shown with the SQL, and false stops the action. On success the
	 * row's values are copied into columns2.
	 */
	protected boolean loadSelectedRow(String tableName) {
		whereCondition = buildWhereClause(tableName);
		String sql = RecordNoteUtil.buildSelectAll(tableName) + WHERE_KEYWORD + whereCondition;
		lastSql = sql;
		columns2 = null;
		rows2 = null;
		try {
			DataTable result = RecordNoteUtil.queryAllRows(sql);
			columns2 = result.getColumns();
			rows2 = result.getRows();
			int n = GeneralUtil.sizeOf(rows2);
			if (n == 0) {
				throw new Exception(GeneralUtil.localizedOrKey("No.record.found"));
			}
			if (n >= 2) {
				throw new Exception(GeneralUtil.localizedOrKey("More.than.one.record.found"));
			}
			Object[] rows = rows2.get(0);
			fillRowValues(columns2, rows);
		} catch (Exception e) {
			RecordNoteUtil.showSqlError(this, e, lastSql);
			return false;
		}
		return true;
	}

	protected String appendKeyDescription(String s) {
		return s + ", " + keyDescription;
	}

	/**
	 * Show maps to 1302, Update to 1303 and Delete to 1304; any other label gives 0, which
	 * dispatchAction treats as no action. onActivityResult receives these codes back.
	 */
	protected int getActionCode(String oldKey) {
		if (GeneralUtil.equalsNullSafe(oldKey, shareDescription())) {
			return 1302;
		} else if (GeneralUtil.equalsNullSafe(oldKey, getUpdateRecordTitle())) {
			return 1303;
		} else if (GeneralUtil.equalsNullSafe(oldKey, shareLabel())) {
			return 1304;
		}
		return 0;
	}

	/**
	 * Reads the value fillRowValues stored for the selected row; an unknown column gives null.
	 */
	protected Object getColumnValue(String columnName) {
		FieldDefinition column = RecordNoteUtil.findColumnByName(columns2, columnName);
		if (column == null) {
			return null;
		}
		return column.getValue();
	}

	protected TextView createCellView(String message) {
		return createLabel(message, 18.0F);
	}

	// The export type and file name are picked first; the rows to export come from the report designer.
	@Override
	public boolean exportSelectedData() {
		return startReportDesign();
	}

	/**
	 * The table's columns go to the designer through a session value keyed by table name, not
	 * through the intent. The designer's answer comes back with request code 1401.
	 */
	public boolean startReportDesign() {
		if (BuildConfig.isDev)
			RfnLogger.debug(this, "doExportPrepare_NP_ET, startActivityForResult, RepListDesignActivity");
		Intent intent = new Intent(this, RepListDesignActivity.class);
		intent.putExtra("requestId", 1401);
		intent.putExtra("dbName", getDbName());
		String tableName = getCaption();
		intent.putExtra("tableName", tableName);
		String keyListTableColumnMetadata = tableName + "+ListTableColumnMetadata";
		intent.putExtra("keyListTableColumnMetadata", keyListTableColumnMetadata);
		RecordNoteUtil.putSessionValue(keyListTableColumnMetadata, (Object) columns);
		intent.putExtra("sqlWhere", getSqlWhere());
		startActivityForResult(intent, 1401);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled or failed results are passed to the inherited handler and change nothing here.
		if (resultCode != Activity.RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, intent);
			return;
		}
		// The designer returns a query and summary columns, which are run and exported instead of
		// the grid rows.
		if (requestCode == 1401) {
			Bundle bundle = intent == null ? null : intent.getExtras();
			if (bundle != null) {
				String sql = bundle.getString("sql");
				String summarySql = bundle.getString("summaryColumns");
				applySummaryQuery(sql, summarySql);
			}
			return;
		}
		// After a form-screen edit, or when the grid is empty, the whole saved query is run again.
		// Only the form-screen case counts as a change.
		boolean isNewRow = requestCode == 1217;
		int n = GeneralUtil.sizeOf(rows);
		if (isNewRow || n <= 0) {
			if (BuildConfig.isDev)
				RfnLogger.debug(this, "onActivityResult.EDITRECORDS_SUBFORM, lastSql:" + GeneralUtil.LINE_SEPARATOR
						+ getSql());
			if (isNewRow)
				modifyCount++;
			loadRecords(getDbName(), getCaption(), getSql());
			return;
		}
		// Delete only drops the cached row and redraws the page, without a database read.
		if (requestCode == 1304) {
			modifyCount++;
			if (selectedRow >= 0 && selectedRow < n) {
				rows.remove(selectedRow);
			}
			reloadCurrentPage();
			return;
		}
		// Update removes the old row and then re-reads it below, so it reappears at the same
		// index. Add (1301) has selectedRow -1, so the new row is appended.
		if (requestCode == 1303) {
			modifyCount++;
			if (selectedRow >= 0 && selectedRow < n) {
				rows.remove(selectedRow);
			}
		} else if (requestCode == 1301) {
			modifyCount++;
			selectedRow = -1;
		} else {
			return;
		}
		if (GeneralUtil.sizeOf(columns2) <= 1) {
			return;
		}
		String tableName = getCaption();
		// The row is read back through its key condition, limited by the current filter so that a
		// row outside the filter is not shown.
		String where = buildKeyCondition(tableName, columns2);
		if (where == null) {
			return;
		}
		String sql = RecordNoteUtil.buildSelectAll(tableName) + WHERE_KEYWORD + where;
		String baseWhere = getSqlWhere();
		if (baseWhere != null) {
			sql += " and " + baseWhere;
		}
		DataTable result = RecordNoteUtil.queryDbRows(this, sql);
		ArrayList<Object[]> loadedRows = result == null ? null : result.getRows();
		if (GeneralUtil.sizeOf(loadedRows) >= 1) {
			Object[] rows = loadedRows.get(0);
			int insertIndex = selectedRow;
			// n is the row count taken before any removal, so after an update the re-read row can
			// go back at the last index as well.
			if (insertIndex >= 0 && insertIndex < n) {
				EditTableActivity.this.rows.add(insertIndex, rows);
			} else {
				EditTableActivity.this.rows.add(rows);
			}
		}
		reloadCurrentPage();
	}

	@Override
	public void onBackPressed() {
		handleReturn();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses set up their own content.
		if (getClass().equals(EditTableActivity.class))
			contentLabel();
	}

	protected boolean isAddAllowed() {
		if (addAllowed == null) {
			addAllowed = RecordNoteUtil.hasAccessToTable("EditRecordsScreen", "Add");
		}
		return addAllowed;
	}

	protected boolean isDeleteAllowed() {
		if (deleteAllowed == null) {
			deleteAllowed = RecordNoteUtil.hasAccessToTable("EditRecordsScreen", "Delete");
		}
		return deleteAllowed;
	}

	protected boolean isShowAllowed() {
		if (showAllowed == null) {
			showAllowed = RecordNoteUtil.hasAccessToTable("EditRecordsScreen", "Show");
		}
		return showAllowed;
	}

	protected boolean isUpdateAllowed() {
		if (updateAllowed == null) {
			updateAllowed = RecordNoteUtil.hasAccessToTable("EditRecordsScreen", "Update");
		}
		return updateAllowed;
	}

	/**
	 * Order in the dialog is Show, Delete, Update. An empty list means no action is permitted, and
	 * showQueryDialog then shows the unauthorized toast.
	 */
	protected ArrayList<Object> getRowActions() {
		if (actions != null) {
			return actions;
		}
		ArrayList<Object> actionList = new ArrayList<Object>();
		if (isShowAllowed()) {
			actionList.add(shareDescription());
		}
		if (isDeleteAllowed()) {
			actionList.add(shareLabel());
		}
		if (isUpdateAllowed()) {
			actionList.add(getUpdateRecordTitle());
		}
		actions = actionList;
		return actionList;
	}

	/**
	 * Returns the selected row's column state from the last loadSelectedRow or loadColumns call.
	 */
	protected ArrayList<FieldDefinition> chromeLabel() {
		return columns2;
	}

	/**
	 * The key condition from the last loadSelectedRow, or null before any row was selected.
	 */
	protected String chromeDescription() {
		return whereCondition;
	}

}
