/*
 * Turns a container of row layouts, each holding field views, into an HTML page or fixed-width
 * plain text and hands the result to the activity to save. Both exports walk the rows, find each
 * view's form through RecordNoteUtil and scale its width from screen pixels to a page width chosen
 * by orientation (794 or 1123 px, or 80 or 120 characters). exportHtml groups consecutive rows
 * with equal column widths into one table, writes image fields as numbered files after
 * maxImageSize has cleared the old ones, and renders embedded tables with tableToHtml. exportText
 * pads each value to its column and wraps long values onto extra lines when the row is tall
 * enough.
 */
package app.db;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import midavia.recordformnote.RunFormActivity;
import midavia.rfnutil.FileUtil;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.InputDialogs;

/**
 * Exports the rows of a form view as an html page ({@link #exportHtml(LinearLayout)})
 * or as fixed-width plain text ({@link #exportText(LinearLayout)}).
 */
@SuppressWarnings("ConstantConditions")
public class RowExporter {

    /**
     * Source of the screen size, the checkbox options and the save calls for both exports.
     */
    private RunFormActivity activity;
    /** name prefix of the temporary image files created in exportHtml() */
    private final String tempImagePrefix = "TempImage";
    /** extension of the temporary image files */
    private final String imageExtension = "img";

    public RowExporter(RunFormActivity activity) {
        this.activity = activity;
    }

    /* -----------------------------------------------------------------------------*/
    // search temporary image files, delete them and get the maximum file counter
    private int maxImageSize() {
        String folderPath = RecordNoteUtil.getExportFolder();
        String pathSeparator = GeneralUtil.pathSeparator(folderPath);
        int maxImageNo = 0;
        int imageNo;
        // get files with imageExtension. Get max sequence number and delete them
        ArrayList<String> fileNameList = FileUtil.listFileNames(folderPath, imageExtension);
        int size = GeneralUtil.sizeOf(fileNameList);
        String imageName;
        for (int i = 0; i < size; i++) {
            imageName = fileNameList.get(i);
            // skip tempImagePrefix string and get file number
            String withoutExtension = GeneralUtil.withoutExtension(imageName);
            // Drops as many leading characters as the prefix has, so TempImage12.img gives 12; a
            // name without digits there counts as 0.
            String s = GeneralUtil.substringFrom(withoutExtension, tempImagePrefix.length());
            imageNo = GeneralUtil.toIntOrZero(s);
            if (imageNo > maxImageNo) {
                maxImageNo = imageNo;
            }
            // Deletion happens inside the loop, so the old files are gone before the new export
            // writes its images under the next numbers.
            FileUtil.tryDeleteFile(folderPath + pathSeparator + imageName);
        }
        // For example, a highest number of 12 returns 12, so the next image is TempImage13.img. At
        // 9990 or more the counter restarts at 0, so the next image is TempImage1.img.
        return (maxImageNo >= 9990) ? 0: maxImageNo;
    }

    /**
     * Replaces the five markup-sensitive characters with entities, so a<b & c becomes a&lt;b &amp;
     * c; null input stays null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The 16 extra chars of capacity absorb a few entity expansions before the builder has to
        // grow.
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Keeps a table setting between 0 and 10: 15 becomes 10 and -3 becomes 0, and def is used when
     * the setting gives no number.
     */
    private int clampedInt(Object cellpadding, int def) {
        int c = GeneralUtil.toIntOr(cellpadding, def);
        c = c < 0? 0: c;
        c = c > 10? 10: c;
        return c;
    }

    /**
     * Wrap point that fits value inside maxl chars and only on word ending places.
     * @param value String target values
     * @param maxl max char length limit to wrap result
     * @return    wrap pos of value
     */
    private int findWrapIndex(String value, int maxl) {
        int length = GeneralUtil.lengthOf(value);
        char c;
        if (length <= maxl) {
            return length;
        }
        // Scans back from the last allowed char. A space returns its own index, so the space is
        // left out of the slice, while punctuation returns the index after it, so the mark is
        // kept. For "Hello world again" with maxl 8, the space at 5 gives "Hello"; for "a,bcdef"
        // with maxl 4, the comma at 1 gives "a,".
        for (int i = maxl - 1; i >= 0; i--) {
            c = value.charAt(i);
            if (c == ' ') {
                return i;
            }
            if (c == '.' || c == ',' || c == '!' || c == '?') {
                return (i + 1);
            }
        }
        // No break char within the first maxl chars, so the value is cut hard at maxl.
        return maxl;
    }

