/*
 * Answers JDBC metadata questions for one SelimConnection, and every method reads the connection's
 * DbMetadata as its state. A local connection is first logged in through openWith, which fills
 * that DbMetadata; getTables and getIndexInfo then build their rows from it. On a server
 * connection the same two calls go over a socket and wrap the server's reply instead. Both paths
 * end in a CachedResultSet holding a RowMetadata and a list of Object[] rows; column types come
 * from sample values (resultOf) or from the server's column list (fromServer).
 */
package midavia.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import midavia.column.ColumnMeta;
import midavia.column.DbMetadata;
import midavia.column.IndexRowMetadata;
import midavia.column.RowMetadata;
import midavia.common.CommonUtils;
import midavia.datafile.DbOldEngine;
import midavia.function.SqlFunctions;

/**
 * The DatabaseMetaData of a SelimConnection. It holds the connection's DbMetadata (the database's
 * files, attributes, tables and indexes, not to be confused with this class) and logs a local
 * connection in (openWith). Besides getCatalogs, which the connection reads, and getTables,
 * getIndexInfo and getUserName, which the app reads, every method does the least the interface
 * allows.
 */
public class DbMetaData implements DatabaseMetaData {

    /**
     * Within this class, only getConnection reads it.
     */
    private final SelimConnection connection;

    /**
     * Shared by every query method: isServerConnection picks the local or socket path, and the
     * local path reads the data directory and table names from it.
     */
    private final DbMetadata connInfo;

    /**
     * Stores both references as given; nothing is loaded until openWith runs.
     */
    public DbMetaData(SelimConnection connection, DbMetadata connInfo) {
        this.connection = connection;
        this.connInfo = connInfo;
    }

    /**
     * Logs in to the local database: checks the user and password, sets the connection id of
     * connInfo, and loads the database attributes, the table map and the index map.
     */
    public void openWith(String user, String password) throws SQLException {
        // Delegates to the engine singleton, which fills connInfo in place. On a local connection,
        // getTables and getIndexInfo read the tables and indexes loaded here, so this call must
        // come first. Any SQLException from the engine propagates unchanged.
        DbOldEngine.getInstance().openConnection(connInfo, user, password);
    }

    /**
     * Hands out the very instance this object reads, so changes made through it show up in later
     * getTables and getIndexInfo calls.
     */
    public DbMetadata getDbMetadata() {
        return connInfo;
    }

    /** Read by SelimConnection.getCatalog (the last row's first column); must not be null. */
    @Override
    public ResultSet getCatalogs() throws SQLException {
        // One row: the database name.
        ArrayList rows = new ArrayList();
        // The rows list holds exactly one Object[], and the same directory string is also the
        // column's sample, so TABLE_CAT is typed from it and SelimConnection.getCatalog ends up
        // returning the data directory.
        rows.add(new Object[]{connInfo.getDataDirectory()});
        return resultOf(new String[]{"TABLE_CAT"}, new Object[]{connInfo.getDataDirectory()}, rows);
    }

    /** A result set of the rows given, its columns named and typed by the sample values. */
    private static ResultSet resultOf(String[] names, Object[] samples, ArrayList rows) throws SQLException {
        // The result gets the rows list passed in, with no filtering or sorting done here.
        CachedResultSet result = new CachedResultSet(null);
        RowMetadata columns = new RowMetadata();
        // Column i is built from names[i] and samples[i]. A samples array shorter than names
        // throws ArrayIndexOutOfBoundsException, and extra samples are ignored. Each row's
        // Object[] holds its values in the order of names.
        for (int i = 0; i < names.length; i++) {
            columns.addColumn(new ColumnMeta(names[i], samples[i]));
        }
        result.setColumns(columns);
        result.setRows(rows);
        return result;
    }

