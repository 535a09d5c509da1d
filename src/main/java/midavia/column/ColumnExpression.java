package midavia.column;

import static midavia.common.CommonUtils.LINE_SEPARATOR;
import static midavia.common.CommonUtils.hasLength;
import static midavia.common.CommonUtils.isNullOrEmpty;

import java.util.ArrayList;

import midavia.function.SqlFunctions;

/**
 * SQL column expression
 * 
 */
public class ColumnExpression
{
	// column arithmetic expression sign
	private byte signArithmetic;
	
	// column expression or column name
	private String content;
	
	// column expression alias name
	private String alias;
	
	// sub-column or childs of column
	private ArrayList subColumns;
	
	// column expression function name
	private String funcName;
	
	// inner process variables
	private String processColumnName;
	/**
	 * Process fields start empty and are never copied by copyFrom. processFlag is the only one
	 * that starts true.
	 */
	private Short processTableIndex;
	private ColumnMeta processColumnMetadata;
	private Object processValue;
	private boolean processValueConstant;
	private boolean processFlag;
	private Short processSortIndex;
	
	// inner cached variables, readonly
	private Boolean cachedAggregateFunction;
	/**
	 * Null means not yet computed. setFuncName resets all of these to null.
	 */
	private Boolean cachedCountFunction;
	private Boolean cachedSumFunction;
	private Boolean cachedMinFunction;
	private Boolean cachedMaxFunction;
	
	/**
	 * Create column expression with plus sign
	 */
	public ColumnExpression()
	{
		// A null literal can only match the String constructor, so this creates a '+' expression
		// with no content.
		this(null);
	}
	
	/**
	 * Create column expression with arithmetic sign
	 */
	public ColumnExpression(byte aArithmeticSign)
	{
		this(aArithmeticSign, null);
	}
	
	/**
	 * Create column expression with arithmetic sign and expression
	 */
	public ColumnExpression(byte aArithmeticSign, String aColExpression)
	{
		this(aArithmeticSign, aColExpression, null);
	}
	
	/**
	 * Create column expression
	 * 
	 * @param signArithmetic
	 * 			the arithmetic sign associated with this expression
	 * @param colExpression 
	 * 			the column associated expression string
	 * @param colExpressionAlias
	 * 			the alias of the expression
	 */
	public ColumnExpression(byte signArithmetic, String colExpression, String colExpressionAlias)
	{
		this.signArithmetic = signArithmetic;
		setContent(colExpression);
		this.alias = colExpressionAlias;
		
		// Resets all process state; a new expression has no sub-columns and no function name.
		subColumns = null;
		funcName = null;
		processColumnName = null;
		processTableIndex = null;
		processColumnMetadata = null;
		processValue = null;
		processValueConstant = false;
		processSortIndex = null;
		processFlag = true;
	}
	
	/**
	 * Create column expression with plus sign
	 */
	public ColumnExpression(String aColumnExpression)
	{
		this(aColumnExpression, null);
	}
	
	/**
	 * Create column expression with plus sign
	 * 
	 * @param colExpression 
	 * 			the column associated expression string
	 * @param colExpressionAlias
	 * 			the alias of the expression
	 */
	public ColumnExpression(String colExpression, String colExpressionAlias)
	{
		// 43 is the '+' sign
		this((byte)43, colExpression, colExpressionAlias);
	}
	
	/**
	 * Get arithmetic sign
	 */
	public byte getSignArithmetic()
	{
		return signArithmetic;
	}

