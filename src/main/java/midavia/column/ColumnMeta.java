package midavia.column;

import static midavia.common.CommonUtils.abbreviate;
import static midavia.common.CommonUtils.hasLength;
import static midavia.common.CommonUtils.isNullOrEmpty;
import static midavia.common.CommonUtils.lengthOf;
import static midavia.common.CommonUtils.quoteSingle;
import static midavia.common.CommonUtils.resourceText;
import static midavia.common.CommonUtils.roundToInt;
import static midavia.common.CommonUtils.substringAfter;
import static midavia.common.CommonUtils.toIntOrZero;
import static midavia.common.CommonUtils.toText;
import static midavia.common.CommonUtils.trimText;

import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import midavia.dto.ColMetaDTO;
import midavia.function.SqlFunctions;
import midavia.function.TokenList;

/**
 * Column metadata
 * 
 */
public class ColumnMeta implements Serializable
{
	/**
	 * Serialized instances stay readable only while this value is unchanged.
	 */
	private static final long serialVersionUID = 5766812585062038228L;
	
	// column name
	private String name;
	
	// column type name
	private String typeName;
	
	// column type code
	private byte typeCode;
	
	// column size or precision
	private short sizeDecimal;
	
	// column store size
	private short sizeStore;
	
	// column tenth part numbers size
	private short sizeFraction;
	
	// column nullable property
	private boolean nullable;
	
	// column current or result value
	private Object value;
	
	// column value before the last change
	private Object originalValue;
	
	/**
	 * Create metadata from column definition
	 * 
	 * @param sqlExpression
	 * 			the column definition
	 * @exception SQLException
	 */
	public ColumnMeta(String sqlExpression)
	{
		// No exception is declared here, but parseDefinition rethrows SQLException unchecked, so
		// callers can still receive it.
		parseDefinition(sqlExpression);
	}
	
	/**
	 * Create ColumnMeta from column name and column value
	 * 
	 * @param aColumnName
	 * @param aColumnValue
	 * @exception SQLException 
	 */
	public ColumnMeta(String aColumnName, Object aColumnValue) throws SQLException
	{
		initFromValue(aColumnName, aColumnValue);
	}
	
	/**
	 * Create ColumnMeta by its metadata DTO
	 * 
	 * @param dtoColumnMeta
	 */
	public ColumnMeta(ColMetaDTO dtoColumnMeta)
	{
		name = dtoColumnMeta.getName();
		typeName = dtoColumnMeta.getTypeLong();
		typeCode = dtoColumnMeta.getTypeShort();
		sizeDecimal = dtoColumnMeta.getSizeDecimal();
		sizeStore = dtoColumnMeta.getSizeStore();
		sizeFraction = dtoColumnMeta.getSizeFraction();
		nullable = dtoColumnMeta.isNullable();
		// The DTO carries only metadata, so both values start empty.
		value = null;
		originalValue = null;
	}
	
