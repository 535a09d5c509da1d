package midavia.rfnutil;

import android.widget.EditText;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import midavia.common.CommonUtils;

/**
 * General util methods
 */
public class GeneralUtil {

  private static final String INT_FORMAT = "##0";
  public static final String GROUPED_INT_FORMAT = "#,##0";
  public static final String DECIMAL_FORMAT = "##0.00";

  private static final char DAY_CHAR = 'd';
  private static final char MONTH_CHAR = 'M';
  private static final char YEAR_CHAR = 'y';
  private static final String HOUR_PATTERN = "HH";
  private static final String MINUTE_PATTERN = "mm";
  private static final String SECOND_PATTERN = "ss";
  private static final String COLON = ":";
  private static final String TIME_PATTERN = HOUR_PATTERN + COLON + MINUTE_PATTERN + COLON + SECOND_PATTERN;
  public static final String COMPACT_TIME_PATTERN = HOUR_PATTERN + MINUTE_PATTERN + SECOND_PATTERN;
  public static final String MILLIS_PATTERN = "SSS";
  private static final String DOT = ".";

  private static final char LETTER_A = 'a';

  public static byte FLAG_BYTE = 1;

  private static final String CONF_DIR_NAME = "confSSql";
  private static final String RECORD_NOTE_NAME = "recordNote";
  private static final String RECORD_NOTE_FILE = RECORD_NOTE_NAME + ".ini";
  private static final String SITE_URL = "https://www.app.example";
  private static final String APP_NAME = "DbManager";

  /**
   * Plain text mime type
   */
  public static final String MIME_TEXT_PLAIN = "text/plain";

  private static final String LANG_TR = "tr";
  private static final String COUNTRY_TR = "TR";

  /**
   * Html mime type
   */
  public static final String MIME_TEXT_HTML = "text/html";

  /**
   * Excel mime type
   */
  public static final String MIME_EXCEL = "application/vnd.ms-excel";

  /**
   * Word mime type
   */
  public static final String MIME_WORD = "application/msword";

  /**
   * Yes constant
   */
  public static final String YES = "yes";

  /**
   * PDF mime type
   */
  public static final String MIME_PDF = "application/pdf";

  private static final String TRUE_TEXT = "true";

  /**
   * No constant
   */
  public static final String NO = "no";

  private static final String FALSE_TEXT = "false";

  private static final long MILLIS_PER_SECOND = 1000;

  /**
   * Turkish Yes constant
   */
  public static final String YES_TR = "evet";

  private static final long MILLIS_PER_MINUTE = MILLIS_PER_SECOND * 60;

  /**
   * Turkish No constant
   */
  public static final String NO_TR = "hayir";

  private static final long MILLIS_PER_HOUR = MILLIS_PER_MINUTE * 60;

  /**
   * Horizontal alignment Left constant
   */
  public static final String ALIGN_LEFT = "Left";

  /**
   * Number of milliseconds per day
   */
  public static final long MILLIS_PER_DAY = MILLIS_PER_HOUR * 24;

  /**
   * Horizontal alignment Right constant
   */
  public static final String ALIGN_RIGHT = "Right";

  /**
   * Horizontal alignment Center constant
   */
  public static final String ALIGN_CENTER = "Center";

  /**
   * Vertical alignment Top constant
   */
  public static final String VALIGN_TOP = "Top";

  /**
   * Vertical alignment Bottom constant
   */
  public static final String VALIGN_BOTTOM = "Bottom";

  /**
   * Vertical alignment Middle constant
   */
  public static final String VALIGN_MIDDLE = "Middle";

  /**
   * Style Normal constant
   */
  public static final String STYLE_NORMAL = "Normal";

  /**
   * Style Bold constant
   */
  public static final String STYLE_BOLD = "Bold";

  /**
   * Style Italic constant
   */
  public static final String STYLE_ITALIC = "Italic";

  /**
   * Style BoldItalic constant
   */
  public static final String STYLE_BOLD_ITALIC = "BoldItalic";

  /**
   * Line Separator Property Value
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

  private static final String DAY_FORMAT = repeatChar(2, DAY_CHAR);
  private static final String MONTH_FORMAT = repeatChar(2, MONTH_CHAR);
  private static final String YEAR_FORMAT = repeatChar(2, YEAR_CHAR);
  private static final String YEAR_4_FORMAT = YEAR_FORMAT + YEAR_FORMAT;
  /**
   * ISO Date Format
   */
  public static final String ISO_DATE_FORMAT = YEAR_4_FORMAT + MONTH_FORMAT + DAY_FORMAT;
  private static final String DMY_DATE_FORMAT = DAY_FORMAT + DOT + MONTH_FORMAT + DOT + YEAR_4_FORMAT;
  private static final String DMY_DATETIME_FORMAT = DMY_DATE_FORMAT + " " + TIME_PATTERN;
  private static final String[] IMAGE_EXTENSIONS = { "png", "jpg", "bmp", "gif", "ico" };

  private static final Locale TURKISH_LOCALE = new Locale(LANG_TR, COUNTRY_TR);
  private static final Locale ENGLISH_LOCALE = Locale.ENGLISH;

  private static String SITE_URL_CACHE = null;
  private static String DATA_DIR_CACHE = null;
  private static String CONF_FILE_CACHE = null;
  private static ResourceBundle RESOURCE_BUNDLE = null;
  private static Locale LOCALE_CACHE = null;
  private static String DATE_PATTERN_CACHE = null, DATETIME_PATTERN_CACHE = null;
  private static String DATE_SEPARATOR_CACHE = null;
  private static String STORAGE_ROOT_CACHE = null;

  private static int MODE_COUNTER = 0;

  public static final BigDecimal ZERO_DECIMAL = new BigDecimal(0);
  public static final Double ZERO_DOUBLE = 0.0;
  public static final Long ZERO_LONG = 0L;
  public static final Integer ZERO_INTEGER = 0;
  public static final Short ZERO_SHORT = (short) 0;
  public static final Byte ZERO_BYTE = (byte) 0;
  public static final Byte ONE_BYTE = (byte) 1;
  public static final byte[] SINGLE_BYTE_ARRAY = new byte[1];

  /**
   * Returns current date formatted with the date pattern
   *
   * @return Current date string
   */
  public static String currentDateText() {
    return formatDateDefault(nowDate());
  }

  /**
   * @param pattern date format pattern
   * @return new SimpleDateFormat object
   */
  public static SimpleDateFormat newDateFormat(String pattern) {
    return new SimpleDateFormat(pattern);
  }

  /**
   * @param value object
   * @return true if value is character
   */
  public static boolean isCharacter(Object value) {
    return (value instanceof Character);
  }

  /**
   * @param text text
   * @return text without first and last character
   */
  public static String stripQuotes(String text) {
    int textLength = lengthOf(text);
    if (textLength <= 2) {
      return null;
    }
    return text.substring(1, textLength - 1);
  }

  /**
   * @return current file timestamp (formatted as yyyyMMdd_HHmmss)
   */
  public static String nowFileTimestamp() {
    String pattern = GeneralUtil.ISO_DATE_FORMAT + '_' + COMPACT_TIME_PATTERN;
    return formatDate(nowDate(), pattern);
  }

  /**
   * @param text date text
   * @return the Date object
   */
  public static Date parseFlexibleDate(String text) {
    String pattern = timeFormatFor(text);
    String theText = normalizeDateString(text, pattern);
    return parseDateChecked(theText, pattern);
  }

  /**
   * @param value object
   * @return if value is Double
   */
  public static boolean isDouble(Object value) {
    return (value instanceof Double);
  }

  /**
   * @param text string
   * @return the string without first character
   */
  public static String dropFirstChar(String text) {
    if (lengthOf(text) <= 1) {
      return null;
    }
    return text.substring(1);
  }

  /**
   * @return current date and time, formatted with the date pattern and "HH:mm"
   */
  public static String nowDateHourMinute() {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    String dateString = formatCalendarDate(theCalendar);
    String timeString = hourMinuteText(theCalendar);
    return dateString + ' ' + timeString;
  }

  /**
   * @param date date string
   * @return Timestamp object
   */
  public static Timestamp toTimestamp(String date) {
    return toTimestampFromDate(parseUtilDate(date));
  }

  /**
   * @param value object
   * @return If object type is float or Double
   */
  public static boolean isDecimalNumber(Object value) {
    return isDouble(value) || isFloat(value);
  }

  /**
   * @param text string
   * @return the string without the last character
   */
  public static String dropLastChar(String text) {
    int textLen = lengthOf(text);
    if (textLen <= 1) {
      return null;
    }
    return text.substring(0, textLen -1);
  }

  /**
   * Returns current date and time (HH:mm:ss) formatted
   *
   * @return the formatted date and time string
   */
  public static String nowDateTimeFull() {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return formatCalendarDate(theCalendar) + ' ' + formatTime(theCalendar);
  }

  /**
   * Returns last day of the specified month
   *
   * @param date date string
   * @return last day of the specified month
   */
  public static String lastDayOfMonthOf(String date) {
    java.util.Calendar theCalendar = calendarFromString(date);
    if (theCalendar == null) {
      theCalendar = java.util.Calendar.getInstance();
    }
    return lastDayOfMonthOffset(theCalendar, 0);
  }

  /**
   * @param value object
   * @return If object type is float
   */
  public static boolean isFloat(Object value) {
    return (value instanceof Float);
  }

  /**
   * @param value decimal string
   * @return string value without trailing zeros
   */
  public static String stripTrailingZerosDecimal(String value) {
    int valueLength = lengthOf(value);
    if (valueLength <= 0) {
      return value;
    }
    String zerosSuffix = (usesTurkishLocale() ? "," : DOT) + "00";
    if (value.endsWith(zerosSuffix)) {
      return value.substring(0, valueLength - lengthOf(zerosSuffix));
    }
    return value;
  }

  /**
   * @return last day of current month, formatted with the date pattern
   */
  public static String lastDayOfCurrentMonth() {
    return lastDayOfMonthOffset(java.util.Calendar.getInstance(), 0);
  }

  /**
   * Returns the text after first equals symbol
   *
   * @param theText The text
   * @return text after first equals symbol
   */
  public static String textAfterEquals(String theText) {
    return textAfter(theText, "=");
  }

  /**
   * @param value object
   * @return if object is Integer, Short or Byte
   */
  public static boolean isIntegral(Object value) {
    return isInteger(value) || isShort(value) || isByte(value);
  }

  /**
   * @param value number string
   * @return the number without trailing zeros
   */
  public static String stripTrailingZeroNumber(String value) {
    int valueLength = lengthOf(value);
    if (valueLength <= 0) {
      return value;
    }
    String decSep = DOT;
    if (value.indexOf(decSep) <= 0) {
      decSep = ",";
      if (value.indexOf(decSep) <= 0) {
        return value;
      }
    }
    String zerosSuffix = decSep + '0';
    if (value.endsWith(zerosSuffix)) {
      return value.substring(0, valueLength - lengthOf(zerosSuffix));
    }
    return value;
  }

  /**
   * @return the first day of current month, formatted with the date pattern
   */
  public static String firstDayOfCurrentMonth() {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return firstDayOfMonthText(theCalendar);
  }

  /**
   * @param theText The text
   * @return the the given text uppercase using locale language
   */
  public static String toUpperLocale(String theText) {
    if (isBlank(theText)) {
      return theText;
    }
    return theText.toUpperCase(localeForCase());
  }

  /**
   * @param value object
   * @return if object type is Integer
   */
  public static boolean isInteger(Object value) {
    return (value instanceof Integer);
  }

  /**
   * @param keyName resource key
   * @return the resource string for a given key
   */
  public static String translateKey(String keyName) {
    if (isBlank(keyName)) {
      return null;
    }
    String key = replaceAll(keyName, " ", "."), trName = lookupResourceOrNull(key);
    if (trName == null) {
      return keyName;
    }
    return trName;
  }

  /**
   * @return tomorrow's date, formatted with the date pattern
   */
  public static String tomorrowDate() {
    return daysFromNowText(1);
  }

  /**
   * @param theText The text to upper case
   * @return the uppercase string for the given text using English locale
   */
  public static String toUpperEnglish(String theText) {
    if (isBlank(theText)) {
      return theText;
    }
    return theText.toUpperCase(ENGLISH_LOCALE);
  }

  /**
   * @param value object
   * @return if value is Long
   */
  public static boolean isLong(Object value) {
    return (value instanceof Long);
  }

  /**
   * @param tagName tag name
   * @return closing tag with the given name
   */
  public static String closingTag(String tagName) {
    return "</" + tagName + '>';
  }

  /**
   * @return today's date, formatted as "yyyyMMdd"
   */
  public static String nowIsoDate() {
    return formatDate(nowDate(), ISO_DATE_FORMAT);
  }

  /**
   * Converts text to Date object
   *
   * @param value the string value
   * @return the Util date
   */
  public static java.util.Date parseUtilDate(String value) {
    String format = timeFormatFor(value);
    String dateStr = normalizeDateString(value, format);
    return parseWithPattern(dateStr, format);
  }

  /**
   * @param value object
   * @return if value type is integral or Long
   */
  public static boolean isWholeNumber(Object value) {
    return isLong(value) || isIntegral(value);
  }

  /**
   * @param tagName tag name
   * @return opening tag with the given name
   */
  public static String openingTag(String tagName) {
    return '<' + tagName + '>';
  }

  /**
   * @return yesterday's date, formatted with the date pattern
   */
  public static String yesterdayDate() {
    return daysFromNowText(-1);
  }

  /**
   * @param date date text
   * @return the util Date object
   */
  public static java.util.Date parseIsoDate(String date) {
    return parseWithPattern(date, ISO_DATE_FORMAT);
  }

  /**
   * @param value object
   * @return if the object is Number
   */
  public static boolean isNumber(Object value) {
    return (value instanceof Number);
  }

  /**
   * @param hexText Hex string
   * @return the decimal value of hex to decimal conversion
   */
  public static int parseHex(String hexText) {
    if (isBlank(hexText)) {
      return 0;
    }
    int result = 0, hexTextLength = hexText.length();
    for (int i = 0;i < hexTextLength;i ++) {
      char hexChar = hexText.charAt(i);
      int charCharInt = (hexChar >= '0' && hexChar <= '9') ? (short) toIntOrZero(String.valueOf(hexChar)) :
              (hexChar == 'A' || hexChar == 'a') ? 10 :
                      (hexChar == 'B' || hexChar == 'b') ? 11 :
                              (hexChar == 'C' || hexChar == 'c') ? 12 :
                                      (hexChar == 'D' || hexChar == 'd') ? 13 :
                                              (hexChar == 'E' || hexChar == 'e') ? 14 :
                                                      (hexChar == 'F' || hexChar == 'f') ? 15 : 0;
      result = result * 16 + charCharInt;
    }
    return result;
  }

  /**
   * @return current day, formatted as "dd"
   */
  public static String currentDayText() {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return dayText(theCalendar);
  }

  /**
   * @param value object
   * @return if value is Short
   */
  public static boolean isShort(Object value) {
    return (value instanceof Short);
  }

  /**
   * @return current hour, formatted as "HH"
   */
  public static String currentHourText() {
    java.util.Calendar calendar = java.util.Calendar.getInstance();
    return hourText(calendar);
  }

  /**
   * @param text decimal string
   * @return decimal text before dot
   */
  public static String textBeforeDot(String text) {
    if (isBlank(text)) {
      return text;
    }
    int dotIndex = text.indexOf(DOT);
    if (dotIndex < 0) {
      return text;
    }
    return substringSafe(text, 0, dotIndex);
  }

  /**
   * @param value object
   * @return if value is String
   */
  public static boolean isString(Object value) {
    return (value instanceof String);
  }

  /**
   * @return Current time, formatted as "HH:mm"
   */
  public static String currentHourMinute() {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return hourMinuteText(theCalendar);
  }

  /**
   * @param text text
   * @return text after the first dot
   */
  public static String textAfterDot(String text) {
    if (isBlank(text)) {
      return null;
    }
    int dotIndex = text.indexOf(DOT);
    if (dotIndex < 0) {
      return null;
    }
    dotIndex ++;
    return substringFrom(text, dotIndex);
  }

  /**
   * @param value object 
   * @return if object type is StringBuffer
   */
  public static boolean isStringBuffer(Object value) {
    return (value instanceof StringBuffer);
  }

  /**
   * @return current time, formatted as "HH:mm:ss"
   */
  public static String currentTime() {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return formatTime(theCalendar);
  }

  /**
   * @param value object
   * @return two digit format of the given object (such as 05 for 5 etc.)
   */
  public static String padTwoDigits(Object value) {
    return padLeft(value, 2, '0');
  }

  /**
   * @param value text
   * @return if value equals "Center" style string
   */
  public static boolean isCenterValue(String value) {
    return equalsIgnoreCaseNullSafe(value, GeneralUtil.ALIGN_CENTER);
  }

  /**
   * @param value number object
   * @return byte value of the given number object
   */
  public static byte toByte(Object value) {
    byte result = 0;
    if (isNumber(value)) {
      Number number = (Number) value;
      double d = roundTo(number.doubleValue(), 0);
      result = (byte) d;
    }
    return result;
  }

  /**
   * @return current millisecond as text
   */
  public static String currentMillisecondText() {
    java.util.Calendar calendar = java.util.Calendar.getInstance();
    return millisText(calendar);
  }

  /**
   * @param value text
   * @return if value equals "Left" style string
   */
  public static boolean isLeftValue(String value) {
    return equalsIgnoreCaseNullSafe(value, GeneralUtil.ALIGN_LEFT);
  }

