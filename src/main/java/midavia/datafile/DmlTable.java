/*
 * Keeps a table of DML records, each pointing at a row in a table, index or long-data file by file
 * name extension and start position. Each record carries a status text that moves between StartOp,
 * CommitOk and RollbackOk. createDmlTable defines 13 columns, buildRow makes arrays in the same
 * layout, and the getters read values back by the same column positions. insertAndDeleteRows swaps
 * conflicting rows for new ones under a per-table insert lock. processBlockedRows applies each
 * record to its file's temporary rows and drops records whose rows are already registered and not
 * blocking.
 */
package midavia.datafile;

import java.util.ArrayList;
import java.util.HashMap;

import midavia.column.IndexRow;
import midavia.column.LongDataRow;
import midavia.column.TableRowMetadata;
import midavia.column.TableRow2;
import midavia.common.CommonConstants;
import midavia.common.CommonUtils;

public class DmlTable extends TableRandom {
	public static final String LONG_CHAR_TYPE = "LONGCHAR";
	public static final String LONG_TEXT_TYPE = "LONGTEXT";

	public static final String BIG_INT_TYPE = "BIGINT";
	public static final String INTEGER_TYPE = "INTEGER";
	public static final String SMALL_INT_TYPE = "SMALLINT";
	public static final String BYTE_TYPE = "BYTE";

	/**
	 * Status texts stored in column 0. buildRow and processBlockedRows write START_OP,
	 * markCommitOk and markRollbackOk overwrite it, and the is* checks compare against these exact
	 * strings.
	 */
	private static final String START_OP = "StartOp";
	private static final String COMMIT_OK = "CommitOk";
	private static final String ROLLBACK_OK = "RollbackOk";

	protected DmlTable(TableRowMetadata digest) {
		super(digest);
	}

	protected DmlTable(TableRowMetadata digest, byte conId, boolean lock) {
		super(digest, conId, lock);
	}

	/**
	 * The column positions below must match the order used in createDmlTable and in the 13-element
	 * array that buildRow returns.
	 */
	private final byte columnCount = 13;

	private final byte statusColumn = 0;

	private final byte conIdColumn = 1;

	private final byte reqTimeColumn = 2;

	private final byte recStatusColumn = 3;

	private final byte tableNameColumn = 4;

	private final byte tableLdNameColumn = 5;

	private final byte indexNameColumn = 6;

	private final byte fileNameExtColumn = 7;

	private final byte fileRowStartColumn = 8;

	private final byte fileTempRowStartColumn = 9;

	/**
	 * These column names are used both in createDmlTable and in the delete and select conditions,
	 * so a rename changes both sides together.
	 */
	private final String statusColumnName = "Status";

	private final String conIdColumnName = "ConId";

	private final String reqTimeColumnName = "ReqTimeMsnId";

	private final String recStatusColumnName = "RecStatus";

	private final String tableNameColumnName = "TableName";

	private final String tableLdNameColumnName = "TableLDName";

	private final String indexNameColumnName = "IndexName";

	private final String fileNameExtColumnName = "FileNameExt";

	private final String fileRowStartColumnName = "FileRowStartPos";

	private final String fileTempRowStartColumnName = "FileTempRowStartPos";

