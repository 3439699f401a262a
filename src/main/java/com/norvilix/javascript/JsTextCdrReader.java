/*
 * Exposes a TextCdrReader to JavaScript as a Rhino host class named JsTextCdrReader, using Rhino's
 * jsConstructor, jsFunction_, jsGet_ and jsSet_ naming. A script constructs it with a file name,
 * then loops on hasNext() and next(). Each record comes back as a jsHashMap filled from the
 * reader's Properties. The delimiter and fieldNames properties forward to the reader.
 */
package com.norvilix.javascript;

import com.norvilix.cdr.TextCdrReader;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JsTextCdrReader extends ScriptableObject implements Serializable {
	TextCdrReader reader;
	String delimiter = " ";
	public JsTextCdrReader() {
		System.out.println("Constructor called");
	}
	
	/**
	 * Only this path creates the reader; the no-argument Java constructor leaves reader null, so
	 * every other member depends on jsConstructor having run first.
	 */
	public void jsConstructor(String filename) throws FileNotFoundException {
		System.out.println("jsConstructor called");
		reader = new TextCdrReader(filename);
	}
	
	@Override
	public String getClassName() {
		System.out.println("getClassName called");
		return "JsTextCdrReader";
	}
	
	public boolean jsFunction_hasNext() {
		return reader.hasNext();
	}
	
	@Override
	public Object get(String name, Scriptable start) {
		return super.get(name, start);
	}
	
	public jsHashMap jsFunction_next() {
		jsHashMap map = new jsHashMap();
		Properties item = reader.next();
		for (Map.Entry<Object,Object> entry : item.entrySet()) {
			map.hashMap.put((String) entry.getKey(), entry.getValue());
		}
		return map;
	}
	
	public String jsGet_delimiter() {
		return delimiter;
	}
	
	public void jsSet_delimiter(String delimiter) {
		this.delimiter = delimiter;
		reader.setDelimiter(delimiter);
	}
	
	/**
	 * The field names as a JS array (null until they are set), so a script can read them back.
	 */
	public Object jsGet_fieldNames() {
		List<String> names = reader.getFieldNames();
		// The array is created in the parent scope, so it takes that scope's Array prototype.
		return names == null ? null : Context.getCurrentContext().newArray(getParentScope(), names.toArray());
	}
	
	/**
	 * A script passes a JS array, which Rhino hands over as a List of values.
	 */
	public void jsSet_fieldNames(Object fieldNames) {
		List<String> names = new ArrayList<String>();
		for (Object name : (List<?>) fieldNames) {
			names.add(String.valueOf(name));
		}
		reader.setFieldNames(names);
	}
}
