/*
 * Keeps one index as a red-black tree of fixed-size records in a random-access file, with nodes
 * ordered by key values and then by table row position. Each tree change runs between beginChange
 * and endChange. beginChange takes the engine lock and reads the root. node() caches every record
 * it reads in nodes. endChange writes the colour and links of each cached node and the root, then
 * releases the lock. Inserts are linked at once. Deletes are only marked in indexSearch until
 * commitTempRows unlinks them, and rollbackBlockedRows undoes inserts and replacements.
 * findNextRow walks the tree with ceiling() from the last key returned, inside the bounds taken
 * from the owner's query conditions.
 */
package midavia.datafile;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import midavia.column.Base36Codec;
import midavia.column.BytesBuffer;
import midavia.column.ColumnExpression;
import midavia.column.Condition;
import midavia.column.IndexRow;
import midavia.column.IndexRowMetadata;
import midavia.column.RowIndex;
import midavia.column.TableRow2;
import midavia.common.CommonUtils;
import midavia.common.SqlLogger;
import midavia.function.SqlFunctions;

/**
 * The index (.sin) file of one index of a table: a red-black tree of IndexRow nodes ordered by key
 * and then by table row position.
 * <p>
 * File: a 100-byte header (sign code, "IN", version, header size, then at 72 the first free record
 * and at 85 the root record, base-36 positions; row end marker), then records of
 * IndexRowMetadata.getRecordSize() bytes: the row header as a table row has it (status, conId,
 * temp status, sign nano and, when not fixed, temp row position; 72 bytes, 31 when fixed) whose
 * last byte is the colour ('1' red, '0' black), the four positions of IndexRow.getRowPos (table
 * row, parent, less, greater-or-equal; 13 bytes each, 7 when fixed), the key values stored as the
 * table stores them, and the row end marker. A freed record has the deleted status and its parent
 * position links the next free record.
 * <p>
 * A key inserted by a DML operation is linked into the tree at once, blocked as the table row is;
 * a deleted key stays in the tree, marked in getIndexSearch() only, until commitTempRows unlinks
 * it. Outside a DML operation (no table temp, as populateIndex builds a new index) keys are
 * written committed. A unique index refuses a key that another live row holds.
 */
public class IndexFile extends BaseDataFile {

    /**
     * Written as the header size of every new file, and the smallest header size ensureOpen
     * accepts. Records start at the size stored in the header, not at this constant.
     */
    private static final int fileHeaderLen = 100;

    /**
     * Colours are stored as the character '0' plus this value, so red is '1' on disk; readNode
     * subtracts '0' again.
     */
    private static final byte red = 1;

    private static final byte black = 0;

    /**
     * A sentinel compared by identity, distinct from null, because null is a real bound value that
     * boundValue can return.
     */
    private static final Object noBound = new Object();

    /**
     * The owning table file: it parses and writes key values, reads table rows, tells whether a
     * DML operation is pending and supplies the query conditions.
     */
    private final TableFile tableCursor;

    /**
     * Gives the record size, header size, key columns, unique flag and file path of this index.
     */
    private final IndexRowMetadata indexDef;

    // null while the file is closed
    private RandomAccessFile indexData;

    // false: the file is built anew on the next open (populateIndex)
    private boolean open = true;

    // rows inserted or deleted by the pending operation, by index position
    private RowIndex indexSearch;

    // keys replaced in place by insertRowInTree, kept for rollback
    private HashMap replacedRows;

    // nodes read during one tree change or search, by position
    private HashMap nodes;

    /**
     * The root record position, read from the file trailer by beginRead and written back by
     * endChange. It is null for an empty tree.
     */
    private Long root;

    // cursor of findNextRow: table rows already returned, the last key passed and the bounds
    private HashSet foundRows;
    /**
     * lastKey and lastPos are the full key and table position of the last row visited; the next
     * search starts strictly after this pair.
     */
    private Object[] lastKey;
    private Long lastPos;
    /**
     * The bounds apply to the leading key column only, and noBound means that side is open.
     */
    private Object lowBound;
    private boolean lowInclusive;
    private Object highBound;
    private boolean highInclusive;

    public IndexFile(TableFile owner, IndexRowMetadata def) {
        // The owner's config gives the connection, the charset and the encoded flag; the index
        // record size and header size come from def.
        super(owner == null ? null : owner.getConfig());
        this.tableCursor = owner;
        this.indexDef = def;
    }

    public IndexRowMetadata getIndexDef() {
        return indexDef;
    }

    public TableFile getTableCursor() {
        return tableCursor;
    }

    /** The in-memory index rows of the pending operation (describe() is logged by TableFile). */
    public RowIndex getIndexSearch() {
        // Created lazily, so commit, rollback and isPendingDelete also handle a null field
        // directly.
        if (indexSearch == null) {
            indexSearch = new RowIndex((byte) 0, indexDef.getIndexName());
        }
        return indexSearch;
    }

    /** Opens the index file when it can be and tells whether it is open. */
    public boolean isOpen() {
        // ensureOpen may create or rebuild the file. Any failure is logged and reported as false
        // instead of thrown.
        try {
            return ensureOpen();
        } catch (Exception ex) {
            SqlLogger.getInstance().error("IndexFileOpen:" + CommonUtils.describeException(ex));
            return false;
        }
    }

    /** false closes the file and has it built anew, empty, on the next open. */
    public void setOpen(boolean open) {
        // Closing first makes the next ensureOpen reopen the file. With open false, that open
        // truncates the file and writes a fresh header.
        closeQuietly();
        this.open = open;
    }

    public boolean closeQuietly() {
        try {
            // indexData is cleared on both paths, so a failed close still leads to a reopen next
            // time.
            boolean closed = closeFile(indexData);
            indexData = null;
            return closed;
        } catch (Exception ex) {
            indexData = null;
            SqlLogger.getInstance().error("closeIndexData:" + CommonUtils.describeException(ex));
            return false;
        }
    }

