/*
 * Builds an export file from a list of column definitions and row arrays, in one of four formats:
 * an HTML table, tab-separated text, or CSV with commas or semicolons. It then lets the user view
 * the file or email it. The usual path runs as follows: showExportTypeDialog picks the format, and
 * chooseExportType checks row-count limits. showFileNameDialog asks for a name, and its listener
 * calls exportSelectedData, which builds the text in exportRows and passes it to
 * exportDataWithAttachments. That method writes the file and opens a result list leading to
 * viewExportFile or, via promptEmailAddress and sendEmailTo, to sendEmail. These steps share state
 * through exportType, exportFileName, exportedFileName, attachmentPaths and the inherited records
 * list, so they must run in that order.
 */
package midavia.recordformnote;

import app.db.FieldDefinition;
import app.db.ListPickerDialog;
import app.db.RecordNoteUtil;
import app.format.ExpressionEvaluator;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

import midavia.rfnutil.BuildConfig;
import midavia.rfnutil.FileUtil;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.InputDialogs;
import midavia.rfnutil.IniSettings;
import midavia.rfnutil.RfnLogger;

public class ExportActivity extends BaseActivity {
  /**
   * These three values equal positions in buildExportTypeList: 1 is tab text, 2 is comma CSV and 3
   * is semicolon CSV, while position 0 (HTML) has no constant and reaches the else branch in
   * exportRows. chooseExportType casts the clicked index straight to exportType, so reordering
   * that list changes which format each entry produces.
   */
  private final byte typeTextTab = 1;
  private final byte typeCsvComma = 2;
  private final byte typeCsvSemicolon = 3;
  private final String headerHighlightColor = "#BDFEFF";
  private final String rowHighlightColor = "#BDFEFF";
  /**
   * Last part of the session key built by buildLastFileNameKey, under which the most recent base
   * file name is kept per database and caption.
   */
  protected final String lastFileNameKeySuffix = "exportFileNameThatLastInput";
  protected ImageButton exportButton;

  /**
   * Holds the clicked list index cast to a byte; it stays 0 until a type is chosen, and 0 falls
   * through to HTML in exportRows.
   */
  protected byte exportType;
  /**
   * Data used by exportSelectedData; exportCurrentData takes its columns and rows as parameters
   * instead.
   */
  protected ArrayList<FieldDefinition> columns;
  protected ArrayList<Object[]> rows;
  protected ArrayList<Object> exportTypeNames;
  /**
   * Listeners are created lazily by their getters and then reused for every dialog they serve.
   */
  private DialogInterface.OnClickListener typeListener, fileNameListener;
  private DialogInterface.OnClickListener emailListener;
  /**
   * Raw text typed in the file-name dialog; exportRows strips any extension from it.
   */
  protected String exportFileName;
  /**
   * Full path returned by RecordNoteUtil.writeExportFile; both viewing and emailing read it, so
   * they only work after a successful export.
   */
  protected String exportedFileName;
  /**
   * Export paths of extra files to attach to the email; set or reset to null on every export.
   */
  protected ArrayList<String> attachmentPaths;

  public ExportActivity() {
    exportButton = null;
    columns = null;
    rows = null;
    exportTypeNames = null;
    typeListener = null;
    fileNameListener = null;
    emailListener = null;
    exportFileName = null;
    exportedFileName = null;
    attachmentPaths = null;
  }

  private String contentLabel() {
    return GeneralUtil.translateKey("Content");
  }

  private String contentDescription() {
    return GeneralUtil.lookupResourceOrNull("Content.ExportDesc");
  }

  private String shareLabel() {
    return GeneralUtil.translateKey("Share");
  }

  private String shareDescription() {
    return GeneralUtil.lookupResourceOrNull("Share.ExportDesc");
  }

  /**
   * Counts rows whose cell at index is not null, looping over GeneralUtil.sizeOf(values) rows;
   * used for the COUNT action in appendTotalsRow.
   */
  private int countNonNull(final int index, final ArrayList<Object[]> values) {
    final int rowCount = GeneralUtil.sizeOf(values);
    int count = 0;
    for (int i = 0; i < rowCount; i++) {
      if (values.get(i)[index] != null) {
        count++;
      }
    }
    return count;
  }

  private String alignmentName(final boolean stringType) {
    return stringType ? "left" : "right";
  }

