/*
 * Shows one database record as a form of label and field rows and writes the edits back as an
 * insert, update or delete statement. onCreate reads the mode, table name, key header, where
 * clause and a session key for the column list from the intent extras, then buildRows makes one
 * row per FieldDefinition. The label, the EditText and any preview ImageView of a row all carry
 * that same FieldDefinition as their tag, which is how the find methods locate them again. Blob
 * fields open an action list that leads to the camera, a content picker, a paged file browser or
 * an outside viewer, and the picked bytes wait in the column's default value until executeSave
 * binds them as statement parameters. The shared rootView, records and photoUri fields carry state
 * from a tap through a dialog choice to onActivityResult.
 */
package midavia.recordformnote;

import app.db.FieldDefinition;
import app.db.ListPickerDialog;
import app.db.RecordNoteUtil;
import app.format.ExpressionEvaluator;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import midavia.rfnutil.BuildConfig;
import midavia.rfnutil.FileUtil;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.InputDialogs;
import midavia.rfnutil.RfnLogger;

import static midavia.rfnutil.GeneralUtil.LINE_SEPARATOR;

/**
 * Request ids 1301, 1302, 1303 and 1304 select insert, read-only, update and delete mode, and most
 * of the behaviour below branches on them through getRequestId.
 */
public class EditRowActivity extends BaseActivity {
    private LinearLayout mainLayout;

    private final int whiteColor = Color.WHITE;
    /**
     * Colour of odd-numbered rows; rowBackground gives even rows white, so neighbouring columns
     * alternate.
     */
    private final int alternateRowColor = 0xffcdffff;
    private final float heightFactor = .27f;
    private final short minRowWeight = 5;
    private final short maxRowWeight = 5;

    private final short defaultSpan = 0;
    private final short defaultOffset = 0;

    /**
     * Has spaces on both sides so that joining the table name, this prefix and whereCondition
     * gives a well-formed statement.
     */
    private  final String wherePrefix = " where ";

    /**
     * Passed to startActivityForResult and matched again in onActivityResult; the image code
     * serves both the camera and the gallery picker.
     */
    private final int requestImageCode = 1501;
    private final int requestAudioCode = 1502;
    private final int requestVideoCode = 1503;

    /**
     * Shown in the panel title and put in front of the success toast after a save.
     */
    private String recordKeyHeader = null;
    /**
     * Appended word for word after wherePrefix in delete and update statements, so it must pick
     * out exactly the record being edited.
     */
    private String whereCondition = null;
    /**
     * Loaded from the session store in onCreate; buildRows links each entry to its EditText
     * through setView, and executeSave reads the fields back through getView, so buildRows has to
     * run before any save.
     */
    private ArrayList<FieldDefinition> columnMetadata = null;

    public EditRowActivity() {
        rootView = null;
        activeEditText = null;
    }

    /**
     * onFileChosen compares a chosen title against this same translated string to detect the
     * "restart from the first file" entry, so both sides must build it the same way.
     */
    private String beginningLabel() {
        return "[" + GeneralUtil.translateKey("Beginning") + "]";
    }

    /**
     * Prefix of paging entries in the file listing; the text after it is the file name to resume
     * from, or the beginning label.
     */
    private String continueLabel() {
        return "[" + GeneralUtil.translateKey("Continue") + "]";
    }

    /**
     * dispatchAction matches a chosen action by comparing its text against these freshly
     * translated labels, so the list and the comparison always agree on the same language.
     */
    private String openDataLabel() {
        return GeneralUtil.translateKey("Open Data");
    }

    private  String selectAudioLabel() {
        return GeneralUtil.translateKey("Select Audio");
    }

    private String selectImageLabel() {
        return GeneralUtil.translateKey("Select Image");
    }

    private String selectVideoLabel() {
        return GeneralUtil.translateKey("Select Video");
    }

    private String takePhotoLabel() {
        return GeneralUtil.translateKey("Take Photo");
    }

    private String updateDataLabel() {
        return GeneralUtil.translateKey("Update Data");
    }

