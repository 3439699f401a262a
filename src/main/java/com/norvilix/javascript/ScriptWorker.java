/*
 * Worker thread that runs one script function call per work item for ScriptConcurrentExecuter and
 * posts the outcome to a result queue. The work item carries the scope and the script's argument
 * array. The result or the thrown error is wrapped in an AsyncCallResult with the call arguments,
 * so a consumer can match results to calls.
 */
package com.norvilix.javascript;

import com.norvilix.ualib.syslib.uaLog;
import com.norvilix.ualib.thread.AsyncCallResult;
import com.norvilix.ualib.thread.WorkerThread;

import java.util.Queue;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrappedException;

public class ScriptWorker extends WorkerThread {
    @Override
    protected void init(Object... args) throws Exception {
        super.init(args);
    }

    @Override
    protected void work(Object... workArg) {
        Scriptable scope = (Scriptable)workArg[0];
        Object[] args = (Object[])workArg[1];
        Function function = (Function)args[2];
        // Drops the first three script arguments: for execute(k, q, f, 1, 2), args has length 5
        // and arr holds 1 and 2.
        Object[] arr = new Object[args.length - 3];
        Queue<Object> queue = (Queue)args[1];
        for(int i = 0; i < arr.length; ++i)
            arr[i] = args[i+3];
        try {
            // Contexts are bound to threads, so each worker thread enters its own through
            // getContext.
            Context cx = ScriptFramework.getContext();
            Object ret = function.call(cx, scope, scope, arr);

            queue.add(new AsyncCallResult(ret, arr));
        }
        catch (WrappedException e)
        {
            uaLog.printStackTrace(e);
            uaLog.printStackTrace(e.getWrappedException());
            queue.add(new AsyncCallResult(e, arr));
        }
        catch (Throwable throwable) {
            uaLog.printStackTrace(throwable);
            queue.add(new AsyncCallResult(throwable, arr));

        }

    }
}
