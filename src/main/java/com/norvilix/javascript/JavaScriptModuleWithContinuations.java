/*
 * Module variant that keeps one code scope in a field instead of one per thread. getCodeScope
 * builds it once through the parent under the object lock and marks it with withContinuations set
 * to true. Because that scope lives as long as the module, removeCodeScope does nothing. putObject
 * and newObject place their objects straight into the existing scope, creating the scope first if
 * needed, rather than registering them for a later scope creation. Script loading also picks up
 * .jsi files after the .js ones.
 */
package com.norvilix.javascript;

import com.norvilix.ualib.exceptions.InitializeFailed;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.syslib.Ls;
import com.norvilix.ualib.syslib.uaLog;

import java.io.IOException;

import org.mozilla.javascript.Scriptable;

public class JavaScriptModuleWithContinuations extends JavaScriptModule {

	private Scriptable codeScope;

	public JavaScriptModuleWithContinuations(String dir)
			throws NotFoundException {
		super(dir);
	}
  
  /**
   * It loads the files with extension 'js' and then those with extension 'jsi'.
   */
  @Override
  void loadScript(String dir) throws NotFoundException {
    String scripts[] = Ls.ls(dir, "js");
    for (String script: scripts) {
      try {
        JavaScript compiled = ScriptFramework.compileScript(script);
        addScriptModule(compiled);
      } catch (IOException e) {
        uaLog.printStackTrace(e);
      }
    }
  
    // The .jsi files are added after every .js file, so getCodeScope's script loop evaluates them
    // later.
    scripts = Ls.ls(dir, "jsi");
    for (String script: scripts) {
      try {
        JavaScript compiled = ScriptFramework.compileScript(script);
        addScriptModule(compiled);
      } catch (IOException e) {
        uaLog.printStackTrace(e);
      }
    }
  }

	@Override
	public synchronized Scriptable getCodeScope() throws InitializeFailed {
		if (codeScope == null) {
			codeScope = super.getCodeScope();
			codeScope.put("withContinuations", codeScope, true);
		}
		return codeScope;
	}

	@Override
	public void removeCodeScope() {
	}
	
	@Override
 	public void newObject(String name, String className,
 			Object... args) {
 		try {
 			Scriptable scope = getCodeScope();
 			Scriptable newObject = ScriptFramework.getContext().newObject(scope,
 					className, args);
 			newObject.setParentScope(scope);
 			scope.put(name, scope, newObject);
 		} catch (InitializeFailed e) {
 			uaLog.printStackTrace(e);
 		}
 	}


 	@Override
 	public void putObject(String name, Object obj) {
 		try {
 			Scriptable scope = getCodeScope();
 			scope.put(name, scope, obj);
 		} catch (InitializeFailed e) {
 			uaLog.printStackTrace(e);
 		}
 	}

}
