/*
 * Builds the condition map the rule engine matches against from variables in a script context. For
 * each non-result factor cached for a ruleset, it reads the script variable of the same name and
 * converts it into a plain Java value, or into null when the type is not handled.
 */
package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface;
import com.norvilix.dbRuleEngine.RuleFactor;
import com.norvilix.javascript.JavaScriptContext;
import com.norvilix.javascript.jsDouble;
import com.norvilix.javascript.jsInteger;
import com.norvilix.javascript.jsMatchedRule;
import com.norvilix.utms.uTMS_Util.DoubleUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

public class RuleEngineJavaScriptAdaptor {
	public static HashMap<String,Object> getConditionMapFromContext(MemoryLoadedRuleManageInterface ruleDb,String rulesetName,JavaScriptContext context) {
		HashMap<String,Object> conditionMap = new HashMap<String,Object>();
		// A ruleset with no cached factors gives an empty map. Otherwise every non-result field
		// name gets a key, even when its value is null.
		RuleFactor[] factors = ruleDb.getRuleFactorsCache(rulesetName);
		if ( factors != null ) {
			for(int j=0;j<factors.length;j++) {
				  RuleFactor factor = factors[j];
				  if ( !factor.isResult() ) {
					  String key = factor.getFieldName();
					  
					  putCondition(key, context, conditionMap);
				  }
			}
		} 
		return conditionMap;
	}

	private static void putCondition(String varName,JavaScriptContext context,HashMap<String,Object> conditionMap) {
		  Object value = context.get_var(varName);
	      // Unwrapping first lets Java objects exposed to the script be classified below by their
	      // own type.
	      if ( value != null && value instanceof Wrapper) {
	    	  value = ((Wrapper)value).unwrap();
	      }
	      // A missing variable and a null value both give a key mapped to null.
	      if ( value == null || value == ScriptableObject.NOT_FOUND ) {
			  conditionMap.put(varName, null);
		  } else if ( value instanceof Number ) {
			  conditionMap.put(varName, value);
		  } else if ( value instanceof String ) {
			  conditionMap.put(varName, value);
		  } else if ( value instanceof Boolean ) {
			  conditionMap.put(varName, value);
		  } else if ( value instanceof jsMatchedRule ) {
			  conditionMap.put(varName, ((jsMatchedRule)value).toString());
		  } else if ( value instanceof NativeArray ) {
			  NativeArray native_array = (NativeArray)value;
			  ArrayList<Object> arr = new ArrayList<Object>();
			  // Only indexes present in the array are copied, so holes are skipped: an array of
			  // length 3 with index 1 unset yields a two-element list.
			  for(int i=0;i<native_array.getLength();i++) {
				  if ( native_array.has(i, native_array) ) {
					  arr.add(native_array.get(i, native_array));
				  }
			  }
			  conditionMap.put(varName, arr);
		  } else if ( value instanceof Collection || value instanceof Object[] ) {
			  conditionMap.put(varName, value);
		  } else if ( value instanceof jsInteger ) {
			  conditionMap.put(varName, ((jsInteger)value).valueOf());
		  } else if ( value instanceof jsDouble  ) {
			  conditionMap.put(varName, ((jsDouble)value).valueOf());
		  } else if ( value instanceof IdScriptableObject ) { 
			  // A script Number object, such as one made by new Number(5), is converted from its
			  // string form with DoubleUtil.valueOf. Any other object of this kind becomes null.
			  if(!((IdScriptableObject) value).getClassName().equals("Number")){
				  conditionMap.put(varName, null);   
			  }
			  else
				  conditionMap.put(varName, DoubleUtil.valueOf(value.toString()));   
		  } else {
			  // Any other type maps to null rather than being passed through.
			  conditionMap.put(varName, null);
		  }
	}
}
