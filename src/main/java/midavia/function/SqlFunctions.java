/*
 * Implements the named SQL functions, the keyword and type-name predicates, arithmetic, value
 * comparison and LIKE matching, all as static methods with no fields. Callers test a token with
 * the is* predicates. Then either callFunction runs a named function on argument values that are
 * already evaluated, or resolveKeywordValue returns a value of the Java type that function would
 * yield without running it. Comparisons go through compareValues, which packs equal, less and
 * greater into a flag byte; compareByOperator reads that byte for a given operator, and IFVALUE
 * and CASEVALUE build on compareByOperator. Checked SQLExceptions thrown inside some public
 * methods leave them unchecked through sneakyThrow.
 */
package midavia.function;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import midavia.common.CommonUtils;
import midavia.common.FileUtils;

/**
 * Holds only static methods and keeps no state, so the result of every call depends only on its
 * arguments and the CommonUtils and FileUtils helpers it reaches.
 */
public class SqlFunctions {

	/**
	 * Every name predicate from here on returns false for null and matches without regard to case,
	 * so callers may pass tokens as typed. The operator predicates further down instead use exact
	 * equals.
	 */
	private static boolean isToday(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("TODAY");
	}

	private static boolean isCurDate(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("CURDATE");
	}

	private static boolean isCurDateTime(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("CURDATETIME");
	}

	private static boolean isCurDateTimeStamp(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("CURDATETIMESTAMP");
	}

	private static boolean isCurDateNumber(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("CURDATENUMBER");
	}

	private static boolean isCurDateTimeNumber(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("CURDATETIMENUMBER");
	}

	private static boolean isCurDateTimeStampNumber(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("CURDATETIMESTAMPNUMBER");
	}

	private static boolean isCurTimeNumber(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("CURTIMENUMBER");
	}

	private static boolean isCurTimeStampNumber(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("CURTIMESTAMPNUMBER");
	}

	private static boolean isNow(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("NOW");
	}

	private static boolean isYear(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("YEAR");
	}

	private static boolean isMonth(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("MONTH");
	}

	private static boolean isDay(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("DAY");
	}

	private static boolean isWeekDay(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("WEEKDAY");
	}

	private static boolean isHour(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("HOUR");
	}

	private static boolean isMinute(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("MINUTE");
	}

	private static boolean isSecond(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("SECOND");
	}

	private static boolean isDateDifMonth(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("DATEDIFMONTH");
	}

	private static boolean isMod(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("MOD");
	}

	private static boolean isRound(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("ROUND");
	}

	private static boolean isFloor(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("FLOOR");
	}

	private static boolean isIsNull(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("ISNULL");
	}

	private static boolean isIfValue(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("IFVALUE");
	}

	private static boolean isCaseValue(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("CASEVALUE");
	}

	private static boolean isDateFromStr(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("DATEFROMSTR");
	}

	private static boolean isStrFromDate(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("STRFROMDATE");
	}

	private static boolean isStrFromNumber(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("STRFROMNUMBER");
	}

	private static boolean isSubstr(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("SUBSTR");
	}

	private static boolean isUpper(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("UPPER");
	}

	private static boolean isLower(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("LOWER");
	}

	private static boolean isTrim(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("TRIM");
	}

	private static boolean isStrLen(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("STRLEN");
	}

	private static boolean isInstr(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("INSTR");
	}

	private static boolean isInstrSet(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("INSTRSET");
	}

	/**
	 * Unlike most name tests, these and the aggregate tests are public, so other code can
	 * recognise BINARYFROMFILE, the sequence functions and the aggregates directly.
	 */
	public static boolean isBinaryFromFile(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("BINARYFROMFILE");
	}

	public static boolean isSequenceNextValue(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("SequenceNextValue");
	}

	public static boolean isSequenceCurrentValue(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("SequenceCurrentValue");
	}

	public static boolean isSum(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("SUM");
	}

	public static boolean isMin(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("MIN");
	}

	public static boolean isMax(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("MAX");
	}

	public static boolean isCount(String funcName) {
		return funcName!=null&&funcName.equalsIgnoreCase("COUNT");
	}

	/**
	 * Every name accepted here has a branch in callFunction and in resolveKeywordValue. A new
	 * function has to be added to all three, or callFunction reports it invalid and
	 * resolveKeywordValue reports it unsupported.
	 */
	public static boolean isScalarFunction(String funcName) {
		return isToday(funcName)
				||isCurDate(funcName)||isNow(funcName)
				||isCurDateTime(funcName)||isCurDateTimeStamp(funcName)
				||isUpper(funcName)||isLower(funcName)||isTrim(funcName)
				||isSubstr(funcName)||isStrLen(funcName)||isInstr(funcName)||isInstrSet(funcName)
				||isDateFromStr(funcName)||isStrFromDate(funcName)||isStrFromNumber(funcName)
				||isIsNull(funcName)||isIfValue(funcName)||isCaseValue(funcName)
				||isYear(funcName)||isMonth(funcName)
				||isDay(funcName)||isWeekDay(funcName)
				||isHour(funcName)||isMinute(funcName)||isSecond(funcName)
				||isMod(funcName)||isRound(funcName)||isFloor(funcName)
				||isDateDifMonth(funcName)
				||isBinaryFromFile(funcName)
				||isSequenceNextValue(funcName)||isSequenceCurrentValue(funcName)
				||isCurDateNumber(funcName)
				||isCurDateTimeNumber(funcName)||isCurDateTimeStampNumber(funcName)
				||isCurTimeNumber(funcName)||isCurTimeStampNumber(funcName);
	}

	/**
	 * Only COUNT, SUM, MIN and MAX. callFunction handles each of them for a single value: COUNT
	 * yields 1 or null, SUM checks that the value is a number, and MIN and MAX return the value.
	 */
	public static boolean isAggregateFunction(String funcName) {
		return isCount(funcName)
				||isSum(funcName)
				||isMin(funcName)||isMax(funcName);
				
	}

	/**
	 * A null keyword gives false, because each underlying test checks for null first.
	 */
	public static boolean isFunction(String keyword){
		return isAggregateFunction(keyword)
				||isScalarFunction(keyword);
	}

	public static boolean isVarchar(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("VARCHAR");
	}

	private static boolean isChar(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("CHAR");
	}

	private static boolean isText(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("TEXT");
	}

	/**
	 * Covers VARCHAR, CHAR and TEXT only. LONGCHAR and LONGTEXT belong to the separate
	 * isLongTextType family, so a LONGTEXT column does not count as a char type here.
	 */
	public static boolean isCharType(String keyword) {
		return isVarchar(keyword)||isChar(keyword)||isText(keyword);
	}
	
	private static boolean isLongChar(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("LONGCHAR");
	}

	private static boolean isLongText(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("LONGTEXT");
	}

	private static boolean isBlob(String keyword){
		return keyword!=null&&keyword.equalsIgnoreCase("BLOB");
	}

	
	private static boolean isLongRaw(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("LONGRAW");
	}

	private static boolean isLongBinary(String keyword){
		return keyword!=null&&keyword.equalsIgnoreCase("LONGBINARY");
	}

	public static boolean isLongTextType(String keyword) {
		return isLongChar(keyword)||isLongText(keyword);
	}

	/**
	 * BLOB, LONGRAW and LONGBINARY form the binary family; defaultValueOf gives this kind of field
	 * a single-byte array when its code is 'B'.
	 */
	public static boolean isBlobType(String keyword) {
		return isBlob(keyword)||isLongRaw(keyword)||isLongBinary(keyword);
	}

	private static boolean isBigInt(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("BIGINT");
	}

	private static boolean isBigSerial(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("BIGSERIAL");
	}

	private static boolean isInt8(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("INT8");
	}

	private static boolean isInteger(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("INTEGER");
	}

	private static boolean isInt4(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("INT4");
	}

	private static boolean isIntKeyword(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("INT");
	}

	private static boolean isSmallInt(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("SMALLINT");
	}

	private static boolean isInt2(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("INT2");
	}

	private static boolean isByte(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("BYTE");
	}

	/**
	 * BIGINT, BIGSERIAL and INT8 form the eight-byte family, kept apart from isIntegerType and
	 * joined again only in isIntegralOrFlagType.
	 */
	public static boolean isBigIntType(String keyword) {
		return isBigInt(keyword)||isBigSerial(keyword)||isInt8(keyword);
	}

	/**
	 * INT, INTEGER and INT4 only; SMALLINT and INT2 are tested separately in isSmallIntType.
	 */
	public static boolean isIntegerType(String keyword) {
		return isInteger(keyword)||isIntKeyword(keyword)||isInt4(keyword);
	}

	public static boolean isSmallIntType(String keyword) {
		return isSmallInt(keyword)||isInt2(keyword);
	}

	private static boolean isIntegralType(String keyword) {
		return isIntegerType(keyword)||isSmallIntType(keyword);
	}

	/**
	 * BYTE and BOOLEAN are grouped together, so BOOLEAN also counts as numeric in isNumericType.
	 */
	public static boolean isByteOrBooleanType(String keyword){
		return isByte(keyword)||isBoolean(keyword);
	}

	private static boolean isIntegralOrFlagType(String keyword) {
		return isIntegralType(keyword)||isBigIntType(keyword)||isByteOrBooleanType(keyword);
	}

	private static boolean isBoolean(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("BOOLEAN");
	}

	private static boolean isDecimal(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("DECIMAL");
	}

	private static boolean isMoney(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("MONEY");
	}

	public static boolean isBigDecimal(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("BIGDECIMAL");
	}

	private static boolean isNumeric(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("NUMERIC");
	}

	public static boolean isNumber(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("NUMBER");
	}

	public static boolean isDecimalType(String keyword) {
		return isDecimal(keyword)||isBigDecimal(keyword);
	}

	public static boolean isNumberLike(String keyword) {
		return isNumber(keyword)||isMoney(keyword)||isNumeric(keyword);
	}

	/**
	 * Numeric covers the integral families, BYTE and BOOLEAN, DECIMAL and BIGDECIMAL, and NUMBER,
	 * MONEY and NUMERIC. DATE, TIMESTAMP and the text and binary names fall outside it.
	 */
	public static boolean isNumericType(String keyword) {
		return isIntegralOrFlagType(keyword)||isDecimalType(keyword)||isNumberLike(keyword);
	}

