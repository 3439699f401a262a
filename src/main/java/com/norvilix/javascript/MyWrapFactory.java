/*
 * Decides how Java objects that cross into the Rhino script engine appear to scripts. wrap tests
 * the object's runtime type in a fixed order and gives database records, record arrays, rule
 * enums, maps, database connections and rule engines their own script wrappers. Anything else goes
 * to wrapOriginal, which returns primitives and scriptables unchanged and wraps arrays and plain
 * objects against the global scope found by ScriptFramework.getGlobalScope. wrapNewObject does the
 * same for objects created by script constructors, and ScriptFramework.getContext installs a fresh
 * instance on each new context.
 */
package com.norvilix.javascript;

import com.norvilix.dbRuleEngine.DBRuleEngine;
import com.norvilix.dbRuleEngine.RuleEnum;
import com.norvilix.dbif.DBInterface;
import com.norvilix.dbif.DBTableClass;
import com.norvilix.dbif.UpdatableRecord;
import com.norvilix.javascript.db.AnnotatedTableWrapper;
import com.norvilix.javascript.db.UpdatableTableArrayWrapper;
import com.norvilix.javascript.db.UpdateTableWrapper;
import com.norvilix.javascript.db.jsDBConnection;

import java.util.HashMap;
import java.util.HashSet;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;

class MyWrapFactory extends WrapFactory {
    
    public Object wrap(Context cx, Scriptable scope, Object obj, Class staticType)
    {
        // The type tests run top to bottom and the first match returns, so an object matching
        // several branches, say both MyMap and DBInterface, gets the earlier branch's wrapper.
        if ( obj instanceof UpdatableRecord[] )
            return new UpdatableTableArrayWrapper(scope, (UpdatableRecord[])obj);
        else  if ( obj instanceof UpdatableRecord )
            return new UpdateTableWrapper(scope, (UpdatableRecord)obj);
            else if ( obj instanceof RuleEnum )
            	return new jsRuleEnum((RuleEnum)obj);
        else if (obj instanceof MyMap)
        {
            // The base factory builds the ordinary Java wrapper first, and JavaScriptMapWrapper is
            // built around that result.
            return new JavaScriptMapWrapper((Scriptable)super.wrap(cx, scope, obj, staticType));
        }
        else if (obj instanceof DBInterface)
        {
            // A connection gets a new jsDBConnection bound to the caller's scope; clearing its
            // prototype means lookups on it find only its own properties.
            jsDBConnection ret = new jsDBConnection();
            ret.wrap((DBInterface)obj);
            ret.setParentScope(scope);
            ret.setPrototype(null);
            return ret;
        }
	else if ( obj instanceof DBRuleEngine )
	{
		// The rule engine is passed to the script-visible RuleDB constructor as its only argument,
		// so RuleDB must already be defined in scope, which newGlobalObject does through
		// jsRuleDB.init.
		jsRuleDB ret = (jsRuleDB)cx.newObject(scope, "RuleDB", new Object[]{obj});
            return ret;
	}
        return wrapOriginal(cx, scope, obj, staticType);
    }

    /**
     * Primitive static types whose values wrapOriginal returns as they are; filled once by the
     * static block below and shared by every factory instance.
     */
    static HashSet<Class> staticTypeCache = new HashSet<Class>();
    public Object wrapOriginal(Context cx, Scriptable scope, Object obj,
                               Class staticType)
    {
        // Automatically convert Java String, Number, Boolean to
        // corresponding JS primitive values.
        if (obj == null || obj == Undefined.instance
            || obj instanceof Scriptable)
        {
            // null, Undefined and values that are already Scriptable need no wrapping.
            return obj;
        }
        if (staticType != null) {
            if (staticType == void.class)
                return Undefined.instance;
            // A char-typed value becomes its numeric code, so 'A' reaches the script as the
            // Integer 65.
            if (staticType == char.class)
                return new Integer(((Character)obj).charValue());

            // When the declared type is a numeric or boolean primitive, the boxed value goes
            // straight to the script and skips the Java object wrapper.
            if ( staticTypeCache.contains(staticType) )
                return obj;
        }

        // Return primitive Java objects converted to JS primitive object
        if (!isJavaPrimitiveWrap()) {
            // getContext turns primitive wrapping off, so on this path strings, numbers and
            // booleans reach scripts as JS primitives and a Character becomes a one-character
            // string.
            if (obj instanceof String || obj instanceof Number
                    || obj instanceof Boolean) {
                return obj;
            } else if (obj instanceof Character) {
                return String.valueOf(((Character)obj).charValue());
            }
        }

        Class cls = obj.getClass();
        // Arrays and other objects are wrapped against the top-level global scope rather than the
        // caller's scope, so their prototypes resolve from globals even when called from a module
        // or instance scope.
        if ( cls.isArray() )
        	return NativeJavaArray.wrap(ScriptFramework.getGlobalScope(scope), obj);
        return wrapAsJavaObject(cx, ScriptFramework.getGlobalScope(scope), obj, staticType);
    }
    private HashMap<Class, Boolean> isArraySet = new HashMap<Class, Boolean>();
    
    static
    {
        staticTypeCache.add(boolean.class);
        staticTypeCache.add(byte.class);
        staticTypeCache.add(short.class);
        staticTypeCache.add(int.class);
        staticTypeCache.add(long.class);
        staticTypeCache.add(float.class);
        staticTypeCache.add(double.class);
    }
    private boolean isArray(Class cls) {
        Boolean ret = isArraySet.get(cls);
        if ( ret != null )
            return ret;
        ret = cls.isArray();
        isArraySet.put(cls, ret);
        return ret;
    }
    public Scriptable wrapNewObject(Context cx, Scriptable scope, Object obj)
    {
        if ( obj instanceof DBTableClass )
        {
            // Table objects get AnnotatedTableWrapper built around the base wrapper created in the
            // given scope.
            return new AnnotatedTableWrapper(super.wrapNewObject(cx, scope, obj));

        }
        if ( obj instanceof MyMap )
        {
            return new JavaScriptMapWrapper((super.wrapNewObject(cx, scope,obj)));
        }
        // Other newly constructed objects are wrapped against the global scope, as in
        // wrapOriginal.
        return super.wrapNewObject(cx, ScriptFramework.getGlobalScope(scope), obj);
    }
};
