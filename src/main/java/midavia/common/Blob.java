/*
 * Turns a Java object into a byte array with standard object serialization, and turns the bytes
 * back into an object. A Blob holds its bytes either as one array or as a list of fixed-size
 * blocks whose last block is only partly used. Reading joins the blocks once and keeps the joined
 * array for later reads. A null object round-trips as an empty array and comes back as null.
 */
package midavia.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;

public class Blob implements Cloneable {
	/**
	 * Size of every block except the last. assembleContents assumes each earlier block is exactly
	 * this long when it sizes its result.
	 */
	private static final int BLOCK_SIZE = 4 * 1024;

	private List blocks = null;

	/**
	 * Count of bytes actually in use in the final block.
	 */
	private int lastBlockLength = 0;

	private byte[] contents = null;

	/**
	 * Returns null for a null blob. Any failure while reading or decoding the bytes is rethrown
	 * unchecked, with the cause attached.
	 */
	protected static Object deserializeBlob(Blob blob) {
		Object result;
		byte[] contents;

		if (blob == null) {
			result = null;
		} else {
			try {
				contents = blob.assembleContents();
				result = deserializeObject(contents);
			} catch (Exception e) {
				throw new RuntimeException("Deserialize blob failed", e);
			}
		}
		return result;
	}

	private static Object deserializeObject(byte[] dataBuffer)
			throws IOException, ClassNotFoundException {
		ObjectInputStream ois;
		ByteArrayInputStream byteArrayInputStream;
		Object obj;

		// An empty array decodes to null, matching serializeObject, which writes zero bytes for a
		// null object.
		if ((dataBuffer == null) || (dataBuffer.length == 0)) {
			return null;
		}

		byteArrayInputStream = new ByteArrayInputStream(dataBuffer);
		ois = new ObjectInputStream(byteArrayInputStream);
		obj = ois.readObject();
		ois.close();
		byteArrayInputStream.close();
		return obj;
	}

	/**
	 * Only contents is set, so blocks stays null and assembleContents returns the array at once.
	 */
	protected static Blob serializeToBlob(Object object) {
		Blob newBlob = null;
		byte[] myContents;

		try {
			newBlob = new Blob();
			myContents = serializeObject(object);
			newBlob.contents = myContents;
		} catch (Exception ex) {
			throw new RuntimeException("Serialize blob failed", ex);
		}

		return newBlob;
	}

	// joins the stored blocks into one byte array and caches it
	private byte[] assembleContents() {
		Iterator dataBlocks;
		byte[] myData;
		byte[] localFullData;
		int dataPos;
		int copyLength;

		if (this.contents != null) {
			return this.contents;
		}
		synchronized (this) {
			if (this.blocks == null) {
				throw new IllegalStateException(
						"Blob.byteContents is null and Blob.dataContents is null");
			}
			// A blob with neither a joined array nor any block can't be rebuilt, so both cases
			// throw rather than return an empty array.
			if (this.blocks.size() == 0) {
				throw new IllegalStateException("Empty blob!");
			}

			// For three blocks with lastBlockLength 100, this is 2 * 4096 + 100 = 8292 bytes.
			localFullData = new byte[(this.blocks.size() - 1) * BLOCK_SIZE
					+ this.lastBlockLength];
			this.contents = localFullData;
			dataPos = 0;
			dataBlocks = this.blocks.iterator();

			while (dataBlocks.hasNext()) {
				myData = (byte[]) dataBlocks.next();

				if (dataBlocks.hasNext()) {
					copyLength = myData.length;
				} else { // last block
					copyLength = this.lastBlockLength;
				}

				System.arraycopy(myData, 0, localFullData, dataPos, copyLength);
				dataPos += copyLength;
			}
		}

		return this.contents;
	}

	private static byte[] serializeObject(Object obj) throws IOException {
		ObjectOutputStream oos;
		ByteArrayOutputStream byteArrayOutputStream;
		byte[] buffer;

		if (obj == null) {
			return new byte[0];
		}

		byteArrayOutputStream = new ByteArrayOutputStream();
		oos = new ObjectOutputStream(byteArrayOutputStream);
		oos.writeObject(obj);
		oos.flush();
		byteArrayOutputStream.flush();
		buffer = byteArrayOutputStream.toByteArray();

		byteArrayOutputStream.close();
		oos.close();

		return buffer;
	}
}
