/*
 * Covers RecordNoteUtil rules that need no database, only a Robolectric activity for resources and
 * settings: form field type labels, image sample sizes, the paid flag driving ads and export
 * limits, install-date checks, saving and listing form files, the session map and table templates.
 * Every test starts from FreshInstall.reset, so settings and files written by one test do not
 * reach the next. The paid-flag test restores the unpaid state in a finally block because those
 * flags are static fields.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import midavia.recordformnote.FreshInstall;
import midavia.rfnutil.GeneralUtil;
import midavia.rfnutil.IniSettings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules of RecordNoteUtil that need no database. */
@RunWith(RobolectricTestRunner.class)
public class RecordNoteUtilTest {

  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  @Before
  public void freshInstall() throws Exception {
    FreshInstall.reset();
  }

  @Test
  public void formTypeLabelsGoBackToTheirFileKeysAndStayApart() {
    // The ten label getters in the same order as the type predicates below, so each label should
    // satisfy exactly one predicate.
    String[] labels = {RecordNoteUtil.getLabelLabel(), RecordNoteUtil.getTextboxLabel(), RecordNoteUtil.getDateBoxLabel(),
        RecordNoteUtil.getPictureTypeLabel(), RecordNoteUtil.getPopupTypeLabel(), RecordNoteUtil.getCheckboxLabel(),
        RecordNoteUtil.getCalcFieldLabel(), RecordNoteUtil.getLinkLabel(), RecordNoteUtil.getButtonLabel(),
        RecordNoteUtil.getTableListLabel()};
    assertEquals("Label", labels[0]);
    // getFieldTypeLabel maps a shown label back to its upper-case file key and passes unknown text
    // such as Other through unchanged.
    assertEquals("LABEL", RecordNoteUtil.getFieldTypeLabel(labels[0]));
    assertEquals("TABLELIST", RecordNoteUtil.getFieldTypeLabel(labels[9]));
    assertEquals("Other", RecordNoteUtil.getFieldTypeLabel("Other"));
    for (String label : labels) {
      boolean[] is = {RecordNoteUtil.isLabelType(label), RecordNoteUtil.isTextboxType(label), RecordNoteUtil.isDateBoxType(label),
          RecordNoteUtil.isPictureType(label), RecordNoteUtil.isPopupType(label), RecordNoteUtil.isCheckboxType(label),
          RecordNoteUtil.isCalcFieldType(label), RecordNoteUtil.isLinkType(label), RecordNoteUtil.isButtonType(label),
          RecordNoteUtil.isTableListType(label)};
      // Counts the predicates that accept the label; a count of exactly one means no two field
      // types share a label.
      int count = 0;
      for (boolean b : is) {
        count += b ? 1 : 0;
      }
      assertEquals(label, 1, count);
    }
    // A null label is rejected without throwing.
    assertFalse(RecordNoteUtil.isLinkType(null));
  }

  @Test
  public void sampleSizeIsTheSmallestPowerOfTwoThatFitsTheBox() {
    int boxWidth = RecordNoteUtil.getFingerImageWidth(activity), boxHeight = RecordNoteUtil.getFingerImageHeight(activity);
    // A large photo, a tiny image that needs no reduction, one five times too wide for the box and
    // one three times too tall.
    int[][] sizes = {{4000, 3000}, {10, 10}, {boxWidth * 5, 1}, {1, boxHeight * 3}};
    for (int[] size : sizes) {
      int sample = RecordNoteUtil.calcSampleSize(activity, size[0], size[1]);
      // A power of two has a single set bit, so sample & (sample - 1) is zero: 8 & 7 = 0, whereas
      // 6 & 5 = 4.
      assertEquals(0, sample & (sample - 1));
      // After dividing by the sample, both sides must fit the box.
      assertTrue(size[0] / sample <= boxWidth && size[1] / sample <= boxHeight);
      // The sample must be the smallest: half of it leaves a side over the box unless it is
      // already 1. For width boxWidth * 5, sample 4 leaves 5/4 of the box, so 8 is needed.
      assertTrue(sample == 1 || size[0] / (sample / 2) > boxWidth || size[1] / (sample / 2) > boxHeight);
    }
  }

  @Test
  public void thePaidFlagAloneDecidesAdsAndLimits() {
    LinearLayout adLayout = new LinearLayout(activity);
    try {
      // The value maybe is treated as unpaid, turning ads and export limits on.
      RecordNoteUtil.saveRecordNotePaid(activity, "maybe");
      RecordNoteUtil.checkPaidAndUpdateAds();
      assertTrue(RecordNoteUtil.adsEnabled && RecordNoteUtil.exportLimitsEnabled);
      // Loading ads while unpaid adds one view to the layout and records a positive ad height.
      assertTrue(RecordNoteUtil.loadAdsInto(activity, adLayout));
      assertEquals(1, adLayout.getChildCount());
      assertTrue(RecordNoteUtil.adHeightCache > 0);

      // With yes both flags clear; loading ads then empties the layout, hides it and zeroes the
      // cached height.
      RecordNoteUtil.saveRecordNotePaid(activity, "yes");
      RecordNoteUtil.checkPaidAndUpdateAds();
      assertFalse(RecordNoteUtil.adsEnabled || RecordNoteUtil.exportLimitsEnabled);
      assertFalse(RecordNoteUtil.loadAdsInto(activity, adLayout));
      assertEquals(0, adLayout.getChildCount());
      assertEquals(View.GONE, adLayout.getVisibility());
      assertEquals(0, RecordNoteUtil.adHeightCache);
    } finally {
      // Runs in finally so the static flags return to unpaid even when an assertion above fails.
      RecordNoteUtil.saveRecordNotePaid(activity, "no");
      RecordNoteUtil.checkPaidAndUpdateAds();
    }
    assertTrue(RecordNoteUtil.adsEnabled);
    // The free export row limit must not exceed the supported one.
    assertTrue(RecordNoteUtil.getFreeExportRowLimit(activity) <= RecordNoteUtil.getSupportedExportRowLimit(activity));
    assertTrue(RecordNoteUtil.getSize14(activity) < RecordNoteUtil.getSize140(activity));
  }