	/**
	 * Returns -1 without changing anything if any conflicting row no longer carries its original
	 * signature. Otherwise it deletes all those rows, inserts listUpdate and returns the insert
	 * count. A null listData goes straight to inserting.
	 */
	protected int insertAndDeleteRows(ArrayList listData,
			ArrayList listUpdate) throws Exception {
		DbOldEngine oldEngine = DbOldEngine.getInstance();
		String tableName = config.getTableName();
		boolean showFlag;
		TableRow2 tableRow;
		int insertRowCount;
		int loopPos;
		int listLength;
		Long rowPos;
		Long rowSignNanoTime;

		// Taken before the try, so the finally block releases only a lock that was actually
		// acquired, including on the early return of -1.
		oldEngine.acquireInsertLock(tableName);

		try {
			showFlag = CommonUtils.isDetailLevel();

			if (listData != null) {
				listLength = CommonUtils.sizeOf(listData);

				if (showFlag) {
					CommonUtils.printLine(CommonUtils.LINE_SEPARATOR
							+ "->insertDeleteRowsByLock.numberConflict:"
							+ listLength);
				}

				// every conflicting row must still carry its original signature
				for (loopPos = 0; loopPos < listLength; loopPos++) {
					tableRow = (TableRow2) listData.get(loopPos);

					rowPos = tableRow.getRowDataPos();

					rowSignNanoTime = readPositionAt(rowPos);

					if (CommonUtils.notEqualsNullSafe(tableRow.getSignNanoOrig(),
							rowSignNanoTime)) {
						return -1;
					}
				}

				// Deletion starts only after every signature has been checked, so a mismatch on
				// the last row still leaves the earlier rows in place.
				for (loopPos = 0; loopPos < listLength; loopPos++) {
					tableRow = (TableRow2) listData.get(loopPos);

					if (showFlag) {
						CommonUtils.printLine(CommonUtils.LINE_SEPARATOR
								+ "->insertDeleteRowsByLock.deleteTableRow(Conflict"
								+ Integer.toString(loopPos + 1) + ").rowPos:"
								+ tableRow.getRowDataPos());
					}

					deleteRow2(tableRow);
				}
			}

			insertRowCount = insertRows2(listUpdate);

			if (showFlag) {
				CommonUtils.printLine(CommonUtils.LINE_SEPARATOR
						+ "->insertDeleteRowsByLock.insertedRowCount:"
						+ insertRowCount);
			}
		} finally {
			oldEngine.releaseInsertLock(tableName);
		}

		return insertRowCount;
	}

	/**
	 * Returns the position in listConflict of the first record array whose extension in slot 7
	 * equals the row's and whose start position in slot 8 equals the row's, or -1. When the row
	 * has no start position, only the extension is compared; a row with extension stb and a null
	 * position matches the first array holding stb.
	 */
	protected int findConflictIndex(TableRow2 tableRow, ArrayList listConflict) {
		int listSize;
		int loopPos;
		Long rowStartPos;
		Object valueStartPos;
		String fileNameExt;
		Object selectedObject;
		Object[] selectedRow;

		rowStartPos = getFileRowStartPos(tableRow);
		fileNameExt = getFileNameExt(tableRow);

		listSize = CommonUtils.sizeOf(listConflict);

		for (loopPos = 0; loopPos < listSize; loopPos++) {
			selectedObject = listConflict.get(loopPos);
			selectedRow = (Object[]) selectedObject;
			valueStartPos = selectedRow[fileRowStartColumn];

			if ((rowStartPos == null)
					|| !CommonUtils.notEqualsNullSafe(rowStartPos,
							valueStartPos)) {
				if (!CommonUtils.notEqualsNullSafe(fileNameExt,
						selectedRow[fileNameExtColumn])) {
					return loopPos;
				}
			}
		}

		return -1;
	}

