/*
 * Stores large text and binary column values as variable-size rows in a random-access file that
 * begins with a fixed 2048-byte header. Each row has a 72-byte header (status, connection id, temp
 * status, sign number and an optional block position). It is followed by a 20-byte block with the
 * type and the stored and covered sizes, then the data padded to its stored size, then an end
 * marker. An insert reuses a fitting row from the header's deleted range or appends at the end of
 * the file, under a table lock, and each touched row is added to longDataTemp, whose
 * position-keyed map the slot scan and rollbackBlockedRows read. createLongDataTemp must run
 * before insertLongData, updateLongDataColumns or deleteLongDataRows, which throw without a temp;
 * commitRow and rollbackRow later rewrite row headers by position.
 */
package midavia.datafile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import midavia.column.Base36Codec;
import midavia.column.BytesBuffer;
import midavia.column.ColumnMeta;
import midavia.column.DbFileInputStream;
import midavia.column.LongDataRow;
import midavia.column.LongDataTemp;
import midavia.column.TableRow2;
import midavia.column.TableRowMetadata;
import midavia.column.TableTemp;
import midavia.dto.DbfInStrmDTO;

public class LongDataFile extends BaseDataFile {

     /**
      * Length of the blank filler skipped in readFileHeader: 98 bytes of fields, this filler and a
      * 2-byte end make up the 2048-byte header that createFile writes.
      */
     private final short headerSize2 = 1948;
     private final int blockSize2 = 2048;
     /**
      * Smallest stored size a text row gets from paddedSize, and the slack used when judging
      * whether a deleted row is close enough in size to be reused.
      */
     private final short minBlockSize= 100;     
     /**
      * Open handle, or null while closed; ensureOpen opens it lazily, and closeDataFile clears it
      * only after a successful close.
      */
     private RandomAccessFile file = null;
     /**
      * Set by createLongDataTemp; the public insert, update and delete operations refuse to run
      * unless it exists and reports an operation.
      */
     private LongDataTemp longDataTemp = null;

	public LongDataFile(TableRowMetadata tRow2) {
		
		this(tRow2, (byte) 1, true);
	}
	
	public LongDataFile(TableRowMetadata tRow2, byte openType, boolean closeOnExit) {

		super( tRow2,  openType,  closeOnExit);
	}

	/**
	 * Position right after the row at rowPos: 72 header bytes (7 + 65), the 20-byte type and size
	 * block, dataSize stored bytes, and the end marker whose length readLongDataRowAt reads and
	 * checks. A row at 2048 storing 120 bytes ends at 2048 + 212 plus the marker length.
	 */
	private long computeNextRowPos(long rowPos, long dataSize) {
		
		long nextRowPos = 0; //Byte pos
		
		nextRowPos = rowPos + 7 + 65 + 20 + dataSize + midavia.common.CommonConstants.defaultTypeCode;
		
		return nextRowPos;
	} 
	
	/**
	 * @param dataStorePos a row position or a long data row
	 * @return the row position, or null when it is not known
	 */
	private Long toRowPos(Object dataStorePos){
		
		Long rowPos = null;
		
		if(dataStorePos==null)
			return null;
		
		// Any other type, such as a String, yields null, which callers treat as the column having
		// no stored row.
		if(dataStorePos instanceof Long) {
			
			rowPos = (Long)dataStorePos;
		}else if(dataStorePos instanceof LongDataRow) {

			LongDataRow rowDataStore = (LongDataRow)dataStorePos;
			
			rowPos = rowDataStore.getRowDataPos();
		}
		
		return rowPos;
	}
	
	/**
	 * @param rowDataSize (RAF data size)
	 * @return a reusable deleted row, or null
	 * @throws IOException
	 */
	private LongDataRow findDeletedRow(int rowDataSize) throws IOException{ 
	    
		// Caps the scan at 127 reusable candidates and 32767 visited rows, so an insert never
		// walks an unbounded deleted range.
		return scanDeletedRows(rowDataSize, 127, 32767);
	}
	
	/**
	 * Scans the deleted area for a row whose stored size fits the requested size.
	 * 
	 * @param rowDataSize 
	 * @param maxDeletedCount 
	 * @param maxLoopCount 
	 * @return the fitting row, or null
	 * @throws IOException
	 */
	private LongDataRow scanDeletedRows(int rowDataSize, int maxDeletedCount, int maxLoopCount) throws IOException{ 
	    
		if(file == null) {
		
			return null;
		}
		
		if(rowDataSize<=0){

			return null;
		}
		
		Long bDeletedStart = null;
		Long bDeletedEnd = null;
		Long firstDeletedPos = null;
		Long returnLDFRowPos = null;
		Long returnLdfRowSign = null;
		
		int deletedCounter = 0;
		int loopCounter = 0;

		long fDeletedStart = 0;
		long fDeletedEnd = 0;
		long rowDataPos = 0L;
		long lRowDataPos = 0L;
		long lRowDataSize = 0L;
		
		byte recStatus = 0;
		HashMap<Long, LongDataRow> ldfRowsDeleted = null;

		// The range comes from the file header; a null at either end means there is nothing to
		// scan and the caller appends instead.
		bDeletedStart = readHeaderPosition(file);

		bDeletedEnd = readTrailerPosition(file);
		
		boolean bWriteTrace = midavia.common.CommonUtils.isFullLevel();
		
		if(bWriteTrace){
			
			midavia.common.CommonUtils.printLine(midavia.common.CommonUtils.LINE_SEPARATOR+"findDeletedRowDataStartPosition.rowDeletedStartPos:"+bDeletedStart+", rowDeletedEndPos:"+bDeletedEnd);
		}

		if(bDeletedStart ==null || bDeletedEnd==null) {
			
			return null;
		}
		
		// Rows already held by the current temp are skipped so one slot is never handed out twice;
		// without a temp no slot is reused.
		ldfRowsDeleted = getTempMap();
		
		if(ldfRowsDeleted==null)
			return null;
		
		fDeletedStart = bDeletedStart.longValue();
		fDeletedEnd = bDeletedEnd.longValue();
		
		rowDataPos = fDeletedStart;
			
		// Walks row by row from the range start, jumping by each row's stored size; it stops
		// without a result past the range end or once either counter exceeds its cap.
		while(true){

			if(rowDataPos>fDeletedEnd || deletedCounter>maxDeletedCount || loopCounter>maxLoopCount){
				
				returnLDFRowPos = null;
				returnLdfRowSign = null;
				break;
			}

			try{
			
				// Reads the 13-char stored data size at offset 73 of the row; that size decides
				// both the fit test and the jump to the next row.
				returnLdfRowSign = readRowSignNano(file,  rowDataPos);

				lRowDataSize = midavia.common.CommonUtils.toLongOrZero(returnLdfRowSign);
				
				lRowDataPos = computeNextRowPos(rowDataPos, lRowDataSize);

				returnLDFRowPos = rowDataPos;
				if(ldfRowsDeleted.get(returnLDFRowPos)==null) {

					// Only rows not held by the temp count toward maxLoopCount.
					loopCounter ++;
					
					seekToRow(file, rowDataPos);
					
					recStatus = file.readByte();							
					
					// A deleted row, or a blocked row that is not beyond the end, can be reused
					boolean isReusable = isDeletedStatusCode(recStatus) || (isBlockStatusCode(recStatus) && !isRowBeyondEnd(readNumberAfter(file, rowDataPos)));
					
					if(isReusable){
						
						deletedCounter ++;
						
						if(firstDeletedPos == null){
							
							firstDeletedPos = returnLDFRowPos;
						}
						
						// Fit rule: the slot must hold the request but be no bigger than twice the
						// request plus 100. A request of 300 fits a stored size of 700 (800 >=
						// 700) but not 900, so the scan moves on past a 900 slot.
						if(rowDataSize <= lRowDataSize && (rowDataSize+minBlockSize)*2 >= lRowDataSize){
							
							//Found enough deleted row
							break;
						}
					}
				}
				
				rowDataPos = lRowDataPos;
				
			}catch(Exception ex) {
				
				// Any read failure ends the scan with no result; zeroing the end only changes the
				// trace line.
				fDeletedEnd = 0;
				returnLDFRowPos = null;
				returnLdfRowSign = null;
				
				break;
			}
		}

		if(bWriteTrace){
			
			midavia.common.CommonUtils.printLine("-NewData, ScanDeletedRows lDeletedStart:"+fDeletedStart+", lDeletedEnd:"+fDeletedEnd+", returnRowPos:"+returnLDFRowPos);
		}
		
		if(returnLDFRowPos == null){
			
			return null;
		}

		// The stored size is the slot's own capacity and the covered size is the request, so
		// writeRowData fills the difference with spaces.
		LongDataRow returnObj = new LongDataRow();			
		returnObj.setRowDataPos(returnLDFRowPos);
		returnObj.setDataStoreSize(returnLdfRowSign);
		returnObj.setDataCoverSize(Integer.valueOf(rowDataSize));
		
		return returnObj;
	}
	
