/*
 * Gives scripts a line-oriented file handle under the class name FILE: new FILE(name, mode) opens
 * a reader for "r", a truncating writer for "w" or an appending writer for "a", and the instance
 * methods read from or print to whichever was opened. Any other mode opens nothing, so reads
 * return null and prints write nothing. Output stays buffered in the PrintWriter until close
 * flushes it and releases the file. defineClass must run on the scope before scripts can construct
 * FILE objects.
 */
package com.norvilix.javascript;

import com.norvilix.ualib.exceptions.InvalidParameterException;
import com.norvilix.utms.uTMS_Util.StringUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

public class jsFile  extends ScriptableObject implements Serializable
{

    String fileName;
    String mode;

	private static final long serialVersionUID = 3642618497962585702L;

	public jsFile()
    {
    }

    public String getClassName()
    {
        return "FILE";
    }

    /**
     * The constructor sets at most one of writer and reader; the other stays null, and each method
     * checks for null before use.
     */
    PrintWriter writer;
    BufferedReader reader;

    public void jsConstructor(String name, String modeStr)
    throws InvalidParameterException, FileNotFoundException
    {
        if(name == null)
        {
            throw new InvalidParameterException("fileName is null");
        }

        fileName = name;
        mode = modeStr;
        if(mode.equals("r"))
        {
            // A missing file throws FileNotFoundException out of the script constructor, after
            // fileName and mode are already set.
            reader = new BufferedReader(new FileReader(fileName));
        }
        else if(mode.equals("w"))
        {
            writer = new PrintWriter(new FileOutputStream(fileName));
        }
        else if(mode.equals("a"))
        {
            // The true flag appends to existing content instead of truncating it.
            writer = new PrintWriter(new FileOutputStream(fileName , true));
        }
    }

    public String jsFunction_readLine() throws IOException
    {
        if(reader != null)
        {
            // Returns null once the end of the file is reached.
            return reader.readLine();
        }
        return null;
    }

    public String jsFunction_readWholeLine() throws IOException
    {
        if(reader != null)
        {
            StringBuilder buf = new StringBuilder();
            String line = null;
            // A "\n" follows every line, including the last, so a file without a final newline
            // gains one and an empty file yields an empty string; afterwards the reader is at end
            // of file and readLine returns null.
            while((line = reader.readLine()) != null)
            {
                buf.append(line).append("\n");
            }
            return buf.toString();
        }
        return null;
    }

    public void jsFunction_close() throws IOException
    {
        if(reader != null)
        {
            reader.close();
        }

        if(writer != null)
        {
            writer.close();
        }
    }

    /** 
     * C-style printf, like :
     * f.printf("This is a %s","test");
     * @param cx
     * @param thisObj
     * @param args
     * @param funObj
     */
    public static void jsFunction_printf(Context cx, Scriptable thisObj,
            Object[] args, Function funObj)
    {
        // Rhino calls this static form with the script's this object, which must be a FILE
        // instance or the cast throws ClassCastException.
        jsFile thisFile=(jsFile)thisObj;

        if (thisFile.writer==null){

            return;
        }

        if (args.length == 1)
        {
            // A lone argument is printed through "%s", so percent signs inside it are not read as
            // format directives.
            thisFile.writer.print(StringUtil.sprintf("%s" , args[0]));

        }
        else if (args.length > 1)
        {
            if (args[0] instanceof String)
            {
                Object[] arr = new Object[args.length - 1];
                for(int i=1; i<args.length; i++)
                {
                    // Java objects reach scripts wrapped; unwrapping hands the underlying Java
                    // value to the formatter.
                    if(args[i] instanceof org.mozilla.javascript.Wrapper)
                    {
                        arr[i-1] = ((Wrapper)args[i]).unwrap();
                    }
                    else
                    {
                        arr[i - 1] = args[i];
                    }
                }
                thisFile.writer.print(StringUtil.sprintf((String) args[0], arr));
                return;
            }
        }
        // No arguments, or a non-string first argument followed by more arguments, prints nothing.
        return;       


    }
    public static void jsFunction_println(Context cx, Scriptable thisObj,
            Object[] args, Function funObj)
    {
        // The newline is written whenever a writer exists, even if printf printed nothing, so
        // println() with no arguments writes an empty line.
        jsFunction_printf(cx, thisObj, args, funObj);
        jsFile thisFile=(jsFile)thisObj;
        if (thisFile.writer==null){
            return;
        }
        thisFile.writer.print("\n");


    }

    public static void defineClass(Scriptable scope) throws IllegalAccessException, InstantiationException, InvocationTargetException
    {
        ScriptableObject.defineClass(scope, jsFile.class);

    }

}
