/*
 * Runs parsed SQL statements against file-backed tables. Selects are a nested-loop scan over a
 * table list, with where filtering, grouping, aggregation and sorted insertion into an in-memory
 * row list. Inserts, updates and deletes go through TableFile temp areas, index maintenance and
 * DbOldEngine batch commits. fixColumnClauseValue evaluates every expression and caches its value,
 * metadata, table binding and constant flag on the ColumnExpression itself, reading table columns
 * from whichever row bindParameters last made current. processSelect runs expandSelectColumns,
 * resolveSelectColumns and resolveOrderColumns in that order before scanning, and the index and
 * table checks fill the same rows and resultSet fields with diagnostic rows.
 */
package midavia.parse;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import midavia.column.CheckTypeList;
import midavia.column.ColumnExpression;
import midavia.column.ColumnMeta;
import midavia.column.Condition;
import midavia.column.DbMetadata;
import midavia.column.IndexRow;
import midavia.column.IndexRowMetadata;
import midavia.column.LongDataRow;
import midavia.column.RowMetadata;
import midavia.column.TableRow2;
import midavia.column.TableRowMetadata;
import midavia.common.CommonUtils;
import midavia.common.FileUtils;
import midavia.datafile.DbOldEngine;
import midavia.datafile.IndexFile;
import midavia.datafile.LongDataFile;
import midavia.datafile.TableFile;
import midavia.dto.DbfInStrmDTO;
import midavia.function.SqlFunctions;
import midavia.jdbc.SelimConnection;

/**
 * Keeps per-statement state across calls. The session and table list come from the constructor or
 * are replaced by the DML and index methods. columns, the group and order lists, rows and
 * resultSet are filled by processSelect or the integrity checks and read back through getRows and
 * getResultSet.
 */
public class SqlStatementExecutor {
  /**
   * Success code returned by fixColumnClauseValue and checkColumnClauseList; checkRowData and its
   * callers compare against the literal 1 with the same meaning.
   */
  private final byte RESULT_TRUE = 1;
  private final byte RESULT_FALSE = 0;
  private final byte RESULT_UNKNOWN = -1;
  /**
   * Supplies the SQL text, the where condition, the select, group by and order by lists, and the
   * JDBC connection. When null, the select, DML and populateIndex methods return false or 0
   * without touching any file.
   */
  private SqlParser session;
  /**
   * TableFile list in join order. A table's position here is the table index used by checkRowData,
   * fixColumnClauseValue and processSelect, with index 0 the outermost loop. populateIndex,
   * deleteRows and updateRows overwrite it with a one-table list.
   */
  private ArrayList tables;
  /**
   * Without a table list getTableCount reports 0, so expandSelectColumns throws and both integrity
   * checks return false, unless a method that installs its own list runs first.
   */
  public SqlStatementExecutor(SqlParser statement) {
    this(statement, null);
  }
  /**
   * Select list after expansion of '*' forms. resolveSelectColumns and resolveOrderColumns append
   * group by and order by expressions that match no select column, so it can be longer than
   * columnCount. Result rows then carry those extra trailing values, which feed sorting and
   * grouping but are left out of resultSet.
   */
  private ArrayList columns;
  /**
   * Non-aggregate select columns, filled only when the select list has at least one aggregate;
   * each has already been matched against a group by column.
   */
  private ArrayList plainColumns;

  /**
   * Returns the rows built by processSelect or the integrity checks, or null before any of them
   * ran; insertRows also takes its source values from this same list.
   */
  public ArrayList getRows() {
    return rows;
  }

  /**
   * Aggregate select columns. Each carries its select position as process sort index, which
   * addGroupedRow uses as the slot to accumulate into.
   */
  private ArrayList functionColumns;
  /**
   * Group by expressions read from the session; resolveSelectColumns sets each one's process sort
   * index to its position in columns.
   */
  private ArrayList groupByColumns;
  /**
   * Order by expressions from the session. resolveOrderColumns points this at the group by list
   * when it is null and appends group by columns it lacks, so findSortedRowIndex can decide group
   * equality from these columns alone.
   */
  private ArrayList orderByColumns;
  /**
   * Size of columns right after expansion, before group and order expressions are appended.
   * processSelect builds exactly this many resultSet columns, and positional order by accepts 1 up
   * to this value.
   */
  private short columnCount;
  /**
   * Result column metadata, built by processSelect after its scan or by the integrity checks
   * before theirs.
   */
  private RowMetadata resultSet;
  /**
   * Output rows as Object arrays indexed like columns; for a sorted or grouped select they are
   * kept in order as they are added.
   */
  private ArrayList rows;
  @Override
  public String toString() {
    return "SelectedDataSet";
  }

  /**
   * Group by and order by lists are read from the session once here; the remaining select state
   * stays null until processSelect fills it.
   */
  public SqlStatementExecutor(SqlParser session, ArrayList tables) {
    this.session = session;
    this.tables = tables;
    columns = null;
    plainColumns = null;
    functionColumns = null;
    this.groupByColumns = session == null ? null : session.getGroupBy();
    this.orderByColumns = session == null ? null : session.getOrderBy();
    columnCount = 0;
    resultSet = null;
    rows = null;
  }

  public RowMetadata getResultSet() {
    return resultSet;
  }
/**
 * False when there is no session or connection. The DML methods call finishCommit only when this
 * is true; otherwise a batch accepted by commitTableBatch is reported as done with its row count.
 */
private boolean isAutoCommit() throws SQLException {
  Connection conn = session == null ? null : session.getConnection();
  return conn != null && conn.getAutoCommit();
}

  private short getTableCount() {
    ArrayList tableList = tables;
    return (short) (tableList == null ? 0 : tableList.size());
  }

  /**
   * Evaluates a where clause (single condition or AND/OR list) for the current rows.
   * Returns 1 when matched, -1 when not matched and 0 when a referenced table is not reached yet.
   */
  private byte checkRowData(Object whereClauseList, short tableIndex) throws Exception {
    // Without a where clause every row matches, returning 1 at every join depth.
    if (whereClauseList == null)
      return 1;

    boolean isTrace = CommonUtils.isFullLevel();
    if (whereClauseList instanceof Condition) {
      Condition cond = (Condition)whereClauseList;
      ColumnExpression columnClauseLeft = cond.getLeftColumnClause();
      // The left side is evaluated first; when it returns 0 the right side is not evaluated and
      // the condition stays undecided.
      byte result = fixColumnClauseValue(columnClauseLeft, tableIndex);
      if (isTrace)
        CommonUtils.printLine("-fixColumnClauseValue.result:"+result+", columnClauseLeft.getProcessValue:"+columnClauseLeft.getProcessValue());
      // fixColumnClauseValue returns 0 only when a column belongs to a table later in the join
      // than tableIndex. Passing it up lets processSelect descend to that table and recheck the
      // condition there.
      if (result <= 0)
        return result;
      ColumnExpression columnClauseRight = cond.getRightColumnClause();
      result = fixColumnClauseValue(columnClauseRight, tableIndex);
      if (isTrace)
        CommonUtils.printLine("-fixColumnClauseValue.result:"+result+", columnClauseRight.getProcessValue:"+columnClauseRight.getProcessValue());
      if (result <= 0)
        return result;
      // Both sides now hold values for the current rows; the comparison uses the operator text
      // stored in the condition.
      boolean isMatch = SqlFunctions.compareByOperator(columnClauseLeft.getProcessValue(),columnClauseRight.getProcessValue(),cond.getCondition());
      if (isTrace)
        CommonUtils.printLine("-compareStatementValues:" + columnClauseLeft.getProcessValue() + " " + cond.getCondition() + " " + columnClauseRight.getProcessValue() + ", result:" + isMatch);
      if (isMatch)
        return 1;
      return -1;
    }
    // Anything that is not a single Condition is taken as a list. Its check type selects OR; every
    // other type gets AND semantics.
    CheckTypeList whereClauseMaster = (CheckTypeList) whereClauseList;
    boolean isOrMaster = SqlFunctions.isOr(whereClauseMaster.getCheckType());
    boolean isNotOrMaster = !isOrMaster;
    short whereClauseNumber = whereClauseMaster.getSize();
    if (isTrace)
      CommonUtils.printLine(">----------------------------whereClauseNumber:"+whereClauseNumber);
    int lenUnknown = 0;
    // AND stops at the first -1 and OR at the first 1; every 0 is counted. Example: AND of (1, 0)
    // has no -1 and one unknown, so it returns 0. OR of (-1, 0) also returns 0, OR of (-1, -1)
    // returns -1, and AND of (1, 1) returns 1.
    for (int i = 0; i < whereClauseNumber; i++) {
      byte result = this.checkRowData(whereClauseMaster.getValue(i), tableIndex);
      if (isNotOrMaster && result == -1)
        return result;
      if (isOrMaster && result == 1)
        return result;
      if (result == 0)
        lenUnknown += 1;
    }
    // Any unknown child makes the list unknown unless a short-circuit value already ended the
    // loop, so an outer row is not rejected while an inner table's column is still unread.
    if (lenUnknown >= 1) {
      return 0;
    }
    if (isNotOrMaster)
      return 1;
    return -1;
  }

  private boolean isInsertStatement() {
    if (session==null) return false;
    // True only when the first word of the statement's SQL is an insert according to
    // SqlFunctions.isInsert.
    return SqlFunctions.isInsert(SqlFunctions.tokenizeWords(session.getSql()).first());
  }

  /**
   * Evaluates the SET clauses of an update and stores the new values in the column metadata.
   */
  private byte checkColumnClauseList(ArrayList columnClauseList, short tableIndex) throws Exception {
    // A null or empty SET list returns -1, which updateRows treats like a failed row and skips.
    short columnClauseNumber = (short) (columnClauseList == null ? 0 : columnClauseList.size());
    if (columnClauseNumber <= 0)
      return -1;
    boolean isTrace = CommonUtils.isFullLevel();
    byte result;
    for (int i = 0; i < columnClauseNumber; i++) {
      // Each SET entry is a Condition whose left side is the target column and whose right side is
      // the new value expression.
      Condition obj = (Condition) columnClauseList.get(i);
      ColumnExpression columnClauseLeft = obj.getLeftColumnClause();
      result = fixColumnClauseValue(columnClauseLeft, tableIndex);
      if (isTrace)
        CommonUtils.printLine("-fixColumnClauseValue.result:" + result + ", columnClauseLeft.getProcessValue:" + CommonUtils.abbreviate(CommonUtils.toText(columnClauseLeft.getProcessValue()), 50));
      // Either side returning 0 ends the method with 0 at once, leaving later SET entries
      // unprocessed.
      if (result <= 0)
        return result;
      ColumnExpression columnClauseRight = obj.getRightColumnClause();
      result = fixColumnClauseValue(columnClauseRight, tableIndex);
      if (isTrace)
        CommonUtils.printLine("-fixColumnClauseValue.result:" + result + ", columnClauseRight.getProcessValue:" + CommonUtils.abbreviate(CommonUtils.toText(columnClauseRight.getProcessValue()), 50));
      if (result <= 0)
        return result;
      ColumnMeta columnColumnMetadataLeft = columnClauseLeft.getProcessColumnMetadata();
      // The left side's metadata is the table column bound during resolution. The new value is
      // stored there, and updateRows then takes the row from table.getValues().
      if (columnColumnMetadataLeft != null) {
        columnColumnMetadataLeft.setValueKeepingOriginal(columnClauseRight.getProcessValue());
      }
    }
    return RESULT_TRUE;
  }

