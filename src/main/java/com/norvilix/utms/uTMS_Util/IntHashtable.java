/*
 * Raw Hashtable with int overloads that box each key into an Integer, which compares by value, so
 * int and Integer keys find the same entries.
 */
package com.norvilix.utms.uTMS_Util;

import java.util.Hashtable;

public class IntHashtable extends Hashtable {
	public void put(int key, Object value) {
		super.put(new Integer(key), value);
	}

	public Object get(int key) {
		return super.get(new Integer(key));
	}

	public boolean containsKey(int key) {
		return super.containsKey(new Integer(key));
	}

	public Object remove(int key) {
		return super.remove(new Integer(key));
	}

}
