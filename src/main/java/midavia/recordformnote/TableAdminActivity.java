/*
 * Shows the databases, tables and forms the user may access as a collapsible tree, and sends taps
 * on its rows and icons to popup menus, editors, delimited-file imports, typed SQL commands and a
 * one-time table upgrade. rebuildTreeView redraws the whole tree from the pageState map. That map
 * holds, per database and table, whether it is connected and expanded, its cached table list and
 * its cached access answers. Click handlers change those entries and then redraw. Each menu is a
 * cached label list placed in the records field before a ListPickerDialog opens, and its handler
 * turns the tapped index back into a label to pick the action. An import runs in batches of at
 * most 50 rows, rescheduled through postDelayed until the requested count is done or a row fails.
 */
package midavia.recordformnote;

import app.db.FieldDefinition;
import app.db.ListPickerDialog;
import app.db.RecordNoteUtil;
import app.db.SectorTableCopier;
import app.db.UserCodeHandler;
import app.format.ExpressionEvaluator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import midavia.rfnutil.FileUtil;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.IniSettings;
import midavia.rfnutil.InputDialogs;
import midavia.rfnutil.BuildConfig;
import midavia.rfnutil.RfnLogger;

public class TableAdminActivity extends BaseActivity {
    /**
     * Tree state shared by every handler. It is keyed by strings such as dbName + ".showDbTables"
     * or dbName + "." + tableName + ".appUserHasTableAuthority", and its values are Boolean flags,
     * cached table lists or cached access answers. Replacing it through resetPageState drops all
     * of them at once. On the next redraw every database is collapsed and marked not connected,
     * and every access check is asked again.
     */
    private HashMap<String,Object> pageState = new HashMap<>();
    /**
     * Padding for labels made by createLabel, passed by position into createStyledLabel.
     */
    private final short textPadLeft = 8, textPadTop = 8, textPadRight = 8, textPadBottom = 5;
    /**
     * Packed colour ints handed to setBackgroundColor and setTextColor. selectedRowColor fills
     * database rows, whiteColor and stripeColor alternate between expanded databases,
     * highlightColor marks the database name that matches the selected database, and subtitleColor
     * is used for table and form names.
     */
    private final int selectedRowColor = -87, whiteColor = -1, stripeColor = -4390913
            , blackColor = -16777216, highlightColor = -65281, subtitleColor = -16777131;
    /**
     * importDirKey is the session key under which importFile saves the folder of the last chosen
     * file; importFileDialog reads it back as the default folder.
     */
    private final String listSeparator = ",", importDirKey = "importFileDirThatLastInput";
    /**
     * Each menu list is built once by its build method and then returned unchanged, so access
     * rights are read only the first time that menu opens in this activity instance.
     */
    private ArrayList<Object> mainDataMenuItems = null;
    /**
     * Listener for the main options menu, made once by getMenuListener.
     */
    private DialogInterface.OnClickListener menuClickListener = null;
    private ArrayList<Object> databaseMenuItems = null, tableMenuItems = null, formMenuItems = null;
    private LinearLayout tableListLayout = null;
    /**
     * Credentials map shared between askDbCredentials and the runnable handed to it. A new map is
     * assigned before each prompt, and the runnable reads this field when it runs rather than a
     * captured copy, so it works on the map assigned by the latest prompt.
     */
    private HashMap<String,Object> refreshState = null;
    /**
     * Cached access answers. null means not yet asked; after the first check the stored Boolean is
     * returned for the life of the activity.
     */
    private Boolean sectorTablesAllowed = null, mainNewTableAllowed = null
            , editRecordsAllowed = null, runFormAllowed = null;

