/*
 * Wraps a rule-engine MatchedRule so Rhino scripts can treat it as the string of its rule name and
 * read its factors as properties. defineClass must run on the current thread before the (scope,
 * rule) constructor, because the constructor takes its prototype from the this_proto ThreadLocal
 * that defineClass fills. That prototype is chained to String's prototype. A plain factor name
 * returns a factor object: a jsMatchedRuleStringFactor for STRING conditions, otherwise a
 * jsMatchedRuleNumberFactor. Each factor object is created once per instance and kept in the
 * factors map. A "Lower" or "Upper" suffix on a factor name returns that factor's range bound
 * instead.
 */
package com.norvilix.javascript;

import com.norvilix.dbRuleEngine.MatchedCondition;
import com.norvilix.dbRuleEngine.MatchedDistinctRule;
import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.dbRuleEngine.RuleFieldType;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

public class jsMatchedRule extends ScriptableObject implements Comparable<jsMatchedRule>, Serializable{

	private static final long serialVersionUID = 6160144881772101536L;
	@Override
	public String getClassName() {
		return "jsMatchedRule";
	}

	public jsMatchedRule() {
	}
	public void jsConstructor() {
	}
	private MatchedRule matched;
	/**
	 * Prototype for the current thread. defineClass sets it and the scoped constructor reads it,
	 * so on a thread where defineClass never ran, new instances get a null prototype.
	 */
	public static ThreadLocal<ScriptableObject> this_proto = new ThreadLocal<ScriptableObject>();
	public static void defineClass(Scriptable scope) throws IllegalAccessException, InstantiationException, InvocationTargetException {
		defineClass(scope, jsMatchedRule.class);
		// String's prototype becomes the parent of this prototype, so string methods not defined
		// here are found through the prototype chain.
		Scriptable str_proto = getClassPrototype(scope, "String");

		Scriptable proto = getClassPrototype(scope, "jsMatchedRule");
		this_proto.set((ScriptableObject) proto);
		// toString, valueOf and toConditionString become non-enumerable script functions backed by
		// the Java methods of the same names.
		this_proto.get().defineFunctionProperties(new String[] {"toString", "valueOf", "toConditionString"}, jsMatchedRule.class, ScriptableObject.DONTENUM);
		this_proto.get().setPrototype(str_proto);
	}

