/*
 * Keeps bound parameter values keyed by their index and answers parameter metadata from those
 * stored values alone. setValue fills the map and getParameters exposes it to subclasses and
 * package code. Queries that would need SQL type details throw SQLException.
 */
package midavia.jdbc;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;

public class ParamMetaData implements ParameterMetaData {
	/**
	 * Keys are Integer indexes and values are the bound objects; an index set to null still counts
	 * as an entry.
	 */
	private HashMap parameters;

	public ParamMetaData() {
		parameters = new HashMap();
	}

	private Object getValue(int index) {
		return parameters.get(Integer.valueOf(index));
	}

	protected HashMap getParameters() {
		return parameters;
	}

	protected void setValue(int index, Object param) {
		parameters.put(Integer.valueOf(index), param);
	}

	@Override
	public boolean isSigned(int param) throws SQLException {
		throw new SQLException("isSigned is not supported!");
	}

	@Override
	public String getParameterClassName(int param) {
		Object p = getValue(param);
		// Null both when the index was never set and when it was set to null.
		return p == null ? null : p.getClass().getName();
	}

	@Override
	public int getParameterCount() {
		// Counts stored entries, not placeholders in the SQL. Setting index 1 twice counts once,
		// and indexes 1 and 3 give 2.
		return parameters.size();
	}

	@Override
	public int getParameterMode(int param) {
		return ParameterMetaData.parameterModeIn;
	}

	@Override
	public int getParameterType(int param) {
		Object p = getValue(param);
		// Only two answers are possible: NULL for a missing or null value, and JAVA_OBJECT for
		// anything else.
		return p == null ? Types.NULL : Types.JAVA_OBJECT;
	}

	@Override
	public String getParameterTypeName(int param) throws SQLException {
		throw new SQLException("getParameterTypeName is not supported!");
	}

	@Override
	public int getPrecision(int param) throws SQLException {
		throw new SQLException("getPrecision is not supported!");
	}

	@Override
	public int getScale(int param) throws SQLException {
		throw new SQLException("getScale is not supported!");
	}

	@Override
	public int isNullable(int param) throws SQLException {
		throw new SQLException("isNullable is not supported!");
	}

	@Override
	public boolean isWrapperFor(Class iface) {
		return false;
	}

	@Override
	public Object unwrap(Class iface) {
		return null;
	}
}
