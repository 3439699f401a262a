/*
 * Wraps a Rhino Scriptable whose Java object is a MyMap, so that integer-indexed access goes
 * straight to that map, while named properties, prototype, parent scope and class name are passed
 * on to the wrapped Scriptable. A value read by index is converted with Context.javaToJS once and
 * then cached in wrappedObjects. An index put stores the value in both the cache and the map.
 * Deleting an index removes it from the delegate, the cache and the map.
 */
package com.norvilix.javascript;

import java.io.Serializable;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

public class JavaScriptMapWrapper implements Scriptable,Wrapper,Serializable {
	private static final long serialVersionUID = 1749371696812603305L;
	Scriptable delegate;
	MyMap map;
	HashMap<Integer, Object> wrappedObjects = new HashMap<Integer, Object>(); 
	
	@SuppressWarnings("rawtypes")
	public JavaScriptMapWrapper(Scriptable map) {
		this.delegate = map;
		// The constructor argument must be a Wrapper whose unwrap() returns a MyMap; any other
		// object makes this cast throw ClassCastException.
		this.map = (MyMap) ((Wrapper) map).unwrap();
	}

	public void delete(int index) {
		delegate.delete(index);
		wrappedObjects.remove(index);
		map.remove((Integer) index);
	}

	public void delete(String name) {
		delegate.delete(name);
	}

	@SuppressWarnings("unchecked")
	public Object get(int index, Scriptable start) {
		// A cached entry wins, so a value put by index comes back exactly as it was stored, with
		// no conversion.
		Object ret = wrappedObjects.get(index);
		if (ret != null) {
			return ret;
		}

		if (map.containsKey(index)) {
			ret = map.get(index);

			ret = Context.javaToJS(ret, start);
			wrappedObjects.put(index, ret);
		} else {
			return NOT_FOUND;
		}
		return ret;
	}

	public Object get(String name, Scriptable start) {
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

	@SuppressWarnings("unchecked")
	public boolean has(int index, Scriptable start) {
		return true;
	}

	public boolean has(String name, Scriptable start) {
		return delegate.has(name, start);
	}

	public boolean hasInstance(Scriptable instance) {
		return delegate.hasInstance(instance);
	}

	@SuppressWarnings("unchecked")
	public void put(int index, Scriptable start, Object value) {
		// No javaToJS conversion happens here: the raw value goes into both the cache and the map.
		wrappedObjects.put(index, value);
		map.put((Integer) index, value);
	}

	public void put(String name, Scriptable start, Object value) {
		delegate.put(name, start, value);
	}

	public void setParentScope(Scriptable parent) {
		delegate.setParentScope(parent);
	}

	public void setPrototype(Scriptable prototype) {
		delegate.setPrototype(prototype);
	}

	public Object unwrap() {
		return map;
	}

}
