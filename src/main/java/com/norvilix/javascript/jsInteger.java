/*
 * Wraps an int as the script class Integer, with toString and valueOf exposing the value.
 * defineClass registers the class and caches its prototype in a static field, which the int
 * constructor attaches to Java-created instances; call defineClass first, or those instances get a
 * null prototype.
 */
package com.norvilix.javascript;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class jsInteger extends ScriptableObject implements Serializable 
{

	private static final long serialVersionUID = 9121317222257937126L;
	
	int intValue = 0;
    private static ScriptableObject this_proto;
	
	public jsInteger()
	{
            
	}
	
        public jsInteger(int intNum)
	{
		intValue = intNum;
		// With no parent scope, these instances find their methods only through the cached
		// prototype.
		setPrototype( this_proto );
		setParentScope ( null );

	}
	
	public void jsConstructor(int intNum) {

            intValue = intNum;
	}
	
	public static synchronized void defineClass (Scriptable scope) throws IllegalAccessException, InstantiationException, InvocationTargetException
	{
            defineClass(scope, jsInteger.class);
            this_proto = (ScriptableObject) getClassPrototype(scope, "Integer");
            this_proto.defineFunctionProperties(new String[]{"toString" , "valueOf"}, jsInteger.class, ScriptableObject.DONTENUM);
	}
	
	public String getClassName ()
	{
		return "Integer";
	}
	
	public String toString ()
	{
		return (new Integer(intValue)).toString();
	}
	
	public int valueOf ()
	{
		return intValue;
	}

	
}
