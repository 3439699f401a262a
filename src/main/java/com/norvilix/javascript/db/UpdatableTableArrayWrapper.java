/*
 * Exposes an UpdatableRecord array to scripts as an array-like object. An in-range numeric index
 * yields an UpdateTableWrapper for that record, and "length" reports the array size. Other
 * properties use ordinary ScriptableObject storage.
 */
package com.norvilix.javascript.db;

import com.norvilix.dbif.UpdatableRecord;

import java.io.Serializable;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

public class UpdatableTableArrayWrapper extends ScriptableObject implements Wrapper,
		Serializable {
	UpdatableRecord [] array;
	public UpdatableTableArrayWrapper(Scriptable scope, UpdatableRecord [] array) {
		this.array = array;
		this.setParentScope(null);
		if(prototype == null)
		{
			prototype = (Scriptable)ScriptableObject.getClassPrototype(scope,"Object");
		}
		this.setPrototype(prototype);
	}

	private static final long serialVersionUID = 586609337554630349L;
	
	/**
	 * Shared by every instance; the first constructor call fills it from that call's scope.
	 */
	static Scriptable prototype = null;
	
	public String getClassName() {
		return "jsUpdatableTableArray";
	}

	public Object unwrap() {
		return array;
	}
	
	public Object get(int index, Scriptable start) {
		// A new wrapper is built on each read, so two reads of the same index give distinct script
		// objects over the same record.
		if(index < array.length)
			return new UpdateTableWrapper(start, array[index]);
		else
			return super.get(index, start);
	}

	public boolean has(int index, Scriptable start) {
		if(index < array.length)
			return true;
		else
			return super.has(index, start);
	}

	public Object get(String name, Scriptable start) {
		if(name.equals("length")) {
			return array.length;
		} else
			return super.get(name, start);
	}

	public boolean has(String name, Scriptable start) {
		if(name.equals("length")) {
			return true;
		} else
			return super.has(name, start);
	}
}