    /**
     * Makes the pending operation final: deleted keys are unlinked and their records freed, and,
     * when tableInTemp is true, inserted keys become active. Returns true when anything was done.
     */
    public boolean commitTempRows(boolean tableInTemp) throws Exception {
        // rows maps index positions to the IndexRow of this operation; the map is filled by
        // addTempRow.
        HashMap rows = indexSearch == null ? null : indexSearch.getRows();
        if (rows == null || rows.isEmpty()) {
            return false;
        }
        boolean done = false;
        // Every tree change below shares one lock and one node cache, and endChange in the finally
        // block writes the touched links and the root.
        beginChange();
        try {
            // One sign time is stamped on all records freed by this commit.
            Long signNano = CommonUtils.nextUniqueNanoTime();
            // The loop removes entries from rows, so it iterates a copy; iterating the live view
            // would throw ConcurrentModificationException.
            Iterator iter = new ArrayList(rows.values()).iterator();
            while (iter.hasNext()) {
                IndexRow row = (IndexRow) iter.next();
                // Temp status 100 is the mark deleteRowByValues sets. The node is re-read through
                // node() because the tree links live in the file, not in the in-memory row.
                if (isDeletedStatus(row.getRecStatus()) || CommonUtils.toByteValue(row.getTempStatus()) == 100) {
                    // The key is unlinked before it is freed, because freeNode reuses the parent
                    // slot as the free-list link and clears the children.
                    unlinkNode(node(row.getRowIndexPos()));
                    freeNode(node(row.getRowIndexPos()), signNano);
                    rows.remove(row.getRowIndexPos());
                    done = true;
                } else if (tableInTemp) {
                    IndexRow stored = node(row.getRowIndexPos());
                    markCommitted(stored);
                    writeNodeHeader(stored);
                    rows.remove(row.getRowIndexPos());
                    done = true;
                }
            }
            // Replaced keys are kept for rollback until the table's temp rows are committed too.
            if (tableInTemp) {
                replacedRows = null;
            }
            return done;
        } finally {
            endChange();
        }
    }

    /** Undoes the pending operation: inserted keys are unlinked, replaced keys put back. */
    public int rollbackBlockedRows() {
        HashMap rows = indexSearch == null ? null : indexSearch.getRows();
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        int count = 0;
        try {
            beginChange();
            try {
                Long signNano = CommonUtils.nextUniqueNanoTime();
                // Nothing is removed inside the loop, so the live view is iterated; the finally
                // block clears the map afterwards.
                Iterator iter = rows.values().iterator();
                while (iter.hasNext()) {
                    IndexRow row = (IndexRow) iter.next();
                    IndexRow old = replacedRows == null ? null : (IndexRow) replacedRows.get(row.getRowIndexPos());
                    // A row that is neither new nor replaced is a delete mark. The tree was never
                    // changed for it, so clearing the map undoes it.
                    if (!row.isNew() && old == null) {
                        continue; // a deleted key is marked in memory only
                    }
                    // Whatever key now sits at this position is unlinked. A new key's record is
                    // then freed, while a replaced key's old row is relinked and rewritten at the
                    // same position.
                    unlinkNode(node(row.getRowIndexPos()));
                    if (old == null) {
                        freeNode(node(row.getRowIndexPos()), signNano);
                    } else {
                        linkNode(old);
                    }
                    count++;
                }
            } finally {
                // rows and replacedRows are cleared even after a failure, so one failed rollback
                // is not retried on the same entries.
                rows.clear();
                replacedRows = null;
                endChange();
            }
        } catch (Exception ex) {
            // Errors are logged rather than thrown, and the count of keys undone before the
            // failure is returned.
            SqlLogger.getInstance().error("Error Rollback Index:" + indexDef.getIndexName() + ", " + CommonUtils.describeException(ex));
        }
        return count;
    }

    /**
     * With foundRows null, the next findNextRow reads the bounds again and starts from the
     * beginning.
     */
    public void clearFoundRows() {
        foundRows = null;
        lastKey = null;
        lastPos = null;
    }

    /** Adds the key of the table row at tableRowPos; non-null when inserted. */
    public IndexRow insertRow(Long tableRowPos, Object[] key) throws Exception {
        // A null table position writes nothing.
        if (tableRowPos == null) {
            return null;
        }
        // The key is written and read back through the file format, so it compares exactly like
        // stored keys.
        Object[] values = normalize(key);
        IndexRow row = getIndexSearch().findRow(tableRowPos, values);
        // Repeating an insert of the same table row and key in one operation returns the row
        // already inserted instead of adding a second node.
        if (row != null && row.isNew()) {
            return row; // already inserted by this operation
        }
        row = new IndexRow();
        row.setRowDataPos(tableRowPos);
        row.setValues(values);
        boolean inOperation = tableCursor.hasTempTable();
        // Inside an operation the row gets temp status 105 and keeps the connection in conIdOrig,
        // which isPendingDelete and updateTempRowForBlock check. Outside one, it is written active
        // with a fresh sign.
        if (inOperation) {
            fixNewRecConTempStatus((byte) 105, row);
            row.setConIdOrig(row.getConIdNew());
        } else {
            markCommitted(row);
            row.setSignNanoNew(CommonUtils.nextUniqueNanoTime());
        }
        row.markNew();
        beginChange();
        try {
            // Uniqueness is checked before a record is allocated, so a refused key leaves nothing
            // behind. Both steps run under the lock, so two inserts cannot take the same free
            // record.
            checkUnique(values);
            row.setRowIndexPos(allocateNode());
            linkNode(row);
        } finally {
            endChange();
        }
        // Only keys of a pending operation are tracked for commit and rollback.
        if (inOperation) {
            addTempRow(row);
        }
        return row;
    }

    /**
     * Puts the key at the given index position with the given sign (fixed files keep the position
     * of the key that deleteRowByValues took out of the same table row).
     */
    public IndexRow insertRowInTree(Long tableRowPos, Long indexRowPos, Long signNano, Object[] key) throws Exception {
        Object[] values = normalize(key);
        IndexRow row = new IndexRow();
        row.setRowIndexPos(indexRowPos);
        row.setRowDataPos(tableRowPos);
        row.setValues(values);
        row.setRecStatus(getBlockStatusCode());
        row.setSignNanoNew(signNano);
        beginChange();
        try {
            // The target position must hold a live record; a freed one would break the free list.
            IndexRow old = node(indexRowPos);
            if (isDeletedStatus(old.getRecStatus())) {
                throw new Exception(indexDef.getIndexName() + " named index position:" + indexRowPos + " is free!");
            }
            checkUnique(values);
            // The old key leaves the tree before the new one is linked at the same position.
            unlinkNode(old);
            if (replacedRows == null) {
                replacedRows = new HashMap();
            }
            // Only the first replaced key is kept, so rollback restores the state from before the
            // operation, not an intermediate one.
            if (!replacedRows.containsKey(indexRowPos)) {
                replacedRows.put(indexRowPos, old);
            }
            nodes.remove(indexRowPos);
            linkNode(row);
        } finally {
            endChange();
        }
        // Any earlier entry for this position, such as the delete mark, gives way to the new row.
        getIndexSearch().getRows().remove(indexRowPos);
        addTempRow(row);
        return row;
    }