  /**
   * Computes the value of a column expression (function, arithmetic, literal or table column).
   */
  private byte fixColumnClauseValue(ColumnExpression columnClause, int tableIndex) throws Exception {
    // A missing expression side is reported as an exception, not as status 0.
    if (columnClause == null)
      throw new SQLException("Column expression unknown!");
    boolean isTrace = CommonUtils.isFullLevel();
    // Values flagged constant come from the cache without re-evaluation. Literals are flagged when
    // first parsed, and functions and arithmetic when all their parts are constant, so such
    // expressions are computed once per ColumnExpression object across all rows.
    if (columnClause.isProcessValueConstant()) {
      if (isTrace)
        CommonUtils.printLine("-processValue SABIT olup HIZLI bulundu.");
      return RESULT_TRUE;
    }
    byte processStatus;
    ColumnExpression subColumnClause;
    Object processValue;
    byte arithmeticSign = columnClause.getSignArithmetic();
    String userColumn = columnClause.getContent();
    boolean isProcessColumnConstant;
    short subColumnNumber = columnClause.getSubColumnCount();
    String functionName = columnClause.getFuncName();
    // A non-empty function name selects the function path. Otherwise sub-columns mean arithmetic,
    // and a leaf is a literal or a table column.
    boolean isFunction = CommonUtils.hasLength(functionName);

    if (isFunction) {
      ColumnMeta columnColumnMetadata = columnClause.getProcessColumnMetadata();
      // A no-argument function is never cached as constant, so it is called again on every
      // evaluation. Any other function starts as constant and loses the flag as soon as one
      // argument is not constant.
      isProcessColumnConstant = !SqlFunctions.isNoArgumentFunction(functionName);
      Object[] arrObj;
      if (subColumnNumber<=0)
        arrObj = null;
      else
        arrObj = new Object[subColumnNumber];
      byte typeCodeMax = 0;
      short sMax = 0;
      byte[] arrTypeCode = null;
      for (int i = 0; i < subColumnNumber; i++) {
        subColumnClause = columnClause.getSubColumn(i);
        // While no result metadata exists, a COUNT argument ending in '*' is rewritten for good to
        // the literal 1, so it evaluates as a constant instead of being looked up as a column
        // name.
        if (columnColumnMetadata == null && columnClause.isCountFunction() && subColumnClause.getContent().endsWith("*"))
          subColumnClause.setContent("1");
        processStatus = fixColumnClauseValue(subColumnClause, tableIndex);
        // An argument status of 0 aborts the function call; the function is evaluated again on a
        // later call at a deeper join level.
        if (processStatus <= 0)
          return processStatus;
        arrObj[i] = subColumnClause.getProcessValue();
        if (isProcessColumnConstant) isProcessColumnConstant = subColumnClause.isProcessValueConstant();
        // Type information is gathered only while no result metadata exists. arrTypeCode gets each
        // argument's type code, typeCodeMax the first argument's, and sMax the largest
        // getSizeDecimal among arguments of type 99, 67 or 66. resolveKeywordValue uses them to
        // type the result column.
        if (columnColumnMetadata == null) {
          ColumnMeta columnColumnMetadataTemp = subColumnClause.
              getProcessColumnMetadata();
          if (columnColumnMetadataTemp != null) {
              byte typeCode = columnColumnMetadataTemp.getTypeCode();
              if (i == 0) {
                  arrTypeCode = new byte[subColumnNumber];
                  typeCodeMax = typeCode;
              }
              arrTypeCode[i] = typeCode;
              if (typeCode == 99 || typeCode == 67 || typeCode == 66)
                  sMax = (short) Math.max(sMax,
                                          columnColumnMetadataTemp.getSizeDecimal());
          }
        }
      }
      // The table index is passed through so sequence functions can tell binding-only calls (index
      // below 0) from evaluation for a row.
      processValue = evaluateFunction(functionName, arrObj,tableIndex);
      // Sign 45 negates the result and prefixes '-' to the label. For a constant result the sign
      // becomes 43 and the content takes the label, so the cached value is not negated a second
      // time and the label keeps its '-'.
      if (arithmeticSign == 45) {
        processValue = SqlFunctions.applyArithmetic(null, processValue, arithmeticSign);
        userColumn = "-" + userColumn;
        if (isProcessColumnConstant) {
          columnClause.setSignArithmetic((byte) 43);
          columnClause.setContent(userColumn);
        }
      }
      // Result metadata is created once, named by alias or the user's text; later evaluations keep
      // it and only update processValue.
      if (columnColumnMetadata == null) {
        String columnName = CommonUtils.orDefault(columnClause.getAlias(), userColumn);
        columnClause.setProcessColumnName(columnName);
          columnColumnMetadata = new ColumnMeta(columnName,
                                                SqlFunctions.resolveKeywordValue(functionName, typeCodeMax,
              sMax, arrTypeCode));
          columnColumnMetadata.setValue(processValue);
          columnClause.setProcessColumnMetadata(columnColumnMetadata);
      }
      columnClause.setProcessValue(processValue);
      columnClause.setProcessValueConstant(isProcessColumnConstant);
      return RESULT_TRUE;
    }
    // Arithmetic path: the expression is a sequence of operand sub-columns combined left to right.
    if (subColumnNumber >= 1) {
      ColumnMeta columnColumnMetadataError = columnClause.getProcessColumnMetadata();
      processValue = null;
      ColumnMeta processColumnMetadata = null;
      isProcessColumnConstant = true;
      // The running value starts at null and is combined with each operand by applyArithmetic. An
      // operand's own sign was already applied when it was evaluated, so 45 is passed as 43 here
      // to avoid negating twice; any other sign is passed on unchanged. Example: operands 10, then
      // 3 with sign 45: the second evaluates to -3 and is combined with 43, giving 10 + (-3).
      for (int i = 0; i < subColumnNumber; i++) {
        subColumnClause = columnClause.getSubColumn(i);
        processStatus = fixColumnClauseValue(subColumnClause, tableIndex);
        if (processStatus <= 0) {
          if (isTrace)
            CommonUtils.printLine("-processStatus:RESULT_UNKNOWN");
          return processStatus;
        }
        if (isTrace)
          CommonUtils.printLine("-subColumnClause.getProcessValue:" + subColumnClause.getProcessValue());
        byte subSign = subColumnClause.getSignArithmetic();
        if (subSign == 45)
          subSign = 43;
        processValue = SqlFunctions.applyArithmetic(processValue, subColumnClause.getProcessValue(), subSign);
        if (isProcessColumnConstant) isProcessColumnConstant = subColumnClause.isProcessValueConstant();
        // Operand metadata is merged only while this expression has none of its own, so
        // mergeColumnValues runs on the first evaluation only.
        if (columnColumnMetadataError == null) {
          processColumnMetadata = mergeColumnValues(
              processColumnMetadata, subColumnClause.getProcessColumnMetadata());
        }
      }
      // Same negation and constant folding as the function path.
      if (arithmeticSign == 45) {
        processValue = SqlFunctions.applyArithmetic(null, processValue, arithmeticSign);
        userColumn = "-" + userColumn;
        if (isProcessColumnConstant) {
          columnClause.setSignArithmetic((byte) 43);
          columnClause.setContent(userColumn);
        }
      }
      // On the first evaluation, the merged metadata is stored and renamed to the alias or user
      // text. When no operand had metadata, metadata built from the computed value is used
      // instead.
      if (columnColumnMetadataError == null) {
        String columnName = CommonUtils.orDefault(columnClause.getAlias(), userColumn);
        columnClause.setProcessColumnName(columnName);
        if (processColumnMetadata == null)
          processColumnMetadata = new ColumnMeta(columnName, processValue);
        processColumnMetadata.setValue(processValue);
        columnClause.setProcessColumnMetadata(processColumnMetadata);
        processColumnMetadata.setName(columnName);
      }
      columnClause.setProcessValue(processValue);
      columnClause.setProcessValueConstant(isProcessColumnConstant);
    }
    else {
      Short oTableIndex = columnClause.getProcessTableIndex();
      ColumnMeta columnMetadata = columnClause.getProcessColumnMetadata();
      // An unbound leaf is first parsed as a literal and otherwise resolved as a column name.
      // After a successful column resolution, the cached table index and metadata route later
      // calls to the branch below.
      if (oTableIndex == null || columnMetadata == null) {
        processValue = SqlFunctions.parseLiteral(userColumn);
        if (processValue != null) {
          // A negated literal is folded once. The value is negated, the sign set to 43 and the
          // content replaced by the negated value's text, so the constant is stored already
          // negative.
          if (arithmeticSign == 45) {
            processValue = SqlFunctions.applyArithmetic(null, processValue, arithmeticSign);
            columnClause.setSignArithmetic((byte) 43);
            userColumn = processValue.toString();
            columnClause.setContent(userColumn);
          }
          // Literal metadata is built from the parsed value, and the cached value is read back
          // from that metadata.
          String processColumnLabel = CommonUtils.orDefault(columnClause.getAlias(), userColumn);
          columnClause.setProcessColumnName(processColumnLabel);
          ColumnMeta constantMetadata = new ColumnMeta(processColumnLabel, processValue);
          columnClause.setProcessColumnMetadata(constantMetadata);
          columnClause.setProcessValue(constantMetadata.getValue());
          columnClause.setProcessValueConstant(true);
          if (isTrace)
            CommonUtils.printLine("-SABIT ifade HESAPLANDI!");
          return 1;
        }
        // The text before '.' is a table label, lowercased and compared with each table's alias,
        // and the text after it is the column name. With no '.', the label is null and every table
        // is searched.
        String fixedColumnLabel = CommonUtils.substringBefore(userColumn, ".");
        String columnName;
        if (fixedColumnLabel != null) {
          fixedColumnLabel = CommonUtils.toLowerCaseEnglish(fixedColumnLabel);
          columnName = CommonUtils.substringAfter(userColumn, ".");
        } else
          columnName = userColumn;
        short tableIndexLimit = (short) (getTableCount() - 1);
        // Tables are searched in join order and the first one holding the column wins, so an
        // unqualified name present in two tables binds to the one with the lower index.
        for (int processTableIndex = 0; processTableIndex <= tableIndexLimit; processTableIndex++) {
          TableRowMetadata currentMetadata = ( (TableFile) tables.get(processTableIndex)).
                    getConfig();
          if (fixedColumnLabel != null && CommonUtils.notEqualsNullSafe(fixedColumnLabel, currentMetadata.getProcessTableAlias()))
            continue;
          ColumnMeta currentColumnMetadata = currentMetadata.getColumnByName(columnName);
          if (currentColumnMetadata != null) {
            columnClause.setProcessColumnMetadata(currentColumnMetadata);
            columnClause.setProcessTableIndex(Short.valueOf((short) processTableIndex));
            columnClause.setProcessValueConstant(false);
            String processColumnUserCommand = currentColumnMetadata.getName();
            processValue = this.getColumnValue(currentColumnMetadata, processTableIndex);
            if (arithmeticSign == 45) {
              processValue = SqlFunctions.applyArithmetic(null, processValue, arithmeticSign);
              processColumnUserCommand = "-" + processColumnUserCommand;
            }
            columnClause.setProcessColumnName(CommonUtils.orDefault(columnClause.getAlias(), processColumnUserCommand));
            columnClause.setProcessValue(processValue);
            if (isTrace)
              CommonUtils.printLine("-KOLON(" + processColumnUserCommand+") ifade HESAPLANDI!");
            // The binding and value are stored either way, but a table later than tableIndex
            // returns 0. Callers passing -1, such as expandSelectColumns and insertValues,
            // therefore bind names and metadata while receiving 0 for any column.
            if (processTableIndex > tableIndex)
              return 0;
            return 1;
          }
        }
        // No table matched. When the text is itself a function name, the message suggests calling
        // it with parentheses.
        String errorMessage = CommonUtils.quoteSingle(userColumn) + " named column unknown!";
        String fullErrorMessage = SqlFunctions.isFunction(userColumn)
            ? errorMessage + CommonUtils.LINE_SEPARATOR + "If this clause is a function, use it by parenthesis. Example:" + userColumn + "()"
            : errorMessage;
        throw new SQLException(fullErrorMessage);
      }
      else {
        // Cached binding: a column from a table beyond tableIndex returns 0 without reading.
        // Otherwise the bound row's current value is read, and the sign is applied to the returned
        // value only.
        short tableIndexLimit = oTableIndex;
        if (tableIndexLimit > tableIndex)
          return 0;
        processValue = this.getColumnValue(columnMetadata, (int) tableIndexLimit);
        columnClause.setProcessValue(arithmeticSign == 45 ? SqlFunctions.applyArithmetic(null, processValue, arithmeticSign) : processValue);
      }
    }
    return RESULT_TRUE;
  }

  /**
   * Binary search in the sorted result rows. Returns the found index,
   * or (-1 - insertionIndex) when no equal row exists.
   */
  private int findSortedRowIndex(Object[] row, int start, int end, boolean isGroup) {
    // start past end means no equal row. The insertion point is encoded as -1 - start, so position
    // 0 becomes -1 and position 3 becomes -4, and callers decode it with -1 - result.
    if (start > end)
      return -1 - start;
    boolean isTrace = CommonUtils.isFullLevel();
    int middle = (start + end) / 2;
    Object[] middleRow = (Object[]) rows.get(middle);
    short lastOrderIndex = (short) (orderByColumns.size() - 1);
    int i = 0;
    while (i <= lastOrderIndex) {
      ColumnExpression orderColumn = (ColumnExpression) orderByColumns.get(i);
      // Each order column's process sort index is its slot in the result row, so both rows are
      // compared at the same position.
      short sortIndex = CommonUtils.toShortOrZero(orderColumn.getProcessSortIndex());
      byte compareResult = SqlFunctions.compareValues(middleRow[sortIndex], row[sortIndex]);
      // Equal values move on to the next order column. With isGroup, equality continues past the
      // last column too, so the loop ends and middle is returned only when all order columns
      // match. Without isGroup, the last column always decides a direction.
      boolean checkNextColumn = isGroup || i < lastOrderIndex;
      boolean isEqual = SqlFunctions.isEqualFlag(compareResult);
      boolean isLess = SqlFunctions.isLessFlag(compareResult);
      if (isTrace)
        CommonUtils.printLine("findRowIndexCaringOrderBy.iStart-iEnd:" + start + "-" + end + ", iLook:" + middle
            + " (" + middleRow[sortIndex] + (isEqual ? " = " : isLess ? " < " : " > ") + row[sortIndex] + ")");
      if (isEqual && checkNextColumn) {
        i++;
        continue;
      }
      // A false process flag marks descending order. Trace, ascending on one column, rows [1, 3,
      // 5], new row 3, no isGroup: middle 1 is equal, so start becomes 2. Middle 2 holds 5, which
      // is greater, so end becomes 1. start > end gives -3, insertion point 2, after the existing
      // 3. In descending order an equal row goes before the existing ones.
      boolean isDescending = !orderColumn.isProcessFlag();
      if (!isLess && !isEqual ? isDescending : !isDescending)
        start = middle + 1;
      else
        end = middle - 1;
      return findSortedRowIndex(row, start, end, isGroup);
    }
    return middle;
  }

