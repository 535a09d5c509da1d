/*
 * Converts objects to and from Java serialization bytes and wraps those bytes in a Blob, which
 * holds either one assembled array or a list of fixed-size blocks. serialize fills contents
 * directly. deserialize asks assembleBytes for the array, which joins the blocks once, caches the
 * result in contents, and then reads one object back. A null object becomes an empty array on the
 * way in, and an empty or null array becomes null on the way out.
 */
package midavia.rfnutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Holds serialized object data, either as one byte array or as a list of blocks.
 */
public class Blob implements Cloneable {
    /** Size of every block except the last one. */
    protected static final int BLOCK_SIZE = 1024 * 4;
      
    /** The blocks if in memory. */
    protected List blocks = null;

    /** Size of last block */
    protected int lastBlockSize = 0;
    
    /** The assembled contents, if already known. */
    protected byte[] contents = null;
    
    /**
     * A null blob gives null. Any failure in assembling or reading, including the
     * IllegalStateException thrown for a blob with no blocks, is printed and then rethrown wrapped
     * in a RuntimeException.
     */
    public static Object deserialize(Blob blob) {
    	if(blob==null) {
    		return null;
    	}
    	try {
    		final byte data[]=blob.assembleBytes();
    		return deserializeBytes(data);    		
    	} catch (Exception e) {
    		e.printStackTrace();
			throw new RuntimeException("Deserialize blob failed",e);
		} 
    }
    
    /**
     * Reads exactly one object from the start of the array. Bytes after that object are left
     * unread.
     */
    public static Object deserializeBytes(byte data[]) throws IOException, ClassNotFoundException {
    	if(data==null || data.length==0) {
    		return null;
    	}
		final ByteArrayInputStream bais=new ByteArrayInputStream(data);
		final ObjectInputStream ois=new ObjectInputStream(bais);
		final Object object=ois.readObject();
		ois.close();
		bais.close();
		return object;
    }
    
    /**
     * The new Blob keeps the bytes in contents and leaves blocks null, so assembleBytes returns
     * them at once.
     */
    public static Blob serialize(Object object) {
    	try {
    		final Blob blob=new Blob();
    		blob.contents=serializeToBytes(object);
    		return blob;
    	} catch (Exception e) {
    		e.printStackTrace();
			throw new RuntimeException("Serialize blob failed",e);
		}
    }

    /**
     * A null object yields a zero-length array, which deserializeBytes turns back into null, so
     * null survives a round trip.
     */
    public static byte[] serializeToBytes(Object object) throws IOException {
    	if(object==null) {
    		return new byte[0];
    	}
		final byte[] data;
		final ByteArrayOutputStream baos=new ByteArrayOutputStream();
		final ObjectOutputStream oos=new ObjectOutputStream(baos);
		oos.writeObject(object);
		// The object stream must be flushed before toByteArray so that its buffered bytes reach
		// baos.
		oos.flush();
		baos.flush();
		data=baos.toByteArray();
		baos.close();
		oos.close();
		return data;
    }
    
    /**
     * Makes a byte array out of the blocks, if needed, and returns it.
         * @return stored bytes
     */
    protected byte[] assembleBytes() {
    	// Fast path without locking: once contents is set, it is returned directly.
    	if (contents != null) {
    		return contents;
    	}

    	synchronized (this) {
    		if (blocks == null) {
    			throw new IllegalStateException(
    					"Blob.byteContents is null and Blob.dataContents is null");
    		}
    		
    		if (blocks.size() == 0)
    		{
    			throw new IllegalStateException(
    					"Empty blob!");
    		}
    		
    		// Every block but the last is full. For example, 3 blocks with lastBlockSize 100 give
    		// 4096 * 2 + 100 = 8292 bytes.
    		contents = 
    			new byte[(BLOCK_SIZE * (blocks.size() - 1)) + lastBlockSize];
    		int pos = 0;
    		int size;
    		Iterator iter = blocks.iterator();
    		while(iter.hasNext()) {
    			byte[] nextBlock = (byte[]) iter.next();
    			// Only the final block is cut to lastBlockSize. Earlier blocks are copied at their
    			// own length, which must equal BLOCK_SIZE for pos to match the array size computed
    			// above.
    			size = (iter.hasNext()) ? nextBlock.length : lastBlockSize;
    			System.arraycopy(nextBlock, 0, contents, pos, size);
    			pos += size;
    		}
    	}
    	return contents;
    }

}