    /** Removes the key of the table row at tableRowPos; the result's getRowIndexPos() is set. */
    public IndexRow deleteRowByValues(Long tableRowPos, Object[] key) throws Exception {
        if (tableRowPos == null) {
            return null;
        }
        Object[] values = normalize(key);
        IndexRow row;
        beginRead();
        try {
            // Positions are whole numbers, so searching strictly after (values, pos - 1) finds the
            // first row at or after (values, pos). For example, table row 500 is searched after
            // 499, and a node for (values, 500) is found first.
            row = ceiling(values, tableRowPos.longValue() - 1);
            // Nodes for the same key and table row that are already pending deletion are skipped,
            // so a second delete finds the next such node or none.
            while (row != null && compare(row, values, tableRowPos.longValue()) == 0 && isPendingDelete(row)) {
                row = successor(row);
            }
        } finally {
            // A read takes no lock and writes nothing; dropping the cache is all the cleanup
            // needed.
            nodes = null;
        }
        if (row == null || compare(row, values, tableRowPos.longValue()) != 0) {
            return null;
        }
        // The in-memory row of this operation is preferred so that its state is the one updated,
        // for example a key inserted earlier in the same operation.
        IndexRow temp = (IndexRow) getIndexSearch().getRows().get(row.getRowIndexPos());
        row = temp != null ? temp : row;
        // Temp status 100 is the value that commitTempRows and isPendingDelete treat as deleted.
        fixNewRecConTempStatus((byte) 100, row);
        addTempRow(row);
        return row;
    }

    /** The next row between the owner's primary and secondary query, or null at the end. */
    public IndexRow findNextRow() throws Exception {
        if (!ensureOpen()) {
            throw new Exception(indexDef.getIndexName() + " named index file could not be opened!");
        }
        // The first call after clearFoundRows computes the bounds from the owner's current
        // queries.
        if (foundRows == null) {
            foundRows = new HashSet();
            setBounds(tableCursor.getPrimaryQuery(), tableCursor.getSecondaryQuery());
        }
        beginRead();
        try {
            while (true) {
                IndexRow row;
                if (lastKey != null) {
                    // The scan resumes strictly after the last (key, position) pair, so rows are
                    // visited in tree order without repeats.
                    row = ceiling(lastKey, lastPos.longValue());
                } else if (lowBound == noBound) {
                    // An empty key compares by table position alone, so every row is after
                    // Long.MIN_VALUE and the first row in the tree is returned.
                    row = ceiling(new Object[0], Long.MIN_VALUE);
                } else {
                    // Only the first column is compared. An inclusive bound searches after
                    // Long.MIN_VALUE to include rows equal to it. An exclusive bound searches
                    // after Long.MAX_VALUE, which skips every row equal to it; for "> 5", all rows
                    // whose first column is 5 are passed.
                    row = ceiling(new Object[] {lowBound}, lowInclusive ? Long.MIN_VALUE : Long.MAX_VALUE);
                }
                if (row == null) {
                    return null;
                }
                // Rows are ordered by their first column, so the first row past the high bound
                // ends the scan.
                if (highBound != noBound) {
                    int c = compareValue(row.getValue(0), highBound);
                    if (c > 0 || (c == 0 && !highInclusive)) {
                        return null;
                    }
                }
                // The cursor moves on before the visibility check, so hidden rows are passed over
                // and never revisited.
                lastKey = row.getValues();
                lastPos = row.getRowDataPos();
                // foundRows keeps one table row from being returned twice, for example by an old
                // key and a new key of the same row.
                if (tableCursor.isShownRow(row) && foundRows.add(row.getRowDataPos())) {
                    return row;
                }
            }
        } finally {
            nodes = null;
        }
    }

    /** The position of the record with the given order (0 is the first record). */
    public Long toIndexPos(int order) {
        if (!isOpen()) {
            return null;
        }
        // For example, a header size of 100 and a record size of 150 put order 2 at 100 + 2 * 150
        // = 400. The header size is only valid once isOpen has run ensureOpen.
        return (long) indexDef.getInfoHeaderSize() + (long) order * indexDef.getRecordSize();
    }