	/**
	 * Looks up each record array of listDml in hashDmlFile and applies it to an index file, to the
	 * long-data temp writer, or to the table file. Every applied record gets START_OP and its temp
	 * position in slot 9, and the count of these is returned. Records whose rows are registered
	 * and not blocking are collected, their file rows are deleted with the new signature, and the
	 * records are removed from listDml.
	 */
	protected int processBlockedRows(TableFile tableFile, ArrayList listDml,
			HashMap hashDmlFile) throws Exception {
		int listSize;
		int selectedPos;
		int loopPos;
		Object[] selectedRow;
		IndexFile indexFile;
		LongDataFile tempWriter;
		TableRow2 tableRow;
		TableRow2 tableRow2;
		IndexRow indexRow;
		LongDataRow longDataRow;
		Long rowTempPos;
		Long signNanoTime;
		byte tempStatus;
		byte recStatus;
		boolean blockingFlag;
		boolean newFlag;
		ArrayList listOldDmlRows = null;

		selectedPos = 0;
		listSize = CommonUtils.sizeOf(listDml);

		for (loopPos = 0; loopPos < listSize; loopPos++) {
			selectedRow = (Object[]) listDml.get(loopPos);

			tableRow2 = (TableRow2) findDmlRow(hashDmlFile, selectedRow);

			// The record status decides between new and already registered rows; for new rows, the
			// temp status then chooses the action.
			recStatus = CommonUtils.toByteValue(tableRow2.getRecStatus());
			newFlag = isNewStatusCode(recStatus);
			blockingFlag = isBlockStatusCode(recStatus);
			tempStatus = CommonUtils.toByteValue(tableRow2.getTempStatus());

			if (tableRow2 instanceof IndexRow) {
				indexRow = (IndexRow) tableRow2;
				tableRow = indexRow;
				indexFile = findIndexFor(tableFile, selectedRow);

				// For a new index row, code 117 inserts a temp row and keeps its position only if
				// the insert reports success, code 100 deletes the temp row, and any other code
				// throws.
				if (newFlag) {
					if (tempStatus == CommonConstants.typeCode117) {
						if (indexFile.insertTempRowForUpdate(indexRow)) {
							indexFile.writeUpdateRowHeader(indexRow);
							rowTempPos = tableRow.getRowTempPos();
						} else {
							rowTempPos = null;
						}
					} else if (tempStatus == CommonConstants.typeCode100) {
						indexFile.deleteTempRowForDelete(indexRow);
						indexFile.writeUpdateRowHeader(indexRow);
						rowTempPos = null;
					} else {
						throw new Exception(
								"updateListByBlockingTempRowIndex.tempStatusDML:"
										+ tempStatus + " is invalid!");
					}
				} else { /* already registered in table */
					if (blockingFlag) {
						// A blocking row whose signature is unchanged is skipped: it is not
						// marked, not counted and not removed.
						if (indexRow.isSignNanoSame()) {
							continue;
						}

						indexFile.updateTempRowForBlock(indexRow);
						rowTempPos = null;
					} else {
						// The list is created on first use, so it stays null when no such row
						// exists and the second phase is skipped.
						listOldDmlRows = addIndex(listOldDmlRows, loopPos);
						continue;
					}
				}
			} else if (tableRow2 instanceof LongDataRow) {
				longDataRow = (LongDataRow) tableRow2;
				tempWriter = tableFile.peekTempWriter();

				// Long-data rows accept only code 100 when new. When blocking with a changed
				// signature, they throw instead of updating.
				if (newFlag) {
					if (tempStatus == CommonConstants.typeCode100) {
						tempWriter.deleteTempRow(longDataRow);
						tempWriter.writeUpdateRowHeader(longDataRow);
						rowTempPos = null;
					} else {
						throw new Exception(
								"updateListByBlockingTempRowLDF.tempStatusDML:"
										+ tempStatus + " is invalid!");
					}
				} else { /* already registered in table */
					if (blockingFlag) {
						if (longDataRow.isSignNanoSame()) {
							continue;
						}

						throw new Exception(
								"updateListByBlockingTempRowLDF.recStatusDMLBlock:"
										+ blockingFlag + " is invalid!");
					} else {
						listOldDmlRows = addIndex(listOldDmlRows, loopPos);
						continue;
					}
				}
			} else {
				// Plain table rows follow the same rules as index rows, but they write a temp row
				// header instead of an update row header.
				if (newFlag) {
					if (tempStatus == CommonConstants.typeCode117) {
						if (tableFile.insertTempRowForUpdate(tableRow2)) {
							tableFile.writeTempRowHeader(tableRow2);
							rowTempPos = tableRow2.getRowTempPos();
						} else {
							rowTempPos = null;
						}
					} else if (tempStatus == CommonConstants.typeCode100) {
						tableFile.deleteTempRowForDelete(tableRow2);
						tableFile.writeTempRowHeader(tableRow2);
						rowTempPos = null;
					} else {
						throw new Exception(
								"updateListByBlockingTempRowTable.tempStatusDML:"
										+ tempStatus + " is invalid!");
					}
				} else { /* already registered in table */
					if (blockingFlag) {
						if (tableRow2.isSignNanoSame()) {
							continue;
						}

						tableFile.updateTempRowForBlock(tableRow2);
						rowTempPos = null;
					} else {
						listOldDmlRows = addIndex(listOldDmlRows, loopPos);
						continue;
					}
				}
			}

			// Reached only by rows not skipped by continue, and every such path has assigned
			// rowTempPos.
			selectedRow[statusColumn] = START_OP;
			selectedRow[fileTempRowStartColumn] = rowTempPos;
			selectedPos++;
		}

		if (listOldDmlRows == null) {
			return selectedPos;
		}

		// Indices were added in ascending loop order, and the reverse removal below relies on that
		// order.
		listSize = listOldDmlRows.size();

		for (loopPos = 0; loopPos < listSize; loopPos++) {
			selectedRow = (Object[]) listDml.get(CommonUtils
					.toIntOrZero(listOldDmlRows.get(loopPos)));
			tableRow2 = (TableRow2) findDmlRow(hashDmlFile, selectedRow);
			signNanoTime = tableRow2.getSignNanoNew();

			if (tableRow2 instanceof IndexRow) {
				indexRow = (IndexRow) tableRow2;
				indexFile = findIndexFor(tableFile, selectedRow);
				indexFile.deleteRowByPos(indexRow.getRowIndexPos(),
						signNanoTime);
			} else if (tableRow2 instanceof LongDataRow) {
				longDataRow = (LongDataRow) tableRow2;
				tempWriter = tableFile.peekTempWriter();
				tempWriter
						.deleteRowByPos(longDataRow.getRowDataPos(),
								signNanoTime);
			} else {
				tableFile
						.deleteRowAt(tableRow2.getRowDataPos(), signNanoTime);
			}
		}

		// remove from the end so the stored positions stay valid
		for (loopPos = (listSize - 1); loopPos >= 0; loopPos--) {
			// With indices [1, 3], removing 3 and then 1 takes out the intended arrays; removing 1
			// first would shift the array at 3 down to 2.
			listDml.remove(CommonUtils.toIntOrZero(listOldDmlRows
					.get(loopPos)));
		}

		return selectedPos;
	}

