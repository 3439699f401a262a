package com.norvilix.javascript;

import com.norvilix.ualib.exceptions.InitializeFailed;

import java.io.Serializable;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * JavaScriptContext is called context object.
 * 
 * It has its own instance scope whose prototype is a module scope, so users can put
 * their own variables and data on the context without affecting the module or global scope.
 *
 */

public class JavaScriptContext implements Serializable {
	private static final long serialVersionUID = -2665013349638114218L;
	Scriptable scope;
	Scriptable globalScope;
	
	HashMap<String, Object> contextSpecificData = new HashMap<String, Object>();
		
	/**
	 * The scope is a fresh instance scope over this thread's module scope. Building that module
	 * scope may run initialize functions and throw InitializeFailed.
	 */
	JavaScriptContext(JavaScriptModule module) throws InitializeFailed {
		this.scope = ScriptFramework.getNewInstanceScope(module.getCodeScope());
		findGlobalScope(scope);
	}
	
	/**
	 * The search starts at the prototype of the given scope, never at the scope itself.
	 * globalScope stays null if no ImporterTopLevel is on the chain.
	 */
	private void findGlobalScope(Scriptable scope) {
		while (scope != null) {
			scope = scope.getPrototype();
			if (scope instanceof ImporterTopLevel) {		/* global scope must be ImporterTopLevel */
				globalScope = scope;
				break;
			}
		}
	}
	
	/**
	 * JavaScriptContext can be created from any level scope in order to 
	 * set the prototype of current scope to fromScope.
	 * 
	 * @param fromScope
	 */
	public JavaScriptContext(Scriptable fromScope) {
		this.scope = ScriptFramework.getNewInstanceScope(fromScope);
		findGlobalScope(scope);
	}

	/**
	 * Sets the prototype of the current working scope to null, detaching it
	 * from the module scopes.
	 */
	public void endContext() {
		// After this, lookups through this scope no longer reach module or global names.
		this.scope.setPrototype(null);
	}

	/**
	 * It puts a binded object to current context.
	 * 
	 * @param var_name		A name that you want to use in JavaScript.
	 * @param value			A value is binded variable.
	 */
	public void put_var(String var_name, Object value) {
		Scriptable topScope = scope;
		// Scriptable values are stored as they are. Any other Java value is wrapped, with
		// globalScope as the wrapper's scope.
		if (value instanceof Scriptable) {
			topScope.put(var_name, topScope, value);
		} else {
			topScope.put(var_name, topScope, Context.javaToJS(value, globalScope));
		}
	}

	/**
	 * It returns a binded object to current context.
	 * 
	 * @param var_name		a binded object.
	 * @return				a binded object.
	 */
	public Object get_var(String var_name) {
		return ScriptFramework.getProperty(scope, var_name);
	}
	
	public Scriptable getScope() {
		return this.scope;
	}

	/**
	 *  Creates a new JavaScript object in the context instance scope.
	 * 
	 * @param className  The JavaScript class name
	 * @param args       The constructor arguments
	 * @return the new object
	 */
	public Scriptable new_var(String className, Object... args) {
		Scriptable topScope = scope;
		Context cx = ScriptFramework.getContext();
		return cx.newObject(topScope, className, args);
	}
	
	/**
	 * It can store context specific data which is retrievable by getContextSpecificData().
	 * Application framework or library can use ContextSpecificData to store their own data into the context.
	 * 
	 * @param name			data name
	 * @param data			data object
	 */
	public void setContextSpecificData(String name, Object data) {
		contextSpecificData.put(name, data);
	}
	
	/**
	 * Application framework or library can use ContextSpecificData to store their own data into the context.
	 * It retrieves a data which has been stored by setContextSpecificData()
	 * @param name
	 * @return
	 */
	public Object getContextSpecificData(String name) {
		return contextSpecificData.get(name);
	}

	/**
	 * It sets prototype of current scope to null.
	 */
	public void disconnectModuleScope() {
		this.scope.setPrototype(null);
	}

	/**
	 * It clears all variables from current scope except global scope.
	 * JavaScriptContext can be reusable after calling this function.
	 * 
	 */
	public void clear() {
		// The fresh InstanceScope takes over the old prototype chain but gets no parent scope. The
		// old scope is cut from both links, so it keeps no hold on the module scopes.
		Scriptable currProto = this.scope.getPrototype();
		Scriptable toRemove = this.scope;
		this.scope = new InstanceScope();
		this.scope.setPrototype(currProto);
		toRemove.setPrototype(null);
		toRemove.setParentScope(null);
	}

	/**
	 * It returns a Function object from current scope.
	 * 
	 * @param name              The Function Name.
	 * @return                  The Function Object.
	 * @throws InitializeFailed			
	 */
	public Function getFunction(String name) throws InitializeFailed {
		// getProperty walks the prototype chain, so module and global functions are found too. A
		// non-function value there throws ClassCastException.
		Object obj = ScriptableObject.getProperty(this.scope, name);
		if (obj != ScriptableObject.NOT_FOUND) {
			return (Function) obj;
		} else {
			return null;
		}
	}
	
}