    /**
     * Checks the node at pos for checkIndexFile; the keys of the result are indexRow, data, invalid,
     * leftChild, rightChild, parent, tableRow, errorMessage and isRoot; null past the end.
     * childParents maps each child position to the row that links it, dataRefs counts the index
     * rows of each table row, and up to depth ancestors are checked for the key order.
     */
    public HashMap inspectRowIndex(LinkedHashMap childParents, LinkedHashMap dataRefs, Long pos, short depth) throws Exception {
        // A position whose whole record does not fit in the file returns null, which ends the
        // caller's walk.
        if (pos == null || !ensureOpen() || pos.longValue() + indexDef.getRecordSize() > indexData.length()) {
            return null;
        }
        beginRead();
        try {
            HashMap result = new HashMap();
            IndexRow row = node(pos);
            result.put("indexRow", row);
            // Free records are reported as FREE and checked no further.
            if (isDeletedStatus(row.getRecStatus())) {
                result.put("invalid", "FREE");
                return result;
            }
            result.put("data", "YES");
            String error = null;
            Long parentPos = row.getRowParentPos();
            // A node with no parent must be the root recorded in the header.
            if (parentPos == null) {
                result.put("isRoot", Boolean.TRUE);
                if (!pos.equals(root)) {
                    error = "Root absent in header!";
                }
            } else {
                IndexRow parent = node(parentPos);
                result.put("parent", describeNode(parent));
                // The parent must hold this position in either its less slot or its
                // greater-or-equal slot.
                if (!parent.isRowLessMatch(row) && !parent.isRowGreaterEqualMatch(row)) {
                    error = "Parent does not link it!";
                }
            }
            for (int slot = 2; slot <= 3; slot++) {
                Long childPos = row.getRowPos(slot);
                if (childPos == null) {
                    continue;
                }
                IndexRow child = node(childPos);
                result.put(slot == 2 ? "leftChild" : "rightChild", describeNode(child));
                // childParents remembers the first node that links each child, so a child linked
                // by two nodes is flagged.
                Object linkedBy = childParents.put(childPos, pos);
                if (!pos.equals(child.getRowParentPos()) || (linkedBy != null && !linkedBy.equals(pos))) {
                    error = "Child parent is wrong!";
                } else if (row.getRowColor() == red && child.getRowColor() == red) {
                    error = "Red row has red child!";
                }
            }
            // the key must lie on the right side of each ancestor
            IndexRow below = row;
            // Walks up to depth ancestors and stops at the first error. If the row lies in an
            // ancestor's less subtree it must compare below that ancestor, otherwise at or above
            // it.
            for (int i = 0; i < depth && below.getRowParentPos() != null && error == null; i++) {
                IndexRow above = node(below.getRowParentPos());
                int c = compare(row, above.getValues(), CommonUtils.toLongOrZero(above.getRowDataPos()));
                if (above.isRowLessMatch(below) ? c > 0 : c < 0) {
                    error = "Key order is wrong!";
                } else if (pos.equals(above.getRowPos(1))) {
                    error = "Parent loop!";
                }
                below = above;
            }
            TableRow2 tableRow = tableCursor.readRow(row.getRowDataPos(), false);
            result.put("tableRow", tableRow);
            // Only committed keys (no conIdOrig) are counted per table row and compared with the
            // table row's current key; pending keys are skipped.
            if (row.getConIdOrig() == null) {
                Long dataPos = row.getRowDataPos();
                dataRefs.put(dataPos, Integer.valueOf(CommonUtils.toIntOrZero(dataRefs.get(dataPos)) + 1));
                if (error == null && (tableRow == null || isDeletedStatus(tableRow.getRecStatus()))) {
                    error = "Table row absent!";
                } else if (error == null && !row.hasSameKeyValues(keyOf(tableRow))) {
                    error = "Table row key differs!";
                }
            }
            if (error != null) {
                result.put("errorMessage", error);
            }
            return result;
        } finally {
            nodes = null;
        }
    }

    /** Index rows are never updated in place (a key change is a delete and an insert), so no temp row is written. */
    protected boolean insertTempRowForUpdate(IndexRow indexRow) throws Exception {
        // Always false, so no temp row is written.
        return false;
    }

    /** Writes the row header (status, connection, temp status, sign, temp position) at its position. */
    protected boolean writeUpdateRowHeader(IndexRow indexRow) throws Exception {
        if (!ensureOpen()) {
            return false;
        }
        // Only the header is written; the colour byte and links belong to the tree code.
        writeNodeHeader(indexRow);
        return true;
    }

    /** An index row has no temp row to delete. */
    protected boolean deleteTempRowForDelete(IndexRow indexRow) throws Exception {
        // Always false, as no temp row exists for an index row.
        return false;
    }

    /** Writes the blocked row of the current connection again. */
    protected boolean updateTempRowForBlock(IndexRow indexRow) throws Exception {
        // Only the connection that blocked the row may write it again.
        if (!CommonUtils.equalsNullSafe(indexRow.getConIdOrig(), fileInfo.requireConnectionId())) {
            throw new Exception("updateTempRowIndexForBlock.IndexRowPos:" + indexRow.getRowIndexPos() + " is invalid!");
        }
        return writeUpdateRowHeader(indexRow);
    }

    /** Unlinks the key at indexPos from the tree, if it is linked, and frees its record. */
    protected void deleteRowByPos(Long indexPos, Long signNano) throws Exception {
        beginChange();
        try {
            IndexRow row = node(indexPos);
            // A record that is already free is left alone, so freeing it twice cannot link it into
            // the free list twice.
            if (!isDeletedStatus(row.getRecStatus())) {
                unlinkNode(row);
                freeNode(row, signNano);
            }
        } finally {
            endChange();
        }
    }

    /////File////////////////////////////////////////////////////////////

    private boolean ensureOpen() throws Exception {
        if (indexData != null) {
            return true;
        }
        // getFieldList() gives the path of the index file here.
        String path = indexDef.getFieldList();
        if (CommonUtils.isNullOrEmpty(path)) {
            return false;
        }
        // The coded name is tried first, as for table files.
        File file = new File(CommonUtils.fileTypeCodeOf(path));
        if (!file.exists()) {
            file = new File(path);
        }
        // The file is rebuilt when open was set to false, or when an existing file is empty.
        boolean create = !open || (file.exists() && file.length() == 0);
        // A missing file is created only when a rebuild is due, and then under the coded name.
        if (!file.exists()) {
            if (!create) {
                return false;
            }
            file = new File(CommonUtils.fileTypeCodeOf(path));
        }
        // The file opens read-only unless it is being created or the table's data mode is 3.
        boolean writable = create || tableCursor.getDataMode() == 3;
        indexData = new RandomAccessFile(file, writable ? readWriteMode : readMode);
        // The file is truncated and given a fresh header. Setting open back to true stops later
        // opens from rebuilding it again.
        if (create) {
            indexData.setLength(0);
            indexData.write(buildFileHeader());
            open = true;
        }
        indexData.seek(0);
        checkSignCode(readTrimmedString(indexData, 5, "UTF-8", false));
        // Skips the insert code and version (5 + 10 bytes) to reach the header length at byte 20.
        skipBytes(indexData, 15);
        Long headerLen = readNumberField(indexData, 6);
        // A missing or short header length closes the file before the error is thrown, so the next
        // call tries again.
        if (headerLen == null || headerLen.longValue() < fileHeaderLen) {
            closeQuietly();
            throw new Exception(indexDef.getIndexName() + " named index file header is invalid!");
        }
        // Records start at this offset, which toIndexPos and the record layout depend on.
        indexDef.setInfoHeaderSize(headerLen.intValue());
        return true;
    }

