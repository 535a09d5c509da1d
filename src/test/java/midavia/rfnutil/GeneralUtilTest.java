/*
 * Checks message lookup in the English locale. A template key gets its one or two arguments filled
 * in order, and a key that has no text comes back with a (res.key?) prefix instead of raising an
 * error.
 */
package midavia.rfnutil;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class GeneralUtilTest {

  @Test
  public void localizedKeyWithPlaceholdersIsFilled() {
    Locale.setDefault(Locale.ENGLISH);
    GeneralUtil.resetCaches();
    assertEquals("Table 'Customer' has been built.",
        GeneralUtil.formatLocalized("Data.tableX.has.been.built", "'Customer'"));
    assertEquals("Table 'A' will be renamed to 'B'.",
        GeneralUtil.formatTemplateOne("TableNameX.will.be.renamed.toY", "'A'", "'B'"));
    assertEquals("(res.key?)No.such.key", GeneralUtil.localizedOrKey("No.such.key"));
  }
}
