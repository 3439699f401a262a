/*
 * Rhino scope object used as a module scope; it carries the identifier of the scripts it was
 * created for. Its put override changes where assignments land.
 */
package com.norvilix.javascript;

import com.norvilix.serialize.NotSerializable;

import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ModuleScope extends ScriptableObject implements NotSerializable {

    String scriptIdentifier;

    @Override
    public String getClassName() {
        return "ModuleScope";
    }

    public void jsConstructor() {

    }

    public synchronized static void defineClass(Scriptable scope) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        defineClass(scope, ModuleScope.class);
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        // hasProperty searches this object and its prototype chain. When the name is found there,
        // the value is written into this scope even if start is another object, such as an
        // instance scope whose prototype is this one. That instance then gets no shadowing copy of
        // its own.
        if (hasProperty(this, name)) {
            /*
             * The property is already reachable from this scope, so it is
             * stored here rather than in the start object.
             */
            super.put(name, this, value);
        } else {
            super.put(name, start, value);
        }
    }


    public void release() {
    }

    public void setScriptIdentifier(String scriptIdentifier) {
        this.scriptIdentifier = scriptIdentifier;
    }

    public String getScriptIdentifier() {
        return this.scriptIdentifier;
    }
}
