package midavia.datafile;

import java.io.File;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import midavia.column.ColumnMeta;
import midavia.column.DbMetadata;
import midavia.column.IndexRow;
import midavia.column.IndexRowMetadata;
import midavia.column.LongDataRow;
import midavia.column.QualifiedName;
import midavia.column.TableRow2;
import midavia.column.TableRowMetadata;
import midavia.common.CommonConstants;
import midavia.common.CommonUtils;
import midavia.common.FileUtils;
import midavia.function.SqlFunctions;
import midavia.function.TokenList;
import midavia.parse.SqlParser;
import midavia.parse.SqlStatementExecutor;

/**
 * The local database engine that the connection and the statements call: databases, tables,
 * indexes, rows, users and rights, sequences, locks and the connection's journal of pending rows.
 * Only the members that the callers use are declared.
 */
public class DbOldEngine {

    private static final DbOldEngine instance = new DbOldEngine();

    private DbOldEngine() {
        // The engine's start: a row that a connection id signed before it is left over from an
        // earlier run (BaseDataFile.convertExpiredRecord), one signed after it is live.
        CommonUtils.currentDate();
    }

    public static DbOldEngine getInstance() {
        return instance;
    }

    /////Database metadata and sessions///////////////////////////////////

    // The metadata file of each database (<db>Adm.sdb, <db>A.sdb for the fixed type) parsed once
    // and shared by this process's connections: [DbAttributes], [DbUser:name], [TableColumns:T]
    // (column name = SQL type), [TableIndexes:T] and [ScanDeletedRows:T] sections.
    private final HashMap metaFiles = new HashMap();

    // The live connection ids of each database, by its metadata file.
    private final HashMap sessions = new HashMap();

    private final HashMap locks = new HashMap();

    // The tables of the statements whose rows wait for commit() or rollback(), oldest first, by
    // connection (its DbMetadata). The tables keep their pending rows and index keys in memory.
    private final HashMap journals = new HashMap();

    private String metaPath(DbMetadata db) {
        return db.isFixedType() ? db.getIndexFileDir() : db.getDbName();
    }

    /** The database's metadata map, also set as the connection's attributes and table map. */
    private HashMap loadMeta(DbMetadata db) throws SQLException {
        HashMap meta;
        synchronized (metaFiles) {
            String path = metaPath(db);
            meta = (HashMap) metaFiles.get(path);
            if (meta == null) {
                if (db.computeDbType() == 0) {
                    throw new SQLException(db.getDataDirectory() + " named database is absent!");
                }
                meta = CommonUtils.parseIni(path);
                metaFiles.put(path, meta);
            }
        }
        db.setDbAttributes(meta);
        db.setTableMap(meta);
        return meta;
    }

    private void saveMeta(DbMetadata db) throws Exception {
        CommonUtils.writeIniFile(metaPath(db), db.getTableMap(), db.isEncodeEnabled());
    }

    private void login(DbMetadata db, String user, String password) throws SQLException {
        loadMeta(db);
        HashMap account = db.getSubMap(db.getDbAttributes(), db.getDbUserName(user));
        if (account == null || CommonUtils.notEqualsNullSafe(CommonUtils.nullToEmpty(password),
                CommonUtils.nullToEmpty((String) account.get(CommonConstants.passwordKey)))) {
            throw new SQLException("User name or password is invalid!");
        }
    }

    /** A table's metadata with its columns from [TableColumns:T]; a fresh one for each use. */
    private TableRowMetadata loadTable(DbMetadata db, String tableName) throws SQLException {
        HashMap meta = loadMeta(db);
        TableRowMetadata table;
        synchronized (meta) {
            String key = db.getTableColumn(tableName);
            if (key == null) {
                throw new SQLException(CommonUtils.quoteSingle(tableName) + " named table unknown!");
            }
            table = new TableRowMetadata(db, db.parseTableColumnsName(key));
            HashMap columns = db.getSubMap(meta, key);
            Iterator names = columns.keySet().iterator();
            while (names.hasNext()) {
                String name = (String) names.next();
                table.addColumn(new ColumnMeta(name + " " + columns.get(name)));
            }
        }
        table.setRecordLength(table.getRowSize());
        table.setProcessTableAlias(CommonUtils.toLowerCaseEnglish(table.getTableName()));
        return table;
    }

    private ReentrantLock lockOf(String name) {
        synchronized (locks) {
            ReentrantLock lock = (ReentrantLock) locks.get(name);
            if (lock == null) {
                lock = new ReentrantLock();
                locks.put(name, lock);
            }
            return lock;
        }
    }

    /** The position of the first WHERE from start on, or the token count. */
    private int findWhere(TokenList tokens, int start) {
        int i = start;
        while (i < tokens.size() && !SqlFunctions.isWhere(tokens.getToken(i))) {
            i++;
        }
        return i;
    }

    private void parseWhere(SqlParser parser, TokenList tokens, int where) throws SQLException {
        if (where >= tokens.size()) {
            return;
        }
        String condition = tokens.joinTokens(where + 1, tokens.size() - 1);
        if (condition == null) {
            throw new SQLException(CommonUtils.resourceText("screen.Sql.clause.invalid") + " <WHERE> "
                    + CommonUtils.resourceText("screen.set.is.unknown"));
        }
        parser.setCondition(parser.parseCondition(condition));
    }

    /////Locks (process-wide, one per name)///////////////////////////////

    /** Around choosing a free table row and writing it (key: table name). */
    public void acquireInsertLock(String tableName) {
        lockOf(tableName).lock();
    }

    public void releaseInsertLock(String tableName) {
        lockOf(tableName).unlock();
    }

    /** Around writing a long-data file (key: its file name). */
    public void lock(String fileName) {
        lockOf(fileName).lock();
    }

    public void unlock(String fileName) {
        lockOf(fileName).unlock();
    }

    /** Around the engine's own TableRandom files (key: their file name). */
    public void lockTable(String fileName) {
        lockOf(fileName).lock();
    }

    public void unlockTable(String fileName) {
        lockOf(fileName).unlock();
    }

    /////Deleted-row range of fixed-type tables///////////////////////////

    /** "RowStart=<rowIndex>;RowEnd=<rowIndex>" or null. */
    public String findScanDeletedParams(DbMetadata db, String tableKey, String fileKey) throws Exception {
        HashMap range = db.getSubMap(loadMeta(db), db.getScanDeletedKey(tableKey));
        return range == null ? null : CommonConstants.rowStartKey + "=" + CommonUtils.nullToEmpty((String) range.get(CommonConstants.rowStartKey))
                + ";" + CommonConstants.rowEndKey + "=" + CommonUtils.nullToEmpty((String) range.get(CommonConstants.rowEndKey));
    }

