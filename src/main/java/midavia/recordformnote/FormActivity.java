/*
 * Lets the user lay out a data-entry form for one database table as rows of fields positioned in
 * millimetres, then load it from and save it to a tagged text form file. Each row is a horizontal
 * layout inside the vertical main layout, followed by a 2 px separator. A row may start with a
 * row-number label, and its fields are separated by untyped gap views whose widths come from each
 * field's x position. The ordered list of rows lives in a session value under
 * formLinearLayoutListKey, so it survives recreation of the activity. Touches on fields and on
 * empty row space become add, edit, drag or delete requests. Each request stores its target row
 * and view, opens FormViewTypeActivity, and is finished in onActivityResult. Every change sets
 * hasContentChanged, which confirmExit checks before leaving.
 */
package midavia.recordformnote;

import app.db.FieldDefinition;
import app.db.FormAction;
import app.db.FormField;
import app.db.ListPickerDialog;
import app.db.RecordNoteUtil;
import app.db.TableDef;
import app.format.ExpressionEvaluator;
import app.format.Tokenizer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import midavia.rfnutil.BuildConfig;
import midavia.rfnutil.FileUtil;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.InputDialogs;
import midavia.rfnutil.RfnLogger;

public class FormActivity extends BaseActivity {

    /**
     * Label padding in pixels (setPadding takes pixels): createTextView uses this for the top and
     * the bottom.
     */
    private static final short N_LABEL_PADDING_TOP_RIGHT = 3;
    private static final short N_LABEL_PADDING_LEFT_BOTTOM = 3;
    /**
     * View padding in pixels: createTextView uses this for the left and the right.
     */
    private static final short N_VIEW_PADDING_TOP_LEFT = 4;
    private static final short N_VIEW_PADDING_RIGHT_BOTTOM = 4;
    
    /**
     * Packed ARGB colour ints passed straight to setTextColor and setBackgroundColor. placeView
     * treats a colour of 0 as "not a label-like type", so TEXT_VIEW_COLOR, CALC_FIELD_COLOR,
     * LINK_FIELD_COLOR and BUTTON_FIELD_COLOR must stay non-zero.
     */
    private static final int ROW_INDEX_LABEL_COLOR = -16777131;
    private static final int ROW_HEADER_LABEL_COLOR = -87;
    private static final int INSTANT_LABEL_COLOR = -2162689;
    private static final int TEXT_VIEW_COLOR = -16777131;
    private static final int EDIT_TEXT_COLOR = -16777131;
    private static final int CALC_FIELD_COLOR = -65281;
    private static final int LINK_FIELD_COLOR = -65536;
    private static final int BUTTON_FIELD_COLOR = -16776961;
    private static final int EDITMODE_HEADER_LABEL_BG_COLOR = -2232596;
    private static final int POPUP_FIELD_COLOR = -16776961;
    private static final int DATEBOX_FIELD_COLOR = -12303292;
    private static final int PICTURE_FIELD_COLOR = -65281;
    private static final int TABLELIST_FIELD_COLOR = -16711936;
    /**
     * Clamp range in mm for the proposed label width in promptColumnWidths; a typed value is only
     * checked against the screen width.
     */
    private static final short MIN_LABEL_WIDTHMM = 5;
    private static final short MAX_LABEL_WIDTHMM = 60;
    /**
     * Clamp range in mm for the proposed value-field width in promptColumnWidths.
     */
    private static final short MIN_EDITTEXT_WIDTHMM = 5;
    private static final short MAX_EDITTEXT_WIDTHMM = 60;
    /**
     * Horizontal movement in pixels between touch-down and touch-up from which a gesture counts as
     * a drag rather than a tap-to-edit.
     */
    private static final short MINSWIPEHORIZ = 5;
    /**
     * Largest pixel movement on empty row space that still counts as a tap that adds a new field;
     * anything from 3 px on is ignored there.
     */
    private static final short LEASTSWIPEHORIZ = 3;
    /**
     * Divisor that turns a swipe distance in pixels into a drag rate, and also the cap for the
     * speed ratio in dragView.
     */
    private static final short MINSWIPEVERT_STEP = 4;
    /**
     * Minimum hold time in milliseconds for a long press; together with the 3 px tolerance it
     * selects a delete request instead of swipe handling.
     */
    private static final short VIEW_CONTEXT_MENU_WAIT_MILLISEC = 1000;
    private static final short VIEW_CONTEXT_MENU_TOUCH_TOLERANCE = 3;
    /**
     * Row index beyond which empty rows are collapsed when saving; rows up to this index are
     * always written.
     */
    private static final short MAXINSTANTROWCOUNT_BEFORE_WARN = 4;
    /**
     * Longest form file name in characters that saveFormFile accepts.
     */
    private static final int MAX_FORMFILENAME_LEN = 40;
    /**
     * Request codes for FormViewTypeActivity: add a new field, update an existing one, delete one.
     * onActivityResult dispatches on them.
     */
    private static final int VIEW_REQUEST_CODE = 1451;
    private static final int VIEW_UPDATE_REQUEST_CODE = 1452;
    private static final int VIEW_DELETE_REQUEST_CODE = 1453;
    private static final String REQUEST_CODE_KEY = "requestId";
    /**
     * Keys into widthMap that hold the label width and the value-field width while
     * promptColumnWidths collects them over several dialogs.
     */
    private static final String VIEW_LABEL_WIDTH = "VIEW_LABEL_WIDTH";
    private static final String VIEW_EDITTEXT_WIDTH = "VIEW_EDITTEXT_WIDTH";    
    /**
     * Intent extra keys read in onCreate. DB_NAME and TABLE_NAME are also written as tag names in
     * the saved file.
     */
    private static final String DB_NAME = "dbName";
    private static final String TABLE_NAME = "tableName";
    private static final String FORM_NAME = "formName";
    private static final String FORM_LL_LIST_KEY = "formLinearLayoutListKey";
    private static final String FORM_LL_SAVED_KEY = "formSavedKey";
    /**
     * Case-insensitive substring that saveFormFile refuses in a file name outside development
     * builds.
     */
    private static final String FORM_TEMPLATE_KEY = "_FormTemp";
    /**
     * Raw, untranslated type name compared in readFormRows before the type is localized.
     */
    private static final String FTYPE_LABEL = "LABEL";
    /**
     * Tag and parameter names of the form file format, shared by readFormRows and saveFormFile;
     * renaming any of them breaks reading files written before.
     */
    private static final String XML_FORM = "FORM";
    private static final String XML_ROW = "row";
    private static final String XML_VIEW = "view";
    private static final String XML_VERSION = "version";
    private static final String XML_UNITWIDTH = "unitWidth";
    private static final String XML_UNIT_MILIMETER = "mm";
    private static final String XML_VIEW_ID = "id";
    private static final String XML_VIEW_TYPE = "type";
    private static final String KEY_VIEW_HEIGHT = "rowHeight";
    private static final String KEY_VIEW_VALUE = "value";
    private static final String KEY_VIEW_ALIGN = "align";
    private static final String KEY_VIEW_VALIGN = "valign";
    private static final String KEY_VIEW_FONT_SIZE = "fontSize";
    private static final String KEY_VIEW_TYPEFACE = "typeface";
    private static final String KEY_VIEW_VISIBLE = "visible";
    private static final String KEY_VIEW_POSITIONX = "posX";
    private static final String KEY_VIEW_WIDTH = "width";
    private static final String KEY_INITIAL_VALUE = "initExpressionOnAdd";
    private static final String KEY_VIEW_VALUE_OPTIONS = "valueOptions";
    private static final String KEY_VIEW_ON_SET = "onSet";
    private static final String KEY_VIEW_ON_CHANGE = "onChange";
    private static final String KEY_VIEW_ON_LINK_OKAY = "onLinkResultOkay";
    private static final String KEY_VIEW_ON_CLICK = "onClick";
    private static final String KEY_VIEW_ON_DRAG = "Drag";
    private static final String KEY_VIEW_ON_ADD = "Add";
    private static final String KEY_VIEW_ON_UPDATE = "Update";
    private static final String KEY_VIEW_ON_DELETE = "Delete";
    /**
     * Written into the version tag of every saved file; readFormRows upgrades files that
     * RecordNoteUtil reports as older.
     */
    private static final double CURRENT_FORM_VERSION = 1.4;
    
