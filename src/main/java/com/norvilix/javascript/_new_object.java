/*
 * Plain holder pairing a name and a class name with an argument array, all stored by reference as
 * given.
 */
package com.norvilix.javascript;

class _new_object
{
    String name;
    String className;
    Object[] args;
    public _new_object(String _name, String _className, Object... _args)
    {
        name = _name;
        className = _className;
        args = _args;
    }
}