	/**
	 * Create metadata from column
	 * 
	 * @param aColumnName
	 * @param aColumnValue
	 * @exception SQLException 
	 */
	private void initFromValue(String aColumnName, Object aColumnValue) throws SQLException
	{
		// reset sets typeName to null, and the unknown-type check below depends on that.
		reset();
		
		name = (aColumnName == null ? "NULL" : aColumnName);
		// A null value becomes the text "NULL", so it goes through the VARCHAR branch instead of
		// failing the type check.
		Object tColumnValue = (aColumnValue == null ? "NULL" : aColumnValue);
		
		// convert String value
		if (tColumnValue instanceof String)
		{
			typeName = "VARCHAR";
			typeCode = 99;
			
			String tStrVal = (String)tColumnValue;
			if (SqlFunctions.isNull(tStrVal))
			{
				sizeDecimal = 20;
				value = null;
			}
			else
			{
				sizeDecimal = (short)lengthOf(tStrVal);
				value = tStrVal;
			}
			// Each character takes two store bytes, so 10 characters give sizeStore 20.
			sizeStore = (short)(sizeDecimal * 2);
			
			return;
		}
		
		// convert Integer value
		if (tColumnValue instanceof Integer)
		{
			// The integral wrappers must be tested before the generic Number branch, which would
			// otherwise catch them.
			sizeDecimal = 9;
			sizeStore = 7;
			typeName = "INTEGER";
			typeCode = 105;
		}
		
		// convert Long value
		else if (tColumnValue instanceof Long)
		{
			sizeDecimal = 18;
			sizeStore = 14;
			typeName = "BIGINT";
			typeCode = 108;
		}
		
		// convert Short value
		else if (tColumnValue instanceof Short)
		{
			sizeDecimal = 4;
			sizeStore = 4;
			typeName = "SMALLINT";
			typeCode = 115;
		}
		
		// convert Byte value
		else if (tColumnValue instanceof Byte)
		{
			sizeDecimal = 2;
			sizeStore = 3;
			typeName = "BYTE";
			typeCode = 98;
		}

		// convert number values except integral values
		else if (tColumnValue instanceof Number)
		{
			if (tColumnValue instanceof BigDecimal)
			{
				sizeDecimal = 40;
				// computeDecimalStoreSize reads sizeDecimal, so the precision must be set first. A
				// precision of 40 gives 0.65*40+2.75 = 28.75 before rounding.
				sizeStore = computeDecimalStoreSize();
				typeName = "BIGDECIMAL";
				typeCode = 101;
			}
			else
			{
				sizeDecimal = 15;
				sizeStore = computeDecimalStoreSize();
				typeName = "DECIMAL";
				typeCode = 110;
			}
			
			// set tenth part length
			String tTenthStr = substringAfter(tColumnValue.toString(), ".");
			// The fraction size counts the digits after the first '.' of toString. It is at least
			// 2 and at most the precision minus one: 3.14159 gives 5, 2.5 gives 2, and a 20-digit
			// fraction on DECIMAL(15) gives 14.
			int tTenthLength = lengthOf(tTenthStr);
			if (tTenthLength <= 2)
				sizeFraction = 2;
			else
				sizeFraction = (short)(tTenthLength < sizeDecimal ? tTenthLength : sizeDecimal - 1);
		}
		
		// convert Timestamp value
		else if (tColumnValue instanceof Timestamp)
		{
			// Timestamp is tested before Date because it is a subclass of java.util.Date and would
			// otherwise be typed DATE.
			sizeDecimal = 18;
			sizeStore = 14;
			typeName = "TIMESTAMP";
			typeCode = 116;
		}
		
		// convert Date value
		else if (tColumnValue instanceof Date)
		{
			sizeDecimal = 18;
			sizeStore = 14;
			typeName = "DATE";
			typeCode = 100;
		}

		// convert BLOB value
		else if (tColumnValue instanceof byte[] || tColumnValue instanceof InputStream)
		{
			// The byte array or stream object itself is kept as the column value.
			sizeDecimal = 18;
			sizeStore = 14;
			typeName = "BLOB";
			typeCode = 66;
		}
		
		// convert failed message
		if (typeName == null)
			throw new SQLException(tColumnValue.getClass().getName() + " for class, column type could not be defined!");
		
		// Reached only for non-String values whose type was recognised.
		value = tColumnValue;
	}
	
