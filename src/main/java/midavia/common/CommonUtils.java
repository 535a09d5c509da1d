package midavia.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

public class CommonUtils {

    private static final byte UNSET_LEVEL = -1;
    private static final String SYSTEM_TEST_MODE_KEY = "systemTestMode";
    private static final byte LEVEL_NONE = 0;
    private static final byte LEVEL_BASIC = 1;
    private static final byte LEVEL_DETAIL = 2;
    private static final byte LEVEL_FULL = 3;
    private static final byte LEVEL_TRACE = 4;
    private static final String CONF_DIR_NAME = "confSSql";
    private static final String APP_NAME = "midaVia";
    private static final String INI_FILE_NAME = "midaVia.ini";
    private static final String LOG_FILE_NAME = "midaVia.log";
    private static final String APP_FOLDER_NAME = "MidaVia";
    private static final String TURKISH_LANG = "tr";
    private static final String TURKISH_COUNTRY = "TR";
    private static final String YES_TR = "evet";
    private static final String NO_TR = "hayir";
    private static final String TRUE_STR = "true";
    private static final String FALSE_STR = "false";
    private static final String INTEGER_PATTERN = "##0";
    private static final char DAY_CHAR = 'd';
    private static final char MONTH_CHAR = 'M';
    private static final char YEAR_CHAR = 'y';
    public  static final String VERSION = "1.3";
    public static final Double CLIENT_VERSION = Double.valueOf(VERSION);
    private static final String HOUR_PATTERN = "HH";
    private static final String MINUTE_PATTERN = "mm";
    private static final String SECOND_PATTERN = "ss";
    private static final String TIME_SEPARATOR = ":";
    private static final String TIME_PATTERN = HOUR_PATTERN + TIME_SEPARATOR + MINUTE_PATTERN + TIME_SEPARATOR + SECOND_PATTERN;
    private static final String DOT = ".";
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public static final String FILE_SEPARATOR = System.getProperty("file.separator");
    public static final byte[] SINGLE_BYTE_ARRAY = new byte[1];
    private static boolean debugEnabled = false;

    private static String zeroPadTwo(Object number) {
        return padRight2(number, 2, '0');
    }

    public static String valueAfterEquals(String value) {
        return substringAfter(value, "=");
    }

    public static boolean isTraceLevel() {
        return systemTestLevel() >= LEVEL_TRACE;
    }

    public static boolean isFullLevel() {
        return systemTestLevel() >= LEVEL_FULL;
    }

    public static boolean isDetailLevel() {
        return systemTestLevel() >= LEVEL_DETAIL;
    }

    public static boolean isBasicLevel() {
        return systemTestLevel() >= LEVEL_BASIC;
    }

    /*
     * Converts the value to the smallest fitting number type; texts with more than
     * 15 integer digits become BigDecimal, more than 40 are rejected.
     */
    private static Number toNumber(Object value) {
        Number numberValue = null;
        if ((value != null) && !(value instanceof Number)) {
            String text = value.toString();
            if (!fitsLength(text, 40)) {
                throw new NumberFormatException("Too big value!");
            } else if (!fitsLength(text, 15)) {
                return new BigDecimal(text);
            }
            Double doubleValue = Double.valueOf(text);
            Long lValue = doubleValue.longValue();
            if (doubleValue != lValue.doubleValue()) {
                return doubleValue;
            }
            if (fitsInByte(lValue)) {
                return lValue.byteValue();
            } else if (fitsInShort(lValue)) {
                return lValue.shortValue();
            } else if (fitsInInt(lValue)) {
                return lValue.intValue();
            }
            return lValue;
        } else {
            numberValue = (Number) value;
        }
        return numberValue;
    }

    public static HashMap parseIni(String data) {
        HashMap section = null;
        HashMap result = null;
        try {
            ArrayList lines = readFileLines(data);
            String header = null;
            int size = sizeOf(lines);
            if (lines != null) {
                result = new LinkedHashMap();
            }
            for (int i = 0; i < size; i++) {
                String line = (String) lines.get(i);
                if (!isNullOrEmpty(line)) {
                    line = Base64InputStream.decodeIfWrapped(line);
                    if (!line.startsWith("#")) {
                        if (line.startsWith("[") && line.endsWith("]")) {
                            header = line;
                        } else {
                            int equalPos = line.indexOf("=");
                            if (header != null) {
                                section = ((HashMap) result.get(header));
                                if (section == null) {
                                    section = new LinkedHashMap();
                                    result.put(header, section);
                                }
                                String value = null;
                                if (equalPos >= 0) {
                                    String name = line.substring(0, equalPos);
                                    value = line.substring(equalPos + 1);
                                    line = name;
                                }
                                section.put(trimText(line), trimText(value));
                            }
                        }
                    }
                }
            }
        } catch (Exception exc) {
            throw exc;
        }
        return result;
    }

    public static void resetCaches() {
        currentLocale = null;
        resourceBundle = null;
        datePattern = null;
        datetimePattern = null;
        if (testModeLevel <= LEVEL_BASIC) {
            testModeLevel = UNSET_LEVEL;
        }
    }

    public static String pathSeparatorOf(String value) {
        if (isNullOrEmpty(value)) {
            return null;
        } else if (value.contains("/")) {
            return "/";
        } else if (value.contains("\\")) {
            return "\\";
        }
        return null;
    }

    private static byte DB_FILE_ENCODE_LEVEL = 1; // negative: read from configuration, 0: no, 1 or more: yes

    public static boolean isDbFileEncodeEnabled() {
        if (DB_FILE_ENCODE_LEVEL >= 0) {
            return (DB_FILE_ENCODE_LEVEL >= 1);
        }
        return !isNoValue(translate("dbFileEncode"));
    }

    private static boolean isNumber(Object value) {
        return (value instanceof Number);
    }

    private static long lastNanoTime = 0;

    /*
     * Returns a unique, increasing value in nanosecond units based on the current time.
     */
    public synchronized static long nextUniqueNanoTime() {
        long nanoTime = System.currentTimeMillis();
        long n1 = lastNanoTime / 1000000L;
        long n2 = nanoTime * 1000000L;
        if (nanoTime != n1) {
            lastNanoTime = n2;
        } else if ((lastNanoTime - n2) + 1 < 1000000L) {
            lastNanoTime++;
        } else {
            return nextUniqueNanoTime();
        }
        return lastNanoTime;
    }

    public static String parentPath(String path) {
        if (isNullOrEmpty(path)) {
            return null;
        }
        String pathSeparator = pathSeparatorOf(path);
        if (pathSeparator == null) {
            return null;
        }
        int lastPos = path.lastIndexOf(pathSeparator);
        if (lastPos < 0) {
            return null;
        }
        return substringRange(path, 0, lastPos);
    }

    private static boolean isDouble(Object value) {
        return (value instanceof Double);
    }

    public static String fileNameOf(String path) {
        if (isNullOrEmpty(path)) {
            return path;
        }
        String parentDir = parentPath(path);
        return hasLength(parentDir) ? substringFrom(path, lengthOf(parentDir) + 1) : path;
    }

    public static String extensionOf(String path) {
        if (isNullOrEmpty(path)) {
            return path;
        }
        int lastPos = path.lastIndexOf(".");
        String extension = null;
        if (lastPos >= 0) {
            extension = substringFrom(path, lastPos + 1);
        }
        return extension;
    }

    private static Date currentDate = null;

    public static Date currentDate() {
        if (currentDate == null) {
            currentDate = now();
        }
        return currentDate;
    }

    private static boolean isFloat(Object value) {
        return (value instanceof Float);
    }

    private static String capitalizedLanguageCode() {
        Locale locale = currentLocale();
        return locale == null ? null : capitalize(locale.getLanguage());
    }

    public static String withoutExtension(String path) {
        path = fileNameOf(path);
        int lastPos = path == null ? -1 : path.lastIndexOf(".");
        return (lastPos >= 0) ? substringRange(path, 0, lastPos) : path;
    }

    private static boolean isInteger(Object value) {
        return (value instanceof Integer);
    }

    private static AppConfig messages = null;

    private static AppConfig messages() {
        if (messages == null) {
            messages = AppConfig.getInstance();
        }
        return messages;
    }

