package com.norvilix.javascript;

import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Scope of a single instance. It exposes itself as "global_scope" and its prototype
 * as "modules".
 */

public class InstanceScope extends ScriptableObject {
	
	/**
	 * Only names with no own property fall back to the built-in ones, so a script that assigns
	 * global_scope or modules replaces them.
	 */
	private static final long serialVersionUID = -6436458107432332185L;
	
	@Override
	public String getClassName() {
		return "InstanceScope";
	}
	
	/**
	 * constructor for class 
	 */
	public void jsConstructor() {
		
	}
	
	public synchronized static void defineClass(Scriptable scope) throws IllegalAccessException, InstantiationException, InvocationTargetException {
		defineClass(scope, InstanceScope.class);
	}
	
	@Override
	public Object get(String name, Scriptable start) {
		Object ret = super.get(name, start);
		if (ret == NOT_FOUND) {
			if (name.equals("global_scope")) {
				return this;		/* InstanceScope class contains global object as global_scope */
			} else if (name.equals("modules")) {
				return getPrototype();  /* InstanceScope class contains Modules object as modules */
			} else {
				return ret;
			}
		}
		return ret;
	}
	

	@Override
	public boolean has(String name, Scriptable start) {
		if (!super.has(name, start)) {
			// Kept in step with get(), so has-based checks report the same two built-in names that
			// get() returns.
			if (name.equals("global_scope") || name.equals("modules")) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Lists the properties whose ids and values are numbers or strings.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{\n");
		Object[] ids = getAllIds();
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] instanceof Number || ids[i] instanceof String) {
				Object value = get(ids[i].toString(), this);
				if (value instanceof Number || value instanceof String) {
					buf.append('\t').append(ids[i]).append(" : '").append(get(ids[i].toString(), this)).append("'\n");
				}
			}
		}
		buf.append("}");
		return buf.toString();
	}
	
	
}
