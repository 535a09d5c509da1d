package midavia.rfnutil;

import java.nio.charset.StandardCharsets;

/**
 * Writes a settings line in the braced form that Base64InputStream.decodeIfBraced reads back:
 * "{" + the UTF-8 bytes in base64 with the shuffled alphabet of Base64InputStream + "}". A last
 * group of one or two bytes gives two or three characters, with no padding.
 */
public class Base64Encoder {

	public static String encode(String line) {
		byte bytes[] = line.getBytes(StandardCharsets.UTF_8);
		StringBuilder output = new StringBuilder("{");

		for (int i=0; i<bytes.length; i+=3) {
			int count = Math.min(3, bytes.length - i);
			int bits = 0;

			for (int j=0; j<3; ++j)
				bits = (bits << 8) | (j < count ? bytes[i + j] & 0xff : 0);

			// count bytes fill count + 1 characters of 6 bits each
			for (int j=0; j<=count; ++j)
				output.append(Base64InputStream.ALPHABET[(bits >> (18 - 6 * j)) & 0x3f]);
		}

		return output.append('}').toString();
	}
}