	/**
	 * @param bufferDOS
	 * @param LDFRowData
	 * @return true if written
	 * @throws Exception 
	 */
	private boolean writeRowData(RandomAccessFile bufferDOS, LongDataRow LDFRowData) throws Exception{
		
		boolean retResult = false;
		if(bufferDOS == null)
			return retResult;

		if(LDFRowData == null)
			return retResult;

		Long rowDataPos = LDFRowData.getRowDataPos();
		
		if (rowDataPos==null)
			return false;

		byte recStatus = midavia.common.CommonUtils.toByteValue(LDFRowData.getRecStatus());
		
		byte temRecSt = midavia.common.CommonUtils.toByteValue(LDFRowData.getTempStatus());
		
		// Temp status 105 writes the header and the data, 100 writes the header only, and any
		// other value writes nothing and returns false.
		boolean isRowDataWithLdf = temRecSt==105;

		// Rows are always written with the block status, whatever status they carried before.
		if(!isBlockStatusCode(recStatus)) {
			LDFRowData.setRecStatus(getBlockStatusCode());
			recStatus = midavia.common.CommonUtils.toByteValue(LDFRowData.getRecStatus());
		}

		long fldRowPos = rowDataPos.longValue();

		if(isRowDataWithLdf) {

			if(fldRowPos < bufferDOS.length()) {
				
				long newDataPos= computeNextRowPos(fldRowPos, midavia.common.CommonUtils.toLongOrZero(LDFRowData.getDataStoreSize()));
				
				seekToRow( bufferDOS, newDataPos);
			} 
		}

		// seekForWrite demands that the pointer equal fldRowPos and lie past the header, so the
		// explicit seek must come first.
		bufferDOS.seek(fldRowPos);
		seekForWrite(bufferDOS, fldRowPos);

		// 72-byte header: 1 status byte, 5 base-36 connection id chars, 1 temp status char, 13
		// sign chars, then either 13 block position chars and 39 spaces or 52 spaces; 1+5+1+13+52
		// = 72 either way, which checkRowSize asserts.
		BytesBuffer rowDataSB = new BytesBuffer(72);
		
		rowDataSB.writeByte(recStatus);

		Short adminKey = LDFRowData.getConIdNew();
		rowDataSB.writeString(midavia.common.CommonUtils.padLeft2(Base36Codec.toBase36String(adminKey), 5));

		rowDataSB.writeString(midavia.common.CommonUtils.padLeft(Base36Codec.byteToString(LDFRowData.getTempStatus()), 1));
		
		boolean bSignWriteTrace = midavia.common.CommonUtils.isDetailLevel();
		
		Long signNanoNew = LDFRowData.getSignNanoNew();
		
		// A missing sign gets a fresh unique nano time; for a new row whose new and original signs
		// differ, the original sign is written instead.
		if(signNanoNew==null){
			
			signNanoNew = midavia.common.CommonUtils.nextUniqueNanoTime();
		}else {
			
			if(LDFRowData.isNew()) {
				
				if (!LDFRowData.isSignNanoSame())  {
					
					if(bSignWriteTrace){
						
						midavia.common.CommonUtils.printLine(midavia.common.CommonUtils.LINE_SEPARATOR+"->DIKKAT!!! LDFRowOriginNEW but SignNanoOriginal is different!!!");
					}
					
					signNanoNew = LDFRowData.getSignNanoOrig();
				}
			}
		}
		
		rowDataSB.writeString(midavia.common.CommonUtils.padLeft2(Base36Codec.toBase36String(signNanoNew), 13));

		short fillerLength = 52;
		if(adminKey!=null){
			
			Long blockRowPos = LDFRowData.getRowTempPos();
			
			if(blockRowPos!=null) {
				
				rowDataSB.writeString(midavia.common.CommonUtils.padLeft2(Base36Codec.toBase36String(blockRowPos), 13));
				
				fillerLength = 39;
			}
		}
		
		String rowDataFiller = midavia.common.CommonUtils.spaces(fillerLength);
		
		rowDataSB.writeString(rowDataFiller);
		
		byte[] rowDataBytes = rowDataSB.toByteArray();
		
		checkRowSize(rowDataBytes, 72, rowDataPos);

		// Every part is built and size-checked before the first write, so a size error throws
		// before any byte of the row changes.
		if(isRowDataWithLdf) {
			
			int LDFStoredLength = midavia.common.CommonUtils.toIntOrZero(LDFRowData.getDataStoreSize());
			int LDFCoverdLength = midavia.common.CommonUtils.toIntOrZero(LDFRowData.getDataCoverSize());
	
			// Covered size must be positive and no larger than the stored size, because the filler
			// written afterwards is stored minus covered.
			if(LDFCoverdLength<=0 || LDFCoverdLength > LDFStoredLength){
				
				Object objDataX = LDFRowData.getData();
				String objDataHc = objDataX==null?"?":objDataX.getClass().getName();
				throw new Exception("LDFName:"+getLogName()+", WritePosition:"+rowDataPos+", DataClassName:"+objDataHc+", DataStoreSize:"+LDFStoredLength+", DataCoverSize:"+LDFCoverdLength+" invalid!");
			}			
			
			// 20-byte block: type byte, stored size in 13 base-36 chars, covered size in 6;
			// readLongDataRowAt reads it right after skipping to the end of the 72-byte header.
			BytesBuffer rowDataSB2 = new BytesBuffer(20);
			
			rowDataSB2.writeByte(LDFRowData.getStatus()); //BLOB:66, TEXT:67
			
			rowDataSB2.writeString(midavia.common.CommonUtils.padLeft2(Base36Codec.toBase36String((long)LDFStoredLength), 13));
			rowDataSB2.writeString(midavia.common.CommonUtils.padLeft2(Base36Codec.toBase36String(LDFCoverdLength), 6));
			
			byte[] rowDataBytes2a = rowDataSB2.toByteArray();
			
			checkRowSize(rowDataBytes2a, 20, rowDataPos);	

			// checkOnly true makes toBytes encode the data even though the stored size is already
			// set.
			byte[] rowDataBytes2 = toBytes(LDFRowData, true);
			
			checkRowSize(rowDataBytes2, LDFCoverdLength, rowDataPos);

			byte[] blankDataBytes = null;
			byte[] bytesRowEnd = null;
			
			if(isRowDataWithLdf) {

				int fillerLength2 = LDFStoredLength-LDFCoverdLength;
				
				if(fillerLength2>0) {

					blankDataBytes = midavia.common.CommonUtils.spaces(fillerLength2).getBytes();
						
					checkRowSize(blankDataBytes, fillerLength2, rowDataPos);
				}
	
			    String endOfRow = getRowEndMarker();
			    
			    bytesRowEnd = endOfRow.getBytes();
			    
			    checkRowSize(bytesRowEnd, midavia.common.CommonUtils.lengthOf(endOfRow), rowDataPos);
			}
			
			bufferDOS.write(rowDataBytes);
			
			bufferDOS.write(rowDataBytes2a); 
			
			bufferDOS.write(rowDataBytes2);
			
			if(blankDataBytes!=null)
				bufferDOS.write(blankDataBytes);

			if(bytesRowEnd!=null)
				bufferDOS.write(bytesRowEnd);
			
			retResult = true;
		} else if(temRecSt==100) {
			
			//Only the row header is updated
			bufferDOS.write(rowDataBytes);
			
			retResult = true;
		}
		
		if(bSignWriteTrace && retResult){
			
			midavia.common.CommonUtils.printLine(midavia.common.CommonUtils.LINE_SEPARATOR+"->writeRowDataOnFile.longDataRow:"+midavia.common.CommonUtils.LINE_SEPARATOR+LDFRowData);
		}
		
		return retResult;
	}
	