  /**
   * Applies CSV-style quoting: a value with no separator, line break or double quote is returned
   * unchanged. Otherwise it is wrapped in quotes and inner quotes are doubled, e.g. say "hi"
   * becomes "say ""hi""" and a;b with separator ; becomes "a;b".
   */
  private String quoteField(final String value, final String separator) {
    if (value.indexOf(separator) < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0 && value.indexOf('"') < 0) {
      return value;
    }
    return "\"" + value.replace("\"", "\"\"") + "\"";
  }

  /**
   * Builds the whole file text in one StringBuilder, then writes it through exportData. Returns
   * false on no columns, a failed write or an error, and true once the result dialog has been
   * shown.
   */
  private boolean exportRows(final byte exportType, final ArrayList<FieldDefinition> columns, final ArrayList<Object[]> rows,
      final String exportFileName) {
    boolean htmlOutput = false;
    boolean excelCommaOutput = false;
    boolean excelSemicolonOutput = false;
    boolean textOutput = false;
    String fileExtension;
    if (exportType == typeCsvComma) {
      excelCommaOutput = true;
      fileExtension = ".csv";
    } else if (exportType == typeCsvSemicolon) {
      excelSemicolonOutput = true;
      fileExtension = ".csv";
    } else if (exportType == typeTextTab) {
      textOutput = true;
      fileExtension = ".txt";
    } else {
      htmlOutput = true;
      fileExtension = ".html";
    }

    // The entered extension is dropped and replaced by the format's own, e.g. report.txt exported
    // as HTML is written as report.html.
    final String baseExportFileName = GeneralUtil.withoutExtension(exportFileName);
    // Saved before any checks, so showFileNameDialog suggests this name next time even if the
    // export fails.
    RecordNoteUtil.putSessionValue(buildLastFileNameKey(), baseExportFileName);
    String errorMessage;
    try {
      final int colCount = GeneralUtil.sizeOf(columns);
      if (colCount <= 0) {
        return false;
      }
      final StringBuilder exportResult = new StringBuilder();
      String fieldSeparator = null;
      // One flag per column, true for non-numeric types; it is filled only for HTML and comma CSV,
      // the two formats that read it.
      boolean[] stringAttribs = null;
      if (excelCommaOutput) {
        fieldSeparator = ",";
      } else if (excelSemicolonOutput) {
        fieldSeparator = ";";
      } else if (textOutput) {
        fieldSeparator = "\t";
      } else if (htmlOutput) {
        exportResult.append("<html>" + GeneralUtil.LINE_SEPARATOR);
        exportResult.append("<head>" + GeneralUtil.LINE_SEPARATOR);
        // The page title joins the base name, the localized word for Date and the current date,
        // e.g. Orders, Date: followed by the date text.
        final String documentTitle = baseExportFileName + ", " + GeneralUtil.localizedOrKey("Date") + ":" + GeneralUtil.currentDateText();
        exportResult.append(" <title>" + documentTitle + "</title>" + GeneralUtil.LINE_SEPARATOR);
        exportResult.append(" <meta http-equiv='content-type' content='text/html; charset=UTF-8'/>" + GeneralUtil.LINE_SEPARATOR);
        exportResult.append("</head>" + GeneralUtil.LINE_SEPARATOR + GeneralUtil.LINE_SEPARATOR);
        exportResult.append("<body>" + GeneralUtil.LINE_SEPARATOR);
        exportResult.append("<table cellpadding='3' cellspacing='0' border='1'>" + GeneralUtil.LINE_SEPARATOR);
        exportResult.append("<tr style='background-color:#BDFEFF'>" + GeneralUtil.LINE_SEPARATOR);
      }

      if (htmlOutput || excelCommaOutput) {
        stringAttribs = new boolean[colCount];
      }
      final String listTableColumnMetadata = getCaption();
      String headerLabel;
      FieldDefinition column;
      for (int i = 0; i < colCount; i++) {
        column = columns.get(i);
        final String columnName = column.getName();
        // Only a RowOrder column in first position has its name translated directly; every other
        // header, including RowOrder in any other position, is resolved against the caption
        // returned by getCaption.
        if (i == 0 && GeneralUtil.equalsNullSafe(columnName, "RowOrder")) {
          headerLabel = GeneralUtil.translateKey(columnName);
        } else {
          headerLabel = RecordNoteUtil.resolveNameOrLabel(listTableColumnMetadata, columnName);
        }
        if (htmlOutput || excelCommaOutput) {
          final boolean stringType = !ExpressionEvaluator.isAnyNumericType(column.getDataType());
          stringAttribs[i] = stringType;
          if (htmlOutput) {
            exportResult.append("<th align='" + alignmentName(stringType) + "'>" + headerLabel + "</th>" + GeneralUtil.LINE_SEPARATOR);
          }
        }
        // Header labels for text and CSV go out as they are, without the quoteField step that data
        // cells receive.
        if (!htmlOutput) {
          if (i > 0) {
            exportResult.append(fieldSeparator);
          }
          exportResult.append(headerLabel);
        }
      }
      if (htmlOutput) {
        exportResult.append("</tr>" + GeneralUtil.LINE_SEPARATOR);
      } else {
        exportResult.append(GeneralUtil.LINE_SEPARATOR);
      }
      final int rowCount = GeneralUtil.sizeOf(rows);
      Object[] rowData;
      String stringValue;
      for (int r = 0; r < rowCount; r++) {
        if (htmlOutput) {
          // Even rows (0, 2, 4 ...) are plain and odd rows get the shaded background, giving
          // stripes under the shaded header row.
          if (r % 2 == 0) {
            exportResult.append("<tr>");
          } else {
            exportResult.append("<tr style='background-color:#BDFEFF'>");
          }
          exportResult.append(GeneralUtil.LINE_SEPARATOR);
        }
        rowData = rows.get(r);
        for (int i = 0; i < colCount; i++) {
          stringValue = GeneralUtil.valueText(rowData[i]);
          if (htmlOutput) {
            // A blank value becomes a non-breaking space so no HTML cell is left empty.
            if (GeneralUtil.isBlank(stringValue)) {
              stringValue = "&nbsp;";
            }
            // Numeric columns are right-aligned, matching the header alignment from alignmentName.
            final boolean isStringColumn = stringAttribs[i];
            if (isStringColumn) {
              exportResult.append("<td>");
            } else {
              exportResult.append("<td align='right'>");
            }
            stringValue += "</td>" + GeneralUtil.LINE_SEPARATOR;
          } else {
            if (GeneralUtil.isBlank(stringValue)) {
              stringValue = "";
            }
            if (i > 0) {
              exportResult.append(fieldSeparator);
            }
            // Only numeric columns in comma CSV are touched: the first comma becomes a dot, e.g.
            // 12,5 becomes 12.5, so a decimal comma does not split the value into two fields.
            // Semicolon and tab output keep the comma.
            if (excelCommaOutput) {
              final boolean isStringColumn = stringAttribs[i];
              if (!isStringColumn) {
                stringValue = GeneralUtil.replaceFirst(stringValue, ",", ".");
              }
            }
            // Quoting comes after the comma replacement, so a value that still holds the separator
            // is wrapped in quotes.
            stringValue = quoteField(stringValue, fieldSeparator);
          }
          exportResult.append(stringValue);
        }
        if (htmlOutput) {
          exportResult.append("</tr>" + GeneralUtil.LINE_SEPARATOR);
        } else {
          exportResult.append(GeneralUtil.LINE_SEPARATOR);
        }
      }

      if (htmlOutput) {
        exportResult.append("</table>" + GeneralUtil.LINE_SEPARATOR);
        exportResult.append("</body>" + GeneralUtil.LINE_SEPARATOR);
        exportResult.append("</html>");
      }

      final boolean ok = exportData(baseExportFileName + fileExtension, exportResult.toString());
      return ok;
    } catch (final OutOfMemoryError ex) {
      errorMessage = "ExportActivity-OutOfMemoryError:" + GeneralUtil.nullToEmpty(ex.getMessage()) + GeneralUtil.LINE_SEPARATOR
          + "May be, export file too big!";
    } catch (final Exception ex) {
      errorMessage = GeneralUtil.describeException(ex);
    }
    InputDialogs.showNotice(this, errorMessage);
    return false;
  }

