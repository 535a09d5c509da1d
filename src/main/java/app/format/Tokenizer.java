/*
 * Makes the engine's TokenList constructible from the app's package; both constructors hand their
 * arguments to TokenList, so all splitting rules are TokenList's own.
 */
package app.format;

import midavia.function.TokenList;

/**
 * The app's tokenizer: the engine's TokenList, which splits on delimiters outside quotes and
 * parentheses, opened to ExpressionEvaluator (TokenList's constructors are protected).
 */
public class Tokenizer extends TokenList {

    /** Splits on whitespace; the delimiters are not returned. */
    public Tokenizer(String text) {
        super(text);
    }

    public Tokenizer(String text, String delimiters, boolean returnDelims) {
        super(text, delimiters, returnDelims);
    }
}