    /**
     * Create html of a scrollview containing a table.
     * @param scrollView source scrollView to get html
     * @return   null or html of table structure.
     */
    private String tableToHtml(TableScrollView scrollView) {
        // A null view, or one without a table, yields null, which exportHtml writes as an empty
        // cell.
        TableLayout tableLayout = scrollView == null? null: scrollView.getTableLayout();
        if (tableLayout == null) {
            return null;
        }
        // Padding, spacing and border come from the settings of the form that owns the view;
        // without those settings no html is made.
        BaseForm pf = RecordNoteUtil.getFormOfView(scrollView);
        TableDef tableDef = RecordNoteUtil.getFormSettings(pf);
        if (tableDef == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Defaults when a setting is missing are padding 2, spacing 0 and border 1, each clamped
        // to 0..10.
        sb.append("<table cellpadding='" + clampedInt(tableDef.getTableCellpadding(), 2) +
                "' cellspacing='" + clampedInt(tableDef.getTableCellspacing(), 0) +
                "' border='" + clampedInt(tableDef.getTableBorder(), 1) + "'>" + GeneralUtil.LINE_SEPARATOR);
        int childCount = tableLayout.getChildCount();
        TableRow tableRow;
        TextView textView;
        int gravity;
        String columnItem;
        for (int i = 0; i < childCount; i++) {
            // Every child of the table layout is cast to TableRow and every cell to TextView; any
            // other view type throws ClassCastException, which exportHtml catches.
            tableRow = (TableRow) tableLayout.getChildAt(i);
            sb.append("<tr>" + GeneralUtil.LINE_SEPARATOR);
            int cellCount = tableRow.getChildCount();
            for (int j = 0; j < cellCount; j++) {
                textView = (TextView) tableRow.getChildAt(j);
                columnItem = escapeHtml(GeneralUtil.asText(textView.getText()));
                sb.append("<td");
                gravity = textView.getGravity();
                // Only right gravity is carried over; left and centered text get the browser's
                // default alignment.
                if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
                    sb.append(" align=Right");
                }
                sb.append(">" + columnItem + GeneralUtil.LINE_SEPARATOR);
                sb.append("</td>" + GeneralUtil.LINE_SEPARATOR);
            }
            sb.append("</tr>" + GeneralUtil.LINE_SEPARATOR);
        }
        sb.append("</table>" + GeneralUtil.LINE_SEPARATOR);
        return sb.toString();
    }

    /**
     * Row height in mm, read from the rowHeight entry of the row's tag map (the same string as
     * RowSettings.ROW_HEIGHT_KEY). A null row, a missing tag or entry, or a value that gives no
     * number falls back to the default dimension.
     */
    private double getRowHeight(LinearLayout row) {
        double rowHeightMm = RecordNoteUtil.getDefaultDimension();
        if (row == null) {
            return rowHeightMm;
        }
        Object o = row.getTag();
        // A non-null tag is cast to HashMap, so a tag of another type throws.
        o = (o == null)? null: ((HashMap) o).get("rowHeight");
        rowHeightMm = GeneralUtil.toDoubleOr(o, rowHeightMm);
        return rowHeightMm;
    }


    /* -----------------------------------------------------------------------------*/