	/**
	 * Parse column definition and create metadata by definition expression
	 * 
	 * @param aColumnDefinition
	 * @exception SQLException
	 */
	private void parseDefinition(String aColumnDefinition)
	{
		try
		{
			// The accepted form is name, type, an optional parenthesized size and an optional NOT
			// NULL. For example, price DECIMAL (10,2) NOT NULL is five tokens.
			reset();
			
			// tokenize column definition and ensure 2 to 5 words
			TokenList tDdlTokens = SqlFunctions.tokenizeWords(aColumnDefinition);
			int tDdlTokenCount = tDdlTokens.size();
			if (tDdlTokenCount < 2 || tDdlTokenCount > 5)
				throw new SQLException(quoteSingle(aColumnDefinition) + " " + resourceText("screen.column.expression.invalid"));
			
			// set column name from first word
			name = tDdlTokens.first();
			
			// try to merge wrongly tokenized column type
			String tTypeDDL = tDdlTokens.getToken(1);
			String tTypeDDL2 = tDdlTokens.getToken(2);
			// A size group split off by the tokenizer is joined back, so DECIMAL (10,2) is handled
			// like DECIMAL(10,2).
			if (SqlFunctions.isParenthesized(tTypeDDL2))
				tTypeDDL += tTypeDDL2;
			
			// split column type into type name and size expression
			String tTypeName = null;
			String tTypeSize = null;
			int tFirstParIdx = tTypeDDL.indexOf('(');
			// The index must be 1 or more, so a type text starting with '(' has no name part and
			// is kept whole as the type name.
			if (tFirstParIdx >= 1)
			{
				tTypeName = tTypeDDL.substring(0, tFirstParIdx);
				tTypeSize = tTypeDDL.substring(tFirstParIdx);
			}
			else
			{
				tTypeName = tTypeDDL;
			}
			
			// dont accept empty size expressions
			if (hasLength(tTypeSize))
			{
				String tSizeParam = SqlFunctions.stripParentheses(tTypeSize);
				if (isNullOrEmpty(tSizeParam))
					throw new SQLException(resourceText("screen.Invalid.column.type.expression"));
				
				// The first part is the length or precision and the second is the fraction size. A
				// third part is rejected, and each part goes through toIntOrZero.
				String[] tTypeTokens = tSizeParam.split(",");
				for (int i=0;tTypeTokens != null && i<tTypeTokens.length;i++)
				{
					String tSizeText = trimText(tTypeTokens[i]);
					
					// column size definition
					if (i == 0)
						sizeDecimal = (short)toIntOrZero(tSizeText);
					
					// column tenth part size definition
					else if (i == 1)
						sizeFraction = (short)toIntOrZero(tSizeText);
					
					// invalid size definition
					else
						throw new SQLException(resourceText("screen.Invalid.columntype.size.parameter")); 
				}
			}
			
			// resolve type name expressions as CHAR
			if (SqlFunctions.isCharType(tTypeName))
			{
				// CHAR without a size gets length 1. Lengths above 4000 are rejected, and each
				// character takes two store bytes.
				if (sizeDecimal <= 0)
					sizeDecimal = 1;
				else if (sizeDecimal > 4000)
					throw new SQLException(quoteSingle(name) + " size too big!");
				
				sizeStore = (short)(sizeDecimal * 2);
				sizeFraction = 0;
				typeName = "VARCHAR";
				typeCode = 99;
			}
			
			// resolve type name expressions as INT
			else if (SqlFunctions.isIntegerType(tTypeName))
			{
				// Fixed-size types reject any explicit size, so INT(5) fails.
				if (sizeDecimal != 0)
					throw new SQLException(quoteSingle(name) + " column size unnecessary!");
				
				sizeDecimal = 9;
				sizeStore = 7;
				sizeFraction = 0;			
				typeName = "INTEGER";
				typeCode = 105;
			}
			
			// resolve type name expressions as SMALLINT
			else if (SqlFunctions.isSmallIntType(tTypeName))
			{
				if (sizeDecimal != 0)
					throw new SQLException(quoteSingle(name) + " column size unnecessary!");
				
				sizeDecimal = 4;
				sizeStore = 4;
				sizeFraction = 0;			
				typeName = "SMALLINT";
				typeCode = 115;
			}
			
			// resolve type name expressions as DATE
			else if (SqlFunctions.isDate(tTypeName))
			{
				if (sizeDecimal != 0)
					throw new SQLException(quoteSingle(name) + " column size unnecessary!");
				
				sizeDecimal = 18;
				sizeStore = 14;
				sizeFraction = 0;
				typeName = "DATE";
				typeCode = 100;
			}
			
			// resolve type name expressions as TIMESTAMP
			else if (SqlFunctions.isTimestamp(tTypeName))
			{
				if (sizeDecimal != 0)
					throw new SQLException(quoteSingle(name) + " column size unnecessary!");
				
				sizeDecimal = 18;
				sizeStore = 14;
				sizeFraction = 0;
				typeName = "TIMESTAMP";
				typeCode = 116;
			}
			
			// resolve type name expressions as BIGINT
			else if (SqlFunctions.isBigIntType(tTypeName))
			{
				if (sizeDecimal != 0)
					throw new SQLException(quoteSingle(name) + " column size unnecessary!");

				sizeDecimal = 18;
				sizeStore = 14;
				sizeFraction = 0;
				typeName = "BIGINT";
				typeCode = 108;
			}
			
			// resolve type name expressions as BYTE
			else if (SqlFunctions.isByteOrBooleanType(tTypeName))
			{
				if (sizeDecimal != 0)
					throw new SQLException(quoteSingle(name) + " column size unnecessary!");
				
				sizeDecimal = 2;
				sizeStore = 3;
				sizeFraction = 0;
				typeName = "BYTE";
				typeCode = 98;
			}

			// resolve type name expressions as DECIMAL
			else if (SqlFunctions.isDecimalType(tTypeName) || SqlFunctions.isNumberLike(tTypeName))
			{
				// small precision: integral types or DECIMAL
				if (sizeDecimal <= 15 && sizeFraction <= 10)
				{
					// Precision up to 15 with a fraction up to 10 stays compact; anything larger
					// becomes BIGDECIMAL below. Without a fraction, the precision maps to the
					// smallest integral type: 10 to 15 gives BIGINT, 5 to 9 INTEGER, 3 to 4
					// SMALLINT and 1 to 2 BYTE. So NUMBER(12) becomes BIGINT.
					if (sizeFraction <= 0)
					{
						// With no size, the type name decides the default. NUMBER becomes INTEGER,
						// a BIGDECIMAL name gets precision 40 and other decimal names get
						// precision 15, both with fraction 2.
						if (sizeDecimal <= 0)
						{
							// define as INT
							if (SqlFunctions.isNumber(tTypeName))
							{
								sizeDecimal = 9;
								sizeStore = 7;
								sizeFraction = 0;
								typeName = "INTEGER";
								typeCode = 105;
							}
							else if (SqlFunctions.isBigDecimal(tTypeName))
							{
								sizeDecimal = 40;
								sizeStore = computeDecimalStoreSize();
								sizeFraction = 2;
								typeName = "BIGDECIMAL";
								typeCode = 101;
							}
							else
							{
								sizeDecimal = 15;
								sizeStore = computeDecimalStoreSize();
								sizeFraction = 2;
								typeName = "DECIMAL";
								typeCode = 110;
							}
						}
						
						// define as BIGINT
						else if (sizeDecimal > 9)
						{
							sizeDecimal = 18;
							sizeStore = 14;
							typeName = "BIGINT";
							typeCode = 108;
						}
						
						// define as SMALLINT or BYTE
						else if (sizeDecimal <= 4)
						{
							if (sizeDecimal > 2)
							{
								sizeDecimal = 4;
								sizeStore = 4;
								typeName = "SMALLINT";
								typeCode = 115;
							}
							else
							{
								sizeDecimal = 2;
								sizeStore = 3;
								typeName = "BYTE";
								typeCode = 98;
							}
						}
						
						// define as INT
						else
						{
							sizeDecimal = 9;
							sizeStore = 7;
							typeName = "INTEGER";
							typeCode = 105;
						}
					}
					else
					{
						// With a fraction the type stays DECIMAL. DECIMAL(10,2) stores
						// 0.65*10+2.75 = 9.25 before rounding.
						sizeStore = computeDecimalStoreSize();
						typeName = "DECIMAL";
						typeCode = 110;
					}
					
				}
				
				// define as BIGDECIMAL
				else
				{
					// BIGDECIMAL allows precision up to 40 and a fraction up to 30. For example,
					// DECIMAL(20,4) lands here.
					if (sizeDecimal > 40)
						throw new SQLException(quoteSingle(name) + " size too big!");
					else if (sizeFraction > 30)
						throw new SQLException(quoteSingle(name) + " tenth part size too big!");
					
					sizeStore = computeDecimalStoreSize();
					typeName = "BIGDECIMAL";
					typeCode = 101;
				}
				
				// The fraction must stay below the precision, so DECIMAL(5,8) ends with fraction
				// 4.
				if (sizeFraction >= sizeDecimal)
					sizeFraction = (short)(sizeDecimal - 1);
			}
			
			// resolve type name expressions as LONGTEXT
			else if (SqlFunctions.isLongTextType(tTypeName))
			{
				// LONGTEXT without a size, or with a size above 4000, becomes LONGCHAR with fixed
				// sizes. A size from 1 to 4000 makes it a VARCHAR of that length.
				if (sizeDecimal < 1 || sizeDecimal > 4000)
				{
					sizeDecimal = 18;
					sizeStore = 14;
					sizeFraction = 0;
					typeName = "LONGCHAR";
					typeCode = 67;
				}
				else
				{
					sizeStore = (short)(sizeDecimal * 2);
					sizeFraction = 0;
					typeName = "VARCHAR";
					typeCode = 99;
				}
			}
			
			// resolve type name expressions as BLOB
			else if (SqlFunctions.isBlobType(tTypeName))
			{
				if (sizeDecimal != 0)
					throw new SQLException(quoteSingle(name) + " column size unnecessary!");
				
				sizeDecimal = 18;
				sizeStore = 14;
				sizeFraction = 0;
				typeName = "BLOB";
				typeCode = 66;
			}
			
			// type name expressions is not valid
			else
				throw new SQLException(quoteSingle(tTypeName) + " " + resourceText("screen.named.column.type.invalid"));

			
			// column nullable property definition
			if (tDdlTokenCount >= 4)
			{
				// With four or five tokens the last two must be NOT NULL; this is the only way a
				// definition clears nullable.
				if (!SqlFunctions.isNot(tDdlTokens.secondToLast()) || !SqlFunctions.isNull(tDdlTokens.last()))
					throw new SQLException(quoteSingle(aColumnDefinition) + " " + resourceText("screen.column.expression.invalid"));
				else
					nullable = false;
			}
		}
		catch (Throwable e)
		{
			// Checked SQLException and errors leave unchanged and unwrapped.
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Rethrow the given exception without declaring it
	 * 
	 * @param e
	 * 			the exception to rethrow
	 * @return
	 * 			never returns
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T
	{
		// The cast is unchecked and erased, so the original exception object is thrown as is. The
		// return type only lets callers write throw.
		throw (T)e;
	}
	
	/**
	 * Reset values of this ColumnMetadata
	 */
	private void reset()
	{
		name = null;
		typeName = null;
		typeCode = 0;
		sizeDecimal = 0;
		sizeStore = 0;
		sizeFraction = 0;
		// A column is nullable unless its definition ends in NOT NULL or setNullable is called.
		nullable = true;
		value = null;
		originalValue = null;
	}
	
	/**
	 * Compute decimal store size from column size or precision
	 * 
	 * @return
	 * 			the store size
	 */
	private short computeDecimalStoreSize()
	{
		// As a side effect, a non-positive precision is replaced by 15 in the field itself. That
		// precision gives 0.65*15+2.75 = 12.5 before rounding.
		if (sizeDecimal <= 0)
			sizeDecimal = 15;
		
		// compute store size
		return (short)roundToInt(0.65 * sizeDecimal + 2.75);
	}
	
	/**
	 * Map ColumnMetadata to its DTO
	 * 
	 * @return
	 * 			the DTO
	 */
	protected ColMetaDTO toDto()
	{
		ColMetaDTO tColDTO = new ColMetaDTO();
		
		tColDTO.setName(name);
		tColDTO.setTypeLong(typeName);
		tColDTO.setTypeShort(typeCode);
		tColDTO.setSizeDecimal(sizeDecimal);
		tColDTO.setSizeStore(sizeStore);
		tColDTO.setSizeFraction(sizeFraction);
		tColDTO.setNullable(nullable);
		
		return tColDTO;
	}
	
	/**
	 * Set type code
	 * 
	 * @param typeCode
	 * 			the byte code to set
	 */
	public void setTypeCode(byte typeCode)
	{
		this.typeCode = typeCode;
	}
	
	/**
	 * Set column value
	 * 
	 * @param value 
	 * 			the value to set
	 */
	public void setValue(Object value)
	{
		this.value = value;
	}
	
	/**
	 * Set column name
	 * 
	 * @param name
	 * 			the name to set
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Set store size in bytes
	 * 
	 * @param sizeStore 
	 * 			the size to set
	 */
	public void setSizeStore(short sizeStore)
	{
		this.sizeStore = sizeStore;
	}
	
	/**
	 * Set nullable or not property
	 * 
	 * @param nullable
	 * 			the nullable value to set
	 */
	public void setNullable(boolean nullable)
	{
		this.nullable = nullable;
	}
	
	/**
	 * Get column name
	 * 
	 * @return
	 * 			the name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Set column value and keep the previous value as original value
	 * 
	 * @param value 
	 * 			the value to set
	 */
	public void setValueKeepingOriginal(Object value)
	{
		// Only one earlier value is kept, so a second call overwrites the first original.
		this.originalValue = this.value;
		this.value = value;
	}
	
	/**
	 * Set type name
	 * 
	 * @param typeName 
	 * 			the type name to set
	 */
	public void setTypeName(String typeName)
	{
		this.typeName = typeName;
	}
	
	/**
	 * Set decimal size
	 * 
	 * @param sizeDecimal
	 * 			the size to set
	 */
	public void setSizeDecimal(short sizeDecimal)
	{
		this.sizeDecimal = sizeDecimal;
	}
	
	/**
	 * Get type code
	 * 
	 * @return 
	 * 			the code
	 */
	public byte getTypeCode()
	{
		return typeCode;
	}
	
	/**
	 * Set the original value of column
	 * 
	 * @param value 
	 * 			the value
	 */
	public void setOriginalValue(Object value)
	{
		this.originalValue = value;
	}
	
	/**
	 * Set tenth part size
	 *  
	 * @param tenthSize
	 * 			the size to set
	 */
	public void setSizeFraction(short tenthSize)
	{
		this.sizeFraction = tenthSize;
	}
	
	/**
	 * Get type name
	 *  
	 * @return 
	 * 			the name
	 */
	public String getTypeName()
	{
		return typeName;
	}

	
	/**
	 * Get nullable property of column
	 * 
	 * @return 
	 * 			true if column is nullable or false
	 */
	public boolean isNullable()
	{
		return nullable;
	}
	
	/**
	 * Get value of column
	 * 
	 * @return
	 * 			the value
	 */
	public Object getValue()
	{
		return value;
	}
	
	/**
	 * Get original value of column
	 * 
	 * @return 
	 * 			the value
	 */
	public Object getOriginalValue()
	{
		return originalValue;
	}
	
	/**
	 * Get store size in bytes
	 * 
	 * @return 
	 * 			the size
	 */
	public short getSizeStore()
	{
		return sizeStore;
	}
	
	/**
	 * Get column size or precision
	 * 
	 * @return 
	 * 			the size
	 */
	public short getSizeDecimal()
	{
		return sizeDecimal;
	}
	
	/**
	 * Get precision of column, same as decimal size
	 * 
	 * @return 
	 * 			the size
	 */
	public short getPrecision()
	{
		return sizeDecimal;
	}
	
	/**
	 * Return tenth part size
	 * 
	 * @return 
	 * 			the size
	 */
	public short getSizeFraction()
	{
		return sizeFraction;
	}
	
	/**
	 * Return true if column type is string
	 */
	public boolean isString()
	{
		return typeCode == 99;
	}
	
	/**
	 * Return true if column type is LONGCHAR
	 */
	public boolean isLongChar()
	{
		return typeCode == 67;
	}
	
	/**
	 * Return true if column type is BLOB
	 */
	public boolean isBlob()
	{
		return typeCode == 66;
	}
	
	/**
	 * Return true if column type is BLOB or LONGCHAR
	 */
	public boolean isLobType()
	{
		return isLongChar() || isBlob();
	}
	
	/**
	 * Create SQL data type text for this column meta
	 * 
	 * @return
	 * 			the type text
	 */
	public String toSqlType()
	{
		StringBuilder tSqlBuffer = new StringBuilder();
		
		// write type name and size
		tSqlBuffer.append(typeName);
		// The size is written only for the VARCHAR, DECIMAL and BIGDECIMAL codes, for example
		// DECIMAL(10, 2) NOT NULL. Other types print the name alone.
		if (sizeDecimal > 0 && (typeCode == 99 || typeCode == 110 || typeCode == 101))
		{
			tSqlBuffer.append("(" + sizeDecimal);
			if (sizeFraction > 0)
				tSqlBuffer.append(", " + sizeFraction);
			tSqlBuffer.append(")");
		}

		// write nullable property
		if (!nullable)
			tSqlBuffer.append(" NOT NULL");
		
		return tSqlBuffer.toString();
	}
	
	/**
	 * Return column definition text
	 * 
	 * @return
	 * 			the column name followed by its type text
	 */
	public String toColumnDefinition()
	{
		return getName() + " " + toSqlType();
	}
	
	/**
	 * Create string representation of this object 
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// Both values are cut to 30 characters for display.
		return toColumnDefinition() + 
			", value:" + abbreviate(toText(value), 30) + 
			", valueOriginal:" + abbreviate(toText(originalValue), 30);
	}
}