	/**
	 * Return sub-column for specified index
	 * 
	 * @param index
	 * @return
	 * 			the sub-column or null if not available
	 */
	public ColumnExpression getSubColumn(int index)
	{
		try
		{
			// Any failure returns null instead of throwing: a null list, an index out of range or
			// an element that is not a ColumnExpression.
			return (ColumnExpression)subColumns.get(index);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Set arithmetic sign
	 * @param signArithmetic 
	 * 			the arithmetic sign to set
	 */
	public void setSignArithmetic(byte signArithmetic)
	{
		this.signArithmetic = signArithmetic;
	}
	
	/**
	 * Set process value
	 * 
	 * @param processValue 
	 * 			the process value to set
	 */
	public void setProcessValue(Object processValue)
	{
		this.processValue = processValue;
	}
	
	/**
	 * Set table index
	 * @param processTableIndex 
	 * 			the processTableIndex to set
	 */
	public void setProcessTableIndex(Short processTableIndex)
	{
		this.processTableIndex = processTableIndex;
	}

	/**
	 * Set associated expression
	 * 
	 * @param columnExpression 
	 * 			the column expression to set
	 */
	public void setContent(String columnExpression)
	{
		this.content = columnExpression;
	}
	
	/**
	 * Set sub-columns
	 * 
	 * @param listSubColumnClause
	 * 			the listSubColumnClause to set
	 */
	public void setSubColumns(ArrayList listSubColumnClause)
	{
		this.subColumns = listSubColumnClause;
	}
	
	/**
	 * Set process metadata
	 * 
	 * @param processColumnMetadata 
	 * 			the process metadata to set
	 */
	public void setProcessColumnMetadata(ColumnMeta processColumnMetadata)
	{
		this.processColumnMetadata = processColumnMetadata;
	}
	
	/**
	 * Set process value constant definition
	 * @param processValueConstant 
	 * 			the processValueConstant to set
	 */
	public void setProcessValueConstant(boolean processValueConstant)
	{
		this.processValueConstant = processValueConstant;
	}
	
	/**
	 * Copy column expression and alias definition from provided column expression
	 * 
	 * @param enclosingClause
	 * 			the expression to copy
	 * @return
	 * 			true if non-null and not same expressions
	 */
	public boolean copyFrom(ColumnExpression enclosingClause)
	{
		return copyFrom(enclosingClause, true);
	}
	
	/**
	 * Copy column expression and alias definition from provided column expression
	 * 
	 * @param enclosingClause
	 * 			the expression to copy
	 * @param copyArithmeticSign
	 * 			set this expression to same arithmetic sign of enclosing expression
	 * @return
	 * 			true if non-null and not same expressions
	 */
	public boolean copyFrom(ColumnExpression enclosingClause, boolean copyArithmeticSign)
	{
		// Copying from null or from itself changes nothing and returns false.
		if (enclosingClause == null || this == enclosingClause)
			return false;
		
		if (copyArithmeticSign)
			signArithmetic = enclosingClause.signArithmetic;
		setContent(enclosingClause.content);
		alias = enclosingClause.alias;
		// The same list object is shared, so sub-column changes made through either expression are
		// seen by both.
		subColumns = enclosingClause.subColumns;
		// This goes through setFuncName so the cached function flags are cleared.
		setFuncName(enclosingClause.funcName);
		
		return true;
	}
	
	/**
	 * Return index if this ColumnClause held in provided columnClauses.
	 * 
	 * @param listSubColumnClause
	 * 			the ColumnClause list to check
	 * @return
	 * 			index of held ColumnClause or -1
	 */
	public int indexOfSubColumn(ArrayList listSubColumnClause)
	{
		if (listSubColumnClause == null)
			return -1;
		
		// The comparison is by identity, so an equal but distinct expression is not found.
		for (int i=0; i<listSubColumnClause.size(); i++)
			if (this == listSubColumnClause.get(i))
				return i;
		
		return -1;
	}
	
	/**
	 * @return the content
	 */
	public String getContent()
	{
		return content;
	}

	/**
	 * Set column expression sort index
	 * @param processSortIndex 
	 * 			the processSortIndex to set
	 */
	public void setProcessSortIndex(Short processSortIndex)
	{
		this.processSortIndex = processSortIndex;
	}
	
	/**
	 * Append text to current column clause definition or set as beginning
	 * 
	 * @param aColumnExpression
	 * 			the new column clause text
	 */
	public void appendContent(String aColumnExpression)
	{
		String tNewColumnClause = aColumnExpression;
		// Appended text is separated by one space, and null or empty content is simply replaced.
		// For example, "a" followed by "+ b" gives "a + b".
		if (!isNullOrEmpty(content))
			tNewColumnClause = content + " " + aColumnExpression;
		
		setContent(tNewColumnClause);
	}
	
	/**
	 * @param processFlag 
	 * 			the processFlag to set
	 */
	public void setProcessFlag(boolean processFlag)
	{
		this.processFlag = processFlag;
	}

	/**
	 * @return the alias
	 */
	public String getAlias()
	{
		return alias;
	}

	/**
	 * @param alias 
	 * 			the alias to set
	 */
	public void setAlias(String alias)
	{
		this.alias = alias;
	}
	
	/**
	 * @return the funcName
	 */
	public String getFuncName()
	{
		return funcName;
	}

	/**
	 * @param funcName 
	 * 			the funcName to set
	 */
	public void setFuncName(String funcName)
	{
		this.funcName = funcName;
		
		// invalidate cached function value flags
		cachedAggregateFunction = null;
		cachedCountFunction = null;
		cachedSumFunction = null;
		cachedMinFunction = null;
		cachedMaxFunction = null;
	}
	
	/**
	 * Return count of sub-columns
	 */
	public short getSubColumnCount()
	{
		// A null list counts as zero sub-columns.
		return (short)(subColumns == null ? 0 : subColumns.size());
	}

	/**
	 * @param processColumnName 
	 * 			the processColumnName to set
	 */
	public void setProcessColumnName(String processColumnName)
	{
		this.processColumnName = processColumnName;
	}
	
	/**
	 * @return the subColumns
	 */
	public ArrayList getSubColumns()
	{
		return subColumns;
	}

	/**
	 * @return the processValueConstant
	 */
	public boolean isProcessValueConstant()
	{
		return processValueConstant;
	}
	
	/**
	 * @return the processValue
	 */
	public Object getProcessValue()
	{
		return processValue;
	}

	/**
	 * @return the processTableIndex
	 */
	public Short getProcessTableIndex()
	{
		return processTableIndex;
	}

	/**
	 * @return the processColumnMetadata
	 */
	public ColumnMeta getProcessColumnMetadata()
	{
		return processColumnMetadata;
	}

	/**
	 * @return the processColumnName
	 */
	public String getProcessColumnName()
	{
		return processColumnName;
	}
	
	/**
	 * @return true if the function name is an aggregate function
	 */
	public boolean isAggregateFunction()
	{
		// lazy cache of function name check
		if (cachedAggregateFunction == null)
			cachedAggregateFunction = SqlFunctions.isAggregateFunction(funcName);
		
		return cachedAggregateFunction;
	}

	/**
	 * @return true if the function name is COUNT
	 */
	public boolean isCountFunction()
	{
		// lazy cache of function name check
		if (cachedCountFunction == null)
			cachedCountFunction = SqlFunctions.isCount(funcName);
		
		return cachedCountFunction;
	}

	/**
	 * @return true if the function name is SUM
	 */
	public boolean isSumFunction()
	{
		// lazy cache of function name check
		if (cachedSumFunction == null)
			cachedSumFunction = SqlFunctions.isSum(funcName);
		
		return cachedSumFunction;
	}

	/**
	 * @return true if the function name is MIN
	 */
	public boolean isMinFunction()
	{
		// lazy cache of function name check
		if (cachedMinFunction == null)
			cachedMinFunction = SqlFunctions.isMin(funcName);
		
		return cachedMinFunction;
	}

	/**
	 * @return true if the function name is MAX
	 */
	public boolean isMaxFunction()
	{
		// lazy cache of function name check
		if (cachedMaxFunction == null)
			cachedMaxFunction = SqlFunctions.isMax(funcName);
		
		return cachedMaxFunction;
	}

	/**
	 * @return the processSortIndex
	 */
	public Short getProcessSortIndex()
	{
		return processSortIndex;
	}

	/**
	 * @return the processFlag
	 */
	public boolean isProcessFlag()
	{
		return processFlag;
	}
	
	/**
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder tSqlBuffer = new StringBuilder();
		// The sign is printed as a character, so 43 shows as '+'.
		tSqlBuffer.append("signArithmetic:" + (char)signArithmetic);
		
		// content
		if (hasLength(content))
			tSqlBuffer.append(LINE_SEPARATOR + "content:" + content);
		
		// alias
		if (hasLength(alias))
			tSqlBuffer.append(LINE_SEPARATOR + "alias:" + alias);
		
		// function name
		if (hasLength(funcName))
			tSqlBuffer.append(LINE_SEPARATOR + "funcName:" + funcName);
		
		// sub-columns
		if (subColumns != null)
			tSqlBuffer.append(LINE_SEPARATOR + "listSubColumnClause:" + subColumns);
		
		// process column name
		if (processColumnName != null)
			tSqlBuffer.append(LINE_SEPARATOR + "processColumnName:" + processColumnName);
		
		// process table index
		if (processTableIndex != null)
			tSqlBuffer.append(LINE_SEPARATOR + "processTableIndex:" + processTableIndex);
		
		// column metadata
		if (processColumnMetadata != null)
			tSqlBuffer.append(LINE_SEPARATOR + "processColumnMetadata:" + processColumnMetadata);
		
		// process value
		if (processValue != null)
			tSqlBuffer.append(LINE_SEPARATOR + "processValue:" + processValue);
		
		// process value constant definition
		if (processValueConstant)
			tSqlBuffer.append(LINE_SEPARATOR + "processValueConstant:" + processValueConstant);
		
		return tSqlBuffer.toString();
	}
}