    private byte[] buildFileHeader() throws Exception {
        BytesBuffer bb = new BytesBuffer(fileHeaderLen);
        writeStringField(bb, signCode, 5, false);
        writeStringField(bb, insertCode, 5, false);
        writeStringField(bb, Double.toString(versionNumber), 10, false);
        // The header length in base 36, padded to 6 bytes, ends at byte 26; the spaces that follow
        // pad up to byte 72.
        bb.writeString(CommonUtils.padLeft2(Base36Codec.toBase36String(fileHeaderLen), 6));
        bb.writeString(CommonUtils.spaces(72 - 26));
        // Blank positions mean no free record and no root, which is an empty tree. The 5 + 5 + 10
        // + 6 + 46 + 13 + 13 bytes make 98 before the end marker.
        bb.writeString(CommonUtils.spaces(13)); // first free record (72)
        bb.writeString(CommonUtils.spaces(13)); // root record (85)
        bb.writeString(getRowEndMarker());
        byte[] bytes = bb.toByteArray();
        validateRow(bytes, fileHeaderLen, null);
        return bytes;
    }

    private boolean isFixed() {
        return indexDef.isFixedWidth();
    }

    // record header length; its last byte is the colour
    private int headerLen() {
        // With a fixed width the temp position field is left out of the header, so it is 31 bytes
        // instead of 72.
        return isFixed() ? 31 : 72;
    }

    private int linkWidth() {
        return isFixed() ? 7 : 13;
    }

    private IndexRow readNode(Long pos) throws Exception {
        int size = indexDef.getRecordSize();
        indexData.seek(pos.longValue());
        byte[] bytes = readBytes(indexData, size);
        // A short read means the position lies past the end of the file.
        if (bytes == null) {
            throw new Exception(indexDef.getIndexName() + " named index position:" + pos + " is beyond the end!");
        }
        validateRow(bytes, size, pos);
        IndexRow row = new IndexRow();
        row.setRowIndexPos(pos);
        // Header layout: status at byte 0, connection at 1 to 5, temp status at 6 and sign at 7 to
        // 19. The temp position at 20 to 32 is read only when the width is not fixed and a
        // connection is set.
        row.setRecStatus(bytes[0]);
        Short conId = Base36Codec.parseShortOrNull(CommonUtils.trimText(new String(bytes, 1, 5)));
        row.setConIdNew(conId);
        row.setConIdOrig(conId);
        row.setTempStatus(Base36Codec.parseCharAsByte(CommonUtils.trimText(new String(bytes, 6, 1))));
        row.setSignNanoNew(Base36Codec.parseLongOrNull(CommonUtils.trimText(new String(bytes, 7, 13))));
        if (!isFixed() && conId != null) {
            row.setRowTempPos(Base36Codec.parseLongOrNull(CommonUtils.trimText(new String(bytes, 20, 13))));
        }
        int at = headerLen();
        row.setRowColor((byte) (bytes[at - 1] - '0'));
        int width = linkWidth();
        // The four links follow the header directly: slot 0 is the table row, 1 the parent, 2 the
        // less child and 3 the greater-or-equal child. A blank link reads as null.
        for (int slot = 0; slot < 4; slot++, at += width) {
            row.setRowPos(slot, Base36Codec.parseLongOrNull(CommonUtils.trimText(new String(bytes, at, width))));
        }
        // The key values follow the links and are parsed by the table with the row's status.
        row.setValues(tableCursor.parseRowValues(bytes[0], bytes, at, indexDef));
        return row;
    }

    private byte[] buildNodeHeader(IndexRow row) {
        BytesBuffer bb = new BytesBuffer(headerLen());
        bb.writeByte(CommonUtils.toByteValue(row.getRecStatus()));
        bb.writeString(CommonUtils.padLeft2(Base36Codec.toBase36String(row.getConIdNew()), 5));
        bb.writeString(CommonUtils.padLeft(Base36Codec.byteToString(row.getTempStatus()), 1));
        bb.writeString(CommonUtils.padLeft2(Base36Codec.toBase36String(row.getSignNanoNew()), 13));
        // The four fields above take 20 bytes. The padding then leaves exactly one byte for the
        // colour: 10 spaces when fixed, and 72 - 33 - 1 = 38 when not.
        int used = 20;
        if (!isFixed()) {
            bb.writeString(CommonUtils.padLeft2(Base36Codec.toBase36String(row.getRowTempPos()), 13));
            used += 13;
        }
        bb.writeString(CommonUtils.spaces(headerLen() - used - 1));
        // Any colour other than red is written as black.
        bb.writeByte('0' + (row.getRowColor() == red ? red : black));
        return bb.toByteArray();
    }

    private byte[] buildLinks(IndexRow row) {
        int width = linkWidth();
        BytesBuffer bb = new BytesBuffer(4 * width);
        for (int slot = 0; slot < 4; slot++) {
            bb.writeString(CommonUtils.padLeft2(Base36Codec.toBase36String(row.getRowPos(slot)), width));
        }
        return bb.toByteArray();
    }

    private void writeNode(IndexRow row) throws Exception {
        int size = indexDef.getRecordSize();
        BytesBuffer bb = new BytesBuffer(size);
        bb.writeBytes(buildNodeHeader(row));
        bb.writeBytes(buildLinks(row));
        // Only linkNode writes whole records, since only a newly placed key needs its values
        // written.
        tableCursor.writeRowValues(bb, indexDef, writable(row.getValues()));
        bb.writeString(getRowEndMarker());
        byte[] bytes = bb.toByteArray();
        validateRow(bytes, size, row.getRowIndexPos());
        indexData.seek(row.getRowIndexPos().longValue());
        indexData.write(bytes);
    }

    // the header without its colour byte, which only the tree changes write
    private void writeNodeHeader(IndexRow row) throws Exception {
        // Leaving out the last byte means a status change never overwrites the colour that the
        // tree code keeps in its cache.
        seekToRow(indexData, row.getRowIndexPos().longValue());
        byte[] bytes = buildNodeHeader(row);
        indexData.write(bytes, 0, bytes.length - 1);
    }