	public static boolean isDate(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("DATE");
	}

	public static boolean isTimestamp(String keyword) {
		return keyword!=null&&keyword.equalsIgnoreCase("TIMESTAMP");
	}

	// field type codes: 'c'/'C' text, 'e' decimal, 'n' double, 't' timestamp, 'd' date, 'B' binary
	private static Object defaultValueOf(byte fieldType, short fieldSize){
		// Any code not listed, integer fields included, falls through to a Long zero. A text code
		// with size 0 or less gets 20 spaces, while size 8 gives 8 spaces. The 't' and 'd' codes
		// produce the current time on each call, not a fixed constant.
		if(fieldType=='c'||fieldType=='C'){
			return CommonUtils.spaces(fieldSize<=0?20:(int)fieldSize);
		} else if (fieldType=='e') {
			return CommonUtils.ZERO_DECIMAL;
		} else if (fieldType=='n') {
			return CommonUtils.ZERO_DOUBLE;
		} else if (fieldType=='t') {
			return currentTimestamp();
		} else if (fieldType=='d') {
			return currentDate();
		} else if (fieldType=='B') {
			return CommonUtils.SINGLE_BYTE_ARRAY;
		} else {
			return CommonUtils.ZERO_LONG;
		}
	}

	/**
	 * Evaluates left operator right for '+', '-', '*' and '/'. It tries numeric arithmetic first,
	 * widening to BigDecimal, double or long as needed, then date arithmetic, then text
	 * concatenation. Some numeric paths call this method again with a wider left operand, so a
	 * change to one branch can change what the others return.
	 */
	public static Object applyArithmetic(Object objLeft, Object objRight, byte operator) throws SQLException {
		boolean add=operator=='+';
		if(add){
			// For addition a null operand is ignored: null + 5 gives 5, and null + null gives
			// null.
			if(objLeft==null) return objRight;
			else if(objRight==null) return objLeft;
		}
		          
		boolean minus=operator=='-';
		if(minus){
			// For subtraction a null right side leaves the left unchanged. A null left side
			// becomes zero, so null - 5 gives -5.
			if(objRight==null) return objLeft;
			else if(objLeft==null) objLeft=CommonUtils.ZERO_BYTE;
		}

		boolean mul=operator=='*';
		boolean div=operator=='/';
		// Multiplication and division pass null through: null * 5 is null.
		if((mul||div)&&(objLeft==null||objRight==null)) return null;

		Number numLeft=CommonUtils.toNumberOrNull((Object)objLeft);
		// The right side is converted only when the left side converted. A non-numeric left side
		// therefore skips every numeric branch and goes on to the date or text handling.
		Number numRight=numLeft==null?null:CommonUtils.toNumberOrNull((Object)objRight);
		if(numLeft!=null&&numRight!=null){
			// BigDecimal takes priority over every other numeric type, so an exact operand never
			// loses precision by going through double.
			if(CommonUtils.isBigDecimal(numLeft)||CommonUtils.isBigDecimal(numRight)){
				final BigDecimal bigLeft=CommonUtils.toBigDecimalOrNull((Object)numLeft);
				final BigDecimal bigRight=CommonUtils.toBigDecimalOrNull((Object)numRight);
				if(add) return bigLeft.add(bigRight);
				else if(minus) return bigLeft.subtract(bigRight);
				else if(mul) return bigLeft.multiply(bigRight);
				else if(div){
					// The scale of the quotient is the larger operand scale, but at least 10,
					// rounded half up. So 1 / 3 gives 0.3333333333, while a left operand with
					// scale 12 keeps 12 places.
					final int scale=Math.max(Math.max(bigLeft.scale(), bigRight.scale()), 10);
					return bigLeft.divide(bigRight, scale, BigDecimal.ROUND_HALF_UP);
				}
			}
			
			if(CommonUtils.isFloatingPoint(numLeft)||CommonUtils.isFloatingPoint(numRight)){
				final double doubleLeft=CommonUtils.toDoubleOrZero(numLeft);
				final double doubleRight=CommonUtils.toDoubleOrZero(numRight);
				Double doubleResult=null;
				if(add) doubleResult=doubleLeft+doubleRight;
				else if(minus) doubleResult=doubleLeft-doubleRight;
				else if(mul) doubleResult=doubleLeft*doubleRight;
				else if(div) doubleResult=doubleLeft/doubleRight;
				// A double result outside int range is computed again with the left side as
				// BigDecimal, and that call takes the BigDecimal branch above. Large double
				// results therefore come back as exact BigDecimal arithmetic instead of a double.
				if(doubleResult!=null&&!CommonUtils.fitsInInt(doubleResult.doubleValue())) return applyArithmetic(CommonUtils.toBigDecimalOrNull((Object)numLeft), numRight, operator);
				return doubleResult;
			} else if(CommonUtils.isLong(numLeft)||CommonUtils.isLong(numRight)){
				final long longLeft=CommonUtils.toLongOrZero(numLeft);
				final long longRight=CommonUtils.toLongOrZero(numRight);
				// If either long lies outside int range, the work is redone in BigDecimal.
				// Otherwise both values fit in an int, so their long sum, difference or product
				// cannot overflow. Division always returns a double, so 7L / 2 gives 3.5.
				if(!CommonUtils.fitsInInt(longLeft)) return applyArithmetic(CommonUtils.toBigDecimalOrNull((Object)numLeft), numRight, operator);
				else if(!CommonUtils.fitsInInt(longRight)) return applyArithmetic(CommonUtils.toBigDecimalOrNull((Object)numLeft), numRight, operator);
				else if(add) return longLeft+longRight;
				else if(minus) return longLeft-longRight;
				else if(mul) return longLeft*longRight;
				else if(div) return longLeft/(double)longRight;
			}
			// Operands beyond short range are run again with the left side as Long, which sends
			// them to the long branch. Within short range even -32768 * -32768 is 1,073,741,824,
			// which still fits an int. So 50000 * 50000 goes the long way and yields 2500000000
			// with no overflow.
			if(CommonUtils.isIntOrShortOrByte(numLeft)||CommonUtils.isIntOrShortOrByte(numRight)){
				final int intLeft=CommonUtils.toIntOrZero(numLeft);
				final int intRight=CommonUtils.toIntOrZero(numRight);
				if(!CommonUtils.fitsInShort(intLeft)) return applyArithmetic(CommonUtils.toLongOrNull((Object)numLeft), numRight, operator);
				else if(!CommonUtils.fitsInShort(intRight)) return applyArithmetic(CommonUtils.toLongOrNull((Object)numLeft), numRight, operator);
				else if(add) return intLeft+intRight;
				else if(minus) return intLeft-intRight;
				else if(mul) return intLeft*intRight;
				else if(div) return intLeft/(double)intRight;
			}
		}                           
		
		boolean dateLeft=objLeft instanceof Date;
		boolean dateRight=objRight instanceof Date;
		// Reached only when the operands were not both numeric. From here on, a Date on either
		// side selects date arithmetic.
		if(dateLeft||dateRight){
			// Dates can only be added to or subtracted from. Multiplying or dividing with a date
			// on either side fails at once.
			if(mul) throw new SQLException(CommonUtils.quoteSingle(CommonUtils.toText((Object)objLeft))+" and/or "+CommonUtils.quoteSingle(CommonUtils.toText((Object)objRight))+" data, not supported for date multiply!");
			else if(div) throw new SQLException(CommonUtils.quoteSingle(CommonUtils.toText((Object)objLeft))+" and/or "+CommonUtils.quoteSingle(CommonUtils.toText((Object)objRight))+" data, not supported for date divide!");
			
			if(add&&(objLeft instanceof String)||(objRight instanceof String)){
				return CommonUtils.toDisplayString(objLeft)+CommonUtils.toDisplayString(objRight);
			}
			
			// A Number operand in date arithmetic counts as days and is turned into milliseconds
			// at 86,400,000 per day. For example, 1.5 becomes 129,600,000 ms. Any other non-date
			// operand is rejected.
			long longLeft;
			long longRight;
			Date dateLeftValue;
			Date dateRightValue;
			if(dateLeft){
				dateLeftValue=(Date)objLeft;
				longLeft=dateLeftValue.getTime();
			} else{ 
				if(objLeft instanceof Number){
					longLeft=(long)(((Number)objLeft).doubleValue()*8.64E07);
					dateLeftValue=null;
				} else{
					throw new SQLException(CommonUtils.quoteSingle(objLeft.toString())+" data, not supported for date operation!");
				}
			}

			if(dateRight){
				dateRightValue=(Date)objRight;
				longRight=dateRightValue.getTime();
			} else{ 
				if(objRight instanceof Number){
					longRight=(long)(((Number)objRight).doubleValue()*8.64E07);
					dateRightValue=null;
				} else{
					throw new SQLException(CommonUtils.quoteSingle(CommonUtils.toText((Object)objRight))+" data, not supported for date operation!");
				}
			}

			Date dateValue=dateLeftValue;
			// The result type follows the left date when it is a Timestamp, otherwise the right
			// date if one exists. So Timestamp + 1 stays a Timestamp, a sql Date + Timestamp gives
			// a Timestamp, and Date + 2 gives a java.sql.Date.
			if(dateValue==null||(dateRightValue!=null&&!(dateValue instanceof Timestamp))) dateValue=dateRightValue;

			long longResult;
			// Date minus Date gives the difference in milliseconds, wrapped again as a date
			// object, not a count of days.
			if(add) longResult=longLeft+longRight;
			else if(minus) longResult=longLeft-longRight;
			else{
				throw new SQLException(CommonUtils.quoteSingle(CommonUtils.toText((Object)objLeft))+" and/or "+CommonUtils.quoteSingle(CommonUtils.toText((Object)objRight))+" data, not supported for date operation!");
			}
			
			if(dateValue instanceof Timestamp) return new Timestamp(longResult);
            else return new java.sql.Date(longResult);
		}
		
		// Anything else is treated as text. '+' joins the toText forms, so 'ab' + 'c' gives 'abc';
		// every other operator raises an SQLException.
		String stringLeft=CommonUtils.toText((Object)objLeft);
		String stringRight=CommonUtils.toText((Object)objRight);
		if(add) return stringLeft+stringRight;
		else{
			throw new SQLException(CommonUtils.quoteSingle(stringLeft)+" and/or "+CommonUtils.quoteSingle(stringRight)+" datas only supported for addition!");
		}
	}

