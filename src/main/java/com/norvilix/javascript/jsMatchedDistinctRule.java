/*
 * Wraps a MatchedDistinctRule so scripts can use it like a string holding the rule name while
 * reading the matched factors as properties. defineClass must run on the scope before the
 * scope-taking constructor, which looks up the registered prototype by class name; it also chains
 * that prototype to String.prototype so string methods apply. get and has resolve "matched",
 * "length" and factor names, with Lower/Upper suffixes, against the wrapped rule, and getIds lists
 * the factor names for enumeration. Comparison with strings, rules and other wrappers goes by rule
 * name.
 */
package com.norvilix.javascript;

import com.norvilix.dbRuleEngine.MatchedCondition;
import com.norvilix.dbRuleEngine.MatchedDistinctRule;
import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.dbRuleEngine.RuleFieldType;

import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

public class jsMatchedDistinctRule extends ScriptableObject  
{

	/**
	 * Null after the no-argument constructor until setMatchedRule is called; get, has, toString,
	 * valueOf and getIds return fallbacks when it is null.
	 */
	private MatchedDistinctRule matched;
	
	public jsMatchedDistinctRule()
	{
		
	}
	
	@Override
	public String getClassName() 
	{
		return "jsMatchedDistinctRule";
	}

	public void jsConstructor()
	{
		
	}
	
	public static void defineClass(Scriptable scope)throws
		IllegalAccessException, InstantiationException, InvocationTargetException 
	{
		ScriptableObject.defineClass(scope, jsMatchedDistinctRule.class);		
		Scriptable str_proto=ScriptableObject.getClassPrototype(scope,"String");
		final ScriptableObject this_proto = (ScriptableObject)ScriptableObject.getClassPrototype(scope,
				"jsMatchedDistinctRule");
		// Installed as prototype functions by plain name, so converting the object to a string in
		// a script gives the rule name.
		this_proto.defineFunctionProperties(new String[]{"toString","valueOf","toConditionString"},jsMatchedDistinctRule.class, ScriptableObject.DONTENUM);
		// Names not resolved by get fall through to String.prototype, so string methods work on
		// the wrapper.
		this_proto.setPrototype(str_proto);
	}

	public void setMatchedRule(Scriptable scope,MatchedDistinctRule matched)
	{
		Context.getCurrentContext();
		this.matched=matched;
	}
	
	/**
	 * The jsMatchedDistinctRule prototype must already be registered in this scope by defineClass.
	 */
	public jsMatchedDistinctRule(Scriptable scope,MatchedDistinctRule matched)
	{
		super();
		this.matched=matched;
		this.setParentScope(scope);
		
		final ScriptableObject this_proto = (ScriptableObject)ScriptableObject.getClassPrototype(scope,
				"jsMatchedDistinctRule");		
		setPrototype(this_proto);
	}
	
	/**
	 * With no rule, "matched" returns null and every other name goes to super.get. A plain factor
	 * name returns a string or number factor wrapper chosen by the type of the first condition;
	 * names with no conditions fall to super.get.
	 */
	@Override
	public Object get(String name,Scriptable start)
	{	
		if(name.equals("matched"))
		{			
			if(getMatchedRule()==null)
				return null;
			return Context.javaToJS(getMatchedRule().getRuleName(),start);
		}
		else if(getMatchedRule()!=null)
		{
			if(name.equals("length"))
			{	
				return getMatchedRule().getRuleName().length();
			}
			else	
			{	
				// a "Lower"/"Upper" suffix selects the bound of the named factor
				String factorName=name;		
				if(factorName.endsWith("Lower"))
				{
					// Strips the five-letter suffix: "priceLower" looks up factor "price" and
					// returns the lower value of its first condition.
					factorName=factorName.substring(0, factorName.length()-5);
					MatchedCondition[] conditions=getMatchedRule().get(factorName);
					if(conditions.length>0)
						return Context.javaToJS(conditions[0].getLowerValue(),start);
				}
				else if(factorName.endsWith("Upper"))
				{
					factorName=factorName.substring(0, factorName.length()-5);
					MatchedCondition[] conditions=getMatchedRule().get(factorName);
					if(conditions.length>0)
						return Context.javaToJS(conditions[0].getUpperValue(),start);
				}
				else
				{
					MatchedCondition[] conditions=getMatchedRule().get(factorName);
					if(conditions.length>0)
					{
						if(conditions[0].getType()==RuleFieldType.STRING)
							return new jsMatchedRuleStringFactor(conditions);
						else
							return new jsMatchedRuleNumberFactor(conditions);
					}
				}				
			}
		}
		return super.get(name, start);
	}