    /**
     * On a server connection the server answers "databaseMetaData.getTables|getIndexInfo" from its
     * own connection's metadata, its reply holding the columns and rows as that of a query.
     */
    private ResultSet fromServer(String method, String table, boolean unique) throws SQLException {
        // The method name gets the databaseMetaData. prefix, and the server-side connection id
        // lets the server answer from the matching connection. The table value is passed through
        // raw and may be a null pattern from getTables.
        HashMap request = CommonUtils.newRequest("databaseMetaData." + method);
        request.put("conServerId", connInfo.getConServerId());
        request.put("table", table);
        // getTables always sends false here; only getIndexInfo passes its caller's flag.
        request.put("unique", unique);
        // Sent to the host and port held in connInfo; the call returns the reply object, and
        // nothing here retries.
        Object reply = CommonUtils.sendSocketRequest(connInfo.getServerHost(), connInfo.getServerPort(), request);
        // The server reports failure by returning the SQLException itself, which is rethrown as
        // is. Any reply that is neither that nor a HashMap fails the casts below with
        // ClassCastException.
        if (reply instanceof SQLException) {
            throw (SQLException) reply;
        }
        CachedResultSet result = new CachedResultSet(null);
        // Columns come from the server's list rather than from samples, so the local layouts built
        // in getTables and getIndexInfo play no part on this path.
        result.setColumns(new RowMetadata((ArrayList) ((HashMap) reply).get("rowMetaListColumnDTO")));
        result.setRows((ArrayList) ((HashMap) reply).get("listRowObjectArray"));
        return result;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    /**
     * This and the other boolean capability answers in the class are false and never consult
     * connInfo, which a JDBC caller reads as the feature being absent.
     */
    @Override
    public boolean allProceduresAreCallable() {
        return false;
    }

    @Override
    public boolean allTablesAreSelectable() {
        return false;
    }

    @Override
    public String getURL() {
        return null;
    }

    @Override
    public String getUserName() {
        // The connection's user name is kept in the DbMetadata's dbUrl slot.
        return connInfo.getDbUrl();
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean nullsAreSortedHigh() {
        return false;
    }

    @Override
    public boolean nullsAreSortedLow() {
        return false;
    }

    @Override
    public boolean nullsAreSortedAtStart() {
        return false;
    }

    @Override
    public boolean nullsAreSortedAtEnd() {
        return false;
    }

    /**
     * The product, driver, keyword, function, escape and term strings here and below are null
     * rather than empty, so a caller that concatenates or splits them must check for null first.
     */
    @Override
    public String getDatabaseProductName() {
        return null;
    }

    @Override
    public String getDatabaseProductVersion() {
        return null;
    }

    @Override
    public String getDriverName() {
        return null;
    }

    @Override
    public String getDriverVersion() {
        return null;
    }

    /**
     * Driver major and minor versions both answer 0, so a caller comparing versions sees the
     * lowest possible one.
     */
    @Override
    public int getDriverMajorVersion() {
        return 0;
    }

    @Override
    public int getDriverMinorVersion() {
        return 0;
    }

    @Override
    public boolean usesLocalFiles() {
        return false;
    }

    @Override
    public boolean usesLocalFilePerTable() {
        return false;
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() {
        return false;
    }

    @Override
    public boolean storesUpperCaseIdentifiers() {
        return false;
    }

    @Override
    public boolean storesLowerCaseIdentifiers() {
        return false;
    }

    @Override
    public boolean storesMixedCaseIdentifiers() {
        return false;
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() {
        return false;
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() {
        return false;
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() {
        return false;
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() {
        return false;
    }

    @Override
    public String getIdentifierQuoteString() {
        return null;
    }

    @Override
    public String getSQLKeywords() {
        return null;
    }

    @Override
    public String getNumericFunctions() {
        return null;
    }

    @Override
    public String getStringFunctions() {
        return null;
    }

    @Override
    public String getSystemFunctions() {
        return null;
    }

    @Override
    public String getTimeDateFunctions() {
        return null;
    }

    @Override
    public String getSearchStringEscape() {
        return null;
    }

    @Override
    public String getExtraNameCharacters() {
        return null;
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() {
        return false;
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() {
        return false;
    }

    @Override
    public boolean supportsColumnAliasing() {
        return false;
    }

    @Override
    public boolean nullPlusNonNullIsNull() {
        return false;
    }

    @Override
    public boolean supportsConvert() {
        return false;
    }

    /**
     * Ignores fromType and toType, so every pair of types answers false, as the no-argument form
     * does.
     */
    @Override
    public boolean supportsConvert(int fromType, int toType) {
        return false;
    }

    @Override
    public boolean supportsTableCorrelationNames() {
        return false;
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() {
        return false;
    }

    @Override
    public boolean supportsExpressionsInOrderBy() {
        return false;
    }

    @Override
    public boolean supportsOrderByUnrelated() {
        return false;
    }

    @Override
    public boolean supportsGroupBy() {
        return false;
    }

    @Override
    public boolean supportsGroupByUnrelated() {
        return false;
    }

    @Override
    public boolean supportsGroupByBeyondSelect() {
        return false;
    }

    @Override
    public boolean supportsLikeEscapeClause() {
        return false;
    }

    @Override
    public boolean supportsMultipleResultSets() {
        return false;
    }

    @Override
    public boolean supportsMultipleTransactions() {
        return false;
    }

    @Override
    public boolean supportsNonNullableColumns() {
        return false;
    }

    @Override
    public boolean supportsMinimumSQLGrammar() {
        return false;
    }

    @Override
    public boolean supportsCoreSQLGrammar() {
        return false;
    }

    @Override
    public boolean supportsExtendedSQLGrammar() {
        return false;
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() {
        return false;
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() {
        return false;
    }

    @Override
    public boolean supportsANSI92FullSQL() {
        return false;
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() {
        return false;
    }

    @Override
    public boolean supportsOuterJoins() {
        return false;
    }

    @Override
    public boolean supportsFullOuterJoins() {
        return false;
    }

    @Override
    public boolean supportsLimitedOuterJoins() {
        return false;
    }

    @Override
    public String getSchemaTerm() {
        return null;
    }

    @Override
    public String getProcedureTerm() {
        return null;
    }

    @Override
    public String getCatalogTerm() {
        return null;
    }

    @Override
    public boolean isCatalogAtStart() {
        return false;
    }

    @Override
    public String getCatalogSeparator() {
        return null;
    }

    @Override
    public boolean supportsSchemasInDataManipulation() {
        return false;
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() {
        return false;
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() {
        return false;
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() {
        return false;
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() {
        return false;
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() {
        return false;
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() {
        return false;
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() {
        return false;
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() {
        return false;
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() {
        return false;
    }

    @Override
    public boolean supportsPositionedDelete() {
        return false;
    }

    @Override
    public boolean supportsPositionedUpdate() {
        return false;
    }

    @Override
    public boolean supportsSelectForUpdate() {
        return false;
    }

    @Override
    public boolean supportsStoredProcedures() {
        return false;
    }

    @Override
    public boolean supportsSubqueriesInComparisons() {
        return false;
    }

    @Override
    public boolean supportsSubqueriesInExists() {
        return false;
    }

    @Override
    public boolean supportsSubqueriesInIns() {
        return false;
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() {
        return false;
    }

    @Override
    public boolean supportsCorrelatedSubqueries() {
        return false;
    }

    @Override
    public boolean supportsUnion() {
        return false;
    }

    @Override
    public boolean supportsUnionAll() {
        return false;
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() {
        return false;
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() {
        return false;
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() {
        return false;
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() {
        return false;
    }

    /**
     * By JDBC convention, 0 from a getMax method means no limit or an unknown one, so callers must
     * not treat it as a cap of zero.
     */
    @Override
    public int getMaxBinaryLiteralLength() {
        return 0;
    }

    @Override
    public int getMaxCharLiteralLength() {
        return 0;
    }

    @Override
    public int getMaxColumnNameLength() {
        return 0;
    }

    @Override
    public int getMaxColumnsInGroupBy() {
        return 0;
    }

    @Override
    public int getMaxColumnsInIndex() {
        return 0;
    }

    @Override
    public int getMaxColumnsInOrderBy() {
        return 0;
    }

    @Override
    public int getMaxColumnsInSelect() {
        return 0;
    }

    @Override
    public int getMaxColumnsInTable() {
        return 0;
    }

    @Override
    public int getMaxConnections() {
        return 0;
    }

    @Override
    public int getMaxCursorNameLength() {
        return 0;
    }

    @Override
    public int getMaxIndexLength() {
        return 0;
    }

    @Override
    public int getMaxSchemaNameLength() {
        return 0;
    }

    @Override
    public int getMaxProcedureNameLength() {
        return 0;
    }

    @Override
    public int getMaxCatalogNameLength() {
        return 0;
    }

    @Override
    public int getMaxRowSize() {
        return 0;
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() {
        return false;
    }

    @Override
    public int getMaxStatementLength() {
        return 0;
    }

    @Override
    public int getMaxStatements() {
        return 0;
    }

    @Override
    public int getMaxTableNameLength() {
        return 0;
    }

    @Override
    public int getMaxTablesInSelect() {
        return 0;
    }

    @Override
    public int getMaxUserNameLength() {
        return 0;
    }

    /**
     * 0 is the value of Connection.TRANSACTION_NONE, which agrees with supportsTransactions
     * answering false.
     */
    @Override
    public int getDefaultTransactionIsolation() {
        return 0;
    }

    @Override
    public boolean supportsTransactions() {
        return false;
    }

    /**
     * Ignores level, so no isolation level counts as supported.
     */
    @Override
    public boolean supportsTransactionIsolationLevel(int level) {
        return false;
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() {
        return false;
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() {
        return false;
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() {
        return false;
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() {
        return false;
    }

    /**
     * Each catalog query that is not served throws SQLFeatureNotSupportedException, a subclass of
     * SQLException, so a caller catching SQLException also catches this; the message names the
     * method.
     */
    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException("getProcedures is not supported!");
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException("getProcedureColumns is not supported!");
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        // The tables of the database's metadata whose name matches, in name order; all are TABLEs.
        if (connInfo.isServerConnection()) {
            // The pattern goes to the server; catalog, schemaPattern and types are not sent, and
            // the server's own columns come back.
            return fromServer("getTables", tableNamePattern, false);
        }
        ArrayList rows = new ArrayList();
        // Walks the table names loaded into connInfo, so rows follow that collection's order.
        // Catalog, schemaPattern and types are never consulted, so asking only for views still
        // lists every matching table.
        Iterator names = connInfo.getTableNames().iterator();
        while (names.hasNext()) {
            String name = (String) names.next();
            // A null pattern keeps every name without calling likeMatch; for example, with two
            // tables loaded and a null pattern, two rows result.
            if (tableNamePattern == null || SqlFunctions.likeMatch(name, tableNamePattern)) {
                // Each row lines up with the four names below: the data directory as catalog, a
                // null schema, the table name and the fixed type TABLE.
                rows.add(new Object[]{connInfo.getDataDirectory(), null, name, "TABLE"});
            }
        }
        // The empty-string samples type the catalog, name and type columns, and the schema column
        // gets a null sample to match its always-null values.
        return resultOf(new String[]{"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE"}, new Object[]{"", null, "", ""}, rows);
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        throw new SQLFeatureNotSupportedException("getSchemas is not supported!");
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        throw new SQLFeatureNotSupportedException("getTableTypes is not supported!");
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException("getColumns is not supported!");
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException("getColumnPrivileges is not supported!");
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tablePrivilegeNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException("getTablePrivileges is not supported!");
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        throw new SQLFeatureNotSupportedException("getBestRowIdentifier is not supported!");
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        throw new SQLFeatureNotSupportedException("getVersionColumns is not supported!");
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        throw new SQLFeatureNotSupportedException("getPrimaryKeys is not supported!");
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        throw new SQLFeatureNotSupportedException("getImportedKeys is not supported!");
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        throw new SQLFeatureNotSupportedException("getExportedKeys is not supported!");
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        throw new SQLFeatureNotSupportedException("getCrossReference is not supported!");
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        throw new SQLFeatureNotSupportedException("getTypeInfo is not supported!");
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        // One row per column of each index of the table (only the unique indexes when unique).
        if (connInfo.isServerConnection()) {
            // Forwards the unique flag; approximate, catalog and schema are not sent.
            return fromServer("getIndexInfo", table, unique);
        }
        // A null map from the engine leaves rows empty, and the result still gets its five
        // columns. Indexes are visited in the map's iteration order.
        HashMap indexDefs = DbOldEngine.getInstance().getIndexDefs(connInfo, table);
        ArrayList rows = new ArrayList();
        Iterator indexes = indexDefs == null ? null : indexDefs.values().iterator();
        while (indexes != null && indexes.hasNext()) {
            IndexRowMetadata index = (IndexRowMetadata) indexes.next();
            // The uniqueness test sits in the loop condition, so when unique is true a non-unique
            // index adds no rows at all. Ordinals run from 1: the column at i becomes ordinal i +
            // 1.
            for (int i = 0; (index.isUnique() || !unique) && i < index.getColumnCount(); i++) {
                // NON_UNIQUE is Byte 0 for a unique index and 1 otherwise. Take table t with a
                // unique index PK on (ID) and a plain index IX on (D, C). With unique false the
                // rows are (t,0,PK,1,ID), (t,1,IX,1,D) and (t,1,IX,2,C); with unique true, only
                // the first.
                rows.add(new Object[]{table, Byte.valueOf((byte) (index.isUnique() ? 0 : 1)), index.getIndexName(),
                        Short.valueOf((short) (i + 1)), index.getColumnName(i)});
            }
        }
        // The result has only these five columns, with TABLE_NAME first, so callers find each
        // value by these names or positions. The Byte and Short samples give NON_UNIQUE and
        // ORDINAL_POSITION their types.
        return resultOf(new String[]{"TABLE_NAME", "NON_UNIQUE", "INDEX_NAME", "ORDINAL_POSITION", "COLUMN_NAME"},
                new Object[]{"", Byte.valueOf((byte) 0), "", Short.valueOf((short) 0), ""}, rows);
    }

    /**
     * Ignores type, so no result set type counts as supported; the visibility and detection
     * answers below also ignore their type argument.
     */
    @Override
    public boolean supportsResultSetType(int type) {
        return false;
    }

    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) {
        return false;
    }

    @Override
    public boolean ownUpdatesAreVisible(int type) {
        return false;
    }

    @Override
    public boolean ownDeletesAreVisible(int type) {
        return false;
    }

    @Override
    public boolean ownInsertsAreVisible(int type) {
        return false;
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) {
        return false;
    }

    @Override
    public boolean othersDeletesAreVisible(int type) {
        return false;
    }

    @Override
    public boolean othersInsertsAreVisible(int type) {
        return false;
    }

    @Override
    public boolean updatesAreDetected(int type) {
        return false;
    }

    @Override
    public boolean deletesAreDetected(int type) {
        return false;
    }

    @Override
    public boolean insertsAreDetected(int type) {
        return false;
    }

    /**
     * A caller that checks this before adding to a batch gets false and will not batch.
     */
    @Override
    public boolean supportsBatchUpdates() {
        return false;
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String uDTNamePattern, int[] types) throws SQLException {
        throw new SQLFeatureNotSupportedException("getUDTs is not supported!");
    }

    @Override
    public boolean supportsSavepoints() {
        return false;
    }

    @Override
    public boolean supportsNamedParameters() {
        return false;
    }

    @Override
    public boolean supportsMultipleOpenResults() {
        return false;
    }

    @Override
    public boolean supportsGetGeneratedKeys() {
        return false;
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String superTypeNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSuperTypes is not supported!");
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String superTableNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException("getSuperTables is not supported!");
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException("getAttributes is not supported!");
    }

    @Override
    public boolean supportsResultSetHoldability(int holdability) {
        return false;
    }

    @Override
    public int getResultSetHoldability() {
        return 0;
    }

    /**
     * Database and JDBC versions answer 0 like the driver versions, so none of them carries
     * version information.
     */
    @Override
    public int getDatabaseMajorVersion() {
        return 0;
    }

    @Override
    public int getDatabaseMinorVersion() {
        return 0;
    }

    @Override
    public int getJDBCMajorVersion() {
        return 0;
    }

    @Override
    public int getJDBCMinorVersion() {
        return 0;
    }

    @Override
    public int getSQLStateType() {
        return 0;
    }

    @Override
    public boolean locatorsUpdateCopy() {
        return false;
    }

    @Override
    public boolean supportsStatementPooling() {
        return false;
    }

    @Override
    public RowIdLifetime getRowIdLifetime() {
        // The only enum answer in the class; ROWID_UNSUPPORTED tells callers that RowId values are
        // not available here.
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // Throws like the no-argument getSchemas, so neither form lists schemas.
        throw new SQLFeatureNotSupportedException("getSchemas is not supported!");
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() {
        return false;
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() {
        return false;
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        throw new SQLFeatureNotSupportedException("getClientInfoProperties is not supported!");
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException("getFunctions is not supported!");
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException("getFunctionColumns is not supported!");
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        throw new SQLFeatureNotSupportedException("getPseudoColumns is not supported!");
    }

    @Override
    public boolean generatedKeyAlwaysReturned() {
        return false;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Always throws, even for an interface this class implements. isWrapperFor answers false
        // for every iface, so a caller that checks first never gets here.
        throw new SQLException("unwrap is not supported!");
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return false;
    }
}
