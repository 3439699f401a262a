/*
 * Provides a script class named ConcurrentExecuter that runs script functions on a pool of
 * ScriptWorker threads. The script constructor starts a WorkerChooser with the requested number of
 * workers, execute hands each call to the pool together with the caller's top-level scope, results
 * come back through queues made by newResultQueue, and close dismisses the workers. defineClass
 * must run on a scope before scripts can construct the class; newGlobalObject does this.
 */
package com.norvilix.javascript;

import com.norvilix.ualib.thread.LinkedBlockingQueueFixed;
import com.norvilix.ualib.thread.WorkerChooser;

import java.lang.reflect.InvocationTargetException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptConcurrentExecuter extends ScriptableObject {
    WorkerChooser chooser;

    public Object jsFunction_newResultQueue()
    {
        return new LinkedBlockingQueueFixed();
    }
    public static void jsFunction_execute(Context cx, Scriptable thisObj,
                                          Object[] args, Function funObj) {
        ScriptConcurrentExecuter executer = (ScriptConcurrentExecuter)thisObj;
        // The whole script argument array is forwarded; ScriptWorker expects args[1] to be the
        // result queue, args[2] the function and anything after that the call arguments.
        executer.chooser.work(args[0], ScriptRuntime.getTopCallScope(cx), args);
    }
    public void jsFunction_close()
    {
        // Ends the pool through WorkerChooser's graceful dismissal; later execute calls go to the
        // same chooser.
        chooser.gracefulDissmissWorkers();
    }
    public int jsFunction_size()
    {
        return chooser.queueSize();
    }

    public String getClassName() {
        return "ConcurrentExecuter";
    }
    public void jsConstructor(int numWorker) throws InstantiationException, IllegalAccessException {
        // Workers are created from ScriptWorker.class with an empty init-argument array and
        // started at once, so the pool is live as soon as a script constructs the object.
        chooser = new WorkerChooser(numWorker, 10000, ScriptWorker.class, new Object[0]);
        chooser.start();
    }
    public static synchronized void defineClass(Scriptable scope)
            throws IllegalAccessException, InstantiationException,
            InvocationTargetException
    {
        defineClass(scope, ScriptConcurrentExecuter.class);
    }
}
