/*
 * Holds shared constant values: section and key names for configuration text, lengths and limits,
 * numeric codes, names of grant rights, file extensions, and the names of a sequence table and its
 * columns. Several values are built from others, and one field gets its value in a static
 * initializer. Many numeric codes share one value under different names, so code that compares by
 * value can't tell those names apart.
 */
package midavia.common;

public class CommonConstants {
	/**
	 * Section name without brackets. dbAttributesHeader holds the same name wrapped in square
	 * brackets, as a separate literal, so a rename has to change both.
	 */
	public static final String dbAttributesSection = "DbAttributes";

	// 1 minute in milliseconds
	public static final long oneMinuteMillis = 1 * 60 * 1000;

	public static final short secondsPerMinute = 60;

	public static final short zeroShort = 0;

	/**
	 * Same value as zeroShort; the two are independent literals.
	 */
	public static final short zeroShortAlt = 0;

	public static final short hoursPerDay = 24;

	/**
	 * Equals 2 * hoursPerDay but is written as its own literal, so changing one does not change
	 * the other.
	 */
	public static final short halfHoursPerDay = 48;

	public static final String dbAttributesHeader = "[DbAttributes]";

	public static final String dbUserKeyword = "DbUser";

	/**
	 * Bracketed header text; there is no unbracketed counterpart for this name, unlike
	 * dbAttributesHeader.
	 */
	public static final String dbConnectionHeader = "[DbConnection]";

	public static final String scanDeletedRowsKey = "ScanDeletedRows";

	public static final String dbUsersSection = "DbUsers";

	public static final String dbConnectionsSection = "DbConnections";

	public static final String tableColumnsSection = "TableColumns";

	public static final String tableIndexesSection = "TableIndexes";

	public static final String dbUserObjGrantsSection = "DbUserObjGrants";

	public static final String genericType = "Generic";

	public static final String nameKey = "name";

	public static final String dbTypeKey = "dbType";

	public static final String dbMaxConKey = "dbMaxCon";

	public static final String fileEncodingKey = "fileEncoding";

	public static final String versionKey = "version";

	public static final String dbEncodeKey = "dbEncode";

	public static final String uniqueKey = "unique";

	public static final String fieldsKey = "fields";

	public static final String busyKey = "busy";

	protected static final boolean defaultFlag = true;

	public static final String keySubGroupKey = "KeySubGroup";

	public static final String keyKey = "Key";

	public static final String valueKey = "Value";

	public static final short smallNameMaxLen = 20;

	/**
	 * Both smallNameMaxLen and nameMaxLen are 20, but each is an independent literal.
	 */
	public static final short nameMaxLen = 20;

	public static final short longNameMaxLen = 50;

	public static final short textMaxLen = 200;

	public static final byte typeCodeNull = 0;

	public static final byte typeCodeOne = 1;

	public static final byte typeCodeTwo = 2;

	public static final byte typeCodeThree = 3;

	public static final String fileKeyword = "file";

	public static final String commentPrefix = "//";

	public static final short shortLimit = 100;

	/**
	 * Computed from shortLimit at compile time, 100 / 2 = 50, so it follows any change to
	 * shortLimit.
	 */
	public static final short halfLimit = shortLimit / 2;

	public static final String utf8Encoding = "UTF-8";

	/**
	 * Sample statements are stored as plain text; the square brackets are part of the string
	 * itself.
	 */
	public static final String sampleInsertSql = "Insert into Table(X,Y,Z) values(1,'Test',3.5)";

	public static final String sampleUpdateSql = "Update Table Set X = 1, Y = 'Test' [Where Z <= 100]";

	public static final String sampleDeleteSql = "Delete from Table [where ID = 33]";

	/**
	 * typeCode1 repeats the value of typeCodeOne, and typeCode3 repeats that of typeCodeThree. The
	 * values are equal and only the names differ.
	 */
	public static final byte typeCode1 = 1;

	public static final byte typeCode3 = 3;

