/*
 * Provides one static text conversion, decode, whose result is null whatever text it receives.
 */
package midavia.rfnutil;

/**
 * Stand-in that decodes nothing. Its one caller (BillingActions) passes a hidden string; that
 * string is left hidden, so decode returns null for any text.
 */
public class StringCodec {

    public static String decode(String text) {
        return null;
    }
}
