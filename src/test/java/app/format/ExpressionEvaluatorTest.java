/*
 * Checks the literal and function helpers of ExpressionEvaluator. Values are formatted into typed
 * literals, an expression is split into operator tokens, and a quoted literal is read back out of
 * them. LIKE matching with a leading wildcard and the WeekDay function are checked on fixed
 * inputs.
 */
package app.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ExpressionEvaluatorTest {

  static {
    // The tokenizer is the engine's, whose settings would otherwise look for Android's storage.
    System.setProperty("appStorageRootDir", new java.io.File("target/test-storage").getAbsolutePath());
  }

  @Test
  public void literalsKeepTheirTextThroughTheTokenizer() {
    String quoted = ExpressionEvaluator.formatLiteral("O'Brien", "VARCHAR");
    // The literal formatted for VARCHAR is placed into a condition so the tokenizer meets its
    // escaped quote.
    Tokenizer tokens = ExpressionEvaluator.tokenizeOperators("Name=" + quoted + " and (Size > 1)", false);

    // The quoted literal stays one token despite its inner quote, and the parenthesised group
    // stays whole.
    assertEquals(Arrays.asList("Name", quoted, "and", "(Size > 1)"), tokens.getTokens());
    assertEquals("O'Brien", ExpressionEvaluator.parseLiteral(tokens.getToken(1)));
    assertEquals("'Ann'", ExpressionEvaluator.formatLiteral("Ann", "VARCHAR"));
    // A decimal comma becomes a point, and an empty value for a number type becomes Null.
    assertEquals("12.5", ExpressionEvaluator.formatLiteral("12,5", "DECIMAL"));
    assertEquals("Null", ExpressionEvaluator.formatLiteral("", "INTEGER"));
  }

  @Test
  public void likeFindsTheLastPartAtTheEndAndWeekDayCountsWeeksFromTheDateGiven() throws Exception {
    assertTrue(ExpressionEvaluator.isLikeMatch("solo", "%o"));
    // Consecutive dates give consecutive results, 5 then 6, with the same arguments.
    assertEquals((byte) 5, ExpressionEvaluator.evaluateWeekDay("WeekDay", new Object[] {java.sql.Date.valueOf("2024-03-01"), 1}, (short) 2));
    assertEquals((byte) 6, ExpressionEvaluator.evaluateWeekDay("WeekDay", new Object[] {java.sql.Date.valueOf("2024-03-02"), 1}, (short) 2));
  }
}
