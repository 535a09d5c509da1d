/*
 * Stores a table as one file made of a text header followed by fixed-width rows, and runs create,
 * insert, select, update and delete on it through one RandomAccessFile held in dataFile.
 * createTable writes the header, and openFile with readFileHeader parses it into config. Every
 * read and write takes its positions from the row size and data start that config then holds. Each
 * row is a status byte, three base-36 fields, 52 spaces and then every column padded to its store
 * width; writeRow and encodeRowValues build it, and fetchRow2 and decodeRow parse it back. Scans
 * start with resolveWhereColumns, which rewinds to the first data row, then step through rows with
 * fetchNextLiveRow, which skips deleted rows. Deleted slots are tracked by a start/end range in
 * the header, and insertRow reuses them.
 */
package midavia.datafile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import lombok.SneakyThrows;
import midavia.column.Base36Codec;
import midavia.column.BytesBuffer;
import midavia.column.ColumnMeta;
import midavia.column.RowMetadata;
import midavia.column.TableRow2;
import midavia.column.TableRowMetadata;
import midavia.common.CommonUtils;
import midavia.common.FileUtils;
import midavia.common.IniText;
import midavia.common.SqlLogger;
import midavia.function.SqlFunctions;

public class TableRandom extends BaseDataFile {
	private final byte infoSizeWidth=6;
	/**
	 * Number of space bytes written after the column-definition area in createTable;
	 * readFileHeader skips exactly this many, so the two must agree.
	 */
	private final short headerLength=2990;
	/**
	 * Header bytes outside the column-definition area: the fields before it total 104 bytes
	 * (5+5+10+6+1+15+30+13+13+6), plus the 2990 padding bytes and the two-byte marker checked in
	 * readFileHeader, giving 3096. createTable adds this to the column area, e.g. 1000+3096=4096
	 * as the first row offset.
	 */
	private final int dataOffset=3096;
	protected final Integer maxLimit=100000;
	/**
	 * Limit used by findRowByOperator so a lookup stops after the first match.
	 */
	protected final Integer defaultLimit=1;
	/**
	 * Null limit for selectAll; after toIntOrZero the scan loops see no positive limit and return
	 * every live row.
	 */
	protected final Integer rowLimit=null;
/**
 * Open handle shared by every read and write; null means closed, and ensureOpen reopens it on
 * demand.
 */
private RandomAccessFile dataFile;
	protected TableRandom(TableRowMetadata tableRowMetadata) {
		this(tableRowMetadata,(byte)1,true);
	}
	protected TableRandom(TableRowMetadata tableRowMetadata, byte fileRWMode,boolean whileOpen) {
		super(tableRowMetadata, fileRWMode,whileOpen);//default read
		this.dataFile=null;
	}


