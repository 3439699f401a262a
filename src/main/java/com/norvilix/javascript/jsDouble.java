package com.norvilix.javascript;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script "Double" class wrapping a Java double.
 */
public class jsDouble extends ScriptableObject implements Serializable {

	private static final long serialVersionUID = 5183091377525766084L;

	double doubleValue;
	
	public jsDouble()
	{
		
	}
        
        /**
         * Static and shared by all scopes: the scope given to the last defineClass call wins.
         */
        private static ScriptableObject this_proto;

	
	/**
	 * For Java-side creation. defineClass must run first, or the prototype is null. The object
	 * gets no parent scope.
	 */
	public jsDouble(double dbl)
	{
	    		doubleValue = dbl;
			setPrototype( this_proto );
			setParentScope ( null );
                
	}
	
	
	public void jsConstructor (double dbl)
	{
		doubleValue = dbl;
	}
	
	/**
	 * Installs this class into the Javascript environment.
	 * @param scope
	 * @throws InstantiationException 
	 * @throws IllegalAccessException 
	 * @throws InvocationTargetException 
	 */
	public static synchronized void defineClass(Scriptable scope) throws IllegalAccessException, InstantiationException, InvocationTargetException
	{
            defineClass(scope, jsDouble.class);
            this_proto = (ScriptableObject) getClassPrototype(scope, "Double");
            // DONTENUM keeps toString and valueOf out of for..in enumeration.
            this_proto.defineFunctionProperties(new String[]{"toString" , "valueOf"}, jsDouble.class, ScriptableObject.DONTENUM);
	}
	
	public String getClassName()
	{
	    	return "Double";
	}  	
	
	/**
	 * Get a string value for this Double object. 
	 * @return
	 */
	public String toString()
	{
		return (new Double(doubleValue)).toString();
	}
	
	/**
	 * Get a JavaScript-friendly value for this
	 * Double object.
	 * @return
	 */
	public double valueOf()
	{
		return doubleValue;
	}

}
