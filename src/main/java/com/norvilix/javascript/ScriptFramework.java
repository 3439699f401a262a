/*
 * Runs JavaScript through Rhino. It installs a custom ContextFactory when the class loads, ensures
 * each thread has an entered Context set up with MyWrapFactory, and builds one global object per
 * thread from the project's script classes plus any classes and initiators registered earlier.
 * Scopes chain from instance to module to global through prototypes, and the current instance and
 * module scopes sit in the Context's thread-local map so native code can find them during a call.
 * compileScript, evaluateScript and the callFunction variants compile and run code and return
 * plain Java values, mapping NOT_FOUND and undefined to null.
 */
package com.norvilix.javascript;

import com.norvilix.javascript.db.jsDBConnection;
import com.norvilix.javascript.db.jsDBRecord;
import com.norvilix.ualib.exceptions.InitializeFailed;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.syslib.Environment;
import com.norvilix.ualib.syslib.uaLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ContinuationPending;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.GuraContext;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.tools.shell.Global;

public class ScriptFramework {
    /**
     * Keys into the Context's thread-local map, used by getDefaultGlobalObject and the
     * current-scope getters and setters.
     */
    public static String GLOBAL_OBJECT = "global_object";
    public static String CURRENT_INSTANCE_SCOPE = "current_scope";
    public static String CURRENT_MODULE_SCOPE = "current_module";
    public static String DEFINED_CLASS_LIST = "class_list";

    /**
     * Registrations are static and affect only global objects built after they are added, because
     * newGlobalObject reads both collections while it builds.
     */
    static ArrayList<JSGlobalObjectInitiator> initiators = new ArrayList<JSGlobalObjectInitiator>();
    static HashSet<Class<?>> classList = new HashSet<Class<?>>();
    public static void addGlobalObjectInitiator(JSGlobalObjectInitiator initiator)
    {
        initiators.add(initiator);
    }
    public static <T extends ScriptableObject> void addJavaScriptClass(Class<T> clazz)
    {
        classList.add(clazz);
    }



    /**
     * Used by compileScript; getContext sets level 1 on each new context whatever this field
     * holds.
     */
    public static int optimizationLevel = 1;
    /**
     * Installed as the global factory by the static block; it forces one feature on, ties another
     * to enhanceFeature and leaves every other feature to Rhino's defaults.
     */
    static class MyFactory extends ContextFactory
    {
        protected boolean hasFeature(Context cx, int featureIndex) {
            if ( featureIndex == 10 )
                return true;
            // enhanced java access is switched by enableJavaError/disableJavaError
            if ( featureIndex == 13 )
                return enhanceFeature;
            return super.hasFeature(cx, featureIndex);
        }
        /**
         * There is a single shared factory, so this flag applies process-wide.
         */
        boolean enhanceFeature = false;
    }
    static {
        // Runs once when this class loads, so the contexts that getContext enters come from
        // MyFactory.
        ContextFactory.initGlobal(new MyFactory());
    }
    static Scriptable globalObject = null;
    /**
     * The first call on a thread builds the global object with newGlobalObject and caches it in
     * that thread's Context; later calls on the same thread reuse it.
     */
    public static Scriptable getDefaultGlobalObject() {
        Context cx = getContext();
        Scriptable global = (Scriptable)cx.getThreadLocal(GLOBAL_OBJECT);
        if ( global == null ) {
            global = newGlobalObject();
            cx.putThreadLocal(GLOBAL_OBJECT, global);
        }
        return global;
    }
    /**
     * Builds a fresh shell Global with the standard shell functions, then defines the fixed
     * project classes, then each registered class through its static defineClass(Scriptable), then
     * runs each initiator. A failure in one registered class is logged and skipped, while a
     * reflective failure in the fixed list skips the rest of the setup but still returns the scope
     * built so far.
     */
    public static Scriptable newGlobalObject()
    {
        Context cx = getContext();
        Global global = new Global();
        Scriptable root_scope = global;
        global.init(cx);
        try {
            jsMyGlobal.init(global);
            jsInteger.defineClass(global);
            jsDouble.defineClass(global);
            jsFile.defineClass(global);
            jsDBRecord.init(global);
            jsDBConnection.init(global);
            jsLog.init(global);
            jsDateUtil.init(global);
            jsHashMap.init(global);
            jsRuleDB.init(global);
            jsMatchedRule.defineClass(global);
            jsMatchedDistinctRule.defineClass(global);
            jsMatchedRuleStringFactor.defineClass(global);
            jsMatchedRuleNumberFactor.defineClass(global);
            jsRuleEnum.defineClass(global);
            ScriptConcurrentExecuter.defineClass(global);
            ScriptableObject.defineClass(global, Matrix.class);
            ScriptableObject.defineClass(global, JsTextCdrReader.class);
            ModuleScope.defineClass(global);
            InstanceScope.defineClass(global);
            jsUaUtil.init(global);
            for(Class<?> clazz : classList) {
                try {
                    // getMethod throws when a class has no public defineClass(Scriptable), so such
                    // classes end up in the catch and are only logged.
                    Method method = clazz.getMethod("defineClass", new Class[] {Scriptable.class});
                    if ( method != null )
                        method.invoke(null, global);
                }
                catch (Exception e)
                {
                    uaLog.printStackTrace(e);
                }
            }
            for(JSGlobalObjectInitiator initiator : initiators)
            {
                // Each initiator receives the original Global, not the previous initiator's
                // result; the last initiator's return value becomes the root scope, and with no
                // initiators the Global itself is returned.
                root_scope = initiator.initGlobalObject(global);
            }


        } catch (IllegalAccessException e) {
            uaLog.printStackTrace(e);
        } catch (InstantiationException e) {
            uaLog.printStackTrace(e);
        } catch (InvocationTargetException e) {
            uaLog.printStackTrace(e);
        }

        return root_scope;
    }