	/**
	 * Appends each value as exactly getSizeStore bytes so decodeRow can walk the row by the same
	 * widths. Returns 0 without writing anything when the value count differs from the column
	 * count, and returns the column count otherwise. objBytes may be null, in which case values
	 * are only checked. Blank values become spaces and need a nullable column; numeric and date
	 * types are encoded by Base36Codec and padded on the left to the width.
	 */
	private int encodeRowValues(BytesBuffer objBytes, RowMetadata tableInfo, Object[] values)throws Exception{
		int columnCount=tableInfo==null?0:(int)tableInfo.getColumnCount();
		if(columnCount!=CommonUtils.lengthOf(values))
			return 0;
		boolean isEdit=isAlternateFormat();
		for(int i=0;i<columnCount;i++){
			ColumnMeta column=tableInfo.getColumn(i);
			short row_length=column.getSizeStore();
			Object value=values[i];

			if(CommonUtils.isBlank(value)){
				if(!column.isNullable())
					throw new SQLException(column.getName()+" column can not be NULL or EMPTY!");
				if(objBytes!=null)
					objBytes.writeString(CommonUtils.spaces(row_length));
			}else{
				String manipValue=null;
				byte colDataTypeCode=column.getTypeCode();
				if(colDataTypeCode==99){ //string
					manipValue=CommonUtils.toText(value);
					int lenManipValue=CommonUtils.lengthOf(manipValue);
					short row_max_length=column.getSizeDecimal();
					// The limit is getSizeDecimal, not the store width; e.g. with getSizeDecimal
					// 20, a 21-character text is rejected before anything is written.
					if(lenManipValue>row_max_length)
						throw new SQLException(column.getName()+" column size can be maximum:"+row_max_length+" characters!"+CommonUtils.LINE_SEPARATOR+"ManipValue: "+manipValue);

					// Strings are written by writeStringField with the alternate-format flag and,
					// through continue, skip the width check at the bottom of the loop.
					writeStringField(objBytes,manipValue,row_length,isEdit);
					continue;
				}else if(colDataTypeCode==105){ //int

					// Any numeric form is accepted as a double and range-checked for int before it
					// is converted to long and encoded.
					Double doubleValue = CommonUtils.toDoubleOrNull(value);
					if(doubleValue==null)
						throw new SQLException(column.getName()+" "+CommonUtils.resourceText("screen.column.data.discordant"));
					else if(!CommonUtils.fitsInInt(doubleValue.doubleValue()))
						throw new SQLException(column.getName()+" "+CommonUtils.resourceText("screen.column.data.overflow"));
					long longvalue=CommonUtils.roundToLong(doubleValue.doubleValue());
					manipValue=Base36Codec.toBase36String((int)longvalue);
					// The padded text must fill row_length exactly, which the check after the type
					// branches enforces.
					manipValue=CommonUtils.padLeft2(manipValue,row_length);
				}else if(colDataTypeCode==115){ //short
					Double doubleValue = CommonUtils.toDoubleOrNull(value);
					if(doubleValue==null)
						throw new SQLException(column.getName()+" "+CommonUtils.resourceText("screen.column.data.discordant"));
					else if(!CommonUtils.fitsInShort(doubleValue.doubleValue()))
						throw new SQLException(column.getName()+" "+CommonUtils.resourceText("screen.column.data.overflow"));
					long longvalue=CommonUtils.roundToLong(doubleValue.doubleValue());
					manipValue=Base36Codec.toBase36String((short)longvalue);
					manipValue=CommonUtils.padLeft2(manipValue,row_length);
				}else if(colDataTypeCode==98){ //byte
					Double doubleValue = CommonUtils.toDoubleOrNull(value);
					if(doubleValue==null)
						throw new SQLException(column.getName()+" "+CommonUtils.resourceText("screen.column.data.discordant"));
					else if(!CommonUtils.fitsInByte(doubleValue.doubleValue()))
						throw new SQLException(column.getName()+" "+CommonUtils.resourceText("screen.column.data.overflow"));
					long longvalue=CommonUtils.roundToLong(doubleValue.doubleValue());
					manipValue=Base36Codec.toBase36String((byte)longvalue);
					manipValue=CommonUtils.padLeft2(manipValue,row_length);
				}else if(colDataTypeCode==110){ //decimal
					BigDecimal bigValue = CommonUtils.toBigDecimalOrNull(value);

					if(bigValue==null)
						throw new SQLException(column.getName()+" "+CommonUtils.resourceText("screen.column.data.discordant"));
					else{
						// Extra fraction digits are rounded half-up to the column's fraction size,
						// e.g. with fraction 2, 12.345 becomes 12.35. The integer part may then
						// use getSizeDecimal minus the fraction, e.g. 10-2=8 digits.
						short rowSizeFraction=column.getSizeFraction();
						if(bigValue.scale()>rowSizeFraction)
							bigValue=bigValue.setScale(rowSizeFraction,BigDecimal.ROUND_HALF_UP);
						int dimentionFraction=column.getSizeDecimal()-rowSizeFraction;
						if(!CommonUtils.fitsPrecision(bigValue,dimentionFraction))
							throw new SQLException(column.getName()+" "+CommonUtils.resourceText("screen.column.data.overflow")+" Number part can be "+dimentionFraction+" digit!");
					}
					manipValue=Base36Codec.toBase36String(bigValue);
					manipValue=CommonUtils.padLeft2(manipValue,row_length);
				}else if(colDataTypeCode==108){ //long
					BigDecimal bigValue = CommonUtils.toBigDecimalOrNull(value);

					if(bigValue==null)
						throw new SQLException(column.getName()+" "+CommonUtils.resourceText("screen.column.data.discordant"));
					else if(!CommonUtils.fitsInLong(bigValue))
						throw new SQLException(column.getName()+" "+CommonUtils.resourceText("screen.column.data.overflow"));

					// When the input has a fraction, longValue drops it and toByteOrZero of the
					// original value is added to the result.
					byte rest=0;
					if(bigValue.scale()>0)
						rest=CommonUtils.toByteOrZero(value);
					long lngValue=bigValue.longValue()+rest;
					manipValue=Base36Codec.toBase36String(lngValue);
					manipValue=CommonUtils.padLeft2(manipValue,row_length);
				}else if(colDataTypeCode==116){ //timestamp

					Timestamp dateValue = CommonUtils.toTimestampOrNull(value);
					if(dateValue==null)
						throw new SQLException(column.getName()+" "+CommonUtils.resourceText("screen.column.data.discordant"));
					manipValue=Base36Codec.toBase36String(dateValue);
					// Timestamps and dates are padded with padLeft, while the numeric types use
					// padLeft2.
					manipValue=CommonUtils.padLeft(manipValue,row_length);

				}else if(colDataTypeCode==100){ //date

					Date dateValue = CommonUtils.toSqlDateOrNull(value);
					if(dateValue==null)
						throw new SQLException(column.getName()+" "+CommonUtils.resourceText("screen.column.data.discordant"));
					// formatDateMillis yields the millisecond part; any nonzero value causes the
					// date to be rebuilt without milliseconds before encoding.
					long mili=CommonUtils.toIntOrZero((Object)CommonUtils.formatDateMillis((java.util.Date)dateValue)); //arrange date to not have millisecond
					if(mili!=0)
						dateValue=CommonUtils.toSqlDateWithoutMillis(dateValue);
					manipValue=Base36Codec.toBase36String(dateValue);
					manipValue=CommonUtils.padLeft(manipValue,row_length);
				}else if(colDataTypeCode==101){ //decimal

					BigDecimal bigValue = CommonUtils.toBigDecimalOrNull(value);
					if(bigValue==null)
						throw new SQLException(column.getName()+" "+CommonUtils.resourceText("screen.column.data.discordant"));
					else{
						short rowSizeFraction=column.getSizeFraction();
						if(bigValue.scale()>rowSizeFraction)
							bigValue=bigValue.setScale(rowSizeFraction,BigDecimal.ROUND_HALF_UP);
						int dimentionFraction=column.getSizeDecimal()-rowSizeFraction;
						if(!CommonUtils.fitsPrecision(bigValue,dimentionFraction))
							throw new SQLException(column.getName()+" "+CommonUtils.resourceText("screen.column.data.overflow")+" Number part can be "+dimentionFraction+" digit!");
					}
					manipValue=Base36Codec.toBase36String(bigValue);
					manipValue=CommonUtils.padLeft2(manipValue,row_length);

				}else{
					// Any other type code is rejected, and the message names the Java class of the
					// value.
					throw new SQLException(column.getName()+" column data type:"+value.getClass().getName()+" invalid!");
				}

				// Every non-string field must fill exactly row_length characters; otherwise all
				// later columns would shift inside the fixed-width row.
				if(row_length!=CommonUtils.lengthOf(manipValue))
					throw new Exception(column.getName()+" named column data("+value+") could not be written to admin data file! Please, inform the problem.");
				if(objBytes!=null)
					objBytes.writeString(manipValue);
			}

		}
		return columnCount;
	}

	/**
	 * Reads into the whole buffer at the current pointer and passes the byte count and position to
	 * validateRow; fetchRow2 passes rowPos+1 because it has already consumed the status byte.
	 */
	private void readRowBytes(byte[] bytRow,long lngPos)throws Exception{
		int rxRowCount=dataFile.read(bytRow);
		validateRow(bytRow,rxRowCount,lngPos);
	}

	/**
	 * Opens the table file in the given RandomAccessFile mode, preferring the path from
	 * fileTypeCodeOf and falling back to the alias itself when that file does not exist. With the
	 * flag set, the header is parsed into config; a parse exception or a false result closes the
	 * handle again, so dataFile does not stay open on a bad header. Returns false when the alias
	 * is empty.
	 */
	private boolean openFile(String strFileOpenMode, boolean _fetchOrWriteFixAttributes)
			throws FileNotFoundException {


		// Cleared first so that a failed open leaves the object in the closed state that
		// ensureOpen checks for.
		dataFile=null;
		String tableNameOrFullFileName = getFileAlias();
		if(CommonUtils.isNullOrEmpty(tableNameOrFullFileName))
			return false;
		File f=new File(CommonUtils.fileTypeCodeOf(tableNameOrFullFileName));
		if(!f.exists())
			f=new File(tableNameOrFullFileName);
		dataFile=new RandomAccessFile(f, strFileOpenMode);
		if(_fetchOrWriteFixAttributes){
			boolean isHeaderRead;
			try{
				isHeaderRead=readFileHeader();
			}catch(Exception e){
				closeQuietly();
				throw e;
			}
			if(!isHeaderRead){
				closeQuietly();
				return false;
			}
		}
		if(CommonUtils.isBasicLevel())
			CommonUtils.printLine(CommonUtils.LINE_SEPARATOR+getFileName()+" Manage file opened."+CommonUtils.LINE_SEPARATOR+CommonUtils.repeatChar(30,'-'));

		return true;
	}

