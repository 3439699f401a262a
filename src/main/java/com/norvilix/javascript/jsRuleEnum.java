/*
 * Script class jsRuleEnum wrapping a RuleEnum, which is an integer code with a string value.
 * Scripts create one with new jsRuleEnum(code, value). Java code wraps an existing RuleEnum with
 * the one-argument constructor, which relies on defineClass having set this_proto. Loose equality
 * and default-value conversion let scripts compare and use it as either its code or its text.
 */
package com.norvilix.javascript;

import com.norvilix.dbRuleEngine.RuleEnum;
import com.norvilix.utms.uTMS_Util.IntUtil;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

public class jsRuleEnum extends ScriptableObject implements Wrapper {
	
	private static final long serialVersionUID = 155262259994827025L;
	RuleEnum ruleEnum;
	
	/**
	 * Null until defineClass runs; the RuleEnum constructor copies it as the prototype.
	 */
	static ScriptableObject this_proto;
	// initialize class and add it to global
	public static void defineClass(Scriptable scope) throws IllegalAccessException, InstantiationException, InvocationTargetException {
		ScriptableObject.defineClass(scope, jsRuleEnum.class) ;
		this_proto = (ScriptableObject) ScriptableObject.getClassPrototype(scope, "jsRuleEnum") ;
		// Binds the Java toString() method by name as a non-enumerable prototype function, so it
		// does not appear in for-in loops.
		this_proto.defineFunctionProperties(new String[] { "toString" } , jsRuleEnum.class, ScriptableObject.DONTENUM) ;
	}
	
	public void jsConstructor(int code, String value)
    {
		this.ruleEnum = new RuleEnum(code, value);
    }
	
	public jsRuleEnum () {
	}
	
	public jsRuleEnum(RuleEnum ruleEnum) {
		this.ruleEnum = ruleEnum;
		this.setPrototype(this_proto);
	}
	
	public String getClassName() {
		return "jsRuleEnum";
	}
	
	public Object unwrap()
	{
		return this.ruleEnum;
	}
	
	/**
	 * Rhino consults this for == comparisons. Example with code 3 and value "HIGH": == 3, == "3"
	 * and == "HIGH" are all true.
	 */
	protected Object equivalentValues(Object value) {
		if(value instanceof jsRuleEnum)
		{
			if(this.ruleEnum.getCode() == ((jsRuleEnum)value).ruleEnum.getCode())
			{
				return true;
			}
			return false;
		} else if(value instanceof RuleEnum)
		{
			if(this.ruleEnum.getCode() == ((RuleEnum)value).getCode())
			{
				return true;
			}
			return false;
		} else if(value instanceof Number)
		{
			if(this.ruleEnum.getCode() == ((Number)value).intValue())
			{
				return true;
			}
			return false;
		} else 
		{
			// Digit strings are tried as codes first, so a text value made only of digits is never
			// matched by text.
			String str = value.toString();
			if(StringUtil.isDigitString(str))
			{
				if(this.ruleEnum.getCode() == IntUtil.toInteger(str))
				{
					return true;
				}
				return false;
			} else
			{
				return this.ruleEnum.getValue().equals(str);
			}
		}
	}
	
	public String jsFunction_toString()
	{
		return this.ruleEnum.getValue();
	}
	
	public String toString()
	{
		return this.ruleEnum.getValue();
	}
	
	@Override
	public Object getDefaultValue(Class<?> typeHint) {
		// Example with code 3 and value "HIGH": String(e) gives "HIGH", while e + 1 uses the code
		// and gives 4.
		if(String.class.equals(typeHint))
			return this.ruleEnum.getValue();
		return this.ruleEnum.getCode();
	}



}