    private void writeLinks(IndexRow row) throws Exception {
        // The write starts at the colour byte, the last byte of the header, and the four links
        // follow it without a gap.
        indexData.seek(row.getRowIndexPos().longValue() + headerLen() - 1);
        indexData.write('0' + (row.getRowColor() == red ? red : black));
        indexData.write(buildLinks(row));
    }

    /////Tree changes (under the engine's lock of the index file)////////

    private void beginRead() throws Exception {
        if (!ensureOpen()) {
            throw new Exception(indexDef.getIndexName() + " named index file could not be opened!");
        }
        // A fresh cache per call means nodes are always read from the file, never from an earlier
        // operation.
        nodes = new HashMap();
        root = readTrailerPosition(indexData);
    }

    private void beginChange() throws Exception {
        if (!ensureOpen()) {
            throw new Exception(indexDef.getIndexName() + " named index file could not be opened!");
        }
        // The lock is taken before the root is read, so the root and nodes cannot change
        // underneath. If beginRead fails, the lock is released here because endChange will not
        // run.
        DbOldEngine.getInstance().lock(indexDef.getFieldList());
        try {
            beginRead();
        } catch (Exception ex) {
            DbOldEngine.getInstance().unlock(indexDef.getFieldList());
            throw ex;
        }
    }

    // writes the links of every node read during the change, and the root
    private void endChange() throws Exception {
        try {
            // Every cached node is written back, even one that was only read, and this writes only
            // colour and links. Status changes must go through writeNodeHeader.
            if (nodes != null) {
                Iterator iter = nodes.values().iterator();
                while (iter.hasNext()) {
                    writeLinks((IndexRow) iter.next());
                }
                writeLastRow(indexData, root);
            }
        } finally {
            // The cache is dropped and the lock released even when a write fails.
            nodes = null;
            DbOldEngine.getInstance().unlock(indexDef.getFieldList());
        }
    }

    private IndexRow node(Long pos) throws Exception {
        // A null position gives null, so absent children can be passed straight through.
        if (pos == null) {
            return null;
        }
        IndexRow row = (IndexRow) nodes.get(pos);
        // Caching gives one object per position, so changes made through rotate, replaceChild and
        // the fixups all land on the object that endChange writes.
        if (row == null) {
            row = readNode(pos);
            nodes.put(pos, row);
        }
        return row;
    }

    private Long allocateNode() throws Exception {
        // An empty free list appends the record at the end of the file; linkNode's writeNode fills
        // it in.
        Long free = readHeaderPosition(indexData);
        if (free == null) {
            return Long.valueOf(indexData.length());
        }
        // The head of the free list moves to the next free record, which a freed record keeps in
        // its parent slot.
        writeRowAt(indexData, readNode(free).getRowParentPos());
        return free;
    }

    private void freeNode(IndexRow row, Long signNano) throws Exception {
        row.setRecStatus(getDeletedStatusCode());
        row.setConIdNew(null);
        row.setTempStatus((Byte) null);
        row.setRowTempPos(null);
        row.setSignNanoNew(signNano);
        row.setRowLess(null);
        row.setRowGreaterEqual(null);
        row.setRowColor(black);
        // The record is pushed onto the free list: its parent slot takes the current head, and the
        // head becomes this position. Its cleared links are written by endChange, since callers
        // pass the cached node.
        row.setRowParentPos(readHeaderPosition(indexData));
        writeNodeHeader(row);
        writeRowAt(indexData, row.getRowIndexPos());
    }

    private void markCommitted(IndexRow row) {
        row.setRecStatus(getActiveStatusCode());
        row.setConIdNew(null);
        row.setConIdOrig(null);
        row.setTempStatus((Byte) null);
        row.setRowTempPos(null);
    }

    private void addTempRow(IndexRow row) {
        RowIndex temp = getIndexSearch();
        temp.addRow(row);
        // Only rows of a pending operation pass through here, as insertRow checks first.
        temp.nextSequence();
    }

    // Writes the row whole at its position, links it into the tree and rebalances it.
    private void linkNode(IndexRow row) throws Exception {
        Long pos = row.getRowIndexPos();
        // A new node starts red with no links, as the insert fixup expects.
        row.setRowLess(null);
        row.setRowGreaterEqual(null);
        row.setRowParentPos(null);
        row.setRowColor(red);
        // The node is cached before the descent, so endChange writes the links the fixup gives it.
        nodes.put(pos, row);
        Long at = root;
        IndexRow parent = null;
        while (at != null) {
            parent = node(at);
            // Keys equal in value and position go to the greater-or-equal side, so equal pairs
            // keep their insertion order.
            at = compare(parent, row.getValues(), row.getRowDataPos().longValue()) > 0 ? parent.getRowLess() : parent.getRowGreaterEqual();
        }
        if (parent == null) {
            root = pos;
        } else {
            row.setRowParentPos(parent.getRowIndexPos());
            parent.setRowPos(compare(parent, row.getValues(), row.getRowDataPos().longValue()) > 0 ? 2 : 3, pos);
        }
        // The whole record is written before the fixup; the colour and link changes made by the
        // fixup reach the file through endChange.
        writeNode(row);
        // insert fixup: slot 2 is the less side, 3 the greater-or-equal side
        IndexRow z = row;
        // A red parent is never the root, since the root is kept black, so a grandparent always
        // exists here.
        while (isRed(z.getRowParentPos())) {
            IndexRow p = node(z.getRowParentPos());
            IndexRow g = node(p.getRowParentPos());
            // side is the slot under which the parent hangs from the grandparent, and 5 - side is
            // the other slot (2 and 3 swap).
            int side = g.isRowLessMatch(p) ? 2 : 3;
            IndexRow uncle = node(g.getRowPos(5 - side));
            // With a red uncle, recolouring pushes the conflict two levels up.
            if (uncle != null && uncle.getRowColor() == red) {
                p.setRowColor(black);
                uncle.setRowColor(black);
                g.setRowColor(red);
                z = g;
            } else {
                // If z is the inner child, rotating the parent makes z the outer one. z and p then
                // swap roles before the final rotation.
                if (CommonUtils.equalsNullSafe(p.getRowPos(5 - side), z.getRowIndexPos())) {
                    z = p;
                    rotate(z, 5 - side);
                    p = node(z.getRowParentPos());
                }
                p.setRowColor(black);
                g.setRowColor(red);
                rotate(g, side);
            }
        }
        // After the fixup the root is black, whatever the recolouring left there.
        node(root).setRowColor(black);
    }

