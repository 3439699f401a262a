/*
 * Describes one database table (its columns, primary key and named indexes) and turns that
 * description into SQL that creates, drops, queries, inserts, updates and deletes rows through a
 * UaDBConnectionWrapper. A schema is built in one of two ways: by reflecting over a class's
 * DBField, DBKey, DBRelation and RecordHolder annotations, or by chaining addColumn, setPrimaryKey
 * and setKey on a schema made from a name. Record objects hold their values either in annotated
 * fields, read and written by reflection, or in a DBRecord reached through the recordHolder field,
 * and many helpers check for recordHolder first. Auto-increment columns map to native identity
 * syntax or to a seq_<column> sequence, depending on the DBKind.
 */
package com.norvilix.dbif;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.stringFormatTable.StringTableFormatter;
import com.norvilix.ualib.syslib.ConfigReader;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.ualib.util.StringArrayList;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DBTableSchema {
	/**
	 * SQL name of the table, taken from the Table annotation or, when there is none, the class's
	 * fully qualified name.
	 */
	String										tableName;
	/**
	 * Columns keyed by their exact declared name. This map, columns_lowercase and columnsArray are
	 * filled only through addColumn, so the three stay in step.
	 */
	HashMap<String, Column>						columns				= new HashMap<String, Column>();
	/**
	 * The same columns keyed by lower-cased name, for the case-insensitive lookups. A later column
	 * whose name differs only in case replaces the earlier one here, but both stay in
	 * columnsArray.
	 */
	HashMap<String, Column>						columns_lowercase	= new HashMap<String, Column>();
	/**
	 * Columns in insertion order. CREATE TABLE text, dump files and file import all follow this
	 * order, and file fields are matched to columns by position in it.
	 */
	ArrayList<Column>							columnsArray		= new ArrayList<Column>();
	/**
	 * Named secondary keys, each mapping a key name to its ordered column list. keys_unique holds
	 * whether each one becomes a unique index, and setKey writes both maps together.
	 */
	HashMap<String, StringArrayList>			keys				= new HashMap<String, StringArrayList>();
	HashMap<String, Boolean>					keys_unique			= new HashMap<String, Boolean>();

	/**
	 * Primary key column names in key order. addColumn appends a column whose constraint text
	 * holds "primary key", and setPrimaryKey replaces the whole list.
	 */
	StringArrayList								primary_keys		= new StringArrayList();
	/**
	 * Set by addColumn for an auto_increment column. Only one name is kept, so a second such
	 * column replaces the first.
	 */
	boolean										hasAutoIncrement	= false;
	String										autoIncreColumnName	= null;
	/**
	 * The annotated class when a Table annotation was found. selectOne, selectList and
	 * getObjectFromResultSet instantiate it. It stays null for schemas built from a name or from
	 * an unannotated class.
	 */
	Class										annotationClass;
	/**
	 * Reflective handles for DBField fields and their annotations, both keyed by field name. The
	 * field name doubles as the column name in every query.
	 */
	HashMap<String, Field>						annotatedField		= new HashMap<String, Field>();
	HashMap<String, DBField>					fieldAnnotation		= new HashMap<String, DBField>();
	/**
	 * Fields annotated with DBRelation; fillObjectFromResultSet fills them with a second query on
	 * the related table.
	 */
	HashMap<String, Field>						relatedField		= new HashMap<String, Field>();
	HashMap<String, DBRelation>					relationAnnotation	= new HashMap<String, DBRelation>();
	/**
	 * Field that holds a DBRecord when row values live in a map instead of typed fields. When it
	 * is set, fill, convert and entry helpers work on that record.
	 */
	Field										recordHolder;
	/**
	 * Columns that appear in the primary key or in any named key; getCommonKeys uses them for join
	 * conditions. setKey skips names already present, while setPrimaryKey appends without that
	 * check.
	 */
	ArrayList<String>							keyColumns			= new ArrayList<String>();
	/**
	 * Free-form values attached by callers through putProperty and getProperty; no other method
	 * here reads them.
	 */
	HashMap<String, Object>						properties			= new HashMap<String, Object>();


	/**
	 * Builds the schema from a class by reflection. Each DBField field becomes a column typed from
	 * its Java type: int or Integer gives INT, long or Long gives LONG, boolean or Boolean gives
	 * BOOLEAN, and anything else gives VARCHAR. A field of type Column is added as it is, a
	 * RecordHolder DBRecord field becomes recordHolder, and a DBRelation field is recorded. The
	 * primary key and named keys are applied only after every field has been seen, so
	 * setPrimaryKey can find each column.
	 */
	public DBTableSchema(Class clazz)
	{

		// Key columns are gathered per key name first, so each key keeps field order and setKey
		// runs once per key after the loop.
		HashMap<String, ArrayList<String>> key_columns = new HashMap<String, ArrayList<String>>();
		HashMap<String, Boolean> is_key_unique = new HashMap<String, Boolean>();

		Table annotation = (Table)clazz.getAnnotation(Table.class);
		if (annotation == null)
		{
			// Without a Table annotation the class name is used and annotationClass stays null.
			tableName = clazz.getName();
		} else
		{
			annotationClass = clazz;
			tableName = annotation.name();
		}

		// getDeclaredFields returns only this class's own fields, so annotations on superclass
		// fields are not seen here.
		Field[] fields = clazz.getDeclaredFields();


		for (Field field: fields)
		{
			DBField column = (DBField)field.getAnnotation(DBField.class);
			if (column != null)
			{
				Column clm;
				// setAccessible lets the later get and set calls reach private fields.
				field.setAccessible(true);
				DBType type;
				if (field.getType().equals(int.class) || field.getType().equals(Integer.class))
					type = DBType.INT;
				else if (field.getType().equals(long.class) || field.getType().equals(Long.class))
					type = DBType.LONG;
				else if (field.getType().equals(boolean.class) || field.getType().equals(Boolean.class))
				{
					type = DBType.BOOLEAN;
				} else
					type = DBType.VARCHAR;
				clm = new Column(field.getName(), type, column.length(), column.constraints(), column.autoIncrement());
				addColumn(clm);

				// Collected here. The setPrimaryKey call after the loop rebuilds the list from
				// this one and marks each column as a key.
				if (column.primary_key())
					primary_keys.add(field.getName());

				annotatedField.put(field.getName(), field);
				fieldAnnotation.put(field.getName(), column);
			} else if (field.getType().equals(Column.class))
			{
				// get(null) reads a static field. An instance field makes the call throw, and that
				// failure is only logged.
				try {
					field.setAccessible(true);
					addColumn((Column)field.get(null));
				} catch (Exception e)
				{
					uaLog.printStackTrace(e);
				}

			} else if (field.getAnnotation(RecordHolder.class) != null &&
					field.getType().equals(DBRecord.class))
			{
				recordHolder = field;
				recordHolder.setAccessible(true);

			} else if (field.getAnnotation(DBRelation.class) != null)
			{
				DBRelation relation = (DBRelation)field.getAnnotation(DBRelation.class);

				field.setAccessible(true);
				relatedField.put(field.getName(), field);
				relationAnnotation.put(field.getName(), relation);
			}
			{
				DBKey key = (DBKey)field.getAnnotation(DBKey.class);
				if (key != null)
				{
					String keyName = key.keyName();

					// The first field seen for a key decides its uniqueness; isUnique on later
					// fields of the same key is ignored.
					if (key_columns.containsKey(keyName) == false)
					{
						key_columns.put(keyName, new ArrayList<String>());
						is_key_unique.put(keyName, key.isUnique());
					}
					if (key_columns.containsKey(keyName))
						key_columns.get(keyName).add(field.getName());
				}
			}
		}

		// With no DBField fields and UpdatableTable as the direct superclass, the inherited record
		// field becomes the holder, so row values are kept in a DBRecord.
		if (annotatedField.size() == 0)
		{
			if (clazz.getSuperclass().equals(UpdatableTable.class))
			{
				try {
					recordHolder = UpdatableTable.class.getDeclaredField("record");
					recordHolder.setAccessible(true);
				} catch (Exception e)
				{
					uaLog.printStackTrace(e);
				}
			}
		}
		setPrimaryKey(primary_keys.toArray(new String[0]));

		// key_columns is a HashMap, so keys are registered in no fixed order.
		for (String keyName: key_columns.keySet())
		{
			setKey(keyName, is_key_unique.get(keyName), key_columns.get(keyName).toArray(new String[0]));
		}
	}

	/**
	 * Copies the columns into a new schema under another name. Columns pass through addColumn, so
	 * the Column objects are shared. keys and keys_unique are the same map objects, so a setKey on
	 * either schema shows in both. Primary key names are copied one by one. annotationClass,
	 * recordHolder, the field maps and keyColumns are not copied.
	 */
	public DBTableSchema extend(String tableName)
	{
		DBTableSchema ret = new DBTableSchema(tableName);
		for (Column column: columnsArray)
			ret.addColumn(column);
		ret.keys = keys;
		ret.keys_unique = keys_unique;
		ret.primary_keys.clear();
		for (String key: primary_keys)
			ret.primary_keys.add(key);
		return ret;
	}

	/**
	 * Empty schema to be filled with addColumn, setPrimaryKey and setKey; annotationClass and
	 * recordHolder stay null.
	 */
	public DBTableSchema(String tableName)
	{
		this.tableName = tableName;
	}

	/**
	 * Exact, case-sensitive match on the declared name; hasColumnIgnoreCase is the lenient form.
	 */
	public boolean hasColumn(String columnName)
	{
		if (columns.containsKey(columnName))
			return true;
		return false;
	}

	/**
	 * Matches on the lower-cased name. insertInto and deleteFrom use this to skip entries that
	 * name no column.
	 */
	public boolean hasColumnIgnoreCase(String columnName)
	{
		if (columns_lowercase.containsKey(columnName.toLowerCase()))
			return true;
		return false;
	}

	/** The declared name of the column matched ignoring case; other names are returned as given. */
	public String getColumnNameIgnoreCase(String columnName)
	{
		// For a column declared as userId, the input "USERID" gives "userId", and an unknown
		// "other" comes back as "other".
		Column column = columns_lowercase.get(columnName.toLowerCase());
		return column == null ? columnName : column.columnName;
	}

	public String addColumnAndReturnName(Column column)
	{
		addColumn(column);
		return column.name();
	}

	/**
	 * Registers a column in all three lookup structures and returns this so calls can be chained.
	 * An auto_increment column becomes the schema's single auto-increment column. When the
	 * constraint text contains "primary key", that text is removed and the column joins
	 * primary_keys instead. For example, "not null primary key" becomes "not null ", and the key
	 * is declared in the table-level clause rather than inline.
	 */
	public DBTableSchema addColumn(Column column)
	{
		columns.put(column.columnName, column);
		columns_lowercase.put(column.columnName.toLowerCase(), column);
		columnsArray.add(column);
		if (column.auto_increment)
		{
			hasAutoIncrement = true;
			autoIncreColumnName = column.columnName;
		}

		if (column.constrains != null && column.constrains.indexOf("primary key") >= 0)
		{
			column.constrains = column.constrains.replace("primary key", "");
			column.isPrimaryKey = true;
			primary_keys.add(column.columnName);
		}
		return this;
	}

	/**
	 * Returns the live list rather than a copy, so a caller's changes alter the column order used
	 * in generated SQL and files.
	 */
	public List<Column> getColumns() {
		return columnsArray;
	}

	public DBTableSchema addColumn(String columnName, DBType type, int size, String constrains)
	{
		return addColumn(new Column(columnName, type, size, constrains));
	}

	public DBTableSchema addColumn(String columnName, DBType type, int size)
	{
		return addColumn(new Column(columnName, type, size));
	}

	public DBTableSchema addColumn(String columnName, DBType type, String constrains)
	{
		return addColumn(new Column(columnName, type, constrains));
	}

	public DBTableSchema addColumn(String columnName, DBType type, String constrains, boolean auto_increment)
	{
		return addColumn(new Column(columnName, type, constrains, auto_increment));
	}

	public DBTableSchema addColumn(String columnName, DBType type, int size, String constrains, boolean auto_increment)
	{
		return addColumn(new Column(columnName, type, size, constrains, auto_increment));
	}

	public DBTableSchema addColumn(String columnName, DBType type)
	{
		return addColumn(new Column(columnName, type));
	}

	/**
	 * A name alone gives a VARCHAR column of size 16.
	 */
	public DBTableSchema addColumn(String columnName)
	{
		return addColumn(new Column(columnName, DBType.VARCHAR, 16));
	}

	/**
	 * A snapshot array; changing it leaves the schema untouched.
	 */
	public String[] getPrimaryKeys()
	{
		return primary_keys.toArray(new String[0]);
	}

	/**
	 * Escaped primary key names joined by " , " in key order, e.g. keys a and b give escape(a) ,
	 * escape(b). Returns null with no primary key, so callers check primary_keys first.
	 */
	public String getPrimaryKeyDecl(DBKind kind)
	{
		if (primary_keys.size() == 0)
			return null;

		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < primary_keys.size(); i++)
		{
			if (i != 0)
				buf.append(" , ");
			buf.append(kind.escapeIdentifier(primary_keys.get(i)));
		}

		String ret = buf.toString();

		return ret;
	}

	/**
	 * Replaces the primary key. Names that are not exact-case column names are skipped silently,
	 * so the key has to be set after its columns are added. Each accepted column is marked
	 * isPrimaryKey and appended to keyColumns. A column left out by a later call keeps its mark.
	 */
	public DBTableSchema setPrimaryKey(String... keys)
	{
		primary_keys.clear();
		for (int i = 0; i < keys.length; i++)
		{
			Column column = columns.get(keys[i]);
			if (column != null)
			{
				column.isPrimaryKey = true;
				primary_keys.add(keys[i]);
				keyColumns.add(keys[i]);
			}
		}
		return this;
	}

	/**
	 * Defines or replaces a named key. Unlike setPrimaryKey, names are not checked against the
	 * columns. Each column enters keyColumns at most once.
	 */
	public DBTableSchema setKey(String keyName, boolean isUnique, String... keys)
	{
		StringArrayList keyList = new StringArrayList();
		for (int i = 0; i < keys.length; i++)
		{
			keyList.add(keys[i]);
			if (keyColumns.contains(keys[i]) == false)
				keyColumns.add(keys[i]);
		}

		this.keys.put(keyName, keyList);
		keys_unique.put(keyName, isUnique);
		return this;
	}

	/**
	 * Builds the whole DDL script as text, each statement ending in ";\n". The order is: a
	 * sequence when the DBKind has no native auto-increment; the CREATE TABLE from toSQL; for
	 * UAMMDB, a unique index on the primary key, because toSQL leaves out the primary key clause
	 * there; then one index per named key. It follows the same steps as createTable but only
	 * returns the text.
	 */
	public String toSQLs(DBKind kind)
	{
		StringBuffer buf = new StringBuffer();
		if (hasAutoIncrement)
		{
			if (kind.hasAutoIncrementField() == false)
			{
				// The sequence name is seq_ followed by the column name, escaped as one
				// identifier. insertInto, dropTable and checkSequenceValue work with the same seq_
				// name.
				String sql = new StringBuilder("create sequence ").append(kind.escapeIdentifier(new StringBuilder("seq_").append(autoIncreColumnName).toString())).toString();

				buf.append(sql).append(";\n");
			}
		}
		buf.append(toSQL(kind)).append(";\n");

		if (primary_keys.size() > 0)
		{
			if (kind.getFamily() == DBKindFamily.UAMMDB)
			{
				// The index is named after the table plus _key; for example, table orders gives
				// orders_key.
				String sql = StringUtil.sprintf("create unique index %s_key on %s ( %s )",
						tableName, kind.escapeIdentifier(tableName), getPrimaryKeyDecl(kind));
				buf.append(sql).append(";\n");
			}
		}

		if (this.keys.size() > 0)
		{
			// keys is a HashMap, so index statements come out in no fixed order.
			for (String keyName: keys.keySet())
			{
				List<String> keyColumn = keys.get(keyName);
				StringBuffer temp = new StringBuffer();
				for (int i = 0; i < keyColumn.size(); i++)
				{
					if (i != 0)
						temp.append(" , ");
					temp.append(kind.escapeIdentifier(keyColumn.get(i)));
				}
				String key = temp.toString();
				// setKey writes keys and keys_unique together, so every key here has a flag to
				// unbox.
				if (keys_unique.get(keyName))
				{
					String sql = StringUtil.sprintf("create unique index %s on %s ( %s )",
							genIndexName(kind, tableName, keyName), kind.escapeIdentifier(tableName), key);
					buf.append(sql).append(";\n");
				} else
				{
					String sql = StringUtil.sprintf("create index %s on %s ( %s )",
							genIndexName(kind, tableName, keyName), kind.escapeIdentifier(tableName), key);
					buf.append(sql).append(";\n");
				}
			}
		}

		return buf.toString();
	}

	/**
	 * Returns the CREATE TABLE text only. Each column is written as escaped name, the DBType's
	 * name for this kind, a (size) part when columnSize is positive, then the constraint text. For
	 * example, column id with size 32 and constraints "not null" gives escaped id, the type name,
	 * (32), then not null. MYSQL and JAVADB_EMBEDED get inline auto-increment syntax; other kinds
	 * depend on the separately created sequence.
	 */
	public String toSQL(DBKind kind)
	{
		StringBuffer buf = new StringBuffer();
		buf.append(StringUtil.sprintf("create table %s (", kind.escapeIdentifier(tableName)));
		int nCols = 0;

		for (Column column: columnsArray)
		{
			if (nCols != 0)
				buf.append(" , ");

			if (column.columnSize > 0)
				buf.append(StringUtil.sprintf("%s %s(%d) %s", kind.escapeIdentifier(column.columnName), column.columnType.getDBType(kind), column.columnSize, column.constrains));
			else
				buf.append(StringUtil.sprintf("%s %s %s", kind.escapeIdentifier(column.columnName), column.columnType.getDBType(kind), column.constrains));
			if (kind.getFamily() == DBKindFamily.MYSQL && column.auto_increment)
			{
				buf.append(" ").append("auto_increment");
			} else if (kind.getFamily() == DBKindFamily.JAVADB_EMBEDED && column.auto_increment)
			{
				buf.append(" ").append("GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1)");
			}
			nCols++;
		}

		// UAMMDB gets no primary key clause here; toSQLs and createTable add a unique index for it
		// instead.
		if (primary_keys.size() > 0)
		{
			if (kind.getFamily() != DBKindFamily.UAMMDB)
				buf.append(StringUtil.sprintf(", primary key( %s ) ", getPrimaryKeyDecl(kind)));
		}

		buf.append(")");

		return buf.toString();
	}

	/**
	 * Drops the sequence first when the kind lacks native auto-increment. A failure there is
	 * logged and ignored, so the table drop still runs. A failing DROP TABLE is logged at info
	 * level and swallowed, so dropping a missing table is not an error; SQLExceptions from the
	 * statements are not passed on.
	 */
	public void dropTable(UaDBConnectionWrapper dbif) throws SQLException
	{
		Statement stmt = dbif.getStatement();

		try {
			if (hasAutoIncrement)
			{
				if (dbif.getDBKind().hasAutoIncrementField() == false)
				{
					String sql = new StringBuilder("drop sequence ").append(dbif.getDBKind().escapeIdentifier(new StringBuilder("seq_").append(autoIncreColumnName).toString())).toString();

					try {
						stmt.execute(sql);
					} catch (SQLException e) {
						uaLog.major("sql = %s", sql);
						uaLog.major(e.toString());
					}
				}
			}
			stmt.executeUpdate(StringUtil.sprintf("drop table %s", getTableName()));
		} catch (SQLException e)
		{
			uaLog.info(e.toString());
		} finally
		{
			stmt.close();
		}
	}

	/**
	 * Same as dropTable but leaves any seq_ sequence in place.
	 */
	public void dropTableOnly(UaDBConnectionWrapper dbif) throws SQLException
	{
		Statement stmt = dbif.getStatement();

		try {
			stmt.executeUpdate(StringUtil.sprintf("drop table %s", getTableName()));
		} catch (SQLException e)
		{
			uaLog.info(e.toString());
		} finally
		{
			stmt.close();
		}
	}

	/**
	 * Does nothing when the table already exists, which also skips the sequence and the indexes.
	 * Otherwise it runs CREATE TABLE, logging the SQL and rethrowing on failure. Then come the
	 * sequence (failure only logged), the UAMMDB primary-key unique index and the named-key
	 * indexes, whose failures propagate. The table is created first because the indexes refer to
	 * it.
	 */
	public void createTable(UaDBConnectionWrapper dbif) throws SQLException
	{
		if (dbif.isTableExists(getTableName()))
		{
			uaLog.info("table " + getTableName() + " alreay exsits");
			return;
		}

		uaLog.info("create table %s", getTableName());

		Statement stmt = dbif.getStatement();
		try {
			stmt.executeUpdate(toSQL(dbif.getDBKind()));
		} catch (SQLException e)
		{
			uaLog.major("sql = %s", this.toSQL(dbif.getDBKind()));
			throw e;
		} finally
		{
			stmt.close();
		}

		if (hasAutoIncrement)
		{
			if (dbif.getDBKind().hasAutoIncrementField() == false)
			{
				String sql = new StringBuilder("create sequence ").append(dbif.getDBKind().escapeIdentifier(new StringBuilder("seq_").append(autoIncreColumnName).toString())).toString();

				Statement stmt1 = dbif.getStatement();
				try {
					stmt1.execute(sql);
				}
				catch (SQLException e) {
					uaLog.major("sql = %s", sql);
					uaLog.major(e.toString());
				} finally {
					stmt1.close();
				}
			}
		}

		if (primary_keys.size() > 0)
		{
			if (dbif.getDBKind().getFamily() == DBKindFamily.UAMMDB)
			{
				String sql = StringUtil.sprintf("create unique index %s_key on %s ( %s )", dbif.getDBKind().escapeIdentifier(tableName),
						dbif.getDBKind().escapeIdentifier(tableName), getPrimaryKeyDecl(dbif.getDBKind()));
				Statement stmt1 = dbif.getStatement();
				try {
					stmt1.executeUpdate(sql);
				} finally {
					stmt1.close();
				}
			}
		}

		if (this.keys.size() > 0)
		{
			// One statement runs every index creation; the first failure ends the loop and
			// propagates after the statement is closed.
			Statement stmt1 = dbif.getStatement();
			try {
				for (String keyName: keys.keySet())
				{
					List<String> keyColumn = keys.get(keyName);
					StringBuffer temp = new StringBuffer();
					for (int i = 0; i < keyColumn.size(); i++)
					{
						if (i != 0)
							temp.append(" , ");
						temp.append(dbif.getDBKind().escapeIdentifier(keyColumn.get(i)));
					}
					String key = temp.toString();
					if (keys_unique.get(keyName))
					{
						String sql = StringUtil.sprintf("create unique index %s on %s ( %s )",
								genIndexName(dbif.getDBKind(), tableName, keyName), dbif.getDBKind().escapeIdentifier(tableName), key);
						stmt1.executeUpdate(sql);
					} else
					{
						String sql = StringUtil.sprintf("create index %s on %s ( %s )",
								genIndexName(dbif.getDBKind(), tableName, keyName), dbif.getDBKind().escapeIdentifier(tableName), key);
						stmt1.executeUpdate(sql);
					}
				}
			} finally {
				stmt1.close();
			}
		}
	}

	/**
	 * The index name is table_key. For TIMESTEN, a name of 30 characters or more becomes "I" plus
	 * its last 29 characters, 30 in all; a 35-character name keeps characters 6 to 34 behind the
	 * I. Other kinds get the name unchanged and unescaped.
	 */
	private static Object genIndexName(DBKind kind, String tableName, String keyName)
	{
		String ret = StringUtil.sprintf("%s_%s", tableName, keyName);
		if (kind.getFamily() == DBKindFamily.TIMESTEN)
		{
			// time sten index name <= 30bytes
			if (ret.length() >= 30)
			{
				return new StringBuilder("I").append(ret.substring(ret.length() - 29)).toString();
			}
		}
		return ret;
	}

	/**
	 * Builds one UPDATE from ChangeSets plus a caller-written WHERE text. A SET change becomes col
	 * = ?. Any other op adjusts the current value. A String holding both SELECT and FROM in any
	 * case is inlined as col = col + ( subquery ) and binds nothing. A negative Number becomes col
	 * = col - ? bound with its absolute value. Anything else becomes col = col + ?. For example,
	 * ADJUST -5 on qty gives qty = qty - ? bound to 5.
	 */
	public int updateSet(UaDBConnectionWrapper dbif, ArrayList<ChangeSet> set, String whereCond) throws SQLException
	{
		StringBuilder buf = new StringBuilder();
		buf.append(StringUtil.sprintf("update %s set ", dbif.getDBKind().escapeIdentifier(getTableName())));
		for (int i = 0; i < set.size(); i++)
		{
			if (i != 0)
				buf.append(",");
			ChangeSet changeSet = set.get(i);
			if (changeSet.op == ChangeSetOperation.SET)
			{
				buf.append(StringUtil.sprintf("%s = ?", dbif.getDBKind().escapeIdentifier(changeSet.getFieldName())));
			} else {
				Object value = changeSet.getValue();
				// The test is a plain substring check on the upper-cased text, so any string
				// containing both words is treated as a subquery.
				if (value instanceof String && ((String)value).toUpperCase().contains("SELECT") && ((String)value).toUpperCase().contains("FROM"))
				{
					buf.append(StringUtil.sprintf("%s = %s + ( %s )", dbif.getDBKind().escapeIdentifier(changeSet.getFieldName()), dbif.getDBKind().escapeIdentifier(changeSet.getFieldName()), value));
				} else if (value instanceof Number)
				{
					Number number = (Number)value;
					if (number.doubleValue() < 0)
						buf.append(StringUtil.sprintf("%s = %s - ?", dbif.getDBKind().escapeIdentifier(changeSet.getFieldName()), dbif.getDBKind().escapeIdentifier(changeSet.getFieldName())));
					else
						buf.append(StringUtil.sprintf("%s = %s + ?", dbif.getDBKind().escapeIdentifier(changeSet.getFieldName()), dbif.getDBKind().escapeIdentifier(changeSet.getFieldName())));
				} else
					buf.append(StringUtil.sprintf("%s = %s + ?", dbif.getDBKind().escapeIdentifier(changeSet.getFieldName()), dbif.getDBKind().escapeIdentifier(changeSet.getFieldName())));
			}
		}

		// whereCond is appended verbatim and no values are bound for it. A null or blank condition
		// leaves the UPDATE without a WHERE, so every row is touched.
		if (whereCond != null && whereCond.trim().equals("") == false)
		{
			buf.append(" where ");
			buf.append(whereCond);
		}

		PreparedStatement pstmt = dbif.getPreparedStatement(buf.toString());

		// Parameters are bound in the order their placeholders were written, skipping inlined
		// subqueries, so the tests in both loops must agree.
		int idx = 1;
		for (int i = 0; i < set.size(); i++)
		{
			ChangeSet changeSet = set.get(i);
			Object value = changeSet.getValue();
			// sub-select adjustments are inlined into the sql and take no parameter
			if (!(changeSet.op == ChangeSetOperation.ADJUST && value instanceof String && ((String)value).toUpperCase().contains("SELECT") && ((String)value).toUpperCase().contains("FROM")))
			{
				if (value == null)
				{
					// A null value is bound as an SQL NULL typed VARCHAR, whatever the column's
					// type.
					pstmt.setNull(idx++, java.sql.Types.VARCHAR);
				} else if (value instanceof Number)
				{
					Number number = (Number)value;
					// The magnitude goes through a BigDecimal built from the number's string form,
					// so -2.5 binds 2.5; the SQL already carries the minus.
					if (changeSet.op == ChangeSetOperation.ADJUST && number.doubleValue() < 0)
						pstmt.setObject(idx++, new java.math.BigDecimal(number.toString()).abs());
					else
						pstmt.setObject(idx++, value);
				} else
				{
					// Kinds without a boolean type get Boolean values bound as 1 or 0.
					if (dbif.getDBKind().hasBooleanType() == false)
					{
						if (value.getClass().equals(Boolean.class) || value.getClass().equals(boolean.class))
						{
							Boolean bool = (Boolean)value;
							pstmt.setObject(idx ++, bool ? 1 : 0);
						} else 
							pstmt.setObject(idx ++, value);
					} else
						pstmt.setObject(idx ++, value);
				}
			}
		}
		return pstmt.executeUpdate();
	}

	/**
	 * Renders changes the same way as the whereCond form, but returns 0 at once for an empty
	 * change list and builds the WHERE from key entries as escaped col = ? joined by and. Key
	 * values are bound after all change values. With no keys, every row is updated. For example,
	 * name SET x and qty ADJUST 3 with key id 7 give update t set name = ?,qty = qty + ? where id
	 * = ?, bound x, 3, 7.
	 */
	public int updateSet(UaDBConnectionWrapper dbif, ArrayList<ChangeSet> set, Entry...keys) throws SQLException
	{
		if (set.size() == 0)
			return 0;
		StringBuilder buf = new StringBuilder();
		buf.append("update ").append(dbif.getDBKind().escapeIdentifier(getTableName())).append(" set ");

		for (int i = 0; i < set.size(); i++)
		{
			if (i != 0)
				buf.append(",");
			ChangeSet changeSet = set.get(i);
			if (changeSet.op == ChangeSetOperation.SET)
			{
				buf.append(dbif.getDBKind().escapeIdentifier(changeSet.getFieldName())).append(" = ?");
			} else {
				Object value = changeSet.getValue();
				if (value instanceof String && ((String)value).toUpperCase().contains("SELECT") && ((String)value).toUpperCase().contains("FROM"))
				{
					buf.append(dbif.getDBKind().escapeIdentifier(changeSet.getFieldName())).append(" = ").append(dbif.getDBKind().escapeIdentifier(changeSet.getFieldName())).append(" + ( ").append(value).append(" )");
				} else if (value instanceof Number)
				{
					Number number = (Number)value;
					if (number.doubleValue() < 0)
						buf.append(dbif.getDBKind().escapeIdentifier(changeSet.getFieldName())).append(" = ").append(dbif.getDBKind().escapeIdentifier(changeSet.getFieldName())).append(" - ?");
					else
						buf.append(dbif.getDBKind().escapeIdentifier(changeSet.getFieldName())).append(" = ").append(dbif.getDBKind().escapeIdentifier(changeSet.getFieldName())).append(" + ?");
				} else
					buf.append(dbif.getDBKind().escapeIdentifier(changeSet.getFieldName())).append(" = ").append(dbif.getDBKind().escapeIdentifier(changeSet.getFieldName())).append(" + ?");
			}
		}


		if (keys.length > 0)
		{
			buf.append(" where ");
			for (int i = 0; i < keys.length; i++)
			{
				if (i != 0)
					buf.append(" and ");
				buf.append(dbif.getDBKind().escapeIdentifier(keys[i].getKey())).append(" = ?");
			}
		}


		PreparedStatement pstmt = dbif.getPreparedStatement(buf.toString());
		int idx = 1;
		for (int i = 0; i < set.size(); i++)
		{
			ChangeSet changeSet = set.get(i);
			Object value = changeSet.getValue();
			// sub-select adjustments are inlined into the sql and take no parameter
			if (!(changeSet.op == ChangeSetOperation.ADJUST && value instanceof String && ((String)value).toUpperCase().contains("SELECT") && ((String)value).toUpperCase().contains("FROM")))
			{
				if (value == null)
				{
					pstmt.setNull(idx++, java.sql.Types.VARCHAR);
				} else if (value instanceof Number)
				{
					Number number = (Number)value;
					if (changeSet.op == ChangeSetOperation.ADJUST && number.doubleValue() < 0)
						pstmt.setObject(idx++, new java.math.BigDecimal(number.toString()).abs());
				else
					pstmt.setObject(idx++, value);
				} else
				{
					if (dbif.getDBKind().hasBooleanType() == false)
					{
						if (value.getClass().equals(Boolean.class) || value.getClass().equals(boolean.class))
						{
							Boolean bool = (Boolean)value;
							pstmt.setObject(idx ++, bool ? 1 : 0);
						} else 
							pstmt.setObject(idx ++, value);
					} else
						pstmt.setObject(idx ++, value);
				}
			}
		}

		// Key values are bound as given, without the Boolean-to-1/0 step used for change values.
		for (int i = 0; i < keys.length; i++)
		{
			pstmt.setObject(idx++, keys[i].getValue());
		}

		return pstmt.executeUpdate();
	}

	/**
	 * Deletes the row identified by the primary key values read from the instance. When no such
	 * entries are found it returns 0, so deleteFrom never runs without a condition here.
	 */
	public static int delete(UaDBConnectionWrapper dbif, DBTableClass tableInstance) throws SQLException
	{
		ArrayList<Entry> pkey = getPrimaryKeyEntries(tableInstance);
		if (pkey.size() > 0)
			return tableInstance.getTable().deleteFrom(dbif, pkey.toArray(new Entry[0]));
		return 0;
	}

	public static int deleteRecord(UaDBConnectionWrapper dbif, DBTableClass tableInstance) throws SQLException
	{
		return delete(dbif, tableInstance);
	}

	/**
	 * Same as the primary key form, but uses the named key's columns. An unknown keyName gives a
	 * null list, no entries, and a result of 0.
	 */
	public static int deleteRecord(UaDBConnectionWrapper dbif, DBTableClass tableInstance, String keyName) throws SQLException
	{
		ArrayList<Entry> pkey = getEntries(tableInstance, tableInstance.getTable().keys.get(keyName));
		if (pkey.size() > 0)
			return tableInstance.getTable().deleteFrom(dbif, pkey.toArray(new Entry[0]));
		return 0;
	}

	/**
	 * Deletes rows that match every given entry by equality. Entries naming no column, ignoring
	 * case, are skipped in both the SQL pass and the binding pass, which must agree. With no
	 * entries at all, every row is deleted through a plain Statement.
	 */
	public int deleteFrom(UaDBConnectionWrapper dbif, Entry...values) throws SQLException 
	{
		PreparedStatement pstmt;
		StringBuffer buf = new StringBuffer();
		int count = 0;

		for (int i = 0; i < values.length; i++)
		{
			if (count != 0)
				buf.append(" and ");
			if (hasColumnIgnoreCase(values[i].getKey()))
			{
				buf.append(StringUtil.sprintf("%s = ?", dbif.getDBKind().escapeIdentifier(values[i].getKey())));
				count ++;
			}
		}
		// count is reset so it can serve as the zero-based parameter position while binding.
		count = 0;

		if (values.length > 0)
		{
			String sql = StringUtil.sprintf("delete from %s where %s ", dbif.getDBKind().escapeIdentifier(tableName), buf.toString());
			pstmt = dbif.getPreparedStatement(sql);

			for (int i = 0; i < values.length; i++)
			{
				if (hasColumnIgnoreCase(values[i].getKey()))
				{
					pstmt.setObject(count + 1, values[i].getValue());
					count ++;
				}
			}
			return pstmt.executeUpdate();
		} else
		{
			String sql = StringUtil.sprintf("delete from %s", dbif.getDBKind().escapeIdentifier(tableName));
			Statement stmt = dbif.getStatement();
			try {
				int ret = stmt.executeUpdate(sql);
				return ret;
			} finally {
				stmt.close();
			}
		}
	}

	/**
	 * Turns the map into entries in its iteration order and inserts one row.
	 */
	public int insertInto(UaDBConnectionWrapper dbif, Map<String, Object> map) throws SQLException
	{
		ArrayList<Entry> entries = new ArrayList<Entry>();
		for (Map.Entry<String, Object> e: map.entrySet())
		{
			entries.add(new Entry(e.getKey(), e.getValue()));
		}
		return insertInto(dbif, entries);
	}

	/**
	 * Deletes by the map's primary-key columns. A map holding none of them yields no entries, and
	 * deleteFrom then deletes every row.
	 */
	public int deleteFromByPrimaryKey(DBConnection dbif, HashMap<String, Object> map) throws SQLException
	{
		ArrayList<Entry> entries = getPrimaryKeyEntries(map);
		return deleteFrom(dbif, entries.toArray(new Entry[0]));
	}

	/**
	 * Inserts one row. The result is the new key when the table has an auto-increment column and
	 * the update count otherwise. Entries are skipped if they name no column, hold null or an
	 * empty String, or repeat an earlier name with the same spelling, so the first value wins.
	 * When the kind has no native auto-increment, the next number is fetched from seq_<column>
	 * and, unless the caller supplied that column, added as the last column. That fetched number
	 * is returned even when the caller did supply the value.
	 */
	public int insertInto(UaDBConnectionWrapper dbif, Entry...values) throws SQLException
	{
		PreparedStatement pstmt;

		String sql = null;

		boolean usingSeq = false;
		String seqSql = null;
		int seqNo = -1;

		try {
			if (hasAutoIncrement)
			{
				if (dbif.getDBKind().hasAutoIncrementField() == false)
				{
					// seqNo stays -1 when the sequence query returns no row.
					seqSql = StringUtil.sprintf("select seq_%s.nextval from DUAL", autoIncreColumnName);
					pstmt = dbif.getPreparedStatement(seqSql);
					ResultSet rs = pstmt.executeQuery();
					try {
						if (rs.next())
						{
							seqNo = rs.getInt(1);
						}
					} finally {
						rs.close();
					}
				}
			}

			StringBuffer fields = new StringBuffer();
			StringBuffer value = new StringBuffer();

			boolean valueContainAutoIncre = false;

			HashSet<String> valueSet = new HashSet<String>();
			for (Entry entry: values)
			{
				if (hasColumnIgnoreCase(entry.getKey()) == false)
				{
					continue;
				}
				if (entry.getValue() == null)
					continue;
				if (entry.getValue() instanceof String && ((String)entry.getValue()).equals(""))
					continue;
				// Duplicates are detected by exact spelling, so "ID" and "id" both pass this check
				// and are both written.
				if (valueSet.contains(entry.getKey()))
				{
					continue;
				}
				valueSet.add(entry.getKey());
				if (fields.length() != 0)
				{
					fields.append(",");
					value.append(",");
				}
				fields.append(dbif.getDBKind().escapeIdentifier(entry.getKey()));
				value.append("?");

				if (hasAutoIncrement && entry.getKey().equalsIgnoreCase(autoIncreColumnName))
					valueContainAutoIncre = true;
			}

			// The sequence value goes last, so its placeholder is bound after the loop below.
			if (hasAutoIncrement && valueContainAutoIncre == false && dbif.getDBKind().hasAutoIncrementField() == false)
			{
				fields.append(",").append(autoIncreColumnName);
				value.append(",").append("?");
				usingSeq = true;
			}

			sql = new StringBuilder().append("insert into ").append(dbif.getDBKind().escapeIdentifier(tableName)).append(" ( ").append(fields).append(" ) values ( ").append(value).append(" )").toString();

			pstmt = null;
			if (hasAutoIncrement && dbif.getDBKind().hasAutoIncrementField())
			{
				pstmt = dbif.getPreparedStatement(sql, Statement.RETURN_GENERATED_KEYS);
			} else
				pstmt = dbif.getPreparedStatement(sql);

			// The second pass binds in the same order as the first; removing each name from
			// valueSet lets a name bind at most once.
			int idx = 1;
			for (Entry entry: values)
			{
				if (hasColumnIgnoreCase(entry.getKey()) == false)
					continue;
				if (entry.getValue() == null)
					continue;
				if (valueSet.contains(entry.getKey()) == false)
					continue;
				valueSet.remove(entry.getKey());
				if (dbif.getDBKind().hasBooleanType() == false)
				{
					if (entry.getValue().getClass().equals(Boolean.class) || entry.getValue().getClass().equals(boolean.class))
					{
						Boolean bool = (Boolean)entry.getValue();
						pstmt.setObject(idx, bool ? 1 : 0);
					} else
						pstmt.setObject(idx, entry.getValue());
				} else
					pstmt.setObject(idx, entry.getValue());
				idx ++;
			}

			if (hasAutoIncrement && valueContainAutoIncre == false && dbif.getDBKind().hasAutoIncrementField() == false)
			{
				pstmt.setObject(idx ++, seqNo);
			}

			int count = pstmt.executeUpdate();

			// With native auto-increment, the first generated key is returned, or 0 when the
			// driver supplies none.
			if (hasAutoIncrement)
			{
				int ret = 0;

				if (dbif.getDBKind().hasAutoIncrementField())
				{
					ResultSet genKey = pstmt.getGeneratedKeys();
					try {
						if (genKey.next())
						{
							ret = genKey.getInt(1);
						}
					} finally {
						genKey.close();
					}
					return ret;
				} else
					ret = seqNo;
				return ret;
			}
			return count;
		} catch (UniqueKeyException e)
		{
			uaLog.major("sql = %s", sql);
			for (Entry entry: values)
			{
				uaLog.major("entry %s = %s", entry.getKey(), entry.getValue());
			}
			if (usingSeq)
				uaLog.major("auto inc entry %s = %s", autoIncreColumnName, seqNo);
			e.setSequenceValue(seqNo);
			dbif.removePreparedStatement(sql);
			dbif.removePreparedStatement(seqSql);

			throw e;
		} catch (SQLException e)
		{
			uaLog.major("sql = %s", sql);
			for (Entry entry: values)
			{
				uaLog.major("entry %s = %s", entry.getKey(), entry.getValue());
			}
			if (usingSeq)
				uaLog.major("auto inc entry %s = %s", autoIncreColumnName, seqNo);
			dbif.removePreparedStatement(sql);

			throw e;
		}
	}

	/**
	 * Returns the column's constraint text, not its DBType, or null for an unknown or differently
	 * cased name.
	 */
	public String getType(String name)
	{
		if (columns.containsKey(name))
			return columns.get(name).constrains;
		return null;
	}

	public String getTableName()
	{
		return tableName;
	}

	public int insertInto(UaDBConnectionWrapper dbif, ArrayList<Entry> entries) throws SQLException
	{
		return insertInto(dbif, entries.toArray(new Entry[entries.size()]));
	}

	/**
	 * Runs selectFrom with the entries as equality filters and loads the whole result into a new
	 * DBTableInstance.
	 */
	public DBTableInstance loadTable(UaDBConnectionWrapper dbif, Entry...entries) throws SQLException
	{
		DBTableInstance instance = new DBTableInstance(this);
		instance.loadResultSet(selectFrom(dbif, entries));
		return instance;
	}

	/**
	 * Join columns for two tables: each pair from their keyColumns that match ignoring case, using
	 * table1's spelling. Duplicates in keyColumns produce repeated conditions.
	 */
	private static ArrayList<String> getCommonKeys(DBTableClass table1, DBTableClass table2)
	{
		ArrayList<String> ret = new ArrayList<String>();
		for (String pkey1: table1.getTable().keyColumns)
			for (String pkey2: table2.getTable().keyColumns)
				if (pkey1.equalsIgnoreCase(pkey2))
				{
					ret.add(pkey1);
				}
		return ret;
	}

	/**
	 * Selects rows where each non-null value of the instance equals its column, then builds one
	 * record per row with newRecord and fills it. Nulls drop out in selectFrom, so an instance
	 * with only nulls returns the whole table. Results are new records from newRecord, not copies
	 * of the instance's own class.
	 */
	public static <T extends DBTableClass> T[] fetchN(UaDBConnectionWrapper dbif, T tableInstance) throws SQLException, InvalidParameterException
	{
		ArrayList<T> ret = new ArrayList<T>();
		ArrayList<Entry> entry = getEntries(tableInstance);

		ResultSet rs = tableInstance.getTable().selectFrom(dbif, entry.toArray(new Entry[0]));
		try {
			while (rs.next())
			{
				T record = (T)tableInstance.getTable().newRecord();
				fillObjectFromResultSet(dbif, record, rs);
				ret.add(record);
			}
		} finally {
			rs.close();
		}

		// The array from newRecord(size) only supplies the runtime type and length; its slots are
		// overwritten by the list's records.
		return (T[])ret.toArray(tableInstance.getTable().newRecord(ret.size()));
	}

	/**
	 * Same as fetchN, filtering only by the named key's columns. An unknown keyName yields no
	 * filters and so every row.
	 */
	public static <T extends DBTableClass> T[] fetchN(UaDBConnectionWrapper dbif, String keyName, T tableInstance) throws SQLException, InvalidParameterException
	{
		ArrayList<T> ret = new ArrayList<T>();
		ArrayList<Entry> entry = getEntries(tableInstance, tableInstance.getTable().keys.get(keyName));

		ResultSet rs = tableInstance.getTable().selectFrom(dbif, entry.toArray(new Entry[0]));
		try {
			while (rs.next())
			{
				T record = (T)tableInstance.getTable().newRecord();
				fillObjectFromResultSet(dbif, record, rs);
				ret.add(record);
			}
		} finally {
			rs.close();
		}

		return (T[])ret.toArray(tableInstance.getTable().newRecord(ret.size()));
	}

	/**
	 * Looks the row up by primary key values and fills tableInstance itself from the first row,
	 * returning it. Returns null when no row matches; extra rows are ignored.
	 */
	public static <T extends DBTableClass> T fetchOne(UaDBConnectionWrapper dbif, T tableInstance) throws SQLException, InvalidParameterException
	{
		ArrayList<Entry> entry = getPrimaryKeyEntries(tableInstance);

		ResultSet rs = tableInstance.getTable().selectFrom(dbif, entry.toArray(new Entry[0]));
		try {
			if (rs.next())
			{
				fillObjectFromResultSet(dbif, tableInstance, rs);
			} else
				tableInstance = null;
		} finally {
			rs.close();
		}

		return tableInstance;
	}

	/**
	 * Same as fetchOne, using the named key's columns. An unknown keyName applies no filter, so
	 * the first row of the table is used.
	 */
	public static <T extends DBTableClass> T fetchOne(UaDBConnectionWrapper dbif, String keyName, T tableInstance) throws SQLException, InvalidParameterException
	{
		ArrayList<Entry> entry = getEntries(tableInstance, tableInstance.getTable().keys.get(keyName));

		ResultSet rs = tableInstance.getTable().selectFrom(dbif, entry.toArray(new Entry[0]));
		try {
			if (rs.next())
			{
				fillObjectFromResultSet(dbif, tableInstance, rs);
			} else
			{
				tableInstance = null;
			}
		} finally {
			rs.close();
		}

		return tableInstance;
	}

	/**
	 * Creates a WildTable bound to this schema. When no holder is known yet, UpdatableTable's
	 * record field becomes this schema's recordHolder for all later calls, so later fills store
	 * values in a DBRecord. A reflection failure is logged and null is returned.
	 */
	public UpdatableRecord newRecord()
	{
		try {
			if (recordHolder == null)
			{
				recordHolder = UpdatableTable.class.getDeclaredField("record");
				recordHolder.setAccessible(true);
			}
			return new WildTable(this);
		} catch (Exception e)
		{
			uaLog.printStackTrace(e);
		}
		return null;
	}

	/**
	 * size new records; a failed creation leaves a null slot.
	 */
	public UpdatableRecord[] newRecord(int size)
	{
		ArrayList<UpdatableRecord> tables = new ArrayList<UpdatableRecord>();
		for (int i = 0; i < size; i++)
		{
			tables.add(newRecord());
		}

		return tables.toArray(new UpdatableRecord[0]);
	}

	/**
	 * Joins several tables with select * from a , b and so on. The WHERE first equates each pair's
	 * common key columns as table.column = table.column. It then adds table.column = ? for every
	 * value in each instance's held record and every non-null DBField field. For example, tables a
	 * and b sharing id, with a.name set, give select * from a , b where a.id = b.id and a.name =
	 * ?.
	 */
	public static ResultSet selectFromTables(UaDBConnectionWrapper dbif, DBTableClass ... annotatedTable) throws SQLException
	{
		StringBuilder buf = new StringBuilder();
		buf.append("select * from ");
		for (int i = 0; i < annotatedTable.length; i++)
		{
			if (i != 0)
				buf.append(" , ");

			buf.append(annotatedTable[i].getTable().getTableName());
		}

		StringBuilder where = new StringBuilder();

		for (int i = 0; i < annotatedTable.length - 1; i++)
		{
			for (int j = i + 1; j < annotatedTable.length; j++)
			{
				ArrayList<String> pkeys = getCommonKeys(annotatedTable[i], annotatedTable[j]);
				for (String pkey: pkeys)
				{
					if (where.length() != 0)
						where.append(" and ");
					where.append(StringUtil.sprintf("%s.%s = %s.%s", annotatedTable[i].getTable().getTableName(),
							pkey, annotatedTable[j].getTable().getTableName(), pkey));
				}
			}
		}

		ArrayList<Object> values = new ArrayList<Object>();
		for (DBTableClass table: annotatedTable)
		{
			if (table.getTable().recordHolder != null)
			{
				try {
					DBRecord record = (DBRecord)table.getTable().recordHolder.get(table);
					if (record != null)
					{
						String[] columns;
						for (String column: columns = record.getColumnNames())
						{
							if (table.getTable().hasColumnIgnoreCase(column))
							{
								if (where.length() != 0)
									where.append(" and ");
								where.append(StringUtil.sprintf("%s.%s = ?", table.getTable().getTableName(), column));
								values.add(record.get(column));
							}
						}
					}
				} catch (Exception e)
				{
					uaLog.printStackTrace(e);
				}
			}

			// Fields are read even when a record holder was also used, so both sources can add
			// conditions.
			Collection<Field> fields = table.getTable().annotatedField.values();
			for (Field field: fields)
			{
				try {
					Object value = field.get(table);
					if (value != null)
					{
						if (where.length() != 0)
							where.append(" and ");
						where.append(StringUtil.sprintf("%s.%s = ?", table.getTable().getTableName(), field.getName()));
						values.add(value);
					}
				} catch (Exception e)
				{
					uaLog.printStackTrace(e);
				}
			}
		}

		if (where.length() > 0)
			buf.append(" where ").append(where.toString());

		PreparedStatement pstmt = dbif.getPreparedStatement(buf.toString());
		int idx = 1;
		// Values are bound as they are, without the Boolean-to-1/0 conversion.
		for (Object value: values)
			pstmt.setObject(idx ++, value);

		return pstmt.executeQuery();
	}

	/**
	 * Builds select * with one escaped col = ? per entry whose value is not null, joined by and.
	 * Null-valued entries impose no condition, and when none remain every row is returned. Entry
	 * keys are not checked against the columns. The binding loop skips the same null entries, so
	 * placeholders and values line up. The returned ResultSet is closed by the callers.
	 */
	public ResultSet selectFrom(UaDBConnectionWrapper dbif, Entry...entries) throws SQLException
	{
		PreparedStatement pstmt;
		StringBuilder buf = new StringBuilder();

		StringBuilder sql = new StringBuilder();
		if (entries != null && entries.length > 0)
		{
			for (Entry entry: entries)
			{
				if (entry.getValue() != null)
				{
					if ( buf.length() > 0)
						buf.append(" and ");
					buf.append(dbif.getDBKind().escapeIdentifier(entry.getKey())).append(" = ?");
				}
			}
			sql.append("select * from ").append(dbif.getDBKind().escapeIdentifier(tableName));
			if (buf.length() > 0)
				sql.append(" where ").append(buf.toString());
		} else
			sql.append("select * from ").append(dbif.getDBKind().escapeIdentifier(tableName));

		pstmt = dbif.getPreparedStatement(sql.toString());

		if (entries != null)
		{
			int idx = 1;
			for (Entry entry: entries)
			{
				if (entry.getValue() != null)
				{
					if (dbif.getDBKind().hasBooleanType() == false)
					{
						if (entry.getValue().getClass().equals(Boolean.class) || entry.getValue().getClass().equals(boolean.class))
						{
							Boolean bool = (Boolean)entry.getValue();
							pstmt.setObject(idx, bool ? 1 : 0);
						} else
							pstmt.setObject(idx, entry.getValue());
					} else
						pstmt.setObject(idx, entry.getValue());

					idx ++;
				}
			}
		}

		ResultSet rs = pstmt.executeQuery();
		return rs;
	}

	/**
	 * Imports rows from the ConfigReader section TABLE_ plus the upper-cased table name, e.g.
	 * TABLE_ORDERS for orders. Each record's fields map to columns by position in columnsArray,
	 * and extra fields are ignored. The literal NULL leaves a column out. Every value is inserted
	 * as a String. dumpTableToFile writes the same section name, column order and NULL marker.
	 */
	public void insertFromFile(UaDBConnectionWrapper dbif, String file) throws FileNotFoundException, NotFoundException, SQLException
	{
		ConfigReader reader = new ConfigReader(file);
		reader.findSection(StringUtil.sprintf("TABLE_%s", tableName.toUpperCase()));

		String[] record;
		while ((record = reader.readRecord()) != null)
		{
			ArrayList<Entry> entries = new ArrayList<Entry>();
			for (int i = 0; i < record.length && i < columnsArray.size(); i++)
			{
				if (record[i].equals("NULL") == false)
					entries.add(new Entry(columnsArray.get(i).columnName, record[i]));
			}

			insertInto(dbif, entries);
		}
	}

	/**
	 * Writes a [TABLE_<NAME>] header and a # line of tab-separated column names. Each row follows
	 * as tab-separated getString values in columnsArray order, with NULL for SQL nulls. The writer
	 * is closed even when the query fails.
	 */
	public void dumpTableToFile(UaDBConnectionWrapper dbif, String file) throws SQLException, FileNotFoundException
	{
		PrintWriter writer = new PrintWriter(new File(file));
		try {
			writer.printf("[TABLE_%s]\n", tableName.toUpperCase());
			writer.printf("#");
			for (int i = 0; i < columnsArray.size(); i++)
			{
				if (i != 0)
					writer.printf("\t");
				writer.printf("%s", columnsArray.get(i).columnName);
			}
			writer.printf("\n");

			// selectFrom with no entries selects every row.
			ResultSet rs = selectFrom(dbif);
			try {
				while (rs.next())
				{
					for (int i = 0; i < columnsArray.size(); i++)
					{
						if (i != 0)
							writer.printf("\t");
						String cell = rs.getString(columnsArray.get(i).columnName);
						writer.printf("%s", cell == null ? "NULL" : cell);
					}
					writer.printf("\n");
				}
			} finally {
				rs.close();
			}
		} finally {
			writer.close();
		}
	}

	/**
	 * One table row per column: name, type with (size) when size is positive, constraint text, Y
	 * for auto increment and Y for primary key membership, under a "Table : name" heading.
	 */
	public String toString()
	{
		StringTableFormatter table = new StringTableFormatter("Column Name", "Column Type", "constraints", "auto increment", "primary key");

		for (Column column: columnsArray)
		{
			table.addCell(column.columnName);
			if (column.columnSize > 0)
				table.addCell(column.columnType + "(" + column.columnSize + ")");
			else
				table.addCell(column.columnType);
			table.addCell(column.constrains);
			table.addCell(column.auto_increment ? "Y" : "");
			if (primary_keys.contains(column.columnName))
				table.addCell("Y");
			else
				table.addCell("");
		}
		return new StringBuilder("Table : ").append(tableName).append("\n").append(table.toString()).toString();
	}

	/**
	 * Instantiates annotationClass for the first matching row and fills it. Returns null when no
	 * row matches or when creating it fails; that failure is only logged.
	 */
	public Object selectOne(UaDBConnectionWrapper dbif, Entry...keys) throws SQLException
	{
		ResultSet rs = selectFrom(dbif, keys);
		try {
			Object ret = null;
			if (rs.next())
			{
				try {
					ret = annotationClass.newInstance();
					fillObjectFromResultSet(dbif, (DBTableClass)ret, rs);
				} catch (Exception e)
				{
					uaLog.printStackTrace(e);
				}
			}
			return ret;
		} finally {
			rs.close();
		}
	}

	/**
	 * Does the same for every row; rows whose object cannot be created or filled are logged and
	 * left out. arr supplies the array type, as with List.toArray.
	 */
	public <T> T[] selectList(UaDBConnectionWrapper dbif, T[] arr, Entry...keys) throws SQLException
	{
		ArrayList<T> ret = new ArrayList<T>();

		ResultSet rs = selectFrom(dbif, keys);
		try {
			while (rs.next())
			{
				try {
					Object obj = annotationClass.newInstance();
					fillObjectFromResultSet(dbif, (DBTableClass)obj, rs);
					ret.add((T)obj);
				} catch (Exception e)
				{
					uaLog.printStackTrace(e);
				}
			}
		} finally {
			rs.close();
		}
		return ret.toArray(arr);
	}

	/**
	 * Uses annotationClass when present and a WildTable from newRecord otherwise, then fills it.
	 * On failure it returns null or the partly filled object.
	 */
	public Object getObjectFromResultSet(UaDBConnectionWrapper dbif, ResultSet rs)
	{
		Object ret = null;

		try {
			if (annotationClass != null)
				ret = annotationClass.newInstance();
			else
				ret = newRecord();
			fillObjectFromResultSet(dbif, (DBTableClass)ret, rs);
		} catch (Exception e)
		{
			uaLog.printStackTrace(e);
		}

		return ret;
	}

	/**
	 * Copies the current row into object. With a record holder, the row goes into the held
	 * DBRecord, which is created and stored if absent, and annotated and related fields are left
	 * alone. Otherwise each DBField field is read by its name and the primary key fields are
	 * collected. Each DBRelation field is then filled by querying the related class's table for
	 * rows whose parent-key columns equal this object's values. UpdatableRecord objects then
	 * record their current state through setOriginal.
	 */
	public static void fillObjectFromResultSet(UaDBConnectionWrapper dbif, DBTableClass object, ResultSet rs) throws InvalidParameterException, SQLException
	{

		// Filled by fillField with the primary key fields, in annotatedField's HashMap order, and
		// used as the relation join columns.
		ArrayList<Field> keyFields = new ArrayList<Field>();

		if (object.getTable().recordHolder != null)
		{
			try {
				DBRecord record = (DBRecord)object.getTable().recordHolder.get(object);
				if (record != null)
				{
					record.setResult(object.getTable().columnsArray, rs);
				} else
				{
					record = new DBRecord();
					record.setResult(object.getTable().columnsArray, rs);
					object.getTable().recordHolder.set(object, record);
				}
			} catch (Exception e)
			{
				uaLog.printStackTrace(e);
			}
			if (object instanceof UpdatableRecord)
			{
				((UpdatableRecord)object).setOriginal();
			}
			return;
		}

		Collection<Field> fields = object.getTable().annotatedField.values();
		for (Field field: fields)
		{
			DBField column = object.getTable().fieldAnnotation.get(field.getName());
			if (column != null)
			{
				object.getTable().fillField(object, rs, keyFields, field, column);
			}
		}

		fields = object.getTable().relatedField.values();
		for (Field field: fields)
		{
			DBRelation relation = object.getTable().relationAnnotation.get(field.getName());
			if (relation != null)
			{
				field.setAccessible(true);
				Class relatedClass = relation.related_table();
				String tableName = getTableName(relatedClass);
				StringBuilder buf = new StringBuilder();
				String sql = StringUtil.sprintf("select * from %s", tableName);
				buf.append(sql);
				// With no key fields there is no WHERE, so every row of the related table is
				// loaded. The related table must have columns named like the parent's key fields.
				if (keyFields.size() > 0)
					buf.append(" where ");
				for (int i = 0; i < keyFields.size(); i++)
				{
					if (i != 0)
						buf.append(" and ");
					buf.append(StringUtil.sprintf("%s = ?", keyFields.get(i).getName()));
				}

				PreparedStatement pstmt = dbif.getPreparedStatement(buf.toString());
				for (int i = 0; i < keyFields.size(); i++)
				{
					try {
						pstmt.setObject(i + 1, keyFields.get(i).get(object));
					} catch (Exception e)
					{
						uaLog.printStackTrace(e);
					}
				}
				ResultSet ars = pstmt.executeQuery();
				try {
					// An array field is gathered in an ArrayList first. An interface field
					// assignable from ArrayList, such as List or Collection, gets an ArrayList;
					// one assignable from HashSet, such as Set, gets a HashSet; any other type is
					// made with its no-argument constructor. A field that is neither array nor
					// collection is set once per row, so the last row wins.
					Collection list = null;
					if (field.getType().isArray())
						list = new ArrayList();
					else
					{
						Object obj;
						if (field.getType().isInterface() && field.getType().isAssignableFrom(ArrayList.class))
							obj = new ArrayList();
						else if (field.getType().isInterface() && field.getType().isAssignableFrom(HashSet.class))
							obj = new HashSet();
						else
							obj = field.getType().newInstance();
						if (obj instanceof Collection)
						{
							list = (Collection)obj;
						}
					}
					while (ars.next())
					{
						// Rows whose related object is not a DBTableClass are skipped.
						Object childObj = relatedClass.newInstance();
						if (childObj instanceof DBTableClass)
						{
							DBTableClass relatedTable = (DBTableClass)childObj;
							fillObjectFromResultSet(dbif, relatedTable, ars);
							if (list != null)
								list.add(childObj);
							else
								field.set(object, childObj);
						}
					}
					if (field.getType().isArray())
					{
						// Array.newInstance gives a zero-length array of the component type, so
						// toArray returns a correctly typed array.
						field.set(object, list.toArray((Object[])Array.newInstance(field.getType().getComponentType(), 0)));
					} else if (list != null)
					{
						field.set(object, list);
					}
				} catch (Exception e)
				{
					uaLog.printStackTrace(e);
				} finally {
					ars.close();
				}
			}
		}

		if (object instanceof UpdatableRecord)
		{
			((UpdatableRecord)object).setOriginal();
		}
		return;
	}

	/**
	 * Reads the column named like the field and converts it by field type. Enums use Enum.valueOf
	 * on the stored text, and an unknown name logs and sets null. int, long and boolean use the
	 * typed getters, so SQL NULL leaves 0 or false in primitives but null in wrappers. Anything
	 * else uses getObject. Primary key fields join keyFields even if reading fails, and any other
	 * failure is logged while the field keeps its old value.
	 */
	private <T> void fillField(T object, ResultSet rs, ArrayList<Field> keyFields, Field field, DBField column)
	{
		if (column.primary_key())
			keyFields.add(field);

		try {
			Object obj = null;
			if (field.getType().isEnum())
			{
				String value = rs.getString(field.getName());

				try {
					obj = Enum.valueOf((Class)field.getType(), value);
				} catch (IllegalArgumentException e)
				{
					uaLog.major("%s is not enum value of %s", value, field.getType().getName());
					obj = null;
				}
			} else if (field.getType().equals(int.class) || field.getType().equals(Integer.class))
			{
				obj = rs.getInt(field.getName());
				if (rs.wasNull() && field.getType().equals(Integer.class))
					obj = null;
			} else if (field.getType().equals(long.class) || field.getType().equals(Long.class))
			{
				obj = rs.getLong(field.getName());
				if (rs.wasNull() && field.getType().equals(Long.class))
					obj = null;
			} else if (field.getType().equals(boolean.class) || field.getType().equals(Boolean.class))
			{
				obj = rs.getBoolean(field.getName());
				if (rs.wasNull() && field.getType().equals(Boolean.class))
					obj = null;
			} else
			{
				obj = rs.getObject(field.getName());
				if (rs.wasNull())
					obj = null;
			}
			field.set(object, obj);
		} catch (Exception e)
		{
			uaLog.printStackTrace(e);
		}
	}

	/**
	 * Name from the Table annotation; a class without one makes table null, so the call throws
	 * NullPointerException.
	 */
	public static String getTableName(Class annotatedClass)
	{
		Table table = (Table)annotatedClass.getAnnotation(Table.class);
		return table.name();
	}

	/**
	 * Copies each key field's value from source to the field of the same name declared directly on
	 * the destination's class. A missing field or type mismatch is logged and that key skipped.
	 * insertInto uses this to give child rows their parent's key before inserting them.
	 */
	public static void copyPrimaryKeyValuesToObject(Object sourceRecord, ArrayList<Field> keyFields, Object destRecord)
	{
		for (Field field: keyFields)
		{
			try {
				Field target = destRecord.getClass().getDeclaredField(field.getName());
				target.setAccessible(true);

				target.set(destRecord, field.get(sourceRecord));
			} catch (Exception e)
			{
				uaLog.printStackTrace(e);
			}
		}
	}

	/**
	 * Returns the DBField field's value when columnName names an annotated field in exact case;
	 * otherwise the held DBRecord's value, or null without a holder or record. It reads object's
	 * own schema, not this one.
	 */
	public Object getColumnValue(DBTableClass object, String columnName)
	{
		try {
			Field field = object.getTable().annotatedField.get(columnName);

			if (field != null && object.getTable().fieldAnnotation.get(columnName) != null)
				return field.get(object);
			else
			{
				if (object.getTable().recordHolder == null)
					return null;
				DBRecord record = (DBRecord)object.getTable().recordHolder.get(object);
				if (record == null)
					return null;
				return record.get(columnName);
			}
		} catch (Exception e)
		{
			uaLog.printStackTrace(e);
		}
		return null;
	}

	/**
	 * Live key set of the exact-name map in no fixed order; getColumns gives declaration order.
	 */
	public Collection<String> getColumnNames()
	{
		return columns.keySet();
	}

	/**
	 * Counterpart of getColumnValue. It sets the annotated field, or stores the value in the held
	 * DBRecord, creating and attaching one if needed. The loop over declared fields only gates
	 * that branch: it stores once and returns. Nothing happens when the class declares no fields
	 * or has no record holder.
	 */
	public void setColumnValue(DBTableClass object, String columnName, Object value)
	{
		try {
			Field field = object.getTable().annotatedField.get(columnName);
			if (field != null && object.getTable().fieldAnnotation.get(columnName) != null)
			{
				field.set(object, value);
			} else
			{
				Field[] fields = object.getClass().getDeclaredFields();

				for (Field f: fields)
				{
					if (object.getTable().recordHolder != null)
					{
						DBRecord record = (DBRecord)object.getTable().recordHolder.get(object);
						if (record == null)
						{
							record = new DBRecord();
							object.getTable().recordHolder.set(object, record);
						}
						record.set(columnName, value);
						return;
					}
				}
			}
		} catch (Exception e)
		{
			uaLog.printStackTrace(e);
		}
	}

	/**
	 * Gives a DBRecord of the object's values. With a record holder, this is clone() of the held
	 * record, or an empty record if cloning fails, e.g. when none is held. Otherwise there is one
	 * entry per DBField field, keyed by field name.
	 */
	public DBRecord convert(DBTableClass object)
	{
		DBRecord record = new DBRecord();
		if (object.getTable().recordHolder != null)
		{
			try {
				DBRecord data = (DBRecord)object.getTable().recordHolder.get(object);
				record = (DBRecord)data.clone();
			} catch (Exception e)
			{
				uaLog.printStackTrace(e);
			}
			return record;
		}

		Collection<Field> fields = object.getTable().annotatedField.values();
		for (Field field: fields)
		{
			DBField column = object.getTable().fieldAnnotation.get(field.getName());
			if (column != null)
			{
				try {
					record.set(field.getName(), field.get(object));
				} catch (Exception e)
				{
					uaLog.printStackTrace(e);
				}
			}
		}

		return record;
	}

	/**
	 * Case-insensitive, unlike setPrimaryKey's exact match; with key Id, both "ID" and "id" return
	 * true.
	 */
	public boolean isPrimaryKey(String name)
	{
		for (String key: primary_keys)
		{
			if (key.equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	/**
	 * Compares original with the object's current values and issues one UPDATE keyed by the
	 * primary key. Held-record columns known to the table are checked first, then every DBField
	 * field the same way. The set list is appended to, so the caller can inspect the changes. The
	 * result is the update count, 0 with a log message when no key value was found, or -1 when
	 * nothing changed.
	 */
	public int updateSet(UaDBConnectionWrapper dbif, DBTableClass object, DBRecord original, ArrayList<ChangeSet> set) throws SQLException
	{
		ArrayList<Entry> primary_key = new ArrayList<Entry>();

		if (object.getTable().recordHolder != null)
		{
			try {
				DBRecord newRecord = (DBRecord)object.getTable().recordHolder.get(object);
				if (newRecord != null)
				{
					for (String columnName: newRecord.getColumnNames())
					{
						if (object.getTable().hasColumnIgnoreCase(columnName))
						{
							Object original_value = original.get(columnName);
							if (original_value != null)
							{
								if (object.getTable().isPrimaryKey(columnName))
									primary_key.add(new Entry(columnName, original_value));

								if (original_value.equals(newRecord.get(columnName)) == false)
								{
									ChangeSet changeSet = new ChangeSet(ChangeSetOperation.SET, columnName, newRecord.get(columnName));
									set.add(changeSet);
								}
							} else
							{
								if (newRecord.get(columnName) != null)
								{
									// A clear original marks a fresh object: its key values pick
									// out the row instead of being written.
									if (original.isClear() && object.getTable().isPrimaryKey(columnName) && newRecord.get(columnName) != null)
									{
										primary_key.add(new Entry(columnName, newRecord.get(columnName)));
									} else
									{
										ChangeSet changeSet = new ChangeSet(ChangeSetOperation.SET, columnName, newRecord.get(columnName));
										set.add(changeSet);
									}
								}
							}
						}
					}
				}
			} catch (Exception e)
			{
				uaLog.printStackTrace(e);
			}
		}

		Collection<Field> fields = object.getTable().annotatedField.values();

		for (Field field: fields)
		{
			DBField column = object.getTable().fieldAnnotation.get(field.getName());
			if (column != null)
			{
				try {
					if (column.primary_key())
					{
						if (original.isClear())
						{
							Object value = field.get(object);
							if (value != null)
								primary_key.add(new Entry(field.getName(), value));
						} else
							primary_key.add(new Entry(field.getName(), original.get(field.getName())));
					}
					// Key fields are compared too, so a changed key is written with SET while the
					// WHERE uses the original value.
					Object original_value = original.get(field.getName());
					if (original_value != null)
					{
						if (original_value.equals(field.get(object)) == false)
						{
							ChangeSet changeSet = new ChangeSet(ChangeSetOperation.SET, field.getName(), field.get(object));
							set.add(changeSet);
						}
					} else
					{
						{
							// A null original always produces a SET, even when the current value
							// is null as well; only a key field of a fresh object is left out.
							if (column.primary_key() && original.isClear())
							{

							} else
							{
								ChangeSet changeSet = new ChangeSet(ChangeSetOperation.SET, field.getName(), field.get(object));
								set.add(changeSet);
							}
						}
					}
				} catch (Exception e)
				{
					uaLog.printStackTrace(e);
				}
			}
		}

		if (primary_key.size() == 0)
		{
			uaLog.major("can't know which tuple should updated. no primary keys");
			uaLog.major(object);
			return 0;
		}
		if (set.size() > 0)
		{
			return object.getTable().updateSet(dbif, set, primary_key.toArray(new Entry[0]));
		} else
			return -1;
	}

	/**
	 * Convenience form that discards the change list.
	 */
	public int updateSet(UaDBConnectionWrapper dbif, DBTableClass object, DBRecord original) throws SQLException
	{
		return updateSet(dbif, object, original, new ArrayList<ChangeSet>());
	}

	/**
	 * Collects values for the listed columns. Non-null values come first from the held DBRecord,
	 * matched exactly. Then come all DBField fields whose name is in the list ignoring case, nulls
	 * included, with enum fields giving their name() text. A null list gives no entries.
	 */
	private static ArrayList<Entry> getEntries(DBTableClass object, StringArrayList columnList)
	{
		ArrayList<Entry> columnEntries = new ArrayList<Entry>();
		if (columnList == null)
			return columnEntries;

		if (object.getTable().recordHolder != null)
		{
			try {
				DBRecord record = (DBRecord)object.getTable().recordHolder.get(object);
				if (record != null)
				{
					for (String ele: columnList)
					{
						Object value = record.get(ele);
						if (value != null)
							columnEntries.add(new Entry(ele, record.get(ele)));
					}
				}
			} catch (Exception e)
			{
				uaLog.printStackTrace(e);
			}
		}

		Field[] fields = object.getClass().getDeclaredFields();
		for (Field field: fields)
		{
			DBField column = (DBField)field.getAnnotation(DBField.class);
			if (column != null)
			{
				try {
					field.setAccessible(true);
					if (field.getType().isEnum())
					{
						if (columnList.containsIgnoreCase(field.getName()))
							columnEntries.add(new Entry(field.getName(), ((Enum)field.get(object)).name()));
					} else
					{
						if (columnList.containsIgnoreCase(field.getName()))
							columnEntries.add(new Entry(field.getName(), field.get(object)));
					}
				} catch (Exception e)
				{
					uaLog.printStackTrace(e);
				}
			}
		}
		return columnEntries;
	}

	/**
	 * Entries for map keys that are primary key columns, ignoring case, in the map's iteration
	 * order.
	 */
	public ArrayList<Entry> getPrimaryKeyEntries(Map<String, Object> map)
	{
		ArrayList<Entry> primary_keys = new ArrayList<Entry>();
		for (String column: map.keySet())
		{
			if (isPrimaryKey(column))
			{
				primary_keys.add(new Entry(column, map.get(column)));
			}
		}
		return primary_keys;
	}

	/**
	 * Primary key values from two sources: every column of the held DBRecord that isPrimaryKey,
	 * nulls included, and every DBField field marked primary_key, with enums as name() text. Both
	 * sources are scanned, so one column can appear twice.
	 */
	public static ArrayList<Entry> getPrimaryKeyEntries(DBTableClass object)
	{
		ArrayList<Entry> primary_keys = new ArrayList<Entry>();

		if (object.getTable().recordHolder != null)
		{
			try {
				DBRecord record = (DBRecord)object.getTable().recordHolder.get(object);
				if (record != null)
				{
					for (String column: record.getColumnNames())
					{
						if (object.getTable().isPrimaryKey(column))
						{
							primary_keys.add(new Entry(column, record.get(column)));
						}
					}
				}
			} catch (Exception e)
			{
				uaLog.printStackTrace(e);
			}
		}

		Field[] fields = object.getClass().getDeclaredFields();

		for (Field field: fields)
		{
			DBField column = (DBField)field.getAnnotation(DBField.class);
			if (column != null)
			{
				try {
					field.setAccessible(true);
					if (field.getType().isEnum())
					{
						if (column.primary_key())
							primary_keys.add(new Entry(field.getName(), ((Enum)field.get(object)).name()));
					} else
					{
						if (column.primary_key())
							primary_keys.add(new Entry(field.getName(), field.get(object)));
					}
				} catch (Exception e)
				{
					uaLog.printStackTrace(e);
				}
			}
		}

		return primary_keys;
	}

	/**
	 * All of the object's values, record columns first and then DBField fields, nulls included;
	 * selectFrom drops the nulls later.
	 */
	public static ArrayList<Entry> getEntries(DBTableClass object)
	{
		ArrayList<Entry> entries = new ArrayList<Entry>();

		if (object.getTable().recordHolder != null)
		{
			try {
				DBRecord record = (DBRecord)object.getTable().recordHolder.get(object);
				if (record != null)
				{
					for (String column: record.getColumnNames())
					{
						entries.add(new Entry(column, record.get(column)));
					}
				}
			} catch (Exception e)
			{
				uaLog.printStackTrace(e);
			}
		}

		Field[] fields = object.getClass().getDeclaredFields();
		for (Field field: fields)
		{
			DBField column = (DBField)field.getAnnotation(DBField.class);
			if (column != null)
			{
				try {
					field.setAccessible(true);
					if (field.getType().isEnum())
					{
						entries.add(new Entry(field.getName(), ((Enum)field.get(object)).name()));
					} else
					{
						entries.add(new Entry(field.getName(), field.get(object)));
					}
				} catch (Exception e)
				{
					uaLog.printStackTrace(e);
				}
			}
		}
		return entries;
	}


	/**
	 * Inserts the object's row and then its related child rows. An object with a record holder
	 * inserts only the held record's columns and returns that result at once. Otherwise each
	 * DBField field becomes an entry, with enums as their name. Each DBRelation child, or each
	 * element of a collection or array, gets the parent's primary key values copied in and is
	 * inserted. The generated key is not written back, so children get the key fields as they
	 * were.
	 */
	public int insertInto(UaDBConnectionWrapper dbif, DBTableClass object) throws InvalidParameterException, SQLException
	{
		int numInsert = 0;


		ArrayList<Entry> entries = new ArrayList<Entry>();
		ArrayList<Field> primary_keys = new ArrayList<Field>();

		if (object.getTable().recordHolder != null)
		{
			try {
				DBRecord record = (DBRecord)object.getTable().recordHolder.get(object);
				if (record != null)
				{
					for (String column: record.getColumnNames())
					{
						entries.add(new Entry(column, record.get(column)));
					}
				}
			} catch (Exception e)
			{
				uaLog.printStackTrace(e);
			}
			return insertInto(dbif, entries);
		}

		Field[] fields = object.getClass().getDeclaredFields();

		for (Field field: fields)
		{
			DBField column = (DBField)field.getAnnotation(DBField.class);
			if (column != null)
			{
				if (column.primary_key())
					primary_keys.add(field);
				try {
					field.setAccessible(true);
					if (field.getType().isEnum())
					{
						entries.add(new Entry(field.getName(), ((Enum)field.get(object)).name()));
					} else
					{
						entries.add(new Entry(field.getName(), field.get(object)));
					}
				} catch (Exception e)
				{
					uaLog.printStackTrace(e);
				}
			}
		}

		numInsert = insertInto(dbif, entries);
		if (hasAutoIncrement)
			numInsert = 1;

		fields = object.getClass().getDeclaredFields();
		for (Field field: fields)
		{
			try {
				DBRelation relation = (DBRelation)field.getAnnotation(DBRelation.class);
				if (relation != null)
				{
					// A fresh DBTableSchema is built per relation field, reflecting over the
					// related class each time.
					DBTableSchema otherTable = new DBTableSchema(relation.related_table());
					field.setAccessible(true);
					Object something = field.get(object);
					if (something != null)
					{
						if (something instanceof Iterable)
						{
							for (Object child: (Iterable)something)
							{
								copyPrimaryKeyValuesToObject(object, primary_keys, child);
								numInsert += otherTable.insertInto(dbif, (DBTableClass)child);
							}
						} else if (something.getClass().isArray())
						{
							for (Object child: (Object[])something)
							{
								copyPrimaryKeyValuesToObject(object, primary_keys, child);
								numInsert += otherTable.insertInto(dbif, (DBTableClass)child);
							}
						} else
						{
							copyPrimaryKeyValuesToObject(object, primary_keys, something);
							numInsert += otherTable.insertInto(dbif, (DBTableClass)something);
						}
					}
				}
			} catch (Exception e)
			{
				uaLog.printStackTrace(e);
			}
		}
		return numInsert;
	}

	/**
	 * Reads up to limit rows whose key columns lie between startTable's and endTable's values.
	 * keyName picks a named key, or the primary key when it equals "primary_key" in any case and
	 * no named key has that name. Any other name throws InvalidParameterException. selectRange
	 * puts the limit into the SQL only for some kinds; the loop enforces it for all.
	 */
	public static <T extends DBTableClass> T[] fetchRecords(UaDBConnectionWrapper dbif, String keyName, T startTable, T endTable, int limit) throws SQLException, InvalidParameterException
	{
		ArrayList<T> records = new ArrayList<T>();

		StringArrayList startKeys = new StringArrayList(), endKeys = new StringArrayList();
		if (startTable.getTable().keys.containsKey(keyName))
			startKeys = startTable.getTable().keys.get(keyName);
		else if (keyName.compareToIgnoreCase("primary_key") == 0)
			startKeys = startTable.getTable().primary_keys;
		else
			throw new InvalidParameterException("unknown key name");

		if (endTable.getTable().keys.containsKey(keyName))
			endKeys = endTable.getTable().keys.get(keyName);
		else if (keyName.compareToIgnoreCase("primary_key") == 0)
			endKeys = endTable.getTable().primary_keys;
		else
			throw new InvalidParameterException("unknown key name");

		// The two entry lists can differ in length when held-record values are null on one side,
		// and selectRange rejects unequal lengths.
		ArrayList<Entry> sEntry = getEntries(startTable, startKeys);
		ArrayList<Entry> eEntry = getEntries(endTable, endKeys);

		ResultSet rs = startTable.getTable().selectRange(dbif, sEntry.toArray(new Entry[0]), eEntry.toArray(new Entry[0]), limit);
		try {
			int count = 0;
			// rs.next() runs before the count test, so one row beyond the limit may be fetched but
			// is never used.
			while (rs.next() && count < limit)
			{
				T record = (T)startTable.getTable().newRecord();
				fillObjectFromResultSet(dbif, record, rs);
				records.add(record);
				count ++;
			}
		} finally {
			rs.close();
		}

		// newRecord(0) gives an empty UpdatableRecord array, so toArray allocates a new array of
		// that runtime type.
		return (T[])records.toArray(startTable.getTable().newRecord(0));
	}

	/**
	 * Pairs start and end entries by position. Each pair whose values are both non-null adds start
	 * >= ? and end <= ?, and pairs holding a null are skipped in both the SQL and the binding.
	 * Unequal lengths throw, and a null array on either side selects every row. For example, start
	 * id 10 and end id 20 give select * from t where id >= ? and id <= ?, bound 10 then 20.
	 */
	public ResultSet selectRange(UaDBConnectionWrapper dbif, Entry[] sEntries, Entry[] eEntries) throws SQLException, InvalidParameterException
	{
		PreparedStatement pstmt;

		if (sEntries != null && eEntries != null && sEntries.length != eEntries.length)
			throw new InvalidParameterException("invalid entries");

		StringBuilder buf = new StringBuilder();
		String sql;
		if (sEntries != null && eEntries != null)
		{
			int i = 0;

			for (i = 0; i < sEntries.length; i++)
			{
				Entry start = sEntries[i];
				Entry end = eEntries[i];
				if ( buf.length() > 0 && start.getValue() != null && end.getValue() != null)
					buf.append(" and ");

				if (start.getValue() != null && end.getValue() != null)
					buf.append(StringUtil.sprintf("%s >= ? and %s <= ?", start.getKey(), end.getKey()));
			}

			sql = StringUtil.sprintf("select * from %s", dbif.getDBKind().escapeIdentifier(tableName));
			if (buf.length() > 0)
				sql += " where " + buf.toString();
		} else
		{
			sql = StringUtil.sprintf("select * from %s", dbif.getDBKind().escapeIdentifier(tableName));
		}
		pstmt = dbif.getPreparedStatement(sql);

		if (sEntries != null && eEntries != null)
		{
			int idx = 1;
			for (int i = 0; i < sEntries.length; i++)
			{
				Entry start = sEntries[i];
				Entry end = eEntries[i];

				for (int j = 0; j < 2; j++)
				{
					Entry entry;
					if (j == 0)
						entry = start;
					else
						entry = end;

					if (start.getValue() != null && end.getValue() != null)
					{
						if (dbif.getDBKind().hasBooleanType() == false)
						{
							if (entry.getValue().getClass().equals(Boolean.class) || entry.getValue().getClass().equals(boolean.class))
							{
								Boolean bool = (Boolean)entry.getValue();
								pstmt.setObject(idx, bool ? 1 : 0);
							} else
								pstmt.setObject(idx, entry.getValue());
						} else
							pstmt.setObject(idx, entry.getValue());

						idx ++;
					}
				}
			}
		}

		ResultSet rs = pstmt.executeQuery();
		return rs;
	}

	/**
	 * Same as the three-argument form, plus a limit clause appended only for the ALTIBASE and
	 * MYSQL families. Other kinds return every row in range, and the caller stops reading.
	 */
	public ResultSet selectRange(UaDBConnectionWrapper dbif, Entry[] sEntries, Entry[] eEntries, int limit) throws SQLException, InvalidParameterException
	{
		PreparedStatement pstmt;

		if (sEntries != null && eEntries != null && sEntries.length != eEntries.length)
			throw new InvalidParameterException("invalid entries");

		StringBuilder buf = new StringBuilder();
		String sql;
		if (sEntries != null && eEntries != null)
		{
			int i = 0;

			for (i = 0; i < sEntries.length; i++)
			{
				Entry start = sEntries[i];
				Entry end = eEntries[i];
				if ( buf.length() > 0 && start.getValue() != null && end.getValue() != null)
					buf.append(" and ");

				if (start.getValue() != null && end.getValue() != null)
					buf.append(StringUtil.sprintf("%s >= ? and %s <= ?", start.getKey(), end.getKey()));
			}

			sql = StringUtil.sprintf("select * from %s", dbif.getDBKind().escapeIdentifier(tableName));
			if (buf.length() > 0)
				sql += " where " + buf.toString();
		} else
		{
			sql = StringUtil.sprintf("select * from %s", dbif.getDBKind().escapeIdentifier(tableName));
		}
		if (dbif.getDBKind().getFamily() == DBKindFamily.ALTIBASE || dbif.getDBKind().getFamily() == DBKindFamily.MYSQL)
			sql += " limit " + limit;
		pstmt = dbif.getPreparedStatement(sql);

		if (sEntries != null && eEntries != null)
		{
			int idx = 1;
			for (int i = 0; i < sEntries.length; i++)
			{
				Entry start = sEntries[i];
				Entry end = eEntries[i];

				for (int j = 0; j < 2; j++)
				{
					Entry entry;
					if (j == 0)
						entry = start;
					else
						entry = end;

					if (start.getValue() != null && end.getValue() != null)
					{
						if (dbif.getDBKind().hasBooleanType() == false)
						{
							if (entry.getValue().getClass().equals(Boolean.class) || entry.getValue().getClass().equals(boolean.class))
							{
								Boolean bool = (Boolean)entry.getValue();
								pstmt.setObject(idx, bool ? 1 : 0);
							} else
								pstmt.setObject(idx, entry.getValue());
						} else
							pstmt.setObject(idx, entry.getValue());

						idx ++;
					}
				}
			}
		}

		ResultSet rs = pstmt.executeQuery();
		return rs;
	}

	/**
	 * Deletes rows whose key columns lie between the two instances' values, resolving keyName as
	 * fetchRecords does.
	 */
	public static <T extends DBTableClass> int deleteRecords(UaDBConnectionWrapper dbif, String keyName, T startTable, T endTable) throws SQLException, InvalidParameterException
	{
		ArrayList<T> records = new ArrayList<T>();

		StringArrayList startKeys = new StringArrayList(), endKeys = new StringArrayList();
		if (startTable.getTable().keys.containsKey(keyName))
			startKeys = startTable.getTable().keys.get(keyName);
		else if (keyName.compareToIgnoreCase("primary_key") == 0)
			startKeys = startTable.getTable().primary_keys;
		else
			throw new InvalidParameterException("unknown key name");

		if (endTable.getTable().keys.containsKey(keyName))
			endKeys = endTable.getTable().keys.get(keyName);
		else if (keyName.compareToIgnoreCase("primary_key") == 0)
			endKeys = endTable.getTable().primary_keys;
		else
			throw new InvalidParameterException("unknown key name");

		ArrayList<Entry> sEntry = getEntries(startTable, startKeys);
		ArrayList<Entry> eEntry = getEntries(endTable, endKeys);

		return startTable.getTable().deleteRange(dbif, sEntry.toArray(new Entry[0]), eEntry.toArray(new Entry[0]));
	}

	/**
	 * Same range rules as selectRange but deletes, and escapes the column names. The WHERE keyword
	 * is always written when both arrays are given, so at least one pair needs two non-null
	 * values.
	 */
	public int deleteRange(UaDBConnectionWrapper dbif, Entry[] sEntries, Entry[] eEntries) throws SQLException, InvalidParameterException
	{
		PreparedStatement pstmt;

		if (sEntries != null && eEntries != null && sEntries.length != eEntries.length)
			throw new InvalidParameterException("invalid entries");

		StringBuilder buf = new StringBuilder();
		String sql;
		if (sEntries != null && eEntries != null)
		{
			int i = 0;

			for (i = 0; i < sEntries.length; i++)
			{
				Entry start = sEntries[i];
				Entry end = eEntries[i];
				if ( buf.length() > 0 && start.getValue() != null && end.getValue() != null)
					buf.append(" and ");

				if (start.getValue() != null && end.getValue() != null)
					buf.append(StringUtil.sprintf("%s >= ? and %s <= ?", dbif.getDBKind().escapeIdentifier(start.getKey()), dbif.getDBKind().escapeIdentifier(end.getKey())));
			}

			sql = StringUtil.sprintf("delete from %s where %s", dbif.getDBKind().escapeIdentifier(tableName), buf.toString());
		} else
		{
			sql = StringUtil.sprintf("delete from %s", dbif.getDBKind().escapeIdentifier(tableName));
		}
		pstmt = dbif.getPreparedStatement(sql);

		if (sEntries != null && eEntries != null)
		{
			int idx = 1;
			for (int i = 0; i < sEntries.length; i++)
			{
				Entry start = sEntries[i];
				Entry end = eEntries[i];

				for (int j = 0; j < 2; j++)
				{
					Entry entry;
					if (j == 0)
						entry = start;
					else
						entry = end;

					if (start.getValue() != null && end.getValue() != null)
					{
						if (dbif.getDBKind().hasBooleanType() == false)
						{
							if (entry.getValue().getClass().equals(Boolean.class) || entry.getValue().getClass().equals(boolean.class))
							{
								Boolean bool = (Boolean)entry.getValue();
								pstmt.setObject(idx, bool ? 1 : 0);
							} else
								pstmt.setObject(idx, entry.getValue());
						} else
							pstmt.setObject(idx, entry.getValue());

						idx ++;
					}
				}
			}
		}

		return pstmt.executeUpdate();
	}

	/**
	 * Sets the listed valueFields, read from startTable, on every row whose key lies between
	 * startTable and endTable. keyName is resolved as in fetchRecords, and startTable's schema is
	 * used rather than this one.
	 */
	public int updateRecords(UaDBConnectionWrapper dbif, String keyName, DBTableClass startTable, DBTableClass endTable, String...valueFields) throws SQLException, InvalidParameterException
	{
		StringArrayList startKeys = new StringArrayList(), endKeys = new StringArrayList();
		if (startTable.getTable().keys.containsKey(keyName))
			startKeys = startTable.getTable().keys.get(keyName);
		else if (keyName.compareToIgnoreCase("primary_key") == 0)
			startKeys = startTable.getTable().primary_keys;
		else
			throw new InvalidParameterException("unknown key name");

		if (endTable.getTable().keys.containsKey(keyName))
			endKeys = endTable.getTable().keys.get(keyName);
		else if (keyName.compareToIgnoreCase("primary_key") == 0)
			endKeys = endTable.getTable().primary_keys;
		else
			throw new InvalidParameterException("unknown key name");

		ArrayList<Entry> sEntry = getEntries(startTable, startKeys);
		ArrayList<Entry> eEntry = getEntries(endTable, endKeys);
		StringArrayList values = new StringArrayList();
		for (String val: valueFields)
			values.add(val);
		ArrayList<Entry> valueEntry = getEntries(startTable, values);

		return startTable.getTable().updateRange(dbif, valueEntry.toArray(new Entry[0]), sEntry.toArray(new Entry[0]), eEntry.toArray(new Entry[0]));
	}

	/**
	 * Builds the SET clause from valueEntries as escaped col = ? and applies the same range filter
	 * as deleteRange. A null or empty value list throws. Null values bind as VARCHAR NULL. Binding
	 * order is the value entries, then each range pair's start and end.
	 */
	public int updateRange(UaDBConnectionWrapper dbif, Entry[] valueEntries, Entry[] sEntries, Entry[] eEntries) throws SQLException, InvalidParameterException
	{
		PreparedStatement pstmt;

		if (sEntries != null && eEntries != null && sEntries.length != eEntries.length)
			throw new InvalidParameterException("invalid entries");
		if (valueEntries == null || valueEntries.length == 0)
			throw new InvalidParameterException("invalid entries");

		StringBuilder value = new StringBuilder();
		for (int i = 0; i < valueEntries.length; i++)
		{
			Entry valEntry = valueEntries[i];
			if (i > 0)
				value.append(", ");
			value.append(StringUtil.sprintf("%s = ?", dbif.getDBKind().escapeIdentifier(valEntry.getKey())));
		}

		StringBuilder buf = new StringBuilder();
		String sql;
		if (sEntries != null && eEntries != null)
		{
			int i = 0;

			for (i = 0; i < sEntries.length; i++)
			{
				Entry start = sEntries[i];
				Entry end = eEntries[i];
				if ( buf.length() > 0 && start.getValue() != null && end.getValue() != null)
					buf.append(" and ");

				if (start.getValue() != null && end.getValue() != null)
					buf.append(StringUtil.sprintf("%s >= ? and %s <= ?", dbif.getDBKind().escapeIdentifier(start.getKey()), dbif.getDBKind().escapeIdentifier(end.getKey())));
			}

			sql = StringUtil.sprintf("update %s set %s where %s", dbif.getDBKind().escapeIdentifier(tableName), value, buf.toString());
		} else
		{
			sql = StringUtil.sprintf("update %s set %s", dbif.getDBKind().escapeIdentifier(tableName), value);
		}
		pstmt = dbif.getPreparedStatement(sql);

		int idx = 1;
		for (int i = 0; i < valueEntries.length; i++)
		{
			Entry valEntry = valueEntries[i];
			if (valEntry.getValue() != null)
			{
				if (dbif.getDBKind().hasBooleanType() == false)
				{
					if (valEntry.getValue().getClass().equals(Boolean.class) || valEntry.getValue().getClass().equals(boolean.class))
					{
						Boolean bool = (Boolean)valEntry.getValue();
						pstmt.setObject(idx, bool ? 1 : 0);
					} else
						pstmt.setObject(idx, valEntry.getValue());
				} else
					pstmt.setObject(idx, valEntry.getValue());

				idx ++;
			} else
				pstmt.setNull(idx++, java.sql.Types.VARCHAR);
		}

		if (sEntries != null && eEntries != null)
		{
			for (int i = 0; i < sEntries.length; i++)
			{
				Entry start = sEntries[i];
				Entry end = eEntries[i];

				for (int j = 0; j < 2; j++)
				{
					Entry entry;
					if (j == 0)
						entry = start;
					else
						entry = end;

					if (start.getValue() != null && end.getValue() != null)
					{
						if (dbif.getDBKind().hasBooleanType() == false)
						{
							if (entry.getValue().getClass().equals(Boolean.class) || entry.getValue().getClass().equals(boolean.class))
							{
								Boolean bool = (Boolean)entry.getValue();
								pstmt.setObject(idx, bool ? 1 : 0);
							} else
								pstmt.setObject(idx, entry.getValue());
						} else
							pstmt.setObject(idx, entry.getValue());

						idx ++;
					}
				}
			}
		}

		return pstmt.executeUpdate();
	}

	public static String getIdentifier(UaDBConnectionWrapper dbif, String identifier)
	{
		return dbif.getDBKind().escapeIdentifier(identifier);         
	}

	/**
	 * count(*) yields exactly one row, so next() is called without checking its result.
	 */
	public int selectCount(UaDBConnectionWrapper dbif) throws SQLException, InvalidParameterException
	{
		String sql;

		sql = StringUtil.sprintf("select count(*) from %s", dbif.getDBKind().escapeIdentifier(tableName));

		PreparedStatement pstmt = dbif.getPreparedStatement(sql);

		ResultSet rs = pstmt.executeQuery();

		try {
			rs.next();
			int count = rs.getInt(1);
			return count;
		} finally {
			rs.close();
		}
	}

	/**
	 * Record-holder form of updateSet that identifies the row by a named key instead of the
	 * primary key. Only columns with a non-null original value are compared or used as key values,
	 * and annotated fields are ignored. Returns 0 when no key column had an original value and -1
	 * when nothing changed.
	 */
	public int updateSet(UaDBConnectionWrapper dbif, DBTableClass object, DBRecord original, String keyName, ArrayList<ChangeSet> set) throws SQLException
	{
		ArrayList<Entry> _key = new ArrayList<Entry>();

		if (object.getTable().recordHolder != null)
		{
			try {
				DBRecord newRecord = (DBRecord)object.getTable().recordHolder.get(object);
				if (newRecord != null)
				{
					for (String columnName: newRecord.getColumnNames())
					{
						if (object.getTable().hasColumnIgnoreCase(columnName))
						{
							Object original_value = original.get(columnName);
							if (original_value != null)
							{
								if (object.getTable().keys.containsKey(keyName) && object.getTable().keys.get(keyName).containsIgnoreCase(columnName))
									_key.add(new Entry(columnName, original_value));

								if (original_value.equals(newRecord.get(columnName)) == false)
								{
									ChangeSet changeSet = new ChangeSet(ChangeSetOperation.SET, columnName, newRecord.get(columnName));
									set.add(changeSet);
								}
							}
						}
					}
				}
			} catch (Exception e)
			{
				uaLog.printStackTrace(e);
			}
		}

		if (_key.size() == 0)
		{
			uaLog.major("can't know which tuple should updated. no primary keys");
			uaLog.major(object);
			return 0;
		}

		if (set.size() > 0)
		{
			return object.getTable().updateSet(dbif, set, _key.toArray(new Entry[0]));
		} else
			return -1;
	}

	/**
	 * Like the two-argument import, but with update true each record first deletes the row
	 * matching its primary key columns' values, so the import replaces rows by key. Records whose
	 * key fields are all NULL are simply inserted.
	 */
	public void insertFromFile(UaDBConnectionWrapper dbif, String file, boolean update) throws FileNotFoundException, NotFoundException, SQLException
	{
		ConfigReader reader = new ConfigReader(file);
		reader.findSection(StringUtil.sprintf("TABLE_%s", tableName.toUpperCase()));

		String[] record;
		while ((record = reader.readRecord()) != null)
		{
			ArrayList<Entry> entries = new ArrayList<Entry>();
			ArrayList<Entry> primaryKeys = new ArrayList<Entry>();
			for (int i = 0; i < record.length && i < columnsArray.size(); i++)
			{
				if (record[i].equals("NULL") == false)
				{
					entries.add(new Entry(columnsArray.get(i).columnName, record[i]));
					if (update && columnsArray.get(i).isPrimaryKey)
						primaryKeys.add(new Entry(columnsArray.get(i).columnName, record[i]));
				}
			}
			if (update && primaryKeys.size() > 0)
			{
				deleteFrom(dbif, primaryKeys.toArray(new Entry[0]));
			}
			insertInto(dbif, entries);
		}
	}

	/**
	 * Iterates key names in HashMap order.
	 */
	public Iterator<String> keyIterator()
	{
		return keys.keySet().iterator();
	}

	/**
	 * An unknown name makes keys.get return null, so this throws NullPointerException.
	 */
	public String[] getKey(String keyName)
	{
		return keys.get(keyName).toArray(new String[0]);
	}

	/**
	 * Unboxes the flag, so an unknown name throws NullPointerException.
	 */
	public boolean isUniqueKey(String keyName)
	{
		return keys_unique.get(keyName);
	}

	public void putProperty(String name, Object value)
	{
		properties.put(name, value);
	}
	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	/**
	 * Exact-case lookup; null when absent.
	 */
	public Column getColumn(String columnName) 
	{
		return columns.get(columnName);
	}

	/**
	 * True when every given column, matched exactly, is in the primary key, or when all of them
	 * are in one named key. Extra key columns are allowed, so a subset counts. With primary key
	 * (a, b), {a} is true, while {a, c} is true only if one named key holds both. An empty array
	 * is true.
	 */
	public boolean isSameKeyExists(String[] keyColumns)
	{
		boolean ret = true;
		for (int i = 0; i < keyColumns.length; i++)
		{
			boolean found = false;
			for (int j = 0; j < primary_keys.size(); j++)
			{
				if (keyColumns[i].equals(primary_keys.get(j)))
				{
					found = true;
					break;
				}
			}
			if (found == false)
			{
				ret = false;
				break;
			}
		}
		if (ret)
			return true;
		for (StringArrayList list: keys.values())
		{
			ret = true;
			for (int i = 0; i < keyColumns.length; i++)
			{
				boolean found = false;
				for (int j = 0; j < list.size(); j++)
				{
					if (keyColumns[i].equals(list.get(j)))
					{
						found = true;
						break;
					}
				}
				if (found == false)
				{
					ret = false;
					break;
				}
			}
			if (ret)
				return true;
		}
		return false;
	}

	/**
	 * Drops seq_<auto-increment column>, logging failure instead of throwing; only
	 * checkSequenceValue calls it.
	 */
	private void dropSequeuce(DBInterface dbif) throws SQLException
	{
		Statement stmt = dbif.getStatement();

		try {
			if (true)
			{
				String sql = new StringBuilder("drop sequence ").append(dbif.getDBKind().escapeIdentifier(new StringBuilder("seq_").append(autoIncreColumnName).toString())).toString();

				try {
					stmt.execute(sql);
				} catch (SQLException e) {
					uaLog.major("sql = %s", sql);
					uaLog.major(e.toString());
				}
			}
		} finally
		{
			stmt.close();
		}
	}

	/**
	 * Recreates the sequence with a minvalue clause of minValue; errors are logged, not thrown.
	 */
	private void createSequence(DBInterface dbif, long minValue) throws SQLException
	{
		Statement stmt = dbif.getStatement();

		try {
			if (true)
			{
				String sql = new StringBuilder("create sequence ").append(dbif.getDBKind().escapeIdentifier(new StringBuilder("seq_").append(autoIncreColumnName).toString())).append(" minvalue ").append(minValue).toString();

				try {
					stmt.execute(sql);
				} catch (SQLException e) {
					uaLog.major("sql = %s", sql);
					uaLog.major(e.toString());
				}
			}
		} finally
		{
			stmt.close();
		}
	}

	/**
	 * For kinds without native auto-increment, compares currVal with the column's current maximum.
	 * If currVal is lower, the sequence is dropped and recreated with minvalue max + 1; currVal 40
	 * with max 57 gives minvalue 58. On an empty table getLong returns 0 for the null maximum, so
	 * nothing is recreated for currVal 0 or more.
	 */
	public void checkSequenceValue(DBInterface dbif, long currVal) throws SQLException
	{
		if (dbif.getDBKindFamily().hasAutoIncrementField() == false)
		{
			Statement stmt = dbif.getStatement();
			try {
				ResultSet rs = stmt.executeQuery(new StringBuilder("select max(").append(dbif.getDBKindFamily().escapeIdentifier(autoIncreColumnName)).append(") from ").append(getTableName()).toString());
				try {
					if (rs.next())
					{
						long maxVal = rs.getLong(1);
						if (currVal < maxVal)
						{
							uaLog.major("sequece %s is invalid. create sequence again minvalue = %s", autoIncreColumnName, maxVal + 1);
							dropSequeuce(dbif);
							createSequence(dbif, maxVal + 1);
						}
					}
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
		}
	}
}