    /**
     * <p>
     * Writes the given rows as an html page (HtmlRow.html).
     * Image fields are written to numbered temporary .img files; earlier .img files
     * are deleted first and numbering continues after the highest number found.
     * </p>
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public boolean exportHtml(LinearLayout row) {
        // Any failure while building or saving shows the exception text in a notice and returns
        // false.
        try {
            int screenWidth = RecordNoteUtil.getScreenWidthPx(activity);
            int screenHeight = RecordNoteUtil.getScreenHeight(activity);
            // Page width is A4 at 3.779 px/mm: 794 px in portrait, or 1123 px when the screen is
            // at least as wide as it is tall. scaleFactorial maps screen px to page px, e.g.
            // 794/1080 ≈ 0.735 on a 1080 px wide portrait screen.
            int showWidth = 794;   /* 210 mm X 3.779 px/mm */
            if (screenWidth >= screenHeight) {
                showWidth = 1123;  /* 297 mm X 3.779 px/mm */
            }
            /* export px per screen px */
            double scaleFactorial = (double) showWidth / screenWidth;
            //
            int fieldMmWidth;
            int fieldWidth;
            int rowMmHeight;
            int rowHeight;
            // Created only when the first image is written, so maxImageSize runs, and old image
            // files are deleted, only for exports that contain images; otherwise null goes to the
            // save call.
            ArrayList<String> imageNameList = null;
            String exportImageName;
            String rowData = null;
            String columnItem;
            String rowLayout;
            String lastRowLayout = null;
            LinearLayout rowList;
            StringBuilder sb;
            String scope;
            int imageCounter = 0;

            sb = new StringBuilder();
            sb.append("<html>" + GeneralUtil.LINE_SEPARATOR);
            sb.append("<head>" + GeneralUtil.LINE_SEPARATOR);
            sb.append(" <title>HtmlRow, " + GeneralUtil.localizedOrKey("Date") + ":" +
                    GeneralUtil.currentDateText() + "</title>" + GeneralUtil.LINE_SEPARATOR);
            sb.append(" <meta http-equiv='content-type' content='text/html; charset=UTF-8'/>"
                    + GeneralUtil.LINE_SEPARATOR);
            sb.append(" <meta http-equiv='expires' content='0'>" + GeneralUtil.LINE_SEPARATOR);
            sb.append(" <meta http-equiv='cache-control' content='no-cache'>" + GeneralUtil.LINE_SEPARATOR);
            sb.append(" <meta http-equiv='pragma' content='no-cache'>" + GeneralUtil.LINE_SEPARATOR);
            sb.append("</head>" + GeneralUtil.LINE_SEPARATOR + GeneralUtil.LINE_SEPARATOR);
            sb.append("<body>" + GeneralUtil.LINE_SEPARATOR);
            sb.append("<center>" + GeneralUtil.LINE_SEPARATOR);

            // The parameter is the container of rows; it is kept in rowList because row is reused
            // below for each child row.
            rowList = row;

