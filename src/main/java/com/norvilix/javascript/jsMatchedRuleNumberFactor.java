/*
 * Presents one MatchedCondition to Rhino scripts as a number-like value. Its prototype chains to
 * Number's prototype, and valueOf, getDefaultValue and unwrap all yield the condition's raw value,
 * so arithmetic and comparisons act on that value. Scripts can also read op, the upper and lower
 * bounds of range conditions, an "array" of grouped conditions, a string length, and, for ENUM
 * conditions, enum labels mapped to codes. defineClass must run on the current thread before
 * either condition constructor, since both read the ThreadLocal prototype it sets.
 */
package com.norvilix.javascript;

import com.norvilix.dbRuleEngine.MatchedCondition;
import com.norvilix.dbRuleEngine.RuleEnum;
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

public class jsMatchedRuleNumberFactor extends ScriptableObject implements Serializable, Wrapper, jsMatchedRuleFactor{
	private static final long serialVersionUID = -6033310406484843956L;

	@Override
	public String getClassName() {
		return "jsMatchedRuleNumberFactor";
	}

	public jsMatchedRuleNumberFactor() {
	}

	/**
	 * Condition being wrapped; only the no-argument constructor leaves it null, and then every
	 * special property falls through to super.
	 */
	MatchedCondition condition;
	public jsMatchedRuleNumberFactor(MatchedCondition condition) {
		this.condition = condition;
		setPrototype(this_proto.get());
		setParentScope(null);
	}
	public static jsMatchedRuleNumberFactor[] convertArray (MatchedCondition[] conditions) {
		jsMatchedRuleNumberFactor[] ret = new jsMatchedRuleNumberFactor[conditions.length];
		for(int i=0;i<conditions.length;i++){
			ret[i] = new jsMatchedRuleNumberFactor(conditions[i]);
		}
		return ret;
	}
	/**
	 * Optional group of sibling factors returned by the "array" property; when null, "array"
	 * yields a one-element array holding this object.
	 */
	jsMatchedRuleNumberFactor[] conditions;
	/**
	 * The array must have at least one element: the first becomes this object's own condition and
	 * all of them are wrapped again for the group.
	 */
	public jsMatchedRuleNumberFactor(MatchedCondition[] conditions) {
		this.condition = conditions[0];
		this.conditions = convertArray(conditions);
		setPrototype(this_proto.get());
		setParentScope(null);		
	}
	public void jsConstructor() {
	}
	/**
	 * Per-thread prototype, set by defineClass and read by both condition constructors.
	 */
	private static ThreadLocal<ScriptableObject> this_proto = new ThreadLocal<ScriptableObject>();
	public synchronized static void defineClass(Scriptable scope) throws IllegalAccessException, InstantiationException, InvocationTargetException {
		defineClass(scope, jsMatchedRuleNumberFactor.class);
		// Number's prototype becomes the parent, so number methods not defined here resolve
		// through the chain.
		Scriptable str_proto = getClassPrototype(scope, "Number");

		Scriptable proto = getClassPrototype(scope, "jsMatchedRuleNumberFactor");
		this_proto.set((ScriptableObject) proto);
		this_proto.get().defineFunctionProperties(new String[] {"toString", "valueOf"}, jsMatchedRuleNumberFactor.class, ScriptableObject.DONTENUM);
		this_proto.get().setPrototype(str_proto);
	}
	@Override
	public Object get(String name, Scriptable start) {
		if(condition!=null){
			if(name.equals("op")){
				return condition.getOp();
			}
			else if(name.equals("upper")){
				// upper and lower exist only when the operator has a range; otherwise the name
				// drops to the enum check and then super.get.
				if(condition.getOp().hasRange()){
					// Enum bounds are handed to scripts wrapped in jsRuleEnum; other bound values
					// are returned as they are.
					if(condition.getUpperValue() instanceof RuleEnum){
						return new jsRuleEnum((RuleEnum)condition.getUpperValue());
					}
					else{
						return condition.getUpperValue();
					}
				}
			}
			else if(name.equals("lower")){
				if(condition.getOp().hasRange()){
					if(condition.getLowerValue() instanceof RuleEnum){
						return new jsRuleEnum((RuleEnum)condition.getLowerValue());
					}
					else{
						return condition.getLowerValue();
					}
				}
			}
			else if(name.equals("array")){
				if(conditions!=null)return conditions;
				return new jsMatchedRuleNumberFactor[]{this};
			}
			else if(name.equals("length")){
				// Length of the string form, e.g. a condition printing "100" gives 3.
				return toString().length();
			}
			// For ENUM conditions any other name is tried as an enum label and answered with its
			// integer code.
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
	/**
	 * Requires a non-null condition.
	 */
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
		// For STRING conditions a string is matched against the string form, and a number is
		// matched numerically after parsing the condition value. E.g. a stored "5" equals script 5
		// when it parses to 5.0; an unparsable value is never equal.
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
			else{
				return Boolean.FALSE;
			}
		}
		else{
			// Other types compare numbers numerically; non-numbers go on to the enum and
			// numeric-text checks below.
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
		// Last resort: text that reads as a number, such as "3.5", is compared numerically with
		// the condition value.
		if(DoubleUtil.isDoubleString(rValue.toString())){
			Double doubleValue = DoubleUtil.valueOf(condition.getValue());
			Double doubleValue2 = DoubleUtil.valueOf(rValue);
			if(doubleValue==null || doubleValue2==null)return Boolean.FALSE;
			if(doubleValue.doubleValue() == doubleValue2.doubleValue()){
				return true;
			}
			else{
				return false;
			}			
		}
		return Boolean.FALSE;
	}
	/**
	 * Only "array" is handled specially. A Java factor array is taken as is, and a wrapped Java
	 * array is unwrapped first. A script array is rebuilt from elements that are factors or
	 * MatchedConditions, skipping holes and other values. Other kinds of value assigned to "array"
	 * are not stored.
	 */
	public void put(String name, Scriptable start, Object value){
		if(name.equals("array")){
			if(value instanceof jsMatchedRuleNumberFactor[]){
				conditions = (jsMatchedRuleNumberFactor[])value;
			}
			else if (value instanceof NativeJavaArray){
				value = ((NativeJavaArray)value).unwrap();
				if(value instanceof jsMatchedRuleNumberFactor[]){
					conditions = (jsMatchedRuleNumberFactor[]) value;
				}
			}
			else if (value instanceof NativeArray){
				ArrayList<jsMatchedRuleNumberFactor> temp = new ArrayList<jsMatchedRuleNumberFactor>();			
				NativeArray array = (NativeArray)value;
				for(int i=0;i<array.getLength();i++){
					if(array.has(i, array)){
						Object obj = array.get(i, array);
						if(obj instanceof jsMatchedRuleNumberFactor){
							temp.add((jsMatchedRuleNumberFactor)obj);
						}
						else if(obj instanceof MatchedCondition){
							temp.add(new jsMatchedRuleNumberFactor((MatchedCondition)obj));
						}
					}
				}
				conditions = temp.toArray(new jsMatchedRuleNumberFactor[0]);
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
