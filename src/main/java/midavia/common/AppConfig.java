/*
 * Loads a process-wide table of name/value settings from the file at CommonUtils.iniFilePath and
 * serves them by name. The first getInstance call builds the single instance, reads the file into
 * a Properties table and then calls CommonUtils.resetCaches. Later calls return that same instance
 * without reading the file again.
 */
package midavia.common;

import java.util.ArrayList;
import java.util.Properties;

public class AppConfig {

    private static AppConfig instance = null;

    private Properties properties = null;

    private String configPath = null;
    private java.io.File configFile = null;

    private AppConfig() {
    }

    synchronized public static AppConfig getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new AppConfig();

        // If loading fails, the half-built instance is dropped and the error is rethrown
        // unchecked, so the next getInstance call starts over.
        try {
            instance.init();
        } catch (Exception ex) {
            instance = null;
            throw new RuntimeException(ex);
        }

        return instance;
    }

    private void init() {
        initPaths();
        refreshCaches();
    }

    private void initPaths() {
        if (configFile == null) {
            configPath = CommonUtils.iniFilePath();
            configFile = new java.io.File(configPath);
        }

        loadProperties();
    }

    private void loadProperties() {
        if (properties == null) {
            properties = new Properties();
        } else {
            properties.clear();
        }

        // A missing file is not an error: the table stays empty and getProperty returns null for
        // every name.
        if (configPath == null || configFile == null || !configFile.exists()) {
            return;
        }

        ArrayList lines = FileUtils.readFileLines(configPath);
        int count = lines == null ? 0 : lines.size();
        int indexValue = -1;
        String line = null;
        String name = null;
        String value = null;

        for (int i = 0; i < count; i++) {
            // A line wrapped in braces is decoded first, and the comment and '=' checks below run
            // on the decoded text.
            line = Base64InputStream.decodeIfWrapped((String) lines.get(i));
            if (CommonUtils.isNullOrEmpty(line)) {
                continue;
            }

            if (line.startsWith("#")) {
                continue;
            }

            indexValue = line.indexOf('=');
            // A line needs a non-empty name before its first '='. For "a=b=c" the name is "a" and
            // the value is "b=c"; "=x" is dropped, and a repeated name keeps its last value.
            boolean expression = indexValue > 0;
            if (expression) {
                name = CommonUtils.trimText(line.substring(0, indexValue));
                value = CommonUtils.trimText(line.substring(indexValue + 1));
                properties.put(name, value);
            }
        }
    }

    private void refreshCaches() {
        CommonUtils.resetCaches();
    }

    public String getProperty(String name) {
        if (CommonUtils.isNullOrEmpty(name)
            || properties == null) {
            return null;
        }
        return properties.getProperty(name);
    }
}