    public void updateScanDeletedParams(DbMetadata db, String tableKey, String fileKey, String rowStart, String rowEnd) throws Exception {
        HashMap meta = loadMeta(db);
        synchronized (meta) {
            String key = db.getScanDeletedKey(tableKey);
            if (rowStart == null && rowEnd == null) {
                meta.remove(key);
            } else {
                HashMap range = new LinkedHashMap();
                range.put(CommonConstants.rowStartKey, rowStart);
                range.put(CommonConstants.rowEndKey, rowEnd);
                meta.put(key, range);
            }
            saveMeta(db);
        }
    }

    public void updateDeletedRowPos(DbMetadata db, String tableKey, String fileKey, long rowIndex) throws Exception {
        HashMap meta = loadMeta(db);
        synchronized (meta) {
            String range = findScanDeletedParams(db, tableKey, fileKey);
            Long start = CommonUtils.toLongOrNull(CommonUtils.findParam(range, CommonConstants.rowStartKey));
            Long end = CommonUtils.toLongOrNull(CommonUtils.findParam(range, CommonConstants.rowEndKey));
            updateScanDeletedParams(db, tableKey, fileKey, Long.toString(start == null || rowIndex < start ? rowIndex : start),
                    Long.toString(end == null || rowIndex > end ? rowIndex : end));
        }
    }