	/**
	 * Returns a value of the Java type a function or keyword produces, without evaluating it,
	 * using fieldType and fieldSize where the result type follows the column. otherValues holds
	 * field type codes. The index read matches the argument the function returns at run time: 1 is
	 * ISNULL's NewValue, 2 is CASEVALUE's first ThenValue, and 3 is IFVALUE's ThenValue.
	 */
	public static Object resolveKeywordValue(String keyword, byte fieldType, short fieldSize, byte[] otherValues) throws SQLException{
		if(isToday(keyword)||isCurDate(keyword)){
			return currentDate();
		} else if(isCurDateTime(keyword)){
			return currentDateTime();
		} else if(isNow(keyword)||isCurDateTimeStamp(keyword)){
			return currentTimestamp();
		} else if(isCount(keyword)){
			return CommonUtils.ZERO_INT;
		} else if(isSum(keyword)||isMod(keyword)||isRound(keyword)||isFloor(keyword)){
			return defaultValueOf(fieldType, fieldSize);
		} else if(isMin(keyword)||isMax(keyword)){
			return defaultValueOf(fieldType, fieldSize);
		} else if(isStrLen(keyword)||isInstr(keyword)||isInstrSet(keyword)||isCurDateNumber(keyword)||isCurTimeNumber(keyword)){
			return CommonUtils.ZERO_INT;
		} else if(isCurDateTimeNumber(keyword)|| isCurDateTimeStampNumber(keyword)|| isCurTimeStampNumber(keyword)){
			return CommonUtils.ZERO_LONG;
		} else if(isYear(keyword)){
			return CommonUtils.ZERO_SHORT;
		} else if(isMonth(keyword)||isDay(keyword)||isWeekDay(keyword)){
			return CommonUtils.ZERO_BYTE;
		} else if(isHour(keyword)||isMinute(keyword)||isSecond(keyword)){
			return CommonUtils.ZERO_BYTE;
		} else if(isDateDifMonth(keyword)){
			return currentTimestamp();
		} else if(isIsNull(keyword)){
			// With fewer than two codes, the field's own type code decides the type instead.
			return defaultValueOf((otherValues==null?0:otherValues.length)>=2?otherValues[1]:fieldType, fieldSize);
		} else if(isIfValue(keyword)){
			// Four or more codes means a ThenValue is present. Without one, evaluateIfValue yields
			// a Boolean at run time, hence TRUE here.
			if((otherValues==null?0:otherValues.length)<=3){
				return Boolean.TRUE;
			} else return defaultValueOf(otherValues[3], fieldSize);
		} else if(isCaseValue(keyword)){
			return defaultValueOf((otherValues==null?0:otherValues.length)>=3?otherValues[2]:fieldType, fieldSize);
		} else{
			// Text-producing functions need a size; 20 is used when none is given, so the
			// placeholder is 20 spaces.
			if(fieldSize<=0) fieldSize=(short)20;

			if(isDateFromStr(keyword)){
				// Uses the same 11-character limit that parseDateFromString applies to its
				// pattern: a size of 10 gives a date and a size of 19 gives a timestamp.
				if(fieldSize<=11){
					return currentDate();
				} else return currentTimestamp();
			} else if(isStrFromDate(keyword) || isStrFromNumber(keyword)||isSubstr(keyword)||isUpper(keyword)||isLower(keyword)||isTrim(keyword)){
				return CommonUtils.spaces((int)fieldSize);
			} else if(isBinaryFromFile(keyword)){
				return CommonUtils.SINGLE_BYTE_ARRAY;
			} else if(isSequenceNextValue(keyword)||isSequenceCurrentValue(keyword)){
				return currentSequenceValue();
			} else throw new SQLException(CommonUtils.quoteSingle(keyword)+" unsupported!");
		}
	}

	/**
	 * Runs a named function on arguments that are already evaluated. The name is upper-cased
	 * first. Each helper gets the name for its error text, the argument array and its count. A
	 * null args array counts as zero arguments, and every helper checks the count before it reads
	 * from args.
	 */
	public static Object callFunction(String funcName, Object[] args) throws Exception {
		funcName=CommonUtils.toUpperCaseEnglish(funcName);
		// Narrowed to short; the helpers accept only small counts, and CASEVALUE, the largest,
		// allows at most 100.
		short listCount=(short)(args==null?0:args.length);
		if(isToday(funcName)||isCurDate(funcName)){
			return dateAddDays(funcName, args, listCount);
		} else if(isNow(funcName)||isCurDateTimeStamp(funcName)){
			return timestampAddDays(funcName, args, listCount);
		} else if(isCurDateTime(funcName)){
			return dateTimeAddDays(funcName, args, listCount);
		} else if(isCount(funcName)){
			return countValue(funcName, args, listCount);
		} else if (isSum(funcName)) {
			return sumValue(funcName, args, listCount);
		} else if (isMin(funcName)||isMax(funcName)) {
			return minMaxValue(funcName, args, listCount);
		} else if(isDateFromStr(funcName)){
			return parseDateFromString(funcName, args, listCount);
		} else if(isStrFromDate(funcName)){
			return formatDate(funcName, args, listCount);
		} else if(isStrFromNumber(funcName)){
			return formatNumber(funcName, args, listCount);
		} else if(isIsNull(funcName)){
			return ifNullValue(funcName, args, listCount);
		} else if(isIfValue(funcName)){
        	return evaluateIfValue(funcName, args, listCount);
		} else if(isCaseValue(funcName)){
        	return evaluateCaseValue(funcName, args, listCount);
		} else if(isYear(funcName)){
			return yearValue(funcName, args, listCount);
		} else if(isMonth(funcName)){
			return monthValue(funcName, args, listCount);
		} else if(isDateDifMonth(funcName)){
			// DATEDIFMONTH returns a date shifted by a number of months, not a difference, as
			// addMonthsValue shows.
			return addMonthsValue(funcName, args, listCount);
		} else if(isDay(funcName)){
			return dayValue(funcName, args, listCount);
		} else if(isWeekDay(funcName)){
			return weekDayValue(funcName, args, listCount);
		} else if(isHour(funcName)){
			return hourValue(funcName, args, listCount);
		} else if(isMinute(funcName)){
			return minuteValue(funcName, args, listCount);
		} else if(isSecond(funcName)){
			return secondValue(funcName, args, listCount);
		} else if(isSubstr(funcName)){
			return substringValue(funcName, args, listCount);
		} else if(isUpper(funcName)){
			return upperValue(funcName, args, listCount);
		} else if(isLower(funcName)){
			return lowerValue(funcName, args, listCount);
		} else if(isTrim(funcName)){
			return trimValue(funcName, args, listCount);
		} else if(isStrLen(funcName)){
			return strLenValue(funcName, args, listCount);
		} else if(isInstr(funcName)){
			return instrValue(funcName, args, listCount);
		} else if(isInstrSet(funcName)){
			return findInSet(funcName, args, listCount);
		} else if(isMod(funcName)){
			return computeMod(funcName, args, listCount);
		} else if(isRound(funcName)||isFloor(funcName)){
			// ROUND and FLOOR share one helper; the boolean picks half-up or floor rounding.
			return roundOrFloorValue(funcName, args, listCount, isRound(funcName));
		} else if(isCurDateNumber(funcName)){
			return toDateNumber(funcName, args, listCount);
		} else if(isCurDateTimeNumber(funcName)){
			return toDateTimeNumber(funcName, args, listCount);
		} else if(isCurTimeNumber(funcName)){
			return toTimeNumber(funcName, args, listCount);
		} else if(isCurDateTimeStampNumber(funcName)){
			return toTimestampNumber(funcName, args, listCount);
		} else if(isCurTimeStampNumber(funcName)){
			return toTimeOfTimestampNumber(funcName, args, listCount);
		} else if(isBinaryFromFile(funcName)){
			return readBinaryFromFile(funcName, args, listCount);
		} else if(isSequenceNextValue(funcName)){
			return sequenceNextValue(funcName, args, listCount);
		} else if(isSequenceCurrentValue(funcName)){
			return sequenceCurrentValue(funcName, args, listCount);
		} else{
			throw new SQLException("Function:"+CommonUtils.quoteSingle(funcName)+" invalid!");
		}
	}
 
	private static java.sql.Date currentDate() {
		return CommonUtils.todaySqlDate();
	} 

	/**
	 * Zero arguments give today. One Date gives that day at midnight through toSqlDateAtMidnight.
	 * One number gives today shifted by that many days. A null argument gives null, and any other
	 * value is rejected.
	 */
	private static Date dateAddDays(String funcName, Object[] args, short listCount) throws SQLException {
		if(listCount>1){
			String message=funcName+"([Date or DifDay]) usage is valid!";
			throw new SQLException(message);
		}
		if(listCount==0) return currentDate();

		Object argsOne=args[0];
		if(argsOne==null) return null;
		
		if(argsOne instanceof Date){
			return CommonUtils.toSqlDateAtMidnight((Date)argsOne);
		}

		Double isNumber=CommonUtils.toDoubleOrNull(argsOne);
		if(isNumber==null){
			String message=funcName+"(Date or DifDay) parameter can be given!";
			throw new SQLException(message);
		}

		Date newDate=currentDate();
		// The offset is converted to int by toIntOrZero, so a fractional part does not shift the
		// time of day as it does in dateTimeAddDays.
		int difDay=CommonUtils.toIntOrZero(isNumber);
		if(difDay!=0) newDate=CommonUtils.addDays(newDate, difDay);
		return newDate;
	} 

	private static java.sql.Date currentDateTime() {
		return CommonUtils.currentSqlDateWithoutMillis();
	} 