    private static boolean isShort(Object value) {
        return (value instanceof Short);
    }

    private static void initDatePatterns() {
        if (isTurkishLocale()) {
            datePattern = DATE_DOT_FORMAT;
            datetimePattern = DATETIME_DOT_FORMAT;
            return;
        }
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        String pattern = null;
        if (dateFormat instanceof SimpleDateFormat) {
            pattern = ((SimpleDateFormat) dateFormat).toPattern();
        }
        int length = lengthOf(pattern);
        boolean containsSpace = false;
        short yearCharCount = 0;
        char separator = '\0';
        char ch;
        for (int i = 0; i < length; i++) {
            ch = pattern.charAt(i);
            if (ch == 'y') {
                yearCharCount++;
            } else if (ch == ' ') {
                containsSpace = true;
            } else if (!(((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z')) || ((ch >= '0') && (ch <= '9')))) {
                if (separator == '\0') {
                    separator = ch;
                }
            }
        }
        if (containsSpace) {
            String ch2 = "";
            if (separator <= '\0') {
                ch2 = ".";
                separator = ch2.charAt(0);
            }
            pattern = replaceAll(pattern, " ", ch2);
        }
        if (separator > '\0') {
            if ((yearCharCount != 4) && (yearCharCount > 0)) {
                pattern = replaceFirst(pattern, repeatChar(yearCharCount, 'y'), repeatChar(4, 'y'));
            }
            datePattern = pattern;
            datetimePattern = datePattern + " " + TIME_PATTERN;
        } else {
            datePattern = DATE_DOT_FORMAT;
            datetimePattern = DATETIME_DOT_FORMAT;
        }
    }

    private static int messageCount = 0;

    public static void printLine(String text) {
        messageCount++;
        System.out.println(messageCount + ". " + text);
    }

    private static boolean isByte(Object value) {
        return (value instanceof Byte);
    }

    public final static BigDecimal ZERO_DECIMAL = BigDecimal.valueOf(0);
    public final static BigDecimal ONE_DECIMAL = BigDecimal.valueOf(1);

    private static String dateTimeMillisPattern() {
        return datetimePatternNow() + "." + MILLIS_PATTERN;
    }

    public static String fileTypeCodeOf(String path) {
        if (isNullOrEmpty(path)) {
            return path;
        } else if (path.endsWith("Adm.sdb")) {
            return path;
        } else if (path.endsWith("A.sdb")) {
            return path;
        }
        String fileCode = path;
        String pathSeparator = pathSeparatorOf(path);
        String dir = null;
        int lastPos;
        if ((pathSeparator == null) || ((lastPos = path.lastIndexOf(pathSeparator)) < 0)) {
        } else {
            dir = substringRange(path, 0, lastPos);
        }
        if (dir != null) {
            fileCode = substringFrom(path, lengthOf(dir) + 1);
        }
        String extension = null;
        lastPos = fileCode.lastIndexOf(".");
        if (lastPos >= 0) {
            extension = substringFrom(fileCode, lastPos + 1);
        }
        fileCode = TextCodec.shortCode(fileCode);
        fileCode = (equalsNullSafe(extension, "stb") ? "T" : equalsNullSafe(extension, "sin") ? "X" : equalsNullSafe(extension, "sdt") ? "L" : equalsNullSafe(extension, "sdb") ? "D" : "") + fileCode;
        if (dir != null) {
            fileCode = dir + pathSeparator + fileCode;
        }
        return fileCode;
    }

    private static Calendar calendarWithoutMillis() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    public static HashMap newRequest(String operation) {
        HashMap request = new HashMap();
        request.put("operation", operation);
        request.put("clientVersion", CLIENT_VERSION);
        return request;
    }

    private static byte testModeLevel = (1 != 2) ? UNSET_LEVEL : LEVEL_FULL;

    private static byte systemTestLevel() {
        if (testModeLevel < 0) {
            testModeLevel = (byte) toShortOrZero(resourceText(SYSTEM_TEST_MODE_KEY));
        }
        return testModeLevel;
    }

    private static ResourceBundle resourceBundle = null;

    private static String bundleString(String key) {
        if (resourceBundle == null) {
            String baseName = "Res" + capitalizedLanguageCode();
            resourceBundle = ResourceBundle.getBundle("midavia.dbres." + baseName);
            logIfEnabled(
                    "***Dikkat(1 kez)! Loading resourceBundle class name: " + baseName
            );
        }
        return (String) resourceBundle.getString(key);
    }

    /*
     * Code derived from today's date, checked by isAdminSerial.
     */
    private static long computeSerialHash() {
        String ymdFormat = YEAR_DIGITS + MONTH_DIGITS + DAY_DIGITS;
        long ymdCode = toLongOrZero(formatDateWith(now(), ymdFormat));
        return (ymdCode * ymdCode) / 1453;
    }

    private static String capitalize(String text) {
        text = toUpperCaseEnglish(substringRange(text, 0, 1)) + substringFrom(text, 1);
        return text;
    }

    private static SimpleDateFormat newDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }

    private static int firstInvalidCharIndex(String value) {
        if (value == null) {
            return -1;
        }
        int len = lengthOf(value);
        if (len > 10) {
            len = 10;
        }
        char ch;
        for (int i = 0; i < len; i++) {
            ch = value.charAt(i);
            if (((ch < '0') || (ch > '9')) && ((ch < 'A') || (ch > 'Z')) && ((ch < 'a') || (ch > 'z')) && (ch != ' ') && (ch != ':')) {
                return i;
            }
        }
        return -1;
    }

    private static ArrayList readFileLines(String path) {
        return FileUtils.isUrl(path) ? FileUtils.readResourceLines(path) : FileUtils.readFileLines(path);
    }

    private static void logIfEnabled(String text) {
        if (isBasicLevel()) {
            printLine(text);
        }
    }

    public static byte toByteOr(Object value, byte defaultValue) {
        return ((byte) toLongOr(value, defaultValue));
    }

    public static double roundMoney(double value) {
        return roundTo(value, 2);
    }

    public static double roundTo(double value, int digitsAfterComma) {
        if (value == 0.0) {
            return value;
        } else if (digitsAfterComma == 0) {
            return roundToLong(value);
        } else {
            double multiple = digitsAfterComma == 2 ? 100.0 : Math.pow(10.0, digitsAfterComma);
            return ((double) Math.round(value * multiple)) / multiple;
        }
    }

    public static double fractionPart(Number value, int digitsAfterComma) {
        String doubleText = toText(value);
        String fraction = substringAfter(doubleText, ".");
        if (fraction == null) {
            return 0.0;
        }
        String fractionText = (doubleText.startsWith("-") ? "-0." : "0.") + fraction;
        return roundTo(Double.parseDouble(fractionText), digitsAfterComma);
    }

    public static double toDoubleOr(Object value, double defaultValue) {
        double dValue = defaultValue;
        if (value == null) {
        } else if (isFloatingPoint(value) || isBigDecimal(value)) {
            dValue = ((Number) value).doubleValue();
        } else {
            if (!(value instanceof String)) {
                value = value.toString();
            }
            dValue = parseDoubleOr((String) value, defaultValue);
        }
        return dValue;
    }

    public static double parseDoubleOr(String value, double defaultValue) {
        double dValue = defaultValue;
        if (isNullOrEmpty(value)) {
        } else {
            try {
                dValue = parseLocaleDouble(value);
            } catch (Exception exc) {
                // keeps the default value
            }
        }
        return dValue;
    }

    public static int sizeOf(ArrayList row) {
        return row == null ? 0 : row.size();
    }

    public static int monthOf(Calendar calendar) {
        return calendar.get(Calendar.MONTH) + 1;
    }

    public static int lengthOf(byte[] array) {
        return array == null ? 0 : array.length;
    }

    public static int lengthOf(Object[] array) {
        return array == null ? 0 : array.length;
    }

    public static int lengthOf(String[] array) {
        return array == null ? 0 : array.length;
    }

    public static int indexOfString(String[] array, String item) {
        return indexOfString(array, item, false);
    }

    public static int indexOfString(String[] array, String item, boolean ignoreCase) {
        int index = -1;
        int len = lengthOf(array);
        if (len == 0) {
        } else {
            String loopItem;
            for (int i = 0; i < len; i++) {
                loopItem = array[i];
                if (ignoreCase) {
                    if (equalsIgnoreCaseNullSafe(loopItem, item)) {
                        index = i;
                        break;
                    }
                } else if (equalsNullSafe(loopItem, item)) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    public static int lengthOf(short[] array) {
        return array == null ? 0 : array.length;
    }

    private static long minutesBetween(long startTime, long endTime) {
        return (endTime - startTime) / 60000L;
    }

    public static long toLongOr(Object value, long defaultValue) {
        long longValue = defaultValue;
        try {
            if (value != null) {
                if (value instanceof Number) {
                    longValue = ((Number) value).longValue();
                } else if (value instanceof String) {
                    longValue = Long.parseLong((String) value);
                } else {
                    longValue = Long.parseLong(value.toString());
                }
            }
        } catch (Exception exc) {
            longValue = defaultValue;
        }
        return longValue;
    }

    public static long millisBetween(Date date1, Date date2) {
        date1 = (date1 == null) ? now() : date1;
        date2 = (date2 == null) ? now() : date2;
        return (date2.getTime() - date1.getTime());
    }

    private static Byte toByteOr(Object value, Byte defaultValue) {
        Byte bValue = defaultValue;
        try {
            if ((value == null) || (value instanceof Byte)) {
                bValue = (Byte) value;
            } else if (value instanceof Number) {
                bValue = ((Number) value).byteValue();
            } else {
                bValue = Byte.valueOf(value.toString());
            }
        } catch (Exception exc) {
        }
        return bValue;
    }

    private static Double toDoubleOr(Object value, Double defaultValue) {
        Double dValue = defaultValue;
        try {
            if ((value == null) || (value instanceof Double)) {
                dValue = (Double) value;
            } else if (value instanceof Number) {
                dValue = ((Number) value).doubleValue();
            } else {
                dValue = Double.valueOf(value.toString());
            }
        } catch (Exception exc) {
        }
        return dValue;
    }

    private static Long toLongOr(Object value, Long defaultValue) {
        Long lValue = defaultValue;
        try {
            if ((value == null) || (value instanceof Long)) {
                lValue = (Long) value;
            } else if (value instanceof Number) {
                lValue = ((Number) value).longValue();
            } else {
                lValue = Long.valueOf(value.toString());
            }
        } catch (Exception exc) {
        }
        return lValue;
    }

    private static Number toNumberOr(Object value, Number defaultValue) {
        Number nValue = defaultValue;
        try {
            return toNumber(value);
        } catch (Exception exc) {
        }
        return nValue;
    }

    /** The packages of the classes that a server's answer holds, beside the project's own. */
    private static final List<String> REPLY_PACKAGES = Arrays.asList("java.lang", "java.util", "java.math", "java.sql");

    /*
     * Reads a server's answer, refusing any class that an answer does not hold.
     */
    public static ObjectInputStream newReplyInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName().replaceFirst("^\\[+L(.*);$", "$1");
                int dot = name.lastIndexOf('.');
                if (!name.matches("\\[+[ZBCSIJFD]") && !name.startsWith("midavia.")
                        && (dot < 0 || !REPLY_PACKAGES.contains(name.substring(0, dot)))) {
                    throw new InvalidClassException(desc.getName(), "not a class of a server answer");
                }
                return super.resolveClass(desc);
            }
        };
    }

    /*
     * Writes the request to the server socket and reads back its answer.
     */
    public static Object sendSocketRequest(String hostName, int portNumber, HashMap request) throws SQLException {
        Socket socket = null;
        ObjectOutputStream output = null;
        ObjectInputStream input = null;
        Object result = null;

        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(hostName, portNumber), 30000);

            output = new ObjectOutputStream(socket.getOutputStream());
            output.writeObject(request);

            input = newReplyInputStream(socket.getInputStream());
            result = input.readObject();

        } catch (OutOfMemoryError ex) {
            String msg = resourceText("OutOfMemoryError") + "(ClientSend):" + nullToEmpty(ex.getMessage());
            throw new SQLException(msg);
        } catch (Exception ex) {
            throw wrapSqlException("DataBySocket", ex);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
        return result;
    }

    public static String repeatChar(int count, char chr) {
        String text = "";
        if (count <= 0) {
            text = "";
        } else if (count == 1) {
            text = String.valueOf(chr);
        } else {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < count; i++) {
                builder.append(chr);
            }
            text = builder.toString();
        }
        return text;
    }