	public static final byte typeCode43 = 43;

	public static final byte typeCode49 = 49;

	public static final byte typeCode42 = 42;

	public static final byte typeCode50 = 50;

	public static final byte typeCode45 = 45;

	public static final String lastOpenRefreshTimeKey = "lastOpenRefreshTime";

	public static final String connectionKey = "con";

	public static final String rowStartKey = "RowStart";

	public static final String rowEndKey = "RowEnd";

	/**
	 * Grant codes run 0, 1, 2. typeCodeNull, typeCodeOne and typeCodeTwo hold the same numbers.
	 */
	public static final byte grantNoneCode = 0;

	public static final byte grantLevelOne = 1;

	public static final byte grantLevelTwo = 2;

	public static final String passwordKey = "pass";

	public static final String grantsKey = "Grants";

	public static final String grantAllValue = "ALL";

	public static final String grantNoneValue = "NONE";

	public static final String buildTableRight = "BUILDTABLE";

	public static final String dropTableRight = "DROPTABLE";

	public static final String renameTableRight = "RENAMETABLE";

	public static final String buildUserRight = "BUILDUSER";

	public static final String dropUserRight = "DROPUSER";

	public static final String alterUserRight = "ALTERUSER";

	/**
	 * Comma-separated list that starts with ALL and NONE, followed by each user right:
	 * ALL,NONE,BUILDTABLE,DROPTABLE,RENAMETABLE,BUILDUSER,DROPUSER,ALTERUSER. Every part is a
	 * constant, so the whole string is a compile-time constant.
	 */
	public static final String allUserRights = "ALL,NONE," + buildTableRight
			+ "," + dropTableRight + "," + renameTableRight + ","
			+ buildUserRight + "," + dropUserRight + "," + alterUserRight;

	public static final String buildIndexRight = "BUILDINDEX";

	public static final String dropIndexRight = "DROPINDEX";

	public static final String selectRight = "SELECT";

	public static final String insertRight = "INSERT";

	public static final String updateRight = "UPDATE";

	public static final String deleteRight = "DELETE";

	/**
	 * Same layout as allUserRights. ALTERTABLE is written into the literal directly, while the
	 * other rights come from the fields above.
	 */
	public static final String allObjectRights = "ALL,NONE,ALTERTABLE,"
			+ buildIndexRight + "," + dropIndexRight + "," + selectRight + ","
			+ insertRight + "," + updateRight + "," + deleteRight;

	public static final String keyMainGroupKey = "KeyMainGroup";

	/**
	 * Evaluates to false as the negation of defaultFlag. enabledFlag negates it back to true and
	 * strictModeFlag copies enabledFlag, so all three follow defaultFlag.
	 */
	public static final boolean disabledFlag = !defaultFlag;

	public static final byte typeCode110 = 110;

	public static final byte typeCode101 = 101;

	public static final byte typeCode67 = 67;

	public static final byte typeCode66 = 66;

	/**
	 * Carriage return followed by line feed.
	 */
	public static final String crlf = "\r\n";

	/**
	 * Holds the text "12"; formatVersionMajor holds 1.2 as a double, and the two are separate
	 * literals.
	 */
	public static final String versionString = "12";

	/**
	 * typeCode1b, typeCode1c, typeCode1d and typeCode1e all equal 1, as do typeCodeOne, typeCode1
	 * and typeCode1b.
	 */
	public static final byte typeCode1b = 1;

	public static final byte typeCode5 = 5;

	public static final byte typeCode1c = 1;

	public static final byte typeCode7b = 7;

	public static final byte typeCode24 = 24;

	public static final byte typeCode65 = 65;

	public static final byte typeCode7c = 7;

	public static final byte typeCode13b = 13;

	public static final byte typeCode1d = 1;

	public static final byte typeCode20 = 20;

	public static final byte typeCode43b = 43;

	public static final byte typeCode45b = 45;

	public static final byte typeCode42b = 42;

	public static final byte typeCode47 = 47;