  /**
   * Adds every cell at index that GeneralUtil.toDecimal turns into a BigDecimal, skipping nulls
   * from that conversion. For example, cells 2, null and 3.5 give 5.5, and an empty list gives the
   * zero constant.
   */
  private BigDecimal sumColumn(final int index, final ArrayList<Object[]> values) {
    final int rowCount = GeneralUtil.sizeOf(values);
    BigDecimal sum = GeneralUtil.ZERO_DECIMAL;
    BigDecimal decimalValue;
    for (int i = 0; i < rowCount; i++) {
      decimalValue = GeneralUtil.toDecimal(values.get(i)[index]);
      if (decimalValue != null) {
        sum = sum.add(decimalValue);
      }
    }
    return sum;
  }

  /**
   * Validates the addresses, remembers them, then hands the export file and any extra files to an
   * email chooser; any failure is shown in an info dialog and returns false.
   */
  private boolean sendEmail(final String fileName, final String emailAddresses, final ArrayList<String> extraFileNames) {
    try {
      final String toCsv = emailAddresses, subject;
      // The input is split on commas and every part is checked; the first invalid one throws a
      // localized message that is caught below, so nothing is saved or sent.
      final String[] toAddresses1 = GeneralUtil.splitComma(toCsv);
      String address;
      final int toAddressCount = GeneralUtil.lengthOf(toAddresses1);
      for (int i = 0; i < toAddressCount; i++) {
        address = toAddresses1[i];
        if (!RecordNoteUtil.isValidEmail(address)) {
          final String label = GeneralUtil.localizedOrKey("Email") + "(" + address + ")";
          throw new Exception(GeneralUtil.formatLocalized("X.data.is.invalid", label));
        }
      }

      final IniSettings settings = IniSettings.getInstance();
      // Stored only after validation; handleShareChoice reads this setting back as the default for
      // the next address prompt. refresh runs only when put marked the settings changed.
      settings.put("RecordNoteSendEmailToAddress", emailAddresses);
      if (settings.isDirty()) {
        settings.refresh();
      }

      ArrayList<Uri> uris = null;
      int extraFileCount = GeneralUtil.sizeOf(extraFileNames);
      if (BuildConfig.isDev) {
        RfnLogger.debug(this, "doSendMailTo.extraFileCount:" + extraFileCount);
      }
      if (extraFileCount > 0) {
        File attachmentFile;
        uris = new ArrayList<>();
        for (int i = 0; i < extraFileCount; i++) {
          attachmentFile = FileUtil.getExistingFile(extraFileNames.get(i));
          if (attachmentFile != null) {
            uris.add(fileToUri(attachmentFile));
          }
        }
        // Extra files that no longer exist are dropped and the count is taken again, so a list of
        // only missing files falls back to a single-attachment send.
        extraFileCount = GeneralUtil.sizeOf(uris);
      }
      // ACTION_SEND carries one stream extra, while ACTION_SEND_MULTIPLE carries a list of URIs.
      final String sendAction = extraFileCount == 0 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE;
      final Intent email = new Intent(sendAction);
      final String subjectBase = GeneralUtil.withoutExtension(fileName);
      final String emailSubject = getEmailSubject();
      // A non-blank subject from getEmailSubject wins; otherwise the export file's base name is
      // used.
      subject = GeneralUtil.isBlank(emailSubject) ? subjectBase : emailSubject;
      email.putExtra(Intent.EXTRA_SUBJECT, subject);
      email.putExtra(Intent.EXTRA_EMAIL, toAddresses1);

      email.putExtra(Intent.EXTRA_TEXT, GeneralUtil.formatLocalized("X.named.file.attached", GeneralUtil.quoteSingle(subjectBase)));

      // If the export file is missing, the email goes out with neither a type nor the main
      // attachment.
      final File attachmentFile = FileUtil.getExistingFile(fileName);
      if (attachmentFile != null) {
        final Uri uri = fileToUri(attachmentFile);
        email.setType(getMimeType(fileName));
        if (extraFileCount == 0) {
          email.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
          // The main export file is put first, ahead of the extra files, in the stream list.
          uris.add(0, uri);
          email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      final Intent send = Intent.createChooser(email, shareDescription());
      this.startActivity(send);
      return true;
    } catch (final Exception ex) {
      String errorMessage = GeneralUtil.describeException(ex);
      // ActivityNotFoundException means no app could handle the chooser, so a localized hint about
      // installing one is appended.
      if (ex instanceof ActivityNotFoundException) {
        errorMessage += GeneralUtil.LINE_SEPARATOR + GeneralUtil.localizedOrKey("You.must.have.an.application.to.view.this.file.content");
      }
      InputDialogs.showInfoDialog(this, "exsma", errorMessage);
    }
    return false;
  }

  /**
   * Records the picked format, then decides, depending on row count, network and session state,
   * whether to go straight to the file-name dialog, show a support message first, or stop with a
   * limit message. Returns true even when export is blocked.
   */
  private boolean chooseExportType(final int selectedType) {
    exportType = (byte) selectedType;
    // When limits are disabled, every row count is allowed.
    if (!RecordNoteUtil.exportLimitsEnabled) {
      return showFileNameDialog();
    }
    final int rowCount = GeneralUtil.sizeOf(rows);
    // Row counts at or below the free limit go straight to naming the file.
    if (rowCount <= RecordNoteUtil.getFreeExportRowLimit(this)) {
      return showFileNameDialog();
    }
    String message;
    DialogInterface.OnClickListener onClickListener;
    // Between the free and supported limits, the support message appears only with the cached
    // network flag on and only once per session for a given database and caption; its OK button
    // then opens the file-name dialog.
    if (rowCount <= RecordNoteUtil.getSupportedExportRowLimit(this)) {
      if (!RecordNoteUtil.isCachedNetworkOn(this)) {
        return showFileNameDialog();
      }
      // the support request is shown only once for this form and table
      final String supportKey = getDbName() + "_" + getCaption() + "_supportForAppExportDaily";
      if (RecordNoteUtil.getSessionValue(supportKey) != null) {
        return showFileNameDialog();
      }
      RecordNoteUtil.putSessionValue(supportKey, "+");
      message = RecordNoteUtil.getSupportForAppMessage();
      onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          showFileNameDialog();
        }
      };
    } else {
      // Above the supported limit, only the limit message is shown; with no listener, no file-name
      // dialog follows and nothing is exported.
      message = RecordNoteUtil.getExportLimitMessage();
      onClickListener = null;
    }
    InputDialogs.showDialogWithOk(this, message, onClickListener);
    return true;
  }