	/**
	 * @param rowColMeta
	 * @return true if the row was queued for delete
	 * @throws Exception 
	 */
	private boolean deleteRow (ColumnMeta rowColMeta) throws Exception {
	
		Object dataStorePos = rowColMeta.getValue();
		
		Long rowDataPos = toRowPos(dataStorePos);
		
		if (rowDataPos==null) {
			
			return false;
		}
		
		if(midavia.common.CommonUtils.isFullLevel())
			midavia.common.CommonUtils.printLine("-rowDataPosForDelete.rowDataPos:"+rowDataPos);

		// Reads the full row, data included, and throws unchecked if the row is malformed; the row
		// then joins the temp with temp status 100 and no data, and deleteRow itself writes no
		// bytes.
		LongDataRow LDFRowData= readLongDataRowAt(rowDataPos);//with LONG DATA part
		
		fixNewRecConTempStatus((byte) 100, LDFRowData);
		LDFRowData.setStatus(rowColMeta.getTypeCode());
		LDFRowData.setData((Object) null);
		LDFRowData.setColumn(rowColMeta);
		longDataTemp.addRow(LDFRowData);	
		
		// Clearing the value leaves the column with no long data row.
		rowColMeta.setValue((Object) null);
		
		return true;
	}

	/**
	 * 
	 * @param rowMeta
	 * @param rowColMeta
	 * @throws Exception
	 */
	private boolean insertLongDataRow(TableRowMetadata rowMeta, ColumnMeta rowColMeta) throws Exception{
		
		// The value may be raw data or a LongDataRow wrapping it; empty or null data clears the
		// column and inserts nothing.
		Object data = unwrapValue(rowColMeta.getValue());
		
		if(midavia.common.CommonUtils.isEmptyOrNull(data)){
			
			rowColMeta.setValue((Object) null);
			
			return false;
		}

		if (!ensureOpen())
			return false;
		
		LongDataRow LDFRowData = new LongDataRow();
		LDFRowData.setStatus(rowColMeta.getTypeCode());
		LDFRowData.setDataStoreSize((Long)null);
		LDFRowData.setData(data);
		LDFRowData.setColumn(rowColMeta);
		
		// Called for its side effect: with the stored size null it sets the covered and padded
		// stored sizes that the slot search needs.
		toBytes(LDFRowData, false);
		
		Long rowDataPos = null;
		String tableName = rowMeta.getTableFileName();
		DbOldEngine dbFileEngine = DbOldEngine.getInstance();
		// The table lock spans slot choice and write; unlock runs in finally even when reading or
		// writing throws.
		dbFileEngine.lock(tableName);
		try{
			
			LongDataRow deletedRow = findDeletedRow(midavia.common.CommonUtils.toIntOrZero(LDFRowData.getDataCoverSize()));
			
			if(deletedRow == null){
				
				// No fitting slot: the row is appended at the current file length.
				rowDataPos = file.length();
			}else{
				
				rowDataPos = deletedRow.getRowDataPos();
				// A reused slot keeps its own stored size, so the new row fills exactly the old
				// space and the next row's position stays valid.
				LDFRowData.setDataStoreSize(deletedRow.getDataStoreSize());
				LDFRowData.setDataCoverSize(deletedRow.getDataCoverSize());
			}
			
			LDFRowData.setRowDataPos(rowDataPos);
			
			if(midavia.common.CommonUtils.isFullLevel())
				midavia.common.CommonUtils.printLine("->newLongDataRowForInsert.rowDataPos:"+rowDataPos);

			// Temp status 105 makes writeRowData write the data; marking the row new is what later
			// lets rollbackBlockedRows undo it.
			fixNewRecConTempStatus((byte) 105, LDFRowData);
			LDFRowData.setConIdOrig(LDFRowData.getConIdNew());
			LDFRowData.markNew();
			
			writeRowData(file, LDFRowData);
			
			longDataTemp.addRow(LDFRowData);
			// The column now holds the row position instead of the data.
			rowColMeta.setValue(rowDataPos);
		}finally{
			
			dbFileEngine.unlock(tableName);
		}

		return true;
	}
	
