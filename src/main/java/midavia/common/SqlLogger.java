/*
 * Wraps one java.util.logging Logger that every SqlLogger instance shares through static fields.
 * The first constructor call loads the log properties and sets the logger level. Handlers are
 * attached lazily by isReady on the first debug, info, warn or error call, and the outcome is
 * cached in ready. Until configuration succeeds, messages go to System.out with a LogNotReady tag.
 * closeHandlers detaches the handlers and clears ready, so the next log call reuses the cached
 * properties to attach fresh handlers.
 */
package midavia.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * SSQL log sarmalayıcı (java.util.logging).
 *
 * <p>Ayarlar {@code logPropertyFile} ile verilen dosyadan, yoksa varsayılan dosyadan,
 * o da yoksa {@code /midavia/dbres/midaViaLog.properties} kaynağından okunur.
 */

public class SqlLogger  {

    private static final boolean ENABLED = false;

    private final String logName;

    /**
     * Shared by all instances and named after the first owner that created it. Later owners only
     * change the bracketed prefix on their messages.
     */
    private static Logger logger = null;
    private static Properties properties = null;
    private static SqlLogger instance = null;
    /**
     * Null means configuration has not been tried, true means handlers were attached, and false
     * means the attempt failed. A false value is not retried until closeHandlers resets it.
     */
    private static Boolean ready = null;

    private SqlLogger(Class claszOwner, String logOwner) {
        this.logName = logOwner;
        if (logger == null) {
            logger = getJavaLogger(logOwner);
        }
    }

    /**
     * Returns how many handlers were closed and removed. With no logger yet it returns 0 but still
     * resets ready.
     */
    public static int closeHandlers() {
        int result = 0;
        Logger currentLogger = logger;
        Handler[] handlers = currentLogger == null ? null : currentLogger.getHandlers();
        int count = handlers == null ? 0 : handlers.length;
        for (int index = 0; index < count; index++) {
            Handler handler = handlers[index];
            handler.close();
            currentLogger.removeHandler(handler);
            result++;
        }
        ready = null;
        return result;
    }

    /**
     * Builds one handler per comma-separated code found under the key handlerCodes. Each level
     * defaults to ALL, so the level of the logger does the filtering. A formatter name containing
     * LogFormatter selects LogRecordFormatter, any other name is loaded by class name, and
     * SimpleFormatter is the fallback. Codes containing FileHandler use pattern, limit (raised to
     * at least 100), count (at least 1) and append (true unless set). Other codes are class names,
     * and a code that cannot be loaded is skipped rather than counted.
     */
    private int addHandlers(Logger targetLogger, Properties properties, String handlerCodes) throws IOException {
        int result = 0;
        String[] codes = CommonUtils.splitByComma(properties.getProperty(handlerCodes));
        int count = codes == null ? 0 : codes.length;
        for (int index = 0; index < count; index++) {
            String code = codes[index];
            String levelName = properties.getProperty(code + ".level");
            Level level = parseLevel(levelName);
            if (level == null) {
                level = Level.ALL;
            }
            String formatterName = properties.getProperty(code + ".formatter");
            Formatter formatter = null;
            if (CommonUtils.hasLength(formatterName)) {
                if (formatterName.contains("LogFormatter")) {
                    formatter = new LogRecordFormatter();
                } else {
                    formatter = (Formatter) instantiate(formatterName);
                }
            }
            if (formatter == null) {
                formatter = new SimpleFormatter();
            }
            Handler handler = null;
            boolean isFileHandler = code != null && code.contains("FileHandler");
            if (isFileHandler) {
                String pattern = properties.getProperty(code + ".pattern");
                if (CommonUtils.isNullOrEmpty(pattern)) {
                    pattern = CommonUtils.logFilePath();
                }
                int limit = CommonUtils.toIntOrZero(properties.getProperty(code + ".limit"));
                if (limit < 100) {
                    limit = 100;
                }
                int count2 = CommonUtils.toIntOrZero(properties.getProperty(code + ".count"));
                if (count2 <= 0) {
                    count2 = 1;
                }
                boolean append = true;
                String appendText = properties.getProperty(code + ".append");
                if (!CommonUtils.isNullOrEmpty(appendText)) {
                    append = CommonUtils.isTrueText(appendText);
                }
                ensureDirectory(pattern);
                handler = createFileHandler(pattern, limit, count2, append);
            } else {
                // konsol handler gibi sınıf adı ile gelen handler
                handler = (Handler) instantiate(code);
            }
            if (handler == null) {
                continue;
            }
            handler.setLevel(level);
            handler.setFormatter(formatter);
            targetLogger.addHandler(handler);
            result++;
        }
        return result;
    }

