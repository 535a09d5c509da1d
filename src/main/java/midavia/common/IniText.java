/*
 * Encodes and decodes text by a reversible rotation of the printable characters; decode undoes
 * encode because its shift, RANGE - SHIFT, and SHIFT add up to one full turn of the range.
 */
package midavia.common;

/**
 * The text form of values in encoded data files. Each printable ASCII character other than the
 * blank is rotated within '!'..'~'; all other characters stay, so the text keeps its length and
 * its stored width in any charset.
 */
public class IniText {

    private static final int FIRST = '!';

    private static final int RANGE = '~' - '!' + 1;

    private static final int SHIFT = 29;

    public static String encode(String text) {
        return rotate(text, SHIFT);
    }

    public static String decode(String text) {
        return rotate(text, RANGE - SHIFT);
    }

    public static String decodeText(String text) {
        return decode(text);
    }

    private static String rotate(String text, int shift) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= FIRST && chars[i] < FIRST + RANGE) {
                // Example: encoding 'A' (65) gives 65 - 33 + 29 = 61, 61 % 94 = 61, 61 + 33 = 94,
                // which is '^'; decoding shifts by 65, so 94 - 33 + 65 = 126, 126 % 94 = 32, 32 +
                // 33 = 65, back to 'A'.
                chars[i] = (char) (FIRST + (chars[i] - FIRST + shift) % RANGE);
            }
        }
        return new String(chars);
    }
}
