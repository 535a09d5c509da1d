package midavia.datafile;

import java.math.BigDecimal;
import java.sql.SQLException;

import midavia.column.DbMetadata;
import midavia.function.TokenList;
import midavia.parse.SqlParser;
import midavia.parse.SqlStatementExecutor;

/**
 * The local database engine that the connection and the statements call: databases, tables, rows,
 * locks and the connection's journal of pending rows. Only the members that the callers use are
 * declared; the [engine-db] issue (3) writes their bodies, and [engine-index] (4) and [engine-more]
 * (5) the index, user, sequence and transaction ones. It is the only creator of KeyValueFile,
 * DmlTable and TableRandom (their constructors are protected).
 */
public class DbOldEngine {

    private static final DbOldEngine instance = new DbOldEngine();

    private DbOldEngine() {
    }

    public static DbOldEngine getInstance() {
        return instance;
    }

    /////Locks (process-wide, one per name)///////////////////////////////

    /** Around choosing a free table row and writing it (key: table name). */
    public void acquireInsertLock(String tableName) {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public void releaseInsertLock(String tableName) {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    /** Around writing a long-data file (key: its file name). */
    public void lock(String fileName) {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public void unlock(String fileName) {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    /** Around the engine's own TableRandom files (key: their file name). */
    public void lockTable(String fileName) {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public void unlockTable(String fileName) {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    /////Deleted-row range of fixed-type tables///////////////////////////

    /** "RowStart=<rowIndex>;RowEnd=<rowIndex>" or null. */
    public String findScanDeletedParams(DbMetadata db, String tableKey, String fileKey) throws Exception {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public void updateScanDeletedParams(DbMetadata db, String tableKey, String fileKey, String rowStart, String rowEnd) throws Exception {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public void updateDeletedRowPos(DbMetadata db, String tableKey, String fileKey, long rowIndex) throws Exception {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public void refreshTableMeta(DbMetadata db, String tableKey) {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    /////Pending rows of a statement and of the connection////////////////

    /** 1 = accepted; 0 = flush and rescan; anything else = failure. */
    public byte commitTableBatch(TableFile tableFile) throws Exception {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public boolean finishCommit(DbMetadata db, TableFile tableFile, Object unused) throws Exception {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public long flushTableBatch(TableFile tableFile, boolean insertMode, long flushedSoFar) throws Exception {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public void commitWaitingTempRows2(DbMetadata db) throws SQLException {
        // TODO(issue 5)
        throw new UnsupportedOperationException("not yet");
    }

    public void rollbackWaitingTempRows2(DbMetadata db) throws SQLException {
        // TODO(issue 5)
        throw new UnsupportedOperationException("not yet");
    }

    /////Connections and databases////////////////////////////////////////

    /** At least 0 while the session is alive. */
    public int checkConnectionSafe(DbMetadata db) throws SQLException {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public void closeActiveConnectionWithState(DbMetadata db) throws SQLException {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    /** Session heartbeat; also called for server ("//") connections, where it does nothing. */
    public void checkUpdateConTime(DbMetadata db) throws SQLException {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public void createDatabase(DbMetadata db, String password) throws SQLException {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public void dropDatabase(DbMetadata db, String password) throws SQLException {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    /////Queries and row changes//////////////////////////////////////////

    /** SELECT of a prepared statement; runSelect is the same call for a plain one. */
    public SqlStatementExecutor executeQuery(DbMetadata db, SqlParser parser, int maxRows) throws Exception {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public SqlStatementExecutor runSelect(DbMetadata db, SqlParser parser, int maxRows) throws Exception {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    /** UPDATE, INSERT and DELETE of a prepared statement (parameters already set). */
    public int executeUpdate(DbMetadata db, SqlParser parser, TokenList tokens, int maxRows) throws Exception {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public int executeInsert(DbMetadata db, SqlParser parser, TokenList tokens, int maxRows) throws Exception {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public int executeDelete(DbMetadata db, SqlParser parser, TokenList tokens, int maxRows) throws Exception {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    /** UPDATE, INSERT and DELETE of a plain statement. */
    public int updateRows(DbMetadata db, SqlParser parser, TokenList tokens, int maxRows) throws Exception {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public int insertRows(DbMetadata db, SqlParser parser, TokenList tokens, int maxRows) throws Exception {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public int deleteRows(DbMetadata db, SqlParser parser, TokenList tokens, int maxRows) throws Exception {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    /////Tables and indexes///////////////////////////////////////////////

    public void createTable(DbMetadata db, SqlParser parser, String tableName, String columnDefinitions) throws Exception {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public void dropTableFiles(DbMetadata db, String tableName) throws Exception {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public void renameTable(DbMetadata db, String oldName, String newName) throws Exception {
        // TODO(issue 3)
        throw new UnsupportedOperationException("not yet");
    }

    public void createIndex(DbMetadata db, SqlParser parser, TokenList tokens) throws Exception {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    public void dropIndex(DbMetadata db, String indexName, boolean ifExists) throws Exception {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    /** "X checkIndexFile <index> [start [count]]": SqlStatementExecutor.checkIndexIntegrity. */
    public SqlStatementExecutor checkIndexFileRows(DbMetadata db, SqlParser parser, String indexName, int start, int count) throws Exception {
        // TODO(issue 4)
        throw new UnsupportedOperationException("not yet");
    }

    /** "X checkTableFile <table> [start [count]]": SqlStatementExecutor.checkTableIntegrity. */
    public SqlStatementExecutor checkTableFileRows(DbMetadata db, SqlParser parser, String tableName, int start, int count) throws Exception {
        // TODO(issue 5)
        throw new UnsupportedOperationException("not yet");
    }

    /////Users, grants and sequences//////////////////////////////////////

    public void createUser(DbMetadata db, String user, String password) throws Exception {
        // TODO(issue 5)
        throw new UnsupportedOperationException("not yet");
    }

    public void alterUser(DbMetadata db, String user, String password) throws Exception {
        // TODO(issue 5)
        throw new UnsupportedOperationException("not yet");
    }

    public void dropUser(DbMetadata db, String user) throws Exception {
        // TODO(issue 5)
        throw new UnsupportedOperationException("not yet");
    }

    public void grantPrivileges(DbMetadata db, TokenList tokens) throws Exception {
        // TODO(issue 5)
        throw new UnsupportedOperationException("not yet");
    }

    public void createSequence(DbMetadata db, SqlParser parser, String sequenceName, TokenList tokens) throws Exception {
        // TODO(issue 5)
        throw new UnsupportedOperationException("not yet");
    }

    public void dropSequence(DbMetadata db, SqlParser parser, String sequenceName) throws Exception {
        // TODO(issue 5)
        throw new UnsupportedOperationException("not yet");
    }

    public BigDecimal nextSequence(DbMetadata db, SqlParser parser, String sequenceName) throws Exception {
        // TODO(issue 5)
        throw new UnsupportedOperationException("not yet");
    }

    public BigDecimal currentSequence(DbMetadata db, SqlParser parser, String sequenceName) throws Exception {
        // TODO(issue 5)
        throw new UnsupportedOperationException("not yet");
    }
}