	/**
	 * Only the wrapped rule changes; parent scope, prototype and the factors map are left as they
	 * are.
	 */
	public void setMatchedRule(Scriptable scope, MatchedRule matched) {
		Context.getCurrentContext();
		this.matched = matched;
	}
	public jsMatchedRule(Scriptable scope, MatchedRule matched) {
		this.matched = matched;
		setParentScope(scope);
		setPrototype(this_proto.get());
	}
	/**
	 * Cache of factor wrappers keyed by bare factor name, filled lazily by get so repeated reads
	 * return the same object.
	 */
	HashMap<String, jsMatchedRuleFactor> factors = new HashMap<String, jsMatchedRuleFactor>();
	@Override
	public Object get(String name, Scriptable start) {
		if(name.equals("matched") && getMatchedRule()!=null){
			return Context.javaToJS(getMatchedRule().getRuleName(), start);
		}
		if(getMatchedRule()!=null){
			// Mirrors a string's length, e.g. a rule named "R12" gives 3.
			if(name.equals("length"))return getMatchedRule().getRuleName().length();
			String factorName = name;
			// "ageLower" is cut to "age" (8 - 5 = 3 chars); if the rule has no value for "age",
			// the lookup falls through to super.get.
			if(factorName.endsWith("Lower")){
				factorName = factorName.substring(0, factorName.length()-5);
				if(getMatchedRule().hasValue(factorName))
					return Context.javaToJS(getMatchedRule().getLowerValue(factorName), start);
			}
			else if(factorName.endsWith("Upper")){
				factorName = factorName.substring(0, factorName.length()-5);
				if(getMatchedRule().hasValue(factorName))
					return Context.javaToJS(getMatchedRule().getUpperValue(factorName), start);
			}
			else if(getMatchedRule().hasValue(factorName)){
				jsMatchedRuleFactor ret = factors.get(factorName);
				if(ret!=null)return ret;
				MatchedCondition cond = matched.getCondition(factorName);
				if(cond!=null){
					// A STRING condition gets the string wrapper and every other type the number
					// wrapper; if getCondition returns null nothing is stored and null is
					// returned.
					if(cond.getType()==RuleFieldType.STRING)
						factors.put(factorName, new jsMatchedRuleStringFactor(cond));
					else
						factors.put(factorName, new jsMatchedRuleNumberFactor(cond));
				}
				return factors.get(factorName);	
			}
		}
		// Ordinary properties, then the prototype chain down to String's methods.
		return super.get(name, start);
	}
	@Override
	public boolean has(String name, Scriptable start) {
		// With no __iterator__ property reported, enumeration keeps to the ids from getIds.
		if(name.equals("__iterator__"))return false;
		if(name.equals("matched") && getMatchedRule()!=null)return true;
		if(name.equals("length"))return true;
		if(getMatchedRule()!=null){
			String factorName = name;
			// Applies the same suffix stripping as get, so has and get agree on which factor names
			// exist; "length" is always reported.
			if(factorName.endsWith("Lower")){
				factorName = factorName.substring(0, factorName.length()-5);
			}
			else if(name.endsWith("Upper")){
				factorName = factorName.substring(0, factorName.length()-5);
			}
			if(getMatchedRule().hasValue(factorName)){
				return true;
			}
		}
		return super.has(name, start);
	}
	/**
	 * Requires a wrapped rule. A range factor prints as "f = lo ~ hi", a not-list factor as "f op
	 * ( list )", and others as "f = v", joined with " , " behind the rule name. E.g. rule R1 with
	 * age 10..20 and sex M gives "R1 : age = 10 ~ 20 , sex = M".
	 */
	public String toConditionString(){
		StringBuilder buf = new StringBuilder();
		for(String factor:getMatchedRule().getFactorList()){
			if(buf.length()>0)buf.append(" , ");
			if(getMatchedRule().hasRange(factor)){
				String lower = getMatchedRule().getStrLowerValue(factor);
				String upper = getMatchedRule().getStrUpperValue(factor);
				buf.append(StringUtil.sprintf("%s = %s ~ %s", factor, lower, upper));
			}
			else if(getMatchedRule().hasNotList(factor)){
				buf.append(StringUtil.sprintf("%s %s ( %s )", factor, getMatchedRule().getOp(factor).toString(), getMatchedRule().getNotList(factor)));
			}
			else{
				buf.append(StringUtil.sprintf("%s = %s", factor, getMatchedRule().getStrValue(factor)));
			}
		}
		return StringUtil.sprintf("%s : %s", getMatchedRule().getRuleName(), buf.toString());
		
	}
	@Override
	public String toString() {
		if(getMatchedRule()!=null){
			return getMatchedRule().getRuleName();
		}
		return null;		
	}
	public String valueOf() {
		if(getMatchedRule()!=null){
			return getMatchedRule().getRuleName();
		}
		return null;		
	}	
	@Override
	public Object[] getIds() {
    	// Factor names become the enumerable ids; with no rule the object enumerates nothing.
    	if(matched==null)return new Object[0];
		String[] list = matched.getFactorList();
		Object[] ret = new Object[list.length];
		for(int i=0;i<ret.length;i++)ret[i]=list[i];
		return ret;
	}
	/**
	 * Returns the rule's factor names, or null when no rule is wrapped.
	 */
	public String[] jsFunction_getFactorList(String time){
		if(matched==null)return null;
		return matched.getFactorList();
	}

	@Override
	protected Object equivalentValues(final Object value) {
		Object rValue = value;
		if (rValue instanceof Wrapper) {
			rValue = ((Wrapper) rValue).unwrap();
		}
		if (rValue instanceof String) {
			return getMatchedRule().getRuleName().equals(rValue);
		} 
		else if (rValue instanceof jsMatchedRule) {
			return getMatchedRule().getRuleName().equals(((jsMatchedRule) rValue).getMatchedRule().getRuleName());
		} 
		else if (rValue instanceof MatchedRule) {
			return getMatchedRule().getRuleName().equals(((MatchedRule) rValue).getRuleName());
		} 
		else if (rValue instanceof jsMatchedDistinctRule) {
			return getMatchedRule().getRuleName().equals(((jsMatchedDistinctRule) rValue).getMatchedRule().getRuleName());
		} 
		else if (rValue instanceof MatchedDistinctRule) {
			return getMatchedRule().getRuleName().equals(((MatchedDistinctRule) rValue).getRuleName());
		} 
		return Boolean.FALSE;
	}
	@Override
	public int compareTo(jsMatchedRule o) {
		// Ordering is taken entirely from MatchedRule.compareTo.
		return getMatchedRule().compareTo(o.getMatchedRule());
	}
	public MatchedRule getMatchedRule() {
		return matched;
	}
	/**
	 * A single-element array; a factor name with no condition leaves whatever getCondition
	 * returned as the element.
	 */
	public MatchedCondition[] jsFunction_get(String factorName) {
		return new MatchedCondition[]{matched.getCondition(factorName)};
	}
	public String jsFunction_getRuleName() {
		return matched.getRuleName();
	}
	public String jsFunction_getRuleSetName() {
		return matched.getRuleSetName();
	}
	public int jsFunction_getRule_id() {
		return matched.getRule_id();
	}
}