	/**
	 * Same argument rules as dateAddDays, but the value keeps the time of day, with milliseconds
	 * removed by the CommonUtils helpers.
	 */
	private static Date dateTimeAddDays(String funcName, Object[] args, short listCount) throws SQLException {
		if(listCount>1){
			String message=funcName+"([Date or DifDay]) usage is valid!";
			throw new SQLException(message);
		}
		if(listCount==0) return currentDateTime();

		Object argsOne=args[0];
		if(argsOne==null) return null;
		
		if(argsOne instanceof Date){
			return CommonUtils.toSqlDateWithoutMillis((Date)argsOne);
		}

		Double isNumber=CommonUtils.toDoubleOrNull(argsOne);
		if(isNumber==null){
			String message=funcName+"(Date or DifDay) parameter can be given!";
			throw new SQLException(message);
		}

		Date newDateTime=currentDateTime();
		final double difDay=isNumber.doubleValue();
		if(difDay!=0){
			// Fractional days are kept here: 0.5 adds 43,200,000 ms, which is twelve hours.
			long longDay=(long)(difDay*8.64E07);
			long currentLongDay=newDateTime.getTime()+longDay;
			newDateTime=new java.sql.Date(currentLongDay);
		}
		return newDateTime;
	} 

	private static Timestamp currentTimestamp() {
		return CommonUtils.currentTimestamp();
	}

	/**
	 * Unlike the date variants this accepts no Date argument. The single argument must be a
	 * numeric day offset from now, and it may be fractional.
	 */
	private static Timestamp timestampAddDays(String funcName, Object[] args, short listCount) throws SQLException {
		if(listCount>1){
			String message=funcName+"([DifDay]) usage is valid!";
			throw new SQLException(message);
		}
		Timestamp timestamp=currentTimestamp();

		if(listCount==1){
			Double isNumber=CommonUtils.toDoubleOrNull(args[0]);
			if(isNumber==null){
				String message=funcName+"(DifDay) parameter must be numeric!";
				throw new SQLException(message);
			}
			final double difDay=isNumber.doubleValue();
			if(difDay!=0){
				long longDay=(long)(difDay*8.64E07);
				long currentLongDay=timestamp.getTime()+longDay;
				timestamp=new Timestamp(currentLongDay);
			}
		}
		return timestamp;
	}

	private static Integer toDateNumber(String funcName, Object[] args, short listCount) throws SQLException {
		// Formats the date with DATE_COMPACT_FORMAT and parses the text as an Integer, so that
		// pattern must print only digits within int range, or valueOf throws
		// NumberFormatException.
		return Integer.valueOf(CommonUtils.formatDateWith(dateAddDays(funcName, args, listCount), CommonUtils.DATE_COMPACT_FORMAT));
	}

	private static Long toDateTimeNumber(String funcName, Object[] args, short listCount) throws SQLException {
		// Appends HHmmss to the compact date pattern and parses the result as Long, because the
		// combined digits exceed int range.
		return Long.valueOf(CommonUtils.formatDateWith(dateTimeAddDays(funcName, args, listCount), CommonUtils.DATE_COMPACT_FORMAT+"HHmmss"));
	}

	private static Integer toTimeNumber(String funcName, Object[] args, short listCount) throws SQLException {
		// Time of day as digits: 14:05:09 gives 140509. A leading zero is lost in the number, so
		// 09:05:00 gives 90500.
		return Integer.valueOf(CommonUtils.formatDateWith(dateTimeAddDays(funcName, args, listCount), "HHmmss"));
	}

	private static Long toTimestampNumber(String funcName, Object[] args, short listCount) throws SQLException {
		// Appends milliseconds after the time, so the digit string grows by three places compared
		// with toDateTimeNumber.
		return Long.valueOf(CommonUtils.formatDateWith(timestampAddDays(funcName, args, listCount), CommonUtils.DATE_COMPACT_FORMAT+"HHmmssSSS"));
	}

	private static Long toTimeOfTimestampNumber(String funcName, Object[] args, short listCount) throws SQLException {
		// Time with milliseconds: 14:05:09.123 gives 140509123.
		return Long.valueOf(CommonUtils.formatDateWith(timestampAddDays(funcName, args, listCount), "HHmmssSSS"));
	}

	/**
	 * Reads the optional Date and the optional numeric offset that the calendar-field functions
	 * take. Three or more arguments are rejected. If the first argument is a Date, the second is
	 * the offset. Otherwise the first argument is itself the offset and the calendar is the
	 * current time.
	 */
	private static HashMap parseCalendarArgs(String funcName, Object[] args) throws SQLException {
		if((args==null?0:args.length)>=3){
			throw new SQLException(funcName+CommonUtils.resourceText("screen.function.datetime.parameter.valid"));
		}

		Object argsOne=(args==null||args.length==0)?null:args[0];
		boolean isValidDate=argsOne!=null&&(argsOne instanceof Date);
		Calendar calendar=isValidDate?CommonUtils.calendarOf((Date)argsOne):null;
		// When calendarOf returns null, the current time is used and the first argument is treated
		// as the offset, as if no date had been given.
		if(calendar==null){
			calendar=Calendar.getInstance();
			isValidDate=false;
		}

		if(isValidDate){
			argsOne=(args==null||args.length<2)?null:args[1];
		}
		Number numberToAdd=CommonUtils.toNumberOrNull(argsOne);
		// An offset that is present but not numeric is rejected. A missing one leaves numberDif
		// null, which callers read as no shift.
		if(numberToAdd==null&&argsOne!=null){
			throw new SQLException(funcName+" "+CommonUtils.resourceText("screen.parameter.invalid"));
		}

		// A raw map keyed "cal" and "numberDif"; every reader casts these two entries back, so the
		// keys must stay the same in all of them.
		HashMap map=new HashMap();
		map.put("cal", calendar);
		map.put("numberDif", numberToAdd);
		return map;
	}

	/**
	 * The offset is added to the year number directly: a date in year N with offset 2 gives N + 2.
	 */
	private static Integer yearValue(String funcName, Object[] args, short listCount) throws SQLException{
		if(listCount<=0){
			return CommonUtils.currentYear();
		}

		HashMap map=parseCalendarArgs(funcName, args);
		Calendar calendar=(Calendar)map.get("cal");
		int returnYear=CommonUtils.yearOf(calendar);
		Number numberDif=(Number)map.get("numberDif");
		if(numberDif!=null){
			int difYear=numberDif.intValue();
			returnYear=returnYear+difYear;
		}
		return returnYear;
	}

	/**
	 * The offset moves the calendar by months through addMonths before the month is read, so the
	 * result wraps past the end of the year instead of growing beyond the month range.
	 */
	private static Byte monthValue(String funcName, Object[] args, short listCount) throws SQLException{
		int returnMonth;
		if(listCount<=0){
			returnMonth=CommonUtils.currentMonth();
		} else{
			HashMap map=parseCalendarArgs(funcName, args);
			Calendar calendar=(Calendar)map.get("cal");
			Number numberDif=(Number)map.get("numberDif");
			if(numberDif==null){
				returnMonth=CommonUtils.monthOf(calendar);
			} else{
				int difMonth=numberDif.intValue();
				Calendar calEnd=CommonUtils.addMonths(calendar, difMonth);
				returnMonth=CommonUtils.monthOf(calEnd);
			}
		}
		return(byte)returnMonth;
	}

	/**
	 * At least one argument is required. The result is the given or current date moved by the
	 * month offset, or unchanged when no offset is given.
	 */
	private static java.sql.Date addMonthsValue(String funcName, Object[] args, short listCount) throws SQLException{
		if(listCount<=0){
			throw new SQLException(funcName+CommonUtils.resourceText("screen.function.datetime.parameter.valid"));
		}
		HashMap map=parseCalendarArgs(funcName, args);
		Calendar calendar=(Calendar)map.get("cal");
		Number numberDif=(Number)map.get("numberDif");
		Calendar calEnd=calendar;
		if(numberDif!=null){
			int difMonth=numberDif.intValue();
			calEnd=CommonUtils.addMonths(calendar, difMonth);
		}
		return CommonUtils.toSqlDate(calEnd);
	}

	/**
	 * The offset counts days, so the day of month wraps across month ends: day 30 plus 5 lands
	 * early in the next month.
	 */
	private static Byte dayValue(String funcName, Object[] args, short listCount) throws SQLException{
		int returnDay;
		if(listCount<=0){
			returnDay=CommonUtils.currentDayOfMonth();
		} else{
			HashMap map=parseCalendarArgs(funcName, args);
			Calendar calendar=(Calendar)map.get("cal");
			Number numberDif=(Number)map.get("numberDif");
			if(numberDif==null){
				returnDay=CommonUtils.dayOfMonth(calendar);
			} else{
				int difDay=numberDif.intValue();
				Calendar calEnd=CommonUtils.addDays(calendar, difDay);
				returnDay=CommonUtils.dayOfMonth(calEnd);
			}
		}
		return(byte)returnDay;
	}

	/**
	 * Here the offset counts weeks. It is multiplied by 7, so 1.5 becomes 10.5 and is cut to 10
	 * days, while a whole number of weeks leaves the weekday unchanged.
	 */
	private static Byte weekDayValue(String funcName, Object[] args, short listCount) throws SQLException{
		int returnDay;
		if(listCount<=0){
			returnDay=CommonUtils.currentDayOfWeek();
		} else{
			HashMap map=parseCalendarArgs(funcName, args);
			Calendar calendar=(Calendar)map.get("cal");
			Number numberDif=(Number)map.get("numberDif");
			if(numberDif==null){
				returnDay=CommonUtils.isoDayOfWeek(calendar);
			} else{
				int difDay=(int)(7D*numberDif.doubleValue());
				Calendar calEnd=CommonUtils.addDays(calendar, difDay);
				returnDay=CommonUtils.isoDayOfWeek(calEnd);
			}
		}
		return(byte)returnDay;
	}