  private static boolean[] installedOn(Activity activity, String date) {
    // Writes the install date into the shared settings, then lets runHelper read it as the start
    // does, before both checks are queried.
    IniSettings info = IniSettings.getInstance();
    info.put("RFN_Install_YearMonthDay", date);
    RecordNoteUtil.runHelper(activity, info);
    return new boolean[] {RecordNoteUtil.isInstalledToday(), RecordNoteUtil.isInstalledWithin30Days()};
  }

  @Test
  public void installDateChecksReadTheDateAsTheStartWritesIt() {
    LocalDate today = LocalDate.now();
    // Past dates use the basic ISO form yyyyMMdd, today comes from nowIsoDate, and the empty
    // string gives a record with no date.
    String[] dates = {GeneralUtil.nowIsoDate(), today.minusDays(10).format(DateTimeFormatter.BASIC_ISO_DATE),
        today.minusDays(40).format(DateTimeFormatter.BASIC_ISO_DATE), ""};
    // Ten days back is within 30 days but not today; forty days back and an empty date pass
    // neither check.
    boolean[][] expected = {{true, true}, {false, true}, {false, false}, {false, false}};
    for (int i = 0; i < dates.length; i++) {
      boolean[] actual = installedOn(activity, dates[i]);
      assertEquals(dates[i], expected[i][0], actual[0]);
      assertEquals(dates[i], expected[i][1], actual[1]);
    }
  }

  @Test
  public void aSavedFormIsListedForItsTableAndReadBack() throws Exception {
    String content = "<FORM>\n<dbName>Shop</dbName>\n<tableName>Orders</tableName>\n<version>1.4</version>\n</FORM>";
    // The form is saved only when its dbName element matches the given database; the returned path
    // is the form's own, and the Other call shows null on a mismatch.
    String path = RecordNoteUtil.saveFileIfMatch("Shop", "OrderEntry", content);
    assertEquals(RecordNoteUtil.getFormPath("Shop", "OrderEntry"), path);
    assertNull(RecordNoteUtil.saveFileIfMatch("Other", "OrderEntry", content));

    // Forms are listed per table: the form naming Orders is found for Orders and not for Customer.
    ArrayList files = RecordNoteUtil.listFormFiles("Shop", "Orders");
    assertTrue(files.contains("OrderEntry.frm"));
    assertTrue(RecordNoteUtil.listFormFiles("Shop", "Customer").isEmpty());
    // The text read back is the saved content character for character.
    assertEquals(content, RecordNoteUtil.readFormText(activity, "Shop", "OrderEntry.frm"));
    assertTrue(RecordNoteUtil.hasFormInDb(activity, "Shop", "OrderEntry.frm"));
  }

  @Test
  public void theSessionMapDropsOnlyTheChangedTablesEntries() {
    // Keys follow database.table.name, the prefix that clearSessionPrefix uses to drop one table's
    // entries.
    RecordNoteUtil.putSessionValue("Shop.Orders.formSaved", 1);
    RecordNoteUtil.putSessionValue("Shop.Customer.formSaved", 2);
    RecordNoteUtil.clearSessionPrefix("Shop", "Orders");
    assertNull(RecordNoteUtil.getSessionValue("Shop.Orders.formSaved"));
    // The stored number comes back as its text.
    assertEquals("2", RecordNoteUtil.getSessionValueString("Shop.Customer.formSaved"));
    // resetSessionMap drops every entry, not just one table's.
    RecordNoteUtil.resetSessionMap();
    assertNull(RecordNoteUtil.getSessionValue("Shop.Customer.formSaved"));
  }

  @Test
  public void aTableTemplateGivesItsColumnScript() throws Exception {
    String asset = RecordNoteUtil.getTemplatePath("RecFormNote", "User");
    // The template asset yields the table's column definitions as one comma-separated script; a
    // missing template gives null.
    assertEquals("Code VARCHAR(20) NOT NULL, Name VARCHAR(40), Surname VARCHAR(40), Status BYTE",
        RecordNoteUtil.readBuildVersionFromAsset(activity, asset));
    assertNull(RecordNoteUtil.readBuildVersionFromAsset(activity, RecordNoteUtil.getTemplatePath("RecFormNote", "None")));
  }
}
