package midavia.column;

/**
 * The low 8 bits of each value are stored. Writing past the allowed size throws, and bytes already
 * written by that call stay in the buffer.
 */
public class BytesBuffer
{
	// current buffer position
	protected int pos;
	
	// data bytes
	protected byte[] data;
	
	// buffer allowed size
	protected int size;
	
	/**
	 * Initialize Buffer by expected buffer size
	 * 
	 * @param aSize
	 * 			the buffer size, not negative
	 */
	public BytesBuffer(int aSize)
	{
		if (aSize < 0)
			throw new IllegalArgumentException("Negative initial size: " + aSize);
		
		data = new byte[aSize];
		size = aSize;
	}
	
	/**
	 * Write a byte in buffer
	 * 
	 * @param aByte
	 * 			the byte to write
	 */
	public void writeByte(int aByte)
	{
		if (pos >= size)
			throw new IllegalArgumentException("Buffer size: " + size + " overflow!");
		
		// The cast keeps only the low 8 bits, so character 0x141 is stored as 0x41.
		data[pos++] = (byte)aByte;
	}
	
	/**
	 * Write a string in buffer, one byte per character
	 * 
	 * @param aStr
	 * 			the string to write
	 */
	public void writeString(String aStr)
	{
		if (aStr == null) 
			return;
		
		for (int i=0; i<aStr.length(); i++)
			writeByte(aStr.charAt(i));
	}
	
	/**
	 * Write bytes in buffer
	 * 
	 * @param aBytes
	 * 			the bytes to write
	 */
	public void writeBytes(byte[] aBytes)
	{
		if (aBytes == null)
			return;
		
		for (int i=0; i<aBytes.length; i++)
			writeByte(aBytes[i]);
	}
	
	/**
	 * Return byte array for buffered data
	 * 
	 * @return
	 * 			the whole buffer array
	 */
	public byte[] toByteArray()
	{
		// Returns the backing array itself at its full size, including the zero bytes past pos.
		return data;
	}
}
