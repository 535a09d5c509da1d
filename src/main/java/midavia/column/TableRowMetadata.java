/*
 * Describes one table's stored layout on top of the column list inherited from RowMetadata: file
 * names, header and record sizes, access flags, charset, ordering, version, row count and
 * long-data header values. Most fields are plain properties filled through setters by callers. The
 * long-data file name, its extension-free form and the row size are derived lazily from the
 * DbMetadata and the columns, then cached on first request.
 */
package midavia.column;

import java.util.ArrayList;

import midavia.common.CommonConstants;
import midavia.common.CommonUtils;

public class TableRowMetadata extends RowMetadata {

    private static final long serialVersionUID = -5104379308242466696L;

    /**
     * Supplies file names, the record header size and the encode setting; when it is null, the
     * lazily derived names stay null.
     */
    private DbMetadata dataFile;

    private String tableName;
    private String fileName;
    private String tableFileName;
    private String longFileName;
    /**
     * Boxed so that null marks the row size as not yet computed.
     */
    private Integer rowSize;
    private String processTableAlias;
    private boolean readable;
    private boolean writable;
    private int infoHeaderSize;
    private int recordLength;
    private String charsetName;
    private String orderBy;
    private double tableVersion;
    private double rowCount;
    // Header fields of the table's long-data file (<table>LD.sdt), read and written by LongDataFile.
    private double ldfVersion;
    private int ldfHeaderLength;
    private boolean ldfEncoded;
    private String ldfCharsetName;

    public DbMetadata getDataFile() {
        return this.dataFile;
    }

    public void setTableVersion(double tableVersion) {
        this.tableVersion = tableVersion;
    }