    public static String dateTextOf(int day, int month, int year) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.YEAR, year);
        truncateToDay(calendar);
        return formatDateOf(calendar);
    }

    public static String describeException(Exception exception) {
        return describeException(exception, 0);
    }

    public static String describeException(Exception exception, int stackLimit) {
        String desc = null;
        if (exception == null) {
        } else {
            String excName = null;
            if (exception instanceof NullPointerException) {
                excName = "NPE";
            } else if (exception instanceof IndexOutOfBoundsException) {
                excName = "IOB";
            }
            if (excName != null) {
                stackLimit = (stackLimit < 3) ? 3 : stackLimit;
                desc = excName + ", ";
            } else {
                desc = "(" + exception.getClass().getName() + ")" + exception.getMessage();
                if (stackLimit <= 0) {
                    return desc;
                }
            }
            desc += stackTraceText(exception, stackLimit);
        }
        return desc;
    }

    public static String toText(Object value) {
        return toTextLimited(value, 0);
    }

    public static String toTextLimited(Object value, int length) {
        String text = null;
        if (value == null) {
        } else if (value instanceof String) {
            text = (String) value;
            if (length > 0) {
                text = truncateTo(text, length);
            }
        } else if (value instanceof byte[]) {
            text = blobPreviewLimited((byte[]) value, length);
        } else {
            text = value.toString();
        }
        return text;
    }

    public static String padRight(Object textValue, int length, char padChar) {
        String text = toDisplayString(textValue);
        int padCount = length - lengthOf(text);
        return nullToEmpty(text) + repeatChar(padCount, padChar);
    }

    public static String resourceText(String key) {
        String value;
        try {
            value = bundleString(key);
        } catch (Exception exc) {
            value = "(res.key?)" + key;
        }
        return value;
    }

    public static String substringFrom(String value, int start) {
        int len = lengthOf(value);
        if (len <= 0) {
            return value;
        } else if (start >= len) {
            return "";
        }
        String subStr = null;
        try {
            subStr = value.substring(start);
        } catch (Exception exc) {
            subStr = "";
        }
        return subStr;
    }

    public static String substringRange(String value, int start, int end) {
        int len = lengthOf(value);
        if (len <= 0) {
            return value;
        } else if (start >= len) {
            return "";
        }
        String subStr = null;
        try {
            subStr = value.substring(start, ((end > len) ? len : end));
        } catch (Exception exc) {
            subStr = "";
        }
        return subStr;
    }

    /*
     * Converts a year-first date text to day-first order and replaces its separator
     * with the one used in the pattern.
     */
    public static String normalizeDateText(String dateText, String pattern){
        int dateSepPos = firstInvalidCharIndex(dateText);
        if (dateSepPos < 0) {
            return dateText;
        }
        int patternSepPos = firstInvalidCharIndex(pattern);
        if (patternSepPos < 0) {
            return dateText;
        }
        char dateSep = dateText.charAt(dateSepPos);
        char patternSep = pattern.charAt(patternSepPos);
        int len = lengthOf(dateText);
        String sampleText = dateText;
        int sampleEnd = (len < 10) ? len : 10;
        int lastDateSepPos = dateText.lastIndexOf(dateSep);
        if (lastDateSepPos > 0) {
            int afterTimePos = dateText.indexOf(' ', lastDateSepPos + 1);
            if (afterTimePos > 0) {
                sampleEnd = afterTimePos;
            }
            if ((dateSepPos == 4) && (patternSepPos == 2) && (lastDateSepPos < sampleEnd)) {
                String year = dateText.substring(0, dateSepPos);
                String day = dateText.substring(dateSepPos + 1, lastDateSepPos);
                sampleText = dateText.substring(lastDateSepPos + 1, sampleEnd);
                sampleText += ("" + dateSep + day + dateSep + year);
                if (len > sampleEnd) {
                    sampleText += dateText.substring(sampleEnd);
                }
            }
        }
        if (equalsNullSafe(dateSep, patternSep)) {
            return sampleText;
        } else if (len <= sampleEnd) {
            return replaceAll(sampleText, "" + dateSep, "" + patternSep);
        }
        return (replaceAll(sampleText.substring(0, sampleEnd), "" + dateSep, "" + patternSep) + sampleText.substring(sampleEnd));
    }

    public static String formatTemplate(String key, String arg0, String arg1) {
        return formatMessage(key, arg0, arg1, null, null);
    }

    public static String formatTemplate(String key, String arg0, String arg1, String arg2) {
        return formatMessage(key, arg0, arg1, arg2, null);
    }

    /*
     * Replaces {0}..{3} of the resource text with the given values, stopping at the first null value.
     */
    public static String formatMessage(String key, String arg0, String arg1, String arg2, String arg3) {
        String nextMsg = resourceText(key);
        if (arg0 == null) {
            return nextMsg;
        }
        nextMsg = replaceAll(nextMsg, "{0}", arg0);
        if (arg1 == null) {
            return nextMsg;
        }
        nextMsg = replaceAll(nextMsg, "{1}", arg1);
        if (arg2 == null) {
            return nextMsg;
        }
        nextMsg = replaceAll(nextMsg, "{2}", arg2);
        if (arg3 == null) {
            return nextMsg;
        }
        return replaceAll(nextMsg, "{3}", arg3);
    }

    public static String findParamValue(String param, String paramName, boolean paramNameCaseSensitive, String delimiterChars) {
        if (isNullOrEmpty(param) || isNullOrEmpty(paramName)) {
            return null;
        }
        int index = param.indexOf(paramName + "=");
        if (index < 0) {
            if (!paramNameCaseSensitive) {
                index = toLowerCaseSafe(param).indexOf(toLowerCaseSafe(paramName) + "=");
            }
            if (index < 0) {
                return null;
            }
        }
        if (index >= 1) {
            char ch = param.charAt(index - 1);
            if ((delimiterChars.indexOf(ch) < 0) && (ch != '\n') && (ch != ' ')) {
                // The match is the end of another parameter name; search the rest of the text.
                return findParamValue(
                        param.substring(index + 1),
                        paramName,
                        paramNameCaseSensitive,
                        delimiterChars
                );
            }
        }
        int endIndex = index + (paramName.length() + 1/*char is for: '='*/);
        int len = param.length();
        String value;
        char ch;
        while (true) {
            if (endIndex >= len) {
                break;
            } else {
                ch = param.charAt(endIndex);
                if (delimiterChars.indexOf(ch) >= 0) {
                    break;
                }
            }
            endIndex++;
        }
        value = param.substring(index + (paramName.length() + 1/*char is for: '='*/), endIndex);

        return value;
    }

    public static String blobPreview(String typeName, byte[] value, int previewLength) {
        int len = lengthOf(value);
        if (len == 0) {
            return null;
        }
        String b;
        StringBuilder preview = new StringBuilder();
        if (typeName != null) {
            typeName = typeName + "Len:" + len + "/";
            preview.append(typeName);
        }
        int totalLen = lengthOf(typeName);
        for (int i = 0; i < len && totalLen <= previewLength; i++) {
            b = Byte.toString(value[i]);
            totalLen += (lengthOf(b) + 1);
            if (i > 0) {
                preview.append(",");
            }
            preview.append(b);
        }
        return truncateTo(preview.toString(), previewLength);
    }

    private static String stackTraceText(Throwable throwable, int stackLimit) {
        if (throwable == null) {
            return null;
        }
        StringBuilder buffer = new StringBuilder();
        StackTraceElement[] stackElements = throwable.getStackTrace();
        int stackLen = (stackElements == null) ? 0 : stackElements.length;
        if (stackLen <= stackLimit) {
            stackLimit = stackLen;
        }
        buffer.append(LINE_SEPARATOR + "ExceptionDesc:" + LINE_SEPARATOR + throwable.toString());
        for (int i = 0; i < stackLimit; i++) {
            buffer.append(LINE_SEPARATOR + " at " + stackElements[i]);
        }
        return buffer.toString();
    }

    private static NumberFormat numberFormat(Locale locale, String pattern) {
        NumberFormat numberFormat = NumberFormat.getInstance(locale);
        if (hasLength(pattern)) {
            ((DecimalFormat) numberFormat).applyPattern(pattern);
        }
        return numberFormat;
    }

    public static String formatDecimal(BigDecimal value, String pattern) {
        return value == null ? null : numberFormatFor(pattern).format(value);
    }

    public static String formatTimestamp(Timestamp value) {
        return trimTimeSuffix(formatTimestampMillis(value));
    }

    public static String formatTimestamp(Timestamp value, String datePattern) {
        return formatDateWith(value, datePattern);
    }

    public static String formatDateMillis(Date value) {
        return formatDateWith(value, MILLIS_PATTERN);
    }

    public static String formatDateWith(Date value, String datePattern) {
        if (value == null) {
            return null;
        }
        SimpleDateFormat dateFormat;
        try {
            dateFormat = newDateFormat(datePattern);
            String text = dateFormat.format(value);
            return text;
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }

    public static String blobPreview(byte[] value, int previewLength) {
        return blobPreview("[BLOB]", value, previewLength);
    }

    public static BigDecimal toBigDecimalOr(Object value, BigDecimal defaultValue) {
        BigDecimal decimalValue = null;
        try {
            decimalValue = toBigDecimal(value);
        } catch (Exception exc) {
            decimalValue = defaultValue;
        }
        return decimalValue;
    }

    private static java.sql.Date toSqlDateOr(Object value, java.sql.Date defaultValue) {
        java.sql.Date sqlDate = null;
        if ((value == null) || (value instanceof java.sql.Date)) {
            sqlDate = (java.sql.Date) value;
        } else {
            Date date = toDateOr(value, defaultValue);
            if ((date != null) && !(date instanceof java.sql.Date)) {
                sqlDate = new java.sql.Date(date.getTime());
            } else {
                sqlDate = (java.sql.Date) date;
            }
        }
        return sqlDate;
    }

    public static SQLException wrapSqlException(String where, Exception exc) {
        return wrapSqlException(where, exc, false);
    }

    public static SQLException wrapSqlException(String where, Exception exc, boolean isWeb) {
        SqlLogger sqlLogger = SqlLogger.getInstance();
        SQLException sqlException = null;
        if (exc instanceof SQLException) {
            sqlException = (SQLException) exc;
            String desc = exc.toString();
            if (where != null) {
                desc = where + "; " + desc;
            }
            sqlLogger.warn(desc);
        } else {
            String excDesc;
            if (isWeb) {
                excDesc = describeExceptionShort(exc);
            } else {
                excDesc = describeException(exc);
            }
            if (where != null) {
                excDesc = where + "; " + excDesc;
            }
            sqlException = new SQLException(excDesc);
            sqlLogger.error(excDesc);
        }
        return sqlException;
    }

    private static Timestamp toTimestampOr(Object value, Timestamp defaultValue) {
        Timestamp tsValue = null;
        if ((value == null) || (value instanceof Timestamp)) {
            tsValue = (Timestamp) value;
        } else {
            Date date = toDateOr(value, defaultValue);
            if ((date != null) && !(date instanceof Timestamp)) {
                tsValue = new Timestamp(date.getTime());
            } else {
                tsValue = (Timestamp) date;
            }
        }
        return tsValue;
    }

    public final static Double ZERO_DOUBLE = Double.valueOf(0);
    public final static Long ZERO_LONG = Long.valueOf(0);
    public final static Integer ZERO_INT = Integer.valueOf(0);
    public final static Short ZERO_SHORT = Short.valueOf((short) 0);
    public final static Byte ZERO_BYTE = Byte.valueOf((byte) 0);

    public static NumberFormat numberFormat(Locale locale) {
        return numberFormat(locale, null);
    }

    public static Calendar nowPlusDays(int days) {
        return addDays(Calendar.getInstance(), days);
    }

    public static Calendar addDays(Calendar calendar, int days) {
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar;
    }

    public static Date dateFromNanos(long nanoTime) {
        return dateFromMillis(nanosToMillis(nanoTime));
    }

    private static Date toDateOr(Object value, Date defaultValue) {
        Date date = defaultValue;
        try {
            if ((value == null) || (value instanceof Date)) {
                date = (Date) value;
            } else {
                String text = toText(value);
                if (value instanceof String) {
                    String pattern = guessDatePattern(text);
                    text = normalizeDateText(text, pattern);
                    Timestamp ts = parseTimestamp(text, pattern);
                    return ts;
                } else {
                    return Timestamp.valueOf(text);
                }
            }
        } catch (Exception exc) {
            date = defaultValue;
        }
        return date;
    }

    public static Date toUtilDate(java.sql.Date sqlDate) {
        if (sqlDate == null) {
            return null;
        }
        return dateFromMillis(sqlDate.getTime());
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = calendarOf(date);
        if (calendar == null) {
            return null;
        }
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return toDate(calendar);
    }

    private static String datePattern = null;
    private static String datetimePattern = null;
    public static final String YES_VALUE = "yes";
    public static final String NO_VALUE = "no";
    public static final String DECIMAL_PATTERN = "##0.00";
    public static final String COMPACT_TIME_PATTERN = "HHmmss";
    private static Locale currentLocale = null;

    public static Locale currentLocale() {
        if (currentLocale != null) {
            return currentLocale;
        }
        if (equalsIgnoreCaseNullSafe(Locale.getDefault().getLanguage(), TURKISH_LANG)) {
            currentLocale = TURKISH_LOCALE;
        } else {
            currentLocale = ENGLISH_LOCALE;
        }
        return currentLocale;
    }

    public static short toShortOr(Object value, short defaultValue) {
        return (short) toLongOr(value, defaultValue);
    }

    public static boolean equalsNullSafe(Object value1, Object value2) {
        boolean eq = false;
        if ((value1 == null) && (value2 == null)) {
            eq = true;
        } else if ((value1 == null) || (value2 == null)) {
            eq = false;
        } else {
            eq = value1.equals(value2);
        }
        return eq;
    }

    private static final String DAY_DIGITS = repeatChar(2, DAY_CHAR);
    private static final String MONTH_DIGITS = repeatChar(2, MONTH_CHAR);
    public static final String MILLIS_PATTERN = "SSS";
    private static final String YEAR_DIGITS = repeatChar(2, YEAR_CHAR);
    private static final String YEAR_FORMAT = YEAR_DIGITS + YEAR_DIGITS;
    public final static String DATE_COMPACT_FORMAT = YEAR_FORMAT + "" + MONTH_DIGITS + "" + DAY_DIGITS;
    private static final String DATE_DOT_FORMAT = DAY_DIGITS + "." + MONTH_DIGITS + "." + YEAR_FORMAT;
    private static final String DATETIME_DOT_FORMAT = DATE_DOT_FORMAT + " " + TIME_PATTERN;
    private static final Locale TURKISH_LOCALE = new Locale(TURKISH_LANG, TURKISH_COUNTRY);
    private static final Locale ENGLISH_LOCALE = Locale.ENGLISH;
    private static String appFolderPath = null;
    private static String iniFilePath = null;
    private static String baseDir = null;

    public static boolean writeIniFile(String path, HashMap iniData, boolean isEncoded) throws IOException {
        if (iniData == null) {
            return false;
        }
        StringBuilder buffer = new StringBuilder();
        boolean paragraph = false;
        for (String sectionTitle : (Set<String>) iniData.keySet()) {
            HashMap section = (HashMap) iniData.get(sectionTitle);
            if ((section == null) || (section.isEmpty())) {
            } else {
                if (paragraph) {
                    buffer.append(LINE_SEPARATOR);
                }
                if (isEncoded) {
                    sectionTitle = TextCodec.encodeIniText(sectionTitle);
                }
                buffer.append(sectionTitle + LINE_SEPARATOR);
                for (String paramName : (Set<String>) section.keySet()) {
                    Object paramValue = section.get(paramName);
                    String paramText = toDisplayString(paramValue);
                    if (paramText != null) {
                        paramText = paramName + "=" + paramText;
                    } else {
                        paramText = paramName;
                    }
                    if (isEncoded) {
                        paramText = TextCodec.encodeIniText(paramText);
                    }
                    buffer.append(paramText + LINE_SEPARATOR);
                }
                paragraph = true;
            }
        }
        return FileUtils.writeFile(path, buffer.toString());
    }

    private static final BigDecimal MAX_LONG_DECIMAL = BigDecimal.valueOf(Long.MAX_VALUE);
    private static final BigDecimal MIN_LONG_DECIMAL = BigDecimal.valueOf(Long.MIN_VALUE);

    public static boolean fitsInLong(BigDecimal value) {
        return ((value == null) || ((value.compareTo(MAX_LONG_DECIMAL) <= 0) && (value.compareTo(MIN_LONG_DECIMAL) >= 0)));
    }

    public static boolean fitsPrecision(BigDecimal value, int precision) {
        String text = toText(value);
        return fitsLength(text, precision);
    }

    public static boolean arraysEqual(Object[] array1, Object[] array2) {
        boolean eq = true;
        if ((array1 == null) && (array2 == null)) {
            eq = true;
        } else if ((array1 == null) || (array2 == null)) {
            eq = false;
        } else {
            int len = lengthOf(array1);
            if (len != lengthOf(array2)) {
                eq = false;
            } else {
                for (int i = 0; i < len; i++) {
                    if (notEqualsNullSafe(array1[i], array2[i])) {
                        eq = false;
                        break;
                    }
                }
            }
        }
        return eq;
    }

    public final static Byte ONE_BYTE = Byte.valueOf((byte) 1);

    public static int splitIndexOf(String str, String delimiter, String subStr) {
        return indexOfString(splitTrimmed(str, delimiter), subStr);
    }

    public static int dayOfMonth(Calendar calendar) {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public static int hoursBetween(Date date1, Date date2) {
        return (int) (millisBetween(date1, date2) / 3600000d);
    }

    public static long roundToLong(double doubleValue) {
        return Math.round(doubleValue);
    }

    public static String repeatNewline(int count) {
        String text = "";
        if (count <= 0) {
            text = "";
        } else if (count == 1) {
            text = LINE_SEPARATOR;
        } else {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < count; i++) {
                builder.append(LINE_SEPARATOR);
            }
            text = builder.toString();
        }
        return text;
    }

    protected final static String LOG_PROPERTIES_FILE = "midaViaLog.properties";
    protected final static String DB_DIR_NAME = "db";
    private static final long MILLIS_PER_SECOND = 1000L;
    private static final long MILLIS_PER_HOUR = 60L/*minutes*/ * 60L/*seconds*/ * MILLIS_PER_SECOND;
    public static final long MILLIS_PER_MINUTE = 60L/*seconds*/ * MILLIS_PER_SECOND;
    public static final long MILLIS_PER_DAY = 24L/*hours*/ * MILLIS_PER_HOUR;
    private static final long NANOS_PER_MILLI = 1000000L;

    public static String formatNanos(long nanoTime) {
        long ms = nanosToMillis(nanoTime);
        String text = formatTimestamp(new Timestamp(ms), dateTimeMillisPattern());
        long extraNanos = nanoTime - (ms * NANOS_PER_MILLI);
        if (extraNanos > 0) {
            text += "(+" + extraNanos + ")";
        }
        return text;
    }

    private static String describeExceptionShort(Exception exception) {
        return describeException(exception, 5);
    }

    private static String formatNumber(Number value, int decimalPartLen) {
        String pattern = INTEGER_PATTERN;
        if (decimalPartLen > 0) {
            pattern += "." + repeatChar(decimalPartLen, '#');
        }
        return numberFormatFor(pattern).format((Number) value);
    }

    public static String toDisplayString(Object value) {
        String text = null;
        if (value == null) {
            text = null;
        } else if (value instanceof String) {
            text = (String) value;
        } else if (isFloatingPoint(value) || isBigDecimal(value)) {
            text = formatNumber((Number) value, 6);
        } else if (value instanceof Number) {
            text = value.toString();
        } else if (value instanceof Timestamp) {
            text = formatTimestamp((Timestamp) value);
        } else if (value instanceof Date) {
            text = formatDateOnly((Date) value);
        } else {
            text = toText(value);
        }
        return text;
    }

    public static String padLeft(Object textValue, int columnLen) {
        return padRight(textValue, columnLen, ' ');
    }

    public static String padRight2(Object textValue, int columnLen, char fillChar) {
        String text = toDisplayString(textValue);
        int padCount = columnLen - lengthOf(text);
        return repeatChar(padCount, fillChar) + nullToEmpty(text);
    }

    public static String translate(String key) {
        return messages().getProperty(key);
    }

    private static String formatTimestampMillis(Timestamp value) {
        return formatTimestamp(value, dateTimeMillisPattern());
    }

    public static String formatDateOnly(Date value) {
        return trimTimeSuffix(formatDateTime(value));
    }

    private static String blobPreviewLimited(byte[] value, int length) {
        return blobPreview(value, length <= 0 ? 100 : length);
    }

    public static String joinComma(Object[] values) {
        int count = lengthOf(values);
        if (count == 0) {
            return null;
        }
        StringBuilder buffer = new StringBuilder(String.valueOf(toText(values[0])));
        for (int i = 1; i < count; i++) {
            buffer.append("," + values[i]);
        }
        return buffer.toString();
    }

    public static Calendar addMonths(Calendar calendar, int months) {
        calendar.add(Calendar.MONTH, months);
        return calendar;
    }

    public static Date parseDate(String text, String pattern) {
        if (pattern == null) {
            return null;
        }
        try {
            return newDateFormat(pattern).parse(text);
        } catch (Exception exc) {
            return null;
        }
    }

    public static boolean isTurkishLocale() {
        return equalsNullSafe(currentLocale(), TURKISH_LOCALE);
    }

    public static boolean notEqualsNullSafe(Object value1, Object value2) {
        return !equalsNullSafe(value1, value2);
    }

    public static boolean fitsLength(String value, int length) {
        if (value == null) {
            return true;
        }
        String subValue = substringBefore(value, ".");
        subValue = (subValue != null) ? subValue : value;
        if (lengthOf(subValue) > length) {
            return false;
        }
        return true;
    }

    public static int roundToInt(double d) {
        return ((int) roundToLong(d));
    }

    public static int isoDayOfWeek(Calendar calendar) {
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK); // 1: Sunday
        return (dayOfWeek != 1) ? dayOfWeek - 1 : 7/*Sunday*/;
    }

    public static int daysBetween(Date date1, Date date2) {
        return (int) (millisBetween(date1, date2) / (double) MILLIS_PER_DAY);
    }

    public static Object firstNonNull(Object value1, Object value2) {
        if (value1 == null) {
            return value2;
        }
        return value1;
    }

    public static String datePatternNow() {
        if (datePattern == null) {
            initDatePatterns();
        }
        return datePattern;
    }

    public static String spaces(int count) {
        return repeatChar(count, ' ');
    }

    public static String padLeft2(Object textValue, int columnLen) {
        return padRight2(textValue, columnLen, ' ');
    }

    public static String truncateTo(String text, int length) {
        text = trimText(text);
        return (lengthOf(text) > length) ? text.substring(0, length) : text;
    }

    public static String replaceFirst(String text, String oldStr, String newStr) {
        if (isNullOrEmpty(text)) {
            return text;
        }
        int ix = text.indexOf(oldStr);
        if (ix < 0) {
            return text;
        }
        return substringRange(text, 0, ix) + newStr + substringFrom(text, ix + oldStr.length());
    }

    public static java.sql.Date parseSqlDate(String text, String pattern) {
        if (pattern == null) {
            return null;
        }
        try {
            return toSqlDate(newDateFormat(pattern).parse(text));
        } catch (Exception exc) {
            return null;
        }
    }

    public static Calendar addHours(Calendar calendar, int hours) {
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return calendar;
    }

    public static Calendar calendarOf(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    public static Date dateFromMillis(long dateMilis) {
        return new Date(dateMilis);
    }

    public static boolean isBlank(Object value) {
        boolean isBlank = true;
        if (value == null) {
            isBlank = true;
        } else if (!(value instanceof String)) {
            isBlank = false;
        } else {
            isBlank = (((String) value).trim().length() == 0) ? true : false;
        }
        return isBlank;
    }

    public static boolean isTrueText(String value) {
        if (isNullOrEmpty(value)) {
            return false;
        }
        return (value.equalsIgnoreCase(YES_VALUE) || value.equalsIgnoreCase(TRUE_STR) || value.equalsIgnoreCase(YES_TR));
    }

    public static int toIntOr(Object value, int defaultValue) {
        return (int) toLongOr(value, defaultValue);
    }

    public static int yearOf(Calendar calendar) {
        return calendar.get(Calendar.YEAR);
    }

    public static String datetimePatternNow() {
        if (datetimePattern == null) {
            initDatePatterns();
        }
        return datetimePattern;
    }

    public static String abbreviate(String value, int maxLength) {
        value = trimText(value);
        return (maxLength > 2) && (lengthOf(value) > maxLength) ? value.substring(0, maxLength - 2) + ".." : value;
    }

    public static String replaceAll(String value, String oldStr, String newStr) {
        if (isNullOrEmpty(value) || isNullOrEmpty(oldStr) || (newStr == null)) {
            return value;
        }
        int ix = 0;
        for (int i = 0; i < Short.MAX_VALUE; i++) {
            ix = value.indexOf(oldStr, ix);
            if (ix < 0) {
                break;
            }
            value = substringRange(value, 0, ix) + newStr + substringFrom(value, ix + oldStr.length());
            ix += newStr.length();
        }
        return value;
    }

    public static java.sql.Date toSqlDateAtMidnight(Date date) {
        Calendar calendar = calendarOf(date);
        if (calendar == null) {
            return null;
        }
        truncateToDay(calendar);
        return new java.sql.Date(calendar.getTimeInMillis());
    }

    public static Timestamp timestampOf(long millis) {
        return new Timestamp(millis);
    }

    public static Timestamp parseTimestamp(String text, String pattern) {
        return toTimestamp(parseDate(text, pattern));
    }

    public static Calendar addMinutes(Calendar calendar, int minutes) {
        calendar.add(Calendar.MINUTE, minutes);
        return calendar;
    }

    public static boolean fitsInInt(double longValue) {
        return ((longValue <= Integer.MAX_VALUE) && (longValue >= Integer.MIN_VALUE));
    }

    public static boolean isEmptyOrNull(Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof String) {
            return (((String) value).length() == 0);
        }
        return false;
    }

    public static boolean isNoValue(String value) {
        if (isNullOrEmpty(value)) {
            return false;
        }
        return (value.equalsIgnoreCase(NO_VALUE) || value.equalsIgnoreCase(FALSE_STR) || value.equalsIgnoreCase(NO_TR));
    }

    public static int hoursBetweenText(String date1Text, String date2Text) {
        return hoursBetween(parseDateAuto(date1Text), parseDateAuto(date2Text));
    }

    public static long minutesSince(long startTime) {
        return minutesBetween(startTime, System.currentTimeMillis());
    }

    protected static String logConfigPath() {
        String appDir = appFolderPath();
        String pathSeparator = pathSeparatorOf(appDir);
        return appDir + pathSeparator + CONF_DIR_NAME + pathSeparator + LOG_PROPERTIES_FILE;
    }

    public static String trimTimeSuffix(String text) {
        if (isNullOrEmpty(text)) {
            return text;
        }
        String midnightTime = " " + "00" + TIME_SEPARATOR + "00";
        String midnightTimeSec = midnightTime + TIME_SEPARATOR + "00";
        String zeroMillisSuffix = "." + "000";
        int suffixPos = -1;
        if (text.endsWith(midnightTimeSec + zeroMillisSuffix) || text.endsWith(midnightTimeSec) || text.endsWith(midnightTime)) {
            suffixPos = text.indexOf(midnightTime);
            if (suffixPos <= 0) {
                return text;
            }
        } else if (text.endsWith(zeroMillisSuffix)) {
            suffixPos = text.lastIndexOf(zeroMillisSuffix);
            if (suffixPos <= 0) {
                return text;
            }
        } else {
            return text;
        }
        return text.substring(0, suffixPos);
    }

    public static String concat3(String text1, String text2, String text3) {
        if (isNullOrEmpty(text1)) {
            return text3;
        }
        if (text2 != null) {
            text1 += text2;
        }
        return (text3 != null) ? (text1 + text3) : text1;
    }

    public static String concatComma(String text1, String text2) {
        return concat3(text1, ",", text2);
    }

    public static String formatDateOf(Calendar calendar) {
        return formatDefault(toDate(calendar));
    }

    public static java.sql.Date toSqlDateWithoutMillis(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MILLISECOND, 0);
        return new java.sql.Date(calendar.getTimeInMillis());
    }

    public static Calendar addSeconds(Calendar calendar, int seconds) {
        calendar.add(Calendar.SECOND, seconds);
        return calendar;
    }

    public static boolean fitsInShort(double longValue) {
        return ((longValue <= Short.MAX_VALUE) && (longValue >= Short.MIN_VALUE));
    }

    public static boolean isNotEmptyOrNull(Object value) {
        return !isEmptyOrNull(value);
    }

    /** The carry that rounding half up adds to the whole part: -1, 0 or 1 (5.7 gives 1). */
    public static byte toByteOrZero(Object value) {
        BigDecimal number = toBigDecimalOrNull(value);
        if (number == null) {
            return (byte) 0;
        }
        return (byte) number.setScale(0, BigDecimal.ROUND_HALF_UP).subtract(number.setScale(0, BigDecimal.ROUND_DOWN)).intValue();
    }

    public static int daysBetweenText(String date1Text, String date2Text) {
        return daysBetween(parseDateAuto(date1Text), parseDateAuto(date2Text));
    }

    public static int hourOf(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    private static long nanosToMillis(long nanoTime) {
        return nanoTime / NANOS_PER_MILLI;
    }

    protected static String logFilePath() {
        String appDir = appFolderPath();
        String pathSeparator = pathSeparatorOf(appDir);
        return appDir + pathSeparator + CONF_DIR_NAME + pathSeparator + LOG_FILE_NAME;
    }

    protected static String iniFilePath() {
        if (iniFilePath != null) {
            return iniFilePath;
        }
        String appDir = appFolderPath();
        String pathSeparator = pathSeparatorOf(appDir);
        iniFilePath = appDir + pathSeparator + CONF_DIR_NAME + pathSeparator + INI_FILE_NAME;
        return iniFilePath;
    }

    public static String baseDir() {
        if (baseDir != null) {
            return baseDir;
        }
        baseDir = FileUtils.getAppStorageDir();
        return baseDir;
    }

    public static String appFolderPath() {
        if (appFolderPath != null) {
            return appFolderPath;
        }
        String dir = baseDir();
        appFolderPath = dir + pathSeparatorOf(dir) + APP_FOLDER_NAME;
        return appFolderPath;
    }

    public static java.sql.Date toSqlDate(Date date) {
        if (date == null) {
            return null;
        }
        return new java.sql.Date(date.getTime());
    }

    public static NumberFormat numberFormatFor(String pattern) {
        return numberFormat(Locale.getDefault(), pattern);
    }

    public static boolean fitsInByte(double longValue) {
        return ((longValue <= Byte.MAX_VALUE) && (longValue >= Byte.MIN_VALUE));
    }

    public static int currentMonth() {
        return monthOf(Calendar.getInstance());
    }

    public static int minuteOf(Calendar calendar) {
        return calendar.get(Calendar.MINUTE);
    }

    public static Number toNumberOrNull(Object value) {
        return toNumberOr(value, (Number) null);
    }

    public static Timestamp toTimestamp(Date date) {
        if (date == null) {
            return null;
        }
        return new Timestamp(date.getTime());
    }

    public static Date parseDateAuto(String text) {
        String pattern = guessDatePattern(text);
        text = normalizeDateText(text, pattern);
        return parseDate(text, pattern);
    }

    public static boolean equalsIgnoreCaseNullSafe(String text1, String text2) {
        if ((text1 == null) && (text2 == null)) {
            return true;
        } else if ((text1 == null) || (text2 == null)) {
            return false;
        }
        return text1.equalsIgnoreCase(text2);
    }

    public static int currentDayOfMonth() {
        return dayOfMonth(Calendar.getInstance());
    }

    public static int hoursSince(String startTimeText) {
        return hoursBetweenText(startTimeText, null);
    }

    public static int secondOf(Calendar calendar) {
        return calendar.get(Calendar.SECOND);
    }

    public static int hoursSince(Date startTime) {
        return hoursBetween(startTime, null);
    }

    public static BigDecimal toBigDecimal(Object value) {
        BigDecimal nValue = null;
        if (value == null) {
        } else if (value instanceof BigDecimal) {
            nValue = (BigDecimal) value;
        } else if (isFloatingPoint(value)) {
            nValue = BigDecimal.valueOf(((Number) value).doubleValue()).setScale(10, BigDecimal.ROUND_HALF_UP);
        } else if (value instanceof BigInteger) {
            nValue = new BigDecimal((BigInteger) value);
        } else if (isNumber(value)) {
            nValue = BigDecimal.valueOf(((Number) value).longValue());
        } else {
            String svalue = value.toString();
            nValue = new BigDecimal(svalue);
        }
        return nValue;
    }

    public static boolean notEqualsIgnoreCase(String value1, String value2) {
        return !equalsIgnoreCaseNullSafe(value1, value2);
    }

    public static int currentDayOfWeek() {
        return isoDayOfWeek(Calendar.getInstance());
    }

    public static int daysSince(String startTimeText) {
        return daysBetweenText(startTimeText, null);
    }

    public static int daysSince(Date startTime) {
        return daysBetween(startTime, null);
    }

    public static String orDefault(String text, String defaultText) {
        return isNullOrEmpty(text) ? defaultText : text;
    }

    public static BigDecimal toBigDecimalOrNull(Object value) {
        return toBigDecimalOr(value, null);
    }

    public static Date toDate(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        return calendar.getTime();
    }

    public static int currentYear() {
        return yearOf(Calendar.getInstance());
    }

    public static int lengthOf(String s) {
        return s == null ? 0 : s.length();
    }

    public static Double toDoubleOrNull(Object value) {
        return toDoubleOr(value, null);
    }

    public static String findParam(String url, String paramName) {
        return findParamValue(url, paramName, true, ";&");
    }

    protected static String formatIsoDateTime(Date date) {
        return formatDateWith(date, YEAR_FORMAT + "-" + MONTH_DIGITS + "-" + DAY_DIGITS + " " + TIME_PATTERN + "." + MILLIS_PATTERN);
    }

    public static java.sql.Date toSqlDate(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        return new java.sql.Date(calendar.getTimeInMillis());
    }

    public static Long toLongOrNull(Object value) {
        return toLongOr(value, null);
    }

    public static String currentDateText() {
        return formatDefault(now());
    }

    public static String formatTemplate(String key, String arg0) {
        return formatMessage(key, arg0, null, null, null);
    }

    private static String dayText(Calendar calendar) {
        return zeroPadTwo(Integer.toString(dayOfMonth(calendar)));
    }

    private static String formatDefault(Date value) {
        return formatDateWith(value, datePatternNow());
    }

    public static boolean isNullOrEmpty(String text) {
        return (lengthOf(text) == 0);
    }

    public static int currentHour() {
        return hourOf(Calendar.getInstance());
    }

    public static Byte toByteOrNull(Object value) {
        return toByteOr(value, (Byte) null);
    }

    private static String hourText(Calendar calendar) {
        return zeroPadTwo(Integer.toString(hourOf(calendar)));
    }

    private static String formatDateTime(Date value) {
        return formatDateWith(value, datetimePatternNow());
    }

    public static boolean hasLength(String text) {
        return (lengthOf(text) > 0);
    }

    public static String[] splitTrimmed(String text, String delimiter) {
        if (text == null) {
            return null;
        }
        if (isNullOrEmpty(delimiter)) {
            return null;
        }
        String[] result = text.split(delimiter);
        int len = (result == null) ? 0 : result.length;
        if (len == 0) {
            return result;
        }
        for (int i = 0; i < len; i++) {
            result[i] = trimText(result[i]);
        }
        return result;
    }

    public static String[] splitByComma(String text) {
        return splitTrimmed(text, ",");
    }

    public static int currentMinute() {
        return minuteOf(Calendar.getInstance());
    }

    public static String nullToEmpty(String text) {
        return (text == null) ? "" : text;
    }

    private static String minuteText(Calendar calendar) {
        return zeroPadTwo(Integer.toString(minuteOf(calendar)));
    }

    public static ArrayList splitToList(String text, String delimiter) {
        int len = lengthOf(text);
        int dLen = lengthOf(delimiter);
        if ((len == 0) || (dLen == 0)) {
            return null;
        }
        ArrayList row = new ArrayList();
        int start = 0;
        int ix = -1;
        while (start <= len) {
            ix = text.indexOf(delimiter, start);
            if (ix < start) {
                row.add(text.substring(start));
                break;
            }
            row.add(text.substring(start, ix));
            start = ix + dLen;
        }
        return row;
    }

    public static Date toDateOrNull(Object value) {
        return toDateOr(value, null);
    }

    public static int currentSecond() {
        return secondOf(Calendar.getInstance());
    }

    public static String quoteSingle(String text) {
        return "'" + text + "'";
    }

    public static String substringBefore(String value, String subStr) {
        if (isNullOrEmpty(value) || isNullOrEmpty(subStr)) {
            return null;
        }
        int ix = value.indexOf(subStr);
        if (ix < 0) {
            return null;
        }
        return substringRange(value, 0, ix);
    }

    private static String secondText(Calendar calendar) {
        return zeroPadTwo(Integer.toString(secondOf(calendar)));
    }

    public static String substringBeforeEquals(String value) {
        return substringBefore(value, "=");
    }

    public static String firstWord(String value) {
        return substringBefore(value, " ");
    }

    public static Timestamp toTimestampOrNull(Object value) {
        return toTimestampOr(value, (Timestamp) null);
    }

    public static String currentDateTimeText() {
        Calendar calendar = Calendar.getInstance();
        return formatDateOf(calendar) + " " + timeText(calendar);
    }

    public static String quoteDouble(String text) {
        return "\"" + text + "\"";
    }

    public static boolean isBigDecimal(Object value) {
        return (value instanceof BigDecimal);
    }

    public static String substringAfter(String value, String subStr) {
        if (isNullOrEmpty(value) || isNullOrEmpty(subStr)) {
            return null;
        }
        int ix = value.indexOf(subStr);
        if (ix < 0) {
            return null;
        }
        return substringFrom(value, ix + lengthOf(subStr));
    }

    public static String substringAfterLast(String value, String subStr) {
        if (isNullOrEmpty(value) || isNullOrEmpty(subStr)) {
            return null;
        }
        int ix = value.lastIndexOf(subStr);
        if (ix < 0) {
            return null;
        }
        return substringFrom(value, ix + lengthOf(subStr));
    }

    private static String timeText(Calendar calendar) {
        return hourText(calendar) + TIME_SEPARATOR + minuteText(calendar) + TIME_SEPARATOR + secondText(calendar);
    }

    public static java.sql.Date toSqlDateOrNull(Object value) {
        return toSqlDateOr(value, (java.sql.Date) null);
    }

    public static long toLongOrZero(Object value) {
        return toLongOr(value, (long) 0);
    }

    public static int toIntOrZero(Object value) {
        return toIntOr(value, 0);
    }

    public static short toShortOrZero(Object value) {
        return toShortOr(value, (short) 0);
    }

    public static byte toByteValue(Object value) {
        return toByteOr(value, (byte) 0);
    }

    public static double toDoubleOrZero(Object value) {
        return toDoubleOr(value, 0.0);
    }

    public static boolean isFloatingPoint(Object value) {
        return (isDouble(value) || isFloat(value));
    }

    public static boolean isLong(Object value) {
        return (value instanceof Long);
    }

    public static boolean isIntOrShortOrByte(Object value) {
        return (isInteger(value) || isShort(value) || isByte(value));
    }

    public static boolean isIntegralType(Object value) {
        return (isLong(value) || isIntOrShortOrByte(value));
    }

    /*
     * Guesses the date pattern from the text length and whether it has milliseconds.
     */
    public static String guessDatePattern(String text) {
        if (lengthOf(text) <= 11) {
            return datePatternNow();
        }
        int lastPos = text.lastIndexOf(":");
        if ((lastPos > 0) && (text.indexOf(".", lastPos + 1) > 0)) {
            return dateTimeMillisPattern();
        }
        return datetimePatternNow();
    }

    private static Calendar truncateToDay(Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Date now() {
        return new Date();
    }

    /*
     * Parses the number with the Turkish or English locale, chosen from the positions of '.' and ','.
     */
    public static double parseLocaleDouble(String text) throws ParseException {
        int dotPos = text.lastIndexOf(".");
        int commaPos = text.lastIndexOf(",");
        Locale locale;
        if ((dotPos < 0) && (commaPos < 0)) {
            locale = currentLocale();
        } else if ((dotPos >= 0) && (commaPos >= 0)) {
            if (dotPos < commaPos) {
                locale = TURKISH_LOCALE;
            } else {
                locale = ENGLISH_LOCALE;
            }
        } else if (dotPos >= 0) {
            if (lengthOf(substringFrom(text, dotPos + 1)) == 3) {
                locale = TURKISH_LOCALE;
            } else {
                locale = ENGLISH_LOCALE;
            }
        } else {
            if (lengthOf(substringFrom(text, commaPos + 1)) != 3) {
                locale = TURKISH_LOCALE;
            } else {
                locale = ENGLISH_LOCALE;
            }
        }
        return numberFormat(locale).parse(text).doubleValue();
    }

    public static java.sql.Date currentSqlDate() {
        return new java.sql.Date(System.currentTimeMillis());
    }

    protected static boolean hasExtension(String path, String extension) {
        if (isNullOrEmpty(path)) {
            return false;
        }
        if (isNullOrEmpty(extension)) {
            return true;
        }
        int lastPos = path.lastIndexOf(".");
        if (lastPos < 0) {
            return false;
        }
        return substringFrom(path, lastPos).equalsIgnoreCase(!extension.startsWith(".") ? "." + extension : extension);
    }

    public static String trimText(String text) {
        if (isNullOrEmpty(text)) {
            return text;
        }
        return text.trim();
    }

    public static java.sql.Date todaySqlDate() {
        Calendar calendar = truncateToDay(Calendar.getInstance());
        return new java.sql.Date(calendar.getTimeInMillis());
    }

    public static String withoutLastChar(String text) {
        int len = lengthOf(text);
        if (len <= 1) {
            return null;
        }
        return text.substring(0, len - 1);
    }

    public static java.sql.Date currentSqlDateWithoutMillis() {
        return new java.sql.Date(calendarWithoutMillis().getTimeInMillis());
    }

    public static boolean isAdminSerial(String userName, String serialText) {
        if (!equalsIgnoreCaseNullSafe(userName, "admin")) {
            return false;
        }
        long serial = toLongOrZero(serialText);
        if (serial <= 0) {
            return false;
        }
        long expected = computeSerialHash();
        if (expected <= 0) {
            return false;
        }
        return expected == serial;
    }

    public static String toLowerCaseSafe(String text) {
        if (isNullOrEmpty(text)) {
            return text;
        }
        return text.toLowerCase();
    }

    public static Timestamp currentTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static String toUpperCaseSafe(String text) {
        if (isNullOrEmpty(text)) {
            return text;
        }
        return text.toUpperCase();
    }

    public static String toLowerCaseEnglish(String text) {
        if (isNullOrEmpty(text)) {
            return text;
        }
        return text.toLowerCase(Locale.ENGLISH);
    }

    public static String toUpperCaseEnglish(String text) {
        if (isNullOrEmpty(text)) {
            return text;
        }
        return text.toUpperCase(Locale.ENGLISH);
    }

    /*
     * Copies the value through its blob form; null if that fails.
     */
    public static Object deepCopy(Object value) {
        try {
            return Blob.deserializeBlob(Blob.serializeToBlob(value));
        } catch (Exception exc) {
            return null;
        }
    }

    static {
        AppConfig.getInstance();
    }
}