    /**
     * On IOException, retries with withoutExtension(pattern) plus the attempt number (2, 3, up to
     * 9), then the extension. The parent path and separator are put back when pathSeparatorOf
     * finds one. That makes nine tries in all, and the failure of the ninth is rethrown.
     */
    private FileHandler createFileHandler(String pattern, int limit, int count, boolean append) throws IOException {
        FileHandler result = null;
        String currentPattern = pattern;
        int attempt = 1;
        while (true) {
            try {
                result = new FileHandler(currentPattern, limit, count, append);
                break;
            } catch (IOException ex) {
                attempt++;
                if (attempt >= 10) {
                    throw ex;
                }
                currentPattern =
                        CommonUtils.withoutExtension(pattern)
                                + Integer.toString(attempt);
                String extension = CommonUtils.extensionOf(pattern);
                if (CommonUtils.hasLength(extension)) {
                    currentPattern = currentPattern + "." + extension;
                }
                String separator = CommonUtils.pathSeparatorOf(pattern);
                if (separator != null) {
                    currentPattern = CommonUtils.parentPath(pattern) + separator + currentPattern;
                }
            }
        }
        return result;
    }

    /**
     * Caches one instance under the owner name SSqlDrv, whereas getLogger builds a new instance on
     * every call.
     */
    public static SqlLogger getInstance() {
        if (instance == null) {
            instance = getLogger("SSqlDrv");
        }
        return instance;
    }

    /**
     * Uses logOwner when it is non-null, otherwise the class name, and throws NullPointerException
     * when both are null. getLogger always passes a null class, so getLogger(null) throws.
     */
    private static SqlLogger createLogger(Class claszOwner, String logOwner) {
        String owner = logOwner;
        boolean ownerExists = owner != null;
        if (!ownerExists) {
            if (claszOwner == null) {
                throw new NullPointerException(
                        "claszOwner and logOwner is unknown!");
            }
            owner = claszOwner.getName();
        }
        return new SqlLogger(claszOwner, owner);
    }

    public static SqlLogger getLogger(String logOwner) {
        return createLogger(null, logOwner);
    }

    /**
     * The root key .level sets the logger level, with INFO when it is missing or cannot be parsed.
     */
    private void configureLevel(Logger targetLogger, Properties properties) {
        Level level = parseLevel(properties.getProperty(".level"));
        if (level == null) {
            level = Level.INFO;
        }
        targetLogger.setLevel(level);
    }

