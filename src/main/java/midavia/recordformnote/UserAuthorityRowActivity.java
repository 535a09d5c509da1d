/*
 * Edits one user-authority row (UserCode, AuthorityType, AuthorityValue, Order, Status) on top of
 * EditRowActivity. In insert or update mode, tapping a read-only field opens a list picker, and
 * the chosen key is written back into that field. Picker lists come from lazily cached option
 * lists, from a user query, or from a drill-down that builds the dotted AuthorityValue path
 * database, then table, then form. On save, the code counts matching authority rows before and
 * after executeSave. Each count that moves 0→1 or 1→0 becomes a numbered build-user or drop-user
 * step in a map. applyOperations then runs those steps one at a time through dialogs and
 * advanceStep until none are left. The state shared across these calls is the records list,
 * activeEditText and optionCache.
 */
package midavia.recordformnote;

import app.db.DataTable;
import app.db.FieldDefinition;
import app.db.ListPickerDialog;
import app.db.RecordNoteUtil;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.InputDialogs;
import midavia.rfnutil.RfnLogger;
import midavia.rfnutil.BuildConfig;

public class UserAuthorityRowActivity extends EditRowActivity {

	/**
	 * Weight handed to computeRowHeight so the base class can size every row of this screen.
	 */
	private final float layoutWeight = 0.28f;
	/**
	 * Stored under the "operationN" keys; applyStep checks only for this value and treats any
	 * other name as a drop.
	 */
	private final String buildOperation = "buildUser";
	private final String dropOperation = "dropUser";
	/**
	 * Map key for the index of the step being executed, kept as a string; while it is absent,
	 * toIntOrZero reads it as 0, so execution starts at step 0.
	 */
	private final String stepIndexKey = "operationStepIndex";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The "user" extra is stored before super.onCreate; buildRows copies it into UserCode in
		// insert mode. On Android, getExtras() is null when the intent carries no extras, and the
		// next line would then throw.
		Intent caller = getIntent();
		Bundle data  = caller.getExtras();
		this.userCode = data.getString("user");
		super.onCreate(savedInstanceState);
	} /* onCreate */

	@Override
	protected int getRowHeight() {
		return super.computeRowHeight(layoutWeight);
	} /* getRowHeight */

    /**
     * Built on the first call and kept in mainDataPopupItems, so later calls return the same list.
     * Each entry is a [key, localized label] pair, and the list ends with the "*" All entry;
     * onUpdateData uses it for the MainDataPopupMenu authority type.
     */
    private ArrayList<Object> beginningLabel() {
        if (mainDataPopupItems != null) {
            return mainDataPopupItems;
        } /* if */
        ArrayList<Object> records = new ArrayList<Object>();
        records.add(makeOption("SectorDataTables"));
        records.add(makeOption("NewTable"));
        records.add(showEditHelp());
        mainDataPopupItems = records;
        return mainDataPopupItems;
    } /* beginningLabel */

    /**
     * Lazily cached choices for the MainMenu authority type, with the same [key, label] shape and
     * a trailing All entry.
     */
    private ArrayList<Object> continueLabel() {
        if (mainMenuItems != null) {
            return mainMenuItems;
        } /* if */
        ArrayList<Object> records = new ArrayList<Object>();
        records.add(makeOption("DataForm"));
        records.add(makeOption("DataTable"));
        records.add(makeOption("ReportExport"));
        records.add(makeOption("UserAuthority"));
        records.add(makeOption("SettingsExtras"));
       records.add(showEditHelp());
        mainMenuItems = records;
        return mainMenuItems;
    } /* continueLabel */

    /**
     * Lazily cached choices for the RunFormScreen authority type.
     */
    private ArrayList<Object> openDataLabel() {
        if (runFormScreenItems != null) {
            return runFormScreenItems;
        } /* if */
        ArrayList<Object> records = new ArrayList<Object>();
        records.add(makeOption("Query"));
        records.add(makeOption("Options"));
        records.add(makeOption("Next"));
        records.add(makeOption("Previous"));
        records.add(makeOption("Add"));
        records.add(makeOption("Delete"));
        records.add(makeOption("Save"));
        records.add(showEditHelp());
        runFormScreenItems = records;
        return runFormScreenItems;
    } /* openDataLabel */

    /**
     * Lazily cached choices for the ServerConnection authority type.
     */
    private ArrayList<Object> selectAudioLabel() {
        if (serverConnectionItems != null) {
            return serverConnectionItems;
        } /* if */
        ArrayList<Object> records = new ArrayList<Object>();
        records.add(makeOption("SetupInfoForServer"));
        records.add(makeOption("ConnectIfServerReady"));
        records.add(makeOption("ConnectToLocalDatabase"));
        records.add(makeOption("SynchronizeTheServerDatabase"));
        records.add(makeOption("SynchronizeTheLocalDatabase"));
        records.add(showEditHelp());
        serverConnectionItems = records;
        return serverConnectionItems;
    } /* selectAudioLabel */

    /**
     * Lazily cached choices for the TablePopupMenu authority type.
     */
    private ArrayList<Object> selectImageLabel() {
        if (tablePopupItems != null) {
            return tablePopupItems;
        } /* if */
        ArrayList<Object> records = new ArrayList<Object>();
        records.add(makeOption("EditRecords"));
        records.add(makeOption("NewForm"));
        records.add(makeOption("TableColumnsAndIndexes"));
        records.add(makeOption("ImportData"));
        records.add(makeOption("DropTable"));
        records.add(makeOption("NewTable"));
        records.add(showEditHelp());
        tablePopupItems = records;
        return tablePopupItems;
    } /* selectImageLabel */

    /**
     * Status choices, offered when the Status field is tapped. The first element of each pair is a
     * Byte value (1 or 0), not a string key, and this list has no All entry.
     */
    private ArrayList<Object> selectVideoLabel() {
        if (statusItems != null) {
            return statusItems;
        } /* if */
        ArrayList<Object> records = new ArrayList<Object>();
        records.add(new Object[] {Byte.valueOf((byte) 1), GeneralUtil.localizedOrKey("Active")});
        records.add(new Object[] {Byte.valueOf((byte) 0), GeneralUtil.localizedOrKey("Passive")});
        statusItems = records;
        return statusItems;
    } /* selectVideoLabel */

    /**
     * Returns active users as code plus "Name Surname", with the query limited to 1000 rows. If
     * there is no connection or the query throws, userItems stays null; the next tap then retries,
     * and meanwhile showPicker gets null and shows nothing.
     */
    private ArrayList<Object> takePhotoLabel() {
        if (userItems != null) {
            return userItems;
        } /* if */
        // isRecFormNoteConnected may reconnect the RecFormNote database as a side effect before
        // the query runs.
        if (isRecFormNoteConnected() == false) {
            return userItems;
        } /* if */
        try {
            final String userSql = "Select Code, (Name + ' ' + Surname) as Desc from User where Status = 1";
            userItems = RecordNoteUtil.queryColumnValues(this, userSql, 1000);
        } catch (Exception e) {
            RecordNoteUtil.showSqlError(this, e, "Select Code, (Name + ' ' + Surname) as Desc from User where Status = 1");
        } /* try */
        return userItems;
    } /* takePhotoLabel */

	/**
	 * Reduces an authority to the database-level name used for user build or drop. Database keeps
	 * the whole value, while Table and Form keep the part before the first "." (for example
	 * "Sales.Orders" → "Sales"). Any other type returns null, meaning no database login is
	 * involved.
	 */
	private String qualifyName(String authorityType, String value) {
		if (GeneralUtil.equalsNullSafe(authorityType, "Database")) {
			return value;
		} else if (GeneralUtil.equalsNullSafe(authorityType, "Table") || GeneralUtil.equalsNullSafe(authorityType, "Form")) {
			return GeneralUtil.textBefore(value, ".");
		} /* if */
		return null;
	} /* qualifyName */

	@Override
	protected boolean buildRows(LinearLayout gridLayoutPrm, ArrayList<FieldDefinition> fieldDefinitions, String activeId) {
		// The base class builds the views first; this override only adjusts them, and it stops if
		// that build failed.
		boolean result = super.buildRows(gridLayoutPrm, fieldDefinitions, activeId);
		if (result == false) {
			return false;
		} /* if */
		EditText editText;
		boolean isInsertMode, isEditMode, isUpdateMode, isDeleteMode;
		isInsertMode = isInsertMode();
		isUpdateMode = isUpdateMode();		
		isEditMode = isInsertMode || isUpdateMode;
		isDeleteMode = isDeleteMode();
		// In view mode the rows stay as the base class made them, with no pickers and no defaults.
		if (isEditMode == false && isDeleteMode == false) {
			return result;
		} /* if */
		String fieldName;
		View.OnClickListener onClickListener = null;
		FieldDefinition fieldDefinition;
		boolean onlyRead;
		int size = GeneralUtil.sizeOf(fieldDefinitions);
		if (isEditMode) {
		    // A single listener is shared by every read-only field and opens its picker. It is
		    // only created in edit mode, so in delete mode it stays null.
		    onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUpdateData(v);
                } /* onClick */
            };
		} /* if */
		for (int fCounter = 0; fCounter < size; fCounter++) {
		    fieldDefinition = fieldDefinitions.get(fCounter);
		    fieldName = fieldDefinition.getName();
		    // Each field view is assumed to be an EditText; any other view type would make this
		    // cast throw.
		    editText = (EditText)fieldDefinition.getView();
		    // UserCode is prefilled from the caller only on insert. The view is kept in
		    // userCodeField because saveAndFinish reads both its old and new values.
		    if (GeneralUtil.equalsNullSafe(fieldName, "UserCode")) {
		        if (isInsertMode) {
		            editText.setText(this.userCode);
		        } /* if */
		        this.userCodeField = editText;
		        onlyRead = true;
		    } else if (GeneralUtil.equalsNullSafe(fieldName, "AuthorityType")) {
		        this.authorityTypeField = editText;
                onlyRead = true;		        
		    } else if (GeneralUtil.equalsNullSafe(fieldName, "AuthorityValue")) {
		        this.authorityValueField = editText;
                onlyRead = true;              
            } else if (GeneralUtil.equalsNullSafe(fieldName, "Order")) {
                if (isInsertMode) {
                    editText.setText("1");
                } /* if */
                onlyRead = false;
            } else {
		        // Status defaults to 1 on insert, which is the Active entry in selectVideoLabel.
		        // Every remaining field is picker-only.
		        if (GeneralUtil.equalsNullSafe(fieldName, "Status")) {
		            if (isInsertMode) {
		                editText.setText("1");
		            } /* if */
		        } /* if */
		        onlyRead = true;
		    } /* if */                                             
		    // Delete mode disables every field, so the row shown is exactly the one deleted.
		    if (isDeleteMode) {
                editText.setFocusable(false);
                editText.setEnabled(false);
		    } else {
		        // Read-only fields are made unfocusable so a tap reaches the click listener and
		        // opens a picker instead of the keyboard.
		        editText.setFocusable(onlyRead == false);
		        if (onlyRead) {
		            editText.setOnClickListener(onClickListener);
		        } /* if */
		    } /* if */
		} /* for */
		return result;
	} /* buildRows */

	/**
	 * Returns the on-screen text, or null when the field does not exist; saveAndFinish uses this
	 * as the "after" value.
	 */
	private String readFieldText(EditText editText) {
	    return (editText == null ? null : GeneralUtil.asText(editText.getText()));
	} /* readFieldText */

	/**
	 * Returns the value held by the FieldDefinition stored in the view's tag, not the on-screen
	 * text. saveAndFinish uses it as the "before" value, and it is null when there is no field, no
	 * tag, or a tag of another type.
	 */
	private String readFieldType(EditText editText) {
	    Object obj;
	    FieldDefinition fieldDefinition;
	    obj = (editText == null ? null : editText.getTag());
        fieldDefinition = (obj != null && obj instanceof FieldDefinition ? (FieldDefinition)obj : null);
        return (fieldDefinition == null ? null : GeneralUtil.valueText(fieldDefinition.getValue()));
	} /* readFieldType */

	@Override
	protected boolean saveAndFinish() {
		// Without a UserCode value there is nothing to compare or save, so the method returns
		// false before any query.
		String userCodeValueBefore = readFieldType(this.userCodeField);
		String userCodeValueAfter = readFieldText(this.userCodeField);
		String invalidData;
		if (userCodeValueAfter == null) {
			return false;
		} /* if */
		boolean isInsertMode, isUpdateMode;
        isInsertMode = isInsertMode();
        isUpdateMode = isUpdateMode();
        // The user code is validated only in insert and update mode; a delete saves the row as it
        // is.
        if (isInsertMode || isUpdateMode) {
            invalidData = RecordNoteUtil.buildInvalidDataMessage(userCodeValueAfter, "UserCode");
            if (invalidData != null) {
                InputDialogs.showDefaultMessage(this, invalidData);
                return false;
            } /* if */
        } /* if */
        boolean userCodeChanged = GeneralUtil.equalsNullSafe(userCodeValueBefore, userCodeValueAfter) == false;
		boolean authorityTypeChaned;
		String authorityTypeBefore = readFieldType(this.authorityTypeField);
        String authorityTypeAfter = readFieldText(this.authorityTypeField);
        String authorityBefore;
        String authorityAfter;
        String qualifierBefore;
        String qualifierAfter;
        authorityBefore = readFieldType(this.authorityValueField);
        authorityAfter = readFieldText(this.authorityValueField);
        // Qualifiers are compared rather than raw values, so moving from "Sales.Orders" to
        // "Sales.Customers" keeps the qualifier "Sales". In that case authorityTypeChaned stays
        // false and no per-database step is queued.
        qualifierBefore = qualifyName(authorityTypeBefore, authorityBefore);
        qualifierAfter = qualifyName(authorityTypeAfter, authorityAfter);
        authorityTypeChaned = GeneralUtil.equalsNullSafe(qualifierBefore, qualifierAfter) == false;
		// All counting queries below need the RecFormNote connection, which may be restored here.
		if (isRecFormNoteConnected() == false) {
			return false;
		} /* if */
		/* before save */
		boolean result;
		// When the code is unchanged, the "after" table and counts reuse the "before" ones instead
		// of querying again.
		DataTable userBefore = (userCodeValueBefore == null ? null : RecordNoteUtil.queryUserAuthority(this, userCodeValueBefore));		
		DataTable userAfter = (userCodeChanged == false ? userBefore : RecordNoteUtil.queryUserAuthority(this, userCodeValueAfter));		
		// A value of -1 marks a count that does not apply, either because there is no before code
		// (insert) or no qualifier. It never equals 0 or 1, so such a pair can never queue a step
		// below.
		int userCountBeforeName = (userCodeValueBefore == null ? -1 : RecordNoteUtil.countMatchingEntriesFlag(userCodeValueBefore, null, userBefore, false));
		int userCountAfterName = (userCodeChanged == false ? userCountBeforeName : RecordNoteUtil.countMatchingEntriesFlag(userCodeValueAfter, null, userAfter, false));
		int beforeAuth = (userCodeValueBefore == null || qualifierBefore == null ? -1 : RecordNoteUtil.countMatchingEntries(userCodeValueBefore, qualifierBefore, userBefore));
		int afterBeforeAuth = (qualifierBefore == null ? -1 : RecordNoteUtil.countMatchingEntries(userCodeValueAfter, qualifierBefore, userAfter));
		int beforeAfterAuth = (userCodeValueBefore == null || qualifierAfter == null ? -1 : RecordNoteUtil.countMatchingEntries(userCodeValueBefore, qualifierAfter, userBefore));
        int afterAuth = (qualifierAfter == null ? -1 : RecordNoteUtil.countMatchingEntries(userCodeValueAfter, qualifierAfter, userAfter));
		// No user build or drop is attempted if the row itself was not saved.
		result = executeSave();
		if (result == false) {
		    return result;
		} /* if */
		/* refresh the authorities of the current user */
        String currentUserCode = RecordNoteUtil.getCurrentUser();
        // If the edited row belongs to the logged-in user, under either the old or the new code,
        // that user's loaded authorities are refreshed.
        if (GeneralUtil.equalsNullSafe(currentUserCode, userCodeValueBefore) || GeneralUtil.equalsNullSafe(currentUserCode, userCodeValueAfter)) {
            RecordNoteUtil.loadUserAuthority(this, currentUserCode);
        } /* if */		    
		// The same counts are taken again after the save; each before/after pair decides whether a
		// login appeared or disappeared.
		DataTable userBeforeSave = (userCodeValueBefore == null ? null : RecordNoteUtil.queryUserAuthority(this, userCodeValueBefore));		
        DataTable userAfterSave = (userCodeChanged == false ? userBeforeSave : RecordNoteUtil.queryUserAuthority(this, userCodeValueAfter));		
		/* After save */
        int userCountBeforeNameAfterSave = (userCodeValueBefore == null ? -1 : RecordNoteUtil.countMatchingEntriesFlag(userCodeValueBefore, null, userBeforeSave, false));
        int userCountAfterNameAfterSave = (userCodeChanged == false ? userCountBeforeNameAfterSave : RecordNoteUtil.countMatchingEntriesFlag(userCodeValueAfter, null, userAfterSave, false));
        int beforeAuthAfterSave = (userCodeValueBefore == null || qualifierBefore == null ? -1 : RecordNoteUtil.countMatchingEntries(userCodeValueBefore, qualifierBefore, userBeforeSave));
        int afterBeforeAuthAfterSave = (qualifierBefore == null ? -1 : RecordNoteUtil.countMatchingEntries(userCodeValueAfter, qualifierBefore, userAfterSave));
        int beforeAfterAuthAfterSave = (userCodeValueBefore == null || qualifierAfter == null ? -1 : RecordNoteUtil.countMatchingEntries(userCodeValueBefore, qualifierAfter, userBeforeSave));
        int afterAuthAfterSave = (qualifierAfter == null ? -1 : RecordNoteUtil.countMatchingEntries(userCodeValueAfter, qualifierAfter, userAfterSave));
        // The operation map also replaces optionCache, which throws away any cached table and form
        // lists from the pickers.
        HashMap<String, Object> mapPrm = optionCache = new HashMap<String, Object>();
        // User-level build and drop steps run against the RecFormNote database itself.
        String dbNameTemp = "RecFormNote";
        short operationIndex = 0;
        // A step is queued only when the first row appears (0→1, build) or the last row goes away
        // (1→0, drop); counts of 2 or more mean the login is still needed by other rows. Example:
        // inserting the first row for user "ali" gives 0 then 1, so step 0 becomes buildUser ali
        // on RecFormNote.
        if (userCountBeforeName == 0 && userCountBeforeNameAfterSave == 1) { /* Build user before name */
            putOperation(mapPrm, operationIndex, buildOperation, userCodeValueBefore, dbNameTemp);
            operationIndex++;
        } else if (userCountBeforeName == 1 && userCountBeforeNameAfterSave == 0) { /* Drop user before name */
            putOperation(mapPrm, operationIndex, dropOperation, userCodeValueBefore, dbNameTemp);
            operationIndex++;
        } /* if */
        // The new code's counts equal the old code's when the code is unchanged, so they are
        // checked only after a change.
        if (userCodeChanged) {
            if (userCountAfterName == 0 && userCountAfterNameAfterSave == 1) { /* Build user after name */
                putOperation(mapPrm, operationIndex, buildOperation, userCodeValueAfter, dbNameTemp);
                operationIndex++;
            } else if (userCountAfterName == 1 && userCountAfterNameAfterSave == 0) { /* Drop user after name */
                putOperation(mapPrm, operationIndex, dropOperation, userCodeValueAfter, dbNameTemp);
                operationIndex++;
            } /* if */
        } /* if */
        // Same rule for the old code's login on the qualified database, for example user "ali" on
        // "Sales".
        if (beforeAuth == 0 && beforeAuthAfterSave == 1) { /* Build user and qualifier before */
            putOperation(mapPrm, operationIndex, buildOperation, userCodeValueBefore, qualifierBefore);
            operationIndex++;
        } else if (beforeAuth == 1 && beforeAuthAfterSave == 0) { /* Drop user and qualifier before */
            putOperation(mapPrm, operationIndex, dropOperation, userCodeValueBefore, qualifierBefore);
            operationIndex++;
        } /* if */
       // The new code against the old qualifier only differs from the case above when the code
       // changed.
       if (userCodeChanged) {
            if (afterBeforeAuth == 0 && afterBeforeAuthAfterSave == 1) { /* Build user and qualifier after - before */
                putOperation(mapPrm, operationIndex, buildOperation, userCodeValueAfter, qualifierBefore);
                operationIndex++;
            } else if (afterBeforeAuth == 1 && afterBeforeAuthAfterSave == 0) { /* Drop user and qualifier after - before */
                putOperation(mapPrm, operationIndex, dropOperation, userCodeValueAfter, qualifierBefore);
                operationIndex++;
            } /* if */
        } /* if */
        // Counts against the new qualifier matter only when the qualifier differs from the old
        // one; otherwise they repeat the checks above.
        if (authorityTypeChaned) {
            if (beforeAfterAuth == 0 && beforeAfterAuthAfterSave == 1) { /* Build user and qualifier before - after */
                putOperation(mapPrm, operationIndex, buildOperation, userCodeValueBefore, qualifierAfter);
                operationIndex++;
            } else if (beforeAfterAuth == 1 && beforeAfterAuthAfterSave == 0) { /* Drop user and qualifier before - after */
                putOperation(mapPrm, operationIndex, dropOperation, userCodeValueBefore, qualifierAfter);
                operationIndex++;
            } /* if */
            if (userCodeChanged) { 
                if (afterAuth == 0 && afterAuthAfterSave == 1) { /* Build user and qualifier after - after */
                    putOperation(mapPrm, operationIndex, buildOperation, userCodeValueAfter, qualifierAfter);
                    operationIndex++;
               } else if (afterAuth == 1 && afterAuthAfterSave == 0) { /* Drop user and qualifier after - after */
                    putOperation(mapPrm, operationIndex, dropOperation, userCodeValueAfter, qualifierAfter);
                    operationIndex++;
                } /* if */
            } /* if */
        } /* if */
		if (BuildConfig.isDev) {
			String message = "OperationCount:" + operationIndex + GeneralUtil.LINE_SEPARATOR;
			message += ", MapPrm:" + mapPrm;
			RfnLogger.debug(this, message);
		} /* if */
		// Starts at step 0. The value returned reflects only the first step, because later steps
		// continue from dialog clicks or connection callbacks.
		result = applyOperations(mapPrm);
		return result;
	} /* saveAndFinish */

	/**
	 * Writes step N under three keys with N appended, for example index 1 gives "operation1",
	 * "userCode1" and "dbName1". applyOperations and applyStep read these keys back by the current
	 * step index.
	 */
	private void putOperation(HashMap<String, Object> mapPrm, short operationIndex, String operationName, String userCode, String dbName) {
		mapPrm.put("operation" + operationIndex, operationName);
		mapPrm.put("userCode" + operationIndex, userCode);
		mapPrm.put("dbName" + operationIndex, dbName);
	} /* putOperation */

	/**
	 * Runs after connectWithTask finishes. If connectFromSession rejects the connection described
	 * in the map, the chain ends here and no later step runs.
	 */
	private boolean verifyThenApply(final HashMap<String, Object> mapPrm, final String userCode, final String dbName) {
		boolean mapOk;
		mapOk = RecordNoteUtil.connectFromSession(this, mapPrm);
		if (mapOk == false) {
			return false;
		} /* if */
		return applyStep(mapPrm, userCode, dbName);
	} /* verifyThenApply */

	/**
	 * Dispatches the current step. A missing operation name skips the step, buildOperation asks
	 * for a password, and every other name leads to a drop confirmation.
	 */
	private boolean applyStep(HashMap<String, Object> mapPrm, String userCode, String dbName) {
		Object value;
		int stepIndex;
		String operationName;
		stepIndex = GeneralUtil.toIntOrZero(mapPrm.get(stepIndexKey));
		value = mapPrm.get("operation" + stepIndex);
		operationName = GeneralUtil.asText(value);
		if (operationName == null) {
			return advanceStep(mapPrm);
		} /* if */
		if (operationName.equals(buildOperation)) {
			return promptNewPassword(mapPrm, userCode, dbName);
		} /* if */
		/* default drop user */
		return confirmDropUser(mapPrm, userCode, dbName);
	} /* applyStep */

	/**
	 * Moves the index forward (for example "0" → "1") and re-enters applyOperations. Every step
	 * ends in this call, so steps run strictly one after another.
	 */
	private boolean advanceStep(HashMap<String, Object> mapPrm) {
		int stepIndex;
		stepIndex = GeneralUtil.toIntOrZero(mapPrm.get(stepIndexKey));
		mapPrm.put(stepIndexKey, Integer.toString(++stepIndex));
		return applyOperations(mapPrm);
	} /* advanceStep */

	/**
	 * Called from the password dialog. An invalid password shows a toast and opens the prompt
	 * again, so the step does not advance until a valid password is given or the dialog is left.
	 */
	private boolean createUser(final HashMap<String, Object> mapPrm, final String userCode, final String dbName, String password) {
        String invalidData;
        invalidData = RecordNoteUtil.validatePassword(password);
        if (invalidData != null) {
            InputDialogs.showToastLong(this, invalidData);
            return promptNewPassword(mapPrm, userCode, dbName);
        } /* if */
        invalidData = RecordNoteUtil.buildInvalidDataMessage(password, "Password");
        if (invalidData != null) {
            InputDialogs.showToastLong(this, invalidData);
            return promptNewPassword(mapPrm, userCode, dbName);
        } /* if */
	    String inputText = "BUILD USER " + userCode + " BY PASSWORD " + password;
	    /* if the build fails, drop the existing user once and build again */
	    for (int pCounter = 0; pCounter < 2 && RecordNoteUtil.countRowsOf(this, inputText) < 0; pCounter++) {
	        if (pCounter != 0 || RecordNoteUtil.countRowsOf(this, "DROP USER " + userCode) < 0) {
	            String dbNameTemp = RecordNoteUtil.quoteIdentifierIfNeeded(dbName);
                InputDialogs.showDefaultMessage(this, "BuildUser:" + userCode + " for database:" + dbNameTemp + " failed!");
	            return false;
	        } /* if */
	    } /* for */
	    // The build succeeded, so a toast is shown and the next step runs.
	    String dbNameTemp = RecordNoteUtil.quoteIdentifierIfNeeded(dbName);
	    String format = GeneralUtil.formatTemplateOne("Build.userX.for.databaseY.is.successful", userCode, dbNameTemp);
	    InputDialogs.showToastLong(this, format);
	    return advanceStep(mapPrm);
	} /* createUser */

	/* Prompt a new password for the user */
	private boolean promptNewPassword(final HashMap<String, Object> mapPrm, final String userCode, final String dbName) {
	    String warnFormat;
	    @SuppressWarnings("UnusedAssignment")
	    String newPassword;
        DialogInterface.OnClickListener clickListener;
        clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = InputDialogs.getEnteredText();
                createUser(mapPrm, userCode, dbName, password);
            } /* onClick */
        };
        String dbNameTemp = GeneralUtil.quoteDouble(RecordNoteUtil.quoteIdentifierIfNeeded(dbName));
        // The prompt text is the localized template followed by the password rules on a new line.
        warnFormat = GeneralUtil.formatTemplateOne("Enter.New.Password.For.DatabaseX.UserY", dbNameTemp, GeneralUtil.quoteDouble(userCode)) + GeneralUtil.LINE_SEPARATOR;
        warnFormat += RecordNoteUtil.getPasswordRuleLabel();
        newPassword = null;
        InputDialogs.showInputDialog(this, warnFormat, newPassword, RecordNoteUtil.getPasswordTypeCode(), clickListener);
        return true;
	} /* promptNewPassword */

	/**
	 * Asks before dropping. Yes runs dropUser, No skips to the next step, and both keep the chain
	 * going; only these two listeners are passed to the dialog.
	 */
	private boolean confirmDropUser(final HashMap<String, Object> mapPrm, final String userCode, final String dbName) {
		DialogInterface.OnClickListener yesClickListener, noClickListener;
		String warnFormat;
		{
			String dbNameTemp = RecordNoteUtil.quoteIdentifierIfNeeded(dbName);
			warnFormat = GeneralUtil.formatTemplateOne("Do.you.want.to.drop.userX.from.databaseY", userCode, dbNameTemp);
		}
		yesClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dropUser(mapPrm, userCode, dbName);
			} /* onClick */
		};
		noClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				advanceStep(mapPrm);
			} /* onClick */
		};
		InputDialogs.showYesNoCancelDialog(this, GeneralUtil.localizedOrKey("Confirm"), warnFormat, yesClickListener, noClickListener);
		return true;
	} /* confirmDropUser */

	/**
	 * The result is shown as an error dialog or a success toast, but the chain advances in both
	 * cases, so a failed drop does not block later steps.
	 */
	private boolean dropUser(HashMap<String, Object> mapPrm, String userName, String dbName) {
		boolean ok = false;
		if (RecordNoteUtil.countRowsOf(this, "DROP USER " + userName) >= 0) {
			ok = true;
		} /* if */
		String dbNameTemp = RecordNoteUtil.quoteIdentifierIfNeeded(dbName);
		if (ok == false) {
    		String line = "DropUser:" + userName + " for database:" + dbNameTemp + " failed!";
    		InputDialogs.showDefaultMessage(this, line);
		} else {
            String format = GeneralUtil.formatTemplateOne("Drop.userX.for.databaseY.is.successful", userName, dbNameTemp);
            InputDialogs.showToastLong(this, format);
		} /* if */
		return advanceStep(mapPrm);
	} /* dropUser */

	/**
	 * Runs the step at the stored index. When that step has no userCode and the index is past 0,
	 * or the map is empty because nothing was queued, all work is done. RecFormNote is then
	 * reconnected and returnOk finishes the activity. A missing step 0 in a non-empty map returns
	 * false instead.
	 */
	private boolean applyOperations(final HashMap<String, Object> mapPrm) {
		Object value;
		boolean result;
		int stepIndex;
		String userName;
		String dbName;
		stepIndex = GeneralUtil.toIntOrZero(mapPrm.get(stepIndexKey));
		value = mapPrm.get("userCode" + stepIndex);
		userName = GeneralUtil.asText(value);
		if (userName == null) {
			if (stepIndex > 0 || mapPrm.isEmpty()) {
				// The return value is ignored; the call is made for its reconnect.
				isRecFormNoteConnected();
				return returnOk();
			} else {
				return false;
			} /* if */
		} else if (RecordNoteUtil.isAdminUser(userName)) {
			return advanceStep(mapPrm);
		} /* if */
		value = mapPrm.get("dbName" + stepIndex);
		dbName = GeneralUtil.asText(value);
		// If the target database is already selected, the step runs now. Otherwise the connection
		// is made first and the step runs in the runnable, so true here only means the work has
		// been started.
		if (GeneralUtil.equalsNullSafe(dbName, RecordNoteUtil.getSelectedDbName())) {
			result = applyStep(mapPrm, userName, dbName);
		} else {
			final String userTemp = userName;
			final String dbTemp = dbName;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					verifyThenApply(mapPrm, userTemp, dbTemp);
				} /* run */
			};
			RecordNoteUtil.connectWithTask(this, mapPrm, dbName, runnable, null);
			result = true;
		} /* if */
		return result;
	} /* applyOperations */

	/* The drill-down and the commands on another database leave that one connected: RecFormNote is connected again with its saved credentials. */
	private boolean isRecFormNoteConnected() {
		// Reconnects only when another database is selected and credentials are saved for
		// RecFormNote on this server. Accessibility is checked in either case.
		String serverIp = RecordNoteUtil.getServerIp(), dbName = "RecFormNote", user = RecordNoteUtil.getSavedUser(serverIp, dbName);
		if (GeneralUtil.notEqualsNullSafe(dbName, RecordNoteUtil.getSelectedDbName()) && user != null) {
			RecordNoteUtil.connectFileDbWithCreds(this, serverIp, dbName, user, RecordNoteUtil.getSavedPassword(serverIp, dbName));
		} /* if */
		return RecordNoteUtil.isRecFormNoteAccessible(this);
	} /* isRecFormNoteConnected */

	/**
	 * The key is what gets stored in the field; the localized label is only what the picker shows.
	 */
	private Object[] makeOption(String key) {
		return new Object[] { key, GeneralUtil.localizedOrKey(key) };
	} /* makeOption */

	/**
	 * Wildcard entry whose stored key is "*", shown as All.
	 */
	private Object[] showEditHelp() {
		return new Object[] {"*", GeneralUtil.localizedOrKey("All")};
	} /* showEditHelp */

	/**
	 * Choices for AuthorityType, lazily cached. There is no All entry, so a type always names one
	 * concrete area.
	 */
	private ArrayList<Object> getSelectionListener() {
		if (authorityTypeItems != null) {
			return authorityTypeItems;
		} /* if */
		ArrayList<Object> records = new ArrayList<Object>();
		records.add(makeOption("MainMenu"));
		records.add(makeOption("MainDataPopupMenu"));
		records.add(makeOption("Database"));
		records.add(makeOption("Table"));
		records.add(makeOption("Form"));
		records.add(makeOption("DatabasePopupMenu"));
		records.add(makeOption("TablePopupMenu"));
		records.add(makeOption("FormPopupMenu"));
        records.add(makeOption("EditRecordsScreen"));
        records.add(makeOption("RunFormScreen"));
        records.add(makeOption("ServerConnection"));
		authorityTypeItems = records;
		return authorityTypeItems;
	} /* getSelectionListener */

	/**
	 * Database names for the Database type, and the first level of the Table and Form drill-downs.
	 * A name is added as a plain string unless a distinct resource label exists, in which case it
	 * is added as a [name, label] pair.
	 */
	private ArrayList<Object> getEditClickListener() {
        if (tableItems != null) {
            return tableItems;
        } /* if */
        String databaseName, label;
        ArrayList<String> dbNames = RecordNoteUtil.getDbNames(this);
        int dCounter, dSize = GeneralUtil.sizeOf(dbNames);
        ArrayList<Object> objectArrayList = new ArrayList<Object>();
        for (dCounter = 0; dCounter < dSize; dCounter++) {
            databaseName = dbNames.get(dCounter);
            label = GeneralUtil.lookupResourceOrNull(databaseName);
            if (label == null || databaseName.equals(label)) {
                objectArrayList.add(databaseName);
            } else {
                objectArrayList.add(new Object[]{databaseName, label});
            } /* if */
        } /* for */
        tableItems = objectArrayList;
        return tableItems;
	} /* getEditClickListener */

	/**
	 * Lazily cached choices for the DatabasePopupMenu authority type.
	 */
	private ArrayList<Object> getToggleClickListener() {
        if (databasePopupItems != null) {
            return databasePopupItems;
        } /* if */
        ArrayList<Object> records = new ArrayList<Object>();
        records.add(makeOption("NewTable"));
        records.add(makeOption("AlterDbPassword"));
        records.add(makeOption("DbOperationCommand"));
        records.add(makeOption("DropDatabase"));
        records.add(showEditHelp());
        databasePopupItems = records;
        return databasePopupItems;
	} /* getToggleClickListener */

    /**
     * Lazily cached choices for the EditRecordsScreen authority type.
     */
    private ArrayList<Object> getLongClickListener() {
        if (editRecordsItems != null) {
            return editRecordsItems;
        } /* if */
        ArrayList<Object> records = new ArrayList<Object>();
        records.add(makeOption("Query"));
        records.add(makeOption("Add"));
        records.add(makeOption("Export"));
        records.add(makeOption("Show"));
        records.add(makeOption("Update"));
        records.add(makeOption("Delete"));
        records.add(showEditHelp());
        editRecordsItems = records;
        return editRecordsItems;
    } /* getLongClickListener */

    /**
     * Lazily cached choices for the FormPopupMenu authority type.
     */
    private ArrayList<Object> isReadOnlyMode() {
        if (formPopupItems != null) {
            return formPopupItems;
        } /* if */
        ArrayList<Object> records = new ArrayList<Object>();
        records.add(makeOption("RunForm"));
        records.add(makeOption("UpdateForm"));
        records.add(makeOption("DeleteForm"));
        records.add(makeOption("NewForm"));
        records.add(showEditHelp());
        formPopupItems = records;
        return formPopupItems;
    } /* isReadOnlyMode */

	/**
	 * Chooses the picker list from the tapped field and, for AuthorityValue, from the current
	 * AuthorityType. It also records the field in activeEditText, which is where applySelection
	 * writes the chosen value.
	 */
	private boolean onUpdateData(View view) {
		if (view == null || view instanceof EditText == false) {
			return false;
		} /* if */
		Object obj = view.getTag();
		if (obj == null || obj instanceof FieldDefinition == false) {
			return false;
		} /* if */
		FieldDefinition fieldDefinition;
		fieldDefinition = (FieldDefinition)obj;
		this.activeEditText = (EditText)view;
		String fieldName = fieldDefinition.getName();
		String value = GeneralUtil.asText(this.activeEditText.getText());
		String formCaption = RecordNoteUtil.quoteIdentifierPair(getCaption(), fieldName);
		// records is cleared first, so a field with no matching branch leaves it null and
		// showPicker returns false.
		records = null;
		if (GeneralUtil.equalsNullSafe(fieldName, "UserCode")) {
            records = takePhotoLabel();
        } else if (GeneralUtil.equalsNullSafe(fieldName, "AuthorityType")) {
            records = getSelectionListener();
        } else if (GeneralUtil.equalsNullSafe(fieldName, "AuthorityValue")) {
            String authorityType = readFieldText(this.authorityTypeField);
            formCaption += "(" + authorityType + " " + RecordNoteUtil.getOptionsLabel() + ")";
            if (GeneralUtil.equalsNullSafe(authorityType, "Database")) {
                records = getEditClickListener();
            } else if (GeneralUtil.equalsNullSafe(authorityType, "Table")) {
                // For Table, an empty value starts at the database list. Once a database is
                // present, the tables of that database are listed.
                if (GeneralUtil.isBlank(value)) {
                    records = getEditClickListener();
                } else {
                    return loadDatabaseSelection(value);
                } /* if */
            } else if (GeneralUtil.equalsNullSafe(authorityType, "Form")) {
                // For Form, an empty value starts at databases. Otherwise loadTableSelection shows
                // tables or forms, depending on how much of the path is filled.
                if (GeneralUtil.isBlank(value)) {
                    records = getEditClickListener();
                } else {
                    return loadTableSelection(value);
                } /* if */
            } else if (GeneralUtil.equalsNullSafe(authorityType, "MainMenu")) {
                records = continueLabel();
            } else if (GeneralUtil.equalsNullSafe(authorityType, "MainDataPopupMenu")) {
                records = beginningLabel();
            } else if (GeneralUtil.equalsNullSafe(authorityType, "DatabasePopupMenu")) {
                records = getToggleClickListener();
            } else if (GeneralUtil.equalsNullSafe(authorityType, "TablePopupMenu")) {
                records = selectImageLabel();
            } else if (GeneralUtil.equalsNullSafe(authorityType, "FormPopupMenu")) {
                records = isReadOnlyMode();
            } else if (GeneralUtil.equalsNullSafe(authorityType, "RunFormScreen")) {
                records = openDataLabel();                
            } else if (GeneralUtil.equalsNullSafe(authorityType, "EditRecordsScreen")) {
                records = getLongClickListener();
            } else if (GeneralUtil.equalsNullSafe(authorityType, "ServerConnection")) {
                records = selectAudioLabel();
            } else {
                // An unknown authority type reaches here with records still null, so no picker
                // opens.
                return showPicker(records, formCaption, value);
            } /* if */
        } else if (GeneralUtil.equalsNullSafe(fieldName, "Status")) {
            records = selectVideoLabel();
        } /* if */
		return showPicker(records, formCaption, value);
	} /* onUpdateData */

	/**
	 * Splits the value at the first "."; for example "Sales.Orders" gives database "Sales", with
	 * "Orders" preselected. A value without a dot is taken as the database name. If that database
	 * is not the selected one, it is connected first and the list loads in the callback.
	 */
	private boolean loadDatabaseSelection(String value) {
	    String dbName;
	    final String tableName;
	    final HashMap<String, Object> mapPrm;
        dbName = GeneralUtil.textBefore(value, ".");
        dbName = (dbName == null ? value : dbName);
        tableName = GeneralUtil.textAfter(value, ".");
        if (GeneralUtil.equalsNullSafe(dbName, RecordNoteUtil.getSelectedDbName())) {
            return loadTableChoices(dbName, tableName);
        } /* if */
        // The fresh map is both the connection parameter map and the new list cache. The runnable
        // reads the optionCache field when it runs, not this local.
        optionCache = mapPrm = new HashMap<String, Object>();            
        final String database = dbName;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                verifyThenLoadTables(optionCache, database, tableName);
            } /* run */
        };
	    return RecordNoteUtil.connectWithTask(this, mapPrm, dbName, runnable, null);
	} /* loadDatabaseSelection */

	/**
	 * Same split as loadDatabaseSelection, but the remainder (table, or table.form) is passed on
	 * so forms can be listed after connecting.
	 */
	private boolean loadTableSelection(String value) {
        String dbName;
        final String tableName;
        final HashMap<String, Object> mapPrm;
        dbName = GeneralUtil.textBefore(value, ".");
        dbName = (dbName == null ? value : dbName);
        tableName = GeneralUtil.textAfter(value, ".");
        if (GeneralUtil.equalsNullSafe(dbName, RecordNoteUtil.getSelectedDbName())) {
            return loadFormChoices(dbName, tableName);
        } /* if */
        optionCache = mapPrm = new HashMap<String, Object>();            
        final String database = dbName;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                verifyThenLoadForms(optionCache, database, tableName);
            } /* run */
        };
        return RecordNoteUtil.connectWithTask(this, mapPrm, dbName, runnable, null);
	} /* loadTableSelection */

	/**
	 * Callback after an asynchronous connect: the connection is checked against the map before
	 * tables are listed.
	 */
	private boolean verifyThenLoadTables(HashMap<String, Object> mapPrm, String dbName, String tableName) {
	    boolean mapOk;
	    mapOk = RecordNoteUtil.connectFromSession(this, mapPrm);
	    if (mapOk == false) {
	        return false;
	    } /* if */
	    return loadTableChoices(dbName, tableName);
	} /* verifyThenLoadTables */

    @SuppressWarnings("unchecked")
    private boolean loadTableChoices(String dbName, String tableName) {
        String databaseName, label;
        ArrayList<String> tableNames;
        int tCounter, tSize;
        ArrayList<Object> objectArrayList;
        if (optionCache == null) {
            optionCache = new HashMap<String, Object>();
        } /* if */
        String optionKey = dbName + ".tables";
        objectArrayList = (ArrayList<Object>)optionCache.get(optionKey);
        if (objectArrayList == null) {
            tableNames = RecordNoteUtil.getIndexNames(this);
            tSize = GeneralUtil.sizeOf(tableNames);
            objectArrayList = new ArrayList<Object>();
            for (tCounter = 0; tCounter < tSize; tCounter++) {
                databaseName = tableNames.get(tCounter);
                label = GeneralUtil.lookupResourceOrNull(databaseName);
                if (label == null || databaseName.equals(label)) {
                    objectArrayList.add(databaseName);
                } else {
                    objectArrayList.add(new Object[]{databaseName, label});
                } /* if */
            } /* for */
            objectArrayList.add(showEditHelp());
            objectArrayList.add(RecordNoteUtil.getBackRow());
            optionCache.put(optionKey, objectArrayList);
        } /* if */
        records = objectArrayList;
        String formCaption = RecordNoteUtil.getDatabaseLabel() + ":" + dbName + ", " + GeneralUtil.localizedOrKey("Select.From.Tables");
        return showPicker(records, formCaption, tableName);
    } /* loadTableChoices */

    /**
     * Callback counterpart of verifyThenLoadTables for the form level.
     */
    private boolean verifyThenLoadForms(HashMap<String, Object> mapPrm, String dbName, String tableName) {
        boolean mapOk;
        mapOk = RecordNoteUtil.connectFromSession(this, mapPrm);
        if (mapOk == false) {
            return false;
        } /* if */
        return loadFormChoices(dbName, tableName);
    } /* verifyThenLoadForms */

    @SuppressWarnings("unchecked")
    private boolean loadFormChoices(String dbName, String tableName) {
        String tableName2, formName, label;
        if (GeneralUtil.isBlank(tableName)) {
            return loadTableChoices(dbName, tableName);
        } /* if */
        tableName2 = GeneralUtil.textBefore(tableName, ".");
        tableName2 = (tableName2 == null ? tableName : tableName2);
        formName = GeneralUtil.textAfter(tableName, ".");
        if (optionCache == null) {
            optionCache = new HashMap<String, Object>();
        } /* if */
        String optionKey = dbName + "." + tableName2 + ".forms";
        records = (ArrayList<Object>)optionCache.get(optionKey);
        if (records == null) {
            ArrayList<String> formNames;
            formNames = RecordNoteUtil.getCachedTableForms(optionCache, dbName, tableName2);
            int fCounter, fSize = GeneralUtil.sizeOf(formNames);
            records = new ArrayList<Object>();
            for (fCounter = 0; fCounter < fSize; fCounter++) {
                label = GeneralUtil.asText(formNames.get(fCounter));
                label = GeneralUtil.withoutExtension(label);
                records.add(label);
            } /* for */
            records.add(showEditHelp());
            records.add(RecordNoteUtil.getBackRow());
            optionCache.put(optionKey, records);
        } /* if */
        String formCaption = RecordNoteUtil.getDbTableLabel() + ":" + tableName2 + ", " + GeneralUtil.localizedOrKey("Table.Forms");
        return showPicker(records, formCaption, formName);
    } /* loadFormChoices */

	/**
	 * Preselects the entry matching searchText. All pickers share one listener, which resolves the
	 * clicked index against records.
	 */
	private boolean showPicker(ArrayList<Object> items1, String caption, String searchText) {
		if (items1 == null) {
			return false;
		} /* if */
		Integer activeItemIndex = GeneralUtil.indexOfText(items1, searchText);
		DialogInterface.OnClickListener onClickListener1 = updateDataLabel();
		ListPickerDialog picker = new ListPickerDialog(this, caption, items1, activeItemIndex, onClickListener1);
		picker.show();
		return true;
	} /* showPicker */

	/**
	 * Created once by updateDataLabel and reused for every picker.
	 */
	private DialogInterface.OnClickListener clickListener2 = null;

	private DialogInterface.OnClickListener updateDataLabel() {
		if (this.clickListener2 != null) {
			return this.clickListener2;
		} /* if */
		this.clickListener2 = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				applySelection(which);
			} /* onClick */
		};
		return this.clickListener2;
	} /* updateDataLabel */

	/**
	 * which is an index into records, the list last shown; an index outside that list is ignored.
	 * The stored value comes from firstValueText of the entry, which is the key of a [key, label]
	 * pair.
	 */
	private boolean applySelection(int which) {
		ArrayList<Object> fieldValues1 = this.records;
		int size1 = GeneralUtil.sizeOf(fieldValues1);
		FieldDefinition fieldDefinition;
		Object obj;
		if (size1 <= 0 || which >= size1) {
			return false;
		} /* if */
		obj = this.activeEditText.getTag();
		fieldDefinition = (obj == null || obj instanceof FieldDefinition == false ? null : (FieldDefinition)obj);
		if (fieldDefinition == null) {
			return false;
		} /* if */
		obj = fieldValues1.get(which);
		obj = GeneralUtil.firstValueText(obj);
		String selectedValueKey = GeneralUtil.valueText(obj);
		String fieldName = fieldDefinition.getName();
		// A new authority type makes the old value meaningless, so the value field is cleared.
		if (GeneralUtil.equalsNullSafe(fieldName, "AuthorityType")) {
			setAuthorityValueText(null);
		} else if (GeneralUtil.equalsNullSafe(fieldName, "AuthorityValue")) {
		    boolean isDbObjectField;
			String authorityType = readFieldText(this.authorityTypeField);
			isDbObjectField = GeneralUtil.equalsNullSafe(authorityType, "Table");
			isDbObjectField = isDbObjectField || GeneralUtil.equalsNullSafe(authorityType, "Form");
			if (isDbObjectField) {
				String fullName = GeneralUtil.asText(this.activeEditText.getText());
				// The first pick of a drill-down stores the database, then the picker reopens at
				// the next level.
				if (GeneralUtil.isBlank(fullName)) { 
					this.activeEditText.setText(selectedValueKey);
					return onUpdateData(this.activeEditText);
				} else { /* if */
					String before = GeneralUtil.textBefore(fullName, ".");
					before = (before == null ? fullName : before);
                    // The back row moves one level up instead of being stored as a value.
                    boolean isExitChoice = RecordNoteUtil.isParentEntry(selectedValueKey);
					// Table paths stop at two parts: with "Sales" already stored, picking "Orders"
					// stores "Sales.Orders". Back clears the field and shows databases again.
					if (isDbObjectField && GeneralUtil.equalsNullSafe(authorityType, "Table")) {
					    if (isExitChoice) {
					        this.activeEditText.setText(null);
		                    return onUpdateData(this.activeEditText);					        
					    } /* if */
						selectedValueKey = before + "." + selectedValueKey;
					} else {
						String after = GeneralUtil.textAfter(fullName, ".");
						// A Form path holding only a database gains the table ("Sales" + "Orders"
						// → "Sales.Orders"), and the picker reopens for forms.
						if (GeneralUtil.isBlank(after)) { //database selected
                            if (isExitChoice) {
                                this.activeEditText.setText(null);
                                return onUpdateData(this.activeEditText);                           
                            } /* if */
							selectedValueKey = before + "." + selectedValueKey;
                            this.activeEditText.setText(selectedValueKey);
                            return onUpdateData(this.activeEditText);                            
						} else { 
						    // At the form level, back keeps only the database. A pick replaces any
						    // earlier form, so "Sales.Orders.Old" plus "New" becomes
						    // "Sales.Orders.New".
						    if (isExitChoice) {
	                            this.activeEditText.setText(before);
	                            return onUpdateData(this.activeEditText);
						    } /* if */
							String tablePart = GeneralUtil.textBefore(after, ".");
							selectedValueKey = before + "." + ((tablePart != null ? tablePart : after) + "." + selectedValueKey);
						} /* if */
					} /* if */
				} /* if */
			} /* if */
		} /* if */
		// Reached by every plain pick and by the final level of a drill-down.
		this.activeEditText.setText(selectedValueKey);
		return true;
	} /* applySelection */

	/**
	 * AuthorityValue may be absent from the field list, in which case there is nothing to clear.
	 */
	private void setAuthorityValueText(String value) {
	    if (this.authorityValueField == null) {
	        return;
	    } /* if */
		this.authorityValueField.setText(value);
	} /* setAuthorityValueText */

    /**
     * Set in buildRows; each stays null when its field is not among the definitions.
     */
    private EditText userCodeField = null;
    private EditText authorityTypeField = null;
    private EditText authorityValueField = null;
	private String userCode = null;
	/**
	 * Option lists built on first use and kept for the life of the activity.
	 */
	private ArrayList<Object> userItems = null;
	private ArrayList<Object> authorityTypeItems = null;
	private ArrayList<Object> mainMenuItems = null;
    private ArrayList<Object> tableItems = null;
    private ArrayList<Object> mainDataPopupItems = null;
    private ArrayList<Object> databasePopupItems = null;    
    private ArrayList<Object> tablePopupItems = null;
    private ArrayList<Object> formPopupItems = null;
    private ArrayList<Object> runFormScreenItems = null;
    private ArrayList<Object> editRecordsItems = null;
    private ArrayList<Object> serverConnectionItems = null;
    private ArrayList<Object> statusItems = null;
    /**
     * Holds the drill-down lists under "<db>.tables" and "<db>.<table>.forms" keys, and also
     * serves as the parameter map for connectWithTask. saveAndFinish replaces it with the
     * operation map.
     */
    private HashMap<String, Object> optionCache = null;
} /* class */