  /**
   * Acts on the result-list choice by caption rather than by position, because the Chrome entry is
   * optional and shifts Share from index 1 to 2.
   */
  private boolean handleShareChoice(final int selectedIndex, final ArrayList<Object> values) {
    final int actionSize = GeneralUtil.sizeOf(values);
    // Indexes outside the list, or an empty list, return false without action.
    if (actionSize > 0 && selectedIndex < actionSize) {
      final String selectedCaption = GeneralUtil.firstValueText(values.get(selectedIndex));
      if (GeneralUtil.equalsNullSafe(selectedCaption, contentLabel())) {
        return viewExportFile(exportedFileName);
      } else if (GeneralUtil.equalsNullSafe(selectedCaption, shareLabel())) {
        return promptEmailAddress(IniSettings.get("RecordNoteSendEmailToAddress"));
      } else if (GeneralUtil.equalsNullSafe(selectedCaption, chromeLabel())) {
        return RecordNoteUtil.openChromeMarket(this);
      }
    }
    return false;
  }

  // numbers the rows while the column holds no value yet; stops at the first filled one
  private boolean numberRows(final int index, final ArrayList<Object[]> values) {
    final int rowSize = GeneralUtil.sizeOf(values);
    if (rowSize <= 0) {
      return false;
    }
    Object[] row;
    long value;
    for (int i = 0; i < rowSize; i++) {
      row = values.get(i);
      value = GeneralUtil.toLongOrZero(row[index]);
      if (value != 0L) {
        return false;
      }
      row[index] = i + 1;
    }
    return true;
  }