    public void refreshTableMeta(DbMetadata db, String tableKey) {
        // The metadata file is read again, so the deleted-row ranges are those last written.
        synchronized (metaFiles) {
            metaFiles.remove(metaPath(db));
        }
        try {
            loadMeta(db);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /////Pending rows of a statement and of the connection////////////////

    /** 1 = accepted; 0 = flush and rescan; anything else = failure. */
    public byte commitTableBatch(TableFile tableFile) throws Exception {
        // Every batch is taken whole, so no statement is asked to flush and scan again. The table
        // waits in the connection's journal until finishCommit, commit() or rollback().
        blockPendingRows(tableFile);
        journalOf(tableFile.getConfig().getDataFile()).add(tableFile);
        return 1;
    }

    public boolean finishCommit(DbMetadata db, TableFile tableFile, Object unused) throws Exception {
        // A delete ends as a deleted row, an update as a new row holding its temp row's values,
        // an insert as an active row; none keeps this connection's id. A deleted row was written
        // so by blockPendingRows.
        HashMap rows = tableFile.getTempRows();
        Iterator iter = rows == null ? null : rows.values().iterator();
        while (iter != null && iter.hasNext()) {
            TableRow2 row = (TableRow2) iter.next();
            if (tableFile.isDeletedStatus(row.getRecStatus())) {
                continue;
            }
            Byte status = CommonUtils.toByteValue(row.getTempStatus()) == 100 ? Byte.valueOf(tableFile.getDeletedStatusCode()) : row.getRecStatus();
            tableFile.commitRow(status, row.getRowDataPos(), row.getRowTempPos());
        }
        tableFile.commitIndexesWithTemp();
        LongDataFile writer = tableFile.peekTempWriter();
        rows = writer == null ? null : writer.getTempMap();
        iter = rows == null ? null : rows.values().iterator();
        while (iter != null && iter.hasNext()) {
            LongDataRow row = (LongDataRow) iter.next();
            if (writer.isDeletedStatus(row.getRecStatus())) {
                continue;
            }
            Byte status = CommonUtils.toByteValue(row.getTempStatus()) == 100 ? Byte.valueOf(writer.getDeletedStatusCode()) : row.getRecStatus();
            writer.commitRow(status, row.getRowDataPos(), null);
        }
        journalOf(db).remove(tableFile);
        return true;
    }

    /**
     * Writes the statement's pending changes as rows blocked by this connection, as
     * DmlTable.processBlockedRows does: an update gets a temp row with its new values and a delete
     * its pending header, while inserted rows were written blocked already. A row that this
     * connection inserted in an earlier statement is written again when updated, and deleted at
     * once when deleted. Returns the row count.
     */
    private long blockPendingRows(TableFile tableFile) throws Exception {
        long count = 0;
        HashMap rows = tableFile.getTempRows();
        Iterator iter = rows == null ? null : rows.values().iterator();
        while (iter != null && iter.hasNext()) {
            TableRow2 row = (TableRow2) iter.next();
            if (tableFile.isNewStatus(row.getRecStatus())) {
                if (CommonUtils.toByteValue(row.getTempStatus()) == 117) {
                    tableFile.insertTempRowForUpdate(row);
                } else {
                    tableFile.deleteTempRowForDelete(row);
                }
                tableFile.writeTempRowHeader(row);
            } else if (tableFile.isDeletedStatus(row.getRecStatus())) {
                tableFile.deleteRowAt(row.getRowDataPos(), row.getSignNanoNew());
            } else if (tableFile.isBlockStatus(row.getRecStatus()) && !row.isSignNanoSame()) {
                tableFile.updateTempRowForBlock(row);
            }
            count++;
        }
        LongDataFile writer = tableFile.peekTempWriter();
        rows = writer == null ? null : writer.getTempMap();
        iter = rows == null ? null : rows.values().iterator();
        while (iter != null && iter.hasNext()) {
            LongDataRow row = (LongDataRow) iter.next();
            if (writer.isNewStatus(row.getRecStatus())) {
                writer.deleteTempRow(row);
                writer.writeUpdateRowHeader(row);
            } else if (writer.isDeletedStatus(row.getRecStatus())) {
                writer.deleteRowByPos(row.getRowDataPos(), row.getSignNanoNew());
            }
        }
        // A committed index key that the statement deleted shows so to the connection's later
        // statements (IndexFile keeps it in the tree until the commit).
        iter = pendingKeys(tableFile).iterator();
        while (iter.hasNext()) {
            Object[] key = (Object[]) iter.next();
            ((IndexFile) key[0]).writeUpdateRowHeader((IndexRow) key[1]);
        }
        return count;
    }

    /** The committed index keys that the statement's pending rows delete: {IndexFile, IndexRow}. */
    private ArrayList pendingKeys(TableFile tableFile) {
        ArrayList keys = new ArrayList();
        Iterator indexes = tableFile.getIndexes() == null ? null : tableFile.getIndexes().values().iterator();
        while (indexes != null && indexes.hasNext()) {
            IndexFile indexFile = (IndexFile) indexes.next();
            Iterator iter = indexFile.getIndexSearch().getRows().values().iterator();
            while (iter.hasNext()) {
                IndexRow row = (IndexRow) iter.next();
                if (indexFile.isNewStatus(row.getRecStatus()) && CommonUtils.toByteValue(row.getTempStatus()) == 100 && !row.isNew()) {
                    keys.add(new Object[]{indexFile, row});
                }
            }
        }
        return keys;
    }

    public long flushTableBatch(TableFile tableFile, boolean insertMode, long flushedSoFar) throws Exception {
        return blockPendingRows(tableFile);
    }

    /** Connection.commit(): the rows of the connection's journal become committed rows. */
    public void commitWaitingTempRows2(DbMetadata db) throws SQLException {
        // Each row is committed as the newest statement that changed it left it; the index keys
        // go in the order of the statements.
        ArrayList journal = takeJournal(db);
        try {
            for (int i = 0; i < journal.size(); i++) {
                TableFile tableFile = (TableFile) journal.get(i);
                finishCommit(db, tableFile, null);
                closeTable(tableFile);
            }
        } catch (Exception e) {
            throw CommonUtils.wrapSqlException("Commit", e);
        }
    }

    /** Connection.rollback(): the statements of the connection's journal are undone, newest first. */
    public void rollbackWaitingTempRows2(DbMetadata db) throws SQLException {
        ArrayList journal = takeJournal(db);
        try {
            for (int i = journal.size() - 1; i >= 0; i--) {
                rollbackTable((TableFile) journal.get(i));
            }
        } catch (Exception e) {
            throw CommonUtils.wrapSqlException("Rollback", e);
        }
    }

    private ArrayList journalOf(DbMetadata db) {
        synchronized (journals) {
            ArrayList journal = (ArrayList) journals.get(db);
            if (journal == null) {
                journal = new ArrayList();
                journals.put(db, journal);
            }
            return journal;
        }
    }

    /**
     * Empties the connection's journal and returns its tables, each row left only to the newest
     * statement that changed it (the rows of one table file share their positions).
     */
    private ArrayList takeJournal(DbMetadata db) {
        ArrayList journal;
        synchronized (journals) {
            journal = (ArrayList) journals.remove(db);
        }
        journal = journal == null ? new ArrayList() : journal;
        HashMap seen = new HashMap();
        for (int i = journal.size() - 1; i >= 0; i--) {
            TableFile tableFile = (TableFile) journal.get(i);
            keepNewRows(seen, tableFile.getConfig().getFileName(), tableFile.getTempRows());
            LongDataFile writer = tableFile.peekTempWriter();
            keepNewRows(seen, tableFile.getConfig().getTableFileName(), writer == null ? null : writer.getTempMap());
        }
        return journal;
    }

    // A row that an older statement inserted stays new, so that a rollback deletes it.
    private void keepNewRows(HashMap seen, String fileName, HashMap rows) {
        HashMap newer = (HashMap) seen.get(fileName);
        if (newer == null) {
            newer = new HashMap();
            seen.put(fileName, newer);
        }
        Iterator iter = rows == null ? null : rows.entrySet().iterator();
        while (iter != null && iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            TableRow2 row = (TableRow2) newer.get(entry.getKey());
            if (row == null) {
                newer.put(entry.getKey(), entry.getValue());
            } else {
                if (((TableRow2) entry.getValue()).isNew()) {
                    row.markNew();
                }
                iter.remove();
            }
        }
    }

    /**
     * Undoes a statement's pending rows: the keys that it deleted get their committed header back;
     * its inserted keys, rows and long data go (TableFile.rollbackPendingChanges); then an updated or
     * deleted row gets its old header back and loses its temp row.
     */
    private void rollbackTable(TableFile tableFile) throws Exception {
        Iterator keys = pendingKeys(tableFile).iterator();
        while (keys.hasNext()) {
            Object[] key = (Object[]) keys.next();
            IndexRow row = (IndexRow) key[1];
            row.setRecStatus(((IndexFile) key[0]).getActiveStatusCode());
            row.setConIdNew(null);
            row.setTempStatus((Byte) null);
            row.setSignNanoNew(CommonUtils.nextUniqueNanoTime());
            ((IndexFile) key[0]).writeUpdateRowHeader(row);
        }
        tableFile.rollbackPendingChanges();
        HashMap rows = tableFile.getTempRows();
        Iterator iter = rows == null ? null : rows.values().iterator();
        while (iter != null && iter.hasNext()) {
            TableRow2 row = (TableRow2) iter.next();
            if (tableFile.isNewStatus(row.getRecStatus())) {
                tableFile.rollbackRow(row.getRecStatus(), row.getRowDataPos(), row.getRowTempPos());
            }
        }
        LongDataFile writer = tableFile.peekTempWriter();
        rows = writer == null ? null : writer.getTempMap();
        iter = rows == null ? null : rows.values().iterator();
        while (iter != null && iter.hasNext()) {
            LongDataRow row = (LongDataRow) iter.next();
            if (writer.isNewStatus(row.getRecStatus())) {
                writer.rollbackRow(row.getRecStatus(), row.getRowDataPos(), null);
            }
        }
        closeTable(tableFile);
    }

    private void closeTable(TableFile tableFile) {
        tableFile.close();
        tableFile.closeIndexes();
    }

    /** Commits at once what the engine changed itself since the journal held mark tables. */
    private void commitSince(DbMetadata db, int mark) throws Exception {
        ArrayList journal = journalOf(db);
        while (journal.size() > mark) {
            TableFile tableFile = (TableFile) journal.get(mark);
            finishCommit(db, tableFile, null);
            closeTable(tableFile);
        }
    }

    /////Connections and databases////////////////////////////////////////

    /**
     * Logs a local connection in (DbMetaData.openWith): checks the user and password, loads the
     * database's metadata and version, and gives the connection the lowest free id of the database.
     */
    public void openConnection(DbMetadata db, String user, String password) throws SQLException {
        login(db, user, password);
        Double version = CommonUtils.toDoubleOrNull(db.getMapEntry(db.getDbAttributes(), CommonConstants.dbAttributesHeader, CommonConstants.versionKey));
        db.setLoadFactor(version);
        db.setDbVersion(version == null ? null : Short.valueOf((short) Math.round(version * 10)));
        synchronized (sessions) {
            HashSet ids = (HashSet) sessions.get(metaPath(db));
            if (ids == null) {
                ids = new HashSet();
                sessions.put(metaPath(db), ids);
            }
            short id = 1;
            while (ids.contains(Short.valueOf(id))) {
                id++;
            }
            ids.add(Short.valueOf(id));
            db.setConnectionId(Short.valueOf(id));
        }
    }

    /** At least 0 while the session is alive. */
    public int checkConnectionSafe(DbMetadata db) throws SQLException {
        Short id = db.getConnectionIdOrNull();
        synchronized (sessions) {
            HashSet ids = id == null ? null : (HashSet) sessions.get(metaPath(db));
            return ids != null && ids.contains(id) ? id.intValue() : -1;
        }
    }

    public void closeActiveConnectionWithState(DbMetadata db) throws SQLException {
        // The connection's pending rows are rolled back before its id is free again.
        rollbackWaitingTempRows2(db);
        synchronized (sessions) {
            HashSet ids = (HashSet) sessions.get(metaPath(db));
            if (ids != null) {
                ids.remove(db.getConnectionIdOrNull());
            }
        }
        db.setConnectionId(null);
    }

    /** Session heartbeat; also called for server ("//") connections, where it does nothing. */
    public void checkUpdateConTime(DbMetadata db) throws SQLException {
        if (db != null && db.isServerConnection()) {
            return;
        }
        if (db == null || checkConnectionSafe(db) < 0) {
            throw new SQLException(CommonUtils.resourceText("Db.connection.has.been.lost.Later.try.again"));
        }
    }

    public void createDatabase(DbMetadata db, String password) throws SQLException {
        if (db.computeDbType() != 0) {
            throw new SQLException(db.getDataDirectory() + " named database exists!");
        }
        // A new database is of the connection type (<db>Adm.sdb): its user "admin" has the password given.
        HashMap meta = new LinkedHashMap();
        HashMap attributes = new LinkedHashMap();
        attributes.put(CommonConstants.versionKey, Double.toString(CommonConstants.formatVersionMinor));
        meta.put(CommonConstants.dbAttributesHeader, attributes);
        HashMap admin = new LinkedHashMap();
        admin.put(CommonConstants.passwordKey, password);
        meta.put(userSection(CommonConstants.adminUserName), admin);
        try {
            FileUtils.makeDirs(db.getDirPath());
            CommonUtils.writeIniFile(db.getDbName(), meta, db.isEncodeEnabled());
        } catch (Exception e) {
            throw CommonUtils.wrapSqlException("CreateDb", e);
        }
        synchronized (metaFiles) {
            metaFiles.put(db.getDbName(), meta);
        }
    }

    public void dropDatabase(DbMetadata db, String password) throws SQLException {
        // The user of the URL must log in; then every file of the database's folder goes.
        login(db, db.getDbUrl(), password);
        checkRight(db, CommonConstants.grantAllValue, null);
        synchronized (metaFiles) {
            metaFiles.remove(metaPath(db));
        }
        File dir = new File(db.getDirPath());
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        dir.delete();
    }

    /////Queries and row changes//////////////////////////////////////////

    /** SELECT of a prepared statement; runSelect is the same call for a plain one. */
    public SqlStatementExecutor executeQuery(DbMetadata db, SqlParser parser, int maxRows) throws Exception {
        return runSelect(db, parser, maxRows);
    }

    public SqlStatementExecutor runSelect(DbMetadata db, SqlParser parser, int maxRows) throws Exception {
        return select(db, parser, maxRows, true);
    }

    /** checked: the user must hold the SELECT right on each table (the engine's own reads need not). */
    private SqlStatementExecutor select(DbMetadata db, SqlParser parser, int maxRows, boolean checked) throws Exception {
        parser.parse();
        ArrayList tables = new ArrayList();
        for (int i = 0; i < parser.getTableCount(); i++) {
            QualifiedName from = parser.getFromTable(i);
            if (checked) {
                checkRight(db, CommonConstants.selectRight, from.getName());
            }
            TableRowMetadata table = loadTable(db, from.getName());
            if (from.getAlias() != null) {
                table.setProcessTableAlias(CommonUtils.toLowerCaseEnglish(from.getAlias()));
            }
            tables.add(new TableFile(table, indexDefsOf(db, table), (byte) 1, false));
        }
        SqlStatementExecutor executor = new SqlStatementExecutor(parser, tables);
        executor.processSelect(maxRows);
        return executor;
    }

    /** UPDATE, INSERT and DELETE of a prepared statement (parameters already set). */
    public int executeUpdate(DbMetadata db, SqlParser parser, TokenList tokens, int maxRows) throws Exception {
        return updateRows(db, parser, tokens, maxRows);
    }

    public int executeInsert(DbMetadata db, SqlParser parser, TokenList tokens, int maxRows) throws Exception {
        return insertRows(db, parser, tokens, maxRows);
    }

    public int executeDelete(DbMetadata db, SqlParser parser, TokenList tokens, int maxRows) throws Exception {
        return deleteRows(db, parser, tokens, maxRows);
    }

    /** UPDATE, INSERT and DELETE of a plain statement. */
    public int updateRows(DbMetadata db, SqlParser parser, TokenList tokens, int maxRows) throws Exception {
        // UPDATE T SET c = expr, .. [WHERE ..]
        checkRight(db, CommonConstants.updateRight, tokens.second());
        TableRowMetadata table = loadTable(db, tokens.second());
        int where = findWhere(tokens, 3);
        ArrayList setList = parser.parseSetList(tokens.joinTokens(3, where - 1));
        parseWhere(parser, tokens, where);
        return new SqlStatementExecutor(parser).updateRows(table, indexDefsOf(db, table), setList, maxRows);
    }

    public int insertRows(DbMetadata db, SqlParser parser, TokenList tokens, int maxRows) throws Exception {
        // INSERT INTO T[(cols)] VALUES(..) or INSERT INTO T[(cols)] SELECT ..; the column list may
        // be glued to the table name.
        String tableName = tokens.third();
        String columns = null;
        int next = 3;
        int i = tableName.indexOf('(');
        if (i > 0) {
            columns = tableName.substring(i);
            tableName = tableName.substring(0, i);
        } else if (SqlFunctions.isParenthesized(tokens.getToken(next))) {
            columns = tokens.getToken(next++);
        }
        checkRight(db, CommonConstants.insertRight, tableName);
        TableRowMetadata table = loadTable(db, tableName);
        String[] names = columns == null ? null : CommonUtils.splitTrimmed(SqlFunctions.stripParentheses(columns), ",");
        String rest = CommonUtils.nullToEmpty(tokens.joinTokens(next, tokens.size() - 1));
        if (SqlFunctions.isSelect(tokens.getToken(next))) {
            parser.setSql(rest);
            return runSelect(db, parser, maxRows).insertRows(table, indexDefsOf(db, table), names);
        }
        String values = CommonUtils.trimText(rest.substring(Math.min(6, rest.length())));
        if (!SqlFunctions.isValues(rest.substring(0, Math.min(6, rest.length()))) || !SqlFunctions.isParenthesized(values)) {
            throw new SQLException(tokens.first() + " " + tokens.second() + ", table name and column definitions must be entered correctly!"
                    + CommonUtils.LINE_SEPARATOR + "Example: " + CommonConstants.sampleInsertSql);
        }
        ArrayList valueList = parser.parseColumns("VALUES", SqlFunctions.stripParentheses(values), 0);
        return new SqlStatementExecutor(parser).insertValues(table, indexDefsOf(db, table), names, valueList);
    }

    public int deleteRows(DbMetadata db, SqlParser parser, TokenList tokens, int maxRows) throws Exception {
        // DELETE FROM T [WHERE ..]
        checkRight(db, CommonConstants.deleteRight, tokens.third());
        TableRowMetadata table = loadTable(db, tokens.third());
        int where = findWhere(tokens, 3);
        if (where != 3 && tokens.size() > 3) {
            throw new SQLException(tokens.first() + ", table name and column definitions must be entered correctly!"
                    + CommonUtils.LINE_SEPARATOR + "Example: " + CommonConstants.sampleDeleteSql);
        }
        parseWhere(parser, tokens, where);
        return new SqlStatementExecutor(parser).deleteRows(table, indexDefsOf(db, table), maxRows);
    }

    /////Tables and indexes///////////////////////////////////////////////

    public void createTable(DbMetadata db, SqlParser parser, String tableName, String columnDefinitions) throws Exception {
        checkRight(db, CommonConstants.buildTableRight, null);
        createTableFiles(db, parser, tableName, columnDefinitions);
    }

    private void createTableFiles(DbMetadata db, SqlParser parser, String tableName, String columnDefinitions) throws Exception {
        HashMap meta = loadMeta(db);
        synchronized (meta) {
            if (db.getTableColumn(tableName) != null) {
                throw new SQLException(CommonUtils.quoteSingle(tableName) + " named table exists!");
            }
            List columns = parser.parseNamedColumns(columnDefinitions);
            if (columns == null) {
                throw new SQLException(CommonUtils.quoteSingle(tableName) + " " + CommonUtils.resourceText("screen.column.expression.invalid"));
            }
            TableRowMetadata table = new TableRowMetadata(db, tableName);
            // The table file holds no column definitions: they are kept in [TableColumns:T].
            new TableFile(table, (byte) 3, false).createFile(true);
            HashMap section = new LinkedHashMap();
            for (int i = 0; i < columns.size(); i++) {
                ColumnMeta column = (ColumnMeta) columns.get(i);
                section.put(column.getName(), column.toSqlType());
                table.addColumn(column);
            }
            if (table.hasFlaggedColumn(false)) {
                new LongDataFile(table).createFile(true);
            }
            meta.put(db.getTableColumnKey(tableName), section);
            saveMeta(db);
        }
    }

    public void dropTableFiles(DbMetadata db, String tableName) throws Exception {
        checkRight(db, CommonConstants.dropTableRight, null);
        HashMap meta = loadMeta(db);
        synchronized (meta) {
            TableRowMetadata table = loadTable(db, tableName);
            FileUtils.deleteFileVariant(table.getFileName());
            FileUtils.deleteFileVariant(table.getTableFileName());
            meta.remove(db.getTableColumnKey(table.getTableName()));
            meta.remove(db.getTableIndexKey(table.getTableName()));
            saveMeta(db);
        }
    }

    public void renameTable(DbMetadata db, String oldName, String newName) throws Exception {
        checkRight(db, CommonConstants.renameTableRight, null);
        HashMap meta = loadMeta(db);
        synchronized (meta) {
            TableRowMetadata table = loadTable(db, oldName);
            if (db.getTableColumn(newName) != null) {
                throw new SQLException(CommonUtils.quoteSingle(newName) + " named table exists!");
            }
            TableRowMetadata renamed = new TableRowMetadata(db, newName);
            if (!FileUtils.moveFile(table.getFileName(), renamed.getFileName())) {
                throw new SQLException(CommonUtils.quoteSingle(oldName) + " named table could not be renamed!");
            }
            FileUtils.moveFile(table.getTableFileName(), renamed.getTableFileName());
            meta.put(db.getTableColumnKey(newName), meta.remove(db.getTableColumnKey(table.getTableName())));
            Object indexes = meta.remove(db.getTableIndexKey(table.getTableName()));
            if (indexes != null) {
                meta.put(db.getTableIndexKey(newName), indexes);
            }
            saveMeta(db);
        }
    }

    /** The index definitions of a table, by index name, for its TableFile. */
    private HashMap indexDefsOf(DbMetadata db, TableRowMetadata table) throws SQLException {
        // [TableIndexes:T] holds name=unique=yes|no;fields=c1,c2 (IndexRowMetadata.describeFields);
        // the index columns are the table's own ColumnMeta objects, as selectIndexes compares them.
        HashMap section = db.getIndexMapFor(table.getTableName());
        if (section == null || section.isEmpty()) {
            return null;
        }
        HashMap defs = new LinkedHashMap();
        Iterator names = section.keySet().iterator();
        while (names.hasNext()) {
            String name = (String) names.next();
            defs.put(name, newIndexDef(db, table, name, (String) section.get(name)));
        }
        return defs;
    }

    /** CREATE|BUILD [UNIQUE] INDEX name ON table(col1[, col2..]): filled from the table's rows, then registered. */
    public void createIndex(DbMetadata db, SqlParser parser, TokenList tokens) throws Exception {
        boolean unique = SqlFunctions.isUnique(tokens.second());
        int at = unique ? 2 : 1;
        String indexName = tokens.getToken(at + 1);
        String onText = tokens.joinTokens(at + 3, tokens.size() - 1);
        int open = onText == null ? -1 : onText.indexOf('(');
        int close = onText == null ? -1 : onText.lastIndexOf(')');
        if (!SqlFunctions.isIndex(tokens.getToken(at)) || !SqlFunctions.isOn(tokens.getToken(at + 2)) || open <= 0 || close < open) {
            throw new SQLException("<" + tokens.first() + " [UNIQUE] INDEX IndexName ON TableName(Column1[, Column2..])> syntax is valid!");
        }
        HashMap meta = loadMeta(db);
        synchronized (meta) {
            if (findIndexSection(db, indexName) != null) {
                throw new SQLException(CommonUtils.quoteSingle(indexName) + " named index exists!");
            }
            TableRowMetadata table = loadTable(db, CommonUtils.trimText(onText.substring(0, open)));
            checkRight(db, CommonConstants.buildIndexRight, table.getTableName());
            String fields = CommonUtils.joinComma(CommonUtils.splitByComma(onText.substring(open + 1, close)));
            IndexRowMetadata index = newIndexDef(db, table, indexName,
                    CommonConstants.uniqueKey + "=" + (unique ? "yes" : "no") + ";" + CommonConstants.fieldsKey + "=" + fields);
            // A unique index is refused here when the rows hold a key twice; with no rows its file starts empty.
            if (new SqlStatementExecutor(parser).populateIndex(index) == 0) {
                FileUtils.writeFile(index.getFieldList(), "");
            }
            String key = db.getTableIndexKey(table.getTableName());
            HashMap section = db.getSubMap(meta, key);
            if (section == null) {
                section = new LinkedHashMap();
                meta.put(key, section);
            }
            section.put(indexName, index.describeFields());
            saveMeta(db);
        }
    }

    /** DROP INDEX name: unregistered and its file deleted; an unknown name is refused unless ifExists. */
    public void dropIndex(DbMetadata db, String indexName, boolean ifExists) throws Exception {
        HashMap meta = loadMeta(db);
        synchronized (meta) {
            String key = findIndexSection(db, indexName);
            if (key == null) {
                if (ifExists) {
                    return;
                }
                throw new SQLException(CommonUtils.quoteSingle(indexName) + " named index unknown!");
            }
            checkRight(db, CommonConstants.dropIndexRight, key.substring(key.indexOf(':') + 1, key.length() - 1));
            HashMap section = db.getSubMap(meta, key);
            String name = findIgnoreCase(section, indexName);
            section.remove(name);
            if (section.isEmpty()) {
                meta.remove(key);
            }
            saveMeta(db);
            FileUtils.deleteFileVariant(db.getSinFile(name));
        }
    }

    /** "X checkIndexFile <index> [start [count]]": SqlStatementExecutor.checkIndexIntegrity. */
    public SqlStatementExecutor checkIndexFileRows(DbMetadata db, SqlParser parser, String indexName, int start, int count) throws Exception {
        String key = findIndexSection(db, indexName);
        if (key == null) {
            throw new SQLException(CommonUtils.quoteSingle(indexName) + " named index unknown!");
        }
        TableRowMetadata table = loadTable(db, key.substring(key.indexOf(':') + 1, key.length() - 1));
        HashMap defs = indexDefsOf(db, table);
        TableFile tableFile = new TableFile(table, defs, (byte) 1, true);
        tableFile.setSelectedIndexDef((IndexRowMetadata) defs.get(findIgnoreCase(defs, indexName)));
        ArrayList tables = new ArrayList();
        tables.add(tableFile);
        SqlStatementExecutor executor = new SqlStatementExecutor(parser, tables);
        // The listing reads rows start to start + count; 0 to 32767 also checks that a root exists.
        executor.checkIndexIntegrity(start, start + count);
        return executor;
    }

    private IndexRowMetadata newIndexDef(DbMetadata db, TableRowMetadata table, String name, String description) throws SQLException {
        String[] fields = CommonUtils.splitByComma(CommonUtils.findParam(description, CommonConstants.fieldsKey));
        int count = fields == null ? 0 : fields.length;
        // The field list slot holds the index file, as populateIndex reads it.
        IndexRowMetadata index = new IndexRowMetadata(table, name, db.getSinFile(name), (short) count);
        index.setUnique(CommonUtils.equalsIgnoreCaseNullSafe("yes", CommonUtils.findParam(description, CommonConstants.uniqueKey)));
        for (int i = 0; i < count; i++) {
            ColumnMeta column = table.getColumnByName(fields[i]);
            if (column == null) {
                throw new SQLException(CommonUtils.quoteSingle(fields[i]) + " named column unknown!");
            }
            index.addColumn(column);
        }
        if (count == 0) {
            throw new SQLException(CommonUtils.quoteSingle(name) + " named index has no column!");
        }
        return index;
    }

    /** The [TableIndexes:T] key of the table that holds the index, or null. */
    private String findIndexSection(DbMetadata db, String indexName) {
        Iterator keys = db.getTableMap() == null ? null : db.getTableMap().keySet().iterator();
        while (keys != null && keys.hasNext()) {
            String key = (String) keys.next();
            if (key.startsWith("[" + CommonConstants.tableIndexesSection + ":")
                    && findIgnoreCase(db.getSubMap(db.getTableMap(), key), indexName) != null) {
                return key;
            }
        }
        return null;
    }

    private String findIgnoreCase(HashMap map, String name) {
        Iterator keys = map == null ? null : map.keySet().iterator();
        while (keys != null && keys.hasNext()) {
            String key = (String) keys.next();
            if (CommonUtils.equalsIgnoreCaseNullSafe(key, name)) {
                return key;
            }
        }
        return null;
    }

    /** "X checkTableFile <table> [start [count]]": SqlStatementExecutor.checkTableIntegrity. */
    public SqlStatementExecutor checkTableFileRows(DbMetadata db, SqlParser parser, String tableName, int start, int count) throws Exception {
        TableRowMetadata table = loadTable(db, tableName);
        ArrayList tables = new ArrayList();
        tables.add(new TableFile(table, indexDefsOf(db, table), (byte) 1, false));
        SqlStatementExecutor executor = new SqlStatementExecutor(parser, tables);
        executor.checkTableIntegrity(start, start + count - 1);
        return executor;
    }

    /** The index definitions of a table by index name (DatabaseMetaData.getIndexInfo). */
    public HashMap getIndexDefs(DbMetadata db, String tableName) throws SQLException {
        return indexDefsOf(db, loadTable(db, tableName));
    }

    /////Users, grants and sequences//////////////////////////////////////

    private String userSection(String user) {
        return "[" + CommonConstants.dbUserKeyword + ":" + user + "]";
    }

    /** The user's [DbUser:name] section key as stored; the user must exist. */
    private String requireUser(DbMetadata db, String user) throws SQLException {
        loadMeta(db);
        String key = db.getDbUserName(user);
        if (key == null) {
            throw new SQLException(CommonUtils.quoteSingle(user) + " named user unknown!");
        }
        return key;
    }

    /** [DbUserObjGrants:name] of a user's section key: table name = the rights granted on it. */
    private String objectGrantsKey(DbMetadata db, String userKey) {
        return "[" + CommonConstants.dbUserObjGrantsSection + ":" + db.parseDbUser(userKey) + "]";
    }

    private static List rightList(String rights) {
        String[] list = CommonUtils.splitTrimmed(CommonUtils.toUpperCaseEnglish(rights), ",");
        return list == null ? new ArrayList() : new ArrayList(Arrays.asList(list));
    }

    private static boolean holds(String rights, String right) {
        List list = rightList(rights);
        return list.contains(CommonConstants.grantAllValue) || list.contains(right);
    }

    /**
     * Refuses the statement unless the connection's user holds the right. The admin user holds
     * every right; another user the rights granted to it ([DbUser:name] Grants, which hold on
     * every table) and, for an object right, those granted on the table ([DbUserObjGrants:name]).
     */
    private void checkRight(DbMetadata db, String right, String tableName) throws SQLException {
        String user = db.getDbUrl();
        if (CommonUtils.equalsIgnoreCaseNullSafe(user, CommonConstants.adminUserName)) {
            return;
        }
        HashMap meta = loadMeta(db);
        synchronized (meta) {
            String key = requireUser(db, user);
            String table = tableName == null ? null : db.parseTableColumnsName(db.getTableColumn(tableName));
            if (holds(db.getMapEntry(meta, key, CommonConstants.grantsKey), right)
                    || table != null && holds(db.getMapEntry(meta, objectGrantsKey(db, key), table), right)) {
                return;
            }
        }
        throw new SQLException(user + " named user has no " + right + " right" + (tableName == null ? "" : " on " + tableName) + "!");
    }

    public void createUser(DbMetadata db, String user, String password) throws Exception {
        checkRight(db, CommonConstants.buildUserRight, null);
        HashMap meta = loadMeta(db);
        synchronized (meta) {
            if (db.getDbUserName(user) != null) {
                throw new SQLException(CommonUtils.quoteSingle(user) + " named user exists!");
            }
            // A new user holds the object rights on every table, as the app's users log in and
            // work on the rows without a GRANT; a user right waits for one.
            List rights = rightList(CommonConstants.allObjectRights);
            rights.remove(CommonConstants.grantAllValue);
            rights.remove(CommonConstants.grantNoneValue);
            HashMap account = new LinkedHashMap();
            account.put(CommonConstants.passwordKey, password);
            account.put(CommonConstants.grantsKey, CommonUtils.joinComma(rights.toArray()));
            meta.put(userSection(user), account);
            saveMeta(db);
        }
    }

    public void alterUser(DbMetadata db, String user, String password) throws Exception {
        checkRight(db, CommonConstants.alterUserRight, null);
        HashMap meta = loadMeta(db);
        synchronized (meta) {
            db.getSubMap(meta, requireUser(db, user)).put(CommonConstants.passwordKey, password);
            saveMeta(db);
        }
    }

    public void dropUser(DbMetadata db, String user) throws Exception {
        checkRight(db, CommonConstants.dropUserRight, null);
        if (CommonUtils.equalsIgnoreCaseNullSafe(user, CommonConstants.adminUserName)) {
            throw new SQLException(CommonUtils.quoteSingle(user) + " named user can not be dropped!");
        }
        HashMap meta = loadMeta(db);
        synchronized (meta) {
            String key = requireUser(db, user);
            meta.remove(key);
            meta.remove(objectGrantsKey(db, key));
            saveMeta(db);
        }
    }

    /**
     * GRANT right1[,right2..] [ON table] TO user: a user right, or an object right on every table;
     * with ON, object rights on that table. Rights add up; NONE takes the earlier ones away. The
     * grantor must hold each right that it grants or takes away.
     */
    public void grantPrivileges(DbMetadata db, TokenList tokens) throws Exception {
        int to = tokens.size() - 2;
        int on = 1;
        while (on < to && !SqlFunctions.isOn(tokens.getToken(on))) {
            on++;
        }
        if (!SqlFunctions.isTo(tokens.getToken(to)) || on == 1 || (on < to && on + 2 != to)) {
            throw new SQLException("<" + tokens.first() + " grant1[,grant2,..] [ON tableX] TO userX> syntax is valid!");
        }
        String table = on < to ? tokens.getToken(on + 1) : null;
        List valid = rightList(table == null ? CommonConstants.allUserRights + "," + CommonConstants.allObjectRights : CommonConstants.allObjectRights);
        List rights = rightList(tokens.joinTokens(1, on - 1));
        for (int i = 0; i < rights.size(); i++) {
            String right = (String) rights.get(i);
            if (!valid.contains(right)) {
                throw new SQLException(CommonUtils.quoteSingle(right) + " right is invalid" + (table == null ? "" : " on a table") + "!");
            }
            if (!CommonConstants.grantNoneValue.equals(right)) {
                checkRight(db, right, table);
            }
        }
        HashMap meta = loadMeta(db);
        synchronized (meta) {
            String key = requireUser(db, tokens.last());
            String section = key;
            String entry = CommonConstants.grantsKey;
            if (table != null) {
                entry = db.parseTableColumnsName(db.getTableColumn(table));
                if (entry == null) {
                    throw new SQLException(CommonUtils.quoteSingle(table) + " named table unknown!");
                }
                section = objectGrantsKey(db, key);
                if (db.getSubMap(meta, section) == null) {
                    meta.put(section, new LinkedHashMap());
                }
            }
            HashMap grants = db.getSubMap(meta, section);
            List held = rightList((String) grants.get(entry));
            held.remove(CommonConstants.grantNoneValue);
            if (rights.contains(CommonConstants.grantNoneValue)) {
                // NONE takes the held rights away, so the grantor must hold each of them.
                for (int i = 0; i < held.size(); i++) {
                    checkRight(db, (String) held.get(i), table);
                }
                held.clear();
            }
            for (int i = 0; i < rights.size(); i++) {
                if (!held.contains(rights.get(i)) && !CommonConstants.grantNoneValue.equals(rights.get(i))) {
                    held.add(rights.get(i));
                }
            }
            grants.put(entry, held.isEmpty() ? CommonConstants.grantNoneValue : CommonUtils.joinComma(held.toArray()));
            saveMeta(db);
        }
    }

    /** The columns of the sequence table _DB_Sequence, made by the first CREATE SEQUENCE. */
    private static final String sequenceColumns = "(" + CommonConstants.sequenceNameColumn + " VARCHAR(" + CommonConstants.sequenceNameMaxLen
            + ") NOT NULL, " + CommonConstants.currentValueColumn + " DECIMAL(" + CommonConstants.sequenceValueMaxLen + ",0) NOT NULL, "
            + CommonConstants.incrementColumn + " DECIMAL(" + CommonConstants.sequenceValueMaxLen + ",0) NOT NULL, "
            + CommonConstants.minValueColumn + " DECIMAL(" + CommonConstants.sequenceValueMaxLen + ",0), "
            + CommonConstants.maxValueColumn + " DECIMAL(" + CommonConstants.sequenceValueMaxLen + ",0), " + CommonConstants.cycleColumn + " BYTE)";

    private static HashMap params(Object[] values) {
        HashMap params = new HashMap();
        for (int i = 0; i < values.length; i++) {
            params.put(Integer.valueOf(i + 1), values[i]);
        }
        return params;
    }

    private ReentrantLock sequenceLock(DbMetadata db) {
        return lockOf(metaPath(db) + CommonConstants.sequenceTableName);
    }

    /** The sequence's CurrentValue, Increment, MinValue, MaxValue and Cycle. */
    private Object[] sequenceRow(DbMetadata db, SqlParser parser, String sequenceName, boolean required) throws Exception {
        ArrayList rows = null;
        if (loadMeta(db) != null && db.getTableColumn(CommonConstants.sequenceTableName) != null) {
            parser.setSql("SELECT " + CommonConstants.currentValueColumn + ", " + CommonConstants.incrementColumn + ", " + CommonConstants.minValueColumn
                    + ", " + CommonConstants.maxValueColumn + ", " + CommonConstants.cycleColumn + " FROM " + CommonConstants.sequenceTableName
                    + " WHERE " + CommonConstants.sequenceNameColumn + " = ?");
            parser.setParams(params(new Object[]{sequenceName}));
            rows = select(db, parser, 0, false).getRows();
        }
        if (required && CommonUtils.sizeOf(rows) == 0) {
            throw new SQLException(CommonUtils.quoteSingle(sequenceName) + " named sequence unknown!");
        }
        return CommonUtils.sizeOf(rows) == 0 ? null : (Object[]) rows.get(0);
    }

    /**
     * CREATE SEQUENCE NAME [START WITH n] [INCREMENT BY n] [MINVALUE n] [MAXVALUE n] [CYCLE|NOCYCLE]:
     * a row of _DB_Sequence, committed at once. Its CurrentValue is the start less the increment,
     * so that the first SequenceNextValue gives the start (by default the bound it starts from, or 1).
     */
    public void createSequence(DbMetadata db, SqlParser parser, String sequenceName, TokenList tokens) throws Exception {
        HashMap options = new HashMap();
        for (int i = 3; i < tokens.size(); i++) {
            String word = CommonUtils.toUpperCaseEnglish(tokens.getToken(i));
            if (word.equals("CYCLE") || word.equals("NOCYCLE")) {
                options.put(CommonConstants.cycleColumn, Byte.valueOf((byte) (word.equals("CYCLE") ? 1 : 0)));
                continue;
            }
            String next = CommonUtils.toUpperCaseEnglish(tokens.getToken(i + 1));
            if (word.equals("START") && "WITH".equals(next) || word.equals("INCREMENT") && "BY".equals(next)) {
                i++;
            }
            BigDecimal value = CommonUtils.toBigDecimalOrNull(tokens.getToken(++i));
            if (value == null || !Arrays.asList(new String[]{"START", "INCREMENT", "MINVALUE", "MAXVALUE"}).contains(word) || options.put(word, value) != null) {
                throw new SQLException("<" + tokens.first() + " " + tokens.second()
                        + " SEQUENCE_NAME [START WITH n] [INCREMENT BY n] [MINVALUE n] [MAXVALUE n] [CYCLE|NOCYCLE]> syntax is valid!");
            }
        }
        BigDecimal increment = options.containsKey("INCREMENT") ? (BigDecimal) options.get("INCREMENT") : BigDecimal.ONE;
        BigDecimal start = (BigDecimal) options.get("START");
        if (start == null) {
            start = (BigDecimal) options.get(increment.signum() < 0 ? "MAXVALUE" : "MINVALUE");
        }
        start = start == null ? BigDecimal.ONE : start;
        if (increment.signum() == 0) {
            throw new SQLException(CommonUtils.quoteSingle(sequenceName) + " named sequence needs an increment other than 0!");
        }
        ReentrantLock lock = sequenceLock(db);
        lock.lock();
        try {
            if (sequenceRow(db, parser, sequenceName, false) != null) {
                throw new SQLException(CommonUtils.quoteSingle(sequenceName) + " named sequence exists!");
            }
            if (db.getTableColumn(CommonConstants.sequenceTableName) == null) {
                createTableFiles(db, parser, CommonConstants.sequenceTableName, sequenceColumns);
            }
            parser.setParams(params(new Object[]{sequenceName, start.subtract(increment), increment, options.get("MINVALUE"),
                    options.get("MAXVALUE"), options.containsKey(CommonConstants.cycleColumn) ? options.get(CommonConstants.cycleColumn) : Byte.valueOf((byte) 0)}));
            ArrayList values = parser.parseColumns("VALUES", "?, ?, ?, ?, ?, ?", 0);
            TableRowMetadata table = loadTable(db, CommonConstants.sequenceTableName);
            int mark = journalOf(db).size();
            new SqlStatementExecutor(parser).insertValues(table, indexDefsOf(db, table), null, values);
            commitSince(db, mark);
        } finally {
            lock.unlock();
        }
    }

    public void dropSequence(DbMetadata db, SqlParser parser, String sequenceName) throws Exception {
        changeSequence(db, parser, sequenceName, null);
    }

    /**
     * SequenceNextValue(NAME): CurrentValue plus Increment, committed at once. Past MaxValue (or
     * MinValue, going down) a CYCLE sequence starts again from the other bound; another is refused.
     */
    public BigDecimal nextSequence(DbMetadata db, SqlParser parser, String sequenceName) throws Exception {
        ReentrantLock lock = sequenceLock(db);
        lock.lock();
        try {
            Object[] row = sequenceRow(db, parser, sequenceName, true);
            BigDecimal increment = CommonUtils.toBigDecimal(row[1]);
            BigDecimal min = CommonUtils.toBigDecimal(row[2]);
            BigDecimal max = CommonUtils.toBigDecimal(row[3]);
            BigDecimal next = CommonUtils.toBigDecimal(row[0]).add(increment);
            if (max != null && next.compareTo(max) > 0 || min != null && next.compareTo(min) < 0) {
                next = increment.signum() > 0 ? min : max;
                if (next == null || CommonUtils.toIntOrZero(row[4]) != 1) {
                    throw new SQLException(CommonUtils.quoteSingle(sequenceName) + " named sequence is at its limit!");
                }
            }
            changeSequence(db, parser, sequenceName, next);
            return next;
        } finally {
            lock.unlock();
        }
    }

    public BigDecimal currentSequence(DbMetadata db, SqlParser parser, String sequenceName) throws Exception {
        return CommonUtils.toBigDecimal(sequenceRow(db, parser, sequenceName, true)[0]);
    }

    /** Sets the sequence's CurrentValue, or deletes its row when value is null; committed at once. */
    private void changeSequence(DbMetadata db, SqlParser parser, String sequenceName, BigDecimal value) throws Exception {
        ReentrantLock lock = sequenceLock(db);
        lock.lock();
        try {
            sequenceRow(db, parser, sequenceName, true);
            TableRowMetadata table = loadTable(db, CommonConstants.sequenceTableName);
            parser.setParams(params(value == null ? new Object[]{sequenceName} : new Object[]{value, sequenceName}));
            ArrayList setList = value == null ? null : parser.parseSetList(CommonConstants.currentValueColumn + " = ?");
            parser.setCondition(parser.parseCondition(CommonConstants.sequenceNameColumn + " = ?"));
            int mark = journalOf(db).size();
            if (value == null) {
                new SqlStatementExecutor(parser).deleteRows(table, indexDefsOf(db, table), 0);
            } else {
                new SqlStatementExecutor(parser).updateRows(table, indexDefsOf(db, table), setList, 0);
            }
            commitSince(db, mark);
        } finally {
            lock.unlock();
        }
    }
}