	/**
	 * @param LDFRowData
	 * @param checkOnly true to return the data bytes even when the store size is already set
	 * @return data bytes
	 * @throws Exception
	 */
	private byte[] toBytes(LongDataRow LDFRowData, boolean checkOnly) throws Exception{
		
		byte[] data = null;
		// Type 67 is text and 66 is binary, the same two codes readLongDataRowAt accepts; any
		// other type throws.
		byte dataType = LDFRowData.getStatus();
		Object dataObj = LDFRowData.getData();
		ColumnMeta rowColMeta = LDFRowData.getColumn();
		
		if(dataType==67){

			String strData = null;
			if(dataObj == null) {

				strData =null;
			}else if(dataObj instanceof String) {
				
				strData = (String)dataObj;
			}else if(dataObj instanceof Number || dataObj instanceof Date ){
				
				// Numbers and dates become display text and are stored back, so later calls see a
				// String.
				strData = midavia.common.CommonUtils.toDisplayString(dataObj);
				LDFRowData.setData(strData);
			}else {
				
				String objhc = dataObj.getClass().getName();
				throw new SQLException(rowColMeta.getName()+" column data type:"+objhc+" invalid for LongText!");	
			}
			
			long iSize = midavia.common.CommonUtils.lengthOf(strData);
			
			if(iSize>200000000L) {
				
				throw new SQLException(rowColMeta.getName()+" column size can be maximum:200000000 characters!");
			}
			
			if(iSize==0 && !rowColMeta.isNullable()) {
				
				throw new SQLException(rowColMeta.getName()+" column can not be NULL or EMPTY!");
			}

			// With the sizes already fixed and checkOnly false, null is returned without encoding.
			Long storeSize = LDFRowData.getDataStoreSize();
			if(storeSize != null && !checkOnly) {
				
				return null;
			}
				
			// Whether the text is encoded follows the row's record status.
			boolean fileEncoded = isDigitCode(midavia.common.CommonUtils.toByteValue(LDFRowData.getRecStatus()));
			
			data = encodeString(strData, getCharsetName(), fileEncoded);
			
			if(midavia.common.CommonUtils.lengthOf(data)>200000000) {
				
				throw new SQLException(rowColMeta.getName()+" column size can be maximum:200000000 bytes!");
			}
			
			// Covered size is the encoded byte count, not the character count; stored size adds
			// padding, so 500 bytes give covered 500 and stored 550.
			if(storeSize==null){
				int coverdLength = midavia.common.CommonUtils.lengthOf(data);//Byte array size!
				LDFRowData.setDataCoverSize(Integer.valueOf(coverdLength));
				LDFRowData.setDataStoreSize(Long.valueOf(paddedSize(coverdLength)));
			}				
		}else if(dataType==66){

			if(dataObj == null) {

				data =null;
			}else if(dataObj instanceof byte[]) {
			
				data = (byte[])dataObj;
			}else if(dataObj instanceof String || dataObj instanceof Number || dataObj instanceof Date ){
				
				String charsetName = getCharsetName();
				data = encodeString(midavia.common.CommonUtils.toDisplayString(dataObj), charsetName, false);
				LDFRowData.setData(data);
			}else if(dataObj instanceof DbfInStrmDTO) {
				
				DbfInStrmDTO dbfInStrmDTO = (DbfInStrmDTO)dataObj;
				
				// Stream-backed values use their buffered bytes when complete; otherwise the whole
				// stream is read, up to 1,000,000,000 bytes.
				if(dbfInStrmDTO.isBytesReady()) {
					data = dbfInStrmDTO.getTempBytes();
				}else {
					
					DbFileInputStream inputStream = new DbFileInputStream(dbfInStrmDTO);
					inputStream.setDbInfo(fileInfo);
					data = inputStream.getAllBytes(1000000000);
				} 
				// Replacing the data with bytes means the second call from writeRowData reuses
				// them instead of reading the stream again.
				LDFRowData.setData(data);
			}else if(dataObj instanceof InputStream){
				
				InputStream dataStream = (InputStream) dataObj;
				data = midavia.common.FileUtils.readStreamBytes(dataStream, Integer.valueOf(1000000000));
				LDFRowData.setData(data);
			}else{
			
				String objhc = dataObj.getClass().getName();
				throw new SQLException(rowColMeta.getName()+" column data type:"+objhc+" invalid for Blob!");	
			}
			
			int iSize = data==null?0:data.length;
			
			if(iSize==0 && !rowColMeta.isNullable()) {
			    
				throw new SQLException(rowColMeta.getName()+" column can not be NULL or EMPTY!");
			}

			if(iSize>=1000000000) {
			    
				throw new SQLException(rowColMeta.getName()+" column size can be maximum:1000000000 bytes!");
			}
			
			// Binary rows get no growth padding, only a floor of 100 bytes: 40 bytes store as 100,
			// 5000 as 5000.
			if(LDFRowData.getDataStoreSize() == null){
				
				LDFRowData.setDataCoverSize(Integer.valueOf(iSize));
				
				long paddedSize = iSize<100?100:iSize;
				LDFRowData.setDataStoreSize(Long.valueOf(paddedSize));
			}
		}else{
			
			String objhc = dataObj==null?"?":dataObj.getClass().getName();
			throw new SQLException(rowColMeta.getName()+" column data type:"+objhc+" invalid!");
		}
			
		return data;
	}
	
	/**
	 * @param dataObj
	 * @return the data held by a long data row, or the object itself
	 */
	private Object unwrapValue(Object dataObj){
		
		if(dataObj == null)
			return null;
		
		if(dataObj instanceof LongDataRow){
			
			LongDataRow rowDataStore = (LongDataRow)dataObj;
			
			return rowDataStore.getData();
		}
		
		return dataObj;
	}
	
	/**
	 * LDF Yazım öncesi toplam alan büyüklüğünü hesapla
	 * @param rowDataLen gerçek (FL) satır büyüklüğü
	 * @return Yazılması LDF Dosyasının gereken toplam alan
	 */
	private long paddedSize(long rowDataLen){
		
		// Adds a tenth of the length as slack, clamped to 20..1000, then raises the total to at
		// least minBlockSize. 50 gives 50+20 = 70, raised to 100; 500 gives 550; 20000 gives
		// 20000+1000 = 21000.
		long footerSize = rowDataLen/10;
		if(footerSize<20)
			footerSize = 20;
		else if(footerSize>1000)
			footerSize = 1000;
		
		long paddedSize = rowDataLen + footerSize;
		
		if(paddedSize<minBlockSize)
			paddedSize = minBlockSize;			
		
		return paddedSize;
	}
	
	/**
	 * Reads and checks the long data file header.
	 * 
	 * @throws Exception 
	 */
	private boolean readFileHeader(TableRowMetadata rowTableMeta) throws Exception {
		
		boolean retVal = false;
		
		boolean bSignReadTrace = midavia.common.CommonUtils.isFullLevel();
		
		// Fields come in the order createFile writes them: 5 sign, 5 prefix, 10 version, 6 header
		// length, 1 flag, 15 charset, 30 table name, then two 13-char deleted range positions.
		String infoFileSign = readTrimmedString(file, 5, "UTF-8", false);
		
		if(bSignReadTrace)
			midavia.common.CommonUtils.printLine("->signCode:"+infoFileSign);
		
		checkSignCode(infoFileSign);
		
		String infoFileSignVersion = readTrimmedString(file, 5, "UTF-8", false);
		
		if(bSignReadTrace)
			midavia.common.CommonUtils.printLine("->signVersionPrefix:"+infoFileSignVersion);
		
		String infoLongDataFileVersion = readTrimmedString(file, 10, "UTF-8", false);

		// A non-numeric version makes parseDouble throw NumberFormatException, which openFile
		// passes on after closing.
		double longDataFileVersion = Double.parseDouble(infoLongDataFileVersion);	
		rowTableMeta.setLdfVersion(longDataFileVersion);
		
		if(bSignReadTrace)
			midavia.common.CommonUtils.printLine("->longDataFileVersion/tableLDFVersion:"+infoLongDataFileVersion);

		Long infoLongDataFileSize = readNumberField(file, 6);
		
		if(bSignReadTrace)
			midavia.common.CommonUtils.printLine("fixLongFileAttributes: infoLongDataFileSize:"+infoLongDataFileSize);
		
		long longDataHeaderLen = midavia.common.CommonUtils.toLongOrZero(infoLongDataFileSize);

		// Header length must lie in 1..32766; otherwise the file is rejected.
		if (longDataHeaderLen<=0 || longDataHeaderLen>=32767){
			
			String tableName = rowTableMeta==null?null:rowTableMeta.getTableFileName();
			throw new Exception("Table long data file("+tableName+") uyumsuz!");
		}			
		
		rowTableMeta.setLdfHeaderLength((int)longDataHeaderLen);
		
		// The flag decides whether the charset and table name are read with decoding.
		boolean infoLongDataFileEncoded = isEditFlag(file.readByte());
		rowTableMeta.setLdfEncoded(infoLongDataFileEncoded);
		
		if(bSignReadTrace)
			midavia.common.CommonUtils.printLine("->infoLongDataFileEncoded:"+infoLongDataFileEncoded);

		String fileCharsetName = readTrimmedString(file, 15, "UTF-8", infoLongDataFileEncoded);
		rowTableMeta.setLdfCharsetName(fileCharsetName);
		
		if(bSignReadTrace)
			midavia.common.CommonUtils.printLine("->fileEncoded:"+infoLongDataFileEncoded+", fileCharsetName:"+fileCharsetName);
		
		String tableNameRef = readTrimmedString(file, 30, fileCharsetName, infoLongDataFileEncoded);
		
		if(bSignReadTrace)
			midavia.common.CommonUtils.printLine("->tableNameRef:"+tableNameRef);

		// The deleted range positions are only traced here and not stored.
		Long longDataFileDeletedStartPos = readNumberField(file, 13);
		
		if(bSignReadTrace)
			midavia.common.CommonUtils.printLine("->longDataFileDeletedStartPos:"+longDataFileDeletedStartPos);
		
		Long longDataFileDeletedEndPos = readNumberField(file, 13);
		
		if(bSignReadTrace)
			midavia.common.CommonUtils.printLine("->longDataFileDeletedEndPos:"+longDataFileDeletedEndPos);
		
		skipBytes(file, headerSize2);
		
		byte[] filler2 = readBytes(file, 2);

		validateRow(filler2, 2, null);
		
		// After 98 field bytes, 1948 filler bytes and the 2-byte end, the pointer must sit exactly
		// at the declared header length, 2048 for files made by createFile.
		if (longDataHeaderLen == file.getFilePointer())
			retVal = true;
		else
			throw new Exception("Table long data file header length is invalid!");
		
		return  retVal;
	}

