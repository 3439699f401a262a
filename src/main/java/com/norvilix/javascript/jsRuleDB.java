/*
 * Exposes a database-backed rule engine to Rhino JavaScript as the host class RuleDB. Script calls
 * collect condition values from a JavaScript scope into a HashMap, hand it to the engine's match
 * or search methods, and wrap each returned rule as a script object. Most calls read the names of
 * a rule set's non-result factors, including those of super rule sets. The "By" variants read only
 * the factor names passed in. Java callers reach the same paths through overloads that build the
 * argument array themselves. A static pool keeps one RuleMatcher per engine name; executeRuleMatch
 * creates it on first use, and loadRules drops it.
 */
package com.norvilix.javascript;

import com.norvilix.dbRuleEngine.DBRuleEngine;
import com.norvilix.dbRuleEngine.DBRuleMatchInterface;
import com.norvilix.dbRuleEngine.FactorInfo;
import com.norvilix.dbRuleEngine.MatchedDistinctRule;
import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.dbRuleEngine.MemoryLoadedRuleManageInterface;
import com.norvilix.dbRuleEngine.RuleEnum;
import com.norvilix.dbRuleEngine.RuleFactor;
import com.norvilix.dbRuleEngine.RuleFactorCondition;
import com.norvilix.dbRuleEngine.cache.RuleSupplementsCache;
import com.norvilix.dbRuleEngine.matcher.RuleMatcher;
import com.norvilix.dbif.DBInterface;
import com.norvilix.javascript.db.jsDBConnection;
import com.norvilix.runtimeobject.RuntimeObjectPool;
import com.norvilix.runtimeobject.UniqueRuntimeObjectByName;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.parser.ParseException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.IdScriptableObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

/**
 * Rhino host object registered through defineClass. Its identity as a UniqueRuntimeObjectByName
 * comes from the wrapped engine.
 */
public class jsRuleDB extends ScriptableObject implements UniqueRuntimeObjectByName {
	private static final long serialVersionUID = 1397280804334050966L;
	public static int newCount = 0;

  /**
   * Rhino uses this as the constructor name, so scripts write new RuleDB(...).
   */
  public String getClassName() {
    return "RuleDB";
  }
  
  /**
   * Engine that every script call delegates to. It stays null when the constructor argument
   * matches none of the four accepted types.
   */
  DBRuleEngine ruleDb = null; 
  /**
   * Set only when the object is built from a string name.
   */
  String ruleDBName = null;
  
  public static ThreadLocal<HashMap<String, HashMap<String, Object>>> conditionTl = new ThreadLocal<HashMap<String, HashMap<String, Object>>>();

  /**
   * Registers the constructor and the jsFunction_ methods in the scope. Scripts cannot create
   * RuleDB objects until this runs.
   */
  public static void init(ScriptableObject scope) throws IllegalAccessException, InstantiationException, InvocationTargetException {
    defineClass(scope, jsRuleDB.class);
  }

  /**
   * A string gets the engine registered under that name, without a reload here. A DBInterface or a
   * jsDBConnection gets a fresh engine whose rules are loaded at once. A DBRuleEngine is adopted
   * as it is.
   */
  public void jsConstructor(Object obj ) throws NotFoundException, ClassNotFoundException, SQLException, IOException, ParseException {
    if( obj instanceof String ) {
      this.ruleDBName = (String)obj;
      this.ruleDb = DBRuleEngine.getRuleEngine((String)obj);
    } else if (obj instanceof com.norvilix.dbif.DBInterface ) {
      this.ruleDb = new DBRuleEngine((com.norvilix.dbif.DBInterface)obj);
      this.ruleDb.reloadRuleDB();
    } else if( obj instanceof jsDBConnection ) {
      this.ruleDb = new DBRuleEngine((DBInterface)((jsDBConnection)obj).unwrap());
      this.ruleDb.reloadRuleDB();
    } else if( obj instanceof DBRuleEngine ) {
      this.ruleDb = (DBRuleEngine) obj;
    }
  }
  
  /**
   * Answers from the engine's value-list cache, not from a database query.
   */
  public boolean jsFunction_valueInList( String list_name , String value ) {
    return this.ruleDb.getValueListCache().has(list_name, value);
  }
  