    /**
     * Built once by getRowLayoutParams and shared by every row layout.
     */
    private LinearLayout.LayoutParams rowLayoutParams = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
        if (BuildConfig.isDev) RfnLogger.logMessage(this, "onActivityResult.resultCode:"+resultCode+", requestCode:"+requestCode);
        byte[] bytesImage;
        Uri uriImageFile = null;
        InputStream streamImage;
        boolean isAudioRequest =requestAudioCode ==requestCode;
        boolean isVideoRequest =requestVideoCode ==requestCode;
        if (Activity.RESULT_OK ==resultCode) {
            FieldDefinition column;
            EditText editText;
            if (requestImageCode == requestCode) {
                // A camera launched with EXTRA_OUTPUT may return no Intent or no URI, so the code
                // falls back to photoUri, the file that startCameraCapture asked the camera to
                // write.
                if (null !=data) uriImageFile = data.getData();
                if (null ==uriImageFile) {
                    uriImageFile = photoUri;
                    if (BuildConfig.isDev) RfnLogger.logMessage(this, "uriImageFile is null! USE uriTakePhoto");
                }
				String fnameimageFull = uriImageFile.getPath();
				// getPath can be null for some content URIs; a timestamped name keeps the field
				// non-empty, so executeSave does not treat the column as left blank.
				if (fnameimageFull == null) {
					fnameimageFull = "IMAGE_DATA_"+GeneralUtil.nowFileTimestamp();
				 }
				InputDialogs.showToastLong(this, "DataInfo:"+fnameimageFull);
                // The target column comes from the tag of rootView, and findEditText returns the
                // on-screen field for it; if that field is gone the result is dropped.
                column = columnFromTag(this.rootView);
                editText = findEditText(mainLayout, column);
                if (null == editText) {  // EditText not found on Screen
                    return;
                }
                try {
                    ContentResolver resolverImage = getContentResolver();
                    streamImage = resolverImage.openInputStream(uriImageFile);
                    // Reads at most 50,000,000 bytes, the same limit that the file listing and
                    // onFileChosen use.
                    bytesImage = FileUtil.readAllBytes(streamImage, Integer.valueOf(50000000));
                } catch (Exception excpReadFile) {
                    InputDialogs.showNotice(this, GeneralUtil.describeException(excpReadFile));
                    return;
                }
                ImageView imageView = findImageView(mainLayout, column);
                if (null != imageView) {
                    imageView.setImageBitmap(decodeBytesBitmap(bytesImage));
                }
                // The bytes are held as the default value, which executeSave binds for binary
                // columns; the new text also differs from the stored value's text, so update mode
                // counts the column as changed.
                column.setDefaultValue(bytesImage);
                editText.setText(fnameimageFull);
            } else if (isAudioRequest || isVideoRequest) {
                // Gives "AUDIO_DATA" or "VIDEO_DATA", used both in the "absent" message and as the
                // field text.
                String displayTag = (isAudioRequest?"AUDIO":"VIDEO")+"_DATA";
                if (null ==data) {
                    InputDialogs.showDefaultDialog(this, displayTag+" ABSENT!");
                    return;
                }
                uriImageFile = data.getData();
                if (null ==uriImageFile) {
                    InputDialogs.showDefaultDialog(this, displayTag+" ABSENT!");
                    return;
                }
                column = columnFromTag(this.rootView);
                editText = findEditText(mainLayout, column);
                if (null == editText) {  // EditText not found on Screen
                    return;
                }
                try {
                    ContentResolver resolverImage = getContentResolver();
                    streamImage = resolverImage.openInputStream(uriImageFile);
                    bytesImage = FileUtil.readAllBytes(streamImage, Integer.valueOf(50000000));
                } catch (Exception excpReadFile) {
                    InputDialogs.showNotice(this, GeneralUtil.describeException(excpReadFile));
                    return;
                }
                // Sound and video bytes cannot be previewed, so any image left from earlier is
                // removed.
                ImageView imageView = findImageView(mainLayout, column); // To clear imageView
                if (null != imageView) {
                    imageView.setImageDrawable(null);
                }
                column.setDefaultValue(bytesImage);
                // The field shows a marker such as VIDEO_DATA_ followed by the timestamp rather
                // than a path, because the picker returns only a content URI.
                editText.setText(displayTag+"_"+ GeneralUtil.nowFileTimestamp());
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean isReadOnlyMode() {
        return 1302 ==getRequestId();
    }

    /**
     * Created lazily and shared by all rows; each listener finds its column through the tag of the
     * view that was clicked.
     */
    private View.OnClickListener toggleClickListener = null;
    private View.OnClickListener editClickListener = null;
    private View.OnLongClickListener longClickListener = null;

    /**
     * Lists a directory starting from its first file.
     */
    private boolean showFileList(View rootView, String dataPathName) {
        return showFileListing(rootView, dataPathName, null);
    }

    /**
     * Builds two parallel lists: listTag holds the items to display, which are strings or {info
     * text, bitmap or deferred-bitmap map} arrays, and listTitle holds the plain strings acted on
     * when an entry is tapped, index for index. A non-blank fileNameSelect resumes paging at that
     * file. Returns false for a null view, an unknown separator, an empty listing or any
     * exception, which is shown as a notice.
     */
    private boolean showFileListing(View rootView,  String dataPathName, String fileNameSelect) {
        if (null ==rootView) return false;
        String pathSeparator = GeneralUtil.pathSeparator(dataPathName);
        if (null ==pathSeparator) return false;
        String titlePanel;
        ArrayList listTag;
        StringBuilder stringBuilderDebug;
        try {
            // The view must be an EditText; any other view throws ClassCastException, which the
            // catch turns into a notice.
            activeEditText = (EditText) rootView;
            titlePanel  = GeneralUtil.translateKey("Select File")+ LINE_SEPARATOR + "["+GeneralUtil.truncateWithDots(dataPathName, 60)+"]";
            ArrayList listFileAll  = FileUtil.listFileNames(dataPathName, (String) null);
            ArrayList<String> listFileName;
            // The picture folder is sorted by file time and every other directory by name,
            // ignoring case.
            if (GeneralUtil.equalsNullSafe(dataPathName, RecordNoteUtil.getPictureFolder())) {
                listFileName = GeneralUtil.sortFilesByTime(dataPathName, listFileAll);
            } else {
                listFileName = GeneralUtil.sortIgnoreCase(listFileAll);
            }
            int countImage = 0;
            int countFile = GeneralUtil.sizeOf(listFileName);
            ArrayList listSubDirName  = GeneralUtil.sortIgnoreCase(FileUtil.listSubdirectories(dataPathName));
            int countDirParam = GeneralUtil.sizeOf(listSubDirName);
            listTag  = new ArrayList();
            ArrayList listTitle = new ArrayList();
            // Example: "/a/b" has separators at 0 and 2, so it gets a "[..]" entry, while "/a" has
            // only one separator and does not.
            boolean showParentDir = GeneralUtil.isNotBlank(dataPathName) && dataPathName.indexOf(pathSeparator) != dataPathName.lastIndexOf(pathSeparator);
            String nameLabelParent = null;
            if (showParentDir) {  // "/1/2/3".lastIndexOf("/")=4, "/1/2/3".indexOf("/")=0
                nameLabelParent = "[..]";
                listTag.add(nameLabelParent);
                listTitle.add(nameLabelParent);
            }
            // The entry that clears the field is offered only when the field already has text.
            if (GeneralUtil.isNotBlank(GeneralUtil.asText(activeEditText.getText()))) {
                String nameLabelEmpty = RecordNoteUtil.getEmptyCommandLabel();
                listTag.add(nameLabelEmpty);
                listTitle.add(nameLabelEmpty);
            }
            stringBuilderDebug = null;
            if (BuildConfig.isDev) {
                stringBuilderDebug = new StringBuilder();
            }
            if (null !=stringBuilderDebug) {
                stringBuilderDebug.append("-FingerImage: "+RecordNoteUtil.getFingerImageWidth(this)+" X "+RecordNoteUtil.getFingerImageHeight(this));
            }
            // When resuming, files before fileNameSelect are skipped and the named file is listed
            // again at the top of the page; if that name is not found, no files are listed at all.
            boolean fileNameSelectEmpty = GeneralUtil.isBlank(fileNameSelect);
            int totalSubSample = 0;
            int subSample;
            boolean addNewBitmap = true;
            String tagContinue = null;
            String csvDataInfo;
            for (int iFile = 0; iFile < countFile; iFile++) {
                String fileName = listFileName.get(iFile);
                if (!fileNameSelectEmpty) {
                    if (GeneralUtil.equalsNullSafe(fileNameSelect, fileName)) {
                        fileNameSelectEmpty = true;
                    } else {
                        continue;
                    }
                }
                String fnameFull = dataPathName + pathSeparator + fileName;
                File fileData = FileUtil.getExistingFile(fnameFull);
                // Missing and zero-length files are left out of the listing.
                long lengthFile = (null ==fileData?0:fileData.length());
                if (lengthFile <= 0) {
                    continue;
                }
                // Example: 1536 bytes gives 1.5, shown as "1.5KB" once trailing zeros are
                // stripped.
                double kbFile = lengthFile/1024d;
                kbFile = GeneralUtil.roundTo2(kbFile);
                String fileLabel = GeneralUtil.truncateWithDots(fileName, 60);
                String fileTitle = fileName;
                // A null title makes onFileChosen see a blank entry and ignore the tap, so an
                // oversized file is listed but cannot be picked.
                if (lengthFile > 50000000L) {
                    fileLabel += LINE_SEPARATOR + "-!!!" + GeneralUtil.localizedOrKey("Too.Big") + "!!!";
                    fileTitle = null;  // too big to be selected
                }
                csvDataInfo = fileLabel+ LINE_SEPARATOR +"-"+GeneralUtil.translateKey("Size")+": "+GeneralUtil.stripTrailingZeroNumber(Double.toString(kbFile))+"KB";
                Date fileTime = GeneralUtil.dateFromMillis(fileData.lastModified());
                csvDataInfo += LINE_SEPARATOR + "-" + GeneralUtil.translateKey("Time") + ": " + GeneralUtil.formatDateTrimmed(fileTime);
                Object value = csvDataInfo;
                if (GeneralUtil.isImageFile(fileName)) {
                    // Only the bounds are read here, giving type and dimensions without decoding
                    // any pixels.
                    BitmapFactory.Options opt = RecordNoteUtil.readBoundsFromFile(fnameFull);
                    int widthImage = opt.outWidth;
                    int heightImage = opt.outHeight;
                    String mimeType = LINE_SEPARATOR+"-"+ GeneralUtil.translateKey("Type")+": "+opt.outMimeType+LINE_SEPARATOR+"-"+GeneralUtil.translateKey("Dimension")+": "+Integer.toString(widthImage)+" X "+Integer.toString(heightImage);
                    csvDataInfo += mimeType;
                    value = new Object[]{csvDataInfo, null};
                    ++countImage;
                    if (null !=stringBuilderDebug) {
                        stringBuilderDebug.append(GeneralUtil.newlines(2)+"-FileName: "+fileName+mimeType);
                    }
                    // The running sum of sample sizes works as a cost budget. Example: sample
                    // sizes 4, 4, 4 give totals 4, 8 and 12, so the first two thumbnails are
                    // decoded now and the third is stored as a map of fnameFull and inSampleSize
                    // for later decoding.
                    subSample = RecordNoteUtil.calcSampleSize(this, widthImage, heightImage);
                    totalSubSample += subSample;
                    if (null !=stringBuilderDebug) {
                        stringBuilderDebug.append(LINE_SEPARATOR + "-InSampleSize: "+subSample);
                    }
                    if (totalSubSample <= 10) {
                        addNewBitmap = true;  // If Total SubSample <= 10 directly show
                    } else {
                        // Once the total passes 80 after more than three images, a continue entry
                        // naming this file ends the page, so this file heads the next page; the
                        // subdirectories are still added below.
                        if (totalSubSample > 80 && countImage > 3) { // if totalSubSample > 80 And countImage > 3 show ['More']
                            tagContinue = continueLabel();
                            listTag.add(new Object[]{tagContinue, fileName});
                            listTitle.add(tagContinue+fileName);
                            break;
                        }
                        addNewBitmap = false;
                    }
                    if (addNewBitmap) {
                        Bitmap bitmap = RecordNoteUtil.decodeScaledBitmap(fnameFull, subSample);
                        ((Object[]) value)[1] = bitmap;  // Add bitmap
                        if (bitmap != null && null !=stringBuilderDebug) stringBuilderDebug.append(LINE_SEPARATOR+"-Scaled: "+Integer.toString(bitmap.getWidth())+" X "+Integer.toString(bitmap.getHeight()));
                    } else {
                        if (null !=stringBuilderDebug) stringBuilderDebug.append(LINE_SEPARATOR+"-NewBitmap.Later");
                        HashMap dataMap = new HashMap();
                        dataMap.put("fnameFull", fnameFull);
                        dataMap.put("inSampleSize", subSample);
                        ((Object[]) value)[1] = dataMap;  // Bitmap to process later
                    }
                }
                listTag.add(value);
                listTitle.add(fileTitle);
            }
            // A resumed page that ran to its end without a continue entry, and that had images,
            // gets an entry pointing back to the first file.
            if (totalSubSample > 0 && GeneralUtil.isNotBlank(fileNameSelect) && null ==tagContinue) {
                tagContinue = continueLabel();
                String tagBegin = beginningLabel();
                listTag.add(new Object[]{tagContinue, tagBegin});  // 'More' and 'Beginning'
                listTitle.add(tagContinue+tagBegin);  // 'More' and 'Beginning'
            }
            for (int iSubDir = 0; iSubDir < countDirParam; iSubDir++) {
                // Subdirectories follow the files; the displayed name is cut to 55 characters
                // inside "=>[...]", while the title keeps the full name after "=>" for
                // onFileChosen to append to the path.
                csvDataInfo = GeneralUtil.asText(listSubDirName.get(iSubDir));
                listTag.add("=>[" + GeneralUtil.truncateWithDots(csvDataInfo, 55)+"]");
                listTitle.add("=>"+csvDataInfo);
            }
            if (GeneralUtil.sizeOf(listTag) == 0) return false; // Nothing to display
            this.records = listTag;
            pendingItems = listTitle;
            if (totalSubSample <= 10) {  // If Total SubSample <= 10 directly show
                // showFileChooser displays its fifth argument and resolves taps against its
                // fourth, so listTag is what the user sees and listTitle is what gets acted on.
                showFileChooser(this.activeEditText, dataPathName, titlePanel, listTitle, listTag);
            } else {
                // Used when some thumbnails were deferred, that is when the budget above 10 was
                // passed.
                showLoadingThenList(this.activeEditText, dataPathName, titlePanel, listTitle, listTag);
            }
            if (null ==stringBuilderDebug) {
                csvDataInfo = null;
            } else {
                csvDataInfo = stringBuilderDebug.toString();
            }
            if (GeneralUtil.isNotBlank(csvDataInfo)) RfnLogger.debug(this, csvDataInfo);
        } catch (Exception excpFileList) {
            InputDialogs.showNotice(this, GeneralUtil.describeException(excpFileList));
            return false;
        }
        return true;
    }

    /**
     * Returns null for a null view or for a tag that is not a FieldDefinition.
     */
    private FieldDefinition columnFromTag(final View rootView) {
        FieldDefinition column;
        Object tag;
        if (null ==rootView) {
            tag = null;
        } else {
            tag = rootView.getTag();
        }
        if (null ==tag || ! (tag instanceof FieldDefinition)) {
            return null;
        }
        column = (FieldDefinition) tag;
        return column;
    }

    /**
     * EditText is a subclass of TextView, so it is skipped to reach the label. Tags are matched by
     * identity, which works because buildRows gives the label and the field the same
     * FieldDefinition object.
     */
    private TextView findTextView(final LinearLayout mainLayout, final FieldDefinition column) {
        TextView viewLabel;
        int cntLayout = (null == mainLayout? 0: mainLayout.getChildCount());
        int iLayout, cntView, iView;
        LinearLayout rowLayout;
        View rowItem;
        FieldDefinition columnTag;
        for (iLayout=0;iLayout<cntLayout;iLayout++) {
            rowLayout = (LinearLayout) mainLayout.getChildAt(iLayout);
            cntView = rowLayout.getChildCount();
            for (iView=0;iView<cntView;iView++) {
                rowItem = rowLayout.getChildAt(iView);
                if (! (rowItem instanceof TextView)) continue;
                if (rowItem instanceof EditText) continue;
                columnTag = columnFromTag(rowItem);
                if (null == columnTag) continue;
                if (columnTag == column) {
                    viewLabel = (TextView) rowItem;
                    return viewLabel;
                }
            }
        }
        viewLabel = null;
        return viewLabel;
    }

    /**
     * Reads the bounds first, picks a sample size from the width and height, then decodes with it.
     * Non-positive dimensions give null; exceptions are shown as a notice and also give null.
     */
    private Bitmap decodeStreamBitmap(InputStream streamImage) {
        Bitmap bmp = null;
        try {
            BitmapFactory.Options opt = RecordNoteUtil.readBoundsFromStream(streamImage);
            if (opt == null) return null;
            int widthImage = opt.outWidth;
            int heightImage = opt.outHeight;
            if (widthImage > 0 && heightImage > 0) {
                int subSample = RecordNoteUtil.calcSampleSize(this, widthImage, heightImage);
                opt = RecordNoteUtil.sampleOptions(subSample);
                bmp = RecordNoteUtil.decodeStreamBitmap(streamImage, opt);
            }
        } catch(Exception excpDecodeByte) {
            InputDialogs.showNotice(this, GeneralUtil.describeException(excpDecodeByte));
        }
        return bmp;
    }

    /**
     * Same bounds, sample size and decode sequence as decodeStreamBitmap, applied to an in-memory
     * byte array.
     */
    private Bitmap decodeBytesBitmap(byte[] bytesImage) {
        Bitmap bmp = null;
        try {
            BitmapFactory.Options opt = RecordNoteUtil.readBoundsFromBytes(bytesImage);
            if (opt == null) return null;
            int widthImage = opt.outWidth;
            int heightImage = opt.outHeight;
            if (widthImage > 0 && heightImage > 0) {
                int subSample = RecordNoteUtil.calcSampleSize(this, widthImage, heightImage);
                opt = RecordNoteUtil.sampleOptions(subSample);
                bmp = RecordNoteUtil.decodeByteBitmap(bytesImage, opt);
            }
        } catch(Exception excpDecodeByte) {
            InputDialogs.showNotice(this, GeneralUtil.describeException(excpDecodeByte));
        }
        return bmp;
    }

    /**
     * Returns null when nothing could be decoded, and buildRows then adds no preview row.
     */
    private ImageView createImageViewFromStream(InputStream bufferOfImage) {
        ImageView imageView;
        Bitmap bmp = decodeStreamBitmap(bufferOfImage);
        if (null ==bmp) {
            imageView = null;
        } else {
            imageView = RecordNoteUtil.makeScaledImageView(this, bmp);
        }
        return imageView;
    }

    private ImageView createImageViewFromBytes(byte[] imageData) {
        ImageView imageView;
        Bitmap bmp = decodeBytesBitmap(imageData);
        if (null == bmp) {
            imageView = null;
        } else {
            imageView = RecordNoteUtil.makeScaledImageView(this, bmp);
        }
        return imageView;
    }

    /**
     * Matches by identity of the tag, like findEditText; the preview row made in buildRows is
     * tagged with the column for this lookup.
     */
    private ImageView findImageView(final LinearLayout mainLayout, final FieldDefinition column) {
        ImageView viewImage;
        int cntLayout = (null == mainLayout? 0: mainLayout.getChildCount());
        int iLayout, cntView, iView;
        LinearLayout rowLayout;
        View rowItem;
        FieldDefinition columnTag;
        for (iLayout=0;iLayout<cntLayout;iLayout++) {
            rowLayout = (LinearLayout) mainLayout.getChildAt(iLayout);
            cntView = rowLayout.getChildCount();
            for (iView=0;iView<cntView;iView++) {
                rowItem = rowLayout.getChildAt(iView);
                if (! (rowItem instanceof ImageView)) continue;
                columnTag = columnFromTag(rowItem);
                if (null == columnTag) continue;
                if (columnTag == column) {
                    viewImage = (ImageView) rowItem;
                    return viewImage;
                }
            }
        }
        viewImage = null;
        return viewImage;
    }

    /**
     * Empties the preview and redraws it from the default value when that is a byte array, so a
     * cleared value leaves it empty. Returns false when the column has no preview row.
     */
    private boolean clearImagePreview(LinearLayout mainLayout, FieldDefinition column) {
        ImageView imageView = findImageView(mainLayout, column);  // To clear imageView
        if (null == imageView) {
            return false;
        }
        imageView.setImageDrawable(null);
        Object defaultValue = column.getDefaultValue();
        if (null !=defaultValue && defaultValue instanceof byte[]) {
            Bitmap bmp = decodeBytesBitmap((byte[]) defaultValue);
            imageView.setImageBitmap(bmp);
        }
        return true;
    }

    /**
     * Walks the display items, which arrive under the name listTitle, and replaces each
     * deferred-bitmap map inside an item array with a decoded bitmap. A blank path, a non-positive
     * sample size or a failed decode leaves null in that slot. It then opens the chooser with the
     * same argument order it received.
     */
    private boolean loadThumbnailsThenShow(final EditText rootView, final String dataPathName, final String titlePanel, final ArrayList listTagData, final ArrayList listTitle) {
        String tagData;
        int cntListTag = GeneralUtil.sizeOf(listTitle);
        Object objToBmp;
        HashMap dataMap;
        Object[] fileTags;
        int subSample;
        Bitmap bitmap;
        for (int iTag = 0; iTag < cntListTag; iTag++) {
            objToBmp = listTitle.get(iTag);
            if (!(objToBmp instanceof Object[])) continue;
            fileTags = (Object[]) objToBmp;
            int cntTag = (null ==fileTags?0:fileTags.length);
            for (int iFlag=0;iFlag<cntTag;iFlag++) {
                objToBmp = fileTags[iFlag];
                if (!(objToBmp instanceof HashMap)) continue;
                dataMap = (HashMap) objToBmp;
                tagData = GeneralUtil.asText(dataMap.get("fnameFull"));
                if (GeneralUtil.isBlank(tagData)) continue;
                subSample = GeneralUtil.toIntOrZero(dataMap.get("inSampleSize"));
                if (subSample <= 0) continue;
                bitmap = null;
                try {
                    bitmap = RecordNoteUtil.decodeScaledBitmap(tagData, subSample);
                } catch(Exception excpCreateBmp) {
                    InputDialogs.showNotice(this, GeneralUtil.describeException(excpCreateBmp));
                }
                fileTags[iFlag] = bitmap;
            }
        }
        return showFileChooser(rootView, dataPathName, titlePanel, listTagData,listTitle);
    }

    private boolean showLoadingThenList(final EditText rootView, final String dataPathName, final String titlePanel, final ArrayList listTagData, final ArrayList listTitle) {
        // Shows a long wait notice naming the directory before the thumbnails are decoded.
        InputDialogs.showToastLong(this, GeneralUtil.translateKey("Directory is being loaded")+ "("+ dataPathName + ")"+LINE_SEPARATOR+ GeneralUtil.translateKey("Please wait"));
        RecordNoteUtil delayRunner = null;
        return delayRunner.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadThumbnailsThenShow(rootView, dataPathName, titlePanel, listTagData,listTitle);
            }
        }, 1500L);
    }

    /**
     * The action list always ends with Update Data, so it is never empty. With one entry (no
     * stored data, no preview, and a label without media words) that entry, the file listing, runs
     * at once. In read-only and delete mode a tap only opens stored data.
     */
    private boolean onEditClick(View rootView) {
        EditText editText = null;
        FieldDefinition column = columnFromTag(rootView);
        if (null ==column) return false;
        editText = findEditText(mainLayout, column);
        if (null == editText) {  // EditText not found on Screen
            return false;
        }
        // Stored because the selection dialog, the file chooser and onActivityResult all read this
        // field later to find the target.
        this.rootView = editText; // To save rootView
        if (isUpdateMode() || isInsertMode()) {
            this.records  = buildActionList(column);
            int countTag = GeneralUtil.sizeOf(records);
            if (countTag == 0) { return false;  // nothing to display
            } else if(countTag == 1) {
                return dispatchAction(records, 0, this.rootView);
            } else {
                return showSelectionDialog(records);
            }
        } else {
			if (null !=column.getDefaultValue()) { return openDataAsFile(editText); } else { return false; }
        }
    }

    /**
     * Guesses the type of the stored bytes, writes them to a temporary file named TempBlobData
     * plus an extension, and opens a chooser with ACTION_VIEW and a read grant. A missing
     * extension becomes "bin" and a missing MIME type becomes text/plain; for example, a 10-byte
     * value gives TempBlobData.bin opened as text/plain.
     */
    private boolean openDataAsFile(final View rootView) {
        FieldDefinition column = columnFromTag(rootView);
        if (null ==column) return false;
        try {
            Object defaultValue = column.getDefaultValue();
            HashMap typeMap = detectFileType(defaultValue);
            if (null ==typeMap) return false;
            String dataFileExt = GeneralUtil.asText(typeMap.get("dataFileExt"));
            String dataMimeType = GeneralUtil.asText(typeMap.get("dataMimeType"));
            if (BuildConfig.isDev) RfnLogger.debug(this, "dataFileExt:"+dataFileExt+", dataMimeType:"+dataMimeType);
            String dataFileName = "TempBlobData." + (null ==dataFileExt ? "bin" : dataFileExt);
            String mime = (null ==dataMimeType?"text/plain":dataMimeType);
            String fnameFull = RecordNoteUtil.writeExportFile(dataFileName, defaultValue);
            if (null == fnameFull) {
                return false;
            }
            File fileToOpen = FileUtil.getExistingFile(fnameFull);
            Uri uriImageFile = fileToUri(fileToOpen);
            Intent intentOpenFile=new Intent(Intent.ACTION_VIEW);
            intentOpenFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentOpenFile.setDataAndType(uriImageFile,mime);
            startActivity(Intent.createChooser(intentOpenFile, GeneralUtil.translateKey("Open As")));
            return true;
        } catch (Exception excpStartActivity) {
            InputDialogs.showInfoDialog(this, "ersb", GeneralUtil.describeException(excpStartActivity));
            return false;
        }
    }

    /**
     * Returns null for a null value or a type other than bytes or stream, and a map with null
     * entries when fewer than 20 bytes are available. For a stream it reads up to 80 bytes and
     * then closes the stream, so that stream cannot be read again.
     */
    private HashMap detectFileType(Object defaultValue) throws Exception {
        HashMap retVal = null;
        if (null ==defaultValue) {
        } else {
            retVal = new HashMap();
            String dataFileExt = null;
            String dataMimeType = null;
            byte[] bytesCheck = null;
            int tempRead = 0;
            if (defaultValue instanceof byte[]) {
                bytesCheck = (byte[]) defaultValue;
                tempRead = bytesCheck.length;
            } else if(defaultValue instanceof InputStream) {
                InputStream streamImage = (InputStream) defaultValue;
                bytesCheck = new byte[80];
                try {
                    tempRead = streamImage.read(bytesCheck);
                } finally {
                    streamImage.close();
                }
            } else {
                return null;
            }
            if (BuildConfig.isDev) RfnLogger.debug(this, "fixDataType.tempRead:"+tempRead);
            // The signature tests reach at most index 11, which the 20-byte minimum covers; index
            // 60 is checked separately.
            if (tempRead < 20) {
                return retVal;
            } else {
                boolean foundSpecial = false;
                byte byteTemp;
                // Java bytes are signed, so every byte of 0x80 or above is negative and counts as
                // special here; text with non-ASCII UTF-8 in its first 20 bytes therefore takes
                // the binary branches.
                for (int i = 0; i < 20; i++) {
                    byteTemp = bytesCheck[i];
                    if (byteTemp < 32 && byteTemp != 13 && byteTemp != 10 && byteTemp != 9) { // CR 13, LF 10, TAB 9
                        foundSpecial = true;
                        break;
                    }
                }
                // Tested before the text check, so this signature is recognised whatever bytes
                // follow it.
                if( (int)bytesCheck[0]==0x25 && (int)bytesCheck[1]==0x50 && (int)bytesCheck[2]==0x44 && (int)bytesCheck[3]==0x46 && (int)bytesCheck[4]==0x2D ) { // %PDF-
                    dataFileExt = "pdf";
                    dataMimeType = "application/pdf";
                } else if( foundSpecial==false ) {
                    if( (int)bytesCheck[0]==0x3C && bytesCheck[5]==(byte)0x3E && ((int)bytesCheck[1]==0x68|| (int)bytesCheck[1]==0x48) )  { // <h...>
                        dataFileExt = "htm";
                        dataMimeType = "text/html";
                    } else {
                        dataFileExt = "txt";
                        dataMimeType = "text/plain";
                    }
                } else if( (int)bytesCheck[0]==0x50 && (int)bytesCheck[1]==0x4B ) { // PK
                    dataFileExt = "bin";
                    dataMimeType = "application/*";
                } else if( bytesCheck[0]==(byte)0xD0 && bytesCheck[1]==(byte)0xCF && (int)bytesCheck[2]==0x11 ) { // Found office document
                    // Byte 60 decides between xls and doc only when more than 60 bytes were read;
                    // otherwise the result is doc.
                    if (tempRead > 60 && bytesCheck[60]==(byte)0xFE) {
                        dataFileExt = "xls";
                        dataMimeType = "application/vnd.ms-excel";
                    } else {
                        dataFileExt = "doc";
                        dataMimeType = "application/msword";
                    }
                } else if( (int)bytesCheck[1]==0x50 && (int)bytesCheck[2]==0x4E && (int)bytesCheck[3]==0x47 ) { // Found .png
                    dataFileExt = "png";
                    dataMimeType = "image/*";
                } else if( (int)bytesCheck[6]==0x4A && (int)bytesCheck[7]==0x46 && (int)bytesCheck[8]==0x49 && (int)bytesCheck[9]==0x46 )   { // #JFIF
                    dataFileExt = "jpg";
                    dataMimeType = "image/*";
                } else if( (int)bytesCheck[0]==0x42 && (int)bytesCheck[1]==0x4D ) { // "BM"
                    dataFileExt = "bmp";
                    dataMimeType = "image/*";
                } else if( (int)bytesCheck[0]==0x47 && (int)bytesCheck[1]==0x49 && (int)bytesCheck[2]==0x46 ) { // #GIF
                    dataFileExt = "gif";
                    dataMimeType = "image/*";
                } else if ( ((int)bytesCheck[0]==(byte)0xFF && (int)bytesCheck[1]==(byte)0xFB && (int)bytesCheck[2]==(byte)0x90) || ((int)bytesCheck[0]==0x49 && (int)bytesCheck[1]==0x44 && (int)bytesCheck[2]==0x33) ) { // MPEG frame or ID3
                    dataFileExt = "mp3";
                    dataMimeType = "audio/*";
                } else if( (int)bytesCheck[0]==0x52 && (int)bytesCheck[1]==0x49 && (int)bytesCheck[2]==0x46 && (int)bytesCheck[3]==0x46 && (int)bytesCheck[8]==0x57 && (int)bytesCheck[9]==0x41 && (int)bytesCheck[10]==0x56 && (int)bytesCheck[11]==0x45 ) { // RIFF||WAVE
                    dataFileExt = "wav";
                    dataMimeType = "audio/*";
                } else if( (int)bytesCheck[0]==0x30 && (int)bytesCheck[1]==0x26 && bytesCheck[2]==(byte)0xB2 && (int)bytesCheck[3]==0x75 ) { // Windows Media
                    dataFileExt = "wma";
                    dataMimeType = "audio/*";
                } else if( (int)bytesCheck[0]==0x52 && (int)bytesCheck[1]==0x49 && (int)bytesCheck[2]==0x46 && (int)bytesCheck[3]==0x46
                        && (int)bytesCheck[7]==0x43 && (int)bytesCheck[8]==0x44 && (int)bytesCheck[9]==0x58 && (int)bytesCheck[10]==0x41 ) { // RIFF CDXA
                    dataFileExt = "mpg";
                    dataMimeType = "video/*";
                } else if( (int)bytesCheck[0]==0x52 && (int)bytesCheck[1]==0x49 && (int)bytesCheck[2]==0x46 && (int)bytesCheck[3]==0x46
                        && (int)bytesCheck[7]==0x41 && (int)bytesCheck[8]==0x56 && (int)bytesCheck[9]==0x49 ) { // AVI Resource Interchange File Format
                    dataFileExt = "avi";
                    dataMimeType = "video/*";
                } else if( (int)bytesCheck[2]==0x01 && bytesCheck[3]==(byte)0xBA && (int)bytesCheck[4]==0x21 ) { // MPEG video files
                    dataFileExt = "mpg";
                    dataMimeType = "video/*";
                } else if( (int)bytesCheck[4]==0x66 && (int)bytesCheck[5]==0x74 && (int)bytesCheck[6]==0x79 && (int)bytesCheck[7]==0x70
                        && (int)bytesCheck[8]==0x33 && (int)bytesCheck[9]==0x67 && (int)bytesCheck[10]==0x70 ) { // ftyp3gp
                    dataFileExt = "3gp";
                    dataMimeType = "video/*";
                }
            }
            retVal.put("dataFileExt", dataFileExt);
            retVal.put("dataMimeType", dataMimeType);
        }
        return retVal;
    }

    /**
     * Opens the date dialog for the tapped field; clearing the date is allowed only when the
     * column is not NOT NULL.
     */
    private boolean toggleOptionalFlag(View rootView) {
        FieldDefinition column = columnFromTag(rootView);
        if (null ==column) return false;
        boolean enableNullable = ! column.isNotNull();
        InputDialogs.showDateEditDialog(this, (EditText) rootView, enableNullable);
        return true;
    }

    /**
     * Builds the list in this order: Open Data when a value exists, then the media choices, then
     * Update Data last. The label text includes the table-qualified name from buildRows, so a
     * matching word in the table name counts too. For example, a label containing "picture" gives
     * Take Photo, Select Image and Update Data.
     */
    private ArrayList buildActionList(FieldDefinition column) {
        ArrayList listTag = new ArrayList();
        Object defaultValue = column.getDefaultValue();
        boolean addTakePhoto = false;
        if( null !=defaultValue ) listTag.add(openDataLabel());
        ImageView imagePreview = findImageView(mainLayout, column);
        // A preview row proves the stored value decoded as an image, so the photo choices are
        // offered whatever the label says.
        if (null !=imagePreview) {
            addTakePhoto = true;
        } else {
            TextView tvLabel =findTextView(mainLayout, column);
            String labelText = GeneralUtil.toLowerEnglish(null ==tvLabel?null:GeneralUtil.asText(tvLabel.getText()));
            if (null !=labelText) {
                if (labelText.indexOf("photo") >=0 || labelText.indexOf("image")>=0 || labelText.indexOf("picture")>=0) {
                    addTakePhoto = true;
                } else if (labelText.indexOf("music")>=0 || labelText.indexOf("audio")>=0) {
                    listTag.add(selectAudioLabel());
                } else if (labelText.indexOf("video")>=0) {
                    listTag.add(selectVideoLabel());
                }
            }
        }
        if (addTakePhoto) {
            listTag.add(takePhotoLabel());
            listTag.add(selectImageLabel());
        }
        listTag.add(updateDataLabel());
        return listTag;
    }

    /**
     * Fills the field with the current date and time and returns true to consume the long click.
     */
    private View.OnLongClickListener getLongClickListener() {
        if (null !=longClickListener) return longClickListener;
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View rootView) {
                EditText editText = (EditText) rootView;
                editText.setText(GeneralUtil.nowDateTimeFull());
                return true;
            }
        };
        return longClickListener;
    }

    private View.OnClickListener getToggleClickListener() {
        if (null !=toggleClickListener) return toggleClickListener;
        toggleClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View rootView) {
                toggleOptionalFlag(rootView);
            }
        };
        return toggleClickListener;
    }

    private View.OnClickListener getEditClickListener() {
        if (null !=editClickListener) return editClickListener;
        editClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View rootView) {
                onEditClick(rootView);
            }
        };
        return editClickListener;
    }

    private DialogInterface.OnClickListener selectionListener = null;

    /**
     * Reads records and rootView only when clicked, so they must still hold the action list and
     * the field set by onEditClick.
     */
    private DialogInterface.OnClickListener getSelectionListener() {
        if (null != selectionListener) return selectionListener;
        selectionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int iWhich) {
                dispatchAction(records, iWhich, rootView);
            }
        };
        return selectionListener;
    }

    /**
     * Shows the action list; each choice is routed to dispatchAction through the shared selection
     * listener.
     */
    private boolean showSelectionDialog(ArrayList listTag) {
        String titlePanel = RecordNoteUtil.getOptionsLabel();
        DialogInterface.OnClickListener selectionListener = getSelectionListener();
        new ListPickerDialog(this, titlePanel, listTag, selectionListener).show();
        return true;
    }

    /**
     * Set by startCameraCapture and read by onActivityResult when the camera returns no URI.
     */
    private Uri photoUri = null;

    private void showEditHelp() {
        InputDialogs.showDefaultDialog(this, GeneralUtil.localizedOrKey("advise.edit.row.generic.help") + GeneralUtil.newlines(2)+ GeneralUtil.localizedOrKey("advise.diskette.iconed.button.for.saving.record"));
    }

    /**
     * GONE rather than INVISIBLE, so hidden buttons take no layout space.
     */
    protected int visibilityFor(boolean visible) {
        return (visible ? View.VISIBLE : View.GONE);
    }

    protected boolean isInsertMode() {
        return 1301 ==getRequestId();
    }

    protected boolean isDeleteMode() {
        return 1304 ==getRequestId();
    }

	protected boolean isUpdateMode() {
		return 1303 ==getRequestId();
	}

    protected ArrayList<Object> pendingItems = null;

    /**
     * Takes the text of the chosen entry and compares it with each translated label; an index out
     * of range or an unknown text returns false.
     */
    private boolean dispatchAction(final ArrayList listTag, final int iWhich, final View openedFrom) {
        int countTag = GeneralUtil.sizeOf(listTag);
        if (countTag == 0 || iWhich >= countTag) return false;
        String tagAction = GeneralUtil.asText(listTag.get(iWhich));
        if (GeneralUtil.equalsNullSafe(tagAction, openDataLabel())) {
            return openDataAsFile(openedFrom);
        } else if (GeneralUtil.equalsNullSafe(tagAction, takePhotoLabel())) {
            return startCameraCapture(openedFrom);
        } else if (GeneralUtil.equalsNullSafe(tagAction, selectImageLabel())) {
            return startImagePick(openedFrom);
        } else if(GeneralUtil.equalsNullSafe(tagAction, selectAudioLabel())) {
            return startAudioPick(openedFrom);
        } else if(GeneralUtil.equalsNullSafe(tagAction, selectVideoLabel())) {
            return startVideoPick(openedFrom);
        } else if (GeneralUtil.equalsNullSafe(tagAction, updateDataLabel())) {
            return onUpdateData(openedFrom);
        }
        return false;
    }

    private boolean onUpdateData(View openedFrom) {
        // Update Data always starts the listing in the picture directory, from its first file.
        return showFileListing(openedFrom, RecordNoteUtil.getPictureDirectory(), null);
    }

    /**
     * Asks the camera to write Photo_ plus a timestamp and .jpg into the picture folder and keeps
     * the URI in photoUri; the result comes back under requestImageCode.
     */
    private boolean startCameraCapture(View openedFrom) {
        Intent intentTakePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String pictureFolder = RecordNoteUtil.getPictureFolder();
        String fnameFull = pictureFolder+ GeneralUtil.pathSeparator(pictureFolder)+"Photo_"+GeneralUtil.nowFileTimestamp()+".jpg";
        if (BuildConfig.isDev) {
            String messageDebug = "startTakePhoto.EXTRA_OUTPUT:" + fnameFull;
            RfnLogger.logMessage(this, messageDebug);
        }
        File photo = new File(fnameFull);
        photoUri = fileToUri(photo);
        intentTakePhoto.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intentTakePhoto.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(intentTakePhoto, takePhotoLabel()), requestImageCode);
        return true;
    }

    private boolean startImagePick(View openedFrom) {
        // ACTION_GET_CONTENT filtered by MIME type; the chosen content URI comes back to
        // onActivityResult under the matching request code.
        Intent intentPickImage = new Intent(Intent.ACTION_GET_CONTENT);
        intentPickImage.setType("image/*");
        startActivityForResult(Intent.createChooser(intentPickImage, selectImageLabel()), requestImageCode); // Open default Image Gallery
        return true;
    }

    private boolean startAudioPick(View openedFrom) {
        Intent intentPickImage = new Intent(Intent.ACTION_GET_CONTENT);
        intentPickImage.setType("audio/*");
        startActivityForResult(Intent.createChooser(intentPickImage, selectImageLabel()), requestAudioCode); // Open default Audio Gallery
        return true;
    }

    private boolean startVideoPick(View openedFrom) {
        Intent intentPickImage = new Intent(Intent.ACTION_GET_CONTENT);
        intentPickImage.setType("video/*");
        startActivityForResult(Intent.createChooser(intentPickImage, selectImageLabel()), requestVideoCode); // Open default Video Gallery
        return true;
    }

    /**
     * 27 percent of the screen width, clamped by computeRowHeight.
     */
    protected int getRowHeight() {
        return computeRowHeight(0.27f);
    }

    /**
     * Example: a 1080 px screen width times 0.27 gives 291 px, which is kept unless it falls
     * outside the device's pixel equivalents of 20 mm and 60 mm.
     */
    protected int computeRowHeight(final float rateHeight) {
        int retVal;
        retVal=(int) (RecordNoteUtil.getScreenWidth(this)*rateHeight);
        int minHeight = RecordNoteUtil.mmToPx(this, 20.);
        int maxHeight = RecordNoteUtil.mmToPx(this, 60.);
        if (retVal < minHeight) {
            retVal = minHeight;
        } else if (retVal > maxHeight) {
            retVal = maxHeight;
        }
        return retVal;
    }

    /**
     * Scans two levels, the row layouts and then their children, so every direct child of
     * mainLayout must be a LinearLayout or the cast fails.
     */
    private EditText findEditText(final LinearLayout mainLayout, final FieldDefinition column) {
        EditText editText;
        int cntLayout = (null == mainLayout? 0: mainLayout.getChildCount());
        int iLayout, cntView, iView;
        LinearLayout rowLayout;
        View rowItem;
        FieldDefinition columnTag;
        for (iLayout=0;iLayout<cntLayout;iLayout++) {
            rowLayout = (LinearLayout) mainLayout.getChildAt(iLayout);
            cntView = rowLayout.getChildCount();
            for (iView=0;iView<cntView;iView++) {
                rowItem = rowLayout.getChildAt(iView);
                if (! (rowItem instanceof EditText)) continue;
                columnTag = columnFromTag(rowItem);
                if (null == columnTag) continue;
                if (columnTag == column) {
                    editText = (EditText) rowItem;
                    return editText;
                }
            }
        }
        editText = null;
        return editText;
    }
	
	/**
	 * Example: index 0 gives white, index 1 gives the alternate colour, index 2 gives white again.
	 */
	protected int rowBackground(final short iCount) {
		return (iCount %2 ==0? this.whiteColor : this.alternateRowColor);
	}
	
	/**
	 * A null or non-positive limit skips the check. Example: a limit of 10 and an 11-character
	 * value throw an exception with the localized message.
	 */
	private void checkMaxLength(Integer maxLength, String dataQuoted, String colName) throws Exception {
		int maxLengthValue = GeneralUtil.toIntOrZero(maxLength);
		if (maxLengthValue > 0 && GeneralUtil.lengthOf(dataQuoted) > maxLengthValue) {
			String messageError = GeneralUtil.formatTemplateOne("Field.data.size.can.be.maximum.character", colName, Integer.toString(maxLengthValue));
			throw new Exception(messageError);
		}
	}
	
	/**
	 * Shows the expected date-time pattern and the long-click tip, and always returns true.
	 */
	private boolean showTimestampHint() {
		InputDialogs.showDefaultDialog(this, GeneralUtil.localizedOrKey("Format")+": "+GeneralUtil.dateTimeFormatPattern()+GeneralUtil.newlines(2)+GeneralUtil.localizedOrKey("Long.click.on.editbox.for.current.datetime"));
		return true;
	}
    
	/**
	 * Each row is a horizontal, vertically centred strip that uses the shared row LayoutParams and
	 * five pixels of top and bottom padding.
	 */
	protected LinearLayout createRowLayout(int rowColor) {
		LinearLayout rowLayout;
		rowLayout = new LinearLayout(this);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.setGravity(Gravity.CENTER_VERTICAL);
		rowLayout.setLayoutParams(getRowLayoutParams());
		rowLayout.setPadding(0,5,0,5);
		rowLayout.setBackgroundColor(rowColor);
		return rowLayout;
	}
	
	protected EditText createEditText(String editTextText) {
		EditText editText = new EditText(this);
		editText.setText(editTextText);
		editText.setTextSize(18);
		editText.setTextColor(Color.BLUE);
		editText.setTypeface(Typeface.DEFAULT_BOLD);
		editText.setPadding(10,2,1,5);
		return editText;
	}

    /**
     * NOT NULL columns get a bold dark-blue label.
     */
    protected TextView createLabelView(boolean isNotNull) {
        TextView viewLabel = new TextView(this);
        if (isNotNull) {
            viewLabel.setTypeface(Typeface.DEFAULT_BOLD);
            viewLabel.setTextColor(0xff000077);
        }
        viewLabel.setTextSize(17);
        viewLabel.setPadding(2,3,2,2);
        return viewLabel;
    }

    /**
     * Displays the items of listTitle and, on a tap, passes listTagData and the index to
     * onFileChosen.
     */
    private boolean showFileChooser(final EditText rootView, final String dataPathName, String titlePanel, final ArrayList listTagData, final ArrayList listTitle) {
        // Open Dialog for Option List
        DialogInterface.OnClickListener selectionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int iWhich) {
                onFileChosen(rootView, dataPathName, listTagData, iWhich);
            }
        };
        new ListPickerDialog(this, titlePanel, listTitle, selectionListener).show();
        return true;
    }

    /**
     * Acts on the tapped title's first value text: "[..]" goes up a level, "=>name" goes into a
     * subdirectory, a continue entry pages on, the empty label clears the field, and anything else
     * is taken as a file name. A blank title, as for an oversized file, returns false.
     */
    private boolean onFileChosen(final EditText rootView, final String dataPathName, final ArrayList listTagData, final int iWhich) {
        if (null ==rootView) return false;
        int countTag = GeneralUtil.sizeOf(listTagData);
        if (countTag ==0 || iWhich >= countTag) return false;
        String pathSeparator = GeneralUtil.pathSeparator(dataPathName);
        if (null ==pathSeparator) return false;
        Object objData = listTagData.get(iWhich);
        String tagData = GeneralUtil.firstValueText(objData);
        if (GeneralUtil.isBlank(tagData)) return false;
        FieldDefinition column;
        String dataPathNew;
        String fnameSelected;
        int indexLastSeparator;
        if (GeneralUtil.equalsNullSafe(tagData, "[..]")) {
            // Example: "/sd/Pictures" is cut at its last separator to "/sd".
            indexLastSeparator = dataPathName.lastIndexOf(pathSeparator);
            if (indexLastSeparator <0) return false;
            dataPathNew = GeneralUtil.substringSafe(dataPathName, 0, indexLastSeparator);
        } else if(tagData.startsWith("=>")) {
            dataPathNew = dataPathName + pathSeparator+GeneralUtil.substringFrom(tagData, 2);
        } else {
            String tagContinue = continueLabel();
            if (tagData.startsWith(tagContinue)) {
                // The remainder is the file to resume from; the beginning label turns into null,
                // which restarts the listing from the first file.
                fnameSelected = GeneralUtil.substringFrom(tagData, tagContinue.length());
                if (GeneralUtil.equalsNullSafe(fnameSelected, beginningLabel())) {
                    fnameSelected = null;
                }
                return showFileListing(rootView, dataPathName, fnameSelected);
            }
            if (GeneralUtil.equalsNullSafe(tagData, RecordNoteUtil.getEmptyCommandLabel())) {
                rootView.setText(null);
                objData = null;
            } else {
                fnameSelected = tagData;
                String fnameFull = dataPathName + pathSeparator + fnameSelected;
                rootView.setText(fnameFull);
                // The field shows the full path, and the file's bytes, capped at 50,000,000,
                // become the column value.
                byte[] bytesResult = FileUtil.readBytesSafely(fnameFull, Integer.valueOf(50000000));
                objData = bytesResult;
            }
            RecordNoteUtil.resetAndCheckAccess(this, dataPathName);
            column = columnFromTag(rootView);
            if (null !=column) {
                // The new value replaces the default value and the preview is redrawn from it, or
                // emptied when the field was cleared.
                column.setDefaultValue(objData);
                clearImagePreview(mainLayout, column);
            }
            return true;
        }
        // Any directory change lists the new directory from its first file.
        return showFileList(rootView, dataPathNew);
    }
	
	/**
	 * Rebuilds mainLayout from scratch with one row per column and, for a blob that decodes as an
	 * image, an extra preview row. Returns false for a missing layout or an empty column list.
	 */
	protected boolean buildRows(final LinearLayout mainLayout, final ArrayList<FieldDefinition> listColumnMetadata, final String tableName) {
		if (null ==mainLayout) return false;
		int countColumn = GeneralUtil.sizeOf(listColumnMetadata);
		if( countColumn <= 0 ) {
			InputDialogs.showNotice(this, "No TableColumnMetadata!");
			return false;
		}
		mainLayout.removeAllViews();
		LinearLayout rowLayout;
		int labelWidth;
		LinearLayout.LayoutParams labelParams, fieldParams;

        boolean readOnlyOpen = isReadOnlyMode();
        boolean isInsertOpen = isInsertMode();
        boolean isUpdateOpen = isUpdateMode();
        boolean isDeleteOpen = isDeleteMode();
        boolean needTypeMetadata = (isInsertOpen || isUpdateOpen);
		// Type metadata is filled only for insert and update, and the NOT NULL mark, the date
		// dialog and the timestamp helpers below also apply only in those two modes.
		if (needTypeMetadata) RecordNoteUtil.fillColumnTypes(this, tableName, listColumnMetadata);
 		
		// Widen the label column to the longest column name within bounds
 		int labelMin = GeneralUtil.roundToInt(6);
		int labelMax = GeneralUtil.roundToInt(18);
		int labelLen;
		String labelText;
		for (int iLoop=0;iLoop<countColumn;iLoop++){
			labelText = listColumnMetadata.get(iLoop).getName();
			labelLen = GeneralUtil.lengthOf(labelText);
			// Keeps the longest name length that lies strictly between the bounds. Example: names
			// of lengths 4, 9 and 25 give 9, because 4 is too short and 25 is not below 18.
			if (labelLen > labelMin && labelLen < labelMax) labelMin = labelLen;
		}
		
		int rowHeight = getRowHeight();
		// Example: labelMin 9 with a row height of 300 px gives a label width of 270 px.
		labelWidth = GeneralUtil.roundToInt(labelMin*rowHeight/10d);
		labelParams = new LinearLayout.LayoutParams(labelWidth,LayoutParams.WRAP_CONTENT);
		fieldParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		// Counts columns, not layout rows, so a preview row takes the same colour as its field
		// row.
		short indexRow = 0;
		int rowColor;
		FieldDefinition column;
		TextView viewLabel;
		EditText editText;
		
		String labelDisplay;
		String editDisplay;
		String columnDataType;
		boolean isDate;
		boolean isLongDate;
        boolean isBlobType;

		for (int iLoop=0;iLoop<countColumn;iLoop++){
			column = listColumnMetadata.get(iLoop);
			labelDisplay = RecordNoteUtil.quoteIdentifierPair(tableName, column.getName());
			if (column.isNotNull() && needTypeMetadata) labelDisplay += "(*)";
			columnDataType = column.getDataType();
			isDate = ExpressionEvaluator.isDateLiteral(columnDataType);
			isLongDate = ExpressionEvaluator.isTimestampType(columnDataType);
			isBlobType = ExpressionEvaluator.isBlobType(columnDataType);
			if (isBlobType || (isDate && needTypeMetadata)) {
				// The "[..]" suffix marks labels of fields that open a chooser instead of taking
				// typed text.
				labelDisplay += "[..]";
			}
			
			Object defaultValue = column.getValue();
			if (defaultValue instanceof InputStream) {
				// A stream reads once: its bytes serve the preview, the opened file and the save.
				try {
					// A failed read leaves null; setValue stores the bytes too, so update change
					// detection compares against the same value the form shows.
					defaultValue = FileUtil.readAllBytes((InputStream) defaultValue, Integer.valueOf(50000000));
				} catch (Exception excpRead) {
					defaultValue = null;
				}
				column.setValue(defaultValue);
			}
			// The default value starts equal to the stored value; the pickers and the file chooser
			// replace it later.
			column.setDefaultValue(defaultValue);
			editDisplay = GeneralUtil.valueText(defaultValue);
			int linesCount = 1;
			 // Example: length 70 gives round(2.0) = 2 lines and length 10 gives round(0.29) = 0,
			 // raised to 1; long types count as 10000 and are capped at 5 lines.
			 if (ExpressionEvaluator.isCharacterType(columnDataType)) {
			  int dataLength;
			  if (ExpressionEvaluator.isLongType(columnDataType)) {
				dataLength = 10000;
			  } else {
				dataLength = column.getLength().intValue();
			  }
			  linesCount = Math.round(dataLength / 35f);
			  if (linesCount < 1) linesCount = 1;
			  else if (linesCount > 5) linesCount = 5;
			}
			int inputCode = 1;
			if (linesCount > 1){
			  inputCode = RecordNoteUtil.getAlignFlags();
			} else {
			  inputCode = RecordNoteUtil.getInputCodeForColumn(column);
			}
			
			viewLabel = createLabelView(column.isNotNull());
			if (isLongDate && needTypeMetadata) {
				labelDisplay += "[?]";
				viewLabel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
						showTimestampHint();
					} });
			}
			viewLabel.setText(labelDisplay);				
			viewLabel.setTag(column);
			editText = createEditText(editDisplay);
			column.setView(editText);
			editText.setTag(column);
			editText.setInputType(inputCode);
			if (linesCount > 1){
			  // Multi-line fields get 35 px per line, for example 175 px for 5 lines.
			  editText.setHeight(35 * linesCount);
			}
			// Blob columns are handled first, even in read-only and delete mode, so stored data
			// can still be opened from the label, the field or the preview.
			if (isBlobType) {
				viewLabel.setOnClickListener(getEditClickListener());
				editText.setOnClickListener(getEditClickListener());
				editText.setFocusable(false);
			} else if(readOnlyOpen || isDeleteOpen) {
				editText.setFocusable(false);
				editText.setEnabled(false);
			} else if (needTypeMetadata) {
				// Date fields are not typed into; a tap opens the date dialog. Timestamp fields
				// are typed, with a long click for the current time and a focus hint.
				if (isDate) {
					editText.setOnClickListener(getToggleClickListener());
					editText.setFocusable(false);
				} else {
					if (isLongDate) {
						editText.setOnLongClickListener(getLongClickListener());
						editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							public void onFocusChange(View v, boolean hasFocus) {
								maybeInsertTimestamp(v, hasFocus);
							}
						});
					}
					setupEditText(editText);
				}
			}
			rowColor = this.rowBackground(indexRow);
			rowLayout	= createRowLayout(rowColor);
			mainLayout.addView(rowLayout);
			indexRow++;
			viewLabel.setLayoutParams(labelParams);
			viewLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			rowLayout.addView(viewLabel);
			editText.setLayoutParams(fieldParams);
			rowLayout.addView(editText);

			if (isBlobType) {
                // A null value, or one that does not decode as an image, gets no preview row.
                if (null ==defaultValue) continue;
                ImageView imageView = null;
                if (defaultValue instanceof InputStream) {
                    InputStream bufferOfImage = (InputStream) defaultValue;
                    imageView = createImageViewFromStream(bufferOfImage);
                } else if(defaultValue instanceof byte[]) {
                    byte[] imageData = (byte[]) defaultValue;
                    imageView = createImageViewFromBytes(imageData);
                }

                if (null ==imageView) {
                    continue;
                }

				// A second row with a blank label of the same width places the image under its
				// field.
				rowLayout = createRowLayout(rowColor);
				mainLayout.addView(rowLayout);
				viewLabel = createLabelView(column.isNotNull());
				viewLabel.setLayoutParams(labelParams);
				rowLayout.addView(viewLabel);

				imageView.setOnClickListener(getEditClickListener());
				imageView.setTag(column);
				rowLayout.addView(imageView);
			}
		}
		return true;
    }
	
	/**
	 * Shows the timestamp hint when an empty field gains focus, but only while RecordNoteUtil
	 * reports an install within 30 days, and at most once while the session key stays set, since
	 * the "+" marker blocks later calls.
	 */
	private boolean maybeInsertTimestamp(View rootView, boolean hasFocus){
		if (!hasFocus) return false;
        if (!RecordNoteUtil.isInstalledWithin30Days()) return false;
		if (null ==rootView) return false;
        EditText editText;
        if (! (rootView instanceof EditText)) return false;
        editText = (EditText) rootView;
        String editValue = GeneralUtil.asText(editText.getText());
        if (GeneralUtil.isNotBlank(editValue)) return false;
        String sessionKey = "EnterTimestamp_UsageGeneric";
        Object sessionKeyValue = RecordNoteUtil.getSessionValue(sessionKey);
        if (null !=sessionKeyValue) {
            return false;
        }
        RecordNoteUtil.putSessionValue(sessionKey, "+");
		return showTimestampHint();
	}
	
	/**
	 * One instance is created lazily and reused by every row.
	 */
	protected LinearLayout.LayoutParams getRowLayoutParams(){
		if (rowLayoutParams == null){
			rowLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		}
		return rowLayoutParams;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (null ==bundle) {
            InputDialogs.showNotice(this, "No bundle extras!");
            finish();
            return;
        }
        try {
            setRequestId(bundle.getInt("requestId"));
            String tableName = bundle.getString("tableName");
            setCaption(tableName);
            this.recordKeyHeader = bundle.getString("recordOperationKeyHeader");
            this.whereCondition = bundle.getString("whereCommentForSingleRecord");
            String keyListColumnMetadata = bundle.getString("keyListTableColumnMetadata");
            Object objMetadata = RecordNoteUtil.getSessionValue(keyListColumnMetadata);
            // The column list travels through the session store under the key passed in the
            // extras, not in the bundle itself.
            this.columnMetadata = (ArrayList<FieldDefinition>) objMetadata;
            setContentView(R.layout.editrow);
            String captionAndOwner = RecordNoteUtil.quoteIdentifierIfNeeded(tableName);
            String databaseLabel = RecordNoteUtil.getDbTableLabel();
            String panelTitle = databaseLabel+ ": "+captionAndOwner+", "+ recordKeyHeader;
            // The title joins the database label, the quoted table name and the key header, then
            // is cut to 50 characters.
            panelTitle = GeneralUtil.truncateWithDots(panelTitle, 50);
            TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
            tvTitle.setText(panelTitle);
            mainLayout = (LinearLayout) findViewById(R.id.linearLayoutMain);
            boolean readOnlyOpen = isReadOnlyMode();
            ImageButton imgBtnReturn = (ImageButton) findViewById(R.id.imgBtnReturn);
            imgBtnReturn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View rootView) {
                    returnCancel();
                }
            });
            ImageButton imgBtnHelp = (ImageButton) findViewById(R.id.imgBtnHelp);
            // Read-only mode hides help and save and leaves only the return button active.
            imgBtnHelp.setVisibility(visibilityFor(!readOnlyOpen));
            ImageButton imgBtnSave = (ImageButton) findViewById(R.id.imgBtnSave);
            imgBtnSave.setVisibility(visibilityFor(!readOnlyOpen));

            if (!readOnlyOpen) {
                imgBtnHelp.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View rootView) {
                        showEditHelp();
                    }
                });
                imgBtnSave.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View rootView) {
                        saveAndFinish();
                    }
                });
            }

            buildRows(mainLayout, this.columnMetadata, tableName);
        } catch (Exception excpCreate) {
            InputDialogs.showNotice(this, GeneralUtil.describeException(excpCreate));
        }
    }
	
	
	/**
	 * returnOk runs only after a successful save, so on any failure the form stays open showing
	 * the error.
	 */
	protected boolean saveAndFinish() {
        boolean retVal;
        retVal = executeSave();
        if (retVal) retVal = returnOk();
        return retVal;
    }

    /**
     * Delete mode runs a delete using whereCondition and ignores the fields. Insert binds every
     * column in metadata order; update binds only the changed columns. Any exception, including a
     * validation failure, goes to showSqlError with the statement built so far, which may be null,
     * and the method returns false.
     */
    protected boolean executeSave() {
        boolean isInsertOpen = isInsertMode();
        boolean isDeleteOpen = isDeleteMode();
        String tableName = getCaption();
        if (tableName ==null) return false;
        String statement = null;
        try {
            EditText rootView;
            String successMessage = recordKeyHeader + " " + GeneralUtil.localizedOrKey("is.performed");
           if (isDeleteOpen) {
               statement = "Delete from " + tableName + wherePrefix + whereCondition;
               RecordNoteUtil.executeSql(statement);
               InputDialogs.showToastLong(this, successMessage);
                return true;
           }
            String concatName = null;
            boolean changeUnknown;
            ArrayList listParamValues = new ArrayList();
            FieldDefinition column;
            boolean notNull;
            String columnName;
            String columnDataType;
            String valueCurrent;
            String valueText = null;
            Object valueObject = null;
            ArrayList<FieldDefinition> listColumnMetadata = this.columnMetadata;
            int countColumn = GeneralUtil.sizeOf(listColumnMetadata);
            for (int iLoop=0;iLoop<countColumn;iLoop++){
                column = listColumnMetadata.get(iLoop);
                columnName = column.getName();
                notNull = column.isNotNull();
                // The view link comes from buildRows; a column without one counts as empty.
                rootView = (EditText) column.getView();
                if (null ==rootView) {
                    valueText = null;
                } else {
                    valueText = GeneralUtil.asText(rootView.getText());
                }

                // Validating
                if (GeneralUtil.lengthOf(valueText) == 0) {
                    // Empty text becomes null; a NOT NULL column instead gets focus and throws
                    // with a localized message.
                    if (notNull) {
                    if (null !=rootView) rootView.requestFocus();
                       throw new Exception(GeneralUtil.localizedOrKey("Column") + ": " + columnName + " " + GeneralUtil.localizedOrKey("must.be.entered"));
                    }
                    valueText = null;
                }

                columnDataType = column.getDataType();
                if (isInsertOpen) {
                    changeUnknown = true;
                } else {
                    // Update mode compares the value text of the stored value with the field text.
                    // Example: stored 5 and field "5" count as unchanged and the column is
                    // skipped.
                    valueCurrent = GeneralUtil.valueText(column.getValue());
                    changeUnknown = GeneralUtil.notEqualsNullSafe(valueCurrent, valueText);
                }
                // Only new or changed columns become statement parameters
                if (changeUnknown) {
                    // Insert placeholders are positional for every column, so the metadata order
                    // must match the table's column order. Example: in update mode with columns a
                    // and b where only b changed, the statement becomes "Update T set b = ? where
                    // ...".
                    if (isInsertOpen) {
                        concatName = GeneralUtil.joinWithComma(concatName, "?");
                    } else {
                        concatName = GeneralUtil.joinWithComma(concatName, columnName + " = ?");
                    }
                    if (ExpressionEvaluator.isBinaryType(columnDataType)) {
                        // Binary columns bind the bytes held in the default value, not the field
                        // text, which is only a path or marker.
                        valueObject = column.getDefaultValue();
                    } else {
                        valueObject = ExpressionEvaluator.convertToType(valueText, columnDataType);
                    }
                    if (ExpressionEvaluator.isStringType(columnDataType)) {
                        // String values are trimmed before the length check, so surrounding spaces
                        // do not count against the limit.
                        String valueTrimmed = GeneralUtil.trimText(GeneralUtil.valueText(valueObject));
                        valueObject = valueTrimmed;
                        checkMaxLength(column.getLength(), valueTrimmed, columnName);
                    }

                    listParamValues.add(valueObject);
                    // The bound value becomes the new default value, so later opens and previews
                    // use what was saved.
                    column.setDefaultValue(valueObject);
                }
            }  // iLoop
            if (isInsertOpen) {
                statement = ("Insert into " + tableName + " values(" + concatName + ")");
            } else {
                if (null == concatName) {
                    // An update with nothing changed throws, and no statement is run.
                    throw new Exception(GeneralUtil.localizedOrKey("No.data.is.changed.for.update"));
                }
                statement = ("Update "+tableName+" set "+concatName+wherePrefix+ whereCondition);
            }
            if (BuildConfig.isDev) {
                String messageDebug = "ExecutePreparedStatementUpdate.sql:" + LINE_SEPARATOR + statement + GeneralUtil.newlines(2) + ", listParamValues:" + listParamValues;
                RfnLogger.debug(this, messageDebug);
            }
            // The parameters are bound in the same order their placeholders were joined above.
            RecordNoteUtil.executeUpdateWithParams(statement, listParamValues);
            InputDialogs.showToastLong(this, successMessage);
            return true;
        } catch(Exception excpSave) {
            RecordNoteUtil.showSqlError(this, excpSave, statement);
        }
        return false;
    }
}
