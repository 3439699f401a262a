/*
 * Gives scripts running in a Rhino scope three host functions for opening files and loading other
 * script files. include resolves each path against the calling script's directory when it does not
 * exist as given. It runs each path at most once per scope by tracking included paths in a set
 * stored on that scope, and reuses compiled scripts from a shared cache. includeModule collects
 * the "js" files that Ls.ls lists in each given directory and hands them all to include.
 */
package com.norvilix.javascript;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.syslib.Ls;
import com.norvilix.ualib.syslib.PathString;
import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.GuraContext;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

public class jsMyGlobal {
    /**
     * Keyed by the trimmed, resolved script path and shared by every scope and thread.
     */
    static Map<String, JavaScript> compiledScript = Collections.synchronizedMap(new HashMap<String, JavaScript>());

	public static void init(ScriptableObject scope) {
		String[] functions = {"include", "fopen", "includeModule"};
		// Each name must match a static method here with the (Context, Scriptable, Object[],
		// Function) signature; DONTENUM hides them from for-in over the scope.
		scope.defineFunctionProperties(functions, jsMyGlobal.class, ScriptableObject.DONTENUM);
	}
	
	public static Object fopen(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws InvalidParameterException {
		// Only exactly two arguments are accepted; they go unchanged to the FILE constructor,
		// which must already be defined in the scope chain of thisObj.
		if (args.length == 2) {
			Object ret = cx.newObject(thisObj, "FILE", args);
			return ret;
		} else
			throw new InvalidParameterException("invalid parameter");
	}

    public static void includeModule(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ArrayList<Object> fileList = new ArrayList<Object>();
        // Name of the currently executing script; if it is not an existing file, nothing is
        // collected and include receives an empty array.
        String file = GuraContext.getSourcePositionFromStack(new int[1]);
        if(new File(file).exists()) {
            PathString path = new PathString(file);
            String dir = path.stringByDeletingLastPathComponent();

            for(int i=0;i<args.length;i++) {
                String directory = args[i].toString();
                if(!new File(args[i].toString()).exists()) {
                    // The directory and argument are joined with no separator added.
                    directory = StringUtil.sprintf("%s%s", dir, args[i].toString());
                    uaLog.info("includeModule %s", args[i]);
                }
                try {
                    String[] files = Ls.ls(directory, "js");
                    for (String name: files) {
                        fileList.add(name);
                    }
                } catch (NotFoundException e) {
                    uaLog.printStackTrace(e);
                }
            }
        }
        include(cx, thisObj, fileList.toArray(), funObj);
	}
    public static void include(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        String file = GuraContext.getSourcePositionFromStack(new int[1]);
        Scriptable scope = null;
        // The current module's scope wins over thisObj, so included code defines its names there.
        scope = ScriptFramework.getCurrentModuleScope();
        if(scope == null) {
            scope = thisObj;
        }

        if(!new File(file).exists()) {
            return;
        }
        
        PathString path = new PathString(file);
        String dir = path.stringByDeletingLastPathComponent();

        for(int i=0;i<args.length;i++) {
            // Rewrites args in place, so the caller's array ends up holding the resolved paths.
            if(!new File(args[i].toString()).exists()) {
                // 이미 상대패스로 사용되었을 수도 있다.
                args[i] = StringUtil.sprintf("%s%s", dir, args[i].toString());
            }

            String script_path = args[i].toString().trim();

            HashSet<String> includeList = null;

            // The include list lives on the scope itself, so each scope has its own; Rhino may
            // hand it back wrapped, hence the unwrap.
            Object obj = scope.get("__include_list__", scope);
            if(obj == null || obj.equals(ScriptableObject.NOT_FOUND)) {
                uaLog.info("new HashSet for include list");

                includeList = new HashSet<String>();
                scope.put("__include_list__", scope, includeList);
            } else {
                if(obj instanceof Wrapper) {
                    includeList = (HashSet<String>)((Wrapper)obj).unwrap();
                } else {
                    includeList = (HashSet<String>)obj;
                }
            }

            // Once a path is recorded, later includes skip it even if the file has since changed.
            if(includeList.contains(script_path) == false) {
                uaLog.info("include %s", script_path);
                try {
                    JavaScript compiled = null;

                    File script_file = new File(script_path);
                    if (script_file.exists()) {
                        compiled = compiledScript.get(script_path);

                        // Recompiles when nothing is cached or the cached script reports its
                        // source was modified.
                        if(compiled == null || compiled.isScriptModified()) {
                            uaLog.minor("compile %s", script_path);
                            compiled = ScriptFramework.compileScript(script_path);
                            compiledScript.put(script_path, compiled);
                        }

                        if(compiled != null) {
                            ScriptFramework.evaluateScript(scope, compiled);
                            // Recorded only after evaluation returns, so a null compile result
                            // leaves the path free to be retried.
                            includeList.add(script_path);
                        }
                    }
                    else {
                        // A missing file is logged and not recorded, so a later include tries it
                        // again.
                        uaLog.major("include %s failed. not exist", script_path);
                    }

                } catch (IOException e) {
                    uaLog.printStackTrace(e);
                }
            }
        }
    }
}
