package com.norvilix.javascript;

import com.norvilix.runtimeobject.AbstractRuntimeObject;
import com.norvilix.runtimeobject.UniqueRuntimeObjectByName;
import com.norvilix.ualib.exceptions.InitializeFailed;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.syslib.Ls;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.ualib.thread.LeakSafeThreadLocal;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Holds compiled scripts and the setup steps that build one module scope per thread.
 * scriptIdentifier doubles as the runtime object name.
 */
@SuppressWarnings("rawtypes")
public class JavaScriptModule extends AbstractRuntimeObject implements UniqueRuntimeObjectByName {
	ArrayList<JavaScript> scripts = new ArrayList<JavaScript>();
	ThreadLocal<Scriptable> code_scope = new LeakSafeThreadLocal<Scriptable>();
	HashMap<String, Object> predefinedObjects = new HashMap<String, Object>();
	ArrayList<String> initializeFunctions = new ArrayList<String>();
	ArrayList<_new_object> newObjects = new ArrayList<_new_object>();
	ArrayList<Class> defineClass = new ArrayList<Class>();
	Scriptable protoTypeObject = null;
	String dbName = null;
	/*
	 * Identifier of the module's scripts, also used as the runtime object name.
	 */
	String scriptIdentifier;
	
	/**
	 * JavaScriptModule keeps a list of source names.
	 * 
	 * @return String[]		list of source files.
	 */
	public String[] getModuleSources() {
		int size = scripts.size();
		String[] ret = new String[size];
		for (int i = 0; i < size; i++) {
			ret[i] = scripts.get(i).fileName;
		}
		return ret;
	}
	
	/**
	 * It compiles and adds the "js" files in the given directory.
	 * @param dir		Path for JavaScript files.
	 */
	void loadScript(String dir) throws NotFoundException {
		// A file that cannot be read or compiled is logged and skipped. The remaining files still
		// load, in the order Ls.ls returns them.
		String[] scripts = Ls.ls(dir, "js");
		for (String script : scripts) {
			try {
				JavaScript compiled = ScriptFramework.compileScript(script);
				addScriptModule(compiled);
			} catch (IOException e) {
				uaLog.printStackTrace(e);
			}
		}
	}
	
	/**
	 * It creates JavaScriptModule from file[s] in the directory.
	 * 
	 * @param dir				JavaScript file[s] that will be loaded.
	 * @throws NotFoundException		If the directory cannot be listed.
	 */
	public JavaScriptModule(String dir) throws NotFoundException {
		this.scriptIdentifier = dir;
		loadScript(dir);
	}
	
	/**
	 * It creates JavaScriptModule from file[s] in given directories.
	 * 
	 * @param dirs 				Array of Paths from where JavaScripts can be loaded.
	 * @throws NotFoundException		If a directory cannot be listed.
	 */
	public JavaScriptModule(String[] dirs) throws NotFoundException {
		// Directories are joined with ':' in order, so {"a", "b"} gives the identifier "a:b".
		this.scriptIdentifier = "";
		for (String dir : dirs) {
			if (this.scriptIdentifier.equals("")) {
				this.scriptIdentifier = scriptIdentifier + dir;
			} else {
				this.scriptIdentifier = scriptIdentifier + ":" + dir;
			}
			loadScript(dir);
		}
	}
	
	public JavaScriptModule(String[] dirs, String dbName) throws NotFoundException {
		this.dbName = dbName;
		this.scriptIdentifier = "";
		for (String dir : dirs) {
			if (this.scriptIdentifier.equals("")) {
				this.scriptIdentifier = scriptIdentifier + dir;
			} else {
				this.scriptIdentifier = scriptIdentifier + ":" + dir;
			}
			loadScript(dir);
		}
	}
	
	/**
	 * It creates a JavaScript module with a JavaScript object. 
	 * 
	 * @param script				JavaScript object that has been compiled from a file.
	 */
	public JavaScriptModule(JavaScript script) {
		this.scriptIdentifier = script.fileName;
		scripts.add(script);
	}
	
	/**
	 * It creates a blank JavaScription module.
	 * Scripts should be inserted manually.
	 * 
	 */
	public JavaScriptModule() {
	}
	
	
	/**
	 * A JavaScript object will be appended to JavaScriptModule.
	 * 
	 * @param script			JavaScript object
	 */
	public void addScriptModule(JavaScript script) {
		// Only the first script added to a module with no identifier names it. Later scripts leave
		// the name unchanged.
		if (scriptIdentifier == null) 
			scriptIdentifier = script.fileName;
		scripts.add(script);
	}
	