	/**
	 * The offset moves the calendar by hours through addHours, so the hour wraps past midnight.
	 */
	private static Byte hourValue(String funcName, Object[] args, short listCount) throws SQLException{
		int returnHour;
		if(listCount<=0){
			returnHour=CommonUtils.currentHour();
		} else{
			HashMap map=parseCalendarArgs(funcName, args);
			Calendar calendar=(Calendar)map.get("cal");
			Number numberDif=(Number)map.get("numberDif");
			if(numberDif==null){
				returnHour=CommonUtils.hourOf(calendar);
			} else{
				int difHour=numberDif.intValue();
				Calendar calEnd=CommonUtils.addHours(calendar, difHour);
				returnHour=CommonUtils.hourOf(calEnd);
			}
		}
		return(byte)returnHour;
	}

	/**
	 * The offset moves the calendar by minutes, so the minute wraps into the next hour.
	 */
	private static Byte minuteValue(String funcName, Object[] args, short listCount) throws SQLException{
		int returnMinute;
		if(listCount<=0){
			returnMinute=CommonUtils.currentMinute();
		} else{
			HashMap map=parseCalendarArgs(funcName, args);
			Calendar calendar=(Calendar)map.get("cal");
			Number numberDif=(Number)map.get("numberDif");
			if(numberDif==null){
				returnMinute=CommonUtils.minuteOf(calendar);
			} else{
				int difMinute=numberDif.intValue();
				Calendar calEnd=CommonUtils.addMinutes(calendar, difMinute);
				returnMinute=CommonUtils.minuteOf(calEnd);
			}
		}
		return(byte)returnMinute;
	}

	/**
	 * The offset moves the calendar by seconds, so the second wraps into the next minute.
	 */
	private static Byte secondValue(String funcName, Object[] args, short listCount) throws SQLException{
		int returnSecond;
		if(listCount<=0){
			returnSecond=CommonUtils.currentSecond();
		} else{
			HashMap map=parseCalendarArgs(funcName, args);
			Calendar calendar=(Calendar)map.get("cal");
			Number numberDif=(Number)map.get("numberDif");
			if(numberDif==null){
				returnSecond=CommonUtils.secondOf(calendar);
			} else{
				int difSecond=numberDif.intValue();
				Calendar calEnd=CommonUtils.addSeconds(calendar, difSecond);
				returnSecond=CommonUtils.secondOf(calEnd);
			}
		}
		return(byte)returnSecond;
	}

	/**
	 * The start index is 1-based. Without a length it returns the rest of the text: ('abcdef', 3)
	 * gives 'cdef'. With a length it passes begin 1 and end 4 for ('abcdef', 2, 3), which gives
	 * 'bcd'.
	 */
	private static String substringValue(String funcName, Object[] args, short listCount) throws SQLException{
		if(listCount<2||listCount>3) throw new SQLException(funcName+"(Text, IndexStart[, Length]) usage is valid!");

		int indexStart=CommonUtils.toIntOrZero(args[1]);
		// A start below 1 is rejected before the text is read.
		if(indexStart<=0) throw new SQLException(funcName+", 'IndexStart' must begin with 1 at least!");

		int length=0;
		String value=CommonUtils.toText(args[0]);
		if(listCount<=2) return CommonUtils.substringFrom(value, indexStart-1);
		if(listCount>=2) length=CommonUtils.toIntOrZero(args[2]);
		// A length that is given must be at least 1.
		if(length<=0) throw new SQLException(funcName+", 'Length' if defined, must begin with 1 at least!");

		int beginIndex=indexStart-1;
		return CommonUtils.substringRange(value, beginIndex, length+beginIndex);
	}

	/**
	 * With one argument the text is trimmed. A second argument is a maximum length handed to
	 * truncateTo, and then no trimming is done.
	 */
	private static String trimValue(String funcName, Object[] args, short listCount) throws SQLException{
		if(listCount<=0||listCount>=3) throw new SQLException(funcName+"(Text[, Size]) usage is valid!");

		String value=CommonUtils.toText(args[0]);
		if(listCount==1) return CommonUtils.trimText(value);
		int maxLength=CommonUtils.toIntOrZero(args[1]);
		return CommonUtils.truncateTo(value, maxLength);
	}

	private static String upperValue(String funcName, Object[] args, short listCount) throws SQLException{
		if(listCount!=1) throw new SQLException(funcName+"(Text) usage is valid!");

		String value=CommonUtils.toText(args[0]);
		return CommonUtils.toUpperCaseSafe(value);
	}

	private static String lowerValue(String funcName, Object[] args, short listCount) throws SQLException{
		if(listCount!=1) throw new SQLException(funcName+"(Text) usage is valid!");

		String value=CommonUtils.toText(args[0]);
		return CommonUtils.toLowerCaseSafe(value);
	}

	/**
	 * Returns the 1-based position of the first match, or 0 when it is absent: ('abcabc', 'ca')
	 * gives 3. Two empty inputs count as a match at 1, and exactly one empty input counts as no
	 * match.
	 */
	private static Integer instrValue(String funcName, Object[] args, short listCount) throws SQLException{
		if(listCount!=2) throw new SQLException(funcName+"(StrSource, StrLook) usage is valid!");

		String strSource=CommonUtils.toDisplayString(args[0]);
		String strLook=CommonUtils.toDisplayString(args[1]);
		if(CommonUtils.isNullOrEmpty(strSource)&&CommonUtils.isNullOrEmpty(strLook)) return 1;
		else if(CommonUtils.isNullOrEmpty(strSource)||CommonUtils.isNullOrEmpty(strLook)) return CommonUtils.ZERO_INT;

		return strSource.indexOf(strLook)+1;
	}

	private static Integer strLenValue(String funcName, Object[] args, short listCount) throws SQLException{
		if(listCount!=1) throw new SQLException(funcName+"(Text) usage is valid!");

		String value=CommonUtils.toText(args[0]);
		return CommonUtils.lengthOf(value);
	}

	private static Object minMaxValue(String funcName, Object[] args, short listCount) throws SQLException{
		if(listCount!=1) throw new SQLException(funcName+"(Object) usage is valid!");
		return args[0];
	}

	/**
	 * Lets a Number or null through unchanged. Any other type fails, and the message names its
	 * class without the package.
	 */
	private static Object sumValue(String funcName, Object[] args, short listCount) throws SQLException{
		if(listCount!=1) throw new SQLException(funcName+"(Object) usage is valid!");
		
		Object funcObject=args[0];
		if(funcObject!=null){
			if(!(funcObject instanceof Number)){
				throw new SQLException(funcName+" function object type:'"+CommonUtils.substringAfterLast(funcObject.getClass().getName(), ".")+"' invalid!");
			}
		}
		return funcObject;
	}

	/**
	 * Gives 1 for a non-null value and null for null; this is the only place COUNT's result comes
	 * from in this class.
	 */
	private static Byte countValue(String funcName, Object[] args, short listCount) throws SQLException{
		if(listCount!=1) throw new SQLException(funcName+"(Object) usage is valid!");

		Object funcObject=args[0];
		return funcObject==null?null:CommonUtils.ONE_BYTE;
	}

	/**
	 * Without a pattern, guessDatePattern derives one from the text and normalizeDateText adjusts
	 * the text to match it. The length of the pattern then decides the result type: the
	 * 10-character yyyy-MM-dd gives a java.sql.Date, and a longer pattern with a time part gives a
	 * Timestamp.
	 */
	private static Date parseDateFromString(String funcName, Object[] args, short listCount)
			throws SQLException {
		if(listCount<1||listCount>2) throw new SQLException(funcName+"(StrDate[, Format]) usage is valid!");

		String strDate=CommonUtils.toText(args[0]);
		String datePattern=listCount<=1?null:CommonUtils.toText(args[1]);
		if(CommonUtils.isNullOrEmpty(datePattern)){
			datePattern=CommonUtils.guessDatePattern(strDate);
			strDate=CommonUtils.normalizeDateText(strDate, datePattern);
		}
		Date returnDate;
		if(CommonUtils.lengthOf(datePattern)<=11){
			returnDate=CommonUtils.parseSqlDate(strDate, datePattern);
		} else returnDate=CommonUtils.parseTimestamp(strDate, datePattern);
		return returnDate;
	}

	/**
	 * Null passes through and a value that is not a date is rejected. When no pattern is given, a
	 * Timestamp gets the date-time pattern and any other date gets the date pattern.
	 */
	private static String formatDate(String funcName, Object[] args, short listCount)
			throws SQLException {
		if(listCount<1||listCount>2) throw new SQLException(funcName+"(Date[, Format]) usage is valid!");

		Object argsOne=args[0];
		if(argsOne==null) return null;
		else if((argsOne instanceof Date)==false){
			throw new SQLException(funcName+" "+CommonUtils.resourceText("screen.date.parameter.invalid"));
		}

		String datePattern=null;
		if(listCount>1){
			datePattern=CommonUtils.toText(args[1]);
		}
		if(argsOne instanceof Timestamp){
			if(CommonUtils.isNullOrEmpty(datePattern)) datePattern=CommonUtils.datetimePatternNow();
		} else if(CommonUtils.isNullOrEmpty(datePattern)) datePattern=CommonUtils.datePatternNow();
		Date timehDate=(Date)argsOne;
		// The pattern MSN, in any case, skips formatting and returns the epoch milliseconds as
		// decimal text.
		if(CommonUtils.equalsIgnoreCaseNullSafe(datePattern,"MSN")){
			return Long.toString(timehDate.getTime());
		}
		String dateString=CommonUtils.formatDateWith(timehDate, datePattern);
		return CommonUtils.trimTimeSuffix(dateString);
	}

	/**
	 * Converts the first argument to BigDecimal and formats it with the given pattern, or with
	 * ##0.00 when there is none.
	 */
	private static String formatNumber(String funcName, Object[] args, short listCount)
			throws SQLException {
		if(listCount<1||listCount>2) throw new SQLException(funcName+"(Number[, Format]) usage is valid!");

		Object argsOne=args[0];
		// Input that isEmptyOrNull accepts gives null instead of an error.
		if(CommonUtils.isEmptyOrNull(argsOne)) return null;

		BigDecimal bigDecimal=CommonUtils.toBigDecimalOrNull(argsOne);
		if(bigDecimal==null){
			throw new SQLException(funcName+" function first parameter invalid!");
		}
		String numberPattern=listCount<=1?"##0.00":CommonUtils.toText(args[1]);
		return CommonUtils.formatDecimal(bigDecimal, numberPattern);
	}