	/**
	 * Builds the lookup key by joining the text of the extension and the start position with no
	 * separator, so hashDmlFile must use the same keys; extension stb with position 4096 gives
	 * stb4096. A missing entry throws rather than returning null.
	 */
	private Object findDmlRow(HashMap hashDmlFile, Object[] selectedRow)
			throws Exception {
		Object rowStartPos;
		Object fileNameExt;
		Object tableRow;
		String keyRow;

		fileNameExt = selectedRow[fileNameExtColumn];
		rowStartPos = selectedRow[fileRowStartColumn];
		keyRow = CommonUtils.toText(fileNameExt)
				+ CommonUtils.toText(rowStartPos);
		tableRow = hashDmlFile.get(keyRow);

		if (tableRow == null) {
			throw new Exception("KeyRow:" + keyRow + " for DML is absent!");
		}

		return tableRow;
	}

	/**
	 * Creates the list on first use and returns it, so callers must assign the result back.
	 */
	private ArrayList addIndex(ArrayList listIndex, int rowIndex) {
		ArrayList listNew;

		listNew = listIndex;

		if (listNew == null) {
			listNew = new ArrayList();
		}

		listNew.add(Integer.valueOf(rowIndex));
		return listNew;
	}

	/**
	 * Resolves the index file by the name in slot 6. It throws if the table has no index map or no
	 * index by that name.
	 */
	private IndexFile findIndexFor(TableFile tableFile, Object[] selectedRow)
			throws Exception {
		HashMap hashIndex;
		Object selectedObject;
		String indexName;

		indexName = CommonUtils.toText(selectedRow[indexNameColumn]);
		hashIndex = tableFile.getIndexes();

		if (hashIndex != null) {
			selectedObject = hashIndex.get(indexName);
		} else {
			selectedObject = null;
		}

		if (selectedObject == null) {
			throw new Exception("IndexFile.indexName:" + indexName
					+ " is unknown for DML!");
		}

		return (IndexFile) selectedObject;
	}

