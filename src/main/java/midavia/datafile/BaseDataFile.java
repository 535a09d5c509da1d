/*
 * Provides low-level helpers for fixed-width row files read and written through RandomAccessFile:
 * padded base-36 number fields, blank-padded text fields, and row-size and row-end checks. It also
 * keeps two number fields in the file header, at offsets 72 and 85, that hold the lowest and
 * highest row positions. The rest is a row status state machine: fixNewRecConTempStatus moves a
 * TableRow2 through status, temp status, owner connection and sign-nano fields for update, insert
 * and delete, and the isDeleteCaring / isRecordStatusBlockCaring checks read those same fields
 * back. Every status code has two values, picked by isAlternateFormat, which follows
 * config.isReadable().
 */
package midavia.datafile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import midavia.column.Base36Codec;
import midavia.column.BytesBuffer;
import midavia.column.DbMetadata;
import midavia.column.LongDataRow;
import midavia.column.TableRow2;
import midavia.column.TableRowMetadata;
import midavia.common.CommonConstants;
import midavia.common.CommonUtils;
import midavia.common.IniText;
import midavia.common.SqlLogger;

/**
 * Holds the table metadata and the data file metadata taken from it; with a null config both are
 * null, and getFileName, getFileAlias and isAlternateFormat fall back to null, null and false.
 */
public class BaseDataFile {
    /////Constants of Data File Class///////////////////////////////////

    protected final String signCode = "SSHST";
    protected final String tempDataCode = "TD";
    protected final String tempRowCode = "TR";
    protected final String insertCode = "IN";
    protected final String loadDataCode = "LD";
    private final char boolChar = 'e';
    protected final double versionNumber = 1.2;
    /**
     * The constants below are fixed widths in bytes; numLength and numLength2 (13) are the width
     * of every base-36 number field written by writeRecordAt, buildHeaderRow and buildRecordRow.
     */
    protected final byte keyLength = 5;
    protected final byte fieldWidthA = 5;
    protected final byte fieldWidthB = 10;
    protected final byte fieldWidthC = 6;
    protected final byte minFlag = 1;
    protected final short blockSize = 1000;
    protected final byte maxFieldWidth = 15;
    protected final byte padWidth = 30;
    /**
     * Equals the offset 72 that writeRowAt and readHeaderPosition use for the first-position
     * field.
     */
    protected final int headerSize = 72;
    protected final byte numLength = 13;
    protected final byte numLength2 = 13;
    protected final byte lengthSize = 2;
    protected final String readMode = "r";
    protected final String readWriteMode = "rw";
    protected final byte zeroCode = 0;
    protected final byte oneCode = 1;
    protected final byte twoCode = 2;
    /////Fields of Data File Class//////////////////////////////
    protected TableRowMetadata config;
    protected DbMetadata fileInfo;
    protected byte dataMode;
    protected boolean keepOpen;

    /////Constructors of Data File Class///////////////////////////////

    protected BaseDataFile(TableRowMetadata config) {
        // Defaults to data mode 1 with the file kept open.
        this(config, (byte) 1, true);
    }

    protected BaseDataFile(TableRowMetadata config, byte dataMode, boolean keepOpen) {
        this.config = config;
        // Methods that call fileInfo.isOtherType or fileInfo.requireConnectionId need a non-null
        // config here, since fileInfo comes only from it.
        this.fileInfo = config != null ? config.getDataFile() : null;
        this.dataMode = dataMode;
        this.keepOpen = keepOpen;
    }

    /////Methods of Data File Class/////////////////////////////////////

    private boolean isRecent(Date date) {
        // A date counts as recent while fewer than 48 hours have passed since it.
        return CommonUtils.hoursSince(date) < 48;
    }

    protected char boolToFlagChar(boolean flag) {
        return flag ? boolChar : '-';
    }

    /**
     * Counts encoded bytes, not characters, so a multi-byte character in the given encoding adds
     * more than one; null text gives 0.
     */
    protected int byteLength(String text, String encoding) throws UnsupportedEncodingException {
        byte[] bytes = encodeString(text, encoding, false);
        return bytes == null ? 0 : bytes.length;
    }

    protected long toRowIndex(long filePos) {
        // Inverse of toFilePosition: removes the info header and divides by row size, e.g. header
        // 100, row size 50, position 250 gives index 3.
        return CommonUtils.roundToLong((filePos - config.getInfoHeaderSize()) / config.getRowSize());
    }

    protected Long readNumberAt(RandomAccessFile dataReader, long pos, int numLength) throws IOException {
        if (dataReader == null) {
            return null;
        }

        // Seeks first, so the field is read from pos and the pointer ends numLength bytes later; a
        // short read or blank field yields null through readStringAt.
        dataReader.seek(pos);
        return readNumberField(dataReader, numLength);
    }

