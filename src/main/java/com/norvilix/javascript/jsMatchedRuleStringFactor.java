/*
 * Presents one STRING-typed MatchedCondition to Rhino scripts as a string-like value.
 * jsMatchedRule picks this wrapper for string conditions. Its prototype chains to String's
 * prototype, while valueOf, getDefaultValue and unwrap return the condition's raw value. Scripts
 * can read op, range bounds, an "array" of grouped conditions, a string length and enum codes.
 * defineClass must run on the current thread before either condition constructor, because both
 * take their prototype from the ThreadLocal it sets.
 */
package com.norvilix.javascript;

import com.norvilix.dbRuleEngine.MatchedCondition;
import com.norvilix.dbRuleEngine.RuleFieldType;
import com.norvilix.utms.uTMS_Util.DoubleUtil;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

public class jsMatchedRuleStringFactor extends ScriptableObject implements Serializable, Wrapper, jsMatchedRuleFactor{
	private static final long serialVersionUID = -6033310406484843956L;

	@Override
	public String getClassName() {
		return "jsMatchedRuleStringFactor";
	}

	public jsMatchedRuleStringFactor() {
	}

	/**
	 * Wrapped condition; null only after the no-argument constructor, in which case all special
	 * properties defer to super.
	 */
	MatchedCondition condition;
	public jsMatchedRuleStringFactor(MatchedCondition condition) {
		this.condition = condition;
		setPrototype(this_proto.get());
		setParentScope(null);
	}
	public static jsMatchedRuleStringFactor[] convertArray (MatchedCondition[] conditions) {
		jsMatchedRuleStringFactor[] ret = new jsMatchedRuleStringFactor[conditions.length];
		for(int i=0;i<conditions.length;i++){
			ret[i] = new jsMatchedRuleStringFactor(conditions[i]);
		}
		return ret;
	}
	/**
	 * Optional group of sibling factors; without it "array" returns a one-element array holding
	 * this object.
	 */
	jsMatchedRuleStringFactor[] conditions;
	/**
	 * Needs at least one condition: the first is this object's own, and all are wrapped for the
	 * group.
	 */
	public jsMatchedRuleStringFactor(MatchedCondition[] conditions) {
		this.condition = conditions[0];
		this.conditions = convertArray(conditions);
		setPrototype(this_proto.get());
		setParentScope(null);		
	}
	public void jsConstructor() {
	}
	/**
	 * Per-thread prototype set by defineClass and read by both condition constructors.
	 */
	private static ThreadLocal<ScriptableObject> this_proto = new ThreadLocal<ScriptableObject>();
	public synchronized static void defineClass(Scriptable scope) throws IllegalAccessException, InstantiationException, InvocationTargetException {
		defineClass(scope, jsMatchedRuleStringFactor.class);
		// String's prototype becomes the parent, so string methods not defined here resolve
		// through the chain.
		Scriptable str_proto = getClassPrototype(scope, "String");

		Scriptable proto = getClassPrototype(scope, "jsMatchedRuleStringFactor");
		this_proto.set((ScriptableObject) proto);
		this_proto.get().defineFunctionProperties(new String[] {"toString", "valueOf"}, jsMatchedRuleStringFactor.class, ScriptableObject.DONTENUM);
		this_proto.get().setPrototype(str_proto);
	}
	@Override
	public Object get(String name, Scriptable start) {
		if(condition!=null){
			if(name.equals("op")){
				return condition.getOp();
			}
			else if(name.equals("upper")){
				// Range bounds are returned as stored, with no jsRuleEnum wrapping; for non-range
				// operators the name falls through.
				if(condition.getOp().hasRange()){
					return condition.getUpperValue();
				}
			}
			else if(name.equals("lower")){
				if(condition.getOp().hasRange()){
					return condition.getLowerValue();
				}
			}
			else if(name.equals("array")){
				if(conditions!=null)return conditions;
				return new jsMatchedRuleStringFactor[]{this};
			}
			else if(name.equals("length")){
				// Length of the string form, e.g. "abc" gives 3.
				return toString().length();
			}
			// For ENUM conditions unknown names are tried as enum labels and answered with their
			// codes.
			if(condition.getType()==RuleFieldType.ENUM){
				Integer enumCode = condition.getEnumCode(name);
				if(enumCode!=null){
					return enumCode;
				}
			}
		}
		return super.get(name, start);
	}
	@Override
	public boolean has(String name, Scriptable start) {
		// Hiding __iterator__ keeps enumeration on the standard ids.
		if(name.equals("__iterator__"))return false;
		if(condition!=null){
			if(name.equals("op")){
				return true;
			}
			else if(name.equals("upper")){
				if(condition.getOp().hasRange()){
					return true;
				}
			}
			else if(name.equals("lower")){
				if(condition.getOp().hasRange()){
					return true;
				}
			}
			else if(name.equals("array")){
				return true;
			}
			else if(name.equals("length")){
				return true;
			}
			if(condition.getType()==RuleFieldType.ENUM){
				Integer enumCode = condition.getEnumCode(name);
				if(enumCode!=null){
					return true;
				}
			}
		}
		return super.has(name, start);
	}
	@Override
	public String toString() {
		if(condition!=null){
			return condition.getString();
		}
		return null;
	}
	public Object valueOf(){
		return condition.getValue();
	}
	@Override
	public Object getDefaultValue(Class<?> typeHint) {
		return valueOf();
	}
	@Override
	protected Object equivalentValues(final Object value) {
		// A null side equals only a null condition value.
		if(value==null && condition.getValue()!=null)return Boolean.FALSE;
		if(value!=null && condition.getValue()==null)return Boolean.FALSE;
		if(value==null && condition.getValue()==null)return Boolean.TRUE;
		Object rValue = value;
		if(rValue instanceof Wrapper){
			rValue = ((Wrapper)rValue).unwrap();
		}
		// Strings compare with the string form and numbers numerically, e.g. a stored "7" equals
		// 7. Other script objects are first converted with a String hint and then compared as
		// text.
		if(condition.getType() == RuleFieldType.STRING){
			if(rValue instanceof String){
				return rValue.equals(condition.getString());
			}
			else if(rValue instanceof Number){
				Double doubleValue = DoubleUtil.valueOf(condition.getValue());
				if(doubleValue==null)return Boolean.FALSE;
				if(doubleValue == ((Number) rValue).doubleValue()){
					return true;
				}
				else{
					return false;
				}
			}
			else if (rValue instanceof Scriptable){
				rValue = ((Scriptable)rValue).getDefaultValue(String.class);
				return rValue.equals(condition.getString());
			}
			else{
				return Boolean.FALSE;
			}
		}
		else{
			// For non-STRING types numbers compare numerically; anything else goes on to the enum
			// check and the final numeric parse.
			if(rValue instanceof Number){
				Double doubleValue = DoubleUtil.valueOf(condition.getValue());
				if(doubleValue==null)return Boolean.FALSE;
				if(doubleValue == ((Number) rValue).doubleValue()){
					return true;
				}
				else{
					return false;
				}
			}
		}
		// ENUM conditions also match their string form.
		if(condition.getType() == RuleFieldType.ENUM){
			if(rValue instanceof String){
				return condition.getString().equals(rValue);
			}
		}
		// Final attempt parses both sides as numbers; when the other side does not parse, the
		// values are unequal.
		Double doubleValue = DoubleUtil.valueOf(condition.getValue());
		Double doubleValue2 = DoubleUtil.valueOf(rValue);
		if(doubleValue2==null)return Boolean.FALSE;
		if(doubleValue.doubleValue() == doubleValue2.doubleValue()){
			return true;
		}
		else{
			return false;
		}			
	}
	/**
	 * Only "array" is handled specially. A Java factor array is taken as is, and a wrapped Java
	 * array is unwrapped first. A script array is rebuilt from elements that are factors or
	 * MatchedConditions, skipping holes and other values. Other kinds of value assigned to "array"
	 * are not stored.
	 */
	public void put(String name, Scriptable start, Object value){
		if(name.equals("array")){
			if(value instanceof jsMatchedRuleStringFactor[]){
				conditions = (jsMatchedRuleStringFactor[])value;
			}
			else if (value instanceof NativeJavaArray){
				value = ((NativeJavaArray)value).unwrap();
				if(value instanceof jsMatchedRuleStringFactor[]){
					conditions = (jsMatchedRuleStringFactor[]) value;
				}
			}
			else if (value instanceof NativeArray){
				ArrayList<jsMatchedRuleStringFactor> temp = new ArrayList<jsMatchedRuleStringFactor>();			
				NativeArray array = (NativeArray)value;
				for(int i=0;i<array.getLength();i++){
					if(array.has(i, array)){
						Object obj = array.get(i, array);
						if(obj instanceof jsMatchedRuleStringFactor){
							temp.add((jsMatchedRuleStringFactor)obj);
						}
						else if(obj instanceof MatchedCondition){
							temp.add(new jsMatchedRuleStringFactor((MatchedCondition)obj));
						}
					}
				}
				conditions = temp.toArray(new jsMatchedRuleStringFactor[0]);
				return;
			}
		}
		else 
			super.put(name, start, value);
	}
	@Override
	public Object unwrap() {
		return valueOf();
	}
}
