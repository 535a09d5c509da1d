/*
 * Groups fixed values used by the database code: single-byte codes, role and user names, size
 * limits, driver and URL parts, file extensions and type codes. It holds only static final fields,
 * so it has no state and needs no instance.
 */
package midavia.rfnutil;

public class DbConstants {

    public static final byte CODE_A = 115;

    public static final byte CODE_B = 98;

    public static final byte CODE_C = 100;

    /**
     * Written in hex, unlike the decimal codes above it; the stored byte is the same either way.
     */
    public static final byte CODE_D = 0x74;

    public static final byte CODE_E = 0x6E;

    public static final byte CODE_F = 0x65;

    public static final byte CODE_G = 67;

    /**
     * A char literal fits a byte constant without a cast because it is a compile-time constant
     * within byte range.
     */
    public static final byte CODE_H = 'B';

    /**
     * These character literals are cast explicitly, so each stored value is that character's code.
     */
    public static final byte CODE_PLUS = (byte)'+';

    public static final byte CODE_MINUS = (byte)'-';

    public static final byte CODE_STAR = (byte)'*';

    public static final byte CODE_SLASH = (byte)'/';

    public static final byte CODE_ONE = (byte)1;

    public static final byte CODE_SIXTEEN = (byte)16;

    public static final byte CODE_SEVENTEEN = (byte)17;

    public static final byte CODE_64 = (byte)64;

    public static final byte CODE_80 = (byte)80;

    public static final String ADMIN_ROLE_NAME = "Adm";

    public static final String SHORT_ROLE_NAME = "A";

    public final static int LARGE_LIMIT = 1000000000;//10^9

    /**
     * One twentieth of LARGE_LIMIT.
     */
    public final static int MEDIUM_LIMIT = 50000000;

    public final static int PAGE_LIMIT = 65536;//2^16

    /**
     * Four times PAGE_LIMIT.
     */
    public final static int BUFFER_SIZE = 262144;//2^18

    public static final String DRIVER_CLASS = "midavia.jdbc.DbDriver";

    public static final String URL_PREFIX = "jdbc:midavia:";

    /**
     * URL_SLASHES_ALT below holds the same two characters, and FILE_TYPE holds the same text as
     * FILE_SCHEME.
     */
    public static final String URL_SLASHES = "//";
    public static final String FILE_SCHEME = "file";

    public static final int DEFAULT_PORT = 9933;

    public static final String NEW_DB_COMMAND = "fileNewDatabase";

    public static final String DROP_DB_COMMAND = "fileDropDatabase";

    public static final String SDB_EXTENSION = "sdb";

    public static final String STB_EXTENSION = "stb";

    public static final String SIN_EXTENSION = "sin";

    public static final String ADMIN_USER = "admin";

    /**
     * Stored as a byte, so it can never exceed 127.
     */
    public static final byte DEFAULT_TIMEOUT = 20;

    public static final String FILE_TYPE = "file";
    public static final String URL_SLASHES_ALT = "//";
    public static final String CHARSET_UTF8 = "UTF-8";

    public static final byte TYPE_NULL = 0;
    public static final byte TYPE_TRUE = 1;
    public static final byte TYPE_THREE = 3;
    /**
     * Typed as short because 4000 lies outside byte range, unlike the byte codes around it.
     */
    public static final short MAX_SHORT_LENGTH = 4000;
    public static final byte TYPE_FORTY = 40;
    public static final short SHORT_THIRTY = 30;
    public static final byte TYPE_FIFTEEN = 15;
    public static final byte TYPE_TEN = 10;
    public static final byte TYPE_NINETY_NINE = 99;
    public static final byte TYPE_108 = 108;
    public static final byte TYPE_105 = 105;

}