  /**
   * Opens the exported file with ACTION_VIEW, granting read access to the URI from fileToUri;
   * errors are shown in an info dialog and give false.
   */
  private boolean viewExportFile(final String exportFileName1) {
    try {
      Intent i = new Intent(Intent.ACTION_VIEW);
      final File viewerFile = FileUtil.getExistingFile(exportFileName1);
      final Uri uri = fileToUri(viewerFile);
      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      final String mimeType = getMimeType(exportFileName1);
      i.setDataAndType(uri, mimeType);
      final boolean htmlMime = GeneralUtil.isHtmlMime(mimeType);
      final boolean textMime = GeneralUtil.isTextPlainMime(mimeType);
      // Only HTML and plain text get a browser list; CSV and other types start the plain view
      // intent.
      if (htmlMime || textMime) {
        final ArrayList<Intent> intentList = new ArrayList<>();

        // Each browser intent helper may return null, and only non-null intents are collected; the
        // extra browser apps below are added for HTML alone.
        final Intent defaultBrowser = RecordNoteUtil.getBrowserIntent(this);
        if (defaultBrowser != null) {
          intentList.add(defaultBrowser);
        }

        final Intent chrome = RecordNoteUtil.getChromeIntent(this);
        if (chrome != null) {
          intentList.add(chrome);
        }

        if (htmlMime) {
          final Intent firefox = RecordNoteUtil.getFirefoxIntent(this);
          if (firefox != null) {
            intentList.add(firefox);
          }

          final Intent yandex = RecordNoteUtil.getYandexIntent(this);
          if (yandex != null) {
            intentList.add(yandex);
          }

          final Intent opera = RecordNoteUtil.getOperaIntent(this);
          if (opera != null) {
            intentList.add(opera);
          }

          final Intent operaMini = RecordNoteUtil.getOperaMiniIntent(this);
          if (operaMini != null) {
            intentList.add(operaMini);
          }

          final Intent ucbrowser = RecordNoteUtil.getUcBrowserIntent(this);
          if (ucbrowser != null) {
            intentList.add(ucbrowser);
          }
        }

        // Every collected intent gets the same URI, MIME type and read permission, and they appear
        // first in an "Open As" chooser. With none collected, the system resolves the view intent
        // itself.
        final int intentListSize = GeneralUtil.sizeOf(intentList);
        if (intentListSize > 0) {
          final Intent[] extraIntents = new Intent[intentListSize];

          Intent intentItem;
          for (int k = 0; k < intentListSize; k++) {
            intentItem = intentList.get(k);
            intentItem.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentItem.setDataAndType(uri, mimeType);
            extraIntents[k] = intentItem;
          }

          i = Intent.createChooser(i, GeneralUtil.translateKey("Open As"));
          i.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        }
      }
      this.startActivity(i);
      return true;
    } catch (final Exception ex) {
      String errorMessage = GeneralUtil.describeException(ex);
      if (ex instanceof ActivityNotFoundException) {
        errorMessage += GeneralUtil.LINE_SEPARATOR + GeneralUtil.localizedOrKey("You.must.have.an.application.to.view.this.file.content");
      }
      InputDialogs.showInfoDialog(this, "exsfc", errorMessage);
    }
    return false;
  }

