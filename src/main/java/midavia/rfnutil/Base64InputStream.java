/*
 * Decodes text written in the shuffled base64 alphabet back into bytes and strings. read() skips
 * whitespace and turns each group of four characters into three bytes, and the bulk read() is
 * built on it. decode() feeds a string's UTF-8 bytes through a new stream and turns the result
 * back into UTF-8 text. decodeIfBraced() applies decode() only to text wrapped in braces. A stream
 * keeps its group position across calls, so one instance decodes one continuous character
 * sequence.
 */
package midavia.rfnutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class Base64InputStream extends FilterInputStream {

	private static final String CHARSET_NAME = "UTF-8";
	// Shuffled base64 alphabet; index is the 6-bit value of the character
	private static final char ALPHABET[] =
		{'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
		'S', 'T', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7','A', 'B', 'C', 'D', 'E', 'F',
		'G', 'H', 'I', 'J', '8', '9', '+', '/','o', 'p', 'q', 'r','s', 't', 'e', 'f', 'g', 'h',
		'i', 'j', 'k', 'l','m', 'n', 'U', 'V', 'W', 'X', 'Y', 'Z','a', 'b', 'c', 'd', 'u', 'v','w', 'x'};
	/**
	 * Maps a character code below 128 to its 6-bit value; filled from ALPHABET, so other
	 * characters map to 0.
	 */
	private static final int DECODE_TABLE[] = new int[128];
	/**
	 * Only sizes the output buffer's starting capacity: 100 input bytes start a 67-byte buffer.
	 */
	private static final double EXPANSION_RATIO = 0.67;

	static {
		for (int i=0; i<ALPHABET.length; ++i)
			DECODE_TABLE[ALPHABET[i]] = i;
	}

	/**
	 * count is the number of non-whitespace characters consumed so far and picks the position
	 * within the current four-character group.
	 */
	private int count;
	/**
	 * Low bits of the previous character that are still waiting to be combined into the next byte.
	 */
	private int pending;

	public Base64InputStream(InputStream input) {
		super(input);
	}

	public static String decode(String text) {
		byte bytes[] = null;

		try {
			bytes = text.getBytes(CHARSET_NAME);
		}
		catch (UnsupportedEncodingException e) {
		}

		Base64InputStream stream = new Base64InputStream(new ByteArrayInputStream(bytes));
		java.io.ByteArrayOutputStream baos = null;

		try {
			int initSize = (int) (EXPANSION_RATIO * bytes.length);
			baos = new java.io.ByteArrayOutputStream(initSize);
			byte[] buf = new byte[4096];
			int c;

			for (;;) {
				c = stream.read(buf);
				if (c == -1)
					break;

				baos.write(buf, 0, c);
			}

			return baos.toString(CHARSET_NAME);
		}
		catch (IOException e) {
		}
		finally {
			if (baos != null) {
				try {
					baos.close();
				}
				catch (IOException e) { }
			}
		}
		return null;
	}

	public static String decodeIfBraced(String rawText) {
		String text = rawText;
		int lenx = (rawText == null ? 0 : rawText.length());

		if (lenx <= 2)
			return rawText;

		// "{abc}" decodes "abc"; null, "{}" and unbraced text come back unchanged.
		if (text.startsWith("{") && text.endsWith("}"))
			return Base64InputStream.decode(text.substring(1, lenx - 1));

		return rawText;
	}

	@Override
	public int read() throws IOException {
		int c = 0;
		boolean isDone = false;

		while (! isDone) {
			c = in.read();
			if (c == -1)
				return -1;

			if (! Character.isWhitespace((char) c))
				isDone = true;
		}

		++count;

		if (c == '=')
			return -1;

		int decodebits = DECODE_TABLE[c];
		int toreturn = 0;

		// Example: values 19 then 22 give (19<<2)+(22>>4)=77 as the first byte, and 22&0xf=6 stays
		// pending for the second.
		switch ((count-1) % 4) {
		case 0:
			pending = decodebits & 0x3f;
			// The first character of a group yields no whole byte, so the next character is read
			// at once.
			return read();
		case 1:
			toreturn = ((pending << 2) + (decodebits >> 4)) & 0xff;
			pending = decodebits & 0xf;
			break;
		case 2:
			toreturn = ((pending << 4) + (decodebits >> 2)) & 0xff;
			pending = decodebits & 0x3;
			break;
		case 3:
			toreturn = ((pending << 6) + decodebits) & 0xff;
			break;
		default:
			return -1;
		}
		return toreturn;
	}

	@Override
	public int read(byte[] target, int offset, int length) throws IOException {
		int n = 0;
		int c;

		while (n < length) {
			c = read();

			if (c == -1)  {
				// -1 only when nothing was read; a partial fill returns its count and the next
				// call reports the end.
				if (n == 0)
					return -1;

				break;
			}

			target[offset + n] = (byte) c;
			++n;
		}

		return n;
	}
}