  /**
   * Reloads the rules and then evicts this engine's RuleMatcher, so the next executeRuleMatch
   * builds a matcher over the new rules.
   */
  public void jsFunction_loadRules() throws SQLException, IOException, ParseException{
    this.ruleDb.reloadRuleDB();
    // Locks the same pool monitor as executeRuleMatch, so an eviction cannot interleave with that
    // method's lookup-then-create step.
    synchronized (ruleMatchers) {
      UniqueRuntimeObjectByName matcher = ruleMatchers.getRuntimeObject(RuleMatcher.class.getName(), ruleDb.getRuntimeObjectName());
      if (matcher != null) ruleMatchers.remove(matcher);
    }
  }

  /**
   * args[0] is the rule set name, taken through toString. The optional args[1] is the object to
   * read condition values from; otherwise the scope is used. Returns null when nothing matches.
   */
  public static jsMatchedRule searchOneRule(Context cx, DBRuleEngine ruleDb, Scriptable scope, Object[] args)
  throws InvalidParameterException {
    String ruleSetName = args[0].toString();
    HashMap<String, Object> conditionMap = null;
    // If args[1] is present but is not a script object, for example a plain string,
    // prepareConditionMap still falls back to the scope.
    if ( args.length > 1 ) {
      conditionMap = prepareConditionMap(ruleDb, scope, ruleSetName , args[1]);
    } else {
      conditionMap = prepareConditionMap(ruleDb, scope, ruleSetName , scope );
    }
    MatchedRule matched = ruleDb.searchOneRule(ruleSetName, conditionMap);
    resetConditionMap(ruleDb, ruleSetName);
    jsMatchedRule ret = null;
    if (matched == null) {
      return ret;
    }
    ret = new jsMatchedRule(scope, matched);
    return ret;
  }
  
  
  /**
   * args is laid out as [rule set name, variable scope, factor names...]. Values are read from
   * args[1]; the scope parameter only parents the wrapped result.
   */
  public static jsMatchedRule searchOneRuleBy(Context cx, DBRuleMatchInterface ruleDb, Scriptable scope, Object[] args)
  throws InvalidParameterException {
    String ruleSetName = args[0].toString();
    HashMap<String, Object> conditionMap = null;
    
    conditionMap = prepareConditionMapBy(ruleDb, args );
    
    MatchedRule matched = ruleDb.searchOneRule(ruleSetName, conditionMap);
    resetConditionMap(ruleDb, ruleSetName);
    jsMatchedRule ret = null;
    if (matched == null) {
      return ret;
    }
    ret = new jsMatchedRule(scope, matched);
    return ret;
  }
  

  /**
   * Uses the same argument layout as searchOneRuleBy. The result array follows the collection's
   * iteration order and is null, not empty, when the engine returns null.
   */
  public static jsMatchedRule[] searchRuleBy(Context cx, DBRuleMatchInterface ruleDb, Scriptable scope, Object[] args)
  throws InvalidParameterException {
    String ruleSetName = args[0].toString();
    HashMap<String, Object> conditionMap = null;
    
    conditionMap = prepareConditionMapBy(ruleDb, args);
    
    Collection<MatchedRule> matched = ruleDb.searchRule(ruleSetName, conditionMap);
    resetConditionMap(ruleDb, ruleSetName);
    jsMatchedRule[] ret = null;
    if (matched == null) {
      return ret;
    }
    ret = new jsMatchedRule[matched.size()];
    int count = 0;
    for( MatchedRule rule : matched ) {
      ret[count++] = new jsMatchedRule(scope, rule);
    }
    return ret;
  }
  
  /**
   * Uses Rhino's variable-argument signature, so scripts may pass one or two arguments. The RuleDB
   * object's parent scope serves as the fallback source of variables.
   */
  public static Object jsFunction_searchOneRule(Context cx, Scriptable thisObj, Object[] args, Function funObj)
    throws com.norvilix.ualib.exceptions.InvalidParameterException {
   jsRuleDB dbRule = (jsRuleDB)thisObj;
   return searchOneRule(cx, (DBRuleEngine) dbRule.ruleDb, (Scriptable) thisObj.getParentScope(), (Object[]) args);
  }
    