    /**
     * Passing null removes the entry, so getCurrentInstanceScope then returns null; callFunction
     * relies on this to restore an absent previous scope.
     */
    public static void setCurrentInstanceScope(Scriptable scope) {
        Context cx = getContext();
        if ( scope != null )
            cx.putThreadLocal(CURRENT_INSTANCE_SCOPE, scope);
        else
            cx.removeThreadLocal(CURRENT_INSTANCE_SCOPE);
    }

    public static Scriptable getCurrentInstanceScope() {
        Context cx = getContext();
        Scriptable scope = (Scriptable)cx.getThreadLocal(CURRENT_INSTANCE_SCOPE);
        return scope;
    }
    /**
     * A module scope inherits globals through its prototype and has no parent, so names it does
     * not define are looked up in this thread's global object.
     */
    public static Scriptable getNewModuleScope() {
        getContext();
        Scriptable global = getDefaultGlobalObject();
        Scriptable newScope = new ModuleScope();
        newScope.setPrototype(global);
        newScope.setParentScope(null);
        return newScope;
    }
    /**
     * An instance scope sits in front of a module scope in the prototype chain, so lookups go
     * instance, then module, then global.
     */
    public static Scriptable getNewInstanceScope(Scriptable moduleScope) {
        getContext();
        Scriptable newScope = new InstanceScope();
        newScope.setPrototype(moduleScope);
        return newScope;
    }

    /**
     * Gives a child scope whose own writes stay local while reads fall through its prototype to
     * the given scope.
     */
    public static Scriptable getNewScopeFrom(Scriptable scope)
    {
        Context cx = getContext();
        Scriptable newScope = cx.newObject(scope);
        newScope.setPrototype(scope);
        newScope.setParentScope(null);
        return newScope;
    }

    /**
     * Returns the context already entered on this thread, or enters a new one from the global
     * factory and configures it. The entered context is not exited here, so it stays attached to
     * the thread for later calls.
     */
    public static Context getContext()
    {
        Context cx = Context.getCurrentContext();
        if ( cx == null )
        {
            cx = ContextFactory.getGlobal().enterContext();

            // With dynamic scope, functions compiled once can resolve free names against the scope
            // they are called in, which lets one module's code serve many instance scopes.
            cx.setCompileFunctionsWithDynamicScope(true);
            cx.setWrapFactory(new MyWrapFactory());
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            cx.setOptimizationLevel(1);
        }

        return cx;
    }
    public static Scriptable getCurrentModuleScope() {
        Context cx = getContext();
        Scriptable scope = (Scriptable)cx.getThreadLocal(CURRENT_MODULE_SCOPE);
        return scope;
    }
    /**
     * Runs a compiled script in the context's scope and converts the result for Java: NOT_FOUND
     * and undefined become null and wrapped Java objects are unwrapped. A script that was never
     * compiled yields null.
     */
    public static Object evaluateScript(JavaScriptContext context, JavaScript script) {
        Context cx = getContext();
        if ( script.compiledScript != null ) {
            Object ret = script.compiledScript.exec(cx, context.getScope());
            if (ret == null)
                return null;
            if (ret.equals(ScriptableObject.NOT_FOUND))
                return null;
            if (ret.equals(Context.getUndefinedValue()))
                return null;
            if (ret instanceof Wrapper)
            	ret = ((Wrapper)ret).unwrap();
            return ret;
        }
        return null;
    }