	/**
	 * Reverse of encodeRowValues: cuts rowBytes, starting at rowBytesOff, into consecutive slices
	 * of each column's store width, decodes them with the file charset when one is set, and trims
	 * them. Fields that are all spaces decode to null. Through isDigitCode, the status byte
	 * decides whether string values pass through IniText.decode.
	 */
	private Object[] decodeRow(byte old_signRecStatus, byte[] rowBytes,int rowBytesOff,RowMetadata tableInfo) throws UnsupportedEncodingException{
		ArrayList columns=tableInfo.getColumns();
		int columnCount=tableInfo.getColumnCount();
		String dbSystemCharsetName=getCharsetName();
		Object[] values=new Object[columnCount];
		boolean isDigit=isDigitCode(old_signRecStatus);
		for(int i=0;i<columnCount;i++){
			ColumnMeta column=(ColumnMeta)columns.get(i);
			short row_length=column.getSizeStore();
			String manipValue=dbSystemCharsetName!=null?new String(rowBytes,rowBytesOff,row_length,dbSystemCharsetName):new String(rowBytes,rowBytesOff,row_length);
			byte colDataTypeCode=column.getTypeCode();
			String trimedValue=CommonUtils.trimText(manipValue);
			//strings starting with a space keep their leading spaces
			if(colDataTypeCode==99 && CommonUtils.lengthOf(manipValue)>1 && manipValue.charAt(0)==' '){
				// A field that is only spaces still trims to empty, so it becomes null like other
				// blanks.
				if(CommonUtils.isNullOrEmpty(trimedValue))
					manipValue=trimedValue;
			}else
				manipValue=trimedValue;
			// The offset advances before the null check, so a skipped column still moves on by its
			// width.
			rowBytesOff+=row_length;
			if(CommonUtils.isNullOrEmpty(manipValue)){
				values[i]=null;
				continue;
			}

			if(colDataTypeCode==99){
				if(isDigit)
					manipValue=IniText.decode(manipValue);
				values[i]=manipValue;
			}else{
				Object valObj=null;
				if(colDataTypeCode==105)
					valObj=Base36Codec.parseInt36Boxed(manipValue);
				else if(colDataTypeCode==108)
					valObj=Base36Codec.parseLong36Boxed(manipValue);
				else if(colDataTypeCode==115)
					valObj=Base36Codec.parseShort36Boxed(manipValue);
				else if(colDataTypeCode==98)
					valObj=Base36Codec.parseByte36Boxed(manipValue);
				else if(colDataTypeCode==110 || colDataTypeCode==101)
					valObj=Base36Codec.parseBigDecimal(manipValue);
				else if(colDataTypeCode==100)
					valObj=Base36Codec.parseSqlDate(manipValue);
				else if(colDataTypeCode==116)
					valObj=Base36Codec.parseTimestamp(manipValue);

				values[i]=valObj;
			}
		}
		return values;
	}
	/**
	 * Maps names to column positions through config.indexOfColumn, in the given order; an unknown
	 * name throws, so a caller never gets a partial index list.
	 */
	private short[] resolveColumnIndexes(String[] columns) throws Exception {
		int columnCount = CommonUtils.lengthOf(columns);
		short[] columnIndexes = new short[columnCount];

		for(int i=0;i<columnCount;i++){
			String columnName=columns[i];
			int columnIndex = config.indexOfColumn(columnName);
			if(columnIndex<0)
				throw new Exception(columnName+" named column invalid!");
			columnIndexes[i]=(short)columnIndex;
		}
		return columnIndexes;
	}
	/**
	 * Requires the three where arrays to have equal length and rewinds to the first data row,
	 * which every scan relies on because fetchNextLiveRow(null) reads from the current pointer.
	 * Returns null when the file cannot be opened or there are no conditions; selectRows treats
	 * null as match-all, while updateRows and deleteRows return 0.
	 */
	private short[] resolveWhereColumns(String[] whereColumns,
			String[] whereOperators,
			Object[] whereValues)
			throws Exception {
		int whereColLen=CommonUtils.lengthOf(whereColumns);
		int whereOpeLen=CommonUtils.lengthOf(whereOperators);
		int valuesLen=CommonUtils.lengthOf(whereValues);
		if(whereColLen!=whereOpeLen || whereColLen!=valuesLen)
			throw new Exception("Where parameters count is not convenient!");
		// The rewind happens before the empty check, so an unfiltered select also starts at the
		// data start.
		if(!rewindToHeader())
			return null;
		if(whereColLen==0)
			return null;

		return resolveColumnIndexes(whereColumns);
	}
	private boolean openFileForMode(String openMode)
			throws FileNotFoundException {
		return openFile(openMode, true);
	}
	/**
	 * Fills the first deleted slot found by findDeletedRowPosition, or otherwise appends at the
	 * current file length; e.g. a 4096-byte header with no rows puts the first row at 4096. The
	 * row gets the active status code and is marked new before writeRow. No values throws, a file
	 * that cannot be opened returns false, and a value count other than the column count throws.
	 */
	private boolean insertRow(Object[] listValues)
			throws Exception {
		int cntValVector= CommonUtils.lengthOf(listValues);
		if(cntValVector==0)
			throw new Exception("No data for insert!");
		if(!ensureOpen())
			return false;
		if(config.getColumnCount()!=cntValVector)
			throw new Exception("Data number to be inserted is not convenient!");
		boolean isFullLevel=CommonUtils.isFullLevel();
		Long rxFilePos=findDeletedRowPosition();
		long rdfNewRowPos=0;
		if(rxFilePos!=null){
			rdfNewRowPos=rxFilePos;
			if(isFullLevel)
				CommonUtils.printLine("-insertRowData.fromDeletedPos:"+rdfNewRowPos);
		}else{
			rdfNewRowPos=dataFile.length();
			if(isFullLevel)
				CommonUtils.printLine("-insertRowData.fromAppendPos:"+rdfNewRowPos);
		}
		Long rowDataPos=rdfNewRowPos;

		TableRow2 row=new TableRow2();
		row.setRowDataPos(rowDataPos);
		row.setRecStatus(getActiveStatusCode());
		row.setValues(listValues);

		row.markNew();

		boolean isSuccess=false;
		isSuccess=writeRow(row);
		if(isSuccess){
			// Only a reused slot goes through seekRowWithRepair afterwards; appended rows do not.
			if(rxFilePos!=null)
				seekRowWithRepair(dataFile, rowDataPos);
		}
		return isSuccess;
	}
	/**
	 * Guards every row write: throws when the pointer is still inside the header (below
	 * getInfoHeaderSize) or differs from the position just sought; otherwise it positions through
	 * seekToRow at that offset.
	 */
	private void checkWritePosition(RandomAccessFile dataFile,long lngPosNew)
	throws Exception{
		long lngPos=dataFile!=null?dataFile.getFilePointer():0;
		if(lngPos<config.getInfoHeaderSize())
			throw new Exception("Data can not be written on to table header part!");
		else if(lngPos!=lngPosNew)
			throw new Exception("Table file position is not convenient!");
	else
		seekToRow(dataFile,lngPos);
	}
/**
 * Serialises the whole row into one buffer and writes it at getRowDataPos in a single call.
 * Layout: status byte, con id in 5 base-36 characters, temp status in 1, a fresh nano value in 13,
 * 52 spaces, the column fields, then getRowEndMarker. The first 72 bytes match the offsets
 * fetchRow2 reads, where values start at 71 because the status byte is read separately.
 */
private boolean writeRow(TableRow2 row) throws Exception{
	if(!ensureOpen())
		return false;
	Long rdfNewRowPos=row.getRowDataPos();
	if(rdfNewRowPos==null)
		return false;

	int temp_row_length = config.getRowSize();
	BytesBuffer objBytes=new BytesBuffer(temp_row_length);

	//signRecStatus
	objBytes.writeByte( CommonUtils.toByteValue(row.getRecStatus()));
	//con_id_new
	objBytes.writeString(CommonUtils.padLeft2(Base36Codec.toBase36String(row.getConIdNew()),5));
	//temp status
	objBytes.writeString(CommonUtils.padLeft(Base36Codec.toBase36String(row.getTempStatus()),1));
	//signNanoNew
	Long signNanoNew=CommonUtils.nextUniqueNanoTime();
	// The new nano value is stored back on the row so that the caller's object matches what is
	// written.
	row.setSignNanoNew(signNanoNew);
	objBytes.writeString(CommonUtils.padLeft2(Base36Codec.toBase36String(signNanoNew),13));
	//empty text
	objBytes.writeString(CommonUtils.spaces(52));
	//values
	encodeRowValues(objBytes,config,row.getValues());
	//endRowMark
	objBytes.writeString(getRowEndMarker());
	byte[] bytRow=objBytes.toByteArray();
	// The buffer is passed to validateRow with the configured row size before the seek and the
	// write.
	validateRow(bytRow, temp_row_length, rdfNewRowPos);
	long curPos=CommonUtils.toLongOrZero(rdfNewRowPos);
	dataFile.seek(curPos);
	checkWritePosition(dataFile,curPos);
	dataFile.write(bytRow);
	if(CommonUtils.isFullLevel()){
		String strGen=CommonUtils.LINE_SEPARATOR+"writeRowOnFile("+getFileName()+"):"+CommonUtils.LINE_SEPARATOR+row;
		CommonUtils.printLine(strGen);
	}
	return true;
}
@SneakyThrows
private boolean readFileHeader(){
		String signCode = readTrimmedString(dataFile,5,"UTF-8",false);
		boolean debug=CommonUtils.isFullLevel();
		if(debug)
			CommonUtils.printLine(CommonUtils.LINE_SEPARATOR+"->signCode:"+signCode);
		checkSignCode(signCode);

		String signVersionPrefix = readTrimmedString(dataFile,5,"UTF-8",false);
		if(debug)
			CommonUtils.printLine("->signVersionPrefix:"+signVersionPrefix);

		String signVersionNumber = readTrimmedString(dataFile,10,"UTF-8",false);
		// Double.parseDouble throws on an empty or non-numeric version field, which aborts the
		// open.
		double versionNumber=Double.parseDouble(signVersionNumber);
		config.setTableVersion(versionNumber);
		if(debug)
			CommonUtils.printLine("->signVersionNumber/tableVersion:"+signVersionNumber);

		Long infoSize = readNumberField(dataFile,6);
		if(debug)
			CommonUtils.printLine("->fixTableAttributes: infoSize:"+infoSize);
		long lngInfoSize = CommonUtils.toLongOrZero(infoSize);
		// The info size must be positive and below Short.MAX_VALUE; it becomes the offset of the
		// first data row.
		if(lngInfoSize > 0 && lngInfoSize < Short.MAX_VALUE)
			config.setInfoHeaderSize((int)lngInfoSize);
		else{
			String tableAliasName=getFileAlias();
			throw new Exception("Table file("+tableAliasName+") is not convenient!");
		}
		byte infoEditCode =  dataFile.readByte();
		// The edit flag is stored in config and also decides whether the later text fields are
		// read in the alternate format.
		boolean isEdit=isEditFlag(infoEditCode);
		config.setReadable(isEdit);
		if(debug)
			CommonUtils.printLine("->infoEncoded:"+isEdit);

		// The charset field itself is read as UTF-8; the fields after it use the charset it names.
		String fileCharsetName = readTrimmedString(dataFile,15,"UTF-8",isEdit);
		config.setCharsetName(fileCharsetName);
		if(debug)
			CommonUtils.printLine("->fileCharsetName:"+fileCharsetName);
		String tableNameOrj = readTrimmedString(dataFile,30,fileCharsetName,isEdit);
		if(debug)
			CommonUtils.printLine("->tableNameOrj:"+tableNameOrj);

		Long rowDeletedStartPos = readNumberField(dataFile,13);
		if(debug)
			CommonUtils.printLine("->tableFileDeletedStartPos:"+rowDeletedStartPos);
		Long rowDeletedEndPos = readNumberField(dataFile,13);
		if(debug)
			CommonUtils.printLine("->tableFileDeletedEndPos:"+rowDeletedEndPos);
		Integer lenHeaderColDef = readIntField(dataFile,6);
		if(debug)
			CommonUtils.printLine("->lenColDef:"+lenHeaderColDef);
		int lngLenHeaderColDef = CommonUtils.toIntOrZero(lenHeaderColDef);
		ArrayList columns=null;
		if(lngLenHeaderColDef>0){
			// The column area is read at its declared length and split on commas into one
			// definition per item.
			String columnDefs = readTrimmedString(dataFile,lngLenHeaderColDef,fileCharsetName,isEdit);
			columns = CommonUtils.splitToList(columnDefs,",");
		}

		int countDimension =  CommonUtils.sizeOf(columns);
		if(debug)
			CommonUtils.printLine("->countColDef:"+countDimension);
		// Zero columns (including an absent area) is rejected, as is Short.MAX_VALUE or more.
		if(countDimension <= 0 || countDimension >= Short.MAX_VALUE)
			throw new Exception("Table column number is unknown or invalid!");
		config.clear();
		for(int i=0;i<countDimension;i++){
				String colDef=(String)columns.get(i);
				colDef = CommonUtils.trimText(colDef);
				if(debug)
					CommonUtils.printLine("->colDef("+i+"):"+colDef);
				ColumnMeta ci=new ColumnMeta(colDef);
				config.addColumn(ci);
		}
		//Move file pointer to data pos
		skipBytes(dataFile,headerLength);
		validateRow(readBytes(dataFile,2),2,null);

		// After the padding and the marker are skipped, the pointer must sit exactly at the info
		// size, e.g. 104+1000+2990+2=4096; any mismatch aborts the open.
		if(lngInfoSize!=dataFile.getFilePointer())
				throw new Exception("Table data file header length is invalid!");

	return true;
}
	private boolean openReadOnly() throws FileNotFoundException{
		return openFileForMode("r");
	}
	private boolean openReadWrite() throws FileNotFoundException{
		return openFileForMode("rw");
	}
	/**
	 * Returns true when already open. Otherwise it opens read-only when dataMode is 1 and
	 * read-write when dataMode is 3; any other mode leaves the file closed and returns false.
	 */
	private boolean ensureOpen() throws FileNotFoundException{

		if(dataFile!=null)
			return true;
		else if(dataMode==1)
			return openReadOnly();
		else if(dataMode==3)
			return openReadWrite();

		return false;
	}
	/**
	 * Walks the header's deleted range one row at a time, reading only status bytes, and returns
	 * the first slot whose status is deleted. At most Short.MAX_VALUE+1 rows are checked per call.
	 * When none is found, the range is cleared if the scan passed its end, or its start is moved
	 * past the checked rows if the count limit stopped the scan, and both header positions are
	 * rewritten. Returns null when the file or fileInfo is missing or either position is absent.
	 */
	private Long findDeletedRowPosition() throws Exception{
		if(dataFile==null || fileInfo==null)
			return null;
		Long rowDeletedStartPos=readHeaderPosition(dataFile);
		if(rowDeletedStartPos==null)
			return null;
		Long rowDeletedEndPos=readTrailerPosition(dataFile);
		boolean debugFullLevel=CommonUtils.isFullLevel();
		if(debugFullLevel)
			CommonUtils.printLine(CommonUtils.LINE_SEPARATOR+"findDeletedRowDataStartPosition.rowDeletedStartPos:"+rowDeletedStartPos+", rowDeletedEndPos:"+rowDeletedEndPos);
		if(rowDeletedEndPos==null)
			return null;

		int signRecLen=config.getRowSize();
		long lDeletedStart=rowDeletedStartPos;
		long lDeletedEnd=rowDeletedEndPos;
		long rowPos=lDeletedStart;
		long nextNewRowPos=0;
		int countCntInterval=0;
		Long rxFilePos=null;
		// Example: start 4096, end 4496 and row size 200 check 4096, 4296 and 4496; if none is
		// deleted, rowPos becomes 4696, which is past the end, so the range is cleared.
		while(rowPos<=lDeletedEnd && countCntInterval<=Short.MAX_VALUE){
			nextNewRowPos=rowPos+signRecLen;
			countCntInterval++;
			try{
				dataFile.seek(rowPos);
				byte signRecStatus=dataFile.readByte();
				if(isDeletedStatusCode(signRecStatus)){
					rxFilePos=rowPos;
					break;
				}
			}catch(Exception e){
				//unreadable row: the deleted range is cleared below
				rowPos=1;
				lDeletedEnd=0;
				break;
			}
			rowPos=nextNewRowPos;
		}

		if(debugFullLevel)
			CommonUtils.printLine("-NewData, ScanDeletedRows lDeletedStart:"+lDeletedStart+", lDeletedEnd:"+lDeletedEnd+", returnRowPos:"+rxFilePos);

		if(rxFilePos!=null)
			return rxFilePos;

		boolean changedDeletedHeaderAttr=true;
		if(rowPos>lDeletedEnd){
			rowDeletedStartPos=null;
			rowDeletedEndPos=null;
		}else if(nextNewRowPos>0){
			rowDeletedStartPos=nextNewRowPos;
		}else
			changedDeletedHeaderAttr=false;
		if(changedDeletedHeaderAttr){
			writeRowAt(dataFile,rowDeletedStartPos);
			writeLastRow(dataFile,rowDeletedEndPos);
		}
		return rxFilePos;
	}
/**
 * Closes the file in finally, so the handle is released even when saveRow throws.
 */
protected boolean saveRowAndClose(TableRow2 row) throws Exception{
	try{
		return saveRow(row);
	}finally{
		closeQuietly();
	}
}
	/**
	 * Inserts each Object[] in list order and counts only those that insertRow reports as written;
	 * an exception stops the loop, and rows inserted before it stay written.
	 */
	protected int insertRows2(ArrayList listSrcValueVector)
	throws Exception{

	int cntVector=CommonUtils.sizeOf(listSrcValueVector);
	boolean testMode=CommonUtils.isDetailLevel();
	int isExecuted=0;
	for(int i=0;i<cntVector;i++){
		Object[] listValues=(Object[])listSrcValueVector.get(i);
		if(testMode){
			CommonUtils.printLine(CommonUtils.LINE_SEPARATOR+"->insertRows("+getFileName()+").order"+Integer.toString(i+1)+":");
		}
		if(insertRow(listValues))
			++isExecuted;
	}
	return isExecuted;
	}
	/**
	 * Requires at least one where condition (otherwise it returns 0) and a set list whose names
	 * and values have the same length. Each matching live row has its values array changed in
	 * place and is rewritten at its own position by saveRow. A limit of 0 or less updates every
	 * match; e.g. limit 2 stops after the second successful save.
	 */
	protected int updateRows(String[] whereColumns,
			String[] whereOperators,
			Object[] whereValues,
			String[] columns,
			Object[] values,
			Integer intLimit)
			throws Exception {

			short[] whereColumnIndexes = resolveWhereColumns(whereColumns, whereOperators, whereValues);
			if(CommonUtils.lengthOf(whereColumnIndexes)==0)
				return 0;
			int countColumnNames = CommonUtils.lengthOf(columns);
			if(countColumnNames==0)
				throw new Exception("Set parameter name and value is required!");
			int countColumnValues = CommonUtils.lengthOf(values);
			if(countColumnNames!=countColumnValues)
				throw new Exception("Set parameters count is not convenient!");

			short[] columnIndexesForUpdate = resolveColumnIndexes(columns);

		int top=CommonUtils.toIntOrZero(intLimit);
		TableRow2 row=null;
		int isExecuted=0;
		while(true){
			row=fetchNextLiveRow(row);
			if(row==null)
				break;
			Object[] readedRowValues=row.getValues();
			if(!matchesRow(readedRowValues,whereColumnIndexes, whereOperators, whereValues))
				continue;

			for(int i=0;i<countColumnNames;i++){

					// Values go into the array of the fetched row object, so saveRow writes the
					// merged row without reading it again.
					readedRowValues[columnIndexesForUpdate[i]]= values[i];
			}
			// A row that saveRow refuses is skipped and does not count toward the limit.
			if(!saveRow(row))
				continue;

			isExecuted++;
			if(top>0 && isExecuted>=top)
				break;
		}//end while
		return isExecuted;
	}
/**
 * Equality shortcut for a single condition.
 */
public ArrayList selectRows(String columnName,Object value,Integer limit) throws Exception{
	return selectRows(columnName,"=",value,limit);
}

public ArrayList selectRows(String columnName,String operator,Object value,Integer limit) throws Exception{
	return selectRows(new String[]{columnName},new String[]{operator},new Object[]{value},limit);
}

/**
 * Returns the matching live TableRow2 objects in file order. Null where arrays return every live
 * row, because resolveWhereColumns then gives null indexes and matchesRow accepts every row. A
 * positive limit caps the size of the list.
 */
public ArrayList selectRows(String[] whereColumns,
		String[] whereOperators,
		Object[] whereValues,
		Integer limit)
throws Exception {

short[] whereColumnIndexes = resolveWhereColumns(whereColumns, whereOperators, whereValues);
int top = CommonUtils.toIntOrZero(limit);
ArrayList listArrayTempInfos=new ArrayList();
int isExecuted=0;
TableRow2 row=null;
while(true){
	row=fetchNextLiveRow(row);
	if(row==null)
		break;
	Object[] readedRowValues=row.getValues();
	if(!matchesRow(readedRowValues,whereColumnIndexes, whereOperators, whereValues))
		continue;

	listArrayTempInfos.add(row);
	isExecuted++;
		if(top>0 && isExecuted>=top)
		break;
}//end while
return listArrayTempInfos;
}
public TableRow2 findRow(String columnName,Object value) throws Exception{
	return findRowByOperator(columnName,"=",value);
}

/**
 * Runs selectRows with defaultLimit so the scan stops at the first match; returns null when
 * nothing matches.
 */
public TableRow2 findRowByOperator(String columnName,String operator,Object value) throws Exception{
	ArrayList results=selectRows(new String[]{columnName},new String[]{operator},new Object[]{value},defaultLimit);
	return results==null || results.isEmpty()?null:(TableRow2)results.get(0);
}
/**
 * Cuts countBackRec whole rows from the end of the file, but only when the new length stays at or
 * above the header size and the row at the new end has the deleted status; only that one status
 * byte is checked. Example: length 5096, row size 200 and count 2 give 4696. Header deleted
 * positions beyond the last remaining row (4496 here) are then moved to it. Any exception is
 * logged and returns false.
 */
protected boolean truncateTail(int countBackRec){
	if(countBackRec<=0)
		return false;
	long fileLenNew=0;
	long fileLenStart=0;
	boolean isSuccess=false;
	try{
		int eDataLength=config.getRowSize();
		fileLenStart=dataFile.length();
		fileLenNew=fileLenStart-(eDataLength*countBackRec);
		if(fileLenNew<config.getInfoHeaderSize())
			return false;
		seekToRow(dataFile,fileLenNew);
		byte b=dataFile.readByte();
		if(!isDeletedStatusCode(b))
			return false;
		dataFile.setLength(fileLenNew);
		isSuccess=true;
		boolean basicLevel=CommonUtils.isBasicLevel();
		if(basicLevel)
			CommonUtils.printLine(CommonUtils.LINE_SEPARATOR+"-> Notice: truncateEndOfFile("+getFileName()+").countBackRec:"+countBackRec+", fileLenStart:"+fileLenStart+", fileLenNew:"+dataFile.length()+CommonUtils.LINE_SEPARATOR+CommonUtils.repeatChar(30,'-'));

		Long newRowDeletedStartPos=fileLenNew-eDataLength;
		Long newRowDeletedEndPos=newRowDeletedStartPos;
		Long rxFilePos=null;
		rxFilePos=readHeaderPosition(dataFile);
		// Positions are only lowered, never raised, so a deleted range lying wholly below the cut
		// is left unchanged.
		if(rxFilePos!=null && rxFilePos>newRowDeletedStartPos){
			writeRowAt(dataFile,newRowDeletedStartPos);
			if(basicLevel)
				CommonUtils.printLine("->rowDeletedStartPos.changed:"+newRowDeletedStartPos);
		}
		rxFilePos=readTrailerPosition(dataFile);
		if(rxFilePos!=null && rxFilePos>newRowDeletedStartPos){
			writeLastRow(dataFile,newRowDeletedEndPos);
			if(basicLevel)
				CommonUtils.printLine("->rowDeletedEndPos.changed:"+newRowDeletedEndPos);
		}

	}catch(Exception e){
		SqlLogger.getInstance().error("truncateEndOfFile:"+CommonUtils.describeException(e));
		return false;
	}

	return isSuccess;
}

/**
 * All conditions must hold: each one compares the row value at its resolved index with the wanted
 * value through SqlFunctions.compareByOperator. Null or empty indexes match every row.
 */
public boolean matchesRow(Object[] readedRowValues,
		short[] whereColumnIndexes,
		String[] whereOperators,
		Object[] whereValues){

	int counter=CommonUtils.lengthOf(whereColumnIndexes);
	for(int i=0;i<counter;i++){
		int columnIndex = whereColumnIndexes[i];
		Object readedColumnValue=readedRowValues[columnIndex];
		Object desiredColumnValue=whereValues[i];
		String operator=whereOperators[i];

		if(!SqlFunctions.compareByOperator(readedColumnValue,desiredColumnValue,operator))
			return false;
	}
	return true;
}
	/**
	 * Builds the complete header in memory, empties the target file, opens it read-write without
	 * reading a header, and writes the header in one call. The table name encoded as UTF-8 must be
	 * 3 to 30 bytes, an existing file is refused unless overWrite is set, and config must not
	 * already hold columns. The column definitions are also added to config.
	 */
	public boolean createTable(String[] columnsName, boolean overWrite) throws Exception{
		try{

			int countColumn=CommonUtils.lengthOf(columnsName);
			if(countColumn<=0)
				throw new Exception("Table column definitions are unknown!");
			String tableName=getFileName();
			if(CommonUtils.isNullOrEmpty(tableName))
				throw new Exception("Table name is unknown!");
			String tableNameOrFullFileName=getFileAlias();
			if(CommonUtils.isNullOrEmpty(tableNameOrFullFileName))
				throw new Exception("Table full file name is unknown!");
			String targetCharsetName="UTF-8";
			config.setCharsetName(targetCharsetName);
			boolean isEdit=isAlternateFormat();
			byte[] tableNameBytes=encodeString(tableName,targetCharsetName,isEdit);
			int lenTableNameBytes=CommonUtils.lengthOf(tableNameBytes);
			if(lenTableNameBytes<3)
				throw new Exception("Table name can be minimum 3 characters!");
			else if(lenTableNameBytes>30)
				throw new Exception("Table name can be maximum 30 characters!");

			if(!overWrite && FileUtils.fileVariantExists(tableNameOrFullFileName))
				throw new Exception(tableNameOrFullFileName+" named table file is exists! File can not be written on!");

			if(config.getColumnCount()>0)
				throw new Exception(fileInfo+" is full!");

			StringBuilder sb=new StringBuilder();
			for(int i=0;i<countColumn;i++){
				String colDef=columnsName[i];

				ColumnMeta ci=new ColumnMeta(colDef);
				config.addColumn(ci);
				if(i>0)
					sb.append(",");
				sb.append(colDef);
			}
			byte[] colDefBytes=encodeString(sb.toString(),targetCharsetName,isEdit);
			int lenColDefs=CommonUtils.lengthOf(colDefBytes);
			// The column area is 1000 bytes unless the definitions need more, in which case it is
			// 1.2 times their length, e.g. 1500 bytes give 1800. The first row then starts at the
			// area plus 3096, e.g. 4096.
			int defaultHeaderLength=1000;
			if(lenColDefs>=defaultHeaderLength)
				defaultHeaderLength=(int)(lenColDefs*1.2f);
			int rowStartOffSet=defaultHeaderLength+dataOffset;

			BytesBuffer objBytes=new BytesBuffer(rowStartOffSet);
			writeStringField(objBytes,"SSHST",5,false);

			writeStringField(objBytes,"TR",5,false);

			writeStringField(objBytes,Double.toString(1.2),10,false);
			config.setTableVersion(1.2);

			// The info size is written with padLeft in 6 base-36 characters; readFileHeader reads
			// it back as the data start.
			objBytes.writeString(CommonUtils.padLeft(Base36Codec.toBase36String(rowStartOffSet),6));
			config.setInfoHeaderSize(rowStartOffSet);

			objBytes.writeByte(boolToFlagChar(isEdit));
			writeStringField(objBytes,"UTF-8",15,isEdit);
			writePaddedBytes(objBytes,tableNameBytes,30);
			// Two blank 13-character deleted positions, so a new table starts with no deleted
			// range.
			objBytes.writeString(CommonUtils.spaces(13));
			objBytes.writeString(CommonUtils.spaces(13));
			objBytes.writeString(CommonUtils.padLeft2(Base36Codec.toBase36String(defaultHeaderLength),6));
			writePaddedBytes(objBytes,colDefBytes,defaultHeaderLength);

			objBytes.writeString(CommonUtils.spaces(headerLength));
			objBytes.writeString(getRowEndMarker());

			byte[] tableHeaderBytes=objBytes.toByteArray();
			validateRow(tableHeaderBytes,rowStartOffSet,null);
			// Writing an empty string truncates any old content before the header is written,
			// which matters when overWrite is set.
			FileUtils.writeFile(CommonUtils.fileTypeCodeOf(tableNameOrFullFileName), ""); //clear existing file data

			// No header is read here, because the file is empty at this point.
			if(!openFile("rw",false)){
				if(keepOpen)
					closeQuietly();
				return false;
			}
			dataFile.write(tableHeaderBytes);
		}catch(Throwable e){
			if(keepOpen)
				closeQuietly();
			throw e;
		}
		// When keepOpen is set, the result is that of closing the file; otherwise the file stays
		// open and true is returned.
		return keepOpen?closeQuietly():true;
	}
	/**
	 * Holds the DbOldEngine table lock, keyed by the config file name, for the whole batch and
	 * releases it in finally.
	 */
	protected int insertRowsLocked(ArrayList listSrcValueVector) throws Exception{
		DbOldEngine dbMan=DbOldEngine.getInstance();
		String tableLockName=config.getFileName();
		dbMan.lockTable(tableLockName);
		try{
			return  insertRows2(listSrcValueVector);
		}finally{
			dbMan.unlockTable(tableLockName);
		}
}
	/**
	 * Same scan and limit rules as updateRows; deleteRow2 marks each matching live row as deleted.
	 * Without where conditions nothing is deleted and 0 is returned.
	 */
	protected int deleteRows(
			String[] whereColumns,
			String[] whereOperators,
			Object[] whereValues,
			Integer intLimit)
			throws Exception {
			short[] whereColumnIndexes = resolveWhereColumns(whereColumns, whereOperators, whereValues);
			int isExecuted=0;
			if((whereColumnIndexes==null?0:whereColumnIndexes.length)==0)
				return 0;
			int top=CommonUtils.toIntOrZero(intLimit);
			TableRow2 row=null;
			while(true){
				row=fetchNextLiveRow(row);
				if(row==null)
					break;
				Object[] readedColumnValues=row.getValues();
				if(!matchesRow(readedColumnValues,whereColumnIndexes, whereOperators, whereValues))
					continue;
				if(!deleteRow2(row))
					continue;

					isExecuted++;
					if(top>0 && isExecuted>=top)
						break;
			}
			return isExecuted;
	}
	protected int updateRowsAndClose(String[] whereColumns,
			String[] whereOperators,
			Object[] whereValues,
			String[] columns,
			Object[] values,
			Integer intLimit)
			throws Exception {
		try{
			return updateRows(whereColumns, whereOperators, whereValues, columns, values, intLimit);
		}finally{
			closeQuietly();
		}
	}
	/**
	 * Reads one row at the given position, or at the current pointer when the position is null; a
	 * pointer still at 0 is first moved to the data start. Returns null when a full row no longer
	 * fits before the end of the file, which ends every scan loop, and closes the file first if
	 * keepOpen is set. Offsets within bt are one less than in writeRow: con id 0-4, temp status 5,
	 * nano 6-18, values from 71.
	 */
	protected TableRow2 fetchRow2(Long aRowDataPos)
			throws Exception {
				if(!ensureOpen())
					return null;
			long lngFilePos=dataFile.getFilePointer();
		long rowPos=0;
		if(aRowDataPos==null){
			rowPos=lngFilePos;
			if(rowPos==0){
				int dataStartPos=config.getInfoHeaderSize();
				if(dataStartPos>0){
					rowPos=dataStartPos;
					dataFile.seek(rowPos);
				}
			}
		}else if(lngFilePos!=(rowPos=aRowDataPos)){
			dataFile.seek(rowPos);
		}
		byte bt[];
		int eDataLength=config.getRowSize();
		// Example: with row size 200, position 4896 in a 5096-byte file fits exactly; at 5096 the
		// row would not fit and null is returned.
		if(eDataLength+rowPos>dataFile.length()){
			if(keepOpen)
				closeFile();
			return null;
		}

		byte signRecStatus=dataFile.readByte();
		bt = new byte[eDataLength-1]; //valueRowBytes
	readRowBytes(bt,rowPos+1);
	TableRow2 row=new TableRow2();
	row.setRowDataPos(rowPos);
	row.setRecStatus(signRecStatus);
	// These fields are decoded with the platform default charset, while decodeRow uses the file
	// charset.
	String txtConIdNew=CommonUtils.trimText(new String(bt,0,5));
	Short conIdNew=Base36Codec.parseShortOrNull(txtConIdNew);
	row.setConIdNew(conIdNew);

	String txtTempStatus=CommonUtils.trimText(new String(bt,5,1));
	Byte tempStatus=Base36Codec.parseByteOrNull(txtTempStatus);
	row.setTempStatus(tempStatus);
	String txtSignNanoNew=CommonUtils.trimText(new String(bt,6,13));
	row.setSignNanoNew(Base36Codec.parseLongOrNull(txtSignNanoNew));
	Object[] values=decodeRow(signRecStatus,bt,71,config);
	row.setValues(values);
	if(CommonUtils.isFullLevel()){
		String strGen="fetchRow("+getFileName()+").rafDataFile("+rowPos+"):"+CommonUtils.LINE_SEPARATOR+row;
		CommonUtils.printLine(strGen);
	}

	return row;
}
	/**
	 * Single insert under the table lock; the file is closed before the lock is released.
	 */
	protected boolean insertRowLocked(Object[] values)
		throws Exception {
		DbOldEngine dbMan=DbOldEngine.getInstance();
		String tableLockName=config.getFileName();
		dbMan.lockTable(tableLockName);
	try{
		return insertRow(values);
	}finally{
		closeQuietly();
		dbMan.unlockTable(tableLockName);
	}
	}
	protected int insertRowsAndClose(ArrayList listSrcValueVector) throws Exception{
		try{
			return insertRowsLocked(listSrcValueVector);
		}finally{
				closeQuietly();
		}
	}
	protected int deleteRowsAndClose(String[] whereColumns,String[] whereOperators,	Object[] whereValues,	Integer intLimit)throws Exception {
		try{
			return deleteRows(whereColumns, whereOperators, whereValues, intLimit);
		}finally{
			closeQuietly();
		}
	}

