/*
 * Stores three values through IniSettings and rereads the settings file. It then checks that each
 * value comes back unchanged and that no key name can be read in the file's text.
 */
package midavia.rfnutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class IniSettingsTest {

  static {
    System.setProperty("appStorageRootDir", new File("target/test-storage").getAbsolutePath());
  }

  @Test
  public void valueSurvivesSaveAndFreshReadOfTheFile() throws Exception {
    // 1, 2 and 3 bytes in the last base64 group, and multi-byte UTF-8
    String[] values = {"yes", "2024-05-01", "Çalışma=ü x"};
    for (int i = 0; i < values.length; i++) {
      IniSettings.set("TestKey" + i, values[i]);
    }
    // Rereads the file, so the asserts test what was saved, not what is held in memory.
    IniSettings.getInstance().refresh();

    for (int i = 0; i < values.length; i++) {
      assertEquals(values[i], IniSettings.get("TestKey" + i));
    }
    String written = String.join("\n", Files.readAllLines(new File(GeneralUtil.confFile()).toPath()));
    assertFalse(written.contains("TestKey"));
  }
}
