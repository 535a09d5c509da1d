/*
 * Streams one stored value of dataLength bytes that starts at dataStartPos inside a file, or
 * fetches it from a remote server when the attached DbMetadata reports a server connection. read()
 * does the core work. It serves bytes from an in-memory window [bufferStartPos, bufferEndPos]. On
 * a miss it refills that window with up to 262144 bytes from the file or the server, then calls
 * itself again. The array read and getAllBytes are built on read(). readPos is the shared cursor:
 * close() and closeFile(true) rewind it to 0 and restore the initial tempBytes buffer, so the
 * value can be read again after closing.
 */
package midavia.column;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import midavia.common.CommonUtils;
import midavia.dto.DbfInStrmDTO;

public class DbFileInputStream extends java.io.InputStream{
  /**
   * Current window of data. It starts as tempBytes and is replaced by a freshly allocated or
   * server-supplied array on refill.
   */
  private byte[] buffer;
  private int bufferLength;
  private int dataLength;
  private java.io.RandomAccessFile randomAccessFile;
  private long dataStartPos;
  private String fileName;
  /**
   * Offset relative to dataStartPos, not a file offset. It normally ranges over 0..dataLength, and
   * briefly becomes dataLength+1 after the first end-of-data return in read().
   */
  private int readPos;         //Okuma isi buraya baglidir.
  /**
   * bufferStartPos and bufferEndPos are inclusive data offsets held by the current buffer, so the
   * window covers bufferEndPos - bufferStartPos + 1 bytes.
   */
  private int bufferStartPos;
  private int bufferEndPos;
  /**
   * Initial buffer handed in by the caller. read() never writes into it; refills allocate a new
   * array instead, so the original content survives and can be restored by resetBuffer.
   */
  private byte[] tempBytes;
  
  /**Server uzerindeki stream icin*/
  private DbMetadata dbInfo;
  /**
   * rowOrder, columnOrder and resultSetServerId are only sent in server requests; the file path
   * ignores them.
   */
  private Long resultSetServerId;
  private Integer rowOrder;
  private Integer columnOrder;

  /**
   * @param fileName0 dosyanin tam adi
   * @param dataStartPos0 baslangic veri pozisyonu
   * @param dataLength0 veri uzunlugu
   * @param tempBytes0 temp buffer
   */
  private DbFileInputStream(String fileName0, long dataStartPos0, int dataLength0, byte[] tempBytes0) {
    super();
    this.fileName = fileName0;
    this.dataStartPos = dataStartPos0;
    this.dataLength = dataLength0;
    this.dbInfo = null;
    this.resultSetServerId = null;
    this.rowOrder = null;
    this.columnOrder = null;
    this.tempBytes = tempBytes0;
    // The stream starts with tempBytes as its window covering offsets 0..length-1, so a tempBytes
    // that already holds all dataLength bytes is served without opening the file.
    resetBuffer(this.tempBytes);
  }

  /**@param dbfInStrmDTO stream icin ilk parametreleri iceren*/
  public DbFileInputStream(DbfInStrmDTO dbfInStrmDTO) {
    this(dbfInStrmDTO.getFileFullName(), dbfInStrmDTO.getDataStartPos(), dbfInStrmDTO.getDataLength(), dbfInStrmDTO.getTempBytes());
  }

  /**@param buffer0 tampon*/
  private void resetBuffer(byte[] buffer0) {
    // Drops the file reference without closing it; callers that hold an open file close it first,
    // as closeFile does.
    randomAccessFile = null;
    readPos = 0;
    bufferStartPos = 0;
    buffer = buffer0;
    bufferLength = CommonUtils.lengthOf(buffer);
    bufferEndPos = bufferLength - 1;
  }  

  /**@return boolean dosya kapatilamasa bile true doner, hata olabilir.*/
  private boolean closeFile(boolean bufferEmpty) throws java.io.IOException {
    boolean fileOpened = randomAccessFile != null;
    if (fileOpened){
      randomAccessFile.close();
      // Marks the data as exhausted. If bufferEmpty is true, resetBuffer below immediately sets
      // readPos back to 0.
      readPos = dataLength;
    }
    if (bufferEmpty){
      resetBuffer(tempBytes);
    }
    if (fileOpened && CommonUtils.isBasicLevel()) {
      CommonUtils.printLine("DbFileInputStream:" + fileName + " named file closed."
          + CommonUtils.LINE_SEPARATOR + CommonUtils.repeatChar(30, '-'));
    }
    randomAccessFile = null;
    return true;
  }