  /**
   * @return current minute, formatted as "mm"
   */
  public static String currentMinuteText() {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return minuteText(theCalendar);
  }

  /**
   * @param value object
   * @return Text value of the given object
   */
  public static String asText(Object value) {
    return asTextLimited(value, 0);
  }

  /**
   * @param value text
   * @return if value equals localized "Center" string
   */
  public static boolean isLocalizedCenter(String value) {
    return equalsIgnoreCaseNullSafe(value, localizedCenter());
  }

  /**
   * @return current month, formatted as "MM"
   */
  public static String currentMonthText() {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return monthText(theCalendar);
  }

  /**
   * @param value text
   * @return if value equals localized "Left" string
   */
  public static boolean isLocalizedLeft(String value) {
    return equalsIgnoreCaseNullSafe(value, localizedLeft());
  }

  /**
   * @return current second, formatted as "ss"
   */
  public static String currentSecondText() {
    java.util.Calendar calendar = java.util.Calendar.getInstance();
    return secondText(calendar);
  }

  /**
   * @param value text
   * @return if value equals localized "Right" string
   */
  public static boolean isLocalizedRight(String value) {
    return equalsIgnoreCaseNullSafe(value, localizedRight());
  }

  /**
   * @return current year, formatted as "yyyy"
   */
  public static String currentYearText() {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return yearText(theCalendar);
  }

  /**
   * @param value text
   * @return if value equals "Right" style string
   */
  public static boolean isRightValue(String value) {
    return equalsIgnoreCaseNullSafe(value, GeneralUtil.ALIGN_RIGHT);
  }

  /**
   * @return the start of the current day
   */
  public static java.util.Date todayStart() {
    java.util.Calendar theCalendar = todayCalendar();
    return toUtilDateFromCalendar(theCalendar);
  }

  /**
   * @param value Text value
   * @return true if value is null or empty
   */
  public static boolean isBlank(String value) {
    return value == null || value.length() == 0;
  }

  /**
   * @return true always
   */
  public static boolean alwaysTrue() {
    return true;
  }

  /**
   * @param href href string
   * @return true if link is a file link and file is an image file (by looking into file extension)
   */
  public static boolean isImageFile(String href) {
    String ext = textAfterLastDot(href);
    ext = toLowerEnglish(ext);
    int extIndex = indexOfString(IMAGE_EXTENSIONS, ext);
    return (extIndex >= 0);
  }

  /**
   * @return true if the locale is Turkish
   */
  public static boolean usesTurkishLocale() {
    return equalsNullSafe(localeForCase(), TURKISH_LOCALE);
  }

  /**
   * @param theText the text
   * @return true if the given text is not blank
   */
  public static boolean isNotBlank(String theText) {
    return !isBlank(theText);
  }

  /**
   * @return NumberFormat object of the default system locale
   */
  public static NumberFormat defaultNumberFormat() {
    return numberFormatFor(java.util.Locale.getDefault());
  }

  /**
   * @param mime mime type
   * @return if mime type is excel
   */
  public static boolean isExcelMime(String mime) {
    return equalsNullSafe(mime, MIME_EXCEL);
  }

  /**
   * @return the current date object
   */
  public static java.util.Date nowDate() {
    return new java.util.Date();
  }

  /**
   * @param mime mime
   * @return true if mime is Html type
   */
  public static boolean isHtmlMime(String mime) {
    return equalsNullSafe(mime, MIME_TEXT_HTML);
  }
  
  /**
   * @return localized "Center" string
   */
  public static String localizedCenter() {
    return localizedOrKey(GeneralUtil.ALIGN_CENTER);
  }

  /**
   * @param mime mime
   * @return true if the given mime type is plain text
   */
  public static boolean isTextPlainMime(String mime) {
    return equalsNullSafe(mime, MIME_TEXT_PLAIN);
  }

  /**
   * @return localized "Left" string
   */
  public static String localizedLeft() {
    return localizedOrKey(GeneralUtil.ALIGN_LEFT);
  }

  /**
   * @param value text
   * @return nullSafe string value
   */
  public static String nullToEmpty(String value) {
    return (value == null) ? "" : value;
  }

  /**
   * @return localized "Right" string
   */
  public static String localizedRight() {
    return localizedOrKey(GeneralUtil.ALIGN_RIGHT);
  }

  /**
   * @param value text
   * @return If boolean string is "No" or "False" or equivalent (no: in English & Turkish)
   */
  public static boolean isFalseValue(String value) {
    if (isBlank(value) || !(value.equalsIgnoreCase(NO) || value.equalsIgnoreCase(FALSE_TEXT) || value.equalsIgnoreCase(NO_TR))) {
      return false;
    }
    return true;
  }

  /**
   * @param value Value
   * @param defaultValue Default value
   * @return If object is null return default value, if it could not be cast to byte returns default value
   */
  public static byte toByteOr(Object value, byte defaultValue) {
    long longValue = toLongOr(value, defaultValue);
    return (byte) longValue;
  }

  /**
   * Returns double value rounded to specified decimal digits
   *
   * @param value The double value
   * @param decimalDigits The decimal digits
   * @return rounded double value
   */
  public static double roundTo(double value, int decimalDigits) {
    if (value == 0) {
      return value;
    }
    if (decimalDigits == 0) {
      long longValue = Math.round(value);
      return longValue;
    }
    double multiplier = (decimalDigits == 2) ? 100 : java.lang.Math.pow(10, decimalDigits);
    double valueWithMultiplier = value * multiplier;
    long tempValue = Math.round(valueWithMultiplier);
    double thatValue = tempValue / multiplier;
    return thatValue;
  }

  /**
   * @param value value
   * @param defaultValue default value
   * @return double type of value object or default value if could not be cast to double
   */
  public static double toDoubleOr(Object value, double defaultValue) {
    if (value == null) {
      return defaultValue;
    }
    if (isNumber(value)) {
      Number valueNumber = (Number) value;
      return valueNumber.doubleValue();
    }
    return parseDoubleOr(value.toString(), defaultValue);
  }

  /**
   * @param valueText string value
   * @param defaultValue default value
   * @return the double value from the given string
   */
  public static double parseDoubleOr(String valueText, double defaultValue) {
    double value;
    try {
      value = Double.parseDouble(valueText);
    } catch (Exception e) {
      value = defaultValue;
    }
    return value;
  }

  /**
   * @param theList source list
   * @return number of elements
   */
  public static int sizeOf(java.util.ArrayList theList) {
    if (theList == null) {
      return 0;
    }
    return theList.size();
  }