    /**
     * Each check asks RecordNoteUtil.hasAccessToTable for a menu name and item name pair under
     * TablePopupMenu. Only isEditRecordsAllowed keeps its answer in a field; besides the table
     * menu it is also consulted on table row taps in onTableItemClicked.
     */
    private boolean isDropTableAllowed(){
        return RecordNoteUtil.hasAccessToTable("TablePopupMenu","DropTable");
    }
    private boolean isEditRecordsAllowed(){
        if(editRecordsAllowed==null) editRecordsAllowed = RecordNoteUtil
                .hasAccessToTable("TablePopupMenu","EditRecords");
        return editRecordsAllowed;
    }
    private boolean isImportDataAllowed(){
        return RecordNoteUtil.hasAccessToTable("TablePopupMenu","ImportData");
    }
    private boolean isNewFormAllowed(){
        return RecordNoteUtil.hasAccessToTable("TablePopupMenu","NewForm");
    }
    private boolean isNewTableAllowed(){
        return RecordNoteUtil.hasAccessToTable("TablePopupMenu","NewTable");
    }
    private boolean isTableColumnsAllowed(){
        return RecordNoteUtil.hasAccessToTable("TablePopupMenu","TableColumnsAndIndexes");
    }
    /**
     * Shows the localized help text for this screen in a plain dialog.
     */
    private void showHelp() {
        InputDialogs.showDefaultDialog(this, GeneralUtil.localizedOrKey("advise.table.admin"));
    }
    /**
     * The list has to be stored in records before the dialog opens, because runMainMenuAction
     * reads records at click time to map the tapped index to a label. Always returns true.
     */
    private boolean showOptionsMenu() {
        String title = RecordNoteUtil.getOperationsLabel();
        final ArrayList<Object> list = buildMainMenuItems();
        this.records = list;
        DialogInterface.OnClickListener cl = getMenuListener();
        ListPickerDialog menu = new ListPickerDialog(this, title, list, cl);
        menu.show();
        return true;
    }
    /**
     * Made once and reused. The listener holds no menu data of its own, so it acts correctly only
     * while records holds the main menu list, which showOptionsMenu ensures right before showing
     * it.
     */
    private DialogInterface.OnClickListener getMenuListener(){
        if(menuClickListener!=null) return menuClickListener;
        menuClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runMainMenuAction(which);
            }
        };
        return menuClickListener;
    }
    /**
     * Labels appear in the order added, but the order only affects display: runTableItemAction
     * matches by label text, not by position. An empty list makes showDatabaseMenu show a
     * no-authority toast instead of a menu.
     */
    private ArrayList<Object> buildDatabaseMenuItems() {
        if(databaseMenuItems!=null) return databaseMenuItems;
        final ArrayList<Object> menuItems = new ArrayList<>();
        if(hasNewTableDbAuthority()) menuItems.add(getNewTableLabel());
        if(hasAlterDbPasswordAuthority()) menuItems.add(getAlterDbPasswordLabel());
        if(hasDbOperationAuthority()) menuItems.add(getDbOperationCommandLabel());
        if(hasDropDatabaseAuthority()) menuItems.add(getDropDatabaseLabel());
        databaseMenuItems = menuItems;
        return menuItems;
    }
    /**
     * The RunForm check goes through canRunForm, whose cached answer is also used when a form row
     * is tapped; the other three are asked here only once, since the list is then cached.
     */
    private ArrayList<Object> buildFormMenuItems() {
        if(formMenuItems!=null) return formMenuItems;
        final ArrayList<Object> menuItems = new ArrayList<>();
        if(canRunForm()) menuItems.add(getRunFormLabel());
        if(hasUpdateFormAuthority()) menuItems.add(getUpdateFormLabel());
        if(hasDeleteFormAuthority()) menuItems.add(getDeleteFormLabel());
        if(hasNewFormAuthority()) menuItems.add(getNewFormLabel());
        formMenuItems = menuItems;
        return menuItems;
    }
    /**
     * onCreate hides the options button when both checks fail, so this list is empty only when its
     * button is not shown.
     */
    private ArrayList<Object> buildMainMenuItems() {
        if(mainDataMenuItems!=null) return mainDataMenuItems;
        final ArrayList<Object> menuItems = new ArrayList<>();
        if(canSectorDataTables()) menuItems.add(getSectorDataTablesLabel());
        if(canNewTableMain()) menuItems.add(getNewTableLabel());
        mainDataMenuItems = menuItems;
        return menuItems;
    }
    /**
     * The local list has the same name as the field, hence the explicit this on the line that
     * caches it.
     */
    private ArrayList<Object> buildTableMenuItems(){
        if(tableMenuItems!=null) return tableMenuItems;
        final ArrayList<Object> tableMenuItems = new ArrayList<>();
        if(isEditRecordsAllowed()) tableMenuItems.add(getEditRecordsLabel());
        if(isNewFormAllowed()) tableMenuItems.add(getNewFormLabel());
        if(isTableColumnsAllowed()) tableMenuItems.add(getTableColumnsLabel());
        if(isImportDataAllowed()) tableMenuItems.add(getImportDataLabel());
        if(isDropTableAllowed()) tableMenuItems.add(getDropTableLabel());
        if(isNewTableAllowed()) tableMenuItems.add(getNewTableLabel());
        this.tableMenuItems = tableMenuItems;
        return tableMenuItems;
    }
    /**
     * The request id read in onCreate selects the screen mode. 1002 lists forms under tables and
     * makes table rows toggle them. 1001 and 1003 make table rows open EditTableActivity with
     * request ids 1201 and 1003 respectively.
     */
    private boolean isFormRequest() {
        return getRequestId() == 1002;
    }
    private boolean isTableRequest() {
        return getRequestId() == 1001;
    }

    private boolean isTableRecordsRequest() {
        return getRequestId() == 1003;
    }
    /**
     * Used by openTableAdmin; openTableStructure builds its own intent for the same activity.
     */
    private Intent newTableStructureIntent(){
        return new Intent(this, TableStructureActivity.class);
    }
    /**
     * Every label comes from GeneralUtil.localizedOrKey. The dispatch methods call the same
     * getters again, so the text shown in a menu and the text compared on a tap come from the same
     * call.
     */
    private String getAlterDbPasswordLabel(){
        return GeneralUtil.localizedOrKey("AlterDbPassword");
    }
    private String getDbOperationCommandLabel(){
        return GeneralUtil.localizedOrKey("DbOperationCommand");
    }
    private String getDeleteFormLabel(){
        return GeneralUtil.localizedOrKey("DeleteForm");
    }
    private String getDropDatabaseLabel(){
        return GeneralUtil.localizedOrKey("DropDatabase");
    }
    private String getDropTableLabel(){
        return GeneralUtil.localizedOrKey("DropTable");
    }
    private String getEditRecordsLabel(){
        return GeneralUtil.localizedOrKey("EditRecords");
    }
    private String getImportDataLabel(){
        return GeneralUtil.localizedOrKey("ImportData");
    }
    private String getNewFormLabel(){
        return GeneralUtil.localizedOrKey("NewForm");
    }
    private String getNewTableLabel(){
        return GeneralUtil.localizedOrKey("NewTable");
    }
    /**
     * Inserts one batch of lines already read from the file into tableName and returns how many
     * rows went in. The header line must name exactly the table's columns, in table order,
     * compared after toAsciiName and ignoring case. A header problem shows a message with a sample
     * layout and returns 0. A row problem shows the error and stops the batch, so the count is the
     * number of rows before the first failing one.
     */
    private int importRows(String tableName, String rowHeader,ArrayList<String> rows
            ,ArrayList<FieldDefinition> columns) {
        final String[] delimiterItems = {",", ";", "\t"};
        final boolean headerBlank = GeneralUtil.isBlank(rowHeader);
        // A blank header skips the delimiter search entirely, so the delimiter falls back to
        // comma.
        final int delimCount = headerBlank? 0 : delimiterItems.length;
        // The first delimiter found in the header line is used, comma otherwise
        String delimiter=null;
        for (int i = 0; i < delimCount; i++) {
            // Candidates are tried in array order. For a header Name;Age there is no comma, so
            // semicolon is chosen; a header holding both a comma and a tab picks comma.
            if(rowHeader.indexOf(delimiterItems[i]) >= 0) {
                delimiter=delimiterItems[i];
                break;
            }
        }
        delimiter=delimiter!=null? delimiter :",";
        final int columnCount = GeneralUtil.sizeOf(columns);
        String[] parts = GeneralUtil.splitTrimmed(rowHeader, delimiter);
        int length = GeneralUtil.lengthOf(parts);
        final String messageErrorCannotBeEmpty="File.content.is.unsuitable.with.table.columns";
        final StringBuilder errMsgBuilder = new StringBuilder();
        // Zero header fields, or a count different from the table's column count, rejects the
        // whole batch before any insert. For example, a three-column table with the header A,B
        // fails here.
        if(length==0||length!=columnCount){
            errMsgBuilder.append(GeneralUtil.localizedOrKey(messageErrorCannotBeEmpty));
        }else{
            String[] columnTypes = new String[columnCount];
            // Walks columns and header fields in pairs. The first name mismatch appends one
            // message and ends the walk. Each matching column's data type is kept in columnTypes
            // and later used to format that column's values.
            for (int i = 0; i < columnCount; i++) {
                final FieldDefinition column=columns.get(i);
                final String columnName = GeneralUtil.toAsciiName(column.getName());
                final String columnFileName = GeneralUtil.toAsciiName(parts[i]);
                if(!GeneralUtil.equalsIgnoreCaseNullSafe(columnName, columnFileName)){
                    errMsgBuilder.append(GeneralUtil.formatTemplateOne(
                            "File.column.name.is.different",columnName,columnFileName));
                    break;
                }else{
                    columnTypes[i] = column.getDataType();
                }
            }
            // Reached with an empty builder only when every header name matched.
            if (errMsgBuilder.length() == 0) {
                int importedTotal = 0;
                final int rowCount = GeneralUtil.sizeOf(rows);
                for (int k = 0; k < rowCount; k++) {
                    String query=null;
                    try {
                        // k counts from 0 within this batch, so the row number placed in the
                        // mismatch message is relative to the batch, not the line number in the
                        // file.
                        String row = GeneralUtil.asText(rows.get(k));
                        ArrayList<String> values = GeneralUtil.splitText(row, delimiter);
                        int valueSize = GeneralUtil.sizeOf(values);
                        // A line whose field count differs throws here, for example a line with
                        // two fields for a three-column table. query is still null at that point,
                        // so showSqlError gets no SQL text.
                        if (valueSize != columnCount) {
                            String message = GeneralUtil.formatTemplateOne("File.rowX.col.numberY.invalid"
                                        ,Integer.toString(k), Integer.toString(valueSize))
                                    + GeneralUtil.newlines(2) + buildColumnSample(columns);
                            throw new Exception(message);
                        }
                        final StringBuilder valueBuilder = new StringBuilder();
                        for (int i = 0; i < columnCount; i++) {
                            if(i>0) valueBuilder.append(", ");
                            final String value = GeneralUtil.trimText(values.get(i));
                            // Each trimmed field is turned into a literal for its column's type,
                            // in table column order.
                            final String translatedValue = ExpressionEvaluator
                                    .formatLiteral(value, columnTypes[i]);
                            valueBuilder.append(translatedValue);
                        }
                        // The INSERT has no column list, so values land in table column order; the
                        // header check above is what ties file fields to columns.
                        query = "Insert into " + tableName + " values(" + valueBuilder.toString() + ")";
                        // importedTotal grows only after this statement returns without throwing.
                        RecordNoteUtil.countRowsDefault(query);
                        importedTotal++;
                    } catch (Exception ex) {
                        RecordNoteUtil.showSqlError(this, ex,query);
                        break;
                    }
                }
                return importedTotal;
            }
        }
        // Reached only after a header error. The message is followed by a sample of the expected
        // file layout.
        InputDialogs.showDefaultMessage(this, errMsgBuilder
                .append(GeneralUtil.newlines(2))
                .append(buildColumnSample(columns))
                .toString()
        );
        return 0;
    }

    /**
     * Label with no background colour, since the null backColor makes createStyledLabel skip
     * setBackgroundColor.
     */
    private TextView createLabel(String text, float textSize, int color) {
        return createLabel(text, textSize, null, color);
    }

    /**
     * Applies the class padding fields to a label.
     */
    private TextView createLabel(String text, float textSize, Integer backColor, int color){
        return createStyledLabel(text, textSize, backColor, color
                , textPadLeft, textPadTop, textPadBottom, textPadRight);
    }
    /**
     * Builds a TextView with text size in the unit setTextSize(float) uses, text colour, padding
     * and a minimum of one line. The background is set only for a non-null backColor.
     */
    private TextView createStyledLabel(
            String text, float textSize, Integer backColor, int textColor
            , int padLeft, int padTop, int padRight, int padBottom) {
        TextView textView = new TextView(this);
        textView.setText(text);
        if(backColor!=null) textView.setBackgroundColor(backColor);
        textView.setTextSize(textSize);
        textView.setTextColor(textColor);
        textView.setPadding(padLeft, padTop, padRight, padBottom);
        textView.setMinLines(1);
        return textView;
    }
    /**
     * Builds a help text showing the expected header and one data line. It lists at most five
     * column names and then "...". For seven columns A to G the header line reads A,B,C,D,E,...
     * and the example line reads Data1,Data2,Data3,Data4,Data5,... where Data is the localized
     * word. Returns null when there are no columns.
     */
    private  String buildColumnSample(ArrayList<FieldDefinition> columns) {
        final int columnSize = GeneralUtil.sizeOf(columns);
        if(columnSize<=0) return null;
        final String dataLabel = GeneralUtil.localizedOrKey("Data");
        final StringBuilder builder=new StringBuilder();
        final String colon = ":" + GeneralUtil.LINE_SEPARATOR;
        final String fileContentSample = GeneralUtil.localizedOrKey("File.Content.Sample");
        builder.append(fileContentSample + colon);
        String exampleText="";
        for (int i = 0; i < columnSize; i++) {
            if (i > 0) {
                builder.append(",");
                exampleText += ",";
            }
            // At i == 5 the comma was already appended just above, so both lines end in ",...".
            if (i >= 5) {
                builder.append("...");
                exampleText += "...";
                break;
            }
            final String columnName = columns.get(i).getName();
            builder.append(GeneralUtil.toAsciiName(columnName));
            exampleText += dataLabel + Integer.toString(i + 1);
        }
        builder.append(GeneralUtil.LINE_SEPARATOR + exampleText + GeneralUtil.LINE_SEPARATOR + "...");
        return builder.toString();
    }
    /**
     * Handles a tap in the database menu: the label stored at index in records picks the action
     * for dbName. An index outside records, or a label matching none of the four, leaves the
     * result false.
     */
    private boolean runTableItemAction(int index, final String dbName) {
        boolean isSuccess = false;
        final int recordCount = GeneralUtil.sizeOf(this.records);
        if (recordCount > 0 && index < recordCount) {
            final Object record = this.records.get(index);
            final String fieldText = GeneralUtil.firstValueText(record);
            if (GeneralUtil.equalsNullSafe(fieldText,getNewTableLabel())) {
                isSuccess = openTableAdmin(dbName);
            }else if (GeneralUtil.equalsNullSafe(fieldText,getAlterDbPasswordLabel())) {
                isSuccess = openDatabaseScreen(dbName);
            }else if (GeneralUtil.equalsNullSafe(fieldText,getDbOperationCommandLabel())) {
                isSuccess = runCommandDialog(dbName);
            }else if (GeneralUtil.equalsNullSafe(fieldText,getDropDatabaseLabel())) {
                isSuccess = dropDatabase(dbName);
            }
        }
        return isSuccess;
    }
    /**
     * requestId is given both to newFormIntent and to startActivityForResult. onActivityResult has
     * no case for 1201 or 1003, so returning from the editor does not redraw the tree.
     */
    private boolean openEditTable(int requestId, final String dbName,final String tableName){
        final Intent intent2 = RecordNoteUtil.newFormIntent(
                this, EditTableActivity.class, requestId, dbName, tableName,null);
        startActivityForResult(intent2, requestId);
        return true;
    }
    /**
     * Handles a tap in the form menu. NewForm opens the same form editor as UpdateForm but with a
     * null form name, and DeleteForm first asks for confirmation.
     */
    private boolean runFormItemAction(int index, final String dbName,final String tableName
            , final String formName) {
        boolean isSuccess = false;
        final int recordCount = GeneralUtil.sizeOf(this.records);
        if (recordCount > 0 && index < recordCount) {
            final Object record = this.records.get(index);
            final String fieldText = GeneralUtil.firstValueText(record);
            if (GeneralUtil.equalsNullSafe(fieldText,getRunFormLabel())) {
                isSuccess = runForm(dbName, tableName, formName);
            }else if (GeneralUtil.equalsNullSafe(fieldText,getUpdateFormLabel())) {
                isSuccess = openFormEditor(dbName,tableName, formName);
            }else if (GeneralUtil.equalsNullSafe(fieldText,getDeleteFormLabel())) {
                isSuccess = confirmDeleteForm(dbName,formName);
            }else if (GeneralUtil.equalsNullSafe(fieldText,getNewFormLabel())) {
                isSuccess = openFormEditor(dbName,tableName, null);
            }
        }
        return isSuccess;
    }
    /**
     * Handles taps on a database row or icon. A database that is not ready prompts for credentials
     * and connects afterwards. Once it is ready, the icon opens the database menu and the row
     * expands or collapses its table list.
     */
    private boolean onDatabaseItemClicked(View v, final HashMap<String, Object> listForm
            , final LinearLayout masterLayout){
        // Database rows, icons and labels carry the database name as a String tag; a view without
        // a tag is ignored.
        final String masterTag = v==null? null: GeneralUtil.asText(v.getTag());
        if(masterTag==null) return false;
        final String dbName = masterTag;
        final String serverIp  = RecordNoteUtil.getServerIp();
        // A database counts as ready only when pageState marks it connected and a saved user and
        // password still exist for the current server address. A database marked connected whose
        // saved password was later cleared, for example by dropTable, therefore prompts again.
        final boolean isDbConnectedForTime = this.isDbConnected(listForm, dbName);
        boolean isDbConnectedForEver = isDbConnectedForTime;
        if(isDbConnectedForTime){
            final String dbUser = RecordNoteUtil.getSavedUser(serverIp, dbName);
            final String password = RecordNoteUtil.getSavedPassword(serverIp,dbName);
            isDbConnectedForEver = GeneralUtil.isNotBlank(dbUser)&&password!=null;
        }
        // Not ready: askDbCredentials receives a fresh refreshState and a runnable that runs
        // connectDatabase with that map. The value returned here is askDbCredentials' own result.
        if(!isDbConnectedForEver){
            this.refreshState = new HashMap<>();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    TableAdminActivity.this.connectDatabase(
                            TableAdminActivity.this.refreshState, listForm, masterLayout);
                }
            };
            final boolean isRedirected = RecordNoteUtil.askDbCredentials(this
                    , this.refreshState, masterTag, runnable,null);
            return isRedirected;
        }
        // The icon opens the database menu; the row toggles the table list. Collapsing stores null
        // rather than false, and isShowingDbTables treats both the same because it only accepts
        // TRUE.
        if (v instanceof ImageButton) {
            return showDatabaseMenu(dbName);
        } else {
            final boolean isDisplay = !isShowingDbTables(listForm, dbName);
            setShowDbTables(listForm, dbName, isDisplay ? true: null);
            return rebuildTreeView(listForm, masterLayout);
        }
    }
    /**
     * Opens the table structure screen for an existing table with request id 1102. A successful
     * return resets pageState, clears session values for the current database and table, and
     * redraws.
     */
    private boolean openTableStructure(String dbFile,String tableFile){
        final Intent intent2 = new Intent(this, TableStructureActivity.class);
        int requestId = 1102;
        intent2.putExtra("requestId", requestId);
        intent2.putExtra("dbName", dbFile);
        intent2.putExtra("tableName", tableFile);
        startActivityForResult(intent2, requestId);
        return true;
    }
    /**
     * Asks how many rows to transfer, with 1000 as the default, and then starts the batch chain.
     * Returns false without any dialog when startRowOrder is not positive.
     */
    private boolean confirmImport(final String tableName
            , final String importFileFullName, final int startRowOrder){
        // startRowOrder comes from toIntOrZero on the typed text, so empty or non-numeric input
        // gives 0 and the import stops here without a message.
        if(startRowOrder<=0) return false;
        final String title = GeneralUtil.translateKey("Transfer Row Count");
        final String defaultText = "1000";
        DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String transferRowCountStr = InputDialogs.getEnteredText();
                final String message = GeneralUtil.formatLocalized(
                        "Import.operation.is.starting.for.Xrecord.Please.wait"
                        ,transferRowCountStr);
                InputDialogs.showToastLong(TableAdminActivity.this.getActivity(), message);
                // listForm is the only carrier of import progress. continueImport reads and
                // updates its keys from one batch to the next.
                final HashMap<String, Object> listForm = new HashMap<>();
                listForm.put("tableName", tableName);
                listForm.put("importFileFullName", importFileFullName);
                listForm.put("startRowOrder", startRowOrder);
                // The count is stored as the entered text; continueImport converts it with
                // toIntOrZero, so a non-numeric count ends the import there.
                listForm.put("transferRowCount", transferRowCountStr);
                // The first batch runs 1.5 seconds later through postDelayed, after the toast has
                // been shown.
                final short delayMSnButtonPress = 1500;
                TableAdminActivity.this.postDelayed(listForm,delayMSnButtonPress);
            }
        };
        InputDialogs.showSelectDialog(this, title, defaultText, listener);
        return true;
    }
    /**
     * Opens the form editor for an existing form, or for a new one when formFileName is null, with
     * request id 1211.
     */
    private boolean openFormEditor(String dbFile,String tableName, String formFileName) {
        final Intent intent2 = new Intent(this, FormActivity.class);
        intent2.putExtra("dbName",dbFile);
        intent2.putExtra("tableName",tableName);
        intent2.putExtra("formName",formFileName);
        // Both session keys are built from the database and table names and reset to null before
        // the editor starts. Nothing stored under them by an earlier edit of the same table
        // remains when the editor opens; the key names go along as extras.
        final String formLinearLayoutListKey = dbFile + "." + tableName + ".formLinearLayoutList";
        intent2.putExtra("formLinearLayoutListKey", formLinearLayoutListKey);
        RecordNoteUtil.putSessionValue(formLinearLayoutListKey, null);
        final String formSavedKey = dbFile + "." + tableName + ".formSaved";
        intent2.putExtra("formSavedKey", formSavedKey);
        RecordNoteUtil.putSessionValue(formSavedKey, null);
        // A successful return under 1211 resets pageState and redraws, so new or renamed forms
        // appear.
        final int requestId = 1211;
        startActivityForResult(intent2, requestId);
        return true;
    }
    /**
     * Runs one SQL statement through countRowsDefault and uses its return value as the affected
     * row count. It can redraw the tree and show a success dialog. Any exception is shown as a
     * notice and gives false, and then neither the redraw nor the dialog happens.
     */
    private boolean executeCommand(String sqlText,boolean refreshTables
            ,boolean displayMessage) {
        try {
            int affectedCount = RecordNoteUtil.countRowsDefault(sqlText);
            if (refreshTables) {
                final LinearLayout masterLayout = this.tableListLayout;
                rebuildTreeView(this.pageState, masterLayout);
            }
            if (displayMessage) {
                // The echoed command is cut to 250 characters so a long statement keeps the dialog
                // readable.
                int characterSize = 250;
                final String command = GeneralUtil.truncateWithDots(sqlText, characterSize);
                String message = GeneralUtil.formatLocalized(
                        "Database.command.has.been.executed.successfully", command);
                // The affected count is appended only when positive; a statement that touches no
                // rows shows just the success line.
                if (affectedCount > 0) {
                    message += GeneralUtil.newlines(2)
                            + GeneralUtil.formatLocalized("Affected.row.count"
                            , Integer.toString(affectedCount));
                }
                InputDialogs.showDefaultDialog(this, message);
            }
            return true;
        } catch (Exception ex) {
            InputDialogs.showNotice(this, GeneralUtil.describeException(ex));
            return false;
        }
    }
    /**
     * Runs one import batch from the state in listForm and either ends the chain with a message or
     * schedules the next batch. The state holds the file name, table, next start row, remaining
     * count, cached header and columns, running total, summed time and question round. Returns
     * whether any row has been imported so far, or true while the chain goes on.
     */
    private boolean continueImport(final HashMap<String,Object>listForm) {
        if(listForm==null) return false;
        // A remaining count that is not positive ends the chain; this is also what stops it when
        // the count text was not a number.
        final int extraRowCount = GeneralUtil.toIntOrZero(listForm.get("transferRowCount"));
        if(extraRowCount<=0) return false;
        final String importFileFullName = GeneralUtil.asText(listForm.get("importFileFullName"));
        final int startRowOrder = GeneralUtil.toIntOrZero(listForm.get("startRowOrder"));
        final String tableName = GeneralUtil.asText(listForm.get("tableName"));
        // Column metadata is read once and cached in listForm, so later batches reuse it. A null
        // result ends the import.
        ArrayList<FieldDefinition> columns = (ArrayList<FieldDefinition>)
                listForm.get("listTableColumnMetadata");
        if(columns==null){
            final Context context = this;
            columns = RecordNoteUtil.getColumnMetadata(context,tableName);
            if(columns==null) return false;
            listForm.put("listTableColumnMetadata", columns);
        }
        // Batches hold at most 50 rows: a remaining count of 120 is read as 50, then 50, then 20.
        final int rowSizeAtATime = extraRowCount <= 50 ? extraRowCount : 50;
        String rowHeader = GeneralUtil.asText(listForm.get("rowHeader"));
        ArrayList<String> rows;
        try {
            // The header is read as the range 1 to 1, once, and cached in listForm. An empty file
            // shows the expected layout and ends the import.
            if(rowHeader==null){
                final ArrayList<String> fileLinesOne = FileUtil.readFileLinesRange(importFileFullName, 1, 1);
                if (GeneralUtil.sizeOf(fileLinesOne) == 0) {
                    final String message = GeneralUtil.localizedOrKey("File.content.is.invalid")
                            + GeneralUtil.newlines(2) + this.buildColumnSample(columns);
                    InputDialogs.showDefaultMessage(this, message);
                    return false;
                }
                rowHeader = fileLinesOne.get(0);
                listForm.put("rowHeader", rowHeader);
            }
            rows = FileUtil.readFileLinesRange(importFileFullName
                    , startRowOrder + 1, rowSizeAtATime + startRowOrder);
        } catch (Exception ex) {
            InputDialogs.showNotice(this,GeneralUtil.describeException(ex));
            return false;
        }
        final int rowTotal = GeneralUtil.sizeOf(rows);
        final long startImportTimeMSn = System.currentTimeMillis();
        int importedCount = this.importRows(tableName, rowHeader, rows, columns);
        final long elapsedTimeMSn = System.currentTimeMillis() - startImportTimeMSn;
        final int secondsWait = 2;
        // elapsedTimeMsn sums the insert time of each batch plus the 2 second pause that follows
        // it. With batches taking 500 ms, it grows by 2500 per batch.
        final long recentTime = GeneralUtil.toLongOrZero(listForm.get("elapsedTimeMsn"))
                +elapsedTimeMSn + secondsWait * 1000;
        listForm.put("elapsedTimeMsn", recentTime);
        final int preImportedCount = GeneralUtil.toIntOrZero(listForm.get("importedRowTotal"));
        final int totalImportedCount = preImportedCount + importedCount;
        final int newStartRowOrder = startRowOrder + importedCount;
        String finalMessage = GeneralUtil.formatLocalized(
                "X.record.has.been.imported.successfully", Integer.toString(totalImportedCount));
        // Fewer rows imported than lines read means a row failed. The message names
        // newStartRowOrder, the data row where the import stopped, and the chain ends; for
        // example, start 51 with 12 imported reports 63.
        if(importedCount != rowTotal){
            final String message2 = GeneralUtil.formatLocalized(
                    "Row.order.in.the.wrong", Integer.toString(newStartRowOrder));
            final String message3 = finalMessage + GeneralUtil.LINE_SEPARATOR + message2;
            InputDialogs.showDefaultMessage(this, message3);
            return totalImportedCount>0;
        }
        final int restRowCount = extraRowCount - importedCount;
        // A batch that imports nothing, such as a read past the last line, or a reached count ends
        // the chain with the total message.
        if(importedCount<=0||restRowCount<=0){
            InputDialogs.showDefaultDialog(this, finalMessage);
            return totalImportedCount>0;
        }
        // Progress for the next batch: running total, next start row and remaining count. For 1000
        // requested from row 1, after the first batch these become 50, 51 and 950.
        listForm.put("importedRowTotal", totalImportedCount);
        listForm.put("startRowOrder", newStartRowOrder);
        listForm.put("transferRowCount", restRowCount);
        final int askMinuteLimit = 60
                ,defaultAsk= 1;
        int askLoopCount = GeneralUtil.toIntOr(listForm.get("importContinueAsk"), defaultAsk);
        // askLimitMSn is 60 * 1000 * askLoopCount: 60000 on the first round and 120000 on the
        // second. With 2500 ms per batch, the first question comes after the 25th batch, when the
        // sum reaches 62500.
        final long askLimitMSn=askMinuteLimit * 1000 * askLoopCount;
        // Over the limit, the user is asked whether to go on. The round count grows and the time
        // sum restarts from null, so the next question needs the doubled limit. The dialog's
        // listener runs the next batch at once, without the 2 second delay.
        if(recentTime>askLimitMSn){
            listForm.put("importContinueAsk", askLoopCount + 1);
            listForm.put("elapsedTimeMsn", null);
            finalMessage += GeneralUtil.newlines(2)+GeneralUtil.localizedOrKey("Do.you.want.to.continue");
            DialogInterface.OnClickListener clickListener=new  DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TableAdminActivity.this.continueImport(listForm);
                }
            };
            final String title = this.getImportDataLabel();
            InputDialogs.showDialogWithListener(this, title, finalMessage,clickListener);
            return true;
        }
        // Under the limit, a toast shows the progress and the next batch is scheduled 2000 ms
        // later.
        final String instructionMessage = finalMessage + GeneralUtil.LINE_SEPARATOR
                + GeneralUtil.translateKey("Please wait");
        InputDialogs.showToastLong(this,instructionMessage);
        final int delayMs = secondsWait * 1000;
        return postDelayed(listForm,delayMs);
    }

    /**
     * Schedules continueImport with the same listForm and returns runDelayed's result, or false
     * for a null map.
     */
    private boolean postDelayed(final HashMap<String, Object> listForm,int delayMs) {
        if(listForm==null) return false;
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                TableAdminActivity.this.continueImport(listForm);
            }
        };
        return RecordNoteUtil.runDelayed(runnable,delayMs);
    }

    /**
     * Clears masterLayout and rebuilds it from listForm. It lists every database the user may
     * access; under each database that is connected and expanded it lists its tables, and in form
     * mode the forms of expanded tables. Each level is a thin gap view followed by a horizontal
     * row of icon and label that carries a tag for the click handlers. Returns false without
     * touching anything when either argument is null.
     */
    private boolean rebuildTreeView(final HashMap<String,Object>listForm
            ,final LinearLayout masterLayout) {
        if(listForm==null||masterLayout==null) return false;
        masterLayout.removeAllViews();
        final ArrayList<String> allDbList = RecordNoteUtil.getDbNames(this);
        final int dbNameSize= GeneralUtil.sizeOf(allDbList);
        final String selectedDbFile = RecordNoteUtil.getSelectedDbName();
        View.OnClickListener dbViewListener=null,tableViewListener=null, formViewListener=null;
        int dbGapColor = Color.GRAY, backColor=Color.LTGRAY;
        // tableRowIndex counts expanded databases, not tables. Every table and form row under one
        // database shares one colour, and the colour alternates white, stripe, white between
        // consecutive expanded databases.
        short tableRowIndex=0;
        for (int i = 0; i < dbNameSize; i++) {
            final String dbName = allDbList.get(i);
            final boolean hasDbAuthority = hasDbAuthority(listForm, dbName);
            if (!hasDbAuthority) continue;
            // Each listener is made once per redraw and shared by every row of its level. The
            // handlers tell rows apart by the tag, and icon from row by the view's class.
            if(dbViewListener==null){
                dbViewListener=new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TableAdminActivity.this.onDatabaseItemClicked(v,listForm,masterLayout);
                    }
                };
            }
            final LinearLayout.LayoutParams dbGapLp=new LinearLayout
                    .LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3);
            final View dbGap=new View(this);
            dbGap.setLayoutParams(dbGapLp);
            dbGap.setBackgroundColor(dbGapColor);
            masterLayout.addView(dbGap);
            final LinearLayout dbLayout = new LinearLayout(this);
            dbLayout.setOrientation(LinearLayout.HORIZONTAL);
            final LinearLayout.LayoutParams dbLayoutLp=new LinearLayout
                    .LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            dbLayout.setLayoutParams(dbLayoutLp);
            dbLayout.setBackgroundColor(selectedRowColor);
            dbLayout.setTag(dbName);
            dbLayout.setOnClickListener(dbViewListener);
            // Tables are listed only for a database that is both connected and expanded in
            // listForm.
            final boolean isDbSelected = isDbConnected(listForm,dbName)
                    &&isShowingDbTables(listForm,dbName);
            final ImageButton dbImage = new ImageButton(this);
            dbImage.setBackgroundColor(Color.TRANSPARENT);
            dbImage.setImageResource(R.drawable.db48);
            dbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            dbImage.setTag(dbName);
            dbImage.setOnClickListener(dbViewListener);
            dbImage.setPadding(10, 10
                    , 3, 3);
            dbLayout.addView(dbImage);
            // Only the database matching getSelectedDbName gets highlightColor; the others are
            // drawn in blackColor.
            final boolean isCurrentDb = GeneralUtil.equalsNullSafe(dbName, selectedDbFile);
            final int currentDbColor = isCurrentDb ? highlightColor : blackColor;
            final TextView dbLabel = createLabel(RecordNoteUtil.toDisplayName(dbName),18,currentDbColor);
            // The label carries the same tag as the row but gets no listener of its own.
            dbLabel.setTag(dbName);
            dbLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            dbLayout.addView(dbLabel);
            masterLayout.addView(dbLayout);
            if(!isDbSelected) continue;
            final ArrayList<String> tableList;
            // The selected database's table list is read fresh, sorted ignoring case and cached
            // under its name. Other expanded databases show the list cached when they were last
            // selected, which connectDatabase clears to null.
            if(isCurrentDb){
                tableList=GeneralUtil.sortIgnoreCase(RecordNoteUtil.getTableNames(this));
                setDbTableList(listForm, dbName, tableList);
            }else{
                tableList=getDbTableList(listForm,dbName);
            }
            final int tableSize= GeneralUtil.sizeOf(tableList);
            final int rowColor = tableRowIndex % 2 == 0 ? whiteColor : stripeColor;
            tableRowIndex++;
            for (int j=0;j<tableSize;j++) {
                final String tableName = tableList.get(j);
                final boolean hasTableAuthority = hasTableAuthority(listForm, dbName, tableName);
                if (!hasTableAuthority) continue;
                // Table rows and icons share one tag map holding dbName and tableName;
                // onTableItemClicked reads both from it.
                final HashMap<String, Object> listTableTag = new HashMap<>();
                listTableTag.put("dbName", dbName);
                listTableTag.put("tableName", tableName);
                if(tableViewListener==null){
                    tableViewListener=new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TableAdminActivity.this.onTableItemClicked(v,listForm,masterLayout);
                        }
                    };
                }
                final View tableGap=new View(this);
                tableGap.setLayoutParams(new LinearLayout
                        .LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
                tableGap.setBackgroundColor(backColor);
                masterLayout.addView(tableGap);
                final LinearLayout tableLayout = new LinearLayout(this);
                tableLayout.setOrientation(LinearLayout.HORIZONTAL);
                tableLayout.setLayoutParams(new LinearLayout
                        .LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                tableLayout.setBackgroundColor(rowColor);
                tableLayout.setTag(listTableTag);
                tableLayout.setOnClickListener(tableViewListener);
                final ImageButton tableImage = new ImageButton(this);
                tableImage.setImageResource(R.drawable.table48);
                tableImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                tableImage.setBackgroundColor(Color.TRANSPARENT);
                // Icons indent by level through left padding: the database icon has 10, a table
                // icon 10 + 25 = 35 and a form icon 35 + 20 = 55.
                final int tableImgPad = 25;
                tableImage.setPadding(dbImage.getPaddingLeft() + tableImgPad
                        , dbImage.getPaddingTop() + 5
                        , dbImage.getPaddingRight() + 2
                        , dbImage.getPaddingBottom() + 5);
                tableImage.setTag(listTableTag);
                tableImage.setOnClickListener(tableViewListener);
                tableLayout.addView(tableImage);
                final TextView tableLabel = createLabel(RecordNoteUtil.toDisplayName(tableName)
                        , 20, subtitleColor);
                tableLabel.setTag(listTableTag);
                tableLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                tableLayout.addView(tableLabel);
                masterLayout.addView(tableLayout);
                // Forms are listed only in form mode (request id 1002) and only for a table whose
                // forms were expanded.
                final boolean isShowingTableForms = isFormRequest()
                        && isShowingDbTableForms(listForm, dbName, tableName);
                if(!isShowingTableForms) continue;
                final ArrayList<String> formList = RecordNoteUtil.getFormFileNames(listForm, dbName, tableName);
                final int formListSize= GeneralUtil.sizeOf(formList);
                for (int k=0;k<formListSize;k++) {
                    // Form files are shown and checked without their extension, and the label text
                    // goes through translateKey.
                    final String tmpFormFileName = GeneralUtil.withoutExtension(formList.get(k));
                    final boolean hasFormAuthority = hasFormAuthority(listForm, dbName
                            , tableName, tmpFormFileName);
                    if(!hasFormAuthority) continue;
                    final HashMap<String, Object> listFormTag = new HashMap<>();
                    listFormTag.put("dbName", dbName);
                    listFormTag.put("tableName", tableName);
                    listFormTag.put("formName", tmpFormFileName);
                    if(formViewListener==null){
                        formViewListener=new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TableAdminActivity.this.onFormItemClicked(v,listForm,masterLayout);
                            }
                        };
                    }
                    final View formGap=new View(this);
                    formGap.setLayoutParams(new LinearLayout
                            .LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));
                    formGap.setBackgroundColor(backColor);
                    masterLayout.addView(formGap);
                    final LinearLayout formLayout = new LinearLayout(this);
                    formLayout.setOrientation(LinearLayout.HORIZONTAL);
                    formLayout.setLayoutParams(new LinearLayout
                            .LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    formLayout.setBackgroundColor(rowColor);
                    formLayout.setTag(listFormTag);
                    formLayout.setOnClickListener(formViewListener);
                    final ImageButton formImage = new ImageButton(this);
                    formImage.setImageResource(R.drawable.form48b);
                    formImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    formImage.setBackgroundColor(Color.TRANSPARENT);
                    final int formImgPad = 20;
                    formImage.setPadding(tableImage.getPaddingLeft() + formImgPad
                            , tableImage.getPaddingTop() + 1
                            , tableImage.getPaddingRight() + 1
                            , tableImage.getPaddingBottom() + 1);
                    formImage.setTag(listFormTag);
                    formImage.setOnClickListener(formViewListener);
                    formLayout.addView(formImage);
                    final String formName = GeneralUtil.translateKey(tmpFormFileName);
                    final TextView formLabel = createLabel(formName, 20, subtitleColor);
                    formLabel.setTag(listFormTag);
                    formLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    formLayout.addView(formLabel);
                    masterLayout.addView(formLayout);
                }
            }
        }
        return true;
    }
    /**
     * The answer is cached under dbName + ".appUserHasDbAuthority". Because only null means not
     * yet asked, a stored FALSE is reused rather than asked again until resetPageState.
     */
    private boolean hasDbAuthority(HashMap<String, Object> listForm, String rawDbName) {
        if(listForm==null) return false;
        final String dbName = rawDbName;
        final String key = dbName+".appUserHasDbAuthority";
        Object hasAuthority = listForm.get(key);
        if(hasAuthority==null){
            hasAuthority=RecordNoteUtil.hasAccessToDb(dbName);
            listForm.put(key, hasAuthority);
        }
        return GeneralUtil.equalsNullSafe(hasAuthority,Boolean.TRUE);
    }
    /**
     * A null flag clears the connection just as FALSE would, since isDbConnected only accepts
     * TRUE.
     */
    private boolean setDbConnected(HashMap<String, Object> listForm, String rawDbName
            ,Boolean isDbConnected) {
        if(listForm==null) return false;
        final String dbName = rawDbName;
        String key=dbName+".dbConnected";
        listForm.put(key, isDbConnected);
        return true;
    }
    /**
     * Same caching as hasDbAuthority, keyed by database and table name.
     */
    private boolean hasTableAuthority(HashMap<String, Object> listForm
            , String rawDbName,String rawTableName) {
        if(listForm==null) return false;
        final String dbName = rawDbName,tableName = rawTableName;
        final String key = dbName+"."+tableName+".appUserHasTableAuthority";
        Object hasAuthority = listForm.get(key);
        if(hasAuthority==null){
            hasAuthority=RecordNoteUtil.hasAccessToDbOrTable(dbName,tableName);
            listForm.put(key, hasAuthority);
        }
        return GeneralUtil.equalsNullSafe(hasAuthority,Boolean.TRUE);
    }
    /**
     * Stores the form expansion flag for one table; null and FALSE both read as collapsed.
     */
    private boolean setShowDbTableForms(HashMap<String, Object> listForm
            , String rawDbName,String rawTableName, Boolean showDbTableForms) {
        if(listForm==null) return false;
        final String dbName = rawDbName,tableName = rawTableName;
        final String key=dbName+"."+tableName+".showDbTableForms";
        listForm.put(key, showDbTableForms);
        return true;
    }
    /**
     * Same caching as hasDbAuthority, keyed by database, table and form name.
     */
    private boolean hasFormAuthority(HashMap<String, Object> listForm, String rawDbName
            , String rawTableName,String rawFormName) {
        if(listForm==null) return false;
        final String dbName = rawDbName,tableName = rawTableName,formName = rawFormName;
        final String key = dbName+"."+tableName+"."+formName+".appUserHasFormAuthority";
        Object hasAuthority = listForm.get(key);
        if(hasAuthority==null){
            hasAuthority=RecordNoteUtil.hasAccessToForm(dbName,tableName,formName);
            listForm.put(key, hasAuthority);
        }
        return GeneralUtil.equalsNullSafe(hasAuthority,Boolean.TRUE);
    }
    /**
     * Caches the table list for a database; null forces a fresh read the next time that database
     * is drawn as selected.
     */
    private boolean setDbTableList(HashMap<String, Object> listForm, String rawDbName
            ,ArrayList<String> tableList) {
        if(listForm==null) return false;
        final String dbName = rawDbName;
        final String key=dbName+".dbTableList";
        listForm.put(key, tableList);
        return true;
    }
    /**
     * Runs after a credential prompt. It connects with the credentials in refreshState and, only
     * on success, marks the database connected, drops its cached table list and expands it. It
     * then runs upgradeDb and redraws. The database name is taken from refreshState, not from the
     * tapped view.
     */
    private boolean connectDatabase(final HashMap<String, Object> refreshState
            , HashMap<String, Object> listForm, LinearLayout masterLayout) {
        final boolean isConnected = RecordNoteUtil.connectFromMapCredentials(this, refreshState);
        if(!isConnected) return false;
        final String dbName = (String) refreshState.get("dbName");
        setDbConnected(listForm, dbName, isConnected);
        setDbTableList(listForm, dbName, null);
        if(!isConnected) return false;
        setShowDbTables(listForm,dbName,true);
        upgradeDb(dbName);
        return rebuildTreeView(listForm, masterLayout);
    }
    private String getRunFormLabel() {return GeneralUtil.localizedOrKey("RunForm");}
    /**
     * Handles a tap in the table menu for dbName and tableName. EditRecords uses request id 1201
     * here whatever the screen mode is. An index outside records or an unknown label gives false.
     */
    private boolean runTableRecordAction(int index, final String dbName,final String tableName
            ) {
        boolean isSuccess = false;
        final int recordCount = GeneralUtil.sizeOf(this.records);
        if (recordCount > 0 && index < recordCount) {
            final Object record = this.records.get(index);
            final String fieldText = GeneralUtil.firstValueText(record);
            if (GeneralUtil.equalsNullSafe(fieldText,getEditRecordsLabel())) {
                isSuccess = openEditTable(1201, dbName,tableName);
            }else if (GeneralUtil.equalsNullSafe(fieldText,getNewFormLabel())) {
                isSuccess = openFormEditor(dbName,tableName, null);
            }else if (GeneralUtil.equalsNullSafe(fieldText,getTableColumnsLabel())) {
                isSuccess = openTableStructure(dbName,tableName);
            }else if (GeneralUtil.equalsNullSafe(fieldText,getImportDataLabel())) {
                isSuccess = importFileDialog(tableName);
            }else if (GeneralUtil.equalsNullSafe(fieldText,getDropTableLabel())) {
                isSuccess = confirmDropTable(dbName, tableName);
            }else if (GeneralUtil.equalsNullSafe(fieldText,getNewTableLabel())) {
                isSuccess = openTableAdmin(dbName);
            }
        }
        return isSuccess;
    }
    /**
     * Runs after a tap on a form row or icon. ensureDbReady must succeed first; then the database,
     * table and form name become the activity's current values before anything opens.
     */
    private boolean onFormItemClicked(View v, HashMap<String, Object> listForm
            , LinearLayout masterLayout){
        final HashMap<String, Object> tag = v==null? null: (HashMap<String, Object>) v.getTag();
        if(tag==null) return false;
        final String dbName = GeneralUtil.asText(tag.get("dbName"));
        if(!ensureDbReady(dbName)) return false;
        setDbName(dbName);
        final String tableName = GeneralUtil.asText(tag.get("tableName"));
        setTableName(tableName);
        final String formName = GeneralUtil.asText(tag.get("formName"));
        setCaption(formName);
        // A click on the row runs the form, a click on the icon opens the form menu
        if (v instanceof LinearLayout) {
            if (canRunForm()) return runForm(dbName, tableName, formName);
            showAuthorityAlert("FormPopupMenu", "RunForm");
            return false;
        }
        return showFormMenu(dbName, tableName, formName);
    }
    /**
     * Asks for confirmation and deletes the form only from the dialog's listener; the returned
     * true means only that the question was shown.
     */
    private boolean confirmDeleteForm(final String dbName, final String formName){
        String message = GeneralUtil.formatLocalized("Question.delete.formX", formName);
        InputDialogs.showAlertDialog(this, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TableAdminActivity.this.deleteForm(dbName, formName);
            }
        });
        return true;
    }
    /**
     * The form menu list goes into records before the dialog opens, because runFormItemAction
     * reads records when an item is tapped.
     */
    private boolean showFormMenu(final String dbName, final String tableName, final String formName){
        String titleMenu = RecordNoteUtil.getFormLabel() + ": " + formName;
        this.records = buildFormMenuItems();
        final int recordCount = GeneralUtil.sizeOf(this.records);
        if (recordCount == 0) {
            String titleInstruction = titleMenu + ", " + RecordNoteUtil.getNoAuthorityText();
            InputDialogs.showToastLong(this, titleInstruction);
            return false;
        }
        DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TableAdminActivity.this.runFormItemAction(which, dbName, tableName, formName);
            }
        };
        ListPickerDialog menu = new ListPickerDialog(this, titleMenu, this.records, itemListener);
        menu.show();
        return true;
    }
    /**
     * Logs in with the credentials gathered in loginState, then drops the table and redraws the
     * tree without a success dialog. A failed login executes nothing.
     */
    private boolean dropTableAfterLogin(HashMap<String, Object> loginState, String tableName){
        if(!RecordNoteUtil.loginFromMap(this, loginState)) return false;
        return executeCommand("DROP TABLE " + tableName, true, false);
    }
    private boolean setShowDbTables(HashMap<String, Object> listForm, String rawDbName
            ,Boolean showDbTables) {
        if(listForm==null) return false;
        final String dbName = rawDbName;
        final String key=dbName+".showDbTables";
        listForm.put(key, showDbTables);
        return true;
    }
    /**
     * Only a stored TRUE counts; a missing key or null means the forms are collapsed.
     */
    private boolean isShowingDbTableForms(HashMap<String, Object> listForm, String dbName
            , String tableName) {
        if(listForm==null) return false;
        final String key=dbName+"."+tableName+".showDbTableForms";
        return GeneralUtil.equalsNullSafe(listForm.get(key),Boolean.TRUE);
    }
    private String getSectorDataTablesLabel() {
        return GeneralUtil.localizedOrKey("SectorDataTables");
    }
    /**
     * Returns the list cached by setDbTableList, or null when none is cached or listForm is null.
     */
    private ArrayList<String> getDbTableList(HashMap<String, Object> listForm, String dbName) {
        if(listForm==null) return null;
        final String key=dbName+".dbTableList";
        return (ArrayList<String>) listForm.get(key);
    }
    /**
     * Handles a tap in the main options menu. NewTable here always targets the database currently
     * selected in RecordNoteUtil, not a tapped one.
     */
    private boolean runMainMenuAction(int index) {
        boolean isSuccess = false;
        final int recordCount = GeneralUtil.sizeOf(this.records);
        if (recordCount > 0 && index < recordCount) {
            final Object record = this.records.get(index);
            final String fieldText = GeneralUtil.firstValueText(record);
            if (GeneralUtil.equalsNullSafe(fieldText,getSectorDataTablesLabel())) {
                isSuccess = SectorTableCopier.start(this);
            }else if (GeneralUtil.equalsNullSafe(fieldText,getNewTableLabel())) {
                final String dbFile = RecordNoteUtil.getSelectedDbName();
                isSuccess = openTableAdmin(dbFile);
            }
        }
        return isSuccess;
    }
    /**
     * Runs after a tap on a table row or icon. The database is made current first and the table
     * name stored. The icon always opens the table menu; a row then acts by screen mode. Modes
     * 1001 and 1003 open the record editor when allowed. In other modes a table with no forms
     * opens its menu, and otherwise the row toggles its form list.
     */
    private boolean onTableItemClicked(View v, HashMap<String, Object> listForm
            , LinearLayout masterLayout){
        final HashMap<String, Object> tag = v==null? null: (HashMap<String, Object>) v.getTag();
        if(tag==null) return false;
        final String dbName = GeneralUtil.asText(tag.get("dbName"));
        if(!ensureDbReady(dbName)) return false;
        setDbName(dbName);
        final String tableName = GeneralUtil.asText(tag.get("tableName"));
        setTableName(tableName);
        if (v instanceof ImageButton) return showTableMenu(dbName, tableName);
        if (isTableRequest()) {
            if (isEditRecordsAllowed()) return openEditTable(1201, dbName, tableName);
            showAuthorityAlert("TablePopupMenu", "EditRecords");
            return false;
        }
        if (isTableRecordsRequest()) {
            if (isEditRecordsAllowed()) return openEditTable(1003, dbName, tableName);
            showAuthorityAlert("TablePopupMenu", "EditRecords");
            return false;
        }
        if (GeneralUtil.sizeOf(RecordNoteUtil.getFormFileNames(listForm, dbName, tableName)) <= 0) {
            return showTableMenu(dbName, tableName);
        }
        // Expanding stores TRUE and collapsing stores null; the redraw then shows or hides the
        // forms.
        final boolean isDisplay = !isShowingDbTableForms(listForm, dbName, tableName);
        setShowDbTableForms(listForm, dbName, tableName, isDisplay ? true : null);
        return rebuildTreeView(listForm, masterLayout);
    }
    /**
     * Deletes the form file. On success pageState is replaced, which also collapses every database
     * and clears its connection flag, before the redraw. Exceptions are shown as a notice and give
     * false.
     */
    private boolean deleteForm(String dbName, String formName){
        final String formFilePath = RecordNoteUtil.getFormFilePath(dbName, formName);
        try {
            final boolean isDeleted = FileUtil.deleteFile(formFilePath);
            if (isDeleted) {
                resetPageState();
                rebuildTreeView(this.pageState, this.tableListLayout);
            }
            return isDeleted;
        } catch (Exception ex) {
            InputDialogs.showNotice(this, GeneralUtil.describeException(ex));
            return false;
        }
    }
    private String getTableColumnsLabel() {
        return GeneralUtil.localizedOrKey("TableColumnsAndIndexes");
    }
    /**
     * Opens the form through startQueryEditActivity with request id 1213, which onActivityResult
     * does not handle.
     */
    private boolean runForm(String dbFile,String tableName,String formFileName) {
        return RecordNoteUtil.startQueryEditActivity(this, 1213
                , dbFile,tableName,formFileName,null,null,null);
    }

    private String getUpdateFormLabel() {return GeneralUtil.localizedOrKey("UpdateForm");}
    /**
     * Only a stored TRUE counts as connected; a missing key or null reads as not connected.
     */
    private boolean isDbConnected(HashMap<String, Object> listForm, String rawDbName) {
        if(listForm==null) return false;
        final String dbName = rawDbName;
        final String key=dbName+".dbConnected";
        final Object isConnected = listForm.get(key);
        return GeneralUtil.equalsNullSafe(isConnected,Boolean.TRUE);
    }
    /**
     * Asks for confirmation using the table's display name; the drop itself starts only from the
     * dialog's listener.
     */
    private boolean confirmDropTable(final String dbName, final String tableName){
        final String translatedTable = RecordNoteUtil.toDisplayName(tableName);
        String message = GeneralUtil.formatLocalized("Question.drop.tableX", translatedTable);
        InputDialogs.showAlertDialog(this, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TableAdminActivity.this.dropTable(dbName,tableName);
            }
        });
        return true;
    }
    /**
     * Only a stored TRUE counts as expanded.
     */
    private boolean isShowingDbTables(HashMap<String, Object> listForm, String rawDbName) {
        if(listForm==null) return false;
        final String dbName = rawDbName;
        final String key=dbName+".showDbTables";
        final Object showTables = listForm.get(key);
        return GeneralUtil.equalsNullSafe(showTables,Boolean.TRUE);
    }
    private boolean dropTable(String dbName, final String tableName){
        // The saved password is cleared so the user has to log in again before the drop
        RecordNoteUtil.clearSavedPassword(RecordNoteUtil.getServerIp(), dbName);
        // A fresh map is handed to askDbCredentials; the runnable reads it through the field and
        // passes it to dropTableAfterLogin.
        this.refreshState = new HashMap<>();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                TableAdminActivity.this.dropTableAfterLogin(TableAdminActivity.this.refreshState, tableName);
            }
        };
        final boolean redirected = RecordNoteUtil.askDbCredentials(this, this.refreshState, dbName, runnable,null);
        return redirected;
    }
    /**
     * Makes dbName the working database before a table or form action. The selected database
     * passes at once. Any other is connected with its saved user and password. On failure its
     * saved password is cleared and it is marked not connected, which hides its tables on the
     * redraw below. Returns true only when dbName is usable.
     */
    private boolean ensureDbReady(String dbName) {
        final boolean isSameDb = GeneralUtil.equalsNullSafe(dbName, RecordNoteUtil.getSelectedDbName());
        if(isSameDb) return true;
        final String rfnIp = RecordNoteUtil.getServerIp();
        String dbUser = RecordNoteUtil.getSavedUser(rfnIp,dbName);
        String password = RecordNoteUtil.getSavedPassword(rfnIp,dbName);
        // Both a non-blank saved user and a non-null saved password are needed before a connection
        // is even tried.
        boolean isChanged = GeneralUtil.isNotBlank(dbUser)&&password!=null ? true: false;
        if(isChanged){
            isChanged = RecordNoteUtil.connectFileDbWithCreds(this, rfnIp, dbName, dbUser, password);
        }
        if(!isChanged){
            RecordNoteUtil.clearSavedPassword(rfnIp, dbName);
            setDbConnected(this.pageState, dbName, null);
        }
        // The tree is redrawn whatever the outcome, so highlight and connection flags reflect the
        // result.
        rebuildTreeView(this.pageState, this.tableListLayout);
        return isChanged;
    }
    /**
     * Asks for the import file name. The default is the folder plus a separator plus the table
     * name, ending in .txt when such a file exists and in .csv otherwise.
     */
    private boolean chooseImportFile(final String tableName,final String dbFolder){
        final String title = GeneralUtil.localizedOrKey("Import.File.Name");
        String fileNoextOrCsv = dbFolder+GeneralUtil.pathSeparator(dbFolder)+tableName;
        final String defaultFullName;
        if(FileUtil.fileExists(fileNoextOrCsv+".txt")) defaultFullName=fileNoextOrCsv+".txt";
        else defaultFullName=fileNoextOrCsv+".csv";
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String fileFullName = InputDialogs.getEnteredText();
                TableAdminActivity.this.importFile(tableName,fileFullName);
            }
        };
        InputDialogs.showSelectDialog(this, title, defaultFullName, listener);
        return true;
    }

    /**
     * Upgrades the tables of the selected database once, tracked by a version saved in IniSettings
     * under dbFile + "_DbUpgradeVersion". It returns 0 early when the saved version is at least
     * 1.2, when dbFile is not the selected database, or when hasFormInDb finds any form file.
     * Otherwise it rebuilds, from the asset template, each table whose column script differs from
     * the template and holds no rows. Returns the number of tables rebuilt.
     */
    private int upgradeDb(String dbFile) {
        final double versionDbUpDate=1.2;
        final String prefPackage = dbFile + "_DbUpgradeVersion";
        final IniSettings ini = IniSettings.getInstance();
        final String existingVersionStr = ini.getValue(prefPackage);
        final boolean isDev = BuildConfig.isDev;
        if(isDev) RfnLogger.logMessage(this,"checkUpgradeDb:" + dbFile + ", version:" + existingVersionStr);
        final double existingVersionNumber = GeneralUtil.toDoubleFromText(existingVersionStr);
        // A saved version of 1.2 or more means the upgrade already ran for this database.
        if(existingVersionNumber>=versionDbUpDate) return 0;
        final String currentDb = RecordNoteUtil.getSelectedDbName();
        // The queries below go to the selected database, so any other database is left for a later
        // call.
        if(GeneralUtil.notEqualsNullSafe(dbFile, currentDb)) return 0;
        final String newVersionStr=Double.toString(versionDbUpDate);
        // The new version is saved before the tables are upgraded
        ini.put(prefPackage, newVersionStr);
        RecordNoteUtil.runHelper(this, ini);
        if(isDev) RfnLogger.logMessage(this," ->saveProperty." + prefPackage + ":" + newVersionStr);
        final ArrayList<String> dbFormFiles = RecordNoteUtil.getFormNamesFor(dbFile);
        final int formFileSize = GeneralUtil.sizeOf(dbFormFiles);
        for (int i = 0; i < formFileSize; i++) {
            final String formFileName = dbFormFiles.get(i);
            // Any form file of this database found by hasFormInDb skips the whole upgrade and
            // returns 0.
            boolean isOldVersion = RecordNoteUtil.hasFormInDb(this, dbFile, formFileName);
            if(isOldVersion){
                if(isDev) RfnLogger.logMessage(this,"formFileName.VersionNew:" + formFileName);
                return 0;
            }
        }
        final StringBuilder messageBuilder = isDev ? new StringBuilder() : null;
        int upgradedCount = 0;
        final ArrayList<String> tableList = RecordNoteUtil.getTableNames(this);
        final int tableSize = GeneralUtil.sizeOf(tableList);
        for (int i = 0; i < tableSize; i++) {
            final String tableName = tableList.get(i);
            if (isDev) {
                if (i > 0) messageBuilder.append(GeneralUtil.newlines(2));
                messageBuilder.append("TableUpgrade" + i + ":" + tableName + GeneralUtil.LINE_SEPARATOR);
            }
            try {
                final Context context = this;
                final String templateFileName = RecordNoteUtil.getTemplatePath(dbFile, tableName);
                final String existingColumnScript = RecordNoteUtil.readBuildVersionFromAsset(context, templateFileName);
                // A table with no template in the assets is left alone.
                if (existingColumnScript == null) continue;
                RecordNoteUtil.loadExtraForms(this, dbFile, tableName);
                if (isDev) messageBuilder.append(" ->writeFormExamplesToDisk");
                final ArrayList<FieldDefinition> columnList = RecordNoteUtil.getColumnMetadata(this, tableName);
                final String newColumnScript = RecordNoteUtil.upgradeFormVersionScript(columnList);
                final boolean isColumnScriptEqual = GeneralUtil.equalsNullSafe(existingColumnScript, newColumnScript);
                if (isDev)
                    messageBuilder.append(GeneralUtil.LINE_SEPARATOR + " ->tableReadyColumnsScript(" + newColumnScript + ").equal:" + isColumnScriptEqual);
                // A table whose column script already matches the template is left alone.
                if (isColumnScriptEqual) continue;
                final String dataQueryExisting = "Select count(1) from " + tableName;
                int oldRowCount = GeneralUtil.toIntOrZero(RecordNoteUtil.queryFirstValueOrThrow(dataQueryExisting, 1));
                if (isDev) messageBuilder.append(GeneralUtil.LINE_SEPARATOR + " ->OldTable.rowCount:" + oldRowCount);
                // Tables holding rows are never dropped, so only empty tables with a differing
                // column script are rebuilt.
                if (oldRowCount > 0) continue;
                final String dropQuery = "Drop Table " + tableName;
                RecordNoteUtil.countRowsDefault(dropQuery);
                if (isDev) messageBuilder.append(" ->dropped");
                RecordNoteUtil.loadFormsFromAsset(this, dbFile, tableName);
                if (isDev) {
                    String message = GeneralUtil.formatLocalized("Data.tableX.has.been.built"
                            , GeneralUtil.quoteSingle(tableName));
                    messageBuilder.append(GeneralUtil.LINE_SEPARATOR + " ->" + message);
                }
                upgradedCount++;
            } catch (Exception ex) {
                InputDialogs.showNotice(this, GeneralUtil.describeException(ex));
            }
        }
        if(isDev) RfnLogger.debug(this, messageBuilder.append(GeneralUtil.newlines(2)
                    + " ->saveProperty." + prefPackage + ":" + newVersionStr).toString());
        return upgradedCount;
    }
    /**
     * Checks that the file exists and is not too large, then asks for the starting data row, with
     * 1 as the default, before confirmImport. Missing and oversized files show a message and
     * return false.
     */
    private boolean importFile(final String tableName, final String fileName) {
        String text = null;
        final File file = FileUtil.getExistingFile(fileName);
        if (file == null)
            text = GeneralUtil.formatLocalized("X.named.file.absent", fileName);
        else {
            // The folder is remembered before the size check, so even an oversized file's folder
            // becomes the next default.
            RecordNoteUtil.putSessionValue(this.importDirKey, GeneralUtil.beforeLastSeparator(fileName));
            final long fileSize = file.length();
            // Maximum size in kilobytes
            final long maxSize = 1000000;
            // maxSize * 1024 is 1,024,000,000, the largest file length in bytes that passes.
            if (fileSize <= maxSize * 1024) {
                String input2Title = GeneralUtil.translateKey("Starting Row Order");
                String defaultText = "1";
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String input = InputDialogs.getEnteredText();
                        final int startRowOrder = GeneralUtil.toIntOrZero((Object)input);
                        TableAdminActivity.this.confirmImport(tableName, fileName, startRowOrder);
                    }
                };
                InputDialogs.showSelectDialog(this, input2Title, defaultText, listener);
                return true;
            }
            text = GeneralUtil.formatLocalized("File.size.is.too.big.Max.size.can.be.X", Long.toString(maxSize));
        }
        InputDialogs.showDefaultMessage(this, text);
        return false;
    }

    /**
     * Hands the database to UserCodeHandler.startUserChange and returns its result.
     */
    private boolean openDatabaseScreen(final String dbFile){
        final UserCodeHandler handler=new UserCodeHandler(this);
        return handler.startUserChange(dbFile);
    }

    /**
     * The table menu list goes into records before the dialog opens, because runTableRecordAction
     * reads records when an item is tapped. An empty list shows a no-authority toast and returns
     * false.
     */
    private boolean showTableMenu(final String dbName,final String tableName){
        final String tableText = RecordNoteUtil.toDisplayName(tableName);
        String titleMenu = RecordNoteUtil.getTableLabel() + ": " + tableText;
        this.records = buildTableMenuItems();
        final int recordCount = GeneralUtil.sizeOf(this.records);
        if (recordCount == 0) {
            String titleInstruction = titleMenu + ", " + RecordNoteUtil.getNoAuthorityText();
            InputDialogs.showToastLong(this, titleInstruction);
            return false;
        }
        DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TableAdminActivity.this.runTableRecordAction(which,dbName,tableName);
            }
        };
        ListPickerDialog menu = new ListPickerDialog(this, titleMenu, this.records, itemListener);
        menu.show();
        return true;
    }
    /**
     * Tells the user which menu item needs a grant, for example the localized "TablePopupMenu /
     * EditRecords" in double quotes, below the no-authority text.
     */
    private void showAuthorityAlert(String menuName, String itemName) {
        final String title = GeneralUtil.localizedOrKey(menuName) + " / "
                + GeneralUtil.localizedOrKey(itemName);
        final String adminAuthorityTags = GeneralUtil.quoteDouble(title);
        final String lineSeparator = GeneralUtil.LINE_SEPARATOR;
        final String adminGiveAuthority = GeneralUtil.formatLocalized(
                "Admin.user.must.give.you.authorityX", adminAuthorityTags);
        final String message = RecordNoteUtil.getNoAuthorityText() + lineSeparator + adminGiveAuthority;
        InputDialogs.showDefaultMessage(this, message);
    }
    /**
     * Shows an OK/Cancel text dialog prefilled with the last command of this session, or with an
     * example and instruction on first use. On OK the entered text is saved as the new last
     * command and executed, with a redraw and a success dialog.
     */
    private boolean runCommandDialog(final String dbFile){
        final String title = this.getDbOperationCommandLabel();
        final String sessionKey = "dbOpCommandLast";
        final String lastCommand = (String)RecordNoteUtil.getSessionValue(sessionKey);
        final String example="Update TableX set ColumnY = 'ABC' where ColumnY = null";
        final String message = lastCommand==null? (GeneralUtil.localizedOrKey("Example")
                + ":" + GeneralUtil.LINE_SEPARATOR + example + GeneralUtil.newlines(2)
                + GeneralUtil.localizedOrKey("Write.your.command.by.replacing.this.example"))
                :lastCommand;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final String sqlText = InputDialogs.getEnteredMultilineText();
                RecordNoteUtil.putSessionValue(sessionKey,sqlText);
                TableAdminActivity.this.executeCommand(sqlText, true,true);
            }
        };
        InputDialogs.showOkCancelDialog(this, title, message,listener);
        return true;
    }
    /**
     * The database menu list goes into records before the dialog opens, because runTableItemAction
     * reads records when an item is tapped.
     */
    private boolean showDatabaseMenu(final String dbName){
        final String dbText = RecordNoteUtil.toDisplayName(dbName);
        String titleMenu = RecordNoteUtil.getDatabaseLabel() + ": " + dbText;
        this.records = buildDatabaseMenuItems();
        final int recordCount = GeneralUtil.sizeOf(this.records);
        if (recordCount == 0) {
            String titleInstruction = titleMenu + ", " + RecordNoteUtil.getNoAuthorityText();
            InputDialogs.showToastLong(this, titleInstruction);
            return false;
        }
        DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TableAdminActivity.this.runTableItemAction(which,dbName);
            }
        };
        ListPickerDialog menu = new ListPickerDialog(this, titleMenu, this.records, itemListener);
        menu.show();
        return true;
    }
    /**
     * Calls connectWithFileSource with the saved user and password. Only when it returns true is
     * the saved password cleared, a dropped message shown and the tree redrawn. resetConnection
     * runs in every case, including when the call throws. Exceptions are shown as a notice and
     * give false.
     */
    private boolean dropDatabase(final String dbName){
        final String rfnIp = RecordNoteUtil.getServerIp();
        final String dbUser = RecordNoteUtil.getSavedUser(rfnIp, dbName);
        final String password = RecordNoteUtil.getSavedPassword(rfnIp, dbName);
        try{
            final boolean isConnected;
            try {
                isConnected = RecordNoteUtil.connectWithFileSource(this, rfnIp, dbName, dbUser, password);
                if(isConnected) {
                    RecordNoteUtil.clearSavedPassword(rfnIp, dbName);
                    String message = GeneralUtil.formatLocalized("Database.has.been.dropped"
                            ,GeneralUtil.quoteSingle(dbName));
                    InputDialogs.showDefaultDialog(this,message);
                    rebuildTreeView(this.pageState, this.tableListLayout);
                }
            } finally {
                RecordNoteUtil.resetConnection(this);
            }
            return isConnected;
        }catch(Exception ex){
            InputDialogs.showNotice(this,GeneralUtil.describeException(ex));
            return false;
        }
    }
    /**
     * Tells the user which folder to copy the import file into: the folder of the last import in
     * this session, or the public download folder. Continuing opens chooseImportFile with that
     * folder.
     */
    private boolean importFileDialog(final String tableName){
        final String title = this.getImportDataLabel();
        String prevDir = RecordNoteUtil.getSessionValueString(this.importDirKey);
        final String dir=GeneralUtil.isNotBlank(prevDir)?prevDir
                :RecordNoteUtil.getPublicDownloadDir();
        final String message = GeneralUtil.formatLocalized(
                "Copy.your.import.file.into.directory", GeneralUtil.quoteDouble(dir));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TableAdminActivity.this.chooseImportFile(tableName, dir);
            }
        };
        InputDialogs.showDialogWithListener(this, title, message, listener);
        return true;
    }
    /**
     * Opens the table structure screen with request id 1101 and no table name; a successful return
     * only redraws the tree.
     */
    private boolean openTableAdmin(String dbFile) {
        final Intent intent = this.newTableStructureIntent();
        int requestId = 1101;
        intent.putExtra("requestId", requestId);
        intent.putExtra("dbName", dbFile);
        startActivityForResult(intent, requestId);
        return true;
    }

    /**
     * Database menu checks under DatabasePopupMenu; the answers are not cached here, but
     * buildDatabaseMenuItems caches the list built from them.
     */
    private boolean hasAlterDbPasswordAuthority() {
        return RecordNoteUtil.hasAccessToTable("DatabasePopupMenu","AlterDbPassword");
    }
    private boolean hasDbOperationAuthority() {
        return RecordNoteUtil.hasAccessToTable("DatabasePopupMenu","DbOperationCommand");
    }
    private boolean hasDropDatabaseAuthority() {
        return RecordNoteUtil.hasAccessToTable("DatabasePopupMenu","DropDatabase");
    }
    private boolean hasNewTableDbAuthority() {
        return RecordNoteUtil.hasAccessToTable("DatabasePopupMenu","NewTable");
    }

    /**
     * Form menu checks under FormPopupMenu; only RunForm is cached in a field, because it is also
     * read on every form row tap.
     */
    private boolean hasDeleteFormAuthority(){
        return RecordNoteUtil.hasAccessToTable("FormPopupMenu","DeleteForm");
    }
    private boolean hasNewFormAuthority(){
        return RecordNoteUtil.hasAccessToTable("FormPopupMenu","NewForm");
    }
    private boolean canRunForm() {
        if(runFormAllowed==null) runFormAllowed=RecordNoteUtil
                .hasAccessToTable("FormPopupMenu","RunForm");
        return runFormAllowed;
    }
    private boolean hasUpdateFormAuthority(){
        return RecordNoteUtil.hasAccessToTable("FormPopupMenu","UpdateForm");
    }
    /**
     * Both main menu checks are cached because onCreate reads them for the button and for the
     * first-run copy, and buildMainMenuItems reads them again.
     */
    private boolean canNewTableMain(){
        if(mainNewTableAllowed==null) mainNewTableAllowed=RecordNoteUtil
                .hasAccessToTable("MainDataPopupMenu","NewTable");
        return mainNewTableAllowed;
    }
    private boolean canSectorDataTables(){
        if(sectorTablesAllowed==null)sectorTablesAllowed=RecordNoteUtil
                .hasAccessToTable("MainDataPopupMenu","SectorDataTables");
        return sectorTablesAllowed;
    }
    /**
     * Loads ads into the adLayout view and returns RecordNoteUtil.loadAdsInto's result; onCreate
     * ignores the return value.
     */
    @Override
    public boolean canGoBack() {
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
        return RecordNoteUtil.loadAdsInto(this,adLayout);
    }
    /**
     * Lets other code redraw the tree with the current pageState and layout.
     */
    public boolean rebuildTree() {
        return rebuildTreeView(this.pageState, this.tableListLayout);
    }
    /**
     * Reads the IniSettings key RFN_SectorDbTabes and reports whether it holds a yes value.
     */
    public boolean areSectorTablesCopied() {
        return GeneralUtil.isYesValue(IniSettings.get("RFN_SectorDbTabes"));
    }
    /**
     * Only RESULT_OK results act. 1101 redraws. 1211 also resets pageState first. 1102 resets
     * pageState and clears session values for the current database and table before redrawing.
     * Other request ids are ignored.
     */
    @Override
    protected void onActivityResult(int requestId, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) return;
        switch (requestId) {
            case 1101:
                rebuildTreeView(this.pageState, this.tableListLayout);
                break;
            case 1211:
                resetPageState();
                rebuildTreeView(this.pageState, this.tableListLayout);
                break;
            case 1102:
                resetPageState();
                RecordNoteUtil.clearSessionPrefix(getDbName(), getTableName());
                rebuildTreeView(this.pageState, this.tableListLayout);
                break;
        }
    }
    /**
     * Requires intent extras and finishes at once without them. The request id sets the screen
     * mode and the title. The tree is drawn immediately, and a first-run sector table copy may
     * start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();
        if (extras == null) {
            InputDialogs.showNotice(this, "No bundle extras!");
            finish();
            return;
        }
        // A missing requestId reads as 0, which matches none of the three modes.
        int requestId = extras.getInt("requestId");
        setRequestId(requestId);
        setContentView(R.layout.tables);
        final String titleText = GeneralUtil.localizedOrKey(
                this.isFormRequest() ? "Data.Table.Form.List" : "Data.Table.List");
        final String title = RecordNoteUtil.appendServerIp(titleText);
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        this.tableListLayout = (LinearLayout) findViewById(R.id.linearLayoutTable);
        ImageButton returnButton = (ImageButton) findViewById(R.id.imgBtnReturn);
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TableAdminActivity.this.returnCancel();
            }
        });
        canGoBack();
        ImageButton helpButton = (ImageButton) findViewById(R.id.imgBtnHelp);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TableAdminActivity.this.showHelp();
            }
        });
        // The options button is wired and shown only when the main menu would list at least one
        // item.
        boolean visibleOptionsButton = this.canSectorDataTables()||this.canNewTableMain();
        ImageButton actionButton = (ImageButton) findViewById(R.id.imgBtnOptions);
        if (visibleOptionsButton) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TableAdminActivity.this.showOptionsMenu();
                }
            });
        }
        RecordNoteUtil.setViewVisible(actionButton, visibleOptionsButton);
        rebuildTreeView(this.pageState, this.tableListLayout);
        // The sector table copy starts on its own only when the app was installed today, the copy
        // is not yet marked done, no server address is set and the user may run it.
        if(RecordNoteUtil.isInstalledToday()&&!areSectorTablesCopied()
                &&!RecordNoteUtil.hasServerIp()&&canSectorDataTables())
            SectorTableCopier.start(this);
    }
    /**
     * Replaces pageState with an empty map and returns it, dropping all cached flags, lists and
     * access answers.
     */
    public HashMap<String, Object> resetPageState() {
        return this.pageState = new HashMap<>();
    }
}