    public static JavaScript compileScript(String script, String fileName, int lineno)
    {
        JavaScript ret = new JavaScript(script, fileName, lineno);
        Context cx = getContext();
        // The level is set on this thread's shared context, so it also applies to later
        // compilations on the thread until something changes it.
        cx.setOptimizationLevel(ScriptFramework.optimizationLevel);
        ret.compiledScript = cx.compileString(script, fileName, lineno, null);
        return ret;
    }

    public static JavaScript compileScript(String fileName) throws IOException {
        // Every line is rejoined with '\n', so line numbers counted from 1 match the file in error
        // messages.
        StringBuffer buf = new StringBuffer();
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
        try {
        String line;
        while((line = reader.readLine()) != null )
        {
            buf.append(line).append('\n');
        }
        JavaScript ret = new JavaScript(buf.toString(), fileName, 1);
        Context cx = getContext();
        // .jsi files are always interpreted
        if (fileName.endsWith(".jsi"))
            cx.setOptimizationLevel(-1);
        else
            cx.setOptimizationLevel(ScriptFramework.optimizationLevel);
        ret.compiledScript = cx.compileString(ret.script, fileName, 1, null);
        return ret;
        } finally {
            // Runs even when compilation throws a syntax error.
            reader.close();
        }
    }
    /**
     * Finds the function in the context, makes the context scope the current instance scope and
     * calls the function with that scope as both scope and this. The previous instance scope is
     * restored in finally, so nested calls unwind correctly. A missing function is logged and
     * raised as NotFoundException.
     */
    public static Object callFunction(JavaScriptContext context, String functionName, Object... args)
            throws NotFoundException, InitializeFailed {
        Context cx = getContext();
        Object obj = null;
        Function main =  context.getFunction(functionName);
        Scriptable prevInstanceScope = getCurrentInstanceScope();
        try {
            if (main == null || main.equals(ScriptableObject.NOT_FOUND)) {
                uaLog.major("no such function " + functionName);
                throw new NotFoundException("no such function " + functionName);
            }
            setCurrentInstanceScope(context.scope);

            obj = main.call(cx, context.scope, context.scope, args);
            if (obj == null)
                return null;
            if (obj.equals(Scriptable.NOT_FOUND))
                return null;
            if (obj.equals(Context.getUndefinedValue()))
                return null;
            if (! (obj instanceof Wrapper))
                return obj;

            return ((Wrapper) obj).unwrap();
        } finally {
            setCurrentInstanceScope(prevInstanceScope);
        }
    }

    public static void setCurrentModuleScope(Scriptable scope) {
        Context cx = getContext();
        if ( scope != null )
            cx.putThreadLocal(CURRENT_MODULE_SCOPE, scope);
        else
            cx.removeThreadLocal(CURRENT_MODULE_SCOPE);
    }

    /**
     * Makes a throwaway context on the module, copies each entry of objects into it as a variable,
     * delegates to the context-based callFunction and always ends the context afterwards; a null
     * map adds no variables.
     */
    public static Object callFunction(JavaScriptModule module, String functionName, HashMap<String, Object> objects,
                                      Object... args) throws NotFoundException, InitializeFailed {
        getContext();
        JavaScriptContext context = new JavaScriptContext(module);

        try {
            if ( objects != null )
                for(Map.Entry<String, Object> entry : objects.entrySet())
                {
                    context.put_var(entry.getKey(), entry.getValue());
                }
            return callFunction(context, functionName,  args);
        }
        finally {
            context.endContext();
        }
    }


