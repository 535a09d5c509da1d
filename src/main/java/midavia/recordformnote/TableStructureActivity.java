/*
 * Editing screen for defining a new database table or changing an existing one, using two grids:
 * one of columns (name, type, size, not-null) and one of indexes (columns, unique, name).
 * populateLayouts fills the grids with defaults or with the table's current definition, and
 * records each loaded value in the cell's tag map for saveTable to compare later. Each cell
 * carries a HashMap tag whose ID entry names its role, and findRowChild finds cells by that role.
 * Moving or deleting rows swaps cell contents and tags between rows rather than moving views.
 * saveTable validates the grids and then creates, renames or rebuilds the table, or runs index
 * statements only. The dirty flag, set by edits and cleared after a successful save, decides
 * whether leaving first asks to save.
 */
package midavia.recordformnote;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.db.FieldDefinition;
import app.db.IndexInfo;
import app.db.ListPickerDialog;
import app.db.RecordNoteUtil;
import app.format.ExpressionEvaluator;
import app.format.FormatTemplates;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.InputDialogs;

/**
 * Relies on inherited members such as activeEditText, returnOk, returnCancel, setupEditText,
 * createLabel, createCellView and the request id, database name and table name accessors, which
 * onCreate fills from the intent extras.
 */
public class TableStructureActivity extends EditTableActivity
{

  /**
   * Key, inside each cell's tag map, whose value names the cell's role (colName, colType, colSize,
   * notNull, indexName, unique or indexColumns); findRowChild matches on this entry.
   */
  final private String idKey = "ID";
  /**
   * Shows the localized new-table advice dialog; used by the help button and by the delayed
   * first-day help, and always reports true.
   */
  private boolean showNewTableAdvice()
  {
    InputDialogs.showDefaultDialog(this, GeneralUtil.localizedOrKey("advise.new.table"));
    return true;
  }
  /**
   * Tag-map key holding a column name's trimmed text at the moment its field gains focus, so
   * onColumnNameChanged can detect a rename when focus leaves.
   */
  final private String entryValueKey = "ENTRYVALUE";
  /**
   * Tag-map key holding the value loaded from the existing table; saveTable compares against it to
   * list changes, and a missing entry marks a column or index added in this session.
   */
  final private String origValueKey = "ORIGVALUE";
  /**
   * Tag-map key holding a loaded column's 1-based position, used to detect that a column was only
   * reordered.
   */
  final private String rowOrderKey = "COL_ROWORDER";
  final private String colNameKey = "colName";
  final private String colTypeKey = "colType";
  final private String colSizeKey = "colSize";
  final private String notNullKey = "notNull";
  final private String indexNameKey = "indexName";
  final private String uniqueKey = "unique";
  final private String indexColumnsKey = "indexColumns";
  /**
   * Placeholders in index names; buildIndex replaces the first [TableX] with the table name and
   * the first [ColX] with the first indexed column.
   */
  final private String tableXPlaceholder = "[TableX]";
  final private String colXPlaceholder = "[ColX]";

  /**
   * activeEditText is the field that a picker dialog writes its choice into; it starts empty until
   * a picker opens.
   */
  public TableStructureActivity()
  {
    activeEditText = null;
  }

