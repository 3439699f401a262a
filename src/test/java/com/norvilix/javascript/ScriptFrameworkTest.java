/*
 * Exercises the script embedding layer end to end. Each test writes a small JavaScript source into
 * its own temporary folder, builds a module over that folder and calls its functions through
 * contexts made from the module. Variables put into a context are seen by module functions as free
 * names, and a value a function assigns without var lands back in that context. Initialize
 * functions run when getCodeScope is called, and a negative result makes it throw. A paused call
 * resumes through a Rhino continuation, and script objects survive a compressed serialization
 * round trip that brings the module back as the same instance.
 */
package com.norvilix.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.norvilix.runtimeobject.RuntimeObjectPool;
import com.norvilix.serialize.UalibObjectInputStream;
import com.norvilix.serialize.UalibObjectOutputStream;
import com.norvilix.ualib.exceptions.InitializeFailed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContinuationPending;
import org.mozilla.javascript.Scriptable;

/**
 * The embedding API on module directories written by each test: calls, instance variables seen
 * through dynamic scope, initialize functions, continuations and script-state serialization.
 */
public class ScriptFrameworkTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the source under the given file name into a new temporary folder and returns the
	 * folder path, so each module reads only its own directory; the TemporaryFolder rule deletes
	 * the folder after the test.
	 */
	private String moduleDir(String file, String source) throws IOException {
		File dir = tmp.newFolder();
		FileWriter out = new FileWriter(new File(dir, file));
		out.write(source);
		out.close();
		return dir.getPath();
	}

	@Test
	public void callsModuleFunctionsWithInstanceVariables() throws Exception {
		JavaScriptModule module = new JavaScriptModule(moduleDir("calc.js",
				"var base = 100;\n"
				+ "function scaled(x) { last = base + x * factor; return last; }\n"));
		JavaScriptContext context = module.newContext();
		// factor is never declared in the script, so the lookup inside scaled resolves to this
		// context variable: with base 100 and x 2, 100 + 2 * 3 gives 106.
		context.put_var("factor", 3);
		assertEquals(106, ((Number) ScriptFramework.callFunction(context, "scaled", 2)).intValue());
		// last is assigned without var inside scaled, and reading it back here shows that the
		// write went into the calling context.
		assertEquals(106, ((Number) context.get_var("last")).intValue());

		// a variable of one context is not seen by another
		JavaScriptContext other = module.newContext();
		other.put_var("factor", 10);
		// With factor 10 the other context gets 100 + 2 * 10 = 120, while the first context's last
		// stays at 106.
		assertEquals(120, ((Number) ScriptFramework.callFunction(other, "scaled", 2)).intValue());
		assertEquals(106, ((Number) context.get_var("last")).intValue());
	}

	@Test
	public void javaObjectsReachScriptsOfAGlobalContext() throws Exception {
		// A context made without a module; the HashMap goes to the script as a Java object, so the
		// script calls its get method directly.
		JavaScriptContext context = ScriptFramework.newJavaScriptContext();
		HashMap<String, Object> request = new HashMap<String, Object>();
		request.put("scode", "PPS");
		context.put_var("request", request);
		// compileScript takes the source, a script name and a starting line number; evaluating it
		// in the context returns the map's value.
		assertEquals("PPS", ScriptFramework.evaluateScript(context,
				ScriptFramework.compileScript("request.get('scode')", "request", 1)));
	}

	@Test
	public void negativeInitializeResultFailsTheModule() throws Exception {
		JavaScriptModule module = new JavaScriptModule(moduleDir("init.js",
				"function init(db) { return db == 'RATING' ? -1 : 0; }\n"));
		// getCodeScope runs the registered init here and completes, so for this module init did
		// not return a negative value.
		module.addInitializeFunction("init");
		module.getCodeScope();

		// This constructor takes an array of module directories plus the database name; passing
		// RATING makes init return -1, and getCodeScope then throws InitializeFailed.
		JavaScriptModule failing = new JavaScriptModule(new String[] { moduleDir("init.js",
				"function init(db) { return db == 'RATING' ? -1 : 0; }\n") }, "RATING");
		failing.addInitializeFunction("init");
		try {
			failing.getCodeScope();
			fail("InitializeFailed expected");
		} catch (InitializeFailed e) {
		}
	}

	@Test
	public void continuationResumesWithAValue() throws Exception {
		// offset is declared after ask, which works because ask reads it only when it is called.
		JavaScriptModuleWithContinuations module = new JavaScriptModuleWithContinuations(moduleDir("ask.jsi",
				"function ask(x) { var answer = pause(x); return Math.max(x, answer) + offset; }\n"
				+ "var offset = 1;\n"));
		// pause captures the continuation, so the call to it inside ask unwinds with
		// ContinuationPending instead of returning.
		module.putObject("pause", new BaseFunction() {
			private static final long serialVersionUID = 1L;

			@Override
			public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
				throw cx.captureContinuation();
			}
		});
		try {
			ScriptFramework.callFunctionWithContinuations(module, "ask", null, new Object[] { 2 });
			fail("the function should have paused");
		} catch (ContinuationPending pending) {
			// Resuming makes 41 the return value of pause: Math.max(2, 41) + offset 1 gives 42,
			// with the module's code scope as the scope.
			Object ret = Context.getCurrentContext().resumeContinuation(pending.getContinuation(),
					module.getCodeScope(), 41);
			assertEquals(42, ((Number) ret).intValue());
		}
	}

	@Test
	public void scriptStateTravelsAsCompressedBytes() throws Exception {
		JavaScriptModule module = new JavaScriptModule(moduleDir("state.js",
				"function state() { return { name: 'alice', tags: ['a', 'b'], total: 3 }; }\n"));
		JavaScriptContext context = module.newContext();
		// The script returns a plain object holding a nested array, which arrives on the Java side
		// as a Scriptable.
		Scriptable state = (Scriptable) ScriptFramework.callFunction(context, "state");
		HashMap<String, Object> saved = new HashMap<String, Object>();
		saved.put("state", state);
		saved.put("module", module);

		// The writer and the reader get the same pool and scope; assertSame below shows the module
		// comes back as the very instance that was written, not a copy.
		RuntimeObjectPool pool = new RuntimeObjectPool();
		Scriptable scope = module.getCodeScope();
		byte[] bytes = UalibObjectOutputStream.toCompressedBytes(pool, scope, saved);
		@SuppressWarnings("unchecked")
		HashMap<String, Object> back = (HashMap<String, Object>) UalibObjectInputStream.compressedToObject(pool, scope, bytes);

		assertSame(module, back.get("module"));
		JavaScriptContext check = module.newContext();
		check.put_var("s", back.get("state"));
		// A fresh context reads the restored object and checks that the name, the second array
		// element and the total all survived.
		assertEquals("alice:b:3", ScriptFramework.evaluateScript(check,
				ScriptFramework.compileScript("s.name + ':' + s.tags[1] + ':' + s.total", "check", 1)));
	}
}