  /**
   * Maps the extension to a MIME type: txt gives text/plain, csv gives application/vnd.ms-excel,
   * and anything else, including html or no extension, gives text/html.
   */
  private String getMimeType(final String exportFileName1) {
    final String extension = GeneralUtil.textAfterLastDot(exportFileName1);
    if (GeneralUtil.equalsNullSafe(extension, "txt")) {
      return "text/plain";
    } else if (GeneralUtil.equalsNullSafe(extension, "csv")) {
      return "application/vnd.ms-excel";
    } else {
      return "text/html";
    }
  }

  /**
   * Offers the last base name used for this database and caption, or otherwise a default built
   * from the translated caption and the localized ExportDefault text passed through toAsciiName.
   * OK on the dialog starts the export.
   */
  private boolean showFileNameDialog() {

    String suggestedFileName = RecordNoteUtil.getSessionValueString(buildLastFileNameKey());
    if (GeneralUtil.isBlank(suggestedFileName)) {
      suggestedFileName = GeneralUtil.localizedOrKey("ExportDefault");
      final String tableName = getCaption();
      if (tableName != null) {
        suggestedFileName = GeneralUtil.toAsciiName(GeneralUtil.translateKey(tableName) + "_" + suggestedFileName);
      }
    }

    InputDialogs.showSelectDialog(this, GeneralUtil.localizedOrKey("Export.File.Name"), suggestedFileName, getFileNameListener());
    return true;
  }

  /**
   * The four localized names are built once and cached; their order must match the type constants.
   */
  private ArrayList<Object> buildExportTypeList() {
    if (exportTypeNames != null) {
      return exportTypeNames;
    }
    final ArrayList<Object> list = new ArrayList<Object>();
    list.add(GeneralUtil.localizedOrKey("export.HTML"));
    list.add(GeneralUtil.localizedOrKey("export.Text.TAB"));
    list.add(GeneralUtil.localizedOrKey("export.Excel.CSV.Comma"));
    list.add(GeneralUtil.localizedOrKey("export.Excel.CSV.Semicolon"));
    exportTypeNames = list;
    return list;
  }

