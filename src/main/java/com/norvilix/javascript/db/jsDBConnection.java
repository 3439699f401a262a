/*
 * Defines the script class DBConnection over a DBInterface built from a named system-config
 * section at construction. Query functions take the SQL as their first argument and bind the
 * remaining arguments in order, unwrapping script wrappers first. executeUpdate and executeQuery
 * hand these to the DBInterface. fetchList and fetchOne run a prepared statement themselves and
 * copy rows into DBRecord script objects, so DBRecord must already be defined in the same scope.
 * Transaction calls and the updater factories forward straight to the DBInterface.
 */
package com.norvilix.javascript.db;

import com.norvilix.dbif.BatchUpdater;
import com.norvilix.dbif.DBInterface;
import com.norvilix.dbif.MultiThreadUpdater;
import com.norvilix.ualib.exceptions.InitializeFailed;
import com.norvilix.ualib.exceptions.NotFoundException;
import com.norvilix.ualib.syslib.uaLog;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

/**
 * Wrapper for jdbc driver.
 */
public class jsDBConnection extends ScriptableObject implements Wrapper, Serializable {
    public static String connUrl = "jdbc:mysql://localhost/rate?user=USER&password=PASSWORD";

    private static final long serialVersionUID = 3460578313728162036L;
    
    private DBInterface dbif;
    public static int MAX_PREPARED_STATEMENT = 100;

    public String getClassName() {
        return "DBConnection";
    }

    public static void init(ScriptableObject scope) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // Registers jsConstructor as the script constructor and each jsFunction_ method as a
        // prototype function, under the name from getClassName.
        ScriptableObject.defineClass(scope, jsDBConnection.class);
    }

    public void jsConstructor(String sysConfSectionName) throws FileNotFoundException, NotFoundException, ClassNotFoundException {
    	// Every other function dereferences dbif, so either this constructor or wrap must run
    	// first.
    	dbif = DBInterface.DBInterfaceFromSysConf(sysConfSectionName);
    }
    
    /**
     * The static varargs form gets the raw argument array. A call with no arguments makes
     * args.length - 1 negative, and the array allocation then throws NegativeArraySizeException.
     */
    public static Object jsFunction_executeUpdate(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws SQLException {
        jsDBConnection conn = (jsDBConnection) thisObj;
        Object [] queryArgs = new Object[args.length - 1];
        for(int i =1;i<args.length;i++)
        {
            // Example: executeUpdate(sql, 5, rec) gives queryArgs [5, rec.unwrap()]; script
            // numbers arrive as Double.
            if(args[i] instanceof Wrapper)
                queryArgs[i-1] = ((Wrapper)args[i]).unwrap();
            else
                queryArgs[i-1] = args[i];
        }
        return conn.dbif.executeUpdate(args[0].toString(), queryArgs);
    }
   
    public static Object jsFunction_executeQuery(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws SQLException {
        jsDBConnection conn = (jsDBConnection) thisObj;
        Object [] queryArgs = new Object[args.length - 1];
        for(int i =1;i<args.length;i++)
        {
            if(args[i] instanceof Wrapper)
                queryArgs[i-1] = ((Wrapper)args[i]).unwrap();
            else
                queryArgs[i-1] = args[i];
        }
        return conn.dbif.executeQuery(args[0].toString(), queryArgs);
    }

    /**
     * Returns a script array with one DBRecord per row. It returns null when there are no rows or
     * the SQL fails. Failures are logged, not thrown to the script. Script wrappers among the
     * parameters are unwrapped to their Java objects.
     */
    public static Object jsFunction_fetchList(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ResultSet rs = null;
        try {
            jsDBConnection conn = (jsDBConnection) thisObj;
           
            // JDBC parameter indexes start at 1, so script argument i binds directly to parameter
            // i and args[0] never becomes a parameter.
            PreparedStatement stmt = conn.dbif.getPreparedStatement(args[0].toString());
            
            Scriptable scope = thisObj.getParentScope();
            uaLog.debug("run sql = " + args[0]);
            for (int i = 1; i < args.length; i++) {
                stmt.setObject(i, args[i] instanceof Wrapper ? ((Wrapper) args[i]).unwrap() : args[i]);
            }
            rs = stmt.executeQuery();

            ArrayList<Object> list = new ArrayList<Object>();
            while (rs.next()) {
                // Builds the record through the script constructor in the connection's parent
                // scope; a result that is not a jsDBRecord is silently left out of the list.
                Object ret = cx.newObject(scope, "DBRecord");
                if (ret instanceof jsDBRecord) {
                    jsDBRecord rsw = (jsDBRecord) ret;
                    rsw.setResult(rs);
                    list.add(rsw);
                }
            }
            // Only the ResultSet is closed here; the PreparedStatement obtained from dbif is not
            // closed.
            rs.close();
            // No rows gives null rather than an empty array, so scripts must check for null before
            // using length.
            if(list.size() > 0) {
                Object arr [] = list.toArray();
                Object ret = cx.newArray(scope, arr);
                return ret;
            } else
                return null;
        } catch (SQLException e) {
            // Only SQLException is caught and logged; runtime exceptions such as a bad cast still
            // reach the script.
            uaLog.printStackTrace(e);
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignored) {
                }
            }
            return null;
        }
    }

    public static Object jsFunction_fetchOne(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
        ResultSet rs = null;
        try {
            jsDBConnection conn = (jsDBConnection) thisObj;
            PreparedStatement stmt = conn.dbif.getPreparedStatement(args[0].toString());
            Scriptable scope = thisObj.getParentScope();
            
            uaLog.debug("run sql = " + args[0]);
            for (int i = 1; i < args.length; i++) {
                stmt.setObject(i, args[i] instanceof Wrapper ? ((Wrapper) args[i]).unwrap() : args[i]);
            }
            rs = stmt.executeQuery();
            // Only the first row is read; any further rows are discarded when the ResultSet
            // closes.
            if (rs.next()) {
                Object ret = cx.newObject(scope, "DBRecord");
                if (ret instanceof jsDBRecord) {
                    jsDBRecord rsw = (jsDBRecord) ret;
                    rsw.setResult(rs);
                }
                rs.close();
                return ret;
            } else {
                rs.close();
                return null;
            }
        } catch (SQLException e) {
            uaLog.printStackTrace(e);
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignored) {
                }
            }
            return null;
        }
    }

    public Object jsFunction_getConnection() throws SQLException
    {
        // Returns the JDBC connection itself, which Rhino wraps as a Java object for the script.
        return dbif.getConnection();
    }
    
    public void jsFunction_setAutoCommit(boolean autoCommit) throws SQLException
    {
        dbif.setAutoCommit(autoCommit);
    }

    public void jsFunction_commit() throws SQLException
    {
        dbif.commit();
    }

    public void jsFunction_rollback() throws SQLException
    {
        dbif.rollback();
    }

    public Object unwrap() {
        return dbif;
    }
    /**
     * Lets Java code install an existing DBInterface, bypassing the config-section constructor.
     */
    public void wrap(DBInterface dbif)
    {
    	this.dbif = dbif;
    }

    /**
     * Rhino converts the script arguments to int and String before this call.
     */
    public BatchUpdater jsFunction_prepareBatchUpdater(int numThread, String sql) throws InitializeFailed {
        return dbif.prepareBatchUpdater(numThread, sql);
    }
    public MultiThreadUpdater jsFunction_getMultiThreadUpdater(int numThread) throws InitializeFailed {
        return dbif.getMultiThreadUpdater(numThread);
    }


}