	/**
	 * @param rowDataPos
	 * @return the number stored after the row header
	 * @throws IOException
	 */
	private Long readRowSignNano(RandomAccessFile LDFile, long rowDataPos) throws IOException{
		
		// Offset 73 follows the 72-byte header and the type byte, so it is the 13-char stored
		// size; for a row at 2048 it reads at 2121.
		long longDataRowTempStatusOffset = rowDataPos +  7 + 65 + 1 ;
		Long longDataRowSignNano = readNumberAt (LDFile, longDataRowTempStatusOffset, 13);
		
		return longDataRowSignNano;
	}
	
	/**
	 * @param rafLDFile
	 * @param rowDataPos
	 * @throws Exception
	 */
	private void seekForWrite(RandomAccessFile rafLDFile, long rowDataPos) throws Exception {

		long filePosition = rafLDFile==null?0L:rafLDFile.getFilePointer();
		
		// Both checks guard writeRowData: it must not write inside the header or anywhere but the
		// chosen row.
		if(filePosition<config.getLdfHeaderLength())
			throw new Exception("Data can not be written on to TableLDF header part!");
		else if (filePosition!= rowDataPos)
			throw new Exception("Table file position is not convenient!");
		
		seekToRow( rafLDFile, rowDataPos);
	}

	/**
	 * @return fileName
	 */
	private String getTableFileName() {

		return config==null?null:config.getTableFileName();		
	}	
	
	/**
	 * Opens the file by the open type when it is not open yet.
	 * 
	 * @throws Exception
	 */
	private boolean ensureOpen () throws Exception {
		
		if(file != null){
			return true;
		}else{
			
			// dataMode 1 opens read-only and 3 read-write; any other mode leaves the file closed
			// and returns false, which seekAndCheck turns into an exception.
			if (dataMode == 1)
				return openReadOnly();
			else if (dataMode == 3)
				return openReadWrite();
			else
				return false;
		}
	}
	
	/**
	 * @throws IOException 
	 * 
	 */
	private boolean closeDataFile () throws IOException {
	
		boolean ret = closeFile(file);
		if(ret)
			file = null;
		return ret;
	}
	
	/**
	 * @return result
	 */
	private boolean isTempReady(){
	
		TableTemp temp = longDataTemp;
		return temp != null && temp.hasOperation();
	}
	
	@Override
	protected String getLogName(){
		
		return config == null ? null : config.getLongFileName();
	}
	
	/**
	 * A deleted status overwrites the header as deleted and returns; a blocked status becomes
	 * active; either way a fresh sign nano time is written.
	 */
	protected void commitRow(Byte ldfRowBlkSt, Long ldfRowPos, Long rowSign) throws Exception{

		Long signNanoNew = midavia.common.CommonUtils.nextUniqueNanoTime();

		if(isDeletedStatus(ldfRowBlkSt)){
			
			deleteRowByPos(ldfRowPos, signNanoNew);
			
			return;
		}
		
		Byte recSt = ldfRowBlkSt;
		
		if(isBlockStatus(recSt)){
			
			recSt = getActiveStatusCode();
		}
		
		byte[] bytes = buildHeaderRow(recSt, signNanoNew);
		
		// The check runs after a block status was replaced, so only rows already active or just
		// converted pass.
		if(!isActiveStatus(recSt)) {

			throw new Exception("RecStatus("+recSt+") for LDF Commit is invalid!");
		}
		
		seekAndCheck(ldfRowPos);
		
		file.write(bytes);

		if(midavia.common.CommonUtils.isDetailLevel())
			midavia.common.CommonUtils.printLine("commitRowLDF.bytesWrite.rowPos:"+ldfRowPos+", signNanoNew:"+midavia.common.CommonUtils.formatNanos(signNanoNew.longValue()));
		
		if(ldfRowPos!=null){
			
			seekRowWithRepair(file, ldfRowPos);
		}
	}	
	
	/**
	 * @param ldfRowPos
	 * @param signNanoNew
	 * @throws Exception
	 */
	protected void deleteRowByPos(Long ldfRowPos, Long signNanoNew) throws Exception{

		// Writes a deleted header with the given sign at the row position, then hands the position
		// to updateRowRange.
		seekAndCheck (ldfRowPos);

		byte recSt = getDeletedStatusCode();
		byte[] bytes = buildHeaderRow(recSt, signNanoNew);
		
		file.write(bytes);
		
		updateRowRange(file, ldfRowPos);
		
		if(midavia.common.CommonUtils.isFullLevel()){
			
			String nanoTimeStr = signNanoNew==null?"-":midavia.common.CommonUtils.formatNanos(signNanoNew.longValue());
			midavia.common.CommonUtils.printLine("->deleteRowByPos.LDFRowPos:"+ldfRowPos+", signNanoNew:"+nanoTimeStr);
		}
	}
	
	/**
	 * @param accessType
	 * @param setPagePosition true to read and check the file header
	 * @return true if opened
	 * @throws Exception
	 */
	public boolean openFile(String accessType, boolean setPagePosition) throws Exception{
		
		// The handle reference is dropped first, so a constructor failure leaves file null.
		file = null;
		
		String ldfFileName = getTableFileName();
		
		if(midavia.common.CommonUtils.isNullOrEmpty(ldfFileName))
			return false;
		
		// The name from fileTypeCodeOf is tried first. The plain name is used only when that file
		// does not exist.
		File ldfFile = new File(midavia.common.CommonUtils.fileTypeCodeOf(ldfFileName));
		if(!ldfFile.exists())
			ldfFile = new File(ldfFileName);			
		file = new RandomAccessFile(ldfFile, accessType);
		
		if (midavia.common.CommonUtils.isBasicLevel())
			midavia.common.CommonUtils.printLine(midavia.common.CommonUtils.LINE_SEPARATOR +getLogName()+" LDF file opened."+midavia.common.CommonUtils.LINE_SEPARATOR+midavia.common.CommonUtils.repeatChar(30, '-'));

		// Within this class only createFile passes false, opening the still-empty file to write
		// its header.
		if (setPagePosition) {
			
			boolean readSuccess = false;
			try{

				readSuccess = readFileHeader(config);
			}catch(Exception ex) {
				
				// A failing header read closes the file before rethrowing, so no half-opened
				// handle stays.
				closeQuietly();
				
				throw ex;
			}
			
			if(!readSuccess) {
				
				closeQuietly();
				
				return false;
			}
		}
			
		return true;
	}
	