    protected String getLogName() {
        return getFileName();
    }

    protected String readTrimmedString(RandomAccessFile dataReader, int length, String encoding, boolean iniEncoded) throws IOException {
        byte[] bytes = readBytes(dataReader, length);
        if (bytes == null) {
            return null;
        }

        // Decodes exactly length bytes; a null encoding uses the platform default charset.
        String resultText = encoding == null ? new String(bytes, 0, length) : new String(bytes, 0, length, encoding);
        String trimmedText = CommonUtils.trimText(resultText);
        // A value with a leading blank keeps its blanks unless nothing else is left
        if (CommonUtils.lengthOf(resultText) > 1 && resultText.charAt(0) == ' ') {
            // Only an all-blank value is replaced by its trimmed form, so " ab " keeps its blanks
            // while "   " collapses.
            if (CommonUtils.isNullOrEmpty(trimmedText)) {
                resultText = trimmedText;
            }
        } else {
            resultText = trimmedText;
        }

        // IniText decoding runs on the already trimmed text.
        return iniEncoded ? IniText.decode(resultText) : resultText;
    }

    protected BytesBuffer writeStringField(BytesBuffer streamHandler, String value, int fieldSize, boolean iniEncode) throws Exception {
        // Encodes with the file charset (UTF-8 when none is configured), optionally
        // IniText-encoded, then blank-pads to fieldSize bytes.
        return streamHandler == null ? streamHandler : writePaddedBytes(streamHandler, encodeString(value, getCharsetName(), iniEncode), fieldSize);
    }

    protected BytesBuffer writePaddedBytes(BytesBuffer streamHandler, byte[] contentBytes, int fieldSize) throws Exception {
        if (streamHandler == null) {
            return streamHandler;
        }

        // Width is measured in encoded bytes, so padding is computed per byte, not per character.
        int contentLength = contentBytes == null ? 0 : contentBytes.length;
        // The content is written before the width check, so on overflow the buffer already holds
        // it when the exception is thrown.
        streamHandler.writeBytes(contentBytes);

        int paddingLength = fieldSize - contentLength;
        if (paddingLength < 0) {
            throw new Exception("updateStrForStore boy tasmasi!");
        }

        // E.g. 3 content bytes in a field of 5 get 2 blanks.
        String paddingText = CommonUtils.spaces(paddingLength);
        streamHandler.writeString(paddingText);
        return streamHandler;
    }

