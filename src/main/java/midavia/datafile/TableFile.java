package midavia.datafile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import midavia.column.Base36Codec;
import midavia.column.BytesBuffer;
import midavia.column.ColumnMeta;
import midavia.column.Condition;
import midavia.column.IndexRow;
import midavia.column.IndexRowMetadata;
import midavia.column.LongDataRow;
import midavia.column.RowMetadata;
import midavia.column.TableRow2;
import midavia.column.TableRowMetadata;
import midavia.column.TableTemp;
import midavia.common.CommonConstants;
import midavia.common.CommonUtils;
import midavia.common.FileUtils;
import midavia.common.IniText;
import midavia.common.SqlLogger;

/**
 * DataFile for reading and writing the rows of the file that stores tabular data.
 */
public class TableFile extends BaseDataFile {

    /**
     * Length of the reserved part of the table file header.
     */
    private final short fileHeaderLen = 2487;

    private final byte infoSizeLen = 6;
    private final byte indexSizeLen = 3;

    /**
     * Total length of the table file header:
     * 5+5+10+6+1+15+30+13+13+6+3+2487+2 = 2596
     */
    private final int tableHeaderLen = fileHeaderLen + 109; // 2596

    /**
     * Null while the file is closed; ensureOpen reopens it in the mode given by dataMode.
     */
    private RandomAccessFile dataFile;
    // Index definitions by index name.
    private HashMap indexDefs;
    // Index files created for this table by index name.
    private HashMap indexes;
    // Index definition selected for the query.
    private IndexRowMetadata selectedIndexDef;
    private Condition primaryQuery;
    private Condition secondaryQuery;
    // Index file of the selected index definition.
    private IndexFile selectedIndex;
    // Rows changed within the current transaction.
    private TableTemp tableTemp;
    /**
     * Created on first use by getOrCreateTempWriter, and closed by close().
     */
    private LongDataFile tempWriter;

    /**
     * Constructs a table file for the given metadata.
     *
     * @param rowMetadata table metadata
     */
    public TableFile(TableRowMetadata rowMetadata) {
        // Read-only mode 1 with keepOpen true.
        this(rowMetadata, true);
    }

    /**
     * Constructs a table file for the given metadata and open mode.
     *
     * @param rowMetadata table metadata
     * @param dataMode    file open mode
     */
    public TableFile(TableRowMetadata rowMetadata, byte dataMode) {
        // keepOpen is set for every mode of 1 or more.
        this(rowMetadata, null, dataMode, dataMode >= 1);
    }

    /**
     * Constructs a table file for the given metadata, open mode, and keep-open flag.
     *
     * @param rowMetadata table metadata
     * @param dataMode    file open mode
     * @param keepOpen    keep-open flag
     */
    public TableFile(TableRowMetadata rowMetadata, byte dataMode, boolean keepOpen) {
        this(rowMetadata, null, dataMode, keepOpen);
    }

    /**
     * Constructs a table file for the given metadata, index definitions, open mode,
     * and keep-open flag.
     *
     * @param rowMetadata table metadata
     * @param indexDefs   index definitions
     * @param dataMode    file open mode
     * @param keepOpen    keep-open flag
     */
    public TableFile(TableRowMetadata rowMetadata, HashMap indexDefs, byte dataMode, boolean keepOpen) {
        super(rowMetadata, dataMode, keepOpen);
        this.dataFile = null;

        this.indexDefs = indexDefs;
        // Inserts and deletes keep every index of the table up to date.
        rebuildIndexes();
        this.selectedIndexDef = null;
        this.primaryQuery = null;
        this.secondaryQuery = null;
        this.selectedIndex = null;
        this.tableTemp = null;
        this.tempWriter = null;
    }

    /**
     * Constructs a read-only table file for the given metadata.
     *
     * @param rowMetadata table metadata
     * @param keepOpen    keep-open flag
     */
    public TableFile(TableRowMetadata rowMetadata, boolean keepOpen) {
        this(rowMetadata, null, (byte) 1, keepOpen);
    }

    private boolean isFileEncrypted() {
        return fileInfo.isFixedType();
    }

    /**
     * Reads and validates the table file header fields sequentially and stores
     * the parsed metadata.
     *
     * @return true if header parsed
     * @throws Exception if header cannot be read or validated
     */
    private boolean readHeader() throws Exception {
        // Fields are read in the order and widths createFile writes them. Changing one side
        // without the other makes every existing file unreadable.
        boolean debug = CommonUtils.isFullLevel();

        // Sign code (0-4)
        String fileCode = readTrimmedString(dataFile, 5, "UTF-8", false);
        if (debug) {
            CommonUtils.printLine("->signCode:" + fileCode);
        }
        checkSignCode(fileCode);

        // Sign version prefix (5-9)
        String verCode = readTrimmedString(dataFile, 5, "UTF-8", false);
        if (debug) {
            CommonUtils.printLine("->signVersionPrefix:" + verCode);
        }

        // Sign version number (10-19)
        String versionText = readTrimmedString(dataFile, 10, "UTF-8", false);
        double tableVersion = Double.parseDouble(versionText);
        config.setTableVersion(tableVersion);
        if (debug) {
            CommonUtils.printLine("->signVersionNumber/tableVersion:" + versionText);
        }

        // Header size (20-25)
        Long infoSize = readNumberField(dataFile, 6);
        if (debug) {
            CommonUtils.printLine("->fixTableAttributes: infoSize:" + infoSize);
        }
        long infoLen = CommonUtils.toLongOrZero(infoSize);
        // The stored header size must lie between 1 and 32766.
        if (infoLen <= 0 || infoLen >= 32767) {
            String shortFileName = getFileAlias();
            throw new Exception("Table file(" + shortFileName + ") is not convenient!");
        }
        config.setInfoHeaderSize((int) infoLen);

        // Encoded flag (26)
        byte firstLine = dataFile.readByte();
        boolean encoded = isEditFlag(firstLine);
        config.setReadable(encoded);
        if (debug) {
            CommonUtils.printLine("->infoEncoded:" + encoded);
        }

        // Charset name (27-41)
        String columnDataCharsetName = readTrimmedString(dataFile, 15, "UTF-8", encoded);
        config.setCharsetName(columnDataCharsetName);
        if (debug) {
            CommonUtils.printLine("->fileCharsetName:" + columnDataCharsetName);
        }

        // Table name (42-71)
        String tableNameOrj = readTrimmedString(dataFile, 30, columnDataCharsetName, encoded);
        if (debug) {
            CommonUtils.printLine("->tableNameOrj:" + tableNameOrj);
        }

        // Deleted rows start position (72-84)
        Long lDeletedStartPos = readNumberField(dataFile, 13);
        if (debug) {
            CommonUtils.printLine("->tableFileDeletedStartPos:" + lDeletedStartPos);
        }

        // Deleted rows end position (85-97)
        Long lDeletedEndPos = readNumberField(dataFile, 13);
        if (debug) {
            CommonUtils.printLine("->tableFileDeletedEndPos:" + lDeletedEndPos);
        }

        // Column definitions length (98-103)
        Integer lenColDef = readIntField(dataFile, 6);
        if (debug) {
            CommonUtils.printLine("->lenColDef:" + lenColDef);
        }

        // Index definitions length (104-106)
        Integer lenIndexDef = readIntField(dataFile, 3);
        if (debug) {
            CommonUtils.printLine("->lenIndexDef:" + lenIndexDef);
        }

        // Reserved part (107-2593)
        skipBytes(dataFile, 2487L);

        // End of header marker (2594-2595)
        validateRow(readBytes(dataFile, 2), 2, null);
        // After the end marker the pointer must equal the stored header size, which is 2596 for a
        // file made by createFile.
        if (infoLen != dataFile.getFilePointer()) {
            throw new Exception("Table data file header length is invalid!");
        }
        return true;
    }

    /**
     * Closes the open data file and clears the file handle if close succeeds.
     *
     * @return true if file was closed
     * @throws IOException if close fails
     */
    private boolean closeFileNow() throws IOException {
        boolean closed = closeFile(dataFile);
        if (closed) {
            dataFile = null;
        }
        return closed;
    }

    /**
     * Returns the current file pointer of the open data file.
     *
     * @return current file position
     * @throws IOException if the file pointer cannot be read
     */
    private Long getFilePointer() throws IOException {
        return dataFile.getFilePointer();
    }

    /**
     * Finds a reusable deleted row position for a new row, inspecting at most
     * 32767 rows.
     *
     * @return reusable deleted row position, if available
     * @throws Exception if file access fails
     */
    private Long findFreeRowPos() throws Exception {
        return findDeletedRowStart(32767);
    }

    /**
     * Rolls back table rows which are operated but not yet committed.
     *
     * @return number of rolled back rows
     */
    private int rollbackTempRows() {
        HashMap tableRows = getTempRows();
        int rowCount = tableRows == null ? 0 : tableRows.size();
        if (rowCount == 0) {
            return 0;
        }

        boolean debug = CommonUtils.isDetailLevel();
        int rollbackCount = 0;
        Iterator positionIterator = tableRows.keySet().iterator();
        Long tableRowSeek = null;

        while (positionIterator.hasNext()) {
            TableRow2 tableRow = (TableRow2) tableRows.get(positionIterator.next());
            tableRowSeek = tableRow.getRowDataPos();

            try {
                boolean isRoll = false;

                Byte recStatus = tableRow.getRecStatus();
                // Only rows inserted in this transaction are handled here. rollbackRow deletes
                // them, because their status is active or blocked.
                if ((isBlockStatus(recStatus) || isActiveStatus(recStatus)) &&
                        tableRow.isNew()) {
                    rollbackRow(recStatus, tableRowSeek, null);
                    rollbackCount++;
                    isRoll = true;
                }

                if (debug && isRoll) {
                    CommonUtils.printLine("->rollbackTableBlockedDataFromTemp.rowPos(" + tableRowSeek + ").status:" +
                            isRoll + CommonUtils.LINE_SEPARATOR + CommonUtils.repeatChar(30, '-'));
                }
            } catch (Exception ex) {
                SqlLogger.getInstance().error("Error Rollback TableRowPos:" + tableRowSeek + ", " + CommonUtils.describeException(ex));
            }
        }
        return rollbackCount;
    }

    /**
     * Rolls back blocked rows of each index related to the file.
     *
     * @return number of rolled back index rows
     */
    private int rollbackIndexRows() {
        HashMap indexesFile = indexes;
        if (indexesFile == null) {
            return 0;
        }

        int rollbackRowCount = 0;
        Iterator iterName = indexesFile.keySet().iterator();
        while (iterName != null && iterName.hasNext()) {
            String indexName = (String) iterName.next();
            IndexFile indexFile = getIndex(indexName);
            rollbackRowCount += indexFile.rollbackBlockedRows();
        }
        return rollbackRowCount;
    }

