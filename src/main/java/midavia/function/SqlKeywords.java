/*
 * Holds SQL words, function names, type names and operator spellings as string constants; the
 * class has no methods and no state. Compound values such as GROUP_BY and the two-character
 * comparison operators are built by joining single constants. All of them are compile-time
 * constants, so classes that use them carry a copy of each value, and changing one means
 * recompiling those classes.
 */
package midavia.function;

/**
 * Keyword, operator, function and type names. Public constants are visible outside
 * midavia.function; protected ones only within the package and to subclasses.
 */
public class SqlKeywords {

    // Mantiksal Operatorler
    public static final String NOT = "NOT";
    /**
     * Written as its own literal rather than built from NOT and LIKE, so editing either of those
     * leaves this value as "NOT LIKE".
     */
    protected static final String NOT_LIKE = "NOT LIKE";

    protected static final String IS = "IS";

    // Degerler
    public static final String NULL = "NULL";

    protected static final String AS = "AS";

    // Aritmetik operatorleri
    public static final String PLUS = "+";
    protected static final String MINUS = "-";
    public static final String MULTIPLY = "*";
    protected static final String DIVIDE = "/";
    /**
     * MODULO is not part of ARITHMETIC_OPERATORS below, which holds only the characters + - * and
     * /.
     */
    protected static final String MODULO = "%";

    // Mantiksal Degerler
    protected static final String TRUE = "TRUE";
    protected static final String FALSE = "FALSE";

    // Ek Anahtar Kelimeler
    protected static final String ON = "ON";
    protected static final String CROSS = "CROSS";
    protected static final String INNER = "INNER";
    protected static final String JOIN = "JOIN";

    // Fonksiyonlar
    protected static final String COUNT = "COUNT";
    /**
     * Each value here equals its constant's name in upper case, for example SUM is "SUM" and
     * ISNULL is "ISNULL".
     */
    protected static final String SUM = "SUM";
    protected static final String MIN = "MIN";
    protected static final String MAX = "MAX";
    protected static final String ISNULL = "ISNULL";
    protected static final String IFVALUE = "IFVALUE";
    protected static final String CASEVALUE = "CASEVALUE";
    protected static final String UPPER = "UPPER";
    protected static final String LOWER = "LOWER";
    protected static final String TRIM = "TRIM";
    /**
     * Space, tab, line feed, carriage return and form feed. TokenList uses this set as its default
     * delimiters, and each of these characters splits on its own.
     */
    public static final String WHITESPACE = " \t\n\r\f";

    // Tarih ve saat fonksiyonlari
    protected static final String CURDATETIMENUMBER = "CURDATETIMENUMBER";
    protected static final String CURDATETIMESTAMPNUMBER = "CURDATETIMESTAMPNUMBER";
    protected static final String CURTIMENUMBER = "CURTIMENUMBER";
    protected static final String CURTIMESTAMPNUMBER = "CURTIMESTAMPNUMBER";
    protected static final String BINARYFROMFILE = "BINARYFROMFILE";

    protected static final String GRANT = "GRANT";

    protected static final String CREATE = "CREATE";
    protected static final String BUILD = "BUILD";

    // for Create Table, Drop Table
    protected static final String TABLE = "TABLE";
    // for Create Index, Drop Index
    protected static final String INDEX = "INDEX";

    protected static final String DROP = "DROP";

    // Insert Into ... Values ...
    public static final String INSERT = "INSERT";
    public static final String INTO = "INTO";
    public static final String VALUES = "VALUES";

    // Update ... Set ...
    public static final String UPDATE = "UPDATE";
    public static final String SET = "SET";

    // Delete
    public static final String DELETE = "DELETE";

    protected static final String ALTER = "ALTER";
    protected static final String MODIFY = "MODIFY";
    protected static final String ADD = "ADD";
    protected static final String RENAME = "RENAME";

    protected static final String UNIQUE = "UNIQUE";

    // User, password yaratma
    protected static final String USER = "USER";
    protected static final String PASSWORD = "PASSWORD";

    protected static final String SEQUENCE = "SEQUENCE";

    /**
     * Type names run from here to LONGBINARY, mixed in with function names such as SUBSTR, ROUND
     * and DATEFROMSTR.
     */
    public static final String VARCHAR = "VARCHAR";

    protected static final String SUBSTR = "SUBSTR";

    protected static final String STRLEN = "STRLEN";

    protected static final String INSTR = "INSTR";

    protected static final String INSTRSET = "INSTRSET";

    protected static final String MOD = "MOD";

    protected static final String ROUND = "ROUND";

    protected static final String FLOOR = "FLOOR";

    protected static final String DATEFROMSTR = "DATEFROMSTR";

    protected static final String STRFROMDATE = "STRFROMDATE";

    protected static final String STRFROMNUMBER = "STRFROMNUMBER";