	private static BigDecimal sequenceNextValue(String funcName, Object[] args, short listCount) throws SQLException {
		if(listCount!=1) throw new SQLException(funcName+"(SequenceName) usage is valid!");
		return nextSequenceValue();
	}

	private static BigDecimal sequenceCurrentValue(String funcName, Object[] args, short listCount) throws SQLException {
		if(listCount!=1) throw new SQLException(funcName+"(SequenceName) usage is valid!");
		return currentSequenceValue();
	}

	/**
	 * Returns NewValue whenever isEmptyOrNull accepts the first argument, otherwise the first
	 * argument itself.
	 */
	private static Object ifNullValue(String funcName, Object[] args, short listCount) throws SQLException {
		if(listCount!=2) throw new SQLException(funcName+"(Object, NewValue) usage is valid!");

		Object argsOne=args[0];
		Object argsTwo=args[1];
		boolean isNull=CommonUtils.isEmptyOrNull(argsOne);
		return isNull?argsTwo:argsOne;
	}

	/**
	 * Compares LeftValue with RightValue, using the condition text as the operator for
	 * compareByOperator. It returns ThenValue or ElseValue when given, and TRUE or FALSE
	 * otherwise. (5, '>', 3, 'yes') gives 'yes'; (1, '>', 3, 'yes') gives FALSE because there is
	 * no ElseValue.
	 */
	private static Object evaluateIfValue(String funcName, Object[] args, short listCount)
			throws SQLException {
		if(listCount<3||listCount>5) throw new SQLException(funcName+"(LeftValue, Condition, RightValue[,ThenValue][,ElseValue]) usage is valid!");

		Object leftValue=args[0];
		String condition=CommonUtils.toText(args[1]);
		Object rightValue=args[2];
		if(compareByOperator(leftValue, rightValue, condition)){
			return listCount>=4?args[3]:Boolean.TRUE;
		} else{
			return listCount>=5?args[4]:Boolean.FALSE;
		}
	}