    /**
     * Having no handlers counts as a failure. Any exception is printed and reported as false
     * rather than thrown, which sends later messages to System.out.
     */
    private boolean configureLogger(Logger targetLogger, Properties properties) {
        boolean result = false;
        try {
            int handlerCount = addHandlers(targetLogger, properties, "handlers");
            if (handlerCount == 0) {
                throw new IllegalArgumentException("handlers ABSENT!");
            }
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Properties are read as UTF-8 whichever source is chosen. A missing bundled resource raises
     * RuntimeException, and the stream is closed even when parsing fails.
     */
    private Properties loadProperties() throws IOException {
        String logPropertyFileName = "logPropertyFile";
        String propertyPath = CommonUtils.translate(logPropertyFileName);
        boolean pathAbsent = CommonUtils.isNullOrEmpty(propertyPath);
        if (pathAbsent) {
            propertyPath = CommonUtils.logConfigPath();
        }
        File f = new File(propertyPath);
        InputStream fis = null;
        boolean absent = !f.exists();
        if (absent) {
            String resourceName = "/midavia/dbres/midaViaLog.properties";
            fis = SqlLogger.class.getResourceAsStream(resourceName);
            if (fis == null) {
                throw new RuntimeException(
                        "logResourceName:" + resourceName + " is UNKNOWN!");
            }
        } else {
            fis = new FileInputStream(f);
        }
        Properties result = new Properties();
        try {
            result.load(new InputStreamReader(fis, Charset.forName("UTF-8")));
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Wraps any load failure in RuntimeException, so constructing a SqlLogger fails when no
     * properties can be read. The static fields are set only after loading and level setup
     * succeed, so a failed attempt leaves logger null for the next constructor to retry.
     */
    private synchronized Logger getJavaLogger(String logOwner) {
        if (logger != null) {
            return logger;
        }
        Logger result;
        try {
            Logger jlogger = Logger.getLogger(logOwner);
            Properties props = loadProperties();
            configureLevel(jlogger, props);
            logger = jlogger;
            properties = props;
            result = jlogger;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
        return result;
    }

    private boolean isReady() {
        Logger currentLogger = logger;
        if (ready == null && currentLogger != null) {
            ready = configureLogger(currentLogger, properties);
        }
        return ready != null && ready;
    }

    /**
     * Creates the parent directories of the pattern so that FileHandler can open its file. It
     * returns false when the pattern has no parent part or creation fails, and addHandlers ignores
     * the result.
     */
    private boolean ensureDirectory(String pattern) {
        boolean result = false;
        String directory = CommonUtils.parentPath(pattern);
        boolean absent = CommonUtils.isNullOrEmpty(directory);
        if (absent) {
            return false;
        }
        try {
            result = FileUtils.makeDirs(directory);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Loads the class through the system class loader and its no-argument constructor. Any failure
     * yields null, which callers handle with a fallback or a skip.
     */
    private Object instantiate(String code) {
        Object result = null;
        try {
            result = ClassLoader.getSystemClassLoader().loadClass(code).newInstance();
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Accepts level names or numbers that Level.parse knows. Empty or unknown text gives null, so
     * callers apply their own defaults.
     */
    private Level parseLevel(String name) {
        try {
            if (CommonUtils.hasLength(name)) {
                return Level.parse(name);
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Reaches handlers only when the logger level allows FINE, which the default INFO does not.
     */
    public void debug(String message) {
        String line = "[" + logName + "] " + message;
        if (isReady()) {
            logger.fine(line);
        } else {
            System.out.println("[LogNotReady:Debug]" + line);
        }
    }

    public void info(String message) {
        String line = "[" + logName + "] " + message;
        if (isReady()) {
            logger.info(line);
        } else {
            System.out.println("[LogNotReady:Info]" + line);
        }
    }

    /**
     * Reflects only the logger level, not whether handlers are attached, and is false before any
     * logger exists.
     */
    public boolean isDebugEnabled() {
        return logger != null && logger.isLoggable(Level.FINE);
    }

    public void warn(String message) {
        String line = "[" + logName + "] " + message;
        if (isReady()) {
            logger.warning(line);
        } else {
            System.out.println("[LogNotReady:Warn]" + line);
        }
    }

    public boolean isInfoEnabled() {
        return logger != null && logger.isLoggable(Level.INFO);
    }

    public void error(String message) {
        String line = "[" + logName + "] " + message;
        if (isReady()) {
            logger.severe(line);
        } else {
            System.out.println("[LogNotReady:Error]" + line);
        }
    }
}