    /**
     * Gets the name of the currently selected index definition.
     *
     * @return selected index name, or null if none selected
     */
    private String getIndexName() {
        IndexRowMetadata selectedIndex = selectedIndexDef;
        return selectedIndex == null ? null : selectedIndex.getIndexName();
    }

    /**
     * Validates the row values against the column definitions and writes them
     * to the buffer in their stored form.
     *
     * @param bb       target buffer, or null to validate only
     * @param metadata row metadata
     * @param values   values of the row (one per column)
     * @return number of values written, or 0 if the value count does not match
     * @throws Exception if data is unsuitable
     */
    int writeRowValues(BytesBuffer bb, RowMetadata metadata, Object[] values) throws Exception {
        int columnCount = metadata == null ? 0 : metadata.getColumnCount();
        // A count mismatch returns 0 without writing anything. In writeRow the size check that
        // follows then fails, because the buffer is shorter than the record.
        if (columnCount != CommonUtils.lengthOf(values)) {
            return 0;
        }

        boolean BOM_ignore = isAlternateFormat();
        for (int i = 0; i < columnCount; i++) {
            ColumnMeta columnMeta = metadata.getColumn(i);
            short columnStorSize = columnMeta.getSizeStore();
            Object cellValue = values[i];

            boolean isLobType = columnMeta.isLobType();
            // For LOB columns a LongDataRow is replaced by its data. Further down, that data must
            // be a non-negative Long reference.
            if (isLobType && cellValue != null && (cellValue instanceof LongDataRow)) {
                LongDataRow longDataRow = (LongDataRow) cellValue;
                cellValue = longDataRow.getData();
            }

            // A blank value fills the field with spaces, which parseRowValues reads back as null.
            // Columns that are not nullable reject it.
            if (CommonUtils.isBlank(cellValue)) {
                if (!columnMeta.isNullable()) {
                    throw new SQLException(columnMeta.getName() + " column can not be NULL or EMPTY!");
                }
                if (bb != null) {
                    bb.writeString(CommonUtils.spaces(columnStorSize));
                }
                continue;
            }

            byte columnType = columnMeta.getTypeCode();
            if (columnType == 99) { // chars
                String strVal = CommonUtils.toText(cellValue);
                int valueLen = CommonUtils.lengthOf(strVal);
                short colDecimal = columnMeta.getSizeDecimal();

                // The text limit is the column's decimal size in characters. The width written is
                // the storage size.
                if (valueLen > colDecimal) {
                    throw new SQLException(columnMeta.getName() + " column size can be maximum:" + colDecimal + " characters!" +
                            CommonUtils.LINE_SEPARATOR + "TableValue: " + strVal);
                }
                writeStringField(bb, strVal, columnStorSize, BOM_ignore);
                continue;
            }

            String sayStr;
            if (columnType == 105) { // integer
                Double numInt = CommonUtils.toDoubleOrNull(cellValue);
                if (numInt == null) {
                    throw new SQLException(columnMeta.getName() + " " + CommonUtils.resourceText("screen.column.data.discordant"));
                }
                // The range is checked on the value before rounding. The value is then rounded to
                // a whole number.
                if (!CommonUtils.fitsInInt(numInt.doubleValue())) {
                    throw new SQLException(columnMeta.getName() + " " + CommonUtils.resourceText("screen.column.data.overflow"));
                }

                sayStr = Base36Codec.toBase36String((int) CommonUtils.roundTo(numInt.doubleValue(), 0));
                sayStr = CommonUtils.padLeft2(sayStr, columnStorSize);

            } else if (columnType == 108) { // long
                BigDecimal bigNum = CommonUtils.toBigDecimalOrNull(cellValue);
                if (bigNum == null) {
                    throw new SQLException(columnMeta.getName() + " " + CommonUtils.resourceText("screen.column.data.discordant"));
                }

                if (!CommonUtils.fitsInLong(bigNum)) {
                    throw new SQLException(columnMeta.getName() + " " + CommonUtils.resourceText("screen.column.data.overflow"));
                }

                byte longAddVlu = bigNum.scale() > 0 ? CommonUtils.toByteOrZero(cellValue) : (byte) 0;
                sayStr = Base36Codec.toBase36String(bigNum.longValue() + longAddVlu);
                sayStr = CommonUtils.padLeft2(sayStr, columnStorSize);

            } else if (columnType == 115) { // short
                Double shortNum = CommonUtils.toDoubleOrNull(cellValue);
                if (shortNum == null) {
                    throw new SQLException(columnMeta.getName() + " " + CommonUtils.resourceText("screen.column.data.discordant"));
                }

                if (!CommonUtils.fitsInShort(shortNum.doubleValue())) {
                    throw new SQLException(columnMeta.getName() + " " + CommonUtils.resourceText("screen.column.data.overflow"));
                }

                sayStr = Base36Codec.toBase36String((short) (int) CommonUtils.roundTo(shortNum.doubleValue(), 0));
                sayStr = CommonUtils.padLeft2(sayStr, columnStorSize);

            } else if (columnType == 98) { // byte
                Double byteNum = CommonUtils.toDoubleOrNull(cellValue);
                if (byteNum == null) {
                    throw new SQLException(columnMeta.getName() + " " + CommonUtils.resourceText("screen.column.data.discordant"));
                }
                if (!CommonUtils.fitsInByte(byteNum.doubleValue())) {
                    throw new SQLException(columnMeta.getName() + " " + CommonUtils.resourceText("screen.column.data.overflow"));
                }

                sayStr = Base36Codec.toBase36String((byte) (int) CommonUtils.roundTo(byteNum.doubleValue(), 0));
                sayStr = CommonUtils.padLeft2(sayStr, columnStorSize);

            } else if (columnType == 110) { // decimal
                BigDecimal decimalNum = CommonUtils.toBigDecimalOrNull(cellValue);
                if (decimalNum == null) {
                    throw new SQLException(columnMeta.getName() + " " + CommonUtils.resourceText("screen.column.data.discordant"));
                }

                // Values with more fraction digits than allowed are rounded.
                short numFraction = columnMeta.getSizeFraction();
                if (decimalNum.scale() > numFraction) {
                    decimalNum = decimalNum.setScale(numFraction, BigDecimal.ROUND_HALF_UP);
                }

                // The message reports decimal size minus fraction as the allowed integer digits.
                // With size 7 and fraction 2 that is 5, and 1.235 has already been rounded half up
                // to 1.24 at this point.
                int powerNumber = columnMeta.getSizeDecimal() - numFraction;
                if (!CommonUtils.fitsPrecision(decimalNum, powerNumber)) {
                    throw new SQLException(columnMeta.getName() + " " + CommonUtils.resourceText("screen.column.data.overflow") +
                            " Number part can be " + powerNumber + " digit!");
                }
                sayStr = Base36Codec.toBase36String(decimalNum);
                sayStr = CommonUtils.padLeft2(sayStr, columnStorSize);

            } else if (columnType == 101) { // number
                BigDecimal decimalNum = CommonUtils.toBigDecimalOrNull(cellValue);
                if (decimalNum == null) {
                    throw new SQLException(columnMeta.getName() + " " + CommonUtils.resourceText("screen.column.data.discordant"));
                }

                // Values with more fraction digits than allowed are rounded.
                short afterPoint = columnMeta.getSizeFraction();
                if (decimalNum.scale() > afterPoint) {
                    decimalNum = decimalNum.setScale(afterPoint, BigDecimal.ROUND_HALF_UP);
                }

                int powerNumber = columnMeta.getSizeDecimal() - afterPoint;
                if (!CommonUtils.fitsPrecision(decimalNum, powerNumber)) {
                    throw new SQLException(columnMeta.getName() + " " + CommonUtils.resourceText("screen.column.data.overflow") +
                            " Number part can be " + powerNumber + " digit!");
                }
                sayStr = Base36Codec.toBase36String(decimalNum);
                sayStr = CommonUtils.padLeft2(sayStr, columnStorSize);

            } else if (columnType == 116) { // timestamp
                Timestamp dateStamp = CommonUtils.toTimestampOrNull(cellValue);
                if (dateStamp == null) {
                    throw new SQLException(columnMeta.getName() + " " + CommonUtils.resourceText("screen.column.data.discordant"));
                }
                sayStr = Base36Codec.toBase36String(dateStamp);
                sayStr = CommonUtils.padLeft(sayStr, columnStorSize);

            } else if (columnType == 100) { // date
                Date sqlDate = CommonUtils.toSqlDateOrNull(cellValue);
                if (sqlDate == null) {
                    throw new SQLException(columnMeta.getName() + " " + CommonUtils.resourceText("screen.column.data.discordant"));
                }
                // The stored date must not carry milliseconds.
                int milisecs = CommonUtils.toIntOrZero(CommonUtils.formatDateMillis((java.util.Date) sqlDate));
                if (milisecs != 0) {
                    sqlDate = CommonUtils.toSqlDateWithoutMillis(sqlDate);
                }
                sayStr = Base36Codec.toBase36String(sqlDate);
                sayStr = CommonUtils.padLeft(sayStr, columnStorSize);

            } else if (isLobType) {
                if (!(cellValue instanceof Long)) {
                    throw new SQLException(columnMeta.getName() +
                            " column data type:" + cellValue.getClass().getName() + " invalid for LongDataRef!");
                }
                long longDataRef = ((Long) cellValue).longValue();
                if (longDataRef < 0) {
                    throw new SQLException(columnMeta.getName() + " " + CommonUtils.resourceText("screen.column.data.overflow"));
                }
                sayStr = Base36Codec.toBase36String(longDataRef);
                sayStr = CommonUtils.padLeft2(sayStr, columnStorSize);
            } else {
                throw new SQLException(columnMeta.getName() +
                        " column data type:" + cellValue.getClass().getName() + " invalid!");
            }

            // Each encoded value must fill its storage size exactly. A shorter or longer string
            // would shift every later column in the record.
            if (columnStorSize != CommonUtils.lengthOf(sayStr)) {
                throw new Exception(columnMeta.getName() + " named column data(" + cellValue +
                        ") could not be written to data file! Please, inform the problem.");
            }
            if (bb != null) {
                bb.writeString(sayStr);
            }
        }
        return columnCount;
    }