  private DialogInterface.OnClickListener getFileNameListener() {
    if (fileNameListener != null) {
      return fileNameListener;
    }
    fileNameListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        // The typed text is taken as is and the export runs immediately with the current
        // exportType.
        exportFileName = InputDialogs.getEnteredText();
        exportSelectedData();
      }
    };
    return fileNameListener;
  }

  private DialogInterface.OnClickListener getTypeListener() {
    if (typeListener != null) {
      return typeListener;
    }
    typeListener = new android.content.DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        chooseExportType(which);
      }
    };
    return typeListener;
  }

  private DialogInterface.OnClickListener getEmailListener() {
    if (emailListener != null) {
      return emailListener;
    }
    emailListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int whichButton) {
        final String emailAddress = InputDialogs.getEnteredText();
        sendEmailTo(emailAddress);
      }
    };
    return emailListener;
  }

  private String chromeLabel() {
    return GeneralUtil.translateKey("Chrome");
  }

  private String chromeDescription() {
    return GeneralUtil.lookupResourceOrNull("Chrome.ExportDesc");
  }

  public boolean exportData(final String exportFileName1, final String exportContent) {
    return exportDataWithAttachments(exportFileName1, exportContent, null);
  }

  /**
   * Writes the content, records the extra files' export paths, then shows a result list of
   * Content, an optional Chrome offer and Share. Returns false when writing fails or throws.
   */
  public boolean exportDataWithAttachments(final String exportFileName1, final String exportContent,
      final ArrayList<String> extraFileNames) {
    try {
      // writeExportFile returns the written path, or null; null ends here with false and no
      // dialog.
      exportedFileName = RecordNoteUtil.writeExportFile(exportFileName1, exportContent);
      if (exportedFileName == null) {
        return false;
      }
      final int extraFileCount = GeneralUtil.sizeOf(extraFileNames);
      if (extraFileCount > 0) {
        attachmentPaths = new ArrayList<>();
        String exportFilePath;
        for (int i = 0; i < extraFileCount; i++) {
          exportFilePath = RecordNoteUtil.getExportFilePath(extraFileNames.get(i));
          attachmentPaths.add(exportFilePath);
        }
      } else {
        // Reset so attachments from an earlier export are not sent with this one.
        attachmentPaths = null;
      }

      final String title = GeneralUtil.translateKey("Export Result");
      final ArrayList<Object> values = new ArrayList<>();
      values.add(new Object[] { contentLabel(), contentDescription() + GeneralUtil.LINE_SEPARATOR + "(" + exportedFileName + ")" });
      // Chrome is offered at most once per session, only with the cached network flag on, when no
      // Chrome intent is found and the file is text or HTML; the session flag is set as soon as it
      // is offered.
      boolean offerChrome = RecordNoteUtil.getSessionValue("proposeLoadGoogleChrome") == null
          && RecordNoteUtil.isCachedNetworkOn(this)
          && RecordNoteUtil.getChromeIntent(this) == null;

      final String mimeType = getMimeType(exportFileName1);
      final boolean textMime = GeneralUtil.isTextPlainMime(mimeType);
      if (offerChrome && (textMime || GeneralUtil.isHtmlMime(mimeType))) {
        values.add(new Object[] { chromeLabel(), chromeDescription() });
        RecordNoteUtil.putSessionValue("proposeLoadGoogleChrome", "+");
      }
      values.add(new Object[] { shareLabel(), shareDescription() });
      // The listener reads records when clicked, not this local list; showExportTypeDialog also
      // assigns records, so the most recently opened list dialog owns it.
      records = values;

      DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int selectedIndex) {
          handleShareChoice(selectedIndex, records);
        }
      };

      final ListPickerDialog dialog = new ListPickerDialog(this, title, values, onClickListener);
      dialog.show();
    } catch (final Exception ex) {
      InputDialogs.showNotice(this, GeneralUtil.describeException(ex));
      return false;
    }
    return true;
  }

  /**
   * Same as exportSelectedData but with caller-supplied data; type and file name still come from
   * the fields set by the dialogs.
   */
  public boolean exportCurrentData(final ArrayList<FieldDefinition> columns, final ArrayList<Object[]> rows) {
    if (BuildConfig.isDev) {
      RfnLogger.debug(this, "doExportPrepare_PRM, exportTypeSelected:" + exportType + GeneralUtil.LINE_SEPARATOR + ", exportFileName:" + exportFileName);
    }
    return exportRows(exportType, columns, rows, exportFileName);
  }

  /**
   * Optionally numbers rows and appends a totals row built from totalsInfo entries of the form
   * Column=ACTION separated by semicolons, e.g. Amount=SUM;Id=COUNT. Returns false when no entry
   * names a known column.
   */
  protected boolean appendTotalsRow(final boolean orderMarksSorting, final String totalsInfo, final ArrayList<FieldDefinition> baseColumns,
      final ArrayList<Object[]> baseRows) {
    final int rowOrderIndex = RecordNoteUtil.indexOfColumn(baseColumns, "RowOrder");
    // Rows are numbered only when RowOrder is the first column, and this happens even if
    // totalsInfo turns out empty.
    final boolean numberRows = rowOrderIndex == 0;
    if (numberRows) {
      numberRows(rowOrderIndex, baseRows);
    }

    final ArrayList<String> infoSet = GeneralUtil.splitSemicolon(totalsInfo);
    final int infoSizeSet = GeneralUtil.sizeOf(infoSet);
    if (infoSizeSet == 0) {
      return false;
    }
    final int columnSize = GeneralUtil.sizeOf(baseColumns);
    final Object[] values = new Object[columnSize];
    {
      for (int i = 0; i < columnSize; i++) {
        values[i] = null;
      }
    }
    // minColumn tracks the leftmost column named by a valid entry; it starts at columnSize,
    // meaning none yet.
    int minColumn = columnSize;
    String info;
    for (int setIndex = 0; setIndex < infoSizeSet; setIndex++) {
      info = infoSet.get(setIndex);
      final String columnName = GeneralUtil.textBeforeEquals(info);
      if (GeneralUtil.isBlank(columnName)) {
        continue;
      }
      final String action = GeneralUtil.textAfterEquals(info);
      if (GeneralUtil.isBlank(action)) {
        continue;
      }
      final int columnIndex = RecordNoteUtil.indexOfColumn(baseColumns, columnName);
      if (columnIndex < 0) {
        continue;
      }
      if (columnIndex < minColumn) {
        minColumn = columnIndex;
      }
      // Only SUM and COUNT fill a value; another action still counts toward minColumn but leaves
      // its cell null.
      if (action.equals("SUM")) {
        values[columnIndex] = sumColumn(columnIndex, baseRows);
      } else if (action.equals("COUNT")) {
        values[columnIndex] = countNonNull(columnIndex, baseRows);
      }

    }
    if (minColumn >= columnSize) {
      return false;
    }
    final String totalsLabel = GeneralUtil.translateKey("Totals");
    // The label goes left of the first total. Example: with columns RowOrder, Date, Name, Amount
    // and Amount=SUM, minColumn is 3, so the label goes in Name (index 2). Without RowOrder first,
    // it would go in index 1. When the first total is in column 0, no label is written.
    if (minColumn >= 3 && numberRows) {
      values[2] = totalsLabel;
    } else if (minColumn >= 2) {
      values[1] = totalsLabel;
    } else if (minColumn == 1) {
      values[0] = totalsLabel;
    }
    // The new row is appended to the caller's list, so later exports of that list include it.
    baseRows.add(values);
    return true;
  }

  /**
   * Opens an email-type input dialog prefilled with the given address; its listener passes the
   * typed text to sendEmailTo.
   */
  public boolean promptEmailAddress(final String currentEmailAddress) {
    final String title = GeneralUtil.translateKey("Target Email Address");
    final DialogInterface.OnClickListener onClickListener = getEmailListener();
    InputDialogs.showInputDialog(this, title, currentEmailAddress, RecordNoteUtil.getEmailTypeCode(), onClickListener);
    return true;
  }

  /**
   * Uses the path and attachments of the most recent export, so an export must have succeeded
   * first.
   */
  public boolean sendEmailTo(final String emailAddress) {
    return sendEmail(exportedFileName, emailAddress, attachmentPaths);
  }

  /**
   * Entry point of the export flow: lists the formats, and a click is passed to chooseExportType.
   */
  protected boolean showExportTypeDialog() {
    final String title = GeneralUtil.localizedOrKey("Export.Types");
    records = buildExportTypeList();
    final DialogInterface.OnClickListener onClickListener = getTypeListener();
    {
      final ListPickerDialog dialog = new ListPickerDialog(this, title, records, onClickListener);
      dialog.show();
    }
    return true;
  }

  public boolean exportSelectedData() {
    if (BuildConfig.isDev) {
      RfnLogger.debug(this, "doExportPrepare_NP, exportTypeSelected:" + exportType + GeneralUtil.LINE_SEPARATOR + ", exportFileName:" + exportFileName);
    }
    return exportRows(exportType, columns, rows, exportFileName);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  public String getHtmlRowName() {
    return "HtmlRow";
  }

  public String getTextRowName() {
    return "TextRow";
  }

  /**
   * Example: database Shop and caption Orders give Shop.Orders.exportFileNameThatLastInput, so
   * each table remembers its own file name.
   */
  protected String buildLastFileNameKey() {
    return getDbName() + "." + getCaption() + "." + lastFileNameKeySuffix;
  }

  /**
   * Returning null or blank makes sendEmail use the file's base name as the subject; subclasses
   * can return their own.
   */
  public String getEmailSubject() {
    return null;
  }
}
