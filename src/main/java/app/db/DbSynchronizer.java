/*
 * Copies selected tables from a source database to a target database, one local and one on a
 * server, through a chain of dialogs and delayed callbacks. The static start methods choose the
 * direction. The chooser, credential and table dialogs each write their results into one shared
 * HashMap and pass it to the next step's callback. processTableStep is a re-entrant state machine
 * driven by the "indexIslemTablo" and "islemAdim" entries: it reads each table in chunks and calls
 * synchronizeChunk, which inserts, updates and deletes target rows by unique key. The steps must
 * run in order, because each one reads entries that earlier steps wrote.
 */
package app.db;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import app.format.ExpressionEvaluator;
import midavia.recordformnote.RecordNoteActivity;
import midavia.rfnutil.BuildConfig;
import midavia.rfnutil.FileUtil;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.InputDialogs;
import midavia.rfnutil.RfnLogger;

/**
 * Each start method builds a new instance, so one state map belongs to exactly one synchronization
 * run and is never shared between runs.
 */
public class DbSynchronizer {
    /**
     * Both constants serve as the synchronizeType value and as the key passed to localizedOrKey
     * for the environment label. environmentFor returns Local whenever the server IP is blank.
     */
    public static final String LOCAL_ENVIRONMENT = "Local";
    public static final String SERVER_ENVIRONMENT = "Server";
    private RecordNoteActivity activity;
    /**
     * Null until showDatabaseChooser fills it. After that, callbacks mostly work on the map passed
     * to them, which is this same object.
     */
    private HashMap<String, Object> state;
    /**
     * These keys index the per-chunk result map built by synchronizeChunk and upsertRecord. They
     * also index the run state, where processTableStep keeps running totals across chunks.
     */
    private final String insertedKey = "insertedRecord";
    private final String updatedKey = "updatedRecord";
    private final String deletedKey = "deletedRecord";
    /**
     * errorKey holds the accumulated error text and errorCountKey the number of failed row
     * operations. processTableStep treats any errorKey entry in a chunk result as the end of that
     * table.
     */
    private final String errorKey = "error";
    private final String errorCountKey = "errorCount";

    private DbSynchronizer(RecordNoteActivity activity) {
        this.activity = activity;
        this.state = null;
    }

    /**
     * Reuses the last stored server IP, or a fixed default address when none is stored. It then
     * resets the connection and session and relaunches the activity for that database. It returns
     * false only when the resulting IP is blank.
     */
    public static boolean startServerSyncByIp(RecordNoteActivity activity) {
        DbSynchronizer syncHelper = new DbSynchronizer(activity);
        String lastServerIp = RecordNoteUtil.getLastServerIp();
        String serverIp = GeneralUtil.valueOrDefault(lastServerIp, "192.168.2.1");
        return syncHelper.startSyncWithServerIp(serverIp);
    }

    /**
     * Performs the same reset as the IP variant but passes a null IP, so the activity opens its
     * default database.
     */
    public static boolean startDefaultSync(RecordNoteActivity activity) {
        DbSynchronizer syncHelper = new DbSynchronizer(activity);
        return syncHelper.runWithDefaultDatabase();
    }

    /**
     * Server sync copies from a local database (null source IP) to the server. Local sync copies
     * from the server to a local database. Both return whether the database list was shown.
     */
    public static boolean startServerSync(RecordNoteActivity activity) {
        DbSynchronizer syncHelper = new DbSynchronizer(activity);
        String synchronizeType = SERVER_ENVIRONMENT;
        return syncHelper.showDatabaseChooser(synchronizeType);
    }

    public static boolean startLocalSync(RecordNoteActivity activity) {
        DbSynchronizer syncHelper = new DbSynchronizer(activity);
        String synchronizeType = LOCAL_ENVIRONMENT;
        return syncHelper.showDatabaseChooser(synchronizeType);
    }

    private boolean runWithDefaultDatabase() {
        Context activityContext = activity;
        // Clears the current connection and the session map before the activity opens the
        // database.
        RecordNoteUtil.resetConnection(activityContext);
        RecordNoteUtil.resetSessionMap();
        String serverIp = null;
        return activity.launchForDatabase(serverIp);
    }

    private boolean startSyncWithServerIp(String serverIp) {
        // A blank IP returns false before anything is reset.
        if (GeneralUtil.isBlank(serverIp)) {
            return false;
        }
        Context activityContext = activity;
        RecordNoteUtil.resetConnection(activityContext);
        RecordNoteUtil.resetSessionMap();
        return activity.launchForDatabase(serverIp);
    }

