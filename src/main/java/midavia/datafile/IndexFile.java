package midavia.datafile;

import java.util.HashMap;
import java.util.LinkedHashMap;

import midavia.column.IndexRow;
import midavia.column.IndexRowMetadata;
import midavia.column.RowIndex;

/**
 * The index (.sin) file of one index of a table: a red-black tree of IndexRow nodes (parent, less
 * and greater-or-equal positions and a colour byte), records of IndexRowMetadata.getRecordSize().
 * Only the members that TableFile, DmlTable and SqlStatementExecutor call are declared; the
 * [engine-index] issue writes their bodies.
 */
public class IndexFile extends BaseDataFile {

    private final TableFile tableCursor;

    private final IndexRowMetadata indexDef;

    public IndexFile(TableFile owner, IndexRowMetadata def) {
        // TODO(issue 4): the config and data mode the index file works with; for now the owner's.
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
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    public boolean isOpen() {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    public void setOpen(boolean open) {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    public boolean closeQuietly() {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    public boolean commitTempRows(boolean tableInTemp) throws Exception {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    public int rollbackBlockedRows() {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    public void clearFoundRows() {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    /** Adds the key of the table row at tableRowPos; non-null when inserted. */
    public IndexRow insertRow(Long tableRowPos, Object[] key) throws Exception {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    public IndexRow insertRowInTree(Long tableRowPos, Long indexRowPos, Long signNano, Object[] key) throws Exception {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    /** Removes the key of the table row at tableRowPos; the result's getRowIndexPos() is set. */
    public IndexRow deleteRowByValues(Long tableRowPos, Object[] key) throws Exception {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    /** The next row between the owner's primary and secondary query, or null at the end. */
    public IndexRow findNextRow() throws Exception {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    public Long toIndexPos(int order) {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    /**
     * Checks the node at pos for checkIndexFile; the keys of the result are indexRow, data, invalid,
     * leftChild, rightChild, parent, tableRow, errorMessage and isRoot; null past the end.
     */
    public HashMap inspectRowIndex(LinkedHashMap visited, LinkedHashMap references, Long pos, short depth) throws Exception {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    protected boolean insertTempRowForUpdate(IndexRow indexRow) throws Exception {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    protected boolean writeUpdateRowHeader(IndexRow indexRow) throws Exception {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    protected boolean deleteTempRowForDelete(IndexRow indexRow) throws Exception {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    protected boolean updateTempRowForBlock(IndexRow indexRow) throws Exception {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    protected void deleteRowByPos(Long indexPos, Long signNano) throws Exception {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }
}