  /**@param buffer0 buffer*/
  private void setBuffer(byte[] buffer0) {
    // Only the array and its length change. read() sets bufferStartPos and bufferEndPos after each
    // refill, so calling this alone leaves the window bounds stale.
    this.buffer = buffer0;
    bufferLength = CommonUtils.lengthOf(buffer);
  }  
  
  /**@param rowOrder0 satir sirasi*/
  public void setRowOrder(Integer rowOrder0){
    this.rowOrder = rowOrder0;
  }

  /**@param resultSetServerId0 resultSetId*/
  public void setResultSetServerId(Long resultSetServerId0){
    this.resultSetServerId = resultSetServerId0;
  }

  /**@param dbInfo0 db bilgisi*/
  public void setDbInfo(DbMetadata dbInfo0){
    this.dbInfo = dbInfo0;
  }

  /**@return boolean stream tamami buffer icinde ise true*/
  public boolean isFullyBuffered(){
    // True when the current buffer length equals the data length. This also becomes true after a
    // single refill has loaded all the data, for example dataLength 1000 and a 1000-byte refill.
    return bufferLength == dataLength;
  }
  
  /**@param readBytes
   * @return boolean stream ok resettendi*/
  public boolean resetAtEnd(int readBytes){
    // Rewinds only when the cursor has reached the end. A failing close still rewinds through
    // resetBuffer, so the caller can always re-read after a true result.
    if (readPos < dataLength){
      return false;
    } else{
      try {
        closeFile(true);
      } catch(IOException e) {
        resetBuffer(tempBytes);
      }
      return true;
    }
  }  
  
  /**@return int okunabilecek kalan byte sayisi*/
  @Override
  public int available() {
    return dataLength - readPos;
  }
  
  /**@param columnOrder0 sutun sirasi*/
  public void setColumnOrder(Integer columnOrder0){
    this.columnOrder = columnOrder0;
  }

  /**@return byte[] buffer ne durumdaysa o doner*/
  public byte[] getBuffer(){
    return buffer;
  }
  
  /**@param maxResultSize maksimum veri boyutu
   * @return byte[] tamamına bir kerede bytes olarak alir, maxResultSize sorun oluyorsa InputStream kullanilir
   */
  public byte[] getAllBytes(int maxResultSize) throws java.io.IOException, java.sql.SQLException{
    // The fully buffered case returns the internal array itself, so changes to the result affect
    // the stream's buffer.
    if (isFullyBuffered()){
      return buffer;
    } else if (dbInfo != null && dbInfo.isServerConnection()){
      HashMap reqMap = CommonUtils.newRequest("resultSet.getBytes");
      reqMap.put("conServerId", dbInfo.getConServerId());
      reqMap.put("resultSetServerId", resultSetServerId);
      reqMap.put("rowOrder", rowOrder);
      reqMap.put("columnOrder", columnOrder);
      Object resultObj = CommonUtils.sendSocketRequest(dbInfo.getServerHost(), dbInfo.getServerPort(), reqMap);
      // The server returns either an SQLException object, which is rethrown here, or the complete
      // byte array.
      if (resultObj instanceof java.sql.SQLException){
        throw (java.sql.SQLException) resultObj;
      } else{
        return (byte[]) resultObj;
      }
    } else{
      // Rewinds to offset 0, so the whole value is collected no matter how much was already read.
      close();
      ByteArrayOutputStream byteOutStream = null;
      int totalByte = 0;
      try {
        byteOutStream = new ByteArrayOutputStream();
        int bufferSize = 262144;
        byte[] streamBuffer = new byte[bufferSize];
        totalByte = 0;
        do {
          int readBytes = read(streamBuffer);
          if (readBytes == -1){
            break;
          }
          byteOutStream.write(streamBuffer, 0, readBytes);
          totalByte = byteOutStream.size();
          // The limit is checked after each chunk is written, so up to one chunk beyond it is
          // buffered. With maxResultSize 300000, the first 262144-byte chunk passes and the second
          // brings the total to 524288 and throws.
          if (totalByte > maxResultSize){
            throw new java.io.IOException("Binary data is too big(More than " + maxResultSize
                + " bytes)! Use <getBinaryStream(colOrder)> and iterate InputStream to fetch data!");
          }
        } while (true);

        byte[] resultBytes = byteOutStream.toByteArray();
        return resultBytes;
      } catch (OutOfMemoryError oome){
        StringBuilder sb = new StringBuilder();
        sb.append(CommonUtils.resourceText("OutOfMemoryError"))
          .append("(CheckingLimitInputStreamAsBytes):").append(CommonUtils.nullToEmpty(oome.getMessage()));
        // The reported size is in megabytes. For example, 524288 collected bytes give 0.5 before
        // roundMoney rounds it.
        double memSize = totalByte;
        memSize /= 1048576.0;
        sb.append(", MemoryCrashSize:").append(CommonUtils.roundMoney(memSize)).append("MBytes");
        throw new java.sql.SQLException(sb.toString());
      } finally {
        if (byteOutStream != null) {
          byteOutStream.close();
        }
        // The stream is rewound again whether the copy succeeded or failed.
        close();
      }
    }
  }