  /**
   * Sequence functions are dispatched to the engine; every other name goes to
   * SqlFunctions.callFunction with the evaluated arguments.
   */
  private Object evaluateFunction(String functionName, Object[] arguments,
                                  int processTableIndex) throws Exception {
    // A negative table index marks a binding-only call. Outside an INSERT such a call returns null
    // instead of touching the sequence, so resolving a select list does not advance it, while
    // insert values evaluated with -1 still do.
    if (SqlFunctions.isSequenceNextValue(functionName)) {
      if (processTableIndex<0 && !isInsertStatement())
        return null;
      return nextSequenceValue(functionName, arguments);
    }
    if (SqlFunctions.isSequenceCurrentValue(functionName)) {
      if (processTableIndex<0 && !isInsertStatement())
        return null;
      return currentSequenceValue(functionName, arguments);
    }
    return SqlFunctions.callFunction(functionName, arguments);
  }

  /**
   * Returns the column value, loading long data rows when the column holds a pointer.
   */
  private Object getColumnValue(ColumnMeta processColumnMetadata, int processTableIndex) {
    // Null metadata yields null. For LOB columns the stored value may be a Long file position: the
    // long data row is read through the table's temp writer and replaces the position in the
    // metadata, so a later read for the same row takes the LongDataRow branch. Non-LOB values are
    // returned as stored.
    Object filePointer;
    Object processValue;
    filePointer = processColumnMetadata == null ? null : processColumnMetadata.getValue();
    if (filePointer != null && processColumnMetadata.isLobType()) {
      if (filePointer instanceof Long) {
        TableFile tableFileWhere = ( (TableFile) tables.get(processTableIndex));
        LongDataRow longData = tableFileWhere.getOrCreateTempWriter().readLongDataRowAt( (Long) filePointer);
        processColumnMetadata.setValue(longData);
        processValue = longData == null ? null : longData.getData();
      }
      else if (filePointer instanceof LongDataRow) {
        processValue = ( (LongDataRow) filePointer).getData();
      }
      else
      processValue = filePointer;
    }
    else
      processValue = filePointer;
    return processValue;
  }

  /**
   * Requires exactly one argument, the sequence name, upper-cased with English rules. An empty
   * name, or a connection without connection info, is an error. The session's connection is cast
   * to SelimConnection.
   */
  private BigDecimal nextSequenceValue(String functionName, Object[] arr) throws Exception {
    if ( (short) (arr == null ? 0 : arr.length) != 1)
      throw new SQLException(functionName + "(SequenceName) usage is valid!");
    String sequenceName1 = CommonUtils.toUpperCaseEnglish(CommonUtils.toText(arr[0]));
    if (CommonUtils.isNullOrEmpty(sequenceName1)) {
      throw new SQLException("SequenceName is unknown!");
    }
    SelimConnection conn1 = (session == null) ? null : (SelimConnection) session.getConnection();
    DbMetadata dbMetadata2 = conn1 == null ? null : conn1.getConnInfo();
    if (dbMetadata2 == null) {
      throw new SQLException(CommonUtils.resourceText("Db.connection.has.been.lost.Later.try.again"));
    }
    // Auto-commit is switched off around the engine call. The finally block switches it back on
    // only if it was on before, also when nextSequence throws.
    boolean autoCommitX = conn1.getAutoCommit();
    if (autoCommitX)
      conn1.setAutoCommit(false);
    try {
    // The engine receives a fresh SqlParser built from the same statement, not this executor's
    // session.
    SqlParser sessionX = new SqlParser(session.getStatement());
    return DbOldEngine.getInstance().
        nextSequence(dbMetadata2, sessionX, sequenceName1);
    }
    finally {
      if (autoCommitX) conn1.setAutoCommit(autoCommitX);
    }
  }

  /**
   * Same argument and connection checks as nextSequenceValue, but auto-commit is left as it is.
   */
  private BigDecimal currentSequenceValue(String functionName, Object[] arr) throws Exception {
    if ( (short) (arr == null ? 0 : arr.length) != 1)
      throw new SQLException(functionName + "(SequenceName) usage is valid!");
    String sequenceName1 = CommonUtils.toUpperCaseEnglish(CommonUtils.toText(arr[0]));
    if (CommonUtils.isNullOrEmpty(sequenceName1)) {
      throw new SQLException("SequenceName is unknown!");
    }
    SelimConnection conn1 = (session == null) ? null : (SelimConnection) session.getConnection();
    DbMetadata dbMetadata2 = conn1 == null ? null : conn1.getConnInfo();
    if (dbMetadata2 == null) {
      throw new SQLException(CommonUtils.resourceText("Db.connection.has.been.lost.Later.try.again"));
    }
    SqlParser sessionX = new SqlParser(session.getStatement());
    return DbOldEngine.getInstance().
        currentSequence(dbMetadata2, sessionX, sequenceName1);
  }

  /**
   * Builds the result column metadata for an arithmetic expression from its operands.
   */
  private ColumnMeta mergeColumnValues(ColumnMeta columnColumnMetadataWG,
                                ColumnMeta columnColumnMetadata2WG) throws SQLException {
    // When one side has no metadata, the other side's metadata, passed through deepCopy, is
    // the result.
    if (columnColumnMetadataWG == null)
      return (ColumnMeta) CommonUtils.deepCopy(columnColumnMetadata2WG);
    else if (columnColumnMetadata2WG == null)
      return (ColumnMeta) CommonUtils.deepCopy(columnColumnMetadataWG);

    // Both operands have metadata. Their type codes decide the result in a fixed order: 99 or 67
    // on either side wins over 116, then 100, then 101.
    byte functionTypeCode = columnColumnMetadataWG.getTypeCode();
    byte type = columnColumnMetadata2WG.getTypeCode();

    // Sizes are added and capped at 4000, and the copy is taken from the first operand when it has
    // type 99 or 67, else from the second. Example: sizes 3000 and 2500 give 5500, stored as 4000,
    // with the store size set to match.
    if (functionTypeCode == 99 || type == 99
        || functionTypeCode == 67 ||
        type == 67) {
      short processMaxLenTotal = (short) (columnColumnMetadataWG.getSizeDecimal() +
                               columnColumnMetadata2WG.getSizeDecimal());
      ColumnMeta obj = (ColumnMeta)CommonUtils.deepCopy(functionTypeCode == 99 || functionTypeCode == 67 ? columnColumnMetadataWG : columnColumnMetadata2WG);
      obj.setSizeDecimal(processMaxLenTotal > 4000 ? 4000 : processMaxLenTotal);
      obj.setSizeStore(obj.getSizeDecimal());
      return obj;
    }
    // The remaining cases build fresh metadata from a sample value, named after the first operand:
    // current timestamp, today's date, a zero decimal, or, for any other pair, a zero double.
    if (functionTypeCode == 116 || type == 116) {
      return new ColumnMeta(columnColumnMetadataWG.getName(), CommonUtils.currentTimestamp());
    }
    if (functionTypeCode == 100 || type == 100) {
    return new ColumnMeta(columnColumnMetadataWG.getName(),CommonUtils.todaySqlDate());
    }
    return functionTypeCode == 101 || type == 101
        ? new ColumnMeta(columnColumnMetadataWG.getName(),CommonUtils.ZERO_DECIMAL)
        : new ColumnMeta(columnColumnMetadataWG.getName(),CommonUtils.ZERO_DOUBLE);
  }

  /**
   * Splits the select columns into group function columns and grouped columns,
   * and appends the group by columns to the select columns.
   */
  private void resolveSelectColumns() throws SQLException {
    // Both derived lists are reset, so a repeated call starts empty.
    functionColumns = null;
    plainColumns = null;
    ColumnExpression columnClauseSelect;
    boolean isFunctionClauseSelect;
    String errorMessageUserContent;
    boolean isTrace = CommonUtils.isFullLevel();
    short i;
    // First pass: aggregate select columns are collected and remember their select position as
    // process sort index.
    for (i = 0; i < this.columnCount; i++) {
      columnClauseSelect = (ColumnExpression) columns.get(i);
      isFunctionClauseSelect = columnClauseSelect.isAggregateFunction();
      if (isFunctionClauseSelect) {
        if (functionColumns == null) {
          functionColumns = new ArrayList();
        }
        functionColumns.add(columnClauseSelect);
        columnClauseSelect.setProcessSortIndex(Short.valueOf(i));
        if (isTrace)
          CommonUtils.printLine("columnClauseSelectFunction(" + i + "):" + columnClauseSelect.getFuncName() + ", refColumnFunc:" + i);
      }
    }
    // Only with at least one aggregate: every non-aggregate select column must match a group by
    // column by sign and case-insensitive text. Example: SELECT a, COUNT(x) without group by fails
    // here because the group list is null.
    if (functionColumns != null) {
    for (i = 0; i < this.columnCount; i++) {
      columnClauseSelect = (ColumnExpression) columns.get(i);
      isFunctionClauseSelect = columnClauseSelect.isAggregateFunction();
      if (isFunctionClauseSelect)
        continue;
      errorMessageUserContent = columnClauseSelect.getContent();
      if (findMatchingColumn(columnClauseSelect, groupByColumns) == null)
        throw new SQLException(CommonUtils.quoteSingle(errorMessageUserContent) + " named column must be defined in group!");
      else if (isTrace)
        CommonUtils.printLine("columnClauseSelectGroup(" + i + ").content:" + columnClauseSelect.getContent());
      if (plainColumns == null) {
        plainColumns = new ArrayList();
      }
      plainColumns.add(columnClauseSelect);
    }
    }
    // Group by expressions may not end with '*' nor be aggregates. Each points at the matching
    // select column, or is appended to columns, where buildResultRow evaluates it as an extra
    // trailing value. sort is that position; for a match it is the value returned by
    // indexOfSubColumn.
    if (this.groupByColumns != null) {
      short sort;
      for (i = 0; i < this.groupByColumns.size(); i++) {
      columnClauseSelect = (ColumnExpression) this.groupByColumns.get(i);
        errorMessageUserContent = columnClauseSelect.getContent();
        if (errorMessageUserContent.endsWith("*")) {
          throw new SQLException(CommonUtils.quoteSingle(errorMessageUserContent) + " named column can not be defined for group!");
        }
      isFunctionClauseSelect = columnClauseSelect.isAggregateFunction();
      if (isFunctionClauseSelect) {
        throw new SQLException(columnClauseSelect.getContent() + " named group function can not be in group sql definition!");
      }
      ColumnExpression columnExpressionCache = findMatchingColumn(columnClauseSelect, columns);
      if (columnExpressionCache == null) {
          sort = (short) columns.size();
          columns.add(columnClauseSelect);
        } else
          sort = (short) columnExpressionCache.
              indexOfSubColumn(columns);
        columnClauseSelect.setProcessSortIndex(Short.valueOf(sort));
      if (isTrace)
          CommonUtils.printLine("columnClauseGroup(" + i + ").content:" + columnClauseSelect.getContent() + ", refSelectColumn:" + sort);
      }
    }
}

  /**
   * Resolves the order by columns against the select columns; without order by the group by columns are used.
   */
  private void resolveOrderColumns() throws Exception {
    // Without order by, the group by list object itself becomes the order list, possibly null, and
    // no resolution runs.
    if (orderByColumns == null) {
      orderByColumns = groupByColumns;
      return;
    }
    ColumnExpression columnClauseOrder;
    ColumnExpression columnExpressionCache;
    int processSortIndex;
    short i;
    // Order expressions are evaluated with the last table index, so that a column of any table
    // binds and the constant flag is known.
    short processTableIndex = (short) (getTableCount() - 1);
    boolean isTrace = CommonUtils.isFullLevel();
    Object processValue;
    for (i = 0; i < orderByColumns.size(); i++) {
      columnClauseOrder = (ColumnExpression) this.orderByColumns.get(i);
      String userColumn = columnClauseOrder.getContent();
      if (userColumn.endsWith("*")) {
        throw new SQLException(CommonUtils.quoteSingle(userColumn) + " named column can not be defined for order by!");
      }
      columnExpressionCache = null;
      fixColumnClauseValue(columnClauseOrder,(int) processTableIndex);
      // An integral constant is a 1-based select position up to columnCount. ORDER BY 2 refers to
      // columns.get(1), and 0 or a value past columnCount throws.
      if (columnClauseOrder.isProcessValueConstant()) {
        processValue = columnClauseOrder.getProcessValue();
        if (CommonUtils.isIntegralType(processValue)) {
          processSortIndex = CommonUtils.toIntOrZero(processValue);
          if (processSortIndex < 1 || processSortIndex > columnCount) {
              throw new SQLException(CommonUtils.quoteSingle(userColumn) + " ordered column invalid!");
          } else {
              columnExpressionCache = (ColumnExpression)columns.get(processSortIndex-1);
          }
        }
      }
      // Otherwise the expression is matched by text, or appended to columns as an extra value.
      if (columnExpressionCache == null)
      columnExpressionCache = findMatchingColumn(columnClauseOrder, columns);
      if (columnExpressionCache == null) {
        processSortIndex = columns.size();
        columns.add(columnClauseOrder);
        columnExpressionCache = columnClauseOrder;
      } else
        processSortIndex = columnExpressionCache.
            indexOfSubColumn(columns);
      columnClauseOrder.setProcessSortIndex(Short.valueOf( (short) processSortIndex));
      // With group by, ordering by an aggregate is rejected, and the order expression must match a
      // group by expression.
      if (this.groupByColumns != null) {
        if (columnExpressionCache .isAggregateFunction()) {
          throw new SQLException(CommonUtils.quoteSingle(columnExpressionCache.getContent()) +
                                 " adli grup fonksiyonu, siralama amacli, midaVia1.3 surumunde henuz desteklenmiyor!");
        } else if (findMatchingColumn(columnExpressionCache, groupByColumns) == null) {
          throw new SQLException(CommonUtils.quoteSingle(userColumn) + " named column must be present in group by!");
        }
      }
      if (isTrace)
        CommonUtils.printLine("columnClauseOrder(" + i + ").content:" + columnClauseOrder.getContent() + ", refSelectColumn:" + processSortIndex);
    }
    // Group by columns missing from the order list are appended. The order list then covers every
    // group column, so findSortedRowIndex with isGroup finds a group by comparing order columns
    // only.
    if (this.groupByColumns == null) return;
    for (i = 0; i < this.groupByColumns.size(); i++) {
      columnClauseOrder = (ColumnExpression) this.groupByColumns.get((int)i);
      columnExpressionCache = findMatchingColumn(columnClauseOrder, orderByColumns);
      if (columnExpressionCache == null) {
        orderByColumns.add(columnClauseOrder);
        if (isTrace)
          CommonUtils.printLine("columnClauseOrderAdded(" + i + ").content:" + columnClauseOrder.getContent() + ", refSelectColumn:" + columnClauseOrder.getProcessSortIndex());
      }
    }
  }

