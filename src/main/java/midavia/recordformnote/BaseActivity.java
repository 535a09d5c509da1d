/*
 * Base Activity for the app's screens that extend it: it runs each one fullscreen without a title
 * bar, tries to reconnect the database on create and on restart, and wires Enter-key navigation
 * between EditText fields that cannot take focus themselves. A transitionState flag records
 * whether the activity is launching another activity (1), finishing (-1) or neither (0).
 * startActivity, startActivityForResult, finishWithResult and onBackPressed set it, and onStart
 * resets it to 0. onStop clears the shared database state only while it is still 0. Callers hand
 * over request parameters (db name, table, SQL, caption, request id) through plain setters, and
 * subclasses finish through returnOk, returnCancel or returnWithIntent.
 */
package midavia.recordformnote;

import app.db.BillingActions;
import app.db.RecordNoteUtil;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

import midavia.rfnutil.BuildConfig;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.InputDialogs;
import midavia.rfnutil.RfnLogger;

public class BaseActivity extends Activity {
    
    /**
     * Request parameters are set and read only through the public setters and getters below; no
     * other code in this class reads them.
     */
    private int requestId = 0;
    
    private String dbName = null;
    
    private String caption = null;
    
    private String tableName = null;
    
    private String sql = null;
    
    private String sqlWhere = null;
    
    /**
     * Built lazily by getClickListener and getKeyListener, then shared by every EditText passed to
     * setupEditText.
     */
    private View.OnClickListener clickListener = null;
    
    private View.OnKeyListener keyListener = null;
    
    protected ArrayList<Object> records = null;
    
    protected String currentName = null;
    
    protected EditText activeEditText = null;
    
    protected View rootView = null;
    
    /**
     * 0: no transition, 1: starting another activity, -1: returning from this activity.
     */
    private byte transitionState = 0;
    
    public BaseActivity() {
        super();
        if (BuildConfig.isDev) {
            RfnLogger.debug(this, "\n<init>, transitionBetweenActivities:" + transitionState);
        }
    }
    
    /**
     * Finds the next editable EditText after the given one in the surrounding layout.
     */
    private EditText findNextEditText(View currView) {
        EditText nextEditText = null;
        if (currView == null) {
            return null;
        }
        
        ViewParent parent1 = currView.getParent();
        if (parent1 == null) {
            return null;
        }
        
        // For a class whose simple name ends in RowActivity, or for RunFormActivity, the
        // grandparent becomes the outer layout and each of its LinearLayout children is scanned in
        // turn. For any other class only the direct parent is scanned (horizontalOnly).
        boolean horizontalOnly = false;
        if (getClass().getSimpleName().endsWith("RowActivity") || this instanceof RunFormActivity) {
            parent1 = parent1.getParent();
        } else {
            horizontalOnly = true;
        }
        
        LinearLayout mainLayout = null;
        if (parent1 instanceof LinearLayout) {
            mainLayout = (LinearLayout) parent1;
        }
        
        int mainLayoutCount = 0;
        if (mainLayout != null) {
            mainLayoutCount = mainLayout.getChildCount();
        }
        
        // Returns null when the chosen ancestor is not a LinearLayout or has no children.
        if (mainLayoutCount <= 0) {
            return null;
        }
        
        int loopCount = mainLayoutCount;
        if (horizontalOnly) {
            loopCount = 1;
        }
        
        // foundCurr stays true across rows once the current view is met, so only EditTexts after
        // it are candidates, and those with input type TYPE_NULL are skipped. Example: rows [A,B]
        // and [C] with current B. The first row ends with no hit, and the second row returns C if
        // C is editable. If B is the last editable field, the result is null.
        boolean foundCurr = false;
        for (int main = 0; main < loopCount; main++) {
            LinearLayout layout1 = null;
            if (horizontalOnly) {
                layout1 = mainLayout;
            } else {
                View mainLayoutChild1 = mainLayout.getChildAt(main);
                if (!(mainLayoutChild1 instanceof LinearLayout)) {
                    continue;
                }
                layout1 = (LinearLayout) mainLayoutChild1;
            }
            
            int layout1Count = layout1.getChildCount();
            for (int layout = 0; layout < layout1Count; layout++) {
                View layout1Child1 = layout1.getChildAt(layout);
                
                if (!(layout1Child1 instanceof EditText)) {
                    continue;
                }
                
                if (!foundCurr) {
                    foundCurr = currView == layout1Child1;
                } else {
                    EditText editText = (EditText) layout1Child1;
                    if (editText.getInputType() != InputType.TYPE_NULL) {
                        nextEditText = editText;
                        break;
                    }
                }
            }
            
            if (nextEditText != null) {
                break;
            }
        }
        
        return nextEditText;
    }
    
