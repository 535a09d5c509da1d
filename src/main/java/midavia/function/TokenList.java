/*
 * Splits text into tokens on a set of delimiter characters while keeping quoted strings and
 * parenthesised groups whole, then gives indexed and positional access to the result. The
 * constructor runs tokenize once and stores the list. The accessors read that list and return null
 * instead of throwing when it is null or too short.
 */
package midavia.function;

import java.util.ArrayList;

import midavia.common.CommonUtils;

public class TokenList {

    private ArrayList tokens; // <String>

    protected TokenList(String text) {
        this(text, SqlKeywords.WHITESPACE, false);
    }

    protected TokenList(String text, String delimiters, boolean returnDelims) {
        tokens = tokenize(text, delimiters, returnDelims);
    }

    private ArrayList tokenize(String text, String delimiters, boolean returnDelims) {
        if (CommonUtils.isNullOrEmpty(text)
            || CommonUtils.isNullOrEmpty(delimiters)) {
            return null;
        }

        // The added delimiter makes the loop flush the last token, so for "a b" the loop sees "a b
        // " and emits "a" and "b".
        text += delimiters.charAt(0);

        ArrayList resultList = new ArrayList();
        boolean quoteOpen = false;
        boolean doubleOpen = false;
        short parenthesisOpen = 0;

        int length = text.length();
        char chr = '\0';
        int lastIndex = length - 1;

        int start = 0;
        for (int i = 0; i <= lastIndex; i++) {
            chr = text.charAt(i);
            // Delimiters count only outside quotes and parentheses, so "f(a b) 'c d'" splits into
            // "f(a b)" and "'c d'".
            if (delimiters.indexOf(chr) >= 0
                && !quoteOpen
                && !doubleOpen
                && parenthesisOpen <= 0) {
                int count = i - start;
                // A run of delimiters yields no empty tokens, but with returnDelims each delimiter
                // in the run is still returned.
                if (count > 0) {
                    resultList.add(text.substring(start, i));
                }

                // Sona eklenen son delimiter token olarak eklenmez.
                boolean expression = returnDelims && i < lastIndex;
                if (expression) {
                    resultList.add(String.valueOf(chr));
                }
                start = i + 1;

                continue;
            }

            if (chr == '\'') {
                // Acik tirnak escape karakteri ile gelmediyse kapanir.
                boolean expression = !quoteOpen
                                     || i == 0
                                     || text.charAt(i - 1) != '\\'; // Escape karakteri ile eklenmis
                // A backslash before a quote only stops it from closing; an opening quote is never
                // escaped. A single quote inside double quotes is ignored, and the same holds for
                // double quotes inside single quotes below.
                if (expression && !doubleOpen) {
                    quoteOpen = !quoteOpen;
                }

                continue;
            }

            if (chr == '"') {
                // Acik cift tirnak escape karakteri ile gelmediyse kapanir.
                boolean expression = !doubleOpen
                                     || i == 0
                                     || text.charAt(i - 1) != '\\'; // Escape karakteri ile eklenmis
                if (expression && !quoteOpen) {
                    doubleOpen = !doubleOpen;
                }

                continue;
            }

            if (chr == '(') {
                if (quoteOpen || doubleOpen) {
                    continue;
                }

                parenthesisOpen++;
            } else if (chr == ')') {
                if (quoteOpen || doubleOpen) {
                    continue;
                }

                // A surplus ')' drives the count negative, which lets later delimiters split
                // again; the check after the loop then rejects it.
                parenthesisOpen--;
            }
        }

        // Unbalanced quotes or parentheses throw, with a message taken from
        // CommonUtils.resourceText.
        if (quoteOpen || doubleOpen) {
            throw new RuntimeException(CommonUtils.resourceText("Quoted.expression.must.be.closed"));
        }

        if (parenthesisOpen > 0) {
            throw new RuntimeException(CommonUtils.resourceText("Too.many.open.parenthesis.exist"));
        }

        if (parenthesisOpen < 0) {
            throw new RuntimeException(CommonUtils.resourceText("Too.many.closed.parenthesis.exist"));
        }

        return resultList;
    }

    public String getToken(int index) {
        // An out-of-range index and a null list both yield null.
        try {
            return (String) tokens.get(index);
        } catch (Exception ex) {
            return null;
        }
    }

    public String joinTokens(int startIndex, int endIndex) {
        int count = size();
        if (count <= 0) {
            return null;
        }

        // For the tokens [SELECT, a, FROM, t], joinTokens(1, 10) clamps the end to 3 and returns
        // "a FROM t"; tokens are always rejoined with single spaces.
        if (endIndex >= count) {
            endIndex = count - 1; // Son tokende dur
        }

        // A negative start, or an end below the start after clamping, gives null.
        if (startIndex < 0 || startIndex > endIndex) {
            return null;
        }

        StringBuilder builder = new StringBuilder((String) tokens.get(startIndex));
        while (++startIndex <= endIndex) {
            builder.append(" " + tokens.get(startIndex));
        }
        return builder.toString();
    }

    public ArrayList getTokens() {
        // Returns the stored list itself, so changes made through it change this object.
        return tokens;
    }

    public void setTokens(ArrayList tokens) {
        this.tokens = tokens;
    }

    public int size() {
        return tokens == null ? 0 : tokens.size();
    }

    public String first() {
        return size() <= 0 ? null : (String) tokens.get(0);
    }

    public String second() {
        return size() <= 1 ? null : (String) tokens.get(1);
    }

    public String third() {
        return size() <= 2 ? null : (String) tokens.get(2);
    }

    public String last() {
        int count = size();
        return count <= 0 ? null : (String) tokens.get(count - 1);
    }

    public String secondToLast() {
        int count = size();
        return count <= 1 ? null : (String) tokens.get(count - 2);
    }


    @Override
    public String toString() {
        String stringValue = "TokenList=" + tokens;
        return "" + stringValue;
    }
}