    public static void printScriptVars()
    {
        printScriptVars(getCurrentInstanceScope());
    }
    /**
     * Logs only number and string values among this scope's own ids; prototypes are not searched.
     */
    public static void printScriptVars(Scriptable scope)
    {
        uaLog.info("print vars ====================================");
        for( Object obj : scope.getIds())
        {
            String key = obj.toString();
            Object value = scope.get(key, scope);
            if ( value instanceof Number || value instanceof String )
                uaLog.info("var " + key + " = " + value);
        }
    }
    public static void printProperties(Scriptable scope)
    {
        uaLog.info("print vars ====================================");
        for( Object obj : scope.getIds())
        {
            String key = obj.toString();
            Object value = scope.get(key, scope);
            uaLog.info("var " + key + " = " + value);
        }
    }
    /**
     * Recurses down the prototype chain, logging each level until a null prototype stops it;
     * called with null, it logs "scope = null" and returns.
     */
    public static void printAll(Scriptable scope)
    {
        uaLog.info("printAll =======================");
        uaLog.info("scope = " + scope);
        if ( scope == null ) return;
        for( Object obj : scope.getIds())
        {
            String key = obj.toString();
            Object value = scope.get(key, scope);
            uaLog.info("var " + key + " = " + value);
        }
        uaLog.info("print prototype scope");
        printAll(scope.getPrototype());
    }



    /**
     * Reports whether the source forms a complete statement, so a caller can keep collecting input
     * lines until it does.
     */
    public static boolean stringIsCompilableUnit(String source) {
        Context cx = getContext();
        return cx.stringIsCompilableUnit(source);
    }
    public static Object evaluateScript(Scriptable scope, JavaScript script) {
        if ( script != null && script.compiledScript != null ) {
            Context cx = getContext();
            Object obj = script.compiledScript.exec(cx, scope);
            if (obj == null)
                return null;
            if (obj.equals(ScriptableObject.NOT_FOUND))
                return null;
            if (obj.equals(Context.getUndefinedValue()))
                return null;
            if (! (obj instanceof Wrapper))
                return obj;

            return ((Wrapper) obj).unwrap();
        }
        return null;
    }

    /**
     * Rewires the chain to instance scope, then the module's code scope, then the instance's
     * former prototype, and calls the module's function with both current-scope entries set. Those
     * entries stay set after the call, and a NOT_FOUND result is returned as it is.
     */
    public static Object callTest(JavaScriptContext context, JavaScriptModule module, String functionName,
                                  Object... args) throws NotFoundException, InitializeFailed {
        Context cx = getContext();
        Object obj = null;

        // Read before the next line overwrites it; it becomes the code scope's prototype so
        // globals stay reachable.
        Scriptable global = context.scope.getPrototype();
        context.scope.setPrototype(module.getCodeScope());
        context.scope.setParentScope(null);

        Scriptable code_scope = module.getCodeScope();
        code_scope.setPrototype(global);

        final Function main =  module.getFunction(functionName);

        setCurrentInstanceScope(context.scope);
        setCurrentModuleScope(module.getCodeScope());
        if (main != null) {
            obj = main.call(cx, context.scope, context.scope, args);
            if (obj == null)
                return null;
            if (obj.equals(Context.getUndefinedValue()))
                return null;
            if (! (obj instanceof Wrapper))
                return obj;
            return ((Wrapper) obj).unwrap();
        } else {

            uaLog.major("no such function " + functionName);
            throw new NotFoundException("no such function " + functionName);
        }

    }

    /**
     * Only ensures that a context is entered on the calling thread.
     */
    public static void checkScope() {
        getContext();
    }


    public static void embed() throws NotFoundException, InitializeFailed {
        uaLog.info("embed ");
    }
    public static void main(String[] args) throws NotFoundException, InitializeFailed {
        JavaScriptModule module = new JavaScriptModule(Environment.UASYS_HOME() + "/script_test");
        JavaScriptContext context = new JavaScriptContext(module);
        callFunction(context, "main");
    }

    public static void evaluateScript(JavaScriptContext context, String string) {
        Context cx = getContext();
        // Evaluates the source in the context's scope under the file name "unknown" and discards
        // the result.
        cx.evaluateString(context.scope, string, "unknown", 1, null);

    }