    /**
     * Keeps an existing RecordNoteUtil connection. Otherwise it reconnects with the last selected
     * database name and with the user and password saved for the stored server and that name. No
     * attempt is made when the name or password is null or the user is blank, and false is
     * returned then. Both callers ignore the result.
     */
    private boolean connectDbIfPossible() {
        /*
         * connect db
         */
        boolean conReady = RecordNoteUtil.getConnection() != null;
        if (BuildConfig.isDev) {
            RfnLogger.debug(this, "checkDbAndConnectIfPossible.begin, transitionBetweenActivities:" + transitionState
                    + ", conReady:" + conReady);
        }
        if (conReady) {
            return conReady;
        }
        
        String savedServer = RecordNoteUtil.getServerIp();
        String dbName1 = RecordNoteUtil.getLastSelectedDbName();
        String username = RecordNoteUtil.getSavedUser(savedServer, dbName1);
        String password = RecordNoteUtil.getSavedPassword(savedServer, dbName1);
        if (dbName1 != null && GeneralUtil.isNotBlank(username) && password != null) {
            conReady = RecordNoteUtil.connectFileDbWithCreds(this, savedServer, dbName1, username, password);
        }
        if (BuildConfig.isDev) {
            RfnLogger.debug(this, "checkDbAndConnectIfPossible.after.doConnectDb, conReady:" + conReady + ", dbName:"
                    + dbName1 + ", username:" + username);
        }
        
        return conReady;
    }
    
    /**
     * Starts a purchase through BillingActions and returns its boolean; it is called only from the
     * upgrade dialog's confirm button.
     */
    private boolean hasFileAccess() {
        boolean result = BillingActions.purchaseItem(this);
        
        return result;
    }
    
    /**
     * Finishes with the given code and no result Intent; returnOk and returnCancel both route
     * through here.
     */
    protected boolean returnResult(int resultCode) {
        boolean result = finishWithResult(resultCode, null);
        
        return result;
    }
    
    protected Uri fileToUri(File file) {
        Uri strPart;
        boolean sdk = Build.VERSION.SDK_INT >= 24;
        if (sdk) {
            strPart = FileProvider.getUriForFile(this, "midavia.recordformnote.provider", file);
        } else {
            strPart = Uri.fromFile(file);
        }
        return strPart;
    }
    
    /**
     * The field cannot take focus by itself, so taps go to the shared click listener, and Enter or
     * D-pad center go to the shared key listener.
     */
    protected void setupEditText(EditText editText) {
        editText.setFocusable(false);
        editText.setOnClickListener(getClickListener());
        editText.setOnKeyListener(getKeyListener());
    }
    
    public void setDbName(String argDbName) {
        this.dbName = argDbName;
    }
    
    /**
     * Returns false here; subclasses can override it.
     */
    public boolean canGoBack() {
        return false;
    }
    
    /**
     * The state is set to -1 before finish so that the onStop that follows keeps the shared
     * database state. It always returns true.
     */
    protected boolean finishWithResult(int resultCode, Intent intent) {
        transitionState = -1;
        if (BuildConfig.isDev) {
            RfnLogger.debug(this, "doReturn(resultCode:" + resultCode + "), transitionBetweenActivities:"
                    + transitionState);
        }
        setResult(resultCode, intent);
        finish();
        return true;
    }
    
    protected boolean returnWithIntent(Intent intent) {
        boolean result = finishWithResult(RESULT_OK, intent);
        return result;
    }
    