  /**
   * Builds the select column list, expanding "*" and "label.*" into the table columns.
   */
  private ArrayList expandSelectColumns() throws Exception {
    // Fails before reading the select list when there is no table.
    if (getTableCount() <= 0)
      throw new SQLException("Sql table expression unknown!");
    ArrayList al = session.getSelectColumns();
    short sColumnCount = (short) (al == null ? 0 : al.size());
    if (sColumnCount <= 0)
      throw new SQLException("Sql column expression missing!");
    boolean isTrace = CommonUtils.isFullLevel();
    ColumnExpression columnClauseSelect;
    String content;
    ArrayList columns = new ArrayList();
    for (int i = 0; i < sColumnCount; i++) {
      columnClauseSelect = (ColumnExpression) al.get(i);
      if (columnClauseSelect == null) {
        // ++i only turns the position into a 1-based number for the message; the method throws
        // right after.
        throw new SQLException(
            "Sql " + Integer.toString(++i) +
            ".column expression missing!");
      }
      content = columnClauseSelect.getContent();
      if (isTrace)
        CommonUtils.printLine("-columnClauseUser(" + i + "):" + content);
      // A '*' entry with sign 43 expands. A label before '.' limits expansion to tables with that
      // lowercased alias, and a bare '*' expands every table. Expanded entries are pre-bound to
      // their table and metadata, so later evaluation skips name lookup.
      if (content.endsWith("*") && columnClauseSelect.getSignArithmetic() == 43) {
        String processTableLabel = CommonUtils.toLowerCaseEnglish(CommonUtils.substringBefore(content, "."));
        short processTableIndex2 = (short) (getTableCount() - 1);
        int k = 0;
        for (int processTableIndex = 0; processTableIndex <= processTableIndex2; processTableIndex++) {
          TableRowMetadata tableMetadataUserTableMemory = ( (TableFile) tables.get(processTableIndex)).
                  getConfig();
          if (processTableLabel != null &&
              CommonUtils.notEqualsNullSafe(processTableLabel, tableMetadataUserTableMemory.getProcessTableAlias()))
            continue;
          k = tableMetadataUserTableMemory.getColumnCount();
          Short tableIndexValue = (short) processTableIndex;
          for (int j = 0; j < k; j++) {
            ColumnMeta columnColumnMetadata = tableMetadataUserTableMemory.getColumn(j);
            String processColumnName2 = columnColumnMetadata.getName();
            // Qualified expansion keeps the label in the content, such as t.id, while the process
            // column name is the bare column name.
            String processColumnName = processTableLabel != null ?
                processTableLabel + "." + processColumnName2 : processColumnName2;
            ColumnExpression expandedColumn = new ColumnExpression(processColumnName);
            expandedColumn.setProcessColumnMetadata(columnColumnMetadata);
            expandedColumn.setProcessTableIndex(tableIndexValue);
            expandedColumn.setProcessValueConstant(false);
            expandedColumn.setProcessColumnName(processColumnName2);
            columns.add(expandedColumn);
          }
        }
        // k holds the column count of the last matching table, so it stays 0 when no table
        // matched, and the error tells a missing label from an unlabelled case.
        if (k <= 0) {
          if (processTableLabel == null)
            throw new SQLException("Table and columns unknown!");
          throw new SQLException(CommonUtils.quoteSingle(processTableLabel) + " named table label absent!");
        }
        }
      else {
        // Other expressions are bound with -1, so names and metadata resolve without depending on
        // a current row.
        fixColumnClauseValue(columnClauseSelect,-1);
        columns.add(columnClauseSelect);
      }
    }
    return columns;
  }

  /**
   * Chooses for each table the best index usable by the AND conditions of the where clause.
   */
  private boolean selectIndexes(ArrayList tableList, Object whereClause) throws Exception {
    // Returns false only for an empty table list; true means index choices were reset and possibly
    // set.
    short tableCount = (short) (tableList == null ? 0 : tableList.size());
    if (tableCount <= 0)
      return false;
    boolean isTrace = CommonUtils.isFullLevel();
    CheckTypeList andClauses;
    // A single condition is wrapped in an AND list. An OR list or no where clause leaves
    // andClauses null, so no table gets an index.
    if (whereClause != null) {
      if (!(whereClause instanceof CheckTypeList)) {
        andClauses = new CheckTypeList("AND");
        andClauses.addValue(whereClause);
      } else {
        andClauses = (CheckTypeList) whereClause;
        if (!SqlFunctions.isAnd(andClauses.getCheckType()))
          andClauses = null;
      }
    } else
      andClauses = null;
    for (int tableIndex = 0; tableIndex < tableCount; tableIndex++) {
      TableFile tableFile = (TableFile) tableList.get(tableIndex);
      // Each table's earlier choice is cleared first, so a table with no usable condition scans
      // without an index.
      tableFile.setSelectedIndexDef(null);
      tableFile.setPrimaryQuery(null);
      tableFile.setSecondaryQuery(null);
      if (andClauses == null)
        continue;
      HashMap indexMap = tableFile.getIndexDefs();
      if (indexMap == null)
        continue;
      short clauseCount = andClauses.getSize();
      IndexRowMetadata bestIndex = null;
      Condition bestStart = null;
      Condition bestFinish = null;
      int bestStartRank = 0;
      int bestFinishRank = 0;
      boolean bestIsEqual = false;
      for (int i = 0; i < clauseCount; i++) {
        Object clause = andClauses.getValue(i);
        if (!(clause instanceof Condition))
          continue;
        Condition start = (Condition) clause;
        // Only conditions that compare a column of this table are considered, after
        // isIndexableCondition has moved that column to the left side.
        if (!isIndexableCondition(start, tableIndex))
          continue;
        ColumnExpression leftClause = start.getLeftColumnClause();
        ColumnMeta leftMetadata = leftClause == null ? null : leftClause.getProcessColumnMetadata();
        // the index whose first column is the condition's column
        IndexRowMetadata index = null;
        // The index is the first one in the map's iteration order whose first column is the same
        // metadata object as the condition's column. A column that is only a later index column
        // does not qualify.
        Iterator iterator = indexMap.keySet().iterator();
        while (iterator.hasNext()) {
          IndexRowMetadata candidate = (IndexRowMetadata) indexMap.get((String) iterator.next());
          ColumnMeta firstColumn = candidate.getColumn(0);
          if (firstColumn != null && leftMetadata != null && firstColumn == leftMetadata) {
            index = candidate;
            break;
          }
        }
        if (index == null)
          continue;
        // Ranks: = uses the condition as both bounds. >= is a start bound ranked 5 and > one
        // ranked 4; <= is a finish bound ranked 5 and < one ranked 4. Other operators skip the
        // condition.
        String operator = start.getCondition();
        boolean isEqual = SqlFunctions.isEquals(operator);
        Condition finish;
        int startRank = 0;
        int finishRank;
        if (isEqual) {
          finish = start;
          finishRank = 0;
        } else if (SqlFunctions.isGreaterOrEqual(operator)) {
          finishRank = 0;
          startRank = 5;
          finish = null;
        } else if (!SqlFunctions.isGreaterThan(operator)) {
          if (SqlFunctions.isLessOrEqual(operator)) {
            finish = start;
            finishRank = 5;
          } else {
            if (!SqlFunctions.isLessThan(operator))
              continue;
            finish = start;
            finishRank = 4;
          }
          start = null;
        } else {
          finishRank = 0;
          startRank = 4;
          finish = null;
        }
        boolean takeIndex;
        // The first candidate is taken, and an equality replaces a range choice. Between two
        // different indexes of the same kind, the one with fewer columns wins, and a tie goes to a
        // unique index over a non-unique one. A range after an equality is ignored. Example: a >=
        // 1 on index (a, b) is chosen first, then c = 2 on index (c) replaces it because it is an
        // equality.
        if (bestIndex != null) {
          if (isEqual) {
            if (!bestIsEqual)
              takeIndex = true;
            else if (index != bestIndex) {
              int indexColumns = index.getColumnCount();
              int bestIndexColumns = bestIndex.getColumnCount();
              takeIndex = indexColumns < bestIndexColumns || indexColumns == bestIndexColumns && index.isUnique() && !bestIndex.isUnique();
            } else
              takeIndex = false;
          } else if (!bestIsEqual) {
            if (index != bestIndex) {
              int indexColumns = index.getColumnCount();
              int bestIndexColumns = bestIndex.getColumnCount();
              takeIndex = indexColumns < bestIndexColumns || indexColumns == bestIndexColumns && index.isUnique() && !bestIndex.isUnique();
            } else {
              // same index: keep the tighter range bounds
              if (startRank > bestStartRank) {
                bestStartRank = startRank;
                bestStart = start;
              }
              if (finishRank > bestFinishRank) {
                bestFinishRank = finishRank;
                bestFinish = finish;
              }
              takeIndex = false;
            }
          } else
            takeIndex = false;
        } else
          takeIndex = true;
        if (takeIndex) {
          bestFinishRank = finishRank;
          bestStartRank = startRank;
          bestIndex = index;
          bestFinish = finish;
          bestIsEqual = isEqual;
          bestStart = start;
        }
      }
      // A one-sided range fills the missing bound with the other one, so a lone >= condition is
      // both primary and secondary query; an equality sets both to the same condition.
      if (bestIndex != null) {
        tableFile.setSelectedIndexDef(bestIndex);
        tableFile.setPrimaryQuery(bestStart);
        tableFile.setSecondaryQuery(bestFinish);
        if (bestStart == null)
          tableFile.setPrimaryQuery(bestFinish);
        if (bestFinish == null)
          tableFile.setSecondaryQuery(bestStart);
      }
    }
    if (isTrace) {
      for (int tableIndex = 0; tableIndex < tableCount; tableIndex++) {
        TableFile tableFile = (TableFile) tableList.get(tableIndex);
        IndexRowMetadata index = tableFile.getSelectedIndexDef();
        CommonUtils.printLine(CommonUtils.repeatChar(30, '-'));
        CommonUtils.printLine("-TableName:" + tableFile.getFileName() + ", IndexName:" + (index == null ? "-" : index.getIndexName()));
        if (index != null) {
          CommonUtils.printLine("->WhereClauseStart:" + tableFile.getPrimaryQuery());
          CommonUtils.printLine(CommonUtils.repeatNewline(2) + "->WhereClauseFinish:" + tableFile.getSecondaryQuery());
        }
      }
    }
    return true;
  }

  /**
   * Swaps both sides of a comparison and mirrors its operator.
   */
  private boolean swapCondition(Condition cond) {
    // = keeps its operator, and the four comparison operators are mirrored. Any other operator
    // returns false and leaves the condition unchanged.
    String operator = cond == null ? null : cond.getCondition();
    if (!SqlFunctions.isEquals(operator)) {
      if (SqlFunctions.isGreaterThan(operator))
        operator = "<";
      else if (SqlFunctions.isGreaterOrEqual(operator))
        operator = "<=";
      else if (SqlFunctions.isLessThan(operator))
        operator = ">";
      else {
        if (!SqlFunctions.isLessOrEqual(operator))
          return false;
        operator = ">=";
      }
    }
    // Statement text and evaluated expressions are swapped together, so later evaluation in
    // checkRowData sees the mirrored but equivalent comparison.
    String leftStatement = cond.getLeftStatement();
    cond.setLeftStatement(cond.getRightStatement());
    cond.setRightStatement(leftStatement);
    ColumnExpression leftClause = cond.getLeftColumnClause();
    cond.setLeftColumnClause(cond.getRightColumnClause());
    cond.setRightColumnClause(leftClause);
    cond.setCondition(operator);
    return true;
  }