    public void setInfoHeaderSize(int infoHeaderSize) {
        this.infoHeaderSize = infoHeaderSize;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setReadable(boolean readable) {
        this.readable = readable;
    }

    public String getTableName() {
        return this.tableName;
    }

    public void setRowCount(double rowCount) {
        this.rowCount = rowCount;
    }

    public void setProcessTableAlias(String processTableAlias) {
        this.processTableAlias = processTableAlias;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    public String getFileName() {
        return this.fileName;
    }

    /**
     * Resolves the name once through DbMetadata.getLdFile(tableName) and caches it; with no
     * DbMetadata it returns whatever was passed to the constructor, possibly null.
     */
    public String getTableFileName() {
        if ((this.tableFileName == null) && (this.dataFile != null)) {
            this.tableFileName = this.dataFile.getLdFile(this.tableName);
        }
        return this.tableFileName;
    }

    /**
     * Requires at least one column and a DbMetadata, and throws when no columns are known. With a
     * record header size of 10 and columns storing 4 and 8 bytes, the result is 10 + 7 +
     * defaultTypeCode + 4 + 8, that is 29 plus defaultTypeCode.
     */
    public int getRowSize() {
        if (this.rowSize != null) {
            return this.rowSize;
        }
        int sizeRow;
        int cntCol = getColumnCount();
        if (cntCol <= 0) {
            throw new RuntimeException("TableName:" + this.tableName + " columns unknown! First, open the data file!");
        }

        // record header, 7 fixed bytes and the common extra size, then each column's stored size
        sizeRow = this.dataFile.getRecordHeaderSize() + 7;
        sizeRow += CommonConstants.defaultTypeCode;

        ArrayList listColumn = getColumns();

        ColumnMeta colMetaData;
        for (int i = 0; i < cntCol; i++) {
            colMetaData = (ColumnMeta) listColumn.get(i);
            sizeRow += colMetaData.getSizeStore();
        }
        // Cached after the first call, so columns added later do not change the returned size.
        this.rowSize = sizeRow;
        return sizeRow;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    public String getProcessTableAlias() {
        return this.processTableAlias;
    }

    public void setRecordLength(int recordLength) {
        this.recordLength = recordLength;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public int getInfoHeaderSize() {
        return this.infoHeaderSize;
    }

    public int getRecordLength() {
        return this.recordLength;
    }

    public boolean isReadable() {
        return this.readable;
    }

    public boolean isWritable() {
        return this.writable;
    }

    public String getCharsetName() {
        return this.charsetName;
    }

    public String getOrderBy() {
        return this.orderBy;
    }

    public double getTableVersion() {
        return this.tableVersion;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("TableRowMetadata");
        stringBuilder.append(", tableName:" + this.tableName);
        stringBuilder.append(", tableVersion:" + this.tableVersion);
        // Tests the field rather than the getter so that printing never triggers the DbMetadata
        // lookup; the long-file name appears only after getTableFileName has cached a value.
        if (this.tableFileName != null) {
            stringBuilder.append(", tableLongDataFileName:" + getLongFileName());
        }
        if (this.processTableAlias != null) {
            stringBuilder.append(", processTableAlias:" + this.processTableAlias);
        }
        // A zero header size is treated as unset and left out.
        if (this.infoHeaderSize != 0) {
            stringBuilder.append(", infoHeaderSize:" + this.infoHeaderSize);
        }
        stringBuilder.append(CommonUtils.LINE_SEPARATOR).append(", listColumn:" + getColumns());
        return stringBuilder.toString();
    }

    public double getRowCount() {
        return this.rowCount;
    }

    /**
     * Strips the extension from the resolved long-data file name and caches the result, so the
     * lookup and the stripping run only while the cached value is null.
     */
    public String getLongFileName() {
        if (this.longFileName == null) {
            this.longFileName = CommonUtils.withoutExtension(getTableFileName());
        }
        return this.longFileName;
    }

    /**
     * Starts every size and count at zero and every optional text at null. Readable and writable
     * both follow the DbMetadata encode setting and default to true when no DbMetadata is given.
     */
    public TableRowMetadata(DbMetadata dataFile, String tableName, String fileName, String tableFileName) {
        this.dataFile = dataFile;
        this.tableName = tableName;
        this.fileName = fileName;
        this.tableFileName = tableFileName;
        this.longFileName = null;
        this.rowSize = null;
        this.processTableAlias = null;
        this.infoHeaderSize = 0;
        this.recordLength = 0;

        boolean enableEncode = dataFile == null ? true : dataFile.isEncodeEnabled();
        this.readable = enableEncode;
        this.writable = enableEncode;
        this.charsetName = null;
        this.orderBy = null;
        this.tableVersion = 0;
        this.rowCount = 0;
    }

    /**
     * Derives the data file name from the DbMetadata for this table, or leaves it null without
     * one; the table file name stays null so that getTableFileName resolves it on demand.
     */
    public TableRowMetadata(DbMetadata dataFile, String tableName) {
        this(dataFile, tableName, null, null);
        if (dataFile != null) {
            this.fileName = dataFile.getTableDataFile(tableName);
        } else {
            this.fileName = null;
        }
    }

    /**
     * Delegates to the DbMetadata and so needs one to be present, whereas the constructor accepts
     * null.
     */
    public boolean isEncodeEnabled() {
        return this.dataFile.isEncodeEnabled();
    }

    public void setLdfVersion(double ldfVersion) {
        this.ldfVersion = ldfVersion;
    }

    public int getLdfHeaderLength() {
        return this.ldfHeaderLength;
    }

    public void setLdfHeaderLength(int ldfHeaderLength) {
        this.ldfHeaderLength = ldfHeaderLength;
    }

    public boolean isLdfEncoded() {
        return this.ldfEncoded;
    }

    public void setLdfEncoded(boolean ldfEncoded) {
        this.ldfEncoded = ldfEncoded;
    }

    public String getLdfCharsetName() {
        return this.ldfCharsetName;
    }

    public void setLdfCharsetName(String ldfCharsetName) {
        this.ldfCharsetName = ldfCharsetName;
    }
}