    /**
     * Scans the deleted rows area of the table to find a reusable row position
     * and updates the stored deleted rows range.
     *
     * @param maxIterations maximum rows to inspect
     * @return reusable deleted row position, or null if none found
     * @throws Exception if file access fails
     */
    private Long findDeletedRowStart(final int maxIterations) throws Exception {
        if (dataFile == null || config == null) {
            return null;
        }

        boolean isEncrypted = isFileEncrypted();
        boolean debug = CommonUtils.isFullLevel();
        String tableFileName;
        Long rowDeletedStartPos;
        Long rowDeletedEndPos;

        // Encrypted files keep the range outside the file, as RowStart and RowEnd parameters
        // holding row indexes that are turned into file positions.
        if (isEncrypted) {
            tableFileName = config.getTableFileName();
            String scanDeletedParams = DbOldEngine.getInstance().findScanDeletedParams(fileInfo, tableFileName, tableFileName);
            if (scanDeletedParams == null) {
                return null;
            }

            if (debug) {
                CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + "findDeletedRowDataStartPosition.scanTableName:" + tableFileName + CommonUtils.LINE_SEPARATOR +
                        ", scanDeletedParams:" + scanDeletedParams);
            }

            String rawStartVlu = CommonUtils.findParam(scanDeletedParams, "RowStart");
            if (CommonUtils.hasLength(rawStartVlu)) {
                rowDeletedStartPos = toFilePosition(CommonUtils.toLongOrZero((Object) rawStartVlu));
            } else {
                rowDeletedStartPos = null;
            }

            String rawEndVlu = CommonUtils.findParam(scanDeletedParams, "RowEnd");
            if (CommonUtils.hasLength(rawEndVlu)) {
                rowDeletedEndPos = toFilePosition(CommonUtils.toLongOrZero((Object) rawEndVlu));
            } else {
                rowDeletedEndPos = null;
            }
        } else {
            rowDeletedStartPos = readHeaderPosition(dataFile);
            rowDeletedEndPos = readTrailerPosition(dataFile);
            tableFileName = null;
        }

