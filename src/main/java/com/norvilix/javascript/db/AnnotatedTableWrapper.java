/*
 * Wraps a script object whose Java value is a DBTableClass, so that script property names matching
 * table columns read and write that record's columns. Every other access is forwarded to the
 * wrapped script object. Names are first normalised with getColumnNameIgnoreCase. Converted column
 * values are cached in wrappedObjects, so repeated reads return the same script object. unwrap
 * exposes the DBTableClass rather than the delegate.
 */
package com.norvilix.javascript.db;

import com.norvilix.dbif.DBTableClass;

import java.io.Serializable;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

public class AnnotatedTableWrapper implements Scriptable, Wrapper, Serializable {
	
	private static final long serialVersionUID = -3757731511709479315L;
	Scriptable delegate;
	DBTableClass table;
	
	/**
	 * Keyed by normalised name. It holds converted column reads, plus every value passed to put,
	 * whether or not the name is a column.
	 */
	HashMap<String, Object> wrappedObjects = new HashMap<String, Object>();
	
	public AnnotatedTableWrapper(Scriptable scriptable) {
		this.delegate = scriptable;
		// Precondition: the argument must implement Wrapper and unwrap to a DBTableClass,
		// otherwise a ClassCastException is thrown here.
		table = (DBTableClass) ((Wrapper)scriptable).unwrap();
	}

	public void delete(int index) {
		delegate.delete(index);
	}

	public void delete(String name) {
		// Drops the cached value before deleting from the delegate; the column value stored in the
		// table itself is left unchanged.
		name = table.getTable().getColumnNameIgnoreCase(name);
		wrappedObjects.remove(name);
		delegate.delete(name);
	}

	public Object get(int index, Scriptable start) {
		return delegate.get(index, start);
	}

	public Object get(String name, Scriptable start) {
		name = table.getTable().getColumnNameIgnoreCase(name);
		Object ret = wrappedObjects.get(name);
		if(ret != null)
			return ret;
		if(table.getTable().hasColumnIgnoreCase(name))
		{
			// Converts in the delegate's parent scope and caches the result, so the column is not
			// re-read until delete or put replaces the entry.
			Object obj = Context.javaToJS(table.getTable().getColumnValue(table, name), this.getParentScope());
			wrappedObjects.put(name, obj);
			return obj;
		}
		return delegate.get(name, start);
	}

	public String getClassName() {
		return delegate.getClassName();
	}

	public Object getDefaultValue(Class hint) {
		return delegate.getDefaultValue(hint);
	}

	public Object[] getIds() {
		return delegate.getIds();
	}

	public Scriptable getParentScope() {
		return delegate.getParentScope();
	}

	public Scriptable getPrototype() {
		return delegate.getPrototype();
	}

	public boolean has(int index, Scriptable start) {
		return delegate.has(index, start);
	}

	public boolean has(String name, Scriptable start) {
		if(table.getTable().hasColumnIgnoreCase(name))
			return true;
		else
			return delegate.has(name, start);
	}

	public boolean hasInstance(Scriptable instance) {
		return delegate.hasInstance(instance);
	}

	public void put(int index, Scriptable start, Object value) {
		delegate.put(index, start, value);
	}

	public void put(String name, Scriptable start, Object value) {
		name = table.getTable().getColumnNameIgnoreCase(name);
		// The value is cached as given, before unwrapping, so a later get returns this script
		// value and not a fresh conversion of the stored column.
		wrappedObjects.put(name, value);
		if(table.getTable().hasColumnIgnoreCase(name)) 
		{
			if(value instanceof Wrapper)
			{
				value = ((Wrapper)value).unwrap();
			}
			table.getTable().setColumnValue(table, name, value);
		} else
		{
			delegate.put(name, start, value);
		}
	}

	public void setParentScope(Scriptable parent) {
		delegate.setParentScope(parent);
	}

	public void setPrototype(Scriptable prototype) {
		delegate.setPrototype(prototype);
	}

	public Object unwrap() {
		return this.table;
	}
	
	public String toString()
	{
		return this.table.toString();
	}
}
