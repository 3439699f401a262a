/*
 * Loads generator rows from the factorpool_generator table. For each generator id it builds one
 * script that assigns each of its factor variables from a stored expression, and it compiles those
 * scripts once, during construction. Later calls run the compiled script for an id against a
 * request object, which leaves the resulting factor values in a FactorValuePool. The rule-driven
 * overload first runs the INITIAL generator, then runs one generator for each rule matched in a
 * given ruleset.
 */
package com.norvilix.dbRuleEngine.matcher;

import com.norvilix.dbRuleEngine.DBRuleEngine;
import com.norvilix.dbRuleEngine.MatchedRule;
import com.norvilix.dbif.Column;
import com.norvilix.dbif.DBInterface;
import com.norvilix.dbif.DBTableSchema;
import com.norvilix.dbif.DBType;
import com.norvilix.javascript.JavaScript;
import com.norvilix.javascript.JavaScriptContext;
import com.norvilix.javascript.ScriptFramework;
import com.norvilix.ualib.exceptions.InitializeFailed;
import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class FactorGenerator {
	
	static Column generator_id = new Column("id",DBType.CHAR,64);
    static Column factor_name = new Column("factor_name",DBType.CHAR,64);
    static Column expression = new Column("expression",DBType.VARCHAR,512);
    
    /**
     * The primary key over id and factor_name allows at most one expression per factor name within
     * a generator id.
     */
    static DBTableSchema table = new DBTableSchema("factorpool_generator")
		   .addColumn(generator_id)
		   .addColumn(factor_name)
		   .addColumn(expression)
		   .setPrimaryKey(generator_id.getColumnName(),factor_name.getColumnName());
    
    /**
     * case id -> factor list
     */
    HashMap<String,HashSet<String>> factorList = new HashMap<String,HashSet<String>>();
    /**
     * Maps each generator id to its compiled script; an id whose script failed to compile has no
     * entry here.
     */
    HashMap<String,JavaScript> compiledScript = new HashMap<String,JavaScript>();
    
    public FactorGenerator(DBInterface dbif) throws SQLException {
    	
    	HashMap<String,String> generated_script = new  HashMap<String,String>();
    	
    	// Rows are used in the order the query returns them, and that order fixes the order of
    	// assignments inside each id's script.
    	ResultSet rs = table.selectFrom(dbif);
	    try {
			while ( rs.next() ) {
				String id = rs.getString(generator_id.getColumnName());
				String factorName = rs.getString(factor_name.getColumnName());
				String scriptExpression = rs.getString(expression.getColumnName());
				addFactor(id,factorName);
				
				/**
				 * 생성된 Factor값이 Undefined일 수 도 있으므로, 이를 대비해, 기존값을 지운다.
				 */
				String script = StringUtil.sprintf("%s = null;" +
						"try { " +
						"\t%s = %s; " +
						"} catch(error) { " +
						"\tuaLog.major(error); " +
						"}\n",factorName,factorName,scriptExpression);
				
				// Scripts for the same id are appended. With rows for id X giving factors a and
				// then b, X gets one script that sets a and then b, so b's expression can read a.
				if (generated_script.get(id) == null) {
					generated_script.put(id, script);
				} else {
					String otherScript = generated_script.get(id);
					generated_script.put(id, otherScript + script);
				}
			}
	    } finally {
	    	rs.close();
	    }
	    
	    HashMap<String,JavaScript> newAliases = new HashMap<String,JavaScript>();
	    for(String id : generated_script.keySet() ) {
	    	String script = generated_script.get(id);
	    	try {
	    		// A compile failure is only logged, so that id gets no entry and generateFactors
	    		// evaluates nothing for it.
	    		JavaScript compiled = ScriptFramework.compileScript(script,id,1);
	    		newAliases.put(id, compiled);
	    	} catch(Exception e ) {
	    		uaLog.printStackTrace(e);
	    	}
	    }
	    // The map is assigned only after every id has been compiled.
	    compiledScript = newAliases;
	}

	private void addFactor(String id, String factorName) {
		HashSet<String> set = factorList.get(id);
		if ( set == null ) {
			set = new HashSet<String>();
			this.factorList.put(id, set);
		}
		set.add(factorName);
	}
	
	/**
	 * id 에 해당하는 factor 스크립트를 request 값으로 실행해,
	 * FactorValuePool을 채운다. 
	 * @param pool
	 * @param id
	 * @param request
	 * @throws InitializeFailed 
	 */
	public void generateFactors(FactorValuePool pool,String id,Object request) throws InitializeFailed {
		// A script-context pool is evaluated in place, so the factor variables and the request
		// variable are written straight into the pool's own context.
		if (pool instanceof JavaContextFactorValuePool ) {
			JavaContextFactorValuePool jpool = (JavaContextFactorValuePool) pool;
			
			JavaScriptContext context = jpool.getJavaScriptContext();
			context.put_var("request", request);
			JavaScript script = compiledScript.get(id);
			if ( script != null ) {
				ScriptFramework.evaluateScript(context, script);
			}
		} else {
			
			/**
			 * 임시 context 를 만들어 새로운 Factor 값을 채운다.
			 */
			JavaScriptContext context = ScriptFramework.newJavaScriptContext();
			// Otherwise a fresh context is used, and only the names listed for this id in
			// factorList are copied into the pool. Other variables in that context, such as
			// request, stay behind.
			context.put_var("request", request);
			JavaScript script = compiledScript.get(id);

			if ( script != null ) {
				ScriptFramework.evaluateScript(context, script);
			}
			
			/**
			 * 임시 context에 만들어진  factor 값을 pool 에 넣는다. 
			 */
			HashSet<String> set = factorList.get(id);
			// An id with no rows in the table leaves the pool unchanged.
			if ( set == null ) { 
				return;
			}
			for(String name : set ) {
				pool.put(name, context.get_var(name));
			}
		}
	}

	/**
	 * Rules are matched only once, after INITIAL runs. If rules A and B of factorIdRuleset match,
	 * the generators with ids A and B then run in the order matchRules returns them. Factors that
	 * A or B set do not trigger further matching. A null match result ends the call after INITIAL.
	 */
	public void generateFactors(DBRuleEngine ruleEngine,String factorIdRuleset, FactorValuePool pool, Object request) throws InvalidParameterException, InitializeFailed {
		 generateFactors(pool,"INITIAL",request);
		 Collection<MatchedRule> ret = pool.matchRules(ruleEngine, factorIdRuleset);
		 if ( ret != null ) {
			 for(MatchedRule rule : ret) {
				 uaLog.info("matched rule = %s",rule.getRuleName());
				 generateFactors(pool,rule.getRuleName(),request);
			 }
		} 
	}
}