  /**@return boolean dosya basariyla acildi ise true*/
  public boolean openFile() throws java.io.FileNotFoundException {
    randomAccessFile = null;
    if (fileName == null){
      throw new java.io.FileNotFoundException("DbFileInputStream fileName is unknown!");
    }
    // Opening first tries the name mapped by fileTypeCodeOf and falls back to the raw fileName
    // when that file does not exist. A missing file makes the RandomAccessFile constructor throw
    // FileNotFoundException.
    java.io.File testFile = new File(CommonUtils.fileTypeCodeOf(fileName));
    if (testFile.exists() == false){
      testFile = new File(fileName);
    }
    randomAccessFile = new java.io.RandomAccessFile(testFile, "r");
    if (CommonUtils.isBasicLevel()) {
      CommonUtils.printLine(CommonUtils.LINE_SEPARATOR
        + "DbFileInputStream:" + fileName + " named file opened."
        + " DataStartPos:" + dataStartPos
        + ", dataLength:" + dataLength
        + CommonUtils.LINE_SEPARATOR + CommonUtils.repeatChar(30, '-'));
    }
    return true;
  }

  /**Dosyayi kapatir ve buffer'i bosaltir.*/
  @Override
  public void close() throws java.io.IOException {
    closeFile(true);
  }

  /**@return int dosyadaki veri uzunlugu*/
  public int getDataLength(){
    return dataLength;
  }

  /**@return int bufferdaki veri uzunlugu*/
  public int getBufferLength(){
    return bufferLength;
  }

