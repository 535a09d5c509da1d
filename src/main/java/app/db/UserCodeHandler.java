/*
 * Runs a user password change as a chain of dialog callbacks. startUserChange clears the saved
 * password for the current server and database, then hands RecordNoteUtil.connectWithTask a shared
 * session map and a Runnable that calls promptNewPassword. promptNewPassword connects from that
 * map and shows a prompt whose confirm runs checkUserCode. checkUserCode validates the entered
 * user code and password and asks for them again. The confirm then runs applyNewPassword, which
 * compares the new entries with the first ones and, after a warning confirmation, calls
 * RecordNoteUtil.changeUserPassword. Values pass between steps only through captured final locals.
 */
package app.db;

import android.content.DialogInterface;

import java.util.HashMap;

import midavia.recordformnote.BaseActivity;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.InputDialogs;

public class UserCodeHandler {

    private BaseActivity recordForm;

    public UserCodeHandler(BaseActivity recordForm) {

        super();

        this.recordForm = recordForm;
    }

    private String getUserLabel() {
        return GeneralUtil.localizedOrKey("Username");
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, showing its message and
     * returning false: user code length, user code content, then password. The value from
     * InputDialogs.getEnteredUser() is taken as the user code.
     */
    private boolean checkUserCode(final String userName, final String dbName) {

        final String userCode = InputDialogs.getEnteredUser();

        final int length = GeneralUtil.lengthOf(userCode);

        if (length <= 0) {

            String errorMsg = GeneralUtil.formatLocalized("X.field.must.be.entered", getUserLabel());

            InputDialogs.showDefaultMessage(recordForm, errorMsg);

            return false;

        } else if (length > 20) {

            // The limit is 20 characters: a 21-character code stops here. Byte.toString((byte) 20)
            // yields the text "20" for the message.
            String errorMsg = GeneralUtil.formatTemplateOne(
                    "Field.data.size.can.be.maximum.character",
                    getUserLabel(), Byte.toString((byte) 20));

            InputDialogs.showDefaultMessage(recordForm, errorMsg);

            return false;
        }

        // A non-null result is the error message to show; null lets the checks go on.
        String errMsg = RecordNoteUtil.buildInvalidDataMessage(userCode, "UserCode");

        if (errMsg != null) {

            InputDialogs.showDefaultMessage(recordForm, errMsg);

            return false;

        }

        final String password = InputDialogs.getEnteredPassword();

        errMsg = RecordNoteUtil.validatePassword(password);

        if (errMsg != null) {

            InputDialogs.showDefaultMessage(recordForm, errMsg);

            return false;
        }

        // userCode and password are captured now, so the next step can compare them with what is
        // entered again.
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int id) {
                applyNewPassword(userName, dbName, userCode, password);
            }
        };

        String title = GeneralUtil.localizedOrKey("ReEnter.User.Password");

        title = RecordNoteUtil.appendServerIp(title);

        InputDialogs.showNoticeWithTitle(recordForm, title, userCode, yesListener);

        // True means only that the re-entry prompt was shown; the change itself happens in later
        // callbacks.
        return true;
    }

    private boolean applyNewPassword(final String userName, final String dbName, final String userCode, final String password) {

        String failedFieldKey = null;

        // The user code is compared first, so when both differ only the user label is reported.
        if (GeneralUtil.notEqualsNullSafe(userCode, InputDialogs.getEnteredUser())) {
            failedFieldKey = getUserLabel();
        } else if (GeneralUtil.notEqualsNullSafe(password, InputDialogs.getEnteredPassword())) {
            failedFieldKey = GeneralUtil.localizedOrKey("Password");
        }

        if (failedFieldKey != null) {

            String errorMsg = GeneralUtil.formatLocalized("X.data.must.be.same", failedFieldKey);

            InputDialogs.showDefaultMessage(recordForm, errorMsg);

            return false;
        }

        final String warning = RecordNoteUtil.getWarningLabel();

        String message = "If.you.forget.your.password.You.can.not.enter.into.application.Are.you.confirming.new.user.pass";

        // Admin users get a different warning message key.
        if (RecordNoteUtil.isAdminUser(userCode)) {
            message = "If.you.forget.your.password.You.can.not.enter.into.application.for.7.days.Are.you.confirming.new.user.pass";
        }

        message = GeneralUtil.localizedOrKey(message);

        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                RecordNoteUtil.changeUserPassword(recordForm, userName, dbName, userCode, password);
            }
        };

        // The password changes only if the user confirms this warning dialog.
        InputDialogs.showMessageDialog(recordForm, warning, message, yesListener);

        return true;
    }

    private boolean promptNewPassword(final HashMap<String, Object> sessionData) {

        // A failed connection ends the flow with false and no prompt is shown.
        if (!RecordNoteUtil.connectFromSession(recordForm, sessionData)) {

            return false;
        }

        // These casts throw ClassCastException if the session map holds anything other than a
        // String under these keys.
        final String dbName = (String) sessionData.get("dbName");

        final String userName = (String) sessionData.get("user");

        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                checkUserCode(userName, dbName);
            }
        };

        String msg = GeneralUtil.localizedOrKey("Enter.New.User.Password");

        msg = RecordNoteUtil.appendServerIp(msg);

        InputDialogs.showNoticeWithTitle(recordForm, msg, userName, yesListener);

        return true;
    }

    public boolean startUserChange(String dbName) {

        // The stored password for this server and database is cleared before connecting, whatever
        // the later outcome.
        RecordNoteUtil.clearSavedPassword(RecordNoteUtil.getServerIp(), dbName);

        // The same map instance goes to connectWithTask and is read by the Runnable, so entries
        // placed in it during connection reach promptNewPassword.
        final HashMap<String, Object> sessionData = new HashMap<>();

        Runnable whenConnected = new Runnable() {

            public void run() {
                promptNewPassword(sessionData);
            }
        };

        return RecordNoteUtil.connectWithTask(recordForm, sessionData, dbName, whenConnected, null);
    }

}
