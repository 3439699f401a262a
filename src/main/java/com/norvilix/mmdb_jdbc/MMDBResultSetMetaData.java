/*
 * Holds the column descriptions of one result set and answers JDBC metadata queries from them.
 * Each supported per-column accessor goes through desc, which turns the 1-based JDBC number into a
 * list position and throws SQLException for any number outside the list. Name and label both
 * return the stored column name, and getColumnType maps the stored native type code onto
 * java.sql.Types. The remaining ResultSetMetaData methods throw the exception built by
 * MMDBConnection.unsupported().
 */
package com.norvilix.mmdb_jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Column descriptions of a result set, filled by the native side through addColumn; column
 * numbers are 1-based.
 */
public class MMDBResultSetMetaData implements ResultSetMetaData {
	/**
	 * List position i holds column i+1, in the order addColumn was called.
	 */
	ArrayList<MMDBColumnDesc> columns = new ArrayList<MMDBColumnDesc>();

	public MMDBResultSetMetaData() {
	}

	/**
	 * Called by the native side once per column, in select order.
	 */
	void addColumn(String columnName, int type, int size, int offset, boolean autoIncrement) {
		// Size and offset are stored in the descriptor, but none of the accessors here read them.
		columns.add(new MMDBColumnDesc(columnName, type, size, offset, autoIncrement));
	}

	MMDBColumnDesc desc(int column) throws SQLException {
		// With three columns, 0 and 4 throw and 3 maps to position 2. On an empty list every
		// number throws.
		if (column < 1 || column > columns.size())
			throw new SQLException("column index out of range: "+column);
		return columns.get(column - 1);
	}

	@Override
	public int getColumnCount() throws SQLException {
		// Zero until the first addColumn call.
		return columns.size();
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		return desc(column).columnName;
	}

	@Override
	public String getColumnLabel(int column) throws SQLException {
		// No separate alias is kept, so the label is always the column name.
		return desc(column).columnName;
	}

	@Override
	public boolean isAutoIncrement(int column) throws SQLException {
		return desc(column).autoIncrement;
	}

	/**
	 * The java.sql.Types value of an MMDBRecordConverter type code; codes with no SQL match give
	 * OTHER.
	 */
	@Override
	public int getColumnType(int column) throws SQLException {
		// Signed and unsigned variants share one SQL type: DB_TYPE_USHORT gives SMALLINT just like
		// DB_TYPE_SHORT. desc runs first, so a bad column number throws before any mapping.
		switch (desc(column).type) {
		case MMDBRecordConverter.DB_TYPE_CHAR:
		case MMDBRecordConverter.DB_TYPE_UCHAR:
			return Types.CHAR;
		case MMDBRecordConverter.DB_TYPE_STRING:
		case MMDBRecordConverter.DB_TYPE_VSTRING:
			return Types.VARCHAR;
		case MMDBRecordConverter.DB_TYPE_INTEGER:
		case MMDBRecordConverter.DB_TYPE_UNSIGNED_INTEGER:
			return Types.INTEGER;
		case MMDBRecordConverter.DB_TYPE_SHORT:
		case MMDBRecordConverter.DB_TYPE_USHORT:
			return Types.SMALLINT;
		case MMDBRecordConverter.DB_TYPE_LONG:
		case MMDBRecordConverter.DB_TYPE_ULONG:
		// The sequence code is reported as BIGINT, together with the long types.
		case MMDBRecordConverter.DB_TYPE_SEQ:
			return Types.BIGINT;
		case MMDBRecordConverter.DB_TYPE_INT_ARRAY:
		case MMDBRecordConverter.DB_TYPE_UINT_ARRAY:
		case MMDBRecordConverter.DB_TYPE_SHORT_ARRAY:
		case MMDBRecordConverter.DB_TYPE_LONG_ARRAY:
			return Types.ARRAY;
		default:
			return Types.OTHER;
		}
	}

	// ---- not supported ----
	public String getCatalogName(int column) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * None of these call desc, so an out-of-range column number gets the unsupported exception,
	 * not the range error.
	 */
	public String getColumnClassName(int column) throws SQLException { throw MMDBConnection.unsupported(); }
	public int getColumnDisplaySize(int column) throws SQLException { throw MMDBConnection.unsupported(); }
	public String getColumnTypeName(int column) throws SQLException { throw MMDBConnection.unsupported(); }
	public int getPrecision(int column) throws SQLException { throw MMDBConnection.unsupported(); }
	public int getScale(int column) throws SQLException { throw MMDBConnection.unsupported(); }
	public String getSchemaName(int column) throws SQLException { throw MMDBConnection.unsupported(); }
	public String getTableName(int column) throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean isCaseSensitive(int column) throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean isCurrency(int column) throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean isDefinitelyWritable(int column) throws SQLException { throw MMDBConnection.unsupported(); }
	public int isNullable(int column) throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean isReadOnly(int column) throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean isSearchable(int column) throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean isSigned(int column) throws SQLException { throw MMDBConnection.unsupported(); }
	/**
	 * isWrapperFor and unwrap also throw, so callers cannot probe for or unwrap to this class.
	 */
	public boolean isWrapperFor(Class<?> x) throws SQLException { throw MMDBConnection.unsupported(); }
	public boolean isWritable(int column) throws SQLException { throw MMDBConnection.unsupported(); }
	public <T> T unwrap(Class<T> x) throws SQLException { throw MMDBConnection.unsupported(); }
}