	/**
	 * Returns 13 values in column order. The status is START_OP only for deleted, active or new
	 * record statuses and null otherwise. The temp start position and the three spare slots start
	 * as null.
	 */
	protected Object[] buildRow(Short conId, Long reqTime, Byte recStatus,
			String tableName, String tableLdName, String indexName,
			String fileNameExt, Long fileRowStartPos) {
		Object[] table;
		String statusValue;

		if (isDeletedStatus(recStatus) || isActiveStatus(recStatus)
				|| isNewStatus(recStatus)) {
			statusValue = START_OP;
		} else {
			statusValue = null;
		}

		table = new Object[] { statusValue, conId, reqTime, recStatus,
				tableName, tableLdName, indexName, fileNameExt,
				fileRowStartPos, null, null, null, null };
		return table;
	}

	/**
	 * Deletes rows whose table name and index name both equal the arguments, up to rowLimit rows,
	 * and returns the count.
	 */
	protected int deleteByTableAndIndex(String tableName, String indexName)
			throws Exception {
		String[] columnNames;
		String[] operators;
		Object[] conditionValues;
		int deletedCount;

		columnNames = new String[] { tableNameColumnName, indexNameColumnName };
		operators = new String[] { "=", "=" };
		conditionValues = new Object[] { tableName, indexName };
		deletedCount = deleteRowsAndClose(columnNames, operators,
				conditionValues, rowLimit);
		return deletedCount;
	}

	/**
	 * True when at least one row within defaultLimit names the table. closeQuietly runs in finally
	 * whether the select succeeds or throws.
	 */
	protected boolean hasRowsForTable(String tableName) throws Exception {
		ArrayList list;

		try {
			list = selectRows(tableNameColumnName, (Object) tableName, defaultLimit);
			return (CommonUtils.sizeOf(list) > 0);
		} finally {
			closeQuietly();
		}
	}

	/**
	 * Same as deleteByTableAndIndex, but matches on the table name alone.
	 */
	protected int deleteByTable(String tableName) throws Exception {
		String[] columnNames;
		String[] operators;
		Object[] conditionValues;
		int deletedCount;

		columnNames = new String[] { tableNameColumnName };
		operators = new String[] { "=" };
		conditionValues = new Object[] { tableName };
		deletedCount = deleteRowsAndClose(columnNames, operators,
				conditionValues, rowLimit);
		return deletedCount;
	}

	protected String getStatusText(TableRow2 tableRow) {
		String statusText;
		Object statusObject;

		statusObject = tableRow.getValue(statusColumn);
		statusText = CommonUtils.toText(statusObject);
		return statusText;
	}

	protected void markCommitOk(TableRow2 tableRow) {
		tableRow.setValue(statusColumn, COMMIT_OK);
	}

	protected void markRollbackOk(TableRow2 tableRow) {
		tableRow.setValue(statusColumn, ROLLBACK_OK);
	}

	protected boolean isStartOp(TableRow2 tableRow) {
		String statusText;

		statusText = getStatusText(tableRow);
		return CommonUtils.equalsNullSafe(statusText, START_OP);
	}

	protected boolean isCommitOk(TableRow2 tableRow) {
		String statusText;

		statusText = getStatusText(tableRow);
		return CommonUtils.equalsNullSafe(statusText, COMMIT_OK);
	}

	protected boolean isRollbackOk(TableRow2 tableRow) {
		String statusText;

		statusText = getStatusText(tableRow);
		return CommonUtils.equalsNullSafe(statusText, ROLLBACK_OK);
	}