    /**
     * ScriptableObject.getProperty searches a scope and its prototypes; on a miss the search moves
     * to the parent scope, and null is returned once the top scope also misses.
     */
    public static Object getProperty(Scriptable scope, String name) {
        Scriptable varScope = scope;
        while (true) {
            Object value = ScriptableObject.getProperty(varScope, name);
            if (value == null || value.equals(ScriptableObject.NOT_FOUND) )
            {
                varScope = varScope.getParentScope();
                if (varScope == null)
                    return null;
            }
            else
                return value;

        }
    }
    /**
     * Same flow as callFunction, but interpreted functions run through
     * callFunctionWithContinuations so a script can suspend, while compiled functions are called
     * normally.
     */
    public static Object callFunctionWithContinuations(JavaScriptContext context, String functionName, Object... args)
            throws NotFoundException, InitializeFailed {
        Context cx = getContext();
        Object obj = null;
        Function main =  context.getFunction(functionName);
        Scriptable prevInstanceScope = getCurrentInstanceScope();
        try {
            if (main == null || main.equals(ScriptableObject.NOT_FOUND)) {
                uaLog.major("no such function " + functionName);
                throw new NotFoundException("no such function " + functionName);
            }
            setCurrentInstanceScope(context.scope);
            if (GuraContext.isInterpretedFunction(main)) {
                obj = cx.callFunctionWithContinuations(main, context.scope,  args);
            }
            else {
                obj = main.call(cx, context.scope, context.scope, args);
            }
            if (obj == null)
                return null;
            if (obj.equals(Scriptable.NOT_FOUND))
                return null;
            if (obj.equals(Context.getUndefinedValue()))
                return null;
            if (! (obj instanceof Wrapper))
                return obj;
            return ((Wrapper) obj).unwrap();
        } finally {
            setCurrentInstanceScope(prevInstanceScope);
        }
    }
    /**
     * The context is ended on a normal return and on any other exception; only a pending
     * continuation leaves it open.
     */
    public static Object callFunctionWithContinuations(JavaScriptModuleWithContinuations module,
                                                       String functionName, HashMap<String, Object> objects,
                                                       Object[] args) throws NotFoundException, InitializeFailed {
        getContext();
        JavaScriptContext context = new JavaScriptContext(module);
        boolean pending = false;

        try {
            if ( objects != null )
                for(Map.Entry<String, Object> entry : objects.entrySet())
                {
                    context.put_var(entry.getKey(), entry.getValue());
                }

            return callFunctionWithContinuations(context, functionName,  args);
        }
        catch (ContinuationPending e) {
            // a pending continuation resumes in this context's scope, so it stays attached
            pending = true;
            throw e;
        }
        finally {
            if ( !pending )
                context.endContext();
        }
    }


    /**
     * Uses the object's script-level toString when there is one, so formatting defined by the
     * script applies; otherwise it falls back to Java toString.
     */
    public static String objectToString(Scriptable object) {
        Object function= ScriptableObject.getProperty(object, "toString");
        if ( function instanceof Function )
        {
            Object ret = ((Function)function).call(getContext(), object, object, ScriptRuntime.emptyArgs);
            return ret.toString();
        }else
        if ( object != null )
            return object.toString();
        else
            return null;
    }
    /**
     * Builds a context on this thread's default global object rather than on a module.
     */
    public static JavaScriptContext newJavaScriptContext()
            throws InitializeFailed {
        return new JavaScriptContext(getDefaultGlobalObject());
    }
    public static JavaScriptContext newJavaScriptContext(JavaScriptModule module)
            throws InitializeFailed {
        return new JavaScriptContext(module);
    }

    /**
     * First climbs parents to the top scope, then follows its prototypes to the first
     * ImporterTopLevel, which the shell Global extends, and returns null if there is none. For an
     * instance scope this walks instance, then module, then global.
     */
    public static Scriptable getGlobalScope(Scriptable scope)
    {
        while (scope.getParentScope() != null) {
            scope = scope.getParentScope();
        }
        while (scope != null) {
            if (scope instanceof ImporterTopLevel) {
                return scope;
            }
            scope = scope.getPrototype();
        }
        return null;
    }
    public static Object javaToJS( Object object, Scriptable scope)
    {
        return Context.javaToJS(object, scope);
    }

    public static void enableJavaError()
    {
        // Has no effect when some other factory is the global one.
        ContextFactory factory = ContextFactory.getGlobal();
        if ( factory instanceof MyFactory)
            ((MyFactory)factory).enhanceFeature = true;

    }
    public static void disableJavaError()
    {
        ContextFactory factory = ContextFactory.getGlobal();
        if ( factory instanceof MyFactory)
            ((MyFactory)factory).enhanceFeature = false;
    }
}
