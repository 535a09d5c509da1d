/*
 * Checks the text forms the engine writes for settings. With encoding on, writeIniFile must put
 * every non-empty line inside braces, and parseIni must return the same nested section map.
 * IniText.encode must change the text while keeping its byte length in UTF-8 and UTF-16, and
 * decode and decodeText must reverse it. A class setup points the engine's storage at a temporary
 * directory when none is set.
 */
package midavia.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.junit.Rule;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The text forms of the engine's settings and data files. */
public class IniFormatTest {

    @BeforeClass
    public static void appStorageOffDevice() throws Exception {
        // Without it the engine's settings would look for Android's external storage.
        if (System.getProperty("appStorageRootDir") == null) {
            System.setProperty("appStorageRootDir", java.nio.file.Files.createTempDirectory("engine").toString());
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void encodedSettingsReadBackUnchanged() throws Exception {
        // LinkedHashMap keeps the insertion order, so sections and keys are written in a known
        // order.
        HashMap users = new LinkedHashMap();
        // An equals sign inside a value and Turkish letters in a key and a value check that
        // encoding protects the separator and non-ASCII text.
        users.put("admin", "pw=with=equals");
        users.put("Şule", "ğüşiöç 1.5");
        HashMap ini = new LinkedHashMap();
        ini.put("[DbUsers]", users);
        ini.put("[DbAttributes]", new LinkedHashMap(java.util.Map.of("DbVersion", "1.2")));
        String path = new File(folder.getRoot(), "db.ini").getPath();

        assertTrue(CommonUtils.writeIniFile(path, ini, true));
        String written = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        for (String line : written.split("\\R")) {
            assertTrue(line, line.isEmpty() || (line.startsWith("{") && line.endsWith("}")));
        }
        // The parsed map equals the written one, sections and values alike.
        assertEquals(ini, CommonUtils.parseIni(path));
    }

    @Test
    public void iniTextRoundTripKeepsWidth() throws Exception {
        String text = " Table_1 (x,y) 'a' = ~!ğ€ ";
        String encoded = IniText.encode(text);

        assertNotEquals(text, encoded);
        // Equal byte lengths in both encodings mean the encoded text takes the same room as the
        // original.
        assertEquals(text.getBytes(StandardCharsets.UTF_8).length, encoded.getBytes(StandardCharsets.UTF_8).length);
        assertEquals(text.getBytes("UTF-16").length, encoded.getBytes("UTF-16").length);
        // Blanks stay blanks, so trimming a stored field before decoding loses nothing.
        assertEquals(text.trim(), IniText.decode(encoded.trim()));
        // decodeText restores the text including its outer blanks.
        assertEquals(text, IniText.decodeText(encoded));
    }
}