  // Looks the name up along the parent scope chain.
  public static Object getProperty(Scriptable scope, String name) {
      Scriptable varScope = scope;
      do {
          Object value = ScriptableObject.getProperty(varScope, name);
          // A missing property or one holding JavaScript null, which is Java null, sends the
          // lookup to the parent scope. A variable set to null in an inner scope therefore yields
          // any same-named outer value. When the top scope is passed without a hit, the result is
          // null.
          if (value != null && !value.equals(ScriptableObject.NOT_FOUND)) {
              return value;
          }
          varScope = varScope.getParentScope();
      } while (varScope != null);
      return null;
  }
 
  /**
   * Builds a new map on every call, so no two searches share condition state.
   */
  public static HashMap<String, Object> getConditionMap(String ruleSetName) {
      return  new HashMap<String, Object>();
  }
  
  /**
   * Has an empty body, so the calls made after each search change nothing.
   */
  public static void resetConditionMap(DBRuleMatchInterface ruleDb,String ruleSetName ) {
  }
  
  /**
   * args[1] must be a Scriptable or the cast throws. For example, {"rs", scope, "age", "region"}
   * yields a map with exactly the keys age and region, whose values may be null.
   */
  public static HashMap<String, Object> prepareConditionMapBy(DBRuleMatchInterface ruleDb, Object[] args) {
    // args: rule set name, variable scope, then the factor names to read
    Scriptable varScope = (Scriptable) args[1];
    HashMap<String, Object> conditionMap = getConditionMap(args[0].toString() );
    
    // Starts at index 2 to skip the name and the scope. With only two arguments the map stays
    // empty.
    for( int i = 2; i < args.length ; i++ ) {
      putCondition(args[i].toString() , varScope, conditionMap );
    }
    
    return conditionMap;
  }

  /**
   * Any ScriptableObject, arrays included, becomes the source of values. Strings, Java objects and
   * null fall back to the given scope.
   */
  public static HashMap<String, Object> prepareConditionMap(MemoryLoadedRuleManageInterface ruleDb, Scriptable scope, String ruleSetName
, Object condtionObject) {
    Scriptable varScope = null;
    if( condtionObject instanceof NativeArray ) {
      varScope = (Scriptable)condtionObject;
    } else if( condtionObject instanceof ScriptableObject ) {
      varScope = (Scriptable)condtionObject;
    }else {
      varScope = scope;
    }
    HashMap<String, Object> conditionMap = getConditionMap(ruleSetName);
          // Factors marked as results are skipped, so only condition factors are read. When no
          // factors are cached for the rule set, the map is returned empty.
          RuleFactor[] factors = ruleDb.getRuleConditionFactorsCacheIncludeSuperRuleSet(ruleSetName);
          if (factors != null) {
            for (int j = 0; j < factors.length; j++) {
              RuleFactor factor = factors[j];
              if (!factor.isResult()) {
                String key = factor.getFieldName();
                putCondition(key, varScope, conditionMap);
              }

            }
            return conditionMap;
          }
      return conditionMap;
  }