	/**
	 * True for START_OP or ROLLBACK_OK. A row marked COMMIT_OK, or one with no status, gives
	 * false.
	 */
	protected boolean isStartOrRollback(TableRow2 tableRow) {
		return isStartOp(tableRow) || isRollbackOk(tableRow);
	}

	/**
	 * True for START_OP or COMMIT_OK. A row marked ROLLBACK_OK, or one with no status, gives
	 * false.
	 */
	protected boolean isStartOrCommit(TableRow2 tableRow) {
		return isStartOp(tableRow) || isCommitOk(tableRow);
	}

	protected Long getReqTimeMsnId(TableRow2 tableRow) {
		Object rowValue;

		rowValue = tableRow.getValue(reqTimeColumn);
		return CommonUtils.toLongOrNull(rowValue);
	}

	protected String getConId(TableRow2 tableRow) {
		return CommonUtils.toText(tableRow.getValue(conIdColumn));
	}

	protected Byte getRecStatus(TableRow2 tableRow) {
		return CommonUtils.toByteOrNull(tableRow.getValue(recStatusColumn));
	}

	protected String getTableName(TableRow2 tableRow) {
		return CommonUtils.toText(tableRow.getValue(tableNameColumn));
	}

	/**
	 * Places each definition at the index given by the column constants, so the table's column
	 * order matches the positions the getters read. ConId, ReqTimeMsnId, RecStatus, TableName and
	 * FileNameExt are NOT NULL; the other columns may be empty.
	 */
	public boolean createDmlTable() throws Exception {
		String[] columnDefs;
		boolean createdFlag;

		columnDefs = new String[columnCount];

		columnDefs[statusColumn] = statusColumnName + " VARCHAR(20)";

		columnDefs[conIdColumn] = conIdColumnName + " INTEGER NOT NULL";

		columnDefs[reqTimeColumn] = reqTimeColumnName + " BIGINT NOT NULL";

		columnDefs[recStatusColumn] = recStatusColumnName + " BYTE NOT NULL";

		columnDefs[tableNameColumn] = tableNameColumnName
				+ " VARCHAR(30) NOT NULL";

		columnDefs[tableLdNameColumn] = tableLdNameColumnName
				+ " VARCHAR(30)";

		columnDefs[indexNameColumn] = indexNameColumnName + " VARCHAR(30)";

		columnDefs[fileNameExtColumn] = fileNameExtColumnName
				+ " VARCHAR(40) NOT NULL";

		columnDefs[fileRowStartColumn] = fileRowStartColumnName + " BIGINT";

		columnDefs[fileTempRowStartColumn] = fileTempRowStartColumnName
				+ " BIGINT";

		// The spare columns at 10 to 12 fill the remaining slots up to columnCount, and buildRow
		// leaves them null.
		columnDefs[10] = "Spare1" + " VARCHAR(10)";

		columnDefs[11] = "Spare2" + " VARCHAR(10)";

		columnDefs[12] = "Spare3" + " VARCHAR(10)";

		createdFlag = createTable(columnDefs, true);
		return createdFlag;
	}

	protected Long getFileRowStartPos(TableRow2 tableRow) {
		Object rowValue;

		rowValue = tableRow.getValue(fileRowStartColumn);
		return CommonUtils.toLongOrNull(rowValue);
	}

	protected String getFileNameExt(TableRow2 tableRow) {
		return CommonUtils.toText(tableRow.getValue(fileNameExtColumn));
	}

	protected String getTableLdName(TableRow2 tableRow) {
		return CommonUtils.toText(tableRow.getValue(tableLdNameColumn));
	}

	protected String getIndexName(TableRow2 tableRow) {
		return CommonUtils.toText(tableRow.getValue(indexNameColumn));
	}

	/**
	 * Reads slot 9, which processBlockedRows fills with the temp row position or null.
	 */
	protected Long getFileTempRowStartPos(TableRow2 tableRow) {
		Object rowValue;

		rowValue = tableRow.getValue(fileTempRowStartColumn);
		return CommonUtils.toLongOrNull(rowValue);
	}
}