    /**
     * Applies one DML temp status to a row: 117 update, 105 insert, 100 delete; any other value
     * throws. Without a connection only the record status changes. With one, row ownership
     * (getConIdOrig against this connection) and pending temp statuses decide whether the change
     * is rejected, applied, or folded into an earlier insert. Every successful path ends by
     * writing conIdNew and a fresh sign nano.
     */
    protected TableRow2 fixNewRecConTempStatus(byte dmlTempStatus, TableRow2 rowRecord) throws Exception {
        boolean fullMode = CommonUtils.isFullLevel();
        boolean connectionUsed = fileInfo.isOtherType();
        // Stays null when no connection is used, so conIdNew is written as null at the end.
        Short connectionId = connectionUsed ? fileInfo.requireConnectionId() : null;

        // Temp status codes: 117 = 'u' (update), 105 = 'i' (insert), 100 = 'd' (delete)
        if (dmlTempStatus == 117) {
            byte currentStatus = CommonUtils.toByteValue(rowRecord.getRecStatus());
            boolean blocked = isBlockStatusCode(currentStatus);
            byte currentTempStatus = CommonUtils.toByteValue(rowRecord.getTempStatus());
            if (!connectionUsed) {
                // Without a connection a blocked row keeps its status on update, and the temp
                // status is never touched.
                if (!blocked) {
                    currentTempStatus = getNewStatusCode();
                    rowRecord.setRecStatus(currentTempStatus);//New rowRecord rec. status
                }
            } else {
                if (!blocked) {
                    // A deleted row cannot be updated by its owner or when it has no owner; for
                    // another owner nothing changes except the final stamps.
                    if (isDeletedStatusCode(currentStatus)) {
                        Short originalConnectionId = rowRecord.getConIdOrig();
                        boolean identicalOwner = originalConnectionId == null || CommonUtils.equalsNullSafe(originalConnectionId, connectionId);
                        if (identicalOwner) {
                            throw new Exception("RecStatus:Delete is not valid for Update operation!");
                        }
                    } else {
                        // A pending insert or delete by this connection (or by no recorded owner)
                        // blocks the update; one owned by another connection falls through and is
                        // overwritten below.
                        if (currentTempStatus == 105 || currentTempStatus == 100) {
                            Short originalConnectionId = rowRecord.getConIdOrig();
                            boolean identicalOwner = originalConnectionId == null || CommonUtils.equalsNullSafe(originalConnectionId, connectionId);
                            if (identicalOwner) {
                                String recStatusDisplay = String.valueOf((char) currentStatus);
                                String tempStatusDisplay = String.valueOf((char) currentTempStatus);
                                throw new Exception("RecStatus:" + recStatusDisplay + ", TempStatus:" + tempStatusDisplay + " is not valid for Update operation!");
                            }
                        } else {
                            // Diagnostic only, printed in full mode; the update still proceeds.
                            if (currentTempStatus == 117 && rowRecord.getRowTempPos() == null && rowRecord.isSignNanoSame() && fullMode) {
                                String recStatusDisplay = String.valueOf((char) currentStatus);
                                String tempStatusDisplay = String.valueOf((char) currentTempStatus);
                                CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + "!!!" + "RecStatus:" + recStatusDisplay + ", TempStatus:" + tempStatusDisplay + ", RowTempPos:Empty is not valid for Update operation!");
                            }
                        }

                        // Every accepted update marks the row new and sets temp status 117.
                        rowRecord.setRecStatus(getNewStatusCode());//New rowRecord rec. status
                        rowRecord.setTempStatus(dmlTempStatus);//New rowRecord temp. status
                    }
                } else {
                    // A blocked row with a pending insert stays blocked, drops its temp row
                    // position and keeps temp status 105; any other temp status is rejected.
                    if (currentTempStatus == 105) {
                        rowRecord.setRecStatus(getBlockStatusCode());
                        rowRecord.setRowTempPos(null);
                    } else {
                        String recStatusDisplay = "Block";
                        String tempStatusDisplay = String.valueOf((char) currentTempStatus);
                        throw new Exception("RecStatus:" + recStatusDisplay + ", TempStatus:" + tempStatusDisplay + " is not valid for Update operation!");
                    }
                }
            }
        } else {
            if (dmlTempStatus == 100) {
                byte currentStatus = CommonUtils.toByteValue(rowRecord.getRecStatus());
                byte currentTempStatus = CommonUtils.toByteValue(rowRecord.getTempStatus());

                // Unlike the update branch, this owner test needs exact equality, so a null
                // original owner matches only a null connection id.
                Short originalConnectionId = rowRecord.getConIdOrig();
                boolean identicalOwner = CommonUtils.equalsNullSafe(originalConnectionId, connectionId);
                if (!connectionUsed) {
                    // Without a connection a delete simply sets the deleted code.
                    currentTempStatus = getDeletedStatusCode();
                    rowRecord.setRecStatus(currentTempStatus);//New rowRecord rec. status
                } else {
                    if (isDeletedStatusCode(currentStatus)) {
                        // A null owner counts as the same owner here, so deleting an already
                        // deleted, unowned row throws.
                        boolean identicalOwner2 = originalConnectionId == null || identicalOwner;
                        if (identicalOwner2) {
                            throw new Exception("RecStatus:Delete is not valid for Delete operation!");
                        }
                    } else {
                        if (isBlockStatusCode(currentStatus)) {
                            if (currentTempStatus == 105) {
                                // Deleting one's own pending insert turns the row straight into a
                                // deleted row with no temp status, and the null connectionId
                                // leaves conIdNew empty; another owner's pending insert stays
                                // blocked.
                                if (identicalOwner) {
                                    rowRecord.setRecStatus(getDeletedStatusCode());
                                    rowRecord.setTempStatus(null);
                                    connectionId = null;
                                } else {
                                    rowRecord.setRecStatus(getBlockStatusCode());
                                }

                                rowRecord.setRowTempPos(null);
                            } else {
                                String recStatusDisplay = "Block";
                                String tempStatusDisplay = String.valueOf((char) currentTempStatus);
                                throw new Exception("RecStatus:" + recStatusDisplay + ", TempStatus:" + tempStatusDisplay + " is not valid for Delete operation!");
                            }
                        } else {
                            // Same rule as for update: a pending insert or delete by this
                            // connection or by no owner rejects the delete.
                            if (currentTempStatus == 105 || currentTempStatus == 100) {
                                boolean identicalOwner2 = originalConnectionId == null || identicalOwner;
                                if (identicalOwner2) {
                                    String recStatusDisplay = String.valueOf((char) currentStatus);
                                    String tempStatusDisplay = String.valueOf((char) currentTempStatus);
                                    throw new Exception("RecStatus:" + recStatusDisplay + ", TempStatus:" + tempStatusDisplay + " is not valid for Delete operation!");
                                }
                            } else {
                                if (currentTempStatus == 117 && rowRecord.getRowTempPos() == null && rowRecord.isSignNanoSame() && fullMode) {
                                    String recStatusDisplay = String.valueOf((char) currentStatus);
                                    String tempStatusDisplay = String.valueOf((char) currentTempStatus);
                                    CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + "!!!" + "RecStatus:" + recStatusDisplay + ", TempStatus:" + tempStatusDisplay + ", RowTempPos:Empty is not valid for Delete operation!");
                                }
                            }

                            // An accepted delete marks the row new with temp status 100, so the
                            // deletion stays pending until resolved elsewhere.
                            rowRecord.setRecStatus(getNewStatusCode());//New rowRecord rec. status
                            rowRecord.setTempStatus(dmlTempStatus);//New rowRecord temp. status
                        }
                    }
                }
            } else if (dmlTempStatus == 105) {
                // An insert always sets the block code; temp status and cleared temp position are
                // recorded only when a connection is used.
                rowRecord.setRecStatus(getBlockStatusCode());
                if (connectionUsed) {
                    rowRecord.setTempStatus(dmlTempStatus);
                    rowRecord.setRowTempPos(null);
                }
            } else {
                throw new Exception("TempStatus:" + dmlTempStatus + " is invalid for NewRecConTempStatus!");
            }
        }

        rowRecord.setConIdNew(connectionId);//New rowRecord current connection Id
        // A new unique nano on every call lets readers tell this write from earlier ones.
        Long newSignNano = CommonUtils.nextUniqueNanoTime();
        rowRecord.setSignNanoNew(newSignNano);//New rowRecord sign nano

        if (fullMode)
            CommonUtils.printLine(CommonUtils.LINE_SEPARATOR + "fixNewRecConTempStatus.rowPos:" + rowRecord.getRowDataPos() + ", newSignNano:" + newSignNano);
        return rowRecord;
    }

    protected void validateRow(byte[] rowData, int expectedLength, Long fileOffset) throws Exception {
        // Size is checked first, so checkRowEnd can index the last two bytes of an array of known
        // length.
        checkRowSize(rowData, expectedLength, fileOffset);
        checkRowEnd(rowData, fileOffset);
    }

    protected void checkRowEnd(byte[] rowData, Long fileOffset) throws Exception {
        int length = rowData == null ? 0 : rowData.length;
        // Checks the last two bytes; each one may match the byte at the same index of either "12"
        // or "\r\n", whatever isAlternateFormat returns.
        for (int delimiterIndex = 0; delimiterIndex < 2; delimiterIndex++) {
            byte delimiterByte = rowData[length - 2 + delimiterIndex];
            if (delimiterByte != "12".charAt(delimiterIndex) && delimiterByte != "\r\n".charAt(delimiterIndex)) {
                String offsetText = fileOffset == null ? "-" : fileOffset.toString();
                throw new Exception(getLogName() + " named data file position:" + offsetText + " has unexpected row end!");
            }
        }
    }

    protected boolean isDigitCode(byte value) {
        return value == 50 || value == 49 || value == 48 || value == 57;
    }

    /**
     * Returns true only when a reader was given and closed; the close is logged at basic level
     * when config is set.
     */
    protected boolean closeFile(RandomAccessFile dataReader) throws IOException {
        if (dataReader == null) {
            return false;
        } else {
            dataReader.close();
            if (CommonUtils.isBasicLevel() && config != null) {
                CommonUtils.printLine(getLogName() + " Data file closed." + CommonUtils.LINE_SEPARATOR + CommonUtils.repeatChar(30, '-'));
            }
        }
        return true;
    }

    protected boolean skipBytes(RandomAccessFile dataReader, long byteCount) throws IOException {
        if (dataReader == null || byteCount <= 0) {
            return false;
        }
        // Moves the pointer relative to its current place without reading; a zero or negative
        // count does nothing and returns false.
        dataReader.seek(dataReader.getFilePointer() + byteCount);
        return true;
    }

    protected boolean writeRowAt(RandomAccessFile dataWriter, Long position) throws Exception {
        // Stores position as a 13-wide base-36 value in the first-position field at offset 72, the
        // field readHeaderPosition reads.
        return writeRecordAt(dataWriter, 72L, position, numLength);
    }

    protected boolean writeRecordAt(RandomAccessFile dataWriter, Long filePos, Long value, int fieldSize) throws Exception {
        if (dataWriter == null) {
            return false;
        }
        // A null filePos writes at the current pointer.
        if (filePos != null) {
            dataWriter.seek(filePos);
        }

        String valueText = Base36Codec.toBase36String(value);
        BytesBuffer streamHandler = new BytesBuffer(fieldSize);
        // The padded text must come out as exactly fieldSize bytes, otherwise checkRowSize throws
        // before anything reaches the file.
        streamHandler.writeString(CommonUtils.padLeft2(valueText, fieldSize));
        byte[] bytes = streamHandler.toByteArray();
        checkRowSize(bytes, fieldSize, filePos);
        dataWriter.write(bytes);
        return true;
    }

    protected boolean isActiveStatus(Byte flagValue) {
        return flagValue != null && isActiveStatusCode(flagValue);
    }

    /**
     * Null gives true; otherwise rowPos is read as a nano timestamp and the result is whether it
     * lies within the last 48 hours.
     */
    public boolean isRowBeyondEnd(Long rowPos) {
        if (rowPos == null) {
            return true;
        }
        Date nanoDate = CommonUtils.dateFromNanos(rowPos);
        return isRecent(nanoDate);
    }

    protected boolean checkSignCode(String rStr) throws Exception {
        // The null-safe compare rejects a null sign code as well as a different one.
        if (!CommonUtils.equalsNullSafe(rStr, signCode)) {
            throw new Exception(getLogName() + " named file sign code is invalid!");
        }
        return true;
    }

    public boolean isDeleteCaring(TableRow2 rowRecord) {
        return isDeleteCaringConId(rowRecord, true);
    }

    /**
     * A deleted record status always counts. Otherwise only a pending delete (temp status 100)
     * does, and only when it is owned by this connection or inserts are allowed. E.g. pending
     * delete by connection 7: true for connection 7, false for 8 while isInsertAllowed returns
     * false.
     */
    protected boolean isDeleteCaringConId(TableRow2 rowRecord, boolean isOldRecord) {
        boolean resultFlag = true;
        boolean oldRecord = isOldRecord;
        byte currentRecStatus = CommonUtils.toByteValue(rowRecord.getRecStatus());

        if (isDeletedStatusCode(currentRecStatus)) {
            return true;
        }

        Byte dbCurrentTempStatus = rowRecord.getTempStatus();
        if (dbCurrentTempStatus == null || dbCurrentTempStatus != 100) {
            return false;
        }

        // isOldRecord picks whether the original or the new owner id is compared.
        Short dbConIdOwner = oldRecord ? rowRecord.getConIdOrig() : rowRecord.getConIdNew();
        Short operationConnectionId = fileInfo.requireConnectionId();
        boolean conIdOwner = CommonUtils.equalsNullSafe(dbConIdOwner, operationConnectionId);
        if (!conIdOwner && !isInsertAllowed()) {
            resultFlag = false;
        }

        if (CommonUtils.isDetailLevel()) {
            CommonUtils.printLine("-->isRecordStatusDeleteCaringConIdTemp.conIdOwner:" + conIdOwner + ", result:" + resultFlag);
        }
        return resultFlag;
    }

    public boolean bindParameters(Object[] parameterValues) {
        // Values go into config by position; the result is true only when at least one value was
        // bound, so an empty array gives false.
        int parameterCount = CommonUtils.lengthOf(parameterValues);
        boolean success = false;
        for (int index = 0; index < parameterCount; index++) {
            Object parameterValue = parameterValues[index];
            config.setValue(index, parameterValue);
        }
        if (parameterCount > 0) {
            success = true;
        }
        return success;
    }

    protected byte[] readBytes(RandomAccessFile dataReader, int length) throws IOException {
        if (dataReader == null || length <= 0) {
            return null;
        }

        byte[] bytes = new byte[length];
        // A short read, including -1 at end of file, returns null rather than a partial array.
        int bytesRead = dataReader.read(bytes);
        if (bytesRead != length) {
            return null;
        }
        return bytes;
    }

    /**
     * Header row layout: optional flag byte, 6 blanks, a 13-wide base-36 nano, then 13 blanks for
     * the owner when a connection is used. That gives 6+13 = 19 bytes, or 32 with the owner field,
     * plus 1 for a flag; checkRowSize enforces the total.
     */
    protected byte[] buildHeaderRow(Byte flagByte, Long nanoLong) throws Exception {
        boolean connectionUsed = fileInfo.isOtherType();
        String conIdOwner = null;
        int capacity = connectionUsed ? 32 : 19;

        capacity = flagByte == null ? capacity : capacity + 1;
        BytesBuffer streamHandler = new BytesBuffer(capacity);

        if (flagByte != null) {
            streamHandler.writeByte(flagByte);
        }

        String dateText = CommonUtils.spaces(6);
        streamHandler.writeString(dateText);

        String nanoText = CommonUtils.padLeft2(Base36Codec.toBase36String(nanoLong), numLength2);
        streamHandler.writeString(nanoText);

        if (connectionUsed) {
            conIdOwner = CommonUtils.spaces(numLength2);
            streamHandler.writeString(conIdOwner);
        }

        byte[] bytes = streamHandler.toByteArray();
        checkRowSize(bytes, capacity, null);
        return bytes;
    }

    protected byte[] encodeString(String value, String charsetName, boolean iniEncode) throws UnsupportedEncodingException {
        value = iniEncode ? IniText.encode(value) : value;
        // A null value gives null bytes, and writePaddedBytes then writes a field of blanks only.
        byte[] bytes = value == null ? null : (charsetName == null ? value.getBytes() : value.getBytes(charsetName));
        return bytes;
    }

    /**
     * E.g. index 3, row size 50 and a 100-byte info header give offset 250.
     */
    public long toFilePosition(long rowIndex) {
        long rowBlockPos = rowIndex * config.getRowSize();
        long fileOffset = rowBlockPos + config.getInfoHeaderSize();
        return fileOffset;
    }

    protected Long readHeaderPosition(RandomAccessFile dataReader) throws IOException {
        return readNumberAt(dataReader, 72L, numLength);
    }

    protected String readStringAt(RandomAccessFile dataReader, int fieldSize) throws IOException {
        byte[] field = readBytes(dataReader, fieldSize);
        if (field == null) {
            return null;
        }

        // Decodes with the platform default charset, not getCharsetName; a blank field comes back
        // as null.
        String resultText = new String(field, 0, fieldSize);
        resultText = CommonUtils.trimText(resultText);
        return CommonUtils.isNullOrEmpty(resultText) ? null : resultText;
    }

    protected boolean writeLastRow(RandomAccessFile dataWriter, Long value) throws Exception {
        // Offset 85 is 72 + 13, so the last-position field sits right after the first-position
        // field.
        return writeRecordAt(dataWriter, 85L, value, numLength);
    }

    protected void seekToRow(RandomAccessFile dataReader, long filePos) throws Exception {
        byte checkLength = CommonConstants.defaultTypeCode;
        // Near the start of the file there is no room to check the preceding bytes, so the seek is
        // direct.
        if (filePos < checkLength) {
            dataReader.seek(filePos);
        } else {
            // The bytes just before the position must end a row
            dataReader.seek(filePos - checkLength);
            // Reading the bytes before filePos leaves the pointer exactly at filePos once the
            // check passes.
            byte[] bytes = readBytes(dataReader, checkLength);
            validateRow(bytes, checkLength, filePos);
        }
    }

    protected void checkRowSize(byte[] rowData, int bufferSize, Long fileOffset) throws Exception {
        // A null array counts as size 0.
        int actualSize = rowData == null ? 0 : rowData.length;
        if (bufferSize != actualSize) {
            String offsetText = fileOffset == null ? "-" : fileOffset.toString();
            throw new Exception(getLogName() + " named data file position:" + offsetText + " has unexpected row size!");
        }
    }

    /**
     * Only blocked rows can count. A null owner never blocks. A different owner blocks outright
     * unless inserts are allowed. Otherwise (same owner, or inserts allowed) the row blocks only
     * while its temp status is a pending update, 117.
     */
    protected boolean isRecordStatusBlockCaringConIdTemp2(TableRow2 rowRecord, boolean isOldRecord) {
        boolean isRecordStatusBlockCaring = isBlockStatus(rowRecord.getRecStatus());
        if (!isRecordStatusBlockCaring) {
            return false;
        } else {
            Short dbConIdOwner = isOldRecord ? rowRecord.getConIdOrig() : rowRecord.getConIdNew();
            boolean detailMode = CommonUtils.isDetailLevel();
            if (dbConIdOwner == null) {
                if (detailMode) {
                    CommonUtils.printLine("-->isRecordStatusBlockCaringConIdTemp" + "(ConId:NULL).BLOCK:" + false);
                }
                return false;
            }

            boolean sameOwner = CommonUtils.equalsNullSafe(dbConIdOwner, fileInfo.requireConnectionId());
            if (!sameOwner) {
                boolean dmlInsertAllowed = isInsertAllowed();
                if (detailMode) {
                    CommonUtils.printLine("-->isRecordStatusBlockCaringConIdTemp" + "(ConIdDifferent).DmlOperationInsert:" + dmlInsertAllowed);
                }
                if (!dmlInsertAllowed) {
                    return true;
                }
            }

            byte tempRecStatus = CommonUtils.toByteValue(rowRecord.getTempStatus());
            boolean blockOperationOnGoing = tempRecStatus == 117;
            return blockOperationOnGoing;
        }
    }

    protected boolean isActiveStatusCode(byte statusCode) {
        // Accepts the active code of either format, so it does not depend on isAlternateFormat.
        return statusCode == 49 || statusCode == 43;
    }

    public boolean isRecordStatusBlockCaringConIdTemp(TableRow2 rowRecord) {
        return isRecordStatusBlockCaringConIdTemp2(rowRecord, true);
    }

    protected boolean isNewStatus(Byte flagValue) {
        return flagValue != null && isNewStatusCode(flagValue);
    }

    protected boolean isDeletedStatus(Byte flagValue) {
        return flagValue != null && isDeletedStatusCode(flagValue);
    }

    protected boolean isBlockStatus(Byte flagValue) {
        return flagValue != null && isBlockStatusCode(flagValue);
    }

    protected byte getActiveStatusCode() {
        // Alternate format returns 49, otherwise 43, the same pair isActiveStatusCode accepts.
        return isAlternateFormat() ? (byte) 49 : (byte) 43;
    }

    protected Long readTrailerPosition(RandomAccessFile dataReader) throws IOException {
        return readNumberAt(dataReader, 85L, numLength);
    }

    protected Long readNumberField(RandomAccessFile dataReader, int fieldSize) throws IOException {
        String fieldValue = readStringAt(dataReader, fieldSize);
        // Text comes from readStringAt, so a blank or short field gives null.
        return Base36Codec.parseLongOrNull(fieldValue);
    }

    protected Long readNumberAfter(RandomAccessFile dataReader, long precedingPos) throws IOException {
        // The 7 skipped bytes match the status byte, 5-wide connection id and 1-wide temp status
        // that buildRecordRow writes before the sign nano, so this reads the sign nano.
        return readNumberAt(dataReader, precedingPos + 7, numLength);
    }

    protected boolean isNewStatusCode(byte value) {
        return value == 50 || value == 42;
    }

    /**
     * Row prefix layout: status byte, 5-wide base-36 connection id, 1-wide temp status, 13-wide
     * sign nano, for 20 bytes. Rows other than LongDataRow add a 13-wide temp row position, for
     * 33. The size check reports the row's data position if it fails.
     */
    protected byte[] buildRecordRow(TableRow2 rowRecord) throws Exception {
        boolean dateTimeRow = rowRecord instanceof LongDataRow;
        String tempRowPosText;
        int capacity = dateTimeRow ? 20 : 33;
        BytesBuffer streamHandler = new BytesBuffer(capacity);

        byte recStatusWOEditMark = CommonUtils.toByteValue(rowRecord.getRecStatus());
        streamHandler.writeByte(recStatusWOEditMark);

        String conIdText = Base36Codec.toBase36String(rowRecord.getConIdNew());
        String conIdPadded = CommonUtils.padLeft2(conIdText, 5);
        streamHandler.writeString(conIdPadded);

        String tempStatusText = Base36Codec.byteToString(rowRecord.getTempStatus());
        String tempStatusPadded = CommonUtils.padLeft(tempStatusText, 1);
        streamHandler.writeString(tempStatusPadded);

        String signNanoText = Base36Codec.toBase36String(rowRecord.getSignNanoNew());
        String signNanoPadded = CommonUtils.padLeft2(signNanoText, numLength2);
        streamHandler.writeString(signNanoPadded);

        if (!dateTimeRow) {
            tempRowPosText = Base36Codec.toBase36String(rowRecord.getRowTempPos());
            String tempRowPosPadded = CommonUtils.padLeft2(tempRowPosText, numLength2);
            streamHandler.writeString(tempRowPosPadded);
        }

        byte[] bytes = streamHandler.toByteArray();
        checkRowSize(bytes, capacity, rowRecord.getRowDataPos());
        return bytes;
    }

    protected byte getNewStatusCode() {
        return isAlternateFormat() ? (byte) 50 : (byte) 42;
    }

    /**
     * Widens the stored range to include filePos. The first-position field is rewritten when unset
     * or larger than filePos, the last-position field when unset or smaller. E.g. stored 500..900:
     * 300 gives 300..900, 950 gives 500..950. Errors are logged and give false.
     */
    protected boolean updateRowRange(RandomAccessFile dataWriter, Long filePos) {
        if (filePos == null) {
            return false;
        }

        try {
            Long firstPos = readHeaderPosition(dataWriter);
            long position = filePos;
            boolean written = firstPos != null && position >= firstPos ? false : writeRowAt(dataWriter, filePos);
            Long lastPos = readTrailerPosition(dataWriter);
            // When the last position is not rewritten, the result is whether the first position
            // was.
            return lastPos == null || position > lastPos ? writeLastRow(dataWriter, filePos) : written;
        } catch (Exception ex) {
            SqlLogger.getInstance().error("BaseFileError1:" + CommonUtils.describeException(ex));
            return false;
        }
    }

    /**
     * Advances the stored first position past a consumed row. filePos must not exceed the stored
     * first position. The next position is filePos plus one row size, and if that passes the
     * stored last position both fields are written with null. E.g. first 300, last 900, row size
     * 50, filePos 300 gives first 350. Any failure is logged and returns false.
     */
    protected boolean seekRowWithRepair(RandomAccessFile dataReader, Long filePos) {
        if (filePos == null) {
            return false;
        }

        try {
            Long firstPos = readHeaderPosition(dataReader);
            if (firstPos == null) {
                return false;
            }

            long relativeOffset = filePos;
            if (relativeOffset > firstPos) {
                return false;
            }

            Long lastPos = readTrailerPosition(dataReader);
            if (lastPos == null) {
                return false;
            }

            long absolutePos = toAbsolutePosition(dataReader, relativeOffset);
            if (absolutePos > lastPos) {
                writeRowAt(dataReader, null);
                return writeLastRow(dataReader, null);
            } else {
                return writeRowAt(dataReader, absolutePos);
            }
        } catch (Exception ex) {
            SqlLogger.getInstance().error("BaseFileError2:" + CommonUtils.describeException(ex));
            return false;
        }
    }

    protected Integer readIntField(RandomAccessFile dataReader, int fieldSize) throws IOException {
        String fieldValue = readStringAt(dataReader, fieldSize);
        return Base36Codec.parseIntOrNull(fieldValue);
    }

    protected long toAbsolutePosition(RandomAccessFile dataReader, long filePos) throws IOException {
        // Adds one row size; the reader is not consulted.
        return filePos + config.getRowSize();
    }

    protected boolean isDeletedStatusCode(byte value) {
        return value == 48 || value == 45;
    }

    /**
     * Releases a row left by a connection. It needs both an original owner and an original sign
     * nano. A stamp from the last 48 hours is released only if it is not in the future and belongs
     * to this connection; older stamps are released whatever the owner.
     */
    protected boolean convertExpiredRecord(TableRow2 rowRecord) {
        Short originalConnectionId = rowRecord.getConIdOrig();
        if (originalConnectionId == null) {
            return false;
        }

        Long signNano = rowRecord.getSignNanoOrig();
        if (signNano == null) {
            return false;
        }

        Date timeDate = CommonUtils.dateFromNanos(signNano);
        boolean recentRecord = isRecent(timeDate);
        if (recentRecord) {
            Date currentDate = CommonUtils.currentDate();
            boolean signInFuture = currentDate.before(timeDate);
            if (signInFuture) {
                return false;
            }

            boolean sameOwner = CommonUtils.equalsNullSafe(originalConnectionId, fileInfo.requireConnectionId());
            if (!sameOwner) {
                return false;
            }
        }

        byte connectionCallRecStatus = CommonUtils.toByteValue(rowRecord.getRecStatus());
        // A blocked code becomes the deleted code of the same format (57 to 48, 98 to 45); other
        // statuses are kept.
        if (connectionCallRecStatus == 57) {
            connectionCallRecStatus = 48;
        } else if (connectionCallRecStatus == 98) {
            connectionCallRecStatus = 45;
        }

        rowRecord.setRecStatus(connectionCallRecStatus);//New rowRecord rec. status
        // Clears temp status, both owner ids and the temp position so the row carries no pending
        // change.
        rowRecord.setTempStatus(null);//New rowRecord temp. status
        rowRecord.setConIdNew(null);//New rowRecord current connection Id
        rowRecord.setConIdOrig(null);//New rowRecord original connection Id
        rowRecord.setRowTempPos(null);
        rowRecord.markTimedOut();
        return true;
    }

    protected byte getDeletedStatusCode() {
        return isAlternateFormat() ? (byte) 48 : (byte) 45;
    }

    protected Short readShortField(RandomAccessFile dataReader, int fieldSize) throws IOException {
        String fieldValue = readStringAt(dataReader, fieldSize);
        return Base36Codec.parseShortOrNull(fieldValue);
    }

    protected boolean isBlockStatusCode(byte statusCode) {
        return statusCode == 57 || statusCode == 98;
    }

    protected byte getBlockStatusCode() {
        return isAlternateFormat() ? (byte) 57 : (byte) 98;
    }

    protected boolean isEditFlag(byte markerCode) {
        return markerCode == 101;
    }

    protected boolean isAlternateFormat() {
        TableRowMetadata config = this.config;
        // A null config selects the standard codes.
        return config == null ? false : config.isReadable();
    }

    protected String getRowEndMarker() {
        return isAlternateFormat() ? "12" : "\r\n";
    }

    protected boolean isInsertAllowed() {
        // Returning false here makes the ownership checks in isDeleteCaringConId and
        // isRecordStatusBlockCaringConIdTemp2 strict for other connections' rows.
        return false;
    }

    /////Reader Methods of File Class///////////////////////////////////

    public String getFileName() {
        return config == null ? null : config.getTableName();
    }

    protected String getFileAlias() {
        return config == null ? null : config.getFileName();
    }

    public DbMetadata getFileInfo() {
        return fileInfo;
    }

    protected String getCharsetName() {
        String charsetName = config == null ? null : config.getCharsetName();
        // Falls back to UTF-8 when config is null or has no charset.
        charsetName = charsetName == null ? "UTF-8" : charsetName;
        return charsetName;
    }

    public TableRowMetadata getConfig() {
        return config;
    }

    protected byte getDataMode() {
        return dataMode;
    }

    protected boolean isKeepOpen() {
        return keepOpen;
    }

}
