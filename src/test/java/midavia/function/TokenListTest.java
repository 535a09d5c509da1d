package midavia.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The SQL tokenizer that the parser and the statements split their text with. */
public class TokenListTest {

    @BeforeClass
    public static void appStorageOffDevice() throws Exception {
        // Without it the engine's settings would look for Android's external storage.
        if (System.getProperty("appStorageRootDir") == null) {
            System.setProperty("appStorageRootDir", java.nio.file.Files.createTempDirectory("engine").toString());
        }
    }

    @Test
    public void quotedAndBracketedTextStaysWhole() {
        TokenList tokens = SqlFunctions.tokenizeWords("SELECT 'a b' , \"c  d\" FROM t WHERE x IN (1, 'e f', (2 3))");

        assertEquals(Arrays.asList("SELECT", "'a b'", ",", "\"c  d\"", "FROM", "t", "WHERE", "x", "IN", "(1, 'e f', (2 3))"),
                tokens.getTokens());
        assertEquals(Arrays.asList("a", "=", "'x=y'", "+", "(b-c)"),
                SqlFunctions.tokenizeExpression("a='x=y'+(b-c)").getTokens());
        assertEquals(Arrays.asList("'it\\'s (x'", "y"), SqlFunctions.tokenizeWords("'it\\'s (x' y").getTokens());
    }

    @Test
    public void unbalancedTextIsRefused() {
        String[][] cases = {
            {"a 'b c", "A quoted expression must be closed."},
            {"f((x)", "Too many open parentheses."},
            {"f(x))", "Too many closing parentheses."},
        };
        for (String[] c : cases) {
            try {
                SqlFunctions.tokenizeWords(c[0]);
                fail(c[0]);
            } catch (RuntimeException expected) {
                assertEquals(c[1], expected.getMessage());
            }
        }
    }
}