    // Takes the row out of the tree and rebalances it; its own record is left to the caller.
    private void unlinkNode(IndexRow z) throws Exception {
        IndexRow y = z;
        byte removedColor = y.getRowColor();
        Long x;
        Long xParent;
        // With at most one child, that child (or nothing) takes z's place.
        if (z.getRowLess() == null || z.getRowGreaterEqual() == null) {
            x = z.getRowLess() == null ? z.getRowGreaterEqual() : z.getRowLess();
            xParent = z.getRowParentPos();
            replaceChild(z, node(x));
        } else {
            // With two children, y is z's successor: the leftmost node of its greater-or-equal
            // subtree, which has no less child.
            y = node(z.getRowGreaterEqual());
            while (y.getRowLess() != null) {
                y = node(y.getRowLess());
            }
            removedColor = y.getRowColor();
            x = y.getRowGreaterEqual();
            if (CommonUtils.equalsNullSafe(y.getRowParentPos(), z.getRowIndexPos())) {
                xParent = y.getRowIndexPos();
            } else {
                // When y is not z's direct child, y's greater-or-equal child takes y's place and y
                // adopts z's greater-or-equal subtree.
                xParent = y.getRowParentPos();
                replaceChild(y, node(x));
                y.setRowGreaterEqual(z.getRowGreaterEqual());
                node(y.getRowGreaterEqual()).setRowParentPos(y.getRowIndexPos());
            }
            // y takes z's place, its less subtree and its colour, so the colour actually removed
            // from the tree is y's old one.
            replaceChild(z, y);
            y.setRowLess(z.getRowLess());
            node(y.getRowLess()).setRowParentPos(y.getRowIndexPos());
            y.setRowColor(z.getRowColor());
        }
        // z is detached from the tree; writing its record is left to the caller.
        z.setRowParentPos(null);
        z.setRowLess(null);
        z.setRowGreaterEqual(null);
        // Removing a red node keeps every black height, so no fixup is needed.
        if (removedColor == red) {
            return;
        }
        // delete fixup; x (maybe null) carries an extra black
        while (!CommonUtils.equalsNullSafe(x, root) && !isRed(x)) {
            IndexRow p = node(xParent);
            // x may be null, so its side is found by comparing p's less slot with x; two nulls
            // count as equal.
            int side = CommonUtils.equalsNullSafe(p.getRowLess(), x) ? 2 : 3;
            IndexRow w = node(p.getRowPos(5 - side));
            // A red sibling is rotated up so that x's new sibling is black.
            if (w.getRowColor() == red) {
                w.setRowColor(black);
                p.setRowColor(red);
                rotate(p, 5 - side);
                w = node(p.getRowPos(5 - side));
            }
            // With both nephews black the sibling turns red, and the missing black moves up to p.
            if (!isRed(w.getRowPos(side)) && !isRed(w.getRowPos(5 - side))) {
                w.setRowColor(red);
                x = p.getRowIndexPos();
                xParent = p.getRowParentPos();
            } else {
                // A black far nephew means the near one is red; rotating the sibling makes the red
                // nephew the far one.
                if (!isRed(w.getRowPos(5 - side))) {
                    node(w.getRowPos(side)).setRowColor(black);
                    w.setRowColor(red);
                    rotate(w, side);
                    w = node(p.getRowPos(5 - side));
                }
                w.setRowColor(p.getRowColor());
                p.setRowColor(black);
                node(w.getRowPos(5 - side)).setRowColor(black);
                rotate(p, 5 - side);
                // The final rotation restores the black heights; setting x to the root ends the
                // loop.
                x = root;
                xParent = null;
            }
        }
        if (x != null) {
            node(x).setRowColor(black);
        }
    }

    // The child in slot (3: greater-or-equal, 2: less) takes x's place and x becomes its other child.
    private void rotate(IndexRow x, int slot) throws Exception {
        IndexRow y = node(x.getRowPos(slot));
        // The inner subtree of y moves across to x. For example, rotate(x, 3) is a left rotation.
        Long inner = y.getRowPos(5 - slot);
        x.setRowPos(slot, inner);
        if (inner != null) {
            node(inner).setRowParentPos(x.getRowIndexPos());
        }
        replaceChild(x, y);
        y.setRowPos(5 - slot, x.getRowIndexPos());
        x.setRowParentPos(y.getRowIndexPos());
    }

    // y (maybe null) takes x's place under x's parent
    private void replaceChild(IndexRow x, IndexRow y) throws Exception {
        Long parentPos = x.getRowParentPos();
        Long yPos = y == null ? null : y.getRowIndexPos();
        if (y != null) {
            y.setRowParentPos(parentPos);
        }
        // A node with no parent is the root, so its replacement becomes the new root.
        if (parentPos == null) {
            root = yPos;
        } else {
            IndexRow parent = node(parentPos);
            parent.setRowPos(parent.isRowLessMatch(x) ? 2 : 3, yPos);
        }
    }

    private boolean isRed(Long pos) throws Exception {
        // Null positions are empty leaves and count as black.
        return pos != null && node(pos).getRowColor() == red;
    }

    /////Search///////////////////////////////////////////////////////////

    // The first row whose key (compared on key.length columns) and table position come after
    // key and pos.
    private IndexRow ceiling(Object[] key, long pos) throws Exception {
        IndexRow best = null;
        Long at = root;
        while (at != null) {
            IndexRow row = node(at);
            // Only rows strictly after (key, pos) are kept as candidates. A key shorter than the
            // index compares on that prefix, with the table position deciding ties.
            if (compare(row, key, pos) > 0) {
                best = row;
                at = row.getRowLess();
            } else {
                at = row.getRowGreaterEqual();
            }
        }
        return best;
    }