  /**
   * Called after a successful rename: shows a success toast, clears dirty so no save prompt
   * follows, and closes with an OK result.
   */
  private boolean finishSaved()
  {
    InputDialogs.showToastLong(this, GeneralUtil.localizedOrKey("Operation.is.successful"));
    dirty = false;
    return returnOk();
  }
  /**
   * Back and return both come here; with no unsaved edits the screen closes with a cancel result
   * at once.
   */
  private boolean leaveOrAskToSave()
  {
    if (!dirty)
    {
      return returnCancel();
    }
    // Save runs the same saveTable call as the save button, so validation errors keep the screen
    // open; the other choice discards edits and cancels.
    InputDialogs.showChoiceDialog(this, RecordNoteUtil.getWarningLabel(), GeneralUtil.localizedOrKey("Your.table.has.been.updated"),
        // Save Table
        GeneralUtil.translateKey("Save Table"), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int buttonId)
      {
        saveTable(tableNameEdit, columnsLayout, indexesLayout, indexes);
      }
    },
        // Exit.Without.Save
        GeneralUtil.localizedOrKey("Exit.Without.Save"), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int buttonId)
      {
        returnCancel();
      }
    }
    );
    return true;
  }
  /**
   * Database names for the spinner, loaded once by getRowClickListener and reused afterwards.
   */
  private String[] dbNames = null;
  private Spinner dbSpinner = null;
  private EditText tableNameEdit = null;
  private TableLayout columnsLayout = null;
  private TableLayout indexesLayout = null;
  /**
   * Cached column action menu, reused by chooseExportType when its size still fits the clicked
   * row.
   */
  private ArrayList<Object> columnActionItems = null;
  /**
   * Single shared listener for the type and column pickers, created lazily by handleReturn.
   */
  private DialogInterface.OnClickListener itemPickListener = null;
  /**
   * Items of the dialog opened most recently; the click handlers look up the picked position in
   * this list, so every dialog must set it before being shown.
   */
  private ArrayList<Object> choiceItems = null;
  /**
   * Lazily builds one listener that forwards the picked position to onItemPicked; both pickers
   * share it because they set activeEditText and choiceItems before showing.
   */
  private DialogInterface.OnClickListener handleReturn()
  {
    if (itemPickListener != null)
    {
      return itemPickListener;
    }
    itemPickListener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        onItemPicked(which);
      }
    };
    return itemPickListener;
  }
  /**
   * Indexes loaded from the existing table; saveTable receives them as the old indexes, to find
   * indexes whose rows were deleted. Stays null in new-table mode.
   */
  private ArrayList<IndexInfo> indexes = null;
  /**
   * True once any cell, checkbox or row order has changed since loading or the last successful
   * save.
   */
  private boolean dirty = false;
  private View.OnClickListener indexColumnsListener = null;
  /**
   * Lazily creates the click listener of index-column cells, which opens the column picker for the
   * clicked cell.
   */
  private View.OnClickListener getPageSize()
  {
    if (indexColumnsListener != null)
    {
      return indexColumnsListener;
    }
    indexColumnsListener = new View.OnClickListener()
    {
      public void onClick(View view)
      {
        showColumnPicker(view);
      }
    };
    return indexColumnsListener;
  }
  
  private View.OnClickListener columnTypeListener = null;
  /**
   * Lazily creates the click listener of column-type cells, which opens the type picker for the
   * clicked cell.
   */
  private View.OnClickListener getDialogClickListener()
  {
    if (columnTypeListener != null)
    {
      return columnTypeListener;
    }
    columnTypeListener = new View.OnClickListener()
    {
      public void onClick(View view)
      {
        showTypePicker(view);
      }
    };
    return columnTypeListener;
  }
  
  /**
   * Returns the spinner's database list, fetching it from RecordNoteUtil on first use only.
   */
  private String[] getRowClickListener()
  {
    if (dbNames != null)
    {
      return dbNames;
    }
    dbNames = RecordNoteUtil.getDbListForMenu(this, true, (byte) 2);
    return dbNames;
  }
  
  /**
   * Schedules the new-table advice only on the day the app was installed, and only once per
   * session, since showHelp stores the session key before showing.
   */
  private boolean scheduleFirstDayHelp()
  {
    if (!RecordNoteUtil.isInstalledToday())
    {
      return false;
    }
    final String key = TableStructureActivity.class.getSimpleName() + ".NewTable";
    if (RecordNoteUtil.getSessionValue(key) != null)
    {
      return false;
    }
    Runnable runnable = new Runnable()
    {
      public void run()
      {
        showHelp(key);
      }
    };
    // Runs showHelp after a 3000 ms delay, so the advice appears once the screen is on display.
    return RecordNoteUtil.postDelayed2(runnable,3000l);
  } // scheduleFirstDayHelp()
  
  /**
   * Request id 1101 from the extras selects creating a new table; any other id edits the table
   * named in the extras.
   */
  private boolean isNewTableMode()
  {
    return (getRequestId() == 1101);
  }
  
  /**
   * These labels are both shown in the action menus and compared with the picked item, so menu
   * building and handling must use the same getters.
   */
  private String getDeleteColumnLabel()
  {
    return GeneralUtil.localizedOrKey("Delete.Column");
  }
  private String getDeleteIndexLabel()
  {
    return GeneralUtil.localizedOrKey("Delete.Index");
  }
  private String getMoveUpLabel()
  {
    return GeneralUtil.localizedOrKey("Move.Up");
  }
  
  /**
   * Builds the column definition of a row.
   * With strict set, invalid entries throw; otherwise they yield null.
   */
  private FieldDefinition buildColumn(TableRow row, ArrayList<FieldDefinition> excludedColumns, 
      boolean strict) throws Exception
  {

    // A row without a name cell, such as one built differently, yields null even in strict mode.
    EditText colNameEdit = (EditText)findRowChild(row, colNameKey);
    if (colNameEdit == null)
    {
      return null;
    }
    String colName = GeneralUtil.trimText(GeneralUtil.asText(colNameEdit.getText()));
    // Blank names are errors only when strict; non-strict callers such as the index column picker
    // skip such rows.
    if (GeneralUtil.isBlank(colName))
    {
      if (strict)
      {
        throw new Exception(GeneralUtil.localizedOrKey("Column.name") 
          + " " + GeneralUtil.translateKey("required"));
      }
      return null;
    } // if(GeneralUtil.isBlank(colName))
    
    // Invalid characters throw even when not strict, after the field is replaced by an ASCII form
    // of the name so the user can retry.
    String errMsg = RecordNoteUtil.buildInvalidDataMessage(colName, "Column.name");
    if (errMsg != null)
    {
      colNameEdit.setText(GeneralUtil.toAsciiName(colName));
      throw new Exception(errMsg);
    }
    // excludedColumns holds the columns already built in this save, so a second row with the same
    // name is rejected when strict; a null list skips the check.
    if ( RecordNoteUtil.indexOfColumn(excludedColumns, colName) >= 0)
    {
      if (strict)
      {
        throw new Exception(GeneralUtil.formatLocalized(
          "Column.defined.more.than.one", colName));
      }
      return null;
    } // if (RecordNoteUtil.indexOfColumn(excludedColumns, colName) >= 0)
    
    EditText colTypeEdit = (EditText)findRowChild(row, colTypeKey);
    // The type cell shows a localized label, which getColumnTypeValue maps back to a type tag; an
    // unknown label gives null and the row is skipped.
    String colType = getColumnTypeValue(colTypeEdit);
    if (colType == null)
    {
      return null;
    }
    EditText colSizeEdit = (EditText)findRowChild(row, colSizeKey);
    if (colSizeEdit == null)
    {
      return null;
    }
    String colSizeStr = GeneralUtil.asText(colSizeEdit.getText());
    // String types need a positive size, and the stored type follows it: for example, size 20
    // gives VARCHAR and size 5000 gives LONGCHAR, which then loses its size below.
    if (ExpressionEvaluator.isStringType(colType))
    {
      int size = GeneralUtil.toIntOrZero(colSizeStr);
      if (size <= 0)
      {
        if (strict)
        {
          throw new Exception("(" + colName + ")" + 
              GeneralUtil.localizedOrKey("Column.size") + " " + GeneralUtil.translateKey("required"));
        }
        return null;
      } // if (size <= 0)
      if (size > 4000)
      {
        colType = "LONGCHAR";
      }
      else
      {
        colType = "VARCHAR";
      }
    } // if (ExpressionEvaluator.isStringType(colType))
    // Long and BLOB types are refused when RecordNoteUtil reports an old database version.
    if  (ExpressionEvaluator.isLongType(colType) && RecordNoteUtil.isOldDbVersion())
    {
      if (strict)
      {
        throw new Exception("(" + colName + ")LONGTEXT column type invalid for OLD Dd version!");
      }
      return null;
    }
    if  (ExpressionEvaluator.isBlobType(colType) && RecordNoteUtil.isOldDbVersion())
    {
      if (strict)
      {
        throw new Exception("(" + colName + ")BLOB column type invalid for OLD Dd version!");
      }
      return null;
    }
    // Only VARCHAR keeps a size, so both the field and the value are cleared for every other type,
    // including LONGCHAR.
    if (GeneralUtil.notEqualsNullSafe(colType,"VARCHAR"))
    {
      colSizeEdit.setText(null);
      colSizeStr = null;
    }

    CheckBox cbNotNull = (CheckBox)findRowChild(row, notNullKey);
    if (cbNotNull == null)
    {
      return null;
    }
    boolean notNull = cbNotNull.isChecked();
    FieldDefinition colDef = new FieldDefinition();
    colDef.setName(colName);
    colDef.setDataType(colType);
    // A size left non-blank here is a positive VARCHAR size, so parsing it succeeds; other types
    // get a null length.
    colDef.setLength(!GeneralUtil.isBlank(colSizeStr) ? 
      Integer.valueOf(colSizeStr) : (Integer)null);
    colDef.setNotNull(Boolean.valueOf(notNull));
    return colDef;
  } // buildColumn
  
  /**
   * Validates one index row and turns it into an IndexInfo; every problem throws, and indexInfos
   * holds the indexes already built in this save for the duplicate checks.
   */
  private IndexInfo buildIndex(String tableName,
      TableRow tableRow, ArrayList<IndexInfo> indexInfos) throws Exception
  {
    EditText editText = (EditText)findRowChild(tableRow, indexColumnsKey);
    String columns = (editText == null) ? null : 
      GeneralUtil.asText(editText.getText());
    // The columns text is a comma-separated list as written by the column picker, for example
    // "Id,Title".
    if (GeneralUtil.isBlank(columns))
    {
      throw new Exception(GeneralUtil.localizedOrKey("Index.Columns") 
        + " " + GeneralUtil.translateKey("required"));
    } // if (GeneralUtil.isBlank(columns))
    
    // Commas are removed first so that only the column names themselves are checked for invalid
    // characters.
    String errMsg = RecordNoteUtil.findInvalidCharInName(GeneralUtil.replaceAll(columns, ",", ""));
    if (errMsg != null)
    {
      throw new Exception(errMsg);
    }
    CheckBox cbUnique = (CheckBox)findRowChild(tableRow, uniqueKey);
    if (cbUnique == null)
    {
      throw new Exception(GeneralUtil.localizedOrKey("Column") + ":" + 
          GeneralUtil.localizedOrKey("Unique") + " " + GeneralUtil.translateKey("required"));
    }         
    editText = (EditText)findRowChild(tableRow, indexNameKey);
    String indexName = (editText == null) ? null : 
      GeneralUtil.trimText(GeneralUtil.asText(editText.getText()));
    if (GeneralUtil.isBlank(indexName))
    {
      throw new Exception(GeneralUtil.localizedOrKey("Index.Name") 
        + " " + GeneralUtil.translateKey("required"));
    }

    // For example, with table Notes and columns "Title,Date", the default "[TableX][ColX]Idx2"
    // becomes "NotesTitleIdx2".
    indexName = GeneralUtil.replaceFirst(indexName, tableXPlaceholder, tableName);

    if (indexName.indexOf(colXPlaceholder) >= 0)
    {
      // only the first column name goes into the index name
      String[] indexColumnNames = columns.split(",");
      indexName = GeneralUtil.replaceFirst(indexName, colXPlaceholder, indexColumnNames[0]);
    }

    // Names are checked after placeholder expansion, so a long table name can push a default name
    // over 30 characters.
    if (GeneralUtil.lengthOf(indexName) > 30)
    {
      throw new Exception(GeneralUtil.formatTemplateOne(
        "IndexNameX.can.be.maximumY.characters", indexName, Short.toString((short) 30)));
    } // GeneralUtil.lengthOf(indexName) > 30
    errMsg = RecordNoteUtil.findInvalidCharInName(indexName);
    if (errMsg != null)
    {
      throw new Exception(errMsg);
    }
    // Compares with the earlier rows of this save, ignoring case: both a repeated name and an
    // identical column list are rejected.
    int sz = GeneralUtil.sizeOf(indexInfos);
    IndexInfo loopIndexInfo;
    String loopIndexName;
    String loopIndexColumns;
    for (int z = 0;  z < sz; z++)
    {
      loopIndexInfo = indexInfos.get(z);
      loopIndexName = loopIndexInfo.getIndexName();
      loopIndexColumns = loopIndexInfo.getExpression();
      if (GeneralUtil.equalsIgnoreCaseNullSafe(loopIndexName, indexName))
      {
        throw new Exception(GeneralUtil.formatLocalized(
          "IndexName.defined.more.than.one", loopIndexName));
      } // if (GeneralUtil.equalsIgnoreCaseNullSafe(loopIndexName, indexName))
      if (GeneralUtil.equalsIgnoreCaseNullSafe(loopIndexColumns, columns))
      {
        throw new Exception(GeneralUtil.formatLocalized(
          "IndexColumns.defined.more.than.one", loopIndexColumns));
      } // if (GeneralUtil.equalsIgnoreCaseNullSafe(loopIndexColumns, columns))      
    } // for (int z = 0;  z < sz; z++)
    boolean unique = cbUnique.isChecked();
    IndexInfo indexInfo = new IndexInfo(indexName, Boolean.valueOf(unique), columns);
    return indexInfo;
  } // buildIndex
  
  /**
   * Returns the first cell of the row whose tag map has the given role under ID; the leading label
   * (Integer tag) and a null row both never match.
   */
  private View findRowChild(TableRow tableRow, Object tag)
  {
    int columnCount = (tableRow == null) ? 0 : tableRow.getChildCount();
    View childView;
    Object childTag;
    for(int i = 0; i < columnCount; i++)
    {
      childView = tableRow.getChildAt(i);
      childTag = getTagValue(childView, idKey);
      if (GeneralUtil.equalsNullSafe(childTag, tag))
      {
        return childView;
      }
    } // for(int i = 0; i < columnCount; i++)
    return null;
  } // findRowChild
  
  /**
   * Used for both the not-null and the unique checkbox; any toggle, including one caused by a row
   * swap, marks the screen dirty.
   */
  private CheckBox createNotNullCheckBox(boolean inputValue)
  {
    CheckBox cb = new CheckBox(this);
    cb.setChecked(inputValue);
    cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        dirty = true;
      }
    });
    cb.setPadding(10, 8, 8, 8);
    return cb;
  } // private CheckBox createNotNullCheckBox(boolean inputValue)
  
  /**
   * The id argument is passed on as the input type. With a click listener the field is not
   * focusable and only opens a dialog, so it gets no dirty watcher; onItemPicked sets dirty
   * instead.
   */
  private EditText createEditText(String content, int width, int id, 
      View.OnClickListener onClickListener, float textSize, int textColor, Typeface typeface)
  {
    EditText editText = new EditText(this);
    editText.setText(content);
    editText.setWidth(width);
    editText.setHeight(TableLayout.LayoutParams.WRAP_CONTENT);
    editText.setInputType(id);
    editText.setTextSize(textSize);
    editText.setTextColor(textColor);
    editText.setTypeface(typeface);
    editText.setPadding(5, 0, 5, 5);
    if (onClickListener == null)
    {
      setupEditText(editText);
      editText.addTextChangedListener(createDirtyWatcher());
      return editText;
    }
    editText.setFocusable(false);
    editText.setOnClickListener(onClickListener);
    return editText;

  } // private EditText createEditText(String content, int width, ...)

  /**
   * Shared by all typed fields and the table name field.
   */
  private TextWatcher createDirtyWatcher()
  {
    return new TextWatcher()
    {
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
        // A change that removes or inserts at least one character marks dirty; setText calls from
        // swaps count as well.
        if ((before != 0) || (count != 0))
        {
          dirty = true;
        }
      }
      public void afterTextChanged(Editable s)
      {
      }
    };
  } // createDirtyWatcher
  
  /**
   * Builds one column row of five cells: an action label, name, type, size and not-null. The row
   * and its label carry rowOrder as an Integer tag, which showColumnActions reads as the row's
   * position.
   */
  private TableRow createColumnRow(TableLayout tableLayout, final int  rowOrder, 
      String colName, String colType, Integer colSize, boolean isNotNull)
  {
    if (tableLayout == null)
    {
      return null;
    }
    // Odd rows are white and even rows light cyan, so row 1 is white and row 2 cyan; swaps keep
    // the colors because they move contents, not rows.
    int rowColor = ((rowOrder % 2) == 1) ? Color.WHITE : 0xFFBCFFFF;
    
    TableRow tableRow = new TableRow(this);
    tableRow.setPadding(0, 5, 0, 5);
    tableRow.setBackgroundColor(rowColor);
    tableRow.setTag(Integer.valueOf(rowOrder));
    final TableLayout mainLayout = tableLayout;
    TextView textView = createLabel("[..]", 20.0f, 0xFF000055, 20, 8, 8, 8);
    textView.setTypeface(Typeface.DEFAULT_BOLD);
    textView.setTag(Integer.valueOf(rowOrder));
    textView.setOnClickListener(getColumnActionListener(mainLayout));
    tableRow.addView(textView);
    EditText etColumnName = createEditText(colName, 140, 
            RecordNoteUtil.getIntTypeCode(),
            null, // onClickListener 
            18.0f, Color.BLUE, Typeface.DEFAULT 
      );
    // Gaining and losing focus both report to onColumnNameChanged, which keeps index column lists
    // in step with renamed columns.
    etColumnName.setOnFocusChangeListener(new View.OnFocusChangeListener()
    {  
      public void onFocusChange(View v, boolean hasFocus)
      { 
        onColumnNameChanged(v, hasFocus, indexesLayout);
      }
    });

    putRowTag(etColumnName, idKey, colNameKey);
    tableRow.addView(etColumnName);
    View.OnClickListener onClickListener = getDialogClickListener();
    // The type cell shows the localized label of colType and opens the type picker when clicked.
    EditText etColumnType = createEditText(GeneralUtil.localizedOrKey(colType), 110, 
      0, onClickListener, // onClickListener stands for Dialog entry
      14.0f, Color.BLUE, Typeface.DEFAULT 
      );
    putRowTag(etColumnType, idKey, colTypeKey);
    tableRow.addView(etColumnType);
    EditText etColumnSize = createEditText(GeneralUtil.asText(colSize), 40, 
            RecordNoteUtil.getBooleanTypeCode(),
            null, // onClickListener 
            18.0f, Color.BLUE, Typeface.DEFAULT 
      );
    putRowTag(etColumnSize, idKey, colSizeKey);
    // Only string types accept a size; onItemPicked updates this state when the type changes.
    boolean stringType = ExpressionEvaluator.isStringType(colType);
    etColumnSize.setEnabled(stringType);
    tableRow.addView(etColumnSize);
    CheckBox resultView = createNotNullCheckBox(isNotNull);
    resultView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    putRowTag(resultView, idKey, notNullKey);
    tableRow.addView(resultView);
    return tableRow;
  } // createColumnRow
  
  /**
   * Builds one index row: an action label, the column list (picker-driven), the unique checkbox
   * and the typed index name, in that order.
   */
  private TableRow createIndexRow(TableLayout tableLayout, final int  rowOrder, 
      String indexColumnName, boolean unique, String indexName)
  {
    if (tableLayout == null)
    {
      return null;
    }
    int rowColor = ((rowOrder % 2) == 1) ? Color.WHITE : 0xFFBCFFFF;
    
    TableRow tableRow = new TableRow(this);
    tableRow.setPadding(0, 5, 0, 5);
    tableRow.setBackgroundColor(rowColor);
    tableRow.setTag(Integer.valueOf(rowOrder));
    final TableLayout mainLayout = tableLayout;
    TextView textView = createLabel("[..]", 20.0f, 0xFF000055, 20, 8, 8, 8);
    textView.setTypeface(Typeface.DEFAULT_BOLD);
    textView.setTag(Integer.valueOf(rowOrder));
    textView.setOnClickListener(getIndexActionListener(mainLayout));
    tableRow.addView(textView);

    EditText etUniqueColumns = createEditText(indexColumnName, 140, 
      0,
      getPageSize(), // onClickListener is Column Selection Dialog
      18.0f, Color.BLUE, Typeface.DEFAULT 
      );

    putRowTag(etUniqueColumns, idKey, indexColumnsKey);
    tableRow.addView(etUniqueColumns);

    CheckBox resultView = createNotNullCheckBox(unique);
    resultView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    putRowTag(resultView, idKey, uniqueKey);
    tableRow.addView(resultView);

    EditText etIndexName = createEditText(indexName, 160, 
            RecordNoteUtil.getIntTypeCode(),
            null, // onClickListener 
            18.0f, Color.BLUE, Typeface.DEFAULT 
      );

    putRowTag(etIndexName, idKey, indexNameKey);
    tableRow.addView(etIndexName);
    
    return tableRow;
  } // createIndexRow
  
  /**
   * Reads an entry from a view's tag map; views whose tag is absent or not a HashMap, such as row
   * labels, give null.
   */
  private Object getTagValue(View view, String key)
  {
    Object tag = view.getTag();
    if (tag == null)
    {
      return null;
    }
    if (!(tag instanceof HashMap))
    {
      return null;
    }
    HashMap dataMap = (HashMap)tag;
    Object value = dataMap.get(key);
    return value;
  } // getTagValue
  
  /**
   * Prefixes each change text with "-" and joins them with the line separator, giving one dashed
   * line per change for the confirmation dialog.
   */
  private String joinWithDash(ArrayList<String> texts)
  {
    int itemCount = GeneralUtil.sizeOf(texts);
    String allTexts = null;
    for (int i = 0; i < itemCount; i++)
    {
      allTexts = GeneralUtil.joinNonBlank(allTexts, GeneralUtil.LINE_SEPARATOR, 
        "-" + texts.get(i));    
    }
    return allTexts;
  } // joinWithDash

  /**
   * Builds the choices of the index column picker from the column grid. Rows that fail the
   * non-strict build are skipped, as are long and binary columns.
   */
  private ArrayList<Object> collectColumnDefs(TableLayout tableColumns, boolean emptyValueAllowed)
  {
    try
    {
      int viewCount = (tableColumns == null) ? 0 : tableColumns.getChildCount();
      // The first child is the header row, so one child means no columns.
      if (viewCount <= 1)
      {
        // There are no columns.
        throw new Exception(GeneralUtil.localizedOrKey("You.must.enter.at.least.one.column"));
      }
      ArrayList<Object> colNames = new ArrayList<Object>();
      FieldDefinition colDef;
      for (int i = 1; i < viewCount; i++) // i=0 is the header row
      {
        TableRow tableRow = (TableRow)tableColumns.getChildAt(i);
        // No exclusion list is passed, so repeated names are offered twice; saveTable rejects them
        // later.
        colDef = buildColumn(tableRow, null, false);
        if (colDef == null)
        {
          continue;
        }
        String columnType = colDef.getDataType();
        if (ExpressionEvaluator.isLongType(columnType))
        {
          continue;
        }
        if (ExpressionEvaluator.isBinaryType(columnType))
        {
          continue;
        } 
        colNames.add(colDef.getName());
      } // for (int i = 1; i < viewCount; i++)
      // When the index already has columns, an extra empty-command entry lets the user clear the
      // list; onItemPicked recognises it by its label.
      if (emptyValueAllowed)
      {
        colNames.add(RecordNoteUtil.getEmptyCommandLabel());
      }
      return colNames;
    }
    catch (Exception ex)
    {
      InputDialogs.showNotice(this, GeneralUtil.describeException(ex));
      return null;
    }
  } // collectColumnDefs
  
  /**
   * Tracks renames of a column name field and applies them to every index row that lists the old
   * name. Returns true only after index rows were scanned, or on focus gain.
   */
  private boolean onColumnNameChanged(View tv, boolean hasFocus, TableLayout layoutIndexes)
  {
    if ((tv == null) || (layoutIndexes == null))
    {
      return false;
    }
    EditText colNameEdit = (EditText)tv;
    String colName = GeneralUtil.asText(colNameEdit.getText());
    colName = GeneralUtil.trimText(colName);
    // On focus gain, only the current name is remembered, for comparison when focus leaves.
    if (hasFocus)
    {
      putRowTag(colNameEdit, entryValueKey, colName);
      return true;
    }
    Object valueObj = getTagValue(colNameEdit, entryValueKey);
    String oldColumn = GeneralUtil.asText(valueObj);
    // A column that had no name on focus gain cannot appear in any index, so nothing is rewritten.
    if (GeneralUtil.isBlank(oldColumn))
    {
      return false;
    }
    if ( GeneralUtil.equalsNullSafe(oldColumn, colName))
    {
      return false;
    }
    
    // An invalid new name is replaced by its ASCII form, and the index lists are left unchanged.
    String errMsg = RecordNoteUtil.findInvalidCharInName(colName);
    if (errMsg != null)
    {
      InputDialogs.showDefaultMessage(this, errMsg);
      colNameEdit.setText(GeneralUtil.toAsciiName(colName));
      return false;
    }
    
    // Child 0 is the header, so a count of 1 means there are no index rows to update.
    int rowCount = layoutIndexes.getChildCount();
    if (rowCount <= 1)
    {
      return false;
    } // if (rowCount <= 1)
    
    dirty = true;
    EditText editText;
    String columns;
    String[] columnList;
    int index;
    String newColumnList;
    for (int i = 1; i < rowCount; i++)
    {
      TableRow indexRow = (TableRow)layoutIndexes.getChildAt(i);
      editText = (EditText)findRowChild(indexRow, indexColumnsKey);
      columns = (editText == null) ? null : 
        GeneralUtil.asText(editText.getText());
      if (GeneralUtil.isBlank(columns))
      {
        continue;
      }
      // Matching is exact against the trimmed names, for example "Id, Title" with Title renamed to
      // Name becomes "Id,Name".
      columnList = GeneralUtil.splitTrimmed(columns, ",");
      index = GeneralUtil.indexOfString(columnList, oldColumn);
      if (index >= 0)
      {
        newColumnList = null;
        // If the new name is blank, newColumnList stays null and the whole column list of that
        // index is cleared, not just the one name.
        if (!GeneralUtil.isBlank(colName))
        {
          int sz = GeneralUtil.lengthOf(columnList);
          for(int j = 0;  j < sz; j++)
          {
            String columnUpdated = columnList[j];
            if (j == index)
            {
              columnUpdated = colName;
            }
            newColumnList =
              GeneralUtil.joinWithComma(newColumnList, columnUpdated);
          } // for(int j = 0;  j < sz; j++)
        }
        editText.setText(newColumnList);
      } // if (index >= 0)
    } // for (int i = 1; i < rowCount; i++)
    return true;
  } // onColumnNameChanged
  
  /**
   * Swaps the tag maps, including the original-value entries, and the enabled states, so loaded
   * values and the size field's enabled state follow the content being moved.
   */
  private boolean swapViewTags(View view, View otherView)
  {
    Object tag1 = view.getTag();
    Object tag2 = otherView.getTag();
    view.setTag(tag2);
    otherView.setTag(tag1);
    boolean enabled = view.isEnabled();
    view.setEnabled(otherView.isEnabled());
    otherView.setEnabled(enabled);
    return true;
  } // swapViewTags
  
  /**
   * Handles taps on a column row's leading label, or on the header's [+] label, which has a null
   * tag and therefore adds a row.
   */
  private boolean showColumnActions(View view, final TableLayout layout)
  {
    if (view == null)
    {
      return false;
    } // if (view == null)

    // Data-row labels carry their 1-based row order, which is also the row's child index in the
    // layout.
    final int index = GeneralUtil.toIntOrZero(view.getTag());
    if (index <= 0)
    {
      return addColumnRow(layout);
    } // if (index <= 0)
    
    TableRow row = (TableRow)view.getParent();
    EditText colNameEdit = (EditText)findRowChild(row, colNameKey);
    String columnName = (colNameEdit == null) ? null : 
      GeneralUtil.trimText(GeneralUtil.asText(colNameEdit.getText()));
    // Column
    String title = GeneralUtil.localizedOrKey("Column") + Integer.toString(index) + 
      ": " + GeneralUtil.valueOrDefault(columnName, "-");
    // Row 1 gets only Delete, while later rows also get Move Up; choiceItems must be set before
    // the dialog so the handler reads the same list.
    choiceItems = chooseExportType(index - 1);
    final TableRow row1 = row;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialogInterface, int option)
      {
        // The tapped row and its index are captured per dialog, because the action menu list
        // itself is shared and cached.
        onColumnActionSelected(layout, index, row1, option);
      }
    };
    ListPickerDialog dialog = new ListPickerDialog(
      this, title, choiceItems, listener);
    dialog.show();
    return true;
  } // showColumnActions
  
  /**
   * Opens the column picker for an index-columns cell; activeEditText tells onItemPicked which
   * field to update.
   */
  private boolean showColumnPicker(View view)
  {
    if ((view == null) || 
        !(view instanceof EditText))
    {
      return false;
    }
    final EditText editText = (EditText)view;
    activeEditText = editText;
    String columnList = GeneralUtil.asText(editText.getText());
    // The clear option is offered only when the field already lists some columns.
    boolean dropList = GeneralUtil.isNotBlank(columnList);
    choiceItems = collectColumnDefs(columnsLayout, dropList);
    int itemCount = GeneralUtil.sizeOf(choiceItems);
    // An empty or failed column list, already reported by collectColumnDefs, opens no dialog.
    if (itemCount == 0)
    {
      return false;
    } //  if (GeneralUtil.sizeOf(choiceItems) == 0)

    String title = GeneralUtil.localizedOrKey("Select.Index.Column");
    DialogInterface.OnClickListener listener = handleReturn();
    ListPickerDialog dialog = new ListPickerDialog(this, title, 
      choiceItems, listener);
    dialog.show();
    return true;
  } // private boolean showColumnPicker(View view)
  
  /**
   * Adds an entry to the view's tag map, creating the map when the tag is null; the view's tag
   * must be null or a HashMap.
   */
  private boolean putRowTag(View view, String key, Object value)
  {
    HashMap dataMap = (HashMap)view.getTag();
    if (dataMap == null)
    {
      dataMap = new HashMap();
      view.setTag(dataMap);
    }
    dataMap.put(key, value);
    return true;
  } // putRowTag
  
  /**
   * Validates the grids and turns them into SQL statements, then chooses an action. In new mode it
   * creates the table, possibly after connecting to or creating another database. In edit mode it
   * renames the table, rebuilds it through a temporary copy, or applies index changes. Every
   * failure is shown in a dialog and returns false.
   */
  private boolean saveTable(EditText nameEdit, TableLayout layoutColumns, TableLayout layoutIndexes,
      ArrayList<IndexInfo> oldIndexes)
  {
    if (nameEdit == null)
    {
      return false;
    }
    try
    {
      String tableName = GeneralUtil.trimText(GeneralUtil.asText(nameEdit.getText()));
      int nameLength = GeneralUtil.lengthOf(tableName);
      // The trimmed table name must have 1 to 20 characters.
      if ((nameLength < 1) || (nameLength > 20))
      {
        nameEdit.requestFocus();
        throw new Exception(GeneralUtil.localizedOrKey("Table.name") 
          + " " + GeneralUtil.translateKey("required"));
      }
      // An invalid name is replaced by its ASCII form and the save stops without a dialog of its
      // own.
      String errMsg = RecordNoteUtil.buildInvalidDataMessage(tableName, "Table");
      if (errMsg != null)
      {
        InputDialogs.showDefaultMessage(this, errMsg);
        nameEdit.setText(GeneralUtil.toAsciiName(tableName));
        return false;
      }
      int columnRowCount = (layoutColumns == null) ? 0 : layoutColumns.getChildCount();
      if (columnRowCount <= 1)
      {
        throw new Exception(GeneralUtil.localizedOrKey("You.must.enter.at.least.one.column"));
      }
      // The spinner is only enabled in new mode, so in edit mode this stays the database selected
      // in onCreate.
      String dbName = GeneralUtil.asText(dbSpinner.getSelectedItem());
      boolean alterMode = !isNewTableMode();
      String[] selectColumns;
      ArrayList<String> tableChanges;
      if (alterMode)
      {
        tableChanges = new ArrayList<String>();
        // One select expression per data row, in the same order as the new columns;
        // applyAlterTable uses them to copy the old rows.
        selectColumns = new String[columnRowCount - 1];
      }
      else
      {
        tableChanges = null;
        selectColumns = null;
      }
      ArrayList<FieldDefinition> colDefs = new ArrayList<FieldDefinition>();
      // The statement begins "Build Table <name>(", which applyAlterTable relies on when it
      // renames the table for the temporary copy.
      StringBuilder tableSql = new StringBuilder("Build Table " + tableName + "(" + 
        GeneralUtil.LINE_SEPARATOR);
      for (int i = 1; i < columnRowCount; i++)
      {
        TableRow columnRow = (TableRow)layoutColumns.getChildAt(i);
        // Strict mode makes any invalid row throw; passing colDefs rejects repeated column names
        // within this save.
        FieldDefinition colDef = buildColumn(columnRow, colDefs, true);
        if (colDef == null)
        {
          return false;
        }
        colDefs.add(colDef);
        String columnSql = colDef.getDefinition();
        if (i > 1)
        {
          tableSql.append("," + GeneralUtil.LINE_SEPARATOR);
        }
        tableSql.append(columnSql);
        if (tableChanges != null)
        {
          String colName = colDef.getName();
          EditText colNameEdit = (EditText)findRowChild(columnRow, colNameKey);
          // column expression used when copying the old rows
          String selectColumn = GeneralUtil.asText(getTagValue(colNameEdit, origValueKey));
          // With no original value the column is new, so its old rows get NULL. A changed name
          // selects the old name, so data follows the rename without further comparison.
          if (selectColumn == null)
          {
            tableChanges.add(GeneralUtil.formatLocalized("ColumnNameX.will.be.added", 
              GeneralUtil.quoteSingle(colName)));
            selectColumn = "NULL";
          }
          else if (GeneralUtil.notEqualsNullSafe(selectColumn, colName))
          {
            tableChanges.add(GeneralUtil.formatTemplateOne("ColumnNameX.will.be.updated.asY", 
              GeneralUtil.quoteSingle(selectColumn), GeneralUtil.quoteSingle(colName)));
          }
          else
          {
            // The count before the comparisons shows whether this column had any other change,
            // which decides the row-order message below.
            int changeCount = tableChanges.size();
            String colType = colDef.getDataType();
            String origColType = GeneralUtil.asText(getTagValue(
              (EditText)findRowChild(columnRow, colTypeKey), origValueKey));
            if (GeneralUtil.notEqualsNullSafe(origColType, colType))
            {
              tableChanges.add(GeneralUtil.formatLocalized("ColumnNameX.ColumnTypeY.will.be.updated.asY", 
                GeneralUtil.quoteSingle(selectColumn), GeneralUtil.quoteSingle(origColType), 
                GeneralUtil.quoteSingle(colType)));
            }
            int colSize = GeneralUtil.toIntOrZero(colDef.getLength());
            int origColSize = GeneralUtil.toIntOrZero(getTagValue(
              (EditText)findRowChild(columnRow, colSizeKey), origValueKey));
            String selectExpr;
            if (origColSize != colSize)
            {
              tableChanges.add(GeneralUtil.formatLocalized("ColumnNameX.ColumnSizeY.will.be.updated.asY", 
                GeneralUtil.quoteSingle(selectColumn), 
                GeneralUtil.quoteSingle(Integer.toString(origColSize)), 
                GeneralUtil.quoteSingle(Integer.toString(colSize))));
              // A shrinking VARCHAR copies a truncated value, for example 50 reduced to 20 gives
              // "SubStr(Title, 1, 20)"; growth copies the column as is.
              if (GeneralUtil.equalsNullSafe(colType, "VARCHAR") && (origColSize > colSize))
              {
                selectExpr = "SubStr(" + selectColumn + ", 1, " + colSize + ")";
              }
              else
              {
                selectExpr = selectColumn;
              }
            }
            else
            {
              selectExpr = selectColumn;
            }
            Boolean notNull = colDef.getNotNull();
            Boolean origNotNull = (Boolean)getTagValue(
              (CheckBox)findRowChild(columnRow, notNullKey), origValueKey);
            if (GeneralUtil.notEqualsNullSafe(origNotNull, notNull))
            {
              tableChanges.add(GeneralUtil.formatLocalized("ColumnNameX.ColumnMandatoryY.will.be.updated.asY", 
                GeneralUtil.quoteSingle(selectColumn), GeneralUtil.quoteSingle(yesNo(origNotNull)), 
                GeneralUtil.quoteSingle(yesNo(notNull))));
            }
            int newChangeCount = tableChanges.size();
            // A reorder is reported only when nothing else changed for this column, for example a
            // column loaded at position 3 that now sits in row 2.
            int origRowOrder = GeneralUtil.toIntOrZero(getTagValue(colNameEdit, rowOrderKey));
            if ((changeCount == newChangeCount) && (origRowOrder != i))
            {
              tableChanges.add(GeneralUtil.formatLocalized("ColumnNameX.row.order.will.be.updated", 
                GeneralUtil.quoteSingle(selectColumn)));
            }
            selectColumn = selectExpr;
          }
          selectColumns[i - 1] = selectColumn;
        } // if (tableChanges != null)
      } // for (int i = 1; i < columnRowCount; i++)
      tableSql.append(")");
      // Any column change forces a full rebuild; otherwise only indexes are compared and changed.
      boolean rebuildTable = alterMode && (GeneralUtil.sizeOf(tableChanges) != 0);
      
      ArrayList<String> indexChanges;
      String[] oldIndexNames;
      int oldIndexCount;
      // In the rebuild path, indexChanges stays null, so no index is marked for dropping and every
      // index is simply created again on the new table.
      if (!rebuildTable)
      {
        indexChanges = new ArrayList<String>();
        oldIndexCount = GeneralUtil.sizeOf(oldIndexes);
        if (oldIndexCount > 0)
        {
          oldIndexNames = new String[oldIndexCount];
          for (int i = 0; i < oldIndexCount; i++)
          {
            oldIndexNames[i] = oldIndexes.get(i).getIndexName();
          }
        }
        else
        {
          oldIndexNames = null;
        }
      }
      else
      {
        oldIndexNames = null;
        oldIndexCount = 0;
        indexChanges = null;
      }
      
      int indexRowCount = layoutIndexes.getChildCount();
      ArrayList<String> indexSqlList = new ArrayList<String>();
      ArrayList<IndexInfo> indexInfos = new ArrayList<IndexInfo>();
      short uniqueCount = 0;
      for (int i = 1; i < indexRowCount; i++)
      {
        TableRow indexRow = (TableRow)layoutIndexes.getChildAt(i);
        // Each index is checked against the earlier rows; checkIndexColumn then ensures each
        // listed column exists and, for unique indexes, is not null.
        IndexInfo indexInfo = buildIndex(tableName, indexRow, indexInfos);
        indexInfos.add(indexInfo);
        String indexName = indexInfo.getIndexName();
        Boolean uniqueObj = indexInfo.getUnique();
        String indexColumns = indexInfo.getExpression();
        String buildPrefix = "Build ";
        boolean unique = (uniqueObj != null) && uniqueObj;
        String[] indexColumnNames = GeneralUtil.splitTrimmed(indexColumns, ",");
        int columnCount = GeneralUtil.lengthOf(indexColumnNames);
        for (int k = 0; k < columnCount; k++)
        {
          checkIndexColumn(indexColumnNames[k], colDefs, unique);
        }
        if (unique)
        {
          buildPrefix = "Build Unique ";
          uniqueCount++;
        }
        // For example "Build Unique Index NotesUIdx On Notes(Id)"; applyAlterTable parses the text
        // between "Index " and " On ".
        String indexSql = buildPrefix + "Index " + indexName + " On " + tableName + 
          "(" + indexColumns + ")";
        // New tables simply create every index after the table.
        if (!alterMode)
        {
          indexSqlList.add(indexSql);
          continue;
        }
        String origIndexName = GeneralUtil.asText(getTagValue(
          (EditText)findRowChild(indexRow, indexNameKey), origValueKey));
        boolean buildIndex;
        boolean dropIndex;
        // A renamed index is dropped under its old name and created under the new one. An
        // unchanged name is rebuilt only if its columns or its unique flag changed.
        if (origIndexName != null)
        {
          if (GeneralUtil.notEqualsNullSafe(origIndexName, indexName))
          {
            buildIndex = true;
            dropIndex = false;
            if (indexChanges != null)
            {
              indexChanges.add(GeneralUtil.formatTemplateOne("IndexNameX.will.be.updated.asY", 
                GeneralUtil.quoteSingle(origIndexName), GeneralUtil.quoteSingle(indexName)));
              dropIndex = true;
            }
          }
          else
          {
            buildIndex = false;
            dropIndex = false;
            String origIndexColumns = GeneralUtil.asText(getTagValue(
              (EditText)findRowChild(indexRow, indexColumnsKey), origValueKey));
            if (GeneralUtil.notEqualsNullSafe(origIndexColumns, indexColumns))
            {
              buildIndex = true;
              if (indexChanges != null)
              {
                indexChanges.add(GeneralUtil.formatTemplateOne("IndexColumnsX.will.be.updated.asY", 
                  GeneralUtil.quoteSingle(origIndexColumns), GeneralUtil.quoteSingle(indexColumns)));
                dropIndex = true;
              }
            }
            Boolean origUnique = (Boolean)getTagValue(
              (CheckBox)findRowChild(indexRow, uniqueKey), origValueKey);
            if (GeneralUtil.notEqualsNullSafe(origUnique, uniqueObj))
            {
              buildIndex = true;
              if (indexChanges != null)
              {
                indexChanges.add(GeneralUtil.formatLocalized("IndexNameX.IndexUniqueY.will.be.updated.asY", 
                  GeneralUtil.quoteSingle(origIndexName), GeneralUtil.quoteSingle(yesNo(origUnique)), 
                  GeneralUtil.quoteSingle(yesNo(uniqueObj))));
                dropIndex = true;
              }
            }
          }
        }
        else
        {
          // A row with no original name was added in this session and is only created.
          if (indexChanges != null)
          {
            indexChanges.add(GeneralUtil.formatLocalized("IndexNameX.will.be.added", 
              GeneralUtil.quoteSingle(indexName)));
          }
          buildIndex = true;
          dropIndex = false;
        }
        // Clearing the matched old name leaves, in oldIndexNames, only indexes whose rows were
        // deleted.
        if (origIndexName != null)
        {
          // indexes still present in the layout are not dropped later
          int oldPos = GeneralUtil.indexOfStringMatch(oldIndexNames, origIndexName, true);
          if (oldPos >= 0)
          {
            oldIndexNames[oldPos] = null;
          }
        }
        if (dropIndex)
        {
          indexSqlList.add("Drop Index " + origIndexName);
        }
        // Each drop is added just before the create for the same row, so a rebuilt index never
        // exists twice.
        if (buildIndex || rebuildTable)
        {
          indexSqlList.add(indexSql);
        }
      } // for (int i = 1; i < indexRowCount; i++)
      // Every table needs at least one unique index, for example the default one on the row-id
      // column.
      if (uniqueCount <= 0)
      {
        String quotedName = RecordNoteUtil.quoteIdentifierIfNeeded(tableName);
        throw new Exception(GeneralUtil.formatLocalized("There.is.no.unique.index.for.table", quotedName));
      }
      String tableStructure = tableSql.toString();
      if (alterMode)
      {
        String oldTableName = getTableName();
        // When the name changed, only the rename is confirmed and run; this path does not go on to
        // column or index statements.
        if (GeneralUtil.notEqualsNullSafe(oldTableName, tableName))
        {
          return confirmRename(dbName, oldTableName, tableName);
        }
        // Remaining old names belong to deleted index rows; their drops and messages are put at
        // the front so they run before any creation.
        for (int i = 0; i < oldIndexCount; i++)
        {
          String oldIndexName = oldIndexNames[i];
          if (oldIndexName != null)
          {
            if (indexChanges != null)
            {
              indexChanges.add(0, GeneralUtil.formatLocalized("IndexNameX.will.be.dropped", 
                GeneralUtil.quoteSingle(oldIndexName)));
            }
            indexSqlList.add(0, "Drop Index " + oldIndexName);
          }
        }
        // The loaded table name is passed here, and it equals the current one since renames
        // returned above.
        return confirmAlterChanges(oldTableName, tableChanges, indexChanges, tableStructure, 
          indexSqlList, selectColumns);
      } // if (alterMode)
      // The special new-database entry asks for a name and creates that database before the table.
      if (GeneralUtil.equalsNullSafe(dbName, RecordNoteUtil.getNewDatabaseLabel()))
      {
        return askNewDatabaseName(tableName, tableStructure, indexSqlList);
      }
      // A database other than the selected one needs a connection first; connectAndRun builds the
      // table once connected.
      if (GeneralUtil.notEqualsNullSafe(dbName, RecordNoteUtil.getSelectedDbName()))
      {
        return connectAndRun(dbName, tableName, tableStructure, indexSqlList);
      }
      return buildTable(tableName, tableStructure, indexSqlList);
    }
    catch (Exception ex)
    {
      // Covers exceptions from every validation step above, including buildIndex and
      // checkIndexColumn.
      InputDialogs.showInfoDialog(this, "tstbu", GeneralUtil.describeException(ex));
      return false;
    }
  } // saveTable
  
  /**
   * New rows default to VARCHAR(20) not null, and take the child count as their row order, which
   * is one more than the last data row.
   */
  private boolean addColumnRow(TableLayout layout)
  {
    if (layout == null)
    {
      return false;
    }
    layout.addView(createColumnRow(layout, layout.getChildCount(), null, "VARCHAR", 
      Integer.valueOf(20), true));
    dirty = true;
    return true;
  } // addColumnRow
  
  /**
   * Removes an index row by shifting the contents of later rows up one place and deleting the last
   * row. Each row thus keeps its own position, label tag and color.
   */
  private boolean removeIndexRow(TableLayout layout, int rowIndex)
  {
    int rowCount = (layout == null) ? 0 : layout.getChildCount();
    if ((rowCount <= 1) || (rowIndex >= rowCount))
    {
      return false;
    }
    // moves the following rows one up and removes the last one
    TableRow targetRow = (TableRow)layout.getChildAt(rowIndex);
    // For example, with 4 data rows and row 2 deleted: 3 moves into 2, 4 into 3, and the last row
    // is removed.
    for (int i = rowIndex + 1; i < rowCount; i++)
    {
      TableRow nextRow = (TableRow)layout.getChildAt(i);
      swapIndexRows(nextRow, targetRow);
      targetRow = nextRow;
    }
    layout.removeViewAt(rowCount - 1);
    return true;
  } // removeIndexRow
  
  /**
   * The index menu has only a delete entry, and only that label triggers removal.
   */
  private boolean removeIndexIfSelected(TableLayout layout, int rowIndex, int option)
  {
    int sz = GeneralUtil.sizeOf(choiceItems);
    if ((sz > 0) && (option < sz) && 
        GeneralUtil.equalsNullSafe(GeneralUtil.firstValueText(choiceItems.get(option)), 
          getDeleteIndexLabel()))
    {
      return removeIndexRow(layout, rowIndex);
    }
    return false;
  } // removeIndexIfSelected
  
  /**
   * Dispatches the column menu choice by label, since the same position can mean different actions
   * for row 1 and later rows.
   */
  private boolean onColumnActionSelected(TableLayout layout, int rowIndex, TableRow row, int option)
  {
    int sz = GeneralUtil.sizeOf(choiceItems);
    if ((sz > 0) && (option < sz))
    {
      String label = GeneralUtil.firstValueText(choiceItems.get(option));
      if (GeneralUtil.equalsNullSafe(label, getDeleteColumnLabel()))
      {
        return removeColumnRow(layout, rowIndex);
      }
      if (GeneralUtil.equalsNullSafe(label, getMoveUpLabel()))
      {
        // rowIndex is the row's child index, so rowIndex - 1 is the row above; Move Up is offered
        // only from row 2 on, so this never reaches the header.
        return swapColumnRows(row, (TableRow)layout.getChildAt(rowIndex - 1));
      }
    }
    return false;
  } // onColumnActionSelected
  
  /**
   * Rebuilds both grids from scratch, headers first. In new mode it adds defaults; otherwise it
   * loads the table's columns and indexes and records their original values.
   */
  private boolean populateLayouts(TableLayout layoutColumns, TableLayout layoutIndexes) throws Exception
  {
    if (!createHeaderRows(layoutColumns, layoutIndexes))
    {
      return false;
    }
    // Default new table: a row-id INTEGER column, a second VARCHAR(20) column and a unique index
    // named "[TableX]UIdx" on the row-id column, which satisfies the unique-index rule in
    // saveTable.
    if (isNewTableMode())
    {
      String rowIdName = GeneralUtil.localizedOrKey("ColName.RowId");
      layoutColumns.addView(createColumnRow(layoutColumns, 1, rowIdName, "INTEGER", null, true));
      layoutColumns.addView(createColumnRow(layoutColumns, 2, 
        GeneralUtil.localizedOrKey("Column") + "2", "VARCHAR", Integer.valueOf(20), true));
      layoutIndexes.addView(createIndexRow(layoutIndexes, 1, rowIdName, true, "[TableX]UIdx"));
      return true;
    }
    String tableName = getTableName();
    ArrayList<FieldDefinition> colDefs = RecordNoteUtil.getTableColumns(tableName);
    int columnCount = GeneralUtil.sizeOf(colDefs);
    for (int i = 0; i < columnCount; i++)
    {
      FieldDefinition colDef = colDefs.get(i);
      String colName = colDef.getName();
      String colType = colDef.getDataType();
      Integer colSize = null;
      // Only string types keep a length, so other types are recorded with a null original size.
      if (ExpressionEvaluator.isStringType(colType))
      {
        colSize = colDef.getLength();
      }
      boolean notNull = colDef.isNotNull();
      int rowOrder = i + 1;
      TableRow row = createColumnRow(layoutColumns, rowOrder, colName, colType, colSize, notNull);
      EditText colNameEdit = (EditText)findRowChild(row, colNameKey);
      // The original values live in the cells' tag maps, so swaps carry them along with the
      // content, and saveTable sees renames and reorders.
      putRowTag(colNameEdit, rowOrderKey, Integer.valueOf(rowOrder));
      putRowTag(colNameEdit, origValueKey, colName);
      putRowTag((EditText)findRowChild(row, colTypeKey), origValueKey, colType);
      putRowTag((EditText)findRowChild(row, colSizeKey), origValueKey, colSize);
      putRowTag((CheckBox)findRowChild(row, notNullKey), origValueKey, Boolean.valueOf(notNull));
      layoutColumns.addView(row);
    } // for (int i = 0; i < columnCount; i++)
    ArrayList<IndexInfo> indexInfos = RecordNoteUtil.getTableIndexes(tableName);
    int indexCount = GeneralUtil.sizeOf(indexInfos);
    for (int i = 0; i < indexCount; i++)
    {
      IndexInfo indexInfo = indexInfos.get(i);
      String indexName = indexInfo.getIndexName();
      Boolean uniqueObj = indexInfo.getUnique();
      String indexColumns = indexInfo.getExpression();
      boolean unique = (uniqueObj != null) && uniqueObj;
      TableRow row = createIndexRow(layoutIndexes, i + 1, indexColumns, unique, indexName);
      putRowTag((EditText)findRowChild(row, indexNameKey), origValueKey, indexName);
      putRowTag((CheckBox)findRowChild(row, uniqueKey), origValueKey, uniqueObj);
      putRowTag((EditText)findRowChild(row, indexColumnsKey), origValueKey, indexColumns);
      layoutIndexes.addView(row);
    } // for (int i = 0; i < indexCount; i++)
    // Kept for saveTable, to detect indexes whose rows were deleted.
    indexes = indexInfos;
    return true;
  } // populateLayouts
  
  /**
   * Swaps the checked states and tags of matching checkboxes in two rows; setChecked also fires
   * the dirty listener.
   */
  private boolean swapCheckBoxes(TableRow tableRow1, TableRow tableRow2, Object childId)
  {
    CheckBox cb1 = (CheckBox)findRowChild(tableRow1, childId);
    CheckBox cb2 = (CheckBox)findRowChild(tableRow2, childId);
    if ((cb1 == null) || (cb2 == null))
    {
      return false;
    } //  if ((cb1 == null) || (cb2 == null))
    
    boolean checked = cb1.isChecked();
    // Both values are read before either is written, so neither state is lost.
    cb1.setChecked(cb2.isChecked());
    cb2.setChecked(checked);
    swapViewTags(cb1, cb2);
    return true;
  } // swapCheckBoxes
  
  /**
   * Swaps the text, tags and enabled state of the matching cells in two rows, so the size field's
   * enabled state follows its column type.
   */
  private boolean swapEditTexts(TableRow tableRow1, TableRow tableRow2, Object childId)
  {
    EditText et1 = (EditText)findRowChild(tableRow1, childId);
    EditText et2 = (EditText)findRowChild(tableRow2, childId);
    if ((et1 == null) || (et2 == null))
    {
      return false;
    } //  if ((et1 == null) || (et2 ==null))
    // The first Editable is kept and set on the second field after the first has taken the other's
    // text.
    Editable value = et1.getText();
    et1.setText(et2.getText());
    et2.setText(value);
    swapViewTags(et1, et2);
    return true;
  } // swapEditTexts
  
  /**
   * Moves a whole index row's content, that is name, columns and unique flag, together with its
   * original values.
   */
  private boolean swapIndexRows(TableRow tableRow1, TableRow tableRow2)
  {
    
    swapEditTexts(tableRow1, tableRow2, indexNameKey);
    swapEditTexts(tableRow1, tableRow2, indexColumnsKey);
    swapCheckBoxes(tableRow1, tableRow2, uniqueKey);
    dirty = true;
    return true;
  } // swapIndexRows
  
  /**
   * Moves a whole column row's content, including the original values that saveTable compares.
   */
  private boolean swapColumnRows(TableRow tableRow1, TableRow tableRow2)
  {
    swapEditTexts(tableRow1, tableRow2, colNameKey);
    swapEditTexts(tableRow1, tableRow2, colTypeKey);
    swapEditTexts(tableRow1, tableRow2, colSizeKey);
    swapCheckBoxes(tableRow1, tableRow2, notNullKey);
    dirty = true;
    return true;
  } // swapColumnRows
  
  /**
   * After a successful build or alter, offers to send the resulting table structure by email. The
   * first listener starts the email, and the second closes the screen with an OK result.
   */
  private boolean confirmProposal(final String dbName, final String tableName, 
      String msgTitle, String queryMsg)
  {
    InputDialogs.showYesNoCancelDialog(this, msgTitle,
     queryMsg + GeneralUtil.newlines(2) + 
      GeneralUtil.formatLocalized(
      "Question.do.you.want.to.propose.this.table.structure", 
      GeneralUtil.quoteSingle(tableName)
      ), 
    new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int result)
      {
        mailTableStructure(dbName, tableName);
      }
    }, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int result)
      {
        returnOk();
      }      
    }
    );
    return true;
  } // confirmProposal
  
  /**
   * Builds the connection map, with server IP, database name and a taskAfter runnable that creates
   * the table through runWithConnection, and hands it to RecordNoteUtil.
   */
  private boolean connectAndRun(String newDbName, final String tableName,
      String tableStructure, final ArrayList<String> indexStructures)
  {
    final HashMap params = new HashMap();
    String serverIp = RecordNoteUtil.getServerIp();

    params.put("serverIpConnect", serverIp);
    params.put("dbName", newDbName);
    params.put("taskAfter", new Runnable()
      {
        public void run()
        {
          runWithConnection(params, tableName, tableStructure, indexStructures);
        }
      }
    );
    return RecordNoteUtil.connectWithTaskFromMap(this, params);
  } // connectAndRun
  
  /**
   * Rebuilds a table by creating a temporary copy with its indexes, copying rows into it, dropping
   * the original, renaming the copy and recreating the indexes under their real names.
   */
  private boolean applyAlterTable(final String tableName, String tableStructure, 
    ArrayList<String> indexStructures, int nRows, String[] nonBlobColumns)
  {
    // For table Notes the copy is tempXNotes, and the statement's " Notes(" becomes "
    // tempXNotes(".
    String tmpTableName = "tempX" + tableName;

      // true while the temporary table exists next to the original one
      boolean tempCreated = false;      
      // Set once the copy exists and cleared once the original is dropped, so a failure before the
      // drop removes the copy, while a later failure keeps it because it then holds the only data.
      try
      {
        String tempTableStructure = tableStructure;
        tempTableStructure = GeneralUtil.replaceFirst(tempTableStructure, " " + 
          tableName + "(", " " + tmpTableName + "(");
        RecordNoteUtil.countRowsDefault(tempTableStructure);
        tempCreated = true;

        String tempIndexStructure;
        int sz = GeneralUtil.sizeOf(indexStructures);
        // Each index is first created on the copy with a tempX prefix, so its name does not clash
        // with the original table's index.
        for (int i = 0; i < sz; i++)
        {
          tempIndexStructure = indexStructures.get(i);
          tempIndexStructure = GeneralUtil.replaceFirst(tempIndexStructure, "Index ", "Index tempX");
          tempIndexStructure = GeneralUtil.replaceFirst(tempIndexStructure, "On " + 
            tableName + "(", "On " + tmpTableName + "(");
          RecordNoteUtil.countRowsDefault(tempIndexStructure);
        } // for (int i = 0; i < sz; i++)

        // With no rows there is nothing to copy; otherwise each new column is filled from its
        // select expression in order, with NULL for added columns.
        if (nRows > 0)
        {
          String nonBlobColumnList = GeneralUtil.concatStrings(nonBlobColumns);
          if (nonBlobColumnList != null)
          {
            String insertSql = "Insert Into " + tmpTableName + " " + 
              GeneralUtil.LINE_SEPARATOR + "Select " + nonBlobColumnList + " From " 
            + tableName;
            RecordNoteUtil.countRowsDefault(insertSql);
          }          
        } // if (nRows > 0)

        String dropTableSql = "Drop Table " + tableName;
        RecordNoteUtil.countRowsDefault(dropTableSql);
        tempCreated = false;

        String renameTableSql = "Rename Table " + tmpTableName + " To " + tableName;
        RecordNoteUtil.countRowsOf(this, renameTableSql);
        // After the rename, each tempX index now sits on the renamed table; it is dropped and the
        // real index is created.
        for (int i = 0; i < sz; i++)
        {
          String indexSql = indexStructures.get(i);
          // For example, "Build Unique Index NotesUIdx On Notes(Id)" yields NotesUIdx. This works
          // because the rebuild list holds only Build statements.
          String indexName = indexSql.substring(indexSql.indexOf("Index ") + 6, indexSql.indexOf(" On "));
          RecordNoteUtil.countRowsDefault("Drop Index tempX" + indexName);
          RecordNoteUtil.countRowsDefault(indexSql);
        }
        dirty = false;
        // Alter.Table
        String title = GeneralUtil.localizedOrKey("Alter.Table");
        String summaryMsg = 
          GeneralUtil.localizedOrKey("Operation.is.successful");
        return confirmProposal(RecordNoteUtil.getSelectedDbName(), tableName, title, summaryMsg);
      }
      catch (Exception ex)
      {
        InputDialogs.showInfoDialog(this, "tsatb", GeneralUtil.describeException(ex));
      }
      if (tempCreated)
      {
        String dropTempTableSql = "Drop Table " + tmpTableName;
        RecordNoteUtil.countRowsOf(this, dropTempTableSql);
      }
    return false;
  } // applyAlterTable

  /**
   * Runs the index statements in list order, which puts drops of deleted indexes first, then
   * offers to send the structure.
   */
  private boolean applyIndexChanges(final String tableName, ArrayList<String> indexSqlList)
  {
    try
    {
      int sz = GeneralUtil.sizeOf(indexSqlList);
      String sql;
      for (int i = 0; i < sz; i++)
      {
        sql = indexSqlList.get(i);
        RecordNoteUtil.countRowsDefault(sql);
      } // for (int i = 0; i < sz; i++)
      dirty = false;
      // Alter.Indexes
      String title = GeneralUtil.localizedOrKey("Alter.Indexes");
      String summaryMsg = GeneralUtil.localizedOrKey("Operation.is.successful");
      return confirmProposal(RecordNoteUtil.getSelectedDbName(), tableName, 
        title, summaryMsg);
    }
    catch (Exception ex)
    {
      InputDialogs.showNotice(this, GeneralUtil.describeException(ex));
      return false;
    }
  } // applyIndexChanges
  
  /**
   * Shows the planned changes and asks for confirmation before running them. Column changes take
   * priority and lead to a full rebuild; otherwise index changes alone are run.
   */
  private boolean confirmAlterChanges(final String tableName, ArrayList<String> tableStructureInfo,
      ArrayList<String> indexStructureInfo, final String tableStructure,
      final ArrayList<String> indexStructures, final String[] nonBlobColumns)
  {
    int tableInfoCount = GeneralUtil.sizeOf(tableStructureInfo);
    int indexInfoCount = GeneralUtil.sizeOf(indexStructureInfo);
    // Nothing changed: the user is told and no statement runs.
    if ((tableInfoCount == 0) && (indexInfoCount == 0))
    {
      // No.data.is.changed.for.update
      InputDialogs.showDefaultMessage(this,
          GeneralUtil.localizedOrKey("No.data.is.changed.for.update"));
      return false;
    }
    final int nRows;
    String details = null;
    String message;
    try
    {
      // The row count decides the warning text, and also whether applyAlterTable copies any rows.
      String qrySelectCount = "Select count(1) from " + tableName;
      nRows = GeneralUtil.toIntOrZero(RecordNoteUtil.queryFirstValueOrThrow(qrySelectCount, 1000));

      // 1000 rows or more gives the "very long" warning, 1 to 999 the milder one, and 0 no
      // warning.
      if (nRows >= 1000)
      {
        String tableErrMsgKey = "TableX.has.too.many.rows.So.altering.table.may.take.VERY.LONG.TIME";
        message = GeneralUtil.formatLocalized(tableErrMsgKey, 
            GeneralUtil.quoteSingle(RecordNoteUtil.quoteIdentifierIfNeeded(tableName)));
      } 
      else if (nRows >= 1)
      {
        String tableErrMsgKey = "TableX.has.many.rows.So.altering.table.may.take.a.bit.time";
        message = GeneralUtil.formatLocalized(tableErrMsgKey, 
            GeneralUtil.quoteSingle(RecordNoteUtil.quoteIdentifierIfNeeded(tableName)));
      }
      else
      {
        message = null;
      }     
    }
    catch (Exception ex)
    {
      InputDialogs.showNotice(this, GeneralUtil.describeException(ex));
      return false;
    }
    DialogInterface.OnClickListener listener = null;
    final ArrayList<String> indexSqlList = indexStructures;
    String title = null;
    // In this case indexStructureInfo is null, since saveTable skips index comparison for
    // rebuilds, so only table changes are listed.
    if (tableInfoCount > 0) // Table Structure is changing!
    {
      // Alter.Table
      title = GeneralUtil.localizedOrKey("Alter.Table");
      details = joinWithDash(tableStructureInfo);
      listener = new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int result)
        {
          applyAlterTable(tableName, tableStructure, indexSqlList, nRows, nonBlobColumns);
        }
      };
    } // if (tableInfoCount > 0) // Table Structure is changing!
    else if (indexInfoCount > 0)
    {
      title = GeneralUtil.localizedOrKey("Alter.Indexes");
      details = joinWithDash(indexStructureInfo);
      listener = new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int result)
        {
          applyIndexChanges(tableName, indexSqlList);
        }
      };
    } // if (indexInfoCount > 0)      
    // The warning is put before the list of changes under an Attention heading.
    if (message != null)
    {
      // Attention
      details = GeneralUtil.localizedOrKey("Attention") + 
        ":" + GeneralUtil.LINE_SEPARATOR + 
        message + GeneralUtil.newlines(2) + details;
    }
    InputDialogs.showMessageDialog(this, title, details, listener);            
    return true;
  } // confirmAlterChanges

  /**
   * Checks one index column against the columns built in this save, by exact name. Unique indexes
   * also need the column to be not null. An unknown name throws.
   */
  private boolean checkIndexColumn(String indexColumn, ArrayList<FieldDefinition> columns, 
    boolean uniqueConstraint) throws Exception
  {
    int sz = GeneralUtil.sizeOf(columns);
    FieldDefinition colDef;
    for (int i = 0; i < sz; i++)
    {
      colDef = columns.get(i);
      if (GeneralUtil.notEqualsNullSafe(indexColumn, colDef.getName()))
      {
        continue;
      }
      if (uniqueConstraint)
      {
        Boolean notNull = colDef.getNotNull();
        if ((notNull == null) || !notNull)
        {
          throw new Exception(GeneralUtil.formatLocalized(
            "Unique.index.column.must.be.mandatory", 
            GeneralUtil.quoteSingle(indexColumn)));
        } // if ((notNull == null) || !notNull)
      } // if (uniqueConstraint)
      return true;
    } // for (int i = 0; i < sz; i++)
    throw new Exception(GeneralUtil.formatLocalized(
            "IndexColumnNameX.must.be.one.of.the.table.columns", 
            GeneralUtil.quoteSingle(indexColumn)));
  } // private boolean checkIndexColumn(...)
  

  /**
   * Runs when the connection for a database other than the current one is ready; a failed
   * connection stops here without building.
   */
  private boolean runWithConnection(HashMap<String, Object> connectionParams, String tableName, 
      String tableStructure, ArrayList<String> indexStructures)
  {
    if (!RecordNoteUtil.connectFromMapCredentials(this, connectionParams))
    {
      return false;
    }
    return buildTable(tableName, tableStructure, indexStructures);

  } // runWithConnection
  
  /**
   * Turns the type cell's localized label back into a type tag; a missing cell passes null, so
   * typeTagOfLabel gets no match.
   */
  private String getColumnTypeValue(EditText editText)
  {
    String operator = null;
    if (editText == null)
    {
      operator = null;
    }
    else
    {
      operator = GeneralUtil.asText(editText.getText());      
    }
    return typeTagOfLabel(operator);
  } // getColumnTypeValue
  
  /**
   * Null counts as No, so an unknown original flag displays as No.
   */
  private String yesNo(Boolean value)
  {
    String localizedText = GeneralUtil.localizedOrKey(((value != null) && value.booleanValue()) ? "Yes" : "No");
    return localizedText;
  } // yesNo
  
  /**
   * Opens the type picker with the current type preselected; choiceItems and activeEditText are
   * set for onItemPicked.
   */
  private boolean showTypePicker(View view)
  {
    if ((view == null) || 
        !(view instanceof EditText))
    {
      return false;
    }
    EditText editText = (EditText)view;
    activeEditText = editText;
    String columnTypeStr = GeneralUtil.asText(editText.getText());
    String title = GeneralUtil.localizedOrKey("Select.Column.Type");
    choiceItems = RecordNoteUtil.getOperationLabels();
    // The position of the current label in the list, passed as the preselected item.
    Integer numObj = GeneralUtil.indexOfText(choiceItems, columnTypeStr);

    DialogInterface.OnClickListener listener = handleReturn();
    ListPickerDialog dialog = new ListPickerDialog(this, title, 
      choiceItems, numObj, listener);
    dialog.show();
    return true;
  } // showTypePicker
  
  /**
   * Handles taps on index row labels; the header's [+] label has a null tag and adds a row.
   */
  private boolean showIndexActions(View view, final TableLayout indexesLayout)
  {
    if (view == null)
    {
      return false;
    } // if (view == null)

    int index = GeneralUtil.toIntOrZero(view.getTag());
    if (index <= 0)
    {
      return addIndexRow(indexesLayout);
    } // if (index <= 0)
    
    TableRow row = (TableRow)view.getParent();
    EditText editText = (EditText)findRowChild(row, indexNameKey);
    String indexName = (editText == null) ? null : 
      GeneralUtil.trimText(GeneralUtil.asText(editText.getText()));
    // Index
    String title = GeneralUtil.localizedOrKey("Index") + Integer.toString(index) + 
      ": " + GeneralUtil.valueOrDefault(indexName, "-");
    // The argument is ignored, so every index row gets the same single Delete entry.
    choiceItems = buildIndexMenu(index - 1);
    final int indexOrder = index;
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialogInterface, int option)
      {
        removeIndexIfSelected(indexesLayout, indexOrder, option);
      }
    };
    ListPickerDialog dialog = new ListPickerDialog(this, title, choiceItems, listener);
    dialog.show();
    return true;
  } // showIndexActions
  
  /**
   * Adds an index row whose name template expands in buildIndex; the row's position is also put in
   * the name.
   */
  private boolean addIndexRow(TableLayout layout)
  {
    if (layout == null)
    {
      return false;
    }
    int rowCount = layout.getChildCount();
    // The count includes the header, so at most 4 index rows exist, and a fifth is refused.
    if (rowCount > 4)
    {
      InputDialogs.showDefaultMessage(this, GeneralUtil.formatLocalized(
        "Table.maximum.index.number.is.limited.toX", Short.toString((short) 4)));
      return false;
    }
    // For example, the third data row gets "[TableX][ColX]Idx3".
    layout.addView(createIndexRow(layout, rowCount, null, false, 
      "[TableX][ColX]Idx" + Integer.toString(rowCount)));
    dirty = true;
    return true;
  } // addIndexRow
  
  /**
   * Removes a column row by shifting later rows' contents up one place, with their original
   * values, and deleting the last row.
   */
  private boolean removeColumnRow(TableLayout layout, int rowIndex)
  {
    int rowCount = (layout == null) ? 0 : layout.getChildCount();
    if ((rowCount <= 1) || (rowIndex >= rowCount))
    {
      return false;
    }
    // moves the following rows one up and removes the last one
    TableRow targetRow = (TableRow)layout.getChildAt(rowIndex);
    for (int i = rowIndex + 1; i < rowCount; i++)
    {
      TableRow nextRow = (TableRow)layout.getChildAt(i);
      swapColumnRows(nextRow, targetRow);
      targetRow = nextRow;
    }
    layout.removeViewAt(rowCount - 1);
    return true;
  } // removeColumnRow
  
  /**
   * Clears both grids and adds their header rows; header cell order matches the cell order of the
   * data rows.
   */
  private boolean createHeaderRows(TableLayout layoutColumns, TableLayout layoutIndexes)
  {
    if ((layoutColumns == null) || (layoutIndexes == null))
    {
      return false;
    }
    layoutColumns.removeAllViews();
    layoutIndexes.removeAllViews();
    
    TableRow columnHeader = new TableRow(this);
    columnHeader.setBackgroundColor(0xFFFFFFA9);
    layoutColumns.addView(columnHeader);
    TextView textView = createLabel("[+]", 20.0f, 0xFF000055, 20, 8, 8, 8);
    textView.setTypeface(Typeface.DEFAULT_BOLD);
    // A null tag makes showColumnActions treat a tap here as adding a row.
    textView.setTag(null);
    textView.setOnClickListener(getColumnActionListener(layoutColumns));
    columnHeader.addView(textView);
    textView = createCellView(GeneralUtil.localizedOrKey("Column.Name"));
    textView.setTypeface(Typeface.DEFAULT_BOLD);
    columnHeader.addView(textView);
    textView = createCellView(GeneralUtil.localizedOrKey("Column.Type"));
    textView.setTypeface(Typeface.DEFAULT_BOLD);
    columnHeader.addView(textView);
    textView = createCellView(GeneralUtil.localizedOrKey("Size"));
    textView.setTypeface(Typeface.DEFAULT_BOLD);
    columnHeader.addView(textView);
    textView = createCellView(GeneralUtil.localizedOrKey("NotNull"));
    textView.setTypeface(Typeface.DEFAULT_BOLD);
    columnHeader.addView(textView);
    
    TableRow indexHeader = new TableRow(this);
    indexHeader.setBackgroundColor(0xFFFFFFA9);
    layoutIndexes.addView(indexHeader);
    textView = createLabel("[+]", 20.0f, 0xFF000055, 20, 8, 8, 8);
    textView.setTypeface(Typeface.DEFAULT_BOLD);
    textView.setTag(null);
    textView.setOnClickListener(getIndexActionListener(layoutIndexes));
    indexHeader.addView(textView);
    textView = createCellView(GeneralUtil.localizedOrKey("Index.Columns"));
    textView.setTypeface(Typeface.DEFAULT_BOLD);
    indexHeader.addView(textView);
    textView = createCellView(GeneralUtil.localizedOrKey("Unique"));
    textView.setTypeface(Typeface.DEFAULT_BOLD);
    indexHeader.addView(textView);
    textView = createCellView(GeneralUtil.localizedOrKey("Index.Name"));
    textView.setTypeface(Typeface.DEFAULT_BOLD);
    indexHeader.addView(textView);
    return true;
  } // createHeaderRows
  
  /**
   * Asks before renaming; saveTable routes here when, in edit mode, the table name field no longer
   * matches the loaded name.
   */
  private boolean confirmRename(final String dbName, final String oldTableName, final String newTableName)
  {
    InputDialogs.showMessageDialog(this, GeneralUtil.localizedOrKey("Rename.Table"),
      GeneralUtil.formatTemplateOne("TableNameX.will.be.renamed.toY", 
        GeneralUtil.quoteSingle(RecordNoteUtil.quoteIdentifierIfNeeded(oldTableName)), 
        GeneralUtil.quoteSingle(RecordNoteUtil.quoteIdentifierIfNeeded(newTableName))),
      new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int result)
      {
        renameTable(dbName, oldTableName, newTableName);
      }
    });
    return true;
  } // confirmRename
  
  /**
   * Creates the named database on the current server and builds the table there; the result shows
   * whether the database was created.
   */
  private boolean createDatabaseAndTable(String newDbName, String tableName, 
      String tableStructure, ArrayList<String> indexStructures)
  {
    try
    {
      boolean created = RecordNoteUtil.createDatabase(this, RecordNoteUtil.getServerIp(), newDbName);
      if (created)
      {
        InputDialogs.showDefaultDialog(this, GeneralUtil.formatLocalized(
          "NewDatabase.has.been.generated", 
          GeneralUtil.quoteSingle(RecordNoteUtil.quoteIdentifierIfNeeded(newDbName))));
        buildTable(tableName, tableStructure, indexStructures);
      }
      return created;
    }
    catch (Exception ex)
    {
      InputDialogs.showNotice(this, GeneralUtil.describeException(ex));
      return false;
    }
  } // createDatabaseAndTable
  
  /**
   * The single entry must match getDeleteIndexLabel, which removeIndexIfSelected compares with.
   */
  private ArrayList<Object> buildIndexMenu(int itemCount)
  {
    String deleteIndexLabel = getDeleteIndexLabel();
    ArrayList<Object> items = new ArrayList<Object>();
    items.add(deleteIndexLabel);
    return items;
  } // buildIndexMenu
  
   /**
    * Asks for a name for the new database, prefilled with a localized default, and then creates it
    * and the table.
    */
   private boolean askNewDatabaseName(
     final String tableName, String tableStructure, final ArrayList<String> indexStructures)
  {
    // New Database Name
     String title = GeneralUtil.translateKey("New Database Name");
     String defaultValue = GeneralUtil.localizedOrKey("MyDbDefault");
     DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int result)
      {
        String newDbName = InputDialogs.getEnteredText();
        createDatabaseAndTable(newDbName, tableName, tableStructure, indexStructures);
      }
    };
    InputDialogs.showSelectDialog(this, title, defaultValue, listener);
    return true;
  } // private boolean askNewDatabaseName(...)

  /**
   * Starts an email chooser with the current structure of the table, as described by
   * RecordNoteUtil, then closes the screen with an OK result.
   */
  private boolean mailTableStructure(String dbName, String tableName)
  {
    try
    {
      Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
      emailIntent.setType("plain/text");    
      String appName = RecordNoteUtil.getAppName();
      // The subject is the app name, with "+" when ads are off, then "_" and the translated "Table
      // Structure", with every space removed.
      if (!RecordNoteUtil.adsEnabled)
      {
        appName = appName + "+";
      }
      appName = appName + "_" + GeneralUtil.translateKey("Table Structure");
      appName = GeneralUtil.replaceAll(appName, " ", "");
      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, appName);
      emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });

      String message = RecordNoteUtil.getDatabaseLabel() + ": " + dbName + 
        GeneralUtil.LINE_SEPARATOR;
      message += RecordNoteUtil.getDbTableLabel() + ": " + 
        tableName + GeneralUtil.newlines(2);
      message += RecordNoteUtil.describeTable(tableName);
      message += GeneralUtil.newlines(3);
      String line3 = GeneralUtil.localizedOrKey("If.you.want.you.can.add.your.message.here");
      message += line3 + GeneralUtil.newlines(2);
      emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
      startActivity(Intent.createChooser(emailIntent, GeneralUtil.translateKey("Send Email")));
      // The screen closes once the chooser starts; a failure shows a message and keeps it open.
      return returnOk();
    }
    catch (Exception ex)
    {
      String details = GeneralUtil.describeException(ex);
      String message;
      // No app able to handle the send action gets an extra hint after the error text.
      if (ex instanceof ActivityNotFoundException)
      {
        // You.must.have.an.application.to.view.this.file.content
        String askAppMsg = GeneralUtil.localizedOrKey("You.must.have.an.application.to.view.this.file.content");
        message = details + GeneralUtil.LINE_SEPARATOR + askAppMsg ;
      }
      else
      {
        message = details;
      }
      InputDialogs.showDefaultMessage(this, message);
    }
    return false;
  } // mailTableStructure
   
  /**
   * Renames the table in SQL and then updates the stored column metadata through two
   * RecordNoteUtil calls; it reports success only if all three succeed.
   */
  private boolean renameTable(String dbName, String oldTableName, String newTableName)
  {
    try
    {
      String sql = "Rename Table " + oldTableName + " To " + newTableName;
      RecordNoteUtil.countRowsDefault(sql);
      RecordNoteUtil.renameTableColumns(dbName, oldTableName, newTableName);
      RecordNoteUtil.renameTableColumnsOther(dbName, oldTableName, newTableName);
    }
    catch (Exception ex)
    {
      InputDialogs.showInfoDialog(this, "tsrtb", GeneralUtil.describeException(ex));
      return false;
    }
    return finishSaved();
  } // renameTable
  
  /**
   * Runs the create statement and then each index statement; on failure the SQL that failed is
   * shown with the error.
   */
  private boolean buildTable(String tableName, String tableStructure, ArrayList<String> indexStructures)
  {
    // Holds the statement currently running, so the error dialog can show which one failed.
    String querySql = null;
    try
    {
      querySql = tableStructure;
      RecordNoteUtil.countRowsDefault(querySql);
      String summaryMsg = GeneralUtil.formatLocalized("Data.tableX.has.been.built",
        GeneralUtil.quoteSingle(tableName));
      int sz = GeneralUtil.sizeOf(indexStructures);
      String indexQuerySql;
      for (int i = 0; i < sz; i++)
      {
        indexQuerySql = indexStructures.get(i);
        querySql = indexQuerySql;
        RecordNoteUtil.countRowsDefault(indexQuerySql);
        summaryMsg += GeneralUtil.newlines(2) + 
          GeneralUtil.localizedOrKey("Data.table.unique.index.has.been.built");
      } // for (int i = 0; i < sz; i++)
      InputDialogs.showToastLong(this, summaryMsg);
      dirty = false;
      // NewTable
      String title = GeneralUtil.localizedOrKey("NewTable");
      return confirmProposal(RecordNoteUtil.getSelectedDbName(), tableName, 
        title, summaryMsg);
    }
    catch (Exception ex)
    {
      RecordNoteUtil.showSqlError(this, ex, querySql);
    }
    return false;
  } // buildTable
  
  /**
   * Shared listener for column row labels, created once and bound to the layout given on first
   * use.
   */
  private View.OnClickListener columnActionListener = null;
  private View.OnClickListener getColumnActionListener(TableLayout layout)
  {
    if (columnActionListener != null)
    {
      return columnActionListener;
    }
    final TableLayout mainLayout = layout;
    columnActionListener = new View.OnClickListener()
    {
      public void onClick(View view)
      {
        showColumnActions(view, mainLayout);
      }
    };
    return columnActionListener;
  } // getColumnActionListener
  
  private View.OnClickListener indexActionListener = null;
  /**
   * Shared listener for index row labels, created once and bound to the layout given on first use.
   */
  private View.OnClickListener getIndexActionListener(TableLayout layout)
  {
    if (indexActionListener != null)
    {
      return indexActionListener;
    }
    final TableLayout mainLayout = layout;
    indexActionListener = new View.OnClickListener()
    {
      public void onClick(View view)
      {
        showIndexActions(view, mainLayout);
      }
    };
    return indexActionListener;
  } // getIndexActionListener
  
  /**
   * Returns the column action menu, Delete for row index 0 and Delete plus Move Up later on. The
   * list is cached, and rebuilt only when its size does not fit the row.
   */
  private ArrayList<Object> chooseExportType(int rowIndex)
  {
  
    if (columnActionItems != null)
    {
      int sz = columnActionItems.size();
      // A one-item cache fits row index 0, and a two-item cache fits any later row; otherwise a
      // new list replaces the cache.
      if ((rowIndex == 0) && (sz == 1))
      {
        return columnActionItems;
      }
      if ((rowIndex >= 1) && (sz >= 2))
      {
        return columnActionItems;
      } // if ((rowIndex >= 1) && (sz >= 2))
    }
    ArrayList<Object> list = new ArrayList<Object>();
    list.add(getDeleteColumnLabel());
    if (rowIndex > 0)
    {
      list.add(getMoveUpLabel());
    } // if (rowIndex > 0)
    
    columnActionItems = list;
    return list;
  } // chooseExportType
  
  /**
   * Writes a picker choice into activeEditText. Type cells take the label and update the size
   * cell. Index-column cells add the column, or are cleared by the empty entry.
   */
  private void onItemPicked(int which)
  {
    if (activeEditText == null)
    {
      return;
    } // if (activeEditText == null)
    int sz = GeneralUtil.sizeOf(choiceItems);
    // which: 0-based
    if ((sz <= 0) || (which >= sz))
    {
      return;
    }
    Object labelObj = choiceItems.get(which);
    String firstItem = GeneralUtil.firstValueText(labelObj);
    String editText = GeneralUtil.asText(activeEditText.getText());
    // The cell's role tells a type pick apart from an index-column pick.
    boolean colTypeObj = GeneralUtil.equalsNullSafe(getTagValue(activeEditText, idKey), colTypeKey);
    String colSize = null;
    if (!colTypeObj && !GeneralUtil.isBlank(editText))
    {
      boolean emptyCommand = GeneralUtil.equalsNullSafe(firstItem,
              RecordNoteUtil.getEmptyCommandLabel());
      // Picking the empty entry leaves firstItem null, so the column list is cleared.
      if (emptyCommand)
      {
        firstItem = null;
      } // if (emptyCommand)
      else
      {
        // Index columns are capped at 4: for example "A,B" plus C gives "A,B,C", while a fifth
        // column only shows a message and the text stays as it was.
        int max_column_count = 4;
        String[] columns = GeneralUtil.splitTrimmed(editText, ",");
        int itemCount = GeneralUtil.lengthOf(columns);
        // A column already listed is not added twice, and the text is written back unchanged.
        boolean columnSelected = GeneralUtil.containsString(columns, firstItem);
        if  (!columnSelected)
        {
          if (itemCount < max_column_count)
          {
            editText = editText + ","  + firstItem;
          }
          else
          {
            String logMsg = GeneralUtil.formatLocalized("Index.may.contain.max.Xcolumns", 
              Short.toString((short) max_column_count));
            InputDialogs.showDefaultMessage(this, logMsg);
          }
        } // if  (!columnSelected)
        firstItem = editText;
      } // else
    } // if (!colTypeObj && !GeneralUtil.isBlank(editText))
    else if (colTypeObj)
    {
      EditText etColSize = (EditText)findRowChild((TableRow)activeEditText.getParent(), colSizeKey);
      if (etColSize != null)
      {
        // The picked label is mapped to a type tag to decide whether the new type takes a size.
        String codeForString = typeTagOfLabel(firstItem);
        boolean stringType = ExpressionEvaluator.isStringType(codeForString);
        if (stringType)
        {
          String colSizeStr = GeneralUtil.asText(etColSize.getText());
          if (GeneralUtil.isBlank(colSizeStr))
          {
            // A string type with an empty size gets 10, so the strict check in buildColumn passes.
            colSize = "10";
            etColSize.setText(colSize);
          }
        } // if (stringType)
        else
        {
          // Non-string types clear the size and disable its field.
          etColSize.setText(colSize);
        }
        etColSize.setEnabled(stringType);
      } // if (etColSize != null)
    } // else if (colTypeObj)
    dirty = true;
    // For an empty index-column field, the picked column becomes the first entry.
    activeEditText.setText(firstItem);
  } // onItemPicked
  
  /**
   * Skipped while the activity is finishing, because the help is posted with a delay.
   */
  private boolean showHelp(final String key)
  {
    if (isFinishing())
    {
      return false;
    }
    // The session value is stored before the dialog, so scheduleFirstDayHelp does not post the
    // help again in this session.
    RecordNoteUtil.putSessionValue(key, Integer.valueOf(1));
    boolean success = showNewTableAdvice();
    return success;
  } // showHelp
  
  /**
   * Maps a type label to the type tag at the same position in the operation label list; a label
   * not in the list gives position -1, whatever typeTag returns for it.
   */
  private String typeTagOfLabel(String columnTypeText)
  {
    Integer index = GeneralUtil.indexOfText(RecordNoteUtil.getOperationLabels(), columnTypeText);
    int order = GeneralUtil.toIntOr(index, -1);
    String code = FormatTemplates.typeTag(order);
    return code;
  }


  /**
   * Back goes through the same unsaved-changes check as the return button.
   */
  @Override
  public void onBackPressed()
  {
    leaveOrAskToSave();
  } // onBackPressed
  
  /**
   * Reads the request id, database and table name from the extras, builds the screen, wires its
   * buttons, fills the spinner and the grids, and may schedule help. Any exception is shown as a
   * notice.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    try
    {
      super.onCreate(savedInstanceState);
      Bundle bundle = getIntent().getExtras(); 
      // Without extras there is no mode or table, so the activity closes.
      if (bundle == null)
      {
        InputDialogs.showNotice(this, "No bundle extras!");
        finish();
        return;        
      }
      int requestId = bundle.getInt("requestId");
      setRequestId(requestId);

      String dbName = bundle.getString("dbName");
      setDbName(dbName);
      String tableName = bundle.getString("tableName");
      setTableName(tableName);
      setContentView(R.layout.tablestructure);
      boolean newTableMode = isNewTableMode();
      // New Table
      String title = GeneralUtil.translateKey(newTableMode ? "New Table" : "Table Structure");
      title = RecordNoteUtil.appendServerIp(title);
      TextView textView = (TextView)findViewById(R.id.tvTitle);
      textView.setText(title);
      columnsLayout = (TableLayout)findViewById(R.id.tbLayoutColumns);
      indexesLayout = (TableLayout)findViewById(R.id.tbLayoutIndexes);
      
      ImageButton helpButton = (ImageButton)findViewById(R.id.imgBtnReturn);
      helpButton.setOnClickListener(new View.OnClickListener() 
        {
          public void onClick(View view) 
          {
            leaveOrAskToSave();
          }
        }
            
      );
      helpButton = (ImageButton)findViewById(R.id.imgBtnHelp);
      helpButton.setOnClickListener(new View.OnClickListener() 
      {
        public void onClick(View view) 
        {
          showNewTableAdvice();
        }
      } );
      helpButton = (ImageButton)findViewById(R.id.imgBtnSave);
      helpButton.setOnClickListener(new View.OnClickListener() 
      {
        public void onClick(View view)
        {
          saveTable(tableNameEdit, columnsLayout, indexesLayout, indexes);
        }
      } );

      textView = (TextView)findViewById(R.id.tvDbName);
      textView.setText(RecordNoteUtil.getDatabaseLabel());
      // The list comes from the cache, filled on first use.
      String[] items = getRowClickListener();
      dbSpinner = (Spinner)findViewById(R.id.spinnerDbName);
      ArrayAdapter<String> adapter = 
        new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      dbSpinner.setAdapter(adapter);
      // Select.Database
      dbSpinner.setPrompt(GeneralUtil.localizedOrKey("Select.Database"));
      // The given database name is preselected; with no name, the first entry is selected.
      int index = GeneralUtil.isNotBlank(dbName) ? 
        GeneralUtil.indexOfString(items, dbName) : 0;
      dbSpinner.setSelection(index);
      // The database can only be chosen for a new table; edits stay in the table's own database.
      dbSpinner.setEnabled(newTableMode);
      textView = (TextView)findViewById(R.id.tvTableName);
      // Table.Name
      textView.setText(GeneralUtil.localizedOrKey("Table.Name"));
      tableNameEdit = (EditText)findViewById(R.id.etTableName);
      setupEditText(tableNameEdit);
      tableNameEdit.setText(tableName);
      tableNameEdit.addTextChangedListener(createDirtyWatcher());
      // The grids are filled after the table name field is set, because populateLayouts reads the
      // table name that was set from the extras.
      populateLayouts(columnsLayout, indexesLayout);
      scheduleFirstDayHelp(); 
    }
    catch(Exception ex)
    {
      InputDialogs.showNotice(this, GeneralUtil.describeException(ex));
    }
  } // onCreate

} // class TableStructureActivity
