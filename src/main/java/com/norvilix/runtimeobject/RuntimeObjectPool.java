/*
 * Registry of runtime objects indexed up to three ways. Every object is stored by unique id;
 * singletons are also stored by class name, and named objects by a compound key of class name and
 * name. put and remove branch the same way so the indexes stay in step. The singleton test comes
 * first, so an object that implements both interfaces is indexed only as a singleton.
 */
package com.norvilix.runtimeobject;

import com.norvilix.ualib.util.CompoundKey;
import com.norvilix.ualib.util.WeakValueHashMap;

import java.util.HashMap;

public class RuntimeObjectPool
{
    public HashMap<String, SingletonRuntimeObject> singletones = new HashMap<String, SingletonRuntimeObject>();
    public HashMap<CompoundKey, UniqueRuntimeObjectByName> uniqueInType = new HashMap<CompoundKey, UniqueRuntimeObjectByName>();

    public WeakValueHashMap objects = new WeakValueHashMap();
    
    public void put(RuntimeObject object)
    {
        if ( object instanceof SingletonRuntimeObject )
        {
            // A second singleton of the same class replaces the first here, while the first stays
            // in objects under its own id.
            singletones.put(object.getClass().getName(), (SingletonRuntimeObject)object);
        }
        else if ( object instanceof UniqueRuntimeObjectByName )
        {
            // The name is read when put is called; remove rebuilds the key from the current name,
            // so the name must not change while the object is registered.
            uniqueInType.put(new CompoundKey(object.getClass().getName(),
                    ((UniqueRuntimeObjectByName)object).getRuntimeObjectName()), (UniqueRuntimeObjectByName)object);
        }

        // The key is the autoboxed unique id.
        objects.put(object.getUniqueId(), object);
    }
    
    public void remove(RuntimeObject object)
    {
        if ( object instanceof SingletonRuntimeObject )
        {
            singletones.remove(object.getClass().getName());
        }
        else if ( object instanceof UniqueRuntimeObjectByName )
        {
            uniqueInType.remove(new CompoundKey(object.getClass().getName(),
                    ((UniqueRuntimeObjectByName)object).getRuntimeObjectName()));
        }
        
        objects.remove(object.getUniqueId());
    }

    public SingletonRuntimeObject getSingleton(String className)
    {
        return singletones.get(className);
    }

    /**
     * className must match getClass().getName(), that is the fully qualified name used by put.
     */
    public UniqueRuntimeObjectByName getRuntimeObject(String className, String name)
    {
        return uniqueInType.get(new CompoundKey(className, name));
    }
    
    public RuntimeObject getRuntimeObject(long uniqueId)
    {
        // Cast needed because the map is untyped.
        RuntimeObject ret = (RuntimeObject) objects.get(uniqueId);
        return ret;
    }
}