    private IndexRow successor(IndexRow row) throws Exception {
        if (row.getRowGreaterEqual() != null) {
            row = node(row.getRowGreaterEqual());
            while (row.getRowLess() != null) {
                row = node(row.getRowLess());
            }
            return row;
        }
        // Without a greater-or-equal child, the successor is the first ancestor reached from its
        // less side; null is returned past the last row.
        IndexRow parent = node(row.getRowParentPos());
        while (parent != null && parent.isRowGreaterEqualMatch(row)) {
            row = parent;
            parent = node(row.getRowParentPos());
        }
        return parent;
    }

    private int compare(IndexRow row, Object[] key, long pos) {
        for (int i = 0; i < key.length; i++) {
            int c = compareValue(row.getValue(i), key[i]);
            if (c != 0) {
                return c;
            }
        }
        // The sign tells where the row lies relative to the key. A row with no table position
        // compares as position 0.
        return Long.compare(CommonUtils.toLongOrZero(row.getRowDataPos()), pos);
    }

    private int compareValue(Object left, Object right) {
        byte flags = SqlFunctions.compareValues(left, right);
        // Bit 0x10 of the flags is read as equal and bit 1 as less; anything else counts as
        // greater.
        return (flags & 0x10) != 0 ? 0 : (flags & 1) != 0 ? -1 : 1;
    }

    // Another live row with the same key refuses it: rows deleted by this connection do not count.
    private void checkUnique(Object[] key) throws Exception {
        if (!indexDef.isUnique()) {
            return;
        }
        // The range from (key, Long.MIN_VALUE) to (key, Long.MAX_VALUE) covers every node holding
        // exactly this key.
        IndexRow row = ceiling(key, Long.MIN_VALUE);
        for (; row != null && compare(row, key, Long.MAX_VALUE) < 0; row = successor(row)) {
            if (!isPendingDelete(row)) {
                throw new java.sql.SQLException(indexDef.getIndexName() + " named unique index has already the key ("
                        + CommonUtils.joinComma(key) + ")! Duplicate key is refused.");
            }
        }
    }

    private boolean isPendingDelete(IndexRow row) {
        // The in-memory state of this operation comes before the state stored in the file.
        IndexRow temp = indexSearch == null ? null : (IndexRow) indexSearch.getRows().get(row.getRowIndexPos());
        if (temp != null) {
            return isDeletedStatus(temp.getRecStatus()) || CommonUtils.toByteValue(temp.getTempStatus()) == 100;
        }
        // deleted by an earlier statement of this connection's transaction
        return CommonUtils.toByteValue(row.getTempStatus()) == 100
                && CommonUtils.equalsNullSafe(row.getConIdOrig(), fileInfo.requireConnectionId());
    }

    // The bounds of the leading key column. A bound that can not be read here (an expression, a
    // column of the same table, a text against a number) leaves that side open; the where clause
    // still checks every row.
    private void setBounds(Condition start, Condition finish) throws Exception {
        lowBound = noBound;
        highBound = noBound;
        String op = start == null ? null : start.getCondition();
        // An equality sets both bounds, inclusive on each side.
        if (SqlFunctions.isEquals(op) || SqlFunctions.isGreaterOrEqual(op) || SqlFunctions.isGreaterThan(op)) {
            lowBound = boundValue(start);
            lowInclusive = !SqlFunctions.isGreaterThan(op);
        }
        op = finish == null ? null : finish.getCondition();
        if (SqlFunctions.isEquals(op) || SqlFunctions.isLessOrEqual(op) || SqlFunctions.isLessThan(op)) {
            highBound = boundValue(finish);
            highInclusive = !SqlFunctions.isLessThan(op);
        }
    }

    private Object boundValue(Condition cond) throws Exception {
        ColumnExpression right = cond.getRightColumnClause();
        Object value;
        if (right == null) {
            return noBound;
        } else if (right.isProcessValueConstant()) {
            value = right.getProcessValue();
        } else if (right.getSubColumnCount() <= 0 && !CommonUtils.hasLength(right.getFuncName())
                && right.getProcessTableIndex() != null && right.getProcessColumnMetadata() != null
                && !config.getColumns().contains(right.getProcessColumnMetadata())) {
            value = right.getProcessColumnMetadata().getValue();
            if (right.getSignArithmetic() == 45) {
                value = SqlFunctions.applyArithmetic(null, value, (byte) 45);
            }
        } else {
            return noBound;
        }
        // The value is used only when being a String matches the key type; null is always
        // accepted. Any other value leaves the side open.
        boolean textKey = indexDef.getColumn(0).getTypeCode() == 99;
        return value == null || textKey == (value instanceof String) ? value : noBound;
    }

    // the key as the file gives it back
    private Object[] normalize(Object[] key) throws Exception {
        // The buffer is sized to the values area: the record size less the header, four links and
        // two trailing bytes.
        BytesBuffer bb = new BytesBuffer(indexDef.getRecordSize() - headerLen() - 4 * linkWidth() - 2);
        // Every key column must be written, or the key is refused.
        if (tableCursor.writeRowValues(bb, indexDef, writable(key)) != indexDef.getColumnCount()) {
            throw new Exception(indexDef.getIndexName() + " named index key is invalid!");
        }
        return tableCursor.parseRowValues(getActiveStatusCode(), bb.toByteArray(), 0, indexDef);
    }

    // A text with a leading blank is read back with the blanks it was padded with (parseRowValues);
    // they are taken off before it is written again.
    private Object[] writable(Object[] key) {
        // The caller's array is cloned, so only the copy loses the trailing blanks.
        Object[] values = key == null ? null : (Object[]) key.clone();
        for (int i = 0; values != null && i < values.length; i++) {
            if (values[i] instanceof String) {
                values[i] = ((String) values[i]).replaceFirst(" +$", "");
            }
        }
        return values;
    }

    // the key columns of a table row
    private IndexRow keyOf(TableRow2 tableRow) {
        Object[] key = new Object[indexDef.getColumnCount()];
        for (int i = 0; i < key.length; i++) {
            // Each index column is matched to its table column by its position in the table's
            // column list.
            key[i] = tableRow.getValue(config.getColumns().indexOf(indexDef.getColumn(i)));
        }
        IndexRow row = new IndexRow();
        row.setValues(key);
        return row;
    }

    private String describeNode(IndexRow row) {
        // The position and values are cut to 20 characters for the report.
        return CommonUtils.truncateTo("(" + row.getRowIndexPos() + ")" + row.getValuesString(), 20);
    }
}
