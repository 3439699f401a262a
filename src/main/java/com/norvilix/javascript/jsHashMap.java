package com.norvilix.javascript;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * This class implements the interface for creating HashMaps from within
 * scripts.
 */
public class jsHashMap extends ScriptableObject implements Serializable
{
	private static final long serialVersionUID = 8505125272612538181L;
	HashMap<String , Object> hashMap;

	public jsHashMap()
	{
		hashMap = new HashMap<String , Object>();
	}

	public String getClassName()
	{
		return "HashMap";
	}

	public Object get(String name, Scriptable start)
	{
		// "length" always returns the size, so a key named "length" can be stored but never read
		// back.
		if(name.equals("length"))
		{
			return hashMap.size();
		}
		Object ret =  hashMap.get(name);
		if(ret == null)
		{
			// Missing keys fall through to normal lookup, so prototype members stay reachable.
			return super.get(name , start);
		}
		return ret;
	}

	public Object[] getIds()
	{
		return hashMap.keySet().toArray();
	}

	/**
	 * Called by JS to check for existence of a property.
	 * @param name
	 * @param start
	 * @return
	 */
	public boolean has(String name, Scriptable start)
	{
		// "__iterator__" never reports as present; "length", stored keys and own properties do.
		if(name.equals("__iterator__"))
		{
			return false;
		}
		return name.equals("length") || hashMap.containsKey(name) || super.has(name, start);
	}

	/**
	 * When js put a Object to this object, we just keep the name and 
	 * obj in our hash map.
	 * @param name
	 * @param start
	 * @param value
	 */
	public void put(String name, Scriptable start, Object value)
	{
		// Only FunctionObject values are silently dropped. Other values, including script
		// functions, are stored.
		if(value instanceof FunctionObject)
		{

		}
		else
		{
			hashMap.put(name, value);
		}
	}

	/**
	 * Installs this class into the Javascript environment.
	 * @param scope
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 * @throws InvocationTargetException 
	 */
	public static void init(ScriptableObject scope) throws IllegalAccessException, InstantiationException, InvocationTargetException
	{
		defineClass(scope , jsHashMap.class );
		
		ScriptableObject this_proto = (ScriptableObject) getClassPrototype(scope, "HashMap");
	}
}