  /**
   * Always puts the key, with null when no usable value is found. The map therefore holds an entry
   * for every requested name.
   */
  private static void putCondition(String varName, Scriptable varScope, HashMap<String, Object> conditionMap) {
    Object value = getProperty(varScope, varName);
    // Unwraps Java objects that were passed into JavaScript, so the type checks below see the
    // underlying Java value.
    if (value != null && value instanceof Wrapper) {
      value = ((Wrapper) value).unwrap();
    }
    if (value != null && value != ScriptableObject.NOT_FOUND) {
      // Boxed numbers, strings and booleans are stored as they are. Other character sequences and
      // the script-side match wrappers are stored through their toString.
      if( (value instanceof Number) || (value instanceof String) || (value instanceof Boolean) ) {
        conditionMap.put(varName, value);
      } else if (value instanceof CharSequence ) {
        conditionMap.put(varName, value.toString() );
      } else if (value instanceof jsMatchedRule ) {
        conditionMap.put(varName, value.toString() );
      } else if (value instanceof jsMatchedDistinctRule ) {
        conditionMap.put(varName, value.toString() );
      } else if (value instanceof jsMatchedRuleStringFactor ) {
        conditionMap.put(varName, value.toString() );
      } else if( (value instanceof RuleFactorCondition ) ) {
        conditionMap.put(varName, ((RuleFactorCondition) value).getValue());
      } else if( (value instanceof RuleEnum ) ) {
        conditionMap.put(varName, ((RuleEnum) value).getCode());
      } else if( (value instanceof NativeArray ) ) {
        NativeArray na = (NativeArray)value;
        ArrayList<Object> arr = new ArrayList<Object>();
        for( int i = 0; i < na.getLength() ; i++ ) {
          if( na.has(i, na) ){
            arr.add(na.get(i, na));
          }
        }
        conditionMap.put(varName, arr );
      } else if( (value instanceof Collection ) || (value instanceof Object[]) ) {
        conditionMap.put(varName, value);
      } else if( (value instanceof jsInteger ) ) {
        conditionMap.put(varName, ((jsInteger)value).valueOf());
      } else if( (value instanceof jsDouble ) ) {
        conditionMap.put(varName, ((jsDouble)value).valueOf());
      }else if( (value instanceof IdScriptableObject ) ) {
        if( ((IdScriptableObject)value).getClassName().equals("Number") ) {
          conditionMap.put(varName, com.norvilix.utms.uTMS_Util.DoubleUtil.valueOf(value.toString()));
        } else {
          conditionMap.put(varName, null);
        }
      } else {
        conditionMap.put(varName, null);
      }
    } else {
      conditionMap.put(varName, null);
    }

  }

  /**
   * Takes the same arguments as searchOneRule, but returns every rule the engine's search finds.
   * The result is null when the engine returns null.
   */
  public static jsMatchedRule[] searchRule(Context cx, DBRuleEngine ruleDb, Scriptable scope, Object[] args)
  throws InvalidParameterException {
   String ruleSetName = args[0].toString();
   HashMap<String, Object> conditionMap = null;
   if ( args.length > 1 ) {
     conditionMap = prepareConditionMap(ruleDb, scope, ruleSetName , args[1]);
   } else {
     conditionMap = prepareConditionMap(ruleDb, scope, ruleSetName , scope );
   }
   Collection<MatchedRule> matched = ruleDb.searchRule(ruleSetName, conditionMap);
   resetConditionMap(ruleDb, ruleSetName);
   jsMatchedRule[] ret = null;
   if (matched == null) {
     return ret;
   }
   ret = new jsMatchedRule[matched.size()];
   int count = 0;
   for( MatchedRule rule : matched ) {
     ret[count++] = new jsMatchedRule(scope, rule);
   }
   return ret;
  }
  
  /**
   * args is laid out as [rule set name, rule name, optional condition object]. Returns true when
   * any searched rule's name equals args[1] exactly, case included; otherwise false, including
   * when the search returns null.
   */
  public static Object isRuleMatched(Context cx, DBRuleEngine ruleDb, Scriptable scope, Object[] args)
  throws InvalidParameterException {
   String ruleSetName = args[0].toString();
   String ruleName = args[1].toString();
   HashMap<String, Object> conditionMap = null;
   if ( args.length > 2 ) {
     conditionMap = prepareConditionMap(ruleDb, scope, ruleSetName , args[2]);
   } else {
     conditionMap = prepareConditionMap(ruleDb, scope, ruleSetName , scope );
   }
   Collection<MatchedRule> matched = ruleDb.searchRule(ruleSetName, conditionMap);
   resetConditionMap(ruleDb, ruleSetName);
   if (matched == null) {
     return false;
   }
   ArrayList<MatchedRule> ret = new ArrayList<MatchedRule>();
   for( MatchedRule rule : matched ) {
     if( rule.getRuleName().equals(ruleName) ) return true;
   }
   return false;
  }
  
  /**
   * Script entry point for searchRule; the RuleDB object's parent scope supplies the variables.
   */
  public static Object jsFunction_searchRule(Context cx, Scriptable thisObj, Object[] args, Function funObj)
  throws InvalidParameterException {
   jsRuleDB dbRule = (jsRuleDB)thisObj;
   return searchRule(cx, (DBRuleEngine) dbRule.ruleDb, (Scriptable) thisObj.getParentScope(), (Object[]) args);
  }
  