  public byte[] getBufferData(){
    return buffer;
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#read()
   */
  @Override
  public int read() throws java.io.IOException {
    // At the end, the first call moves readPos from dataLength to dataLength+1 and returns -1. The
    // next call finds readPos != dataLength, rewinds to 0 through resetBuffer, and returns -1
    // again. After that, reading restarts from the first byte.
    boolean isEndOrClosed = readPos >= dataLength;
    if (isEndOrClosed) {
      closeFile(false);
      if (readPos == dataLength){ //Bir kere olmak icin
        readPos ++;
      }else{
        resetBuffer(tempBytes);
      }
      return -1;
    } else{
      //Istenen byte bufferda mi?
      boolean bufferHasByte = readPos >= bufferStartPos && readPos <= bufferEndPos;
      if (bufferHasByte){
        // The signed byte is mapped to 0..255 as InputStream requires, for example -1 becomes 255.
        int buffDataPos = readPos - bufferStartPos;
        int buffByte = buffer[buffDataPos];
        buffByte = buffByte < 0 ? buffByte+256 : buffByte;
        readPos ++;
        return buffByte;
      } else{     
        //Veri pozisyonuna gel.
        int bytesRead = 0;          
        // In server mode the server supplies the next chunk, using the remaining byte count and
        // the 262144 limit. The count it reports as read sets the window, not the length of the
        // array it returns.
        if (dbInfo != null && dbInfo.isServerConnection()){
          HashMap reqMap = CommonUtils.newRequest("resultSet.getInputStreamBytes");
          reqMap.put("conServerId", dbInfo.getConServerId());
          reqMap.put("resultSetServerId", resultSetServerId);
          reqMap.put("rowOrder", rowOrder);
          reqMap.put("columnOrder", columnOrder);
          reqMap.put("clientAvailable", available());
          reqMap.put("clientTempSize", 262144);
          try {
            Object resultObj = CommonUtils.sendSocketRequest(dbInfo.getServerHost(), dbInfo.getServerPort(), reqMap);
            if (resultObj instanceof java.sql.SQLException){
              throw (java.sql.SQLException) resultObj;
            } else{
              HashMap resultMap = (HashMap) resultObj;
              bytesRead = CommonUtils.toIntOrZero(resultMap.get("resultBytesRead"));
              byte[] byteResult = (byte[]) resultMap.get("resultBytes");
              setBuffer(byteResult);
            }
          } catch(java.sql.SQLException e){
            throw new IOException(CommonUtils.describeException(e));
          }
        } else{
          if (randomAccessFile == null && openFile() == false){
            return -1;
          } 
          // Converts the data-relative cursor to an absolute file offset.
          randomAccessFile.seek(dataStartPos + readPos);   
          int clientTempSize = 262144;
          int bytesAvailable = dataLength-readPos;
          // The chunk is capped at the remaining data. For example, dataLength 600000 and readPos
          // 524288 give a 75712-byte chunk.
          if (bytesAvailable <= clientTempSize){
            clientTempSize = bytesAvailable;
          }
          // A new array is allocated when the chunk does not fit or when the window is still
          // tempBytes. A larger existing buffer is reused for smaller later chunks.
          if (clientTempSize > bufferLength || buffer == tempBytes){
            setBuffer(new byte[clientTempSize]);
          }
          bytesRead = randomAccessFile.read(buffer, 0, clientTempSize);
        }
   
        //Veri geldi mi ?
        if (bytesRead <= 0){    
          // A refill that yields nothing forces the end state, so the recursive read() below
          // returns -1 instead of looping.
          readPos = dataLength;
        } else{
          bufferStartPos = readPos;
          bufferEndPos = bufferStartPos + bytesRead - 1;
        }
        if (CommonUtils.isFullLevel()) {
          CommonUtils.printLine("DbFileInputStream"
            + ", bytesRead:" + bytesRead
            + ", readPos:" + readPos
            + ", readyDataStartPos:" + bufferStartPos
            + ", readyDataEndPos:" + bufferEndPos
            );         
        }
        // Retries now that the window holds readPos, or handles the end state.
        return read();
      }
    }
  }  
  
  /**
   * @param readBuff0
   * @param offset0
   * @param length0
   * @return int Okunan byte sayisi
   */
  @Override
  public int read(byte readBuff0[], int offset0, int length0) throws java.io.IOException {
    // These are the argument checks of InputStream.read(byte[], int, int). A zero length passes
    // them and returns 0 without reading.
    if (readBuff0 == null) {
        throw new java.lang.NullPointerException();
    } else if ((offset0 < 0) || (offset0 > readBuff0.length)
            || (length0 < 0) || ((offset0 + length0) > readBuff0.length)) {
        throw new java.lang.IndexOutOfBoundsException();
    }
    // Bytes are copied one by one through read(), so refills and end handling happen exactly as
    // for single-byte reads.
    for (int i = 0 ; i < length0 ; i++) {
      try {
        int loopVal = read();
        if (loopVal == -1){
          return i == 0 ? -1 : i; //Eger okunan yoksa -1, varsa okunan sayisi doner
        }
        readBuff0[offset0 + i]= (byte)loopVal;
      } catch(IOException e) {
        // An I/O failure is rethrown only when no byte has been copied yet. Otherwise the partial
        // count is returned and the exception is dropped.
        if (i == 0){
          throw e;
        } else{
          return i;
        }
      }
    }
    return length0;
    }
  
  

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "SDbInStream:" + dataLength + " bytes";
  }

}