	/**
	 * Removes the predefined and created objects from the current thread's module scope
	 * and forgets that scope.
	 */
	public void removeCodeScope() {
		// Only the names put from predefinedObjects and newObjects are deleted; names defined by
		// scripts stay in the scope. The next getCodeScope() call on this thread builds a new
		// scope.
		Scriptable scope = code_scope.get();
		if (scope != null) {
			for (String key : predefinedObjects.keySet()) {
				scope.delete(key);
			}
			for (_new_object obj : newObjects) {
				scope.delete(obj.name);
			}
			code_scope.remove();
		} else {
			return;
		}
	}
	
	
	/**
	 * JavaScriptModule creates its own scope (which is associated to ImportTopLevel). Modules scopes behave like module (c/c++) in global scope, so global functions can be used 
	 * from every module scope, however global objects has no direct reference to modules.
	 * Module scopes are created for every thread independently.
	 * 
	 * If you want to make functions or objects global, please refer {@link ScriptFramework#getCurrentModuleScope()} class.
	 * 
	 * @return module_scope
	 * @throws InitializeFailed			It throws a InitializeFailed, if an initialize function returns a negative number.
	 */
	public Scriptable getCodeScope() throws InitializeFailed {
		Scriptable scope = code_scope.get();
		if (scope == null) {
			scope = ScriptFramework.getNewModuleScope();
			if (scriptIdentifier != null && scope instanceof ModuleScope) {
				((ModuleScope) scope).setScriptIdentifier(scriptIdentifier);
			}
			// The new scope is made current while classes, objects and scripts are set up, so code
			// run during setup sees it. The previous scopes are restored in finally, even when
			// setup throws.
			Scriptable prevInstanceScope = ScriptFramework.getCurrentInstanceScope();
			Scriptable prevModuleScope = ScriptFramework.getCurrentModuleScope();
			ScriptFramework.setCurrentInstanceScope(scope);
			ScriptFramework.setCurrentModuleScope(scope);
			try {
				// Classes are defined first so that newObjects can construct them. Objects are put
				// before the scripts run, so top-level script code can use them.
				for (Class clazz : defineClass) {

					// A class that fails to define is logged and skipped. Any later step that uses
					// that class fails at that point instead.
					try {
						ScriptableObject.defineClass(scope, clazz);
					} catch (IllegalAccessException e) {
						uaLog.printStackTrace(e);
					} catch (InstantiationException e) {
						uaLog.printStackTrace(e);
					} catch (InvocationTargetException e) {
						uaLog.printStackTrace(e);
					}
				}

				for (String key : predefinedObjects.keySet()) {
					scope.put(key, scope, Context.javaToJS(predefinedObjects.get(key), scope.getPrototype()));
				}

				for (_new_object obj : newObjects) {
					Scriptable newObject = ScriptFramework.getContext().newObject(scope, obj.className, obj.args);
					newObject.setParentScope(scope);
					scope.put(obj.name, scope, newObject);
				}

				for (JavaScript script : scripts) {
					ScriptFramework.evaluateScript(scope, script);
				}

				// This is set after the scripts ran, so top-level script code resolved names
				// through the scope's original prototype.
				if (protoTypeObject != null) {
					scope.setPrototype(protoTypeObject);
				}

				// The scope is stored before the initialize functions run, so any getCodeScope()
				// call made while they run returns this scope instead of building another.
				code_scope.set(scope);

				for (String func : initializeFunctions) {
					Object ret = null;
					try {
						// dbName is passed as the only argument. A function that is not found is
						// logged and counts as success.
						ret = callFunction(func, (HashMap<String, Object>) null, dbName);
					} catch (NotFoundException e) {
						uaLog.printStackTrace(e);
					}
					// Only a Number whose intValue() is below 0 fails. Null, non-numbers and -0.5
					// (intValue 0) all count as success.
					if (ret instanceof Number) {
						if (((Number) ret).intValue() < 0) { /*
															 * initialize function has been failed.
															 */
							/* remove scope */
							code_scope.set(null);
							throw new InitializeFailed(StringUtil.sprintf("%s() function is failed", func));
						}
					}
				}
			} finally {
				ScriptFramework.setCurrentInstanceScope(prevInstanceScope);
				ScriptFramework.setCurrentModuleScope(prevModuleScope);
			}
		}
		return scope;
	}
	
	
	/**
	 * If you would like to put a predefined object to JavaScript module, then you can use this function.
	 * The object is put into the module scope when the scope is created by {@link #getCodeScope()}.
	 * 
	 * @param name		object name to be used within module source.
	 * @param obj		predefined object
	 * 
	 */
	public void putObject(String name, Object obj) {
		// This only affects module scopes created after the call. Threads that already hold a
		// scope do not see the object.
		predefinedObjects.put(name, obj);
	}
	
	/**
	 * Registers an object of the given JavaScript class to be created in the module scope
	 * under the given name.
	 * 
	 * @param name
	 * @param className
	 * @param args
	 */
	public void newObject(String name, String className, Object... args) {
		newObjects.add(new _new_object(name, className, args));
	}
	
	
	/**
	 * Registers a class to be defined in the module scope.
	 * 
	 * NOTE: it must be called before the module scope is created by {@link #getCodeScope()}
	 * 
	 * @param scriptClassObject
	 */
	public void defineClass(Class scriptClassObject) {
		// Threads whose scope already exists do not get the class.
		defineClass.add(scriptClassObject);
	}
	
	/**
	 * Get Module Scope Function
	 * 
	 * @param name      The Function Name.
	 * @return          The Function Object.
	 * @throws InitializeFailed 
	 */
	public Function getFunction(String name) throws InitializeFailed {
		// get() checks only the module scope's own properties, not its prototypes, so functions
		// that exist only in the global scope give null here. A non-function value throws
		// ClassCastException.
		Object obj = this.getCodeScope().get(name, this.getCodeScope());
		if (obj != ScriptableObject.NOT_FOUND) {
			return (Function) obj;
		} else {
			return null;
		}
	}
	
	public Object callFunction(String name, HashMap<String, Object> objects, Object... args) throws NotFoundException, InitializeFailed {
		return ScriptFramework.callFunction(this, name, objects, args);
	}
	
	/**
	 * It can specify a function that would be called when the module scope has been created.
	 *  
	 * @param names				A function name that will be called whenever the module has been loaded.
	 */
	public void addInitializeFunction(String... names) {
		for (String func : names) {
			initializeFunctions.add(func);
		}
	}
	
	
	@Override
	public String getRuntimeObjectName() {
		return scriptIdentifier;
	}
	
	/**
	 * It creates a new context object.
	 * 
	 * @return JavaScriptContext
	 * @throws InitializeFailed		If it cannot create scope.
	 */
	public JavaScriptContext newContext() throws InitializeFailed {
		return new JavaScriptContext(this);
	}
	
}
