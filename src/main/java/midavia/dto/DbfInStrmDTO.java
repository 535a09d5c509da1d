/*
 * Bundles a long-data cell's buffered head with the location of its full value. All four fields
 * are fixed at construction, and isBytesReady compares the buffer's length against dataLength to
 * decide whether the file must be opened at all.
 */
package midavia.dto;

import java.io.Serializable;

/**
 * A long-data (BLOB or long text) cell as read from a LongDataFile: the first bytes of the value,
 * and, when the value is longer than those, the file and position the rest is streamed from
 * (DbFileInputStream).
 */
public class DbfInStrmDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String fileFullName;

    private final long dataStartPos;

    private final byte[] tempBytes;

    private final int dataLength;

    public DbfInStrmDTO(String fileFullName, long dataStartPos, byte[] tempBytes, int dataLength) {
        this.fileFullName = fileFullName;
        this.dataStartPos = dataStartPos;
        this.tempBytes = tempBytes;
        this.dataLength = dataLength;
    }

    public String getFileFullName() {
        return fileFullName;
    }

    public long getDataStartPos() {
        return dataStartPos;
    }

    /**
     * Returns the held array itself, so a caller writing into it changes this object's bytes.
     */
    public byte[] getTempBytes() {
        return tempBytes;
    }

    public int getDataLength() {
        return dataLength;
    }

    public int getTempBytesLength() {
        return tempBytes == null ? 0 : tempBytes.length;
    }

    /** True when the buffered bytes are the whole value, so no file needs to be read. */
    public boolean isBytesReady() {
        // A null buffer counts as length 0, so null with dataLength 0 is ready, while 4096
        // buffered bytes of a 10000-byte value are not.
        return getTempBytesLength() == dataLength;
    }
}