  /**
   * Checks whether the condition compares a column of the given table so that an index can be used;
   * swaps the sides when the table's column is on the right.
   */
  private boolean isIndexableCondition(Condition cond, int tableIndex) throws Exception {
    // Both sides are bound with -1 first; a side that ends up without metadata makes the condition
    // unusable.
    if (cond == null)
      return false;
    ColumnExpression leftClause = cond.getLeftColumnClause();
    fixColumnClauseValue(leftClause, -1);
    if (leftClause.getProcessColumnMetadata() == null)
      return false;
    ColumnExpression rightClause = cond.getRightColumnClause();
    fixColumnClauseValue(rightClause, -1);
    if (rightClause.getProcessColumnMetadata() == null)
      return false;
    // A side with no table binding, such as a literal, gets table index -1.
    int leftTableIndex = CommonUtils.toIntOr(leftClause.getProcessTableIndex(), -1);
    int rightTableIndex = CommonUtils.toIntOr(rightClause.getProcessTableIndex(), -1);
    if (tableIndex != leftTableIndex && tableIndex != rightTableIndex)
      return false;
    // When the left side's table is not earlier than the right side's, the index is usable only if
    // the left side belongs to this table and is not negated. Otherwise the sides are swapped once
    // and checked again. Example with tables a (0) and b (1) and a.x = b.y: for table 0 the
    // condition becomes b.y = a.x and is rejected. For table 1 it then qualifies, so the inner
    // table is the one indexed.
    if (leftTableIndex >= rightTableIndex)
      return leftTableIndex == tableIndex && leftClause.getSignArithmetic() == 43;
    if (swapCondition(cond))
      return isIndexableCondition(cond, tableIndex);
    return false;
  }

  /**
   * Evaluates every column, extra trailing ones included, against the given table index;
   * processSelect passes the innermost one, so all tables count as bound.
   */
  private Object[] buildResultRow(int tableIndex) throws Exception {
    short size = (short) columns.size();
    Object[] resultRow = new Object[size];
    for (int i = 0; i < size; i++) {
      ColumnExpression columnClause = (ColumnExpression) columns.get(i);
      fixColumnClauseValue(columnClause, tableIndex);
      resultRow[i] = columnClause.getProcessValue();
    }
    return resultRow;
  }

  /**
   * Builds index entries by scanning every row of the index's owning table and returns how many
   * were inserted; the table list is replaced by that single table.
   */
  public int populateIndex(IndexRowMetadata idx) throws Exception {
    if (session == null || idx == null)
      return 0;

    int modifiedRowCount = 0;
    TableRowMetadata table = idx.getOwner();
    TableFile tf = new TableFile(table, (byte) 3, false);
    tf.setSelectedIndexDef(idx);
    DbMetadata connInfo = table.getDataFile();
    tables = new ArrayList();
    tables.add(tf);
    try {
      IndexFile userIndexMemory = tf.getIndexCursor();
      // For a fixed-type data file, the file named by getFieldList is written with empty content
      // first; otherwise the index cursor is marked not open.
      boolean isFixedFileModel = connInfo.isFixedType();
      if (isFixedFileModel)
        FileUtils.writeFile(idx.getFieldList(), "");
      else
      userIndexMemory.setOpen(false);
      TableRow2 processRow = null;
      while (true) {
        // findNextRow takes the previous row and returns the next one, or null at the end. At the
        // end the count is returned and the finally block closes the table and its index.
        processRow = tf.findNextRow(processRow);
        if (processRow == null)
          return modifiedRowCount;
        // The row is made current before idx.getValues() is read.
        tf.bindParameters(processRow.getValues());
        Object[] columnValues = idx.getValues();
        userIndexMemory.insertRow(processRow.getRowDataPos(), columnValues);
        modifiedRowCount += 1;
      }
    }
    catch (Exception x) {
      // On any failure the file named by getFieldList is removed through deleteFileVariant before
      // the exception is rethrown.
      FileUtils.deleteFileVariant(idx.getFieldList());
      throw x;
    }
    finally {
      tf.close();
      tf.closeSelectedIndex();
    }
  }

