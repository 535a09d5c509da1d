package midavia.column;

import static midavia.common.CommonUtils.describeException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

import midavia.common.FileUtils;

/**
 * BLOB implementation backed by bytes or a stream
 * 
 */
public class BlobImpl implements Blob
{
	// BLOB data bytes
	private byte[] data;
	
	// BLOB stream data
	private InputStream stream;
	
	/**
	 * Create BLOB from provided stream
	 * 
	 * @param istream
	 */
	public BlobImpl(InputStream istream)
	{
		this(null, istream);
	}
	
	/**
	 * Create BLOB from provided bytes
	 * 
	 * @param data
	 */
	public BlobImpl(byte[] data)
	{
		this(data, null);
	}
	
	/**
	 * Create BLOB from provided bytes or stream
	 * 
	 * @param data
	 * @param istream
	 */
	private BlobImpl(byte[] data, InputStream istream)
	{
		// Either field may be null. With both null, length returns 0 and getBytes and
		// getBinaryStream return null.
		this.data = data;
		this.stream = istream;
	}
	
	/**
	 * Read stream content and return byte array
	 * 
	 * @return
	 * 			the stream bytes or null if there is no stream
	 * @throws SQLException
	 */
	private byte[] readStreamBytes() throws SQLException
	{
		if (stream == null)
			return null;
		
		// At most 50000000 bytes are read. DbFileInputStream supplies its own bulk read, and other
		// streams go through FileUtils. Any failure becomes an SQLException carrying the described
		// cause.
		try
		{
			// read at most 50000000 bytes
			return (stream instanceof DbFileInputStream ?
				((DbFileInputStream)stream).getAllBytes(50000000) :
				FileUtils.readStreamBytes(stream, Integer.valueOf(50000000)));
		}
		catch (Exception e)
		{
			throw new SQLException(describeException(e));
		}
	}
	
	/**
	 * Nothing to release
	 * 
	 * @see java.sql.Blob#free()
	 */
	@Override
	public void free() 
	{

	}

	/**
	 * Return local stream of BLOB data
	 * 
	 * @see java.sql.Blob#getBinaryStream()
	 */
	@Override
	public InputStream getBinaryStream()
	{
		// Data, including data filled from the stream by getBytes or length, takes precedence.
		if (data != null)
			return new ByteArrayInputStream(data);
		else if (stream != null)
			return stream;
		else
			return null;
	}

	/**
	 * Partial streams are not supported, always return null
	 * 
	 * @param pos
	 * @param length
	 */
	@Override
	public InputStream getBinaryStream(long pos, long length)
	{
		return null;
	}

	/**
	 * Return BLOB data as byte array
	 * 
	 * @param pos
	 * @param length
	 */
	@Override
	public byte[] getBytes(long pos, int length) throws SQLException
	{
		// Positions are 1-based, as in JDBC.
		if (pos < 1)
			throw new SQLException("The first byte position of Blob can be 1!");
		// The stream content is read once and kept in data for later calls.
		if (data == null)
			data = readStreamBytes();
		
		if (data != null)
		{
			int tDataLength = data.length;
			// A request for the whole content returns the stored array itself.
			if (pos == 1 && length == tDataLength)
				return data;
			else if (length + pos - 1 > tDataLength)
				throw new SQLException("Blob end position has overflowed!");
			
			byte[] tTargetData = new byte[length];
			System.arraycopy(data, (int)(pos - 1), tTargetData, 0, length);
			
			return tTargetData;
		}
		else
			return null;
	}

	/**
	 * Return data length in bytes
	 * 
	 * @throws SQLException
	 */
	@Override
	public long length() throws SQLException
	{
		if (data == null)
			data = readStreamBytes();
		return (data == null ? 0 : data.length);
	}

	/**
	 * Throw SQL exception, not supported
	 * 
	 * @see java.sql.Blob#position(java.sql.Blob, long)
	 */
	@Override
	public long position(Blob pattern, long start) throws SQLException
	{
		throw new SQLException("Blob.position is not supported!");
	}

	/**
	 * Throw SQL exception, not supported
	 * 
	 * @see java.sql.Blob#position(byte[], long)
	 */
	@Override
	public long position(byte[] pattern, long start) throws SQLException
	{
		throw new SQLException("Blob.position is not supported!");
	}

	/**
	 * Throw SQL exception, not supported
	 * 
	 * @see java.sql.Blob#setBinaryStream(long)
	 */
	@Override
	public OutputStream setBinaryStream(long pos) throws SQLException
	{
		throw new SQLException("Blob.setBinaryStream is not supported!");
	}

	/**
	 * Throw SQL exception, not supported
	 * 
	 * @see java.sql.Blob#setBytes(long, byte[])
	 */
	@Override
	public int setBytes(long pos, byte[] data) throws SQLException
	{
		throw new SQLException("Blob.setBytes is not supported!");
	}

	/**
	 * Throw SQL exception, not supported
	 * 
	 * @see java.sql.Blob#setBytes(long, byte[], int, int)
	 */
	@Override
	public int setBytes(long pos, byte[] data, int offset, int length) throws SQLException
	{
		throw new SQLException("Blob.setBytes is not supported!");
	}

	/**
	 * Throw SQL exception, not supported
	 * 
	 * @see java.sql.Blob#truncate(long)
	 */
	@Override
	public void truncate(long len) throws SQLException
	{
		throw new SQLException("Blob.truncate is not supported!");
	}
}