  /**
   * Script entry point for isRuleMatched; the result reaches the script as a boolean.
   */
  public static Object jsFunction_isRuleMatched(Context cx, Scriptable thisObj, Object[] args, Function funObj)
  throws InvalidParameterException {
   jsRuleDB dbRule = (jsRuleDB)thisObj;
   return isRuleMatched(cx, (DBRuleEngine) dbRule.ruleDb, (Scriptable) thisObj.getParentScope(), (Object[]) args);
  }
  
  /**
   * Acts on the engine itself, so it affects every RuleDB object that holds the same engine
   * instance.
   */
  public static void jsFunction_disableCaching(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    jsRuleDB dbRule = (jsRuleDB)thisObj;
    dbRule.ruleDb.disableCaching();
  }

  /**
   * Counterpart of disableCaching, applied to the same shared engine.
   */
  public static void jsFunction_enableCaching(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
    jsRuleDB dbRule = (jsRuleDB)thisObj;
    dbRule.ruleDb.enableCaching();
  }
  

  /**
   * Uses the same argument handling as searchOneRule, but calls the engine's match method. Returns
   * null when nothing matches.
   */
  public static jsMatchedRule matchRule(Context cx, DBRuleEngine ruleDb, Scriptable scope, Object[] args)
  throws InvalidParameterException {
   String ruleSetName = args[0].toString();
   HashMap<String, Object> conditionMap = null;
   if ( args.length > 1 ) {
     conditionMap = prepareConditionMap(ruleDb, scope, ruleSetName , args[1]);
   } else {
     conditionMap = prepareConditionMap(ruleDb, scope, ruleSetName , scope );
   }
   MatchedRule matched = ruleDb.match(ruleSetName, conditionMap);
   resetConditionMap(ruleDb, ruleSetName);
   jsMatchedRule ret = null;
   if (matched == null) {
     return ret;
   }
   ret = new jsMatchedRule(scope, matched);
   return ret;
  }
  
  /**
   * Uses the same argument handling, collecting every rule from the engine's matchRules into an
   * array.
   */
  public static jsMatchedRule[] matchRules(Context cx, DBRuleEngine ruleDb, Scriptable scope, Object[] args)
  throws InvalidParameterException {
    String ruleSetName = args[0].toString();
    HashMap<String, Object> conditionMap = null;
    if ( args.length > 1 ) {
      conditionMap = prepareConditionMap(ruleDb, scope, ruleSetName , args[1]);
    } else {
      conditionMap = prepareConditionMap(ruleDb, scope, ruleSetName , scope );
    }
    Collection<MatchedRule> matched = ruleDb.matchRules(ruleSetName, conditionMap);
    resetConditionMap(ruleDb, ruleSetName);
    jsMatchedRule[] ret = null;
    if (matched == null) {
      return ret;
    }
    ret = new jsMatchedRule[matched.size()];
    int count = 0;
    for( MatchedRule rule : matched ) {
      ret[count++] = new jsMatchedRule(scope, rule);
    }
    return ret;
   }
  
  /**
   * Like matchRules, but each distinct result is wrapped as a jsMatchedDistinctRule.
   */
  public static jsMatchedDistinctRule[] matchRulesDistinct(Context cx, DBRuleEngine ruleDb, Scriptable scope, Object[] args)
  throws InvalidParameterException {
    String ruleSetName = args[0].toString();
    HashMap<String, Object> conditionMap = null;
    if ( args.length > 1 ) {
      conditionMap = prepareConditionMap(ruleDb, scope, ruleSetName , args[1]);
    } else {
      conditionMap = prepareConditionMap(ruleDb, scope, ruleSetName , scope );
    }

    Collection<MatchedDistinctRule> matched = ruleDb.matchRulesDistinct(ruleSetName, conditionMap);
    resetConditionMap(ruleDb, ruleSetName);
    jsMatchedDistinctRule[] ret = null;
    if (matched == null) {
      return ret;
    }
    ret = new jsMatchedDistinctRule[matched.size()];
    int count = 0;
    for( MatchedDistinctRule rule : matched ) {
      ret[count++] = new jsMatchedDistinctRule(scope, rule);
    }
    return ret;
   }
  
