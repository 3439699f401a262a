/*
 * Lets scripts treat an UpdatableRecord as an object. get and has first match a column name
 * ignoring case, then an exact UpdatableRecord method name, then ordinary properties; put checks
 * only columns before ordinary storage. Column access goes through the record's table schema.
 * Method names resolve to NativeJavaMethod objects built once per class from the interface's
 * methods. The class also implements UpdatableRecord itself, passing the DBInterface-based calls
 * and the get/set calls to the wrapped instance.
 */
package com.norvilix.javascript.db;

import com.norvilix.dbif.Column;
import com.norvilix.dbif.DBInterface;
import com.norvilix.dbif.DBTableSchema;
import com.norvilix.dbif.UaDBConnectionWrapper;
import com.norvilix.dbif.UpdatableRecord;
import com.norvilix.ualib.exceptions.InvalidParameterException;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.mozilla.javascript.GuraNativeMethod;
import org.mozilla.javascript.NativeJavaMethod;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

public class UpdateTableWrapper extends ScriptableObject implements Wrapper,
		UpdatableRecord, Serializable {

	private static final long serialVersionUID = -4593312738709266334L;
	UpdatableRecord instance;
	/**
	 * Method name to one callable holding all overloads of that name; filled in the static
	 * initializer and shared by every instance.
	 */
	private static HashMap<String, NativeJavaMethod> native_method;
	
	/**
	 * Set from the scope of the first constructor call and reused for every later instance.
	 */
	static Scriptable prototype = null;

	// group the UpdatableRecord methods by name so overloads share one script method
	static
	{
		// For an interface, getMethods also returns methods inherited from superinterfaces; for
		// example, both update overloads end up in one list under "update".
		Method m[] = UpdatableRecord.class.getMethods();
		HashMap<String, ArrayList<Method>> groupByName = new HashMap<String, ArrayList<Method>>();
		for(int i =0;i < m.length;i++)
		{
			String name = m[i].getName();
			ArrayList<Method> list = groupByName.get(name);
			if(list == null)
			{
				list = new ArrayList<Method>();
				groupByName.put(name, list);
			}
			list.add(m[i]);
		}
		native_method = new HashMap<String, NativeJavaMethod>();
		for(String name : groupByName.keySet())
		{
			ArrayList<Method> list = groupByName.get(name);
			// GuraNativeMethod receives the whole overload list for one name, so a single script
			// property covers every signature.
			NativeJavaMethod method = new GuraNativeMethod(list.toArray(new Method[0]));
			native_method.put(name, method);
		}
		prototype = null;
	}
	
	public UpdateTableWrapper(Scriptable scope, UpdatableRecord instance) {
		this.instance = instance;
		if(prototype == null)
		{
			prototype = (Scriptable)ScriptableObject.getClassPrototype(scope,"Object");
		}
		this.setPrototype(prototype);
		// With no parent scope, lookups that reach past this object go only through the Object
		// prototype.
		this.setParentScope(null);
	}

	public String getClassName() {
		return "jsUpdateTable";
	}

	@Override
	public Object get(String name, Scriptable start) {
		if (this.instance.getTable().hasColumnIgnoreCase(name)) {
			// Column values are returned as the schema gives them, without Context.javaToJS
			// conversion.
			return this.instance.getTable().getColumnValue(this.instance, this.instance.getTable().getColumnNameIgnoreCase(name));
		} else {
			// This lookup is case-sensitive, while the column check ignores case, so a column
			// whose name matches a method name hides that method.
			NativeJavaMethod method = native_method.get(name);
			if(method != null)
				return method;
			else
				return super.get(name, start);
		}
	}

	@Override
	public boolean has(String name, Scriptable start) {
		if (this.instance.getTable().hasColumnIgnoreCase(name)) {
			return true;
		} else
		{
			if(native_method.containsKey(name))
				return true;
			else
				return super.has(name, start);
		}
	}

	@Override
	public void put(String name, Scriptable start, Object value) {
		if (this.instance.getTable().hasColumnIgnoreCase(name)) {
			// Script wrappers are unwrapped so the schema stores the Java object, not the Rhino
			// wrapper.
			if(value instanceof Wrapper) {
				value = ((Wrapper)value).unwrap();
			}
			this.instance.getTable().setColumnValue(this.instance, this.instance.getTable().getColumnNameIgnoreCase(name), value);
		} else
			super.put(name, start, value);
	}

	@Override
	public Object unwrap() {
		return instance;
	}

	@Override
	public void change(String columnName, Object change) {
		instance.change(columnName, change);
	}

	public boolean deleteRecord(DBInterface dbif, String keyName)
			throws SQLException {
		return instance.deleteRecord(dbif, keyName);
	}

	public boolean deleteRecord(DBInterface dbif) throws SQLException {
		return instance.deleteRecord(dbif);
	}

	public UpdatableRecord fetchOne(DBInterface dbif, String keyName)
			throws SQLException, InvalidParameterException {
		return instance.fetchOne(dbif, keyName);
	}

	public UpdatableRecord fetchOne(DBInterface dbif) throws SQLException,
			InvalidParameterException {
		return instance.fetchOne(dbif);
	}

	@Override
	public Object get(Column name) {
		return instance.get(name);
	}

	@Override
	public Object get(String name) {
		return instance.get(name);
	}

	@Override
	public DBTableSchema getTable() {
		return instance.getTable();
	}

	@Override
	public int hashCode() {
		// The hash is the wrapped record's, so the wrapper and its record hash alike.
		return instance.hashCode();
	}

	public boolean insert(DBInterface dbif) throws SQLException,
			InvalidParameterException {
		return instance.insert(dbif);
	}

	@Override
	public void set(Column name, Object value) {
		instance.set(name, value);
	}

	@Override
	public void set(String name, Object value) {
		instance.set(name, value);
	}

	@Override
	public void setOriginal() {
		instance.setOriginal();
	}

	public boolean update_or_insert(DBInterface dbif) throws SQLException,
			InvalidParameterException {
		return instance.update_or_insert(dbif);
	}

	public boolean update(DBInterface dbif, String keyName) throws SQLException {
		return instance.update(dbif, keyName);
	}

	public boolean update(DBInterface dbif) throws SQLException {
		return instance.update(dbif);
	}

	@Override
	public boolean insert(UaDBConnectionWrapper dbif) throws SQLException,
			InvalidParameterException {
		return false;
	}

	@Override
	public boolean update(UaDBConnectionWrapper dbif) throws SQLException {
		return false;
	}

	@Override
	public boolean update(UaDBConnectionWrapper dbif, String keyName)
			throws SQLException {
		return false;
	}

	@Override
	public boolean deleteRecord(UaDBConnectionWrapper dbif) throws SQLException {
		return false;
	}

	@Override
	public boolean deleteRecord(UaDBConnectionWrapper dbif, String keyName)
			throws SQLException {
		return false;
	}

	@Override
	public boolean update_or_insert(UaDBConnectionWrapper dbif)
			throws SQLException, InvalidParameterException {
		return false;
	}

	@Override
	public UpdatableRecord fetchOne(UaDBConnectionWrapper dbif)
			throws SQLException, InvalidParameterException {
		return null;
	}

	@Override
	public UpdatableRecord fetchOne(UaDBConnectionWrapper dbif, String keyName)
			throws SQLException, InvalidParameterException {
		return null;
	}
}