            boolean isTableOpen = false;
            double rowHeightMm;
            boolean isAddTable;
            BaseForm pf;
            View fieldView;
            Object fieldValue;
            String alignValue;
            // Each child of the container is cast to LinearLayout, one per exported row.
            int rc = rowList.getChildCount();
            for (int j = 0; j < rc; j++) {
                row = (LinearLayout) rowList.getChildAt(j);
                //
                rowHeightMm = getRowHeight(row);
                // rowMmHeight holds the pixel height that mmToPx returns for the row's height in
                // mm.
                rowMmHeight = RecordNoteUtil.mmToPx(activity, rowHeightMm);
                // Row height in page px is halved: a 100 px screen row becomes round(100 × 0.735 /
                // 2) = 37 px.
                rowHeight = GeneralUtil.roundToInt(rowMmHeight * scaleFactorial / 2);
                rowData =  "<tr style='height:" + rowHeight + "px'>" + GeneralUtil.LINE_SEPARATOR;
                // column widths of this row; consecutive rows with the same widths share one table
                rowLayout = null;
                int size = row.getChildCount();
                int columnWidthSum = 0;
                for (int i = 0; i < size; i++) {
                    exportImageName = null;
                    fieldView = row.getChildAt(i);
                    pf = RecordNoteUtil.getFormOfView(fieldView);
                    fieldMmWidth = RecordNoteUtil.mmToPx(activity, RecordNoteUtil.getWidthFactor(pf));
                    // Field width is scaled to the page, so a 540 px field becomes round(540 ×
                    // 0.735) = 397 px.
                    fieldWidth = GeneralUtil.roundToInt(fieldMmWidth*scaleFactorial);
                    // Fields with no width are left out of both the cells and the width list.
                    if (fieldWidth <= 0) {
                        continue;
                    }
                    columnItem = null;
                    if (pf != null) {
                        // CheckBox is tested before Button, and Button before TextView, because
                        // each extends the next; in another order the broader branch would catch
                        // them first.
                        if (fieldView instanceof CheckBox) {
                            CheckBox checkBox = (CheckBox) fieldView;
                            fieldValue = pf.getValue();
                            // When the form lists exactly two options, checked shows the first and
                            // unchecked the second; otherwise the yes and no labels are used.
                            String[] options = activity.getCheckBoxOptions((String) fieldValue, pf, null);
                            if (GeneralUtil.lengthOf(options) == 2) {
                                columnItem = checkBox.isChecked()? options[0]: options[1];
                            } else {
                                columnItem = checkBox.isChecked()? RecordNoteUtil.getYesLabel(): RecordNoteUtil.getNoLabel();
                            }
                            columnItem = escapeHtml(columnItem);
                        } else if (fieldView instanceof Button) {
                            // Buttons export as an empty cell.
                            ;
                        } else if (fieldView instanceof TextView) {
                            fieldValue = GeneralUtil.asText(((TextView) fieldView).getText());
                            columnItem = escapeHtml((String) fieldValue);
                        } else if (fieldView instanceof ImageView) {
                            // Image data comes from the form's extra; a null extra leaves an empty
                            // text cell instead of an img tag.
                            fieldValue = pf.getExtra();
                            if (fieldValue != null) {
                                if (imageNameList == null) {
                                    imageNameList = new ArrayList<>();
                                    imageCounter = maxImageSize();
                                }
                                // record as image file and next create an img tag for that name.
                                exportImageName =  tempImagePrefix + ++imageCounter + "." + imageExtension;
                                imageNameList.add(exportImageName);
                                RecordNoteUtil.writeExportFile(exportImageName, fieldValue);
                            }
                        } else if (fieldView instanceof TableScrollView) {
                            exportImageName = null;
                            columnItem = tableToHtml((TableScrollView) fieldView);
                        }
                    }
                    if (exportImageName != null) {
                        // images take half of the field width
                        fieldWidth = GeneralUtil.roundToInt(fieldWidth / 2);
                        rowData += " <td><img src='" + exportImageName +
                                "' style='width:" + fieldWidth + "px; height:" + rowHeight + "px'/></td>" +
                                GeneralUtil.LINE_SEPARATOR;
                    } else {
                        // The form's description serves as horizontal alignment, its hint text as
                        // vertical alignment (default Center), its size as font size (default 18
                        // px) and its tooltip as font weight.
                        alignValue= pf.getDescription();
                        rowData += " <td";
                        // Alignment is written only for non-blank content and for any value other
                        // than Left, lower-cased, so Right gives align='right'.
                        if (GeneralUtil.isNotBlank(columnItem) && GeneralUtil.notEqualsNullSafe(alignValue, "Left")) {
                            rowData += " align=" + GeneralUtil.quoteSingle(GeneralUtil.toLowerEnglish(alignValue));
                        }
                        fieldValue = pf.getHintText();
                        scope = GeneralUtil.isBlank((String) fieldValue)?"Center": (String) fieldValue;
                        rowData += " valign=" + GeneralUtil.quoteSingle(scope);
                        rowData +=" style='width:" + fieldWidth + "px;" +
                                "font-size:" + GeneralUtil.toIntOr(pf.getSize(), 18) + "px";
                        fieldValue = pf.getTooltip();
                        if (GeneralUtil.isNotBlank((String) fieldValue)) {
                            rowData += "; font-weight:" + fieldValue;
                        }
                        rowData += "'>" + GeneralUtil.nullToEmpty(columnItem) +
                                "</td>" + GeneralUtil.LINE_SEPARATOR;
                    }
                    // Widths are joined into a key such as w:397,w:397 that is compared between
                    // rows.
                    rowLayout = GeneralUtil.joinWithComma(rowLayout, "w:" + fieldWidth);
                    columnWidthSum += fieldWidth;
                }
                // fill the rest of the page width with an empty cell
                if (columnWidthSum == 0) {
                    // A row with no exported fields still gets one empty cell, so the tr is not
                    // empty.
                    rowData += " <td/>" + GeneralUtil.LINE_SEPARATOR;
                } else {
                    // Unused page width becomes a trailing empty cell, e.g. 794 − 397 = 397 px; a
                    // gap of 1 px or less is skipped. The filler width is part of the key too.
                    int lastColumnWidth = showWidth - columnWidthSum;
                    if (lastColumnWidth > 1) {
                        rowLayout = GeneralUtil.joinWithComma(rowLayout, "w:" + lastColumnWidth);
                        rowData += " <td style='width:" + lastColumnWidth + "px'/>" + GeneralUtil.LINE_SEPARATOR;
                    }
                }
                rowData += "</tr>" + GeneralUtil.LINE_SEPARATOR;

                isAddTable = false;
                // A new table starts for the first row and whenever this row's width key differs
                // from the previous one, because an html table shares its column widths across
                // rows; an open table is closed first.
                if (!isTableOpen || (GeneralUtil.notEqualsNullSafe(rowLayout, lastRowLayout))) {
                    isAddTable = true; // open a new table
                }
                if (isAddTable) {
                    if (isTableOpen) {
                        sb.append("</table>" + GeneralUtil.newlines(2));
                    }
                    sb.append("<table width='" + showWidth +
                            "px' cellpadding='1' cellspacing='0' border='0'>" +
                            GeneralUtil.LINE_SEPARATOR);
                    isTableOpen = true;
                }
                sb.append(rowData);
                // Stored for every row, so the comparison is always with the row directly before.
                lastRowLayout = rowLayout;
            } // next row