  /**
   * Like matchRulesDistinct, but calls the engine's distinct search method.
   */
  public static jsMatchedDistinctRule[] searchRulesDistinct(Context cx, DBRuleEngine ruleDb, Scriptable scope, Object[] args)
  throws InvalidParameterException {
    String ruleSetName = args[0].toString();
    HashMap<String, Object> conditionMap = null;
    if ( args.length > 1 ) {
      conditionMap = prepareConditionMap(ruleDb, scope, ruleSetName , args[1]);
    } else {
      conditionMap = prepareConditionMap(ruleDb, scope, ruleSetName , scope );
    }

    Collection<MatchedDistinctRule> matched = ruleDb.searchRuleDistinct(ruleSetName, conditionMap);
    resetConditionMap(ruleDb, ruleSetName);
    jsMatchedDistinctRule[] ret = null;
    if (matched == null) {
      return ret;
    }
    ret = new jsMatchedDistinctRule[matched.size()];
    int count = 0;
    for( MatchedDistinctRule rule : matched ) {
      ret[count++] = new jsMatchedDistinctRule(scope, rule);
    }
    return ret;
   }
  
  /**
   * Script entry point for matchRule.
   */
  public static Object jsFunction_matchRule(Context cx, Scriptable thisObj, Object[] args, Function funObj)
  throws com.norvilix.ualib.exceptions.InvalidParameterException {
   jsRuleDB dbRule = (jsRuleDB)thisObj;
   return matchRule(cx, (DBRuleEngine) dbRule.ruleDb, (Scriptable) thisObj.getParentScope(), (Object[]) args);
  }
  
  /**
   * Script entry point for matchRules.
   */
  public static Object jsFunction_matchRules(Context cx, Scriptable thisObj, Object[] args, Function funObj)
  throws com.norvilix.ualib.exceptions.InvalidParameterException {
   jsRuleDB dbRule = (jsRuleDB)thisObj;
   return matchRules(cx, (DBRuleEngine) dbRule.ruleDb, (Scriptable) thisObj.getParentScope(), (Object[]) args);
  }
  
  /**
   * One RuleMatcher per database, created on first use and dropped when a script reloads the rules.
   */
  static RuntimeObjectPool ruleMatchers = new RuntimeObjectPool();

  /**
   * Layout of args: [0] is the flow id. The flow runs in a new context over the calling scope, so
   * its scripts see the caller's variables. Returns the flow_return result, or null for an
   * unknown flow.
   */
  public static Object jsFunction_executeRuleMatch(Context cx, Scriptable thisObj, Object[] args, Function funObj)
  throws com.norvilix.ualib.exceptions.InvalidParameterException, SQLException, IOException, ParseException {
   jsRuleDB dbRule = (jsRuleDB)thisObj;
   RuleMatcher matcher;
   synchronized (ruleMatchers) {
     // The key is the RuleMatcher class name plus the engine's runtime name, so RuleDB objects
     // whose engines share a name share one matcher.
     matcher = (RuleMatcher) ruleMatchers.getRuntimeObject(RuleMatcher.class.getName(), dbRule.ruleDb.getRuntimeObjectName());
     if (matcher == null) {
       // The matcher is built on the database interface of the engine's rule manager, not on this
       // wrapper.
       matcher = new RuleMatcher(dbRule.ruleDb.getDBRuleManager().getDBInterface());
       ruleMatchers.put(matcher);
     }
   }
   // args must hold at least one element, the flow id, which is taken through toString.
   return matcher.execute(new JavaScriptContext(ScriptRuntime.getTopCallScope(cx)), dbRule.ruleDb, args[0].toString(), null);
  }
  
  /**
   * Script entry point for matchRulesDistinct.
   */
  public static Object jsFunction_matchRulesDistinct(Context cx, Scriptable thisObj, Object[] args, Function funObj)
  throws com.norvilix.ualib.exceptions.InvalidParameterException {
   jsRuleDB dbRule = (jsRuleDB)thisObj;
   return matchRulesDistinct(cx, (DBRuleEngine) dbRule.ruleDb, (Scriptable) thisObj.getParentScope(), (Object[]) args);
  }
  