	/**
	 * @param rowDataStore Old row data store
	 * @return true if deleted
	 * @throws Exception 
	 */
	protected boolean deleteTempRow (LongDataRow rowDataStore) throws Exception {

		// Works on the row's block position, not its data position; only the connection that
		// created the row may delete it, and its original sign is kept.
		Long ldfRowPos = rowDataStore.getRowTempPos();
		if (ldfRowPos == null) {
			
			return false;
		}
		
		Short adminKey = fileInfo.requireConnectionId();
		
		if(!midavia.common.CommonUtils.equalsNullSafe(rowDataStore.getConIdOrig(), adminKey)) {
			
			throw new Exception("deleteTempRowDataForDelete.LDFRowBlockPos:"+ldfRowPos+" is invalid!");
		}
		
		if(midavia.common.CommonUtils.isFullLevel()){
			
			midavia.common.CommonUtils.printLine(midavia.common.CommonUtils.LINE_SEPARATOR+"->deleteTempRowDataForDelete.ldfRowUpdate.rowBlockPos:"+ldfRowPos);
		}
		
		deleteRowByPos(ldfRowPos, rowDataStore.getSignNanoOrig());
		
		return true;
	}
	
	/**
	 * @param rowTableMeta long data store with rollback/commit setColMetaData  
	 * @return true if inserted
	 * @throws Exception
	 */
	public boolean insertLongData(TableRowMetadata rowTableMeta) throws Exception{

		if(!isTempReady())
			throw new Exception("LongDataTemp required!");
		
		int iRet = 0;

		int lRowColCount = rowTableMeta==null?0:rowTableMeta.getColumnCount();
		
		// Each LOB column is inserted on its own; the result is true if at least one column was
		// stored.
		for (int d = 0; d < lRowColCount; d++) {
			
			ColumnMeta rowColMeta = rowTableMeta.getColumn(d);
			if(rowColMeta.isLobType()){
				
				if(insertLongDataRow(rowTableMeta, rowColMeta))
					iRet++;
			}
		}

		return iRet>0; 
	}
	
	/**
	 * @param rowTableMeta
	 * @param sChangedLongDataCmdList comma separated column numbers
	 * @return true if any column was changed
	 * @throws Exception
	 */
	public boolean updateLongDataColumns(TableRowMetadata rowTableMeta, String sChangedLongDataCmdList) throws Exception{
		
		// The list holds column indexes; a non-numeric entry becomes index -1.
		String[] aChangedLongDataCmdList = midavia.common.CommonUtils.splitTrimmed(sChangedLongDataCmdList, ",");
		
		int changedLongDataColumnCount = aChangedLongDataCmdList==null?0:aChangedLongDataCmdList.length;
		
		if(changedLongDataColumnCount==0){
		
			return false;
		}
		
		int totalOk = 0;
		
		if(!isTempReady())
			throw new Exception("LongDataTemp required!");

		ColumnMeta rowColMeta = null;
		
		Object oldStoreValue = null;
		Object newValue = null;
		
		Long ldfRowPos = null;
		
		for (int i = 0; i < changedLongDataColumnCount; i++) {
		
			int columnIndex = midavia.common.CommonUtils.toIntOr(aChangedLongDataCmdList[i], -1);
			rowColMeta = rowTableMeta.getColumn(columnIndex);
			
			if(rowColMeta==null || !rowColMeta.isLobType()) {
				
				continue;
			}
			
			oldStoreValue = rowColMeta.getOriginalValue();
			newValue = rowColMeta.getValue();

			ldfRowPos = toRowPos(oldStoreValue);
			
			Object newData = unwrapValue(newValue);
			
			// Length for the four-way choice: string or array length, 1 for any other non-null
			// value such as a stream, 0 for null. An empty string thus counts as no data and
			// deletes the old row.
			int newDataLength = newData == null ? 0 : newData instanceof String ? ((String)newData).length() : newData instanceof byte[] ? ((byte[])newData).length : 1; 
			
			if(ldfRowPos==null && newDataLength==0){
				
				continue;
			}
			
			if(ldfRowPos==null && newDataLength>0){//new data only: insert
				
				if(insertLongDataRow(rowTableMeta, rowColMeta))
					totalOk ++;
			}else if(ldfRowPos!=null && newDataLength==0){//old data only: delete
				
				rowColMeta.setValue(ldfRowPos);

				if(deleteRow (rowColMeta))
					totalOk ++;				
			}else if(insertLongDataRow(rowTableMeta, rowColMeta)) {//both: insert the new row, then delete the old one
				
				// insertLongDataRow put the new position into the column; it is saved, the old
				// position is set so deleteRow queues the old row, then the new one is restored.
				// Inserting first means a failed insert leaves the old row untouched.
				Object val2 = rowColMeta.getValue();
				
				rowColMeta.setValue(ldfRowPos);
				
				deleteRow(rowColMeta);
				
				rowColMeta.setValue(val2);				
				
				totalOk ++;
			}
		}		
		
		return totalOk>0; 
	}
	