    private ImageButton imgBtnLoad = null;
    private LinearLayout mainLayout = null;
    /**
     * Session key of the ArrayList of row layouts. Row n on screen is element n-1, and in
     * mainLayout it sits at child 2*(n-1), with its separator right after it.
     */
    private String formLinearLayoutListKey = null;
    /**
     * Session key set to Boolean.TRUE after a successful save; exitForm turns it into RESULT_OK
     * for the caller.
     */
    private String formSavedKey = null;
    /**
     * True while the layout differs from what was last loaded or saved. It drives the save prompt
     * in confirmExit. tagRowHeight also sets it, so building rows marks the form changed until a
     * load resets it.
     */
    private boolean hasContentChanged = false;
    /**
     * Lazily built, one-item list for the operations dialog.
     */
    private ArrayList<Object> operationItems = null;
    private DialogInterface.OnClickListener operationListener = null;
    /**
     * Single touch listener shared by every row layout (empty row space); it is built once by
     * getHandleRightTouchListener.
     */
    private View.OnTouchListener handleRightTouchListener = null;
    /**
     * Single touch listener shared by every field edit view; it is built once by
     * getHandleLeftTouchListener.
     */
    private View.OnTouchListener handleLeftTouchListener = null;
    /**
     * Label and value widths gathered across the chained input dialogs of promptColumnWidths;
     * createNewTable replaces it before each run.
     */
    private HashMap<String, Object> widthMap = null;
    /**
     * Cache of the form file list used by loadForm; saving clears it so a new file shows up in the
     * next list.
     */
    private ArrayList<Object> copiedLines = null;
    /**
     * Name without extension of the last loaded or saved file. It is the default save name, and
     * saving to any other existing name asks before overwriting.
     */
    private String currentFormName = null;
    private View.OnClickListener onIndexClicked = null;
    /**
     * Row and view that the next onActivityResult acts on; startFormViewActivity overwrites them,
     * so only one field request can be in flight.
     */
    private LinearLayout pendingLayout = null;
    private View pendingView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        try {
            // Runs before the extras check so that finish() on a missing bundle still leaves a
            // properly created activity.
            super.onCreate(savedInstanceState);            
            
            Bundle extras = getIntent().getExtras();
            // Without extras neither the database nor the table is known, so the activity closes
            // right after the notice.
            if(extras == null) {                
                InputDialogs.showNotice(FormActivity.this, "No bundle extras!");
                finish();
                return;
            }            
            
            // getDbName() later returns this DB_NAME extra and getCaption() the table name. Both
            // feed getCachedColumns and the form file paths.
            setDbName(extras.getString(DB_NAME));
            String tableName = extras.getString(TABLE_NAME);
            setCaption(tableName);
            
            String formName = extras.getString(FORM_NAME);//May be null
            // The form file name, possibly null, is kept through setTableName; loadFormRows below
            // gets it directly.
            setTableName(formName);
            // Both keys may be null: without a list key loading and saving are refused, and
            // without a saved key exit always reports RESULT_CANCELED.
            this.formLinearLayoutListKey = extras.getString(FORM_LL_LIST_KEY);
            this.formSavedKey = extras.getString(FORM_LL_SAVED_KEY);
            
            setContentView(R.layout.forms);
            
            // A new, unsaved form shows a localized "New" in the title instead of a file name.
            String fileRep = (formName != null) ? formName : GeneralUtil.localizedOrKey("New");
            // Quoting applies to the title text only; getCaption() keeps the raw table name used
            // for lookups.
            tableName = RecordNoteUtil.quoteIdentifierIfNeeded(tableName);
            String title = RecordNoteUtil.getDbTableLabel() + ": "+ tableName+ ", " + RecordNoteUtil.getFormLabelText() + ": " + fileRep;
            
            TextView tvTitle = (TextView) this.findViewById(R.id.tvTitle);
            tvTitle.setText(title);
            
            this.mainLayout = (LinearLayout) this.findViewById(R.id.linearLayoutMain);
            
            ImageButton imgBtnReturn = (ImageButton) this.findViewById(R.id.imgBtnReturn);            
            imgBtnReturn.setOnClickListener(new View.OnClickListener() {                
                @Override
                public void onClick(View v) {
                    confirmExit();
                }
            });
            
            ImageButton imgBtnAbout = (ImageButton) this.findViewById(R.id.imgBtnHelp);            
            imgBtnAbout.setOnClickListener(new View.OnClickListener() {                
                @Override
                public void onClick(View v) {
                    showDesignAdvice();                    
                }
            });

            ImageButton imgBtnOperations = (ImageButton) this.findViewById(R.id.imgBtnOperations);            
            imgBtnOperations.setOnClickListener(new View.OnClickListener() {                
                @Override
                public void onClick(View v) {
                    showOperations();
                }
            });
            
            imgBtnLoad = (ImageButton) this.findViewById(R.id.imgBtnLoad);            
            imgBtnLoad.setOnClickListener(new View.OnClickListener() {                
                @Override
                public void onClick(View v) {
                    // The lambda reads the fields at click time, so it sees keys set in onCreate.
                    loadForm(mainLayout, formLinearLayoutListKey);
                }
            });
            
            ImageButton imgBtnSave = (ImageButton) this.findViewById(R.id.imgBtnSave);            
            imgBtnSave.setOnClickListener(new View.OnClickListener() {                
                @Override
                public void onClick(View v) {
                    saveFormDialog(formLinearLayoutListKey, formSavedKey);
                }
            });
            
            // Return value is ignored; the call only fills the ad layout.
            canGoBack();
            
            // Builds the on-screen rows and, on first opening with a file name, reads that file
            // into them.
            loadFormRows(mainLayout, formLinearLayoutListKey, formName);
            
        } 
        catch (Exception ex) {
            InputDialogs.showNotice(FormActivity.this, GeneralUtil.describeException(ex));
        }    
        
    }
    
    @Override
    public void onBackPressed() {
        confirmExit();
    }
    
    //Builds a default form: a header row and one label/value row per column
    private int addDefaultRows(LinearLayout parentLayout, String formLinearLayoutListKey, 
            double labelWidth, double editTextWidth) {
        try {
            String formName = this.getDbName();
            String tableName = this.getCaption();
            
            // Column definitions of the table; an empty or null list still yields the header row
            // and the trailing empty row.
            ArrayList<FieldDefinition> columnPropertiesList = RecordNoteUtil.getCachedColumns(FormActivity.this, formName, tableName);
            
            int columnCount = GeneralUtil.sizeOf(columnPropertiesList);
            
            final HashMap<String, Object> rows =  new HashMap<String, Object>();
            final String formTypeRep = RecordNoteUtil.getLabelLabel();
            final String formViewTypeRep = RecordNoteUtil.getTextboxLabel();
            final String labelAlignRep = GeneralUtil.localizedRight();
            final String valueAlignRep = GeneralUtil.localizedLeft();
            
            // The value column begins exactly where the label column ends, so labels and values
            // never overlap.
            double valueXmm = labelWidth + 0;
            
            int rowCount = 1;
            //Header row ---------------------
            String rowKey = "row" + Integer.toString(rowCount);
            HashMap<String, Object> row = new HashMap<String, Object>();                
            rows.put(rowKey, row);
                
            // Header view: a label with font size 20 showing the table name, placed over the value
            // column.
            FormField columnProperties = new FormField(formName, tableName, 
                    columnPropertiesList, formTypeRep, null, tableName, valueAlignRep, 20,  
                    GeneralUtil.roundTo2(valueXmm), Double.valueOf(editTextWidth), null, null);
                
            row.put("view1", columnProperties);
        
            // Font size of every generated label and value field.
            Integer fontSize = 18;
            
            //Rows ---------------------                
            for(int columnIndex = 0; columnIndex < columnCount; columnIndex++) {   
                rowCount += 1;
                rowKey = "row" + Integer.toString(rowCount);
                row =  new HashMap<String, Object>();                
                rows.put(rowKey, row);
                
                FieldDefinition def = columnPropertiesList.get(columnIndex);
                
                String caption = def.getName();
                String type = def.getDataType();
                
                columnProperties = new FormField(formName, tableName, 
                        columnPropertiesList, formTypeRep, null, 
                        caption + ":", labelAlignRep, fontSize,
                        Double.valueOf(0d),                        
                        Double.valueOf(labelWidth),
                        null, null); 
                row.put("view1", columnProperties);
                
                // Date columns get a date box, blob columns a picture field, everything else the
                // textbox type.
                String formViewType = ExpressionEvaluator.isDateType(type) ? RecordNoteUtil.getDateBoxLabel() :
                    (ExpressionEvaluator.isBlobType(type) ? RecordNoteUtil.getPictureTypeLabel() : formViewTypeRep);
               
                columnProperties = new FormField(formName, tableName,
                        columnPropertiesList, formViewType, caption, 
                        caption, valueAlignRep, fontSize,
                        GeneralUtil.roundTo2(valueXmm), 
                        Double.valueOf(editTextWidth),
                        null, null);                 
                row.put("view2", columnProperties);
                
            }          
            
            //One extra empty row after the last column
            rowKey = "row" + Integer.toString(rowCount + 1);
            row =  new HashMap<String, Object>(); 
            rows.put(rowKey, row);
                
            // Rows go into the existing session row list; rows already on screen beyond the
            // generated ones are cleared by addRowsFromMap.
            int createdRows = addRowsFromMap(parentLayout, formLinearLayoutListKey, rows);
            // Only a non-empty result marks the form changed; on an exception the notice is shown
            // and 0 is returned.
            if(createdRows > 0) 
                this.hasContentChanged = true;
            
            return createdRows;
            
        } 
        catch(Exception ex) {
            InputDialogs.showNotice(FormActivity.this, GeneralUtil.describeException(ex));
        }
        return 0;
    }
    
    
    /**
     * Pours a parsed row map ("row1".. each with an optional rowHeight and "view1".. FormFields)
     * into the session row list. Existing rows are reused: their fields are removed and their
     * height is reset. Missing rows are created and appended with a separator. Existing rows
     * beyond the map are emptied but kept. Example: 20 rows on screen and a map of 5 rows give 5
     * filled rows and 15 empty ones at default height, and the method returns 20.
     */
    private int addRowsFromMap(LinearLayout parentLayout, String formLinearLayoutListKey,
            HashMap<String, Object> rows) {
        
        // The session list must already exist (loadFormRows stores it); new rows are appended to
        // it directly.
        ArrayList<Object> result = (ArrayList<Object>) RecordNoteUtil.getSessionValue(formLinearLayoutListKey);
        int oldRowCount = GeneralUtil.sizeOf(result);
        int newRowCount = 0;

        double defaultMm = RecordNoteUtil.getDefaultDimension();             
        
        //Index 0 holds the row number label when it is shown
        short firstLineIndex = (short) (defaultMm <= 0 ? 0 : 1);
        
        // Stops at the first line that is neither on screen nor in the map, so a gap in the "rowN"
        // keys ends the rows past the screen.
        for (int lineIndex = 0; lineIndex < Short.MAX_VALUE; lineIndex++) {     
            String rowKey = "row" + Integer.toString(lineIndex + 1);
            HashMap<String, Object> row = rows == null ? null : (HashMap<String, Object>) rows.get(rowKey); 
            Object mmHeight = row == null ? null : row.get(KEY_VIEW_HEIGHT);
            // A row missing from the map, or without a height, gets the default height.
            double lineMmHeight = GeneralUtil.toDoubleOr(mmHeight, defaultMm);
            
            // Decides between reusing an existing row and creating a new one.
            boolean rowExist = lineIndex < oldRowCount;
            if(!rowExist && row == null) 
                break;
            
            LinearLayout oldRow;
            if(rowExist) {
                oldRow = (LinearLayout) result.get(lineIndex);
                //Remove all fields except the row number  
                for(int i = oldRow.getChildCount() - 1; i >= firstLineIndex; i--) {   
                    oldRow.removeViewAt(i);  
                }                    
                
                // Layout params are only replaced when the height really changes, which avoids a
                // relayout per row.
                double rowMm = getRowHeight(oldRow); 
                if(rowMm != lineMmHeight) {
                    int newPixels = RecordNoteUtil.mmToPx(FormActivity.this, lineMmHeight);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, newPixels);
                    oldRow.setLayoutParams(layoutParams);
                    
                    this.tagRowHeight(oldRow, lineMmHeight);
                }
            }
            else {
                // A new row is created with its 1-based row-number label already set from
                // lineIndex.
                oldRow = this.createRow(lineIndex, lineMmHeight);
                result.add(oldRow);
                parentLayout.addView(oldRow);
                
                //Line separator (2 px)
                View separator = this.createSeparator(2);
                parentLayout.addView(separator);  
            }
            
            newRowCount += 1;
            // Narrows the count to short range, as elsewhere in this class.
            newRowCount = (short) newRowCount;
            
            //Place each field of the row in order
            if(row != null) {
                // Views are read as "view1", "view2", .. up to the first missing key, so the keys
                // of a row must be contiguous.
                for(int viewCount = 1; viewCount < Short.MAX_VALUE; viewCount++) {                 
                    String viewKey = "view" + Integer.toString(viewCount);
                    FormField columnProperties = (FormField) row.get(viewKey); 
                    if(columnProperties == null) 
                        break;
                    
                    // Placed as a new view (no view being replaced). Overlaps only produce a
                    // warning, so a conflicting file is still shown as stored.
                    this.placeView(oldRow, null, columnProperties);
                }
            }
        }        
            
        return newRowCount;
    }      
    
    
    /**
     * Builds an untyped spacer covering fromxmm..fromxmm+widthmm. Returns null when the width
     * converts to 1 px or less, so layoutViews leaves out tiny gaps. Its FormField holds only
     * position and width, and the null view type is how every other method tells gaps from fields.
     */
    private View createGapView(double fromxmm, double widthmm) {
        int widthPx = RecordNoteUtil.mmToPx(this, widthmm);
        if(widthPx <= 1) return null;
        
        View viewGap = new View(this);
        
        LinearLayout.LayoutParams viewGapLayoutParams = new LinearLayout.LayoutParams(
                widthPx,
                LinearLayout.LayoutParams.MATCH_PARENT);

        viewGap.setLayoutParams(viewGapLayoutParams);        
        
        FormField fieldProperties = new FormField(Double.valueOf(fromxmm), Double.valueOf(widthmm));
        viewGap.setTag(fieldProperties);
        
        return viewGap;
    }
    
    
    /**
     * Returns the first field in the row whose mm range overlaps [examinedBeginX,
     * examinedBeginX+toBeAddedWidth], scanning left to right. It skips the row-number label, the
     * view being edited, views without a non-negative x, views with zero width, and gap views
     * unless toExamineGap is set. Returns null when nothing overlaps. Example: a field at x=10
     * width 20 is found for the range 25..35.
     */
    private View findOverlappingView(LinearLayout rowLayout, View editView, boolean toExamineGap,
            double examinedBeginX, double toBeAddedWidth) {
        
        int viewCount = rowLayout == null ? 0 : rowLayout.getChildCount();
        
        // Child 0 is the row-number label exactly when the default dimension is positive; the same
        // rule appears wherever fields are scanned.
        int firstIndex = (short) (RecordNoteUtil.getDefaultDimension() <= 0 ? 0 : 1);
        for(int ix = firstIndex; ix < viewCount; ix++) {                   
            View view = rowLayout.getChildAt(ix);            
            if(editView != null && editView == view) continue;
            
            FormField fieldProperties = RecordNoteUtil.getFormOfView(view);
            double xmm = RecordNoteUtil.getNumberOrDefault(fieldProperties, -1);
            if(xmm < 0) continue;
            
            if(fieldProperties.getViewType() == null && !toExamineGap) continue;
            
            double widthmm = RecordNoteUtil.getWidthFactor(fieldProperties);
            if(widthmm <= 0) continue;
            
            // Both range ends are rounded to 2 decimals so values summed from mm inputs compare
            // consistently.
            if(GeneralUtil.rangesOverlap(examinedBeginX, GeneralUtil.roundTo2(examinedBeginX + toBeAddedWidth), 
                    xmm, GeneralUtil.roundTo2(widthmm + xmm))) {
                return view;
            }            
            
        }        
        
        return null;
    }
    
    /**
     * Point hit test: a 0.1 mm wide range starting at examinedXmm, so a tap at 12.3 mm looks for a
     * field covering 12.3..12.4.
     */
    private View findViewAtX(LinearLayout rowLayout, boolean toExamineGap, double examinedXmm) {
        
        return this.findViewInRange(rowLayout, toExamineGap, examinedXmm, 0.1);
        
    }
    
    private View findViewInRange(LinearLayout rowLayout, boolean toExamineGap, 
            double examinedBeginX, double toBeAddedWidth) {
        
        return findOverlappingView(rowLayout, null, toExamineGap, examinedBeginX, toBeAddedWidth);
    }
    
    
    /**
     * Padding order passed on is left 4, top 3, right 4, bottom 3 pixels.
     */
    private TextView createTextView(String fieldValue, float fontSize, int textColor) {
       return this.createStyledTextView(fieldValue, fontSize, textColor, 
               N_VIEW_PADDING_RIGHT_BOTTOM, N_LABEL_PADDING_TOP_RIGHT, N_VIEW_PADDING_TOP_LEFT, N_LABEL_PADDING_LEFT_BOTTOM);
    }
    
    
    private TextView createStyledTextView(String fieldValue, float fontSize, int textColor,
            int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        TextView tv = new TextView(FormActivity.this);  
        tv.setText(fieldValue);        
        tv.setTextSize(fontSize);
        tv.setTextColor(textColor);
        tv.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        tv.setMinLines(1);
        
        return tv;
    }
    
    /**
     * Clears parentLayout and rebuilds every row as a fresh layout, copying the fields of the old
     * row at the same index. It makes at least enough rows to fill the screen and keeps any rows
     * beyond that. Each row is followed by a separator, which keeps the row/separator pairing that
     * deleteRow, insertRow and moveRowUp rely on. Returns the new list, which the caller must
     * store in the session in place of the old one.
     */
    private ArrayList<LinearLayout> refresh(LinearLayout parentLayout, ArrayList<LinearLayout> lineLayouts) {
        int lineIndex;
        LinearLayout oldLine, newLine;
        
        if(parentLayout == null) return null;
        parentLayout.removeAllViews();
        
        int screenHeightPx = RecordNoteUtil.getScreenHeight(FormActivity.this);
        int rowHeightPx = RecordNoteUtil.getDefaultRowHeightPx(FormActivity.this);
        // Rows that fit on screen: each row takes its default height plus the 2 px separator,
        // minus 2 rows. Example: 1920 px of screen and 96 px rows give 1920/98 = 19, so 17 rows.
        int fullRowCount = screenHeightPx / (rowHeightPx + 2) - 2;
        
        int oldRowCount = GeneralUtil.sizeOf(lineLayouts);
        int rowCount = fullRowCount < oldRowCount ? oldRowCount : fullRowCount;
        
        ArrayList<LinearLayout> newLayouts = new ArrayList<LinearLayout>();
        
        for(lineIndex = 0; lineIndex < rowCount; lineIndex++) {
            oldLine = lineIndex < oldRowCount ?
                    lineLayouts.get(lineIndex) : null;
            
            // getRowHeight(null) gives the default height for rows past the old list, so padding
            // rows get the default height.
            newLine = this.createRow(lineIndex, this.getRowHeight(oldLine));
            newLayouts.add(newLine);
            
            if(oldLine != null) {
                // Fields are rebuilt through placeView; the new views carry the same FormField
                // objects as the old ones.
                this.copyRows(oldLine, newLine);
            }
            
            parentLayout.addView(newLine);
            
            //Separator below the line
            this.addRow(parentLayout);
        }
        return newLayouts;
    }
    
    /**
     * Creates an empty row of the given height in mm. Touches on its empty space go to the shared
     * row listener. The row is tagged with a map holding its height, and it gets a "[n]" label (n
     * = lineIndex+1) as its first child when the default row height in pixels is positive. The
     * label's Integer tag is the row number read by showRowMenu and rewritten by renumberRows.
     * Tagging the height also sets hasContentChanged.
     */
    private TouchLinearLayout createRow(int lineIndex, double mmHeight) {     
        
        TouchLinearLayout lineLayout = this.new TouchLinearLayout(FormActivity.this, getHandleRightTouchListener());
        
        int rowHeight = RecordNoteUtil.mmToPx(FormActivity.this, mmHeight);

        LinearLayout.LayoutParams layoutDefParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
        lineLayout.setLayoutParams(layoutDefParams);
        
        lineLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
        lineLayout.setBackgroundColor(INSTANT_LABEL_COLOR);
        
        this.tagRowHeight(lineLayout, mmHeight);
        
        // The label is as wide as the default row is high, and the touch handlers subtract this
        // same width to get x positions inside the field area.
        int rowIndexLabelWidthPx = RecordNoteUtil.getDefaultRowHeightPx(FormActivity.this);
        if(rowIndexLabelWidthPx > 0) {
            Integer lineNum = lineIndex + 1;
            String rower = "[" + lineNum + "]";            
            
            TextView lineHeaderLabel = this.createTextView(rower, 14, ROW_INDEX_LABEL_COLOR);
            
            lineHeaderLabel.setGravity(android.view.Gravity.CENTER);
            lineHeaderLabel.setBackgroundColor(ROW_HEADER_LABEL_COLOR);
            
            LinearLayout.LayoutParams headerLabelLayoutParams = new LinearLayout.LayoutParams(
                    rowIndexLabelWidthPx, LinearLayout.LayoutParams.MATCH_PARENT);
            lineHeaderLabel.setLayoutParams(headerLabelLayoutParams);    
            
            lineHeaderLabel.setTag(lineNum);
            lineHeaderLabel.setOnClickListener(getOnIndexClicked());
        
            lineLayout.addView(lineHeaderLabel);
        }
        
        return lineLayout;
    }
    
    /**
     * Finishes the field request started by startFormViewActivity. Results other than RESULT_OK
     * (-1) are ignored, so a cancelled dialog changes nothing. For add and update requests, the
     * FormField left as the active form by FormViewTypeActivity is placed into pendingLayout,
     * replacing pendingView. pendingView is null for an add. A delete removes pendingView and
     * rebuilds the gaps of its row.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);        
        
        if (resultCode != -1) return;
        
        if(requestCode == VIEW_UPDATE_REQUEST_CODE || requestCode == VIEW_REQUEST_CODE) {
            FormField fieldProperties = RecordNoteUtil.getActiveForm(); 
            placeView(this.pendingLayout, this.pendingView, fieldProperties);
        }
        else if(requestCode == VIEW_DELETE_REQUEST_CODE) {
            this.removeViewFromRow(pendingLayout, pendingView);
        }
    }
    
    
    /**
     * Long press on a field view: asks for the deletion of that field from its row. Coordinates
     * are not needed because the view is already known.
     */
    private boolean handleTap(View view, float firstx, float firsty) {
        if(view == null) return false;
        
        ViewParent parent = view.getParent();
        if(parent == null || !(parent instanceof LinearLayout)) 
            return false;
        
        return this.requestDeleteView((LinearLayout) parent, view);
    }
    
    /**
     * Swipe or short tap on a field view, with x in pixels. A movement of at least 5 px drags the
     * field with rate = movement/4, truncated; otherwise the field's edit dialog opens. Example:
     * moving 37 px to the right gives rate 9, and 10 px to the left gives rate -2.
     */
    private boolean handleSwipe(View view, float firstx, float lastx, float firsty, float lasty) {
        if(view == null) return false;
        
        ViewParent parent = view.getParent();   
        if(parent == null || !(parent instanceof LinearLayout)) 
            return false;
        
        LinearLayout rowLayout = (LinearLayout) parent;
        
        float diff = lastx - firstx;
        boolean swiped = java.lang.Math.abs(diff) >= MINSWIPEHORIZ;
        if (swiped) {
            short rate = (short) (int) (diff / MINSWIPEVERT_STEP);
            return this.dragView(rowLayout, view, rate);
        } else {
            return editView(rowLayout, view);
        }
        
    }

    
    private boolean addRow(LinearLayout parentLayout) {
        return this.addSeparatorAt(parentLayout, -1);
    }
    
    /**
     * Opens FormViewTypeActivity to add a field. The value passed in is the tapped x in mm (see
     * handleLeftSwipe) and goes into the position argument of the new FormField; no existing view
     * is pending. The field is only placed if the dialog returns RESULT_OK.
     */
    private boolean addRowWithHeight(LinearLayout parentLayout, double mmlineHeight) {
        String formName = this.getDbName();
        String tableName = this.getCaption();
        ArrayList<FieldDefinition> columnPropertiesList = RecordNoteUtil.getCachedColumns(FormActivity.this, formName, tableName);
        
        FormField columnProperties = new FormField(formName, tableName, columnPropertiesList, 
                null, null, null, 
                null, null,
                (Double) mmlineHeight,
                null,  
                null, null);            
        
        String passText = KEY_VIEW_ON_ADD;
        columnProperties.setAction(passText);
        
        return startFormViewActivity(VIEW_REQUEST_CODE, 
                columnProperties, parentLayout, null);           
    }
    
    /**
     * An index of -1 appends, as ViewGroup.addView does; insertRow passes 2*rowIndex to put the
     * separator in front of a row.
     */
    private boolean addSeparatorAt(LinearLayout parentLayout, int index) {
        int hieghtPx = 2;
        View viewLineBorder = this.createSeparator(hieghtPx);
        
        parentLayout.addView(viewLineBorder, index);
        
        return true;
    }
    
    /**
     * Opens the edit dialog for an existing field. The view is kept as pendingView, so the
     * returned FormField replaces it in place.
     */
    private boolean editView(LinearLayout rowLayout, View view) {
        
        FormField columnProperties = RecordNoteUtil.getFormOfView(view);
        
        String passText = KEY_VIEW_ON_UPDATE;
        columnProperties.setAction(passText);
        
        return startFormViewActivity(VIEW_UPDATE_REQUEST_CODE, 
                columnProperties, rowLayout, view);   
        
    }
    
    
    /**
     * Puts a field described by columnProperties into rowLayout, replacing ptrEditView when one is
     * given, then rebuilds the row's fields and gaps in x order. It returns false only for null
     * input or when a drag cannot be resolved. Any other overlap just shows a warning, and the
     * field is placed anyway. The FormField object becomes the new view's tag, and getFormOfView
     * reads it back later.
     */
    private boolean placeView(LinearLayout rowLayout, View ptrEditView,
            FormField columnProperties) {
        
        if(rowLayout == null || columnProperties == null) return false;
        
        double xmm = GeneralUtil.toDoubleOrZero(columnProperties.getPosX());
        final double widthmm = GeneralUtil.toDoubleOrZero(columnProperties.getWidth());
        final boolean toExamineGap = false;        
        // The view being replaced is left out of the overlap check, so an edited field never
        // conflicts with its own old position.
        View view = findOverlappingView(rowLayout, ptrEditView, 
                toExamineGap, xmm, widthmm);  
        
        if(view != null) {
            if(GeneralUtil.equalsNullSafe(columnProperties.getAction(), KEY_VIEW_ON_DRAG)) {                    
                // A drag that lands on another field is snapped against it when the overlap is
                // below 5 mm. Moving left, the overlap is xmm minus the blocker's end. Example:
                // blocker at 10 width 20 (ends at 30), field dropped at 27 from 40: overlap -3,
                // new x 30. Moving right, it is the blocker's start minus the field's end.
                // Example: blocker at 50, field of width 20 dropped at 33: overlap -3, new x 30.
                double moveTopTarget = GeneralUtil.toDoubleOrZero(columnProperties.getPrevPosX());
                
                boolean moveToTop = xmm < moveTopTarget;                
                FormField viewExistProperties = RecordNoteUtil.getFormOfView(view);
                double xmmExist = RecordNoteUtil.getNumberOrZero(viewExistProperties);
                double widthmmExist = RecordNoteUtil.getWidthFactor(viewExistProperties);
                
                //Negative overlap with the blocking view; only small overlaps are snapped
                double newmm = GeneralUtil.roundTo2(moveToTop ? xmm - xmmExist - widthmmExist : 
                    xmmExist - xmm - widthmm);
                // No overlap value (>= 0) or an overlap deeper than 5 mm cancels the drag;
                // dragView then restores the old x.
                if(newmm >= 0 || newmm < -5) 
                    return false;
                
                xmm = GeneralUtil.roundTo2(moveToTop ? xmm - newmm : xmm + newmm);
                
                //Same place for drop
                if(xmm == moveTopTarget) 
                    return false;
                                        
                // The snapped x is not checked again against other fields of the row.
                columnProperties.setPosX(Double.valueOf(xmm));
            }
            else {                    
                FormField viewExistProperties = RecordNoteUtil.getFormOfView(view);                         
                double xmmExist = RecordNoteUtil.getNumberOrZero(viewExistProperties);
                double widthmmExist = RecordNoteUtil.getWidthFactor(viewExistProperties);

                // Lists the new field's id and x next to the position and width of the field it
                // collides with.
                String infoMsg = "Id:" + GeneralUtil.valueOrDefault(
                        columnProperties.getId(), "-")
                        + ", "
                        + "PrevPosX:" + xmmExist + "mm" + GeneralUtil.LINE_SEPARATOR 
                        + ", PrevWidth:" + widthmmExist + "mm" + GeneralUtil.LINE_SEPARATOR 
                        + ", NewPosX:" + xmm + "mm";
                String warningText = GeneralUtil.localizedOrKey("Objects.are.in.conflict")
                        + GeneralUtil.newlines(2) + infoMsg;
                
                InputDialogs.showDefaultMessage(this, warningText);      
            }
        }
        
        String viewValue = columnProperties.getViewType();
        String content = columnProperties.getValue();
        
        // The horizontal and vertical gravity codes are OR-ed into one Gravity value.
        int alignment = RecordNoteUtil.getPriorityOfHorizontalAlignment(
                GeneralUtil.alignmentNameOf(columnProperties.getAlign())) |
            RecordNoteUtil.getVerticalAlignCode(GeneralUtil.firstValueText(columnProperties.getVAlign()));
        
        int fontSize = GeneralUtil.toIntOrZero(columnProperties.getFontSize());
        
        // Label, calculated, link and button types are shown as plain TextViews in their own
        // colour; all other types get 0 here and become edit views below.
        int viewFieldType;
        if(RecordNoteUtil.isLabelType(viewValue))
            viewFieldType = TEXT_VIEW_COLOR;
        else if(RecordNoteUtil.isCalcFieldType(viewValue))
            viewFieldType = CALC_FIELD_COLOR;
        else if(RecordNoteUtil.isLinkType(viewValue))
            viewFieldType = LINK_FIELD_COLOR;
        else if(RecordNoteUtil.isButtonType(viewValue))
            viewFieldType = BUTTON_FIELD_COLOR;
        else
            viewFieldType = 0;
        
        View newView;
        if(viewFieldType != 0) {//LABEL TEXTVIEW
            
            // Shows the id, or a translated placeholder, in the designer when the label text is
            // blank or is an expression, since such text is only evaluated when the form runs.
            if(GeneralUtil.isBlank(content) ||
                 RecordNoteUtil.getExpressionOf(content) != null) {
                content = columnProperties.getId();
                
                if(GeneralUtil.isBlank(content)) 
                    content = GeneralUtil.translateKey("labelX");
            }
                            
            TextView tcLabel = new TextView(FormActivity.this);
            tcLabel.setGravity(alignment);
            tcLabel.setText(content);            
            tcLabel.setTextSize(fontSize);            
            tcLabel.setTextColor(viewFieldType);
            tcLabel.setBackgroundColor(EDITMODE_HEADER_LABEL_BG_COLOR);
                
            int widthPx = RecordNoteUtil.mmToPx(FormActivity.this, widthmm);
            LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(
                widthPx, LinearLayout.LayoutParams.MATCH_PARENT);

            tcLabel.setLayoutParams(textViewLayoutParams);      
            
            newView = tcLabel;

        }
        else {
            // Edit views route their touches to the shared field listener, which handles taps,
            // drags and long presses.
            TouchEditText edittext = this.new TouchEditText(FormActivity.this, getHandleLeftTouchListener());
            edittext.setGravity(alignment);
            edittext.setText(content);
            edittext.setTextSize(fontSize); 
            
            // The text colour marks the field type in the designer; types not listed keep the
            // default colour.
            if(RecordNoteUtil.isTextboxType(viewValue))
                edittext.setTextColor(EDIT_TEXT_COLOR);
            else if(RecordNoteUtil.isPopupType(viewValue))
                edittext.setTextColor(POPUP_FIELD_COLOR);
            else if(RecordNoteUtil.isDateBoxType(viewValue) || 
                    RecordNoteUtil.isCheckboxType(viewValue))
                edittext.setTextColor(DATEBOX_FIELD_COLOR);
            else if(RecordNoteUtil.isPictureType(viewValue))
                edittext.setTextColor(PICTURE_FIELD_COLOR);
            else if(RecordNoteUtil.isTableListType(viewValue))
                edittext.setTextColor(TABLELIST_FIELD_COLOR);
            
            int widthPx = RecordNoteUtil.mmToPx(FormActivity.this, widthmm);
            
            LinearLayout.LayoutParams editLayoutParams = new LinearLayout.LayoutParams(
                widthPx, LinearLayout.LayoutParams.MATCH_PARENT);            
            edittext.setLayoutParams(editLayoutParams);
            // Not focusable, so touching the field never opens the keyboard in design mode.
            edittext.setFocusable(false);
            
            newView = edittext;
        }
        
        // This tag is what getFormOfView returns for the view everywhere else (drag, save, overlap
        // checks).
        newView.setTag(columnProperties);
        
        // The old view goes first, so the rebuild below does not see it.
        if(ptrEditView != null)
            rowLayout.removeView(ptrEditView);
        
        int viewCount = rowLayout == null ? 0 : rowLayout.getChildCount();
        // The row-number label at child 0 (when present) is left in place; everything after it is
        // torn down and re-added.
        short firstIndex = (short) (RecordNoteUtil.getDefaultDimension() <= 0 ? 0 : 1);
        ArrayList<View> viewsToRead = new ArrayList<View>();
        
        boolean hasPlacedView = false;

        //Collect the views from right to left and insert the new view at its position
        for(int viewIndex = viewCount - 1; viewIndex >= firstIndex; viewIndex--) {                      
            View oldView = rowLayout.getChildAt(viewIndex);  
            rowLayout.removeViewAt(viewIndex);
            
            //Gap views have no type and are rebuilt
            FormField oldFieldProperties = RecordNoteUtil.getFormOfView(oldView);
            
            // Gap views are dropped here; layoutViews makes fresh ones from the x positions.
            if(oldFieldProperties.getViewType() == null) 
                continue;
            
            if(!hasPlacedView && xmm > RecordNoteUtil.getNumberOrDefault(oldFieldProperties, -1)) {
                viewsToRead.add(newView);
                hasPlacedView = true;
            }                
            viewsToRead.add(oldView);
        }        
        
        // A new field left of all others (or in an empty row) ends the list, so it is laid out
        // first.
        if(!hasPlacedView) viewsToRead.add(newView);
        
        this.layoutViews(rowLayout, viewsToRead);
        
        this.hasContentChanged = true; 
        
        return true;
    }
    
    /**
     * Moves a field horizontally in response to a swipe. The shift in pixels is rate times a speed
     * ratio of |rate|/20+1, capped at 4. Example: rate 9 gives ratio 1.45 and 13 px (13.05
     * truncated), and rate 80 gives ratio 5, capped to 4, so 320 px. The pixel shift is converted
     * to mm and added to x. A result below 0 becomes x=0. The field is then re-placed with action
     * Drag so placeView can snap it against a neighbour.
     */
    private boolean dragView(LinearLayout lineLayout, View viewExist, short rate) {       
        double ratio = Math.abs(rate) / 20.0F + 1.0F;
        ratio = ratio > MINSWIPEVERT_STEP ? MINSWIPEVERT_STEP : ratio;
        
        //Shift in pixels, growing with the swipe speed
        int putBackPx = (int) (ratio * (double) rate);
        
        FormField viewExistProperties = RecordNoteUtil.getFormOfView(viewExist);
        
        double xmm = RecordNoteUtil.getNumberOrDefault(viewExistProperties, -1);
        
        // A view without a usable x (for example no FormField) cannot be dragged.
        if(xmm < 0) return false;
        
        double xmmNew = 0;
        double movedXmm = GeneralUtil.roundTo2(RecordNoteUtil.pxToMm(this, putBackPx) + xmm);        
        if(!(movedXmm < 0)) {
            xmmNew = movedXmm;
        }
        
        // Already at the target, for example a field at 0 dragged further left, so nothing
        // changes.
        if(xmmNew == xmm) return false;
        
        // The previous x tells placeView the drag direction and which position counts as "no
        // move".
        viewExistProperties.setPrevPosX(Double.valueOf(xmm));
        viewExistProperties.setPosX(Double.valueOf(xmmNew));
        viewExistProperties.setAction(KEY_VIEW_ON_DRAG);
       
        boolean result = false;
        try {
            result = placeView(lineLayout, viewExist, viewExistProperties);  
        }
        catch(Exception ex) {
            InputDialogs.showDefaultMessage(FormActivity.this, GeneralUtil.describeException(ex));
        }
        
        // When placement fails the FormField gets its old x back, so the view still matches its
        // tag; the Drag action and previous x stay set.
        if(!result) viewExistProperties.setPosX(Double.valueOf(xmm));
        
        return result;
        
    }
    
    /**
     * Copies every field with a non-negative x, a type and a positive width from one row into
     * another by placing it anew. The new views share the source views' FormField objects. The
     * first failing placement is reported and stops the copy with false, leaving the destination
     * partly filled.
     */
    private boolean copyRows(LinearLayout rowSrcLayout, LinearLayout rowDstLayout) {     
        
        if(rowSrcLayout == null || rowDstLayout == null) return false;
        
        int viewCount = rowSrcLayout.getChildCount();

        for(int viewIndex = 0; viewIndex < viewCount; viewIndex++) {           
            View field = rowSrcLayout.getChildAt(viewIndex);           
            FormField fieldProperties = RecordNoteUtil.getFormOfView(field);
            double xmm = RecordNoteUtil.getNumberOrDefault(fieldProperties, -1);
            if(xmm < 0) continue;
            
            if(fieldProperties.getViewType() == null) continue;
            if(RecordNoteUtil.getWidthFactor(fieldProperties) <= 0) continue;

            try {
                this.placeView(rowDstLayout, null, fieldProperties);
            }
            catch(Exception ex) {
                InputDialogs.showDefaultMessage(FormActivity.this, "ViewValue:"+fieldProperties.getValue()
                        +", "+GeneralUtil.describeException(ex));
                
                return false;
            }
        }
        
        return true;
    }
    
    
    /**
     * Shows the saved form files of this database table in a picker; picking one loads it into the
     * current rows. With no files the load button is disabled, and a message names the forms
     * folder. The list comes from the cache in copiedLines when present.
     */
    private boolean loadForm(LinearLayout parentLayout, String formLinearLayoutListKey) {
        if(parentLayout == null || formLinearLayoutListKey == null) 
            return false;
        
        String formName, tableName;
        try {
            formName = this.getDbName();
            tableName = this.getCaption();
            
            ArrayList<Object> formFiles = loadFormList(formName, tableName);
            // records is shared with the other list dialogs; the pick handler reads it when the
            // user taps, so it indexes into whatever list was shown last.
            records = formFiles;
            if(GeneralUtil.sizeOf(records) == 0) {
                
                if(imgBtnLoad != null)
                    imgBtnLoad.setEnabled(false);
                
                String dirInfo = RecordNoteUtil.getFormsFolder(formName);
                
                String text = "There.is.no.saved.form.file.for.database.table";
                text = GeneralUtil.formatLocalized(text, 
                        GeneralUtil.quoteSingle(formName), 
                        GeneralUtil.quoteSingle(tableName), 
                        GeneralUtil.quoteSingle(dirInfo));   
                
                // Thrown only to reach the catch below, which shows the message.
                throw new Exception(text);
            }
            
            final String formListHeader = GeneralUtil.localizedOrKey("Table.Forms");
            final LinearLayout finalParentLayout = parentLayout;
            final String finalLLListKey = formLinearLayoutListKey;
            
            final DialogInterface.OnClickListener formsListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    FormActivity.this.loadFormAt(finalParentLayout, finalLLListKey, records, index);
                }
            };
           
            ListPickerDialog dialog = new ListPickerDialog(FormActivity.this, formListHeader, records, formsListener);
            dialog.show();
            
            return true;
        }
        catch (Exception ex) {
            InputDialogs.showDefaultMessage(FormActivity.this, GeneralUtil.describeException(ex));
        }   
            
        return false;
    }
    
    
    /**
     * Index beyond the list: a placeholder name is used instead of indexing past the end, and the
     * read then fails inside loadFormFile.
     */
    private boolean loadFormAt(final LinearLayout parentLayout, final String formLinearLayoutListKey, 
            ArrayList<Object> shownRecords, int index) {
        try {         
            String fileName = index >= GeneralUtil.sizeOf(shownRecords) ? "x?" :
                GeneralUtil.asText(shownRecords.get(index));
            return this.loadFormFile(parentLayout, formLinearLayoutListKey, fileName);
        }
        catch(Exception ex) {
            InputDialogs.showNotice(FormActivity.this, GeneralUtil.describeException(ex));
        }
        return false;          
        
    }
    
    /**
     * Reads the file and fills the existing rows from it. The form counts as unchanged only when
     * at least one row results. currentFormName is set as soon as the read succeeds, so later
     * saves default to this name.
     */
    private boolean loadFormFile(LinearLayout parentLayout, String formLinearLayoutListKey,
            String formFileName) throws Exception {
        boolean result = true;
        HashMap<String, Object> rows = readFormRows(this, this.getDbName(), this.getCaption(), formFileName);
        this.currentFormName = GeneralUtil.withoutExtension(formFileName);

        int parsedRows = this.addRowsFromMap(parentLayout, formLinearLayoutListKey, rows);
        if(parsedRows <= 0)
            result = false;
        
        if(result) this.hasContentChanged = false;
        
        return result;
    }

    /**
     * The rows of form file formFileName of database formName, table tableName: "row1".. each a map
     * of rowHeight (mm) and "view1".. (FormField). The form runner (RunFormActivity) reads them too.
     */
    static HashMap<String, Object> readFormRows(Activity activity, String formName, String tableName,
            String formFileName) throws Exception {
        // Parses the form text line by line of markup. It upgrades older versions first, then
        // converts positions, widths and row heights to mm when the unit tag is not "mm" (they are
        // then pixels). Rows are read as the 1st, 2nd, .. row element until none is found. Inside
        // a row, views missing a type, posX or width are skipped, and only kept views are
        // numbered, so "view" keys stay contiguous for addRowsFromMap.
        HashMap<String, Object> rows =  new HashMap<String, Object>();
        
        String rawContent;
        boolean isMmUnit;
        
        rawContent = RecordNoteUtil.readFormText(activity, formName, formFileName);
        // A missing or blank file stops the whole load with a message naming the file.
        if(GeneralUtil.isBlank(rawContent)) {
            String info = GeneralUtil.formatLocalized("No.data.for.form.file",
                GeneralUtil.quoteSingle(formFileName));
            throw new Exception(info);
        }
        
        // The version read from the text decides between upgrading it in memory and checking that
        // it is supported.
        double rawVersion = RecordNoteUtil.getFormVersion(rawContent);
                       
        if(RecordNoteUtil.isOldVersion(rawVersion)) {
            rawContent = RecordNoteUtil.upgradeFormVersion(activity, formName,
                    GeneralUtil.withoutExtension(formFileName), rawContent);
        }
        else RecordNoteUtil.checkVersionSupported(rawVersion);
        
        isMmUnit = GeneralUtil.equalsNullSafe(GeneralUtil.extractParam(rawContent, XML_UNITWIDTH), 
                XML_UNIT_MILIMETER);
        
        ArrayList<FieldDefinition> columnPropertiesList = 
            RecordNoteUtil.getCachedColumns(activity, formName, tableName);
        
        for(int rowIndex = 1; rowIndex < Short.MAX_VALUE; rowIndex++) {
            String rowContent = GeneralUtil.betweenTagsFirst(rawContent, XML_ROW, rowIndex);
            
            if(rowContent == null) break;
            
            HashMap<String, Object> row = new HashMap<String, Object>();
            rows.put("row" + Integer.toString(rowIndex), row);
            String rowHeightText = GeneralUtil.extractParam(rowContent, KEY_VIEW_HEIGHT);
            // Row height is stored in mm either way, so the rest of the class only deals with mm.
            row.put(KEY_VIEW_HEIGHT, isMmUnit ? GeneralUtil.toDoubleFromText(rowHeightText) :
                RecordNoteUtil.pxToMm(activity, GeneralUtil.toIntOrZero((Object) rowHeightText)));
            
            int viewCount = 0;
            for(int viewIndex = 1; viewIndex < Short.MAX_VALUE; viewIndex++) {
                String viewContent = GeneralUtil.betweenTagsFirst(rowContent, XML_VIEW, viewIndex);
                if(viewContent == null) break;
                
                String viewType = GeneralUtil.extractParam(viewContent, XML_VIEW_TYPE);
                if(viewType == null) continue;
                
                String posXText = GeneralUtil.extractParam(viewContent, KEY_VIEW_POSITIONX);
                if(posXText == null) continue;
                
                String widthText = GeneralUtil.extractParam(viewContent, KEY_VIEW_WIDTH);
                if(widthText == null) continue;
                
                Double posXmm = isMmUnit ? GeneralUtil.toDoubleFromText(posXText) :
                    RecordNoteUtil.pxToMm(activity, GeneralUtil.toIntOrZero((Object) posXText));
                Double widthmm = isMmUnit ? GeneralUtil.toDoubleFromText(widthText) :
                    RecordNoteUtil.pxToMm(activity, GeneralUtil.toIntOrZero((Object) widthText));
                
                String idValue = GeneralUtil.extractParam(viewContent, XML_VIEW_ID);
                String value = GeneralUtil.extractParam(viewContent, KEY_VIEW_VALUE);
                // Non-label fields without an id take their value as the id, so fields from files
                // without ids still get a name to save and refer to.
                if(idValue == null && value != null && GeneralUtil.notEqualsNullSafe(viewType, FTYPE_LABEL)) 
                    idValue = value;
                
                // Types and alignments are stored untranslated and shown localized; saveFormFile
                // turns types back into stored names with getFieldTypeLabel.
                viewType = GeneralUtil.localizedOrKey(viewType);
                String align = GeneralUtil.extractParam(viewContent, KEY_VIEW_ALIGN);
                if(align == null) {
                    align = "Left";
                }
                align = GeneralUtil.localizedOrKey(align);
                
                // A fontSize that Integer.valueOf cannot parse ends the whole read with a
                // NumberFormatException.
                Integer fontSize = Integer.valueOf(GeneralUtil.extractParam(viewContent, KEY_VIEW_FONT_SIZE));
                
                String initialValue = GeneralUtil.extractParam(viewContent, KEY_INITIAL_VALUE);
                String valueOptions = GeneralUtil.extractParam(viewContent, KEY_VIEW_VALUE_OPTIONS);
                
                // Event step lists are parsed against this view's id.
                ArrayList<FormAction> onSet = RecordNoteUtil.parseSteps(viewContent, idValue, KEY_VIEW_ON_SET);
                ArrayList<FormAction> onChange = RecordNoteUtil.parseSteps(viewContent, idValue, KEY_VIEW_ON_CHANGE);
                ArrayList<FormAction> onLink = RecordNoteUtil.parseSteps(viewContent, idValue, KEY_VIEW_ON_LINK_OKAY);
                
                FormField columnProperties = new FormField(formName, tableName, 
                        columnPropertiesList, viewType, idValue, value, 
                        align, fontSize,  
                        posXmm,
                        widthmm, valueOptions,
                        initialValue, onSet, onChange, onLink);
                
                String typefaceName = GeneralUtil.extractParam(viewContent, KEY_VIEW_TYPEFACE);
                columnProperties.setTypeface(typefaceName);
                
                String valignName = GeneralUtil.extractParam(viewContent, KEY_VIEW_VALIGN);
                // Blank vertical alignment is stored as null, so the saver leaves out the valign
                // tag.
                if(GeneralUtil.isBlank(valignName)) 
                    valignName = null;
                else 
                    valignName = GeneralUtil.localizedOrKey(valignName);
                columnProperties.setVAlign(valignName);
                
                String visibility = GeneralUtil.extractParam(viewContent, KEY_VIEW_VISIBLE);
                columnProperties.setVisible(visibility);
                
                columnProperties.setOnClick(RecordNoteUtil.parseSteps(
                        viewContent, idValue, KEY_VIEW_ON_CLICK));
                
                viewCount += 1;
                row.put("view" + Integer.toString(viewCount), columnProperties);
            }
        }
        return rows;
    }
    
    /**
     * Rebuilds the on-screen rows from the session list, if there is one, and stores the new list
     * under the same key. The form file is read only on first opening (no session list yet). After
     * recreation the copied rows already hold the design, and reading the file again would
     * overwrite unsaved changes.
     */
    private ArrayList<LinearLayout> loadFormRows(LinearLayout parentLayout, String formLinearLayoutListKey,
            String formFileName) throws Exception {
        ArrayList<LinearLayout> oldLayouts = formLinearLayoutListKey != null ?
            (ArrayList<LinearLayout>) RecordNoteUtil.getSessionValue(formLinearLayoutListKey) : null;
        
        ArrayList<LinearLayout> newLayouts = this.refresh(parentLayout, oldLayouts);
        if(formLinearLayoutListKey != null)
            RecordNoteUtil.putSessionValue(formLinearLayoutListKey, (Object) newLayouts);
        
        //First opening: read the form file if one is given
        if(oldLayouts == null) {
            if(formFileName != null)
                this.loadFormFile(parentLayout, formLinearLayoutListKey, formFileName);
            else
                this.hasContentChanged = false;
        }
        return newLayouts;
    }
    
    /**
     * Returns the cached file list when present. Otherwise it lists the files and caches only a
     * non-empty result, so null means "no files" and is asked again next time.
     */
    private ArrayList<Object> loadFormList(String formName, String tableName) {
        ArrayList<Object> cached = this.copiedLines;
        if(cached != null) return cached;
        
        ArrayList<Object> formFiles = (ArrayList<Object>) RecordNoteUtil.listFormFiles(formName, tableName);
        if(GeneralUtil.sizeOf(formFiles) == 0) return null;
        
        this.copiedLines = formFiles;
        return formFiles;
    }
    
    /**
     * Offers the current file name, or a temp name derived from the table, in a text dialog;
     * confirming calls the name checks in saveFormFile.
     */
    private boolean saveFormDialog(String formLinearLayoutListKey, String formSavedKey) {
        
        if(formLinearLayoutListKey == null) return false;
        
        String exportedFileName = GeneralUtil.isBlank(currentFormName) ? 
            RecordNoteUtil.getTempFormName(this.getCaption()) : currentFormName;
        
        final String saveHeader = GeneralUtil.localizedOrKey("Save.Form");
        InputDialogs.showSelectDialog(this, saveHeader, exportedFileName,
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String typed = InputDialogs.getEnteredText();
                saveFormFile(formLinearLayoutListKey, formSavedKey, typed);
            }
        });
        
        return true;
    }
    
    /**
     * Checks the typed name before writing. An empty name or one longer than 40 characters only
     * shows a message. A name containing the template marker is refused outside development
     * builds, where it is only logged. A name other than the current one that already exists as a
     * file asks first; true then only means the question was shown.
     */
    private boolean saveFormFile(String formLinearLayoutListKey, String formSavedKey, String formFileName) {
        
        int len = GeneralUtil.lengthOf(formFileName);
        String strId; 
        
        if(len == 0) strId = "Form.file.name.is.unknown";
        else if(len > MAX_FORMFILENAME_LEN) strId = "Form.file.name.is.too.long";
        else {
            
            String lowerFormFileName = GeneralUtil.toLowerLocale(formFileName);
            // The comparison ignores case, so "my_formtemp" is refused just like "_FormTemp".
            int tmIndex = lowerFormFileName.indexOf(GeneralUtil.toLowerLocale(
                    FORM_TEMPLATE_KEY));            
            if(tmIndex >= 0) {
                String info = "Form.filenameX.is.used.for.template.Give.a.different.form.name";
                info = GeneralUtil.formatLocalized(info, formFileName);
                if(!BuildConfig.isDev) {
                    InputDialogs.showDefaultMessage(FormActivity.this, info);
                    return false;
                }
                RfnLogger.debug(this, info);        
            }
            
            String formName = this.getDbName();    
            
            //Ask before overwriting a different existing form file
            if(GeneralUtil.notEqualsNullSafe(this.currentFormName, formFileName) &&
                    FileUtil.fileExists(RecordNoteUtil.getFormPath(formName, formFileName))) {
                String info = "FormFileName.already.exist";
                info = GeneralUtil.formatLocalized(info, 
                        GeneralUtil.quoteSingle(formFileName));
                info += GeneralUtil.LINE_SEPARATOR+GeneralUtil.localizedOrKey("Write.over.the.file");
                
                InputDialogs.showChoiceDialog(FormActivity.this, RecordNoteUtil.getWarningLabel(),
                    info,
                    RecordNoteUtil.getYesLabel(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveFormFile(formLinearLayoutListKey, formSavedKey, formFileName, 
                                    formName);    
                        }
                    }, RecordNoteUtil.getNoLabel(), null);  
               
                return true;                
            }
            
            return saveFormFile(formLinearLayoutListKey, formSavedKey, 
                    formFileName, formName);
                
        }   
        
        InputDialogs.showDefaultMessage(FormActivity.this, GeneralUtil.localizedOrKey(strId));
                
        return false;        
        
    }
    
    /**
     * Serialises the session rows into the form file: database, table, version and unit "mm"
     * first, then one row element per row with its height and its fields. Gap views, views without
     * a non-negative x and zero-width views are not written. On success the file list cache is
     * cleared and the name becomes current. The load button is enabled and the saved flag set, and
     * the form counts as unchanged.
     */
    private boolean saveFormFile(
            String formLinearLayoutListKey, String formSavedKey,
            String formFileName, String formName) {
        
        try {
            ArrayList<Object> result = formLinearLayoutListKey == null ? null : 
                (ArrayList<Object>) RecordNoteUtil.getSessionValue(formLinearLayoutListKey);
            
            int ix, viewIx, viewCount, iMaxLine, iLastIncRow;
            LinearLayout lineLayout = null;
            int rowCount = GeneralUtil.sizeOf(result);
            // Without any rows nothing is written and false is returned.
            if(rowCount <= 0) return false;
            
            short firstViewIndex;            
    
            StringBuilder sbFile = new StringBuilder();
            
            sbFile.append(GeneralUtil.openingTag(XML_FORM)+GeneralUtil.LINE_SEPARATOR);
            sbFile.append(GeneralUtil.wrapTag(DB_NAME, (Object) formName)+GeneralUtil.LINE_SEPARATOR);
            sbFile.append(GeneralUtil.wrapTag(TABLE_NAME, (Object) this.getCaption())+GeneralUtil.LINE_SEPARATOR);
            sbFile.append(GeneralUtil.wrapTag(XML_VERSION, (Object) Double.toString(CURRENT_FORM_VERSION))+GeneralUtil.LINE_SEPARATOR);
            
            //mm Unit
            sbFile.append(GeneralUtil.wrapTag(
                    XML_UNITWIDTH, (Object) XML_UNIT_MILIMETER)+GeneralUtil.LINE_SEPARATOR);
            
            String rowPartStr = null;
            
            double defaultMm = RecordNoteUtil.getDefaultDimension();        
            // Writing starts after the row-number label when rows have one.
            firstViewIndex = (short) (defaultMm <= 0 ? 0 : 1);
            
            //After the first rows only one empty row in a row is written directly
            iMaxLine = MAXINSTANTROWCOUNT_BEFORE_WARN;
            iLastIncRow = 0;
            
            for(ix = 0; ix < rowCount; ix++) {    
                
                // rowPartStr collects the text of held-back empty rows; it is only reset after
                // being appended to the file.
                if(rowPartStr == null) {
                    rowPartStr = "";
                }
                
                rowPartStr += GeneralUtil.LINE_SEPARATOR;
                rowPartStr += GeneralUtil.openingTag(XML_ROW)+GeneralUtil.LINE_SEPARATOR;
                lineLayout = (LinearLayout) result.get(ix);
                
                rowPartStr += " "+GeneralUtil.wrapTag(KEY_VIEW_HEIGHT, (Object) GeneralUtil.stripTrailingZeroNumber(Double.toString(this.getRowHeight(lineLayout))))+GeneralUtil.LINE_SEPARATOR;
                viewCount = lineLayout.getChildCount();                
                
                int viewSortIx = 0;
                
                // viewCount counts every child, so a row with only gap views left would still
                // count as non-empty below.
                for(viewIx = firstViewIndex; viewIx < viewCount; viewIx++) { 
                    View view = lineLayout.getChildAt(viewIx);
                    FormField columnProperties = RecordNoteUtil.getFormOfView(view);
                    double xmm = RecordNoteUtil.getNumberOrDefault(columnProperties, -1);
                    if(xmm < 0) continue;
                    
                    String viewValue = columnProperties.getViewType();
                    if(viewValue == null) continue;

                    double widthmm = RecordNoteUtil.getWidthFactor(columnProperties);
                    if(widthmm <= 0) continue;
               
                    // Views after the first are separated by a blank line.
                    if(viewSortIx > 0) rowPartStr += GeneralUtil.LINE_SEPARATOR;
                    viewSortIx += 1;
                    viewSortIx = (short) viewSortIx;
                    
                    rowPartStr += " "+GeneralUtil.openingTag(XML_VIEW)+GeneralUtil.LINE_SEPARATOR;
                    
                    // Converts the shown, localized type back to the name stored in files.
                    viewValue = RecordNoteUtil.getFieldTypeLabel(viewValue);
                    
                    rowPartStr += "  "+GeneralUtil.wrapTag(XML_VIEW_TYPE, (Object) viewValue)+GeneralUtil.LINE_SEPARATOR;
                    
                    String idValue = columnProperties.getId();
                    if(GeneralUtil.isNotBlank(idValue)) {
                        rowPartStr += "  " + GeneralUtil.wrapTag(XML_VIEW_ID, (Object) idValue)+GeneralUtil.LINE_SEPARATOR;
                    }
                    
                    viewValue = columnProperties.getValue();                    
                    if(viewValue != null) {
                        rowPartStr += "  "+GeneralUtil.wrapTag(KEY_VIEW_VALUE, (Object) viewValue)+GeneralUtil.LINE_SEPARATOR;
                    }
                    String align = GeneralUtil.alignmentNameOf(columnProperties.getAlign());

                    rowPartStr += "  "+GeneralUtil.wrapTag(KEY_VIEW_ALIGN, (Object) align)+GeneralUtil.LINE_SEPARATOR;

                    String valignRep = GeneralUtil.firstValueText(columnProperties.getVAlign());
                    
                    if(GeneralUtil.isNotBlank(valignRep)) {
                        rowPartStr += "  "+GeneralUtil.wrapTag(KEY_VIEW_VALIGN, (Object) valignRep)+GeneralUtil.LINE_SEPARATOR;
                    }
                    
                    rowPartStr += "  "+GeneralUtil.wrapTag(KEY_VIEW_FONT_SIZE, (Object) columnProperties.getFontSize())+GeneralUtil.LINE_SEPARATOR;
                    
                    // The typeface read by loadFormFile is written back (BaseForm keeps it as the tooltip).
                    String typefaceName = columnProperties.getTooltip();
                    if(GeneralUtil.isNotBlank(typefaceName)) {
                        rowPartStr += "  "+GeneralUtil.wrapTag(KEY_VIEW_TYPEFACE, (Object) typefaceName)+GeneralUtil.LINE_SEPARATOR;
                    }
                    
                    rowPartStr += "  "+GeneralUtil.wrapTag(KEY_VIEW_POSITIONX, (Object) GeneralUtil.stripTrailingZeroNumber(
                            Double.toString(xmm)))+GeneralUtil.LINE_SEPARATOR;

                    rowPartStr += "  "+GeneralUtil.wrapTag(KEY_VIEW_WIDTH, (Object) GeneralUtil.stripTrailingZeroNumber(
                            Double.toString(widthmm)))+GeneralUtil.LINE_SEPARATOR;

                    viewValue = columnProperties.getInitExpression();
                    if(GeneralUtil.isNotBlank(viewValue)) {
                        // A plain identifier as initial expression gets quoted; literals,
                        // functions and composite expressions are written unchanged.
                        viewValue = this.quoteIdentifier(viewValue);
                        rowPartStr += "  "+GeneralUtil.wrapTag(KEY_INITIAL_VALUE, (Object) viewValue)+GeneralUtil.LINE_SEPARATOR;
                    }
                    
                    viewValue = columnProperties.getVisible();
                    if(GeneralUtil.isNotBlank(viewValue)) {        
                        rowPartStr += "  "+GeneralUtil.wrapTag(KEY_VIEW_VISIBLE, (Object) viewValue)+GeneralUtil.LINE_SEPARATOR;
                    }
                  
                    TableDef valueOptions = columnProperties.getValueOptions();
                    viewValue = valueOptions == null ? null : valueOptions.getSource();
                    if(GeneralUtil.isNotBlank(viewValue)) {
                        // The options source is wrapped in line breaks so multi-line definitions
                        // sit on their own lines inside the tag.
                        viewValue = GeneralUtil.LINE_SEPARATOR+viewValue;
                        viewValue = viewValue + GeneralUtil.LINE_SEPARATOR;
                        
                        rowPartStr += GeneralUtil.LINE_SEPARATOR + " " + 
                            GeneralUtil.wrapTag(KEY_VIEW_VALUE_OPTIONS, (Object) viewValue)+GeneralUtil.LINE_SEPARATOR;
                    }
                    
                    //Events
                    viewValue = columnProperties.getOnSetXml();
                    if(GeneralUtil.isNotBlank(viewValue)) {
                        rowPartStr += GeneralUtil.LINE_SEPARATOR+viewValue+GeneralUtil.LINE_SEPARATOR;
                    }
                    
                    viewValue = columnProperties.getOnChangeXml();
                    if(GeneralUtil.isNotBlank(viewValue)) {
                        rowPartStr += GeneralUtil.LINE_SEPARATOR+viewValue+GeneralUtil.LINE_SEPARATOR;
                    }
                    
                    viewValue = columnProperties.getOnLinkResultOkayXml();
                    if(GeneralUtil.isNotBlank(viewValue)) {
                        rowPartStr += GeneralUtil.LINE_SEPARATOR+viewValue+GeneralUtil.LINE_SEPARATOR;
                    }
                    
                    viewValue = columnProperties.getOnClickXml();
                    if(GeneralUtil.isNotBlank(viewValue)) {
                        rowPartStr += GeneralUtil.LINE_SEPARATOR+viewValue+GeneralUtil.LINE_SEPARATOR;
                    }
                    
                    rowPartStr += " "+GeneralUtil.closingTag(XML_VIEW)+GeneralUtil.LINE_SEPARATOR;                    
                }
                
                rowPartStr += GeneralUtil.closingTag(XML_ROW) + GeneralUtil.LINE_SEPARATOR;
                
                // Past row index 4, an empty row (nothing after the label) is written only when
                // the row before was not empty. Later consecutive empty rows are held in
                // rowPartStr and written with the next row that has content. Example: rows 6, 7
                // and 8 empty at the end: row 6 is written, and rows 7 and 8 stay held and are
                // never written.
                boolean mayDropLine = ix > iMaxLine && viewCount <= firstViewIndex;
                boolean keepLine = true;
                if(mayDropLine) {
                    if(iLastIncRow < 1) {
                        iLastIncRow += 1;
                        iLastIncRow = (short) iLastIncRow;
                    }
                    else keepLine = false;
                }
                else {
                    iLastIncRow = 0;
                }
                
                //Held back empty rows are written together with the next kept row
                if(keepLine) {
                    sbFile.append(rowPartStr);
                    rowPartStr = null;
                }
                
            }            
            // Any rows still held back at this point are dropped.
            sbFile.append(GeneralUtil.closingTag(XML_FORM));
            
            // A non-null result of saveFileIfMatch counts as saved.
            boolean saved = (RecordNoteUtil.saveFileIfMatch(formName, 
                formFileName, sbFile.toString()) != null);
            
            if(saved) {
                this.copiedLines = null;
                this.currentFormName = formFileName;
               
                String info = "FormFileName.saved";
                info = GeneralUtil.formatLocalized(info, 
                        GeneralUtil.quoteSingle(formFileName));

                InputDialogs.showToastLong(this, info);
                
                if(this.imgBtnLoad != null)
                    imgBtnLoad.setEnabled(true);

                if(formSavedKey != null)
                    RecordNoteUtil.putSessionValue(formSavedKey, Boolean.TRUE);
                
                this.hasContentChanged = false;
            }
            
            return saved;
            
        }
        catch (Exception ex) {
            InputDialogs.showWarning(FormActivity.this, GeneralUtil.describeException(ex));
        }        
        
        return false;        
    }
    
    /**
     * Opens the field dialog with the request code in the extras. The FormField becomes the active
     * form, which is how FormViewTypeActivity receives it and hands back its edited state. The
     * target row and view are remembered for onActivityResult. Any earlier pending request is
     * overwritten.
     */
    private boolean startFormViewActivity(int requestCode, FormField formField, 
            LinearLayout parentLayout, View selectedView) {
        
        final Intent i = new Intent(FormActivity.this, FormViewTypeActivity.class);
        i.putExtra(REQUEST_CODE_KEY, requestCode);  
        
        formField.setContext(FormActivity.this);                
        RecordNoteUtil.setActiveForm(formField);
        
        this.pendingLayout = parentLayout;
        this.pendingView = selectedView;
        
        startActivityForResult(i, requestCode);        
        
        return true;
        
    }
    
    /**
     * Opens the line operations for the row-number label that was clicked. Its Integer tag is the
     * 1-based row number, and a missing or non-positive tag does nothing. Row 1 gets no "move up"
     * entry.
     */
    private boolean showRowMenu(View view) {
        
        int rowIndex = GeneralUtil.toIntOrZero(view == null ? null : view.getTag());
        
        if(rowIndex <= 0) return false;
        
        String operationHeader = GeneralUtil.formatLocalized(
            "LineX.Operations", 
            Integer.toString(rowIndex));
        
        final int finalRow = rowIndex;
        // Replaces the shared records list; handleOperation resolves the picked index against it.
        records = buildOperationList(rowIndex);
        
        DialogInterface.OnClickListener rowListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                FormActivity.this.handleOperation(index, finalRow);
            }
        };
        
        final ListPickerDialog dialog = new ListPickerDialog(FormActivity.this, operationHeader, records, rowListener);
        dialog.show();
           
        return true;                    
    }
    
    /**
     * Maps the picked entry to an action by comparing its text with the same localized labels used
     * to build the list, so the order of entries does not matter. The row number is 1-based and is
     * passed on unchanged.
     */
    private boolean handleOperation(int operationIndex, int rowIndex) {       
    
        int len = GeneralUtil.sizeOf(records);
        if(len <= 0 || operationIndex >= len) 
            return false; 
        
        Object opObj = records.get(operationIndex);
        
        String operation = GeneralUtil.firstValueText(opObj);       

        String insertLine = this.getInsertLineText();
        String deleteLine = this.getDeleteLineText();
        String lineHeight = this.getLineHeightText();
        String moveUpLine = this.getMoveUpLineText();
        
        if(GeneralUtil.equalsNullSafe(operation, insertLine)) {
            return insertRow(rowIndex);
        } 
        
        else if(GeneralUtil.equalsNullSafe(operation, deleteLine)) {
            return deleteRow(rowIndex);
        }
        
        else if(GeneralUtil.equalsNullSafe(operation, lineHeight)) {
            return updateRowHeight(rowIndex);
        }
        
        else if(GeneralUtil.equalsNullSafe(operation, moveUpLine)) {
            return moveRowUp(rowIndex);
        }       
        
        return false;
    }   
    
    @Override
    public boolean canGoBack() {
        // Only loads content into the ad layout; it has nothing to do with back navigation here.
        return RecordNoteUtil.loadAdsInto(this, (LinearLayout) findViewById(R.id.adLayout));
    }
    
    //Id and type of every typed view in the form
    protected ArrayList<Object> listTypedViews() {
        LinearLayout mainLayoutReferance = this.mainLayout;
        
        if(mainLayoutReferance == null) return null;
        
        ArrayList<Object> variableList = new ArrayList<Object>();
        ArrayList<Object> variableCounterpart;
        String name, typeText;
        
        LinearLayout rowLayout = null;
        View view = null;
        FormField fieldProperties = null;  
        
        int rowCount = mainLayoutReferance.getChildCount();
        int columnCount, ix, jx;
    
        for(ix = 0; ix < rowCount; ix++) {
            view = mainLayoutReferance.getChildAt(ix);
            
            if(view == null || !(view instanceof LinearLayout)) continue;
            
            rowLayout = (LinearLayout) view;
            columnCount = rowLayout.getChildCount();
            
            for(jx = 0; jx < columnCount; jx++) {
                view = rowLayout.getChildAt(jx);                
            
                fieldProperties = RecordNoteUtil.getFormOfView(view);                      
                
                if(fieldProperties == null) continue;   
                
                typeText = fieldProperties.getViewType();
                
                if(typeText == null) continue;   
                
                name = fieldProperties.getId();
                
                if(name == null) continue;   
                
                variableCounterpart = new ArrayList<Object>();
                variableCounterpart.add(name);
                variableCounterpart.add(typeText);                
        
                variableList.add(variableCounterpart.toArray());               
                
            }
        }
        
        return variableList;       
        
    }
    
    
    /**
     * EditText whose touch events all go to the given listener when one is set. The listener
     * returns true, so the EditText's own touch handling (cursor, focus) never runs.
     */
    private class TouchEditText extends EditText {
        private View.OnTouchListener handleTouchListener;

        public TouchEditText(Context context, View.OnTouchListener handleTouchListener) {
            super(context);            
            this.handleTouchListener = handleTouchListener;
        }  

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            View.OnTouchListener lvHandleTouchListener = this.handleTouchListener;
            
            return lvHandleTouchListener == null ? super.onTouchEvent(event) :
                lvHandleTouchListener.onTouch(this, event);            
        }  

    }

    /**
     * Horizontal row layout that sends touches on its own empty space to the given listener; the
     * fields inside it keep their own handling.
     */
    private class TouchLinearLayout extends LinearLayout {
        private View.OnTouchListener handleTouchListener;

        public TouchLinearLayout(Context context, View.OnTouchListener handleTouchListener) {
            super(context);            
            this.setOrientation(LinearLayout.HORIZONTAL);
            this.handleTouchListener = handleTouchListener;
        }  

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            View.OnTouchListener lvHandleTouchListener = this.handleTouchListener;            
            
            return lvHandleTouchListener == null ? super.onTouchEvent(event) :
                lvHandleTouchListener.onTouch(this, event);            
        }

    }
    
    //Touch handling of the views inside a row
    private View.OnTouchListener getHandleLeftTouchListener() {
        
        // One listener instance serves every field, so its start coordinates are shared; this
        // works because touch gestures arrive one after another.
        View.OnTouchListener findOnTouchListener = this.handleLeftTouchListener;
        if(findOnTouchListener != null) return findOnTouchListener;
        
        findOnTouchListener = new View.OnTouchListener() {
            
            private float startX;
            private float startY;
            private float beginX;
            private float beginY;
            
            @Override
            public boolean onTouch(View v, MotionEvent lvMotionEvent) {                 
                 
                // Returning true for every event, down included, keeps the move and up events of
                // the gesture coming to this listener.
                final int action = lvMotionEvent.getAction();
            
                boolean triggered = false;
                switch(action) {
                    case MotionEvent.ACTION_DOWN:  
                        startX = beginX = lvMotionEvent.getX();
                        startY = beginY = lvMotionEvent.getY();
                        break;    
                    case MotionEvent.ACTION_MOVE:  
                        break;                            
                    case MotionEvent.ACTION_CANCEL:  
                        beginX = lvMotionEvent.getX();
                        beginY = lvMotionEvent.getY();
                        break;                
                    case MotionEvent.ACTION_UP:                      
                        beginX = lvMotionEvent.getX();
                        beginY = lvMotionEvent.getY();
                                               
                        //Long press without moving asks to delete, otherwise swipe or edit
                        float distance = Math.abs(beginX - startX);
                        long deltaTime = lvMotionEvent.getEventTime() - lvMotionEvent.getDownTime();
                        if(distance <= VIEW_CONTEXT_MENU_TOUCH_TOLERANCE && 
                                deltaTime >= VIEW_CONTEXT_MENU_WAIT_MILLISEC) {
                            
                            triggered = FormActivity.this.handleTap(v, startX, startY);
                        }
                        
                        if(!triggered) {
                            FormActivity.this.handleSwipe(v, startX, beginX, startY, beginY);
                        }
                        break;
                }    
                
                return true;
            }
          
        };
        
        return this.handleLeftTouchListener = findOnTouchListener;
    }
    
    //Touch handling of the empty parts of a row
    private View.OnTouchListener getHandleRightTouchListener() {
        
        View.OnTouchListener findOnTouchListener = this.handleRightTouchListener;
        if(findOnTouchListener != null) return findOnTouchListener;
        
        // Row-level counterpart of the field listener with the same timing rules; x is relative to
        // the row, including the row-number label.
        findOnTouchListener = new View.OnTouchListener() {
            
            private float startX;
            private float startY;
            private float beginX;
            private float beginY;
            
            @Override
            public boolean onTouch(View vParent, MotionEvent lvMotionEvent) {                 
                 
                final int action = lvMotionEvent.getAction();
            
                boolean triggered = false;
                switch(action) {
                    case MotionEvent.ACTION_DOWN: 
                        startX = beginX = lvMotionEvent.getX();
                        startY = beginY = lvMotionEvent.getY();
                        break;    
                    case MotionEvent.ACTION_MOVE:  
                        break;                            
                    case MotionEvent.ACTION_CANCEL:
                        beginX = lvMotionEvent.getX();
                        beginY = lvMotionEvent.getY();
                        break;                 
                    case MotionEvent.ACTION_UP:                      
                        beginX = lvMotionEvent.getX();
                        beginY = lvMotionEvent.getY();
                        
                        float distance = Math.abs(beginX - startX);
                        long deltaTime = lvMotionEvent.getEventTime() - lvMotionEvent.getDownTime();
                        if(distance <= VIEW_CONTEXT_MENU_TOUCH_TOLERANCE && 
                                deltaTime >= VIEW_CONTEXT_MENU_WAIT_MILLISEC) {
                            
                            triggered = FormActivity.this.handleLeftTap(vParent, startX, startY);
                        }
                                               
                        if(!triggered) {
                            FormActivity.this.handleLeftSwipe(vParent, startX, beginX, startY, beginY);
                        }
                        break;
                }    
                
                return true;
            }
          
        };
        
        return this.handleRightTouchListener = findOnTouchListener;
    }
    
    
    /**
     * Long press on empty row space or on a label-type field: the x is shifted by the row-number
     * column width and converted to mm to find the field under it. Plain TextView labels have no
     * listener of their own, so this lookup is how they are reached. Example: a 96 px label column
     * and a press at 300 px look at 204 px.
     */
    private boolean handleLeftTap(View rowLayout, float firstx, float firsty) {
        if(rowLayout == null) return false;
        
        LinearLayout layout = (LinearLayout) rowLayout;
        
        int leftx = (int) (firstx - RecordNoteUtil.getDefaultRowHeightPx(this));
        
        // A press on the row-number column itself finds no field.
        if(leftx < 0) return false;
            
        View view = this.findViewAtX(layout, false, RecordNoteUtil.pxToMm(this, leftx));
        
        if(view == null) {
            return false;        
        } 
        
        return this.requestDeleteView(layout, view);
    }
    
    /**
     * Short tap or swipe on a row: on empty space a tap that moved less than 3 px adds a new field
     * at that x, and a longer movement is ignored. Over a field (found by x, so label-type
     * TextViews too) it drags or edits exactly as handleSwipe does. A touch starting in the
     * row-number column is consumed without action.
     */
    private boolean handleLeftSwipe(View rowLayout, float firstx, float lastx, float firsty, float lasty) {
        if(rowLayout == null) return false;
        
        LinearLayout layout = (LinearLayout) rowLayout;
        
        int leftx = (int) (firstx - RecordNoteUtil.getDefaultRowHeightPx(this));
        
        if(leftx < 0) return true;
        
        double leftxmm = RecordNoteUtil.pxToMm(this, leftx);        
        
        View view = this.findViewAtX(layout, false, leftxmm);
        float diff = lastx - firstx;
        float distance = java.lang.Math.abs(diff);
        if (view == null) {
            //A tap on an empty place adds a new view there
            if(distance >= LEASTSWIPEHORIZ) {
                return false;
            }
            return this.addRowWithHeight(layout, leftxmm);
        }
        
        if (distance >= MINSWIPEHORIZ) {
            short rate = (short) (int) (diff / MINSWIPEVERT_STEP);
            return this.dragView(layout, view, rate);
        }
        return editView(layout, view);
        
    }
    
    
    /**
     * Removes one field and rebuilds the remaining fields of the row in x order, so the gaps
     * around the removed field merge into one.
     */
    private boolean removeViewFromRow(LinearLayout rowLayout, View view) {
        
        if(rowLayout == null || view == null) return false;
        
        rowLayout.removeView(view);
        
        int viewCount = rowLayout == null ? 0 : rowLayout.getChildCount();
        short firstIndex = (short) (RecordNoteUtil.getDefaultDimension() <= 0 ? 0 : 1);
        ArrayList<View> viewsToRead = new ArrayList<View>();

        // Collected right to left; layoutViews adds them back in reverse, which restores ascending
        // x.
        for(int viewIndex = viewCount - 1; viewIndex >= firstIndex; viewIndex--) {           
            view = rowLayout.getChildAt(viewIndex);   
            rowLayout.removeViewAt(viewIndex);
            
            FormField oldFieldProperties = RecordNoteUtil.getFormOfView(view);
            
            if(oldFieldProperties.getViewType() == null) 
                continue;
            
            viewsToRead.add(view);
        }     
        
        this.layoutViews(rowLayout, viewsToRead);
        
        this.hasContentChanged = true; 
        
        return true;
    }
    
    /**
     * Row height in mm from the row's tag map; a null row, a missing tag or a missing height gives
     * the default dimension.
     */
    private double getRowHeight(LinearLayout rowLayout) {
        
        double defaultMm = RecordNoteUtil.getDefaultDimension();
        
        if(rowLayout == null) return defaultMm;
        
        HashMap<String, Object> currentTag = (HashMap<String, Object>) rowLayout.getTag();
        
        Object height = currentTag == null ? null : currentTag.get(KEY_VIEW_HEIGHT);
        
        return GeneralUtil.toDoubleOr(height, defaultMm);
    }
    
    //Adds the views in reverse list order and fills the spaces between them with gap views
    private int layoutViews(LinearLayout rowLayout, ArrayList<View> readViews) {        
        
        int viewCount = GeneralUtil.sizeOf(readViews);
        double cursorEnd = 0, xmm, widthmm;
        View view = null;
        FormField fieldProperties = null;
        View viewGap = null;
     
        for (int viewIndex = viewCount - 1; viewIndex >= 0; viewIndex--) {
            
            view = readViews.get(viewIndex);            
            fieldProperties = RecordNoteUtil.getFormOfView(view);            
            xmm = RecordNoteUtil.getNumberOrDefault(fieldProperties, -1);
            
            widthmm = RecordNoteUtil.getWidthFactor(fieldProperties);
            
            if(cursorEnd < xmm) {
                viewGap = this.createGapView(cursorEnd, GeneralUtil.roundTo2(xmm - cursorEnd));
                
                if(viewGap != null)
                    rowLayout.addView(viewGap);
            }
            
            rowLayout.addView(view);     
                        
            cursorEnd = GeneralUtil.roundTo2(xmm + widthmm);
            
        }
        return viewCount;
    }
    
    /**
     * Accepts heights from a third of the default dimension up to ten times it; example with a
     * default of 8 mm: 2.67..80 mm. Other values only show a message.
     */
    private boolean setRowHeight(LinearLayout rowLayout, double height) {
        
        if(rowLayout == null) return false;
        
        double defaultMm = RecordNoteUtil.getDefaultDimension();
        
        if(height < defaultMm / 3 || height > defaultMm * 10) {
            
            String info = "X.data.is.invalid";
            info = GeneralUtil.formatLocalized(info,
                GeneralUtil.localizedOrKey("Line.Height"));   
            InputDialogs.showDefaultMessage(FormActivity.this, info);
            
            return false;
        }
        
        int newPixels = RecordNoteUtil.mmToPx(FormActivity.this, height);
            
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, newPixels);
        rowLayout.setLayoutParams(layoutParams);       
        
        return this.tagRowHeight(rowLayout, height);
    }
    
    //Asks for the label and edit widths one after the other, then builds the default form
    private boolean promptColumnWidths(final LinearLayout parentLayout,  
            final String formLinearLayoutListKey, final HashMap<String, Object> widthMap) {              
        
        if(widthMap == null) return false;
        
        double screenWidthmm = RecordNoteUtil.pxToMm(this, RecordNoteUtil.getScreenWidthPx(this));
        
        String skipKey = VIEW_LABEL_WIDTH;
        double width = GeneralUtil.toDoubleOr(widthMap.get(skipKey), -1d);
        String info;        
        
        int typeCode;
        
        if (width < 0D) {
            
            // Example: a 70 mm wide screen proposes 24.5 mm.
            width = screenWidthmm * 0.35;
            
            width = width < MIN_LABEL_WIDTHMM ? MIN_LABEL_WIDTHMM : (
                    width > MAX_LABEL_WIDTHMM ? MAX_LABEL_WIDTHMM : width);
            
            info = "Enter.Label.Width";
            info = GeneralUtil.localizedOrKey(info) + ", "+this.getUnitLabel()+": mm";            
            
            DialogInterface.OnClickListener subListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    double enteredWidth = GeneralUtil.toDoubleFromText(InputDialogs.getEnteredText());
                    widthMap.put(VIEW_LABEL_WIDTH, enteredWidth);
                    
                    promptColumnWidths(parentLayout, formLinearLayoutListKey, widthMap);
                }
            };
            
            typeCode = RecordNoteUtil.getNumberTypeCode();

            InputDialogs.showInputDialog(FormActivity.this, info,
                Double.toString(width), typeCode, subListener); 
        
            return true;
        }
        else if(width > screenWidthmm) {
            
            String tableRep = "Label.Width";
            tableRep = GeneralUtil.localizedOrKey(tableRep);                
            
            info = "X.data.is.too.big.Maximum.value.can.be.Y";
            info = GeneralUtil.formatTemplateOne(info, tableRep, Double.toString(screenWidthmm)+"mm");
            
            InputDialogs.showDefaultMessage(FormActivity.this, info);
            
            return false;
        }
        
        skipKey = VIEW_EDITTEXT_WIDTH;
        double width2 = GeneralUtil.toDoubleOr(widthMap.get(skipKey), -1);
        
        if (width2 < 0D) { 
            
            // Leaves room for the label, the row-number column and 2 mm. Example: 70 - 24.5 - 8 -
            // 2 = 35.5 mm.
            width2 = screenWidthmm - width - RecordNoteUtil.getDefaultDimension() - 2;
            
            width2 = width2 < MIN_EDITTEXT_WIDTHMM ? MIN_EDITTEXT_WIDTHMM : (
                    width2 > MAX_EDITTEXT_WIDTHMM ?  MAX_EDITTEXT_WIDTHMM : width2);
            
            info = "Enter.EditText.Width";
            info = GeneralUtil.localizedOrKey(info)+", "+this.getUnitLabel()+": mm";
            
            DialogInterface.OnClickListener subListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    double enteredWidth = 
                        GeneralUtil.toDoubleFromText(InputDialogs.getEnteredText());
                    widthMap.put(VIEW_EDITTEXT_WIDTH, enteredWidth);
                    
                    promptColumnWidths(parentLayout, formLinearLayoutListKey, widthMap);
                }
            };
            
            typeCode = RecordNoteUtil.getNumberTypeCode();
            
            InputDialogs.showInputDialog(FormActivity.this, info,
                    Double.toString(width2), typeCode, subListener); 
        
            return true;            
        }
        else if(width2 > screenWidthmm) {
            String info1 = "EditText.Width";
            info1 = GeneralUtil.localizedOrKey(info1);
            
            info = "X.data.is.too.big.Maximum.value.can.be.Y";
            info = GeneralUtil.formatTemplateOne(info, info1,
                    Double.toString(screenWidthmm)+"mm");
            
            InputDialogs.showDefaultMessage(FormActivity.this, info);
            
            return false;            
            
        }
        
        // Reached only when both widths are stored and within the screen width.
        return addDefaultRows(parentLayout, formLinearLayoutListKey, width, width2) > 0;
        
    }
    
    /**
     * Removes row n (1-based) together with its separator, then renumbers the rows after it. A
     * form with a single row (two children) keeps it.
     */
    private boolean deleteRow(int operationIndex) {
        
        ArrayList<LinearLayout> result = formLinearLayoutListKey == null ? null : 
                (ArrayList<LinearLayout>) RecordNoteUtil.getSessionValue(formLinearLayoutListKey);       
        
        if(result == null) return false;
        if(this.mainLayout == null) return false;
        
        int rowIndex = operationIndex - 1;
        
        if(mainLayout.getChildCount() <= 2) return false;
        
        //Each row is followed by its separator
        mainLayout.removeViews(rowIndex * 2, 2);             
        
        result.remove(rowIndex);
        
        return renumberRows(result, rowIndex);        
    }    
    
    
    /**
     * Keeps other entries of the row's tag map and stores the height in mm, which getRowHeight and
     * saveFormFile read back.
     */
    private boolean tagRowHeight(LinearLayout rowLayout, double lineHeight) {        
        if(rowLayout == null) return false;
        
        HashMap<String, Object> currentTag = (HashMap<String, Object>) rowLayout.getTag();
        if(currentTag == null)
            currentTag = new HashMap<String, Object>();
        
        currentTag.put(KEY_VIEW_HEIGHT, lineHeight);
        rowLayout.setTag(currentTag);  
        
        this.hasContentChanged = true;
        
        return true;
        
    }    
    
    /**
     * Opens the field dialog with action Delete; the field is only removed from the row when that
     * dialog returns RESULT_OK.
     */
    private boolean requestDeleteView(LinearLayout parentLayout, View view) {
        
        FormField fieldProperties = RecordNoteUtil.getFormOfView(view);
        
        String passText = KEY_VIEW_ON_DELETE;
        fieldProperties.setAction(passText);              
        
        return startFormViewActivity(VIEW_DELETE_REQUEST_CODE, 
                fieldProperties, parentLayout, view);             
    }    
    
    /**
     * Inserts an empty default-height row before row n (1-based), so the new row takes number n
     * and the rows after it are renumbered from index n. The separator is added first and the row
     * at the same index, so the row ends up before its separator.
     */
    private boolean insertRow(int operationIndex) {
        
        ArrayList<LinearLayout> result = formLinearLayoutListKey == null ? null : 
                (ArrayList<LinearLayout>) RecordNoteUtil.getSessionValue(formLinearLayoutListKey);       
        
        if(result == null) return false;
        if(this.mainLayout == null) return false;
        
        int rowIndex = operationIndex - 1;
        double rowHeight = RecordNoteUtil.getDefaultDimension();        
        // Labelled with rowIndex+1, the number of the row it replaces; for example, inserting at
        // row 3 gives a new "[3]".
        LinearLayout newLine = this.createRow(rowIndex, rowHeight);        
        
        result.add(rowIndex, newLine);
        
        int firstInsertingIndex = 2 * rowIndex;
        this.addSeparatorAt(mainLayout, firstInsertingIndex);
        mainLayout.addView(newLine, firstInsertingIndex);          
        
        if(rowHeight <= 0) return true;   
        
        return renumberRows(result, operationIndex);
    }    
    
    /**
     * Asks for a new height for row n, prefilled with its current height. Text that cannot be read
     * as a number becomes 8.0 mm before setRowHeight checks the range.
     */
    private boolean updateRowHeight(int operationIndex) {
        
        ArrayList<LinearLayout> result = formLinearLayoutListKey == null ? null : 
                (ArrayList<LinearLayout>) RecordNoteUtil.getSessionValue(formLinearLayoutListKey);       
        
        if(result == null) return false;
        if(this.mainLayout == null) return false;
        
        int len = GeneralUtil.sizeOf(result);
        if(operationIndex <= 0 || operationIndex > len) return false;
        
        LinearLayout lineLayout = result.get(operationIndex - 1);
        
        String title = GeneralUtil.localizedOrKey("Update.Line.Height") + ", "+this.getUnitLabel()+": mm";
        String typed = Double.toString(this.getRowHeight(lineLayout));
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                double height = GeneralUtil.toDoubleOr(InputDialogs.getEnteredText(), 8.0);
                
                setRowHeight(lineLayout, height);
            }
        };
        
        int typeCode = RecordNoteUtil.getNumberTypeCode();
        
        InputDialogs.showInputDialog(FormActivity.this, title, typed, 
                typeCode, listener);              
        
        return true;
    }
    
    /**
     * Swaps row n with row n-1. Both rows are rebuilt with createRow at the other's index, so
     * their number labels stay right, and their fields are copied over. Only the two row children
     * of mainLayout are replaced; the separators between them stay. Example: moving row 3 up
     * replaces children 2 and 4.
     */
    private boolean moveRowUp(int operationIndex) {
        
        ArrayList<LinearLayout> result = formLinearLayoutListKey == null ? null : 
                (ArrayList<LinearLayout>) RecordNoteUtil.getSessionValue(formLinearLayoutListKey);       
        
        if(result == null) return false;
        if(this.mainLayout == null) return false;
        
        int len = GeneralUtil.sizeOf(result);
        
        if(operationIndex <= 1 || operationIndex > len) return false;
            
        int lastIndex = operationIndex - 1;
        int firstIndex = lastIndex - 1;
       
        LinearLayout firstLayout = result.get(lastIndex);   
        LinearLayout lastLayout = result.get(firstIndex);   
        
        // Both removals use the same index because the first one shifts the second row down into
        // it.
        result.remove(firstIndex);
        result.remove(firstIndex);
            
        //Swap two rows by rebuilding them
        LinearLayout reProcessLayout = this.createRow(
                firstIndex, this.getRowHeight(firstLayout));
        this.copyRows(firstLayout, reProcessLayout);
        
        LinearLayout replaceLayout = this.createRow(
                lastIndex, this.getRowHeight(lastLayout));
        this.copyRows(lastLayout, replaceLayout);
        
        // Added in reverse so the moved-up row ends at firstIndex and the other one right after
        // it.
        result.add(firstIndex, replaceLayout);
        result.add(firstIndex, reProcessLayout);
        
        int firstMoveableIndex = 2 * firstIndex;
        
        mainLayout.removeViewAt(firstMoveableIndex);
        mainLayout.addView(reProcessLayout, firstMoveableIndex);        
        
        firstMoveableIndex = 2 * lastIndex;
        
        mainLayout.removeViewAt(firstMoveableIndex);    
        mainLayout.addView(replaceLayout, firstMoveableIndex);   
        
        this.hasContentChanged = true;
        
        return true;
    }
    
    
    /**
     * Reports RESULT_OK to the caller only when the session records a successful save during this
     * session; otherwise RESULT_CANCELED.
     */
    private boolean exitForm(String formSavedKey) {
        
        int resultCode = RESULT_OK;
        
        if(formSavedKey == null || 
                !GeneralUtil.equalsNullSafe(
                        RecordNoteUtil.getSessionValue(formSavedKey), Boolean.TRUE)) 
            resultCode = RESULT_CANCELED;
        
        return returnResult(resultCode);
    }
    
    //Quotes a single plain identifier; literals, expressions and functions stay as they are
    private String quoteIdentifier(String text) {
        if(text == null || ExpressionEvaluator.parseLiteral(text) != null) return text;
        
        String operatorChars = "+-*/=<>!()'";
        // Operators, parentheses and quotes act as separators and are returned as tokens, so any
        // operator makes more than one token.
        Tokenizer tokens = ExpressionEvaluator.tokenize(text,
                " \t\n\r\f"+operatorChars, true);
        
        int len = tokens == null ? 0 : tokens.size();
        if(len != 1) return text;
        
        if(ExpressionEvaluator
                .isFunctionOrAggregate(text)) 
            return text;
        
        return GeneralUtil.quoteSingle(text);
    }
    
    /**
     * Starts the default-form builder when the picked operation is "New Table Form"; the width map
     * is reset so both widths are asked again.
     */
    private boolean createNewTable(int operationIndex) {
        
        int len = GeneralUtil.sizeOf(records);
        if(len <= 0) return false; 
        if(operationIndex >= len) return false; 
        
        String finalOperationRep = GeneralUtil.firstValueText(records.get(operationIndex));
        
        if(!GeneralUtil.equalsNullSafe(finalOperationRep, 
                this.getNewTableFormLabel())) return false;   
        
        //Clear before start
        this.widthMap = new HashMap<String, Object> ();
        
        return promptColumnWidths(mainLayout, formLinearLayoutListKey, widthMap);
    }    
    
    /**
     * The entries are compared by text in handleOperation, so their order only affects display.
     */
    private ArrayList<Object> buildOperationList(int rowIndex) {
        //The first row cannot be moved up
        boolean isFirstOrSecond = rowIndex <= 1;
        int finalOperationRowIndex = isFirstOrSecond ? 3 : 4;
        
        ArrayList<Object> operationList = new ArrayList<Object> ();
        
        operationList.add(this.getInsertLineText());
        operationList.add(this.getDeleteLineText());
        operationList.add(this.getLineHeightText());
        
        if(finalOperationRowIndex > 3) 
            operationList.add(this.getMoveUpLineText());
        
        return operationList;
    }
    
    private View createSeparator(int hieghtPx) {
        
        View viewLineBorder = new View(FormActivity.this);
        
        LinearLayout.LayoutParams viewLineBorderParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, hieghtPx);
        
        viewLineBorder.setLayoutParams(viewLineBorderParams);
        viewLineBorder.setBackgroundColor(Color.GRAY);
        
        return viewLineBorder;
    }
    
    /**
     * Rewrites the "[n]" label and Integer tag of each row from index operationIndex on to its
     * position+1. It stops with false at the first row that has no children or whose first child
     * is not a TextView. It returns true only when the list is not empty.
     */
    private boolean renumberRows(ArrayList<LinearLayout> rows, int operationIndex) {
        int rowCount = GeneralUtil.sizeOf(rows);     
        LinearLayout row; 
        View firstItem; 
        for(int index = operationIndex; index < rowCount; index++) {  
            row = rows.get(index);
            if(row.getChildCount() == 0) return false;
            
            firstItem = row.getChildAt(0);
            if(!(firstItem instanceof TextView)) return false;
            
            Integer newRowNumber = index + 1;
            
            String rower = "[" + newRowNumber + "]";
        
            ((TextView) firstItem).setText(rower);   
            firstItem.setTag(newRowNumber);
        }   
        
        this.hasContentChanged = true;
        
        if(rowCount > 0) return true;
       
        return false;
    }
   
    private void showDesignAdvice() {
        String localizedSubject = GeneralUtil.localizedOrKey("advise.form.design");
        InputDialogs.showDefaultDialog(FormActivity.this, localizedSubject);
    }
    
    /**
     * The operations list holds only the "New Table Form" entry, and its listener starts
     * createNewTable.
     */
    private boolean showOperations() {
        
        String operationHeader = RecordNoteUtil.getOperationsLabel();
                          
        records = getOperationItems();
        
        DialogInterface.OnClickListener listener = getOperationListener();
          
        final ListPickerDialog dialog = new ListPickerDialog(FormActivity.this, operationHeader, records, listener);
        dialog.show();
          
        return true;
    }    
  
    /**
     * Leaves at once when nothing changed. Otherwise it offers saving, which opens the save dialog
     * without leaving, or exiting without saving.
     */
    private boolean confirmExit() {
        if(!this.hasContentChanged) {
            return this.exitForm(this.formSavedKey);
        }
        
        String warnHeader = RecordNoteUtil.getWarningLabel();
        
        String info = "Your.form.has.been.updated";
        info = GeneralUtil.localizedOrKey(info);
        
        String optionna = "Save.Form";
        optionna = GeneralUtil.localizedOrKey(optionna);

        DialogInterface.OnClickListener subListener0 = new DialogInterface.OnClickListener() {                
            @Override
            public void onClick(DialogInterface dialog, int which) {
               saveFormDialog(formLinearLayoutListKey, formSavedKey);
            }
        };  
        
        String optionnb = "Exit.Without.Save";
        optionnb = GeneralUtil.localizedOrKey(optionnb);        
        
        DialogInterface.OnClickListener subListener1 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitForm(formSavedKey);              
            }
        };
        
        InputDialogs.showChoiceDialog(FormActivity.this, 
                warnHeader, info, optionna, subListener0, 
                optionnb, subListener1);
        
        return true;
    }
    
    /**
     * One listener serves all row-number labels; the clicked label's tag tells it which row was
     * meant.
     */
    private View.OnClickListener getOnIndexClicked() {
        
        if(this.onIndexClicked != null) return this.onIndexClicked;
        
        return this.onIndexClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view){                   
                showRowMenu(view);
            }
        };        
    }
    
    private DialogInterface.OnClickListener getOperationListener() {
        
        if(this.operationListener != null) return this.operationListener;
        
        return this.operationListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                createNewTable(index);
            }
        };
        
    }
    
    /**
     * The localized text is both shown in the row menu and matched against the pick in
     * handleOperation.
     */
    private String getDeleteLineText() {
        String deleteLineHeader = "Delete.Line";
        deleteLineHeader = GeneralUtil.localizedOrKey(deleteLineHeader);
        return deleteLineHeader;
    }

    private String getInsertLineText() {
        String insertLineHeader = "Insert.Line";
        insertLineHeader = GeneralUtil.localizedOrKey(insertLineHeader);
        
        return insertLineHeader;
    }

    private String getLineHeightText() {
        String lineHeightHeader = "Line.Height";
        lineHeightHeader = GeneralUtil.localizedOrKey(lineHeightHeader);
        
        return lineHeightHeader;
    }

    private String getMoveUpLineText() {
        String moveUpLineHeader = "Move.Up.Line";
        moveUpLineHeader = GeneralUtil.localizedOrKey(moveUpLineHeader);
        
        return moveUpLineHeader;
    }
    
    private String getUnitLabel() {
        String mmConst = "Unit"; 
        return GeneralUtil.localizedOrKey(mmConst);
    }

    private String getNewTableFormLabel() {
        String createHeader = "New.Table.Form";
        createHeader = GeneralUtil.localizedOrKey(createHeader);
        
        return createHeader;
    }

    private ArrayList<Object> getOperationItems() {
        if(this.operationItems != null) return this.operationItems;
        
        ArrayList<Object> operationItems = new ArrayList<Object> ();
        operationItems.add(this.getNewTableFormLabel());
        
        return this.operationItems = operationItems; 
    }

}