  /**
   * Deletes the rows of one table that match the session's where clause and returns the count. It
   * returns 0 when commitTableBatch returns anything but 0 or 1, or when finishCommit returns
   * false.
   */
  public int deleteRows(TableRowMetadata table,HashMap keyValues,int totalMaxRow) throws Exception {
    if (session == null)
      return 0;

    TableFile userFileWhere = new TableFile(table, keyValues, (byte) 3, false);
    tables = new ArrayList();
    tables.add(userFileWhere);
    DbMetadata connInfo = table.getDataFile();
    boolean isFixedFileModel = connInfo.isFixedType();
    // For a fixed-type file the connection's index map is cleared before scanning.
    if (isFixedFileModel) {
      connInfo.clearIndexMap();
    }
    boolean isTrace = CommonUtils.isDetailLevel();
    boolean isCommitBack = false;
    try {
      Object whereClauseList = session.getCondition();
      // Index selection runs on the one-table list, then a temp area is created for the changes.
      selectIndexes(tables, whereClauseList);
      userFileWhere.createTableTemp((byte) 100);
      long processValue1 = 0;
      int scannedRow = 0;
      byte existsLDFColumn = -1;
      LongDataFile memoryLDF = null;
      while (true) {
        int modifiedRowCount = 0;
        TableRow2 processRow;
        // findFirstRow is called repeatedly and yields the table's rows one at a time until null;
        // each row is bound and tested at table index 0.
        while ((processRow = userFileWhere.findFirstRow()) != null) {
          userFileWhere.bindParameters(processRow.getValues());
          byte result = this.checkRowData(whereClauseList,(short) 0);
          if (isTrace) {
            scannedRow +=1;
            CommonUtils.printLine(".row:"+processRow.getRowDataPos()+", checkRowDataForObtain:"+result+", scannedRow:"+scannedRow);
          }
          if (result != 1)
            continue;
          // rewindToData runs once, before the first deletion of the first pass; processValue1 is
          // nonzero after any flush.
          if (modifiedRowCount == 0 && processValue1 == 0)
            userFileWhere.rewindToData();
          table.commitValues();
          userFileWhere.deleteRow(processRow);
          // existsLDFColumn starts at -1, meaning not yet checked, and is fixed to 1 or 0 on the
          // first matching row. When it is 1, hasFlaggedColumn(true) decides per row whether the
          // row's long data rows are deleted too.
          if (existsLDFColumn < 0)
            existsLDFColumn = (byte) (table.hasFlaggedColumn(false) ? 1 : 0);
          if (existsLDFColumn == 1 && table.hasFlaggedColumn(true)) {
            memoryLDF = userFileWhere.getOrCreateTempWriter();
            memoryLDF.deleteLongDataRows(table);
          }
          userFileWhere.deleteIndexRows(processRow.getRowDataPos());
          modifiedRowCount += 1;
          // totalMaxRow above 0 caps the rows deleted in this pass; the count restarts at 0 on
          // each pass of the outer loop.
          if (totalMaxRow > 0 && modifiedRowCount >= totalMaxRow)
            break;
        }
        if (isTrace)
          CommonUtils.printLine("Total ScannedRowForDelete:"+scannedRow);
        // Fixed-type files commit the indexes and temp rows in this order and return directly,
        // without the engine.
        if (isFixedFileModel) {
          userFileWhere.commitIndexesNoTemp();
          userFileWhere.commitTempRows();
          userFileWhere.commitIndexesWithTemp();
          return modifiedRowCount;
        }
        DbOldEngine engine = DbOldEngine.getInstance();
        // A result of 1 ends the statement, running finishCommit when auto-commit is on. A result
        // of 0 flushes the batch, creates fresh temp areas, restarts the scan and repeats the
        // loop. Any other value returns 0.
        byte commitDataReady = engine.commitTableBatch(userFileWhere);
        if (commitDataReady == 1) {
          isCommitBack = true;
          return (isAutoCommit() ? engine.finishCommit(connInfo, userFileWhere, null) : true) ? modifiedRowCount : 0;
        }
        if (commitDataReady != 0)
          return 0;
        // flushTableBatch's return is added to processValue1, which is passed back on the next
        // flush.
        processValue1 += engine.flushTableBatch(userFileWhere, false, processValue1);
        userFileWhere.createTableTemp((byte) 100);
        if (memoryLDF != null)
          memoryLDF.createLongDataTemp((byte) 100);
        userFileWhere.resetScan();
      }
    }
    catch (Exception x) {
      if (isTrace) CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + "!!! Error/rollbackAllBlockedDataFromTemp(commitDataReady:" + isCommitBack + "):" + CommonUtils.describeException(x)+CommonUtils.LINE_SEPARATOR+CommonUtils.repeatChar(30,'-'));
      // rollbackPendingChanges runs only when the failure came before commitTableBatch reported 1.
      if (!isCommitBack) userFileWhere.rollbackPendingChanges();
      throw x;
    } finally {
      // The table, its selected index and all indexes are closed whether the method returns or
      // throws.
      userFileWhere.close();
      userFileWhere.closeSelectedIndex();
      userFileWhere.closeIndexes();
    }
  }

  /**
   * Updates matching rows with the SET list and returns the count; the pass, commit and rollback
   * structure is the same as in deleteRows.
   */
  public int updateRows(TableRowMetadata table,HashMap keyValues, ArrayList updClauseList, int totalMaxRow) throws Exception {
    if (session == null || updClauseList == null)
      return 0;

    TableFile userFileWhere = new TableFile(table, keyValues, (byte) 3, false);
    tables = new ArrayList();
    tables.add(userFileWhere);
    DbMetadata connInfo = table.getDataFile();
    boolean isFixedFileModel = connInfo.isFixedType();
    if (isFixedFileModel) {
      connInfo.clearIndexMap();
    }
    boolean isTrace = CommonUtils.isDetailLevel();
    boolean isCommitBack = false;
    try {
      Object whereClauseList = session.getCondition();
      selectIndexes(tables, whereClauseList);
      userFileWhere.createTableTemp((byte) 117);
      long processValue1 = 0;
      byte existsLDFColumn = -1;
      int scannedRow = 0;
      LongDataFile memoryLDF = null;
      while (true) {
        int modifiedRowCount = 0;
        TableRow2 processRow;
        while ((processRow = userFileWhere.findFirstRow()) != null) {
          userFileWhere.bindParameters(processRow.getValues());
          byte result = this.checkRowData(whereClauseList,(short) 0);
          Long processIndexPos = processRow.getRowDataPos();
          if (isTrace) {
            scannedRow +=1;
            CommonUtils.printLine(".row:"+processIndexPos+", checkRowDataForObtain:"+result+", scannedRow:"+scannedRow);
          }
          if (result != 1)
            continue;
          // commitValues runs before checkColumnClauseList stores the SET values through
          // setValueKeepingOriginal. A row whose SET evaluation does not return 1 is skipped and
          // not counted.
          table.commitValues();
          if (this.checkColumnClauseList(updClauseList, (short) 0) != 1)
            continue;
          // Before the first update of the first pass, the index entries for the SET columns are
          // removed through removeIndexesFor.
          if (modifiedRowCount == 0 && processValue1 == 0)
            userFileWhere.removeIndexesFor(updClauseList);
          if (existsLDFColumn < 0)
            existsLDFColumn = (byte) (table.hasFlaggedColumn(false) ? 1 : 0);
          // Long data is rewritten only when getChangedColumnIndexes reports changed columns for
          // this row.
          if (existsLDFColumn == 1) {
            String ldfColumnList = table.getChangedColumnIndexes();
            if (ldfColumnList != null) {
              memoryLDF = userFileWhere.getOrCreateTempWriter();
              memoryLDF.updateLongDataColumns(table, ldfColumnList);
            }
          }
          // The row takes the table's current values, which now hold the SET results, before the
          // row and its index entries are written; index tracing covers only the first 10 rows.
          processRow.setValues(table.getValues());
          userFileWhere.updateRow(processRow);
          userFileWhere.updateIndexRows(processIndexPos, isTrace && modifiedRowCount < 10);
          modifiedRowCount += 1;
          if (totalMaxRow > 0 && modifiedRowCount >= totalMaxRow)
            break;
        }
        if (isTrace)
          CommonUtils.printLine("Total ScannedRowForUpdate:"+scannedRow);
        if (isFixedFileModel) {
          userFileWhere.commitIndexesNoTemp();
          userFileWhere.commitTempRows();
          userFileWhere.commitIndexesWithTemp();
          return modifiedRowCount;
        }
        DbOldEngine engine = DbOldEngine.getInstance();
        byte commitDataReady = engine.commitTableBatch(userFileWhere);
        if (commitDataReady == 1) {
          isCommitBack = true;
          return (isAutoCommit() ? engine.finishCommit(connInfo, userFileWhere, null) : true) ? modifiedRowCount : 0;
        }
        if (commitDataReady != 0)
          return 0;
        processValue1 += engine.flushTableBatch(userFileWhere, false, processValue1);
        userFileWhere.createTableTemp((byte) 117);
        if (memoryLDF != null)
          memoryLDF.createLongDataTemp((byte) 117);
        userFileWhere.resetScan();
      }
    }
    catch (Exception x) {
      if (isTrace) CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + "!!! Error/rollbackAllBlockedDataFromTemp(commitDataReady:" + isCommitBack + "):" + CommonUtils.describeException(x)+CommonUtils.LINE_SEPARATOR+CommonUtils.repeatChar(30,'-'));
      if (!isCommitBack) userFileWhere.rollbackPendingChanges();
      throw x;
    } finally {
      userFileWhere.close();
      userFileWhere.closeSelectedIndex();
      userFileWhere.closeIndexes();
    }
  }

  /**
   * Inserts every row held in rows, each an Object array, and returns how many. With no rows it
   * returns 0 without opening the table.
   */
  public int insertRows(TableRowMetadata table,HashMap keyValues,String []insClauseList) throws Exception {
    if (session == null)
      return 0;
    ArrayList statementValues = getRows();
    int rowCount = statementValues == null ? 0 : statementValues.size();
    if (rowCount <= 0)
      return 0;

    DbMetadata connInfo = table.getDataFile();
    boolean isFixedFileModel = connInfo.isFixedType();
    if (isFixedFileModel) {
      connInfo.clearIndexMap();
    }
    int i;
    int columnCount = table.getColumnCount();
    // With a column list, dataPosition maps each table column position to its position in
    // insClauseList. Example: table (id, name, age) and list {name, id} give 0 to 1 and 1 to 0,
    // and age has no entry. Without a list the map is null.
    HashMap dataPosition = insClauseList!=null ? (new HashMap()):null;
    if (insClauseList!=null) {
      for (i = 0; i < columnCount;i++) {
        short indexInsClause = (short) CommonUtils.indexOfString(insClauseList,table.getColumn(i).getName(),true);
        if (indexInsClause>=0) {
          dataPosition.put(Short.valueOf((short)i),Short.valueOf(indexInsClause));
        }
      }
    }
    TableFile userFileWhere =new TableFile(table, keyValues, (byte) 3, false);
    userFileWhere.createTableTemp((byte) 105);

    boolean isTrace = CommonUtils.isFullLevel();
    boolean setDefaultValue = table.hasFlaggedColumn(false);
    boolean isCommitBack = false;
    try {
    userFileWhere.rewindToData();
    Object[] rowValues;
    TableRow2 userRow;
    ArrayList recPointers=new ArrayList();
    long processValue1 =0;
    while (true) {
      // On the first pass (processValue1 still 0), each row is written and, for non-fixed files,
      // its TableRow2 is kept. Later passes reuse the kept row by position and only repeat index
      // insertion. setValues and commitValues run again each time, so the index sees that row's
      // values.
      for (i = 0; i < rowCount;i++) {
        table.setValues((Object[])statementValues.get(i), dataPosition);
        rowValues = table.commitValues();
        if (processValue1==0) {
          // When hasFlaggedColumn(false) holds, long data is written first and the row values are
          // read again from the table after insertLongData.
          if (setDefaultValue) {
            userFileWhere.getOrCreateTempWriter().insertLongData(table);
            rowValues = table.getValues();
          }
          userRow = userFileWhere.insertRow(rowValues);
          if (!isFixedFileModel)
            recPointers.add(userRow);
        }
        else {
          userRow = (TableRow2)recPointers.get(i);
        }
        // Index tracing is limited to the first 10 rows; a null row gives a null position.
        userFileWhere.insertIntoIndexes(userRow==null?null:userRow.getRowDataPos(), isTrace&&i<10);
      }
      if (isFixedFileModel) {
        userFileWhere.commitIndexesNoTemp();
        userFileWhere.commitTempRows();
        userFileWhere.commitIndexesWithTemp();
        return rowCount;
      }

      DbOldEngine engine = DbOldEngine.getInstance();
      byte commitDataReady = engine.commitTableBatch(userFileWhere);
      if (commitDataReady == 1) {
        isCommitBack = true;
        return (isAutoCommit() ? engine.finishCommit(connInfo, userFileWhere,null) : true) ? rowCount : 0;
      }
      if (commitDataReady!=0)
        return 0;
      // No rescan happens here: the next pass repeats the loop over the same source rows.
      processValue1 += engine.flushTableBatch(userFileWhere,true, processValue1);
    }
    }
    catch (Exception x) {
      if (CommonUtils.isDetailLevel()) CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + "!!! Error/rollbackAllBlockedDataFromTemp(commitDataReady:" + isCommitBack + "):" + CommonUtils.describeException(x)+CommonUtils.LINE_SEPARATOR+CommonUtils.repeatChar(30,'-'));
      if (!isCommitBack) userFileWhere.rollbackPendingChanges();
      throw x;
    } finally {
      userFileWhere.close();
      userFileWhere.closeIndexes();
  }
  }

  /**
   * Inserts one row from a VALUES list. It returns 1, or 0 when the batch result is neither 0 nor
   * 1 or finishCommit fails.
   */
  public int insertValues(TableRowMetadata table,HashMap keyValues,String []insClauseList, ArrayList insValueList) throws
      Exception {
    if (session == null)
      return 0;
    boolean isCommitBack = false;
    int columnCount = table.getColumnCount();
    int i,j;
    for (i = 0; i < columnCount; i++) {
      Object processValue = null;
      ColumnMeta columnColumnMetadata = table.getColumn(i);
      // Without a column list, VALUES entries map to table columns by position; with one, a table
      // column missing from the list gets null.
      j = insClauseList != null ?
          CommonUtils.indexOfString(insClauseList, columnColumnMetadata.getName(), true) : i;
      if (j >= 0) {
        ColumnExpression insValueColumnClause = (ColumnExpression)insValueList.get(j);
        // Values are evaluated with -1, so only expressions that return 1 at that level are
        // accepted, such as literals and functions, including sequence functions in an INSERT. A
        // column reference returns 0 and is rejected.
        if (fixColumnClauseValue(insValueColumnClause,-1) != 1)
          throw new SQLException("Insert data value("+insValueColumnClause.getContent()+") invalid!");
        processValue = insValueColumnClause.getProcessValue();
      }
      columnColumnMetadata.setValue(processValue);
    }

    DbMetadata connInfo = table.getDataFile();
    boolean isFixedFileModel = connInfo.isFixedType();
    if (isFixedFileModel) {
      connInfo.clearIndexMap();
    }
    TableFile userFileWhere = new TableFile(table, keyValues, (byte) 3, false);
    try {
    userFileWhere.createTableTemp((byte) 105);
    userFileWhere.rewindToData();
    Object[] rowValues = table.commitValues();
    // Long data is written first when hasFlaggedColumn(true) holds, and the row values are read
    // again afterwards.
    if (table.hasFlaggedColumn(true)) {
      userFileWhere.getOrCreateTempWriter().insertLongData(table);
      rowValues = table.getValues();
    }
    TableRow2 userRow = userFileWhere.insertRow(rowValues);
    Long rowPos = userRow==null?null:userRow.getRowDataPos();
    long processValue1 =0;
    int insertedCount = 1;
    // Each pass repeats only index insertion for the single row; the row itself is written once.
    while (true) {
      userFileWhere.insertIntoIndexes(rowPos, false);
      if (isFixedFileModel) {
        userFileWhere.commitIndexesNoTemp();
        userFileWhere.commitTempRows();
        userFileWhere.commitIndexesWithTemp();
        return insertedCount;
      }

      DbOldEngine engine = DbOldEngine.getInstance();
      byte commitDataReady = engine.commitTableBatch(userFileWhere);
      if (commitDataReady == 1) {
        isCommitBack = true;
        if (isAutoCommit())
          insertedCount = engine.finishCommit(connInfo, userFileWhere,null) ? 1 : 0;
        return insertedCount;
      }
      if (commitDataReady!=0)
        return 0;
      processValue1 += engine.flushTableBatch(userFileWhere,true, processValue1);
    }
    }
    catch (Exception x) {
      if (CommonUtils.isDetailLevel()) CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + "!!! Error/rollbackAllBlockedDataFromTemp(commitDataReady:" + isCommitBack + "):" + CommonUtils.describeException(x)+CommonUtils.LINE_SEPARATOR+CommonUtils.repeatChar(30,'-'));
      if (!isCommitBack) userFileWhere.rollbackPendingChanges();
      throw x;
    } finally {
      userFileWhere.close();
      userFileWhere.closeIndexes();
  }
  }

  /**
   * Runs a select: resolves columns, chooses indexes, scans the tables as nested loops, builds
   * rows and then resultSet. maxCount above 0 stops after that many rows reach buildResultRow,
   * counted before grouping. Returns false only without a session.
   */
  public boolean processSelect(int maxCount) throws Exception {

    if (session == null) return false;
    columns = expandSelectColumns();
    // columnCount is taken before resolveSelectColumns and resolveOrderColumns append extra
    // columns.
    columnCount = (short)(columns==null?0:columns.size());
    if (columnCount <= 0)
      throw new SQLException("Sql column expression missing!");
    resolveSelectColumns();
    resolveOrderColumns();
    if (CommonUtils.isBasicLevel())
    CommonUtils.printLine(CommonUtils.repeatNewline(2)+"*** processSelectSql ******************");

    boolean isTrace = CommonUtils.isFullLevel();
    short tableCount = getTableCount();
    short processTableIndexMax = (short) (tableCount - 1);
    rows = new ArrayList();
    Object whereClauseList = session.getCondition();
    selectIndexes(tables, whereClauseList);
    long scannedRow = 0;
    try {
      int table = 0;
      int totalRow = 0;
      // Nested-loop join, where table is the current depth. A row rejected with -1 is skipped; one
      // accepted with 1 or left undecided with 0 descends to the next table. An exhausted inner
      // table is reset and control returns to the outer table's next row, and exhaustion at depth
      // 0 ends the scan. Example with tables A and B: an A row whose condition needs B returns 0,
      // so B is scanned for it.
      while (table <= processTableIndexMax) {
        TableFile userFileWhere = ( (TableFile) tables.get(table));
        TableRow2 userRow = userFileWhere.findFirstRow();
        if (userRow == null) {
          if (table <= 0)
            break;
          // this table is exhausted: continue with the outer table
          userFileWhere.resetScan();
          table -= 1;
          continue;
        }
        userFileWhere.bindParameters(userRow.getValues());
        byte processValue=this.checkRowData(whereClauseList, (short) table);
        scannedRow +=1;
        if (isTrace)
          CommonUtils.printLine(CommonUtils.repeatChar(table+1, '-') + userFileWhere.getFileName()+".rowPos:"+userRow.getRowDataPos()+", obtainRow:"+processValue+", scannedRow:"+scannedRow+" "+CommonUtils.repeatChar(20-table*5,'*'));
        if (processValue == -1)
          continue;
        if (table < processTableIndexMax) {
          table += 1;
          continue;
        }

        Object[] resultLine = buildResultRow(table);
        // Without group by and aggregates, rows are inserted in order or appended; otherwise
        // addGroupedRow merges them into groups.
        if (this.groupByColumns == null && functionColumns == null) {
            if (orderByColumns != null) {
                rowAddingWithSorting(resultLine);
            }
            else
            rows.add(resultLine);
        }
        else
            addGroupedRow(resultLine);
        totalRow +=1;
        if (maxCount > 0 && totalRow>=maxCount)
          break;
      }
    }
    finally {
      // Every table and its selected index is closed even when the scan throws.
      for (int x = 0; x < tableCount; x++) {
        TableFile userFileWhere = (TableFile) tables.get(x);
        userFileWhere.close();
        userFileWhere.closeSelectedIndex();
      }
    }
    if (CommonUtils.isBasicLevel()) CommonUtils.printLine("Total ScannedRow:"+scannedRow);
    ColumnExpression columnClauseSelect1;
    resultSet = new RowMetadata();
    // Only the first columnCount columns become result metadata. A column still lacking metadata
    // gets a byte-array placeholder when it is a binary-from-file function. Otherwise it is
    // evaluated once more against the innermost table to build metadata.
    for (int i = 0; i < columnCount; i++) {
      columnClauseSelect1 = (ColumnExpression)columns.get(i);
      ColumnMeta obj = columnClauseSelect1.getProcessColumnMetadata();
      if (obj==null) {
        String userColumn = columnClauseSelect1.getFuncName();
        byte[] v = null;
        if (SqlFunctions.isBinaryFromFile(userColumn)) v = CommonUtils.SINGLE_BYTE_ARRAY;
        if (v != null) {
          String userColumn2 = CommonUtils.orDefault(columnClauseSelect1.getAlias(), columnClauseSelect1.getContent());
          columnClauseSelect1.setProcessColumnName(userColumn2);
          obj = new ColumnMeta(userColumn2,v);
        }
        else {
          fixColumnClauseValue(columnClauseSelect1, (int) processTableIndexMax);
          obj = columnClauseSelect1.getProcessColumnMetadata();
        }
      }
      String userColumn2 = columnClauseSelect1.getProcessColumnName();
      // When the display name differs, the name is set on the object returned by deepCopy,
      // not on the column's own metadata.
      if (CommonUtils.notEqualsNullSafe(userColumn2, obj.getName())) {
        obj = (ColumnMeta)CommonUtils.deepCopy(obj);
        obj.setName(userColumn2);
      }
      resultSet.addColumn(obj);
    }
    return true;
  }

  /**
   * Returns the first entry with the same arithmetic sign and case-insensitively equal content, or
   * null for a null column or list. Example: T.Id matches t.id, but the same text with sign 45
   * does not match one with sign 43.
   */
  private ColumnExpression findMatchingColumn(ColumnExpression column, ArrayList columnsMaster) {
    if (column==null) return null;
    ArrayList al = columnsMaster;
    if (al == null) return null;
    for (int k = 0; k < al.size(); k++) {
      ColumnExpression user2ColumnExpression = (ColumnExpression)al.get(k);
        if (column.getSignArithmetic() != user2ColumnExpression.getSignArithmetic() ||
            !CommonUtils.equalsIgnoreCaseNullSafe(column.getContent(), user2ColumnExpression.getContent()))
          continue;
        return user2ColumnExpression;
      }
    return null;
  }

  /**
   * Adds a row of a grouped select: a new group is inserted in order,
   * an existing group gets its COUNT/SUM/MIN/MAX columns updated.
   */
  private void addGroupedRow(Object[] row) throws SQLException {
    int rowsSize = rows.size();
    // The first row is stored as is and becomes the first group, its aggregate slots holding that
    // row's own values.
    if (rowsSize <= 0 ) {
      rows.add(row);
      return;
    }
    boolean isTrace = CommonUtils.isFullLevel();
    ColumnExpression columnClauseSelect1;
    Object rowPos2;
    Object rowPos1;
    short orderByColumnStat;
    Object[] row1;
    int indexOfInsertion;
    if (groupByColumns != null) {
      // With group by, a binary search over the order columns with isGroup finds the group. A
      // negative result means a new group, inserted at its decoded sorted position.
      int rowSort = findSortedRowIndex(row, 0, rowsSize - 1, true);
      if (rowSort < 0) {
        indexOfInsertion = -1 - rowSort;
        if (indexOfInsertion >= rowsSize) {
          rows.add(row);
        } else
          rows.add(indexOfInsertion, row);
        if (isTrace) {
          StringBuilder s = new StringBuilder();
          for (int i = 0; i < Math.min(row.length, 5);i++) {
            s.append(CommonUtils.toText(row[i]) + "/");
          }
          CommonUtils.printLine("addColumnsCaringOrder.insertRow:"+indexOfInsertion+", "+s);
        }
        return;
      }
      // Grouped rows without aggregates need no merge, because the group row already exists.
      if (functionColumns == null) return;
      row1 = (Object[]) rows.get(rowSort);
    }
    else {
      // Aggregates without group by fold every row into row 0.
      if (functionColumns == null) return;
      row1 = (Object[]) rows.get(0);
    }
    //daha onceki kayitla birlestir
    for (int lenFunctionMemory=0; lenFunctionMemory < functionColumns.size(); lenFunctionMemory++) {
      columnClauseSelect1 = (ColumnExpression)functionColumns.get(lenFunctionMemory);
      orderByColumnStat =
          CommonUtils.toShortOrZero(columnClauseSelect1.getProcessSortIndex());
      rowPos2 = row[orderByColumnStat];
      if (rowPos2 == null)
        continue;
      rowPos1 = row1[orderByColumnStat];
      if (columnClauseSelect1.isCountFunction()) {
        // COUNT adds 1 per merged row on top of the slot value converted by toIntOrZero, which
        // starts from the group's first row.
        row1[orderByColumnStat] = CommonUtils.toIntOrZero(rowPos1) + 1;
        if (isTrace)
          CommonUtils.printLine(
              "add_GroupAndFunctionColumnsCaringOrder.updateCOUNT:" + row1[orderByColumnStat]);
      }
      else if (columnClauseSelect1.isSumFunction()) {
        // SUM combines with sign 43, the same sign the arithmetic path uses to add an
        // already-signed operand.
        row1[orderByColumnStat] = SqlFunctions.
            applyArithmetic(rowPos1, rowPos2, (byte) 43);
        if (isTrace)
          CommonUtils.printLine(
              "add_GroupAndFunctionColumnsCaringOrder.updateSUM:" + row1[orderByColumnStat]);
      }
      else if (columnClauseSelect1.isMinFunction()) {
          // MIN takes the new value when the slot is null or greater; for example slot 7 and new 3
          // give 3. MAX below mirrors this with less.
          if (rowPos1 == null)
        row1[orderByColumnStat] = rowPos2;
          else if (SqlFunctions.isGreaterFlag(SqlFunctions.compareValues(rowPos1, rowPos2)))
        row1[orderByColumnStat] = rowPos2;
        if (isTrace)
          CommonUtils.printLine(
              "add_GroupAndFunctionColumnsCaringOrder.updateMIN:" + row1[orderByColumnStat]);
      }
      else if (columnClauseSelect1.isMaxFunction()) {
          if (rowPos1 == null)
        row1[orderByColumnStat] = rowPos2;
          else if (SqlFunctions.isLessFlag(SqlFunctions.compareValues(rowPos1, rowPos2)))
        row1[orderByColumnStat] = rowPos2;
        if (isTrace)
          CommonUtils.printLine(
              "add_GroupAndFunctionColumnsCaringOrder.updateMAX:" + row1[orderByColumnStat]);
      }
    }
  }

  /**
   * Inserts a row at its position according to the order by columns.
   */
  private void rowAddingWithSorting(Object[] row) {
    int rowsSize = rows.size();
    if (rowsSize <= 0 ) {
      rows.add(row);
    } else {
      int indexOfInsertion;
      // A non-negative result is used as the position itself; otherwise the insertion point is
      // decoded. A position at or past the end appends.
      int rowSort = findSortedRowIndex(row, 0, rowsSize - 1, false);
      indexOfInsertion = rowSort < 0 ? -1 - rowSort : rowSort;
      if (indexOfInsertion >= rowsSize) {
        rows.add(row);
      } else
        rows.add(indexOfInsertion, row);
    if (CommonUtils.isFullLevel()) {
      StringBuilder s = new StringBuilder();
      for (int i = 0; i < Math.min(row.length, 5);i++) {
        s.append(CommonUtils.toText(  row[i]) + "/");
      }
      CommonUtils.printLine("addColumnsCaringOrder.insertRow:"+indexOfInsertion+", "+s);
    }
  }
  }

  /**
   * Dumps the first table's index: one row per index position from startRow to endRow, plus a
   * summary row placed first. Returns true when no problem was found, and false when there is no
   * table or the index cursor is not open.
   */
  public boolean checkIndexIntegrity(int startRow, int endRow) throws Exception {
    if (getTableCount() <= 0) return false;
    rows = new ArrayList();
    TableFile userFileWhere = (TableFile) tables.get(0);
    try {
      IndexFile indexFile = userFileWhere.getIndexCursor();
      if (!indexFile.isOpen()) return false;
      resultSet = new RowMetadata();
      resultSet.addColumn(new ColumnMeta("RowOrder INTEGER"));
      resultSet.addColumn(new ColumnMeta("SignNano VARCHAR(28)"));
      resultSet.addColumn(new ColumnMeta("IConId SMALLINT"));
      resultSet.addColumn(new ColumnMeta("RecTempStat_TmpRef VARCHAR(18)"));
      resultSet.addColumn(new ColumnMeta("Valid VARCHAR(7)"));
      resultSet.addColumn(new ColumnMeta("IndexRefAndValue VARCHAR(20)"));
      resultSet.addColumn(new ColumnMeta("LeftChild_IndexRef VARCHAR(20)"));
      resultSet.addColumn(new ColumnMeta("RightChild_IndexRef VARCHAR(20)"));
      resultSet.addColumn(new ColumnMeta("ParentRef_IndexValue VARCHAR(20)"));
      resultSet.addColumn(new ColumnMeta("Data VARCHAR(4)"));
      resultSet.addColumn(new ColumnMeta("TableRef INTEGER"));
      resultSet.addColumn(new ColumnMeta("TableRowValues VARCHAR(40)"));
      resultSet.addColumn(new ColumnMeta("TableSignNano VARCHAR(28)"));
      resultSet.addColumn(new ColumnMeta("TConId SMALLINT"));
      resultSet.addColumn(new ColumnMeta("TRecTmpStat_TmpRef VARCHAR(18)"));
      resultSet.addColumn(new ColumnMeta("Index_ErrorMessage VARCHAR(25)"));
      int mCountColumn = resultSet.getColumnCount();
      int rowsWithData = 0;
      int indexConIdCount = 0;
      int indexRowsWithoutTempStatus = 0;
      int validRowCount = 0;
      int rootCount = 0;
      int tableConIdCount = 0;
      int tableRowsWithoutTempStatus = 0;
      int mCountWrongRefs = 0;
      // childParents and dataRefs are passed to inspectRowIndex at every position and collect
      // references across rows. dataRefs is later read as a map from data row position to
      // reference count.
      LinkedHashMap childParents = new LinkedHashMap();
      LinkedHashMap dataRefs = new LinkedHashMap();
      Object[] userRowTable;
      boolean isTrace = CommonUtils.isDetailLevel();
      for (int i = startRow; i <= endRow; i++) {
          Long rowPos = indexFile.toIndexPos(i);
          if (isTrace) CommonUtils.printLine(CommonUtils.repeatChar(20, '-') + CommonUtils.LINE_SEPARATOR + "Find.checkIndexRowReferences(Order:" + i + ", rowPos:" + rowPos + ")");
          HashMap values = indexFile.inspectRowIndex(
              childParents, dataRefs, rowPos, (short) 20);
          // A null result ends the scan; a result without an index row is skipped without a detail
          // row.
          if (values == null) {
            if (isTrace) CommonUtils.printLine("checkIndexRowReferences(--KAYIT BITTI--)");
            break;
          }
          IndexRow rowIndex = (IndexRow) values.get("indexRow");
          if (rowIndex == null) {
            continue;
          }
          if (isTrace) {
            CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + "checkIndexRowReferences.Result(Order:" + i + ", rowPos:" + rowPos + "):" + CommonUtils.LINE_SEPARATOR + CommonUtils.repeatChar(50, '-') + CommonUtils.LINE_SEPARATOR + rowIndex);
            // While tracing, the row referenced by the index entry is also fetched from the table
            // cursor; its result is not used here.
            indexFile.getTableCursor().fetchRow(rowIndex.getRowDataPos());
          }
          Object data = values.get("data");
          if (data != null) {
            rowsWithData++;
          }
          userRowTable = new Object[mCountColumn];
          userRowTable[0] = i;
          Long signNanoIndex = rowIndex.getSignNanoNew();
          String tableSignNano = "-";
          userRowTable[1] = signNanoIndex == null ? "-" : CommonUtils.formatNanos(signNanoIndex.longValue());
          Short conId = rowIndex.getConIdNew();
          if (conId!=null) indexConIdCount++;
          userRowTable[2] = conId;
          // Status text joins record status, temp status and temp position with '/', each part
          // present only when known; rows without temp status are counted as real.
          String userValue = rowIndex.recStatusName();
          String tempStatusName = rowIndex.tempStatusName();
          if (tempStatusName==null) {
            indexRowsWithoutTempStatus++;
          }
          else {
            userValue+="/"+tempStatusName;
          }
          Long tempRowPos = rowIndex.getRowTempPos();
          if (tempRowPos!=null) {
            userValue+="/"+tempRowPos;
          }
          userRowTable[3] = userValue;
          // A row counts as valid when inspectRowIndex reported no invalid entry.
          Object invalid = values.get("invalid");
          if (invalid==null) {
            validRowCount++;
          }
          userRowTable[4] = invalid;
          // Index position and values, cut to 20 characters for the column.
          userRowTable[5] = CommonUtils.truncateTo("("+rowIndex.getRowIndexPos()+")" + rowIndex.getValuesString(), 20);
          userRowTable[6] = values.get("leftChild");
          userRowTable[7] = values.get("rightChild");
          userRowTable[8] = values.get("parent");
          userRowTable[9] = data;
          userRowTable[10] = rowIndex.getRowDataPos();
          TableRow2 rowRef = (TableRow2) values.get("tableRow");
          // Table-side columns 11 to 14 are filled only when the referenced table row was
          // returned.
          if (rowRef!=null) {
            userRowTable[11] = CommonUtils.truncateTo(CommonUtils.joinComma(rowRef.getValues()), 40);
            Long signNano = rowRef.getSignNanoOrig();
            if (signNano != null)
              tableSignNano = CommonUtils.formatNanos(signNano.longValue());
            userRowTable[12] = tableSignNano;
            conId = rowRef.getConIdOrig();
            if (conId!=null) tableConIdCount++;
            userRowTable[13] = conId;
            userValue = rowRef.recStatusName();
            tempStatusName = rowRef.tempStatusName();
            if (tempStatusName==null) {
              tableRowsWithoutTempStatus++;
            }
            else {
              userValue+="/"+tempStatusName;
            }
            tempRowPos = rowRef.getRowTempPos();
            if (tempRowPos!=null) {
              userValue+="/"+tempRowPos;
            }
            userRowTable[14] = userValue;
          }
          // Rows with an error message are counted as wrong references, and rows flagged isRoot as
          // roots.
          String message2 = CommonUtils.toText(values.get("errorMessage"));
          userRowTable[15] = message2;
          Boolean isRoot = (Boolean) values.get("isRoot");
          if (isRoot != null && isRoot.booleanValue()) {
            rootCount++;
          }
          if (message2!=null) {
            mCountWrongRefs++;
          }
          rows.add(userRowTable);
    }
    String result = null;
    // Problems are reported in this order: a missing root, checked only for the exact range 0 to
    // 32767; more than one root; wrong references; then a data row referenced by more than one
    // index row, as counted in dataRefs.
    if (rootCount == 0 && startRow ==0 && endRow ==32767)
      result = "!INDEX ROOT ROW ABSENT!";
    else if (rootCount>1)
      result = "!INDEX HAS MANY(" + rootCount +") ROOT ROW!";
    else if (mCountWrongRefs > 0)
      result = "!INDEX HAS MANY("+mCountWrongRefs+") WRONG REFS!";
    else {
      // Only when no other problem was found, the first data row referenced by more than one index
      // row is reported.
      Iterator i2 = dataRefs.keySet().iterator();
      while (i2.hasNext()) {
        Long dataRowPos = (Long) i2.next();
        Integer refCount = (Integer) dataRefs.get(dataRowPos);
        if (CommonUtils.toIntOrZero(refCount) > 1) {
          result = "!DATA ROW:" + dataRowPos + " HAS MANY(" + refCount + ") REFS!";
          break;
        }
      }
    }
    // Summary row: counts go into the status columns. rows.size() is taken before the summary
    // itself is added at position 0, so it counts detail rows only.
    Object[] statusMessageRow = new Object[mCountColumn];
    statusMessageRow[0] = "=>[" + rows.size() + "]";
    statusMessageRow[1] = null;
    statusMessageRow[2] = "[" + indexConIdCount + "]";
    statusMessageRow[3] = "[Real:" + indexRowsWithoutTempStatus + "]";
    statusMessageRow[4] = "["+validRowCount+"]";
    statusMessageRow[8] = "==>RESULT==>";
    statusMessageRow[9] = "==>";
    statusMessageRow[10] = null;
    // Column 11 carries the problem text, or a no-error note with the count of rows that had data.
    statusMessageRow[11] = CommonUtils.firstNonNull(result, "+NO ERROR+" +" [TotalValidRow:" + rowsWithData+"]");
    statusMessageRow[12] = null;
    statusMessageRow[13] = "[" + tableConIdCount + "]";
    statusMessageRow[14] = "[Real:" + tableRowsWithoutTempStatus + "]";
    rows.add(0, statusMessageRow);
    return (result==null);
  }
  finally {
    userFileWhere.close();
    userFileWhere.closeSelectedIndex();
}
  }

  /**
   * Dumps the first table's rows from startRow to endRow with their status and up to two LOB
   * columns, plus a summary row placed first. Returns false when the table cannot be opened,
   * otherwise true.
   */
  public boolean checkTableIntegrity(int startRow, int endRow) throws Exception {
    if (getTableCount() <= 0) return false;
    rows = new ArrayList();
    TableFile userFileWhere = (TableFile) tables.get(0);
    try {
      if (!userFileWhere.ensureOpen()) return false;
      resultSet = new RowMetadata();
      ColumnMeta columnColumnMetadata = new ColumnMeta(
          "RowOrder INTEGER");
      resultSet.addColumn(columnColumnMetadata);
      ColumnMeta columnColumnMetadata2 = new ColumnMeta(
          "SignNano VARCHAR(28)");
      resultSet.addColumn(columnColumnMetadata2);
      ColumnMeta columnColumnMetadata2b = new ColumnMeta(
          "TConId SMALLINT");
      resultSet.addColumn(columnColumnMetadata2b);
      ColumnMeta columnColumnMetadata2c = new ColumnMeta("RecTempStat_TmpRef VARCHAR(18)");
      resultSet.addColumn(columnColumnMetadata2c);
      ColumnMeta columnColumnMetadata3 = new ColumnMeta("Valid VARCHAR(7)");
      resultSet.addColumn(columnColumnMetadata3);
      ColumnMeta columnColumnMetadata7 = new ColumnMeta("RowRef INTEGER");
      resultSet.addColumn(columnColumnMetadata7);
      boolean isTrace = CommonUtils.isDetailLevel();
      String columnNames = "TableRowValues";
      String columnIndexes = null;
      ColumnMeta columnColumnMetadata4;
      String userValue;
      TableRowMetadata tableRowMemory= userFileWhere.getConfig();
      int columnCount = tableRowMemory.getColumnCount();
      boolean subValue = true;
      // The values column is named after the table's columns while the name stays under 80
      // characters. Columns id and name give TableRowValues_id_name, and once a name would reach
      // 80 no further column is added. LOB column positions are collected as a comma list, such as
      // 2,5.
      for (int i = 0; i < columnCount; i++) {
        columnColumnMetadata4 = tableRowMemory.getColumn(i);
        if (subValue) {
          userValue = columnNames + "_" + columnColumnMetadata4.getName();
          if (CommonUtils.lengthOf(userValue) < 80)
            columnNames = userValue;
          else subValue = false;
        }
        if (columnColumnMetadata4.isLobType()) {
          columnIndexes = CommonUtils.concatComma(columnIndexes, Integer.toString(i));
        }
      }
      ColumnMeta columnColumnMetadata5 = new ColumnMeta(columnNames+" VARCHAR(80)");
      resultSet.addColumn(columnColumnMetadata5);

      LongDataFile memoryLDF;
      String [] lenLDFColumnsArr;
      short lenFunctionMemory;
      short lenLDFColumns;
      if (columnIndexes != null) {
        lenLDFColumnsArr = CommonUtils.splitTrimmed(columnIndexes, ",");
        lenFunctionMemory = (short) (lenLDFColumnsArr == null ?
                                   0 : lenLDFColumnsArr.length);
        if (isTrace)
          CommonUtils.printLine("processCheckTable.lenLDFColumns:" + lenFunctionMemory);
        // At most two LOB columns get detail slots; lenFunctionMemory keeps the total for the
        // summary text.
        lenLDFColumns = (short) Math.min(lenFunctionMemory, 2);
        memoryLDF = lenLDFColumns > 0 ? userFileWhere.getOrCreateTempWriter() : null;
      }
      else {
        lenLDFColumnsArr = null;
        lenFunctionMemory = 0;
        lenLDFColumns = 0;
        memoryLDF = null;
      }
      // Per slot, moved counts LOB rows with a conId and failed counts LOB rows without temp
      // status.
      int[] moved = (lenLDFColumns == 0) ? null : new int[lenLDFColumns];
      int [] failed = (lenLDFColumns == 0) ? null : new int[lenLDFColumns];
      for (int i=0;i<lenLDFColumns ;i++) {
        moved[i] = 0;
        failed[i] = 0;
        String suffix = Integer.toString(i+1);
        ColumnMeta columnColumnMetadata6 = new ColumnMeta("LDFRowRef"+suffix +" INTEGER");
        resultSet.addColumn(columnColumnMetadata6);
        ColumnMeta columnColumnMetadata7b = new ColumnMeta("LDFRowValues"+suffix +" VARCHAR(30)");
        resultSet.addColumn(columnColumnMetadata7b);
        ColumnMeta columnColumnMetadata10 = new ColumnMeta("LDataSignNano"+suffix +" VARCHAR(28)");
      resultSet.addColumn(columnColumnMetadata10);
        ColumnMeta columnColumnMetadata10b = new ColumnMeta("LConId"+suffix +" SMALLINT");
      resultSet.addColumn(columnColumnMetadata10b);
        ColumnMeta columnColumnMetadata10c = new ColumnMeta("LRecTmpStat_TmpRef VARCHAR(18)");
      resultSet.addColumn(columnColumnMetadata10c);
      }

      int mCountColumn2 = resultSet.getColumnCount();
      int mCountStatus2 = 0;
      int mCountStatus2x = 0;
      int mCountStatus2y = 0;
      Object[] userRowTable;
      Object[] userRowTable1;
      Object[] statusMessageRow;
      TableRow2 userRow;
      // toFilePosition turns the order number into a file position; a null row from readRow ends
      // the scan.
      for (int i = startRow; i <= endRow ; i++) {
          Long rowPos = userFileWhere.toFilePosition(i);
          if (isTrace) CommonUtils.printLine(CommonUtils.repeatChar(20, '-') + CommonUtils.LINE_SEPARATOR + "Find.checkTableRowReferences(Order:" + i + ", rowPos:" + rowPos + ")");
          userRow = userFileWhere.readRow(rowPos, false);
          if (userRow==null) {
            if (isTrace) CommonUtils.printLine("checkTableRowReferences(--KAYIT BITTI--)");
            break;
          }
          userRowTable = new Object[mCountColumn2];
          userRowTable[0] = i;
          Long sonTag = userRow.getSignNanoOrig();
          userRowTable[1] = sonTag == null ? "-" : CommonUtils.formatNanos(sonTag.longValue());
          Short conId = userRow.getConIdOrig();
          if (conId!=null) mCountStatus2++;
          userRowTable[2] = conId;
          userValue = userRow.recStatusName();
          String tempStatusName = userRow.tempStatusName();
          if (tempStatusName==null) {
            mCountStatus2x++;
          }
          else {
            userValue+="/"+tempStatusName;
          }
          Long tempRowPos = userRow.getRowTempPos();
          if (tempRowPos!=null) {
            userValue+="/"+tempRowPos;
          }
          userRowTable[3] = userValue;
          String message2;
          // Status checks run in order. TIMEOUT applies when a conId is set and isRowBeyondEnd is
          // false for the row's sign nano, then DELETED, then BLOCKED. Only a row passing all
          // three counts as valid.
          if (conId != null && !userFileWhere.isRowBeyondEnd(sonTag))
            message2 = "TIMEOUT";
          else if (userFileWhere.isDeleteCaring(userRow))
            message2 = "DELETED";
          else if (userFileWhere.isRecordStatusBlockCaringConIdTemp(userRow))
            message2 = "BLOCKED";
          else {
            mCountStatus2y++;
            message2 = null;
          }
          userRowTable[4]=message2;
          userRowTable[5] = userRow.getRowDataPos();
          userRowTable1 = userRow.getValues();
          userRowTable[6] = CommonUtils.truncateTo(CommonUtils.joinComma(userRowTable1
              ), 80);
          rows.add(userRowTable);
          // LOB columns are visited in order and fill slots up to lenLDFColumns. A null pointer or
          // missing long data row skips the column, so the next LOB column takes that slot. Slot k
          // fills columns 7+5k to 11+5k, so slot 1 uses 12 to 16.
          if (memoryLDF != null) {
          int mCountStatus1x = 0;
          for (int rc = 0; rc < lenFunctionMemory; rc++) {
            if (mCountStatus1x >= lenLDFColumns) break;
            Long refIndexValue = (Long) userRowTable1[CommonUtils.toIntOrZero(lenLDFColumnsArr[rc])];
            LongDataRow lobRow = refIndexValue == null ? null : memoryLDF.
                readLongDataRowAt(refIndexValue);
            if (lobRow == null) {continue;}
            int ix = mCountStatus1x*5;
            userRowTable[ix + 7] = refIndexValue;
            Object value = lobRow.getData();
            String lobText;
            // Stream data shows its length, plus a byte preview when more than 10 of the 30
            // characters remain. Example: length 1234 gives [InStrm]Len:1234, 16 characters,
            // leaving 14; one is kept for '/', so the preview gets 13.
            if (value instanceof DbfInStrmDTO) {
              DbfInStrmDTO process = ( (DbfInStrmDTO) value);
              lobText = "[InStrm]Len:" + process.getDataLength();
              int zeroPos = 30 - CommonUtils.lengthOf(lobText);
              if (zeroPos > 10 && process.getTempBytesLength()>0) {
                byte[] tempBytes = process.getTempBytes();
                zeroPos--;
                lobText = lobText + "/" + CommonUtils.blobPreview(null, tempBytes, zeroPos);
              }
            }
            else {
                lobText = CommonUtils.toTextLimited(lobRow.getData(), 30);
            }
            userRowTable[ix + 8] = lobText;
            Long lobSignNano = lobRow.getSignNanoOrig();
              userRowTable[ix + 9] = lobSignNano == null ? "-" :
                  CommonUtils.formatNanos(lobSignNano.longValue());
            Short lobConId = lobRow.getConIdOrig();
            if (lobConId!=null) moved[mCountStatus1x]++;
              userRowTable[ix + 10] = lobConId;
            String lobValue = lobRow.recStatusName();
            String lobTempStatusName = lobRow.tempStatusName();
            if (lobTempStatusName == null) {
            failed[mCountStatus1x]++;
            }
            else {
              lobValue += "/" + lobTempStatusName;
            }
            Long lobTempRowPos = lobRow.getRowTempPos();
            if (lobTempRowPos != null) {
              lobValue += "/" + lobTempRowPos;
            }
            userRowTable[ix + 11] = lobValue;
            mCountStatus1x +=1;
          }
          }
      }
      statusMessageRow= new Object[mCountColumn2];
      statusMessageRow[0] = "=>[" + rows.size() + "]";
      statusMessageRow[1] = null;
      statusMessageRow[2] = "[" + mCountStatus2 + "]";
      statusMessageRow[3] = "[Real:" + mCountStatus2x + "]";
      statusMessageRow[4] = "["+mCountStatus2y+"]";
      statusMessageRow[5] = null;
      // Table summary: name, column count and, when any LOB columns exist, their total count.
      statusMessageRow[6] = "[Table:"+tableRowMemory.getTableName()+", ColNumber:"+columnCount+(lenFunctionMemory==0?"":", LDFCol:" +lenFunctionMemory)+"]";
      // Per LOB slot, the summary marks the slot and shows its moved and failed counts under the
      // slot's conId and status columns.
      for (int rc = 0;rc<lenLDFColumns ;rc++ ) {
        int mCountStatus1x = rc*5;
        int x = failed[rc];
        statusMessageRow[mCountStatus1x+7] = "==>[LDF"+Integer.toString(rc+1)+"]";
        statusMessageRow[mCountStatus1x+10] = "[" + moved[rc] + "]";
        statusMessageRow[mCountStatus1x+11] = "[Real:" + x + "]";
      }
      rows.add(0, statusMessageRow);
    }
    finally {
      userFileWhere.close();
    }
    return true;
  }
}