	/**
	 * Reads the long data row stored at the given position.
	 * 
	 * @param rowDataPos
	 * @return the row with its data
	 */	
	public LongDataRow readLongDataRowAt(Long rowDataPos){

		try {
		
			// Reads the layout writeRowData produces, field by field from the row position.
			seekAndCheck(rowDataPos);
			
			LongDataRow LDFRowData = new LongDataRow();
			
			LDFRowData.setRowDataPos(rowDataPos);
			
			byte recStatus = file.readByte();
			
			LDFRowData.setRecStatus(recStatus);
			
			Short adminKey = readShortField(file, 5);
			LDFRowData.setConIdNew(adminKey);
			LDFRowData.setConIdOrig(adminKey);
			
			byte originFlag = file.readByte();
			// A space in the temp status byte means none and is kept as null.
			LDFRowData.setTempStatus(originFlag!=32?Byte.valueOf(originFlag):null);
			
			Long signNanoNew = readNumberField(file, 13);
			LDFRowData.setSignNanoNew(signNanoNew);
			
			// Skips the rest of the header, so the block position is not restored here.
			skipBytes(file, (short)52);
			
			final byte mainDataFilePlainDataTypeByte = file.readByte();
			LDFRowData.setStatus(mainDataFilePlainDataTypeByte);
			
			Long LDFStoredLength = readNumberField(file, 13);
			LDFRowData.setDataStoreSize(LDFStoredLength);
			
			Integer LDFCoverdLength = readIntField(file, 6);
			
			LDFRowData.setDataCoverSize(LDFCoverdLength);

			int readLDFStoredLength = midavia.common.CommonUtils.toIntOrZero(LDFStoredLength);
			int readLDFCoveredLength = midavia.common.CommonUtils.toIntOrZero(LDFCoverdLength);
			
			int fillerLen = readLDFStoredLength-readLDFCoveredLength; 
			
			boolean isTextData = mainDataFilePlainDataTypeByte == 67; 
			
			boolean isBlobData = mainDataFilePlainDataTypeByte == 66;

			// A non-positive covered size, a covered size above the stored size, or an unknown
			// type makes the row unreadable.
			if (readLDFCoveredLength <=0 || fillerLen<0 || (!isTextData && !isBlobData)) {
				
				throw new Exception("LDFName:"+getLogName()+", ReadPosition:"+rowDataPos+", DataType:"+Character.toString((char)mainDataFilePlainDataTypeByte)+", DataStoreSize:"+LDFStoredLength+", DataCoverSize:"+LDFCoverdLength+" invalid!");
			}

			Object readData = null;
			
			if(isTextData){
			
				if (readLDFCoveredLength>200000000) {
					
					throw new Exception("LDFName:"+getLogName()+", ReadPosition:"+rowDataPos+", DataType:"+Character.toString((char)mainDataFilePlainDataTypeByte)+", DataStoreSize:"+LDFStoredLength+", DataCoverSize:"+LDFCoverdLength+" too big!");
				}
				
				String dtFileEncoding = getCharsetName();
				boolean encoded = isDigitCode(recStatus);
				
				readData = readTrimmedString(file, readLDFCoveredLength, dtFileEncoding, encoded);
			}else {
				
				if(readLDFCoveredLength>1000000000) {
					
					throw new Exception("LDFName:"+getLogName()+", ReadPosition:"+rowDataPos+", DataType:"+Character.toString((char)mainDataFilePlainDataTypeByte)+", DataStoreSize:"+LDFStoredLength+", DataCoverSize:"+LDFCoverdLength+" too big!");
				}

				String dbfStreamFileName;
				long dbfStreamPos;
				byte[] bufferBytes;
				
				// Binary data up to 64 KB is read whole; larger data keeps the file name and the
				// position of its first byte so DbfInStrmDTO can stream the rest.
				if(readLDFCoveredLength<=65536) {
					
					bufferBytes = readBytes(file, readLDFCoveredLength);
					dbfStreamPos = -1L;
					dbfStreamFileName = null;
				}else{
					
					// Only the first 64 KB are read, the rest stays in the file for streaming
					dbfStreamFileName = getTableFileName();
					dbfStreamPos = file.getFilePointer();
					
					bufferBytes = readBytes(file, 65536);

					// The unread remainder joins the filler: covered 100000 and stored 110000 give
					// 10000 + 34464 = 44464 bytes skipped after the 65536 read, ending at the
					// stored size.
					fillerLen = fillerLen + readLDFCoveredLength - 65536;
				}
				
				readData = new DbfInStrmDTO(dbfStreamFileName, dbfStreamPos, bufferBytes, readLDFCoveredLength);
			}
			
			LDFRowData.setData(readData);
			
			if(fillerLen>0) {
			
				skipBytes(file, (long)fillerLen);
			}
			
			// The end marker after the stored area is read and checked by validateRow, with the
			// row position for the message.
			byte[] filler = readBytes(file, midavia.common.CommonConstants.defaultTypeCode);
			validateRow(filler, midavia.common.CommonConstants.defaultTypeCode, rowDataPos);
			
			if(adminKey!=null){
								
				convertExpiredRecord(LDFRowData);
			}

			if(midavia.common.CommonUtils.isFullLevel()){
				
				midavia.common.CommonUtils.printLine(midavia.common.CommonUtils.LINE_SEPARATOR+"fetchLongDataRow("+getLogName()+").rafDataFile("+rowDataPos+"):"+midavia.common.CommonUtils.LINE_SEPARATOR+LDFRowData);
			}
		
			return LDFRowData;
		} catch (Throwable ex) {
			
			// Every throwable, checked ones included, leaves through sneakyThrow, so this method
			// declares no exceptions.
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * @param recStatus
	 * @param ldfRowPos
	 * @param ldfRowPosNew
	 * @throws Exception
	 */
	protected void rollbackRow(Byte recStatus, Long ldfRowPos, Long ldfRowPosNew) throws Exception{
		
		byte ldfRowBlkSt = midavia.common.CommonUtils.toByteValue(recStatus);
		
		Long ldfRowPosActive = ldfRowPos;
		Long ldfRowPosDeletedNew = ldfRowPosNew;
		
		// A new row restores the header at ldfRowPos and deletes ldfRowPosNew. Otherwise an active
		// or blocked row is deleted outright, a deleted row only gets its header rewritten, and
		// any other status throws.
		if(!isNewStatusCode (ldfRowBlkSt)){
			
			if(isActiveStatusCode(ldfRowBlkSt) || isBlockStatusCode(ldfRowBlkSt)){
				
				ldfRowPosDeletedNew = ldfRowPos;
				ldfRowPosActive = null;
			}else if(isDeletedStatusCode(ldfRowBlkSt)){
				
				ldfRowPosDeletedNew = null;
			}else{
				
				throw new Exception("RecStatus("+recStatus+") for LDF Rollback is invalid!");
			}
		}
		
		boolean bSignWriteTrace = midavia.common.CommonUtils.isDetailLevel();
		
		Long signNanoNew = midavia.common.CommonUtils.nextUniqueNanoTime();
		
		if(ldfRowPosActive!=null) {
			
			seekAndCheck (ldfRowPosActive);
			
			// The status byte is read, not rewritten, so the header bytes are written from the
			// byte after it.
			file.readByte();
	
			byte[] bytes = buildHeaderRow((Byte) null, signNanoNew);
			
			file.write(bytes);
			
			if(bSignWriteTrace)
				midavia.common.CommonUtils.printLine("->rollbackRowLDF.rowPosHeaderUpdate:"+ldfRowPosActive+", signNanoNew:"+midavia.common.CommonUtils.formatNanos(signNanoNew.longValue()));
		}
		
		if(ldfRowPosDeletedNew!=null){
			
			deleteRowByPos(ldfRowPosDeletedNew, signNanoNew);
		}
	}	
	
	/**
	 * Reports the encoded flag held in the configuration, which readFileHeader and createFile set.
	 */
	@Override
	public boolean isAlternateFormat(){

		return config == null ? false : config.isLdfEncoded();
	}
	
	/**
	 * Opens the file and reads its header.
	 * 
	 * @throws Exception
	 */
	public boolean openWithHeader(String accessType) throws Exception {
		
		return openFile (accessType, true);
	}
	
	/**
	 * @param row
	 * @return true
	 * @throws Exception 
	 */
	protected boolean writeUpdateRowHeader(LongDataRow row) throws Exception{
		
		seekAndCheck (row.getRowDataPos());
		
		byte[] bytes = buildRecordRow(row);	
		
		file.write(bytes);
		
		if(midavia.common.CommonUtils.isDetailLevel())
			midavia.common.CommonUtils.printLine(midavia.common.CommonUtils.LINE_SEPARATOR+"->writeUpdateRowHeaderForTemp.longDataRow:"+row);
		
		return true;
	}	

	/**
	 * @param rowTableMeta to delete
	 * @return true if any row was queued for delete
	 * @throws Exception
	 */
	public boolean deleteLongDataRows(TableRowMetadata rowTableMeta) throws Exception{

		if(!isTempReady())
			throw new Exception("LongDataTemp required!");
		
		int iRet = 0;
		
		// Queues each LOB column's row for delete; columns without a stored position return false
		// and are not counted.
		int iRows = rowTableMeta==null?0:rowTableMeta.getColumnCount();

		ColumnMeta rowColMeta = null;
		for (int i = 0; i < iRows; i++) {
			
			rowColMeta = rowTableMeta.getColumn(i);
			
			if(rowColMeta.isLobType()){

				if(deleteRow(rowColMeta))
					iRet++;
			}
		}

		return iRet>0; 
	}	

	/**
	 * Creates the long data file and writes its header.
	 * 
	 * @return true if the file was created and closed
	 */
	public boolean createFile(boolean ifNotExists) throws Exception{		
		
		String realTableName = getFileName();
		
		if(midavia.common.CommonUtils.isNullOrEmpty(realTableName))
			throw new Exception("Table name is unknown!");

		String dataFileName = config.getTableFileName();
		
		if(midavia.common.CommonUtils.isNullOrEmpty(dataFileName))
			throw new Exception("Table long data full file name is unknown!");
		
		// New files always use UTF-8 for their text fields; the encode flag comes from the
		// configuration.
		config.setLdfCharsetName("UTF-8");
		
		boolean encoded = config.isEncodeEnabled();
		config.setLdfEncoded(encoded);
		
		byte[] tableNameBytes = encodeString(realTableName, "UTF-8" , encoded);
		// The limit is on encoded bytes, since the field is 30 bytes wide.
		if (midavia.common.CommonUtils.lengthOf (tableNameBytes) > 30)
			throw new Exception("Table name can be maximum 30 characters!");
		
		// With ifNotExists an existing file is left alone and false returned; without it an
		// existing file is an error.
		if(!ifNotExists && midavia.common.FileUtils.fileVariantExists(dataFileName)) {

			throw new Exception(dataFileName+" named table long data file is exists! File can not be written on!");
		}
		
		if(ifNotExists && midavia.common.FileUtils.fileVariantExists(dataFileName)) {

			return false;
		}
		
		BytesBuffer sb = new BytesBuffer(2048);
		
		writeStringField(sb, "SSHST", 5, false);

		writeStringField(sb, "LD", 5, false);

		String longDataFileSignVersion = Double.toString(1.2);
		
		writeStringField(sb, longDataFileSignVersion, 10, false);

		config.setLdfVersion(1.2);
		
		// Header length 2048 in 6 padded base-36 chars, the value readFileHeader compares with the
		// pointer.
		sb.writeString(midavia.common.CommonUtils.padLeft(Base36Codec.toBase36String(2048), 6));

		config.setLdfHeaderLength(2048);
		
		sb.writeByte(boolToFlagChar(encoded));

		writeStringField(sb, "UTF-8", 15, encoded);

		writePaddedBytes(sb, tableNameBytes, 30);

		// deleted rows start position
		sb.writeString(midavia.common.CommonUtils.spaces(13));

		// deleted rows end position
		sb.writeString(midavia.common.CommonUtils.spaces(13));

		String filler = midavia.common.CommonUtils.spaces(1948);
		sb.writeString(filler);
		
		sb.writeString(getRowEndMarker());

		byte[] bytes = sb.toByteArray();
		// The total must be 2048: 98 field bytes, 1948 filler and a 2-byte end marker.
		validateRow(bytes, 2048, null);		
		
		// An empty file is created under the fileTypeCodeOf name, which openFile prefers, and
		// opened without the header check because it has no header yet.
		midavia.common.FileUtils.writeFile(midavia.common.CommonUtils.fileTypeCodeOf(dataFileName), "");
		
		if( !openFile("rw", false) )
			return false;

		file.write(bytes);
		
		// Returns the close result, so a failed close reports false even though the header was
		// written.
		return closeDataFile();
	}	

	/**
	 * @param rowDataPos
	 * @throws Exception 
	 */
	protected void seekAndCheck (Long rowDataPos) throws Exception{
		
		if(rowDataPos==null)
			throw new Exception("SeekAndCheck RowPos is unknown!");
		
		// Opens the file on demand according to dataMode before seeking.
		if(!ensureOpen())
			throw new Exception("RafDataOpen could not be opened!");
		
		seekToRow (file, rowDataPos.longValue());
	}
	
	/**
	 * Maps a row position to the position after the whole row, using the stored size read at
	 * offset 73.
	 */
	@Override
	protected long toAbsolutePosition(RandomAccessFile raf, long rowDataPos) throws IOException {
		long rowDataSize = midavia.common.CommonUtils.toLongOrZero(readRowSignNano(raf, rowDataPos));
		
		long newRafPos = computeNextRowPos(rowDataPos, rowDataSize);
		return newRafPos;
	}		

	/**
	 * @param rowDataPos
	 * @return the number read at the row position, or null
	 * @throws IOException
	 */
	protected Long readRowSignAt(Long rowDataPos) throws IOException{
		
		if(rowDataPos==null)
			return null;
		
		return readNumberAfter (file, rowDataPos.longValue());
	}

	/**
	 * Replaces any earlier temp; its rows are the ones the slot scan skips and rollbackBlockedRows
	 * processes.
	 */
	public LongDataTemp createLongDataTemp(byte tempLevel){
		
		return longDataTemp = new LongDataTemp(tempLevel);
	}

	@Override
	public String getCharsetName() {
		
		String fileCharsetName = config == null ? null : config.getLdfCharsetName();
		// A missing charset falls back to UTF-8, the charset createFile writes.
		return fileCharsetName == null ? "UTF-8" : fileCharsetName;
	}		

	/**
	 * to read
	 * 
	 * @return result
	 * @throws Exception
	 */
	public boolean openReadOnly() throws Exception {
			
		return openWithHeader("r");
	}
	
	/**
	 * to open/write
	 * 
	 * @return result
	 * @throws Exception
	 */
	public boolean openReadWrite() throws Exception {
	
		return openWithHeader("rw");
	}

	/**
	 * 
	 * @return releasedOk
	 */
	public boolean closeQuietly(){
	
		try {
			
			// Close errors are logged and reported as false instead of thrown.
			return closeDataFile ();
			
		} catch (Exception ex) {
			
			midavia.common.SqlLogger.getInstance().error("closeLONGData:"+midavia.common.CommonUtils.describeException(ex));
		}
		
		return false;
	}	
	
	public LongDataTemp getLongDataTemp() {
		return longDataTemp;
	}
	
	/**
	 * @return row map
	 */
	protected HashMap getTempMap() {

		// Rows of the current temp, looked up by row position in scanDeletedRows; null when there
		// is no temp.
		TableTemp temp = longDataTemp;
		return temp == null ? null : temp.getRows();
	}
	
	@Override
	public String toString(){

		String logStr = "LongDataFile:"+getFileName();

		return ""+logStr;
	}	

	/**
	 * Rolls back the rows held in the long data temp.
	 * 
	 * @return rolled back row count
	 */
	protected int rollbackBlockedRows() {
		
		HashMap<Long, LongDataRow> rolledBackLdf = getTempMap();
		
		int rbcLdf = rolledBackLdf==null?0:rolledBackLdf.size();
		
		if(rbcLdf==0)
			return 0;
		
		int totalRollbacks = 0;
		
		TableRow2 ldfRowUpdate = null;
		Long rowDataPos = null;
		
		Byte ldfRowBlkStus = null;

		boolean bSignWriteTrace = midavia.common.CommonUtils.isDetailLevel();
		
		Set<Long> allChangedDeletedRowPoss = rolledBackLdf.keySet();
		for (Long rowDataPosRef2 : allChangedDeletedRowPoss) {
			
			ldfRowUpdate = rolledBackLdf.get(rowDataPosRef2);
			rowDataPos = ldfRowUpdate.getRowDataPos();
			
			try {

				ldfRowBlkStus = ldfRowUpdate.getRecStatus();
					
				boolean bRollback;
				// Only new rows in blocked or active status are undone; rollbackRow with those
				// statuses deletes the row at its position.
				if((isBlockStatus(ldfRowBlkStus) || isActiveStatus(ldfRowBlkStus)) && ldfRowUpdate.isNew()){

					rollbackRow(ldfRowBlkStus, rowDataPos, null);
					totalRollbacks ++;
					bRollback = true;
				} else {
					
					bRollback = false;
				}
					
				if(bSignWriteTrace) {
					
					midavia.common.CommonUtils.printLine("->rollbackLDFBlockedDataFromTemp.rowPos("+rowDataPos+").status:"+bRollback+midavia.common.CommonUtils.LINE_SEPARATOR+midavia.common.CommonUtils.repeatChar(30, '-'));
				}
			}catch(Exception ex) {
				
				// A failure on one row is logged and the loop goes on, so the count covers only
				// successful rollbacks.
				midavia.common.SqlLogger.getInstance().error("Error Rollback LDFRowPos:"+rowDataPos+", "+midavia.common.CommonUtils.describeException(ex));
			}
		}
		
		return totalRollbacks;
	}
	
	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, letting a checked exception pass without a throws
		// clause; callers write throw sneakyThrow(ex) to satisfy the compiler.
		throw (T) thrown;
	}

}