  /**
   * Script entry point for searchRulesDistinct.
   */
  public static Object jsFunction_searchRulesDistinct(Context cx, Scriptable thisObj, Object[] args, Function funObj)
  throws com.norvilix.ualib.exceptions.InvalidParameterException {
   jsRuleDB dbRule = (jsRuleDB)thisObj;
   return searchRulesDistinct(cx, (DBRuleEngine) dbRule.ruleDb, (Scriptable) thisObj.getParentScope(), (Object[]) args);
  }
  

  /**
   * Swaps in another engine without touching ruleDBName. The cast fails for anything other than a
   * DBRuleEngine.
   */
  public void wrap(Object obj) {
    this.ruleDb = (DBRuleEngine) obj;
  }

  /**
   * Formats with the engine's own toString.
   */
  public String jsFunction_toString() {
    return com.norvilix.utms.uTMS_Util.StringUtil.sprintf("RuleDb ruledb= %s", this.ruleDb);
  }

  /**
   * Same result as getRuleSetList; both spellings are accepted from scripts.
   */
  public String[] jsFunction_getRulesetList() {
    return this.ruleDb.getRulesetList();
  }
  
  public String[] jsFunction_getRuleSetList() {
    return this.ruleDb.getRulesetList();
  }
  
  /**
   * Returns the engine's supplements cache object directly to the script.
   */
  public RuleSupplementsCache jsFunction_getRuleSupplements() {
    return this.ruleDb.getRuleSupplements();
  }

  /**
   * Same call as getRuleSet, under the other spelling.
   */
  public com.norvilix.dbRuleEngine.DBRuleSet jsFunction_getRuleset(String ruleSetName) throws SQLException, IOException, ParseException {
    return this.ruleDb.getRuleSet(ruleSetName);
  }
  
  public com.norvilix.dbRuleEngine.DBRuleSet jsFunction_getRuleSet(String ruleSetName) throws SQLException, IOException, ParseException {
    return this.ruleDb.getRuleSet(ruleSetName);
  }
  
  /**
   * Looks up one factor's description by name through the engine.
   */
  public FactorInfo jsFunction_getFactor(String factorName ) throws SQLException, IOException, ParseException {
    return this.ruleDb.getFactor(factorName);
  }
  
  public String[] jsFunction_getFactors() throws SQLException, IOException, ParseException {
    return this.ruleDb.getFactors();
  }
  
  /**
   * Returns the factors defined for the named rule set.
   */
  public RuleFactor[] jsFunction_getRulesetFactors(String ruleSetName) throws SQLException, IOException, ParseException {
    return this.ruleDb.getRulesetFactors(ruleSetName);
  }
  
  /**
   * Same call as getRuleSetFactor, under the other spelling.
   */
  public RuleFactor jsFunction_getRulesetFactor(String ruleSetName, String factorName) throws SQLException, IOException, ParseException {
    return this.ruleDb.getRulesetFactor(ruleSetName, factorName);
  }
  
  public RuleFactor jsFunction_getRuleSetFactor(String ruleSetName, String factorName) throws SQLException, IOException, ParseException {
    return this.ruleDb.getRulesetFactor(ruleSetName, factorName);
  }
  
  /**
   * Accepts either the script wrapper or a raw MatchedRule. Any other argument yields an empty
   * array, never null.
   */
  public jsMatchedRuleStringFactor[] jsFunction_getFactorConditions( Object obj, String factorName ) {
    if( obj instanceof jsMatchedRule ) {
      return jsMatchedRuleStringFactor.convertArray(this.ruleDb.getFactorConditions(((jsMatchedRule)obj).getMatchedRule(), factorName));
    }else if( obj instanceof MatchedRule ) {
      return jsMatchedRuleStringFactor.convertArray(this.ruleDb.getFactorConditions((MatchedRule)obj, factorName));
    }
    return new jsMatchedRuleStringFactor[0];
  }
  
  /**
   * getMemoryRuleManager returns the same manager under a shorter name.
   */
  public MemoryLoadedRuleManageInterface jsFunction_getMemoryLoadedRuleManager() throws SQLException, IOException, ParseException {
    return this.ruleDb.getMemoryLoadedRuleManager();
  }
  
  public MemoryLoadedRuleManageInterface jsFunction_getMemoryRuleManager() throws SQLException, IOException, ParseException {
    return this.ruleDb.getMemoryLoadedRuleManager();
  }
  