        if (debug) {
            CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + "findDeletedRowDataStartPosition.rowDeletedStartPos:" + rowDeletedStartPos +
                    ", rowDeletedEndPos:" + rowDeletedEndPos);
        }

        // A missing start or end means there is nothing to reuse.
        if (rowDeletedStartPos == null || rowDeletedEndPos == null) {
            return null;
        }

        // Rows changed in the current transaction must not be reused.
        HashMap tableRows = getTempRows();
        // Without a table temp no free row is looked for, and insertRow then appends at the file
        // end.
        if (tableRows == null) {
            return null;
        }

        long lDeletedStart = rowDeletedStartPos;
        long lDeletedEnd = rowDeletedEndPos;
        int rowSize = config.getRecordLength();
        int iteration = 0;

        long filePointVal = lDeletedStart;
        long sayac = 0L;
        Long returnRowPos;
        // Walks the deleted rows range one record at a time. Positions held by the table temp are
        // passed over without being counted, so up to maxIterations + 1 rows are read. With a
        // record length of 100, range 3000-3400 and maxIterations 2, rows 3000, 3100 and 3200 are
        // read and the scan stops at 3300.
        while (true) {
            if (filePointVal > lDeletedEnd || iteration > maxIterations) {
                returnRowPos = null;
                break;
            }
            // sayac always holds the position after the row under test. After the loop it is the
            // position where the next scan should start.
            sayac = filePointVal + rowSize;
            try {
                returnRowPos = filePointVal;
                if (tableRows.get(returnRowPos) == null) {
                    iteration++;
                    seekToRow(dataFile, filePointVal);

                    byte booleanValue = dataFile.readByte(); // Status

                    // A deleted row can always be reused. A blocked row can be reused only when
                    // the number stored after its position is not beyond the end, as
                    // isRowBeyondEnd judges it.
                    boolean isSelection = isDeletedStatusCode(booleanValue) ||
                            (isBlockStatusCode(booleanValue) &&
                                    !isRowBeyondEnd(readNumberAfter(dataFile, filePointVal)));

                    if (isSelection) {
                        break;
                    }
                }
                filePointVal = sayac;
            } catch (Exception ex) {
                filePointVal = 1L;
                returnRowPos = null;
                lDeletedEnd = 0L;
                break;
            }
        }

        if (debug) {
            CommonUtils.printLine("-NewData, ScanDeletedRows lDeletedStart:" + lDeletedStart +
                    ", lDeletedEnd:" + lDeletedEnd + ", returnRowPos:" + returnRowPos);
        }

        boolean isChangedFileHeader;
        // Nothing found: a scan that ran past the end clears the range. A scan cut off by the
        // iteration limit moves the start to the first row not yet read.
        if (returnRowPos == null) {
            if (filePointVal > lDeletedEnd) {
                rowDeletedEndPos = null;
                rowDeletedStartPos = null;
                isChangedFileHeader = true;
            } else if (sayac <= 0) {
                isChangedFileHeader = false;
            } else {
                rowDeletedStartPos = sayac;
                isChangedFileHeader = true;
            }
        } else {
            // For a plain file the found row is returned and the header range is not changed. For
            // an encrypted file the start always moves past the found row, so rows before it drop
            // out of the range; the range is emptied when the found row was the first and last
            // one.
            if (isEncrypted) {
                // For an encrypted file, the stored deleted rows range is moved forward.
                if (filePointVal == lDeletedStart) {
                    if (filePointVal >= lDeletedEnd) {
                        rowDeletedEndPos = null;
                        rowDeletedStartPos = null;
                    } else {
                        rowDeletedStartPos = sayac;
                    }
                } else if (filePointVal > lDeletedStart) {
                    rowDeletedStartPos = sayac;
                }
            }
            isChangedFileHeader = false;
        }

        // Encrypted files keep the range in the engine as row indexes, so it is written back there
        // on every call that gets this far, changed or not.
        if (isEncrypted) {
            Long rowStartIndexVlu = (rowDeletedStartPos == null ? null : Long.valueOf(toRowIndex(rowDeletedStartPos.longValue())));
            Long rowEndIndexVlu = (rowDeletedEndPos == null ? null : Long.valueOf(toRowIndex(rowDeletedEndPos.longValue())));
            DbOldEngine.getInstance().updateScanDeletedParams(fileInfo, tableFileName, tableFileName, CommonUtils.toText(rowStartIndexVlu), CommonUtils.toText(rowEndIndexVlu));
        } else if (isChangedFileHeader) {
            // Update the deleted rows range in the table file header.
            writeRowAt(dataFile, rowDeletedStartPos);
            writeLastRow(dataFile, rowDeletedEndPos);
        }
        return returnRowPos;
    }

    /**
     * Checks the row bytes for the expected length and their row end.
     *
     * @param bytes row bytes
     * @param length number of bytes loaded
     * @param rowPos row position
     * @param isTable table file flag
     * @throws Exception if validation fails
     */
    private void writeBytes(byte[] bytes, int length, Long rowPos, boolean isTable) throws Exception {
        checkRowSize(bytes, length, rowPos, isTable);
        checkRowEnd(bytes, rowPos);
    }

    /**
     * Reads the row bytes from the current position of the data file and checks them.
     *
     * @param bytes target buffer
     * @param rowPos row position
     * @throws Exception if validation fails
     */
    private void writeBytesAt(byte[] bytes, long rowPos) throws Exception {
        // read can return fewer bytes than the buffer near the file end, and writeBytes then fails
        // on the size.
        writeBytes(bytes, dataFile.read(bytes), Long.valueOf(rowPos), true);
    }

    /**
     * Splits the value part of a record into one object per column, each column taking exactly its
     * storage size from columnBeg on. Blank fields become null.
     */
    Object[] parseRowValues(byte tableRowStatus, byte[] bytes, int columnBeg, RowMetadata metadata) throws UnsupportedEncodingException {
        ArrayList columnMetaList = metadata.getColumns();
        int columnCount = metadata.getColumnCount();
        String charsetName = getCharsetName();
        String cellStrVlu;

        Object[] values = new Object[columnCount];
        boolean isEncoded = isDigitCode(tableRowStatus);
        for (int i = 0; i < columnCount; i++) {
            ColumnMeta columnMeta = (ColumnMeta) columnMetaList.get(i);
            short fileByteSize = columnMeta.getSizeStore();

            cellStrVlu = (charsetName != null ? new String(bytes, columnBeg, fileByteSize, charsetName) :
                    new String(bytes, columnBeg, fileByteSize));

            /*
             * Values are trimmed, except a text value longer than one character
             * which starts with a space and is not blank.
             */
            byte columnType = columnMeta.getTypeCode();
            String trimVlu = CommonUtils.trimText(cellStrVlu);
            // For example the text field " ab " keeps both spaces, while "ab  " becomes "ab". A
            // one-character text field, or one of spaces only, is trimmed as well.
            if (columnType != 99 || CommonUtils.lengthOf(cellStrVlu) <= 1 || cellStrVlu.charAt(0) != ' '
                    || CommonUtils.isNullOrEmpty(trimVlu)) {
                cellStrVlu = trimVlu;
            }

            // columnBeg must move by the full storage width even when the value is null, or every
            // later column would be read at the wrong offset.
            columnBeg += fileByteSize;

            Object cellValue;
            if (CommonUtils.isNullOrEmpty(cellStrVlu)) {
                values[i] = null;
            } else {
                if (columnType == 99) { // chars
                    // Decoding applies to text columns only, and only when the row status marks
                    // the row as encoded.
                    if (isEncoded) {
                        cellStrVlu = IniText.decodeText(cellStrVlu);
                    }
                    cellValue = cellStrVlu;

                } else if (columnType == 105) { // integer
                    cellValue = Base36Codec.parseInt36Boxed(cellStrVlu);

                } else if (columnType == 115) { // short
                    cellValue = Base36Codec.parseShort36Boxed(cellStrVlu);

                } else if (columnType == 98) { // byte
                    cellValue = Base36Codec.parseByte36Boxed(cellStrVlu);

                } else if (columnType == 108) { // long
                    cellValue = Base36Codec.parseLong36Boxed(cellStrVlu);

                } else if (columnType == 110 || columnType == 101) { // decimal, number
                    cellValue = Base36Codec.parseBigDecimal(cellStrVlu);

                } else if (columnType == 100) { // date
                    cellValue = Base36Codec.parseSqlDate(cellStrVlu);

                } else if (columnType == 116) { // timestamp
                    cellValue = Base36Codec.parseTimestamp(cellStrVlu);

                } else if (columnType == 67 || columnType == 66) { // long data reference
                    cellValue = Base36Codec.parseLong36Boxed(cellStrVlu);
                } else {
                    cellValue = null;
                }
                values[i] = cellValue;
            }
        }
        return values;
    }

    /**
     * Validates the buffer length against the expected row size for table or
     * index rows.
     *
     * @param bytes loaded row bytes
     * @param length expected row length
     * @param rowPos starting row position
     * @param isTable true for table rows; false for index rows
     * @throws Exception if buffer length is unexpected
     */
    private void checkRowSize(byte[] bytes, int length, Long rowPos, boolean isTable) throws Exception {
        // A null buffer counts as length 0.
        if (length == (bytes == null ? 0 : bytes.length)) {
            return;
        }

        String rowPosStr = rowPos == null ? "-" : rowPos.toString();
        String message;
        if (isTable) {
            message = getFileName() + " named table position:" + rowPosStr + " has unexpected row size!";
        } else {
            message = getIndexName() + " named index position:" + rowPosStr + " has unexpected row size!";
        }
        throw new Exception(message);
    }

    /**
     * Closes the open data file.
     *
     * @param rollbackPending true to close the long-data temp writer too
     * @return true if file was closed
     */
    private boolean closeTable(boolean rollbackPending) {
        LongDataFile writer = tempWriter;
        // The long-data writer is closed only when rollbackPending is true. close() always passes
        // true.
        if (writer != null && rollbackPending) {
            writer.closeQuietly();
        }

        try {
            return closeFileNow();
        } catch (Exception ex) {
            SqlLogger.getInstance().error("closeTABLEData:" + CommonUtils.describeException(ex));
            return false;
        }
    }

    /**
     * Creates an index file instance for the given index and caches it.
     *
     * @param indexName index name
     * @return created index file, or null if index definitions are unavailable
     */
    private IndexFile createIndex(String indexName) {
        if (indexDefs == null) {
            return null;
        }
        IndexRowMetadata indexMetadata = (IndexRowMetadata) indexDefs.get(indexName);
        IndexFile indexFile = new IndexFile(this, indexMetadata);
        if (indexes == null) {
            indexes = new LinkedHashMap();
        }
        indexes.put(indexName, indexFile);
        return indexFile;
    }

    private short commitIndexes(boolean tableInTemp) throws Exception {
        HashMap indexesFile = indexes;
        if (indexesFile == null) {
            return 0;
        }

        int committedIndexCount = 0;
        Iterator iterName = indexesFile.keySet().iterator();
        String indexName = null;

        while (iterName != null && iterName.hasNext()) {
            indexName = (String) iterName.next();
            IndexFile indexFile = getIndex(indexName);
            // An index is counted only when its commitTempRows returns true; tableInTemp is passed
            // on unchanged.
            if (indexFile.commitTempRows(tableInTemp)) {
                committedIndexCount++;
            }
        }
        return (short) committedIndexCount;
    }

    /**
     * Checks the end of the preceding row before data is written at the current
     * file pointer.
     *
     * @param dataFileOrj data file
     * @throws Exception if position is inside the table header or the check fails
     */
    private void rewriteRowHeader(RandomAccessFile dataFileOrj) throws Exception {
        // Refuses any position inside the header. It then checks that the bytes just before the
        // position end a row, so a write always starts on a row boundary. The header ends with the
        // same end marker, so the first row after it passes.
        long lTablePos = (dataFileOrj == null ? 0 : dataFileOrj.getFilePointer());
        if (lTablePos < config.getInfoHeaderSize()) {
            throw new Exception("Data can not be written on to table header part!");
        }

        byte rowSize = CommonConstants.defaultTypeCode;
        if (lTablePos < rowSize) {
            return;
        }

        dataFileOrj.seek(lTablePos - rowSize);
        byte[] tableRow2 = readBytes(dataFileOrj, rowSize);
        boolean isTable = (dataFileOrj == dataFile);
        writeBytes(tableRow2, rowSize, Long.valueOf(lTablePos), isTable);
    }

    /**
     * Writes the row (header and, unless deleted, the column values) at its row position.
     *
     * @param tableRow2 row to write
     * @return true if written
     * @throws Exception if the row cannot be written
     */
    private boolean writeRow(TableRow2 tableRow2) throws Exception {
        if (dataFile == null || tableRow2 == null) {
            return false;
        }

        Long rowDataPos = tableRow2.getRowDataPos();
        if (rowDataPos == null) {
            return false;
        }

        // rewriteRowHeader checks from the current pointer, so the seek must come first.
        dataFile.seek(rowDataPos);
        rewriteRowHeader(dataFile);

        // A plain row header is 1 status + 5 conId + 1 temp status + 13 sign nano + 52 bytes = 72;
        // an encrypted one is 1 + 5 + 1 + 13 + 11 = 31. infoRecSize + 7 gives the same totals (65
        // + 7 = 72, 24 + 7 = 31), so a deleted row is exactly its header.
        byte booleanValue = CommonUtils.toByteValue(tableRow2.getRecStatus());
        boolean isEncrypted = isFileEncrypted();
        short infoRecSize = (short) (isEncrypted ? 24 : 65);
        boolean isDeletedRow = isDeletedStatusCode(booleanValue);
        // A deleted row writes only its header; the rest of its record slot keeps the bytes
        // already there, including the old end marker.
        int dataRecSize = isDeletedRow ? (infoRecSize + 7) : config.getRecordLength();

        BytesBuffer bb;
        bb = new BytesBuffer(dataRecSize);
        bb.writeByte(booleanValue); // status

        Short conId = tableRow2.getConIdNew();
        String conIdStr = Base36Codec.toBase36String(conId);
        conIdStr = CommonUtils.padLeft2(conIdStr, 5);
        bb.writeString(conIdStr); // conId
        bb.writeString(CommonUtils.padLeft(Base36Codec.byteToString(tableRow2.getTempStatus()), 1)); // temp status

        boolean debug = CommonUtils.isDetailLevel();
        Long signNanoNew = tableRow2.getSignNanoNew();
        // A missing sign nano gets a fresh unique one. A new row whose sign nano has changed gets
        // its original sign nano back.
        if (signNanoNew == null) {
            signNanoNew = CommonUtils.nextUniqueNanoTime();
        } else if (tableRow2.isNew() && !tableRow2.isSignNanoSame()) {
            if (debug) {
                CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + "->DIKKAT!!! TableRowOriginNEW but SignNanoOriginal is different!!!");
            }
            signNanoNew = tableRow2.getSignNanoOrig();
        }
        String signNanoStr = Base36Codec.toBase36String(signNanoNew);
        signNanoStr = CommonUtils.padLeft2(signNanoStr, 13);
        bb.writeString(signNanoStr); // sign nano

        // The temp row position is stored only for rows with a conId in a plain file.
        short expTempPosSize = (short) (infoRecSize - 13);
        if (conId != null && !isEncrypted) {
            Long rowTempPos = tableRow2.getRowTempPos();
            if (rowTempPos != null) {
                String tempRowPosStr = Base36Codec.toBase36String(rowTempPos);
                tempRowPosStr = CommonUtils.padLeft2(tempRowPosStr, 13);
                bb.writeString(tempRowPosStr);
                // The 13 bytes of the temp position are taken out of the padding, so the header
                // length is the same with or without it.
                expTempPosSize -= 13;
            }
        }
        bb.writeString(CommonUtils.spaces(expTempPosSize));

        if (!isDeletedRow) {
            writeRowValues(bb, config, tableRow2.getValues());
            // Values and the row end marker follow the header, and the whole buffer must then be
            // exactly the record length.
            bb.writeString(getRowEndMarker());
        }

        byte[] tabRowBytes = bb.toByteArray();
        // Deleted rows carry no values or end marker, so only their size is checked.
        if (isDeletedRow) {
            checkRowSize(tabRowBytes, dataRecSize, rowDataPos, true);
        } else {
            writeBytes(tabRowBytes, dataRecSize, rowDataPos, true);
        }
        dataFile.write(tabRowBytes);

        if (debug) {
            CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + "->writeRowDataOnFile.tableRow:" + CommonUtils.LINE_SEPARATOR + tableRow2);
        }
        return true;
    }

    /**
     * Checks whether the table temp has operations within the current transaction.
     *
     * @return true if there are pending modifications
     */
    protected boolean hasTempTable() {
        TableTemp temp = tableTemp;
        return temp != null && temp.hasOperation();
    }

    protected void clearTempRows() {
        TableTemp temp = tableTemp;
        if (temp != null) {
            temp.clearOperation();
        }
    }

    public TableTemp getTempTable() {
        return tableTemp;
    }

    /**
     * Gets the rows changed within the current transaction.
     *
     * @return changed rows by row position, or null without a table temp
     */
    protected HashMap getTempRows() {
        TableTemp temp = tableTemp;
        if (temp == null) {
            return null;
        }
        return temp.getRows();
    }

    /**
     * Moves the table file pointer to the start of the table data.
     *
     * @return true if the table file is ready
     */
    public boolean rewindToData() throws Exception {
        if (!ensureOpen()) {
            return false;
        }
        long tableFilePos = dataFile.getFilePointer();
        long tableHeaderPos = config.getInfoHeaderSize();
        if (tableFilePos != tableHeaderPos) {
            dataFile.seek(tableHeaderPos);
        }
        return true;
    }

    /**
     * Positions the cursor at the start of the table or selected index results.
     *
     * @return true if cursor/start state is ready
     * @throws Exception if positioning fails
     */
    public boolean resetScan() throws Exception {
        if (selectedIndexDef == null) {
            return rewindToData();
        }
        // With an index selected, the table pointer is left alone and only the index's found rows
        // are cleared.
        IndexFile indexFile = selectedIndex;
        if (indexFile != null) {
            indexFile.clearFoundRows();
        }
        return true;
    }

    /**
     * Gets the index definitions by index name.
     *
     * @return index definition map
     */
    public HashMap getIndexDefs() {
        return indexDefs;
    }

    /**
     * Gets the currently selected index definition.
     *
     * @return selected index definition
     */
    public IndexRowMetadata getSelectedIndexDef() {
        return selectedIndexDef;
    }

    public Condition getPrimaryQuery() {
        return primaryQuery;
    }

    public Condition getSecondaryQuery() {
        return secondaryQuery;
    }

    /**
     * Writes the rows changed within the current transaction to the table file.
     *
     * @return true if one or more pending rows were written
     * @throws Exception if writing pending rows fails
     */
    public boolean commitTempRows() throws Exception {
        HashMap pendingRows = getTempRows();
        int pending = pendingRows == null ? 0 : pendingRows.size();
        if (pending == 0) {
            return false;
        }

        // The pending rows map was fetched before the operation is cleared, and is iterated
        // afterwards.
        tableTemp.clearOperation();
        Iterator keyIterator = pendingRows.keySet().iterator();

        while (keyIterator.hasNext()) {
            Long rowPos = (Long) keyIterator.next();
            TableRow2 row = (TableRow2) pendingRows.get(rowPos);
            // Blocked rows are written back as active rows.
            if (isBlockStatus(row.getRecStatus())) {
                row.setRecStatus(getActiveStatusCode());
            }
            writeRow(row);
        }
        return true;
    }

    /**
     * Rolls back pending index, row and long-data operations of the table.
     *
     * @return number of rows rolled back
     */
    public int rollbackPendingChanges() {
        // Index rows are rolled back first, then table rows, then long-data rows.
        int rollbackRowCount = rollbackIndexRows() + rollbackTempRows();
        LongDataFile writer = tempWriter;
        if (writer != null) {
            rollbackRowCount += writer.rollbackBlockedRows();
        }

        // For encrypted files the engine's table metadata is refreshed once anything was rolled
        // back.
        if (rollbackRowCount > 0 && fileInfo.isFixedType()) {
            String tableName = config.getTableFileName();
            DbOldEngine.getInstance().refreshTableMeta(fileInfo, tableName);
        }
        return rollbackRowCount;
    }

    /**
     * Gets the long-data temp writer, creating it when needed.
     *
     * @return long-data temp writer
     */
    public LongDataFile getOrCreateTempWriter() {
        if (tempWriter == null) {
            tempWriter = new LongDataFile(config, dataMode, keepOpen);
            TableTemp temp = tableTemp;
            if (temp != null) {
                // A writer created while a table temp exists takes over its DML operation; one
                // created before that does not.
                byte byteVlu = temp.getDmlOperation();
                tempWriter.createLongDataTemp(byteVlu);
            }
        }
        return tempWriter;
    }

    /**
     * Returns the current long-data temp writer without creating one.
     *
     * @return long-data temp writer, or null if it has not been created
     */
    public LongDataFile peekTempWriter() {
        return tempWriter;
    }

    /**
     * Gets the index files created for this table file.
     *
     * @return index files by index name
     */
    public HashMap getIndexes() {
        return indexes;
    }

    /**
     * Creates the index files of the indexes which contain a column used in
     * the given conditions.
     *
     * @param conditions conditions whose columns are checked
     * @return number of index files created
     */
    public int removeIndexesFor(ArrayList conditions) {
        // All loaded indexes are dropped first. An index is created only when a condition's column
        // is the same ColumnMeta object the index holds; a different object with the same name
        // does not count.
        indexes = null;
        if (indexDefs == null) {
            return 0;
        }

        int noe = conditions == null ? 0 : conditions.size();
        IndexRowMetadata indexRowMetadata;
        String indexName;
        Iterator iterName = indexDefs.keySet().iterator();

        while (iterName != null && iterName.hasNext()) {
            indexName = (String) iterName.next();
            indexRowMetadata = (IndexRowMetadata) indexDefs.get(indexName);

            ColumnMeta columnMetaCnd;
            ColumnMeta columnMetaIndex;
            for (int i = 0; i < noe; i++) {
                columnMetaCnd = ((Condition) conditions.get(i)).getLeftColumnClause().getProcessColumnMetadata();
                String columnName = columnMetaCnd == null ? null : columnMetaCnd.getName();
                columnMetaIndex = indexRowMetadata.getColumnByName(columnName);
                if (columnMetaIndex != null && columnMetaIndex == columnMetaCnd) {
                    createIndex(indexName);
                    break;
                }
            }
        }
        return indexes == null ? 0 : indexes.size();
    }

    /**
     * Inserts the row position into every loaded index with the key values of
     * the index.
     *
     * @param tableRowPos row position
     * @param printData   prints the index search of the affected indexes
     * @return number of affected indexes
     */
    public short insertIntoIndexes(Long tableRowPos, boolean printData) throws Exception {
        HashMap indexesFile = indexes;
        if (indexesFile == null || tableRowPos == null) {
            return 0;
        }

        int insertedIndexCount = 0;
        Iterator iterName = indexesFile.keySet().iterator();
        String indexName = null;
        IndexFile indexFile;

        while (iterName != null && iterName.hasNext()) {
            indexName = (String) iterName.next();

            indexFile = getIndex(indexName);
            // An index is counted only when insertRow returns a row.
            if (indexFile.insertRow(tableRowPos, indexFile.getIndexDef().getOldValues()) != null) {
                if (printData) {
                    CommonUtils.printLine(indexFile.getIndexSearch().describe());
                }
                insertedIndexCount += 1;
            }
        }
        return (short) insertedIndexCount;
    }

    /**
     * Writes the committed state of one row to the table file.
     *
     * @param recStatus   row status
     * @param tableRowPos table row position
     * @param tempRowPos  temp row position holding the new values of an updated row
     * @throws Exception if the row cannot be committed
     */
    protected void commitRow(Byte recStatus, Long tableRowPos, Long tempRowPos) throws Exception {
        // One sign nano is used both for the committed row and for the deletion of its temp row.
        Long signNanoNew = CommonUtils.nextUniqueNanoTime();
        if (isDeletedStatus(recStatus)) {
            deleteRowAt(tableRowPos, signNanoNew);
            return;
        }
        if (isBlockStatus(recStatus)) {
            recStatus = getActiveStatusCode();
        }
        byte[] bytes = buildHeaderRow(recStatus, signNanoNew);
        boolean isUpdated = isNewStatus(recStatus);
        Long headerRowPos = null;
        if (isUpdated) {
            if (tempRowPos == null) {
                throw new Exception("CommitRowTable TempPos is unknown for RowPos:" + tableRowPos + "!");
            }
            // The new values are taken from the temp row under the new header.
            seekRow(tempRowPos);
            // The whole temp record is read, then its leading bytes are overwritten with the
            // committed header. The values come from the temp row, and the header comes from this
            // commit.
            byte[] tempBytes = new byte[config.getRecordLength()];
            writeBytesAt(tempBytes, tempRowPos.longValue());
            int headerLen = CommonUtils.lengthOf(bytes);
            for (int i = 0; i < headerLen; i++) {
                tempBytes[i] = bytes[i];
            }
            bytes = tempBytes;
        } else {
            if (!isActiveStatus(recStatus)) {
                throw new Exception("RecStatus(" + recStatus + ") for Table Commit is invalid!");
            }
            tempRowPos = null;
            headerRowPos = tableRowPos;
        }
        // The table row is written before the temp row is deleted, because until then the temp row
        // holds the only copy of the new values.
        seekRow(tableRowPos);
        dataFile.write(bytes);
        if (CommonUtils.isDetailLevel()) {
            CommonUtils.printLine("->commitRowTable.bytesWrite.rowPos:" + tableRowPos + ", signNanoNew:"
                    + CommonUtils.formatNanos(signNanoNew.longValue()));
        }
        if (tempRowPos != null) {
            deleteRowAt(tempRowPos, signNanoNew);
        }
        // Only rows committed in place are verified; for updates headerRowPos stays null.
        if (headerRowPos != null) {
            seekRowWithRepair(dataFile, headerRowPos);
        }
    }

    /**
     * Marks a table row as deleted at the given file position.
     *
     * @param rowPos target row position
     * @param signLong deletion signature in nanos
     * @throws Exception if file access fails
     */
    protected void deleteRowAt(Long rowPos, Long signLong) throws Exception {
        seekRow(rowPos);
        byte[] bytes = buildHeaderRow(Byte.valueOf(getDeletedStatusCode()), signLong);
        dataFile.write(bytes);
        // In temp mode the deleted position is handled in the file through updateRowRange.
        // Otherwise it goes to the engine as a row index.
        if (!fileInfo.isFixedType()) {
            updateRowRange(dataFile, rowPos);
        } else if (rowPos != null) {
            String tableFileName = config.getTableFileName();
            long rowIndex = toRowIndex(rowPos.longValue());
            DbOldEngine.getInstance().updateDeletedRowPos(fileInfo, tableFileName, tableFileName, rowIndex);
        }

        if (CommonUtils.isFullLevel()) {
            String signLongStr = (signLong == null ? "-" : CommonUtils.formatNanos(signLong.longValue()));
            CommonUtils.printLine("->deleteRowByPos.TableRowPos:" + rowPos + ", signNanoNew:" + signLongStr);
        }
    }

    public void setIndexDefs(HashMap indexDefs) {
        this.indexDefs = indexDefs;
    }

    public void setSelectedIndexDef(IndexRowMetadata selectedIndexDef) {
        this.selectedIndexDef = selectedIndexDef;
    }

    public void setPrimaryQuery(Condition primaryQuery) {
        this.primaryQuery = primaryQuery;
    }

    public boolean openFile(String dataMode, boolean openTableSettings) throws Exception {
        dataFile = null;
        final String shortFileName = getFileAlias();
        if (CommonUtils.isNullOrEmpty(shortFileName)) {
            return false;
        }
        if (openTableSettings) {
            if (config.getRecordLength() <= 0) {
                return false;
            }
            if (config.getColumnCount() <= 0) {
                return false;
            }
        }

        // The name from fileTypeCodeOf is tried first; the plain name is used only when that file
        // does not exist.
        File fileObj = new File(CommonUtils.fileTypeCodeOf(shortFileName));
        if (!fileObj.exists()) {
            fileObj = new File(shortFileName);
        }
        dataFile = new RandomAccessFile(fileObj, dataMode);
        if (CommonUtils.isBasicLevel()) {
            CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + getFileName() + " Table file opened." + CommonUtils.LINE_SEPARATOR + CommonUtils.repeatChar(30, '-'));
        }
        // Encrypted files get no header read here.
        if (openTableSettings && !isFileEncrypted()) {
            boolean headerEn;
            try {
                headerEn = readHeader();
            } catch (Exception ex) {
                close();
                throw ex;
            }
            if (!headerEn) {
                close();
                return false;
            }
        }
        return true;
    }

    /**
     * Inserts a new table row with the provided column values. The row stays
     * temporary until the transaction is committed or rolled back.
     *
     * @param insertData column values for the new row
     * @return inserted table row
     * @throws Exception if insert cannot be completed
     */
    public TableRow2 insertRow(Object[] insertData) throws Exception {
        int noe = CommonUtils.lengthOf(insertData);
        if (noe == 0) {
            throw new Exception("No data for insert!");
        }
        if (!hasTempTable()) {
            throw new Exception("TableTemp required!");
        }
        if (!ensureOpen()) {
            return null;
        }

        int columnCount = config.getColumnCount();
        if (columnCount != noe) {
            throw new Exception("Data number to be inserted is not convenient!");
        }

        // Inserts into a table are done one at a time.
        String tableName = config.getTableName();
        DbOldEngine dbEng = DbOldEngine.getInstance();
        // The lock covers both finding the free position and writing the row, so two inserts can
        // not take the same deleted row or the same file end.
        dbEng.acquireInsertLock(tableName);
        TableRow2 tableRow2;

        try {
            Long informLongNow = findFreeRowPos();
            if (informLongNow == null) {
                // With no reusable row, the new row is appended at the current file end.
                informLongNow = dataFile.length();
            }
            if (CommonUtils.isFullLevel()) {
                CommonUtils.printLine("->insertRowData.rowPos:" + informLongNow);
            }

            tableRow2 = new TableRow2();
            tableRow2.setRowDataPos(informLongNow);
            tableRow2.setValues(insertData);
            // insertRow passes 105 as temp status, updateRow 117 and deleteRow 100. findNextRow
            // depends on these codes.
            fixNewRecConTempStatus((byte) 105, tableRow2);

            tableRow2.setConIdOrig(tableRow2.getConIdNew());
            tableRow2.markNew();
            // The row is written to the file before it is added to the table temp, so a failing
            // write leaves the temp unchanged.
            writeRow(tableRow2);
            tableTemp.addRow(tableRow2);
        } finally {
            dbEng.releaseInsertLock(tableName);
        }
        return tableRow2;
    }

    /**
     * Gets a cached index file by name, creating the index files if none exist.
     *
     * @param indexName index name
     * @return index file, or null if not available
     */
    protected IndexFile getIndex(String indexName) {
        // With no indexes loaded, index files are created for every definition. This also happens
        // after removeIndexesFor matched none.
        if (indexes == null) {
            rebuildIndexes();
            if (indexes == null) {
                return null;
            }
        }
        return (IndexFile) indexes.get(indexName);
    }

    /**
     * Deletes the index rows of the given table row position from every loaded index.
     *
     * @param activeRowPos table row position
     * @return number of deleted index rows
     * @throws Exception if an index row could not be deleted
     */
    public short deleteIndexRows(Long activeRowPos) throws Exception {
        HashMap indexesFile = indexes;
        if (indexesFile == null || activeRowPos == null) {
            return 0;
        }

        String indexName;
        IndexFile indexFile;
        IndexRow indexRow;
        int offsetCount = 0;

        Iterator iterName = indexesFile.keySet().iterator();
        while (iterName != null && iterName.hasNext()) {
            indexName = (String) iterName.next();

            indexFile = getIndex(indexName);
            // Every loaded index must find the row; the first one that does not stops the loop
            // with an exception.
            indexRow = indexFile.deleteRowByValues(activeRowPos, indexFile.getIndexDef().getOldValues());
            if ((indexRow == null ? null : indexRow.getRowIndexPos()) == null) {
                throw new Exception("IndexName:" + indexName + ", RowDataPos:" + activeRowPos + " could not be deleted!");
            }
            offsetCount += 1;
        }
        return (short) offsetCount;
    }

    /**
     * Replaces the index rows of the given table row position with the new
     * index values in every loaded index.
     *
     * @param activeRowPos table row position
     * @param printData    prints the last index values
     * @return number of updated index rows
     * @throws Exception if an index row could not be updated
     */
    public short updateIndexRows(Long activeRowPos, boolean printData) throws Exception {
        HashMap indexesFile = indexes;
        if (indexesFile == null || activeRowPos == null) {
            return 0;
        }

        boolean IS_SIGN = this.fileInfo.isFixedType();
        Long lastRowSignNano;
        String indexName;
        IndexFile indexFile;
        IndexRowMetadata indexRowMetadata;
        IndexRow indexRow;
        Long indexRowPos;
        Object[] indexValues;

        int insertedIndexCount = 0;
        Iterator iterName = indexes.keySet().iterator();
        while (iterName != null && iterName.hasNext()) {
            indexName = (String) iterName.next();

            indexFile = getIndex(indexName);
            indexRowMetadata = indexFile.getIndexDef();
            if (printData) {
                CommonUtils.printLine("indexRowMetadataLast:" + indexRowMetadata.getValuesString());
            }

            indexValues = indexRowMetadata.getOldValues();
            // The row must be found under its old key values, otherwise the update stops with an
            // exception.
            indexRow = indexFile.deleteRowByValues(activeRowPos, indexValues);
            indexRowPos = indexRow == null ? null : indexRow.getRowIndexPos();
            if (indexRowPos == null) {
                throw new Exception("IndexName:" + indexName + ", RowDataPos:" + activeRowPos + ", OriginalValues:" +
                        CommonUtils.joinComma(indexValues) + " could not be updated!");
            }

            // Add the row again with the new values.
            indexValues = indexRowMetadata.getValues();
            // Encrypted files reinsert the row at the same index row position with its old sign
            // nano, or 0 when none was stored.
            if (IS_SIGN) {
                lastRowSignNano = indexRow.getSignNanoOrig();
                if (lastRowSignNano == null) {
                    lastRowSignNano = 0L;
                }
                indexFile.insertRowInTree(activeRowPos, indexRowPos, lastRowSignNano, indexValues);
            } else {
                indexFile.insertRow(activeRowPos, indexValues);
            }
            insertedIndexCount += 1;
        }
        return (short) insertedIndexCount;
    }

    /**
     * Restores the table state of one row depending on its pending status.
     *
     * @param recStatusTyp row status
     * @param tableRowPos  table row position
     * @param tempRowPos   row position to delete
     * @throws Exception if rollback cannot be completed
     */
    protected void rollbackRow(Byte recStatusTyp, Long tableRowPos, Long tempRowPos) throws Exception {
        byte recStatus = CommonUtils.toByteValue(recStatusTyp);
        // New rows keep both positions as given. Active or blocked rows are removed themselves:
        // their position moves to tempRowPos and no header is restored. Deleted rows only get
        // their header restored.
        if (!isNewStatusCode(recStatus)) {
            if (!isActiveStatusCode(recStatus) && !isBlockStatusCode(recStatus)) {
                if (!isDeletedStatusCode(recStatus)) {
                    throw new Exception("RecStatus(" + recStatusTyp + ") for Table Rollback is invalid!");
                }
                tempRowPos = null;
            } else {
                // The row itself is removed.
                tempRowPos = tableRowPos;
                tableRowPos = null;
            }
        }

        Long signLong = CommonUtils.nextUniqueNanoTime();

        if (tableRowPos != null) {
            // The original row header is restored.
            seekRow(tableRowPos);
            // The status byte is read past, so the header is written from the byte after it.
            dataFile.readByte();
            byte[] bytes = buildHeaderRow((Byte) null, signLong);
            dataFile.write(bytes);
            if (CommonUtils.isDetailLevel()) {
                CommonUtils.printLine("->rollbackRowTable.rowPosHeaderUpdate:" + tableRowPos + ", signNanoNew:" + CommonUtils.formatNanos(signLong.longValue()));
            }
        }
        if (tempRowPos != null) {
            deleteRowAt(tempRowPos, signLong);
        }
    }

    public void setSecondaryQuery(Condition secondaryQuery) {
        this.secondaryQuery = secondaryQuery;
    }

    /**
     * Creates the table file with its header.
     *
     * @param overwrite allows writing over an existing file
     * @return true if the file was created and closed
     * @throws Exception if the table cannot be created
     */
    public boolean createFile(boolean overwrite) throws Exception {
        String shortTableName = getFileName();
        if (CommonUtils.isNullOrEmpty(shortTableName)) {
            throw new Exception("Table name is unknown!");
        }
        final String shortFileName = getFileAlias();
        if (CommonUtils.isNullOrEmpty(shortFileName)) {
            throw new Exception("Table full file name is unknown!");
        }

        config.setCharsetName("UTF-8");

        boolean BOM_ignore = isAlternateFormat();
        byte[] tableNameBytes = encodeString(shortTableName, "UTF-8", BOM_ignore);
        // The limit is checked on the encoded bytes, not on characters, and leaves 2 bytes of the
        // 30-byte field unused.
        if (CommonUtils.lengthOf(tableNameBytes) > 28) {
            throw new Exception("Table name can be maximum 28 characters!");
        }

        if (!overwrite && FileUtils.fileVariantExists(shortFileName)) {
            throw new Exception(shortFileName + " named table file is exists! File can not be written on!");
        }
        // Only metadata without columns is accepted.
        if (config.getColumnCount() > 0) {
            throw new Exception(config + " is full!");
        }

        BytesBuffer byteBuffer = new BytesBuffer(tableHeaderLen);

        // Sign code (0-4)
        writeStringField(byteBuffer, "SSHST", 5, false);
        // Sign version prefix (5-9)
        writeStringField(byteBuffer, "TD", 5, false);
        // Sign version number (10-19)
        writeStringField(byteBuffer, Double.toString(1.2), 10, false);
        config.setTableVersion(1.2);

        // Header size (20-25)
        int sysInfoHeaderSize = tableHeaderLen;
        String sysInfoHeaderSizeStr = CommonUtils.padLeft(Base36Codec.toBase36String(sysInfoHeaderSize), 6);
        byteBuffer.writeString(sysInfoHeaderSizeStr);
        config.setInfoHeaderSize(sysInfoHeaderSize);
        // Encoded flag (26)
        byteBuffer.writeByte(boolToFlagChar(BOM_ignore));
        // Charset name (27-41)
        writeStringField(byteBuffer, "UTF-8", 15, BOM_ignore);
        // Table name (42-71)
        writePaddedBytes(byteBuffer, tableNameBytes, 30);

        // Deleted rows start and end positions (72-97)
        byteBuffer.writeString(CommonUtils.spaces(13));
        byteBuffer.writeString(CommonUtils.spaces(13));
        // Column definitions length (98-103)
        byteBuffer.writeString(CommonUtils.spaces(6));
        // Index definitions length (104-106)
        byteBuffer.writeString(CommonUtils.spaces(3));
        // Reserved part (107-2593)
        byteBuffer.writeString(CommonUtils.spaces(fileHeaderLen));
        // End of header marker (2594-2595)
        byteBuffer.writeString(getRowEndMarker());

        byte[] markerRow = byteBuffer.toByteArray();
        // validateRow checks the built header against the full header length before anything is
        // written.
        validateRow(markerRow, tableHeaderLen, null);
        // An empty file is created first. openFile is told not to read table settings, because
        // there is no header yet.
        FileUtils.writeFile(CommonUtils.fileTypeCodeOf(shortFileName), "");
        if (!openFile("rw", false)) {
            return false;
        }
        dataFile.write(markerRow);
        return closeFileNow();
    }

    /**
     * Reads a row from the specified position, or from the current position
     * if no position is given. For a blocked row of another connection the
     * values of its temp row are taken when allowed.
     *
     * @param informReadOrg row position, or null for the current position
     * @return TableRow2 value or null
     * @throws Exception if the row cannot be read
     */
    public TableRow2 fetchRow(Long informReadOrg) throws Exception {
        TableRow2 tableRow2 = readRow(informReadOrg, true);
        if (tableRow2 == null) {
            return null;
        }
        if (tableRow2.isInTemp()) {
            return tableRow2;
        }

        Byte tempStatus = tableRow2.getTempStatus();
        // Rows with temp status 117 (the code updateRow and insertTempRowForUpdate set) and a new
        // status take their values from their temp row.
        if (tempStatus != null && tempStatus.byteValue() == 117) {
            if (!isNewStatusCode(CommonUtils.toByteValue(tableRow2.getRecStatus()))) {
                return tableRow2;
            }

            Long rowTempPos = tableRow2.getRowTempPos();
            if (rowTempPos == null) {
                return tableRow2;
            }
            Short conIdTempOrig = tableRow2.getConIdOrig();
            boolean isSameUser = CommonUtils.equalsNullSafe(conIdTempOrig, fileInfo.requireConnectionId());

            boolean debug = CommonUtils.isFullLevel();
            // Pending values of another connection are shown only when the table temp is for an
            // insert.
            if (!isSameUser) {
                boolean isInsert = isInsertAllowed();
                if (debug) {
                    CommonUtils.printLine("-->updateRowDataCaringConIdUpdate(ConIdDifferent).DmlOperationInsert:" + isInsert);
                }
                if (!isInsert) {
                    return tableRow2;
                }
            }

            // The pointer is restored in finally, so a sequential scan goes on after this row and
            // not after the temp row.
            long lastFilePos = dataFile.getFilePointer();
            try {
                if (debug) {
                    CommonUtils.printLine("-->updateRowDataCaringConIdUpdate.SKIP(ConId:" + conIdTempOrig +
                            ", FROM:" + (tableRow2.getRowDataPos()) + ", TO:" + rowTempPos + ") --------");
                }
                // flushExpired is false so that the temp row itself is not converted.
                TableRow2 tabRowTemp = readRow(rowTempPos, false);
                if (tabRowTemp == null) {
                    throw new Exception("->updateRowDataCaringConIdUpdate.rowTempPos:" + rowTempPos + " is invalid!");
                }
                tableRow2.setValues(tabRowTemp.getValues());
            } finally {
                dataFile.seek(lastFilePos);
            }
            return tableRow2;
        }
        return tableRow2;
    }

    /**
     * Reads a row from the specified position, or from the current position
     * if no position is given. Rows of the table temp are returned from there.
     *
     * @param requestedRowPos row position, or null for the current position
     * @param flushExpired   converts the row of a connection when true
     * @return TableRow2 value or null
     * @throws Exception if the row cannot be read
     */
    public TableRow2 readRow(Long requestedRowPos, boolean flushExpired) throws Exception {
        if (!ensureOpen()) {
            return null;
        }

        boolean debug = CommonUtils.isFullLevel();
        // A row held by the table temp takes priority over the file, matched by position. With no
        // position given, the current file pointer is the key.
        if (hasTempTable()) {
            Long tempRowKey = (requestedRowPos != null ? requestedRowPos : getFilePointer());
            TableRow2 tabReadTemp = tableTemp.getRow(tempRowKey);
            if (tabReadTemp != null) {
                if (debug) {
                    CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + "->fetchRowData(" + getFileName() +
                            ").tableTemp(" + requestedRowPos + "):" + CommonUtils.LINE_SEPARATOR + tabReadTemp);
                }
                return tabReadTemp;
            }
        }

        long lCurrPointer = dataFile.getFilePointer();
        if (requestedRowPos == null) {
            // A fresh file pointer is at 0, inside the header, so reading starts at the first row
            // after the header instead.
            if (lCurrPointer == 0) {
                int lCurrPointer2 = config.getInfoHeaderSize();
                if (lCurrPointer2 > 0) {
                    lCurrPointer = lCurrPointer2;
                    dataFile.seek(lCurrPointer);
                }
            }
            requestedRowPos = lCurrPointer;
        } else {
            long rowPos = requestedRowPos;
            if (lCurrPointer != rowPos) {
                dataFile.seek(rowPos);
                lCurrPointer = rowPos;
            }
        }

        int dataRecSize = config.getRecordLength();
        // A record that would run past the file end counts as the end of the table. If keepOpen is
        // set, the file is closed at this point.
        if ((dataRecSize + lCurrPointer) > dataFile.length()) {
            if (keepOpen) {
                closeFileNow();
            }
            return null;
        }

        byte recStatus = dataFile.readByte();
        // bytes holds the record without its status byte, so its offsets are one less than the
        // offsets writeRow uses: conId 0-4, temp status 5, sign nano 6-18, temp row position
        // 19-31.
        byte[] bytes = new byte[dataRecSize - 1]; // without the status byte
        writeBytesAt(bytes, lCurrPointer + 1L);

        TableRow2 tableRow2 = new TableRow2();
        tableRow2.setRowDataPos(requestedRowPos);
        tableRow2.setRecStatus(recStatus);
        String stringConId = new String(bytes, 0, 5);
        stringConId = CommonUtils.trimText(stringConId);
        Short conId = Base36Codec.parseShortOrNull(stringConId);
        tableRow2.setConIdNew(conId);
        tableRow2.setConIdOrig(conId);
        String tempStatusStr = new String(bytes, 5, 1);
        tempStatusStr = CommonUtils.trimText(tempStatusStr);
        tableRow2.setTempStatus(Base36Codec.parseCharAsByte(tempStatusStr));

        String signNanoStr = new String(bytes, 6, 13);
        signNanoStr = CommonUtils.trimText(signNanoStr);
        Long signLongNew = Base36Codec.parseLongOrNull(signNanoStr);
        tableRow2.setSignNanoNew(signLongNew);
        int rowBegin;
        boolean isFileEncrypted = isFileEncrypted();
        // Values start right after the header: 30 in this array is file offset 31 for encrypted
        // files, and 71 is offset 72 for plain files. These match the header lengths written by
        // writeRow.
        if (isFileEncrypted) {
            rowBegin = 30;
        } else {
            // The temp row position is read only when a conId is present, because writeRow stores
            // it only then.
            if (conId != null) {
                String rowTempPosStr = new String(bytes, 19, 13);
                rowTempPosStr = CommonUtils.trimText(rowTempPosStr);
                tableRow2.setRowTempPos(Base36Codec.parseLongOrNull(rowTempPosStr));
            }
            rowBegin = 71;
        }
        tableRow2.setValues(parseRowValues(recStatus, bytes, rowBegin, config));

        if (conId != null && flushExpired) {
            convertExpiredRecord(tableRow2);
        }

        if (debug) {
            CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + "->fetchRowData(" + getFileName() +
                    ").rafDataFile(" + requestedRowPos + "):" + CommonUtils.LINE_SEPARATOR + tableRow2);
        }
        return tableRow2;
    }

    /**
     * Gets an existing index file or creates one for the given index name.
     *
     * @param indexName index name
     * @return index file
     */
    protected IndexFile getOrCreateIndex(String indexName) {
        IndexFile indexFile = getIndex(indexName);
        if (indexFile == null) {
            indexFile = createIndex(indexName);
        }
        return indexFile;
    }

    /**
     * Moves the table file pointer to a row position with table file checks.
     *
     * @param rowPos target row position
     * @throws Exception if position or file state is invalid
     */
    protected void seekRow(Long rowPos) throws Exception {
        if (rowPos == null) {
            throw new Exception("SeekAndCheck RowPos is unknown!");
        }
        if (!ensureOpen()) {
            throw new Exception("RafDataOpen could not be opened!");
        }
        seekToRow(dataFile, rowPos.longValue());
    }

    /**
     * Reads the row-position value stored after the given table row position.
     *
     * @param tableRowPos table row position
     * @return stored row position, or null when unavailable
     * @throws IOException if read fails
     */
    protected Long readNextRowPos(Long tableRowPos) throws IOException {
        if (tableRowPos == null) {
            return null;
        }
        return readNumberAfter(dataFile, tableRowPos.longValue());
    }

    /**
     * Reads the next row to be shown after the given row, skipping deleted rows
     * and the temp rows of the transactions.
     *
     * @param tableRow previous row, or null for the current position
     * @return next row, or null at the end of the table
     * @throws Exception if a row cannot be read
     */
    public TableRow2 findNextRow(TableRow2 tableRow) throws Exception {
        while (true) {
            // Next position = previous position + record length. With a 2596-byte header and
            // 200-byte records, the rows are at 2596, 2796, 2996 and so on.
            tableRow = fetchRow(tableRow == null ? null : Long.valueOf(CommonUtils.toLongOrZero(tableRow.getRowDataPos()) + config.getRecordLength()));
            if (tableRow == null || isShownRow(tableRow)) {
                return tableRow;
            }
        }
    }

    /**
     * Whether findNextRow shows the row to this connection; IndexFile shows its keys by the same
     * rule.
     */
    boolean isShownRow(TableRow2 tableRow) {
        byte recStatus = CommonUtils.toByteValue(tableRow.getRecStatus());
        if (isDeletedStatusCode(recStatus)) {
            return false;
        }
        // Rows without a connection of their last change are committed and always shown.
        Short conIdOrig = tableRow.getConIdNew();
        if (conIdOrig == null) {
            return true;
        }
        boolean isSameCon = CommonUtils.equalsNullSafe(conIdOrig, fileInfo.requireConnectionId());
        byte tempStatus = CommonUtils.toByteValue(tableRow.getTempStatus());
        // A blocked row is shown only to its own connection, and only with temp status 105,
        // which insertRow sets. Other blocked rows, such as temp rows, are skipped.
        if (isBlockStatusCode(recStatus)) {
            return isSameCon && tempStatus == 105;
        }
        // Rows owned by another connection are shown as they are. The own connection's rows
        // with temp status 100, which deleteRow sets, are hidden.
        return !isSameCon || tempStatus != 100;
    }

    /**
     * Writes a temp row holding the values of the row to be updated and stores
     * its position in the row.
     *
     * @param tableRow row to be updated
     * @return true if the temp row was written
     * @throws Exception if the temp row cannot be written
     */
    protected boolean insertTempRowForUpdate(TableRow2 tableRow) throws Exception {
        boolean isOpen = ensureOpen();
        boolean sameTempRow = false;
        if (!isOpen) {
            return false;
        }
        Short conId = fileInfo.requireConnectionId();
        boolean isSameCon = CommonUtils.equalsNullSafe(tableRow.getConIdOrig(), conId);
        Long tempRowPos = tableRow.getRowTempPos();
        // When a connection already holds a temp row for this row, it writes over that temp row
        // and takes no insert lock.
        if (isSameCon && tempRowPos != null) {
            sameTempRow = true;
        }
        boolean debug = CommonUtils.isFullLevel();
        String tableName = null;
        DbOldEngine dbEng;
        if (!sameTempRow) {
            tableName = config.getTableName();
            dbEng = DbOldEngine.getInstance();
            dbEng.acquireInsertLock(tableName);
        } else {
            dbEng = null;
        }
        boolean written;
        try {
            if (sameTempRow) {
                if (debug) {
                    CommonUtils.printLine("-rowBlockTablePos.SAME_TEMP_ROW:" + tempRowPos);
                }
            } else {
                // A new temp row reuses a deleted row, reading at most 128 rows, or is appended at
                // the file end.
                Long freeRowPos = findDeletedRowStart(127);
                tempRowPos = freeRowPos == null ? Long.valueOf(dataFile.length()) : freeRowPos;
                if (debug) {
                    CommonUtils.printLine("-rowBlockTablePos.NEW_TEMP_ROW:" + tempRowPos);
                }
            }
            TableRow2 tempRow = new TableRow2();
            tempRow.setRowDataPos(tempRowPos);
            tempRow.setRecStatus(getBlockStatusCode());
            tempRow.setTempStatus((byte) 117);
            tempRow.setConIdNew(conId);
            tempRow.setConIdOrig(conId);
            tempRow.markNew();
            tempRow.setSignNanoNew(CommonUtils.nextUniqueNanoTime());
            tempRow.setValues(tableRow.getValues());
            // The temp row points back to the original row. The original row gets the temp
            // position only after the write succeeds.
            tempRow.setRowTempPos(tableRow.getRowDataPos());
            written = writeRow(tempRow);
            if (written) {
                tableRow.setRowTempPos(tempRowPos);
                if (CommonUtils.isFullLevel()) {
                    CommonUtils.printLine(CommonUtils.LINE_SEPARATOR
                            + "->insertTempRowDataForUpdate.tableRowUpdate.rowBlockPos:" + tempRowPos);
                }
            }
        } finally {
            if (dbEng != null) {
                dbEng.releaseInsertLock(tableName);
            }
        }
        return written;
    }

    public TableTemp createTableTemp(byte dmlOperation) {
        return tableTemp = new TableTemp(dmlOperation);
    }

    /**
     * Writes the blocked row of the current connection again.
     *
     * @param tableRow blocked row
     * @return true if written
     * @throws Exception if the row belongs to another connection or cannot be written
     */
    protected boolean updateTempRowForBlock(TableRow2 tableRow) throws Exception {
        Long rowPos = tableRow.getRowDataPos();
        if (rowPos == null) {
            return false;
        }
        Short conId = fileInfo.requireConnectionId();
        if (!CommonUtils.equalsNullSafe(tableRow.getConIdOrig(), conId)) {
            throw new Exception("updateTempRowDataForBlock.TableRowPos:" + rowPos + " is invalid!");
        }
        if (CommonUtils.isFullLevel()) {
            CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + "->updateTempRowDataForBlock.TableRowBlock.RowPos:" + rowPos);
        }
        if (!ensureOpen()) {
            return false;
        }
        return writeRow(tableRow);
    }

    /**
     * Deletes the temp row of the row and clears its temp row position.
     *
     * @param tableRow row with a temp row
     * @return true if deleted
     * @throws Exception if the row belongs to another connection or cannot be deleted
     */
    protected boolean deleteTempRowForDelete(TableRow2 tableRow) throws Exception {
        Long tempRowPos = tableRow.getRowTempPos();
        if (tempRowPos == null) {
            return false;
        }
        Short conId = fileInfo.requireConnectionId();
        if (!CommonUtils.equalsNullSafe(tableRow.getConIdOrig(), conId)) {
            throw new Exception("deleteTempRowDataForDelete.TableRowBlockPos:" + tempRowPos + " is invalid!");
        }
        if (CommonUtils.isFullLevel()) {
            CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + "->deleteTempRowDataForDelete.tableRowUpdate.rowBlockPos:" + tempRowPos);
        }
        deleteRowAt(tempRowPos, tableRow.getSignNanoNew());
        tableRow.setRowTempPos(null);
        return true;
    }

    /**
     * Registers an update of the row in the table temp after validating its values.
     *
     * @param tableRow updated row
     * @return result of adding the row to the table temp
     * @throws Exception if there is no table temp or the values are unsuitable
     */
    public boolean updateRow(TableRow2 tableRow) throws Exception {
        if (!hasTempTable()) {
            throw new Exception("TableTemp required!");
        }
        if (!ensureOpen()) {
            return false;
        }
        if (tableRow.getRowDataPos() == null) {
            return false;
        }
        fixNewRecConTempStatus((byte) 117, tableRow);
        // The values are validated with no buffer, so nothing is written; the row is only
        // registered in the table temp.
        writeRowValues(null, config, tableRow.getValues());
        return tableTemp.addRow(tableRow);
    }

    /**
     * Registers a delete of the row in the table temp.
     *
     * @param tableRow deleted row
     * @return result of adding the row to the table temp
     * @throws Exception if there is no table temp
     */
    public boolean deleteRow(TableRow2 tableRow) throws Exception {
        if (!hasTempTable()) {
            throw new Exception("TableTemp required!");
        }
        if (!ensureOpen()) {
            return false;
        }
        Long rowPos = tableRow.getRowDataPos();
        if (rowPos == null) {
            return false;
        }
        fixNewRecConTempStatus((byte) 100, tableRow);
        // Encrypted files report the row to the engine as deleted at once, before the commit.
        if (fileInfo.isFixedType()) {
            String tableFileName = config.getTableFileName();
            long rowIndex = toRowIndex(rowPos.longValue());
            DbOldEngine.getInstance().updateDeletedRowPos(fileInfo, tableFileName, tableFileName, rowIndex);
        }
        return tableTemp.addRow(tableRow);
    }

    /**
     * Writes the temp header of the row at its row position.
     *
     * @param tableRow row
     * @return true
     * @throws Exception if the header cannot be written
     */
    protected boolean writeTempRowHeader(TableRow2 tableRow) throws Exception {
        seekRow(tableRow.getRowDataPos());
        byte[] bytes = buildRecordRow(tableRow);
        dataFile.write(bytes);
        if (CommonUtils.isFullLevel()) {
            CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + "->writeUpdateRowHeaderForTemp.tableRow:"
                    + CommonUtils.LINE_SEPARATOR + tableRow);
        }
        return true;
    }

    @Override
    protected boolean isInsertAllowed() {
        TableTemp temp = tableTemp;
        return temp != null && temp.isInsert();
    }

    public boolean openReadOnly() throws Exception {
        return openFile("r", true);
    }

    public boolean openReadWrite() throws Exception {
        return openFile("rw", true);
    }

    public boolean close() {
        return closeTable(true);
    }

    /**
     * Closes the selected index file.
     *
     * @return true if closed
     */
    public boolean closeSelectedIndex() {
        IndexFile indexFile = selectedIndex;
        if (indexFile == null) {
            return false;
        }
        return indexFile.closeQuietly();
    }

    /**
     * Closes the loaded index files.
     *
     * @return number of closed indexes
     */
    public short closeIndexes() {
        HashMap indexesFile = indexes;
        if (indexesFile == null) {
            return 0;
        }

        int closeCount = 0;
        Iterator iterName = indexesFile.keySet().iterator();
        String indexName = null;

        while (iterName != null && iterName.hasNext()) {
            indexName = (String) iterName.next();
            IndexFile indexFile = getIndex(indexName);
            if (indexFile.closeQuietly()) {
                closeCount++;
            }
        }
        return (short) closeCount;
    }

    @Override
    public String toString() {
        return "TableFileName:" + getFileName() +
                CommonUtils.LINE_SEPARATOR + ", TableFileIndexSelected:" + getIndexName();
    }

    public boolean ensureOpen() throws Exception {
        if (dataFile != null) {
            return true;
        }

        byte mode = dataMode;
        // Mode 1 opens read-only and mode 3 read-write. Any other mode leaves the file closed and
        // returns false.
        if (mode == 1) {
            return openReadOnly();
        }
        if (mode == 3) {
            return openReadWrite();
        }
        return false;
    }

    /**
     * Reads the first row of a query, from the table or through the selected index.
     *
     * @return TableRow2 or null
     */
    public TableRow2 findFirstRow() throws Exception {
        if (selectedIndexDef == null) {
            return findNextRow((TableRow2) null);
        }
        // Through an index, only the row position comes from the index. The row itself is read
        // from the table with fetchRow.
        TableRow2 indexRow = getIndexCursor().findNextRow();
        if (indexRow == null) {
            return null;
        }

        Long rowDataPosLong = indexRow.getRowDataPos();
        if (rowDataPosLong == null) {
            return null;
        }
        return fetchRow(rowDataPosLong);
    }

    public IndexFile getIndexCursor() {
        IndexFile indexFile = selectedIndex;
        if (indexFile != null) {
            return indexFile;
        }
        IndexRowMetadata indexDef = selectedIndexDef;
        if (indexDef == null) {
            return null;
        }
        // The index file is created once and then reused while selectedIndex is set.
        return selectedIndex = new IndexFile(this, indexDef);
    }

    /**
     * Creates the index files of all index definitions.
     *
     * @return number of index files
     */
    public int rebuildIndexes() {
        indexes = null;
        if (indexDefs == null) {
            return 0;
        }
        Iterator iterName = indexDefs.keySet().iterator();
        while (iterName != null && iterName.hasNext()) {
            String indexName = (String) iterName.next();
            createIndex(indexName);
        }
        return indexes == null ? 0 : indexes.size();
    }

    /**
     * Completes the pending operations of each index without table temp.
     *
     * @return number of index files affected
     */
    public short commitIndexesNoTemp() throws Exception {
        return commitIndexes(false);
    }

    /**
     * Completes the pending operations of each index with table temp.
     *
     * @return number of index files affected
     */
    public short commitIndexesWithTemp() throws Exception {
        return commitIndexes(true);
    }
}