	public static final byte typeCode1e = 1;

	public static final byte typeCode16 = 16;

	public static final byte typeCode17 = 17;

	public static final byte typeCode64 = 64;

	public static final byte typeCode80 = 80;

	public static final byte typeCode48 = 48;

	public static final byte typeCode98 = 98;

	public static final byte typeCode57 = 57;

	/**
	 * 4000 fits in a short, whose maximum is 32767.
	 */
	public static final short maxTextLen = 4000;

	public static final byte typeCode40 = 40;

	public static final byte typeCode30 = 30;

	public static final byte typeCode18 = 18;

	public static final byte typeCode14 = 14;

	public static final byte typeCode13 = 13;

	public static final byte typeCode15 = 15;

	public static final byte typeCode10 = 10;

	public static final byte typeCode9 = 9;

	public static final byte typeCode7 = 7;

	public static final byte typeCode6 = 6;

	public static final byte typeCode4 = 4;

	/**
	 * typeCode4 and typeCode4b both hold 4. Likewise typeCode3b and typeCode3c both hold 3.
	 */
	public static final byte typeCode4b = 4;

	public static final byte typeCode3b = 3;

	public static final byte typeCode2 = 2;

	public static final byte typeCode3c = 3;

	public static final byte typeCode99 = 99;

	public static final byte typeCode108 = 108;

	public static final byte typeCode105 = 105;

	public static final byte typeCode115 = 115;

	public static final byte typeCode98b = 98;

	public static final byte typeCode100 = 100;

	public static final byte typeCode116 = 116;

	public static final boolean enabledFlag = !disabledFlag;

	public static final byte typeCode105b = 105;

	public static final byte typeCode117 = 117;

	public static final byte typeCode100b = 100;

	/**
	 * The products are evaluated in int arithmetic at compile time. 1,000,000,000 still fits below
	 * the int maximum of 2,147,483,647.
	 */
	public static final int oneBillion = 1000 * 1000 * 1000;

	public static final int fiftyMillion = 50 * 1000 * 1000;

	public static final int twoHundredMillion = 200 * 1000 * 1000;

	/**
	 * Evaluates to 65536.
	 */
	public static final int sixtyFiveK = 64 * 1024;

	/**
	 * Evaluates to 262144.
	 */
	public static final int quarterMeg = 256 * 1024;

	private static final String alterTableKeyword = "ALTERTABLE";

	public static final double formatVersionMajor = 1.2;

	public static final double formatVersionMinor = 1.3;

	public static final boolean strictModeFlag = enabledFlag;

	/**
	 * File extensions are stored without a leading dot.
	 */
	public static final String dbFileExt = "sdb";

	public static final String tableFileExt = "stb";

	public static final String indexFileExt = "sin";

	public static final String dataFileExt = "sdt";

	public static final String adminRoleCode = "A";

	public static final String memberRoleCode = "M";

	public static final String adminRoleName = "Adm";

	public static final String mnpRoleName = "Mnp";

	public static final String adminUserName = "admin";

	public static final byte sequenceNameMaxLen = 20;

	/**
	 * Table name used with the column names below, which define that table's columns.
	 */
	public static final String sequenceTableName = "_DB_Sequence";

	public static final String sequenceNameColumn = "SequenceName";

	public static final byte sequenceValueMaxLen = 20;

	public static final String currentValueColumn = "CurrentValue";

	public static final String incrementColumn = "Increment";

	public static final String minValueColumn = "MinValue";

	public static final String maxValueColumn = "MaxValue";

	public static final String cycleColumn = "Cycle";

	/**
	 * Blank final assigned once, to 2, in the static block at the end of the class. Unlike the
	 * other fields it is not a compile-time constant, so other classes read its value at run time.
	 */
	public static final byte defaultTypeCode;

	public static final byte sequenceDefaultLen = 20;

	public static final byte sequenceLongLen = 30;

	static {
		defaultTypeCode = (byte) 2;
	}
}