	private static Object evaluateCaseValue(String funcName, Object[] args, short listCount){
		try {
			// Only even counts are accepted: the value, pairs of EqualValue and ThenValue, and a
			// final OtherValue. So 4 arguments hold one pair and 6 hold two.
			if(listCount<4||listCount>100||listCount%2==1) throw new SQLException(funcName+"(Value, EqualValue1, ThenValue1[, EqualValue2, ThenValue2, EqualValue3, ThenValue3,..], OtherValue) usage is valid!");
	
			Object caseValue=args[0];
			// For 6 arguments whenCount is 2: the EqualValues are at 1 and 3, the ThenValues at 2
			// and 4, and OtherValue at 5. The first pair that compares equal wins.
			int whenCount=(listCount/2)-1;
			for(int i=0;i<whenCount;i++){
				int limitIndex=(i*2)+1;
				Object whenValue=args[limitIndex];
				if(compareByOperator(caseValue, whenValue,"=")){
					return args[(i+1)*2];
				}
			}
			return args[listCount-1];
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * The operator predicates compare exact text, unlike the keyword predicates, which ignore
	 * case.
	 */
	private static boolean isPlus(String code){
		return code!=null&&code.equals("+");
	}

	public static boolean isMinus(String code){
		return code!=null&&code.equals("-");
	}

	public static boolean isAddOrSub(String code){
		return isPlus(code)||isMinus(code);
	}

	public static boolean isMultiply(String code){
		return code!=null&&code.equals("*");
	}

	private static boolean isDivide(String code){
		return code!=null&&code.equals("/");
	}

	public static boolean isMultiplyOrDivide(String code){
		return isMultiply(code)||isDivide(code);
	}

	public static boolean isArithmeticOperator(String code){
		return isPlus(code)||isMinus(code)||isMultiply(code)||isDivide(code);
	}

	private static boolean isPercent(String code){
		return code!=null&&code.equals("%");
	}

	public static boolean isTo(String code){
		return code!=null&&code.equalsIgnoreCase("TO");
	}

	public static boolean isNot(String code){
		return code!=null&&code.equalsIgnoreCase("NOT");
	}

	public static boolean isAnd(String code) {
		return code!=null&&code.equalsIgnoreCase("AND");
	} 

	public static boolean isOr(String code) {
		return code!=null&&code.equalsIgnoreCase("OR");
	} 

	public static boolean isAlter(String code) {
		return code!=null&&code.equalsIgnoreCase("ALTER");
	} 

	public static boolean isModify(String code) {
		return code!=null&&code.equalsIgnoreCase("MODIFY");
	} 

	public static boolean isAdd(String code) {
		return code!=null&&code.equalsIgnoreCase("ADD");
	} 

	public static boolean isRename(String code) {
		return code!=null&&code.equalsIgnoreCase("RENAME");
	} 

	public static boolean isLike(String code){
		return code!=null&&code.equalsIgnoreCase("LIKE");
	}

	/**
	 * Matches only the single string NOT LIKE with one space between the words, ignoring case;
	 * compareByOperator relies on receiving the phrase as one operator string.
	 */
	private static boolean isNotLike(String code){
		return code!=null&&code.equalsIgnoreCase("NOT LIKE");
	}

	public static boolean isAs(String code){
		return code!=null&&code.equalsIgnoreCase("AS");
	}

	public static boolean isOn(String code){
		return code!=null&&code.equalsIgnoreCase("ON");
	}

	public static boolean isJoin(String code){
		return code!=null&&code.equalsIgnoreCase("JOIN");
	}

	public static boolean isInner(String code){
		return code!=null&&code.equalsIgnoreCase("INNER");
	}

	public static boolean isCross(String code){
		return code!=null&&code.equalsIgnoreCase("CROSS");
	}

	public static boolean isGrant(String code) {
		return code!=null&&code.equalsIgnoreCase("GRANT");
	} 

	public static boolean isCreate(String code) {
		return code!=null&&code.equalsIgnoreCase("CREATE");
	} 

	public static boolean isBuild(String code) {
		return code!=null&&code.equalsIgnoreCase("BUILD");
	} 

	public static boolean isTable(String code) {
		return code!=null&&code.equalsIgnoreCase("TABLE");
	} 

	public static boolean isIndex(String code) {
		return code!=null&&code.equalsIgnoreCase("INDEX");
	} 

	public static boolean isUnique(String code) {
		return code!=null&&code.equalsIgnoreCase("UNIQUE");
	} 

	public static boolean isDrop(String code) {
		return code!=null&&code.equalsIgnoreCase("DROP");
	} 

	public static boolean isInsert(String code) {
		return code!=null&&code.equalsIgnoreCase("INSERT");
	} 

	public static boolean isInto(String code) {
		return code!=null&&code.equalsIgnoreCase("INTO");
	} 

	public static boolean isValues(String code) {
		return code!=null&&code.equalsIgnoreCase("VALUES");
	} 

	public static boolean isUpdate(String code) {
		return code!=null&&code.equalsIgnoreCase("UPDATE");
	} 

	public static boolean isSet(String code) {
		return code!=null&&code.equalsIgnoreCase("SET");
	}

	public static boolean isDelete(String code) {
		return code!=null&&code.equalsIgnoreCase("DELETE");
	} 

	public static boolean isSelect(String code) {
		return code!=null&&code.equalsIgnoreCase("SELECT");
	} 

	public static boolean isFrom(String code) {
		return code!=null&&code.equalsIgnoreCase("FROM");
	} 

	public static boolean isWhere(String code) {
		return code!=null&&code.equalsIgnoreCase("WHERE");
	} 

	public static boolean isGroup(String code) {
		return code!=null&&code.equalsIgnoreCase("GROUP");
	} 

	public static boolean isBy(String code) {
		return code!=null&&code.equalsIgnoreCase("BY");
	} 

	public static boolean isOrder(String code) {
		return code!=null&&code.equalsIgnoreCase("ORDER");
	} 

	public static boolean isAsc(String code) {
		return code!=null&&code.equalsIgnoreCase("ASC");
	} 

	public static boolean isDesc(String code) {
		return code!=null&&code.equalsIgnoreCase("DESC");
	} 

	public static boolean isUser(String code) {
		return code!=null&&code.equalsIgnoreCase("USER");
	} 

	public static boolean isPassword(String code) {
		return code!=null&&code.equalsIgnoreCase("PASSWORD");
	} 

	public static boolean isSequence(String code) {
		return code!=null&&code.equalsIgnoreCase("SEQUENCE");
	} 

	public static boolean isNull(String code) {
		return code!=null&&code.equalsIgnoreCase("NULL");
	} 

	public static boolean isIs(String code) {
		return code!=null&&code.equalsIgnoreCase("IS");
	} 

	public static boolean isEquals(String code){
		return code!=null&&code.equals("=");
	}

	public static boolean isLessThan(String code){
		return code!=null&&code.equals("<");
	}

	/**
	 * Both orders, <= and =<, are accepted; the same holds for >= and =>.
	 */
	public static boolean isLessOrEqual(String code){
		return code!=null&&(code.equals("<=")||code.equals("=<"));
	}

	public static boolean isGreaterThan(String code){
		return code!=null&&code.equals(">");
	}

	public static boolean isGreaterOrEqual(String code){
		return code!=null&&(code.equals(">=")||code.equals("=>"));
	}

	/**
	 * Both <> and != mean not equal.
	 */
	private static boolean isNotEqualOperator(String code){
		return code!=null&&(code.equals("<>")||code.equals("!="));
	}

	// comparison result bits: 0x10 equal, 0x01 less, 0x40 greater
	public static boolean isEqualFlag(byte flag){
		return (flag&0x10)>0;
	}

	/**
	 * The mask 0x11 tests equal or less. A flag byte with every bit clear, as compareValues gives
	 * for unequal Booleans, fails this and every other ordering test.
	 */
	private static boolean isEqualsFlagLessOrEqual(byte flag){
		return (flag&0x11)>0;
	}

	private static boolean isGreaterOrEqualFlag(byte flag){
		// The mask 0x50 tests equal or greater.
		return (flag&0x50)>0;
	}

	private static boolean isNotEqualFlag(byte flag){
		// True whenever the equal bit is clear, which includes unequal Booleans where no ordering
		// bit is set either.
		return (flag&0x10)==0;
	}

	public static boolean isLessFlag(byte flag){
		return (flag&(byte)1)>0;
	}

	public static boolean isGreaterFlag(byte flag){
		return (flag&0x40)>0;
	}

	/**
	 * Builds the flag byte read by the flag tests above. It sets one bit, or none for unequal
	 * Booleans. Null sorts before every value, and two nulls are equal. Byte arrays and streams
	 * cannot be compared, and all failures leave as unchecked throws through sneakyThrow.
	 */
	public static byte compareValues(Object leftValue, Object rightValue){
		try {
			boolean isEqual=true;
			boolean isLessThan=false;
			boolean isGreaterThan=false;
			if(leftValue==null&&rightValue==null){
			} else if(leftValue==null&&rightValue!=null){
				isLessThan=true;
				isEqual=false;
			} else if(leftValue!=null&&rightValue==null){
				isGreaterThan=true;
				isEqual=false;
			} else if((leftValue instanceof byte[])||(rightValue instanceof byte[])){
				throw new SQLException(CommonUtils.toText(leftValue)+" and "+CommonUtils.toText(rightValue)+" objects comparison is not supported!");
			} else if((leftValue instanceof InputStream)||(rightValue instanceof InputStream)){
				throw new SQLException(CommonUtils.toText(leftValue)+" and "+CommonUtils.toText(rightValue)+" objects comparison is not supported!");
			} else if((leftValue instanceof Number)||(rightValue instanceof Number)){
				int compare;
				if((leftValue instanceof Integer)&&(rightValue instanceof Integer)){
					compare=((Integer)leftValue).compareTo((Integer)rightValue);
				} else if((leftValue instanceof Short)&&(rightValue instanceof Short)){
					compare=((Short)leftValue).compareTo((Short)rightValue);
				} else if((leftValue instanceof Byte)&&(rightValue instanceof Byte)){
					compare=((Byte)leftValue).compareTo((Byte)rightValue);
				} else if((CommonUtils.isIntegralType(leftValue))&&(CommonUtils.isIntegralType(rightValue))){
					Long longLeft=CommonUtils.toLongOrNull(leftValue);
					Long longRight=CommonUtils.toLongOrNull(rightValue);
					if(longLeft==null||longRight==null){
						if((leftValue instanceof String)||(rightValue instanceof String)){
							compare=CommonUtils.toText(leftValue).compareTo(CommonUtils.toText(rightValue));
						} else{
							throw new SQLException(CommonUtils.quoteSingle(leftValue.toString())+" and "+CommonUtils.quoteSingle(rightValue.toString())+" number objects comparison used wrongly!");
						}
					} else compare=longLeft.compareTo(longRight);
				} else if((leftValue instanceof BigDecimal)||(rightValue instanceof BigDecimal)){
					BigDecimal bigLeft=CommonUtils.toBigDecimalOrNull(leftValue);
					BigDecimal bigRight=CommonUtils.toBigDecimalOrNull(rightValue);
					if(bigLeft==null||bigRight==null){
						if((leftValue instanceof String)||(rightValue instanceof String)){
							compare=CommonUtils.toText(leftValue).compareTo(CommonUtils.toText(rightValue));
						} else{
							throw new SQLException(CommonUtils.quoteSingle(leftValue.toString())+" and "+CommonUtils.quoteSingle(rightValue.toString())+" bigdecimal objects comparison used wrongly!");
						}
					} else compare=bigLeft.compareTo(bigRight);
				} else{
					Double doubleLeft=CommonUtils.toDoubleOrNull(leftValue);
					Double doubleRight=CommonUtils.toDoubleOrNull(rightValue);
					if(doubleLeft==null||doubleRight==null){
						if((leftValue instanceof String)||(rightValue instanceof String)){
							compare=CommonUtils.toText(leftValue).compareTo(CommonUtils.toText(rightValue));
						} else{
							throw new SQLException(CommonUtils.quoteSingle(leftValue.toString())+" and "+CommonUtils.quoteSingle(rightValue.toString())+" double objects comparison used wrongly!");
						}
					} else compare=doubleLeft.compareTo(doubleRight);
				}
				if(compare==0){
				} else if(compare<0){
					isLessThan=true;
					isEqual=false;
				} else{
					isGreaterThan=true;
					isEqual=false;
				}
			} else if((leftValue instanceof Date)){
				Date rightDate=CommonUtils.toDateOrNull(rightValue);
				if(rightDate==null){
					throw new SQLException(CommonUtils.quoteSingle(CommonUtils.toDisplayString(leftValue))+" and "+CommonUtils.quoteSingle(CommonUtils.toDisplayString(rightValue))+" date objects comparison used wrongly!");
				}

				long longLeft=((Date)leftValue).getTime();
				long longRight=rightDate.getTime();
				if(longLeft==longRight){
				} else if(longLeft<longRight){
					isLessThan=true;
					isEqual=false;
				} else{
					isGreaterThan=true;
					isEqual=false;
				}
			} else if((leftValue instanceof Boolean)&&(rightValue instanceof Boolean)){
				// Booleans are only tested for equality; an unequal pair sets neither the less nor
				// the greater bit.
				isEqual=leftValue.equals(rightValue);
			} else{
				// Everything else compares by toText in String order, which depends on case and
				// character codes: 'B' sorts before 'a'.
				String leftString=CommonUtils.toText(leftValue);
				String rightString=CommonUtils.toText(rightValue);
				if(leftString.equals(rightString)){
				} else if(leftString.compareTo(rightString)<0){
					isLessThan=true;
					isEqual=false;
				} else{
					isGreaterThan=true;
					isEqual=false;
				}
			}

			// For example, 3 against 5 gives 0x01, 5 against 5 gives 0x10, and 'b' against 'a'
			// gives 0x40.
			byte result=0;
			if(isEqual) result+=0x10;
			if(isLessThan) result+=1;
			if(isGreaterThan) result+=0x40;
			return result;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * '%' is the only wildcard. The side that contains '%' is used as the pattern, and the right
	 * side is used when both contain it. Without '%' on either side, the test is exact equality
	 * that depends on case. Empty matches only empty.
	 */
	public static boolean likeMatch(Object left, Object right) {
		String likeTextLeft=CommonUtils.toText(left);
		int leftLength=CommonUtils.lengthOf(likeTextLeft);
		String likeTextRight=CommonUtils.toText(right);
		int rightLength=CommonUtils.lengthOf(likeTextRight);
		if(leftLength==0&&rightLength==0){
			return true;
		} else if(leftLength==0||rightLength==0){
			return false;
		}

		int idxPercentLeft=likeTextLeft.indexOf("%");
		int idxPercentRight=likeTextRight.indexOf("%");
		if(idxPercentLeft<0&&idxPercentRight<0) return likeTextLeft.equals(likeTextRight);
		else if(idxPercentRight>=0||idxPercentLeft<0) {
			// the pattern goes left, the searched text right
			String temp=likeTextLeft;
			likeTextLeft=likeTextRight;
			likeTextRight=temp;
			// rightLength has to follow the swap, because it is used to check that a final piece
			// ends the searched text.
			rightLength=leftLength;
		}
		
		// The tokens include the '%' markers among the literal pieces. Each piece is searched from
		// the position where the previous piece ended.
		TokenList tokens=tokenize(likeTextLeft, "%", true);
		int tokenCount=tokens.size();
		int idxStart=0;
		for(int i=0;i<tokenCount;i++){
			String token=tokens.getToken(i);
			if(isPercent(token)) continue;
			int idxLook=likeTextRight.indexOf(token, idxStart);
			if(idxLook<0) return false;
			// A piece that no '%' comes before must start exactly at the current position, so the
			// pattern 'ab%' rejects 'xab'.
			if(!((i>=1)&&isPercent(tokens.getToken(i-1)))&&idxLook!=idxStart) return false;
			String nextToken=tokens.getToken(i+1);
			int tokenLength=CommonUtils.lengthOf(token);
			// A piece that has '%' before it but none after is matched at its last occurrence and
			// must end the text. 'a%c' against 'abcbc' finds the last 'c' at 4, and 4 equals 5
			// minus 1, so it matches.
			if(!isPercent(nextToken)&&i>=1&&isPercent(tokens.getToken(i-1))) idxLook=likeTextRight.lastIndexOf(token);
			if(!isPercent(nextToken)&&idxLook!=(rightLength-tokenLength)){
				return false;
			}
			idxStart=idxLook+tokenLength;
		}
		return true;
	}

	/**
	 * LIKE and NOT LIKE skip compareValues; every other operator reads its flag byte. An unknown
	 * operator raises an SQLException that leaves unchecked through sneakyThrow.
	 */
	public static boolean compareByOperator(Object left, Object right, String operator){
		try {
			if(isLike(operator)) return likeMatch(left, right);
			else if(isNotLike(operator)) return!likeMatch(left, right);
			
			final byte compare=compareValues(left, right);
			if(isEquals(operator)) return isEqualFlag(compare);
			else if(isNotEqualOperator(operator)) return isNotEqualFlag(compare);
			else if(isLessThan(operator)) return isLessFlag(compare);
			else if(isLessOrEqual(operator)) return isEqualsFlagLessOrEqual(compare);
			else if(isGreaterThan(operator)) return isGreaterFlag(compare);
			else if(isGreaterOrEqual(operator)) return isGreaterOrEqualFlag(compare);
			else throw new SQLException("Invalid condition("+operator+") expression!"); 
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Passes the text, the delimiter characters and the flag to TokenList. likeMatch relies on
	 * true making '%' appear among the tokens.
	 */
	public static TokenList tokenize(String value, String keywords, boolean isReturns){
		return new TokenList(value, keywords, isReturns);
	}

	public static TokenList tokenizeWords(String value){
		// Splits on whitespace characters only, without returning the delimiters.
		return tokenize(value, " \t\n\r\f", false);
	}

	public static TokenList tokenizeExpression(String value){
		// Splits on whitespace plus arithmetic and comparison characters.
		return tokenize(value, " \t\n\r\f+-*/=<>!", true);
	}

	public static TokenList tokenizeArithmetic(String value){
		// Splits on whitespace and the four arithmetic operators.
		return tokenize(value, " \t\n\r\f+-*/", true);
	}

	public static TokenList tokenizeComparison(String value){
		// Splits on whitespace and the comparison characters = < > !.
		return tokenize(value, " \t\n\r\f=<>!", true);
	}

	/**
	 * Joins tokens with one space, skips null or empty tokens and adds no leading space: appending
	 * 'a' and then 'b' gives 'a b'.
	 */
	public static void appendToken(StringBuilder builder, String token){
		if(builder==null||CommonUtils.isNullOrEmpty(token)) return;
		if(CommonUtils.hasLength(builder.toString())) builder.append(" ");
		builder.append(token);
	}

	private static boolean isTrueLiteral(String token){
		return token!=null&&token.equalsIgnoreCase("TRUE");
	}

	private static boolean isFalseLiteral(String token){
		return token!=null&&token.equalsIgnoreCase("FALSE");
	}

	private static boolean isSingleQuoted(String value){
		return isWrappedBy(value, "'");
	}

	private static boolean isDoubleQuoted(String value){
		return isWrappedBy(value, Character.toString('"'));
	}

	private static boolean isWrappedBy(String value, String wrapper){
		if(CommonUtils.isNullOrEmpty(value)) return false;
		// Besides matching first and last characters, TokenList has to see the whole text as one
		// token, not just text that happens to begin and end with the quote character.
		return value.startsWith(wrapper)&&value.endsWith(wrapper)&&new TokenList(value).size()==1;
	}

	public static boolean isParenthesized(String code){
		if(CommonUtils.isNullOrEmpty(code)) return false;
		// The single-token check is what separates one wrapped group from text whose first and
		// last characters are merely brackets.
		return code.startsWith("(")&&code.endsWith(")")&&new TokenList(code).size()==1;
	}

	/**
	 * Removes nested outer parentheses, trimming between steps: ' ((a + b)) ' becomes 'a + b'.
	 * Null gives null.
	 */
	public static String stripParentheses(String value){
		String returnValue=value;
		while(true){
			returnValue=CommonUtils.trimText(returnValue);
			if(returnValue==null||!isParenthesized(returnValue)) break;
			returnValue=returnValue.substring(1, returnValue.length()-1);
		}
		return returnValue;
	}

	/**
	 * Names that may stand without an argument list. TODAY, CURDATE and CURDATENUMBER are not
	 * among them.
	 */
	public static boolean isNoArgumentFunction(String keyword){
		return isNow(keyword)||isCurDateTime(keyword)
				||isCurDateTimeStamp(keyword)||isHour(keyword)
				||isMinute(keyword)||isSecond(keyword)
				||isSequenceNextValue(keyword)||isSequenceCurrentValue(keyword)
				||isCurDateTimeNumber(keyword)
				||isCurDateTimeStampNumber(keyword)
				||isCurTimeNumber(keyword)||isCurTimeStampNumber(keyword);
	}

	/**
	 * The keyword NULL comes back as its own text, not as Java null; null is returned only for
	 * text that is no literal. Quoted text loses its quotes. A number parsed as Double becomes a
	 * BigDecimal through valueOf, so 1.1 gives 1.1 rather than its binary expansion.
	 */
	public static Object parseLiteral(String value){
		if(isNull(value)){
			return value;
		}
		if(isTrueLiteral(value)){
			return Boolean.TRUE;
		}
		if(isFalseLiteral(value)){
			return Boolean.FALSE;
		}
		if(isSingleQuoted(value)||isDoubleQuoted(value)){
			return value.substring(1, value.length()-1);
		}
		Number numberValue=CommonUtils.toNumberOrNull((Object)value);
		if(numberValue!=null){
			return(numberValue instanceof Double)?BigDecimal.valueOf(numberValue.doubleValue()):numberValue;
		}
		return null;
	}

	/**
	 * Returns the 1-based position of the first piece of the comma set that equals the looked-up
	 * value or contains it as a lo-hi range, or 0 when none does. With pieces 1-3 and 5-10 and the
	 * value 7, the first range ends below 7 and the second contains it, so the result is 2. Two
	 * empty inputs give 1.
	 */
	private static Integer findInSet(String funcName, Object[] args, short listCount)
			throws SQLException {
		if(listCount!=2) throw new SQLException(funcName+"(StrSourceSet, StrLook) usage is valid!");

		Integer returnLength=CommonUtils.ZERO_INT;
		String strFrom=CommonUtils.toDisplayString(args[0]);
		String strToLook=CommonUtils.toDisplayString(args[1]);
		boolean isFromEmpty=CommonUtils.isNullOrEmpty(strFrom);
		boolean isLookEmpty=CommonUtils.isNullOrEmpty(strToLook);
		if(isFromEmpty&&isLookEmpty){
			returnLength=1;
		} else{
			String[] splitStrings=CommonUtils.splitByComma(strFrom);
			int recordCount=(splitStrings==null)?0:splitStrings.length;
			if(recordCount==0||CommonUtils.isNullOrEmpty(strToLook)){
			} else{
				BigDecimal lookNumber=null;
				for(int i=0;i<recordCount;i++){
					String strNew=splitStrings[i];
					boolean isEqual=CommonUtils.equalsNullSafe(strNew, strToLook);
					if(!isEqual){
						String strStart=CommonUtils.substringBefore(strNew, "-");
						if(strStart==null) continue;
						if(lookNumber==null) lookNumber=CommonUtils.toBigDecimalOrNull((Object)strToLook);
						BigDecimal startNumber=CommonUtils.toBigDecimalOrNull((Object)strStart);
						// The bounds compare as numbers when both sides convert and as text
						// otherwise. So '10' against '9' compares numerically, and the range 5-10
						// contains 9.
						boolean isBigger=(lookNumber!=null&&startNumber!=null)?startNumber.compareTo(lookNumber)>0
								:(CommonUtils.hasLength(strStart)&&strStart.compareTo(strToLook)>0);
						if(isBigger) continue;

						String strEnd=CommonUtils.substringAfter(strNew, "-");
						BigDecimal endNumber=CommonUtils.toBigDecimalOrNull((Object)strEnd);
						boolean isSmaller=(lookNumber!=null&&endNumber!=null)?endNumber.compareTo(lookNumber)<0
								:(CommonUtils.hasLength(strEnd)&&strEnd.compareTo(strToLook)<0);
						if(isSmaller) continue;
					}
					returnLength=i+1;
					break;
				}
			}
		}
		return returnLength;
	}

	/**
	 * Uses the double remainder: 7.5 mod 2 gives 1.5, -7 mod 3 gives -1.0 because the sign follows
	 * the dividend, and mod 0 gives NaN instead of an error.
	 */
	private static Double computeMod(String funcName, Object[] args, short listCount)
			throws SQLException {
		if(listCount!=2) throw new SQLException(funcName+"(number, modNumber) way, valid!");

		Object argsOne=args[0];
		if(CommonUtils.isEmptyOrNull(argsOne)) return null;

		Object numberToMod=args[1];
		if(numberToMod==null) throw new SQLException(funcName+" function modNumber must be not null!");

		Number numberToModing=CommonUtils.toNumberOrNull(argsOne);
		if(numberToModing==null){
			throw new SQLException(funcName+" function first parameter invalid!");
		}
		Number longMod=CommonUtils.toNumberOrNull(numberToMod);
		if(longMod==null){
			throw new SQLException(funcName+" function second parameter invalid!");
		}

		return numberToModing.doubleValue()%longMod.doubleValue();
	}

	/**
	 * Precision defaults to 2 and must lie between 0 and 10. ROUND(2.345) gives 2.35 and
	 * FLOOR(2.345) gives 2.34, while FLOOR(-2.341) gives -2.35 because floor rounding goes toward
	 * negative infinity.
	 */
	private static BigDecimal roundOrFloorValue(String funcName, Object[] args, short listCount, boolean isRound) throws SQLException {
		if(listCount<1||listCount>2) throw new SQLException(funcName+"(Number[, Precision]) usage is valid!");

		Object argsOne=args[0];
		if(CommonUtils.isEmptyOrNull(argsOne)) return null;

		// A precision that toIntOr cannot read becomes -1 and is then rejected by the range check.
		int precision=listCount==1?2:CommonUtils.toIntOr(args[1], -1);
		if(precision<0||precision>10){
			throw new SQLException(funcName+" function precision is invalid!");
		}

		BigDecimal numberToRound=CommonUtils.toBigDecimalOrNull(argsOne);
		if(numberToRound==null){
			throw new SQLException(funcName+" function first parameter invalid!");
		}

		int roundMode=isRound?BigDecimal.ROUND_HALF_UP:BigDecimal.ROUND_FLOOR;
		return numberToRound.setScale(precision, roundMode);
	}

	private static BigDecimal nextSequenceValue(){
		return CommonUtils.ZERO_DECIMAL;
	}

	private static BigDecimal currentSequenceValue(){
		return CommonUtils.ZERO_DECIMAL;
	}

	/**
	 * Treats the text of the single argument as a URL or file name and reads its bytes through
	 * FileUtils.readUrlBytes, passing 1,000,000,000 as maxBuffer. Empty text is rejected before
	 * any read.
	 */
	private static byte[] readBinaryFromFile(String funcName, Object[] args, short listCount)
			throws Exception {
		if(listCount!=1) throw new SQLException(funcName+"(UrlOrFileFullName) usage is valid!");

		Object value=args[0];
		String urlString=CommonUtils.toText(value);
		if(CommonUtils.isNullOrEmpty(urlString)){
			throw new SQLException(funcName+": FileOrUrlFullName parameter is unknown!");
		}
		int maxBuffer=1000000000;
		byte[] bytes=FileUtils.readUrlBytes(urlString, maxBuffer);
		return bytes;
	}

	/**
	 * The unchecked cast to T lets any Throwable, checked or not, be thrown from a method that
	 * declares none. The RuntimeException return type is never produced; it lets callers write
	 * throw sneakyThrow(e) so the compiler sees the path end.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T{
	    throw (T)throwable;
	}

}