            // Closes the last table; with no rows, no table was opened.
            if (isTableOpen) {
                sb.append("</table>" + GeneralUtil.LINE_SEPARATOR);
            }
            sb.append("</center>" + GeneralUtil.LINE_SEPARATOR);
            sb.append("</body>" + GeneralUtil.LINE_SEPARATOR);
            sb.append("</html>" + GeneralUtil.LINE_SEPARATOR);
            //
            String fileName = "HtmlRow" + ".html";
            String rowHtml = sb.toString();
            // The activity saves the page as HtmlRow.html together with the listed image names,
            // and its result is returned.
            boolean b = activity.saveHtmlExport(fileName, rowHtml, imageNameList);
            return b;
        } catch (Exception ex) {
            InputDialogs.showNotice(activity, GeneralUtil.describeException(ex));
            return false;
        }
    }

    // Writes the given rows as fixed-width plain text (TextRow.txt); long values wrap
    // into extra lines when the row is tall enough.
    @SuppressWarnings({"unchecked"})
    public boolean exportText(LinearLayout rowList) {
        int screenWidth = RecordNoteUtil.getScreenWidthPx(activity);
        int screenHeight = RecordNoteUtil.getScreenHeight(activity);
        // Page width in chars is 80 in portrait and 120 in landscape. With a 1080 px screen,
        // scaleFactorial is 80/1080 ≈ 0.074, so a 540 px field gets 40 chars.
        int showWidth = 80;   /* portrait page width in chars */
        if (screenWidth >= screenHeight) {
            showWidth = 120;  /* landscape page width in chars */
        }
        double scaleFactorial = (double) showWidth / screenWidth;

        BaseForm field;
        int fieldMmWidth;
        int fieldWidth;
        // Pixel height of one text line; the row's height measured in these units decides how many
        // lines the row gets.
        int defaultRowHeightPx = RecordNoteUtil.getDefaultRowHeightPx(activity);
        int rowMmHeight;
        int charCountInRow;
        double rowHeightMm;
        View fieldView;
        int rc = rowList.getChildCount();
        String wholeText = "";
        for (int k = 0; k < rc; k++) {
            LinearLayout row = (LinearLayout) rowList.getChildAt(k);
            String rowText = "";
            rowHeightMm = getRowHeight(row);
            rowMmHeight = RecordNoteUtil.mmToPx(activity, rowHeightMm);
            // number of text lines the row height allows
            charCountInRow = GeneralUtil.roundToInt(rowMmHeight / defaultRowHeightPx);
            // Rows of two lines or more get charCountInRow − 1 wrap lines, each starting empty.
            // For example, 150 px over 48 px is 3 by int division, which gives two wrap lines.
            // Shorter rows keep null and never wrap.
            String[] wrapRowText = null;
            if (charCountInRow >= 2) {
                wrapRowText = new String[charCountInRow - 1];
                for (int m = 0; m < wrapRowText.length; m++) {
                    wrapRowText[m] = "";
                }
            }

            int size = row.getChildCount();
            for (int i = 0; i < size; i++) {
                fieldView = row.getChildAt(i);
                field = RecordNoteUtil.getFormOfView(fieldView);
                fieldMmWidth = RecordNoteUtil.mmToPx(activity, RecordNoteUtil.getWidthFactor(field));
                fieldWidth = GeneralUtil.roundToInt(fieldMmWidth * scaleFactorial);
                if (fieldWidth <= 0) {
                    continue;
                }

                String columnItem = null;
                // Same CheckBox, Button, TextView order as the html export. Buttons and images
                // give no text, and other views such as tables fall through with null.
                if (fieldView instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) fieldView;
                    String value = field.getValue();
                    String[] options = activity.getCheckBoxOptions(value, field, null);
                    if (GeneralUtil.lengthOf(options) == 2) {
                        columnItem = checkBox.isChecked() ? options[0] : options[1];
                    } else {
                        columnItem = checkBox.isChecked() ? RecordNoteUtil.getYesLabel() : RecordNoteUtil.getNoLabel();
                    }
                } else if (fieldView instanceof Button) {
                    ;
                } else if (fieldView instanceof TextView) {  // includes EditText
                    CharSequence value = ((TextView) fieldView).getText();
                    columnItem = GeneralUtil.asText(value);
                } else if (fieldView instanceof ImageView) {
                    ;
                }

                String itemRest;
                int wrapRowCount = 0;
                // Alignment comes from the form's description: Right, Center, or left for anything
                // else.
                String alignValue = field.getDescription();
                // Runs once for each line of the row (the main line plus each wrap line), so every
                // line gets a cell for this field and the columns stay aligned after the value is
                // used up.
                while (wrapRowCount <= (wrapRowText==null? 0: wrapRowText.length)) {
                    // Splits only when the value is too wide and the row has wrap lines; otherwise
                    // the whole value goes to the padding calls.
                    if (GeneralUtil.lengthOf(columnItem) > fieldWidth && wrapRowText != null) {
                        int lastPos = findWrapIndex(columnItem, fieldWidth);
                        String itemSlice = GeneralUtil.substringSafe(columnItem, 0, lastPos);
                        // The rest is trimmed so that a wrap line does not start with the space
                        // where the break was found.
                        itemRest = GeneralUtil.trimText(GeneralUtil.substringFrom(columnItem, lastPos));
                        columnItem = itemSlice;
                    } else {
                        itemRest = null;
                    }
                    String str;
                    if (GeneralUtil.equalsNullSafe(alignValue, "Right")) {
                        str = GeneralUtil.padRightTail(columnItem, fieldWidth);
                    }
                    else if (GeneralUtil.equalsNullSafe(alignValue, "Center")) {
                        str = GeneralUtil.centerTextWidth(columnItem, fieldWidth);
                    }
                    else {
                        str = GeneralUtil.padOrTruncateRight(columnItem, fieldWidth);
                    }
                    // Pass 0 fills the row's main line; pass n appends to wrap line n − 1.
                    if (wrapRowCount == 0) {
                        rowText += str;
                    } else {
                        wrapRowText[wrapRowCount - 1] = wrapRowText[wrapRowCount - 1] + str;
                    }
                    wrapRowCount++;
                    // Carries the rest to the next pass; any text still left after the last wrap
                    // line is not written.
                    columnItem = itemRest;
                }
            }

            // The main line comes first, then its wrap lines, each ended by the line separator.
            wholeText += rowText + GeneralUtil.LINE_SEPARATOR;

            // charCountInRow > 1 is the same case in which the wrap array was created.
            if (charCountInRow > 1) {
                for (int m = 0; m < wrapRowText.length; m++) {
                    wholeText += wrapRowText[m] + GeneralUtil.LINE_SEPARATOR;
                }
            }
        }

        // save as TextRow.txt
        return activity.saveTextExport("TextRow.txt", wholeText);
    }

}