  /**
   * @param theList the source list
   * @param text text without case sensitivity
   * @return index of text in the given list or -1 if could not found
   */
  public static int indexOfIgnoreCase(java.util.ArrayList<String> theList, String text) {
    int size = GeneralUtil.sizeOf(theList);
    for (int i = 0;i < size;i ++) {
      String listText = theList.get(i);
      if (equalsIgnoreCaseNullSafe(text, listText)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * @param theCalendar calendar object
   * @return Day of month according to calendar
   */
  public static int dayOfMonth(java.util.Calendar theCalendar) {
    int day = theCalendar.get(java.util.Calendar.DAY_OF_MONTH);
    return day;
  }

  /**
   * @param fromDate early date (null means now)
   * @param toDate later date (null means now)
   * @return the days from fromDate to toDate
   */
  public static int daysBetween(java.util.Date fromDate, java.util.Date toDate) {
    double millis = millisBetween(fromDate, toDate);
    int days = (int) (millis / GeneralUtil.MILLIS_PER_DAY);
    return days;
  }

  /**
   * @param list string list array
   * @return number of strings
   */
  public static int lengthOf(String[] list) {
    if (list == null) {
      return 0;
    }
    return list.length;
  }

  /**
   * @param theList list of strings
   * @param theElement element to search
   * @return index of the element between other element in the list (-1 if not found)
   */
  public static int indexOfString(String[] theList, String theElement) {
    int theIndex = indexOfStringMatch(theList, theElement, false);
    return theIndex;
  }

  /**
   * @param theList list of strings
   * @param theElement element to search
   * @param ignoreCase case sensitively
   * @return index of the element between other element in the list (-1 if not found)
   */
  public static int indexOfStringMatch(String[] theList, String theElement, boolean ignoreCase) {
    int len = lengthOf(theList);
    if (len == 0) {
      return -1;
    }
    for (int i = 0;i < len;i ++) {
      String eStr = theList[i];
      boolean found = ignoreCase ? equalsIgnoreCaseNullSafe(eStr, theElement) : equalsNullSafe(eStr, theElement);
      if (found) {
        return i;
      }
    }
    return -1;
  }

  /**
   * @param beginTime The begin time
   * @return the seconds since begin time
   */
  public static long secondsSince(long beginTime) {
    long currentTime = System.currentTimeMillis(), millis = currentTime - beginTime;
    return millis / MILLIS_PER_SECOND;
  }

  /**
   * Returns long value stored in object or the defaultValue if couldn't or if object is null
   *
   * @param value the object
   * @param defaultValue default value
   * @return the long value stored in object or the defaultValue if couldn't or if object is null
   */
  public static long toLongOr(Object value, long defaultValue) {
    if (value == null) {
      return defaultValue;
    }
    long longValue = defaultValue;
    try {
      if (value instanceof Number) {
        Number numberValue = (Number) value;
        longValue = numberValue.longValue();
      } else if (value instanceof String) {
        String stringValue = (String) value;
        longValue = Long.parseLong(stringValue);
      } else {
        String stringValue = value.toString();
        longValue = Long.parseLong(stringValue);
      }
    } catch (Exception e) {
      longValue = defaultValue;
    }
    return longValue;
  }

  /**
   * @param value object
   * @param defaultValue default value
   * @return the byte object for the given value object or defaultValue if could not cast
   */
  public static Byte toByteBoxed(Object value, Byte defaultValue) {
    Byte byteValue;
    try {
      if (value == null || (value instanceof Byte)) {
        byteValue = (Byte) value;
      } else if (value instanceof Number) {
        Number number = (Number) value;
        byteValue = new Byte(number.byteValue());
      } else {
        String stringValue = value.toString();
        byteValue = Byte.valueOf(stringValue);
      }
    } catch (Exception e) {
      byteValue = defaultValue;
    }
    return byteValue;
  }

  /**
   * @param value object
   * @return the Double value object (null if value is null or could not cast to double)
   */
  public static Double toDoubleBoxed2(Object value) {
    return toDoubleBoxed(value, null);
  }

  /**
   * @param value object
   * @param defaultValue default value
   * @return the Double object or defaultValue if could not cast
   */
  public static Double toDoubleBoxed(Object value, Double defaultValue) {
    Double doubleValue;
    try {
      if (value == null || (value instanceof Double)) {
        doubleValue = (Double) value;
      } else {
        if (!isNumber(value)) {
          value = parseNumber(value.toString());
        }
        Number number = (Number) value;
        doubleValue = number.doubleValue();
      }
    } catch (Exception e) {
      doubleValue = defaultValue;
    }
    return doubleValue;
  }

  /**
   * @param textField Text field
   * @param theList source list
   * @return index of the text field value in the list or null if not found
   */
  public static Integer findIndexFromText(EditText textField, java.util.ArrayList<Object> theList) {
    if (textField == null || theList == null) {
      return null;
    }
    String valueText = asText(textField.getText());
    return indexOfText(theList, !isBlank(valueText) ? unwrapSection(valueText) : null);
  }

  /**
   * @param value object
   * @param defaultValue default value
   * @return Integer value object or defaultValue if could not cast to integer or null if value is null
   */
  public static Integer toIntegerBoxed(Object value, Integer defaultValue) {
    Integer integerValue;
    try {
      if (value == null || (value instanceof Integer)) {
        integerValue = (Integer) value;
      } else if (value instanceof Number) {
        Number number = (Number) value;
        integerValue = new Integer(number.intValue());
      } else {
        String stringValue = value.toString();
        integerValue = Integer.valueOf(stringValue);
      }
    } catch (Exception e) {
      integerValue = defaultValue;
    }
    return integerValue;
  }

  /**
   * @param value object
   * @param defaultValue default value
   * @return Long value object or defaultValue if could not cast to Long or null if value is null
   */
  public static Long toLongBoxed(Object value, Long defaultValue) {
    Long longValue;
    try {
      if (value == null || (value instanceof Long)) {
        longValue = (Long) value;
      } else if (value instanceof Number) {
        Number number = (Number) value;
        longValue = new Long(number.longValue());
      } else {
        String stringValue = value.toString();
        longValue = Long.valueOf(stringValue);
      }
    } catch (Exception e) {
      longValue = defaultValue;
    }
    return longValue;
  }

  /**
   * @param value object
   * @param defaultValue default number value
   * @return Number value of the object or null if value is null or defaultValue if value could not be cast to Number
   */
  public static Number toNumberOr(Object value, Number defaultValue) {
    try {
      return toNumberOrThrow(value);
    } catch (Exception e) {
    }
    return defaultValue;
  }

  /**
   * Returns a copy of the given object made by converting it through Blob
   *
   * @param value object
   * @return the copy or null if it could not be made
   */
  public static Object deepCopy(Object value) {
    try {
      return Blob.deserializeBytes(Blob.serializeToBytes(value));
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Sends the request map over a socket and returns the object read back
   *
   * @param host server host
   * @param port server port
   * @param request request map
   * @return the response object
   */
  public static Object sendRequest(String host, int port, HashMap request) throws SQLException {
    Socket socket = null;
    ObjectOutputStream output = null;
    ObjectInputStream input = null;
    try {
      socket = new Socket();
      socket.connect(new InetSocketAddress(host, port), 30000);
      output = new ObjectOutputStream(socket.getOutputStream());
      output.writeObject(request);
      input = CommonUtils.newReplyInputStream(socket.getInputStream());
      return input.readObject();
    } catch (Exception e) {
      if (e instanceof SQLException) {
        throw (SQLException) e;
      }
      throw new SQLException(describeException(e));
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (output != null) {
        try {
          output.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (socket != null) {
        try {
          socket.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Sends the request map over a socket on the default port
   *
   * @param host server host
   * @param request request map
   * @return the response object
   */
  public static Object sendRequest(String host, HashMap request) throws SQLException {
    return sendRequest(host, DbConstants.DEFAULT_PORT, request);
  }

  /**
   * @param value object
   * @param defaultValue default value
   * @return the short value object or defaultValue if could not cast to Short object or null if value is null
   */
  public static Short toShortBoxed(Object value, Short defaultValue) {
    Short shortValue;
    try {
      if (value == null || (value instanceof Short)) {
        shortValue = (Short) value;
      } else if (value instanceof Number) {
        Number number = (Number) value;
        shortValue = new Short(number.shortValue());
      } else {
        String stringValue = value.toString();
        shortValue = Short.valueOf(stringValue);
      }
    } catch (Exception e) {
      shortValue = defaultValue;
    }
    return shortValue;
  }

  /**
   * @return the storage root directory for storing files
   */
  public static String appStorageRoot() {
    if (STORAGE_ROOT_CACHE != null) {
      return STORAGE_ROOT_CACHE;
    }
    String dirVar = System.getProperty("appStorageRootDir");
    if (dirVar == null) {
      dirVar = FileUtil.getExternalStoragePath();
    }
    STORAGE_ROOT_CACHE = dirVar;
    return STORAGE_ROOT_CACHE;
  }

  /**
   * @return the application data directory under the storage root
   */
  public static String baseDataDir() {
    if (DATA_DIR_CACHE != null) {
      return DATA_DIR_CACHE;
    }
    String dirPath = appStorageRoot();
    if (alwaysTrue()) {
      dirPath = dirPath + pathSeparator(dirPath) + APP_NAME;
    }
    DATA_DIR_CACHE = dirPath;
    return dirPath;
  }

  /**
   * @return the path of the record note configuration file
   */
  public static String confFile() {
    if (CONF_FILE_CACHE != null) {
      return CONF_FILE_CACHE;
    }
    String dataDir = baseDataDir();
    String sep = pathSeparator(dataDir);
    CONF_FILE_CACHE = dataDir + sep + CONF_DIR_NAME + sep + RECORD_NOTE_FILE;
    return CONF_FILE_CACHE;
  }

  /**
   * Returns a formatted number string for specified double
   *
   * @param value The double value
   * @return formatted number string
   */
  public static String formatDouble(double value) {
    return formatDoubleWith(value, null);
  }

  /**
   * Returns a formatted number string for specified double in specified number format pattern
   *
   * @param value The double value
   * @param numberFormatPattern The number format pattern
   * @return formatted number string
   */
  public static String formatDoubleWith(double value, String numberFormatPattern) {
    NumberFormat numberFormat = numberFormatForPattern(numberFormatPattern);
    return numberFormat.format(value);
  }

  /**
   * @param numberOfLines number of lines
   * @return newlines for the corresponding number of lines
   */
  public static String newlines(int numberOfLines) {
    if (numberOfLines <= 0) {
      return "";
    }
    if (numberOfLines == 1) {
      return LINE_SEPARATOR;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0;i < numberOfLines;i ++) {
      sb.append(LINE_SEPARATOR);
    }
    return sb.toString();
  }

  /**
   * @param numberOfChars number of character
   * @param theChar the character
   * @return string of the repeated chars
   */
  public static String repeatChar(int numberOfChars, char theChar) {
    if (numberOfChars <= 0) {
      return "";
    }
    if (numberOfChars == 1) {
      return String.valueOf(theChar);
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0;i < numberOfChars;i ++) {
      sb.append(theChar);
    }
    return sb.toString();
  }

  /**
   * Returns formatted date text (date pattern)
   *
   * @param day the day of month
   * @param month the month
   * @param year the year
   * @return Formatted date string
   */
  public static String dateString(int day, int month, int year) {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    theCalendar.set(java.util.Calendar.DATE, day);
    theCalendar.set(java.util.Calendar.MONTH, month - 1);
    theCalendar.set(java.util.Calendar.YEAR, year);
    truncateToDay(theCalendar);
    return formatCalendarDate(theCalendar);
  }

  /**
   * @param value the Boolean value
   * @return yes/no string if value true/false, empty string if value null
   */
  public static String booleanToYesNo(Boolean value) {
    if (value == null) {
      return "";
    } else if (value) {
      return YES;
    } else {
      return NO;
    }
  }

  /**
   * Returns a formatted number string for specified number
   *
   * @param number The number
   * @return formatted number string
   */
  public static String formatNumber(Number number) {
    if (number == null) {
      return null;
    }
    return formatDouble(number.doubleValue());
  }

  /**
   * Formats and returns the given value with the decimal digit count specified
   *
   * @param value The value to format
   * @param decimalDigits The decimal digits
   * @return The formatted value
   */
  public static String formatWithDecimals(Number value, int decimalDigits) {
    String numberFormatPattern;
    if (decimalDigits <= 0) {
      numberFormatPattern = INT_FORMAT;
    } else {
      String decSuffixFormat = repeatChar(decimalDigits, '#');
      numberFormatPattern = INT_FORMAT + '.' + decSuffixFormat;
    }
    NumberFormat formatter = numberFormatForPattern(numberFormatPattern);
    return formatter.format(value);
  }

  /**
   * Returns a formatted number string for specified number in specified number format pattern
   *
   * @param number The number
   * @param numberFormatPattern The number format pattern
   * @return formatted number string
   */
  public static String formatNumberWith(Number number, String numberFormatPattern) {
    if (number == null) {
      return null;
    }
    double dblVal = number.doubleValue();
    return formatDoubleWith(dblVal, numberFormatPattern);
  }

  /**
   * Returns centered text by specified field width
   *
   * @param value The value
   * @param fieldWidth The field width
   * @return The centered text
   */
  public static String centerText(Object value, int fieldWidth) {
    String text = valueText(value);
    int textLength = lengthOf(text);
    int lPadLen = (fieldWidth - textLength) / 2;
    int rPadLen = fieldWidth - lPadLen - textLength;
    return repeatSpaces(lPadLen) + nullToEmpty(text) + repeatSpaces(rPadLen);
  }

  /**
   * Pad function that adds specified paddingChar to right of a value
   *
   * @param value The value
   * @param fieldWidth The res field width
   * @param paddingChar The padding char
   * @return The length and padded value
   */
  public static String padRight(Object value, int fieldWidth, char paddingChar) {
    String text = valueText(value);
    int textLength = lengthOf(text), rPadLen = fieldWidth - textLength;
    String padding = GeneralUtil.repeatChar(rPadLen, paddingChar);
    return nullToEmpty(text) + padding;
  }

  /**
   * Returns string without invalid and turkish characters
   *
   * @param text The text
   * @return cleaned text string
   */
  public static String toAsciiName(String text) {
    text = trimText(text);
    int textLength = lengthOf(text);
    if (textLength == 0) {
      return null;
    }
    StringBuilder result = new StringBuilder();
    for (int i = 0;i < textLength;i ++) {
      char ch = text.charAt(i);
      boolean letterOrDigitOr_ = isWordChar(ch);
      if (letterOrDigitOr_) {
        //valid char
      } else if (ch == 'ı') {
        ch = 'i';
      } else if (ch == 'İ') {
        ch = 'I';
      } else if (ch == 'ç') {
        ch = 'c';
      } else if (ch == 'Ç') {
        ch = 'C';
      } else if (ch == 'ş') {
        ch = 's';
      } else if (ch == 'Ş') {
        ch = 'S';
      } else if (ch == 'ğ') {
        ch = 'g';
      } else if (ch == 'Ğ') {
        ch = 'G';
      } else if (ch == 'ü') {
        ch = 'u';
      } else if (ch == 'Ü') {
        ch = 'U';
      } else if (ch == 'ö') {
        ch = 'o';
      } else if (ch == 'Ö') {
        ch = 'O';
      } else {
        continue;
      }
      String tmpStr = Character.toString(ch);
      result.append(tmpStr);
    }
    return result.toString();
  }

  /**
   * Returns identifier from text at specified index
   *
   * @param theText The text
   * @param theIndex The index
   * @return identifier from text at specified index
   */
  public static String identifierAt(String theText, int theIndex) {
    int theTextLength = lengthOf(theText);
    if (theIndex < 0 || theTextLength == 0) {
      return null;
    }
    int identLength = 0;
    for (int i = theIndex;i < theTextLength;i ++) {
      char ch = theText.charAt(i);
      boolean validChar = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '.' || ch == '_' || ch > 128;
      if (validChar) {
        identLength ++;
        continue;
      }
      break;
    }
    if (identLength == 0) {
      return null;
    }
    String ident = theText.substring(theIndex, theIndex + identLength);
    return ident;
  }

  /**
   * Returns the substring of the text specified
   *
   * @param theText The text to substring
   * @param beginIndex Begin index
   * @param endIndex End index
   * @return substringed text
   */
  public static String substringSafe(String theText, int beginIndex, int endIndex) {
    int theTextLength = lengthOf(theText);
    if (theTextLength <= 0) {
      return theText;
    }
    if (beginIndex >= theTextLength) {
      return "";
    }
    if (endIndex > theTextLength) {
      endIndex = theTextLength;
    }
    try {
      return theText.substring(beginIndex, endIndex);
    } catch (Exception e) {}
    return "";
  }

  /**
   * Returns the xml element with the text specified
   *
   * @param tagName The xml tag name
   * @param elementText The tag content / text
   * @return the xml element with the text specified
   */
  public static String wrapTag(String tagName, Object elementText) {
    String elText = nullToEmpty(asText(elementText));
    String result = openingTag(tagName) + elText + closingTag(tagName);
    return result;
  }

  /**
   * @param text1 first text
   * @param text2 last text
   * @return text1 + comma + text2
   */
  public static String joinWithComma(String text1, String text2) {
    return joinNonBlank(text1, ",", text2);
  }

  /**
   * @param text text to search for
   * @param list text to search in
   * @param index start index of the search
   * @return the identifier in list right after the found text
   */
  public static String indexAfter(String text, String list, int index) {
    int textLen = lengthOf(text), listLen = lengthOf(list);
    if (textLen == 0 || listLen == 0) {
      return null;
    }
    int posAt = list.indexOf(text, index);
    if (posAt < 0) {
      return null;
    }
    posAt += textLen;
    String result = identifierAt(list, posAt);
    return result;
  }

  /**
   * Text between opening and closing tags
   *
   * @param theText The source text
   * @param theTag The name of the tag
   * @param occurrence The occurrence of the tag to get the inner text
   * @param trimResult Whether or not to trim the result
   * @return text between opening and closing tags
   */
  public static String betweenTagsNth(String theText, String theTag, int occurrence, boolean trimResult) {
    if (isBlank(theText) || isBlank(theTag) || occurrence <= 0) {
      return null;
    }
    String openingTag = openingTag(theTag);
    int openingTagLen = openingTag.length();
    int currentIndex = 0;
    for (int i = 1;i <= occurrence;i ++) {
      currentIndex = theText.indexOf(openingTag, currentIndex);
      if (currentIndex < 0) {
        return null;
      }
      currentIndex += openingTagLen;
    }
    int theEndIndex;
    String closingTag = closingTag(theTag);
    if (isNotBlank(closingTag)) {
      theEndIndex = theText.indexOf(closingTag, currentIndex);
    } else {
      theEndIndex = theText.length();
    }
    if (theEndIndex < currentIndex) {
      return null;
    }
    String result = theText.substring(currentIndex, theEndIndex);
    if (trimResult) {
      result = trimText(result);
    }
    return result;
  }

  /**
   * Returns inner text of html tag
   *
   * @param theText The original text
   * @param theTag The tag to get the text
   * @param trimResult Trim value or not
   * @return inner text of html tag
   */
  public static String tagContent(String theText, String theTag, boolean trimResult) {
    String openingTag = openingTag(theTag), closingTag = closingTag(theTag), elValue = extractBetween(theText, openingTag, closingTag, 0);
    if (trimResult) {
      elValue = trimText(elValue);
    }
    return elValue;
  }

  /**
   * Returns a parameter value from text
   *
   * @param text The source text
   * @param paramName The parameter name
   * @param caseSensitive If false, a lowercase search is tried when the exact name is not found
   * @param lineEndings The line ending characters
   * @return a parameter value from text
   */
  public static String getParamValue(String text, String paramName, boolean caseSensitive, String lineEndings) {
    if (isBlank(text) || isBlank(paramName)) {
      return null;
    }
    String equalsStr = paramName + '=';
    int paramLength = equalsStr.length();
    int index = text.indexOf(equalsStr);
    if (index < 0) {
      if (!caseSensitive) {
        String textYo = toLowerLocale(text);
        String paramYo = toLowerLocale(paramName);
        index = textYo.indexOf(paramYo + '=');
        if (index < 0) {
          return null;
        }
      } else {
        return null;
      }
    }
    if (index >= 1) {
      char prevChar = text.charAt(index - 1);
      if (lineEndings.indexOf(prevChar) < 0 && prevChar != '\n' && prevChar != ' ') {
        int subStartIndex = index + 1;
        String subText = text.substring(subStartIndex);
        return getParamValue(subText, paramName, caseSensitive, lineEndings);
      }
    }
    int valueStartIndex = index + paramLength, valueEndIndex = valueStartIndex, textLength = text.length();
    for (int i = valueStartIndex;i < textLength;i ++) {
      char ch = text.charAt(i);
      int lineEndIndex = lineEndings.indexOf(ch);
      if (lineEndIndex < 0) {
        valueEndIndex ++;
        continue;
      }
      break;
    }
    String paramValue = text.substring(valueStartIndex, valueEndIndex);
    return paramValue;
  }

  /**
   * Concatenates text2 with text1 to form a longer text
   *
   * @param text1 The first text
   * @param separator The separator text
   * @param text2 The last text
   * @return concatenated text
   */
  public static String joinNonBlank(String text1, String separator, String text2) {
    if (isBlank(text1)) {
      return text2;
    }
    if (separator != null) {
      text1 += separator;
    }
    if (text2 != null) {
      text1 += text2;
    }
    return text1;
  }

  /**
   * Returns text value under the specified opening and closing tag / the offset
   *
   * @param theText The source html / xml text
   * @param openingTag The opening tag to define the field name
   * @param closingTag The closing tag
   * @param offsetIndex The offset
   * @return text value between opening and closing tag strings
   */
  private static String extractBetween(String theText, String openingTag, String closingTag, int offsetIndex) {
    if (isBlank(theText)) {
      return null;
    }
    int begIndex = 0;
    if (isNotBlank(openingTag)) {
      begIndex = theText.indexOf(openingTag, offsetIndex);
      if (begIndex < 0) {
        return null;
      }
      begIndex += openingTag.length();
    }
    int endIndex;
    if (isNotBlank(closingTag)) {
      endIndex = theText.indexOf(closingTag, begIndex);
    } else {
      endIndex = theText.length();
    }
    if (endIndex <= begIndex) {
      return null;
    }
    String tagValue = theText.substring(begIndex, endIndex);
    return tagValue;
  }

  /**
   * Returns the translated text with three values
   *
   * @param key The text format resource key
   * @param arg0 The value for {0}
   * @param arg1 The value for {1}
   * @param arg2 The value for {2}
   * @return translated text
   */
  public static String formatLocalized(String key, String arg0, String arg1, String arg2) {
    return formatTemplateFive(key, arg0, arg1, arg2, null);
  }

  /**
   * Returns the translated text
   *
   * @param format The text format resource key, the format has macros e.g. {0}-{1}-{2}
   * @param stringsKey1 The value for {0}
   * @param stringsKey2 The value for {1}
   * @param stringsKey3 The value for {2}
   * @param transValIds The value for {3}
   * @return translated text
   */
  public static String formatTemplateFive(String format, String stringsKey1, String stringsKey2, String stringsKey3, String transValIds) {
    format = localizedOrKey(format);
    return formatTemplate(format, stringsKey1, stringsKey2, stringsKey3, transValIds);
  }

  /**
   * Returns string form of byte array for specified max length
   *
   * @param desc The Description of the bytes
   * @param byteArray The byte array
   * @param maxLength The max string output length
   * @return string form of byte array for specified max length
   */
  public static String bytesPreview(String desc, byte[] byteArray, int maxLength) {
    int byteLen = (byteArray == null) ? 0 : byteArray.length;
    if (byteLen == 0) {
      return null;
    }
    StringBuilder result = new StringBuilder();;
    if (desc != null) {
      desc += "Len:" + byteLen + '/';
      result.append(desc);
    }
    int len = lengthOf(desc);
    for(int i = 0;i < byteLen && len <= maxLength;i ++) {
      byte byteValue = byteArray[i];
      String byteValueStr = Byte.toString(byteValue);
      if (i > 0) {
        result.append(",");
      }
      result.append(byteValueStr);
      len += lengthOf(byteValueStr) + 1;
    }
    String theResult = result.toString();
    theResult = truncateText(theResult, maxLength);
    return theResult;
  }

  /**
   * Returns the description of an exception
   *
   * @param exc The exception object
   * @return the description of an exception
   */
  public static String describeException(Throwable exc) {
    return describeExceptionDepth(exc, 5);
  }

  /**
   * Returns the description of an exception
   *
   * @param exc The exception object
   * @param maxDepth The max depth of the causes described
   * @return The description of an exception
   */
  public static String describeExceptionDepth(Throwable exc, int maxDepth) {
    return describeExceptionFull(exc, true, 0, maxDepth);
  }

  /**
   * Returns the description of an exception
   *
   * @param exc The exception object
   * @param includeClassName Whether or not to prefix the exception class name
   * @param stackTraceDepth The stacktrace depth level to append
   * @param causeDepth The cause depth
   * @return The description of an exception
   */
  public static String describeExceptionFull(Throwable exc, boolean includeClassName, int stackTraceDepth, int causeDepth) {
    if (exc == null) {
      return null;
    }
    String descText = null;
    if (exc instanceof NullPointerException) {
      descText = "NPE";
    } else if (exc instanceof IndexOutOfBoundsException) {
      descText = "IOB";
    }
    if (descText != null) {
      String stackStr = stackTraceText(exc, (stackTraceDepth < 10) ? 10 : stackTraceDepth);
      descText += ", " + stackStr;
      return descText;
    }
    String result = exc.getMessage();
    if (includeClassName) {
      String className = exc.getClass().getSimpleName();
      result = "(" + className + ") " + nullToEmpty(result);
    }
    if (stackTraceDepth > 0) {
      String stackStr = stackTraceText(exc, stackTraceDepth);
      result += stackStr;
    }
    if (causeDepth > 0) {
      Throwable cause = exc.getCause();
      if (cause != null && cause != exc) {
        result += LINE_SEPARATOR;
        String causeDesc = describeExceptionFull(cause, includeClassName, stackTraceDepth, causeDepth - 1);
        result += causeDesc;
      }
    }
    descText = result;
    return descText;
  }

  /**
   * Returns formatted form of specified timestamp
   *
   * @param value The timestamp value
   * @return formatted form of specified timestamp
   */
  public static String formatTimestamp(Timestamp value) {
    String format = dateTimeFormatPattern();
    return formatTimestampWith(value, format);
  }

  /**
   * Returns formatted form of specified timestamp object according to specified format
   *
   * @param value The timestamp value
   * @param format The format
   * @return formatted text
   */
  public static String formatTimestampWith(Timestamp value, String format) {
    return formatDate(value, format);
  }

  /**
   * Returns formatted text of specified BigDecimal
   *
   * @param value The BigDecimal
   * @return formatted form of specified BigDecimal
   */
  public static String formatDecimal(BigDecimal value) {
    return formatDecimalWith(value, DECIMAL_FORMAT);
  }

  /**
   * Returns formatted text of specified BigDecimal
   *
   * @param value The BigDecimal
   * @param decimalFormat The decimal format
   * @return formatted form of specified BigDecimal
   */
  public static String formatDecimalWith(BigDecimal value, String decimalFormat) {
    if (value == null) {
      return null;
    }
    NumberFormat decimalFormatObject = numberFormatForPattern(decimalFormat);
    return decimalFormatObject.format(value);
  }

  /**
   * Returns a string representation of the specified BigDecimal
   *
   * @param value The BigDecimal value
   * @param useSmartFormat Whether or not to strip the trailing zero decimals
   * @return string representation of the specified BigDecimal
   */
  public static String formatDecimalTrimmed(BigDecimal value, boolean useSmartFormat) {
    String result = formatDecimal(value);
    if (useSmartFormat) {
      result = stripTrailingZerosDecimal(result);
    }
    return result;
  }

  /**
   * Returns string representation of date with the given pattern
   *
   * @param theDate The date
   * @param pattern The format pattern
   * @return string representation of date according to specified pattern
   */
  public static String formatDate(java.util.Date theDate, String pattern) {
    if (theDate == null) {
      return null;
    }
    try {
      SimpleDateFormat sdf = newDateFormat(pattern);
      return sdf.format(theDate);
    } catch (Exception e) {
      RuntimeException re = new RuntimeException(e);
      throw re;
    }
  }

  /**
   * Returns value string inside the nested map
   *
   * @param theMap The source map
   * @param key1 The first key
   * @param key2 The second key
   * @return Inner content of nested map
   */
  public static String mapValueText(HashMap theMap, String key1, String key2) {
    HashMap innerMap = nestedMap(theMap, key1);
    if (innerMap == null) {
      return null;
    }
    String mapValue = asText(innerMap.get(key2));
    return mapValue;
  }

  /**
   * Returns blob object preview using default padding
   *
   * @param value Blob value
   * @param maxLength the max length
   * @return blob object preview string
   */
  public static String blobPreviewDefault(byte[] value, int maxLength) {
    return bytesPreview("[BLOB]", value, maxLength);
  }

  /**
   * @param theList the list of string elements
   * @param index the zero based index
   * @return list element at the specified index
   */
  public static String elementAt(String[] theList, int index) {
    int n = lengthOf(theList);
    if (index < 0 || index >= n) {
      return null;
    }
    String theItem = theList[index];
    return theItem;
  }

  /**
   * @param value object
   * @param defaultValue default value
   * @return value as BigDecimal or defaultValue if could not cast
   */
  public static BigDecimal toDecimalOr(Object value, BigDecimal defaultValue) {
    BigDecimal decimal;
    try {
      if (value == null || (value instanceof BigDecimal)) {
        decimal = (BigDecimal) value;
      } else if (isDecimalNumber(value)) {
        double d = ((Number) value).doubleValue();
        decimal = new BigDecimal(d).setScale(10, BigDecimal.ROUND_HALF_UP);
      } else if (value instanceof BigInteger) {
        BigInteger bigInteger = (BigInteger) value;
        decimal = new BigDecimal(bigInteger);
      } else if (isNumber(value)) {
        Number number = (Number) value;
        decimal = new BigDecimal(number.longValue());
      } else {
        Number parsed = parseNumber(value.toString());
        decimal = toDecimalOr(parsed, defaultValue);
      }
    } catch (Exception e) {
      decimal = defaultValue;
    }
    return decimal;
  }

  /**
   * @param value object
   * @param defaultValue default value
   * @return the Date object or defaultValue if could not cast
   */
  public static Date toDateOr(Object value, Date defaultValue) {
    Date sdate;
    if (value == null || (value instanceof Date)) {
      sdate = (Date) value;
    } else {
      java.util.Date tmpDate = toUtilDateOr(value, defaultValue);
      if (tmpDate == null || (tmpDate instanceof Date)) {
        sdate = (Date) tmpDate;
      } else {
        sdate = new Date(tmpDate.getTime());
      }
    }
    return sdate;
  }

  /**
   * @param value object
   * @param defaultValue default value
   * @return the Timestamp object or defaultValue if could not cast
   */
  public static Timestamp toSqlTimestampOr(Object value, Timestamp defaultValue) {
    Timestamp sdate;
    if (value == null || (value instanceof Timestamp)) {
      sdate = (Timestamp) value;
    } else {
      java.util.Date tmpDate = toUtilDateOr(value, defaultValue);
      if (tmpDate == null || (tmpDate instanceof Timestamp)) {
        sdate = (Timestamp) tmpDate;
      } else {
        sdate = new Timestamp(tmpDate.getTime());
      }
    }
    return sdate;
  }

  /**
   * @param theLocale the language locale
   * @return NumberFormat object
   */
  public static NumberFormat numberFormatFor(java.util.Locale theLocale) {
    return numberFormatPattern(theLocale, null);
  }

  /**
   * @param theLocale language locale
   * @param pattern number format pattern
   * @return NumberFormat object of the given locale and pattern
   */
  private static NumberFormat numberFormatPattern(java.util.Locale theLocale, String pattern) {
    NumberFormat numberFormat = NumberFormat.getInstance(theLocale);
    if (isNotBlank(pattern)) {
      DecimalFormat df = (DecimalFormat) numberFormat;
      df.applyPattern(pattern);
    }
    return numberFormat;
  }

  /**
   * @param pathText File path
   * @param fileNamesList List of file names in path
   * @return the non-empty file names, newest first
   */
  public static java.util.ArrayList<String> sortFilesByTime(String pathText, java.util.ArrayList<String> fileNamesList) {
    int size = sizeOf(fileNamesList);
    if (size <= 1) {
      return fileNamesList;
    }
    String pathSep = pathSeparator(pathText);
    java.util.ArrayList<String> sortedList = new java.util.ArrayList<String>();
    for (int i = 0;i < size;i ++) {
      String fileName = fileNamesList.get(i);
      String dblFileName = pathText + pathSep + fileName;
      File dblFile = FileUtil.getExistingFile(dblFileName);
      long fileSize = (dblFile == null) ? 0 : dblFile.length();
      if (fileSize <= 0) {
        continue;
      }
      long fileTimeMillis = dblFile.lastModified();
      int insertPos = -1;
      int sortSize = sizeOf(sortedList);
      for (int j = 0;j < sortSize;j ++) {
        String dblValue = sortedList.get(j);
        String timeStr = extractParamValue(dblValue, "timeMsn");
        long timeMsn = toLongOrZero(timeStr);
        if (fileTimeMillis > timeMsn) {
          insertPos = j;
          break;
        }
      }
      String dbItemValue = "fileName=" + fileName + ";timeMsn=" + fileTimeMillis;
      if (insertPos < 0) {
        sortedList.add(dbItemValue);
      } else {
        sortedList.add(insertPos, dbItemValue);
      }
    }
    ArrayList<String> result = new ArrayList<String>();
    for (int k = 0, kl = sizeOf(sortedList); k < kl; k ++) {
      String itemValue = sortedList.get(k);
      String fileName = extractParamValue(itemValue, "fileName");
      result.add(fileName);
    }
    return result;
  }

  /**
   * Returns a java.util.Calendar object for specified java.util.Date
   *
   * @param theDate date
   * @return Calendar object
   */
  public static java.util.Calendar toCalendar(java.util.Date theDate) {
    if (theDate == null) {
      return null;
    }
    java.util.Calendar theCal = java.util.Calendar.getInstance();
    theCal.setTime(theDate);
    return theCal;
  }

  /**
   * Returns a java.util.Date object from original date by adding given day count
   *
   * @param theDate Original Date Object
   * @param days Number of Days
   * @return New Date Object
   */
  public static java.util.Date addDaysToDate(java.util.Date theDate, int days) {
    java.util.Calendar theCalendar = toCalendar(theDate);
    if (theCalendar == null) {
      return null;
    }
    theCalendar.add(java.util.Calendar.DATE, days);
    return toUtilDateFromCalendar(theCalendar);
  }

  /**
   * Returns a java.util.Date object for specified object, or defaultValue if could not cast to date
   *
   * @param value object
   * @param defaultValue default value
   * @return the Date object or defaultValue if could not cast
   */
  public static java.util.Date toUtilDateOr(Object value, java.util.Date defaultValue) {
    java.util.Date theDate;
    try {
      if (value == null || (value instanceof java.util.Date)) {
        theDate = (java.util.Date) value;
      } else {
        String valueStr = asText(value);
        if (value instanceof String) {
          String format = timeFormatFor(valueStr);
          valueStr = normalizeDateString(valueStr, format);
          theDate = timestampFromParse(valueStr, format);
        } else {
          theDate = Timestamp.valueOf(valueStr);
        }
      }
    } catch (Exception e) {
      theDate = defaultValue;
    }
    return theDate;
  }

  /**
   * Converts a sql Date object to a util Date object
   *
   * @param sqlDate The sql Date to convert
   * @return the corresponding util.Date object
   */
  public static java.util.Date utilDateFromSql(Date sqlDate) {
    if (sqlDate == null) {
      return null;
    }
    long millis = sqlDate.getTime();
    java.util.Date utilDate = dateFromMillis(millis);
    return utilDate;
  }

  /**
   * Returns the original calendar object after adding specified day count
   *
   * @param theCalendar Original calendar
   * @param days Number of days
   * @return the calendar with addition
   */
  public static java.util.Calendar addDays(java.util.Calendar theCalendar, int days) {
    theCalendar.add(java.util.Calendar.DATE, days);
    return theCalendar;
  }

  /**
   * Returns nested map inside the given map for the specified key
   *
   * @param theMap The source map
   * @param theKey Key of the nested map
   * @return the nested map inside the given map for the specified key
   */
  public static HashMap nestedMap(HashMap theMap, String theKey) {
    if (theMap == null) {
      return null;
    }
    HashMap innerMap = (HashMap) theMap.get(theKey);
    return innerMap;
  }

  /**
   * @param value object
   * @param defaultValue default value
   * @return the short value of the given object value or defaultValue if could not cast to short
   */
  public static short toShortOr(Object value, short defaultValue) {
    long longValue = toLongOr(value, defaultValue);
    return (short) longValue;
  }

  /**
   * @param ch character
   * @return if the given character is an ASCII letter, a digit or underscore
   */
  public static boolean isWordChar(char ch) {
    if (ch >= 'a' && ch <= 'z') {
      return true;
    }
    if (ch >= 'A' && ch <= 'Z') {
      return true;
    }
    if (ch >= '0' && ch <= '9') {
      return true;
    }
    if (ch == '_') {
      return true;
    }
    return false;
  }

  /**
   * Returns true if range1(r1Beg - r1End) overlaps range2(r2Beg - r2End) at least partially by their point(s)
   *
   * @param r1Beg range1 begin
   * @param r1End range1 end
   * @param r2Beg range2 begin
   * @param r2End range2 end
   * @return true if range1 overlaps range2 at least partially
   */
  public static boolean rangesOverlap(double r1Beg, double r1End, double r2Beg, double r2End) {
    if (r1Beg >= r2Beg && r1Beg < r2End) {
      return true;
    }
    if (r1End > r2Beg && r1End < r2End) {
      return true;
    }
    if (r2Beg >= r1Beg && r2Beg < r1End) {
      return true;
    }
    if (r2End > r1Beg && r2End < r1End) {
      return true;
    }
    return false;
  }

  /**
   * Returns whether or not object1 equals object2 checking for null values
   *
   * @param object1 Value1
   * @param object2 Value2
   * @return whether or not object1 equals object2 checking for null values
   */
  public static boolean equalsNullSafe(Object object1, Object object2) {
    if (object1 == null && object2 == null) {
      return true;
    }
    if (object1 == null || object2 == null) {
      return false;
    }
    return object1.equals(object2);
  }

  /**
   * @return localized "Bottom" string
   */
  public static String localizedBottom() {
    return localizedOrKey(GeneralUtil.VALIGN_BOTTOM);
  }

  /**
   * @param value text
   * @return If boolean string is "Yes" or "True" or equivalent (yes: in English & Turkish)
   */
  public static boolean isYesValue(String value) {
    if (isBlank(value) || !(value.equalsIgnoreCase(YES) || value.equalsIgnoreCase(TRUE_TEXT) || value.equalsIgnoreCase(YES_TR))) {
      return false;
    }
    return true;
  }

  /**
   * Returns the fraction part of the specified number, rounded to the given places
   *
   * @param decimal decimal number containing integral part and decimal part
   * @param numberOfPlaces number of decimal places to round the fraction part
   * @return the signed fraction part (0 if there is no dot in the number text)
   */
  public static double roundedDouble(Number decimal, int numberOfPlaces) {
    String intPartStr = "0.", decimalSep = DOT;
    String theText = asText(decimal);
    String theDecimal = textAfter(theText, decimalSep);
    if (theDecimal == null) {
      return 0;
    }
    if (theText.startsWith("-")) {
      intPartStr = "-0.";
    }
    String doubleText = intPartStr + theDecimal;
    double theDouble = toDoubleFromText(doubleText);
    double theResult = GeneralUtil.roundTo(theDouble, numberOfPlaces);
    return theResult;
  }

  /**
   * @param value object
   * @return Double value (0 if null)
   */
  public static double toDoubleOrZero(Object value) {
    return toDoubleOr(value, 0);
  }

  /**
   * @param theCalendar Calendar object
   * @return hour value of the calendar
   */
  public static int hourOf(java.util.Calendar theCalendar) {
    int hour = theCalendar.get(java.util.Calendar.HOUR_OF_DAY);
    return hour;
  }

  /**
   * @param fromDate early date
   * @return days until now
   */
  public static int daysUntilNow(java.util.Date fromDate) {
    return daysBetween(fromDate, null);
  }

  /**
   * @param fromDate early date (null means now)
   * @param toDate later date (null means now)
   * @return hours from fromDate to toDate
   */
  public static int hoursBetween(java.util.Date fromDate, java.util.Date toDate) {
    double millis = millisBetween(fromDate, toDate);
    int hours = (int) (millis / GeneralUtil.MILLIS_PER_HOUR);
    return hours;
  }

  /**
   * @param theDate date to format
   * @param format The format
   * @return string representation of the date
   */
  public static String formatDateChecked(java.util.Date theDate, String format) throws Exception {
    SimpleDateFormat sdf = newDateFormat(format);
    return sdf.format(theDate);
  }

  /**
   * Returns new date by adding given month count to the original date
   *
   * @param originalDate Original Date
   * @param addMonths month count to add
   * @return  new date
   */
  public static java.util.Date addMonths(java.util.Date originalDate, int addMonths) {
    java.util.Calendar theCalendar = toCalendar(originalDate);
    if (theCalendar == null) {
      return null;
    }
    theCalendar.add(java.util.Calendar.MONTH, addMonths);
    return toUtilDateFromCalendar(theCalendar);
  }

  /**
   * Returns whether or not object1 does not equal object2 checking for null values
   *
   * @param object1 Value1
   * @param object2 Value2
   * @return whether or not object1 does not equal object2 checking for null values
   */
  public static boolean notEqualsNullSafe(Object object1, Object object2) {
    return !equalsNullSafe(object1, object2);
  }

  /**
   * Returns centered text by specified field width with space character as padding
   *
   * @param value The value
   * @param fieldWidth The res field width
   * @return The centered text
   */
  public static String centerTextWidth(Object value, int fieldWidth) {
    String text = valueText(value);
    int textLength = lengthOf(text);
    if (textLength <= fieldWidth) {
      int lPadLen = (fieldWidth - textLength) / 2;
      int rPadLen = fieldWidth - lPadLen - textLength;
      return repeatSpaces(lPadLen) + nullToEmpty(text) + repeatSpaces(rPadLen);
    }
    int truncLen = (textLength - fieldWidth) / 2;
    return text.substring(truncLen, truncLen + fieldWidth);
  }

  /**
   * Pad function that adds specified paddingChar to left of a value
   *
   * @param value The value
   * @param fieldWidth The res field width
   * @param paddingChar The padding char
   * @return The length and padded value
   */
  public static String padLeft(Object value, int fieldWidth, char paddingChar) {
    String text = valueText(value);
    int textLength = lengthOf(text), rPadLen = fieldWidth - textLength;
    String padding = GeneralUtil.repeatChar(rPadLen, paddingChar);
    return padding + nullToEmpty(text);
  }

  /**
   * @param theText the text
   * @return if the text contains a closing tag
   */
  public static boolean containsClosingTag(String theText) {
    if (theText == null) {
      return false;
    }
    boolean contains = theText.indexOf("</") >= 0;
    return contains;
  }

  /**
   * Concatenates text2 with text1 with " and " text to form a longer string
   *
   * @param text1 The first text
   * @param text2 The last text
   * @return concatenated text
   */
  public static String joinAnd(String text1, String text2) {
    return joinNonBlank(text1, " and ", text2);
  }

  /**
   * Returns the translated text
   *
   * @param format The text format resource key, the format has macros e.g. {0}-{1}
   * @param stringsKey1 The value for {0}
   * @param transValIds The value for {1}
   * @return translated text
   */
  public static String formatTemplateOne(String format, String stringsKey1, String transValIds) {
    return formatTemplateFive(format, stringsKey1, transValIds, null, null);
  }

  /**
   * Returns the text with its macros replaced
   *
   * @param format Text template
   * @param stringsKey1 The value for {0}
   * @param stringsKey2 The value for {1}
   * @param stringsKey3 The value for {2}
   * @param stringsKey4 The value for {3}
   * @return the filled text
   */
  public static String formatTemplate(String format, String stringsKey1, String stringsKey2, String stringsKey3, String stringsKey4) {
    if (stringsKey1 == null) {
      return format;
    }
    String openCurl = "{0}";
    String theContents = replaceAll(format, openCurl, stringsKey1);
    if (stringsKey2 == null) {
      return theContents;
    }
    openCurl = "{1}";
    theContents = replaceAll(theContents, openCurl, stringsKey2);
    if (stringsKey3 == null) {
      return theContents;
    }
    openCurl = "{2}";
    theContents = replaceAll(theContents, openCurl, stringsKey3);
    if (stringsKey4 == null) {
      return theContents;
    }
    openCurl = "{3}";
    theContents = replaceAll(theContents, openCurl, stringsKey4);
    return theContents;
  }

  /**
   * Returns trimmed text between the given occurrence of the opening tag and the next closing tag
   *
   * @param theText The source text
   * @param theTag The name of the tag
   * @param occurrence The occurrence of the tag to get the inner text
   * @return trimmed text value between the tags
   */
  public static String betweenTagsFirst(String theText, String theTag, int occurrence) {
    return betweenTagsNth(theText, theTag, occurrence, true);
  }

  /**
   * Returns a new date text by adding given day count to the original date text
   *
   * @param theDate date text
   * @param days day count (negative if subtract)
   * @return new date text, formatted with the date pattern
   */
  public static String addDaysToString(String theDate, int days) {
    java.util.Calendar theCalendar = calendarFromString(theDate);
    if (theCalendar == null) {
      return null;
    }
    theCalendar.add(java.util.Calendar.DATE, days);
    return formatCalendarDate(theCalendar);
  }

  /**
   * Returns a new list sorted ignoring case
   *
   * @param theList the list of strings
   * @return sorted list (the given list itself if it has less than two elements)
   */
  public static java.util.ArrayList<String> sortIgnoreCase(java.util.ArrayList<String> theList) {
    int size = sizeOf(theList);
    if (size <= 1) {
      return theList;
    }
    java.util.ArrayList<String> sortedList = new java.util.ArrayList<String>();
    for (int i = 0;i < size;i ++) {
      String text = theList.get(i);
      int insertPos = -1;
      for (int j = 0;j < sortedList.size();j ++) {
        if (text.compareToIgnoreCase(sortedList.get(j)) < 0) {
          insertPos = j;
          break;
        }
      }
      if (insertPos < 0) {
        sortedList.add(text);
      } else {
        sortedList.add(insertPos, text);
      }
    }
    return sortedList;
  }

  /**
   * Retuns a collection object from the text array
   *
   * @param elements string array of elements
   * @return the collection form of the string array
   */
  public static java.util.ArrayList<Object> arrayToList(String[] elements) {
    if (elements == null) {
      return null;
    }
    java.util.List<Object> theList;
    int len = elements.length;
    theList = new java.util.ArrayList<Object>();
    for (int i = 0;i < len;i ++) {
      String val = elements[i];
      theList.add(val);
    }
    return (java.util.ArrayList<Object>) theList;
  }
  
  /**
   * @param list list of strings
   * @param theElement element to search
   * @return true if the element is in the list
   */
  public static boolean containsString(String[] list, String theElement) {
    int theIndex = indexOfString(list, theElement);
    return theIndex >= 0;
  }

  /**
   * Returns the description of an exception
   *
   * @param exc The exception object
   * @return the description of an exception
   */
  public static String describeExceptionShort(Throwable exc) {
    return describeExceptionFull(exc, false, 0, 0);
  }

  /**
   * Returns the stacktrace of the exception
   *
   * @param exc The Java exception
   * @param maxDepth Maximum count of stacktrace lines
   * @return the stacktrace of the exception
   *
   */
  private static String stackTraceText(Throwable exc, int maxDepth) {
    if (exc == null) {
      return null;
    }
    StringBuilder stacktraceStr = new StringBuilder();
    StackTraceElement[] stackTrace = exc.getStackTrace();
    int stackSize = (stackTrace == null) ? 0 : stackTrace.length;
    if (stackSize > maxDepth) {
      stackSize = maxDepth;
    }
    stacktraceStr.append(LINE_SEPARATOR + "ExceptionDesc:" + LINE_SEPARATOR + exc.toString());
    for (int i = 0;i < stackSize; i++) {
      StackTraceElement element = stackTrace[i];
      stacktraceStr.append(LINE_SEPARATOR + " at " + element);
    }
    String theStr = stacktraceStr.toString();
    return theStr;
  }

  /**
   * Returns formatted text of specified BigDecimal without trailing zero decimals
   *
   * @param value The BigDecimal
   * @return formatted form of specified BigDecimal
   */
  public static String formatDecimalStripped(BigDecimal value) {
    return stripTrailingZerosDecimal(formatDecimal(value));
  }

  /**
   * Returns formatted date time and milliseconds form of the specified Timestamp
   *
   * @param value The Timestamp value
   * @return formatted form of the specified Timestamp
   */
  public static String formatTimestampDefault(Timestamp value) {
    String format = dateTimeMillisPattern();
    return formatTimestampWith(value, format);
  }

  /**
   * Returns string form of byte array for specified max length
   *
   * @param value Blob byte array value
   * @param maxLength the max length
   * @return a string representation of byte array content
   */
  public static String blobPreview(byte[] value, int maxLength) {
    if (maxLength <= 0) {
      maxLength = 100;
    }
    return blobPreviewDefault(value, maxLength);
  }

  /**
   * @param value double value
   * @return if the given value is appropriate for an int
   */
  public static boolean fitsInt(double value) {
    return value <= Integer.MAX_VALUE && value >= Integer.MIN_VALUE;
  }

  /**
   * Returns the current calendar after adding specified day count
   *
   * @param days Number of days
   * @return New calendar with addition
   */
  public static java.util.Calendar daysFromNow(int days) {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return addDays(theCalendar, days);
  }

  /**
   * Returns the original calendar object after adding specified hour count
   *
   * @param theCalendar Original calendar
   * @param hours Number of hours
   * @return the calendar with addition
   */
  public static java.util.Calendar addHours(java.util.Calendar theCalendar, int hours) {
    theCalendar.add(java.util.Calendar.HOUR_OF_DAY, hours);
    return theCalendar;
  }

  /**
   * @param timeMillis time in millis
   * @return timestamp object for the given time in millis
   */
  public static Timestamp timestampOf(long timeMillis) {
    Timestamp sqlDate = new Timestamp(timeMillis);
    return sqlDate;
  }

  /**
   * @return localized "Middle" string
   */
  public static String localizedMiddle() {
    return localizedOrKey(GeneralUtil.VALIGN_MIDDLE);
  }

  /**
   * @param theText The text
   * @return true if the text contains only digits, separators and an optional leading sign
   */
  private static boolean isNumericString(String theText) {
    int n = lengthOf(theText);
    if (n == 0) {
      return false;
    }
    for (int i = 0;i < n;i ++) {
      char ch = theText.charAt(i);
      if (ch >= '0' && ch <= '9') {
        //number characters
      } else if (ch == '.' || ch == ',') {
        if (n < 2) {
          return false;
        }
      } else if (ch == '-' || ch == '+') {
        if (i == 0 && n >= 2) {
          //can be - sign
        } else {
          return false;
        }
      } else {
        return false;
      }
    }
    return true;
  }

  /**
   * @param value object
   * @param defaultValue default integer value
   * @return the int type value of the object
   */
  public static int toIntOr(Object value, int defaultValue) {
    long longValue = toLongOr(value, defaultValue);
    return (int) longValue;
  }

  /**
   * @param theCalendar Calendar object
   * @return millisecond value of the calendar
   */
  public static int millisOf(java.util.Calendar theCalendar) {
    int millis = theCalendar.get(java.util.Calendar.MILLISECOND);
    return millis;
  }

  /**
   * @param fromDate early date
   * @return hours until now
   */
  public static int hoursUntilNow(java.util.Date fromDate) {
    int hours = hoursBetween(fromDate, null);
    return hours;
  }

  /**
   * @param fromDate early date (null means now)
   * @param toDate later date (null means now)
   * @return milliseconds from fromDate to toDate
   */
  public static long millisBetween(java.util.Date fromDate, java.util.Date toDate) {
    if (fromDate == null) {
      fromDate = nowDate(); 
    }
    long fromTime = fromDate.getTime();

    if (toDate == null) {
      toDate = nowDate(); 
    }
    long toTime = toDate.getTime();
    long interval = toTime - fromTime;
    return interval;
  }

  /**
   * @param value1 object 1
   * @param value2 object 2
   * @return value1 if not null, else value2
   */
  public static Object firstNonNull(Object value1, Object value2) {
    return (value1 == null) ? value2 : value1;
  }

  /**
   * @param value object
   * @return BigDecimal value object.
   */
  public static BigDecimal toDecimal(Object value) {
    return toDecimalOr(value, null);
  }

  /**
   * @param hours number of hours
   * @return current time with the given number of hours added
   */
  public static java.util.Calendar addHoursToNow(int hours) {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return addHours(theCalendar, hours);
  }

  /**
   * Returns the original calendar object after adding specified minute count
   *
   * @param theCalendar Original calendar
   * @param minutes Number of minutes
   * @return the calendar with addition
   */
  public static java.util.Calendar addMinutes(java.util.Calendar theCalendar, int minutes) {
    theCalendar.add(java.util.Calendar.MINUTE, minutes);
    return theCalendar;
  }

  /**
   * @param millis time in milliseconds
   * @return the date for the given time in milliseconds
   */
  public static java.util.Date dateFromMillis(long millis) {
    java.util.Date utilDate = new java.util.Date(millis);
    return utilDate;
  }

  /**
   * @param value double value
   * @return if the given value is appropriate for a short
   */
  public static boolean fitsShort(double value) {
    return value <= Short.MAX_VALUE && value >= Short.MIN_VALUE;
  }

  /**
   * Returns whether or not string1 equals string2 checking for null values
   *
   * @param string1 value1
   * @param string2 value2
   * @return whether or not string1 equals string2 checking for null values
   */
  public static boolean equalsIgnoreCaseNullSafe(String string1, String string2) {
    if (string1 == null && string2 == null) {
      return true;
    }
    if (string1 == null || string2 == null) {
      return false;
    }
    return string1.equalsIgnoreCase(string2);
  }

  /**
   * @param value BigDecimal
   * @return true if the given value has no fraction part
   */
  public static boolean isWholeDecimal(BigDecimal value) {
    String formatted = formatDecimal(value);
    return !equalsNullSafe(formatted, stripTrailingZerosDecimal(formatted));
  }

  /**
   * @return localized "Top" string
   */
  public static String localizedTop() {
    return localizedOrKey(GeneralUtil.VALIGN_TOP);
  }

  /**
   * @param value Text value
   * @return true if value equals "Bold" style
   */
  public static boolean isBoldValue(String value) {
    return equalsIgnoreCaseNullSafe(value, GeneralUtil.STYLE_BOLD);
  }

  /**
   * @param theValue value to check
   * @return the first character (in the first ten) that is not a letter, digit, space or colon
   */
  private static String firstSpecialChar(String theValue) {
    int n = lengthOf(theValue);
    if (n > 10) {
      n = 10;
    }
    String theChar = null;
    for (int i = 0;i < n;i ++) {
      char ch = theValue.charAt(i);
      boolean normalChar = (ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || ch == ' ' || ch == ':';
      if (normalChar) {
        continue;
      }
      theChar = Character.toString(ch);
      break;
    }
    return theChar;
  }

  /**
   * Replaces the occurrences of the specified string with the new string
   *
   * @param theText The text
   * @param search The text to be replaced
   * @param replace The replacing text
   * @return the new text
   */
  public static String replaceAll(String theText, String search, String replace) {
    if (isBlank(theText) || isBlank(search) || replace == null) {
      return theText;
    }
    int startIndex = 0, matchIndex;
    for(int i = 0;i < 32767;i ++) {
      matchIndex = theText.indexOf(search, startIndex);
      if (matchIndex < 0) {
        break;
      }
      String beforeTxt = substringSafe(theText, 0, matchIndex);
      int afterIndex = matchIndex + search.length();
      String afterTxt = substringFrom(theText, afterIndex);
      theText = beforeTxt + replace + afterTxt;
      startIndex = matchIndex + replace.length();
    }
    return theText;
  }

  /**
   * Returns a new date text by adding given month count to the original date
   *
   * @param theDate date text
   * @param addMonths month count to add
   * @return  new date
   */
  public static String addMonthsToString(String theDate, int addMonths) {
    java.util.Calendar theCalendar = calendarFromString(theDate);
    if (theCalendar == null) {
      return null;
    }
    theCalendar.add(java.util.Calendar.MONTH, addMonths);
    return formatCalendarDate(theCalendar);
  }

  /**
   * Concatenates the whole array together with coma and returns the value
   *
   * @param theArr The array
   * @return the concatenated value
   */
  public static String concatStrings(String[] theArr) {
    String concatVal = null;
    if (theArr == null) {
      return null;
    }
    for (int i = 0;i < theArr.length;i ++) {
      String theValue = theArr[i];
      concatVal = joinWithComma(concatVal, theValue);
    }
    return concatVal;
  }

  /**
   * @param dbTimestamp timestamp
   * @return formatted timestamp without a midnight time or zero milliseconds part
   */
  public static String formatTimestampDateOnly(Timestamp dbTimestamp) {
    String timestampStr = formatTimestampDefault(dbTimestamp);
    timestampStr = stripMidnightTime(timestampStr);
    return timestampStr;
  }

  /**
   * @param value object
   * @return BigDecimal value of the given object or zero
   */
  public static BigDecimal toDecimalZero(Object value) {
    return toDecimalOr(value, ZERO_DECIMAL);
  }

  /**
   * @param minutes number of minutes
   * @return future time with the given number of minutes
   */
  public static java.util.Calendar minutesFromNow(int minutes) {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    Calendar cal = addMinutes(theCalendar, minutes);
    return cal;
  }

  /**
   * Returns the original calendar object after adding specified month count
   *
   * @param theCalendar Original calendar
   * @param months Number of months
   * @return the calendar with addition
   */
  public static java.util.Calendar addMonthsToCalendar(java.util.Calendar theCalendar, int months) {
    theCalendar.add(java.util.Calendar.MONTH, months);
    return theCalendar;
  }

  /**
   * @param key resource string key
   * @return The localized message or "(res.key?)" + key if not found
   */
  public static String localizedOrKey(String key) {
    try {
      String localized = lookupResource(key);
      return localized;
    } catch (Exception e) {
    }
    return "(res.key?)" + key;
  }

  /**
   * @param value double value
   * @return 2-digit rounded form of double value
   */
  public static double roundTo2(double value) {
    return roundTo(value, 2);
  }

  /**
   * @param theCalendar Calendar object
   * @return minute value of calendar object
   */
  public static int minuteOf(java.util.Calendar theCalendar) {
    int minute = theCalendar.get(java.util.Calendar.MINUTE);
    return minute;
  }

  /**
   * @param fromDate early date
   * @return milliseconds until now
   */
  public static long millisUntilNow(java.util.Date fromDate) {
    return millisBetween(fromDate, null);
  }

  /**
   * @param fromDate early date (null means now)
   * @param toDate later date (null means now)
   * @return minutes from fromDate to toDate
   */
  public static long minutesBetween(java.util.Date fromDate, java.util.Date toDate) {
    long millis = millisBetween(fromDate, toDate);
    long minutes = millis / MILLIS_PER_MINUTE;
    return minutes;
  }

  /**
   * @param value object 
   * @param fieldWidth desired width of the end product
   * @return text of given width with space chars
   */
  public static String padRightSpaces(Object value, int fieldWidth) {
    return GeneralUtil.padRight(value, fieldWidth, ' ');
  }

  /**
   * Returns path separator character within given path
   *
   * @param theText The path text
   * @return path separator character
   */
  public static String pathSeparator(String theText) {
    if (isBlank(theText)) {
      return null;
    }
    if (theText.indexOf("/") >= 0) {
      return "/";
    }
    if (theText.indexOf("\\") >= 0) {
      return "\\";
    }
    return null;
  }

  /**
   * Extracts the parameter value from the specified line
   *
   * @param line The line text
   * @param paramName The name of the parameter
   * @return value of the parameter in the line
   */
  public static String extractParamValue(String line, String paramName) {
    return getParamValue(line, paramName, true, ";&");
  }

  /**
   * Replaces the first occurrence of search with replacement in text given
   *
   * @param theText The full text
   * @param search The search string
   * @param replacement The replacement string
   * @return replaced text
   */
  public static String replaceFirst(String theText, String search, String replacement) {
    if (isBlank(theText)) {
      return theText;
    }
    int searchIndex = theText.indexOf(search);
    if (searchIndex < 0) {
      return theText;
    }
    String begText = substringSafe(theText, 0, searchIndex);
    int remainIndex = searchIndex + search.length();
    String midText = replacement;
    String endText = substringFrom(theText, remainIndex);
    String result = begText + midText + endText;
    return result;
  }

  /**
   * Returns substring for the specified start index to end of text
   *
   * @param theText The text to substring
   * @param beginIndex Begin index
   * @return text from begin index to end of text
   */
  public static String substringFrom(String theText, int beginIndex) {
    int theTextLength = lengthOf(theText);
    if (theTextLength <= 0) {
      return theText;
    }
    if (beginIndex >= theTextLength) {
      return "";
    }
    try {
      return theText.substring(beginIndex);
    } catch (Exception e) {}
    return "";
  }

  /**
   * @return locale used for string case functions (lowercase, uppercase etc.)
   */
  private static java.util.Locale localeForCase() {
    java.util.Locale theLocale;
    if (LOCALE_CACHE != null) {
      return LOCALE_CACHE;
    }
    if (!equalsIgnoreCaseNullSafe(java.util.Locale.getDefault().getLanguage(), LANG_TR)) {
      theLocale = ENGLISH_LOCALE;
    } else {
      theLocale = TURKISH_LOCALE;
    }
    LOCALE_CACHE = theLocale;
    return LOCALE_CACHE;
  }

  /**
   * Resets cached values
   */
  public static void resetCaches() {
    LOCALE_CACHE = null;
    RESOURCE_BUNDLE = null;
    DATE_PATTERN_CACHE = null;
    DATETIME_PATTERN_CACHE = null;
    DATE_SEPARATOR_CACHE = null;
    emptyHook();
  }

  /**
   * @param value text
   * @return true if value equals "BoldItalic" style
   */
  public static boolean isBoldItalicValue(String value) {
    return equalsIgnoreCaseNullSafe(value, GeneralUtil.STYLE_BOLD_ITALIC);
  }

  /**
   * @param value number object
   * @return byte value of the given object or zero if it could not be cast
   */
  public static byte toByteZero(Object value) {
    return toByteOr(value, (byte) 0);
  } 

  /**
   * @param value double value
   * @return the rounded value as int
   */ 
  public static int roundToInt(double value) {
    long longValue = roundToLong(value);
    return (int) longValue;
  }

  /**
   * @param theText The text to search in
   * @param theChars The characters to search for
   * @return the index of the first match if the identifier there equals the searched text, else -1
   */
  public static int indexOfChecked(String theText, String theChars) {
    if (theText == null || theChars == null) {
      return -1;
    }
    int index = theText.indexOf(theChars);
    if (index < 0) {
      return -1;
    }
    String textAtPos = identifierAt(theText, index);
    if (equalsNullSafe(theChars, textAtPos)) {
      return index;
    }
    return -1;
  }

  /**
   * @param theCalendar Calendar object
   * @return month of year value of calendar object
   */ 
  public static int monthOf(java.util.Calendar theCalendar) {
    int month = 1 + theCalendar.get(java.util.Calendar.MONTH);
    return month;
  }

  /**
   * @param fromDate early date
   * @return seconds until now
   */
  public static long secondsUntilNow(java.util.Date fromDate) {
    return secondsBetween(fromDate, null);
  }

  /**
   * @param fromDate early date (null means now)
   * @param toDate later date (null means now)
   * @return seconds from fromDate to toDate
   */
  public static long secondsBetween(java.util.Date fromDate, java.util.Date toDate) {
    long millis = millisBetween(fromDate, toDate);
    return millis / MILLIS_PER_SECOND;
  }

  /**
   * @param theText The text
   * @return first non-alphanumeric character in text or null
   */
  public static Character firstNonLetterChar(String theText) {
    int n = lengthOf(theText);
    if (n <= 0) {
      return null;
    }
    for (int i = 0;i < n;i ++) {
      char ch = theText.charAt(i);
      if (!isWordChar(ch)) {
        return ch;
      }
    }
    return null;
  }

  /**
   * @return current language with the first letter uppercase (such as "En" or "Tr")
   */
  public static String currentLanguage() {
    java.util.Locale theLocale = localeForCase();
    if (theLocale == null) {
      return null;
    }
    String lang = capitalizeFirst(theLocale.getLanguage());
    return lang;
  }

  /**
   * @param value object
   * @param fieldWidth field width
   * @return space padded text matching given field width
   */
  public static String padOrTruncateRight(Object value, int fieldWidth) {
    String result = padRightSpaces(value, fieldWidth);
    int txLength = lengthOf(result);
    if (txLength <= fieldWidth) {
      return result;
    }
    return result.substring(0, fieldWidth);
  }

  /**
   * Returns the current calendar after adding specified month count
   *
   * @param addMonths Number of months
   * @return New calendar with addition
   */
  public static java.util.Calendar monthsFromNow(int addMonths) {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return addMonthsToCalendar(theCalendar, addMonths);
  }

  /**
   * Returns the original calendar object after adding specified second count
   *
   * @param theCalendar Original calendar
   * @param seconds Number of seconds
   * @return the calendar with addition
   */
  public static java.util.Calendar addSeconds(java.util.Calendar theCalendar, int seconds) {
    theCalendar.add(java.util.Calendar.SECOND, seconds);
    return theCalendar;
  }

  /**
   * @param numberText number text
   * @param maxLength max length of the integral part
   * @return true if the text before the first dot is not longer than maxLength
   */
  public static boolean fitsLength(String numberText, int maxLength) {
    if (numberText == null) {
      return true;
    }
    String intPart = textBefore(numberText, DOT);
    return lengthOf(intPart != null ? intPart : numberText) <= maxLength;
  }

  /**
   * Empty hook method
   */
  public static void emptyHook() {}

  /**
   * @param value text
   * @return true if value equals "Italic" style
   */
  public static boolean isItalicValue(String value) {
    return equalsIgnoreCaseNullSafe(value, GeneralUtil.STYLE_ITALIC);
  }

  /**
   * @param theCalendar calendar object
   * @return second value
   */
  public static int secondOf(java.util.Calendar theCalendar) {
    int second = theCalendar.get(java.util.Calendar.SECOND);
    return second;
  }

  /**
   * @param value double value
   * @return long value of the given double
   */
  public static long roundToLong(double value) {
    long longValue = Math.round(value);
    return longValue;
  }

  /**
   * @param value object
   * @return Byte value object
   */ 
  public static Byte toByteObject(Object value) {
    return toByteBoxed(value, null);
  }

  /**
   * @return date time pattern with millis
   */
  private static String dateTimeMillisPattern() {
    return dateTimeFormatPattern() + DOT + "SSS";
  }

  /**
   * Zero padding function that adds zeros to right of a value
   *
   * @param value The value
   * @param fieldWidth The res field width
   * @return The length and zero padded value
   */
  public static String padZeroRight(Object value, int fieldWidth) {
    return padRight(value, fieldWidth, '0');
  }

  /**
   * Returns alignment name from localized text
   *
   * @param alignment The alignment
   * @return alignment name from localized text
   */
  public static String alignmentNameOf(String alignment) {
    String hAlign;
    if (equalsIgnoreCaseNullSafe(alignment, localizedLeft())) {
      hAlign = ALIGN_LEFT;
    } else if (equalsIgnoreCaseNullSafe(alignment, localizedCenter())) {
      hAlign = ALIGN_CENTER;
    } else if (equalsIgnoreCaseNullSafe(alignment, localizedRight())) {
      hAlign = ALIGN_RIGHT;
    } else {
      hAlign = null;
    }
    return hAlign;
  }

  /**
   * @param parameterText parameter text
   * @param paramName parameter name
   * @return the parameter value in parameter text
   */
  public static String extractParam(String parameterText, String paramName) {
    return tagContent(parameterText, paramName, true);
  }

  /**
   * @param theText the text
   * @param trailLength number of chars
   * @return the last characters counted by trailLength, or null if trailLength is not positive
   */
  public static String lastChars(String theText, int trailLength) {
    if (trailLength <= 0) {
      return null;
    }
    int n = lengthOf(theText);
    if (n <= trailLength) {
      return theText;
    }
    int pos = n - trailLength;
    String tail = theText.substring(pos);
    return tail;
  }

  /**
   * @param theCalendar the date
   * @param addMonths month count
   * @return last day of date with month addition
   */
  public static String lastDayOfMonthOffset(java.util.Calendar theCalendar, int addMonths) {
    theCalendar.add(java.util.Calendar.MONTH, 1 + addMonths);
    theCalendar.set(java.util.Calendar.DATE, 1);
    theCalendar.add(java.util.Calendar.DATE, -1);
    return formatCalendarDate(theCalendar);
  }

  /**
   * Returns a sql Date object from a util.Date object
   *
   * @param utilDate Date object
   * @return converted sql Date object
   */
  public static Date toSqlDate(java.util.Date utilDate) {
    if (utilDate == null) {
      return null;
    }
    long millis = utilDate.getTime();
    Date sqlDate = new Date(millis);
    return sqlDate;
  }

  /**
   * @param seconds number of seconds
   * @return future time with the given number of seconds
   */
  public static java.util.Calendar secondsFromNow(int seconds) {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return addSeconds(theCalendar, seconds);
  }

  /**
   * @param value text
   * @return true if value equals "Normal" style
   */
  public static boolean isNormalValue(String value) {
    return equalsIgnoreCaseNullSafe(value, GeneralUtil.STYLE_NORMAL);
  }

  /**
   * Returns the days between two date texts
   *
   * @param date1 The first date (null means now)
   * @param date2 The second date (null means now)
   * @return days from date1 to date2
   */
  public static int compareDates(String date1, String date2) {
    int value;
    java.util.Date theDate1 = parseUtilDate(date1), theDate2 = parseUtilDate(date2);
    value = daysBetween(theDate1, theDate2);
    return value;
  }

  /**
   * @param theCalendar calendar object
   * @return day of week value according to ISO standard (day beginning Monday) (1:Monday, ..., 7:Sunday)
   */
  public static int isoDayOfWeek(java.util.Calendar theCalendar) {
    int day = theCalendar.get(java.util.Calendar.DAY_OF_WEEK);
    if (day == java.util.Calendar.SUNDAY) {
      day = 7;
    } else {
      day --;
    }
    return day;
  }

  /**
   * @param theDate the Date
   * @return sql Date of the start of the day of the given date
   */
  public static Date sqlDateOfDayStart(java.util.Date theDate) {
    Calendar calendar = toCalendar(theDate);
    if (calendar == null) {
      return null;
    }
    Calendar dayStartCal = truncateToDay(calendar);
    long millisNew = dayStartCal.getTimeInMillis();
    Date sqlDate = new Date(millisNew);
    return sqlDate;
  }

  /**
   * @param addMonth month addition
   * @return first day of month with month addition
   */
  public static java.util.Calendar firstDayOfMonthOffset(int addMonth) {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    theCalendar.add(java.util.Calendar.MONTH, addMonth);
    theCalendar.set(java.util.Calendar.DATE, 1);
    return theCalendar;
  }

  /**
   * Sets the date and time patterns
   */
  private static void initDatePatterns() {
    String sampleDateFormat;
    boolean useDotsByDefault = usesTurkishLocale();
    if (useDotsByDefault) {
      sampleDateFormat = DMY_DATE_FORMAT;
      DATE_SEPARATOR_CACHE = DOT;
      DATE_PATTERN_CACHE = sampleDateFormat;
      DATETIME_PATTERN_CACHE = DMY_DATETIME_FORMAT;
      return;
    }
    DateFormat dateInstance = DateFormat.getDateInstance(DateFormat.SHORT);
    String fullPattern = null;
    if (dateInstance instanceof SimpleDateFormat) {
      SimpleDateFormat sdf = (SimpleDateFormat) dateInstance;
      fullPattern = sdf.toPattern();
    }
    int datePatternLength = lengthOf(fullPattern);
    int yearCount = 0;
    boolean spacePresent = false;   
    char datePartsSeparator = 0;
    for (int i = 0;i < datePatternLength;i ++) {
      char ch = fullPattern.charAt(i);
      if (ch == YEAR_CHAR) {
        yearCount ++;
        continue;
      } 
      if (ch == ' ') {
        spacePresent = true;
        continue;
      } 
      boolean letterOrDigit = (ch >= LETTER_A && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9');
      if (letterOrDigit) {
        continue;
      }        
      if (datePartsSeparator == 0) {
        datePartsSeparator = ch;
      }
    }
    if (spacePresent) {
      String changeTo = "";
      if (datePartsSeparator <= 0) {
        datePartsSeparator = DOT.charAt(0);
        changeTo = DOT;
      }
      fullPattern = replaceAll(fullPattern, " ", changeTo);
    }
    if (datePartsSeparator > 0) {
      if (yearCount != 4 && yearCount > 0) {
        String searchYearPart = repeatChar(yearCount, YEAR_CHAR);
        String replaceYearPart = repeatChar(4, YEAR_CHAR);
        fullPattern = replaceFirst(fullPattern, searchYearPart, replaceYearPart);
      }
      sampleDateFormat = fullPattern;
      DATE_SEPARATOR_CACHE = Character.toString(datePartsSeparator);
      DATE_PATTERN_CACHE = sampleDateFormat;
      DATETIME_PATTERN_CACHE = DATE_PATTERN_CACHE + ' ' + TIME_PATTERN;
      return;
    }
    sampleDateFormat = DMY_DATE_FORMAT;
    DATE_SEPARATOR_CACHE = DOT;
    DATE_PATTERN_CACHE = sampleDateFormat;
    DATETIME_PATTERN_CACHE = DMY_DATETIME_FORMAT;
  }

  /**
   * @param value text
   * @return true if value equals "Bottom" style
   */
  public static boolean isBottomValue(String value) {
    return equalsIgnoreCaseNullSafe(value, GeneralUtil.VALIGN_BOTTOM);
  }

  /**
   * @param fromDate early date text (null means now)
   * @param toDate later date text (null means now)
   * @return hours between given dates
   */
  public static int hoursBetweenStrings(String fromDate, String toDate) {
    int hours = hoursBetween(parseUtilDate(fromDate), parseUtilDate(toDate));
    return hours;
  }

  /**
   * @return the site url
   */
  public static String siteUrl() {
    if (SITE_URL_CACHE == null) {
      String siteUrlVar = SITE_URL;
      SITE_URL_CACHE = siteUrlVar;
    }
    return SITE_URL_CACHE;
  }

  /**
   * Returns string representation of the integer variable given in quotes
   *
   * @param intVariable The integer variable
   * @return the string representation of the integer variable given in quotes
   */
  public static String quoteInt(int intVariable) {
    String intStr = Integer.toString(intVariable);
    String result = quoteSingle(intStr);
    return result;
  }

  /**
   * Concatenates array elements after the first one with comma
   *
   * @param value The array or string value
   * @return joined elements, or for a non-array the text after the bracketed section
   */
  public static String joinValues(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof Object[]) {
      Object[] dataArr = (Object[]) value;
      int arrSize = dataArr.length;
      if (arrSize == 0) {
        return null;
      }
      String concatVal = null;
      for (short index = 1;index < arrSize;index ++) {
        Object theValue = dataArr[index];
        String textValue = valueText(theValue);
        concatVal = joinWithComma(concatVal, textValue);
      }
      return concatVal;
    }
    String concatVal = valueText(value);
    concatVal = textAfterBracket(concatVal);
    return concatVal;
  }

  /**
   * @param value The array or string value
   * @return text of the first array element, or the text of the value
   */
  public static String firstValueText(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof Object[]) {
      Object[] dataArr = (Object[]) value;
      if (dataArr.length == 0) {
        return null;
      }
      return valueText(dataArr[0]);
    }
    return valueText(value);
  }

  /**
   * @param theList list of values
   * @param text text to search
   * @return index of the first element whose first value text equals the text, or null if not found
   */
  public static Integer indexOfText(java.util.ArrayList<Object> theList, String text) {
    int size = sizeOf(theList);
    for (int i = 0;i < size;i ++) {
      if (equalsNullSafe(firstValueText(theList.get(i)), text)) {
        return i;
      }
    }
    return null;
  }

  /**
   * Left pads the value with spaces and keeps its last tailNumber characters
   *
   * @param objValue The Object value
   * @param tailNumber The width of the result
   * @return padded or cut text
   */
  public static String padRightTail(Object objValue, int tailNumber) {
    String result = padLeft(objValue, tailNumber, ' ');
    int txLength = lengthOf(result);
    if (txLength <= tailNumber) {
      return result;
    }
    result = result.substring(txLength - tailNumber);
    return result;
  }

  /**
   * @param value object 
   * @param fieldWidth desired width
   * @return text left padded with spaces
   */
  public static String padLeftSpaces(Object value, int fieldWidth) {
    return padLeft(value, fieldWidth, ' ');
  }

  /**
   * @param value object
   * @return All text between the bracket chars
   */
  public static String unwrapSection(String value) {
    String theContents = bracketedSection(value);
    if (theContents != null) {
      return theContents;
    }
    return value;
  }

  /**
   * Returns vertical alignment name from localized text
   *
   * @param alignment The alignment
   * @return vertical alignment name from localized text
   */
  public static String verticalAlignmentNameOf(String alignment) {
    if (equalsIgnoreCaseNullSafe(alignment, localizedTop())) {
      return VALIGN_TOP;
    }
    if (equalsIgnoreCaseNullSafe(alignment, localizedBottom())) {
      return VALIGN_BOTTOM;
    }
    if (equalsIgnoreCaseNullSafe(alignment, localizedMiddle())) {
      return VALIGN_MIDDLE;
    }
    return null;
  }

  /**
   * @param theText original text
   * @param maxLength max length
   * @return the trimmed text cut to maxLength
   */
  public static String truncateText(String theText, int maxLength) {
    theText = trimText(theText);
    if (lengthOf(theText) > maxLength) {
      theText = theText.substring(0, maxLength);
    }
    return theText;
  }

  /**
   * @param theText original text
   * @param maxLength max length
   * @return the trimmed text cut to maxLength with two dots at its end
   */
  public static String truncateWithDots(String theText, int maxLength) {
    theText = trimText(theText);
    if (maxLength > 2 && lengthOf(theText) > maxLength) {
      int maxTextLen = maxLength - 2;
      theText = theText.substring(0, maxTextLen) + "..";
    }

    return theText;
  }

  /**
   * Returns a sql Date with zero milliseconds from a util.Date object
   *
   * @param utilDate Date object
   * @return converted sql Date object
   */
  public static Date toSqlDateNoMillis(java.util.Date utilDate) {
    if (utilDate == null) {
      return null;
    }
    java.util.Calendar calendar = java.util.Calendar.getInstance();
    calendar.setTime(utilDate);
    calendar.set(java.util.Calendar.MILLISECOND, 0);
    Date sqlDate = toSqlDateFromCalendar(calendar);
    return sqlDate;
  }

  /**
   * @param value text
   * @return If alignment equals localized "Bottom" string
   */
  public static boolean isLocalizedBottom(String value) {
    return equalsIgnoreCaseNullSafe(value, localizedBottom());
  }

  /**
   * @return current date checksum
   */
  public static long dateChecksum() {
    String pattern = YEAR_FORMAT + MONTH_FORMAT + DAY_FORMAT;
    String dateStr = formatDate(nowDate(), pattern);
    long dateLong = toLongOrZero(dateStr);
    long dateChecksum = dateLong * dateLong / 1453;
    return dateChecksum;
  }

  /**
   * @param theCalendar calendar object
   * @return sql date object for the given calendar
   */
  public static Date toSqlDateFromCalendar(java.util.Calendar theCalendar) {
    if (theCalendar == null) {
      return null;
    }
    long millis = theCalendar.getTimeInMillis();
    Date sqlDate = new Date(millis);
    return sqlDate;
  }

  /**
   * @param theDate Date object
   * @return Timestamp from given date
   */
  public static Timestamp toTimestampFromDate(java.util.Date theDate) {
    if (theDate == null) {
      return null;
    }
    Timestamp timestamp = new Timestamp(theDate.getTime());
    return timestamp;
  }

  /**
   * @param value object
   * @param fieldWidth desired width
   * @return The zero padding function that adds zeros to left of a value
   */
  public static String zeroPadLeft(Object value, int fieldWidth) {
    return padLeft(value, fieldWidth, '0');
  }

  /**
   * @param value object
   * @return All text between the bracket chars
   */
  public static String bracketedSection(String value) {
    int valueLen = lengthOf(value);
    if (valueLen < 2 || value.charAt(0) != '[') {
      return null;
    }
    int posE = value.indexOf(']');
    if (posE < 1 || valueLen <= posE + 1) {
      return null;
    }
    value = value.substring(1, posE);
    return value;
  }

  /**
   * @return String after the last occurrence of the element
   */
  public static String textAfterLast(String theText, String theElement) {
    if (isBlank(theText)) {
        return null;
    }
    if (isBlank(theElement)) {
        return null;
    }
    int posB = theText.lastIndexOf(theElement);
    if (posB < 0) {
        return null;
    }
    int posE = posB + lengthOf(theElement);
    return substringFrom(theText, posE);
  }

  /**
   * @param days day count to add
   * @return date with the given days added, formatted with the date pattern
   */
  public static String daysFromNowText(int days) {
    java.util.Calendar dateCal = daysFromNow(days);
    return formatCalendarDate(dateCal);
  }

  /**
   * @return the calendar date formatted with the date pattern
   */
  public static String formatCalendarDate(java.util.Calendar calendar) {
    java.util.Date value = toUtilDateFromCalendar(calendar);
    return formatDateDefault(value);
  }

  /**
   * @return the date formatted with the date pattern
   */
  public static String formatDateDefault(java.util.Date dateValue) {
    return formatDate(dateValue, dateFormatPattern());
  }

  /**
   * @return the int value of the object (zero if it could not be cast)
   */
  public static int toIntOrZero(Object value) {
    int intValue = toIntOr(value, 0);
    return intValue;
  }

  /**
   * @param months month count to add
   * @return date with the given months added, formatted with the date pattern
   */
  public static String monthsFromNowText(int months) {
         java.util.Calendar dateCal = monthsFromNow(months);
    return formatCalendarDate(dateCal);
  }

  /**
   * @param value object
   * @param stringSizeLimit max text length (no limit if not positive)
   * @return text of the object
   */
  public static String asTextLimited(Object value, int stringSizeLimit) {
    if (value == null) {
      return null;
    }
    String theText;
    if (value instanceof String) {
      theText = (String) value;
      if (stringSizeLimit <= 0) {
        return theText;
      }
      theText = truncateText(theText, stringSizeLimit);
    } else if (value instanceof byte[]) {
      byte[] byteArr = (byte[]) value;
      theText = blobPreview(byteArr, stringSizeLimit);
    } else {
      theText = value.toString();
    }
    return theText;
  }

  /**
   * @param value object
   * @return All text after the bracket chars
   */
  public static String textAfterBracket(String value) {
    int valueLen = lengthOf(value);
    if (valueLen < 2 || value.charAt(0) != '[') {
      return null;
    }
    int posE = value.indexOf(']');
    if (posE < 1 || valueLen <= posE + 1) {
      return null;
    }
    value = value.substring(posE + 1);
    return value;
  }

  /**
   * Returns all text before the specified text
   *
   * @param theText Source text
   * @param whereText The text searched
   * @return all text before the specified text
   */
  public static String textBefore(String theText, String whereText) {
    if (isBlank(theText)) {
      return null;
    }
    if (isBlank(whereText)) {
      return null;
    }
    int posF = theText.indexOf(whereText);
    if (posF < 0) {
      return null;
    }
    String text = substringSafe(theText, 0, posF);
    return text;
  }

  /**
   * @return current day start calendar
   */
  public static java.util.Calendar todayCalendar() {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    truncateToDay(theCalendar);
    return theCalendar;
  }

  /**
   * @return the date formatted with the date time pattern
   */
  public static String formatDateFormat(java.util.Date dateValue) {
    return formatDate(dateValue, dateTimeFormatPattern());
  }

  /**
   * @param value object
   * @return Integer value object (null if value is null or not a valid Integer)
   */
  public static Integer toIntegerOrNull(Object value) {
    return toIntegerBoxed(value, null);
  }

  /**
   * @param months month count to add
   * @return last day of month date, where month count is increased by given number
   */
  public static String lastDayOfMonthText(int months) {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return lastDayOfMonthOffset(theCalendar, months);
  }

  /**
   * @param fileName The file name
   * @return the file extension
   */
  public static String textAfterLastDot(String fileName) {
    if (isBlank(fileName)) {
      return fileName;
    }
    String textAfter = null;
    int iLast = fileName.lastIndexOf(DOT);
    if (iLast >= 0) {
      textAfter = substringFrom(fileName, iLast + 1);
    }
    return textAfter;
  }

  /**
   * @param theCalendar The calendar, set to the first day of its month
   * @return the first day of the month, formatted with the date pattern
   */
  public static String firstDayOfMonthText(java.util.Calendar theCalendar) {
    theCalendar.set(java.util.Calendar.DATE, 1);
    return formatCalendarDate(theCalendar);
  }

  /**
   * @param dateText date text
   * @param pattern date pattern
   * @return the sql Date or null if it could not be parsed
   */
  public static Date parseDateChecked(String dateText, String pattern) {
    if (pattern == null) {
      return null;
    }
    try {
      return toSqlDate(newDateFormat(pattern).parse(dateText));
    } catch (Exception pe) {
    }
    return null;
  }

  /**
   * @return current calendar with zero milliseconds
   */
  public static Calendar nowCalendarNoMillis() {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    theCalendar.set(java.util.Calendar.MILLISECOND, 0);
    return theCalendar;
  }

  /**
   * @param value text
   * @return true if value equals "Middle" style
   */
  public static boolean isMiddleValue(String value) {
    return equalsIgnoreCaseNullSafe(value, GeneralUtil.VALIGN_MIDDLE);
  }

  /**
   * @return day of the current date
   */
  public static int currentDayOfMonth() {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return dayOfMonth(theCalendar);
  }

  /**
   * @param value object
   * @return long value of the object (zero if null)
   */
  public static long toLongOrZero(Object value) {
    long longValue = toLongOr(value, 0);
    return longValue;
  }

  /**
   * @return first day of month, formatted with the date pattern
   */
  public static String firstDayOfMonthText(int addMonth) {
    java.util.Calendar theCalendar = firstDayOfMonthOffset(addMonth);
    return formatCalendarDate(theCalendar);
  }

  /**
   * Returns the file name with no folder and no extension
   *
   * @return file name with no extension
   */
  public static String withoutExtension(String fileName) {
    if (isBlank(fileName)) {
      return fileName;
    }
    String folder = beforeLastSeparator(fileName);
    if (isNotBlank(folder)) {
      fileName = substringFrom(fileName, lengthOf(folder) + 1);
    }
    int iLast = fileName.lastIndexOf(DOT);
    String name = fileName;
    if (iLast >= 0) {
      name = substringSafe(fileName, 0, iLast);
    }
    return name;
  }

  /**
   * @return day, formatted as "dd"
   */
  public static String dayText(java.util.Calendar theCalendar) {
    int day = dayOfMonth(theCalendar);
    String dayDoubleDigits = padTwoDigits(Integer.toString(day));
    return dayDoubleDigits;
  }

  /**
   * @param value date
   * @return the formatted date without a midnight time or zero milliseconds part
   */
  public static String formatDateTrimmed(java.util.Date value) {
    String dateStr = formatDateFormat(value);
    dateStr = stripMidnightTime(dateStr);
    return dateStr;
  }

  /**
   * @return the Timestamp parsed from the text with the pattern, or null
   */
  public static Timestamp timestampFromParse(String dateStr, String pattern) {
    java.util.Date utilDate = parseWithPattern(dateStr, pattern);
    Timestamp tstamp = toTimestampFromDate(utilDate);
    return tstamp;
  }

  /**
   * @return true if alignment equals "Top" style string
   */
  public static boolean isTopValue(String value) {
    return equalsIgnoreCaseNullSafe(value, VALIGN_TOP);
  }

  /**
   * @return current hour
   */
  public static int currentHourInt() {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return hourOf(theCalendar);
  }

  /**
   * @param value object
   * @return Long value (null if value null or could not cast)
   */
  public static Long toLongObject(Object value) {
    return toLongBoxed(value, null);
  }

  /**
   * Returns a string containing the specified count of space character
   *
   * @param numberOfSpaces The count of spaces
   * @return spaces with specified length
   */
  public static String repeatSpaces(int numberOfSpaces) {
    return repeatChar(numberOfSpaces, ' ');
  }

  /**
   * Returns all text after the specified text
   *
   * @param theText Source text
   * @param afterText The text searched
   * @return all text after the specified text
   */
  public static String textAfter(String theText, String afterText) {
    if (isBlank(theText)) {
      return null;
    }
    if (isBlank(afterText)) {
      return null;
    }
    int posF = theText.indexOf(afterText);
    if (posF < 0) {
      return null;
    }
    String subText = substringFrom(theText, posF + afterText.length());
    return subText;
  }

  /**
   * @return hour, formatted as "HH"
   */
  public static String hourText(java.util.Calendar theCalendar) {
    int hour = hourOf(theCalendar);
    String hourStr = Integer.toString(hour);
    hourStr = padTwoDigits(hourStr);
    return hourStr;
  }

  /**
   * @return the formatted milliseconds
   */
  public static String millisFormat(java.util.Date value) {
    return formatDate(value, MILLIS_PATTERN);
  }

  /**
   * @param dirPath the directory path (null means the base data directory)
   * @return list of directories as possible databases in given directory
   */
  public static ArrayList listDatabaseNames(String dirPath) {
    if (dirPath == null) {
      dirPath = baseDataDir();
    }
    ArrayList entries = FileUtil.listSubdirectories(dirPath);
    int n = sizeOf(entries);
    if (n == 0) {
      return null;
    }
    String sep = pathSeparator(dirPath);
    for(int i = n - 1;i >= 0;i --) {
      String dbName = (String) entries.get(i);
      String adminPath = dirPath + sep + dbName + sep + dbName;
      String adminPathA = adminPath + "A.sdb";
      String adminPathAdm = adminPath + "Adm.sdb";
      if (FileUtil.fileExists(adminPathA)) {
        continue;
      }
      if (FileUtil.fileExists(adminPathAdm)) {
        continue;
      }
      entries.remove(i);
    }
    return entries;
  }

  /**
   * @param theText the text
   * @return length of text string with respect to null value 
   */
  public static int lengthOf(String theText) {
    if (isBlank(theText)) {
      return 0;
    }
    return theText.length();
  }

  /**
   * @return current millisecond
   */
  public static int currentMillisecondInt() {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return millisOf(theCalendar);
  }

  /**
   * @param value number value
   * @return Number value of the object (null if value is null)
   */
  public static Number toNumberOrThrow(Object value) throws Exception {
    if (value == null || (value instanceof Number)) {
      Number theNumber = (Number) value;
      return theNumber;
    }
    String numberStr = value.toString();
    int MAX_NUMBER_LEN = 40;
    if (!fitsLength(numberStr, MAX_NUMBER_LEN)) {
      throw new NumberFormatException("Too big value!");
    }
    return parseNumber(numberStr);
  }

  /**
   * @param timeText date or date time text
   * @return the pattern matching the text (date, date time or date time with millis)
   */
  public static String timeFormatFor(String timeText) {
    int textLen = lengthOf(timeText);
    if (textLen <= 11) {
      return dateFormatPattern();
    }
    int iLast = timeText.lastIndexOf(":");
    boolean hasMilli = false;
    if (iLast > 0 && (timeText.indexOf(DOT, iLast+1) > 0)) {
      hasMilli = true;
    }
    String theFormat = hasMilli ? dateTimeMillisPattern() : dateTimeFormatPattern();
    return theFormat;
  }

  /**
   * @param theCalendar Calendar object
   * @return time, formatted as "HH:mm"
   */
  public static String hourMinuteText(java.util.Calendar theCalendar) {
    String hour = hourText(theCalendar);
    String minute = minuteText(theCalendar);
    return hour + ':' + minute;
  }

  /**
   * @param dateTimeStr time string
   * @param pattern simple date format
   * @return date parsed for time string
   */
  public static java.util.Date parseWithPattern(String dateTimeStr, String pattern) {
    java.util.Date theDate;
    if (pattern == null) {
      return null;
    }
    try {
      theDate = newDateFormat(pattern).parse(dateTimeStr);
    } catch (Exception exc) {
      theDate = null;
    }
    return theDate;
  }

  /**
   * Returns the numberformat for the specified number pattern
   *
   * @param numberFormatPattern The number format pattern
   * @return the numberformat for the specified number pattern
   */
  public static NumberFormat numberFormatForPattern(String numberFormatPattern) {
    return numberFormatPattern(java.util.Locale.getDefault(), numberFormatPattern);
  }

  /**
   * @return current minute
   */
  public static int currentMinuteInt() {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return minuteOf(theCalendar);
  }

  /**
   * @param value object
   * @return Number value object (null if value null or could not cast)
   */
  public static Number toNumberOrNull(Object value) {
    return toNumberOr(value, null);
  }

  /**
   * @param value text
   * @param replacement new value if blank
   * @return text or replacement if value is blank
   */
  public static String valueOrDefault(String value, String replacement) {
    return isBlank(value) ? replacement : value;
  }

  /**
   * @param theCalendar calendar object
   * @return formatted time text of the given calendar
   */
  public static String formatTime(java.util.Calendar theCalendar) {
    String hour = hourText(theCalendar);
    String minute = minuteText(theCalendar);
    String second = secondText(theCalendar);
    return hour + ':' + minute + ':' + second;
  }

  /**
   * Creates a java.util.Calendar object from the specified string
   *
   * @param date the text
   * @return new Calendar object from the specified string
   */
  public static java.util.Calendar calendarFromString(String date) {
    if (date == null) {
      return null;
    }
    java.util.Date theDate = parseUtilDate(date);
    java.util.Calendar theCalendar = toCalendar(theDate);
    return theCalendar;
  }

  /**
   * @param value the text
   * @return Number object of the given text
   */
  public static Number parseNumber(String value) throws Exception {
    if (!isNumericString(value)) {
      throw new NumberFormatException(value + " is invalid number!");
    }
    NumberFormat numberFormat = defaultNumberFormat();

    Number num = numberFormat.parse(value);
    return num;
  }

  /**
   * @return current month
   */
  public static int currentMonthInt() {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return monthOf(theCalendar);
  }

  /**
   * @param other date text
   * @return days from the given date to now
   */ 
  public static int compareDatesToNow(String other) {
    int result = compareDates(other, null);
    return result;
  }

  /**
   * Returns milliseconds of the specified time presented by Calendar object as text
   *
   * @return the milliseconds as text
   */ 
  public static String millisText(java.util.Calendar theCalendar) {
    int millis = millisOf(theCalendar);
    String milliStr = Integer.toString(millis);
    return milliStr;
  }

  /**
   * @param value object
   * @return The short value (0 if value is null or could not cast to short)
   */
  public static short toShortOrZero(Object value) {
    return toShortOr(value, (short) 0);
  }

  /**
   * @param theText File name or path
   * @param suffix The extension string
   * @return True if the specified file path ends with file extension (after last dot)
   */
  public static boolean endsWithExtension(String theText, String suffix) {
    if (isBlank(theText)) {
      return false;
    }
    if (isBlank(suffix)) {
      return true;
    }
    int iLast = theText.lastIndexOf(DOT);
    if (iLast < 0) {
      return false;
    }
    String fileExt = substringFrom(theText, iLast);
    String suffixText = suffix.startsWith(DOT) ? suffix : DOT + suffix;
    boolean result = fileExt.equalsIgnoreCase(suffixText);
    return result;
  }

  /**
   * @param value value
   * @return double value of the given text (0 if it could not be parsed)
   */ 
  public static double toDoubleFromText(String value) {
    double dvalue = parseDoubleOr(value, 0);
    return dvalue;
  }

  /**
   * @return current second
   */
  public static int currentSecondInt() {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return secondOf(theCalendar);
  }

  /**
   * @param value object
   * @return Short value object (null if value null or could not cast)
   */
  public static Short toShortBoxed2(Object value) {
    return toShortBoxed(value, null);
  }

  /**
   * @param theCalendar calendar object
   * @return minute, formatted as "mm"
   */
  public static String minuteText(java.util.Calendar theCalendar) {
    int minute = minuteOf(theCalendar);
    String minuteStr = Integer.toString(minute);
    minuteStr = padTwoDigits(minuteStr);
    return minuteStr;
  }

  /**
   * Returns the lines of the given file or url. Texts starting with http: or file: are read as urls
   *
   * @param urlText file path or URL
   * @return lines found in the given file
   */
  public static java.util.ArrayList readLines(String urlText) throws Exception {
    if (urlText != null && (urlText.startsWith("http:") || urlText.startsWith("file:"))) {
      return FileUtil.readUrlLines(urlText);
    }
    return FileUtil.readFileLines(urlText);
  }

  /**
   * @param value1 value 1
   * @param value2 value 2
   * @return true if the specified values do not equal (ignoring case) each other
   */ 
  public static boolean notEquals(String value1, String value2) {
    boolean eq = equalsIgnoreCaseNullSafe(value1, value2);
    return !eq;
  }

  /**
   * Returns theText enclosed in single quotes
   *
   * @param theText The text to quote
   * @return theText enclosed in single quotes
   */
  public static String quoteSingle(String theText) {
    String sql = "'"+theText+"'";;
    return sql;
  }

  /**
   * @return the ISO day of week value of today (1:Monday, ..., 7:Sunday)
   */ 
  public static int currentDayOfWeek() {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    int day = isoDayOfWeek(theCalendar);
    return day;
  }

  /**
   * Returns text before last separator character in text
   *
   * @param theText The text
   * @return text before last separator character
   */
  public static String beforeLastSeparator(String theText) {
    if (isBlank(theText)) {
      return null;
    }
    String sep = pathSeparator(theText);
    if (sep == null) {
      return null;
    }
    int iLast = theText.lastIndexOf(sep);
    if (iLast < 0) {
      return null;
    }
    String folder = substringSafe(theText, 0, iLast);
    return folder;
  }

  /**
   * @param theCalendar Calendar object
   * @return month of year, formatted as "MM"
   */
  public static String monthText(java.util.Calendar theCalendar) {
    int month = monthOf(theCalendar);
    String monthStr = Integer.toString(month);
    monthStr = padTwoDigits(monthStr);
    return monthStr;
  }     

  /**
   * @param value object
   * @return Date value object (null if value is null or not a valid Date)
   */
  public static Date toDateOrNull(Object value) {
    return toDateOr(value, null);
  }

  /**
   * Returns the translated text with one value
   *
   * @param key The text format resource key
   * @param arg0 The value for {0}
   * @return translated text
   */
  public static String formatLocalized(String key, String arg0) {
    return formatTemplateFive(key, arg0, null, null, null);
  }

  /**
   * @param theText theText
   * @return theText enclosed in double quotes
   */
  public static String quoteDouble(String theText) {
    return '"'+theText+'"';
  }

  /**
   * @return current year
   */
  public static int currentYearInt() {
    java.util.Calendar theCalendar = java.util.Calendar.getInstance();
    return yearOf(theCalendar);
  }

  /**
   * @param theCalendar calendar object
   * @return year value of the calendar
   */
  public static int yearOf(java.util.Calendar theCalendar) {
    int year = theCalendar.get(java.util.Calendar.YEAR);
    return year;
  }

  /**
   * Returns year as text
   *
   * @param theCalendar calendar object
   * @return year as text
   */
  public static String yearText(java.util.Calendar theCalendar) {
    int year = yearOf(theCalendar);
    String yearStr = Integer.toString(year);
    return yearStr;
  }

  /**
   * Returns second, formatted as "ss"
   *
   * @param theCalendar calendar object
   * @return second, formatted as "ss"
   */
  public static String secondText(java.util.Calendar theCalendar) {
    int second = secondOf(theCalendar);
    String secondStr = Integer.toString(second);
    secondStr = padTwoDigits(secondStr);
    return secondStr;
  } 

  /**
   * @param value object
   * @return Timestamp value object (null if value is null or not a valid Timestamp)
   */
  public static Timestamp toTimestampOrNull(Object value) {
    return toSqlTimestampOr(value, null);
  }

  /**
   * @param theText The text
   * @return text before first space character
   */ 
  public static String textBeforeSpace(String theText) {
    return textBefore(theText, " ");
  }

  /**
   * @param theText The text
   * @param delim splitting delimeter
   * @return the number of elements in the array
   */ 
  public static int countParts(String theText, String delim) {
    if (theText == null || isBlank(delim)) {
      return 0;
    }
    int count;
    String[] args = theText.split(delim);
    if (args == null) {
      count = 0;
    } else {
      count = args.length;
    }
    return count;
  }

  /**
   * @return seconds in current hour (minutes*60 + seconds)
   */ 
  public static int secondsIntoHour() {
    java.util.Calendar calendar = java.util.Calendar.getInstance();
    int minutes = calendar.get(java.util.Calendar.MINUTE);
    int seconds = calendar.get(java.util.Calendar.SECOND);
    int timeSeconds = minutes * 60 + seconds;
    return timeSeconds;
  }

  /**
   * @param theDate early date text
   * @return hours until now
   */
  public static int hoursFromNow(String theDate) {
    int hours = hoursBetweenStrings(theDate, null);
    return hours;
  }

  /**
   * @param theText The text
   * @param delim splitting delimeter
   * @return the list of elements
   */ 
  public static java.util.ArrayList splitText(String theText, String delim) {
    int textSize = lengthOf(theText), delimLen = lengthOf(delim);
    if (textSize == 0 || delimLen == 0) {
      return null;
    }
    java.util.ArrayList parts = new java.util.ArrayList();
    int matchIndex = 0;
    for (int i = 0;i <= textSize;i = matchIndex + delimLen) {
      matchIndex = theText.indexOf(delim, i);
      if (matchIndex < i) {
        String item = theText.substring(i);
        parts.add(item);
        break;
      }
      String item = theText.substring(i, matchIndex);
      parts.add(item);
    }
    return parts;
  }

  /**
   * @param value object
   * @return Util Date value object (null if value is null)
   */
  public static java.util.Date toUtilDate(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof java.util.Date) {
      return (java.util.Date) value;
    }
    if (value instanceof String) {
      String dateTxt = (String) value;
      return parseUtilDate(dateTxt);
    }
    throw new RuntimeException("Invalid object type(" + value.getClass().getName() + ")!");
  }

  /**
   * Returns the resource string value for given key
   *
   * @param key The resource key
   * @return the resource string value for given key
   */
  public static String lookupResource(String key) throws Exception {
    try {
      if (RESOURCE_BUNDLE == null) {
        String language = currentLanguage();
        ResourceBundle resourceBundle = ResourceBundle.getBundle("midavia.rnres.Res" + language);
        RESOURCE_BUNDLE = resourceBundle;
      }
      String tmpVal = RESOURCE_BUNDLE.getString(key);
      return tmpVal;
    } catch(Exception e) {
      throw e;
    }
  }

  /**
   * @return The formatting pattern for dates
   */
  public static String dateFormatPattern() {
    if (DATE_PATTERN_CACHE == null) {
      initDatePatterns();
    }
    return DATE_PATTERN_CACHE;
  }

  /**
   * @param value text
   * @return text with first character lowercase
   */
  public static String decapitalizeFirst(String value) {
    String first = substringSafe(value, 0, 1);
    String rest = substringFrom(value, 1);
    String caps = toLowerLocale(first) + rest;
    return caps;
  }

  /**
   * Returns a java.util.Date object for specified object, or null if not valid
   *
   * @param value object
   * @return Date object or null if could not cast
   */
  public static java.util.Date toUtilDateOrNull(Object value) {
    return toUtilDateOr(value, (java.util.Date) null);
  }

  /**
   * Returns a java.util.Date object from a Calendar object
   *
   * @param theCalendar Calendar object
   * @return the Date object
   */
  public static java.util.Date toUtilDateFromCalendar(java.util.Calendar theCalendar) {
    if (theCalendar == null) {
      return null;
    }
    java.util.Date theDate = theCalendar.getTime();
    return theDate;
  }

  /**
   * Splits text into elements with specified delimeter and trims each element
   *
   * @param theText The text
   * @param delim splitting delimeter
   * @return the array of trimmed elements
   */ 
  public static String[] splitTrimmed(String theText, String delim) {
    if (theText == null || isBlank(delim)) {
      return null;
    }
    String[] args = theText.split(delim);
    int count;
    if (args == null) {
      count = 0;
    } else {
      count = args.length;
    }
    if (count == 0) {
      return args;
    }
    for (int i = 0;i < count;i ++) {
      String arg = args[i];
      arg = trimText(arg);
      args[i] = arg;
    }
    return args;
  }

  /**
   * Returns the resource string value for given key or null if not found
   *
   * @param key The resource key
   * @return the resource string value for given key or null if not found
   */
  public static String lookupResourceOrNull(String key) {
    String value;
    try {
      value = lookupResource(key);
    } catch (Exception e) {
      value = null;
    }
    return value;
  }

  /**
   * @return The formatting pattern for date times
   */
  public static String dateTimeFormatPattern() {
    if (DATETIME_PATTERN_CACHE == null) {
      initDatePatterns();
    }
    return DATETIME_PATTERN_CACHE;
  }

  /**
   * @param value object
   * @return text format of the specified object
   */
  public static String valueText(Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof String) {
      return (String) value;
    }
    if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
      Number number = (Number) value;
      int theScale = 6;
      String valueText = formatWithDecimals(number, theScale);
      return valueText;
    }
    if (value instanceof Number) {
      return value.toString();
    }
    if (value instanceof Timestamp) {
      Timestamp dateValue = (Timestamp) value;
      String dateStr = formatTimestampDateOnly(dateValue);
      return dateStr;
    }
    if (value instanceof java.util.Date) {
      java.util.Date dateValue = (java.util.Date) value;
      String dateStr = formatDateTrimmed(dateValue);
      return dateStr;
    }
    String stringValue = asText(value);
    return stringValue;
  }

  /**
   * @param theText The text
   * @return text with first letter uppercase
   */
  public static String capitalizeFirst(String theText) {
    String first = substringSafe(theText, 0, 1);
    String rest = substringFrom(theText, 1);
    String caps = toUpperLocale(first) + rest;
    return caps;
  }

  /**
   * Replaces the separator of the date part of the value with the separator of the format
   *
   * @param value date value to convert
   * @param format format of the value
   * @return the value with the date separator of the format
   */
  public static String normalizeDateString(String value, String format) {
    if (value == null) {
      return null;
    }
    String format1 = firstSpecialChar(value);
    if (format1 == null) {
      return value;
    }
    String format2 = firstSpecialChar(format);
    if (format2 == null) {
      return value;
    }
    if (equalsNullSafe(format1, format2)) {
      return value; //equal
    }
    int valueLength = lengthOf(value);
    if (valueLength <= 10) {
      return replaceAll(value, format1, format2);
    }
    String front = substringSafe(value, 0, 10);
    String rear = substringFrom(value, 10);
    return replaceAll(front, format1, format2) + rear;
  }

  /**
   * Truncates calendar time to the day start (0 hour)
   *
   * @param value The calendar value
   */
  private static java.util.Calendar truncateToDay(java.util.Calendar value) {
    if (value == null) {
      return null;
    }
    value.set(java.util.Calendar.HOUR_OF_DAY, 0);
    value.set(java.util.Calendar.MINUTE, 0);
    value.set(java.util.Calendar.SECOND, 0);
    value.set(java.util.Calendar.MILLISECOND, 0);
    return value;
  }

  /**
   * @param listText list text to split with semicolon
   * @return list of the parts
   */
  public static java.util.ArrayList splitSemicolon(String listText) {
    ArrayList stringList = splitText(listText, ";");
    return stringList;
  }

  /**
   * Returns the lowercase value of theText with current Locale
   *
   * @param theText The text to lower case
   * @return the lowercase string for the given text with current Locale
   */
  public static String toLowerLocale(String theText) {
    if (isBlank(theText)) {
      return theText;
    }
    return theText.toLowerCase(localeForCase());
  }

  /**
   * @return current time as sql Date
   */
  public static Date nowSqlDate() {
    long millis = System.currentTimeMillis();
    Date sqlDate = new Date(millis);
    return sqlDate;
  }

  /**
   * @param value object
   * @return returns true if the given value equals to null or blank string
   */
  public static boolean isEmptyValue(Object value) {
    if (value == null) {
      return true;
    }
    if (value instanceof String) {
      String stringValue = (String) value;
      if (stringValue.length() == 0) {
        return true;
      } 
    }
    return false;
  }

  /**
   * @param listText list
   * @return splits the string with comma if there is no semicolon in it, or else returns splitting with semicolon
   */
  public static java.util.ArrayList splitCommaOrSemicolon(String listText) {
    String splitDelim = ",";
    if (listText != null && listText.indexOf(";") >= 0) {
      splitDelim = ";";
    }
    ArrayList stringList = splitText(listText, splitDelim);
    return stringList;
  }

  /**
   * Returns the lowercase string for the given text with English locale
   *
   * @param theText The text
   * @return lowercase string for the given text with English locale
   */
  public static String toLowerEnglish(String theText) {
    if (isBlank(theText)) {
      return theText;
    }
    return theText.toLowerCase(ENGLISH_LOCALE);
  }

  /**
   * @return start of today as sql Date
   */
  public static Date todaySqlDate() {
    Calendar calendar = todayCalendar();
    long millis = calendar.getTimeInMillis();
    Date sqlDate = new Date(millis);
    return sqlDate;
  }

  /**
   * @param value data
   * @return if there is any data
   */
  public static boolean isNotEmpty(Object value) {
    boolean empty = isEmptyValue(value);
    return !empty;
  }

  /**
   * @param listText list text to split with comma
   * @return array of trimmed parts
   */
  public static String[] splitComma(String listText) {
    String[] stringArr = splitTrimmed(listText, ",");
    return stringArr;
  }

  /**
   * @return current time with zero milliseconds as sql Date
   */
  public static Date sqlDateNowNoMillis() {
    java.util.Calendar calendar = nowCalendarNoMillis();
    Date sqlDate = toSqlDateFromCalendar(calendar);
    return sqlDate;
  }

  /**
   * Returns true if object is BigDecimal
   *
   * @param atomicValue object
   * @return true is value is BigDecimal
   */
  public static boolean isBigDecimal(Object atomicValue) {
    return (atomicValue instanceof BigDecimal);
  }

  /**
   * Reads an .ini file and returns the map of options per section
   *
   * @param theFile path pointing to the .ini file
   * @return map of options per section
   */
  public static HashMap readIniFile(String theFile) throws Exception {
    try {
      ArrayList lines = readLines(theFile);
      LinkedHashMap theHash = null;
      if (lines != null) {
        theHash = new LinkedHashMap();
      }
      int lineCount = sizeOf(lines);
      String currentGroup = null;
      for (int i = 0;i < lineCount;i++) {
        String line = (String) lines.get(i);
        if (isBlank(line)) {
          continue;
        }
        line = Base64InputStream.decodeIfBraced(line);
        if (line.startsWith("#")) {
          continue;
        }
        if (line.startsWith("[") && line.endsWith("]")) {
          currentGroup = line;
          continue;
        }
        int equalsPos = line.indexOf("=");
        // lines before the first section are skipped
        if (currentGroup == null) {
          continue;
        }
        LinkedHashMap groupHash = (LinkedHashMap) theHash.get(currentGroup);
        if (groupHash == null) {
          groupHash = new LinkedHashMap();
          theHash.put(currentGroup, groupHash);
        }
        String nameText = line, valueText = null;
        if (equalsPos >= 0) {
          nameText = line.substring(0, equalsPos);
          valueText = line.substring(equalsPos + 1);
        }
        groupHash.put(trimText(nameText), trimText(valueText));
      }
      return theHash;
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Returns trimmed version of the text
   *
   * @param theText The text
   * @return trimmed version of the text
   */
  public static String trimText(String theText) {
    if (isBlank(theText)) {
      return theText;
    }
    return theText.trim();
  }

  /**
   * @return text before the first equals symbol
   */
  public static String textBeforeEquals(String theText) {
    return textBefore(theText, "=");
  }

  /**
   * @return current date and time as timestamp (including milliseconds)
   */
  public static Timestamp nowTimestamp() {
    long millis = System.currentTimeMillis();
    Timestamp sqlDate = new Timestamp(millis);
    return sqlDate;
  }

  /**
   * @param value object
   * @return whether or not the object is a byte
   */
  public static boolean isByte(Object value) {
    return (value instanceof Byte);
  }

  /**
   * @param value text
   * @return If alignment equals localized "Middle" string
   */
  public static boolean isLocalizedMiddle(String value) {
    return equalsIgnoreCaseNullSafe(value, localizedMiddle());
  }

  /**
   * @param value text
   * @return If alignment equals localized "Top" string
   */
  public static boolean isLocalizedTop(String value) {
    return equalsIgnoreCaseNullSafe(value, localizedTop());
  }

  /**
   * Strips out a midnight time or a zero milliseconds part
   *
   * @param dateTimeStr The text date time
   * @return text without the midnight time or ".000" part
   */
  public static String stripMidnightTime(String dateTimeStr) {
    if (isBlank(dateTimeStr)) {
      return dateTimeStr;
    }
    int iLast;
    if (dateTimeStr.endsWith(" 00:00:00.000") || dateTimeStr.endsWith(" 00:00:00") || dateTimeStr.endsWith(" 00:00")) {
      iLast = dateTimeStr.indexOf(" 00:00");
      if (iLast <= 0) {
        return dateTimeStr;
      }
      dateTimeStr = dateTimeStr.substring(0, iLast);
    } else if (dateTimeStr.endsWith(".000")) {
      iLast = dateTimeStr.lastIndexOf(".000");
      if (iLast <= 0) {
        return dateTimeStr;
      }
      dateTimeStr = dateTimeStr.substring(0, iLast);
    }
    return dateTimeStr;
  }     

}