    /**
     * Shows a choice dialog with localized title, message and upgrade label, where the upgrade
     * choice starts a purchase via hasFileAccess. previousText and previousListener (which may be
     * null) are passed to showChoiceDialog unchanged. It returns true at once, without waiting for
     * the user.
     */
    public boolean showUpgradeDialog(String previousText, DialogInterface.OnClickListener previousListener) {
        InputDialogs
                .showChoiceDialog(this,
                        GeneralUtil.localizedOrKey("Support.For.Application"),
                        GeneralUtil.localizedOrKey("advise.support.for.application"),
                        GeneralUtil.localizedOrKey("Upgrade.Now"),
                        new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                hasFileAccess();
                            }
                        }, previousText, previousListener);
        return true;
    }
    
    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }
    
    public void setTableName(String argTableName) {
        this.tableName = argTableName;
    }
    
    protected boolean returnCancel() {
        boolean result = returnResult(RESULT_CANCELED);
        return result;
    }
    
    public void setSql(String argSql) {
        this.sql = argSql;
    }
    
    protected boolean returnOk() {
        boolean result = returnResult(RESULT_OK);
        return result;
    }
    
    public void setSqlWhere(String sqlWhere) {
        this.sqlWhere = sqlWhere;
    }
    
    /**
     * Only shows the upgrade dialog, with the later label and no listener for it; the activity is
     * not finished.
     */
    public boolean returnWithDefault() {
        boolean result = showUpgradeDialog(RecordNoteUtil.getLaterLabel(), null);
        return result;
    }
    
    /**
     * Created once per activity from RecordNoteUtil.createFocusListener and reused for every
     * field.
     */
    protected View.OnClickListener getClickListener() {
        if (clickListener != null) {
            return clickListener;
        }
        clickListener = RecordNoteUtil.createFocusListener((Context) BaseActivity.this);
        
        return clickListener;
    }
    
    public void setCaption(String argCaption) {
        this.caption = argCaption;
    }
    
    /**
     * Created once and shared. A key-down of Enter or D-pad center on an EditText is consumed: it
     * clicks the next editable field found by findNextEditText, or, if there is none, hides the
     * soft keyboard when the input method is active.
     */
    protected View.OnKeyListener getKeyListener() {
        if (keyListener != null) {
            return keyListener;
        }
        
        keyListener = new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Acting on ACTION_DOWN only keeps one press from advancing twice (once for down
                // and once for up); the up event falls through to normal handling.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                
                if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
                    return false;
                }
                
                if (view == null || !(view instanceof EditText)) {
                    return false;
                }
                
                EditText currView1 = (EditText) view;
                EditText findEditText1 = findNextEditText(currView1);
                if (findEditText1 != null) {
                    findEditText1.performClick();
                } else {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive()) {
                        IBinder windowToken = currView1.getWindowToken();
                        imm.hideSoftInputFromWindow(windowToken, 0);
                    }
                }
                return true;
            }
        };
        
        return keyListener;
    }
    
    public String getDbName() {
        return dbName;
    }
    
    public String getTableName() {
        return tableName;
    }
    
    public String getSql() {
        return sql;
    }
    
    public String getSqlWhere() {
        return sqlWhere;
    }
    
    public int getRequestId() {
        return requestId;
    }
    
    public String getCaption() {
        return caption;
    }
    
    /**
     * Lets the anonymous key listener reach the activity; it is equivalent to BaseActivity.this.
     */
    protected Activity getActivity() {
        return this;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (BuildConfig.isDev) {
            RfnLogger.debug(this, "onActivityResult.requestCode:" + requestCode + ", resultCode:" + resultCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    
    /**
     * Back finishes this activity, so the state is set to -1 before super to keep onStop from
     * clearing the database state.
     */
    @Override
    public void onBackPressed() {
        transitionState = -1;
        super.onBackPressed();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * requestWindowFeature has to run before any content view is set, so subclasses must call
     * setContentView only after this method returns. The fullscreen flag hides the status bar, and
     * the reconnect result is ignored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (BuildConfig.isDev) {
            RfnLogger.debug(this, "onCreate");
        }
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        connectDbIfPossible();
        
    }
    
    @Override
    public void onDestroy() {
        if (BuildConfig.isDev) {
            RfnLogger.debug(this, "onDestroy");
        }
        super.onDestroy();
    }
    
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
    
    @Override
    protected void onPostResume() {
        super.onPostResume();
    }
    
    /**
     * onStop may have cleared the database state while the activity was stopped, so the reconnect
     * attempt is repeated on the way back.
     */
    @Override
    protected void onRestart() {
        if (BuildConfig.isDev) {
            RfnLogger.debug(this, "onRestart");
        }
        super.onRestart();
        connectDbIfPossible();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Resetting to 0 means an earlier mark, such as 1 after launching a child that has since
     * returned, no longer protects the database state at the next onStop.
     */
    @Override
    protected void onStart() {
        if (BuildConfig.isDev) {
            RfnLogger.debug(this, "onStart");
        }
        super.onStart();
        
        transitionState = 0;
    }
    
    /**
     * A state of 0 means the stop came neither from starting another activity nor from finishing,
     * for example Home or screen off, and only then is the shared database state cleared. Example:
     * startActivity sets 1, so the stop caused by the launch keeps the connection for the new
     * screen.
     */
    @Override
    protected void onStop() {
        if (BuildConfig.isDev) {
            RfnLogger.debug(this, "onStop");
        }
        super.onStop();
        
        if (transitionState == 0) {
            if (BuildConfig.isDev) {
                RfnLogger.debug(this, "onStop, transitionBetweenActivities:" + transitionState
                        + ", resetDbAndMainParams");
            }
            RecordNoteUtil.clearDbState((Context) this);
        }
    }
    
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }
    
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
    
    /**
     * The state is marked 1 before super so that the onStop caused by this launch keeps the
     * database state.
     */
    @Override
    public void startActivity(Intent intent) {
        transitionState = 1;
        if (BuildConfig.isDev) {
            RfnLogger.debug(this, "startActivity, transitionBetweenActivities:" + transitionState);
        }
        super.startActivity(intent);
    }
    
    /**
     * The state is marked 1 for the same reason as in startActivity; the request code is passed to
     * super unchanged.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        transitionState = 1;
        if (BuildConfig.isDev) {
            RfnLogger.debug(this, "startActivityForResult, requestCode:" + requestCode + ", transitionBetweenActivities:"
                    + transitionState);
        }
        super.startActivityForResult(intent, requestCode);
        
    }
}
