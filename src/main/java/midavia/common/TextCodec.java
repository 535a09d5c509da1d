/*
 * Builds two text forms: a braced base64 line whose letters are remapped from the standard
 * alphabet into Base64InputStream's own, and a stable 32-digit hex code derived from a file name.
 * Both return null for null input and keep no state.
 */
package midavia.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

/**
 * Text forms of the engine's files: the encoded ini line that Base64InputStream.decodeIfWrapped
 * reads back, and the short code that CommonUtils.fileTypeCodeOf gives a data file on disk.
 */
public class TextCodec {

    private static final String STANDARD_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * The inverse of Base64InputStream.decodeIfWrapped: the UTF-8 bytes in base64 over its
     * ALPHABET, wrapped in braces. Null and empty text come back unchanged.
     */
    public static String encodeIniText(String text) {
        if (CommonUtils.isNullOrEmpty(text)) {
            return text;
        }
        String standard = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder(standard.length() + 2).append('{');
        for (char c : standard.toCharArray()) {
            int index = STANDARD_ALPHABET.indexOf(c);
            // The '=' padding is not in the standard alphabet (index -1), so it is kept as is;
            // every other character becomes the one at the same position in ALPHABET.
            result.append(index < 0 ? c : Base64InputStream.ALPHABET[index]);
        }
        return result.append('}').toString();
    }

    /**
     * A fixed code of 32 hex digits for a file name (extension included); the same name always
     * gives the same code.
     */
    public static String shortCode(String fileName) {
        if (fileName == null) {
            return null;
        }
        // nameUUIDFromBytes builds a version 3 UUID from the MD5 of the name's UTF-8 bytes;
        // dropping its four dashes leaves 32 hex digits.
        return UUID.nameUUIDFromBytes(fileName.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
