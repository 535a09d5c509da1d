/*
 * Decodes text that carries six bits per character into bytes. DECODE_TABLE is filled once from
 * ALPHABET, so each character maps to its index there. read() pulls characters from the wrapped
 * stream, skips whitespace, and uses position and pendingBits to turn each group of four
 * characters into three bytes. The bulk read, decode and decodeIfWrapped are all built on read().
 */
package midavia.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class Base64InputStream extends FilterInputStream {

    private static final String CHARSET = "UTF-8";

    // Base64'te ihtiyac duyulan byte icin baslangic ham alan tahmini.
    private static final double SIZE_FACTOR = 0.67;

    // Her deger tabloya gore uygun Base64 karakterine karsilik gelir.
    static final char[] ALPHABET = new char[]{
        'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
        'S', 'T', 'y', 'z', '0', '1', '2', '3',
        '4', '5', '6', '7', 'A', 'B', 'C', 'D',
        'E', 'F', 'G', 'H', 'I', 'J', '8', '9',
        '+', '/', 'o', 'p', 'q', 'r', 's', 't',
        'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l',
        'm', 'n', 'U', 'V', 'W', 'X', 'Y', 'Z',
        'a', 'b', 'c', 'd', 'u', 'v', 'w', 'x'
    };

    /**
     * Indexed by character code; entries for characters that are not in ALPHABET stay 0.
     */
    private static final int[] DECODE_TABLE = new int[128];

    /**
     * Counts the non-whitespace characters read so far, padding included; its value modulo 4 picks
     * the step taken in read().
     */
    private int position;

    /**
     * Holds the low bits of the last character that are not yet emitted: 6 bits after step 0, 4
     * after step 1 and 2 after step 2.
     */
    private int pendingBits;

    static {
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODE_TABLE[ALPHABET[i]] = i;
        }
    }

    public Base64InputStream(InputStream stream) {
        super(stream);
    }

    public static String decode(String text) {
        InputStream stream = null;
        ByteArrayOutputStream output = null;
        try {
            byte[] data = null;
            try {
                data = text.getBytes(CHARSET);
            } catch (UnsupportedEncodingException ignore) {
                // UTF-8 Java icin zorunlu karakter kodlamasidir.
            }

            stream = new Base64InputStream(new ByteArrayInputStream(data));
            // The output is about three quarters of the input, so for example 100 input bytes
            // start the buffer at 67.
            int initialSize = data == null ? 0 : (int) (data.length * SIZE_FACTOR);
            output = new ByteArrayOutputStream(initialSize);
            byte[] buffer = new byte[4096];
            int count;
            // FilterInputStream.read(byte[]) calls the three-argument read overridden below, so
            // all decoding passes through read().
            while ((count = stream.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toString(CHARSET);
        } catch (IOException ex) {
            return null;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignore) {
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    protected static String decodeIfWrapped(String text) {
        int length = text == null ? 0 : text.length();
        // Null, and strings of two characters or fewer such as "{}", come back unchanged; "{abc}"
        // decodes "abc".
        if (length <= 2) {
            return text;
        }
        if (!text.startsWith("{") || !text.endsWith("}")) {
            return text;
        }
        return decode(text.substring(1, length - 1));
    }

    @Override
    public int read() throws IOException {
        while (true) {
            int character = in.read();
            if (character == -1) {
                return -1;
            }
            if (Character.isWhitespace((char) character)) {
                // Satir sonlarini ve bosluklari yoksay.
                continue;
            }
            position++;
            if (character == '=') {
                // Padding karakteri kod cozulmus bir byte degil, akis sonudur.
                return -1;
            }

            int value = DECODE_TABLE[character];
            // Characters with table values 1, 2, 3 and 4 give the bytes (1<<2)+(2>>4)=4,
            // ((2&0xF)<<4)+(3>>2)=32 and ((3&0x3)<<6)+4=196.
            switch ((position - 1) % 4) {
                case 0:
                    // Yalnizca ilk 6 biti sakla; kalanlar sonraki karakteri bekler.
                    pendingBits = value & 0x3F;
                    // The first character of a group yields no byte, so this recurses to read the
                    // next character; if the input ends there, the result is -1.
                    return read();
                case 1:
                    int firstByte = ((pendingBits << 2) + (value >> 4)) & 0xFF;
                    pendingBits = value & 0xF;
                    return firstByte;
                case 2:
                    int secondByte = ((pendingBits << 4) + (value >> 2)) & 0xFF;
                    pendingBits = value & 0x3;
                    return secondByte;
                case 3:
                    return ((pendingBits << 6) + value) & 0xFF;
                default:
                    return -1;
            }
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = 0;
        // Stops early when the data ends. It returns -1 only when nothing was read, so a short
        // count is not yet the end.
        while (read < length) {
            int next = read();
            if (next == -1) {
                if (read == 0) {
                    return -1;
                }
                break;
            }
            buffer[offset + read] = (byte) next;
            read++;
        }
        return read;
    }
}