	/**
	 * Reads through readNumberAfter at the given position; a null position or a file that cannot
	 * be opened gives null.
	 */
	protected Long readPositionAt(Long aRowDataPos) throws IOException
{
		if(aRowDataPos==null)
			return null;
		if(!ensureOpen())
			return null;
		return readNumberAfter(dataFile,aRowDataPos.longValue());
}
/**
 * dataFile is cleared only when closing succeeds, so ensureOpen reopens on the next call; a failed
 * close keeps the handle.
 */
public boolean closeFile()
throws IOException
{
		boolean isSuccess=closeFile(dataFile);
		if(isSuccess)
			dataFile=null;
		return isSuccess;
}
	/**
	 * Logs the error and returns false instead of throwing, so the close in the finally blocks
	 * does not replace an exception already in flight.
	 */
	public boolean closeQuietly(){
		try{
			return closeFile();
		}catch(Exception e){
			SqlLogger.getInstance().error("closeRANDOMData:"+CommonUtils.describeException(e));
		}
		return false;
	}
	public ArrayList selectAll() throws Exception{
		return selectRows((String[])null,(String[])null,(Object[])null,rowLimit);
}
	/**
	 * Opens on demand and sets the pointer to getInfoHeaderSize, the first data row, so the next
	 * fetchRow2(null) reads that row.
	 */
	public boolean rewindToHeader()
			throws IOException
	{
	if(!ensureOpen())
		return false;
	long lngCurPos=dataFile.getFilePointer();
	long dataStartPos=config.getInfoHeaderSize();
	if(lngCurPos!=dataStartPos)
		dataFile.seek(dataStartPos);
	return true;
}
	@Override
	public String toString(){
	String output="TableRandom:"+getFileName();
	return ""+output;
}
/**
 * The next position is the anchor position plus the row size, e.g. 4096+200=4296; a null anchor
 * reads at the current pointer.
 */
protected TableRow2 fetchAfter(TableRow2 anchorRow) throws Exception{
	Long rdfNewRowPos=null;
	if(anchorRow!=null){
		long lngCurPos=CommonUtils.toLongOrZero(anchorRow.getRowDataPos());
		rdfNewRowPos=lngCurPos+config.getRowSize();
	}
	return fetchRow2(rdfNewRowPos);
}
/**
 * Skips rows whose status byte is the deleted code, and returns the next live row or null at the
 * end of the file.
 */
protected TableRow2 fetchNextLiveRow(TableRow2 anchorRow) throws Exception{
	TableRow2 row=anchorRow;
	while(true){
		row=fetchAfter(row);
		if(row==null)
			break;
		byte signRecStatus=CommonUtils.toByteValue(row.getRecStatus());
		if(isDeletedStatusCode(signRecStatus))
			continue;
		break;
	}
	return row;
}
/**
 * Marks the row deleted in place: the status is set to the deleted code, con id and temp status
 * are cleared, and a fresh nano value is stored. The row is then rebuilt by buildRecordRow,
 * written at its position after the checkWritePosition guard, and the position is passed to
 * updateRowRange. Returns false when the row has no position or the file cannot be opened.
 */
protected boolean deleteRow2(TableRow2 row) throws Exception{
	Long rdfNewRowPos=row.getRowDataPos();
	if(rdfNewRowPos==null)
		return false;
	if(!ensureOpen())
		return false;
	byte recStatus=getDeletedStatusCode();
	row.setRecStatus(Byte.valueOf(recStatus));
	row.setConIdNew((Short)null);
	row.setTempStatus((Byte)null);
	row.setSignNanoNew(CommonUtils.nextUniqueNanoTime());
	long curPos=rdfNewRowPos;
	dataFile.seek(curPos);
	checkWritePosition(dataFile,curPos);
	byte[] bytRow = buildRecordRow(row);
	dataFile.write(bytRow);
	updateRowRange(dataFile,rdfNewRowPos);
	if(CommonUtils.isFullLevel()){
		String strGen="deleteRow("+getFileName()+"):"+CommonUtils.LINE_SEPARATOR+row;
		CommonUtils.printLine(strGen);
	}
	return true;
}

	protected boolean deleteRowAndClose(TableRow2 row) throws Exception{
		try{
			return deleteRow2(row);
		}finally{
			closeQuietly();
		}
	}
/**
 * Rewrites an existing row at its stored position with the new status code, whereas insertRow uses
 * the active code; a row without a position returns false.
 */
protected boolean saveRow(TableRow2 row) throws Exception{
	if(row.getRowDataPos()==null)
		return false;
	if(!ensureOpen())
		return false;
	row.setRecStatus(getNewStatusCode());
	return writeRow(row);
}
}
