/*
 * Script class DBRecord holding one result row as a map from driver-reported column name to Java
 * value. setResult copies every column of the ResultSet's current row. get and has try the name as
 * given, then in lower case, and then fall back to ordinary properties.
 */
package com.norvilix.javascript.db;

import com.norvilix.ualib.syslib.uaLog;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class jsDBRecord extends ScriptableObject implements Serializable {
    /**
     * Keys keep the case the driver reports; two result columns with the same name collapse into
     * one entry, and the last column wins.
     */
    HashMap<String, Object> columns = new HashMap<String, Object>();

    private static final long serialVersionUID = 8863843180463040874L;

    public static void init(ScriptableObject scope) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        ScriptableObject.defineClass(scope, jsDBRecord.class);
    }

    public void jsConstructor() {
    }

    public String getClassName() {
        return "DBRecord";
    }
    
    public void setResult(ResultSet rs) throws SQLException
    {
        try {
            ResultSetMetaData md = rs.getMetaData();
            for(int i =1;i<=md.getColumnCount();i++)
            {
                // Reads the current row only, so the caller must have advanced the ResultSet with
                // next() first.
                columns.put(md.getColumnName(i), rs.getObject(i));
            }
        } catch (SQLException e) {
            // On error, the failure is logged and raised to the caller.
            uaLog.printStackTrace(e);
            throw e;
        }
    }

    public String [] jsFunction_getColumnNames()
    {
        return columns.keySet().toArray(new String[0]);
    }

    public Object get(String name, Scriptable start) {
        Object ret = columns.get(name);
        // A column holding SQL NULL stores null, so get falls through to super.get while has still
        // reports true.
        if(ret != null)
            return Context.javaToJS(ret, start);
        // The fallback only lowers the requested name: asking for "ID" finds a stored "id", but
        // asking for "id" does not find a stored "ID".
        String lower_name = name.toLowerCase();
        ret = columns.get(lower_name);
        if(ret != null)
            return Context.javaToJS(ret, start);
        return super.get(name, start);
    }

    public boolean has(String name, Scriptable start)
    {
        if(columns.containsKey(name))
            return true;
        if(columns.containsKey(name.toLowerCase()))
            return true;
        return super.has(name, start);
    }
}
