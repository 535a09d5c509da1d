/*
 * Leads the user through a chain of dialogs that copies sample data tables into a database: pick a
 * sector, then a sub-sector, then check the tables, then pick the target database. Each dialog's
 * listener calls the next private method, from start through showSectorList, selectSector,
 * selectSubSector and chooseDatabase to handleTableChoice. From there copyCheckedTables runs
 * directly or after creating or connecting to a database. The items field is overwritten at each
 * step and is read by listeners when they fire, so it must hold the list shown by the current
 * dialog.
 */
package app.db;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashMap;

import midavia.recordformnote.TableAdminActivity;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.IniSettings;
import midavia.rfnutil.InputDialogs;

public class SectorTableCopier
{
    private String sectorName;
    private TableAdminActivity activity;
    private DialogInterface.OnClickListener listener;
    /**
     * Display items of the current dialog; it is replaced before each new dialog is shown, because
     * the listeners read it at click time.
     */
    private ArrayList<Object> items;

    private SectorTableCopier(TableAdminActivity activity)
    {
        this.activity = activity;
        this.items    = null;
        this.sectorName  = null;
        this.listener = null;
    }
    /**
     * Sums the counts from loadExtraForms for each table and returns 0 for an empty or null list
     * without touching settings. The "RFN_SectorDbTabes" setting is written and passed to
     * runHelper only while the activity reports the sector tables as not yet copied.
     */
    private int copyTables(String dbName, ArrayList<String> tables)
    {
        int length     = GeneralUtil.sizeOf(tables);
        int totalCount = 0;
        String tableName;
        if (length <= 0)
            return length;
        for (int i = 0; i < length; i++) {
            tableName = tables.get(i);
            totalCount += RecordNoteUtil.loadExtraForms(activity, dbName, tableName);
        }
        if (!activity.areSectorTablesCopied()) {
            IniSettings setting = IniSettings.getInstance();
            setting.put("RFN_SectorDbTabes", "yes");
            RecordNoteUtil.runHelper(activity, setting);
        }
        return totalCount;
    }
    private boolean showSectorList()
    {
        String title = GeneralUtil.localizedOrKey("SectorDataTables");
        String csv   = GeneralUtil.lookupResourceOrNull("Sample.Sectors");
        String sector;
        String sectorName;
        // Each key from the comma-separated "Sample.Sectors" resource stays a plain key when it
        // has no resource of its own; otherwise it becomes a {key, name} pair shown as two cells.
        String []list = GeneralUtil.splitTrimmed(csv, ",");
        ArrayList<Object> items = new ArrayList<>();
        int i, length = GeneralUtil.lengthOf(list);
        for (i = 0; i < length; i++) {
            sector     = list[i];
            sectorName = GeneralUtil.lookupResourceOrNull(sector);
            items.add((sectorName == null)? sector : new Object[] { sector , sectorName });
        }
        this.items       = items;
        // The cached listener reads this.items when tapped, and at that point the field still
        // holds the sector list.
        DialogInterface.OnClickListener listener = getListener();
        (new ListPickerDialog(activity, title, items, listener)).show();
        return true;
    }
    private boolean selectSector(int index, final ArrayList<Object> list)
    {
        int size = GeneralUtil.sizeOf(list);
        if (size <= 0 || index >= size)
            return false;
        Object v = list.get(index);
        // The first value text is the key, whether the item is a plain key or a {key, name} pair.
        String sector = GeneralUtil.firstValueText(v);
        if (sector == null)
            return false;
        // Kept as the default name in promptNewDatabase; selectSubSector later overwrites it with
        // the sub-sector key.
        this.sectorName = sector;
        String title = GeneralUtil.formatLocalized("SectorX", sector);
        String key = sector + ".SubSectors";
        String csv = GeneralUtil.lookupResourceOrNull(key);
        String name;
        int length;
        String []tables  = GeneralUtil.splitTrimmed(csv, ",");
        ArrayList<Object> items = new ArrayList<>();
        length = GeneralUtil.lengthOf(tables);
        // A missing or empty "<sector>.SubSectors" resource ends the chain here.
        if (length == 0)
            return false;
        for (int i = 0; i < length; i++) {
            sector = tables[i];
            name   = GeneralUtil.lookupResourceOrNull(sector);
            items.add((name == null)? sector : new Object[] { sector, name });
        }
        this.items = items;
        // With exactly one sub-sector the picker is skipped and that sub-sector is opened as index
        // 0.
        if (length != 1) {
            DialogInterface.OnClickListener listener;
            listener = (new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {selectSubSector(which, SectorTableCopier.this.items);} });
            (new ListPickerDialog(activity, title, items, listener)).show();
            return true;
        }
        return selectSubSector(0, items);
    }
    private boolean handleTableChoice(int index, final String[] dbList, final String []tables, final boolean []checked)
    {
        // Also returns false when dbList is null or empty, which covers chooseDatabase passing
        // index 0 for an empty list.
        if (index < 0 || index >= GeneralUtil.lengthOf(dbList))
            return false;
        String dbName = dbList[index];
        // The "new" command label creates a database first. A name other than the selected
        // database connects to it first, and the selected database itself is copied into at once.
        if (GeneralUtil.equalsNullSafe(dbName, RecordNoteUtil.getNewCommandLabel()))
            return promptNewDatabase(dbName, tables, checked);
        if (GeneralUtil.notEqualsNullSafe(dbName, RecordNoteUtil.getSelectedDbName()))
            return connectToDatabase(dbName, tables, checked);
        return copyCheckedTables(dbName, tables, checked);
    }
    private boolean copyCheckedTables(final String dbName, final String []tables, final boolean []checked)
    {
        int length = GeneralUtil.lengthOf(tables);
        int length2= (checked == null)? 0 : checked.length;
        if (length == 0 || length != length2)
            return false;
        StringBuilder buffer = new StringBuilder();
        ArrayList<String> list = new ArrayList<>();
        ArrayList<String> ruleSet = RecordNoteUtil.getIndexNames(activity);
        String message, tableName;
        for (int i = 0; i < length; i++) {
            message = null;
            // Every checked table appends exactly one "-" line, so the buffer is blank only when
            // nothing was checked.
            if (checked[i]) {
                try {
                    tableName = GeneralUtil.unwrapSection(tables[i]);
                    // A table already in getIndexNames is not built again, but it is still added
                    // to list, so copyTables still loads its extra forms.
                    if (GeneralUtil.indexOfIgnoreCase(ruleSet, tableName) >= 0)
                        message = GeneralUtil.formatLocalized("Data.tableX.is.already.exist.in.database", RecordNoteUtil.quoteIdentifierIfNeeded(tableName));
                    else
                    if (RecordNoteUtil.loadFormsFromAsset(activity, dbName, tableName) > 0)
                        message = GeneralUtil.formatLocalized("Data.tableX.has.been.built", RecordNoteUtil.quoteIdentifierIfNeeded(tableName));
                    list.add(tableName);
                } catch (Exception e) {
                    RecordNoteUtil.showSqlError(activity, e, null);
                }
                buffer.append("-" + message + GeneralUtil.LINE_SEPARATOR);
            }
        }
        message = buffer.toString();
        if (GeneralUtil.isBlank(message)) {
            message = GeneralUtil.localizedOrKey("No.data.is.changed.for.update");
            InputDialogs.showDefaultMessage(activity, message);
            return false;
        }
        // The summary ends with the total from copyTables; for example, two tables loading 3 and 4
        // forms report 7.
        int count = copyTables(dbName, list);
        message += GeneralUtil.LINE_SEPARATOR + "-" +
                   GeneralUtil.formatLocalized("Copied.Form.Number", Integer.toString(count));
        InputDialogs.showDefaultDialog(activity, message);
        activity.resetPageState();
        activity.rebuildTree();
        return true;
    }
    private boolean checkDatabaseThenCopy(HashMap<String, Object> params, String dbName, final String []tables, final boolean []checked)
    {
        if (!RecordNoteUtil.connectFromMapCredentials(activity, params))
            return false;
        return copyCheckedTables(dbName, tables, checked);
    }
    /**
     * Each run uses a fresh instance, so no state carries over between runs.
     */
    public static boolean start(TableAdminActivity activity)
    {
        return (new SectorTableCopier(activity)).showSectorList();
    }
    private boolean chooseDatabase(final String []tables, final boolean []checked)
    {
        int length = GeneralUtil.lengthOf(tables);
        int length2= (checked == null)? 0 : checked.length;
        if (length == 0 || length != length2)
            return false;
        String []dbList = RecordNoteUtil.getDbListForMenu(activity, true, (byte) 1);
        length = GeneralUtil.lengthOf(dbList);
        // With one entry or none there is nothing to choose, so index 0 is handled directly.
        if (length <= 1)
            return handleTableChoice(0, dbList, tables, checked);
        String label   = GeneralUtil.localizedOrKey("Select.Database");
        // Pre-selects the "new" command entry when the list contains it, otherwise row 0.
        int defaultId  = GeneralUtil.indexOfString(dbList, RecordNoteUtil.getNewCommandLabel());
        if (defaultId < 0)
            defaultId = 0;
        ArrayList<Object> items = new ArrayList<>();
        Object disp;
        for (int i = 0; i < length; i++) {
            disp = RecordNoteUtil.toDisplayItem(dbList[i]);
            items.add(disp);
        }
        this.items = items;
        DialogInterface.OnClickListener listener;
        listener = (new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {handleTableChoice(which, dbList, tables, checked);}});
        (new ListPickerDialog(activity, label, items, defaultId, listener)).show();
        return true;
    }
    /**
     * Created once and reused; the closure reads the items field at click time instead of
     * capturing a list.
     */
    private DialogInterface.OnClickListener getListener()
    {
        if (listener != null)
            return listener;
        return (listener = (new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectSector(which, items);
            }
        }));
    }
    private boolean selectSubSector(int index, final ArrayList<Object> list)
    {
        int size = GeneralUtil.sizeOf(list);
        if (size <= 0 || index >= size)
            return false;
        Object v = list.get(index);
        String sector = GeneralUtil.firstValueText(v);
        if (sector == null)
            return false;
        this.sectorName= sector;
        String title = GeneralUtil.formatLocalized("SubSectorX", sector);
        // An entry whose bracketed section is "+" starts checked. A non-null value from
        // extractBracketSuffix replaces the entry in tables and becomes its display item.
        String key = sector + ".Tables.Checked";
        String csv = GeneralUtil.lookupResourceOrNull(key);
        String []tables  = GeneralUtil.splitTrimmed(csv, ",");
        ArrayList<Object> items = new ArrayList<>();
        int i, length = GeneralUtil.lengthOf(tables);
        if (length == 0)
            return false;
        final boolean []checked = new boolean[length];
        for (i = 0; i < length; i++) {
            sector = tables[i];
            checked[i] = GeneralUtil.equalsNullSafe(GeneralUtil.bracketedSection(sector), "+");
            v = RecordNoteUtil.extractBracketSuffix(sector);
            if (v != null) {
                tables[i] = (String)v;
                items.add(RecordNoteUtil.toDisplayItem((String)v));
            }
        }
        this.items = items;
        DialogInterface.OnClickListener listener;
        listener = new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                      // The states come from the dialog at OK time, not from the initial array, so
                      // the user's changes are used together with the rewritten tables array.
                      boolean []checkedList = ((CheckListDialog)dialog).getCheckedStates();
                      chooseDatabase(tables, checkedList);
                  }
            };
        (new CheckListDialog(activity, title, items, checked, listener)).show();
        return true;
    }
    private boolean connectToDatabase(final String dbName, final String []tables, final boolean []checked)
    {
        final HashMap<String, Object> params = new HashMap<>();
        params.put("serverIpConnect", RecordNoteUtil.getServerIp());
        params.put("dbName", dbName);
        // The runnable under taskAfter passes the same map and all the arguments on to
        // checkDatabaseThenCopy.
        params.put("taskAfter", new Runnable() { public void run() {checkDatabaseThenCopy(params, dbName, tables, checked);} });
        return RecordNoteUtil.connectWithTaskFromMap(activity, params);
    }
    private boolean promptNewDatabase(String dbName, final String []tables, final boolean []checked)
    {
        String message = GeneralUtil.translateKey("New Database Name");
        // The default name is the last sector or sub-sector key chosen, otherwise the localized
        // default.
        String def     = sectorName;
        if (def == null)
            def = GeneralUtil.localizedOrKey("MyDbDefault");
        DialogInterface.OnClickListener listener;
        listener = (new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String dbName = InputDialogs.getEnteredText();
                createDatabase(dbName, tables, checked);
            }
        });
        InputDialogs.showSelectDialog(activity, message, def, listener);
        return true;
    }
    private boolean createDatabase(String dbName, final String []tables, final boolean []checked)
    {
        try {
            String ipAddr = RecordNoteUtil.getServerIp();
            // Copying runs only when the admin connection for the new name succeeds; an exception
            // is shown as a notice and the method returns false.
            boolean status= RecordNoteUtil.connectDbAdmin(activity, ipAddr, dbName);
            if (status) {
                String quoted = RecordNoteUtil.quoteIdentifierIfNeeded(dbName);
                quoted  = GeneralUtil.quoteSingle(quoted);
                String message = GeneralUtil.formatLocalized("NewDatabase.has.been.generated", quoted);
                InputDialogs.showDefaultDialog(activity, message);
                copyCheckedTables(dbName, tables, checked);
            }
            return status;
        } catch (Exception e) {
            dbName  = GeneralUtil.describeException(e);
            InputDialogs.showNotice(activity, dbName);
            return false;
        }
    }
}