    private boolean showDatabaseChooser(String synchronizeType) {
        // The direction decides which side has an IP. For server sync the source is local and the
        // target is the configured server; for local sync it is the reverse. Local names come from
        // getDbNamesAll and server names from listDbNamesSafe, and a null result from the latter
        // aborts.
        boolean isServerSync = GeneralUtil.equalsNullSafe(synchronizeType, SERVER_ENVIRONMENT);
        String sourceServerIp = null;
        String targetServerIp = null;
        ArrayList<String> namesList;
        if (isServerSync) {
            sourceServerIp = null;
            targetServerIp = RecordNoteUtil.getServerIp();
            namesList = RecordNoteUtil.getDbNamesAll();
        } else {
            sourceServerIp = RecordNoteUtil.getServerIp();
            targetServerIp = null;
            namesList = RecordNoteUtil.listDbNamesSafe(activity, sourceServerIp);
            if (namesList == null) {
                return false;
            }
        }
        // The environment shown to the user is the source's, derived only from whether the source
        // IP is blank.
        String dbEnvironmentSource = environmentFor(sourceServerIp);
        String environmentText = GeneralUtil.localizedOrKey(dbEnvironmentSource);
        // A null or empty list shows the no-database message and returns before any state map is
        // created.
        int count = namesList == null ? 0 : namesList.size();
        if (count <= 0) {
            String template = "EnvironmentX.has.no.database";
            String message = GeneralUtil.formatLocalized(template, environmentText);
            InputDialogs.showDefaultMessage(activity, message);
            return false;
        }
        // A fresh state map starts the run. The keys put here are read later by
        // selectSourceDatabase, askTargetDatabaseName, chooseTargetDatabase and selectTables.
        state = new HashMap<String, Object>();
        state.put("synchronizeType", synchronizeType);
        state.put("dbEnvironmentSource", dbEnvironmentSource);
        state.put("serverIpSource", sourceServerIp);
        state.put("serverIpTarget", targetServerIp);
        String template = "X.EnvironmentY.Choose.A.Database";
        String source = GeneralUtil.localizedOrKey("Source");
        String message = GeneralUtil.formatTemplateOne(template, source, environmentText);
        state.put("listDbSource", namesList);
        // The picker index goes straight to selectSourceDatabase, which checks it against the
        // stored list.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                selectSourceDatabase(state, index);
            }
        };
        // The double cast only retypes the list for the picker's ArrayList<Object> parameter. The
        // same list object is stored under listDbSource.
        ListPickerDialog picker = new ListPickerDialog(activity, message, (ArrayList<Object>) (ArrayList) namesList, listener);
        picker.show();
        return true;
    }

    /**
     * Stores the picked name as both dbNameSource and dbName, points serverIpConnect at the source
     * IP, and sets taskAfter to askTargetDatabaseName, so connectToDatabase continues there once
     * connected. An index at or beyond the list size returns false.
     */
    private boolean selectSourceDatabase(HashMap<String, Object> state, int index) {
        if (state == null) {
            return false;
        }
        ArrayList<String> names = (ArrayList<String>) state.get("listDbSource");
        int count = GeneralUtil.sizeOf(names);
        if (count <= 0 || index >= count) {
            return false;
        }
        String selectedName = GeneralUtil.firstValueText(names.get(index));
        state.put("dbNameSource", selectedName);
        String sourceServerIp = (String) state.get("serverIpSource");
        state.put("serverIpConnect", sourceServerIp);
        state.put("dbName", selectedName);
        final HashMap<String, Object> finalState = state;
        Runnable afterConnect = new Runnable() {
            public void run() {
                askTargetDatabaseName(finalState);
            }
        };
        state.put("taskAfter", afterConnect);
        return connectToDatabase(state);
    }

    /**
     * Generic connect step used for both source and target. It reads serverIpConnect, dbName and
     * taskAfter from the state and leaves the resulting Connection, or null, under "connection".
     * Callers must set those three entries first, and must move the connection to another key
     * before the next call overwrites the slot.
     */
    private boolean connectToDatabase(HashMap<String, Object> state) {
        if (state == null) {
            return false;
        }
        // Clearing the slot first means a failed attempt never leaves an earlier connection behind
        // for taskAfter to pick up.
        state.put("connection", null);
        String connectServerIp = (String) state.get("serverIpConnect");
        String connectDbName = (String) state.get("dbName");
        if (connectDbName == null) {
            return false;
        }
        final HashMap<String, Object> finalState = state;
        final Runnable finalTaskAfter = (Runnable) state.get("taskAfter");
        String userName = RecordNoteUtil.getSavedUser(connectServerIp, connectDbName);
        String userPass = RecordNoteUtil.getSavedPassword(connectServerIp, connectDbName);
        // Saved credentials connect directly without asking
        if (GeneralUtil.isNotBlank(userName) && userPass != null) {
            // The saved-credential attempt passes no Context to connectToFileDb, unlike the dialog
            // path below.
            Context activityContext = null;
            Connection connection = RecordNoteUtil.connectToFileDb(activityContext, connectServerIp, connectDbName, userName, userPass);
            state.put("connection", connection);
            // If this attempt returns null, or no taskAfter is set, control falls through to the
            // credential dialog.
            if (connection != null && finalTaskAfter != null) {
                finalTaskAfter.run();
                return true;
            }
        }
        // The button saves the entered user and password for the session, connects with the
        // activity context, and runs taskAfter even when the connection is null. Each task checks
        // the connection slot itself and returns false when it is empty.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonId) {
                String userName = InputDialogs.getEnteredUser();
                String userPass = InputDialogs.getEnteredPassword();
                RecordNoteUtil.saveSessionCredentials(connectServerIp, connectDbName, userName, userPass);
                Context activityContext = activity;
                Connection connection = RecordNoteUtil.connectToFileDb(activityContext, connectServerIp, connectDbName, userName, userPass);
                finalState.put("connection", connection);
                if (finalTaskAfter != null) {
                    finalTaskAfter.run();
                }
            }
        };
        String statusText = null;
        // The dialog title names the server and its IP when an IP is set, and otherwise shows the
        // local connection label. The saved user name is passed to the dialog along with the
        // title.
        if (GeneralUtil.isNotBlank(connectServerIp)) {
            String statusText1 = RecordNoteUtil.getConnectServerDbLabel();
            String statusText2 = RecordNoteUtil.getServerIpLabel();
            statusText = statusText1 + ", " + statusText2 + ":" + connectServerIp;
        } else {
            statusText = RecordNoteUtil.getConnectLocalLabel();
        }
        InputDialogs.showNoticeWithTitle(activity, statusText, userName, listener);
        return true;
    }

    /**
     * A null or blank IP gives Local; any other value gives Server.
     */
    private String environmentFor(String serverIp) {
        String result = GeneralUtil.isNotBlank(serverIp) ? SERVER_ENVIRONMENT : LOCAL_ENVIRONMENT;
        return result;
    }

    /**
     * Runs after the source connects. connectToDatabase will reuse the "connection" slot for the
     * target, so the source connection is copied to "connectionSource" here first. The input is
     * prefilled with the source database name, so accepting it unchanged targets a database of the
     * same name in the other environment.
     */
    private boolean askTargetDatabaseName(HashMap<String, Object> state) {
        if (state == null) {
            return false;
        }
        Connection sourceConnection = (Connection) state.get("connection");
        if (sourceConnection == null) {
            return false;
        }
        String dbEnvironmentSource = (String) state.get("dbEnvironmentSource");
        if (dbEnvironmentSource == null) {
            return false;
        }
        String sourceDbName = (String) state.get("dbNameSource");
        state.put("connectionSource", sourceConnection);
        String serverIpTarget = (String) state.get("serverIpTarget");
        String dbEnvironmentTarget = environmentFor(serverIpTarget);
        String sourceLabel = GeneralUtil.localizedOrKey("Target");
        String sourceCaption = GeneralUtil.localizedOrKey(dbEnvironmentTarget);
        String template = "X.EnvironmentY.Database.Name";
        String message = GeneralUtil.formatTemplateOne(template, sourceLabel, sourceCaption);
        final HashMap<String, Object> finalState = state;
        // Confirming stores the typed name as dbNameTarget and continues. Cancelling closes the
        // source connection, and nothing further runs.
        DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonId) {
                String targetDbName = InputDialogs.getEnteredText();
                finalState.put("dbNameTarget", targetDbName);
                chooseTargetDatabase(finalState);
            }
        };
        final HashMap<String, Object> finalState1 = state;
        DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonId) {
                useSourceConnection(finalState1);
            }
        };
        InputDialogs.showSelectDialogWithCancel(activity, message, sourceDbName, listener1, listener2);
        return true;
    }

    /**
     * Shown when a query reached its row cap. processTableStep has already set the step to
     * inputUniqueKeyStartValue, so pressing the notice button re-enters processTableStep and asks
     * for a key range.
     */
    private boolean warnTooManyRecords(HashMap<String, Object> state, String tableName) {
        if (state == null) {
            return false;
        }
        String template = "TableX.has.many.records.You.must.limit.the.records";
        String tableNameText = RecordNoteUtil.quoteIdentifierIfNeeded(tableName);
        String message = GeneralUtil.formatLocalized(template, tableNameText);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                processTableStep(state);
            }
        };
        InputDialogs.showNoticeDialog(activity, message, listener);
        return true;
    }

    /**
     * A blank typed name returns false. Target names are listed locally when the target IP is
     * blank and from the server otherwise, and the typed name is matched ignoring case.
     */
    private boolean chooseTargetDatabase(HashMap<String, Object> state) {
        if (state == null) {
            return false;
        }
        String dbNameTarget = (String) state.get("dbNameTarget");
        if (GeneralUtil.isBlank(dbNameTarget)) {
            return false;
        }
        String targetServerIp = (String) state.get("serverIpTarget");
        ArrayList<String> targetDbNames = null;
        if (GeneralUtil.isBlank(targetServerIp)) {
            targetDbNames = RecordNoteUtil.getDbNamesAll();
        } else {
            targetDbNames = RecordNoteUtil.listDbNamesSafe(activity, targetServerIp);
            if (targetDbNames == null) {
                return false;
            }
        }
        // On a match the stored name is replaced by the listed spelling. For example, typed
        // "sales" matching listed "Sales" stores "Sales", so later SQL and labels use the existing
        // name.
        int targetDbNameIndex = GeneralUtil.indexOfIgnoreCase(targetDbNames, dbNameTarget);
        if (targetDbNameIndex >= 0) {
            String targetDbName = targetDbNames.get(targetDbNameIndex);
            if (GeneralUtil.notEqualsNullSafe(dbNameTarget, targetDbName)) {
                state.put("dbNameTarget", targetDbName);
            }
            // The target connects through the same connectToDatabase path, with selectTables as
            // the follow-up task.
            state.put("serverIpConnect", targetServerIp);
            state.put("dbName", targetDbName);
            final HashMap<String, Object> finalState = state;
            Runnable afterConnect = new Runnable() {
                public void run() {
                    selectTables(finalState);
                }
            };
            state.put("taskAfter", afterConnect);
            return connectToDatabase(state);
        } else {
            // With no match, the user is told the database is missing and is being synchronized.
            // After 1500 ms connectAsAdmin opens the target under the typed name.
            String target = GeneralUtil.localizedOrKey("Target");
            String dbEnvironmentTarget = environmentFor(targetServerIp);
            String environmentText = GeneralUtil.localizedOrKey(dbEnvironmentTarget);
            String messageTemplate1 = "X.environmentY.does.not.have.the.Z.named.database";
            String messageStr1 = GeneralUtil.formatLocalized(messageTemplate1, target, environmentText, dbNameTarget);
            String messageTemplate2 = "X.named.database.is.being.synchronized.to.the.Y.environment.Please.wait";
            String messageStr2 = GeneralUtil.formatTemplateOne(messageTemplate2, dbNameTarget, environmentText);
            String message = messageStr1 + GeneralUtil.newlines(2) + messageStr2;
            Context activityContext = activity;
            InputDialogs.showToastLong(activityContext, message);
            Runnable action = new Runnable() {
                public void run() {
                    Connection connectionTarget = RecordNoteUtil.connectAsAdmin(activity, targetServerIp, dbNameTarget);
                    state.put("connection", connectionTarget);
                    if (connectionTarget != null) {
                        String targetUser = RecordNoteUtil.getServerUserName(connectionTarget);
                        String sourceServerIp = (String) state.get("serverIpSource");
                        String sourceDbName = (String) state.get("dbNameSource");
                        String sourceUser = RecordNoteUtil.getSavedUser(sourceServerIp, sourceDbName);
                        String sourcePassword = RecordNoteUtil.getSavedPassword(sourceServerIp, sourceDbName);
                        // When the admin connection's user equals the saved source user and a
                        // source password is saved, that user's target password is set to the
                        // source password with an ALTER USER statement.
                        if (GeneralUtil.equalsNullSafe(targetUser, sourceUser) && GeneralUtil.isNotBlank(sourcePassword)) {
                            String sql = "ALTER USER " + targetUser + " BY PASSWORD " + sourcePassword;
                            RecordNoteUtil.executeUpdateSafe(activity, connectionTarget, sql);
                        }
                    }
                    // selectTables runs even when connectAsAdmin returned null. In that case it
                    // finds the "connection" slot empty and returns false.
                    selectTables(state);
                }
            };
            long delay = 1500L;
            return RecordNoteUtil.postDelayed(action, delay);
        }
    }

    /**
     * Closes the connection stored under connectionSource. It is used when the target name is
     * cancelled and after all tables are done. Returns false when there is no state or no
     * connection.
     */
    private boolean useSourceConnection(HashMap<String, Object> state) {
        Connection connectionSource = state == null ? null : (Connection) state.get("connectionSource");
        if (connectionSource == null) {
            return false;
        }
        Context activityContext = activity;
        return RecordNoteUtil.closeConnection(activityContext, connectionSource);
    }

    /**
     * Closes connectionTarget, which selectTables copies from the "connection" slot. It is called
     * only when processTableStep has passed the last table.
     */
    private boolean useTargetConnection(HashMap<String, Object> state) {
        Connection connectionTarget = state == null ? null : (Connection) state.get("connectionTarget");
        if (connectionTarget == null) {
            return false;
        }
        Context activityContext = activity;
        return RecordNoteUtil.closeConnection(activityContext, connectionTarget);
    }

    /**
     * Requires both connections and pins the target under "connectionTarget", so later steps no
     * longer depend on the reusable "connection" slot. It lists source tables, creates the missing
     * ones on the target, then offers a checklist of every source table, all checked by default.
     */
    private boolean selectTables(HashMap<String, Object> state) {
        if (state == null) {
            return false;
        }
        String synchronizeType = (String) state.get("synchronizeType");
        if (GeneralUtil.isBlank(synchronizeType)) {
            return false;
        }
        Connection sourceConnection = (Connection) state.get("connectionSource");
        if (sourceConnection == null) {
            return false;
        }
        Connection targetConnection = (Connection) state.get("connection");
        if (targetConnection == null) {
            return false;
        }
        state.put("connectionTarget", targetConnection);
        String sourceDbName = (String) state.get("dbNameSource");
        // A source database with no tables, or a failed listing, ends the run here.
        ArrayList<String> sourceDbTables = RecordNoteUtil.listTablesSafe(activity, sourceDbName, sourceConnection);
        int sourceDbTableSize = GeneralUtil.sizeOf(sourceDbTables);
        if (sourceDbTableSize == 0) {
            return false;
        }
        state.put("listSourceDbTable", sourceDbTables);
        String targetDbName = (String) state.get("dbNameTarget");
        ArrayList<String> sourceTables = null;
        // createTargetTables throws when an existing target table's columns differ from the
        // source. The message is shown, and the run stops because sourceTables stays null.
        try {
            sourceTables = createTargetTables(sourceDbTables, sourceDbName, targetDbName, sourceConnection, targetConnection);
        } catch (Exception e) {
            String message = GeneralUtil.describeException(e);
            InputDialogs.showNotice(activity, message);
        }
        if (sourceTables == null) {
            return false;
        }
        int sourceTableSize = sourceTables.size();
        // Only newly created tables are announced. Existing compatible tables are used without a
        // message.
        if (sourceTableSize > 0) {
            String sourceTableNamesStr = null;
            for (int tableIndex = 0; tableIndex < sourceTableSize; tableIndex++) {
                String sourceTable = sourceTables.get(tableIndex);
                String tableNameQuoted = RecordNoteUtil.quoteIdentifierIfNeeded(sourceTable);
                sourceTableNamesStr = GeneralUtil.joinWithComma(sourceTableNamesStr, tableNameQuoted);
            }
            String template = "Source.database.tables.have.been.built.on.the.target.database";
            String message = GeneralUtil.formatLocalized(template, sourceTableNamesStr);
            Context activityContext = activity;
            InputDialogs.showToastLong(activityContext, message);
        }
        String synchronizeTitle = null;
        if (GeneralUtil.equalsNullSafe(synchronizeType, SERVER_ENVIRONMENT)) {
            synchronizeTitle = GeneralUtil.localizedOrKey("SynchronizeTheServerDatabase");
        } else {
            synchronizeTitle = GeneralUtil.localizedOrKey("SynchronizeTheLocalDatabase");
        }
        state.put("synchronizeTitle", synchronizeTitle);
        // The checklist shows formatted items, but tablesCheckStatus positions line up with
        // sourceDbTables, and confirmSelectedTables relies on that alignment.
        ArrayList<Object> tableDetailList = new ArrayList<Object>();
        boolean[] tablesCheckStatus = new boolean[sourceDbTableSize];
        for (int tableIndex = 0; tableIndex < sourceDbTableSize; tableIndex++) {
            String tableName = sourceDbTables.get(tableIndex);
            String tableVal = RecordNoteUtil.formatTableItem(tableName);
            tableDetailList.add(tableVal);
            // Default true
            tablesCheckStatus[tableIndex] = true;
        }
        final HashMap<String, Object> finalState = state;
        // The dialog's checked states replace the defaults in the state map before confirmation.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                CheckListDialog checkListDialog = (CheckListDialog) dialog;
                boolean[] checkedItems = checkListDialog.getCheckedStates();
                finalState.put("tablesCheckStatus", checkedItems);
                confirmSelectedTables(finalState);
            }
        };
        CheckListDialog tablesCheckListDialog = new CheckListDialog(activity, synchronizeTitle, tableDetailList, tablesCheckStatus, listener);
        tablesCheckListDialog.show();
        return true;
    }

    /**
     * Turns the checked flags into the ordered listTableSelected. A length mismatch between the
     * table list and the flag array returns false without a message. Zero checked tables shows a
     * message and stops.
     */
    private boolean confirmSelectedTables(HashMap<String, Object> state) {
        if (state == null) {
            return false;
        }
        ArrayList<String> listSourceDbTable = (ArrayList<String>) state.get("listSourceDbTable");
        int listSourceDbTableSize = listSourceDbTable == null ? 0 : listSourceDbTable.size();
        if (listSourceDbTableSize <= 0) {
            return false;
        }
        boolean[] tablesCheckStatus = (boolean[]) state.get("tablesCheckStatus");
        int checkStatusSize = tablesCheckStatus == null ? 0 : tablesCheckStatus.length;
        if (listSourceDbTableSize != checkStatusSize) {
            return false;
        }
        ArrayList<String> listTableSelected = new ArrayList<String>();
        for (int sourceTableIndex = 0; sourceTableIndex < listSourceDbTableSize; sourceTableIndex++) {
            if (tablesCheckStatus[sourceTableIndex]) {
                String sourceTableName = listSourceDbTable.get(sourceTableIndex);
                String sourceTableNameStr = GeneralUtil.firstValueText(sourceTableName);
                listTableSelected.add(sourceTableNameStr);
            }
        }
        int listTableSelectedSize = listTableSelected.size();
        if (listTableSelectedSize == 0) {
            // At.least.one.table.must.be.choosen.for.synchronize
            String messageKey = "At.least.one.table.must.be.choosen.for.synchronize";
            String message = GeneralUtil.localizedOrKey(messageKey);
            InputDialogs.showDefaultMessage(activity, message);
            return false;
        }
        state.put("listTableSelected", listTableSelected);
        Connection sourceConnection = (Connection) state.get("connectionSource");
        if (sourceConnection == null) {
            return false;
        }
        Connection targetConnection = (Connection) state.get("connectionTarget");
        if (targetConnection == null) {
            return false;
        }
        // The summary buffer starts as the title plus a colon. processTableStep appends one
        // paragraph per table and shows the whole buffer at the end.
        String synchronizeTitle = (String) state.get("synchronizeTitle");
        String messageTemp = synchronizeTitle + ":";
        StringBuilder messageBuf = new StringBuilder(messageTemp);
        state.put("bufMesaj", messageBuf);
        return processTableStep(state);
    }

    /**
     * Re-entrant state machine over the selected tables. indexIslemTablo is the current table and
     * islemAdim the step within it: null announces the table, synchronizeStart measures it, and
     * the two input steps ask for a key range. synchronizeStartByParams re-queries that range, and
     * the partial steps sync one chunk per call. Each call recurses, schedules itself through
     * scheduleNextTable, or waits for a dialog callback that calls it again.
     */
    private boolean processTableStep(HashMap<String, Object> state) {
        if (state == null) {
            return false;
        }
        StringBuilder messageBuf = (StringBuilder) state.get("bufMesaj");
        String message = null;
        ArrayList<String> listTableSelected = (ArrayList<String>) state.get("listTableSelected");
        int listTableSelectedSize = GeneralUtil.sizeOf(listTableSelected);
        int indexIs;
        // A missing index counts as zero, so the first call starts at the first table.
        indexIs = GeneralUtil.toIntOrZero(state.get("indexIslemTablo"));
        // Past the last table, both connections are closed, the full summary is shown and the
        // activity reconnects. The return value is true when at least one table index was passed.
        if (indexIs >= listTableSelectedSize) {
            useSourceConnection(state);
            useTargetConnection(state);
            message = messageBuf.toString();
            InputDialogs.showDefaultDialog(activity, message);
            activity.connectDbIfPossible();
            return indexIs > 0 ? true : false;
        }
        String sourceDbTable1 = listTableSelected.get(indexIs);
        String islemAdim = GeneralUtil.asText(state.get("islemAdim"));
        // A null step means a new table. It is announced, and the method comes back after 1500 ms
        // in synchronizeStart.
        if (islemAdim == null) {
            String messageTemplate = "Table.is.being.synchronized";
            String tableName = RecordNoteUtil.quoteIdentifierIfNeeded(sourceDbTable1);
            String messageStr = GeneralUtil.formatLocalized(messageTemplate, tableName);
            String messageKey = "Please wait";
            String message1 = GeneralUtil.translateKey(messageKey);
            message = messageBuf + GeneralUtil.newlines(2) + messageStr + GeneralUtil.LINE_SEPARATOR + message1;
            String finalMessage = message;
            Context activityContext = activity;
            InputDialogs.showToastLong(activityContext, finalMessage);
            state.put("islemAdim", "synchronizeStart");
            int delayMsn = 1500;
            return scheduleNextTable(state, delayMsn);
        }
        String sourceDbName = (String) state.get("dbNameSource");
        if (islemAdim.equals("synchronizeStart")) {
            Connection sourceConnection = (Connection) state.get("connectionSource");
            ArrayList<FieldDefinition> sourceFields = RecordNoteUtil.listColumnsSafe(activity, sourceDbName, sourceDbTable1, sourceConnection);
            String tableName = sourceDbTable1;
            // The unique index columns are looked up on the source. A table without one gets a
            // note in the summary and is skipped, and the next table starts at once in the same
            // call chain.
            short[] indexColumnPositions = RecordNoteUtil.getIndexColumnPositions(sourceDbName, tableName, sourceConnection, sourceFields);
            short indexUnique = indexColumnPositions == null ? 0 : (short) indexColumnPositions.length;
            if (indexUnique == 0) {
                // Xnamed.source.database.Xnamed.table.unique.index.absent
                String messageTemplate = "Xnamed.source.database.Xnamed.table.unique.index.absent";
                String sourceDbTableQuoted = RecordNoteUtil.quoteIdentifierIfNeeded(sourceDbName);
                String tableNameQuoted = RecordNoteUtil.quoteIdentifierIfNeeded(sourceDbTable1);
                message = GeneralUtil.formatTemplateOne(messageTemplate, sourceDbTableQuoted, tableNameQuoted);
                messageBuf.append(GeneralUtil.newlines(2) + message);
                state.put("indexIslemTablo", indexIs + 1);
                state.put("islemAdim", null);
                return processTableStep(state);
            }
            // Only the first index column is used for ordering, range bounds and chunk boundaries.
            // The number of key columns is kept in uniqueKeyFieldNumber.
            short indexUnique1 = indexColumnPositions[0];
            FieldDefinition uniqueFieldDataType = sourceFields.get(indexUnique1);
            String fieldName = uniqueFieldDataType.getName();
            state.put("uniqueKeyFieldName", fieldName);
            state.put("uniqueKeyFieldIndex", indexUnique1);
            state.put("uniqueKeyFieldNumber", indexUnique);
            String uniqueFieldDataType1 = uniqueFieldDataType.getDataType();
            state.put("uniqueKeyTypeName", uniqueFieldDataType1);
            // Clearing the bounds keeps a previous table's range from applying to this table.
            state.put("uniqueKeyStartValue", null);
            state.put("uniqueKeyEndValue", null);
            StringBuilder sql = new StringBuilder()
                    .append("Select * from ").append(sourceDbTable1)
                    .append(" order by ").append(fieldName);
            // With a one-column key the query is capped at 1000 rows and synced in chunks of 100.
            // With more key columns both values are 10000, so such a table fits in one chunk. A
            // result that reaches the cap, such as exactly 1000 rows for a one-column key, counts
            // as too large.
            int queryMaxRow = indexUnique == 1 ? 1000 : 10000;
            int maxRowPartial = indexUnique == 1 ? 100 : 10000;
            state.put("maxRowPartialLimit", maxRowPartial);
            DataTable queryResultSource = RecordNoteUtil.queryWithErrorHandling(activity, sourceConnection, sql.toString(), queryMaxRow);
            state.put("queryResultSource", queryResultSource);
            if (queryResultSource == null) {
                return false;
            }
            // A non-null name on the returned table is treated as a query error, and the run
            // stops.
            String errorKey = queryResultSource.getName();// DataTable.error
            if (errorKey != null) {
                return false;
            }
            ArrayList<Object[]> queryListSource = queryResultSource.getRows();
            int queryListCount = GeneralUtil.sizeOf(queryListSource);
            // Fewer rows than the cap means the whole table was read, so the chunked sync starts
            // right away on these rows.
            if (queryListCount < queryMaxRow) {
                state.put("islemAdim", "synchronizeStartPartially");
                return processTableStep(state);
            }
            state.put("islemAdim", "inputUniqueKeyStartValue");
            return warnTooManyRecords(state, sourceDbTable1);
        } else if (islemAdim.equals("synchronizeStartPartially") ||
                islemAdim.equals("synchronizeContinuePartially")) {
            // Starting a table's chunked run clears the totals, the chunk start and the
            // continue-ask counter. Both partial steps then fall through to the chunk code after
            // this if chain.
            if (islemAdim.equals("synchronizeStartPartially")) {
                // Reset the counters before a new table run
                state.put("elapsedTimeSec", null);
                state.put("scannedRecord", null);
                state.put(this.insertedKey, null);
                state.put(this.updatedKey, null);
                state.put(this.deletedKey, null);
                state.put("indexRecordStart", null);
                state.put("synchronizeTableContinueAsk", null);
                islemAdim = "synchronizeContinuePartially";
                state.put("islemAdim", islemAdim);
            }
        } else {
            // Any step other than the two input steps and synchronizeStartByParams returns false.
            boolean isInputUniqueKeyStartValue = islemAdim.equals("inputUniqueKeyStartValue");
            boolean isInputUniqueKeyEndValue = islemAdim.equals("inputUniqueKeyEndValue");
            if (!isInputUniqueKeyStartValue && !isInputUniqueKeyEndValue) {
                if (islemAdim.equals("synchronizeStartByParams")) {
                    // Re-reads the source limited to the entered range: the start bound as >= and
                    // the end bound as <=. Date or timestamp keys instead use < end value + 1,
                    // which also includes keys after the end value but below that sum. Blank
                    // bounds are omitted, so with both blank the whole table is read again.
                    String fieldName = GeneralUtil.asText(state.get("uniqueKeyFieldName"));
                    String startValue = GeneralUtil.asText(state.get("uniqueKeyStartValue"));
                    String endValue = GeneralUtil.asText(state.get("uniqueKeyEndValue"));
                    String type = GeneralUtil.asText(state.get("uniqueKeyTypeName"));
                    StringBuilder sql = new StringBuilder()
                            .append("Select * from ").append(sourceDbTable1);
                    String where = null;
                    if (GeneralUtil.isNotBlank(startValue)) {
                        String fValue = ExpressionEvaluator.formatLiteral(startValue, type);
                        String whereChunk = fieldName + " >= " + fValue;
                        where = whereChunk;
                    }
                    if (GeneralUtil.isNotBlank(endValue)) {
                        String fValue = ExpressionEvaluator.formatLiteral(endValue, type);
                        String fValue2 = null;
                        if (ExpressionEvaluator.isDateOrTimestamp(type)) {
                            fValue2 = " < (" + fValue + " + " + "1)";
                        } else {
                            fValue2 = " <= " + fValue;
                        }
                        String whereChunk = fieldName + fValue2;
                        where = GeneralUtil.joinAnd(where, whereChunk);
                    }
                    if (where != null) {
                        where = " where " + where;
                    } else {
                        where = "";
                    }
                    sql.append(where);
                    sql.append(" order by ").append(fieldName);
                    // The range query is capped at 10000 rows. Reaching the cap sends the user
                    // back to the range prompt through the warning. Otherwise the chunked sync
                    // starts on these rows, using the chunk size chosen in synchronizeStart.
                    int queryMaxRow = 10000;
                    Connection sourceConnection = (Connection) state.get("connectionSource");
                    if (BuildConfig.isDev) {
                        RfnLogger.debug(activity, "executeQueryByCaringBlobAsInputStreamAndNoException.sql:" + sql + GeneralUtil.LINE_SEPARATOR + ", maxRow:" + queryMaxRow);
                    }
                    DataTable queryResultSource = RecordNoteUtil.queryWithErrorHandling(activity, sourceConnection, sql.toString(), queryMaxRow);
                    state.put("queryResultSource", queryResultSource);
                    if (queryResultSource == null) {
                        return false;
                    }
                    String errorKey = queryResultSource.getName();
                    if (errorKey != null) {
                        return false;
                    }
                    ArrayList<Object[]> queryListSource = queryResultSource.getRows();
                    int queryListCount = GeneralUtil.sizeOf(queryListSource);
                    if (queryListCount < queryMaxRow) {
                        state.put("islemAdim", "synchronizeStartPartially");
                        return processTableStep(state);
                    }
                    islemAdim = "inputUniqueKeyStartValue";
                    state.put("islemAdim", islemAdim);
                    return warnTooManyRecords(state, sourceDbTable1);
                }
                return false;
            }
            // The step is advanced before the dialog opens, so the answer re-enters
            // processTableStep at the next step. The start value leads to the end value, and the
            // end value leads to synchronizeStartByParams.
            String uniqueKeyFieldName = GeneralUtil.asText(state.get("uniqueKeyFieldName"));
            String uniqueKeyFieldTypeName = GeneralUtil.asText(state.get("uniqueKeyTypeName"));
            String uniqueKeyStartValue = GeneralUtil.asText(state.get("uniqueKeyStartValue"));
            String uniqueKeyEndValue = GeneralUtil.asText(state.get("uniqueKeyEndValue"));
            String nextStep = isInputUniqueKeyStartValue ? "inputUniqueKeyEndValue" : "synchronizeStartByParams";
            state.put("islemAdim", nextStep);
            // The dialog title joins the table label, the quoted table name and the key column
            // name with a _Min or _Max suffix.
            String bufEndBotString = isInputUniqueKeyStartValue ? "_Min" : "_Max";
            String titleBuffer = "";
            String uniqueKeyFieldNameQuoted = RecordNoteUtil.quoteIdentifierIfNeeded(sourceDbTable1);
            titleBuffer = RecordNoteUtil.getDbTableLabel() + ":" + uniqueKeyFieldNameQuoted + ", " + uniqueKeyFieldName + bufEndBotString;
            // Date and timestamp keys get a date dialog. When no value was entered before, the
            // start defaults to firstDayOfMonthText(-6) and the end to the current date text. The
            // chosen text is stored through setUniqueKeyBound.
            if (ExpressionEvaluator.isDateOrTimestamp(uniqueKeyFieldTypeName)) {
                Runnable task = new Runnable() {
                    public void run() {
                        String enteredValue2 = InputDialogs.getSelectedDate();
                        boolean startStep = isInputUniqueKeyStartValue;
                        setUniqueKeyBound(state, enteredValue2, startStep);
                    }
                };
                String value = null;
                if (isInputUniqueKeyStartValue) {
                    int monthCount = -6;
                    value = GeneralUtil.isBlank(uniqueKeyStartValue) ? GeneralUtil.firstDayOfMonthText(monthCount) : uniqueKeyStartValue;
                } else {
                    value = GeneralUtil.isBlank(uniqueKeyEndValue) ? GeneralUtil.currentDateText() : uniqueKeyEndValue;
                }
                // The negative button listener is built from the same task, through
                // clearAndRunListener.
                DialogInterface.OnClickListener negativeButtonListener = InputDialogs.clearAndRunListener(task);
                // isSdkAtLeastIcs decides which of the two date dialogs is shown.
                if (RecordNoteUtil.isSdkAtLeastIcs()) {
                    DialogInterface.OnClickListener positiveButtonListener = InputDialogs.datePickedListener(task);
                    InputDialogs.showOptionalConfirmDialog(activity, titleBuffer, value, true, positiveButtonListener, negativeButtonListener);
                } else {
                    DatePickerDialog.OnDateSetListener dateSelectListener = InputDialogs.datePickedSetListener(task);
                    InputDialogs.showDatePickerWithOption(activity, titleBuffer, value, true, dateSelectListener, negativeButtonListener);
                }
            } else {
                // Other keys get a text input prefilled with the previous bound for this step.
                // Numeric column types get the numeric input type code.
                String toFillText = null;
                if (isInputUniqueKeyStartValue) {
                    toFillText = uniqueKeyStartValue;
                } else {
                    toFillText = uniqueKeyEndValue;
                }
                boolean isNumberType = ExpressionEvaluator.isAnyNumericType(uniqueKeyFieldTypeName);
                boolean isInputUniqueKeyStartValue2 = isInputUniqueKeyStartValue;
                int inputType = 0;
                if (isNumberType) {
                    inputType = RecordNoteUtil.getNumberTypeCode();
                } else {
                    inputType = RecordNoteUtil.getTextTypeCode();
                }
                DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        String indexValue1 = InputDialogs.getEnteredText();
                        setUniqueKeyBound(state, indexValue1, isInputUniqueKeyStartValue2);
                    }
                };
                InputDialogs.showInputDialog(activity, titleBuffer, toFillText, inputType, positiveButtonListener);
            }
            return true;
        }
        // Chunked sync of the current table. On the first chunk the full source rows are kept
        // under listSourceTableRecordColumnsDataOriginal, because each slice replaces the
        // DataTable's rows. indexRecordStart marks where the next slice begins.
        Connection sourceConnection = (Connection) state.get("connectionSource");
        Connection targetConnection = (Connection) state.get("connectionTarget");
        DataTable queryResultSource = (DataTable) state.get("queryResultSource");
        ArrayList<Object[]> queryListSource = null;
        String targetDbName = (String) state.get("dbNameTarget");
        String uniqueFieldName = GeneralUtil.asText(state.get("uniqueKeyFieldName"));
        int startRecord = GeneralUtil.toIntOrZero(state.get("indexRecordStart"));
        int maxRowPartialLimit = GeneralUtil.toIntOr(state.get("maxRowPartialLimit"), 100);
        if (startRecord <= 0) {
            queryListSource = queryResultSource.getRows();
            state.put("listSourceTableRecordColumnsDataOriginal", queryListSource);
        } else {
            queryListSource = (ArrayList<Object[]>) state.get("listSourceTableRecordColumnsDataOriginal");
        }
        int queryListCount = GeneralUtil.sizeOf(queryListSource);
        // Slice bounds are clipped to the list. For 250 rows and chunk 100, start 0 gives rows
        // 0-99 and start 100 gives 100-199. Start 200 gives 200-249, because 299 is clipped to
        // count - 1.
        int endRecord = startRecord + maxRowPartialLimit - 1;
        endRecord = endRecord < queryListCount ? endRecord : queryListCount - 1;
        ArrayList<Object[]> queryListSourcePartial = queryListSource;
        // No slice is made when the first chunk holds everything, for example 80 rows with chunk
        // 100. The DataTable then keeps its original rows.
        if (startRecord > 0 || (startRecord <= 0 && queryListCount > maxRowPartialLimit)) {
            queryListSourcePartial = new ArrayList<Object[]>();
            for (int recordIndex = startRecord; recordIndex <= endRecord; recordIndex++) {
                Object[] record = queryListSource.get(recordIndex);
                queryListSourcePartial.add(record);
            }
            queryResultSource.setRows(queryListSourcePartial);
        }
        String whereStart = null;
        String whereEnd = null;
        String startValue = GeneralUtil.asText(state.get("uniqueKeyStartValue"));
        String typeName = GeneralUtil.asText(state.get("uniqueKeyTypeName"));
        int queryListPartialSize = GeneralUtil.sizeOf(queryListSourcePartial);
        // Later chunks start strictly after the key of the previous slice's last row. The first
        // chunk uses the entered start bound, if any, inclusively.
        boolean firstPart = startRecord > 0 ? false : true;
        if (!firstPart) {
            Object[] lastRecord1 = queryListSource.get(startRecord - 1);
            String fieldValue1 = buildUniqueKeyCondition(state, lastRecord1, typeName);
            if (fieldValue1 == null) {
                return false;
            }
            int uniqueKeyFieldNumber = GeneralUtil.toIntOrZero(state.get("uniqueKeyFieldNumber"));
            // Chunk boundaries use only the first key column, so a later chunk of a table whose
            // unique key has several columns stops here with a message.
            if (uniqueKeyFieldNumber > 1) {
                message = "Table:" + sourceDbTable1 + " has many unique field names for synchronize!";
                InputDialogs.showDefaultMessage(activity, message);
                return false;
            } else {
                whereStart = uniqueFieldName + " > " + fieldValue1;
            }
        } else if (GeneralUtil.isNotBlank(startValue)) {
            String fValue = ExpressionEvaluator.formatLiteral(startValue, typeName);
            whereStart = uniqueFieldName + " >= " + fValue;
        }
        String endValue = GeneralUtil.asText(state.get("uniqueKeyEndValue"));
        // A slice is the last when it is shorter than a chunk or covers the whole list, such as
        // the 50-row slice of 250 rows. Otherwise the range ends inclusively at the slice's last
        // key, so target rows beyond it are left for later chunks.
        boolean lastPart = queryListPartialSize < maxRowPartialLimit || queryListPartialSize >= queryListCount;
        if (!lastPart) {
            Object[] lastRecord = queryListSourcePartial.get(queryListPartialSize - 1);
            String fieldValue = buildUniqueKeyCondition(state, lastRecord, typeName);
            if (fieldValue == null) {
                return false;
            }
            int uniqueKeyFieldNumber = GeneralUtil.toIntOrZero(state.get("uniqueKeyFieldNumber"));
            if (uniqueKeyFieldNumber > 1) {
                message = "Table:" + sourceDbTable1 + " has many unique field names for synchronize!";
                InputDialogs.showDefaultMessage(activity, message);
                return false;
            } else {
                whereEnd = uniqueFieldName + " <= " + fieldValue;
            }
        } else if (GeneralUtil.isNotBlank(endValue)) {
            String fValue = ExpressionEvaluator.formatLiteral(endValue, typeName);
            String fValue2 = null;
            // On the last chunk, a date key whose end value has at most 11 characters uses < value
            // + 1. Longer values and other types use <=.
            if (ExpressionEvaluator.isDateType(typeName) && GeneralUtil.lengthOf(endValue) <= 11) {
                fValue2 = uniqueFieldName + " < (" + fValue + " + " + "1)";
            } else {
                fValue2 = uniqueFieldName + " <= " + fValue;
            }
            whereEnd = fValue2;
        }
        Connection connectionSource = sourceConnection;
        Connection connectionTarget = targetConnection;
        DataTable queryResultSourcePartial = queryResultSource;
        // The bounds limit the target query in synchronizeChunk, so deletions only touch target
        // rows inside this chunk's key range.
        HashMap synchronizeResult = synchronizeChunk(targetDbName, sourceDbTable1, connectionSource, connectionTarget, queryResultSourcePartial, uniqueFieldName, whereStart, whereEnd, maxRowPartialLimit);
        String error = GeneralUtil.asText(synchronizeResult.get(errorKey));
        // Any error, including failures of single rows, ends the table after this chunk.
        if (error != null) {
            lastPart = true;
        }
        // insertedRecord1 holds the scanned count, not inserts. For later chunks it and the
        // insert, update and delete counts are added to the totals in the state. Elapsed seconds
        // also gain the previous total plus one.
        int insertedRecord1 = GeneralUtil.toIntOrZero(synchronizeResult.get("scannedRecord"));
        long elapsedTimeMsn1 = GeneralUtil.toLongOrZero(synchronizeResult.get("elapsedTimeMsn"));
        int elapsedTimeSec1 = (int) (elapsedTimeMsn1 / 1000);
        int insertedRecord = GeneralUtil.toIntOrZero(synchronizeResult.get(this.insertedKey));
        int updatedRecord = GeneralUtil.toIntOrZero(synchronizeResult.get(this.updatedKey));
        int deletedRecord = GeneralUtil.toIntOrZero(synchronizeResult.get(this.deletedKey));
        if (!firstPart) {
            int scannedRecordPrevious = GeneralUtil.toIntOrZero(state.get("scannedRecord"));
            insertedRecord1 += scannedRecordPrevious;
            int elapsedTimeSecPrevious = GeneralUtil.toIntOrZero(state.get("elapsedTimeSec"));
            elapsedTimeSec1 += elapsedTimeSecPrevious + 1;
            int insertedRecordPrevious = GeneralUtil.toIntOrZero(state.get(this.insertedKey));
            insertedRecord += insertedRecordPrevious;
            int updatedRecordPrevious = GeneralUtil.toIntOrZero(state.get(this.updatedKey));
            updatedRecord += updatedRecordPrevious;
            int deletedRecordPrevious = GeneralUtil.toIntOrZero(state.get(this.deletedKey));
            deletedRecord += deletedRecordPrevious;
        }
        // Scanned.record
        String messageKey = "Scanned.record";
        // The error count and error text are appended when present. No changes and no error reads
        // as records are same; otherwise the three counts are listed.
        String recordsString = GeneralUtil.localizedOrKey(messageKey) + ":" + insertedRecord1;
        if (error != null) {
            String errorCountStr = GeneralUtil.asText(synchronizeResult.get(errorCountKey));
            if (errorCountStr != null) {
                recordsString += "," + GeneralUtil.LINE_SEPARATOR +
                        GeneralUtil.localizedOrKey("ErrorCount") + ":" + errorCountStr;
            }
            recordsString += "," + GeneralUtil.LINE_SEPARATOR +
                    RecordNoteUtil.getErrorLabel() + ":" + GeneralUtil.LINE_SEPARATOR + error;
        }
        if (error == null && (insertedRecord == 0 && updatedRecord == 0 && deletedRecord == 0)) {
            // Records.are.same
            messageKey = "Records.are.same";
            recordsString += ", " + GeneralUtil.localizedOrKey(messageKey);
        } else {
            recordsString += "," + GeneralUtil.LINE_SEPARATOR;
            recordsString += GeneralUtil.localizedOrKey("Inserted") + ":" + insertedRecord;
            recordsString += ", " + GeneralUtil.localizedOrKey("Updated") + ":" + updatedRecord;
            recordsString += ", " + GeneralUtil.localizedOrKey("Deleted") + ":" + deletedRecord;
        }
        // More chunks remain: the totals are saved, indexRecordStart moves past this slice, and a
        // progress message is built.
        if (!lastPart) {
            state.put("scannedRecord", insertedRecord1);
            state.put("elapsedTimeSec", elapsedTimeSec1);
            state.put(this.insertedKey, insertedRecord);
            state.put(this.updatedKey, updatedRecord);
            state.put(this.deletedKey, deletedRecord);
            int indexRecordStart = endRecord + 1;
            state.put("indexRecordStart", indexRecordStart);
            message = String.valueOf(messageBuf);
            String messageTemplate = "Table.is.being.synchronized";
            String tableNameQuoted = RecordNoteUtil.quoteIdentifierIfNeeded(sourceDbTable1);
            String message1 = messageTemplate;
            message1 = GeneralUtil.formatLocalized(message1, tableNameQuoted);
            message += GeneralUtil.newlines(2) + message1;
            message += GeneralUtil.LINE_SEPARATOR + "(" + recordsString + ")";
            message += GeneralUtil.LINE_SEPARATOR + GeneralUtil.translateKey("Please wait");
            // The counter starts at 1, grows after each question, and elapsedTimeSec is reset when
            // asking. For example, the first question comes after more than 60 accumulated
            // seconds, and the next after more than 120 further seconds.
            int synchronizeTableContinueAsk = GeneralUtil.toIntOr(state.get("synchronizeTableContinueAsk"), 1);
            if (elapsedTimeSec1 > synchronizeTableContinueAsk * 60) {
                synchronizeTableContinueAsk++;
                state.put("synchronizeTableContinueAsk", synchronizeTableContinueAsk);
                state.put("elapsedTimeSec", null);
                String title1 = GeneralUtil.localizedOrKey("Synchronize");
                String message2 = message + GeneralUtil.newlines(2) + GeneralUtil.localizedOrKey("Do.you.want.to.continue");
                final HashMap<String, Object> finalState = state;
                // Yes continues with the next chunk. No skips the rest of this table and moves to
                // the next one. Both call processTableStep directly.
                DialogInterface.OnClickListener listenerYes = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index1) {
                        processTableStep(finalState);
                    }
                };
                final HashMap<String, Object> finalState1 = state;
                DialogInterface.OnClickListener listenerNo = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index1) {
                        int lastIsIndex = indexIs + 1;
                        state.put("indexIslemTablo", lastIsIndex);
                        state.put("islemAdim", null);
                        processTableStep(finalState1);
                    }
                };
                InputDialogs.showYesNoCancelDialog(activity, title1, message2, listenerYes, listenerNo);
                return true;
            } else {
                // Without a question, the next chunk runs 2000 ms after the toast.
                InputDialogs.showToastLong(activity, message);
                int delayMsn = 2000;
                return scheduleNextTable(state, delayMsn);
            }
        } else {
            // On the last chunk or an error, the table's result line is appended to the summary,
            // the index moves to the next table and the step is reset.
            message = "-";
            // Table.has.been.synchronized
            String messageTemplate = "Table.has.been.synchronized";
            String tableNameQuoted = RecordNoteUtil.quoteIdentifierIfNeeded(sourceDbTable1);
            String message1 = GeneralUtil.formatLocalized(messageTemplate, tableNameQuoted);
            message += message1;
            message += " " + recordsString;
            message = GeneralUtil.newlines(2) + message;
            messageBuf.append(message);
            state.put("indexIslemTablo", indexIs + 1);
            state.put("islemAdim", null);
            int delayMsn = 2000;
            return scheduleNextTable(state, delayMsn);
        }
    }

    /**
     * For each source table, compares column definitions with the target. A table for which the
     * target lists no columns is created from the source definitions, plus one create statement
     * per unique index name. An existing table whose definition differs throws. Only the names of
     * created tables are returned.
     */
    private ArrayList<String> createTargetTables(ArrayList<String> sourceDbTables, String sourceDbName, String targetDbName, Connection sourceConnection, Connection targetConnection) throws Exception {
        ArrayList<String> targetDbTableCreatedList = new ArrayList<String>();
        int sourceDbTableSize = GeneralUtil.sizeOf(sourceDbTables);
        for (int sourceDbTableIndex = 0; sourceDbTableIndex < sourceDbTableSize; sourceDbTableIndex++) {
            String sourceTableName = sourceDbTables.get(sourceDbTableIndex);
            ArrayList<FieldDefinition> sourceFields = RecordNoteUtil.listColumnsOf(sourceDbName, sourceTableName, sourceConnection);
            String sourceColumnTypeStrs = RecordNoteUtil.buildColumnDefinitions(sourceFields);
            ArrayList<FieldDefinition> targetFields = RecordNoteUtil.listColumnsSafe(null, targetDbName, sourceTableName, targetConnection);
            int targetFieldsNumber = GeneralUtil.sizeOf(targetFields);
            if (targetFieldsNumber == 0) {
                String sql = "create table " + sourceTableName + "(" + sourceColumnTypeStrs + ")";
                RecordNoteUtil.executeUpdateOrZero(targetConnection, sql);
                ArrayList sourceIndexMetaDatas = RecordNoteUtil.listIndexInfo(sourceDbName, sourceTableName, sourceConnection);
                ArrayList<String> indexNames = RecordNoteUtil.listUniqueColumnNames(sourceIndexMetaDatas);
                int indexNameSize = GeneralUtil.sizeOf(indexNames);
                for (int indexNameIndex = 0; indexNameIndex < indexNameSize; indexNameIndex++) {
                    String indexName = indexNames.get(indexNameIndex);
                    String createIndexStr = RecordNoteUtil.buildCreateIndexSql(sourceIndexMetaDatas, sourceTableName, indexName);
                    // buildCreateIndexSql returns the statement without its leading create
                    // keyword, which is prefixed here.
                    String sql1 = "create " + createIndexStr;
                    RecordNoteUtil.executeUpdateOrZero(targetConnection, sql1);
                }
                targetDbTableCreatedList.add(sourceTableName);
            } else {
                String targetColumnTypeStrs = RecordNoteUtil.buildColumnDefinitions(targetFields);
                // The comparison is on the text built by buildColumnDefinitions, so any difference
                // in that text counts as unsuitable.
                boolean isEquals = !GeneralUtil.notEqualsNullSafe(sourceColumnTypeStrs, targetColumnTypeStrs);
                if (!isEquals) {
                    String template = "Target.database.table.fields.are.unsuitable.with.source.database";
                    String sourceDatabaseQuoted = RecordNoteUtil.quoteIdentifierIfNeeded(targetDbName);
                    String tableNameQuoted = RecordNoteUtil.quoteIdentifierIfNeeded(sourceTableName);
                    String message = GeneralUtil.formatTemplateOne(template, sourceDatabaseQuoted, tableNameQuoted);
                    throw new Exception(message);
                }
            }
        }
        return targetDbTableCreatedList;
    }

    /**
     * Formats the stored key column of a record as an SQL literal for that column type. It returns
     * null when the state or record is missing or the index lies outside the record, which makes
     * processTableStep stop.
     */
    private String buildUniqueKeyCondition(HashMap<String, Object> state, Object[] sourceRecord, String typeName) {
        if (state == null) {
            return null;
        }
        short uniqueKeyFieldIndex = GeneralUtil.toShortOrZero(state.get("uniqueKeyFieldIndex"));
        if (sourceRecord != null && uniqueKeyFieldIndex < sourceRecord.length) {
            Object fieldValueObj = sourceRecord[uniqueKeyFieldIndex];
            String fieldValueStr = GeneralUtil.valueText(fieldValueObj);
            String fieldValue = ExpressionEvaluator.formatLiteral(fieldValueStr, typeName);
            return fieldValue;
        } else {
            return null;
        }
    }

    /**
     * Stores the entered bound, which may be null or blank and then means no bound. It re-enters
     * processTableStep at the step set before the dialog opened.
     */
    private boolean setUniqueKeyBound(HashMap<String, Object> state, String indexValue, boolean isInputUniqueKeyStartValue) {
        if (state == null) {
            return false;
        }
        String uniqueKeyBoundFieldName = isInputUniqueKeyStartValue ? "uniqueKeyStartValue" : "uniqueKeyEndValue";
        state.put(uniqueKeyBoundFieldName, indexValue);
        return processTableStep(state);
    }

    /**
     * Posts processTableStep to run after the delay through postDelayed2 and returns that call's
     * result. It is used between tables and between chunks.
     */
    private boolean scheduleNextTable(HashMap<String, Object> state, int delayMsn) {
        if (state == null) {
            return false;
        }
        final HashMap<String, Object> finalState = state;
        Runnable action = new Runnable() {
            public void run() {
                processTableStep(finalState);
            }
        };
        boolean recordResult = RecordNoteUtil.postDelayed2(action, delayMsn);
        return recordResult;
    }

    /**
     * Syncs one slice of rows into the target table. It returns a map with scannedRecord, the
     * insert, update and delete counts, elapsedTimeMsn and, on failure, error text. Target rows in
     * the same key range are read once, each source row is upserted (which removes its matched
     * target row from that list), and whatever remains is deleted.
     */
    private HashMap synchronizeChunk(String targetDbName, String sourceDbTableName,
                                     Connection sourceConnection, Connection targetConnection,
                                     DataTable sourceTableRecordColumnsData,
                                     String uniqueKeyFieldName,
                                     String whereGreaterOrEquals, String whereLessOrEquals,
                                     int maxRowPartial) {
        long startTime = System.currentTimeMillis();
        String statement = null;
        short[] targetTableIndexColumnPositions = null;
        ArrayList<FieldDefinition> targetDatabaseTableColumns = null;
        ArrayList<Object[]> targetTableRecordColumnsDatas = null;
        int scannedRecord = 0;
        int deletedRecord = 0;
        String error = null;
        HashMap result = new HashMap();
        try {
            // The where clause is built from the bounds. It limits the source only when no rows
            // were passed in, and it always limits the target query.
            StringBuilder sql = new StringBuilder()
                    .append("Select * from ").append(sourceDbTableName);
            String whereBothBoundaries = null;
            if (uniqueKeyFieldName != null) {
                boolean isWhereBoundaries = whereGreaterOrEquals != null;
                if (isWhereBoundaries) {
                    whereBothBoundaries = whereGreaterOrEquals;
                }
                boolean isWhereBoundaries2 = whereLessOrEquals != null;
                if (isWhereBoundaries2) {
                    whereBothBoundaries = GeneralUtil.joinAnd(whereBothBoundaries, whereLessOrEquals);
                }
                if (whereBothBoundaries != null) {
                    sql.append(" where ").append(whereBothBoundaries);
                }
            }
            if (sourceTableRecordColumnsData == null) {
                if (BuildConfig.isDev) {
                    RfnLogger.debug(activity, "synchronizeRecords.executeQueryByCaringBlobAsInputStream.sql:" + sql + GeneralUtil.LINE_SEPARATOR + ", maxRowPartial:" + maxRowPartial);
                }
                sourceTableRecordColumnsData = RecordNoteUtil.queryLimited(sourceConnection, sql.toString(), maxRowPartial);
            }
            // Column counts must match, and the target needs its own unique index, whose positions
            // are used to match rows on both sides.
            ArrayList<FieldDefinition> sourceTableColumns = sourceTableRecordColumnsData.getColumns();
            int sourceDatabaseTableColumnsSize = GeneralUtil.sizeOf(sourceTableColumns);
            ArrayList<Object[]> sourceTableRecordColumnsDatas = sourceTableRecordColumnsData.getRows();
            int sourceTableRecordColumnsDataSize = GeneralUtil.sizeOf(sourceTableRecordColumnsDatas);
            scannedRecord = sourceTableRecordColumnsDataSize;
            result.put("scannedRecord", scannedRecord);
            DataTable targetTableRecordColumnsData = RecordNoteUtil.queryAll(targetConnection, sql.toString());
            targetDatabaseTableColumns = targetTableRecordColumnsData.getColumns();
            int targetDatabaseTableColumnsSize = GeneralUtil.sizeOf(targetDatabaseTableColumns);
            if (sourceDatabaseTableColumnsSize != targetDatabaseTableColumnsSize) {
                String template = "Target.database.table.fields.are.unsuitable.with.source.database";
                String sourceDatabaseQuoted = RecordNoteUtil.quoteIdentifierIfNeeded(targetDbName);
                String tableNameQuoted = RecordNoteUtil.quoteIdentifierIfNeeded(sourceDbTableName);
                String message = GeneralUtil.formatTemplateOne(template, sourceDatabaseQuoted, tableNameQuoted);
                throw new Exception(message);
            }
            targetTableIndexColumnPositions = RecordNoteUtil.getIndexColumnPositions(targetDbName, sourceDbTableName, targetConnection, targetDatabaseTableColumns);
            int targetTableIndexColumnPositionsSize = targetTableIndexColumnPositions == null ? 0 : targetTableIndexColumnPositions.length;
            if (targetTableIndexColumnPositionsSize <= 0) {
                // Xnamed.target.database.Xnamed.table.unique.index.absent
                String template = "Xnamed.target.database.Xnamed.table.unique.index.absent";
                String targetDatabaseQuoted = RecordNoteUtil.quoteIdentifierIfNeeded(targetDbName);
                String tableNameQuoted = RecordNoteUtil.quoteIdentifierIfNeeded(sourceDbTableName);
                String message = GeneralUtil.formatTemplateOne(template, targetDatabaseQuoted, tableNameQuoted);
                throw new Exception(message);
            }
            targetTableRecordColumnsDatas = targetTableRecordColumnsData.getRows();
            for (int sourceTableRecordColumnsDataIndex = 0; sourceTableRecordColumnsDataIndex < sourceTableRecordColumnsDataSize; sourceTableRecordColumnsDataIndex++) {
                Object[] sourceTableRecordColumnsDataRecordColumnsData = sourceTableRecordColumnsDatas.get(sourceTableRecordColumnsDataIndex);
                upsertRecord(result, sourceDbTableName, targetConnection, sourceTableRecordColumnsDataRecordColumnsData,
                        targetTableRecordColumnsData, targetTableIndexColumnPositions);
            }
            // Target rows left unmatched by the source are deleted
            int targetTableRecordColumnsDatasSize = GeneralUtil.sizeOf(targetTableRecordColumnsDatas);
            for (int targetTableRecordColumnIndex = 0; targetTableRecordColumnIndex < targetTableRecordColumnsDatasSize; targetTableRecordColumnIndex++) {
                statement = null;
                Object[] targetTableRecordColumnsDatasRecordColumnsData = targetTableRecordColumnsDatas.get(targetTableRecordColumnIndex);
                StringBuilder whereBuf = new StringBuilder()
                        .append("Delete from ").append(sourceDbTableName)
                        .append(" where ");
                String where = buildWhereClause(targetTableIndexColumnPositions, targetDatabaseTableColumns, targetTableRecordColumnsDatasRecordColumnsData);
                statement = whereBuf.append(where).toString();
                // Each delete is keyed by the target row's unique columns and limited to one row.
                // deletedRecord adds up across rows.
                int maxUpdate = 1;
                int deletedRecordPartial = RecordNoteUtil.executeUpdateLimit(targetConnection, statement, maxUpdate);
                deletedRecord = deletedRecordPartial;
                int deletedRecordPrevious = GeneralUtil.toIntOrZero(result.get(deletedKey));
                deletedRecord += deletedRecordPrevious;
                result.put(deletedKey, deletedRecord);
            }
        } catch (Exception e) {
            // Exceptions here show an SQL error dialog with the last delete statement, which is
            // null before any delete. The description then replaces any error text that
            // upsertRecord accumulated.
            RecordNoteUtil.showSqlError(activity, e, statement);
            error = GeneralUtil.describeException(e);
            result.put(errorKey, error);
        }
        // Elapsed time is recorded on success and failure alike.
        long elapsedTime = System.currentTimeMillis() - startTime;
        result.put("elapsedTimeMsn", elapsedTime);
        return result;
    }

    /**
     * ANDs one column = literal term per key position, taking names and types from the column list
     * and values from the row. For example, positions {0, 2} give one term for column 0 and one
     * for column 2. Returns null when there are no positions.
     */
    private String buildWhereClause(short[] sourceTableIndexColumnPositions, ArrayList<FieldDefinition> sourceDatabaseTableColumns, Object[] sourceTableRecordColumnsData) {
        int sourceTableIndexColumnPositionsSize = sourceTableIndexColumnPositions == null ? 0 : sourceTableIndexColumnPositions.length;
        String where = null;
        for (int sourceTableIndexColumnPositionsIndex = 0; sourceTableIndexColumnPositionsIndex < sourceTableIndexColumnPositionsSize; sourceTableIndexColumnPositionsIndex++) {
            short sourceTableIndexColumnPosition = sourceTableIndexColumnPositions[sourceTableIndexColumnPositionsIndex];
            FieldDefinition sourceDatabaseTableColumn = sourceDatabaseTableColumns.get(sourceTableIndexColumnPosition);
            String sourceTableColumnName = sourceDatabaseTableColumn.getName();
            String sourceTableColumnTypeName = sourceDatabaseTableColumn.getDataType();
            Object sourceDatabaseTableRecordColumnValue = sourceTableRecordColumnsData[sourceTableIndexColumnPosition];
            String sourceDatabaseTableRecordColumnValueStr = GeneralUtil.valueText(sourceDatabaseTableRecordColumnValue);
            String sourceDatabaseTableRecordColumnValueLiteral = ExpressionEvaluator.formatLiteral(sourceDatabaseTableRecordColumnValueStr, sourceTableColumnTypeName);
            String whereAddPart = sourceTableColumnName + " = " + sourceDatabaseTableRecordColumnValueLiteral;
            where = GeneralUtil.joinAnd(where, whereAddPart);
        }
        return where;
    }

    /**
     * Inserts the source row when no target row has the same key, and otherwise updates only the
     * columns that differ. A matched row is removed from the target list whether or not it
     * changed, so synchronizeChunk will not delete it. Errors are caught and folded into result,
     * so one bad row does not stop the others.
     */
    private boolean upsertRecord(HashMap result, String sourceDbTableName, Connection targetConnection,
                                 Object[] sourceDatabaseTableRecordColumnsData,
                                 DataTable targetTableRecordColumnsData,
                                 short[] sourceTableIndexColumnPositions) {
        String statement = null;
        String error = null;
        final String insertedRecordKey = insertedKey;
        final String updatedRecordKey = updatedKey;
        try {
            ArrayList<Object[]> targetTableRecordColumnsDatas = targetTableRecordColumnsData.getRows();
            int targetRowIndex = findMatchingRowIndex(targetTableRecordColumnsDatas, sourceDatabaseTableRecordColumnsData, sourceTableIndexColumnPositions);
            boolean isNew = targetRowIndex < 0;
            ArrayList<FieldDefinition> targetDatabaseTableColumns = targetTableRecordColumnsData.getColumns();
            int targetColumnCount = GeneralUtil.sizeOf(targetDatabaseTableColumns);
            ArrayList listValues = new ArrayList();// For query "?"
            if (isNew) {
                String columns = null;
                // Insert uses one positional ? marker per target column, filled from source values
                // in order, so both tables must share their column order.
                for (int i = 0; i < targetColumnCount; i++) {
                    columns = GeneralUtil.joinWithComma(columns, "?");
                    Object sourceValue = sourceDatabaseTableRecordColumnsData[i];
                    listValues.add(sourceValue);
                }
                StringBuilder sql1 = new StringBuilder()
                        .append("Insert into ").append(sourceDbTableName)
                        .append(" values(").append(GeneralUtil.nullToEmpty(columns)).append(")");
                statement = sql1.toString();
                int optionCode = 1;
                int insertedRecord1 = RecordNoteUtil.executeUpdate(targetConnection, statement, listValues, optionCode);
                int insertedRecord2 = GeneralUtil.toIntOrZero(result.get(insertedRecordKey));
                insertedRecord1 += insertedRecord2;
                result.put(insertedRecordKey, insertedRecord1);
                return true;
            }
            Object[] targetDatabaseTableRecordColumnsData = targetTableRecordColumnsDatas.get(targetRowIndex);
            String columns = null;
            for (int i = 0; i < targetColumnCount; i++) {
                // Stream values are read into byte arrays before comparing, and those bytes, not
                // the stream, become the update parameter.
                Object sourceValue = readStreamIfNeeded(sourceDatabaseTableRecordColumnsData[i]);
                Object targetValue = readStreamIfNeeded(targetDatabaseTableRecordColumnsData[i]);
                boolean isDifferent = !valuesEqual(sourceValue, targetValue);
                if (isDifferent) {
                    String columnName = targetDatabaseTableColumns.get(i).getName();
                    columns = GeneralUtil.joinWithComma(columns, columnName + " = ?");
                    listValues.add(sourceValue);
                }
            }
            // An identical row needs no statement but is still removed from the unmatched list.
            boolean isSame = columns == null;
            if (isSame) {
                targetTableRecordColumnsDatas.remove(targetRowIndex);
                return true;
            }
            StringBuilder sql1 = new StringBuilder()
                    .append("Update ").append(sourceDbTableName)
                    .append(" set ").append(columns)
                    .append(" where ");
            // The update finds the row by its own key values, taken from the target copy.
            String where = buildWhereClause(sourceTableIndexColumnPositions, targetDatabaseTableColumns, targetDatabaseTableRecordColumnsData);
            sql1.append(where);
            statement = sql1.toString();
            int maxUpdate = 1;
            int updatedRecord1 = RecordNoteUtil.executeUpdate(targetConnection, statement, listValues, maxUpdate);
            int updatedRecord2 = GeneralUtil.toIntOrZero(result.get(updatedRecordKey));
            updatedRecord1 += updatedRecord2;
            result.put(updatedRecordKey, updatedRecord1);
            targetTableRecordColumnsDatas.remove(targetRowIndex);
            return true;
        } catch (Exception e) {
            // The error text grows in stages. The first error is stored with the executed SQL. The
            // second turns the text into "1. first" followed by "2. second". Errors three to five
            // add numbered entries, the sixth adds "...", and later errors only raise the count.
            int errorCount = GeneralUtil.toIntOrZero(result.get(errorCountKey));
            error = GeneralUtil.asText(result.get(errorKey));
            String errorNew = GeneralUtil.describeException(e);
            if (errorCount == 0) {
                error = errorNew;
                if (statement != null) {
                    // ExecutedSql
                    String messageTemplate = "ExecutedSql";
                    String message = GeneralUtil.localizedOrKey(messageTemplate) + ": " + statement;
                    error = errorNew + GeneralUtil.LINE_SEPARATOR + message;
                }
            } else if (errorCount < 5) {
                String prefix = errorCount == 1 ? "1. " : "";
                int errorCountNew = errorCount + 1;
                error = prefix + error + GeneralUtil.newlines(2) + errorCountNew + ". " + errorNew;
            } else if (errorCount == 5) {
                error += GeneralUtil.newlines(2) + "...";
            }
            errorCount++;
            result.put(errorCountKey, errorCount);
            result.put(errorKey, error);
            return false;
        }
    }

    /**
     * Only InputStream values are read fully; other values pass through unchanged.
     */
    private Object readStreamIfNeeded(Object value) throws Exception {
        return value instanceof InputStream ? FileUtil.readAllBytes((InputStream) value, null) : value;
    }

    /**
     * Nulls are equal only to each other. Streams and byte arrays are compared by content, and
     * everything else with equals.
     */
    private boolean valuesEqual(Object o1, Object o2) throws Exception {
        boolean isEqual = false;
        if (o1 == null && o2 == null) {
            isEqual = true;
        } else if (o1 == null || o2 == null) {
            isEqual = false;
        } else {
            boolean isInputStream = o1 instanceof InputStream || o2 instanceof InputStream;
            if (isInputStream) {
                InputStream inputStream1 = (InputStream) o1;
                InputStream inputStream2 = (InputStream) o2;
                isEqual = FileUtil.streamsEqual(inputStream1, inputStream2);
            } else {
                boolean isByteArray = o1 instanceof byte[] || o2 instanceof byte[];
                if (isByteArray) {
                    byte[] bytes1 = (byte[]) o1;
                    byte[] bytes2 = (byte[]) o2;
                    isEqual = FileUtil.bytesEqual(bytes1, bytes2, null);
                } else {
                    isEqual = o1.equals(o2);
                }
            }
        }
        return isEqual;
    }

    /**
     * Linear search for the first candidate row whose key columns equal the source row's. It
     * returns -1 for an empty list, no key columns, more keys than values, or a first key column
     * beyond the source row.
     */
    private int findMatchingRowIndex(ArrayList<Object[]> candidateRows, Object[] searchKeys, short[] keyColumnIndexes) {
        int size = GeneralUtil.sizeOf(candidateRows);
        if (size == 0) {
            return -1;
        }
        int keyCount = keyColumnIndexes == null ? 0 : keyColumnIndexes.length;
        int searchCount = searchKeys == null ? 0 : searchKeys.length;
        if (keyCount == 0 || searchCount == 0 || keyCount > searchCount) {
            return -1;
        }
        short firstKeyColumn = keyColumnIndexes[0];
        if (firstKeyColumn >= searchCount) {
            return -1;
        }
        Object firstKeyValue = searchKeys[firstKeyColumn];
        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            Object[] currentRow = candidateRows.get(rowIndex);
            // The first key column is compared first as a quick filter, using notEqualsNullSafe
            // rather than valuesEqual.
            boolean sameFirstKey = !GeneralUtil.notEqualsNullSafe(firstKeyValue, currentRow[firstKeyColumn]);
            if (!sameFirstKey) {
                continue;
            }
            if (keyCount <= 1) {
                return rowIndex;
            }
            boolean rowMatches = true;
            for (int keyPosition = 1; keyPosition < keyCount; keyPosition++) {
                short keyColumnIndex = keyColumnIndexes[keyPosition];
                Object expectedValue = searchKeys[keyColumnIndex];
                Object actualValue = currentRow[keyColumnIndex];
                boolean sameKey = !GeneralUtil.notEqualsNullSafe(expectedValue, actualValue);
                if (!sameKey) {
                    rowMatches = false;
                    break;
                }
            }
            if (rowMatches) {
                return rowIndex;
            }
        }
        return -1;
    }
}