	@Override
	public boolean has(String name,Scriptable start)
	{
		// "matched" and "length" are reported present even when no rule is set; suffix stripping
		// mirrors get.
		if(name.equals("__iterator__"))
			return false;
		else if(name.equals("matched"))
			return true;
		else if(name.equals("length"))
			return true;
		else if(getMatchedRule()!=null)
		{			
			String factorName=name;		
			if(factorName.endsWith("Lower"))
				factorName=factorName.substring(0, factorName.length()-5);
			else if(name.endsWith("Upper"))
				factorName=factorName.substring(0, factorName.length()-5);
			MatchedCondition[] conditions=getMatchedRule().get(factorName);
			if(conditions.length>0)
				return true;
		}
		return super.has(name, start);
	}
	
	public String toConditionString()
	{
		return getMatchedRule().toString();
	}
	
	@Override
	public String toString() //JS-API
	{
		if(getMatchedRule()!=null)
		{
			return getMatchedRule().getRuleName();
		}
		return null;
	}

	public String valueOf()
	{
		if(getMatchedRule()!=null)
		{
			return getMatchedRule().getRuleName();
		}
		return null;
	}	
	
	/**
	 * Only factor names are listed; "matched" and "length" do not appear in enumeration.
	 */
	@Override
	public Object[] getIds()
	{
		if(matched==null)
			return (new Object[]{});
		String[] list=matched.getFactorList();
		Object[] ret=new Object[list.length];
		for(int i=0;i<ret.length;++i)
			ret[i]=list[i];
		return ret;		
	}
	
	public String[] jsFunction_getFactorList(String time)
	{
		if(matched==null)
			return null;
		return matched.getFactorList();
	}
	
	/**
	 * Called by Rhino for == comparisons; for a rule named "R1", comparing with the string "R1"
	 * gives true, and values of any other type give false.
	 */
	@Override
	protected Object equivalentValues(Object value) 
	{
		if(value instanceof Wrapper)
		{
			value = ((Wrapper)value).unwrap();
		}		
		if(value instanceof String)
		{
			return (getMatchedRule().getRuleName().equals(value));
		}
		else if(value instanceof jsMatchedRule)
		{
			return (getMatchedRule().getRuleName().equals(((jsMatchedRule) value).getMatchedRule().getRuleName()));
		}
		else if(value instanceof MatchedRule)
		{
			return (getMatchedRule().getRuleName().equals(((MatchedRule) value).getRuleName()));
		}
		else if(value instanceof jsMatchedDistinctRule)
		{
			return (getMatchedRule().getRuleName().equals(((jsMatchedDistinctRule) value).getMatchedRule().getRuleName()));
		}
		else if(value instanceof MatchedDistinctRule)
		{
			return (getMatchedRule().getRuleName().equals(((MatchedDistinctRule) value).getRuleName()));
		}
		return Boolean.FALSE;
	}
	
	public MatchedDistinctRule getMatchedRule() 
	{
		return matched;
	}
	
	public MatchedCondition[] jsFunction_get(String factorName)
	{
		return matched.get(factorName);
	}
	
	public String jsFunction_getRuleName()
	{
		return matched.getRuleName();
	}
	
	public String jsFunction_getRuleSetName()
	{
		return matched.getRuleSetName();
	}
	
	public int jsFunction_getRule_id()
	{
		return matched.getRule_id();
	}	
}