    protected static final String DATEDIFMONTH = "DATEDIFMONTH";

    /**
     * Unlike the other names in this class, this value and SEQUENCE_CURRENT_VALUE are written in
     * mixed case.
     */
    protected static final String SEQUENCE_NEXT_VALUE = "SequenceNextValue";

    protected static final String SEQUENCE_CURRENT_VALUE = "SequenceCurrentValue";

    protected static final String TODAY = "TODAY";

    protected static final String NOW = "NOW";

    protected static final String CURDATE = "CURDATE";

    protected static final String CURDATETIME = "CURDATETIME";

    protected static final String CURDATETIMESTAMP = "CURDATETIMESTAMP";

    protected static final String YEAR = "YEAR";

    protected static final String MONTH = "MONTH";

    protected static final String DAY = "DAY";

    protected static final String WEEKDAY = "WEEKDAY";

    protected static final String HOUR = "HOUR";

    protected static final String MINUTE = "MINUTE";

    protected static final String SECOND = "SECOND";

    protected static final String CURDATENUMBER = "CURDATENUMBER";

    protected static final String ARITHMETIC_OPERATORS = PLUS + MINUS + MULTIPLY + DIVIDE;

    protected static final String CHAR = "CHAR";

    protected static final String TEXT = "TEXT";

    public static final String LONGCHAR = "LONGCHAR";

    protected static final String LONGTEXT = "LONGTEXT";

    public static final String BIGINT = "BIGINT";

    protected static final String BIGSERIAL = "BIGSERIAL";

    /**
     * INT8, INT4 and INT2 are separate literals next to BIGINT, INTEGER and SMALLINT; none of them
     * refers to another constant.
     */
    protected static final String INT8 = "INT8";

    public static final String INTEGER = "INTEGER";

    protected static final String INT = "INT";

    protected static final String INT4 = "INT4";

    public static final String SMALLINT = "SMALLINT";

    protected static final String INT2 = "INT2";

    public static final String BYTE = "BYTE";

    protected static final String BOOLEAN = "BOOLEAN";

    public static final String DECIMAL = "DECIMAL";

    protected static final String NUMBER = "NUMBER";

    protected static final String NUMERIC = "NUMERIC";

    protected static final String MONEY = "MONEY";

    public static final String BIGDECIMAL = "BIGDECIMAL";

    public static final String DATE = "DATE";

    public static final String TIMESTAMP = "TIMESTAMP";

    public static final String BLOB = "BLOB";

    protected static final String LONGRAW = "LONGRAW";

    protected static final String LONGBINARY = "LONGBINARY";

    // Karsilastirma karakterleri
    public static final String COMPARISON_CHARS = "=<>!";

    // Sql Komutlari
    public static final String SELECT = "SELECT";
    public static final String FROM = "FROM";
    public static final String WHERE = "WHERE";
    public static final String GROUP = "GROUP";
    /**
     * BY is protected but feeds the public GROUP_BY and ORDER_BY, which join it with a single
     * space to give "GROUP BY" and "ORDER BY".
     */
    protected static final String BY = "BY";
    public static final String GROUP_BY = GROUP + " " + BY;
    public static final String ORDER = "ORDER";
    public static final String ORDER_BY = ORDER + " " + BY;

    // Order icin ek kelimeler
    protected static final String TO = "TO";
    protected static final String ASC = "ASC";
    protected static final String DESC = "DESC";

    // Mantiksal Operatorler
    public static final String OR = "OR";
    public static final String AND = "AND";

    // Karsilastirma Operatorleri
    public static final String EQUALS = "=";
    public static final String LESS_THAN = "<";

    /**
     * Evaluates to "<=".
     */
    public static final String LESS_THAN_OR_EQUAL = LESS_THAN + EQUALS;

    /**
     * Evaluates to "=<", the reversed spelling of LESS_THAN_OR_EQUAL.
     */
    protected static final String EQUAL_LESS = EQUALS + LESS_THAN;

    public static final String GREATER_THAN = ">";

    /**
     * Evaluates to ">=".
     */
    public static final String GREATER_THAN_OR_EQUAL = GREATER_THAN + EQUALS;

    /**
     * Evaluates to "=>", the reversed spelling of GREATER_THAN_OR_EQUAL.
     */
    protected static final String EQUAL_GREATER = EQUALS + GREATER_THAN;

    /**
     * Evaluates to "<>".
     */
    public static final String NOT_EQUAL = LESS_THAN + GREATER_THAN;

    /**
     * Evaluates to "!=", a second spelling of not-equal next to "<>". Every character in these
     * operator strings is one of "=<>!", the set held in COMPARISON_CHARS.
     */
    protected static final String NOT_EQUAL_BANG = "!" + EQUALS;

    protected static final String LIKE = "LIKE";
}