  /**
   * Reaches the database rule manager through the memory-loaded manager.
   */
  public com.norvilix.dbRuleEngine.DBRuleManager jsFunction_getDBRuleManager() throws SQLException, IOException, ParseException {
    return this.ruleDb.getMemoryLoadedRuleManager().getDBRuleManager();
  }
  
  /**
   * Java overloads take the context from ScriptFramework and pass a one-element args array, so the
   * scope is where condition values are read.
   */
  public static jsMatchedRule matchRule(DBRuleEngine ruleDb, Scriptable scope, String rulesetName) throws InvalidParameterException {
    return matchRule(ScriptFramework.getContext(), ruleDb, scope, new Object[]{rulesetName});
  }
  /**
   * Java-side form of matchRules, reading conditions from the given scope.
   */
  public static jsMatchedRule[] matchRules(DBRuleEngine ruleDb, Scriptable scope, String rulesetName) throws InvalidParameterException {
    return matchRules(ScriptFramework.getContext(), ruleDb, scope, new Object[]{rulesetName});
  }
  
  /**
   * Java-side form of matchRulesDistinct, reading conditions from the given scope.
   */
  public static jsMatchedDistinctRule[] matchRulesDistinct(DBRuleEngine ruleDb, Scriptable scope, String rulesetName) throws InvalidParameterException {
    return matchRulesDistinct(ScriptFramework.getContext(), ruleDb, scope, new Object[]{rulesetName});
  }
  
  /**
   * Java-side form of searchRulesDistinct, reading conditions from the given scope.
   */
  public static jsMatchedDistinctRule[] searchRulesDistinct(DBRuleEngine ruleDb, Scriptable scope, String rulesetName) throws InvalidParameterException {
    return searchRulesDistinct(ScriptFramework.getContext(), ruleDb, scope, new Object[]{rulesetName});
  }
  
  /**
   * Java-side form of searchOneRule, reading conditions from the given scope.
   */
  public static jsMatchedRule searchOneRule(DBRuleEngine ruleDb, Scriptable scope, String rulesetName) throws InvalidParameterException {
    return searchOneRule(ScriptFramework.getContext(), ruleDb, scope, new Object[]{rulesetName});
  }
  
  /**
   * Java-side form of searchRule, reading conditions from the given scope.
   */
  public static jsMatchedRule[] searchRule(DBRuleEngine ruleDb, Scriptable scope, String rulesetName) throws InvalidParameterException {
    return searchRule(ScriptFramework.getContext(), ruleDb, scope, new Object[]{rulesetName});
  }
  
  /**
   * Builds the layout that prepareConditionMapBy expects. For example, ("rs", scope, "a", "b")
   * becomes {"rs", scope, "a", "b"}, with length 2 plus the number of factors.
   */
  public static jsMatchedRule searchOneRuleBy(DBRuleMatchInterface ruleDb, Scriptable scope, String rulesetName, String... factorList) throws InvalidParameterException {
    Object[] args = new Object[factorList.length+2];
    args[0] = rulesetName;
    args[1] = scope;
    for( int i = 2; i < args.length; i++ ) args[i] = factorList[i-2];
    return searchOneRuleBy(ScriptFramework.getContext(), ruleDb, scope, args);
  }
  
  /**
   * Same array construction as searchOneRuleBy, but returns every matching rule.
   */
  public static jsMatchedRule[] searchRuleBy(DBRuleMatchInterface ruleDb, Scriptable scope, String rulesetName, String... factorList) throws InvalidParameterException {
    Object[] args = new Object[factorList.length+2];
    args[0] = rulesetName;
    args[1] = scope;
    for( int i = 2; i < args.length; i++ ) args[i] = factorList[i-2];
    return searchRuleBy(ScriptFramework.getContext(), ruleDb, scope, args);
  }
  
  /**
   * Holds no steps; releasing this wrapper leaves the engine untouched.
   */
  public void release() {
  }
  
  @Override
  public String getRuntimeObjectName() {
    // The name comes from the wrapped engine, so ruleDb must be set before this is called.
    return this.ruleDb.getRuntimeObjectName();
  }
  
  @Override
  public long getUniqueId() {
    // The id is likewise taken from the wrapped engine.
    return this.ruleDb.getUniqueId();
  }

}
